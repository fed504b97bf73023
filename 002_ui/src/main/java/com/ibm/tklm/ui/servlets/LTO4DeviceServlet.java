package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.mbeanclient.DeviceService;
import com.ibm.tklm.mbeanclient.GroupService;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.mbeanclient.PendingAutoService;
import com.ibm.tklm.ui.util.JSONListComparator;
import com.ibm.tklm.ui.util.JSONResult;
import com.ibm.tklm.ui.util.ServletUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LTO4DeviceServlet extends HttpServlet implements Servlet {
	private static final long serialVersionUID = -3832701567583824596L;

	private static final String CLASS_NAME = LTO4DeviceServlet.class.getName();
	private static final KMSDebug debug = KMSDebug.getInstance();

	public static final String ACTION_GET_KEY_GROUPS = "getKeyGroups";
	public static final String ALLOW_EMPTY_GROUPS = "allowEmptyGroups";
	public static final String ACTION_GET_DEVICE = "getDevice";
	public static final String ACTION_ADD_DEVICE = "addDevice";
	public static final String ACTION_MODIFY_DEVICE = "modifyDevice";
	public static final String DEFAULT_KEY_GROUP = "symmetricKeySet";
	public static final String ZOS_COMPATIBILITY = "zOSCompatibility";
	/**
	 * Reported as defaultGroup by getDevice when the device has no symmetric alias set.
	 */
	public static final String DEFAULT_KEYGROUP = "default";
	
	// Request parameter and config entry names
	public static final String DEVICE_UUID = "devUuid";
	/**
	 * Config entry that names the keystore searched when a device is bound to a single key alias.
	 */
	public static final String KEYSTORE_NAME = "config.keystore.name";
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Every response is UTF-8 and marked uncacheable, and Expires 0 makes it already expired,
		// so the browser fetches fresh device and group data each time.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		ServletOutputStream out = response.getOutputStream();

		String actionRequest = request.getParameter("actionRequest");
		debug.trace("console", CLASS_NAME, "doGet()", "In LTO4DeviceServlet with action: "
				+ actionRequest);

		if (ACTION_GET_KEY_GROUPS.equalsIgnoreCase(actionRequest)) {
			try {
				String allowEmptyGroups = request.getParameter(ALLOW_EMPTY_GROUPS);
				String deviceType = request.getParameter("deviceType");
				out.print("/*" + getKeyGroups(deviceType, allowEmptyGroups) + "*/");
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doGet", "error",
						"CTGKM0214E", request, response);
				// Returning here skips the flush and close below and leaves the response as the
				// error handler wrote it.
				return;
			}
		} else if (ACTION_GET_DEVICE.equalsIgnoreCase(actionRequest)) {
			String uuid = request.getParameter(DEVICE_UUID);
			String deviceType = request.getParameter("deviceType");
			String pending = request.getParameter("pending");
			// Only the word true, in any case, turns the pending lookup on; a null parameter or
			// any other value means false.
			boolean pendingOption = (pending != null && pending.equalsIgnoreCase("true"));
			
			debug.trace("all", CLASS_NAME, "doGet", "uuid="+uuid+" pending="+pending);
			
			try {
				out.print("/*" + getDevice(uuid, deviceType, pendingOption) + "*/");
			} catch (KLMException e) {
				ServletUtil.handleException(CLASS_NAME, "doGet", e, request,
						response);
				return;
			}
		}

		out.flush();
		out.close();
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		// Stays true when the action matches neither branch, so an unknown POST action still gets
		// a zero-status result.
		boolean success = true;

		ServletOutputStream out = response.getOutputStream();

		String actionRequest = request.getParameter("actionRequest");
		debug.trace("console", CLASS_NAME, "doPost()", "In LTO4DeviceServlet with action: "
				+ actionRequest);

		if (ACTION_ADD_DEVICE.equalsIgnoreCase(actionRequest)) {
			try {
				success = addLTO4Device(request, response);
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doPost", "error",
						"CTGKM0200E", request, response);
				return;
			}
		} else if (ACTION_MODIFY_DEVICE.equalsIgnoreCase(actionRequest)) {
			try {
				success = modifyLTO4Device(request, response);
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doPost", "error",
						"CTGKM0201E", request, response);
				return;
			}
		}

		// Both helpers either return true or throw, so the result is written whenever no exception
		// occurred.
		if (success) {
			JSONResult result = new JSONResult(0, "", "", "");
			out.print(result.toString());
			out.flush();
			out.close();
		}
	}

	/**
	 * Builds a JSON object with label key_group, identifier name and an items list sorted by
	 * key_group, one entry per key group of the given device type. Only when allowEmptyGroups is
	 * the string false (trimmed, any case) are groups with zero keys dropped, at the cost of one
	 * key-count call per group. For example, "FALSE " filters them, but "no" or a missing
	 * parameter keeps them all.
	 */
	private String getKeyGroups(String deviceType, String allowEmptyGroups) throws KLMException {
		debug.entry("console", CLASS_NAME, "getKeyGroups()");

		// Construct JSONObject for output
		JSONObject result = new JSONObject();

		result.put("label", "key_group");
		result.put("identifier", "name");

		JSONArray keyGroups = new JSONArray();
		
		boolean allowEmptyKeyGroups = (allowEmptyGroups == null || !allowEmptyGroups.trim().equalsIgnoreCase("false")); 
		
		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		GroupService groupService = GroupService.getInstance();
		Collection<KLMGroup> keyGroupCol = groupService.getGroups("keygroup", deviceType);
		if (keyGroupCol != null && !keyGroupCol.isEmpty()) {
			Iterator keyGroupIter = keyGroupCol.iterator();
			while (keyGroupIter.hasNext()) {
				KLMGroup klmGroup = (KLMGroup) keyGroupIter.next();
				// Don't add empty keygroups if argument is false
				if (! allowEmptyKeyGroups) {
					// The null second argument is passed through unchanged; a group is skipped
					// only when its count is exactly 0.
					int keysInGroup = keyCertManagement.getKeyCountInGroup(klmGroup.getUuid(), null);
					if (keysInGroup == 0) continue;
				}
				String keyGroupName = klmGroup.getGroupName(); 
				OrderedJSONObject keyGroup = new OrderedJSONObject();
				keyGroup.put("key_group", keyGroupName);
				// Both fields carry the group name, so an entry can be labelled and identified by
				// the same value.
				keyGroup.put("name", keyGroupName);

				keyGroups.add(keyGroup);
			}
		}
		
		// Sort keygroups
		Collections.sort(keyGroups, new JSONListComparator("key_group"));

		result.put("items", keyGroups);
		
		
		debug.trace("console", CLASS_NAME, "getKeyGroups()",
				result.toString());
		
		return result.toString();
	}

	/**
	 * Lists devices matching the UUID and pending flag and reports the first one found. The result
	 * is a JSONResult whose data field holds the device JSON as a string. A null or empty list
	 * raises CTGKM0203E.
	 */
	private String getDevice(String uuid, String deviceType, boolean pending) throws KLMException {
		debug.entry("all", CLASS_NAME, "getDevice()");

		// Retrieve device information
		DeviceService deviceService = DeviceService.getInstance();
		Properties queryProps = new Properties();
		queryProps.put("deviceUuid", uuid);
		// The flag goes into the query as a Boolean object, not as the string true or false.
		queryProps.put("devicePending", pending);
		Collection<KLMDevice> deviceCol = null;
		try {
			deviceCol = deviceService.deviceList(queryProps);
		} catch (KLMException e) {
			// Message ID CTGKM1100E from the list call is rethrown as CTGKM1209E, keeping the
			// original as the cause; any other error passes through unchanged.
			if ("CTGKM1100E".equals(e.getMessageID()))
				throw new KLMException("CTGKM1209E", e);
			throw e;
		}

		JSONObject data = new JSONObject();
		if (deviceCol != null && !deviceCol.isEmpty()) {
			KLMDevice device = deviceCol.iterator().next();
	
			// Return the attributes of the device
			data.put("serial_number", device.getSerialNumber());
			
			// symAlias holds either a key-group name or a single key alias, and the code tells
			// them apart by asking GroupService for a key group of that name. Example: alias G1
			// that names a group gives deviceGroup G1 and an empty deviceKey; otherwise it gives
			// deviceKey G1. A null or blank alias gives defaultGroup default with both other
			// fields empty.
			String key = device.getSymAlias();
			if (key != null && !key.trim().equals("") ) {
				data.put("defaultGroup", "");
				// Is this a key group?
				KLMKeyGroup keyGroup = new KLMKeyGroup();
				keyGroup.setGroupName(key);
				GroupService groupService = GroupService.getInstance();
				KLMGroup klmGroup = groupService.getGroup(keyGroup);
				if (klmGroup != null) {
					data.put("deviceGroup", key);
					data.put("deviceKey", "");
				} else {
					data.put("deviceGroup", "");
					data.put("deviceKey", key);
				}
			} else {
				data.put("defaultGroup", DEFAULT_KEYGROUP);
				data.put("deviceGroup", "");
				data.put("deviceKey", "");
			}
			
			// The result of lookupDeviceType is dereferenced directly, so the stored device type
			// must resolve to a known type here.
			data.put("deviceType", deviceService.lookupDeviceType(device.getDeviceType()).getName());
			data.put("device_desc", device.getDescription());
			// modifyLTO4Device needs a version item that parses as an int and passes it to
			// deviceUpdate; a ConcurrentUpdateException there is reported as CTGKM1209E.
			data.put("version", device.getVersion());
		}
		
		else {
			// Device was not found
			throw new KLMException("CTGKM0203E");
		}

		
		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("all", CLASS_NAME, "getDevice()", result.toString());
		
		debug.exit("all", CLASS_NAME, "getDevice()");
		
		return result.toString();
	}
	

	/**
	 * Takes deviceType from a request parameter and everything else from form_data, a JSON object
	 * whose items array holds type/name pairs. Only the types serial_number, key, device_desc and
	 * aliasType are read; others are ignored, and a repeated type keeps its last value. Returns
	 * true or throws.
	 */
	private boolean addLTO4Device(HttpServletRequest request, HttpServletResponse response)
			throws KLMException, IOException {
		debug.entry("all", CLASS_NAME, "addLTO4Device()");
		
		String deviceType = request.getParameter("deviceType");
		
		// Parse the desired attribute values
		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
		debug.trace("all", CLASS_NAME, "addLTO4Device()", "Inputted data: "+formData.serialize());

		JSONArray itemList = (JSONArray)formData.get("items");
		
		String serialNumber = null;
		String key = "";
		String description = null;
		String type = "default";
		
		for(int i=0; i<itemList.size(); i++) {
			JSONObject item = (JSONObject)itemList.get(i);
			String element = (String)item.get("type");
			
			if(element.equalsIgnoreCase("serial_number")) {
				serialNumber = (String)item.get("name");
				// Pad 10-character serial numbers to 12 characters
				if (serialNumber.length() == 10) {
					serialNumber = "00" + serialNumber;
				}
			} else if(element.equalsIgnoreCase("key")) {
				// Don't add blank
				if ((String)item.get("name") != "") 
					key = (String)item.get("name");
			} else if(element.equalsIgnoreCase("device_desc")) {
				description = (String)item.get("name");
			} else if(element.equalsIgnoreCase("aliasType")) {
				type = (String)item.get("name");
			}
		}
		
		Properties attributeProps = new Properties();
		// The alias is checked only when aliasType is key: the configured keystore must hold
		// exactly one key with that alias, or CTGKM0245E is thrown. With any other aliasType, such
		// as the default, the alias is stored as symAlias without a check.
		if(!key.equals("")) {
			if (type.equals("key")) {
				// Ensure key exists
				KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
				KLMKey klmKey = new KLMKey();
				klmKey.setAlias(key);
				ConfigService configService = ConfigService.getInstance();
				String keyStoreName = (String) configService
				.getConfigEntry(KEYSTORE_NAME);
				klmKey.setKeyStoreName(keyStoreName);
				Collection<KLMKey> keyList = keyCertManagement.searchKeys(klmKey);

				// Zero matches and more than one match both count as not found.
				if (keyList == null || keyList.size() != 1) {	
					debug.trace("console", CLASS_NAME, "addLTO4Device()",
							"Key requested for symAlias, " + key
							+ " was not found in db.");
					throw new KLMException("CTGKM0245E");
				} 
				debug.trace("console", CLASS_NAME, "addLTO4Device()",
						"Key requested for symAlias, " + key
						+ ", in " + keyStoreName + " was found.");
			}
			attributeProps.put("symAlias", key);
		}

		// An empty description is left out, so the device gets no description attribute at all.
		if(description != null && !description.equals("")) {
			attributeProps.put("description", description);
		}

		debug.trace("all", CLASS_NAME, "addLTO4Device()", "Adding device "+serialNumber+" with attributes: "+attributeProps);
		
		// Create the device
		DeviceService deviceService = DeviceService.getInstance();
		// serialNumber is passed exactly as parsed, so it is null if the form sent no
		// serial_number item.
		deviceService.deviceAdd(serialNumber, deviceType, attributeProps);        

		debug.exit("all", CLASS_NAME, "addLTO4Device()");
		
		return true;
	}


	/**
	 * Unlike add, every value here comes from the form_data items, including uuid, deviceType and
	 * version. A new KLMDevice is filled with only the alias, description, version and type, then
	 * sent to deviceUpdate for that uuid. A missing or blank key clears the alias by setting it to
	 * the empty string.
	 */
	private boolean modifyLTO4Device(HttpServletRequest request, HttpServletResponse response)
			throws KLMException, IOException {
		debug.entry("all", CLASS_NAME, "modifyLTO4Device()");
		
		// Parse the desired attribute values
		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
		debug.trace("all", CLASS_NAME, "modifyLTO4Device()", "Inputted data: "+formData.serialize());
		
		JSONArray itemList = (JSONArray)formData.get("items");

		String uuid = null;
		String pending = null;
		String key = "";
		String description = null;
		String type = "default";
		String deviceType = null;
		String version = null;
		
		for(int i=0; i<itemList.size(); i++) {
			JSONObject item = (JSONObject)itemList.get(i);
			String element = (String)item.get("type");
			
			if(element.equalsIgnoreCase("uuid")) {
				uuid = (String)item.get("name");
			} else if(element.equalsIgnoreCase("pending")) {
				pending = (String)item.get("name");
			} else if(element.equalsIgnoreCase("key")) {
				// Don't add blank
				if ((String)item.get("name") != "") 
					key = (String)item.get("name");
			} else if(element.equalsIgnoreCase("device_desc")) {
				description = (String)item.get("name");
			} else if(element.equalsIgnoreCase("aliasType")) {
				type = (String)item.get("name");
			} else if(element.equalsIgnoreCase("deviceType")) {
				deviceType = (String)item.get("name");
			} else if(element.equalsIgnoreCase("version")) {
				version = (String)item.get("name");
			}			
		}
		
		KLMDevice device = new KLMDevice();

		if (key != null && !key.equals("")) {
			if (type.equals("key")) {
				// Ensure key exists
				KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
				KLMKey klmKey = new KLMKey();
				klmKey.setAlias(key);
				ConfigService configService = ConfigService.getInstance();
				String keyStoreName = (String) configService
						.getConfigEntry(KEYSTORE_NAME);
				klmKey.setKeyStoreName(keyStoreName);
				Collection<KLMKey> keyList = keyCertManagement.searchKeys(klmKey);

				if (keyList == null || keyList.size() != 1) {	
					debug.trace("console", CLASS_NAME, "modifyLTO4Device()",
							"Key requested for symAlias, " + key
							+ " was not found in db.");
					throw new KLMException("CTGKM0245E");
				} 
				debug.trace("console", CLASS_NAME, "modifyLTO4Device()",
						"Key requested for symAlias, " + key
						+ ", in " + keyStoreName + " was found.");
			}
			  device.setSymAlias(key);
		} else {
			device.setSymAlias("");
		}
		
		device.setDescription(description);
		// A missing or non-numeric version makes parseInt throw NumberFormatException, which
		// doPost reports as CTGKM0201E.
		device.setVersion(Integer.parseInt(version));
		
		// Acceptance runs before the type lookup and the update. If either of those then fails
		// with a KLMException, the error is rethrown as CTGKM1437E.
		if(pending != null && pending.equalsIgnoreCase("true")) {
			PendingAutoService pendingAutoService = PendingAutoService.getInstance();
			pendingAutoService.acceptPendingMachineDevice(null, uuid);
		}
		try {
			DeviceService deviceService = DeviceService.getInstance();
			device.setDeviceType(deviceService.lookupDeviceType(deviceType).getInstanceId());
			deviceService.deviceUpdate(uuid, device);
		} catch (ConcurrentUpdateException e) {
			throw new KLMException("CTGKM1209E", e);
		} catch (KLMException e) {
			if (pending != null && pending.equalsIgnoreCase("true")) {
				throw new KLMException("CTGKM1437E", e);
			}
			throw e;					
		}

		debug.exit("all", CLASS_NAME, "modifyLTO4Device()");
		
		return true;
	}
}
