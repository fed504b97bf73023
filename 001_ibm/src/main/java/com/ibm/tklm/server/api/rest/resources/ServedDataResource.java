/*
 * Serves a JSON GET endpoint that searches device audit records using optional filters and returns
 * them one page at a time. After authentication and the allow-list check on parameter names, each
 * filter that is supplied is copied into a KLMDeviceAudit template, which
 * devService.searchDeviceAudit uses along with offset and count. Each matching record becomes an
 * ordered JSON object keyed by localized labels from the per-instance map, and optional fields
 * with empty values are left out. Parameter errors become 400 responses and search errors become
 * 500 responses, while an empty result becomes a message object instead of an array.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.commands.Utils;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/servedData")
public class ServedDataResource extends APIResource {

	private final String CLASS_NAME = getClass().getCanonicalName();

	/**
	 * Set in the constructor and used only for the audit search in getServedDataList.
	 */
	DeviceService devService;

	/**
	 * Held per instance; each constructor fills in the localized labels. The initial capacity of 9
	 * is below the eleven labels, so the map grows on its own.
	 */
	private final Map<Labels, String> labels = new HashMap<Labels, String>(9);
	// response is returned as an ordered list of labels and attributes
	private enum Labels {DEVICEUUID, SERIALNUMBER, VOLUME_SERIAL_NUMBER, WWN, KEYALIAS1, KEYALIAS2, TIMESTAMP, DKI, ATTRIBUTES, DEVICEGROUPNAME,  KMIPCLIENTCERTUUID};
	
	/**
	 * Allowed query parameter names. Any other name causes validateRequestParameterNames to fail
	 * with a 400 response.
	 */
	private static final ArrayList<String> ListValidParamNames = new ArrayList<String>();
	
	static {
		
		ListValidParamNames.add("attributeName");
		ListValidParamNames.add("attributeValue");
		ListValidParamNames.add("volser");
		ListValidParamNames.add("usage");
		ListValidParamNames.add("dateAfter");
		ListValidParamNames.add("dateBefore");
		ListValidParamNames.add("kmipClientCertUUID");
		ListValidParamNames.add("serialNumber");
		ListValidParamNames.add("offset");
		ListValidParamNames.add("count");

	}
	
	
	/**
	 * Label text is resolved once here through getMessage. The device service is also fetched
	 * here, so construction fails early if either throws.
	 */
	public ServedDataResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext, @Context HttpServletRequest request) throws KLMException {
		super(httpHeaders, servletContext, request);

		labels.put(Labels.DEVICEUUID, getMessage("CTGKM0652I", null));
		labels.put(Labels.SERIALNUMBER, getMessage("CTGKM0651I", null));
		labels.put(Labels.VOLUME_SERIAL_NUMBER, getMessage("CTGKM0771I", null));
		labels.put(Labels.WWN, getMessage("CTGKM0654I", null));
		labels.put(Labels.KEYALIAS1, getMessage("CTGKM0657I", null));
		labels.put(Labels.KEYALIAS2, getMessage("CTGKM0658I", null));
		labels.put(Labels.TIMESTAMP, getMessage("CTGKM0772I", null));
		labels.put(Labels.DKI, getMessage("CTGKM0773I", null));
		labels.put(Labels.ATTRIBUTES, getMessage("CTGKM0774I", null));
		labels.put(Labels.DEVICEGROUPNAME, getMessage("CTGKM1112I", null));
		labels.put(Labels.KMIPCLIENTCERTUUID, getMessage("CTGKM6050I", null));
		devService = ServiceFactory.getDeviceService();
	}
	
	@GET 
	@Produces("application/json") 
	public Response getServedDataList() {

		final String METHOD_NAME = "getServedDataList";
		debug.entry("server", CLASS_NAME, METHOD_NAME);

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return e.getResponse();
		}

		JSONArray responseArray = new JSONArray();			
		// Collects the filters. A field stays unset whenever its parameter is absent or empty, so
		// it does not narrow the search.
		KLMDeviceAudit auditTemplate = new KLMDeviceAudit();

		// Assigned on every path that reaches the search: either the defaults or the supplied
		// values are used, and any other path has already returned from the catch block.
		int offset; 
		int count; 
		

		try {

			validateRequestParameterNames(servletRequest, ListValidParamNames);

			String attrName = getParameterString(servletRequest, "attributeName");
			String attrValue = getParameterString(servletRequest, "attributeValue");
			String volumeSerialNumber = getParameterString(servletRequest, "volser");
			String usage = getParameterString(servletRequest, "usage");
			String deviceTypeSet = validateDeviceGroupName(usage);
			// The dates are parsed only to check their format and order. The template receives the
			// raw strings read next.
			Date parsedDateAfter = getParameterDate(servletRequest, "dateAfter");
			Date parsedDateBefore = getParameterDate(servletRequest, "dateBefore");

			String dateAfter = getParameterString(servletRequest, "dateAfter");
			String dateBefore = getParameterString(servletRequest, "dateBefore");

			String kmipClientCertId = getParameterString(servletRequest,"kmipClientCertUUID");

			String serialNumber = getParameterString(servletRequest, "serialNumber");
			Integer offsetInt = getParameterIntPositiveNonZero(servletRequest, "offset");
			Integer countInt = getParameterIntPositiveNonZero(servletRequest, "count");

			validatePaginationParameters(offsetInt, countInt);
			System.out.println("Just a checkin");

			// When neither offset nor count is given, the search defaults to starting at 1 with a
			// count of 2000. Otherwise the supplied values are unboxed and used.
			if ((offsetInt == null && countInt == null)) {
				offset = 1;
				count = 2000;
			} else {
				offset = offsetInt.intValue();
				count = countInt.intValue();
			}

			// attributeName selects which template field receives attributeValue, matched
			// case-insensitively. For example, attributeName=DKI&attributeValue=x sets the dki
			// filter to x, and any other name fails with CTGKM0630E. attributeValue alone is
			// ignored.
			if (!Utils.isEmptyOrNull(attrName)) {
				if ("alias1".equalsIgnoreCase(attrName)) {
					auditTemplate.setKeyAlias1(attrValue);
				} else if ("alias2".equalsIgnoreCase(attrName)) {
					auditTemplate.setKeyAlias2(attrValue);
				} else if ("dki".equalsIgnoreCase(attrName)) {
					auditTemplate.setDki(attrValue);
				} else {
					throw new KLMException("CTGKM0630E", new Object[] {"attributeName", attrName});
				}
			}

			if (!Utils.isEmptyOrNull(volumeSerialNumber)) {
				auditTemplate.setVolumeSerialNumber(volumeSerialNumber);
			}

			if (!Utils.isEmptyOrNull(deviceTypeSet)) {
				auditTemplate.setDeviceTypeName(deviceTypeSet);
			}



			// A dateAfter later than dateBefore is rejected. Equal dates pass because after() is
			// strict.
			if (parsedDateAfter != null && parsedDateBefore != null && parsedDateAfter.after(parsedDateBefore)) {
				throw new KLMException("CTGKM1936E");
			}
			// Both date strings are set unconditionally, so a missing date puts null into the
			// template.
			auditTemplate.setDateBefore(dateBefore);
			auditTemplate.setDateAfter(dateAfter);
			if (!Utils.isEmptyOrNull(kmipClientCertId)) {
				auditTemplate.setKmipClientCertUUID(kmipClientCertId);
			}

			if (!Utils.isEmptyOrNull(serialNumber)) {
				auditTemplate.setSerialNumber(serialNumber);
			}
		} catch (KLMException e) {
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}

		Collection<KLMDeviceAudit> devicesAudit = null;

		try {
			// Runs the search under the caller's session with the template and the page bounds
			// chosen above.
			devicesAudit = devService.searchDeviceAudit(userSession,auditTemplate, offset, count);

			// An empty result gives a message object with the count "0" instead of an empty array.
			if ( devicesAudit.size() == 0 ) {
				OrderedJSONObject responseObject = new OrderedJSONObject();	
				responseObject.put(resource.getString("CTGKM6010I"), getMessage("CTGKM0661I", new Object[] {	"0" }));
				return Util.successResponse(responseObject, locale);
			} else {
				for ( KLMDeviceAudit devAudit :  devicesAudit ) {
					OrderedJSONObject responseObject = buildResponseObject(devAudit);
					responseArray.add(responseObject);
				}
			}		
		} catch(KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME , e);			
			debug.exit("server", CLASS_NAME, METHOD_NAME);			
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);			
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);	
		return Util.successResponse(responseArray, locale);

	}

	/**
	 * Returns null for a missing or empty parameter. Otherwise it parses the value as yyyy-MM-dd
	 * with leniency turned off, so an out-of-range month or day fails. Any parse failure becomes
	 * CTGKM1526E naming the expected pattern.
	 */
	private Date getParameterDate(Object servletRequest, String dateName)
			throws KLMException {

		String date = null;
		date = ((ServletRequest) servletRequest).getParameter(dateName);
		if (date == null || date.length() == 0) {
			return null;
		}

		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		formatter.setLenient(false);

		Date resDate = null;
		try {
			resDate = formatter.parse(date);
		} catch (ParseException e) {
			throw new KLMException("CTGKM1526E", new Object[] { "yyyy-MM-dd" });
		}
		return resDate;
	}

	/**
	 * The UUID, serial number, volume serial number and timestamp fields are always written, even
	 * when their value is null. The remaining fields are written only when they are non-empty. The
	 * order of the calls fixes the order of fields in the JSON output.
	 */
	private OrderedJSONObject buildResponseObject(KLMDeviceAudit devAudit) {

		OrderedJSONObject outputObject = new OrderedJSONObject();

		String wwn = devAudit.getWwn();
		String keyAlias1 = devAudit.getKeyAlias1();
		String keyAlias2 = devAudit.getKeyAlias2();
		String dki = devAudit.getDki();
		String attributes =  devAudit.getAttributes();
		String deviceGroupName = devAudit.getDeviceTypeName();
		String kmipClientCertUUID = devAudit.getKmipClientCertUUID();  
		
		buildJSONOutputObjectField(outputObject, Labels.DEVICEUUID, devAudit.getUuid());
		buildJSONOutputObjectField(outputObject, Labels.SERIALNUMBER, devAudit.getSerialNumber());
		buildJSONOutputObjectField(outputObject, Labels.VOLUME_SERIAL_NUMBER, devAudit.getVolumeSerialNumber());
		
		if (wwn != null && wwn.length() != 0 )
			buildJSONOutputObjectField(outputObject, Labels.WWN, devAudit.getWwn());
		
		if (keyAlias1 != null && keyAlias1.length() != 0 )
		buildJSONOutputObjectField(outputObject, Labels.KEYALIAS1, devAudit.getKeyAlias1());
		if (keyAlias2 != null && keyAlias2.length() != 0 )
			buildJSONOutputObjectField(outputObject, Labels.KEYALIAS2, devAudit.getKeyAlias2());
		
		// The timestamp goes through getDateTimeValue before being written, so its text depends on
		// that method's formatting.
		buildJSONOutputObjectField(outputObject, Labels.TIMESTAMP, getDateTimeValue(devAudit.getTimeStamp()));	
		
		if (dki != null && dki.length() != 0 )
		buildJSONOutputObjectField(outputObject, Labels.DKI, dki);
		
		if (attributes != null && attributes.length() != 0 )
			buildJSONOutputObjectField(outputObject, Labels.ATTRIBUTES, attributes);
		
		if (deviceGroupName != null && deviceGroupName.length() != 0 )
			buildJSONOutputObjectField(outputObject, Labels.DEVICEGROUPNAME, deviceGroupName);
		
		if (kmipClientCertUUID != null && kmipClientCertUUID.length() != 0 )
			buildJSONOutputObjectField(outputObject, Labels.KMIPCLIENTCERTUUID, kmipClientCertUUID);

		return outputObject;	
	}

	/**
	 * The key is the localized label text from the map, and a null value is stored as given.
	 */
	private void buildJSONOutputObjectField(OrderedJSONObject outputObject, Labels label, String value) {
		String nlsLabel = labels.get(label);
		outputObject.put(nlsLabel, value);	
	}
}
