/*
 * Backs the device pages of a key-management web UI. GET requests return JSON for certificate pick
 * lists, for one device to fill a modify form, or for a DS5K device; POST requests create or
 * change devices and machine associations. doPost uses reflection to map the actionRequest
 * parameter to one of the public String methods that take an HttpServletRequest. Each of those
 * handlers parses the form_data JSON, calls the DeviceService, MachineIdentityService or
 * PendingAutoService singletons, and returns a JSONResult string that doPost writes out. getDevice
 * and getDS5KDeviceInfo emit the keys that modify and modifyDS5KDevice read back, so a form can
 * round-trip, and exceptions caught in either entry point are logged and replaced by one generic
 * KLMException passed to ServletUtil.handleException.
 */
package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.mbeanclient.DeviceService;
import com.ibm.tklm.mbeanclient.KLMConstants;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.mbeanclient.MachineIdentityService;
import com.ibm.tklm.mbeanclient.PendingAutoService;
import com.ibm.tklm.ui.util.JSONListComparator;
import com.ibm.tklm.ui.util.JSONResult;
import com.ibm.tklm.ui.util.ServletUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class DeviceDataServlet extends HttpServlet implements Servlet {
	
	private static final long serialVersionUID = 6148634685306970774L;

	private static final String CLASS_NAME = DeviceDataServlet.class.getName();

	/*
	 * Initialize the debug interface
	 */
	private static final KMSDebug debug = KMSDebug.getDebug();
	
	/**
	 * Option value offered for the primary certificate slot by getCertificates; add and modify
	 * treat any primary alias starting with it as no explicit alias.
	 */
	private static final String SYSTEMDEFAULT = "SystemDefault";
	/**
	 * Option value for the secondary slot, handled the same way for the secondary alias.
	 */
	private static final String SYSTEMPARTNER = "SystemPartner";
	/**
	 * Configuration keys looked up per device type; their values, lowercased, are appended in
	 * parentheses to the placeholder labels.
	 */
	private static final String DEFAULT_ALIAS1 = "drive.default.alias1";
	private static final String DEFAULT_ALIAS2 = "drive.default.alias2";
	/**
	 * Configuration key; a value of "true" or "on", in any case, keeps limited-active certificates
	 * out of the search and lists only certificates inside their activation window.
	 */
	private static final String CERTVALIDATE="cert.valiDATE";
	
	/**
	 * Action values for doGet; REQUEST_MODIFY there only reads a device, while the same string
	 * posted to doPost invokes modify, which writes.
	 */
	private static final String REQUEST_GET_CERTS = "getCerts";
	private static final String REQUEST_MODIFY = "modify";
	private static final String REQUEST_GET_DS5K_DEVICE_INFO = "getDS5KDeviceInfo";
	
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		final String METHOD = "doGet";
		debug.entry("all", CLASS_NAME, METHOD);

		try {
			// Both headers keep browsers and proxies from caching the device data, so each form is
			// filled from current values.
			response.setHeader("Cache-Control", "no-store"); //HTTP 1.1
			response.setDateHeader ("Expires", 0); //Prevents caching at the proxy server
			
			// Must run before the first getParameter call, because the request encoding only
			// applies to parameters read after it is set.
			request.setCharacterEncoding("UTF-8");
			response.setCharacterEncoding("UTF-8");
		
			ServletOutputStream out = response.getOutputStream();

			// actionRequest selects the branch; type and allowEmpty feed only getCerts, and
			// deviceType feeds getCerts and modify.
			String action = request.getParameter("actionRequest");
			String type = request.getParameter("type");
			String allowEmpty = request.getParameter("allowEmpty");
			// Only a case-insensitive "true" enables the blank choice; a missing or different
			// value gives false.
			boolean allowEmptyOption = (allowEmpty != null && allowEmpty.equalsIgnoreCase("true")) ? true : false;
			String deviceType = request.getParameter("deviceType");
			
			// getCerts and modify are matched case-sensitively and getDS5KDeviceInfo
			// case-insensitively; a missing or unknown action matches no branch and leaves the
			// response body empty.
			if (action!= null && action.equals(REQUEST_GET_CERTS)) {
				out.print("/*" + getCertificates(request.getLocale(), type, allowEmptyOption, deviceType) + "*/");
			} else if (action != null && action.equals(REQUEST_MODIFY)) {
				String uuid = request.getParameter("devUuid");
				String pending = request.getParameter("pending");
				boolean pendingOption = (pending != null && pending.equalsIgnoreCase("true")) ? true : false;
				debug.trace("all", CLASS_NAME, METHOD, "uuid=" + uuid + " pending=" + pending);
				out.print("/*" + getDevice(uuid, deviceType, pendingOption) + "*/");
			} else if (action != null && action.equalsIgnoreCase(REQUEST_GET_DS5K_DEVICE_INFO)) {
				out.print("/*" + getDS5KDeviceInfo(request) + "*/");
			}
			out.flush();
			out.close();
		} catch (KLMException ex) {
			debug.trace("server", CLASS_NAME, METHOD, ex);
			// The original exception reaches only the trace log; the client gets the same generic
			// message whatever failed.
			ServletUtil.handleException(CLASS_NAME, METHOD, new KLMException("Internal Server error. Please contact IBM support."), request, response);
		}  catch (Exception e) { /* catch all remaining exceptions */
			debug.trace("server", CLASS_NAME, METHOD, e);
			ServletUtil.handleException(CLASS_NAME, METHOD, new KLMException("Internal Server error. Please contact IBM support."), request, response);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Handles every write from the device pages by calling the handler method named in
		// actionRequest and writing back its string.
		final String METHOD = "doPost";
		debug.entry("all", CLASS_NAME, METHOD);

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		response.setHeader("Cache-Control", "no-store"); //HTTP 1.1
		response.setDateHeader ("Expires", 0); //Prevents caching at the proxy server

		ServletOutputStream out = response.getOutputStream();
		String actionRequest = request.getParameter("actionRequest");
		// the action request names the public method to invoke with the request
		Class[] _functionArgs = new Class[1];
		_functionArgs[0] = HttpServletRequest.class;
		Method actionMethod;
		try {
			// Only public methods whose single parameter is exactly HttpServletRequest match, so
			// the private helpers cannot be reached this way. A missing actionRequest makes
			// getMethod throw NullPointerException and an unknown name throws
			// NoSuchMethodException, and both land in the generic handler below.
			actionMethod = DeviceDataServlet.class.getMethod(actionRequest, _functionArgs);
			Object[] arglist = new Object[1];
			arglist[0] = request;

			Object retobj = actionMethod.invoke(this, arglist);

			// Every public handler returns the JSONResult string, so the cast holds; unlike doGet,
			// this output is not wrapped in comment markers.
			out.print((String) retobj);
			out.flush();
			out.close();
		} catch (InvocationTargetException e) {
			// InvocationTargetException wraps whatever the handler threw, such as the CTGKM1437E
			// error from modify; only the trace sees it, and the client gets the generic message.
			debug.trace("console", CLASS_NAME, METHOD, e.toString());
			e.getTargetException();
			ServletUtil.handleException(CLASS_NAME, METHOD, new KLMException("Internal Server error. Please contact IBM support."), request, response);
		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, METHOD,  e.toString());
			ServletUtil.handleException(CLASS_NAME, METHOD, new KLMException("Internal Server error. Please contact IBM support."), request, response);
		}
		// Runs after success and after a handled failure alike, because it sits outside the try.
		debug.exit("all", CLASS_NAME, METHOD);
	}
	
	/**
	 * Creates a device from the add form; the device type comes from the deviceType request
	 * parameter, and every other field comes from the form_data items.
	 */
	public String add(HttpServletRequest request) throws KLMException, IOException {
		
		final String METHOD = "setDB";
		debug.entry("all", CLASS_NAME, METHOD);

		/** 
		 * Get the information from the parameters passed in POST
		 * */
		String deviceType = request.getParameter("deviceType");

		// form_data is expected as {"items":[{"type":..., "name":...}, ...]}, where each type
		// selects which local variable receives the name.
		JSONObject o = JSONObject.parse(request.getParameter("form_data"));
		String serial = o.serialize();
		debug.trace("all", CLASS_NAME, METHOD, "Serial Data" + serial);
		// array of the entries in form passed as hash
		JSONArray objs = (JSONArray) o.get("items");

		debug.trace("all", CLASS_NAME, METHOD, "getting the form data");

		String deviceSerialNumber = null;
		String description = null;
		String keyalias1name = null;
		String keyalias2name = null;
		String imageKeyAlias1name = null;
		String imageKeyAlias2name = null;
		

		/**
		 * Need to gather the following information: serial number, description
		 * and the certificate aliases
		 */
		for (int i = 0; i < objs.size(); i++) {
			JSONObject obj = (JSONObject) objs.get(i);
			debug.trace("all", CLASS_NAME, "doPost:jasonObj=", obj.toString());

			String key = (String) obj.get("type");
			// Types match case-insensitively; an unknown type is ignored, a repeated type keeps
			// the last name, and an item without a type string fails here with
			// NullPointerException.
			if (key.equalsIgnoreCase("SERIAL_NUMBER"))
				deviceSerialNumber = (String) obj.get("name");
			else if (key.equalsIgnoreCase("DEVICEDESC"))
				description = (String) obj.get("name");
			else if (key.equalsIgnoreCase("PRIMARY_CERT"))
				keyalias1name = (String) obj.get("name");
			else if (key.equalsIgnoreCase("SECONDARY_CERT"))
				keyalias2name = (String) obj.get("name");
			else if (key.equalsIgnoreCase("IMAGE_CERT"))
				imageKeyAlias1name = (String) obj.get("name");
			else if (key.equalsIgnoreCase("SECONDARY_IMAGE_CERT"))
				imageKeyAlias2name = (String) obj.get("name");
		}

		debug.trace("all", CLASS_NAME, "doPost", "keyalias1=<" + keyalias1name
				+ "> keyalias2=<" + keyalias2name + ">");

		DeviceService devService = DeviceService.getInstance();

		Properties props = new Properties();

		// getBaseDeviceFamily returns an int that is compared against BaseDeviceFamily ordinals,
		// so the enum order must match the stored family ids; families other than TS3592 and DS8K
		// get only the description.
		int deviceFamilyId = DeviceService.getInstance().lookupDeviceType(deviceType).getBaseDeviceFamily();
		
		// An empty description is left out, so deviceAdd receives no description property.
		if(description!=null && !(description.equals(""))){
			props.put("description", description);
		}
		
		if(KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() == deviceFamilyId) {
			// An empty alias or the placeholder selection leaves aliasOne unset; for example
			// "SystemDefault" from the pick list adds nothing, while "mycert" is stored.
			if(keyalias1name!=null && !(keyalias1name.equals("")) && !(keyalias1name.startsWith(SYSTEMDEFAULT))){
				props.put("aliasOne", keyalias1name);
			}
			if(keyalias2name!=null && !(keyalias2name.equals("")) && !(keyalias2name.startsWith(SYSTEMPARTNER))){
				props.put("aliasTwo", keyalias2name);
			}
		}
		else if(KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() == deviceFamilyId) {
			// DS8K image aliases go in without filtering, because getCertificates adds no
			// placeholder entry for the image list.
			props.put("aliasOne", imageKeyAlias1name);
			props.put("aliasTwo", imageKeyAlias2name);
		}
		
		
		debug.trace("all", CLASS_NAME, METHOD, "Adding device with  serialNumber="
				+ deviceSerialNumber + " attributes=" + props);

		// The serial number is passed on its own; props carry only the optional attributes.
		devService.deviceAdd(deviceSerialNumber, deviceType, props);

		debug.exit("all", CLASS_NAME, METHOD);
		JSONResult result = new JSONResult(0, "", "", "");
		
		return result.toString();
	}

	/**
	 * Updates an existing device from the modify form; unlike add, the uuid, type, version and
	 * pending flag all come from form_data items, which match the keys getDevice emits.
	 */
	public String modify(HttpServletRequest request)
			throws KLMException, IOException {
		final String METHOD = "updateDB";
		debug.entry("all", CLASS_NAME, METHOD);
		
		JSONObject o = JSONObject.parse(request.getParameter("form_data"));
		JSONArray objs = (JSONArray) o.get("items");
		debug.trace("all", CLASS_NAME, METHOD, objs.serialize());

		debug.trace("all", CLASS_NAME, METHOD, "getting the form data");

		String deviceSerialNumber = null;
		String description = null;
		String keyalias1name = null;
		String keyalias2name = null;
		String imageKeyAlias1name = null;
		String imageKeyAlias2name = null;
		String uuid = null;
		String pending = null;
		String deviceType = null;
		String version = null;

		// Parses the items the same way as add, with the extra types UUID, PENDING, deviceType and
		// VERSION.
		for (int i = 0; i < objs.size(); i++) {
			JSONObject obj = (JSONObject) objs.get(i);
			debug.trace("all", CLASS_NAME, "doPost:jasonObj=", obj.toString());

			String key = (String) obj.get("type");
			if (key.equalsIgnoreCase("SERIAL_NUMBER"))
				deviceSerialNumber = (String) obj.get("name");
			else if (key.equalsIgnoreCase("DEVICEDESC"))
				description = (String) obj.get("name");
			else if (key.equalsIgnoreCase("PRIMARY_CERT"))
				keyalias1name = (String) obj.get("name");
			else if (key.equalsIgnoreCase("SECONDARY_CERT"))
				keyalias2name = (String) obj.get("name");
			else if (key.equalsIgnoreCase("IMAGE_CERT"))
				imageKeyAlias1name = (String) obj.get("name");
			else if (key.equalsIgnoreCase("SECONDARY_IMAGE_CERT"))
				imageKeyAlias2name = (String) obj.get("name");
			else if (key.equalsIgnoreCase("UUID"))
				uuid = (String) obj.get("name");
			else if (key.equalsIgnoreCase("PENDING")) 
				pending = (String) obj.get("name");
			else if (key.equalsIgnoreCase("deviceType")) 
				deviceType = (String) obj.get("name");
			else if (key.equalsIgnoreCase("VERSION"))
				version = (String) obj.get("name");
		}

		KLMDeviceType klmDeviceType = DeviceService.getInstance().lookupDeviceType(deviceType);
		int deviceFamilyId = klmDeviceType.getBaseDeviceFamily();
		KLMDevice device = new KLMDevice();
		if(KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() == deviceFamilyId) {
			// A null TS3592 alias leaves the KLMDevice field unset, while an empty or placeholder
			// alias sets it to ""; for example "SystemPartner" in the secondary slot becomes "".
			if(keyalias1name!=null){
				if(!(keyalias1name.equals("")) && !(keyalias1name.startsWith(SYSTEMDEFAULT))){
					device.setKeyAlias1(keyalias1name);
				}
				else{
					device.setKeyAlias1("");
				}
			}

			if(keyalias2name!=null){
				if(!(keyalias2name.equals("")) && !(keyalias2name.startsWith(SYSTEMPARTNER))){
					device.setKeyAlias2(keyalias2name);
				}
				else{
					device.setKeyAlias2("");
				}
			}
		}	
		else if(KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() == deviceFamilyId) {
			device.setKeyAlias1(imageKeyAlias1name);
			device.setKeyAlias2(imageKeyAlias2name);
		}
		
		device.setDescription(description);
		// VERSION must be an integer string; a missing or non-numeric value throws
		// NumberFormatException before anything is written.
		device.setVersion(Integer.parseInt(version));
		device.setDeviceType(klmDeviceType.getInstanceId());
		
		// For a pending device the acceptance runs before the update, and only a failure of the
		// update itself is wrapped below.
		if (pending != null && pending.equalsIgnoreCase("true")) {
			PendingAutoService pendingAutoService = PendingAutoService.getInstance();
			pendingAutoService.acceptPendingMachineDevice(null, uuid);
		}
		
		try {
			DeviceService devService = DeviceService.getInstance();
			devService.deviceUpdate(uuid, device);
		
		}catch(KLMException e) {
			// An update failure on a pending device is rethrown under CTGKM1437E with the original
			// exception as cause; other failures propagate unchanged.
			if (pending != null && pending.equalsIgnoreCase("true")) {
				throw new KLMException("CTGKM1437E", e);
			}else
				throw e;
		}

		debug.exit("all", CLASS_NAME, METHOD);
		JSONResult result = new JSONResult(0, "", "", "");
		
		return result.toString();
	}
	
	
	/**
	 * Creates a DS5K device; its values come from top-level form_data properties read through
	 * ServletUtil.getPropertyFromJSONObject rather than from an items array.
	 */
	public String addDS5KDevice(HttpServletRequest request) throws KLMException, IOException {
		
		final String METHOD = "addDS5KDevice";
		debug.entry("all", CLASS_NAME, METHOD);

		/** 
		 * Get the information from the parameters passed in POST
		 * */

		JSONObject o = JSONObject.parse(request.getParameter("form_data"));

		String deviceType = ServletUtil.getPropertyFromJSONObject(o, "deviceType");
		String serialNumber = ServletUtil.getPropertyFromJSONObject(o, "serialNumber");
		String deviceText = ServletUtil.getPropertyFromJSONObject(o, "deviceText");
		String machineId = ServletUtil.getPropertyFromJSONObject(o, "machineId");
		String machineText = ServletUtil.getPropertyFromJSONObject(o, "machineText");
		String description = ServletUtil.getPropertyFromJSONObject(o, "description");

		DeviceService devService = DeviceService.getInstance();

		Properties props = new Properties();
		// The device text, machine id and machine text are always put, together with a fixed key
		// prefix and key count sent with each DS5K add.
		props.put("deviceText", deviceText);
		props.put("machineID", machineId);
		props.put("machineText", machineText);
		props.put("keyPrefix", "dsk");
		props.put("numberOfKeys", "12");
		
		// A blank or whitespace-only description is dropped.
		if(description != null && description.trim().length() > 0) {
			props.put("description", description);
		}

		debug.trace("all", CLASS_NAME, METHOD, "Adding device with  serialNumber=" + serialNumber + " attributes=" + props);

		devService.deviceAdd(serialNumber, deviceType, props);

		debug.exit("all", CLASS_NAME, METHOD);
		JSONResult result = new JSONResult(0, "", "", "");
		
		return result.toString();
	}
	
	/**
	 * Links an existing device, named by the uuid request parameter, to a machine identity taken
	 * from form_data.
	 */
	public String addDS5KAssociation(HttpServletRequest request) throws KLMException, IOException {
		
		final String METHOD = "addDS5KAssociation";
		debug.entry("all", CLASS_NAME, METHOD);

		/** 
		 * Get the information from the parameters passed in POST
		 * */

		JSONObject o = JSONObject.parse(request.getParameter("form_data"));

		String deviceUuid = request.getParameter("uuid");
		String machineUuid = request.getParameter("machineUuid");
		
		String machineId = ServletUtil.getPropertyFromJSONObject(o, "machineId");
		String machineText = ServletUtil.getPropertyFromJSONObject(o, "machineText");
		String deviceFamilyId = ServletUtil.getPropertyFromJSONObject(o, "deviceFamilyId");
		
		// machineUuid and deviceFamilyId are only logged; the association itself uses deviceUuid,
		// machineId and machineText.
		debug.trace("all", CLASS_NAME, METHOD, "Adding association with " 
				  + " machineUuid: " + machineUuid
				  + " machineId: " + machineId
				  + " machineText: " + machineText
				  + " deviceFamilyId: " + deviceFamilyId 
				  );

		MachineIdentityService machineIdentityService = MachineIdentityService.getInstance();
		machineIdentityService.addDevice(deviceUuid, machineId, machineText, false);

		debug.exit("all", CLASS_NAME, METHOD);
		JSONResult result = new JSONResult(0, "", "", "");
		
		return result.toString();
	}
	
	/**
	 * Updates a DS5K device together with its machine association, reading the top-level
	 * properties that getDS5KDeviceInfo emits.
	 */
	public String modifyDS5KDevice(HttpServletRequest request) throws KLMException, IOException {
		
		final String METHOD = "modifyDS5KDevice";
		debug.entry("all", CLASS_NAME, METHOD);
		
		/** 
		 * Get the information from the parameters passed in POST
		 **/
		
		JSONObject o = JSONObject.parse(request.getParameter("form_data"));

		String deviceType = ServletUtil.getPropertyFromJSONObject(o, "deviceType");
		String deviceUuid = request.getParameter("uuid");
		String pending = ServletUtil.getPropertyFromJSONObject(o, "pending"); 
		String serialNumber = ServletUtil.getPropertyFromJSONObject(o, "serialNumber");
		String deviceText = ServletUtil.getPropertyFromJSONObject(o, "deviceText");
		String machineUuid = ServletUtil.getPropertyFromJSONObject(o, "machineUuid");
		String machineId = ServletUtil.getPropertyFromJSONObject(o, "machineId");
		String machineText = ServletUtil.getPropertyFromJSONObject(o, "machineText");
		String description = ServletUtil.getPropertyFromJSONObject(o, "description");
		String version = ServletUtil.getPropertyFromJSONObject(o, "version");
		
		KLMDevice device = new KLMDevice();
		device.setSerialNumber(serialNumber);
		device.setDeviceText(deviceText);
		device.setDescription(description); 
		KLMDeviceType klmDeviceType = DeviceService.getInstance().lookupDeviceType(deviceType);
		device.setDeviceType(klmDeviceType.getInstanceId());
		device.setVersion(Integer.parseInt(version));
		
		// pending entries are keyed by device uuid and machine uuid
		String uuid = deviceUuid;
		// Pending entries for a device paired with a machine use the key deviceUuid#machineUuid;
		// for example device "D1" with machine "M1" is accepted as "D1#M1", while a device with no
		// machine uuid uses "D1" alone.
		if (machineUuid != null && !machineUuid.equals("")) {
			uuid = deviceUuid + "#" + machineUuid;
		}
		
		if (pending != null && pending.equalsIgnoreCase("true")) {
			PendingAutoService pendingAutoService = PendingAutoService.getInstance();
			pendingAutoService.acceptPendingMachineDevice(null, uuid);
		}
		
		try {
			DeviceService devService = DeviceService.getInstance();
			// The device record is updated by the plain device uuid, whatever key was used for the
			// pending acceptance above.
			devService.deviceUpdate(deviceUuid, device);
			
			MachineIdentityService machineIdentityService = MachineIdentityService.getInstance();
			
			// For an existing machine only its text is updated, under the DS5K family name;
			// without a machine uuid a non-empty machineId creates a new association, and with
			// neither value no machine call is made.
			if (machineUuid != null && !machineUuid.equals("")) {
				machineIdentityService.updateMachine(machineUuid, machineText, KLMDeviceType.BaseDeviceFamily.DS5K.getFamilyName());
			} else {
				if (machineId != null && !machineId.equals("")) {
					machineIdentityService.addDevice(deviceUuid, machineId, machineText, false);
				}
			}
			
		}catch(KLMException e) {
			if (pending != null && pending.equalsIgnoreCase("true")) {
				throw new KLMException("CTGKM1437E", e);
			}else
				throw e;
		}
		
		debug.exit("all", CLASS_NAME, METHOD);
		JSONResult result = new JSONResult(0, "", "", "");
		
		return result.toString();
	}
	
	/**
	 * Builds {"identifier":"value","items":[...]} for a certificate pick list, where "value"
	 * identifies each item; type chooses the placeholder entry and allowEmptyOption adds a blank
	 * choice.
	 */
	private String getCertificates(Locale locale, String type, boolean allowEmptyOption, String deviceType) throws KLMException {

		final String METHOD = "getCertificates";
		debug.entry("all", CLASS_NAME, METHOD);

		JSONObject result = new JSONObject();
		result.put("identifier", "value");

		Collection kcmCol = null;
		JSONObject v = null;
		JSONArray array1 = new JSONArray();
		try {
			// Get the active certs
			KLMCertificate klmCertTemp = new KLMCertificate();
			// The template limits each search to the device type; active, preactive, pending and,
			// when validation is off, limited-active results are appended in that order to the
			// first result collection.
			klmCertTemp.setDeviceType(DeviceService.getInstance().lookupDeviceType(deviceType).getInstanceId());
			klmCertTemp.setState(KLMConstants.KeyState_ACTIVE);
			KeyCertManagement kcm = KeyCertManagement.getInstance();
			kcmCol = kcm.searchCertificates(klmCertTemp);
			// Get the preactive certs
			klmCertTemp.setState(KLMConstants.KeyState_PREACTIVE);
			// The same template is reused with only its state changed, so the device type filter
			// carries over.
			Collection c = kcm.searchCertificates(klmCertTemp);
			kcmCol.addAll(c);
			// also add the pending certificates
			klmCertTemp = new KLMCertificate();
			// A fresh template is used so that the pending search is not also narrowed to the
			// preactive state.
			klmCertTemp.setDeviceType(DeviceService.getInstance().lookupDeviceType(deviceType).getInstanceId());
			klmCertTemp.setPending(true);
			Collection cPending = kcm.searchCertificates(klmCertTemp);
			kcmCol.addAll(cPending);

			ConfigService configService = ConfigService.getInstance();
			String certValid = (String) configService
					.getConfigEntry(CERTVALIDATE);
			boolean certValidate = false;
			if (certValid != null
					&& ((certValid.equalsIgnoreCase("true")) || (certValid
							.equalsIgnoreCase("on")))) {
				certValidate = true;
			}
			// if cert.validate property is set to false then also add the
			// limited active certs
			if (!certValidate) {
				klmCertTemp = new KLMCertificate();
				klmCertTemp.setDeviceType(DeviceService.getInstance().lookupDeviceType(deviceType).getInstanceId());
				klmCertTemp.setState(KLMConstants.KeyState_LIMITED_ACTIVE);
				c = kcm.searchCertificates(klmCertTemp);
				kcmCol.addAll(c);
			}

		} catch (Exception exc1) {
			// Search failures are swallowed: kcmCol stays null if the first search failed, or
			// keeps the certificates gathered so far, and a list is still returned.
			debug.trace("all", METHOD, "getJASONString", "empty cert list");
		}

		// for primary or secondary add the system default or partner
		// entry; not applicable for image certificates
		if (type != null && !(type.equalsIgnoreCase("image"))) {

			// Placeholder labels come from localized messages for the request locale, with the
			// configured default alias appended; for example a message "Default" and alias "CertA"
			// give the label "Default(certa)" with the value SystemDefault.
			PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");

			String systemDefault = pr.getString("CTGKM0212I");
			String systemPartner = pr.getString("CTGKM0213I");

			v = new JSONObject();
			
			ConfigService conf1 = ConfigService.getInstance();
			String a1 = (String) conf1.getConfigEntry(DEFAULT_ALIAS1, deviceType);
			String a2 = (String) conf1.getConfigEntry(DEFAULT_ALIAS2, deviceType);
			debug.trace("all", METHOD, "getJASONString",
					"default cert aliases=" + "alias1=" + a1 + "alias2=" + a2);
			if (a1 != null)
				systemDefault += "(" + a1.toLowerCase() + ")";
			if (a2 != null)
				systemPartner += "(" + a2.toLowerCase() + ")";

			// "primary" and "secondary" are matched case-sensitively here, while "image" is
			// matched case-insensitively above.
			if (type != null && type.equals("primary")) {
				v.put("value", SYSTEMDEFAULT);
				v.put("name", systemDefault);
			} else if (type != null && type.equals("secondary")) {
				v.put("value", SYSTEMPARTNER);
				v.put("name", systemPartner);
			}
			array1.add(v);
		}

		ConfigService configService = ConfigService.getInstance();
		String certValid = (String) configService.getConfigEntry(CERTVALIDATE);
		boolean certValidate = false;
		if (certValid != null
				&& ((certValid.equalsIgnoreCase("true")) || (certValid
						.equalsIgnoreCase("on")))) {
			certValidate = true;
		}

		// Each collected certificate becomes an entry whose value and name are both its alias;
		// with validation on, only certificates that pass valiDATECert are kept.
		if ((kcmCol != null && !kcmCol.isEmpty())) {
			Iterator kcmIter = kcmCol.iterator();
			while (kcmIter.hasNext()) {
				KLMCertificate next = (KLMCertificate) kcmIter.next();
				String nameVal = next.getAlias();
							

				debug.trace("all", METHOD, "getJASONString", "CERT Alias=" + nameVal);
				// if cert.validate is set to true
				// then get only the valid certificates
				if (certValidate) {
					if (valiDATECert(next)) {
						v = new JSONObject();
						v.put("value", nameVal);
						v.put("name", nameVal);
						array1.add(v);
					}
				} else {
					v = new JSONObject();
					v.put("value", nameVal);
					v.put("name", nameVal);
					array1.add(v);
				}
			}

			// The blank choice is added only when at least one certificate was found, even if
			// validation then filtered all of them out.
			if (allowEmptyOption) {
				v = new JSONObject();
				v.put("value", "");
				v.put("name", "");
				array1.add(v);
			}
		} else {
			debug.trace("all", METHOD, "getJASONString", "empty cert list");
		}
		
		// All entries, including the placeholder and blank ones, are sorted together by their name
		// field.
		Collections.sort(array1, new JSONListComparator("name"));
		
		result.put("items", array1);

		debug.trace("all", CLASS_NAME, METHOD, result.toString());
		debug.exit("all", CLASS_NAME, METHOD);
		
		return result.toString();
	}
	
	
	/**
	 * This API returns a JSON String for specified device uuid. Typically used to display data during modify.
	 * @param uuid
	 * @return
	 * @throws KLMException
	 */
	private String getDevice(String uuid, String deviceType, boolean pending) throws KLMException {
		
		// Loads one device for the modify form; the keys written match the item types that modify
		// reads, and the data object is embedded as a string inside the JSONResult.
		final String METHOD = "getDevice";
		debug.entry("all", CLASS_NAME, METHOD);

		DeviceService devService = DeviceService.getInstance();

		Properties queryProps = new Properties();
		queryProps.put("deviceUuid", uuid);
		// The pending flag is stored in Properties as a Boolean object, not as a string.
		queryProps.put("devicePending", pending);

		Collection<com.ibm.tklm.common.vobjects.KLMDevice> deviceCol = null;

		try {
			deviceCol = devService.deviceList(queryProps);
		} catch (KLMException e) {
			// A database cause is rewrapped, CTGKM1100E is reported as CTGKM1209E, and other
			// errors propagate unchanged.
			if (e.getCause() instanceof SQLException) {
				throw new KLMException(e);
			} else if (e.getMessageID() == "CTGKM1100E") {
				throw new KLMException("CTGKM1209E", e);
			} else {
				throw e;
			}
		}
		
		JSONObject data = new JSONObject();

		// No matching device raises CTGKM0203E; when there are several matches, only the first in
		// iteration order is used.
		if (deviceCol == null || deviceCol.isEmpty()) {
			throw new KLMException("CTGKM0203E");
		} else {
			KLMDevice device = deviceCol.iterator().next();
			debug.trace("all", CLASS_NAME, METHOD, "device got from db:" + device);
			
			data.put("SERIAL_NUMBER", device.getSerialNumber());

			// The family and the reported type name come from the deviceType request parameter,
			// not from the stored device.
			KLMDeviceType deviceTypeObj = DeviceService.getInstance().lookupDeviceType(deviceType);
			int deviceFamilyId = deviceTypeObj.getBaseDeviceFamily();
			
			// TS3592 aliases map to PRIMARY_CERT and SECONDARY_CERT, DS8K aliases to IMAGE_CERT
			// and SECONDARY_IMAGE_CERT; other families return no alias keys.
			if (KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() == deviceFamilyId) {
				debug.trace("all", CLASS_NAME, "getResult", "DeviceData keyalias1:<" + device.getKeyAlias1() + ">");
				debug.trace("all", CLASS_NAME, "getResult", "DeviceData keyalias2:<" + device.getKeyAlias2() + ">");
				
				data.put("PRIMARY_CERT", device.getKeyAlias1());
				data.put("SECONDARY_CERT", device.getKeyAlias2());
			}
			else if (KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() == deviceFamilyId) {
				debug.trace("all", CLASS_NAME, "getResult", "DeviceData keyAlias1:<" + device.getKeyAlias1() + ">");
				debug.trace("all", CLASS_NAME, "getResult", "DeviceData keyAlias2:<" + device.getKeyAlias2() + ">");
				data.put("IMAGE_CERT", device.getKeyAlias1());
				data.put("SECONDARY_IMAGE_CERT", device.getKeyAlias2());
			}
			data.put("deviceType", deviceTypeObj.getName());
			data.put("DEVICEDESC",  device.getDescription());
			data.put("VERSION", device.getVersion());
			
			JSONResult result = new JSONResult(0, data.toString(), "", "");

			debug.trace("all", CLASS_NAME, METHOD, result.toString());
			debug.exit("all", CLASS_NAME, METHOD);

			return result.toString();
		}
	}

	/**
	 * Reads a device for the DS5K edit form; its keys match the top-level properties
	 * modifyDS5KDevice reads, and deviceType is echoed from the request.
	 */
	private String getDS5KDeviceInfo(HttpServletRequest request) throws KLMException, IOException {
		
		String deviceUuid = request.getParameter("deviceUuid");
		String deviceType = request.getParameter("deviceType");
		String pending = request.getParameter("pending");

		boolean pendingOption = (pending != null && pending.equalsIgnoreCase("true")) ? true : false;
		
		JSONObject prop = new JSONObject();
		
		DeviceService devService = DeviceService.getInstance();

		Properties queryProps = new Properties();
		queryProps.put("deviceUuid", deviceUuid);
		queryProps.put("devicePending", pendingOption);

		Collection<com.ibm.tklm.common.vobjects.KLMDevice> deviceCol = null;

		try {
			deviceCol = devService.deviceList(queryProps);
		} catch (KLMException e) {
			// Unlike getDevice there is no separate database branch; only CTGKM1100E is
			// translated, to CTGKM1209E.
			if (e.getMessageID() == "CTGKM1100E") {
				throw new KLMException("CTGKM1209E", e);
			} else {
				throw e;
			}
		}
		
		if (deviceCol == null || deviceCol.isEmpty()) {
			throw new KLMException("CTGKM0203E");
		} else {
			KLMDevice device = deviceCol.iterator().next();
			
			prop.put("serialNumber", device.getSerialNumber());
			prop.put("deviceText", device.getDeviceText());
			prop.put("deviceType", deviceType);
			prop.put("description", device.getDescription());
			prop.put("version", device.getVersion());
			
			JSONResult result = new JSONResult(0, prop.toString(), "", "");
			return result.toString();
		}
	}
	
	/**
	 * Validate the current certificate
	 * 
	 * @param cert_to_valiDATE
	 * @return boolean, true if certificate is valid
	 */
	private boolean valiDATECert(KLMCertificate cert_to_valiDATE) {
		// A certificate counts as valid when the current time falls within its activation and
		// deactivation dates, both ends included, and a missing date leaves that side open. For
		// example, activation tomorrow or deactivation yesterday gives false, both dates null
		// gives true, and a null certificate gives false.
		final String METHOD = "valiDATECert";
		if (cert_to_valiDATE == null) {
			debug.trace("all", CLASS_NAME, METHOD, "Null cert");
			return false;
		}

		Date now_date = new Date();
		Date getNotBeforeDate = cert_to_valiDATE.getActivationDate();
		Date getNotAfterDate = cert_to_valiDATE.getDeactivationDate();
		debug.trace("all", CLASS_NAME, METHOD, "getNotAfterDate=" + getNotAfterDate + "getNotBeforeDate=" + getNotBeforeDate);

		if (getNotBeforeDate != null && getNotBeforeDate.compareTo(now_date) > 0) {
			return false;
		}
		if (getNotAfterDate != null && getNotAfterDate.compareTo(now_date) < 0) {
			return false;
		}
		return true;
	}
	
}
