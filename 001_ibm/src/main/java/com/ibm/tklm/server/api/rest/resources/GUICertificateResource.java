/*
 * Serves the certificate endpoints under v2/certificates for a web console: a GET that lists
 * certificates in several shapes, and a PUT that exports one certificate to a file. The GET
 * handler reads request parameters and turns them into two things: a map of filters keyed by
 * column, built only from parameters that contain wildcards, and a sort string of the form "column
 * ASC|DESC". It then hands these to one of several list builders. Each builder reads offset and
 * count from the inherited paginated parameters and queries a service with a CountHolder that
 * receives the total row count. It copies HTML-escaped fields into JSON objects and answers with
 * the incoming Range header followed by "/" and that total. Shared helpers derive the status code,
 * the default-alias markers and the subject DN text, and config entries are read per request
 * through the inherited session.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.mbeanclient.KLMConstants;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.JSONListComparator;
import com.ibm.tklm.server.api.rest.Result;
import com.ibm.tklm.server.api.rest.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMRuntimeException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * JAX-RS resource bound to v2/certificates; one instance serves one request, because the
 * constructor takes the request's headers, servlet context and request, and the service fields are
 * created with it.
 */
@Path("v2/certificates")
public class GUICertificateResource extends GUIBaseResource {
	/**
	 * Canonical class name, passed to every debug entry, exit and trace call so log lines can be
	 * grouped by class.
	 */
	private final String CLASS_NAME = getClass().getCanonicalName();

	/**
	 * Value placed in default_alias1 or default_alias2 of a listed certificate when its alias
	 * equals the configured default or partner alias; otherwise the field is the empty string.
	 */
	private final static String CHECKED = "on";
	private final static String DEFAULT_ALIAS1 = "default_alias1";
	private final static String DEFAULT_ALIAS2 = "default_alias2";

	/**
	 * Codes written to the "defaults" field: "1" when the alias is the first default, "2" when it
	 * is only the second, and "3" when it matches both.
	 */
	private final static String DEFAULT = "1";
	private final static String PARTNER = "2";
	private final static String DEFAULT_AND_PARTNER = "3";

	/**
	 * JSON keys of the objects returned to the console; several of them also appear as request
	 * parameter names that getColumnForParamName maps to query columns.
	 */
	private final static String KS_UUID = "ks_uuid";
	private final static String KS_ALIAS = "ks_alias";
	private final static String PRIVATE_KEY = "private_key";
	private final static String DEFAULTS = "defaults";
	private final static String EXPIRES = "expires";

	private final static String STATUS = "status";

	private final static String UUID = "uuid";
	private final static String VERSION = "version";
	private final static String VALIDITY = "validity";
	private final static String CN = "cn";
	private final static String OU = "ou";
	private final static String ORG = "org";
	private final static String C_ALIAS = "c_alias";
	private final static String S_ALIAS = "s_alias";
	private final static String CO_ALIAS = "co_alias";
	private final static String SUBJECT_DISTINGUISHED_NAME = "subjectDN";
	private final static String ISSUER_DISTINGUISHED_NAME = "issuerDN";
	private final static String TRUSTED = "trusted";
	private final static String NOT_TRUSTED = "notTrusted";
	private final static String CERT_ALIAS = "cert";
	private final static String KEYSTORE = "keystoreName";
	
	
	/**
	 * Fallback for the expiry warning window, used when certNotifyExpireInDays is unset, blank or
	 * not an integer.
	 */
	private final static int NOTIFICATION_DAYS_DEFAULT = 30;
	
	/**
	 * Keys of the map returned by getSubjectNameComponents, read to fill the
	 * cn/ou/org/c_alias/s_alias/co_alias fields and to build the subject DN.
	 */
	private final static String CN_PARAM = "cn";
	private final static String OU_PARAM = "ou";
	private final static String ORG_PARAM = "o";
	private final static String LOCALITY_PARAM = "l";
	private final static String STATE_PARAM = "st";
	private final static String COUNTRY_PARAM = "c";

	/**
	 * Display labels for the built-in communication device types; getCommunicationDeviceType maps
	 * type ordinals to these, and getClientCertificates matches the user's device type pattern
	 * against the two client labels.
	 */
	private final static String SSL = "SSL/KMIP";
	private final static String SPIKE = "IKEv2-SCSI";
	private final static String SSLCLIENT = "SSL/KMIPClient";
	private final static String SPIKECLIENT = "IKEv2-SCSIClient";
	private final static String SSLUNKNOWN = "SSLUNKNOWN";
	private final static String SSLCONFLICTED = "SSLCONFLICTED";

	/**
	 * Config keys holding the per-device-type default and partner certificate aliases, read by
	 * getDefaultAliases with the device type as qualifier.
	 */
	private final static String DEFAULT_ALIAS1_PROPERTY = "drive.default.alias1";
	private final static String DEFAULT_ALIAS2_PROPERTY = "drive.default.alias2";
	private final static String CERT_NOTIFY_EXPIRE_IN_DAYS = "certNotifyExpireInDays";
	/**
	 * Milliseconds in a day, computed in int as 86,400,000 and stored as a float so that dividing
	 * a millisecond difference by it gives fractional days.
	 */
	private final static float DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * Status codes returned by getStatus and appended after "$" in the expires field, or placed in
	 * the status field.
	 */
	private final static String NORMAL_STATUS = "1";
	private final static String WARNING_STATUS = "2";
	private final static String EXPIRED_STATUS = "3";
	private final static String INACTIVE_STATUS = "4";
	private final static String PENDING_STATUS = "5";
	private final static String COMPROMISED_STATUS = "6";	

	/**
	 * Config key whose value, when "true" or "on" (ignoring case), makes getCertificates list only
	 * certificates inside their validity window; certValidateProperty accepts only "true".
	 */
	private final static String CERTVALIDATE = "cert.valiDATE";
	private final static String CERT_VALIDATE_PROPERTY = "cert.valiDATE";
	private final static String SYSTEMDEFAULT = "SystemDefault";
	private final static String SYSTEMPARTNER = "SystemPartner";
	
	public final static String DEVICE_TYPE="deviceType";
	public final static String DEVICE_FAMILY_ID="deviceFamilyId";
	
	private static final String ALGORITHM = "algorithm";

	/**
	 * Request parameters accepted as filters by the pending-client and pending-certificate
	 * listings; getFilterParameters also accepts every name in FILTER_PARAMS_GET_CERTS.
	 */
	private static final String[] FILTER_PARAMS = new String[] { SUBJECT_DISTINGUISHED_NAME, VALIDITY, "pendingDate",
			UUID, ISSUER_DISTINGUISHED_NAME, EXPIRES, "expired", VERSION, VALIDITY };

	/**
	 * Filter parameters for the device type, client, expiring and rollover listings; names with no
	 * case in getColumnForParamName, such as validity or defaults, are dropped when filters are
	 * built.
	 */
	private static final String[] FILTER_PARAMS_GET_CERTS = new String[] { SUBJECT_DISTINGUISHED_NAME, KS_ALIAS,
			DEFAULTS, EXPIRES, VALIDITY,CN,OU,ORG,C_ALIAS,S_ALIAS,CO_ALIAS, DEFAULT_ALIAS1, DEFAULT_ALIAS2,DEVICE_TYPE,"activationDate","name","value",DEVICE_FAMILY_ID,CERT_ALIAS,"expired"};
	
	/**
	 * Only names allowed in the export request body; validateRequestParameterNames is given this
	 * list before any field is read.
	 */
	private static final ArrayList<String> ExportValidParamNames = new ArrayList<String>();

	static {
		ExportValidParamNames.add(UUID);
		ExportValidParamNames.add("fileName");
		ExportValidParamNames.add("format");
	}		

	
	/**
	 * Service handles taken from ServiceFactory when the resource is constructed and used with the
	 * inherited session on each call.
	 */
	private CertificateOperationService service = ServiceFactory.getCertOperationService();

	private DeviceService deviceService = ServiceFactory.getDeviceService();

	ConfigService configService = ServiceFactory.getConfigService();
	/**
	 * Used only to count the clients that reference a certificate whose device type belongs to the
	 * many-devices-to-many-keys family.
	 */
	ClientService clientService = new ClientService();
	
	/**
	 * Passes the injected request context to the base resource, which supplies session, locale,
	 * debug, resource and servletRequest for the methods below; any KLMException from it fails
	 * construction.
	 */
	public GUICertificateResource(@Context HttpHeaders headers, @Context ServletContext context,
			@Context HttpServletRequest servletRequest) throws KLMException {
		super(headers, context, servletRequest);
	}
	
