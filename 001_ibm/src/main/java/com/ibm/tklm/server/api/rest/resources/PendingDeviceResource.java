/*
 * Serves REST endpoints under v1/pendingDevices for devices awaiting acceptance: POST accepts one,
 * GET lists them, and DELETE with a UUID path segment rejects one. Each endpoint runs the same
 * stages in order: an authentication check whose failure response is returned as is, then request
 * validation with any KLMException mapped to 400, then a call to the pending-device service with
 * any KLMException mapped to 500. The constructor caches localized labels and fetches the pending
 * and device services, which the handlers and the list-entry builder share. Listed devices become
 * JSON objects keyed by those localized labels, so the key text depends on the request locale.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.icu.text.DateFormat;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.PendingAutoService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v1/pendingDevices")
public class PendingDeviceResource extends APIResource {
	private final String CLASS_NAME = getClass().getCanonicalName();

	OrderedJSONObject error;
	PendingAutoService pendingAutoServices;
	DeviceService deviceService;
	
	/**
	 * Keys of the labels map, one per message looked up in the constructor.
	 */
	private enum Labels{DESCRIPTION,SERIALNUMBER,DEVICEUUID,DEVICETYPE,WWN,SYMALIAS,IPADDRESS,KEYALIAS1,KEYALIAS2,CERTLENGTH,PENDINGDATE,DEVICETEXT};

	/**
	 * Held per instance and filled by its constructor with labels in the request's own locale.
	 */
	private final Map<Labels, String> labels = new HashMap<Labels, String>(9);
	
	public PendingDeviceResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext, @Context HttpServletRequest request)
			throws KLMException {
		super(httpHeaders, servletContext, request);
		// Get and cache key attribute labels
        labels.put(Labels.DESCRIPTION,     getMessage("CTGKM0650I", null));
        labels.put(Labels.SERIALNUMBER,    getMessage("CTGKM0651I", null));
        labels.put(Labels.DEVICEUUID,      getMessage("CTGKM0652I", null));
        labels.put(Labels.DEVICETYPE,      getMessage("CTGKM0653I", null));
        labels.put(Labels.WWN,             getMessage("CTGKM0654I", null)); 
        labels.put(Labels.SYMALIAS,        getMessage("CTGKM0655I", null));
        labels.put(Labels.IPADDRESS,       getMessage("CTGKM0656I", null));
        labels.put(Labels.KEYALIAS1,       getMessage("CTGKM0657I", null));
        labels.put(Labels.KEYALIAS2,       getMessage("CTGKM0658I", null));
        labels.put(Labels.CERTLENGTH,      getMessage("CTGKM0659I", null));  
        labels.put(Labels.PENDINGDATE,     getMessage("CTGKM1150I", null));
        labels.put(Labels.DEVICETEXT,	   getMessage("CTGKM1151I", null));
        
        // Services are fetched from the factory for each instance. The handlers use
        // pendingAutoServices, and buildResponseObject uses deviceService for device-type lookups.
        pendingAutoServices = ServiceFactory.getPendingAutoService();
        deviceService = ServiceFactory.getDeviceService();

	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response acceptPendingDevice(OrderedJSONObject reqBody) {
		String METHOD_NAME = "acceptPendingDevice";
		debug.entry("server", CLASS_NAME, "acceptPendingDevice");
		OrderedJSONObject obj = new OrderedJSONObject();
		String deviceUUID = null;
		String deviceType = null;
		String deviceText = null;
		String deviceTypeSet = null;

		try {
			// Authentication runs before any body parsing, so an unauthenticated caller gets the
			// exception's own response rather than a 400 about bad parameters.
			verifyUserAuthentication();
		} catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, "acceptPendingDevice");
			return ave.getResponse();
		}

		try {
			// The UUID read from the body is trimmed before use, so " abc " is passed to the
			// service as "abc".
			deviceUUID = getParameterStringRequiredNonBlank(reqBody, "deviceUUID").trim();
			deviceType = getParameterString(reqBody, "usage");
			// A KLMException from validating usage lands in the 400 branch below, like every other
			// failure in this block.
			deviceTypeSet = validateFamilyDeviceGroupName(deviceType);
			deviceText = getParameterString(reqBody, "deviceText");
			// Names are checked against addValidParamNames only after the values are read, so a
			// body with an extra key such as "foo" still fails with 400.
			validateRequestParameterNames(reqBody, addValidParamNames);
		} catch (KLMException kx) {
			OrderedJSONObject error = Util.errorMessage(kx, locale);
			debug.trace("server", CLASS_NAME, METHOD_NAME, kx);
			debug.exit("server", CLASS_NAME, "acceptPendingDevice");
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);
		}

		try {
			// A return of 0 adds the status field with "0". Any other value leaves that field out,
			// while the message field below is added either way.
			int success = pendingAutoServices.acceptPendingDevice(userSession, deviceUUID, deviceType, deviceText);

			if (success == 0) {
				obj.put(resource.getString("CTGKM6008I"), "0");
			}

			obj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));

		} catch (KLMException excp) {
			// Something went wrong
			debug.trace("server", CLASS_NAME, METHOD_NAME, excp.getLocalizedMessage());

			excp.printStackTrace();
			// Service failures map to 500, with an error body built from the exception and the
			// request locale.
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(excp, locale), locale);
		}

		return Util.successResponse(obj, locale);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response listPendingDevice() {
		String METHOD_NAME = "listPendingDevice";
		debug.entry("server", CLASS_NAME, "listPendingDevice");
		OrderedJSONObject pendingDeviceList = new OrderedJSONObject();
		String deviceTypeSet = null;
		String deviceUsage = null;

		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, "listPendingDevice");
			return ave.getResponse();
		}

		
		try {
			// Unlike POST, usage is read from the servlet request's parameters rather than from a
			// JSON body.
			deviceUsage = getParameterString(servletRequest, "usage");
			deviceTypeSet = validateFamilyDeviceGroupName(deviceUsage);
			// Only "usage" is an accepted parameter name here, so any other name yields 400.
			validateRequestParameterNames(servletRequest, ListValidParamNames);
		} catch (KLMException x) {
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(x, locale), locale);
		}


		try {
			// deviceTypeSet, derived from usage, is what the service uses to narrow the listing.
			Collection<KLMDevice> devices = pendingAutoServices.listPendingDevices(userSession, deviceTypeSet);

			// An empty result returns an object holding a message built with the argument "0"
			// instead of an empty array, so clients must handle two response shapes.
			if (devices.size() == 0) {
				OrderedJSONObject responseObject = new OrderedJSONObject();
				responseObject.put(resource.getString("CTGKM6010I"), getMessage("CTGKM0649I", new Object[] { "0" }));
				return Util.successResponse(responseObject, locale);
			}
			JSONArray responseArray = new JSONArray();

			// Each device becomes one JSON object. A device whose type is -1 contributes an empty
			// object, and a KLMException from the lookups aborts the whole list with 500.
			for (KLMDevice d : devices) {

				pendingDeviceList = buildResponseObject(d);
				responseArray.add(pendingDeviceList);
			}
			debug.exit("server", CLASS_NAME, "listPendingDevice");
			return Util.successResponse(responseArray, locale);

		} catch (KLMException x) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, x.getLocalizedMessage());

			x.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(x, locale), locale);
		}
	}

	@DELETE
	@Path("{uuid}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response rejectPendingDevice(@PathParam("uuid") String uuid) {
		String METHOD_NAME = "rejectPendingDevice";
		debug.entry("server", CLASS_NAME, "rejectPendingDevice", new Object[] { "uuid = " + uuid });
		OrderedJSONObject obj = new OrderedJSONObject();
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException ave) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
			debug.exit("server", CLASS_NAME, "rejectPendingDevice");
			return ave.getResponse();
		}

		try {
			// Only the length is checked before the service call; a null uuid passes this step.
			validateUuid(uuid);
		} catch (KLMException x) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, x.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, "rejectPendingDevice");
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(x, locale), locale);
		}

		try {
			pendingAutoServices.rejectPendingDevice(userSession, uuid);
			// Unlike accept, success here always writes the status "0" along with the same
			// completion message.
			obj.put(resource.getString("CTGKM6008I"), "0");
			obj.put(resource.getString("CTGKM6010I"), resource.getString("CTGKM6026I"));

		} catch (KLMException kx) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, kx.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, "rejectPendingDevice");
			kx.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(kx, locale), locale);
		}

		debug.exit("server", CLASS_NAME, "rejectPendingDevice");
		return Util.successResponse(obj, locale);
	}

	/**
	 * A null uuid skips the check and returns normally. For any other value the length rule below
	 * applies, so "" (length 0) or a 65-character string throws CTGKM0746E carrying the uuid.
	 */
	private void validateUuid(String uuid) throws KLMException {
		String METHOD_NAME = "validateUuid";
		debug.entry("server", CLASS_NAME, "validateUuid", new Object[] { "uuid = " + uuid });
		if (uuid != null) {
		int length = uuid.length();

		// Validate the UUID:
		// - its length must not be less than 1 or greater than 64
		// but other characters are allowed
		if ((length > 64) || (length < 1)){
			throw new KLMException("CTGKM0746E", new Object[] { uuid });
		}
		}

		debug.exit("server", CLASS_NAME, "validateUuid");
	}

	/**
	 * Builds one list entry from a device with a known type. It looks up the type for its name and
	 * formats the pending date. For DS5K-family types it also fetches the key group named by the
	 * device's symAlias and resolves the alias of that group's last active key into currentKey.
	 */
	private OrderedJSONObject buildResponseObject(KLMDevice device) throws KLMException {
		String METHOD_NAME = "buildResponseObject";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		OrderedJSONObject outputObject = new OrderedJSONObject();
		
		String description = device.getDescription();
		String devTypeStr = null;
		String normalizedDate = null;
		int devtypeInt = device.getDeviceType();
		KLMDeviceType devType = null;
		String currentKey = null;
		boolean isDs5k = false;
		
		// devices without a device type yield an empty object
		if (devtypeInt != -1){
			try{
				devType = deviceService.lookupDeviceType(userSession, devtypeInt);
				
				if (device.getPendingDate() != null){
					// format pendingDate with a short date and a full time
				    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
				    // The ICU formatter is created without a locale argument, so it uses the
				    // default locale rather than the request's.
				    normalizedDate = dateFormat.format(device.getPendingDate());
				} 
				
				if (devType != null){
					devTypeStr = devType.getName();
					// The family is an int compared with the DS5K ordinal, so this match depends
					// on the order of the enum's constants.
					if (devType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()){
						isDs5k = true;
						String keyGroupName = device.getSymAlias();
						if (keyGroupName != null){
							// lookup the key group searching by group name to obtain the last active member
							GroupService groupService = ServiceFactory.getGroupService();
							KLMKeyGroup groupTemplate = new KLMKeyGroup();
							groupTemplate.setGroupName(keyGroupName);
							// The group is found through a template carrying only the name. A null
							// group or a null key leaves currentKey null without raising an error.
							KLMKeyGroup klmGroup = (KLMKeyGroup) groupService.getGroup(userSession, groupTemplate);
							if (klmGroup != null){
								String keyId = klmGroup.getLastActiveMember();
								KeyOperationService keyCertManagement = ServiceFactory.getKeyOperationService();
								// The key is searched by the group's last active member ID, with
								// null as the first argument.
								KLMKey klmKey = keyCertManagement.searchKey(null, keyId);
								if (klmKey != null)
									currentKey = klmKey.getAlias();
							}
						}
						
					}
				}
			}catch (KLMException exp){
				// something went wrong during the lookups
				throw exp;
			}
		
		
		String wwn = device.getWwn();
		String symAlias = device.getSymAlias();
		String keyAlias1 = device.getKeyAlias1();
		String keyAlias2 = device.getKeyAlias2();
		String deviceText = device.getDeviceText();
	
		// A missing serial number, UUID, type name or device text becomes an empty string, and a
		// missing pending date becomes the literal text "null". WWN, symAlias and both key aliases
		// are passed through even when null.
		buildJSONObjectOutputField(outputObject, Labels.DESCRIPTION,     description);
		buildJSONObjectOutputField(outputObject, Labels.SERIALNUMBER,    device.getSerialNumber() != null?device.getSerialNumber():"");
		buildJSONObjectOutputField(outputObject, Labels.DEVICEUUID,      device.getDeviceUuid() != null?device.getDeviceUuid():"");
		buildJSONObjectOutputField(outputObject, Labels.DEVICETYPE,      devTypeStr != null?devTypeStr:"");
		buildJSONObjectOutputField(outputObject, Labels.PENDINGDATE,     normalizedDate != null?normalizedDate:"null");
		buildJSONObjectOutputField(outputObject, Labels.DEVICETEXT,     deviceText != null?deviceText:"");
		buildJSONObjectOutputField(outputObject, Labels.WWN,             wwn);
		buildJSONObjectOutputField(outputObject, Labels.SYMALIAS,        symAlias);
		buildJSONObjectOutputField(outputObject, Labels.KEYALIAS1,        keyAlias1);
		buildJSONObjectOutputField(outputObject, Labels.KEYALIAS2,        keyAlias2);
		
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		}

		return outputObject;
	}
	
	/**
	 * Stores the value under the label's localized text, so JSON keys vary by locale; for example,
	 * DESCRIPTION is keyed by the text of message CTGKM0650I.
	 */
	private void buildJSONObjectOutputField(JSONObject outputObject, Labels label, String value){
		String nlsLabel = labels.get(label);
		outputObject.put(nlsLabel, value);
	}

	/**
	 * Parameter names accepted in the POST body; acceptPendingDevice rejects any other name with
	 * 400.
	 */
	private static final ArrayList<String> addValidParamNames = new ArrayList<String>();
	static {
		addValidParamNames.add("deviceUUID");
		addValidParamNames.add("usage");
		addValidParamNames.add("deviceText");
	}

	private static final Map<String, Boolean> validAttributes = new HashMap<String, Boolean>(4);
	static {
		validAttributes.put("worldwideName", false);
		validAttributes.put("description", false);
		validAttributes.put("aliasOne", false);
		validAttributes.put("aliasTwo", false);
		validAttributes.put("symAlias", false);
		validAttributes.put("deviceType", false);
		validAttributes.put("pendingDate", false);
		validAttributes.put("keyPrefix", false);
		validAttributes.put("numberOfKeys", false);
		validAttributes.put("deviceText", false);
		validAttributes.put("machineID", false);
	}

	/**
	 * The only parameter name the GET listing accepts.
	 */
	private static final ArrayList<String> ListValidParamNames = new ArrayList<String>();
	static {
		ListValidParamNames.add("usage");
	}
}
