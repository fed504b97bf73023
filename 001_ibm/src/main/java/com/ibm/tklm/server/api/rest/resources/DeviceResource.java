/*
 * A JAX-RS resource that creates, lists, deletes and updates devices through the device service
 * obtained from ServiceFactory. Each of the four public handlers first calls
 * verifyUserAuthentication and returns its response on failure. It then checks request parameters,
 * where a KLMException gives a 400 response, and then calls the service, where failures give a 500
 * (createDevice maps the codes listed in validationCreateErrorCodes to 400). Creation normalises
 * and checks the serial number by base device family before resolving the device type. Listing
 * merges devices of UNKNOWN type into results and renders each device with localized field labels
 * built in the constructor.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Every handler answers at this path; deleteDevice appends the device uuid as an extra path
 * segment.
 */
@Path("v1/devices")
public class DeviceResource extends APIResource {

	/**
	 * Passed as the class tag to every debug entry, exit and trace call below.
	 */
	private final String CLASS_NAME = getClass().getCanonicalName();

	/**
	 * Assigned as the last step of the constructor, so every handler can rely on it.
	 */
	private DeviceService deviceService;

	/**
	 * Informational message ID whose text is added to create responses, both success and error,
	 * whenever a 10-character LTO serial was padded.
	 */
	private static final String DEVICE_ADD_SERIALNUM_PADDED = "CTGKM0254I";
	/**
	 * Both serial-number error IDs are thrown by createDevice, chosen by whether the family is
	 * LTO. They are also listed in validationCreateErrorCodes, so the same IDs raised by the
	 * service also give a 400.
	 */
	private static final String INVLAID_LTO_SERIALNO = "CTGKM0253E";
	private static final String INVLAID_SERIALNO = "CTGKM0222E";


	/**
	 * Query parameter names that getDeviceList passes to validateRequestParameterNames.
	 */
	private static final ArrayList<String> getListValidParamNames;

	static {
		getListValidParamNames = new ArrayList<String>();
		getListValidParamNames.add("uuid");
		getListValidParamNames.add("type");
		getListValidParamNames.add("offset");
		getListValidParamNames.add("count");
	}
	/*
	 * Labels used in JSON Response Objects of Get List Method
	 */
	private enum Labels {
		DESCRIPTION,
		SERIALNUMBER,
		DEVICEUUID,
		DEVICETYPE,
		WWN,
		SYMALIAS,
		IPADDRESS,
		KEYALIAS1,
		KEYALIAS2,
		CERTLENGTH,
		DEVICETEXT,
		CURRENTKEY
	}

	/**
	 * Per-instance map; the constructor fills all twelve constants, so buildJSONObjectOutputField
	 * always finds a label.
	 */
	private final Map<Labels, String> labels = new HashMap<Labels, String>(12);

	/*
	 * Attributes accepted when creating a device
	 */
	private static final Map<String, Boolean> validAttributes;

	static {
		// Attribute names allowed inside the create request's attributes object; the map is
		// checked by validatePropertyNames. Every value is FALSE.
		validAttributes = new HashMap<String, Boolean>(4);
		validAttributes.put("worldwideName",Boolean.FALSE);
		validAttributes.put("description",Boolean.FALSE);
		validAttributes.put("aliasOne",Boolean.FALSE);
		validAttributes.put("aliasTwo",Boolean.FALSE);
		validAttributes.put("symAlias",Boolean.FALSE);
		validAttributes.put("driveCert",Boolean.FALSE);
		validAttributes.put("autoPending",Boolean.FALSE);
		validAttributes.put("keyPrefix",Boolean.FALSE);
		validAttributes.put("numberOfKeys",Boolean.FALSE);
        validAttributes.put("deviceText",Boolean.FALSE);
        validAttributes.put("machineID", Boolean.FALSE);

	}

	/**
	 * Top-level request body keys that createDevice accepts.
	 */
	private static final ArrayList<String> addValidParamNames = new ArrayList<String>();

	static {
		addValidParamNames.add("serialNumber");
		addValidParamNames.add("type");
		addValidParamNames.add("attributes");
	}

	/**
	 * Message IDs that createDevice reports as client errors (400) when the service throws them;
	 * any other service failure is reported as 500.
	 */
	private static final ArrayList<String> validationCreateErrorCodes = new ArrayList<String>(); 