	/**
	 * Dispatches the GET by parameters, in this order: certType=client first, then state=pending,
	 * state=expired and state=false. If none of these match, a deviceType parameter is required,
	 * and with it "for" selects the rollover list, "type" selects the name/value option list, and
	 * otherwise the full list is returned. The sort column is parsed once and shared by all
	 * branches, while the filter map is rebuilt with the wider parameter set for every branch
	 * except the two pending ones.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listCertificates() {
		String METHOD_NAME = "listCertificates";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		//Get the parameters from the request string
		String state = getParameterString(servletRequest,"state");
		
		Map<String, String> filters = getFilterParameters(servletRequest, FILTER_PARAMS);
		String sortCol = getSortColumn(servletRequest);
		String certType = getParameterString(servletRequest,"certType");
		// certType=client takes precedence over state, so a request with both lists client
		// certificates and ignores state.
		if (certType != null && certType.equals("client")) {
			filters = getFilterParameters(servletRequest, FILTER_PARAMS_GET_CERTS);
			return getClientCertificates(sortCol, filters);	
		} else {
			// Pending client certificates and pending certificates keep the filters built from
			// FILTER_PARAMS plus FILTER_PARAMS_GET_CERTS computed above.
			if (state != null && state.equals("pending")) {
				return getPendingClientCertificates(state, sortCol, filters);
			} else if (state != null && state.equals("expired")) {
				filters = getFilterParameters(servletRequest, FILTER_PARAMS_GET_CERTS);
				return getExpiringCertificates(sortCol, filters);
			} else if (state != null && state.equals("false")) {
				return getPendingCertificates(sortCol, filters);
			} else {
				String deviceType = getParameterString(servletRequest,"deviceType");
				String type = getParameterString(servletRequest,"type");
				String allowEmpty=getParameterString(servletRequest,"allowEmpty");
				String rollover = getParameterString(servletRequest,"for");
				filters = getFilterParameters(servletRequest, FILTER_PARAMS_GET_CERTS);
				// Without a deviceType parameter none of the list branches applies and execution
				// falls through to the null return.
				if (deviceType != null) {
					if (rollover != null) {
						return getCertificateListForRollover(deviceType, sortCol, filters);
					}
					if (type != null) {
						return getCertificates(type, deviceType,allowEmpty, sortCol, filters);
					}
					return getCertficateList(deviceType, sortCol, filters);
				}	
			}
		}
		// Reached when no branch matched, for example a request with no certType, no recognised
		// state and no deviceType.
		return null;
	}
	
	/**
	 * Lists the certificates of one device type that have private keys, for the console's
	 * certificate grid. For each certificate it marks whether the alias is a configured default or
	 * partner, computes the status code, and adds subject name parts, algorithm, activation date
	 * and device type version. For device types of the many-devices-to-many-keys family it also
	 * adds a usage count of clients.
	 */
	public Response getCertficateList(String deviceType, String sortCol, Map<String, String> filters) {
		int totalCount = 0;
		boolean needCount = true;
		CountHolder cntHolder = new CountHolder();
		JSONArray certificates = new JSONArray();
		try {
		     // The inherited paginated parameters carry offset and count as Integer values; they
		     // are unboxed here and passed straight to the service.
		     OrderedJSONObject obj = this.getGUIPaginatedParameters();
		     int offset = (Integer)obj.get("offset");
		     int count = (Integer)obj.get("count");		
		     // The device type is already fixed by the search template below, so a device type
		     // wildcard filter from the request is discarded rather than sent as a second
		     // condition.
		     if (!filters.isEmpty() && filters.containsKey("T3.DEVICE_TYPE_ID")) { 
		    	 filters.remove("T3.DEVICE_TYPE_ID");
		     }
		     KLMCertificate searchParams = new KLMCertificate();
		     // Resolves the device type name to its instance id, which the search template uses.
		     KLMDeviceType klmDeviceType = deviceService.lookupDeviceType(session, deviceType);
		     searchParams.setDeviceType(klmDeviceType.getInstanceId());
			Collection klmCertList = service.searchCertificatesWithPrivateKey(session, searchParams, offset, count, sortCol, filters, needCount, cntHolder);
			// The CountHolder is filled by the search with the total number of matches, not just
			// the page size, and that total goes into the response header.
			totalCount = cntHolder.getCount();
		     int notificationDays = getNotificationDays();
		     Date currentDate = Calendar.getInstance().getTime();
		     Map defaultAliases = getDefaultAliases(deviceType);
		     Iterator klmCertIte = klmCertList.iterator();
		     while(klmCertIte.hasNext()) {
		    	 KLMCertificate klmCertificate = (KLMCertificate)klmCertIte.next();
		    	 String certAlias = klmCertificate.getAlias();
		    	 // Only the first element of getHasPrivateKey() is read; it is compared below with
		    	 // KLMCertificate.HAS_PRIVATE_KEY to give the private_key boolean.
		    	 Iterator hasPrivateKeyIte = klmCertificate.getHasPrivateKey().iterator();
		    	Integer hasPrivateKey = (Integer)hasPrivateKeyIte.next();
		    	String defaultAlias1 = "";
		    	String defaultAlias2 = "";
		    	String defaultType = "";
		    	// Alias comparison ignores case; with default_alias1 "a" and default_alias2 "a", a
		    	// certificate aliased "A" gets defaults "3" and both alias fields set to "on".
		    	if (certAlias.equalsIgnoreCase((String)defaultAliases.get(DEFAULT_ALIAS1))) {
		    		defaultAlias1 = CHECKED;
		    		defaultType = DEFAULT;
		    	}
		    	// When the alias matched only the second default, defaultType is still empty, so
		    	// it becomes PARTNER ("2"); after a first-default match it becomes "3".
		    	if (certAlias.equalsIgnoreCase((String)defaultAliases.get(DEFAULT_ALIAS2))) {
		    		defaultAlias2 = CHECKED;
		    		if (defaultType.length() > 0) {
		    			defaultType = DEFAULT_AND_PARTNER;
		    		} else {
		    			defaultType = PARTNER;
		    		}
		    	}
		    	OrderedJSONObject certificate = new OrderedJSONObject();
		    	certificate.put(KS_ALIAS, certAlias);
		    	certificate.put(DEFAULTS, escapeHtmlCharacters(defaultType));
		    	String status = getStatus(notificationDays, currentDate, klmCertificate);
		    	// The expires field packs date and status into one string, for example
		    	// "<deactivation date>$2" for a certificate that expires inside the warning
		    	// window.
		    	certificate.put(EXPIRES, klmCertificate.getDeactivationDate().toString() + "$"+status);
		    	// Stored as a Boolean object so the JSON value is true or false rather than the
		    	// underlying integer flag.
		    	certificate.put(PRIVATE_KEY, (hasPrivateKey.intValue() == KLMCertificate.HAS_PRIVATE_KEY) ? Boolean.TRUE : Boolean.FALSE);
		    	certificate.put(VALIDITY, Integer.toString(klmCertificate.getValidityDays()));
		    	Map optionalParams = klmCertificate.getSubjectNameComponents();
		    	certificate.put(CN, escapeHtmlCharacters((String)(optionalParams.get(CN_PARAM))));
		    	certificate.put(OU, escapeHtmlCharacters((String)(optionalParams.get(OU_PARAM))));
		    	certificate.put(ORG, escapeHtmlCharacters((String)(optionalParams.get(ORG_PARAM))));
		    	certificate.put(C_ALIAS, escapeHtmlCharacters((String)(optionalParams.get(LOCALITY_PARAM))));
		    	certificate.put(S_ALIAS, escapeHtmlCharacters((String)(optionalParams.get(STATE_PARAM))));
		    	certificate.put(CO_ALIAS, escapeHtmlCharacters((String)(optionalParams.get(COUNTRY_PARAM))));
		    	certificate.put(SUBJECT_DISTINGUISHED_NAME, escapeHtmlCharacters(klmCertificate.getSubjectName()));
		    	certificate.put(DEFAULT_ALIAS1, escapeHtmlCharacters(defaultAlias1));
		    	certificate.put(DEFAULT_ALIAS2, escapeHtmlCharacters(defaultAlias2));
		    	certificate.put(ALGORITHM, escapeHtmlCharacters(klmCertificate.getDigitalSignatureAlgorithm()));
		    	KLMDeviceType devType=deviceService.lookupDeviceType(session,klmCertificate.getDeviceType());
		    	certificate.put(DEVICE_TYPE, escapeHtmlCharacters(devType.getName()));
		    	certificate.put("activationDate",escapeHtmlCharacters(klmCertificate.getActivationDate().toString()));
		    	// The usage count is added only for this family, so other certificates have no
		    	// usageCount key at all.
		    	if(devType.getBaseDeviceFamily()==BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()){
		        	int usageCount=clientService.getClientCount(klmCertificate.getUUID());
					certificate.put("usageCount",String.valueOf(usageCount));

		    	}
		    	// For certificates whose own type is UNKNOWN or CONFLICTED, the version shown
		    	// comes from the requested device type instead of the certificate's type.
		    	if((devType.getInstanceId()==DefaultDeviceType.UNKNOWN.ordinal())||(devType.getInstanceId()==DefaultDeviceType.CONFLICTED.ordinal()))
		    		 devType=deviceService.lookupDeviceType(session,deviceType);
		    	certificate.put("deviceTypeVersion",devType.getVersion());
		    	certificate.put(VERSION, klmCertificate.getVersion());
		    	certificate.put(UUID, escapeHtmlCharacters(klmCertificate.getUUID()));
		    	certificates.add(certificate);
		     } 
		} catch (Exception e) {
			return handleException(e, "GET", "error", "CTGKM0206E");
		}

    	// The total is appended to the Range header the console sent; for Range "items=0-24" and
    	// 120 matches the value is "items=0-24/120".
    	String headerValue = servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);
    	return Util.successGUIResponse(certificates.toString(), locale, headerValue);    	
	}

	/**
	 * Reads the number of days before expiry in which a certificate counts as expiring. A null or
	 * blank entry, or one Integer.parseInt rejects, gives 30; "45" gives 45, while " 45 " gives 30
	 * because the value is not trimmed before parsing.
	 */
	private int getNotificationDays() throws KLMException {
		String notificationDays = (String)configService.getConfigEntry(session, CERT_NOTIFY_EXPIRE_IN_DAYS, null);
		if ((notificationDays == null) || (notificationDays.trim().length() <= 0)) {
			return NOTIFICATION_DAYS_DEFAULT;
		}
		 
		try {
	    	 return Integer.parseInt(notificationDays);
		 } catch (NumberFormatException e) {
	    	   return NOTIFICATION_DAYS_DEFAULT;
	     }
	}
	
	/**
	 * Builds a map with default_alias1 and default_alias2 always present, each as the configured
	 * alias or the empty string. For the SSL/KMIP and IKEv2-SCSI names both entries stay empty and
	 * no lookup is made. For other names, an unknown device type raises CTGKM1209E before any
	 * config entry is read.
	 */
	private Map getDefaultAliases(String deviceType) throws JMRuntimeException, KLMException, IOException {
		Map<String,String> prop = new HashMap<String,String>();
		prop.put(DEFAULT_ALIAS1, "");
		prop.put(DEFAULT_ALIAS2, "");
		// These two types return early, so their certificates never get a default marker in
		// getCertficateList.
		if ((SSL.equals(deviceType)) || (SPIKE.equals(deviceType))) {
			return prop;
		}
		
		KLMDeviceType deviceTypeObj = deviceService.lookupDeviceType(session, deviceType);
		if (deviceTypeObj == null) {
			throw new KLMException("CTGKM1209E");
		}

		String defaultAlias1 = (String)configService.getConfigEntry(session, DEFAULT_ALIAS1_PROPERTY, deviceType);
		String defaultAlias2 = (String)configService.getConfigEntry(session, DEFAULT_ALIAS2_PROPERTY, deviceType);
	   
		// Blank or whitespace-only config values leave the empty default in place, so no alias
		// compares equal to them.
		if ((defaultAlias1 != null) && (defaultAlias1.trim().length() > 0)) {
			prop.put(DEFAULT_ALIAS1, defaultAlias1);
		}
		if ((defaultAlias2 != null) && (defaultAlias2.trim().length() > 0)) {
			prop.put(DEFAULT_ALIAS2, defaultAlias2);
		}
		return prop;
	}

	/**
	 * Chooses a status code in priority order: pending ("5"), pre-active ("4"), compromised ("6"),
	 * then by date expired ("3"), expiring within notificationDays ("2"), else normal ("1"). A
	 * pending certificate is therefore reported as pending even if already past its deactivation
	 * date.
	 */
	private String getStatus(int notificationDays, Date currentDate, KLMCertificate klmCertificate) {
		Date certExpDate = klmCertificate.getDeactivationDate();
		 Calendar calendarDate = Calendar.getInstance ();
		 calendarDate.setTime(certExpDate);
	     Date expirationDate = calendarDate.getTime();
		// State checks come before the date checks, so an expired certificate that is also
		// compromised returns "6", not "3".
		if (klmCertificate.getPending() == 1) {
			return PENDING_STATUS;
		} else if (klmCertificate.getState() == KLMConstants.KeyState_PREACTIVE) {
			return INACTIVE_STATUS;
		} else if (klmCertificate.getState() == KLMConstants.KeyState_COMPROMISED) {
			return COMPROMISED_STATUS;
		}
		// Date.after is strict, so a deactivation time equal to the current time is not yet
		// expired and falls through to the day count.
		if (currentDate.after(expirationDate)) {
			return EXPIRED_STATUS;
		}
		// Fractional days remain; with 30 notification days, 10.5 days left gives 10.5 <= 30 and
		// WARNING_STATUS, while 30.2 days left gives NORMAL_STATUS.
		float expirationDays = ((expirationDate.getTime() - currentDate.getTime()) / DAY);
		if (expirationDays <= notificationDays) {
			return WARNING_STATUS;
		} else {
			return NORMAL_STATUS;
		}
	}

	/**
	 * Returns name/value pairs of certificates of one device type, for selection lists. For type
	 * "primary" or "secondary" on the first page (offset 1), a synthetic SystemDefault or
	 * SystemPartner entry is put first. Its label is a localized message plus the configured alias
	 * in lower case, and the page count is reduced by one to make room for it. When the
	 * cert.valiDATE config entry is on, only certificates within their validity dates are listed;
	 * allowEmpty=true appends an empty choice.
	 */
	public Response getCertificates(String type,	String deviceType, String allowEmpty, String sortCol, Map<String, String> filters) {
		String METHOD = "getCertificates";

		debug.entry("all", CLASS_NAME, METHOD);
		int offset = 0;
		int count = 0;
		int totalCount = 0;
		boolean needCount = true;
		CountHolder cntHolder = new CountHolder();
		Collection kcmCol=null;
		JSONObject v=null;
	      JSONArray array1 = new JSONArray();
	      try{
	        OrderedJSONObject obj = this.getGUIPaginatedParameters();
	        offset = (Integer)obj.get("offset");
	        count = (Integer)obj.get("count");
	        // allowEmpty is on only for the text "true" in any letter case; a missing parameter is
	        // off.
	        boolean allowEmptyOption=allowEmpty!=null&&allowEmpty.equalsIgnoreCase("true")?true:false;
	        if (!filters.isEmpty() && filters.containsKey("T3.DEVICE_TYPE_ID")) { 
		    	 filters.remove("T3.DEVICE_TYPE_ID");
		     }
	        // Any non-null type other than "image" enters this block, but only "primary" and
	        // "secondary" add an entry; the labels and alias lookups are still done for other
	        // types.
	        if (type != null && (!type.equalsIgnoreCase("image"))) {
		        PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
	            String systemDefault = pr.getString("CTGKM0212I");
	            String systemPartner = pr.getString("CTGKM0213I");
	            v=new JSONObject();
	        	String a1 = (String) configService.getConfigEntry(session, "default_alias1", deviceType);
	    		String a2 = (String) configService.getConfigEntry(session, "default_alias2", deviceType);
	    		debug.trace("all", METHOD, "getJASONString", "default cert aliases=alias1="
	    				+ a1 + "alias2=" + a2);
	    		// A null alias leaves the label bare; an alias "MyCert" gives a label of the
	    		// message text followed by "(mycert)".
	    		if (a1 != null)
	    			systemDefault += "(" + a1.toLowerCase() + ")";
	    		if (a2 != null)
	    			systemPartner += "(" + a2.toLowerCase() + ")";

	    		// The synthetic entry is added only when offset is 1, which this code treats as
	    		// the first page, so later pages never repeat it.
	    		if (type != null && type.equals("primary") && offset == 1) {
					if(filters.get("T3.ALIAS") != null){
						//get the value of filter condition
						String filterVal=filters.get("T3.ALIAS");
						//remove "%"
						String newVal=filterVal.length() > 1 ? filterVal.substring(1, filterVal.length()-1) : "";
						// The alias filter comes from convertWildCards, so "*Sys*" arrives as
						// "%Sys%" and is trimmed to "Sys", which "SystemDefault" contains. A
						// single-character value such as "%" trims to "", which every string
						// contains, so the entry is kept.
						if(SYSTEMDEFAULT.contains(newVal)){
							v.put("value", SYSTEMDEFAULT);			
							v.put("name", systemDefault);
							// Taking one slot from count keeps the page size, synthetic entry
							// included, at the size asked for, and the total counts the extra row.
							count--;
							totalCount++;
							array1.add(v);
						}
					}else{
						count--;
						totalCount++;
						v.put("value", SYSTEMDEFAULT);			
						v.put("name", systemDefault);
						array1.add(v);
					}
				} else if (type != null && type.equals("secondary") && offset == 1) {
					if(filters.get("T3.ALIAS") != null){
						//get the value of filter condition
						String filterVal=filters.get("T3.ALIAS");
						//remove "%"
						String newVal=filterVal.length() > 1 ? filterVal.substring(1, filterVal.length()-1) : "";
						if(SYSTEMPARTNER.contains(newVal)){
							v.put("value", SYSTEMPARTNER);			
							v.put("name", systemPartner);
							count--;
							totalCount++;
							array1.add(v);
						}
					}else{
						count--;
						totalCount++;
						v.put("value", SYSTEMPARTNER);			
						v.put("name", systemPartner);
						array1.add(v);
					}   			
				}
	        }
	        // The search template holds only the device type id; a null from lookupDeviceType
	        // makes getInstanceId throw, which the catch turns into an error response.
	        KLMCertificate klmCertTemp = new KLMCertificate();
	        klmCertTemp.setDeviceType(
	        	      deviceService.lookupDeviceType(session,deviceType).getInstanceId());
			kcmCol = service.searchCertificatesWithPrivateKey(session, klmCertTemp, offset, count,sortCol, filters, needCount, cntHolder);
			// Added to the total rather than assigned, so the synthetic row counted above is kept.
			totalCount += cntHolder.getCount();
			String certValid = (String)configService.getConfigEntry(session, CERTVALIDATE, null);
			boolean certValidate=false;
			
			// This result is not read later; the filtering below uses certValidat, computed from
			// the same key.
			if(certValid != null  && (certValid.equalsIgnoreCase("true") || certValid.equalsIgnoreCase("on") )) {
					certValidate=true;
				}
			String certificateValid = (String)configService.getConfigEntry(session, CERT_VALIDATE_PROPERTY, null);
					boolean certValidat = false;
					
					if(certificateValid != null  && (certificateValid.equalsIgnoreCase("true") || certificateValid.equalsIgnoreCase("on") )) {
						certValidat=true;
					}
			if (kcmCol != null && (!kcmCol.isEmpty())) {
				Iterator kcmIter = kcmCol.iterator(); 
				while (kcmIter.hasNext()) {
					KLMCertificate next = (KLMCertificate)kcmIter.next();
					String nameVal = next.getAlias();
					debug.trace("all", METHOD, "getJASONString", "CERT Alias="+ nameVal);
					// With validation on, certificates outside their validity dates are left out
					// of the array, but the total from the search still counts them.
					if(certValidat) {
						if(valiDATECert(next)) {
							v=new JSONObject();
							v.put("value", escapeHtmlCharacters(nameVal));			
							v.put("name", escapeHtmlCharacters(nameVal));
							array1.add(v);
						}
					}
					else {
						v=new JSONObject();
						v.put("value", escapeHtmlCharacters(nameVal));			
						v.put("name", escapeHtmlCharacters(nameVal));
						array1.add(v);							
					}
				}
				// The empty choice is appended only when the search found at least one
				// certificate, and it is counted in the total.
				if(allowEmptyOption){
					v=new JSONObject();
					v.put("value", "");			
					v.put("name", "");
					array1.add(v);	
					totalCount++;
				}
			}
			else {
				debug.trace("all", METHOD, "getJASONString", "empty cert list");
			}
		} catch (Exception e) {
			debug.trace("all", METHOD, "getJASONString", "empty cert list");
			return Util.handleException("GET", "error", e, locale);
		}
		String headerValue = servletRequest.getHeader("Range")+"/"+String.valueOf(totalCount);
		debug.exit("all", CLASS_NAME, METHOD);
		return Util.successGUIResponse(array1.toString(), locale, headerValue);    	
	}

	/**
	 * Reports whether the current time lies within the certificate's activation and deactivation
	 * dates. A null certificate is invalid, and a null date leaves that bound unchecked, so a
	 * certificate with both dates null is valid.
	 */
	private boolean valiDATECert(KLMCertificate cert_to_valiDATE) {
		String METHOD="valiDATECert";
		if(cert_to_valiDATE == null) {
			debug.trace("all", CLASS_NAME, METHOD, "Null cert");
			return false;
		}
		Date now_date = new Date();
		Date getNotBeforeDate = cert_to_valiDATE.getActivationDate();
		Date getNotAfterDate = cert_to_valiDATE.getDeactivationDate();
		debug.trace("all", CLASS_NAME, METHOD, "getNotAfterDate="+getNotAfterDate+"getNotBeforeDate="+getNotBeforeDate);

		// Date.compareTo > 0 means the activation date is after now, so the certificate is not yet
		// valid; the deactivation bound is checked only when this one passes.
		if(getNotBeforeDate != null && getNotBeforeDate.compareTo(now_date) > 0){
				return false;
			}
		else if(getNotAfterDate != null && getNotAfterDate.compareTo(now_date) < 0){
				return false;
			}

			return true;
	}

	/**
	 * Lists client certificates waiting for acceptance, from the config service's pending client
	 * list, with the state argument not used in the query. Each entry carries pending and expiry
	 * dates as epoch milliseconds, an expired flag, the subject and issuer DNs, and the device
	 * group name. A certificate whose device type cannot be resolved aborts the whole list with
	 * CTGKM1135E.
	 */
	public Response getPendingClientCertificates(String state, String sortCol, Map<String, String> filters) {
		String METHOD = "getPendingCertificates";
		debug.entry("server", CLASS_NAME, METHOD);
		JSONArray certificates = new JSONArray();
		int offset = 0;
		int count = 0;
		int totCount = 0;
		boolean needCount = true;
		CountHolder cntholder = new CountHolder();
		try {
			OrderedJSONObject obj = this.getGUIPaginatedParameters();
			offset = (Integer) obj.get("offset");
			count = (Integer) obj.get("count");
			
			ConfigService configService = ServiceFactory.getConfigService();
			// Passing null as the second argument leaves the query unrestricted by that argument;
			// offset, count, sort and filters still apply, and the total lands in cntholder.
			Collection<KLMClientCertificate> ccCol = configService.listPendingClientCertificates(session, null, offset, count, sortCol, filters, needCount, cntholder);
			totCount = cntholder.getCount();
			Iterator ccCertIte = ccCol.iterator();
			while (ccCertIte.hasNext()) {
				KLMClientCertificate ccCertificate = (KLMClientCertificate) ccCertIte.next();
				boolean expired = false;
				// The expired flag compares the deactivation time with the time at this iteration,
				// and Date.after makes equal times not expired.
				Date certExpDate = new Date(ccCertificate.getDeactivationDate().getTime());
				Date currentDate = Calendar.getInstance().getTime();
				if (currentDate.after(certExpDate)) {
					expired = true;
				}
		    	OrderedJSONObject certificate = new OrderedJSONObject();							
		    	// Dates go out as numbers of milliseconds here, while the other listings send
		    	// Date.toString() text.
		    	certificate.put("pendingDate", ccCertificate.getActivationDate().getTime());
		    	certificate.put(SUBJECT_DISTINGUISHED_NAME, escapeHtmlCharacters(formSubjectDistinguishedName(ccCertificate)));
		    	certificate.put(ISSUER_DISTINGUISHED_NAME, escapeHtmlCharacters(formatIssuerDistinguishedName(ccCertificate.getIssuerName())));
		    	certificate.put(EXPIRES, ccCertificate.getDeactivationDate().getTime());
		    	certificate.put(UUID, escapeHtmlCharacters(ccCertificate.getUUID()));
		    	certificate.put("expired", expired);
		    	certificate.put(VERSION, ccCertificate.getVersion());
		    	certificate.put(VALIDITY, Integer.toString(ccCertificate.getValidityDays()));
		    	DeviceService clientDev = ServiceFactory.getDeviceService();
		    	KLMDeviceType devType = clientDev.lookupDeviceType(session, ccCertificate.getDeviceType());
		    	// Thrown inside the try, so the KLMException catch below turns it into an error
		    	// response and no partial list is returned.
		    	if(devType == null){
					throw new KLMException("CTGKM1135E", new Object[] {ccCertificate.getDeviceType()});
				}
				
		    	certificate.put("deviceGroup", escapeHtmlCharacters(devType.getName()));
		    	certificates.add(certificate);
		    	
			}
		} 
		catch (KLMException e) {
			debug.trace("console", CLASS_NAME, "doGet", e);
			debug.exit("server", CLASS_NAME, "getPendingClientCerts");
			return handleException(e, METHOD, "error", "CTGKM0206E"); 
		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "doGet", e);
			debug.exit("server", CLASS_NAME, "getPendingClientCerts");
			return handleException(e, METHOD, "error", "CTGKM0206E");
		}
		debug.trace("server", CLASS_NAME, "getPendingClientCerts", certificates.toString());
		debug.exit("server", CLASS_NAME, "getPendingClientCerts");
    	String headerValue = servletRequest.getHeader("Range") + "/" + String.valueOf(totCount);    	
    	return Util.successGUIResponse(certificates.toString(), locale, headerValue);
	}
	
	/**
	 * Lists certificates that are expired or expiring within the notification window, each with
	 * alias, device type name, expiry text, status code, base device family and UUID. Requests
	 * that sort on status are sorted in memory after the query, because status is computed here
	 * rather than stored. Sorting or filtering on device type is redirected from the type id
	 * column to the device type name column.
	 */
	public Response getExpiringCertificates(String sortCol, Map<String, String> filters) {
		String METHOD = "getExpiringCertificates";
		debug.entry("server", CLASS_NAME, "getExpiringCertificates()");
		JSONArray certificates = new JSONArray();
		int totCount = 0;
		int offset = 0;
		int count = 0;
		boolean needCount = true;
		CountHolder cntHolder = new CountHolder();
		try {
			OrderedJSONObject obj = this.getGUIPaginatedParameters();
			offset = (Integer) obj.get("offset");
			count = (Integer) obj.get("count");			
			String tempSort=null;
		     int notificationDays = getNotificationDays();
		     Date currentDate = Calendar.getInstance().getTime();

		     // The status sort is held back from the query and the query runs unsorted; the page
		     // is then ordered below.
		     if(sortCol!=null&&sortCol.contains(STATUS)){
		    	 tempSort=sortCol;
		    	 sortCol=null;
		     }
		     // Replaces the column and keeps the direction after the first space, so
		     // "T3.DEVICE_TYPE_ID DESC" becomes "T4.NAME DESC".
		     if(sortCol!=null&&sortCol.contains("DEVICE_TYPE_ID")){
		    		 int endPoint = sortCol.indexOf(" ");
		    		 String  sortString  = sortCol.substring(endPoint, sortCol.length());
		    		 sortCol = "T4.NAME"+sortString;
		    	}
		     // The device type wildcard filter is moved from the id column to the name column with
		     // the same value, so "%SSL%" is matched against device type names.
		     if (!filters.isEmpty() && filters.containsKey("T3.DEVICE_TYPE_ID")) { 
		    	 String filterVal=filters.get("T3.DEVICE_TYPE_ID");
		    	 String newKey = "T4.NAME";
		    	 filters.remove("T3.DEVICE_TYPE_ID");
		    	 filters.put(newKey, filterVal);	
		     }
			// The list may be null when the service refuses access; see queryExpiredCertificates.
			List expiredCertList = queryExpiredCertificates(offset, count, sortCol, filters, needCount, cntHolder);
			totCount = cntHolder.getCount();
			Iterator klmCertIte = expiredCertList.iterator();
			while (klmCertIte.hasNext()) {
				KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
				String certAlias = klmCertificate.getAlias();
				OrderedJSONObject certificate = new OrderedJSONObject();							
				certificate.put(KS_ALIAS, escapeHtmlCharacters(certAlias));
				KLMDeviceType devGroup = deviceService.lookupDeviceType(session, klmCertificate.getDeviceType());
    	    	String deviceType = devGroup.getName();
    	    	certificate.put("deviceType", escapeHtmlCharacters(deviceType));				
    	    	certificate.put(EXPIRES, klmCertificate.getDeactivationDate().toString());
    	    	certificate.put(STATUS, getStatus(notificationDays, currentDate, klmCertificate));
    	    	certificate.put(DEVICE_FAMILY_ID, devGroup.getBaseDeviceFamily());
    	    	certificate.put(UUID, escapeHtmlCharacters(klmCertificate.getUUID()));
    	    	certificates.add(certificate);
			}
			// Ascending order sorts by the status field with JSONListComparator; any other
			// direction only reverses the page as returned by the unsorted query, without a
			// descending sort by status.
			if(tempSort!=null){
			    if(tempSort.contains("ASC"))
			    		Collections.sort(certificates, new JSONListComparator(STATUS));
			    else
			    	Collections.reverse(certificates);			    	
			}    	
		} 
		catch (Exception e) {
			debug.trace("console", CLASS_NAME, "doGet", e);
			debug.exit("server", CLASS_NAME, "getPendingClientCerts");
			return handleException(e, "getExpiringCertificates", "error", "CTGKM0206E");
		}
    	String headerValue = servletRequest.getHeader("Range") + "/" + String.valueOf(totCount);
		debug.exit("console", CLASS_NAME, "getExpiringCertificates");
    	return Util.successGUIResponse(certificates.toString(), locale, headerValue);    	
	}
	
	/**
	 * Fetches certificates due for notification within the configured number of days. When the
	 * cert.valiDATE property is "true", no device type restriction is passed and all types are
	 * queried. Otherwise the query is limited to SSL, SSL client, SPIKE and SPIKE client, and an
	 * authorization refusal returns null instead of throwing.
	 */
	private List queryExpiredCertificates(int offset, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws KLMException {
		debug.entry("console", CLASS_NAME, "queryExpiredCertificates()");
		CertificateOperationService keyCertManagement = ServiceFactory.getCertOperationService();
		boolean expirationSet = certValidateProperty();
		int notificationDays = getNotificationDays();
		List klmExpiredCertList = null;
		// A null String is passed here, while the other branch passes an array of names, so each
		// call selects a different overload of the service method.
		if (expirationSet) {
			String devType = null;
			klmExpiredCertList = keyCertManagement.getToBeExpiredCertificates(session, notificationDays, null, KLMCertificate.ToNotify, devType, offset, count, sortCol, filters, needCount, cntHolder);
		} else {
			// only the SSL and SPIKE device types and their client types
			String[] deviceTypes = {KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()};					
			// Only KLMAuthorizationException is caught; other KLMExceptions still propagate to
			// getExpiringCertificates.
			try {
				klmExpiredCertList = keyCertManagement.getToBeExpiredCertificates(session,notificationDays,null,KLMCertificate.ToNotify,deviceTypes,offset, count, sortCol, filters, needCount, cntHolder);	
			} catch (KLMAuthorizationException ae) {
				// not authorized: the list stays null
	        }
		}
		debug.exit("console", CLASS_NAME, "queryExpiredCertificates()");
		return klmExpiredCertList;
	}
	
	/**
	 * True only when the cert.valiDATE config entry equals "true", ignoring case; a read failure
	 * is logged and treated as false.
	 */
	private boolean certValidateProperty() {
		String certValidate = null;
		try {
			certValidate = (String)configService.getConfigEntry(session, CERT_VALIDATE_PROPERTY, null);
		} catch (KLMException e) {
			debug.trace("console", CLASS_NAME, "validateCert", "Unable to read "+CERT_VALIDATE_PROPERTY+" property");
		}
		
		// "on" counts as false here, although getCertificates accepts it for the same key.
		return ((certValidate != null) && (certValidate.equalsIgnoreCase("true")));
	}	

	/**
	 * Lists certificates flagged as pending, with alias, device type name and keystore name. It
	 * uses the same device type sort and filter rewrite as getExpiringCertificates, so the
	 * console's type id column is served from the name column. The JSONArray is passed directly to
	 * the success response rather than as a string.
	 */
	public Response getPendingCertificates(String sortCol, Map<String, String> filters) {
		String METHOD = "getPendingCertificates";
		debug.entry("console", CLASS_NAME, "getPendingCertificates()");
		JSONArray certificates = new JSONArray();
		int totCount = 0;
		int offset = 0;
		int count = 0;
		boolean needCount = true;
		CountHolder cntHolder = new CountHolder();
		try {
			OrderedJSONObject obj = this.getGUIPaginatedParameters();
			offset = (Integer) obj.get("offset");
			count = (Integer) obj.get("count");
		      // Splits at the first space and keeps the direction, so "T3.DEVICE_TYPE_ID ASC"
		      // becomes "T4.NAME ASC". A sort value with no space would give indexOf -1 and make
		      // substring throw, which the catch turns into an error.
		      if (sortCol!=null&& sortCol.contains("DEVICE_TYPE_ID")){
		    		 int endPoint = sortCol.indexOf(" ");
		    		 String  sortString  = sortCol.substring(endPoint, sortCol.length());
		    		 sortCol = "T4.NAME" + sortString;
		    	}			
		     if (!filters.isEmpty() && filters.containsKey("T3.DEVICE_TYPE_ID")) { 
		    	 String filterVal=filters.get("T3.DEVICE_TYPE_ID");
		    	 String newKey =  "T4.NAME";
		    	 filters.remove("T3.DEVICE_TYPE_ID");
		    	 filters.put(newKey, filterVal);	
		     }
			KLMCertificate klmCertTemp = new KLMCertificate();
			// The template marks only the pending flag, so the search is not limited to a device
			// type.
			klmCertTemp.setPending(true);
			CertificateOperationService kcm = ServiceFactory.getCertOperationService();
			Collection kcmCol = kcm.searchCertificates(session, klmCertTemp, offset, count, sortCol, filters, needCount, cntHolder);
			totCount = cntHolder.getCount();
			Iterator klmCertIte = kcmCol.iterator();
			while (klmCertIte.hasNext()) {
				KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
				String certAlias = klmCertificate.getAlias();
				debug.trace("server", CLASS_NAME, "getPendingCertificates", "CERT Key Alias: " + certAlias);
    	    	KLMDeviceType devGroup = deviceService.lookupDeviceType(session, klmCertificate.getDeviceType());
    	    	String deviceType = devGroup.getName();
				OrderedJSONObject cert=new OrderedJSONObject();
				cert.put(CERT_ALIAS, escapeHtmlCharacters(certAlias));
				cert.put("deviceType", escapeHtmlCharacters(deviceType));
				cert.put(KEYSTORE, escapeHtmlCharacters(klmCertificate.getKeyStoreName()));
				certificates.add(cert);
			}
		} 
		catch (Exception e) {
			debug.trace("console", CLASS_NAME, "doGet", e);
			debug.exit("server", CLASS_NAME, "getPendingClientCerts");
			return handleException(e, "getPendingCertificates", "error", "CTGKM0206E");
		}
    	String headerValue = servletRequest.getHeader("Range") + "/" + String.valueOf(totCount);
		debug.exit("console", CLASS_NAME, "getPendingCertificates");
		return Util.successGUIResponse(certificates, locale, headerValue);
	}

	/**
	 * Lists active certificates of one device type as name/value pairs with their expiry date, for
	 * choosing a rollover target. The search template already asks for the ACTIVE state, and each
	 * result is checked again before it is added.
	 */
	public Response getCertificateListForRollover(String deviceType, String sortCol, Map<String, String> filters) {
		String METHOD = "getCertificateListForRollover";
		JSONArray certificates = new JSONArray();
		KLMCertificate searchParams = new KLMCertificate(); 
		int totCount = 0;
		int offset = 0;
		int count = 0;
		boolean needCount = true;
		CountHolder cntHolder = new CountHolder();
		try {
			OrderedJSONObject obj = this.getGUIPaginatedParameters();
			offset = (Integer) obj.get("offset");
			count = (Integer) obj.get("count");
			if (!filters.isEmpty() && filters.containsKey("T3.DEVICE_TYPE_ID")) { 
		    	 filters.remove("T3.DEVICE_TYPE_ID");
		     }
			
			searchParams.setDeviceType(deviceService.lookupDeviceType(session, deviceType).getInstanceId());
			// The state in the template limits the search to active certificates; the device type
			// id above narrows it further.
			searchParams.setState(KeyState.ACTIVE);
			CertificateOperationService keyCertManagement = ServiceFactory.getCertOperationService();
			Collection klmCertList = keyCertManagement.searchCertificates(session, searchParams, offset, count,sortCol, filters, needCount, cntHolder);
			klmCertList.iterator();
	    	totCount = cntHolder.getCount();
			Iterator klmCertIte = klmCertList.iterator();
			while (klmCertIte.hasNext()) {
				KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
				// Entries that are not ACTIVE are skipped, but the total from the search is not
				// reduced for them.
				if (klmCertificate.getState() == KeyState.ACTIVE) {
			    	String certAlias = klmCertificate.getAlias();
			    	OrderedJSONObject certificate=new OrderedJSONObject();
			    	certificate.put("name", escapeHtmlCharacters(certAlias));
			    	certificate.put("value", escapeHtmlCharacters(certAlias));
			    	certificate.put("expired", klmCertificate.getDeactivationDate().toString());
			    	certificates.add(certificate);
				}
			}
		} catch (Exception e) {
	    	  debug.trace("console", CLASS_NAME, "getCertificateListForRollover", e);
	    	  debug.exit("server", CLASS_NAME, "getCertificateListForRollover");
	    	  return handleException(e, "getCertificateListForRollover", "error", "CTGKM0206E");
		}
    	String headerValue = servletRequest.getHeader("Range") + "/" + String.valueOf(totCount);
	    return Util.successGUIResponse(certificates, locale, headerValue);
	}
	
	/**
	 * Lists client certificates of the SSL/KMIP and IKEv2-SCSI client types, narrowed by an
	 * optional deviceType pattern that uses * and ? wildcards. Each entry carries alias, device
	 * type label, subject DN, expiry with status, trust state, version, validity days, status and
	 * UUID. Device type filtering is done through the template's list of type ordinals, so the
	 * column filters for device type are removed before the query.
	 */
	public Response getClientCertificates(String sortCol, Map<String, String> filters) {
		String METHOD = "ClientCertificates(String, Map<String, String>)";
		debug.entry("server", CLASS_NAME, "ClientCertificates(String, Map<String, String>)");
		JSONArray certificates = new JSONArray();
		int totCount = 0;
		int offset = 0;
		int count = 0;
		boolean needCount = true;
		CountHolder cntHolder = new CountHolder();
		try {
			Collection klmCertList;
			OrderedJSONObject obj = this.getGUIPaginatedParameters();
			offset = (Integer) obj.get("offset");
			count = (Integer) obj.get("count");			
		    KLMCertificate searchParams = new KLMCertificate(); 
		    Vector<Integer> deviceTypes = new Vector<Integer>();			
			String userPattern = getParameterString(servletRequest,DEVICE_TYPE);
			String modifiedUserPattern = userPattern;
			// Both device type keys are removed so the only device type condition comes from the
			// deviceTypes list set on the template.
			filters.remove("T3.DEVICE_TYPE_ID");
			filters.remove("T4.NAME");
				// Without a pattern both client types are searched.
				if( modifiedUserPattern == null) {
					deviceTypes.add(KLMDeviceType.DefaultDeviceType.SSLClient.ordinal());
					deviceTypes.add(KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal());
				} else {
					// The pattern becomes a regular expression matched against the whole label:
					// "SSL*" becomes "SSL.*", which matches "SSL/KMIPClient" only, so only the SSL
					// client type is searched.
					modifiedUserPattern = modifiedUserPattern.replace("*",".*");
					modifiedUserPattern = modifiedUserPattern.replace("?",".");
					Pattern pattern = Pattern.compile(modifiedUserPattern);
					String sslkmipclient = SSLCLIENT;
					String ikev2scsilient = SPIKECLIENT;
					Matcher matcher = null;
					matcher = pattern.matcher(sslkmipclient);
					boolean flgMatchsslkmipclient = matcher.matches();
					if(flgMatchsslkmipclient) {
						deviceTypes.add(KLMDeviceType.DefaultDeviceType.SSLClient.ordinal());
					}
					matcher = pattern.matcher(ikev2scsilient);
					boolean flgMatchikev2scsilient = matcher.matches();
					if(flgMatchikev2scsilient) {
						deviceTypes.add(KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal());
					}
					
					// When the pattern matches neither label, both types are still searched, and a
					// T4.NAME filter with the literal value "NOMATCH" is added to the query.
					if (!flgMatchsslkmipclient  && !flgMatchikev2scsilient) {
						deviceTypes.add(KLMDeviceType.DefaultDeviceType.SSLClient.ordinal());
						deviceTypes.add(KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal());
						filters.put( "T4.NAME", "NOMATCH");
					}
				}
				searchParams.setDeviceTypes(deviceTypes);
				// Moves a device type sort onto the name column, for example "T3.DEVICE_TYPE_ID
				// DESC" to "T4.NAME DESC", using the first occurrence only.
				sortCol = replaceSortText(sortCol,"T3.DEVICE_TYPE_ID","T4.NAME");
				debug.trace("server", CLASS_NAME, "ClientCertificates(String, Map<String, String>)", "Device types to search for: " + deviceTypes.toString());
				CertificateOperationService keyCertManagement = ServiceFactory.getCertOperationService();			
				klmCertList = keyCertManagement.searchCertificates(session, searchParams, offset, count, sortCol, filters, needCount, cntHolder);
				totCount = cntHolder.getCount();

		     int notificationDays = getNotificationDays();
		       Date currentDate = Calendar.getInstance().getTime();
			Iterator klmCertIte = klmCertList.iterator();
			while (klmCertIte.hasNext()) {
				KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
					String certAlias = klmCertificate.getAlias();
					OrderedJSONObject certificate = new OrderedJSONObject();							
					certificate.put(KS_ALIAS, escapeHtmlCharacters(certAlias));
					// Types outside the six known ones produce an empty label.
					certificate.put(DEVICE_TYPE, escapeHtmlCharacters(getCommunicationDeviceType(klmCertificate.getDeviceType())));									
					certificate.put(SUBJECT_DISTINGUISHED_NAME, escapeHtmlCharacters(formSubjectDistinguishedName(klmCertificate)));
			    	// The status is computed once and sent twice: packed after "$" in expires and
			    	// on its own in the status field.
			    	String status = getStatus(notificationDays, currentDate, klmCertificate);
			    	certificate.put(EXPIRES, klmCertificate.getDeactivationDate().toString() + "$" + status);
					certificate.put(TRUSTED, escapeHtmlCharacters(getTrustedStatus(klmCertificate.getTrusted())));
					certificate.put(VERSION, klmCertificate.getVersion());
					certificate.put(VALIDITY, Integer.toString(klmCertificate.getValidityDays()));
					certificate.put(STATUS, escapeHtmlCharacters(status));
					certificate.put(KS_UUID, escapeHtmlCharacters(klmCertificate.getUUID()));
					certificates.add(certificate);
			}
		} catch (KLMException e) {
	    	  debug.trace("server", CLASS_NAME, "ClientCertificates(String, Map<String, String>)", e);
	    	  debug.exit("server", CLASS_NAME, "ClientCertificates(String, Map<String, String>)");
	    	  return handleException(e, "ClientCertificates(String, Map<String, String>)", "error", "CTGKM0206E");
		} catch (Exception e) {
	    	  debug.trace("server", CLASS_NAME, "ClientCertificates(String, Map<String, String>)", e);
	    	  debug.exit("server", CLASS_NAME, "ClientCertificates(String, Map<String, String>)");
	    	  return handleException(e, "ClientCertificates(String, Map<String, String>)", "error", "CTGKM0206E");
		}
    	String headerValue = servletRequest.getHeader("Range") + "/" + String.valueOf(totCount);
		debug.exit("console", CLASS_NAME, "ClientCertificates(String, Map<String, String>)");
		return Util.successGUIResponse(certificates, locale, headerValue);
	}
	
	/**
	 * Joins the non-empty subject name parts in the order CN, OU, O, L, ST, C with ", " between
	 * them. For cn "web" and o "Sales", with the others empty, the result is "CN=web, O=Sales"; if
	 * every part is missing or empty the result is the empty string.
	 */
	private String formSubjectDistinguishedName(KLMCertificate cert) {
	    String dn = "";
	    Map dnParts = cert.getSubjectNameComponents();
	    String CN = (String)(dnParts.get(CN_PARAM));
	    if (CN != null && CN.length() > 0) {
	      dn = "CN=" + CN;
	    }
	    String OU = (String)(dnParts.get(OU_PARAM));
	    if (OU != null && OU.length() > 0) {
	      if (dn.length() > 0) {
	        dn = dn + ", ";
	      }
	      dn = dn + "OU=" + OU;
	    }
	    String O = (String)(dnParts.get(ORG_PARAM));
	    if (O != null && O.length() > 0) {
	      if (dn.length() > 0) {
	        dn = dn + ", ";
	      }
	      dn = dn + "O=" + O;
	    }
	    String L = (String)(dnParts.get(LOCALITY_PARAM));
	    if (L != null && L.length() > 0) {
	      if (dn.length() > 0) {
	        dn = dn + ", ";
	      }
	      dn = dn + "L=" + L;
	    }
	    String ST = (String)(dnParts.get(STATE_PARAM));
	    if (ST != null && ST.length() > 0) {
	      if (dn.length() > 0) {
	        dn = dn + ", ";
	      }
	      dn = dn + "ST=" + ST;
	    }
	    String C = (String)(dnParts.get(COUNTRY_PARAM));
	    if (C != null && C.length() > 0) {
	      if (dn.length() > 0) {
	        dn = dn + ", ";
	      }
	      dn = dn + "C=" + C;
	    }
	    return dn;
	  }
	
	/**
	 * Inserts a space after every comma of the issuer name: "CN=a,O=b" becomes "CN=a, O=b", and an
	 * existing ", " becomes a comma followed by two spaces.
	 */
	private String formatIssuerDistinguishedName(String issuerName) {
		String patternStr = ",";
		String replaceStr = ", ";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(issuerName);
		return matcher.replaceAll(replaceStr);
	}
	
    /**
     * Builds the query filter map from request parameters. A parameter counts only if it is in one
     * of the accepted arrays, maps to a column, and its value contains * or ?; the wildcards are
     * then converted to SQL LIKE form. Because cn, ou, org and co_alias all map to T1.SUBJECTNAME,
     * only one of them remains when several are sent, decided by the parameter map's iteration
     * order.
     */
    private Map<String, String> getFilterParameters(HttpServletRequest servletRequest, String[] FILTER_PARAMS1) {
        Map<String, String> filters = new HashMap<String, String>();

        // Every request parameter is checked against the array passed in and against
        // FILTER_PARAMS_GET_CERTS, so the certificate names stay filterable for every caller.
        Iterator<String> iter = servletRequest.getParameterMap().keySet().iterator();
        while(iter.hasNext()) {
            String param = iter.next();            
            // A name outside both arrays is skipped before its value is read.
            if(!isFilterParam(param, FILTER_PARAMS1) && !isFilterParam(param, FILTER_PARAMS_GET_CERTS))
                continue;
            // Accepted names without a column, such as validity, defaults, c_alias or s_alias, are
            // skipped here.
            String colName = getColumnForParamName(param);
            if(colName == null)
                continue;
            
            String value = getParameterString(servletRequest, param);
            // A value such as "web" is not used as a filter at all; "web*" becomes the filter
            // "web%".
            if (!value.contains("*") && !value.contains("?")) {
            	// only values with wildcards are used as filters
         	} else {
            	String newValue = convertWildCards(value);
         	    filters.put(colName, newValue);
         	}	
    }//end while
        return filters;
    }
    
    /**
     * Linear, case-sensitive search of the array; an empty array gives false.
     */
    private boolean isFilterParam(String param, String[] FILTER_PARAMS1) {
        for(int i = 0; i < FILTER_PARAMS1.length; i++) {
            if(FILTER_PARAMS1[i].equals(param))
                return true;
        }
        return false;
    }
    
    /**
     * Maps a request or sort parameter name to the query column it filters or sorts on; null or
     * blank names and unknown names give null. Several names share a column: pendingDate and
     * activationDate both give T1.ACTIVATIONDATE, expires and expired both give T1.EXPIRATIONDATE,
     * and ks_alias, cert, name and value all give T3.ALIAS.
     */
    private String getColumnForParamName(String param) {
        if(param == null || param.trim().length() == 0)
            return null;
        
        //Filter Params
        if(param.equals("pendingDate"))
            return "T1.ACTIVATIONDATE";
        else if(param.equals(SUBJECT_DISTINGUISHED_NAME))
            return "T1.SUBJECTNAME";
        else if(param.equals(ISSUER_DISTINGUISHED_NAME))
            return "T1.ISSUERNAME";
        else if(param.equals(UUID))
            return "T1.UUID";
        else if(param.equals(EXPIRES) ||  param.equals("expired"))
            return "T1.EXPIRATIONDATE";
        else if(param.equals(VERSION))
            return "T1.VERSION";
        else if(param.equals(KS_ALIAS) || param.equals(CERT_ALIAS))	
        	return "T3.ALIAS";   	
        else if (param.equals(CN)) {
        	// The subject name parts are all matched against the whole subject name column, so
        	// cn=web* is matched against the stored subject name text and the column is not
        	// limited to CN.
        	return "T1.SUBJECTNAME";
        } else if (param.equals(OU)) {
        	return "T1.SUBJECTNAME";
        } else if (param.equals(ORG)) {
        	return "T1.SUBJECTNAME";
        } else if (param.equals(CO_ALIAS)) {
        	return "T1.SUBJECTNAME";		    
        } else if (param.equals(DEVICE_TYPE)) {
        	return "T3.DEVICE_TYPE_ID";
        } else if (param.equals("activationDate")) {
        	  return "T1.ACTIVATIONDATE";
        } else if (param.equals("name")) {
        	return "T3.ALIAS";
        } else if (param.equals("value")) {
        	return "T3.ALIAS";		    		
        } else if (param.equals(DEVICE_FAMILY_ID)) {
        	return "T4.BASE_FAMILY_ID";
        } else if (param.equals(STATUS)) {
        	// Status is not a table column; getExpiringCertificates recognises any sort containing
        	// "status", removes it from the query and sorts in memory.
        	return STATUS;
        } else {
        	return null;
        }    
    }
    
    /**
     * Finds the first raw query parameter starting with "sort(" whose column name maps to a
     * column, and returns "column ORDER". For "sort(-expires)" the result is "T1.EXPIRATIONDATE
     * DESC"; "sort(+uuid)" and "sort(uuid)" both give "T1.UUID ASC". A closing parenthesis is
     * optional.
     */
    protected String getSortColumn(HttpServletRequest request) {
        try {
            String queryStr = request.getQueryString();
            String[] paramNames = null;
            String order = "ASC";
    		if (queryStr != null){
    			paramNames = queryStr.split("&");
    		}

    		// With no query string paramNames stays null, so the length access throws and the
    		// catch returns null, the same result as having no sort parameter.
    		for (int i = 0; i < paramNames.length; i++) {
                String paramName = paramNames[i];
                if (paramName.startsWith("sort(")) {
                    int stIdx = paramName.indexOf('(')+1;
                    int endIdx = paramName.indexOf(')');
                    String colName = (endIdx != -1) ? paramName.substring(stIdx, endIdx) : paramName.substring(stIdx);
					
                    // A leading "-" selects DESC and a leading "+" selects ASC; the sign is
                    // stripped before mapping.
                    if(colName.startsWith("-")) {
                        order = "DESC";
                        colName = getColumnForParamName(colName.substring(1));
                    } else if(colName.startsWith("+")) {
						order = "ASC";
                        colName = getColumnForParamName(colName.substring(1));
                    } else {
                        colName = getColumnForParamName(colName);
                    }
					
                    // A sort on an unmapped name is skipped and scanning continues with the next
                    // parameter, so a later sort(...) can still win.
                    if(colName != null) {
                        return colName + " " + order;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Turns user wildcards into SQL LIKE wildcards, * to % and ? to _: "a*b?" becomes "a%b_". Null
     * passes through unchanged.
     */
    private String convertWildCards(String value) {
    	if(value != null) {
	    	if (value.contains("*")) {
	    		value = value.replace("*", "%");
	    	}    	
			
	    	if (value.contains("?")) {
	    		value = value.replace("?", "_");
	    	}
    	}
    	return value;
    }    

    /**
     * Exports one certificate by UUID to a file inside the data folder, in base64 or DER format.
     * The body may contain only uuid, fileName and format; uuid and fileName are required and must
     * not be blank. A missing .cer or .der extension is appended, and a request naming the other
     * format's extension is rejected. Validation errors and export errors are both returned as
     * error results with HTTP status 200, and success returns code "0" and status "Succeeded".
     */
    @PUT 
    @Path("export")
    @Produces(MediaType.APPLICATION_JSON)    
    public Response exportCertificates( OrderedJSONObject reqBody) {
        String METHOD_NAME = "exportCertificate";
        debug.entry("server", CLASS_NAME, METHOD_NAME);        
    	String certUuid;
    	String exportFileName;
    	String exportCertFormat;
        OrderedJSONObject result = new OrderedJSONObject();
        
        try {
        	
           // Rejects unexpected body keys before any value is used; its KLMException is reported
           // with its own message id by the first catch.
           validateRequestParameterNames(reqBody, ExportValidParamNames);
	
		    // Both required fields fail with a KLMException, reported through its own message id,
		    // when absent or blank.
		    certUuid = getParameterStringRequiredNonBlank(reqBody,UUID);
		    exportFileName = getParameterStringRequiredNonBlank(reqBody, "fileName");
		    exportCertFormat = getParameterString(reqBody, "format");
		    
		    // The data folder check uses the name as sent, before any extension is appended below.
		    File exportFile = new File(exportFileName);
		    if(!TKLMUtil.isFileWithinDataFolderPath(exportFile)){
		    	debug.trace("server", CLASS_NAME, "exportCertificate", "CertificateExport: File is not present in the Data folder");
		    	Result result1 = new Result(1, "", "CTGKM0543E", resource.getString("CTGKM0543E"));
				return Util.errorGUIResponse(HttpServletResponse.SC_OK, result1.toString(), locale);
		    }
		    
		   	// For base64, "certs/a" becomes "certs/a.cer" and "certs/a.der" fails with CTGKM2927E;
		   	// for der the rules are mirrored. Other format values leave the name unchanged and
		   	// pass the format on as given.
		   	if(exportCertFormat.equalsIgnoreCase("base64")) {
		   		if(!exportFileName.endsWith(".cer")) {
		   			if(exportFileName.endsWith(".der")) {
		   				throw new KLMException("CTGKM2927E");
		   			}
		   			
		   			//Appending .cer at the end if extention is not provided
		   			exportFileName +=".cer";
		   		}
		   	}
		   	else if(exportCertFormat.equalsIgnoreCase("der")) {
		   		if(!exportFileName.endsWith(".der")) {
		   			if(exportFileName.endsWith(".cer")) {
		   				throw new KLMException("CTGKM2927E");
		   			}
		   			
		   			//Appending .der at the end if extention is not provided
		   			exportFileName +=".der";
		   		}
		   	}
		   	
			debug.trace("server", CLASS_NAME, "exportCertificate", "CertificateExport: UUID=" + certUuid + ", fileName=" + exportFileName + ", format=" + exportCertFormat);
		 } catch (KLMException e) {
	    	  debug.trace("server", CLASS_NAME, "exportCertificate", e);
	    	  debug.exit("server", CLASS_NAME, "exportCertificate");
	    	  return handleError(e, "PUT", "error", e.getMessageID());
		} catch (Exception e) {
			  debug.trace("server", CLASS_NAME, "exportCertificate", e);
	    	  debug.exit("server", CLASS_NAME, "exportCertificate");
	    	  return handleError(e, "PUT", "error", "CTGKM0545E");
		}
		 
		// Export runs only after every check above has passed, and it runs outside the first try
		// so its errors can be sorted by message id below.
		try {
			service.exportCertificate(session, exportFileName, exportCertFormat, certUuid);
				result.put("code", "0");
		    	result.put("status", "Succeeded");

		} catch (KLMException e) {
			// CTGKM0521E is logged and reported with that id; any id containing CTGKM0545E is
			// reported as CTGKM0545E; all others are logged and reported with their own id.
			if(e.getMessageID().equals("CTGKM0521E")){
			  	 debug.trace("server", CLASS_NAME, "exportCertificate", e);
			  	 debug.exit("server", CLASS_NAME, "exportCertificate");
				return handleError(e, "PUT", "error", "CTGKM0521E");				
			}
			else if(e.getMessageID().contains("CTGKM0545E")){
		    	 return handleError(e, "PUT", "error", "CTGKM0545E");								
		    	} else{
			  	 debug.trace("server", CLASS_NAME, "exportCertificate", e);
			  	 debug.exit("server", CLASS_NAME, "exportCertificate");
			  	return handleError(e, "PUT", "error", e.getMessageID());
			}
		} 
		return Util.successResponse(result.toString(), locale);    	
    }         
    /**
     * Maps a device type ordinal to the labels used in client listings, for example the SSLClient
     * ordinal to "SSL/KMIPClient"; any ordinal outside the six handled ones gives "".
     */
    private String getCommunicationDeviceType(int type) {
    	String certType = "";
    	if (type == DefaultDeviceType.SSL.ordinal()) {
    		certType = SSL;
    	} else if (type == DefaultDeviceType.SPIKE.ordinal()) {
    		certType = SPIKE;
    	} else if (type == DefaultDeviceType.SSLClient.ordinal()) {
    		certType = SSLCLIENT;
    	} else if (type == DefaultDeviceType.SPIKEClient.ordinal()) {
    		certType = SPIKECLIENT;
    	} else if (type == DefaultDeviceType.CONFLICTED.ordinal()) {
    		certType = SSLCONFLICTED;
    	} else if (type == DefaultDeviceType.UNKNOWN.ordinal()) {
    		certType = SSLUNKNOWN;
    	}
    	return certType;
    }
    
    /**
     * Returns "trusted" only when the value equals KLMCertificate.TRUSTED; NOT_TRUSTED and every
     * other value give "notTrusted".
     */
    private String getTrustedStatus(int state) {
    	String trusted = NOT_TRUSTED;
    	if (state == KLMCertificate.TRUSTED.intValue()) {
    		trusted = TRUSTED;
    	} else if (state == KLMCertificate.NOT_TRUSTED.intValue()) {
    		trusted = NOT_TRUSTED;
    	}
    	return trusted;
    } 
	
    /**
     * Replaces the first occurrence of replTxt in searchString with newReplTxt: "T3.DEVICE_TYPE_ID
     * ASC" with "T4.NAME" gives "T4.NAME ASC". If any argument is null or replTxt does not occur,
     * searchString is returned unchanged, so a null sort column stays null.
     */
    private static String replaceSortText(String searchString,
    												  String replTxt,
    												  String newReplTxt)    		
    {
    	if((searchString == null)  ||
    		(replTxt == null) ||
    		(newReplTxt == null)    ||
    		(!searchString.contains(replTxt))){    		
    		return searchString;
    	}
    	
    	else
    	{
    		int idxReplTxt = searchString.indexOf(replTxt);    		
    		int idxLenReplTxt = replTxt.length();	
    		int idxEndOfReplTxt = idxReplTxt + idxLenReplTxt;
    		return searchString.substring(0, idxReplTxt) +
    		newReplTxt +
    		searchString.substring(idxEndOfReplTxt, searchString.length());
    	}
    	
    }

    
	/**
	 * Builds the error answer used by the export endpoint. KLMException messages are localized
	 * with the request locale and other exceptions use getMessage(). The result carries code 1 and
	 * the given message id, and is sent with HTTP status 200 so the console reads the error from
	 * the body.
	 */
	private Response handleError(Exception e, String methodName, String messageType, String messageId) {
		debug.trace("console", CLASS_NAME, methodName, e);
		String localizedMessage = "";
		if (e instanceof KLMException) {
			localizedMessage = (((KLMException)e).getMessage(locale));
		} else {
			localizedMessage = e.getMessage();
		}
		Result result = new Result(1, "", messageId, localizedMessage);
		return Util.errorGUIResponse(HttpServletResponse.SC_OK, result.toString(), locale);    	
	}

}
