package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.mbeanclient.DeviceService;
import com.ibm.tklm.mbeanclient.GroupService;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.ui.util.JSONResult;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.management.JMRuntimeException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class KeyServlet
 */
@SuppressWarnings("serial")
public class KeyServlet extends HttpServlet implements Servlet {
	private static final long serialVersionUID = -6776765990282584119L;

	private static final String CLASS_NAME = KeyServlet.class.getName();

	private static final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Action names are compared with equalsIgnoreCase, so "getkeyinfo" selects the same branch as
	 * "getKeyInfo".
	 */
	private static final String ACTION_GET_NUMBER_KEY = "getNumberOfKeys";
	private static final String ACTION_GET_ALIAS_KEYS = "getAliasKeys";
	private static final String ACTION_DELETE_KEYS = "deleteKeys";
	private static final String ACTION_GET_KEY_INFO = "getKeyInfo";
	private static final String ACTION_MODIFY_KEY_MEMBERSHIP = "modifyKeyMembership";
	private static final String ACTION_MODIFY_KEY = "modifyKey";

	/**
	 * keyId is read from the GET parameter and from the modifyKeyMembership form. keyUid is the
	 * field that getAliasKeys writes for each key and that deleteKeys reads from each row, so rows
	 * listed by getAliasKeys can be posted back for deletion.
	 */
	private static final String KEY_ID = "keyId";
	private static final String KEY_UID = "keyUid";
	private static final String ALIAS_FILTER = "keyAlias";
	private static final String UUID = "uuid";
	private static final String ITEMS = "items";
    private static final String ROWS = "rows";
	
	/**
	 * The config entry under this name gives the keystore name passed to every count and list
	 * query below.
	 */
	private static final String KEYSTORE_NAME = "config.keystore.name";
	public static final String ZOS_COMPATIBILITY = "zOSCompatibility";

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public KeyServlet() {
		super();
	}

