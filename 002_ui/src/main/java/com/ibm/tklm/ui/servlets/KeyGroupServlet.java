package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KeyGroupGenStatus;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.mbeanclient.DeviceService;
import com.ibm.tklm.mbeanclient.GroupService;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.ui.util.JSONResult;
import com.ibm.tklm.ui.util.ServletUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.JMRuntimeException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet has no instance fields, only static constants, so concurrent requests share no
 * mutable state here. Each handler method asks the service singletons for what it needs on every
 * call.
 */
public class KeyGroupServlet extends HttpServlet implements Servlet {
    private static final long serialVersionUID = 5202269751570872642L;

	private static final String CLASS_NAME = KeyGroupServlet.class.getName();

	private static final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Name of the request parameter that selects the action in both doGet and doPost. Action
	 * values are compared with equalsIgnoreCase, so "GETKEYGROUPS" selects the same branch as
	 * "getKeyGroups".
	 */
	private static final String ACTION_REQUEST = "actionRequest";
	private static final String ACTION_GET_DS5K_KEYS = "getDS5KKeys";
	private static final String ACTION_GET_KEY_GROUPS = "getKeyGroups";
	private static final String ACTION_GET_DEFAULT_TEMPLATE = "getDefaultTemplate";
	private static final String ACTION_GET_LOW_KEY_KEY_GROUPS = "getLowKeyKeyGroups";
	private static final String ACTION_GET_COUNT_LOW_KEY_KEY_GROUPS = "getLowKeyKeyGroupsCount";
	private static final String ACTION_GET_NEXT_KEY = "getNextKey";
	/**
	 * Used both as an action name and as a substring marker. doGet searches the raw query string
	 * for this text to decide whether to parse parameters by position.
	 */
	private static final String ACTION_GET_DEVICES_REF_KEY_GROUP = "getDevicesRefKeyGroup";
	public static final String ZOS_COMPATIBILITY = "zOSCompatibility";
	private static final String GROUP_ID = "groupId";
	/**
	 * Config entry name under which each device type's default key group name is stored. It is
	 * always read and written together with a device type argument.
	 */
	private static final String DEFAULT_ALIAS_PROPERTY = "symmetricKeySet";

	private static final String KEY_GROUP = "key_group";
	private static final String DEFAULT_ALIAS = "default_alias";
	private static final String NUMBER_KEYS = "number_keys";
	private static final String UNUSED_KEYS = "unused_keys";
	private static final String NUMBER_OF_KEYS = "number_of_keys";
	private static final String KEY_PREFIX = "key_prefix";
	private static final String KEY_GROUP_UUID = "key_group_uuid";
	private static final String DELETE_KEY = "delete_key";
	private static final String MODIFY_KEY_ACTION = "MODIFY_KEYS";
	/**
	 * Values of the MODIFY_KEYS form field in modifyKeyGroup. Any other value skips both key
	 * operations, but default-group and device-type changes still run.
	 */
	private static final String ADD_KEYS_TO_GROUP = "1";
	private static final String DELETE_KEY_FROM_GROUP = "2";

	private static final String ITEMS = "items";
	/**
	 * Form value that marks a key group as default, both in the JSON sent to the client and in the
	 * form data read back. Callers test it with contains, not equals.
	 */
	private static final String CHECKED = "on";
	/**
	 * Threshold handed unchanged to GroupService.getKeyGroups by both low-key actions; the
	 * selection itself happens in the service.
	 */
	private static final int LOW_KEY_PERCENT = 10;

	/**
	 * Sentinel placed in the nextKey field when the group service throws NoKeyToServeException, so
	 * the client gets a value instead of an error.
	 */
	private static final String NO_KEY_TO_SERVE = "noKeyToServe";

	private static final String ACTION_CREATE_KEY_GROUP = "createKeyGroup";
	private static final String ACTION_MODIFY_KEY_GROUP = "modifyKeyGroup";
	private static final String ACTION_DELETE_KEY_GROUPS = "deleteKeyGroups";
	private static final String ACTION_CREATE_KEYS = "createKeys";

	private static final String ROWS_DATA = "rows";

	/**
	 * Config key for the keystore name passed to every key generation call and used when searching
	 * for a key to delete.
	 */
	private static final String KEYSTORE_NAME="config.keystore.name";

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		String actionRequest = "";
		String deviceType = "";
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		// Disables caching so key counts and next-key values are fetched fresh on every request.
		response.setHeader("Cache-Control","no-store");
		response.setDateHeader("Expires", 0);

		ServletOutputStream out = response.getOutputStream();

		String requestURL = request.getQueryString();

		// This array is only a placeholder. When the positional path is taken it is replaced by
		// the result of split, and otherwise it is never read.
		String[] parameters = new String[requestURL.length()];
		// For this action the parameters are read by position from the raw query string, not by
		// name. The first pair must be the action, the second the device type and the third the
		// key group name. The device type and key group name values are URL-decoded as UTF-8.
		if (requestURL.contains(ACTION_GET_DEVICES_REF_KEY_GROUP)){
			parameters = requestURL.split("&");
			if(parameters.length > 0)
				actionRequest = parameters[0].substring(parameters[0].indexOf("=") + 1);
		}
		else {
			// On this path parameters are read by name. A missing deviceType is passed on as null
			// to the service calls below.
			actionRequest = request.getParameter(ACTION_REQUEST);
			deviceType = request.getParameter("deviceType");
		}

