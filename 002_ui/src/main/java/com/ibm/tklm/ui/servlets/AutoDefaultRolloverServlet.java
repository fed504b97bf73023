package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.mbeanclient.DeviceService;
import com.ibm.tklm.mbeanclient.GroupService;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.mbeanclient.KeyRollOverService;
import com.ibm.tklm.ui.util.JSONListComparator;
import com.ibm.tklm.ui.util.JSONResult;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.management.JMRuntimeException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Has no instance fields, only static constants and the shared debug tracer, so one servlet
 * instance can serve concurrent requests without shared mutable state.
 */
public class AutoDefaultRolloverServlet extends HttpServlet implements
		Servlet {

	private static final long serialVersionUID = -2301693793514100003L;
	private static final String CLASS_NAME = AutoDefaultRolloverServlet.class
			.getName();
	private static final KMSDebug debug = KMSDebug.getDebug();

    // Constants for the user action
	private static final String ACTION_GET_LTO_DEFAULT_ROLLOVERS = "getLTODefaultRollovers";
	/**
	 * All action names are compared with equalsIgnoreCase, so the client may send them in any
	 * letter case.
	 */
	private static final String ACTION_GET_LTO_SYSTEM_DEFAULT = "getLTOSystemDefault";

    private static final String ACTION_GET_JAG_DEFAULT_ROLLOVERS = "getJAGDefaultRollovers";
    private static final String ACTION_GET_JAG_SYSTEM_DEFAULT = "getJAGSystemDefault";
	private static final String ACTION_GET_CERTIFICATE_LIST = "getCertificateList";
	/**
	 * Configuration key read per device type to find the LTO system default key group.
	 */
	private static final String DEFAULT_ALIAS_PROPERTY = "symmetricKeySet";

	private static final String ITEMS = "items";

	private static final String ACTION_CREATE_KEYGROUP_ROLLOVER = "createKeyGroupRollover";
	private static final String ACTION_DELETE_KEYGROUP_ROLLOVER = "deleteKeyGroupRollover";
	private static final String ACTION_CREATE_CERTIFICATE_ROLLOVER = "createCertificateRollover";
	private static final String ACTION_DELETE_CERTIFICATE_ROLLOVER = "deleteCertificateRollover";
	private static final String ROWS_DATA = "rows";
    /**
     * Read by isValidateCert, which turns on the expiry check in createCertificateRollover only
     * when this entry is the text true in any case.
     */
    private static final String CERT_VALIDATE_PROPERTY="cert.valiDATE";
    /**
     * Configuration key naming the keystore in which createCertificateRollover looks up the
     * certificate alias.
     */
    private static final String KEYSTORE_NAME = "config.keystore.name";

	/**
	 * Sets UTF-8 on both sides and marks the reply uncacheable with no-store and an expired date,
	 * so each poll returns current rollover data.
	 */
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		ServletOutputStream out = response.getOutputStream();
		
		// An absent or unmatched action writes an empty body and still flushes and closes the
		// stream.
		String actionRequest = request.getParameter("actionRequest");
		if (ACTION_GET_LTO_DEFAULT_ROLLOVERS.equalsIgnoreCase(actionRequest)) {
			try {
				// The whole string is built before printing, so a failing lookup writes nothing
				// and handleException produces the only body.
				out.print("/*" + getLTODefaultRollovers(request) + "*/");
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM0247E", request,
						response);
				// writeException has already flushed and closed the stream, so the method must
				// return rather than reach the flush and close below.
				return;
			} 
		} else if (ACTION_GET_LTO_SYSTEM_DEFAULT.equalsIgnoreCase(actionRequest)) {
			try {
				// The deviceType parameter is passed through unchecked; a null value goes straight
				// to the configuration lookup.
				String deviceType = request.getParameter("deviceType");
				out.print("/*" + getLTOSystemDefault(deviceType) + "*/");
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM0248E", request,
						response);
				return;
			} 
		} else if (ACTION_GET_JAG_DEFAULT_ROLLOVERS.equalsIgnoreCase(actionRequest)) {
            try {
                out.print("/*" + getJAGDefaultRollovers(request) + "*/");
            } catch (Exception e) {
                handleException(e, "doGet", "error", "CTGKM0247E", request,
                        response);
                return;
            }
        } else if (ACTION_GET_JAG_SYSTEM_DEFAULT.equalsIgnoreCase(actionRequest)) {
            try {
				String deviceType = request.getParameter("deviceType");
                out.print("/*" + getJAGSystemDefault(deviceType) + "*/");
            } catch (Exception e) {
                handleException(e, "doGet", "error", "CTGKM0248E", request,
                        response);
                return;
            }
        } else if (ACTION_GET_CERTIFICATE_LIST.equalsIgnoreCase(actionRequest)) {
            try {
				String deviceType = request.getParameter("deviceType");
                // Returns the active certificates for the device type in the data store shape
                // built by getCertificateList.
                out.print("/*" + getCertificateList(deviceType) + "*/");
            } catch (Exception e) {
                handleException(e, "doGet", "error", "CTGKM0248E", request,
                        response);
                return;
            }
        }

		out.flush();
		out.close();		
	}

	/**
	 * Runs the chosen create or delete action, then writes a plain, unwrapped status 0 JSONResult;
	 * errors are instead written wrapped by writeException.
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		ServletOutputStream out = response.getOutputStream();
		String actionRequest = request.getParameter("actionRequest");

		
		// Create actions report failures under CTGKM0249E and delete actions under CTGKM0250E,
		// with the exception's own text appended.
		if (ACTION_CREATE_KEYGROUP_ROLLOVER.equalsIgnoreCase(actionRequest)) {
			try {
				createKeyGroupRollover(request, response);
			} catch (Exception e) {
				handleException(e, "doPost", "error", "CTGKM0249E", request,
						response);
				return;
			}
		} else if (ACTION_DELETE_KEYGROUP_ROLLOVER.equalsIgnoreCase(actionRequest)) {
			try {
				deleteKeyGroupRollover(request);
			} catch (Exception e) {
				handleException(e, "doPost", "error", "CTGKM0250E", request,
						response);
				return;
			}
        } else if (ACTION_CREATE_CERTIFICATE_ROLLOVER.equalsIgnoreCase(actionRequest)) {
            try {
				createCertificateRollover(request, response);
            } catch (Exception e) {
                handleException(e, "doPost", "error", "CTGKM0249E", request,
                        response);
                return;
            }
        } else if (ACTION_DELETE_CERTIFICATE_ROLLOVER.equalsIgnoreCase(actionRequest)) {
            try {
				deleteCertificateRollover(request);
            } catch (Exception e) {
                handleException(e, "doPost", "error", "CTGKM0250E", request,
                        response);
                return;
            }
        }

		// Reached after any successful action and also when actionRequest matches none of the
		// four, so an unknown action still reports status 0.
		JSONResult result = new JSONResult(0, "", "", "");
		out.print(result.toString());

		out.flush();
		out.close();
	}

	/**
	 * Resolves the device type name to its instance id and searches certificates with that id.
	 * Only ACTIVE certificates are kept, each as a name/value pair holding the alias plus its
	 * deactivation date. The list is sorted by name and returned with identifier and label keys
	 * that name the value and name fields.
	 */
	private String getCertificateList(String deviceType) throws JMRuntimeException, KLMException, IOException {
		JSONArray certificates = new JSONArray();
		KLMCertificate searchParams = new KLMCertificate();
		// An unknown device type name makes this lookup fail, and doGet reports it under
		// CTGKM0248E.
		searchParams.setDeviceType(DeviceService.getInstance().lookupDeviceType(deviceType).getInstanceId());
		KeyCertManagement keyCertManagement = KeyCertManagement
				.getInstance();
		Collection klmCertList = keyCertManagement.searchCertificates(searchParams);
		Iterator klmCertIte = klmCertList.iterator();
		while(klmCertIte.hasNext()) {
			KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
            if (klmCertificate.getState() == KeyState.ACTIVE) {
                String certAlias = klmCertificate.getAlias();
                OrderedJSONObject certificate = new OrderedJSONObject();
                certificate.put("name", certAlias);
                certificate.put("value", certAlias);
                // The deactivation date is sent as Date.toString text, unlike the epoch
                // milliseconds used for effective_date in the rollover lists.
                certificate.put("expired", klmCertificate.getDeactivationDate()
                        .toString());
                certificates.add(certificate);
            }
		}
		// Sorts the array in place by each object's name field, which is the alias.
		Collections.sort(certificates, new JSONListComparator("name"));
		JSONObject result = new JSONObject();
		result.put("identifier", "value");
		result.put("label", "name");
		result.put("items", certificates);
		return result.toString();
	}

	/**
	 * Reads the symmetricKeySet entry for the device type and returns it under systemDefault
	 * inside a status 0 JSONResult. A null or whitespace-only value becomes an empty string, while
	 * a non-blank value keeps its original, untrimmed text.
	 */
	private String getLTOSystemDefault(String deviceType) throws JMRuntimeException, KLMException, IOException,
			ServletException {
		debug.entry("console", CLASS_NAME, "getLTOSystemDefault()");
        String symmetricKeyGroup = "";
		JSONObject data = new JSONObject();
		ConfigService configService = ConfigService.getInstance();
		Object symmetricKeyGroupObj = configService
				.getConfigEntry(DEFAULT_ALIAS_PROPERTY, deviceType);
		if (symmetricKeyGroupObj != null
				&& symmetricKeyGroupObj.toString().trim().length() > 0) {
			symmetricKeyGroup = symmetricKeyGroupObj.toString();
		}
		data.put("systemDefault", symmetricKeyGroup);
		// The data object is serialized to a string before being handed to JSONResult as its
		// payload.
		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getLTOSystemDefault()",
				result.toString());
		return result.toString();
	}


    /**
     * Works like getLTOSystemDefault but reads two entries: drive.default.alias1 becomes
     * systemDefault and drive.default.alias2 becomes systemPartner. Each falls back to an empty
     * string when null or blank.
     */
    private String getJAGSystemDefault(String deviceType) throws JMRuntimeException, KLMException, IOException,
            ServletException {
        debug.entry("console", CLASS_NAME, "getLTOSystemDefault()");
        String systemDefault = "";
		String systemPartner = "";
        JSONObject data = new JSONObject();
        ConfigService configService = ConfigService.getInstance();
        Object systemDefaultObj = configService
				.getConfigEntry("drive.default.alias1", deviceType);
		if (systemDefaultObj != null
                && systemDefaultObj.toString().trim().length() > 0) {
            systemDefault = systemDefaultObj.toString();
        }
        data.put("systemDefault", systemDefault);
		Object systemPartnerObj = configService
				.getConfigEntry("drive.default.alias2", deviceType);
        if (systemPartnerObj != null
                && systemPartnerObj.toString().trim().length() > 0) {
			systemPartner = systemPartnerObj.toString();
        }
		data.put("systemPartner", systemPartner);
        JSONResult result = new JSONResult(0, data.toString(), "", "");
        debug.trace("console", CLASS_NAME, "getLTOSystemDefault()",
                result.toString());
        return result.toString();
    }

	
	/**
	 * Lists rollovers of type LTO_DEFAULT_SYSTEM_ROLLOVER for the device type and resolves each
	 * target uuid to its key group name. Each row carries the group name, the effective date and
	 * the rollover uuid. A null collection from the service yields an empty items array. The
	 * result is a bare object with an items key, not a JSONResult.
	 */
	private String getLTODefaultRollovers(HttpServletRequest request) throws JMRuntimeException, KLMException,
			IOException {
		String deviceType = request.getParameter("deviceType");
		
		JSONArray keyRolloverItems = new JSONArray();
		GroupService groupService = GroupService.getInstance();
		KeyRollOverService keyRolloverService = KeyRollOverService.getInstance();
		Collection<KLMKeyRollOver> keyRollovers = keyRolloverService
				.listRollOvers("LTO_DEFAULT_SYSTEM_ROLLOVER", deviceType);

		if (keyRollovers != null) {
			Iterator keyRolloverIte = keyRollovers.iterator();
			while (keyRolloverIte.hasNext()) {
				OrderedJSONObject keyRollover = new OrderedJSONObject();
				KLMKeyRollOver klmKeyRollover = (KLMKeyRollOver) keyRolloverIte
						.next();
				// A key group carrying only the uuid serves as the search template, so the group
				// is found by the rollover's target uuid.
				KLMGroup keyGroupTemplate = new KLMKeyGroup();
				keyGroupTemplate.setUuid(klmKeyRollover.getTargetUuid());
				KLMGroup keyGroup = groupService.getGroup(keyGroupTemplate);
				keyRollover.put("key_group", keyGroup.getGroupName());
				// getTime gives epoch milliseconds, which the client must convert for display.
				keyRollover.put("effective_date", klmKeyRollover
						.getEffectiveDate().getTime());
				// deleteKeyGroupRollover reads this key back from each selected row to identify
				// the rollover to delete.
				keyRollover.put("key_group_rollover_uuid", klmKeyRollover.getUuid());
				keyRolloverItems.add(keyRollover);
			}
		}

		JSONObject result = new JSONObject();
		result.put("items", keyRolloverItems);
		return result.toString();
	}

    /**
     * Merges the JAG_SYSTEM_DEFAULT_ROLLOVER list with the JAG_SYSTEM_PARTNER_ROLLOVER list for
     * the device type, default rollovers first. Each rollover's target uuid is resolved to a
     * certificate alias, and one row is emitted per rollover.
     */
    private String getJAGDefaultRollovers(HttpServletRequest request) throws JMRuntimeException, KLMException,
            IOException {
        String deviceType = request.getParameter("deviceType");

        JSONArray keyRolloverItems = new JSONArray();
        KeyCertManagement certManager = KeyCertManagement
                .getInstance();
        KeyRollOverService keyRolloverService = KeyRollOverService.getInstance();
        List rollOvers = new ArrayList();
        Collection<KLMKeyRollOver> defaultRollovers = keyRolloverService
                .listRollOvers("JAG_SYSTEM_DEFAULT_ROLLOVER", deviceType);
        Collection<KLMKeyRollOver> partnerRollovers = keyRolloverService
                .listRollOvers("JAG_SYSTEM_PARTNER_ROLLOVER", deviceType);
        rollOvers.addAll(defaultRollovers);
        rollOvers.addAll(partnerRollovers);
        
        if (rollOvers != null) {
            Iterator itr = rollOvers.iterator();
            while (itr.hasNext()) {
                OrderedJSONObject keyRollover = new OrderedJSONObject();
                KLMKeyRollOver rollOver = (KLMKeyRollOver) itr
                        .next();
                String type = rollOver.getType();
                String uuid = rollOver.getTargetUuid();
                KLMCertificate cert = certManager.searchCertificate(uuid);
                String certName = cert.getAlias();
               // The rollover type decides which column holds the alias; the other column is set
               // to an empty string, so a certificate scheduled as both default and partner shows
               // up as two rows.
               if ("JAG_SYSTEM_DEFAULT_ROLLOVER".equalsIgnoreCase(type)) {
                   keyRollover.put("system_default", certName);
                   keyRollover.put("system_partner", "");
               } else if ("JAG_SYSTEM_PARTNER_ROLLOVER".equalsIgnoreCase(type)) {
                   keyRollover.put("system_default", "");
                   keyRollover.put("system_partner", certName);
               }
               keyRollover.put("effective_date", rollOver
                        .getEffectiveDate().getTime());
               // deleteCertificateRollover reads this key back from each selected row.
               keyRollover.put("certificate_rollover_uuid", rollOver.getUuid());
               keyRolloverItems.add(keyRollover);
            }
        }

        JSONObject result = new JSONObject();
        result.put("items", keyRolloverItems);
        return result.toString();
    }

	/**
	 * Returns an empty string for a missing or null property and toString of anything else, so
	 * callers never get null and a numeric value arrives as its text form.
	 */
	private String getPropertyFromJSONObject(JSONObject jsonObj, String propertyName){
		String value = "";
		Object propObj = jsonObj.get(propertyName);
		if(propObj != null)
		    value = propObj.toString();
		return value;
	}
	/*
	 * create the key group rollover for given key group name from UI
	 * request
	 */
	private void createKeyGroupRollover(HttpServletRequest request,
			HttpServletResponse response) throws JMRuntimeException, KLMException,
			IOException, ServletException {
		// Reads key_group and effective_date from the form JSON, turns the date into a Date, looks
		// up the key group by name and stores an LTO_DEFAULT_SYSTEM_ROLLOVER that targets the
		// group's uuid for the device type.
		debug.entry("console", CLASS_NAME, "createKeyGroupRollover()");

		JSONObject formData = JSONObject.parse(request
				.getParameter("form_data"));
		String deviceType = request.getParameter("deviceType");

		String keyGroupName = getPropertyFromJSONObject(formData, "key_group");
		String effectiveDate = getPropertyFromJSONObject(formData, "effective_date");
		// UI send date data in this format YYYY-MM-DD
		String year = effectiveDate.substring(0, 4);
		// The client sends YYYY-MM-DD: characters 0 to 3 are the year, 5 and 6 the month and 8
		// onward the day, so the separators at 4 and 7 are dropped to form YYYYMMDD. A value
		// shorter than eight characters, including the empty string given for a missing field,
		// makes substring throw, and doPost reports that.
		String month = effectiveDate.substring(5, 7);
		String day = effectiveDate.substring(8);
		String date = year + month + day;
		
        // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls forward
        // into a later date instead of failing; the result is midnight in the server's default
        // time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date parsedDate = null;
        try {
            // A ParseException is traced and rethrown, so no rollover is stored without an
            // effective date.
            parsedDate = formatter.parse(date);
        } catch (ParseException e) {
            debug.trace("console", CLASS_NAME, "createKeyGroupRollover", e);
            throw new ServletException(e);
        }

		KeyRollOverService keyRolloverService = KeyRollOverService.getInstance();
		GroupService groupService = GroupService.getInstance();
		
		KLMGroup keyGroupTemplate = new KLMKeyGroup();
		keyGroupTemplate.setGroupName(keyGroupName);
		// The group is found by name alone, and its uuid becomes the rollover target.
		KLMGroup keyGroup = groupService.getGroup(keyGroupTemplate);
		
		
		KLMKeyRollOver keyRollover = new KLMKeyRollOver();
		keyRollover.setTargetUuid(keyGroup.getUuid());
		keyRollover.setEffectiveDate(parsedDate);
		// This type is the one getLTODefaultRollovers queries, so the new rollover appears in that
		// list.
		keyRollover.setType("LTO_DEFAULT_SYSTEM_ROLLOVER");
		// Creation identifies the device by type name, while deleteKeyGroupRollover identifies it
		// by device family ordinal.
		keyRollover.setDeviceTypeName(deviceType);
		keyRolloverService.addRollOver(keyRollover);

		debug.exit("console", CLASS_NAME, "createKeyGroupRollover()");
	}

	/*
	 * create the certificate rollover for given certificate name from UI
	 * request
	 */
	private void createCertificateRollover(HttpServletRequest request,
			HttpServletResponse response) throws JMRuntimeException, KLMException,
			IOException, ServletException {
		// Reads the certificate alias, the systemDefault and systemPartner flags and the date from
		// the form JSON. It then finds the certificate in the configured keystore, optionally
		// rejects dates past its expiry, and stores a default rollover, a partner rollover, both
		// or neither.
		debug.entry("console", CLASS_NAME, "createCertificateRollover()");

		JSONObject formData = JSONObject.parse(request
				.getParameter("form_data"));
		String deviceType = request.getParameter("deviceType");
		
		String certAlias = getPropertyFromJSONObject(formData, "certificate");
		String systemDefault = getPropertyFromJSONObject(formData, "systemDefault");
		String systemPartner = getPropertyFromJSONObject(formData, "systemPartner");
		String effectiveDate = getPropertyFromJSONObject(formData, "effective_date");
		// UI send date data in this format YYYY-MM-DD
		String year = effectiveDate.substring(0, 4);
		String month = effectiveDate.substring(5, 7);
		String day = effectiveDate.substring(8);
		String date = year + month + day;
		
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date parsedDate = null;
        try {
            // A ParseException is traced and rethrown, so parsedDate is never null below.
            parsedDate = formatter.parse(date);
        } catch (ParseException e) {
            debug.trace("console", CLASS_NAME, "createCertificateRollover", e);
            throw new ServletException(e);
        }

		KeyRollOverService keyRolloverService = KeyRollOverService.getInstance();
		
		KLMKeyRollOver keyRollover = new KLMKeyRollOver();
		ConfigService configService = ConfigService.getInstance();
		// The keystore name comes from global configuration, not from the device type, and the
		// alias is looked up only in that keystore.
		String keyStoreName = (String) configService.getConfigEntry(KEYSTORE_NAME);
		KeyCertManagement certManager = KeyCertManagement.getInstance();
		KLMCertificate cert = certManager.searchCertificate(certAlias, keyStoreName);
		// With validation enabled, an effective date strictly later than the certificate's
		// deactivation date is rejected with CTGKM0251E; a date equal to it is allowed.
		if (isValidateCert() && parsedDate.after(cert.getDeactivationDate())) {
            throw new KLMException("CTGKM0251E");
		}
		keyRollover.setTargetUuid(cert.getUUID());
		keyRollover.setEffectiveDate(parsedDate);
		keyRollover.setDeviceTypeName(deviceType);
		// Boolean.valueOf gives true only for the text true in any case, so a missing flag, which
		// arrives as an empty string, counts as false; when both are false nothing is stored but
		// doPost still reports success.
		if ( Boolean.valueOf(systemDefault) &&  Boolean.valueOf(systemPartner)) {
			Locale locale = request.getLocale(); //for i18n
			keyRollover.setType("JAG_SYSTEM_DEFAULT_ROLLOVER");
			String message = "";
			// Each add is tried on its own so that a failed default rollover does not prevent the
			// partner attempt; the failure text is kept, localized to the request locale.
			try{
				keyRolloverService.addRollOver(keyRollover);
			} catch(KLMException e) {
				message = e.getMessage(locale);
			}
			
			// The same object is reused with only its type changed, so both rollovers share
			// target, date and device type.
			keyRollover.setType("JAG_SYSTEM_PARTNER_ROLLOVER");	
			try{
				keyRolloverService.addRollOver(keyRollover);
			} catch(KLMException e) {
				// A second failure is joined to the first with an HTML line break, giving one
				// message for both.
				if(message.length() > 0 )
					message = message + "<br/>" +  e.getMessage(locale);
				else
					message = e.getMessage(locale);
			}
			// Raising the combined text as a KLMException lets doPost report both failures under
			// CTGKM0249E, even if one of the adds succeeded.
			if(message.length() > 0 ) {
				throw new KLMException(message);
			}
		} else if( Boolean.valueOf(systemDefault)) {
			keyRollover.setType("JAG_SYSTEM_DEFAULT_ROLLOVER");	
			keyRolloverService.addRollOver(keyRollover);
		} else if( Boolean.valueOf(systemPartner)) {
			keyRollover.setType("JAG_SYSTEM_PARTNER_ROLLOVER");	
			keyRolloverService.addRollOver(keyRollover);
		}

		debug.exit("console", CLASS_NAME, "createCertificateRollover()");
	}

    /**
     * Returns true only when the cert.valiDATE entry reads true in any case. A missing entry, or a
     * KLMException while reading it, is traced and counts as false, which leaves validation off.
     */
    private boolean isValidateCert() {
        String certValidate = null;
        try {
            ConfigService configService = ConfigService.getInstance();
            certValidate = (String) configService
                    .getConfigEntry(CERT_VALIDATE_PROPERTY);
        } catch (KLMException e) {
            debug.trace("console", CLASS_NAME, "isValidateCert",
                    "Unable to read cert.valiDATE property");
        }
        return certValidate != null && certValidate.equalsIgnoreCase("true");        
    }

    /*
	 * Delete selected key group rollovers from UI request.
	 */
	private void deleteKeyGroupRollover(HttpServletRequest request) throws JMRuntimeException, KLMException,
			IOException {
		// Expects form_data to hold a rows array of objects. Deletes one rollover per row using
		// the row's key_group_rollover_uuid and the LTO device family. A failure stops the loop,
		// so rows after the failing one are not attempted.
		debug.entry("console", CLASS_NAME, "deleteKeyGroupRollover()");

		KeyRollOverService keyRolloverService = KeyRollOverService.getInstance();

		JSONObject formData = JSONObject.parse(request
				.getParameter("form_data"));
		JSONArray tableRows = (JSONArray) formData.get("rows");
		Iterator tableRowsIte = tableRows.iterator();
		while (tableRowsIte.hasNext()) {
			JSONObject rowData = (JSONObject) tableRowsIte.next();
			// A row without the uuid key yields an empty string, which is still passed to the
			// delete call.
			String keyGroupRolloverUUID = getPropertyFromJSONObject(rowData, "key_group_rollover_uuid");

			debug.trace("console", CLASS_NAME, "deleteKeyGroupRollover",
					"key group rollover id: " + keyGroupRolloverUUID);
			
			KLMKeyRollOver keyRollover = new KLMKeyRollOver();
			keyRollover.setUuid(keyGroupRolloverUUID);
			// The device family is sent as the enum ordinal, so it depends on the declaration
			// order of BaseDeviceFamily.
			keyRollover.setDeviceFamilyId(KLMDeviceType.BaseDeviceFamily.LTO.ordinal());
			keyRolloverService.deleteRollOver(keyRollover);
		}

		debug.exit("console", CLASS_NAME, "deleteKeyGroupRollover()");
	}

	/**
	 * Same row loop as deleteKeyGroupRollover, but it reads certificate_rollover_uuid and tags
	 * each deletion with the TS3592 device family.
	 */
	private void deleteCertificateRollover(HttpServletRequest request) throws JMRuntimeException, KLMException,
			IOException {
		debug.entry("console", CLASS_NAME, "deleteCertificateRollover()");

		KeyRollOverService keyRolloverService = KeyRollOverService.getInstance();

		JSONObject formData = JSONObject.parse(request
				.getParameter("form_data"));
		JSONArray tableRows = (JSONArray) formData.get("rows");
		Iterator tableRowsIte = tableRows.iterator();
		while (tableRowsIte.hasNext()) {
			JSONObject rowData = (JSONObject) tableRowsIte.next();
			String certificateRolloverUUID = getPropertyFromJSONObject(rowData, "certificate_rollover_uuid");

			debug.trace("console", CLASS_NAME, "deleteCertificateRollover",
					"Certificate rollover id: " + certificateRolloverUUID);
			
			KLMKeyRollOver keyRollover = new KLMKeyRollOver();
			keyRollover.setUuid(certificateRolloverUUID);
			keyRollover.setDeviceFamilyId(KLMDeviceType.BaseDeviceFamily.TS3592.ordinal());
			keyRolloverService.deleteRollOver(keyRollover);
			
		}

		debug.exit("console", CLASS_NAME, "deleteCertificateRollover()");
	}


	
	/**
	 * Builds the user message by looking up messageId in the messages resource for the request
	 * locale and appending the exception text after an HTML line break. KLMException text is
	 * localized; other exceptions use getMessage, which string concatenation turns into the text
	 * null when absent.
	 */
	private void handleException(Exception e, String methodName,
			String messageType, String messageId, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Locale locale = request.getLocale();
		debug.trace("console", CLASS_NAME, methodName, e);
		PropertyResource pr = new PropertyResource(locale,
				"com.ibm.tklm.messages.");
		String message = pr.getString(messageId);
		String localizedMessage = "";
		if (e instanceof KLMException) {
			localizedMessage = ((KLMException)e).getMessage(locale);
		} else {
			localizedMessage = e.getMessage();
		}
		writeException(messageId, messageType, message + "<br/>"
				+ localizedMessage, request, response);
	}

	private void writeException(String messageId, String messageType,
			String message, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);
		ServletOutputStream out = response.getOutputStream();
		JSONResult result = new JSONResult(1, "", messageId, message);
		out.print("/*" + result.toString() + "*/");
		out.flush();
		out.close();
	}
}
