/*
 * Serves the device-type pages of the web UI. A GET or POST request names a public method in its
 * actionRequest parameter; that method is found by reflection, invoked with the request, and the
 * JSON string it returns is written to the response. The action methods read plain request
 * parameters or a form_data JSON object and call the DeviceService singleton to list, look up,
 * create or delete device types and families. Results go back as JSON item lists or JSONResult
 * objects. The filtered listings also read the caller's permissions from AuthorizationService, so
 * a user sees only the types they may view or update unless they hold the security officer action.
 * Errors travel as KLMException up to ServletUtil.handleException.
 */
package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.mbeanclient.AuthorizationService;
import com.ibm.tklm.mbeanclient.DeviceService;
import com.ibm.tklm.ui.util.JSONListComparator;
import com.ibm.tklm.ui.util.JSONResult;
import com.ibm.tklm.ui.util.ServletUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that lists, creates and deletes device types and device families.
 * Requests are dispatched by the "actionRequest" parameter.
 */
public class DeviceTypeServlet extends HttpServlet implements Servlet {

	private static final long serialVersionUID = -3165803979174330170L;

	private final static String CLASS_NAME = DeviceTypeServlet.class.getName();
	// Trace variable
	private static final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Maps a base family name to the display label that getDeviceFamilyList shows; a family whose
	 * name is not a key here gets a null label from HashMap.get.
	 */
	private static HashMap<String, String> genericDeviceFamilyNames = new HashMap<String, String>();
	static {
		genericDeviceFamilyNames.put("LTO",
				"Many symmetric keys to many devices (LTO)");
		genericDeviceFamilyNames.put("3592",
				"Many asymmetric keys to many devices (3592)");
		genericDeviceFamilyNames.put("DS5000",
				"Symmetric Keys directly tied to a single device (DS5000)");
		genericDeviceFamilyNames.put("GPFS",
				"Many devices to many keys with access via certificate (GPFS)");
	}

	/**
	 * DEVICE_TYPE and DEVICE_FAMILY are the column keys of each row that getDeviceTypeTable
	 * builds.
	 */
	public final static String DEVICE_TYPE = "device_type";
	public final static String DEVICE_TYPE_ID = "device_type_id";
	public final static String DEVICE_FAMILY = "device_family";
	/**
	 * Extended-property key under which createDeviceType stores the machine-affinity flag taken
	 * from the form.
	 */
	public final static String ATTR_ENABLE_MACHINE_AFFINITY = "device.enableMachineAffinity";

	/**
	 * Default constructor.
	 */
	public DeviceTypeServlet() {
		super();
	}

	/**
	 * doGet method.
	 */
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		request.getLocale();
		// The request encoding must be set before any parameter is read, or the servlet container
		// ignores it, so this comes ahead of the actionRequest lookup.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		// Makes sure an HTTP session exists for this request, creating one if needed.
		request.getSession();

		// no-store together with an Expires date of 0 (the epoch) keeps browsers and proxies from
		// caching these JSON responses.
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		ServletOutputStream out = response.getOutputStream();

		// use reflection to dispatch the request and call
		// the target public method
		String actionRequest = request.getParameter("actionRequest");

		// Every dispatchable action takes exactly one HttpServletRequest, so only methods with
		// that signature can be reached through actionRequest.
		Class partypes[] = new Class[1];
		partypes[0] = HttpServletRequest.class;

		try {
			// getMethod finds only public methods, including inherited ones. An unknown name
			// raises NoSuchMethodException and a missing parameter raises NullPointerException;
			// both land in the generic catch below.
			Method actionMethod = DeviceTypeServlet.class.getMethod(
					actionRequest, partypes);

			Object arglist[] = new Object[1];
			arglist[0] = request;
			Object retobj = actionMethod.invoke(this, arglist);
			// The GET response is wrapped in comment delimiters around the JSON, while doPost
			// writes the same string bare, so clients must strip the wrapper only for GET.
			out.print("/*" + (String) retobj + "*/");
			out.flush();
			out.close();

		} catch (InvocationTargetException e) {

			// Unwrap the exception before trying to display the error text.

			Throwable target = e.getTargetException();
			// Reflection wraps whatever the action threw, so the real exception is taken from the
			// InvocationTargetException before its message is shown.
			if (target instanceof KLMException) {
				// When the KLMException was caused by a database error, a generic message replaces
				// the SQL text so database details do not reach the page.
				if (target.getCause() instanceof SQLException) {
					ServletUtil
							.handleException(
									CLASS_NAME,
									"doPost(request, response)",
									new KLMException(
											"Internal Error, Please contact IBM support."),
									request, response);
				} else {
					ServletUtil.handleException(CLASS_NAME,
							"doPost(request, response)", new KLMException(
									target.getLocalizedMessage()), request,
							response);
				}
			}
		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "doGet", e.toString());