	/**
	 * Handles all GET requests sent to this servlet.
	 * 
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Request encoding must be set before any getParameter call, or parameters may already
		// have been decoded with another charset.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		// no-store and an Expires of 0 keep key data out of browser and proxy caches.
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		// handleException later calls getOutputStream on the same response, which is allowed
		// because this method never calls getWriter.
		ServletOutputStream out = response.getOutputStream();

		String actionRequest = request.getParameter("actionRequest");
		String deviceType = request.getParameter("deviceType");

		// A missing or unknown actionRequest matches no branch, and the reply is an empty body.
		if (ACTION_GET_KEY_INFO.equalsIgnoreCase(actionRequest)) {
			try {
				String keyId = request.getParameter(KEY_ID);
				out.print("/*" + getKeyInfo(keyId) + "*/");
			} catch (Exception e) {
				e.printStackTrace();
				handleException(e, "doGet", "error", "CTGKM0228E", request, response);
				// Returning here skips the flush and close below, because writeException has
				// already written and closed the stream.
				return;
			}
		} else if (ACTION_GET_ALIAS_KEYS.equalsIgnoreCase(actionRequest)) {
			try {
				String filterStr = request.getParameter(ALIAS_FILTER);
				// Unlike the other two actions, getAliasKeys returns a bare object with an items
				// array rather than a JSONResult.
				out.print("/*" + getAliasKeys(filterStr, deviceType) + "*/");
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM0229E", request, response);
				return;
			}
		} else if (ACTION_GET_NUMBER_KEY.equalsIgnoreCase(actionRequest)) {
			try {
				String filterStr = request.getParameter(ALIAS_FILTER);
				out.print("/*" + getNumberOfKeys(filterStr, deviceType) + "*/");
			}catch(Exception e){
				handleException(e, "doGet", "error", "CTGKM0228E", request, response);
				return;
			}
		}

		out.flush();
		out.close();
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);
		
		// Every action method returns true or throws, so success stays true unless an exception is
		// handled. An unknown action still gets a success result.
		boolean success = true;

		ServletOutputStream out = response.getOutputStream();

		String actionRequest = request.getParameter("actionRequest");
		if (ACTION_MODIFY_KEY_MEMBERSHIP.equalsIgnoreCase(actionRequest)) {
			try {
				success = modifyKeyMembership(request, response);
			} catch (Exception e) {
				e.printStackTrace();
				handleException(e, "doPost", "error", "CTGKM0231E", request, response);
				return;
			}
		} else if (ACTION_DELETE_KEYS.equalsIgnoreCase(actionRequest)) {
			try {
				success = deleteKeys(request);
			} catch (Exception e) {
				e.printStackTrace();
				handleException(e, "doPost", "error", "CTGKM0232E", request, response);
				return;
			}
		} else if (ACTION_MODIFY_KEY.equalsIgnoreCase(actionRequest)) {
			try {
				success = modifyKey(request);
			} catch (Exception e) {
				e.printStackTrace();
				handleException(e, "doPost", "error", "CTGKM2245E", request, response);
				return;
			}
		}

		if (success) {
			JSONResult result = new JSONResult(0, "", "", "");
			out.print(result.toString());
			out.flush(); 
			out.close();
		}
	} 
	
	/**
	 * Counts the keystore's secret keys that match the alias filter and device type, using -1 as
	 * the state argument. The reply tells only whether the count passes 1000: 1000 gives "false"
	 * and 1001 gives "true". The value is a string, not a JSON boolean.
	 */
	private String getNumberOfKeys(String filter, String devType) throws JMRuntimeException,KLMException,IOException{
		String keyNumber = "false";
		
		int count = 0;
		
		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		ConfigService configService = ConfigService.getInstance();
		String keyStoreName = (String) configService.getConfigEntry(KEYSTORE_NAME);
		
		count = keyCertManagement.getKeyCountInStore(keyStoreName, "secretkey", -1, filter, devType);
		
		// This threshold matches the 1000-key cap that getAliasKeys puts on each key state.
		if(count > 1000)
			keyNumber = "true";
		
		JSONObject keyContent = new JSONObject();
		keyContent.put("exceedsMaxValue", keyNumber);
		
		JSONResult result = new JSONResult(0, keyContent.toString(), "", "");
		return result.toString();
		
	}

	/**
	 * Looks up each group id with a separate GroupService call and keeps the names in the ids'
	 * iteration order. Vector.toString renders them as "[a, b]", which getAliasKeys relies on.
	 */
	private Collection getKeyGroupNames(Collection keyGroupIds) throws KLMException {
		GroupService groupService = GroupService.getInstance();
		// get key group name - the group id is the uuid
		Vector<String> names = new Vector<String>();
		Iterator itr = keyGroupIds.iterator();
		while (itr.hasNext()) {
			String groupId = (String) itr.next();
			KLMKeyGroup template = new KLMKeyGroup(groupId);
			KLMGroup group = groupService.getGroup(template);
			names.add(group.getGroupName());
		}
		return names;
	}

	/**
	 * Loads the key by id and returns its alias, its member groups under groups.items, and
	 * availableGroups. Each entry carries name set to the group uuid and label set to the group
	 * name. availableGroups holds every "keygroup" group the key is not in. For example, a key in
	 * g1, with groups g1 and g2 defined, gives items [g1] and availableGroups [g2].
	 */
	private String getKeyInfo(String keyId) throws KLMException {
		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();

		KLMKey key = keyCertManagement.searchKey(keyId);
		String alias = key.getAlias();
		Collection keyGroupIDs = key.getKeyGroupIDs();

		GroupService groupService = GroupService.getInstance();
		// get key group name - the group id is the uuid
		Iterator itr = keyGroupIDs.iterator();

		JSONArray groupItems = new JSONArray();
		while (itr.hasNext()) {
			String groupId = (String) itr.next();
			KLMKeyGroup template = new KLMKeyGroup(groupId);
			KLMGroup group = groupService.getGroup(template);
			JSONObject groupObj = new JSONObject();
			groupObj.put("name", group.getUuid());
			groupObj.put("label", group.getGroupName());
			groupItems.add(groupObj);
		}
		
		//Get all the keygroups that this key does not belong to
		JSONArray keyGroups = new JSONArray();
		Collection<KLMGroup> keyGroupList = groupService.getGroups("keygroup");
		if(keyGroupList != null && keyGroupList.size() >0 ){
			Iterator keyGroupIte = keyGroupList.iterator();
			while(keyGroupIte.hasNext()){
				KLMGroup klmGroup = (KLMGroup)keyGroupIte.next();
				String keyGroupUuid = klmGroup.getUuid();
				// The membership test works only because the key's group IDs are the same uuid
				// strings that getUuid returns.
				if(!keyGroupIDs.contains(keyGroupUuid)){
					String keyGroupName = klmGroup.getGroupName();
					// OrderedJSONObject keeps label ahead of name in the output, while the member
					// group entries above use an unordered JSONObject.
					OrderedJSONObject keyGroup = new OrderedJSONObject();
					keyGroup.put("label", keyGroupName);
					keyGroup.put("name", keyGroupUuid);
					keyGroups.add(keyGroup);
				}
			}
		}

		JSONObject groupObjs = new JSONObject();
		groupObjs.put(ITEMS, groupItems);

		JSONObject keyInfo = new JSONObject();
		keyInfo.put("keyAlias", alias);
		keyInfo.put("groups", groupObjs);
		keyInfo.put("availableGroups", keyGroups);

		JSONResult result = new JSONResult(0, keyInfo.toString(), "", "");
		return result.toString();
	}

	/**
	 * A missing property becomes "" rather than null, so callers pass empty strings on to lookups.
	 */
	private String getPropertyFromJSONObject(JSONObject jsonObj, String propertyName) {
		Object propObj = jsonObj.get(propertyName);
		if (propObj != null) {
			return propObj.toString();
		}

		return "";
	}

	/**
	 * Reads the form_data JSON, which gives the key id and, under key_groups, a group name rather
	 * than a uuid. Finds the group by name through a template, then sends updateKey a key template
	 * whose group ID list holds only that group's uuid.
	 */
	private boolean modifyKeyMembership(HttpServletRequest request, HttpServletResponse response) throws JMRuntimeException,
			KLMException, IOException, ServletException {
		debug.entry("console", "CertificateServlet", "modifyKeyMembership()");

		GroupService groupService = GroupService.getInstance();
		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();

		// Invalid or missing form_data throws here, and doPost turns the exception into the
		// CTGKM0231E error.
		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));

		String keyUuid = getPropertyFromJSONObject(formData, KEY_ID);
		String newGroupName = getPropertyFromJSONObject(formData, "key_groups");

		KLMKeyGroup newKeyGroup = new KLMKeyGroup();
		newKeyGroup.setGroupName(newGroupName);
		KLMGroup newGroup = groupService.getGroup(newKeyGroup);

		KLMKey keyTemplate = new KLMKey();
		Vector<String> newGroupUuid = new Vector<String>();
		newGroupUuid.add(newGroup.getUuid());
		keyTemplate.setKeyGroupIDs(newGroupUuid);

		keyCertManagement.updateKey(keyUuid, keyTemplate);

		debug.exit("console", CLASS_NAME, "modifyKeyMembership()");
		return true;
	}

	/**
	 * Queries active and limited-active secret keys separately, each limited to at most 1000.
	 * Builds one items array with the active keys first, then the limited-active ones. Each entry
	 * has the alias, the comma-joined group names and the key UUID.
	 */
	private String getAliasKeys(String filter, String deviceType) throws JMRuntimeException, KLMException, IOException {
		boolean isZOSCompatible = false;
		String keyType;

		ConfigService configService = ConfigService.getInstance();
		Object zosCompatibleObj = configService.getConfigEntry(ZOS_COMPATIBILITY);

		// The flag is set only when the entry's text equals "true", ignoring case. A null or blank
		// entry leaves it false.
		if (zosCompatibleObj != null && zosCompatibleObj.toString().trim().length() > 0) {
			String compatible = zosCompatibleObj.toString();
			debug.trace("console", CLASS_NAME, "getKeys()", "zosCompatibility is " + compatible);
			if (compatible.equalsIgnoreCase("true")) {
				isZOSCompatible = true;
			}
		}

		KeyCertManagement kcm = KeyCertManagement.getInstance();

		if (!isZOSCompatible) {
			keyType = "AESKey";
		} else {
			keyType = "DESedeKey";
		}

		String numOfKeys;
		String keyStoreName = (String) configService.getConfigEntry(KEYSTORE_NAME);
		String passFilter;

		// An empty filter is sent to the store as null, not as an empty string.
		if (filter == null || filter.equalsIgnoreCase("") || filter.length() < 1) {
			passFilter = null;
		} else {
			passFilter = filter;
		}

		int activeCount = 0;
		activeCount = kcm.getKeyCountInStore(keyStoreName, "secretkey", KeyState.ACTIVE, passFilter, deviceType);

		int preactiveCount = 0;
		preactiveCount = kcm.getKeyCountInStore(keyStoreName, "secretkey", KeyState.LIMITED_ACTIVE, passFilter, deviceType);

		// The count becomes the list limit. For example, 250 active keys give "250" and 4000 give
		// "1000", so the reply holds at most 2000 keys in total.
		if (activeCount < 1000) {
			numOfKeys = (new Integer(activeCount)).toString();
		} else {
			numOfKeys = "1000";
		}

		List activeCol = kcm.getKeysInStore(keyStoreName, "secretkey", KeyState.ACTIVE, passFilter, numOfKeys, deviceType);

		if (preactiveCount < 1000) {
			numOfKeys = (new Integer(preactiveCount)).toString();
		} else {
			numOfKeys = "1000";
		}

		List limitedCol = kcm.getKeysInStore(keyStoreName, "secretkey", KeyState.LIMITED_ACTIVE, passFilter, numOfKeys, deviceType);

		JSONArray keyEntries = new JSONArray();

		Iterator activeitr = activeCol.iterator();
		while (activeitr.hasNext()) {
			KLMKey key = (KLMKey) activeitr.next();
			OrderedJSONObject keyEntry = new OrderedJSONObject();

			String keyAlias = key.getAlias();

			// A null alias is written as "", so every entry has a keyAlias field.
			if (keyAlias != null) {
				keyEntry.put("keyAlias", keyAlias);
			} else {
				keyEntry.put("keyAlias", "");
			}
			
			Collection groupNames = getKeyGroupNames(key.getKeyGroupIDs());
			// Strips the brackets from the Vector text: [g1, g2] becomes "g1, g2", and a key with
			// no groups gives "".
			String groupNameStr = groupNames.toString();
			keyEntry.put("keyMembership", groupNameStr.substring(1, groupNameStr.length() - 1));

			keyEntry.put("keyUid", key.getUUID());
			keyEntries.add(keyEntry);
		}

		// Limited-active entries are appended to the same array after all active ones, with no
		// field marking their state.
		Iterator inactiveitr = limitedCol.iterator();
		while (inactiveitr.hasNext()) {
			KLMKey key = (KLMKey) inactiveitr.next();
			OrderedJSONObject keyEntry = new OrderedJSONObject();

			String keyAlias = key.getAlias();

			if (keyAlias != null) {
				keyEntry.put("keyAlias", keyAlias);
			} else {
				keyEntry.put("keyAlias", "");
			}

			Collection groupNames = getKeyGroupNames(key.getKeyGroupIDs());
			String groupNameStr = groupNames.toString();
			keyEntry.put("keyMembership", groupNameStr.substring(1, groupNameStr.length() - 1));

			keyEntry.put("keyUid", key.getUUID());
			keyEntries.add(keyEntry);
		}

		JSONObject result = new JSONObject();
		result.put(ITEMS, keyEntries);
		return result.toString();
	}

	@SuppressWarnings("unchecked")
	private boolean deleteKeys(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException {
		debug.entry("console", CLASS_NAME, "deleteKeys()");

		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
		JSONArray tableRows = (JSONArray) formData.get(ROWS);

		KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
		
		Iterator tableRowsIte = tableRows.iterator();
		while(tableRowsIte.hasNext()){
			JSONObject rowData = (JSONObject)tableRowsIte.next();
			String keyId = getPropertyFromJSONObject(rowData, KEY_UID);

			debug.trace("console", CLASS_NAME, "deleteKeys", "key id: " + keyId);

			KLMKey key = keyCertManagement.searchKey(keyId);

			keyCertManagement.destroyKey(key);
		}

		debug.exit("console", CLASS_NAME, "deleteKeys()");
		return true;
	}

	/*
	 * Modify key
	 */
	private boolean modifyKey(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException {
		debug.entry("console", CLASS_NAME, "modifyKey()");

		JSONObject formData = JSONObject.parse(request.getParameter("form_data"));
		String keyUuid = getPropertyFromJSONObject(formData, UUID);
		String deviceType = getPropertyFromJSONObject(formData, "deviceType");
		
		DeviceService deviceService = DeviceService.getInstance();
		KLMDeviceType devType = deviceService.lookupDeviceType(deviceType);

		// Instance ids are compared with enum ordinals, so this relies on those ids matching the
		// declaration order of DefaultDeviceType.
		if( (devType.getInstanceId() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) &&
			(devType.getInstanceId() != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal())) {
			KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
	
			KLMKey keyTemplate = new KLMKey();
			keyTemplate.setDeviceType(devType.getInstanceId());
			
			keyCertManagement.updateKey(keyUuid, keyTemplate);
		}
		debug.exit("console", CLASS_NAME, "modifyKey()");
		return true;
	}
	
	/**
	 * Builds the reply text from the message looked up by messageId in the request's locale, then
	 * "<br/>", then the exception's own message. KLMException supplies a localized message, while
	 * other exceptions use getMessage, which may be null and then prints as "null".
	 */
	private void handleException(Exception e, String methodName, String messageType, String messageId, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Locale locale = request.getLocale();
		debug.trace("console", CLASS_NAME, methodName, e);

		PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
		String message = pr.getString(messageId);
		String localizedMessage = "";

		if (e instanceof KLMException) {
			localizedMessage = ((KLMException) e).getMessage(locale);
		} else {
			localizedMessage = e.getMessage();
		}

		writeException(messageId, messageType, message + "<br/>" + localizedMessage, request, response);
	}

	private void writeException(String messageId, String messageType, String message, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// These headers repeat the ones the handlers set, so error replies are not cached either.
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);
		ServletOutputStream out = response.getOutputStream();

		JSONResult result = new JSONResult(1, "", messageId, message);

		out.print("/*" + result.toString() + "*/");
		out.flush();
		out.close();
	}

}