	static {
		validationCreateErrorCodes.add(INVLAID_LTO_SERIALNO);
		validationCreateErrorCodes.add(INVLAID_SERIALNO);
		validationCreateErrorCodes.add("CTGKM1704E");
		validationCreateErrorCodes.add("CTGKM0634E");
		validationCreateErrorCodes.add("CTGKM0630E");
		validationCreateErrorCodes.add("CTGKM1701E");
		validationCreateErrorCodes.add("CTGKM1423E");
		validationCreateErrorCodes.add("CTGKM1142E");
		validationCreateErrorCodes.add("CTGKM1141E");
		validationCreateErrorCodes.add("CTGKM1703E");
		validationCreateErrorCodes.add("CTGKM1153E");
		validationCreateErrorCodes.add("CTGKM1420E");
		validationCreateErrorCodes.add("CTGKM1431E");
		validationCreateErrorCodes.add("CTGKM1429E");
	}

	/*
	 * Parameters related to update an existing device
	 */
	private static final ArrayList<String> UpdateValidParamNames;

	static {
		// Top-level request body keys that updateDevice accepts.
		UpdateValidParamNames = new ArrayList<String>();
		UpdateValidParamNames.add("uuid");
		UpdateValidParamNames.add("type");
		UpdateValidParamNames.add("attributes");
	}

	/**
	 * Static map shared by all instances but filled in the constructor. Each construction puts the
	 * same seven keys again, so its contents stay the same.
	 */
	private static final Map<String, Boolean> validUpdateAttributes;

	static {
		validUpdateAttributes = new HashMap<String, Boolean>();
	}

	public DeviceResource(@Context HttpHeaders hh,
			@Context ServletContext servletContext,
			@Context HttpServletRequest servletRequest) 
	throws KLMException {
		// The superclass is constructed first; getMessage below depends on the instance it sets
		// up.
		super(hh, servletContext, servletRequest);
		// Resolves each label's localized text once per request instance, for use as response
		// field names.
		labels.put(Labels.DESCRIPTION, getMessage("CTGKM0650I", null));
		labels.put(Labels.SERIALNUMBER, getMessage("CTGKM0651I", null));
		labels.put(Labels.DEVICEUUID, getMessage("CTGKM0652I", null));
		labels.put(Labels.DEVICETYPE, getMessage("CTGKM0653I", null));
		labels.put(Labels.WWN, getMessage("CTGKM0654I", null));
		labels.put(Labels.SYMALIAS, getMessage("CTGKM0655I", null));
		labels.put(Labels.IPADDRESS, getMessage("CTGKM0656I", null));
		labels.put(Labels.KEYALIAS1, getMessage("CTGKM0657I", null));
		labels.put(Labels.KEYALIAS2, getMessage("CTGKM0658I", null));
		labels.put(Labels.CERTLENGTH, getMessage("CTGKM0659I", null));
		labels.put(Labels.DEVICETEXT, getMessage("CTGKM1421I", null));
		labels.put(Labels.CURRENTKEY, getMessage("CTGKM1424I", null));
		validUpdateAttributes.put("description", Boolean.FALSE);
		validUpdateAttributes.put("aliasOne", Boolean.FALSE);
		validUpdateAttributes.put("aliasTwo", Boolean.FALSE);
		validUpdateAttributes.put("symAlias", Boolean.FALSE);
		validUpdateAttributes.put("worldwideName", Boolean.FALSE);
		validUpdateAttributes.put("deviceText", Boolean.FALSE);
		validUpdateAttributes.put("serialNumber", Boolean.FALSE);
		deviceService = ServiceFactory.getDeviceService();
	}

	/**
	 * POST handler. The body must hold serialNumber and type and may hold attributes. Steps run in
	 * order: authenticate, validate and normalise, then add the device through the service.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response createDevice(OrderedJSONObject reqBody) {

		String METHOD_NAME = "createDevice";

		debug.entry("server", CLASS_NAME, METHOD_NAME);

		/*
		 *  Working variables
		 */

		// parameter values
		String deviceType = "";
		Properties attributes = new Properties();
		// Set once padding is applied; it makes both the success and the error responses append
		// the padding notice.
		boolean serialNumberPadded = false; 
		String deviceSerialNumber = null;
		String devTypeFinal = "";

		// Responses
		OrderedJSONObject obj = new OrderedJSONObject();
		// Holds the padding notice, prefixed by a space, that is appended to the success message.
		StringBuffer buffer = new StringBuffer(152);

		/***********************************************************************
		 *  Authentication
		 */