			// The SQL case is checked on the exception itself and on its cause, because the error
			// may arrive either directly or wrapped one level.
			if (e.getCause() instanceof SQLException
					|| e instanceof SQLException) {
				ServletUtil
						.handleException(
								CLASS_NAME,
								"doPost",
								new KLMException(
										"Internal Error, Please contact IBM support."),
								request, response);
			}

			ServletUtil.handleException(CLASS_NAME, "doGet", new KLMException(
					e.getLocalizedMessage()), request, response);
		}

		return;
	}

	/**
	 * doPost method.
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		request.getLocale();

		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		ServletOutputStream out = response.getOutputStream();

		// use reflection to dispatch the request and call
		// the target public method
		String actionRequest = request.getParameter("actionRequest");

		Class partypes[] = new Class[1];
		partypes[0] = HttpServletRequest.class;

		try {
			Method actionMethod = DeviceTypeServlet.class.getMethod(
					actionRequest, partypes);

			Object arglist[] = new Object[1];
			arglist[0] = request;
			Object retobj = actionMethod.invoke(this, arglist);
			// Unlike doGet, the result is printed with no comment wrapper.
			out.print((String) retobj);
			out.flush();
			out.close();

		} catch (InvocationTargetException e) {
			// Unwrap the exception before trying to display the error text.

			Throwable target = e.getTargetException();
			if (target instanceof KLMException) {
				if (target.getCause() instanceof SQLException) {
					ServletUtil
							.handleException(
									CLASS_NAME,
									"doPost(request, response)",
									new KLMException(
											"Internal Error, Please contact IBM support."),
									request, response);
				} else {
					ServletUtil.handleException(CLASS_NAME,
							"doPost(request, response)", new KLMException(
									target.getLocalizedMessage()), request,
							response);
				}
			}
		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "doPost", e.toString());

			if (e.getCause() instanceof SQLException
					|| e instanceof SQLException) {
				ServletUtil
						.handleException(
								CLASS_NAME,
								"doPost",
								new KLMException(
										"Internal Error, Please contact IBM support."),
								request, response);
			}

			ServletUtil.handleException(CLASS_NAME, "doGet", new KLMException(
					e.getLocalizedMessage()), request, response);
		}

		return;

	}

	/**
	 * Returns true as soon as one permission names this device type and has bit 1 set in its
	 * action value. For example, action 5 (binary 101) grants view and action 6 (binary 110) does
	 * not. Permissions that have no device type are skipped, and a null collection means no
	 * access.
	 */
	private boolean hasViewPermission(Collection permissions, String deviceType) {
		if (permissions != null) {
			Iterator itr = permissions.iterator();
			while (itr.hasNext()) { // Iterate over permissions list.
				KLMPermission perm = (KLMPermission) itr.next();

				KLMDeviceType permDeviceType = perm.getDeviceType();
				if (permDeviceType != null) {
					if (deviceType.equals(permDeviceType.getName())) {
						int action = perm.getAction();
						boolean allowView = ((action & 1) == 1);
						if (allowView) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Compares the whole action value for equality rather than testing a bit, so a permission
	 * matches only when its action is exactly ACTION_SECURITY_OFFICER. Any single match grants
	 * access to every device type in the listing methods.
	 */
	private boolean hasSecurityOfficerPermission(Collection permissions) {
		if (permissions != null) {
			Iterator itr = permissions.iterator();
			while (itr.hasNext()) { // Iterate over permissions list.
				KLMPermission perm = (KLMPermission) itr.next();
				if (perm.getAction() == KLMPermission.ACTION_SECURITY_OFFICER) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Needs both the view bit and at least one of the bits 2, 4 or 8 on the same permission for
	 * the named type. Several permissions for the type are not combined; each one is tested on its
	 * own.
	 */
	private boolean hasUpdatePermission(Collection permissions,
			String deviceType) {
		if (permissions != null) {
			Iterator itr = permissions.iterator();
			while (itr.hasNext()) { // Iterate over permissions list.
				KLMPermission perm = (KLMPermission) itr.next();

				KLMDeviceType permDeviceType = perm.getDeviceType();
				if (permDeviceType != null) {
					if (deviceType.equals(permDeviceType.getName())) {
						int action = perm.getAction();
						boolean allowView = ((action & 1) == 1);
						// For example, action 3 (view plus 2) or 9 (view plus 8) returns true,
						// while 8 alone fails because the view bit is missing.
						boolean allowUpdate = ((action & 2) == 2)
								|| ((action & 4) == 4) || ((action & 8) == 8);
						if (allowView && allowUpdate) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Get the device types, excluding the given base families, that the
	 * current user may view, as a sorted JSON item list.
	 */
	public String getDeviceTypeList(Collection excludedFamilies)
			throws KLMException {
		DeviceService deviceService = DeviceService.getInstance();
		JSONArray items = new JSONArray();
		ArrayList<KLMDeviceType> deviceTypes = new ArrayList<KLMDeviceType>();
		// This method takes no request, so it cannot be dispatched through actionRequest;
		// getAdminDeviceTypeList and getRolloverDeviceTypeList call it with their exclusion lists.
		// The service list fetched with argument 2 is narrowed here by base family.
		List<KLMDeviceType> devTypeList = deviceService
				.getDeviceFamilyList(2);
		Iterator devTypeIter = devTypeList.iterator();
		while (devTypeIter.hasNext()) {
			KLMDeviceType devType = (KLMDeviceType) devTypeIter.next();
			// getBaseDeviceFamily is boxed to an Integer, and the excluded ordinals were boxed the
			// same way when added, so contains matches on equal numeric values.
			if (!excludedFamilies.contains(devType.getBaseDeviceFamily())) {
				deviceTypes.add(devType);
			}

		}

		AuthorizationService authService = AuthorizationService.getInstance();
		Collection permissions = authService.getPermissions();

		Iterator itr = deviceTypes.iterator();

		// Worked out once before the loop, because the answer does not depend on the device type.
		boolean hasSecurityOfficerPermission = hasSecurityOfficerPermission(permissions);

		while (itr.hasNext()) {
			KLMDeviceType type = (KLMDeviceType) itr.next();

			// A security officer sees every non-excluded type; anyone else sees only the types
			// passed by hasViewPermission.
			if (hasSecurityOfficerPermission
					|| hasViewPermission(permissions, type.getName())) {
				JSONObject deviceObj = new JSONObject();
				deviceObj.put("name", type.getName());
				deviceObj.put("label", type.getName());
				items.add(deviceObj);
			}
		}
		// The list is ordered by name, and the identifier field tells the client which item
		// property is the unique key.
		Collections.sort(items, new JSONListComparator("name"));
		JSONObject deviceTypesObj = new JSONObject();
		deviceTypesObj.put("identifier", "name");
		deviceTypesObj.put("items", items);
		return deviceTypesObj.toString();
	}

	/**
	 * Same flow as getDeviceTypeList, except that non-officers need hasUpdatePermission instead of
	 * view alone; it backs getStepDeviceTypeList.
	 */
	public String getUpdateDeviceTypeList(Collection excludedFamilies)
			throws KLMException {
		DeviceService deviceService = DeviceService.getInstance();
		JSONArray items = new JSONArray();
		ArrayList<KLMDeviceType> deviceTypes = new ArrayList<KLMDeviceType>();
		List<KLMDeviceType> devTypeList = deviceService
				.getDeviceFamilyList(2);
		Iterator devTypeIter = devTypeList.iterator();
		while (devTypeIter.hasNext()) {
			KLMDeviceType devType = (KLMDeviceType) devTypeIter.next();
			if (!excludedFamilies.contains(devType.getBaseDeviceFamily())) {
				deviceTypes.add(devType);
			}
		}

		AuthorizationService authService = AuthorizationService.getInstance();
		Collection permissions = authService.getPermissions();

		Iterator itr = deviceTypes.iterator();

		boolean hasSecurityOfficerPermission = hasSecurityOfficerPermission(permissions);

		while (itr.hasNext()) {
			KLMDeviceType type = (KLMDeviceType) itr.next();

			if (hasSecurityOfficerPermission
					|| hasUpdatePermission(permissions, type.getName())) {
				JSONObject deviceObj = new JSONObject();
				deviceObj.put("name", type.getName());
				deviceObj.put("label", type.getName());
				items.add(deviceObj);
			}
		}
		Collections.sort(items, new JSONListComparator("name"));
		JSONObject deviceTypesObj = new JSONObject();
		deviceTypesObj.put("identifier", "name");
		deviceTypesObj.put("items", items);
		return deviceTypesObj.toString();
	}

	public String getDeviceTypeListForFamily(HttpServletRequest request)
			throws KLMException {
		debug.entry("console", CLASS_NAME, "getDeviceTypeListForFamily");
		JSONObject deviceTypesObj = new JSONObject();
		String deviceFamilyId = request.getParameter("deviceFamilyId");
		// Boolean.valueOf returns false for a missing or non-"true" parameter, so both extra
		// entries are left out unless they are explicitly requested.
		boolean includeConflicted = Boolean.valueOf(
				request.getParameter("includeConflicted")).booleanValue();
		boolean includeUnknown = Boolean.valueOf(
				request.getParameter("includeUnknown")).booleanValue();

		debug.trace("console", CLASS_NAME, "getDeviceTypeListForFamily",
				"FamilyID: " + deviceFamilyId);
		try {
			DeviceService deviceService = DeviceService.getInstance();
			JSONArray items = new JSONArray();
			ArrayList deviceTypes = new ArrayList();
			KLMDeviceType searchType = new KLMDeviceType();
			// Only the base family is set on the search template, so the service returns every
			// device type of that family. No permission filtering is applied in this listing.
			searchType.setBaseDeviceFamily(Integer.parseInt(deviceFamilyId));

			deviceTypes.addAll(deviceService.searchDeviceTypeByTemplate(
					searchType));

			debug.trace("console", CLASS_NAME, "getDeviceTypeListForFamily",
					"returned " + deviceTypes.size() + " entries");

			Iterator itr = deviceTypes.iterator();

			while (itr.hasNext()) {
				KLMDeviceType type = (KLMDeviceType) itr.next();
				JSONObject deviceObj = new JSONObject();
				deviceObj.put("name", type.getName());
				deviceObj.put("label", type.getName());
				items.add(deviceObj);
			}

			// The CONFLICTED and UNKNOWN pseudo-entries are added before sorting, so they are
			// placed in name order among the real types rather than at the end.
			if (includeConflicted) {
				JSONObject conflictedObj = new JSONObject();
				conflictedObj.put("name", "CONFLICTED");
				conflictedObj.put("label", "CONFLICTED");
				items.add(conflictedObj);
			}

			if (includeUnknown) {
				JSONObject conflictedObj = new JSONObject();
				conflictedObj.put("name", "UNKNOWN");
				conflictedObj.put("label", "UNKNOWN");
				items.add(conflictedObj);
			}

			Collections.sort(items, new JSONListComparator("name"));

			deviceTypesObj.put("identifier", "name");
			deviceTypesObj.put("items", items);
		} catch (KLMException e) {
			throw e;
		} catch (Exception e) {
			// Failures other than KLMException are wrapped with message CTGKM1200E, using the
			// family name resolved from the requested id as its argument.
			throw new KLMException("CTGKM1200E",
					new String[] {
						KLMDeviceType.BaseDeviceFamily
								.getFamilyName(Integer.parseInt(deviceFamilyId)) },
					e);
		}

		debug.exit("console", CLASS_NAME, "getDeviceTypeListForFamily");
		return deviceTypesObj.toString();
	}

	public String getStepDeviceTypeList(HttpServletRequest request)
			throws KLMException {
		// Step listings leave out the internal, generic and many-devices-to-many-keys families and
		// require update rights on each type shown.
		ArrayList excludedFamilies = new ArrayList();
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal());
		return getUpdateDeviceTypeList(excludedFamilies);
	}

	public String getAdminDeviceTypeList(HttpServletRequest request)
			throws KLMException {
		// Admin listings leave out only the internal and generic families and require view rights.
		ArrayList excludedFamilies = new ArrayList();
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal());
		return getDeviceTypeList(excludedFamilies);
	}

	public String getRolloverDeviceTypeList(HttpServletRequest request)
			throws KLMException {

		// Rollover listings also leave out the DS5K and DS8K families, and otherwise apply the
		// same view check as the admin listing.
		ArrayList excludedFamilies = new ArrayList();
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.DS5K.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.DS8K.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal());

		return getDeviceTypeList(excludedFamilies);
	}

	public String getDeviceFamilyList(HttpServletRequest request)
			throws KLMException {

		DeviceService deviceService = DeviceService.getInstance();

		JSONArray deviceFamilies = new JSONArray();

		// The list fetched with argument 0 holds family entries whose instance id is compared with
		// BaseDeviceFamily ordinals below.
		List<KLMDeviceType> baseFamilies = deviceService
				.getDeviceFamilyList(0);
		Iterator familyIter = baseFamilies.iterator();

		while (familyIter.hasNext()) {
			KLMDeviceType family = (KLMDeviceType) familyIter.next();
			int familyId = family.getInstanceId();

			// Internal, generic and DS8K families are never offered as choices; every other family
			// is listed with its id as the value.
			if (familyId != KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal()
					&& familyId != KLMDeviceType.BaseDeviceFamily.GENERIC
							.ordinal()
					&& familyId != KLMDeviceType.BaseDeviceFamily.DS8K
							.ordinal()) {
				JSONObject familyObj = new JSONObject();
				familyObj.put("value", family.getInstanceId());
				// The label comes from genericDeviceFamilyNames, keyed by the family's name.
				familyObj.put("label",
						genericDeviceFamilyNames.get(family.getName()));
				deviceFamilies.add(familyObj);
			}
		}

		// Sorted by display label rather than by id, then sent inside a JSONResult with result
		// code 0.
		Collections.sort(deviceFamilies, new JSONListComparator("label"));
		JSONResult result = new JSONResult(0,
				deviceFamilies.toString(), "", "");
		return result.toString();
	}

	public String getDeviceFamilyForDeviceType(HttpServletRequest request)
			throws KLMException {
		String deviceType = "";
		try {
			deviceType = request.getParameter("deviceType");

			DeviceService deviceService = DeviceService.getInstance();
			// The device type is looked up by the name given in the deviceType parameter; the
			// response carries both the family name and its numeric id.
			KLMDeviceType deviceTypeObj = deviceService
					.lookupDeviceType(deviceType);

			JSONObject deviceFamily = new JSONObject();
			deviceFamily.put(
					"deviceFamily",
					KLMDeviceType.BaseDeviceFamily.getFamilyName(deviceTypeObj
							.getBaseDeviceFamily()));
			deviceFamily.put("deviceFamilyId",
					deviceTypeObj.getBaseDeviceFamily());

			JSONResult result = new JSONResult(0,
					deviceFamily.toString(), "", "");
			return result.toString();
		} catch (KLMException e) {
			throw e;
		} catch (Exception e) {
			// The device type name comes from the request, so it is HTML-escaped before it goes
			// into the error message text.
			throw new KLMException("CTGKM1201E",
					new String[] { ServletUtil.escapeHtmlCharacters(
							deviceType) }, e);
		}
	}

	/**
	 * Get the Device Group Name given the argument - device group id.
	 *
	 */
	public String getDeviceGroupName(HttpServletRequest request)
			throws KLMException {
		debug.entry("console", CLASS_NAME, "getDeviceGroupName");
		JSONObject data = new JSONObject();
		try {
			// The deviceId parameter must hold a numeric instance id, because it is parsed with
			// Integer.parseInt before the lookup.
			String deviceGroupId = request.getParameter("deviceId");
			DeviceService deviceService = DeviceService.getInstance();
			KLMDeviceType deviceTypeObj = deviceService
					.lookupDeviceType(Integer.parseInt(deviceGroupId));

			data.put("deviceGroupName", deviceTypeObj.getName());
		} catch (KLMException e) {
			throw e;
		}
		JSONResult result = new JSONResult(0,
				data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getDeviceGroupName",
				result.toString());
		debug.exit("console", CLASS_NAME, "getDeviceGroupName");
		return result.toString();
	}

	/**
	 * Get the Device Group Id given the argument - device type.
	 *
	 */
	public String getDeviceGroupId(HttpServletRequest request)
			throws KLMException {
		debug.entry("console", CLASS_NAME, "getDeviceGroupId");
		JSONObject data = new JSONObject();
		try {
			String deviceType = request.getParameter("deviceType");
			DeviceService deviceService = DeviceService.getInstance();
			KLMDeviceType deviceTypeObj = deviceService
					.lookupDeviceType(deviceType);
			// Returns the instance id of the type found by name, which is the same id that
			// getDeviceGroupName accepts.
			data.put("deviceGroupId", deviceTypeObj.getInstanceId());
		} catch (KLMException e) {
			throw e;
		}
		JSONResult result = new JSONResult(0,
				data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getDeviceGroupId",
				result.toString());
		debug.exit("console", CLASS_NAME, "getDeviceGroupId");
		return result.toString();
	}

	public String getDeviceTypeTable(HttpServletRequest request)
			throws KLMException {
		try {
			JSONArray deviceTypeItems = new JSONArray();
			DeviceService deviceService = DeviceService.getInstance();
			// Every entry in the list fetched with argument 1 becomes one table row that pairs the
			// type name with its base family name.
			List<KLMDeviceType> derivedFamilies = deviceService
					.getDeviceFamilyList(1);
			Iterator familyIter = derivedFamilies.iterator();
			while (familyIter.hasNext()) {
				KLMDeviceType family = (KLMDeviceType) familyIter.next();
				JSONObject deviceTypeObj = new JSONObject();
				deviceTypeObj.put(DEVICE_TYPE, family.getName());
				deviceTypeObj.put(DEVICE_FAMILY, KLMDeviceType.BaseDeviceFamily
						.getFamilyName(family.getBaseDeviceFamily()));
				deviceTypeItems.add(deviceTypeObj);
			}

			JSONObject table = new JSONObject();
			table.put("items", deviceTypeItems);

			return table.toString();
		} catch (KLMException e) {
			throw e;
		} catch (Exception e) {
			// Unexpected failures are reported as CTGKM1202E, with the original exception kept as
			// the cause.
			throw new KLMException("CTGKM1202E", e);
		}
	}

	public String createDeviceType(HttpServletRequest request)
			throws KLMException {
		String deviceTypeName = "";
		try {
			// All inputs arrive in one JSON object in the form_data parameter rather than as
			// separate request parameters.
			JSONObject formData = JSONObject.parse(request
					.getParameter("form_data"));
			String deviceTypeFamilyId = ServletUtil.getPropertyFromJSONObject(
					formData, "deviceTypeFamilyId");
			deviceTypeName = ServletUtil.getPropertyFromJSONObject(formData,
					"deviceTypeName");
			String enableMachineAffinity = ServletUtil
					.getPropertyFromJSONObject(formData,
							"enableMachineAffinity");

			DeviceService deviceService = DeviceService.getInstance();
			KLMDeviceType deviceType = new KLMDeviceType();

			// deviceTypeFamilyId must be an integer string; a parse failure reaches the generic
			// catch and is reported as CTGKM1203E with the escaped type name.
			deviceType.setBaseDeviceFamily(Integer.parseInt(deviceTypeFamilyId));
			deviceType.setName(deviceTypeName);
			// The role name is set to the device type name, so each new type gets a role with the
			// same name.
			deviceType.setRoleName(deviceTypeName);

			Properties prop = new Properties();
			// Properties is a Hashtable and rejects a null value, so the form is expected to carry
			// enableMachineAffinity.
			prop.put(ATTR_ENABLE_MACHINE_AFFINITY, enableMachineAffinity);
			deviceType.setExtendedProperties(prop);

			deviceService.createDeviceType(deviceType);

			JSONResult result = new JSONResult(0, "", "", "");
			return result.toString();
		} catch (KLMException e) {
			throw e;
		} catch (Exception e) {
			throw new KLMException("CTGKM1203E",
					new String[] { ServletUtil.escapeHtmlCharacters(
							deviceTypeName) }, e);
		}
	}

	public String deleteDeviceType(HttpServletRequest request)
			throws KLMException {

		String deviceType = "";
		try {
			JSONObject formData = JSONObject.parse(request
					.getParameter("form_data"));
			// Deletion is requested by name, and the name is resolved to the stored type's
			// instance id before the service call.
			deviceType = (String) formData.get("deviceType");

			DeviceService deviceService = DeviceService.getInstance();
			KLMDeviceType klmDeviceType = deviceService
					.lookupDeviceType(deviceType);
			// The service deletes by instance id, so the lookup above must succeed first; if it
			// fails, nothing is deleted.
			deviceService.deleteDeviceType(klmDeviceType.getInstanceId());

			JSONResult result = new JSONResult(0, "", "", "");
			return result.toString();
		} catch (KLMException e) {
			throw e;
		} catch (Exception e) {
			throw new KLMException("CTGKM1204E",
					new String[] { ServletUtil.escapeHtmlCharacters(
							deviceType) }, e);
		}
	}
}