		if(ACTION_GET_DEFAULT_TEMPLATE.equalsIgnoreCase(actionRequest)){
			try {
				out.print("/*" + getDefaultTemplate(deviceType) + "*/");
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doGet",
						"error", "CTGKM0205E", request, response);
				return;
			}
		} else if(ACTION_GET_DS5K_KEYS.equalsIgnoreCase(actionRequest)){
			try {
				String keyGroupUuid = request.getParameter("uuid");
				String deviceSerialNumber = request.getParameter("serialNumber");

				// The serial number selects audit data for usage dates, and the uuid selects the
				// group whose keys are listed.
				out.print("/*" + getDS5KKeys(keyGroupUuid, deviceSerialNumber) + "*/");
			} catch (Exception e) {
				// Only KLMException is reported through handleException. Any other exception is
				// just traced, and the method returns with nothing written.
				if(e instanceof KLMException){
					ServletUtil.handleException(CLASS_NAME, "doGet", (KLMException)e,
							request, response);
				} else {
					debug.trace("console", CLASS_NAME, "doGet", e.toString());
				}
				return;
			}
		} else if(ACTION_GET_KEY_GROUPS.equalsIgnoreCase(actionRequest)){
			try {
				out.print("/*" + getKeyGroups(deviceType) + "*/");
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doGet",
						"error", "CTGKM0214E", request, response);
				return;
			}
		} else if(ACTION_GET_NEXT_KEY.equalsIgnoreCase(actionRequest)){
			try {
				String groupUUID = request.getParameter(GROUP_ID);
				out.print("/*" + getNextKey(groupUUID) + "*/");
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doGet",
						"error", "CTGKM0246E", request, response);
				return;
			}
		} else if (ACTION_GET_LOW_KEY_KEY_GROUPS.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getLowKeyKeyGroups() + "*/");
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doGet",
						"error", "CTGKM0214E", request, response);
				return;
			}
		} else if (ACTION_GET_COUNT_LOW_KEY_KEY_GROUPS.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getLowKeyKeyGroupsCount() + "*/");
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doGet",
						"error", "CTGKM0214E", request, response);
				return;
			}
		} else if(ACTION_GET_DEVICES_REF_KEY_GROUP.equalsIgnoreCase(actionRequest)){
			try{
				// parameters[1] and parameters[2] come from the positional split above. Example:
				// "actionRequest=getDevicesRefKeyGroup&deviceType=TYPE_A&keyGroup=G%201" yields
				// device type "TYPE_A" and group name "G 1" after decoding.
				String dvcType = URLDecoder.decode(parameters[1].substring(parameters[1].indexOf("=") + 1), "UTF-8");
				String keyGroupName = URLDecoder.decode(parameters[2].substring(parameters[2].indexOf("=") + 1), "UTF-8");
				out.print("/*" + getDevicesRefKeyGroup(dvcType, keyGroupName) + "*/");
			}
			catch(Exception e){
				ServletUtil.handleException(e, CLASS_NAME, "doGet",
						"error", "CTGKM1207E", request, response);
				return;
			}
		}

		out.flush();
		out.close();
	}

	/**
	 * Dispatches the actions that change data. success starts as true, so an unknown or missing
	 * action still prints a JSONResult with code 0.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control","no-store");
		response.setDateHeader("Expires", 0);

		boolean success = true;

		ServletOutputStream out = response.getOutputStream();

		String actionRequest = request.getParameter(ACTION_REQUEST);
		if(ACTION_CREATE_KEY_GROUP.equalsIgnoreCase(actionRequest)){
			try{
				success = createKeyGroup(request, response);
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doPost",
						"error", "CTGKM0215E", request, response);
				return;
			}
		} else if(ACTION_MODIFY_KEY_GROUP.equalsIgnoreCase(actionRequest)){
			try{
				success = modifyKeyGroup(request, response);
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doPost",
						"error", "CTGKM0216E", request, response);
				return;
			}
		} else if(ACTION_DELETE_KEY_GROUPS.equalsIgnoreCase(actionRequest)){
			try{
				success = deleteKeyGroups(request);
			} catch (Exception e) {
				// Failures of deleteKeyGroups are cast straight to KLMException before being
				// handled, unlike the other branches.
				ServletUtil.handleException(CLASS_NAME, "doPost", (KLMException)e,
						request, response);

				return;
			}
		} else if(ACTION_CREATE_KEYS.equalsIgnoreCase(actionRequest)){
			try{
				success = createKeys(request, response);
			} catch (Exception e) {
				// Same split as in doGet: a KLMException is reported, and anything else is only
				// traced, leaving the response body empty.
				if(e instanceof KLMException){
					ServletUtil.handleException(CLASS_NAME, "doPost", (KLMException)e,
							request, response);
				} else {
					debug.trace("console", CLASS_NAME, "doPost", e.toString());
				}
				return;
			}
		}

		// A handler returns false after it has already sent its own error through handleException.
		// In that case nothing more is written, and the stream is not flushed or closed here.
		if(success){
			JSONResult result = new JSONResult(0, "", "", "");
			out.print(result.toString());
		    out.flush();
			out.close();
		}
	}

	/**
     * creates a JSON string to populate key group grid
     *
	 * @return a String representing the list of key groups of the device type
	 *         and which of them is the default key group
	 *
	 * @exception JMRuntimeException
	 * @exception KLMException
	 * @exception IOException
	 *
	 */
	@SuppressWarnings("unchecked")
	private String getKeyGroups(String deviceType) throws JMRuntimeException, KLMException, IOException{
		// Always returns an object with an "items" array, which is empty when the device type has
		// no key groups.
		JSONArray keyGroups = new JSONArray();

		GroupService groupService = GroupService.getInstance();
		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();

		// Asks for groups of kind "keygroup" restricted to the given device type.
		Collection<KLMGroup> keyGroupList = groupService.getGroups("keygroup", deviceType);
		if (keyGroupList != null && keyGroupList.size() > 0) {
			// Read once before the loop, because every group in the list shares the same device
			// type and therefore the same default.
			String defaultAliasStr = getDefaultAlias(deviceType);
			String defaultAlias = "";
			Iterator keyGroupIte = keyGroupList.iterator();
			while (keyGroupIte.hasNext()) {
				KLMGroup klmGroup = (KLMGroup) keyGroupIte.next();
				String keyGroupUuid = klmGroup.getUuid();

				// One service call per group. The key count is sent as a string, whereas
				// getLowKeyKeyGroups sends its counts as numbers.
				int count = keyCertManagement.getKeyCountInGroup(keyGroupUuid, null);
				String keyCount = new Integer(count).toString();

				String keyGroupName = klmGroup.getGroupName();
				// Exact, case-sensitive comparison with the configured default name decides which
				// row is flagged "on". At most one name can match, because the config holds a
				// single default per device type.
				if(keyGroupName.equals(defaultAliasStr)){
					defaultAlias = CHECKED;
				} else {
					defaultAlias = "";
				}

				// OrderedJSONObject keeps the insertion order of the fields in the output.
				OrderedJSONObject keyGroup = new OrderedJSONObject();
				keyGroup.put(KEY_GROUP, keyGroupName);
				keyGroup.put(DEFAULT_ALIAS, defaultAlias);
				keyGroup.put(NUMBER_KEYS, keyCount);
				keyGroup.put(KEY_GROUP_UUID, keyGroupUuid);
				keyGroup.put("deviceType", deviceType);

				keyGroups.add(keyGroup);
			}
		}

		JSONObject result = new JSONObject();
		result.put(ITEMS, keyGroups);
		return result.toString();
	}

	/**
	 * Lists the keys of a key group that are not destroyed, with the date
	 * each key was last used by the device
	 *
	 * @return a JSON String representing a list of DS5K keys
	 *
	 * @exception KLMException
	 * @exception IOException
	 *
	 */
	@SuppressWarnings("unchecked")
	private String getDS5KKeys(String keyGroupUuid,String serialNumber)
		throws KLMException, IOException{

		// Builds an alias-to-last-use map from the device's latest audit data, then lists each
		// non-destroyed key of the group with its formatted usage date.
		debug.entry("console","KeyGroupServlet", "getDS5KKeys()");

		JSONArray keys = new JSONArray();

		// Find out when key is last used
		DeviceService deviceService = DeviceService.getInstance();
		Collection<KLMDeviceAudit> auditData =
			deviceService.searchLatestDeviceAuditMetaForDevice(serialNumber);

		// Maps key alias to audit timestamp. If two audit entries carry the same alias, the one
		// iterated later overwrites the earlier date.
		Map<String, Date> keyDateMap = new HashMap<String, Date>();

		Iterator ite = auditData.iterator();
		while (ite.hasNext()) {
			KLMDeviceAudit deviceAudit = (KLMDeviceAudit) ite.next();
			// key alias of an audit entry may be missing
			if (deviceAudit.getKeyAlias1() != null) {
				keyDateMap.put(deviceAudit.getKeyAlias1(),
						deviceAudit.getTimeStamp());
			}
		}

		GroupService groupService = GroupService.getInstance();
		KeyCertManagement keyCertManagement=KeyCertManagement.getInstance();

		// A template carrying only the uuid is passed to getGroup for the lookup. A null result,
		// or a group with no key ID list, gives an empty "items" array.
		KLMGroup klmGroup = new KLMKeyGroup();
		klmGroup.setUuid(keyGroupUuid);
		KLMKeyGroup klmKeyGroup =
			(KLMKeyGroup) groupService.getGroup(klmGroup);

		if (klmKeyGroup != null) {
			List<String> keyIds = klmKeyGroup.getKeyIDs();
			if (keyIds != null) {
				Iterator ite1 = keyIds.iterator();
				while (ite1.hasNext()) {
					String keyId = (String) ite1.next();
					KLMKey klmKey = null;
					try {
						klmKey = keyCertManagement.searchKey(keyId);
					} catch (KLMException e){
						debug.trace("console", "KeyGroupServlet", 
							"getDS5KKeys", 
							"key not found: " + keyId);
					}
					// Destroyed keys are left out of the list, and so are keys whose lookup
					// failed.
					if (klmKey != null && 
						klmKey.getState() != KeyState.DESTROYED) {

						OrderedJSONObject key = new OrderedJSONObject();
						key.put("keyAlias",klmKey.getAlias());
						Date usageDate =
							keyDateMap.get(klmKey.getAlias());
						if(usageDate!=null){
							// A new formatter is built for each key, and the date is formatted in
							// the JVM's default time zone. Example: a timestamp of noon on 5 March
							// prints as "…-03-05 12:00:00".
							DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							key.put("usageDate",dateFormat.format(usageDate).toString());
						}else{
							// Keys the device has no audit record for still appear, with an empty
							// usageDate.
							key.put("usageDate","");						
						}
						key.put("keyUid",klmKey.getUUID());
						keys.add(key);
					}
				}
			}
		}

		JSONObject result = new JSONObject();
		result.put(ITEMS, keys);
		debug.exit("console","KeyGroupServlet", "getDS5KKeys()");
		return result.toString();
	}

	/**
	 * Returns the number of key groups that have less then "LOW_KEY_PERCENT"
	 * unused keys
	 *
	 * @return JSON String
	 *
	 * @throws KLMException
	 * @throws IOException
	 */
	private String getLowKeyKeyGroupsCount() throws Exception{
		// Returns only a flag and a count, for clients that need no group details. A null or empty
		// list gives haveLowKeyKeyGroups false and countLowKeyKeyGroups 0.
		debug.entry("console", CLASS_NAME, "getLowKeyKeyGroupsCount()");
		JSONObject data = new JSONObject();
		boolean haveLowKeyKeyGroups = false;
		int countLowKeyKeyGroups = 0;

		GroupService groupService = GroupService.getInstance();
		List<KLMKeyGroup> keyGroupList = groupService.getKeyGroups(LOW_KEY_PERCENT);

		if (keyGroupList != null && keyGroupList.size() > 0) {
			haveLowKeyKeyGroups = true;
			countLowKeyKeyGroups = keyGroupList.size();
		}

		data.put("haveLowKeyKeyGroups", haveLowKeyKeyGroups);
		data.put("countLowKeyKeyGroups", countLowKeyKeyGroups);
		// The summary JSON is nested as a string inside the JSONResult, with code 0.
		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getLowKeyKeyGroupsCount", result.toString());
		debug.exit("console", CLASS_NAME, "getLowKeyKeyGroupsCount");
		return result.toString();
	}

	/**
	 * Returns a JOSN string representing a list of all key groups that have less
	 * then "LOW_KEY_PERCENT" of unused keys left
	 *
	 * @return a JSON String
	 *
	 * @throws KLMException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private String getLowKeyKeyGroups() throws Exception {
		// Uses the same service query as getLowKeyKeyGroupsCount but returns one row per group.
		// Rows can span several device types, so each row carries its own device type and family.
		debug.entry("console", CLASS_NAME, "getLowKeyKeyGroups()");
		JSONArray keyGroups = new JSONArray();

		DeviceService deviceService = DeviceService.getInstance();
		GroupService groupService = GroupService.getInstance();

		List<KLMKeyGroup> keyGroupList = groupService.getKeyGroups(LOW_KEY_PERCENT);

		if (keyGroupList != null && keyGroupList.size() > 0) {
			String defaultAlias = "";
			Iterator keyGroupIte = keyGroupList.iterator();
			while (keyGroupIte.hasNext()) {
				KLMKeyGroup klmGroup = (KLMKeyGroup) keyGroupIte.next();
				String keyGroupName = klmGroup.getGroupName();
				String keyGroupUuid = klmGroup.getUuid();

				// Each group stores its device type by id. The name is looked up here because the
				// config entry for the default group is keyed by device type name.
				KLMDeviceType devGroup = deviceService.lookupDeviceType(klmGroup.getDeviceType());
				String deviceType = devGroup.getName();
				int deviceFamilyId = devGroup.getBaseDeviceFamily();

				int keyCount = klmGroup.getKeyCount();
				int unusedKeyCount = klmGroup.getUnusedKeyCount();

				// Unlike getKeyGroups, the default is read per group, since the groups in this
				// list may belong to different device types.
				String defaultAliasStr = this.getDefaultAlias(deviceType);
				if(keyGroupName.equals(defaultAliasStr)){
					defaultAlias = CHECKED;
				} else {
					defaultAlias = "";
				}

				OrderedJSONObject keyGroup = new OrderedJSONObject();
				keyGroup.put(KEY_GROUP, keyGroupName);
				keyGroup.put("deviceType", deviceType);
				keyGroup.put(NUMBER_KEYS, keyCount);
				keyGroup.put(UNUSED_KEYS, unusedKeyCount);
				keyGroup.put(KEY_GROUP_UUID, keyGroupUuid);
				keyGroup.put(DEFAULT_ALIAS, defaultAlias);
				keyGroup.put("deviceFamilyId", deviceFamilyId);

				keyGroups.add(keyGroup);
			}
		}

		JSONObject result = new JSONObject();
		result.put(ITEMS, keyGroups);
		debug.trace("console", CLASS_NAME, "getLowKeyKeyGroups", result.toString());
		debug.exit("console", CLASS_NAME, "getLowKeyKeyGroups");
		return result.toString();
	}

	/**
	 * Returns a JSON string whose default alias flag is checked when the
	 * device type has no default key group yet
	 *
	 * @return JSON String
	 *
	 * @throws KLMException
	 * @throws IOException
	 */
	private String getDefaultTemplate(String deviceType) throws KLMException, IOException{
		// Tells the create form whether to pre-check the default box. The box is pre-checked
		// ("on") only when the device type has no non-blank default yet. Example: a stored value
		// of "  " trims to length 0, so it counts as no default.
		JSONObject prop = new JSONObject();

		ConfigService configService = ConfigService.getInstance();
		String defaultAlias = (String)configService.getConfigEntry(DEFAULT_ALIAS_PROPERTY,deviceType);

		if(defaultAlias != null && defaultAlias.trim().length() > 0){
			prop.put(DEFAULT_ALIAS, "");
		} else {
			prop.put(DEFAULT_ALIAS, CHECKED);
		}

		JSONResult result = new JSONResult(0, prop.toString(), "", "");

		return result.toString();
	}

	/**
	 * This function retrieves a property from a JSON object based on a
	 * property name specified.  if the property is not there, it returns
	 * an empty string
	 *
	 * @param jsonObj  the JSON Object to retrieve the property from
	 * @param propertyName the property name
	 * @return String of the property value or an empty string in case
	 * the property is not found
	 */
	private String getPropertyFromJSONObject(JSONObject jsonObj, String propertyName){
		// Mapping a missing or null property to "" lets callers use equals and contains without
		// null checks. Non-string values are turned into text with toString, so a number 5 becomes
		// "5".
		Object propObj = jsonObj.get(propertyName);
		if(propObj != null)
			return propObj.toString();
		else
			return "";
	}

	/**
	 * Return a JSON String containing the alias of the key that the group
	 * will serve next.
	 *
	 * @param groupUUID UUID of the group
	 * @return a JSON String with the next key in that group
	 *
	 * @exception JMRuntimeException
	 * @exception KLMException
	 * @exception IOException
	 *
	 */
	private String getNextKey(String groupUUID) throws JMRuntimeException, KLMException, IOException {
		// Other exceptions from the group service propagate to doGet, which reports them with
		// message CTGKM0246E.
		debug.entry("console", CLASS_NAME, "getNextKey()");
		debug.trace("console", CLASS_NAME, "getNextKey()", "for group UUID: " + groupUUID);

		JSONObject data = new JSONObject();

		String nextKey = "";
		KLMKey klmKey;
		try {
			// Only the uuid is set; the service resolves the rest of the group from it.
			KLMKeyGroup keyGroup = new KLMKeyGroup();
			keyGroup.setUuid(groupUUID);

			GroupService groupService = GroupService.getInstance();
			klmKey = groupService.getToBeNextKey(keyGroup);
			nextKey = klmKey.getAlias();
		} catch (NoKeyToServeException e){
			nextKey = NO_KEY_TO_SERVE;
		}

		data.put("nextKey", nextKey);

		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getNextKey()", result.toString());
		return result.toString();
	}

	private String getDevicesRefKeyGroup(String deviceType, String groupName)
		throws KLMException, IOException {
		debug.entry("console", "CertificateServlet",
			"getDevicesRefCert()");

		DeviceService deviceService =
			DeviceService.getInstance();
		// The group is identified by device type id plus group name rather than by uuid, so the
		// name must be unique within its device type for the count to refer to one group.
		int deviceTypeId =
			deviceService.
			lookupDeviceType(deviceType).
			getInstanceId();

		JSONObject prop = new JSONObject();
		KLMGroup groupTemplate = new KLMGroup();
		groupTemplate.setDeviceType(deviceTypeId);
		groupTemplate.setGroupName(groupName);
		GroupService groupService =
			GroupService.getInstance();
		int count = groupService.countDevicesReferencingKeyGroup(groupTemplate);

		prop.put("count", count);

		JSONResult result = new JSONResult(0, prop.toString(), "", "");

		return result.toString();
	}

	/**
	 * This function creates a key group.
	 *
	 * @param request
	 * @param response
	 * @return true if creation succeed otherwise false
	 *
	 * @exception Exception
	 *
	 */
	private boolean createKeyGroup(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Steps run in order: generate the group and its keys, check the returned status, and only
		// then record the group as default if the form asks for it. A failure in the last step
		// leaves the generated group in place and returns false.
		debug.entry("console", CLASS_NAME, "createKeyGroup()");

		// form_data holds a JSON object with key_group, number_of_keys, key_prefix and
		// default_alias. The device type comes from a separate request parameter.
		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));

		String keyGroup = this.getPropertyFromJSONObject(formData, KEY_GROUP);

		String deviceType = request.getParameter("deviceType");
		ConfigService configService = ConfigService.getInstance();
		String keyStoreName = (String) configService.getConfigEntry(KEYSTORE_NAME);
		// The key count is passed on as text exactly as the form sent it; any parsing or range
		// check happens in KeyCertManagement.
		String numberOfKeys = this.getPropertyFromJSONObject(formData, NUMBER_OF_KEYS);
		String keyPrefix = this.getPropertyFromJSONObject(formData, KEY_PREFIX);

		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		
	    KeyGroupGenStatus status = keyCertManagement.generateKeyGroup(deviceType, keyGroup, keyPrefix, numberOfKeys, keyStoreName);
	    KeyOpStatus keyStatus = status.getKeyStatus();
	    // With no key status, the generation is treated as successful and the default-group step
	    // runs.
	    if(keyStatus!=null){	    	
			List<KLMException> exceptions = keyStatus.getExceptions();

			if(exceptions!=null && exceptions.size()>0){
		    	// Only the last recorded exception is reported, wrapped in CTGKM0218E. Earlier
		    	// ones in the list are not shown to the user.
		    	KLMException e = exceptions.get(exceptions.size()-1);			    	
		        ServletUtil.handleException(CLASS_NAME, "modifyKeyGroup()",
						new KLMException("CTGKM0218E", e), request, response);
		    	return false;
		    }
			
			List<String> dups = keyStatus.getDuplicatedAliasList();
			// Duplicate aliases are treated as a failure and reported with warning CTGKM1215W,
			// even though generation returned a status.
			if(dups!=null && dups.size()>0){
				ServletUtil.handleException(CLASS_NAME, "modifyKeyGroup()",
						new KLMException("CTGKM1215W"), request, response);
				return false;
			}
	    }

		try {
		    // add to keygroup property
		    this.addKeyGroupProperty(formData,deviceType);
		}catch(KLMException e){
		    ServletUtil.handleException(CLASS_NAME, "createKeyGroup()",
				new KLMException("CTGKM1212E", e), request, response);
		    debug.exit("console", CLASS_NAME, "createKeyGroup()");
			return false;
		}

		debug.exit("console", CLASS_NAME, "createKeyGroup()");

		return true;
	}

	/**
	 * This function creates keys, in the given key group if one is specified.
	 *
	 * @param request
	 * @param response
	 * @return true if creation succeed otherwise false
	 *
	 * @exception JMRuntimeException
	 * @exception KLMException
	 * @exception IOException
	 * @exception ServletException
	 */
	private boolean createKeys(HttpServletRequest request,
			HttpServletResponse response) throws JMRuntimeException, KLMException, IOException, ServletException {
		// Like the add-keys branch of modifyKeyGroup, but the group is optional and no
		// default-group property is touched.
		debug.entry("console", CLASS_NAME, "createDS5KKeys()");

		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));

		String deviceType = request.getParameter("deviceType");
		ConfigService configService = ConfigService.getInstance();
		String keyStoreName = (String) configService.getConfigEntry(KEYSTORE_NAME);
		String keyGroupUuid = this.getPropertyFromJSONObject(formData, KEY_GROUP_UUID);
		// An empty or missing key_group_uuid is turned into null, so generateKeys receives null
		// instead of an empty uuid when no group was chosen.
		if ("".equals(keyGroupUuid)) {
			keyGroupUuid = null;
		}
		String numberOfKeys = this.getPropertyFromJSONObject(formData, NUMBER_OF_KEYS);
		String keyPrefix = this.getPropertyFromJSONObject(formData, KEY_PREFIX);

		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();

	    KeyOpStatus status = keyCertManagement.generateKeys(deviceType, keyGroupUuid, keyPrefix, numberOfKeys, keyStoreName);
    
	    // status is used without a null check here, unlike createKeyGroup, which checks its key
	    // status first.
	    List<KLMException> exceptions = status.getExceptions();

		if(exceptions!=null && exceptions.size()>0){
	    	// As in createKeyGroup, the last exception is wrapped in CTGKM0218E, and duplicate
	    	// aliases below become warning CTGKM1215W with a false return.
	    	KLMException e = exceptions.get(exceptions.size()-1);			    	
	        ServletUtil.handleException(CLASS_NAME, "modifyKeyGroup()",
					new KLMException("CTGKM0218E", e), request, response);
	    	return false;
	    }
		
		List<String> dups = status.getDuplicatedAliasList();
		if(dups!=null && dups.size()>0){
			ServletUtil.handleException(CLASS_NAME, "modifyKeyGroup()",
					new KLMException("CTGKM1215W"), request, response);
			return false;
		}

		debug.exit("console", CLASS_NAME, "createDS5KKeys()");

		return true;
	}

	/**
	 * Perform modification on selected key group based on action and information
	 * passed to the GUI form
	 *
	 * @param request
	 * @param response
	 * @return true if modification succeed otherwise false
	 *
	 * @exception JMRuntimeException
	 * @exception KLMException
	 * @exception IOException
	 * @exception ServletException
	 *
	 */
	private boolean modifyKeyGroup(HttpServletRequest request,
			HttpServletResponse response) throws JMRuntimeException, KLMException, IOException, ServletException {
		// Applies one optional key operation (add keys or delete one key), then the default-group
		// and device-type changes. A ConcurrentUpdateException anywhere in those steps becomes
		// KLMException CTGKM1209E.
		debug.entry("console", CLASS_NAME, "modifyKeyGroup()");

		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));

		debug.trace("console", CLASS_NAME, "modifyKeyGroup()", "formData " + formData);

		String deviceType = request.getParameter("deviceType");
		debug.trace("console", CLASS_NAME, "modifyKeyGroup()", "current DeviceType " + deviceType);
		
		String keyGroupUuid = this.getPropertyFromJSONObject(formData, KEY_GROUP_UUID);
		DeviceService deviceService = DeviceService.getInstance();
		// The request's deviceType is the group's current device type. The form's own deviceType
		// field, read further down, is the target for a move.
		int deviceTypeId = deviceService.lookupDeviceType(deviceType).getInstanceId();
		KLMGroup klmGroup = new KLMKeyGroup();
		klmGroup.setDeviceType(deviceTypeId);

		try {
		    // first, figure out the action: 1 = Add keys to group; 2 = Delete a key from group
		    String modifyKeyAction = this.getPropertyFromJSONObject(formData, MODIFY_KEY_ACTION);
		    debug.trace("console", CLASS_NAME, "modifyKeyGroup()", "Perform modify keygroup action: " + modifyKeyAction);

		    // Adding keys reuses generateKeys with the group's uuid and the configured keystore,
		    // and applies the same exception and duplicate checks as createKeys.
		    if(modifyKeyAction.equals(ADD_KEYS_TO_GROUP)){
			// add keys to current key group
			ConfigService configService = ConfigService.getInstance();
			String keyStoreName = (String) configService.getConfigEntry(KEYSTORE_NAME);
			String numberOfKeys = this.getPropertyFromJSONObject(formData, NUMBER_OF_KEYS);
			String keyPrefix = this.getPropertyFromJSONObject(formData, KEY_PREFIX);

			KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();

		    KeyOpStatus status = keyCertManagement.generateKeys(deviceType, keyGroupUuid, keyPrefix, numberOfKeys, keyStoreName);
		    List<KLMException> exceptions = status.getExceptions();
		    
			if(exceptions!=null && exceptions.size()>0){
		    	KLMException e = exceptions.get(exceptions.size()-1);			    	
		        ServletUtil.handleException(CLASS_NAME, "modifyKeyGroup()",
						new KLMException("CTGKM0218E", e), request, response);
		    	return false;
		    }
			
		    List<String> dups = status.getDuplicatedAliasList();
		    if(dups!=null && dups.size()>0){
		    	ServletUtil.handleException(CLASS_NAME, "modifyKeyGroup()",
							new KLMException("CTGKM1215W"), request, response);
		    	return false;
		    }

		    }else if (modifyKeyAction.equals(DELETE_KEY_FROM_GROUP)){
			// remove selected key from the group

			String keyToDelete = this.getPropertyFromJSONObject(formData, DELETE_KEY);

			KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();

			KLMKey klmKey = new KLMKey();
			klmKey.setAlias(keyToDelete);
			ConfigService configService = ConfigService.getInstance();
			String keyStoreName = (String) configService.getConfigEntry(KEYSTORE_NAME);
			klmKey.setKeyStoreName(keyStoreName);

			// The key is looked up by alias within the configured keystore. The lookup must match
			// exactly one key; zero or several matches are reported as CTGKM0245E and nothing is
			// removed.
			Collection<KLMKey> keyList = keyCertManagement.searchKeys(klmKey);
			if (keyList == null || keyList.size()!=1) {
					debug.trace("console", CLASS_NAME, "modifyKeyGroup()", "Key requested to delete, " + keyToDelete + " was not found in db.");
					ServletUtil.handleException(CLASS_NAME, "modifyKeyGroup()",
							new KLMException("CTGKM0245E"), request, response);
					return false;
			} else {
				debug.trace("console", CLASS_NAME, "modifyKeyGroup()", "Key requested to delete, " + keyToDelete + " was found.");
				Iterator keyIte = keyList.iterator();
				klmKey = (KLMKey) keyIte.next();

			    klmGroup = new KLMGroup();
			    klmGroup.setUuid(keyGroupUuid);
			    GroupService groupService = GroupService.getInstance();
			    // Only the membership of the key in this group is removed, through
			    // deleteGroupEntry with a template holding just the group uuid.
			    groupService.deleteGroupEntry(klmKey, klmGroup);
			}
		    }
		    
		    // A default is reset in the current device type before a move (the default group of a
		    // device type cannot move), and set in the group's device type after it.
		    boolean setDefault = this.getPropertyFromJSONObject(formData, DEFAULT_ALIAS).contains(CHECKED);
		    if (!setDefault) {
		        this.updateKeyGroupProperty(formData, deviceType);
		    }
		    
		    String newDeviceType = this.getPropertyFromJSONObject(formData, "deviceType");
		    // A move happens only when the form names a device type that is non-empty and differs
		    // from the current one.
		    if(newDeviceType != null && !newDeviceType.equals("") && !newDeviceType.equals(deviceType)){
		    	deviceTypeId = deviceService.lookupDeviceType(newDeviceType).getInstanceId();
		    	// A fresh template carrying only the target device type id is passed to
		    	// updateGroupEntry for the group's uuid.
		    	klmGroup = new KLMKeyGroup();
		    	klmGroup.setDeviceType(deviceTypeId);
		    	debug.trace("console", CLASS_NAME, "modifyKeyGroup()", "Request to set keygroup to new deviceGroup: " + newDeviceType);
		    	
		        GroupService groupService = GroupService.getInstance();		    	
		        groupService.updateGroupEntry(keyGroupUuid, klmGroup);
		    }
		    
		    // update default key group property
		    if (setDefault) {
		        // Uses the form's device type whenever it is non-empty. When no move happened it
		        // equals the current type, so the default lands in the right device type either
		        // way.
		        this.updateKeyGroupProperty(formData, (newDeviceType != null && !newDeviceType.equals("")) ? newDeviceType : deviceType);
		    }
		    
		    
		} catch (ConcurrentUpdateException e) {
			throw new KLMException("CTGKM1209E");
		}

		debug.exit("console", CLASS_NAME, "modifyKeyGroup()");

		return true;
	}

	/**
	 * Delete Key Groups
	 *
	 * @param request
	 * @return true if deletion succeed otherwise false.
	 *
	 * @throws JMRuntimeException
	 * @throws KLMException
	 * @throws IOException
	 */
	private boolean deleteKeyGroups(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException {
		// Deletes each selected grid row's group by uuid, one at a time. If one deletion throws,
		// groups deleted earlier stay deleted and the exception reaches doPost.
		debug.entry("console", CLASS_NAME, "deleteKeyGroups()");

		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
		// The "rows" array lists the grid rows the user selected. An empty array deletes nothing
		// and still returns true.
		JSONArray tableRows = (JSONArray) formData.get(ROWS_DATA);

		GroupService groupService = GroupService.getInstance();

		Iterator tableRowsIte = tableRows.iterator();
		while (tableRowsIte.hasNext()) {
			JSONObject rowData = (JSONObject) tableRowsIte.next();
			// The group name is only used for the trace line; deletion relies on the uuid alone.
			String keyGroupName = this.getPropertyFromJSONObject(rowData, KEY_GROUP);
			String keyGroupUuid = this.getPropertyFromJSONObject(rowData, "key_group_uuid");
			
			debug.trace("console", CLASS_NAME, "deleteKeyGroups", "group Alias: " + keyGroupName);

			groupService.deleteGroup(keyGroupUuid);
		}

		debug.exit("console", CLASS_NAME, "deleteKeyGroups()");

		return true;
	}



	/**
	 * Sets the key group as the default key group of the device type if it is
	 * selected as default on the form data.
	 *
	 * @param formData
	 * @param deviceType
	 * @throws KLMException
	 * @throws JMRuntimeException
	 * @throws IOException
	 */
	private void addKeyGroupProperty(JSONObject formData, String deviceType)
		throws JMRuntimeException, KLMException, IOException {
		// Used only after creation. It can set a default but never clears one, because a new group
		// cannot already be the default.
		ConfigService configService = ConfigService.getInstance();

		String keyGroupName = this.getPropertyFromJSONObject(formData, KEY_GROUP);
		String defaultAlias = this.getPropertyFromJSONObject(formData, DEFAULT_ALIAS);
		// Writing the entry replaces whatever group was the device type's default before.
		if (defaultAlias.contains(CHECKED)) {
			// key group is set to be a default key group for symmetric key.
			configService.updateConfigEntry(DEFAULT_ALIAS_PROPERTY, keyGroupName, deviceType);
		}
	}

	/**
	 * Update default key group property
	 *
	 * @param formData
	 * @param deviceType
	 * @exception KLMException
	 * @exception JMRuntimeException
	 * @exception IOException
	 */
	private void updateKeyGroupProperty(JSONObject formData, String deviceType)
		throws JMRuntimeException, KLMException, IOException {
		// Three outcomes. Checked and not already default: the entry is written. A non-empty value
		// without "on" while this group is the current default: the entry is deleted. Otherwise
		// nothing changes. Example: "off" on the current default deletes the entry, but "" leaves
		// it.
		debug.entry("console", CLASS_NAME, "updateKeyGroupProperty()");
		ConfigService configService = ConfigService.getInstance();

		String keyGroupName = null;
		keyGroupName = this.getPropertyFromJSONObject(formData, KEY_GROUP);
		String defaultAlias= this.getPropertyFromJSONObject(formData, DEFAULT_ALIAS);
		// The existing entry is read first so that writing the same name again, or deleting
		// another group's default, is avoided.
		String existingDefaultAlias = (String) configService.getConfigEntry(DEFAULT_ALIAS_PROPERTY,deviceType);

		debug.trace("console", CLASS_NAME, "updateKeyGroupProperty()",
				"defaultAlias: " + defaultAlias + " ;keyGroupName: " + keyGroupName);

		if(defaultAlias.contains(CHECKED) && 
			(existingDefaultAlias == null || 
			 !existingDefaultAlias.equals(keyGroupName))) {
			debug.trace("console", CLASS_NAME, "updateKeyGroupProperty()",
				"Update deviceGroup " + deviceType + 
				" with " + keyGroupName + 
				" as its default");
			// make this key group the default
			try {
				configService.updateConfigEntry(DEFAULT_ALIAS_PROPERTY, keyGroupName, deviceType);
			} catch (KLMException e) {
				// Only message CTGKM1107E is rethrown, as CTGKM1209E. Any other KLMException from
				// the update is caught without rethrow, so the method returns normally.
				if ("CTGKM1107E".equals(e.getMessageID())) {
					throw new KLMException("CTGKM1209E", e);
				}
			}
		} else if(!defaultAlias.contains(CHECKED) && !defaultAlias.equals("") && 
			(existingDefaultAlias != null && 
			existingDefaultAlias.equals(keyGroupName))){
			// reset default key group
			debug.trace("console", CLASS_NAME, "updateKeyGroupProperty()",
					"Reset " + keyGroupName 
					+ " to not be default key group in device group " + deviceType);
			// Deleting the entry leaves the device type with no default group at all; no other
			// group is promoted.
			configService.deleteConfigEntry(DEFAULT_ALIAS_PROPERTY, deviceType);
		}

		debug.exit("console", CLASS_NAME, "updateKeyGroupProperty()");
	}
	
	/**
	 * Returns the name of the default key group of the device type
	 *
	 * @return the default key group name or an empty string if none is set
	 * @throws JMRuntimeException
	 * @throws KLMException
	 * @throws IOException
	 */
	private String getDefaultAlias(String deviceType) throws JMRuntimeException, KLMException, IOException{
		// Shared by getKeyGroups and getLowKeyKeyGroups for the default flag.
		ConfigService configService = ConfigService.getInstance();
		String defaultAlias = (String)configService.getConfigEntry(DEFAULT_ALIAS_PROPERTY,deviceType);
		// A null or whitespace-only entry is returned as "", so callers compare group names
		// against "" instead of null.
		if(defaultAlias != null && defaultAlias.trim().length() > 0){
			return defaultAlias;
		}
		return "";
	}

}