		try {
			// Authentication failure returns the exception's own response before the body is read.
			verifyUserAuthentication();
		}
		catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ave.getResponse();
		}

		/**********************************************************************
		 * Validation
		 */

		try {

			// Rejects any body key outside serialNumber, type and attributes.
			validateRequestParameterNames(reqBody, addValidParamNames);

			deviceSerialNumber = getParameterStringRequiredNonBlank(reqBody,"serialNumber");
			// Trimming happens before the length checks, so surrounding whitespace never counts
			// toward the 10, 12, 24 or 1–48 limits.
			deviceSerialNumber = deviceSerialNumber.trim();

			// attributes may be null here; later steps handle a null or empty Properties.
			attributes = getParameterProperties(reqBody,"attributes");

			//
			//  Validate type param and device type
			//
			deviceType = getParameterStringRequiredNonBlank(reqBody, "type");

			/*
			 * Validation supports
			 * 1) Padding LTO serial numbers to 12 from 10
			 * 2) Valid serial numbers by device base family type
			 */

			int baseType = findBaseDeviceType(attributes,deviceType); //check attributes
			// The base family decides both padding and which serial-length rule and error message
			// apply.
			boolean ltoBaseFamily = (baseType == BaseDeviceFamily.LTO.ordinal());
			// Example: LTO serial "1234567890" (10 chars) becomes "001234567890" (12 chars), which
			// then passes validateSerialNumber's 12-character rule.
			if (ltoBaseFamily && deviceSerialNumber.length() == 10){ //LTO family and 10 character serial number, pad to 12
				deviceSerialNumber = "00" + deviceSerialNumber;
				serialNumberPadded = true; 
			}

			/*
			 * Validate serial number by type based on requirements
			 * 1) if type is DS5000 then length has to be 1 to 48
			 * 2) All others types except LTO need to be 12 characters
			 * 3) LTO needs to be 10, 12, 24 characters
			 */ 
			if (!validateSerialNumber(deviceSerialNumber, baseType)) {
				// The LTO family gets its own error message; every other family gets the generic
				// invalid-serial message. Both carry the (possibly padded) serial.
				if (ltoBaseFamily)
					throw new KLMException(INVLAID_LTO_SERIALNO,new Object[] {deviceSerialNumber});
				else
					throw new KLMException(INVLAID_SERIALNO,new Object[] {deviceSerialNumber});

			}

			debug.trace("server", CLASS_NAME, METHOD_NAME, "device Serial Number = " 
					+ deviceSerialNumber + ", device type = " 
					+ deviceType + ", attributes = " + attributes);

			//
			// Validate attribute names and resolve the device type
			//
			devTypeFinal = validatePropertyNames(deviceType, attributes, validAttributes,"attributes");

		} catch (KLMException e) {  

			// Validation errors still carry the padding notice under the message key, so the
			// caller sees the serial as it was checked.
			OrderedJSONObject error = Util.errorMessage(e,locale);
			if (serialNumberPadded) {
				error.put(resource.getString("CTGKM6010I"), getMessage(DEVICE_ADD_SERIALNUM_PADDED,new Object[]{deviceSerialNumber}));
			}
			debug.trace("server", CLASS_NAME, METHOD_NAME, e);
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error,locale);
		}

		try {
			// A null attributes object yields zero-length arrays, so the service gets no attribute
			// pairs.
			int attrsSize = attributes == null ? 0 : attributes.size(); 
			String[] attributeTypes = new String[attrsSize];
			Object[] attributeValues = new String[attrsSize];

			// Fills the two arrays as parallel name/value pairs; index i of each belongs to the
			// same attribute.
			createTypesValues(attributes, attributeTypes, attributeValues);

			// Use service layer to create the device.
			boolean success = deviceService.addDevice(userSession,
					deviceSerialNumber, devTypeFinal,
					attributeTypes, attributeValues);

			// Construct success response
			if (success) {
				// If addDevice returns false, nothing is put and the handler returns an empty
				// success body.
				obj.put(resource.getString("CTGKM6008I"), Integer.toString(0));
				obj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
				if (serialNumberPadded) {
					buffer.append(" ");
					buffer.append(getMessage(DEVICE_ADD_SERIALNUM_PADDED,new Object[]{deviceSerialNumber}));
					// With padding, both fields are written again; the second message is the
					// success text followed by the padding notice from buffer.
					obj.put(resource.getString("CTGKM6008I"), Integer.toString(0));
					obj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I") + buffer.toString());
				}
			}
		}
		catch (KLMException klme) {
			// Service errors also carry the padding notice when padding occurred.
			OrderedJSONObject error = Util.errorMessage(klme,locale);
			if (serialNumberPadded) {
				error.put(resource.getString("CTGKM6010I"), getMessage(DEVICE_ADD_SERIALNUM_PADDED,new Object[]{deviceSerialNumber}));
			}

			// Output errors from Validation.
			if (checkValidationErrorCodes(klme.getMessageID(),validationCreateErrorCodes)) {
				debug.trace("server", CLASS_NAME, METHOD_NAME, klme);
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				// Codes in validationCreateErrorCodes come back as 400 even though they arose in
				// the service layer.
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);
			}

			//for all other failures
			debug.trace("server", CLASS_NAME, METHOD_NAME, klme);
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			// Any other KLMException from the service is reported as 500.
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error, locale);
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(obj,locale);

	}

	/**
	 * Copies each Properties entry into the next slot of both arrays, in keySet iteration order.
	 * Each array must have at least attributes.size() slots. A null attributes object leaves the
	 * arrays untouched.
	 */
	private void createTypesValues(Properties attributes, String[] attributeTypes, Object[] attributeValues) {
		if (attributes != null) {
			int idx = 0;
			for (Object key : attributes.keySet()) {
				attributeTypes[idx] = key.toString();
				attributeValues[idx] = attributes.get(key);
				idx++;
			}
		}
	}

	/**
	 * Accepts a serial when its length fits the family: exactly 12 for any non-DS5K family, 1 to
	 * 48 for DS5K, or 10, 12 or 24 for LTO. It then requires every character to be a letter, a
	 * digit, whitespace, '.', ';', '_' or '-'. Example: "AB-12_34.567" (12 chars, non-DS5K)
	 * passes; "AB#123456789" fails on '#'.
	 */
	private boolean validateSerialNumber(String serialNum, int deviceType) {
		String METHOD_NAME = "validateSerialNumber";
		// The three clauses are OR-ed, so an LTO serial of 12 already passes the first clause, and
		// 10 or 24 pass only through the LTO clause.
		if (serialNum.length() == 12 && deviceType != BaseDeviceFamily.DS5K.ordinal()
				|| deviceType == BaseDeviceFamily.DS5K.ordinal() && serialNum.length() >= 1 && serialNum.length() <= 48
				|| deviceType == BaseDeviceFamily.LTO.ordinal() && validLTOSerialNumLength(serialNum)) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "serial number is " + serialNum.length() + " chars long");
			for (int i = 0; i < serialNum.length(); i++) {
				char c = serialNum.charAt(i);  	
				if (!Character.isLetter(c) &&
						!Character.isDigit(c) &&
						!Character.isWhitespace(c) && 
						c != '.' && 
						c != ';' && 
						c != '_' && 
						c != '-') {
					debug.trace("server", CLASS_NAME, METHOD_NAME, "serial number has invalid char:" + (new Character(c)).toString());
					return false;
				}
			}
			return true;
		}
		// Reached only when no length clause matched; this trace uses the "klmapi" component
		// rather than "server".
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "is 12 char long(non-DS5K) or 1,48 char long(DS5K):[" + serialNum + ", " + deviceType + "]");
		return false;
	}

	/**
	 * Returns the device type name to store. When deviceType is null, a non-blank aliasOne gives
	 * the TS3592 default type and, failing that, a non-blank symAlias gives the LTO default type;
	 * otherwise CTGKM0830E is thrown. When a type is given, attribute names are checked with the
	 * three-argument overload and the type goes through validateDeviceGroupName.
	 */
	private String validatePropertyNames(String deviceType,
			Properties attributes,
			Map<String, Boolean> validAttributes, String name) throws KLMException {
		// Uses the same aliasOne-before-symAlias order as findBaseDeviceType, so the family picked
		// for serial checks matches the type name returned here.
		if (deviceType == null) {
			String alias1 = attributes.getProperty("aliasOne");
			if (alias1 != null && alias1.trim().length() != 0) {
				validatePropertyNames(attributes, validAttributes, name);
				return DefaultDeviceType.TS3592.getDeviceTypeName(); 
			}
			String symAlias1 = attributes.getProperty("symAlias");
			if (symAlias1 != null && symAlias1.trim().length() != 0) {
				validatePropertyNames(attributes, validAttributes, name);
				return DefaultDeviceType.LTO.getDeviceTypeName(); 
			}
			//throw exception
			throw new KLMException("CTGKM0830E", new Object[]{deviceType});
		} else {
			validatePropertyNames(attributes, validAttributes, name);
			return validateDeviceGroupName(deviceType);
		}
	}

	/**
	 * Returns the ordinal of the base device family, which callers compare with BaseDeviceFamily
	 * ordinals. A null type is inferred from aliasOne (TS3592) before symAlias (LTO); a named type
	 * goes through getBaseFamily.
	 */
	private int findBaseDeviceType(Properties attributes,String deviceType) throws KLMException {
		if (deviceType == null) {
			String alias1 = attributes.getProperty("aliasOne");
			if (alias1 != null && alias1.trim().length() != 0) {
				// An inferred family with no family name raises CTGKM3088E, carrying the family
				// ordinal.
				if (BaseDeviceFamily.TS3592.getFamilyName() == null) {
					throw new KLMException("CTGKM3088E", new Object[]{BaseDeviceFamily.TS3592.ordinal()});
				}
				return BaseDeviceFamily.TS3592.ordinal(); 
			}
			String symAlias1 = attributes.getProperty("symAlias");
			if (symAlias1 != null && symAlias1.trim().length() != 0) {
				if (BaseDeviceFamily.LTO.getFamilyName() == null) {
					throw new KLMException("CTGKM3088E", new Object[]{BaseDeviceFamily.LTO.ordinal()});
				}
				return BaseDeviceFamily.LTO.ordinal(); 
			}
			//throw exception
			throw new KLMException("CTGKM0830E", new Object[]{deviceType});
		} else {
			return getBaseFamily(deviceType);
		}
	}

	/**
	 * LTO serials may be 10, 12 or 24 characters long; any other length, including 0, is rejected.
	 */
	private boolean validLTOSerialNumLength(String serialNum) {
		int length = serialNum.length();
		if (length != 10 && length != 12 && length != 24)
			return false;
		return true;
	}

	/**
	 * GET handler with optional uuid, type, offset and count query parameters. Returns a JSON
	 * array of device objects, or a message object when nothing matches.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDeviceList() {

		String METHOD_NAME = "getDeviceList";

		debug.entry("server", CLASS_NAME, METHOD_NAME);

		try {
			verifyUserAuthentication();
		}
		catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			// Unlike the other handlers, this path returns without a debug exit trace.
			return ave.getResponse();
		}

		String deviceUuid;
		String deviceTypeSet;
		int offset;
		int count;

		try {
			validateRequestParameterNames(servletRequest, getListValidParamNames);

			deviceUuid = getParameterString(servletRequest, "uuid");
			String deviceType = getParameterString(servletRequest, "type");
			// Both values must be positive and non-zero when present; validatePaginationParameters
			// then checks them together.
			Integer offsetInt = getParameterIntPositiveNonZero(servletRequest, "offset");
			Integer countInt = getParameterIntPositiveNonZero(servletRequest, "count");
			validatePaginationParameters(offsetInt, countInt);

			// With neither parameter given, the listing starts at offset 1 and returns at most
			// 2000 entries per query.
			if (offsetInt == null && countInt == null) {
				offset = 1;
				count = 2000;
			} else {
				offset = offsetInt;
				count = countInt;
			}
	
			// Resolves the type name through the same call used by the create and update paths.
			deviceTypeSet = validateDeviceGroupName(deviceType);

		} catch (KLMException e) {

			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e,locale), locale);
		}

		try {			
			// Any lookup or listing failure in the helper becomes a 500.
			Collection<KLMDevice> devices = deviceListIncludingUnknown(deviceUuid, deviceTypeSet, offset, count);

			// If no entries found return OK with 0 entry details
			if (devices.size() == 0) {

				// An empty result is still a success, but the body is a message object carrying a
				// count of 0 rather than an empty array.
				OrderedJSONObject obj = new OrderedJSONObject();
				obj.put(resource.getString("CTGKM6010I"), getMessage("CTGKM0649I", new Object[] {Integer.toString(0)}));

				return Util.successResponse(obj,locale);
			}

			JSONArray outputArray = new JSONArray();
			for (KLMDevice device : devices) {

				// Each device is rendered independently; a KLMException from any single device
				// fails the whole request with 500.
				OrderedJSONObject outputObject = buildResponseObject(device);
				outputArray.add(outputObject);
			}

			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.successResponse(outputArray,locale);

		} catch (KLMException e) {

			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
	}

	/**
	 * Builds the device list from the uuid and type filters, adds UNKNOWN-type devices where
	 * relevant and drops pending entries. A non-null result after the uuid step means the uuid
	 * path was taken, even if the list is empty, so the no-filter branch is skipped.
	 */
	private Collection<KLMDevice> deviceListIncludingUnknown(
			String deviceUuid, String deviceType, int offset, int count) throws KLMException {

		debug.entry("server", CLASS_NAME, "deviceListIncludingUnknown",
				new Object[] {deviceUuid, deviceType});
		/*
		 * Current policy in the case when uuid and deviceType specified 
		 * at the same time is to verify that they point to the same device.
		 * In case if they belong to different devices return empty list.
		 * Otherwise return device by UUID, 'cause it's primary key.
		 */
		Collection<KLMDevice> result = null;

		// Get by UUID first.

		if ((deviceUuid != null) && (deviceUuid.trim().length() != 0)) {

			// Creating the list here marks that a uuid was supplied, even when no device is added
			// to it.
			result = new ArrayList<KLMDevice>();

			try {

				// check for pagination set Offset to 1 and count to > 0
				// Pagination does not make sense here.
				if (offset==1 && count > 0) {
					KLMDevice device = deviceService.getDeviceByUuid(userSession, deviceUuid);
					result.add(device);
				}

			} catch (KLMException ex) {
				// A failed uuid lookup ends the search at once with an empty list; the type filter
				// is not applied.
				result.clear();
				return result;
			}
		}

		// Get by deviceType

		if ((deviceType != null) && (deviceType.trim().length() != 0)) {

			//First search for given deviceType.

			KLMDeviceType devType = deviceService.lookupDeviceType(userSession, deviceType);
			// Device records store the type instance id, so this id is what gets compared with
			// device.getDeviceType() below.
			int devTypeInt2 = devType.getInstanceId();

			if (result != null ) {

				// We found result by UUID
				Iterator<KLMDevice> it = result.iterator();
				if (it.hasNext()) {
					KLMDevice device = it.next();
					// An unknown device only matches the LTO or TS3592 families
					if (device.getDeviceType() == DefaultDeviceType.UNKNOWN.ordinal()
							&& (BaseDeviceFamily.LTO.ordinal() != devType.getBaseDeviceFamily() 
									&& BaseDeviceFamily.TS3592.ordinal() != devType.getBaseDeviceFamily())) { 
						// An UNKNOWN-type device found by uuid matches only a requested type whose
						// family is LTO or TS3592; any other family empties the result.
						result.clear();
						return result;
					}

					// We found device by UUID, but it has type different from what's given.
					// Considered as an empty query result.
					if ( device.getDeviceType() != DefaultDeviceType.UNKNOWN.ordinal()
							&& device.getDeviceType()!= devTypeInt2) {
						// A known-type device matches only when its type id equals the requested
						// type's id.
						result.clear();
						return result;
					}
				}
			} else {
				result = deviceService.listDevices(userSession, deviceType, offset, count);
				if (BaseDeviceFamily.LTO.ordinal() == devType.getBaseDeviceFamily()
						|| BaseDeviceFamily.TS3592.ordinal() == devType.getBaseDeviceFamily()) {
					// UNKNOWN devices are listed with the same offset and count and appended, so a
					// page can hold up to twice count entries.
					Collection<KLMDevice> unknownDevices = deviceService.listDevices(userSession, DefaultDeviceType.UNKNOWN.name(), offset, count);
					result.addAll(unknownDevices);
				}
			}
		}

		// if no device type and uuid supplied

		if (result == null) {
			// No filter given: list with the (null or blank) type, then append UNKNOWN devices.
			result = deviceService.listDevices(userSession, deviceType, offset, count);

			// append results of UNKNOWN_DEVICE_TYPE, which only a user allowed to list them sees
			try {
				Collection<KLMDevice> unknownDevices = deviceService.listDevices(userSession, DefaultDeviceType.UNKNOWN.name(), 
						offset, count);

				result.addAll(unknownDevices);
			} catch (KLMAuthorizationException e) {
				debug.trace("server", CLASS_NAME, "deviceListIncludingUnknown", e);
			}
		}

		// remove all pending entries 
		Collection<KLMDevice> nonPendingResult = new ArrayList<KLMDevice>();

		for (KLMDevice device : result ) { 

			// Pending devices are filtered out after paging, so a page may hold fewer than count
			// entries.
			if (!device.isPending() ) {
				nonPendingResult.add(device);
			}
		}

		debug.trace("server", CLASS_NAME, "deviceListIncludingUnknown",
				"Returning " + nonPendingResult.size() + " matching entries");
		debug.exit("server", CLASS_NAME, "deviceListIncludingUnknown");

		return nonPendingResult;
	}

	/**
	 * Maps one device to a JSON object whose keys are the localized labels. Devices of the DS5K
	 * family also get DEVICETEXT and CURRENTKEY. CURRENTKEY comes from treating the device's
	 * symAlias as a key group name, taking that group's last active member as a key id and
	 * reporting that key's alias.
	 */
	private OrderedJSONObject buildResponseObject(KLMDevice device) throws KLMException {

		String METHOD_NAME="buildResponseObject";

		debug.entry("server", CLASS_NAME, METHOD_NAME);

		OrderedJSONObject outputObject = new OrderedJSONObject();

		String description = device.getDescription();
		String devTypeStr = null;

		int devtypeInt = device.getDeviceType();
		KLMDeviceType devType = null;

		KLMKey klmKey=null;
		String currentKey = null;
		boolean isDs5k = false;

		// A device type of -1 skips the type lookup, so DEVICETYPE is written as "" and the
		// DS5K-only fields are omitted.
		if (devtypeInt != -1) {
			try {
				devType = deviceService.lookupDeviceType(userSession,devtypeInt);
				if (devType != null) {
					devTypeStr = devType.getName();
					if (devType.getBaseDeviceFamily() == BaseDeviceFamily.DS5K.ordinal()) {
						isDs5k = true;
						String keyGroupName = device.getSymAlias();
						if (keyGroupName != null) {
							GroupService groupService = ServiceFactory.getGroupService();
							KLMKeyGroup groupTemplate = new KLMKeyGroup();
							groupTemplate.setGroupName(keyGroupName);
							KLMKeyGroup klmGroup = (KLMKeyGroup) groupService.getGroup(userSession, groupTemplate );
							if (klmGroup != null) {
								String keyId = klmGroup.getLastActiveMember();
								KeyOperationService keyCertManagement = ServiceFactory.getKeyOperationService();
								// The key search is given null as its first argument rather than
								// the user session; a null result leaves CURRENTKEY null.
								klmKey = keyCertManagement.searchKey(null, keyId);
								if (klmKey != null) {
									//get the mapped key
									currentKey = klmKey.getAlias();
								}
							}
						}
					}
				}
			} catch (KLMException e) {
				throw e;
			}
		}
		String wwn = device.getWwn();
		String symAlias = device.getSymAlias();
		String keyAlias1 = device.getKeyAlias1();
		String keyAlias2 = device.getKeyAlias2();
		String deviceText = device.getDeviceText();	
		//return length of certificate
		String certLengthVal = device.getDeviceCertificate() == null? "0" : Integer.toString(((device.getDeviceCertificate()).length));

		buildJSONObjectOutputField(outputObject,Labels.DESCRIPTION,description);
		// Serial number, uuid and type fall back to "" when missing; the later fields are put as
		// they are, even when null.
		buildJSONObjectOutputField(outputObject,Labels.SERIALNUMBER, (device.getSerialNumber()!= null) ? device.getSerialNumber() : "");
		buildJSONObjectOutputField(outputObject,Labels.DEVICEUUID, (device.getDeviceUuid() != null) ? device.getDeviceUuid() : "");
		buildJSONObjectOutputField(outputObject,Labels.DEVICETYPE, (devTypeStr != null)  ? devTypeStr : "");

		if (devType != null && devType.getBaseDeviceFamily() == BaseDeviceFamily.DS5K.ordinal()) {
			buildJSONObjectOutputField(outputObject,Labels.DEVICETEXT, (deviceText != null) ? deviceText : "");
		}

		buildJSONObjectOutputField(outputObject,Labels.WWN, wwn);
		buildJSONObjectOutputField(outputObject,Labels.SYMALIAS, symAlias);
		String hostAddr = device.getIpAddress();
		// IPADDRESS is added only when non-empty.
		if ((hostAddr != null) && (hostAddr.length() > 0))
			buildJSONObjectOutputField(outputObject,Labels.IPADDRESS, hostAddr);
		buildJSONObjectOutputField(outputObject,Labels.KEYALIAS1, keyAlias1);

		buildJSONObjectOutputField(outputObject,Labels.KEYALIAS2, keyAlias2);

		if (!"0".equals(certLengthVal))
			buildJSONObjectOutputField(outputObject,Labels.CERTLENGTH, certLengthVal); 
		if ( isDs5k) {
			buildJSONObjectOutputField(outputObject,Labels.CURRENTKEY, currentKey);
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return outputObject;
	}

	private void buildJSONObjectOutputField(JSONObject outputObject,
			Labels label, String value) {
		// Every Labels constant was put in the constructor, so nlsLabel is a localized key rather
		// than null.
		String nlsLabel = labels.get(label);
		outputObject.put(nlsLabel, value);
	}

	/**
	 * DELETE handler for v1/devices/{uuid}; it removes the device through the service and returns
	 * the generic success message.
	 */
	@DELETE
	@Path("{uuid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteDevice(@PathParam("uuid") String uuid) {

		String METHOD_NAME = "deleteDevice";

		debug.entry("server", CLASS_NAME, "deleteDevice", new Object[]{"uuid = " + uuid });
		/*
		 *  Working variables
		 */

		// Responses
		OrderedJSONObject obj = new OrderedJSONObject();

		/***********************************************************************
		 *  Authentication
		 */

		try {
			verifyUserAuthentication();
		}
		catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ave.getResponse();
		}

		/**********************************************************************
		 * Validation
		 */

		try {
			// Only a length outside 1–64 is rejected here; whether the uuid exists is left to the
			// service, whose failure gives a 500.
			validateUuid(uuid);
		} catch (KLMException e) {  

			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}                       

		try {
			deviceService.deleteDevice(userSession, uuid);

			// Construct success response
			obj.put(resource.getString("CTGKM6008I"), Integer.toString(0));
			obj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));

		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(obj,locale);
	}

	/**
	 * Throws CTGKM0746E when a non-null uuid is longer than 64 characters or empty. Example: a
	 * 65-character uuid fails. A null uuid passes without any check.
	 */
	private void validateUuid(String uuid) throws KLMException{
		String METHOD_NAME = "validateUuid";
		debug.entry("server", CLASS_NAME, METHOD_NAME, new Object[]{"uuid = " + uuid });
		if (uuid != null) {
			int length = uuid.length();
			if ((length > 64)||(length < 1)) {
				throw new KLMException("CTGKM0746E", new Object[]{uuid});

			}
		}
		debug.exit("server", CLASS_NAME, METHOD_NAME);
	}

	/*
	 * Update properties of an existing device
	 * 
	 * If a parameter is not provided in supplied JSONObject 
	 * then we don't set that attribute.
	 */
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateDevice(OrderedJSONObject reqBody) {
		String METHOD_NAME = "updateDevice";

		debug.entry("server", CLASS_NAME, METHOD_NAME);

		/*
		 * Working variables 
		 */
		OrderedJSONObject result = new OrderedJSONObject();

	    try {
			verifyUserAuthentication();
		}
		catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return ave.getResponse();
		}

		boolean isUpdated = false;
		
		// Starts empty; only the attributes present in the request are set on it before it is
		// passed to the service together with the uuid.
		KLMDevice klmDevice = new KLMDevice();  

		String uuid;
		try {
			validateRequestParameterNames(reqBody, UpdateValidParamNames);

			// The uuid must be present and non-blank, and then within 1–64 characters.
			uuid = getParameterStringRequiredNonBlank(reqBody,"uuid");
			validateUuid(uuid);

			Properties properties = getParameterProperties(reqBody, "attributes");
			String deviceType = getParameterString(reqBody, "type");
			// type is optional; the resolved name, when non-null, sets the new device type below.
			String deviceTypeSet = validateDeviceGroupName(deviceType);

			// Attribute names are checked against the seven update names, which include
			// serialNumber and exclude the create-only keys.
			validatePropertyNames(properties,validUpdateAttributes,"attributes");

			// Only null skips a field, so an empty string counts as supplied. Example:
			// {"description":""} sets the description to "" and counts as an update.
			if (properties != null) {
				String description = properties.getProperty("description");
				String aliasOne = properties.getProperty("aliasOne");
				String aliasTwo = properties.getProperty("aliasTwo");
				String symAlias = properties.getProperty("symAlias");
				String wwn = properties.getProperty("worldwideName");
				String serialNumber = properties.getProperty("serialNumber");
				String deviceText = properties.getProperty("deviceText");
				
				if (description != null) {
					klmDevice.setDescription(description);
					isUpdated = true;
				}
				if (aliasOne != null) {
					klmDevice.setKeyAlias1(aliasOne);
					isUpdated = true;
				}

				if (aliasTwo != null) {
					klmDevice.setKeyAlias2(aliasTwo);
					isUpdated = true;
				}

				if (symAlias != null) {
					klmDevice.setSymAlias(symAlias);
					isUpdated = true;
				}

				if (wwn != null) {
					klmDevice.setWwn(wwn);
					isUpdated = true;
				}

				if (serialNumber != null) {
					klmDevice.setSerialNumber(serialNumber);
					isUpdated = true;
				}

				if (deviceText != null) {
					klmDevice.setDeviceText(deviceText);
					isUpdated = true;
				}
			}

			// check and set the device type if it exists in request object.

			if (deviceTypeSet != null) { 
				// The type name is turned into its instance id, the same id that
				// deviceListIncludingUnknown compares with device types.
				KLMDeviceType devType = deviceService.lookupDeviceType(userSession, deviceTypeSet);
				int devTypeInt = devType.getInstanceId(); 	
				klmDevice.setDeviceType(devTypeInt);
				debug.trace("server", CLASS_NAME, METHOD_NAME, "usage is set to: "+ deviceTypeSet);
				isUpdated = true;
			}

		} catch (KLMException e) {  

			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
		}

		try {
			
			// With nothing supplied, the service is not called and the response has status 1 with
			// the unchanged message instead of 0 with success.
			if (isUpdated) {			

				// The uuid is definitely assigned here because every failure in the validation
				// block returns before this point.
				deviceService.updateDevice(userSession, uuid, klmDevice);
				
				// Construct success response
				result.put(resource.getString("CTGKM6008I"), Integer.toString(0));
				result.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));
			}
			else {
				// Construct unchanged response
				result.put(resource.getString("CTGKM6008I"), Integer.toString(1));
				result.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM0509I"));
			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e,locale),locale);
		}
		
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(result, locale);
	}
}
