/*
 * Builds JSON lists of the device types that the session's user may see or change, for three uses:
 * admin, step and rollover. Each public list method fixes a set of excluded base-family ordinals
 * and passes it to one of two builders. getDeviceTypeList keeps types the user can view;
 * getUpdateDeviceTypeList keeps types the user can both view and modify. Both builders get the
 * family list and the user's permissions through ServiceFactory, filter them, and return a
 * name-sorted object. getDeviceTypesAll collects the three results under fixed keys.
 */
package com.ibm.tklm.server.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.JSONListComparator;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DeviceTypesService {
	/**
	 * Obtained from APIUtil once, when the class loads, and shared by every instance; debug traces
	 * entry and exit in getDeviceTypesAll.
	 */
	protected static Audit audit = APIUtil.getAudit();
	protected static KMSDebug debug = APIUtil.getDebug();

	private static PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages.");
	private static final String CLASS_NAME = DeviceTypesService.class.getName();
	
	public DeviceTypesService() {
	
	}
	
	/**
	 * Calls the admin, step and rollover builders in that order and stores each result under its
	 * key in the OrderedJSONObject. Any exception from them, a KLMException included, is printed
	 * and wrapped in a new KLMException, and in that case no exit trace is written.
	 */
	public OrderedJSONObject getDeviceTypesAll(
			KLMUserSession userSession) throws KLMException {
		// gets device types list (Сonsists of Admin, Step, Rollover device types lists)
		String METHOD_NAME = "getDeviceTypesAll";

		debug.entry("server", CLASS_NAME, METHOD_NAME);

		// initialize holder variables for the individual lists
		OrderedJSONObject deviceGroupList = new OrderedJSONObject();
		
		JSONObject deviceGroupsAdmin = new JSONObject();
		JSONObject deviceGroupsStep = new JSONObject();
		JSONObject deviceGroupsRollover = new JSONObject();
      
		try {
			// Each call reads the family list and the permissions again, so the three lists come
			// from separate lookups.
			deviceGroupsAdmin = getAdminDeviceTypeList(userSession);
			deviceGroupsStep = getStepDeviceTypeList(userSession);
			deviceGroupsRollover = getRolloverDeviceTypeList(userSession);
			
			// populate the holders
			deviceGroupList.put("admin", deviceGroupsAdmin);
			deviceGroupList.put("step", deviceGroupsStep);
			deviceGroupList.put("rollover", deviceGroupsRollover);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new KLMException(e);
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);

		return deviceGroupList;
	}
	
	/**
	 * Drops the INTERNAL and GENERIC families and, unlike the admin list, keeps only types the
	 * user can both view and modify.
	 */
	public JSONObject getStepDeviceTypeList(KLMUserSession userSession) throws KLMException{
		// Holds the enum ordinals as Integers; a device type is dropped when its base family value
		// equals one of them.
		ArrayList excludedFamilies = new ArrayList();
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal());
		
		return getUpdateDeviceTypeList(excludedFamilies, userSession);
	}
	
	/**
	 * Uses the same exclusions as the step list, but only the view right is needed.
	 */
	public JSONObject getAdminDeviceTypeList(KLMUserSession userSession) throws KLMException{
		ArrayList excludedFamilies = new ArrayList();
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal());
	
		return getDeviceTypeList(excludedFamilies, userSession);
	}
	
	/**
	 * Adds DS5K and DS8K to the admin exclusions and, like the admin list, needs only the view
	 * right.
	 */
	public JSONObject getRolloverDeviceTypeList(KLMUserSession userSession) throws KLMException{
		ArrayList excludedFamilies = new ArrayList();
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.DS5K.ordinal());
		excludedFamilies.add(KLMDeviceType.BaseDeviceFamily.DS8K.ordinal());
	
		return getDeviceTypeList(excludedFamilies, userSession);
	}
	
	/**
	 * The result looks like {"identifier":"name","items":[{"name":"X","label":"X"}, ...]}, where
	 * label repeats the type name. An empty exclusion collection keeps every family, and a user
	 * with no matching rights gets an empty items array.
	 */
	public JSONObject getDeviceTypeList(Collection excludedFamilies, 
	KLMUserSession userSession) throws KLMException {
		// Device types the user may view, minus the excluded families

		DeviceService deviceService = ServiceFactory.getDeviceService();
		JSONArray items = new JSONArray();
		List deviceTypes = new ArrayList();

		// The service's list is only iterated here; kept types are copied into deviceTypes.
		List<KLMDeviceType> devTypeList = deviceService.getDeviceFamilyList(userSession, Integer.valueOf(2));
		Iterator devTypeIter = devTypeList.iterator();
		while (devTypeIter.hasNext()) {
			KLMDeviceType devType = (KLMDeviceType) devTypeIter.next();
			if (!excludedFamilies.contains(devType.getBaseDeviceFamily())) {
				deviceTypes.add(devType);
			}
		}
		
		AuthorizationService authService = ServiceFactory.getAuthorizationService();
		Collection permissions = authService.getPermissions(userSession);
		Iterator itr = deviceTypes.iterator();
		
		// Checked once, before the loop: if any permission carries the security officer action,
		// every remaining type is listed whatever its own rights.
		boolean hasSecurityOfficerPermission = hasSecurityOfficerPermission(permissions);
		
		while (itr.hasNext()) {
			KLMDeviceType type = (KLMDeviceType) itr.next();
			
			// The || short-circuits, so officers skip the per-type permission scan.
			if (  hasSecurityOfficerPermission
				   || hasViewPermission(permissions, type.getName()) ) {
				JSONObject deviceObj = new JSONObject();
				deviceObj.put("name", type.getName());
				deviceObj.put("label", type.getName());
				items.add(deviceObj);
			}
		}

		// Sorted after filtering with JSONListComparator on the "name" key, so the output order
		// does not follow the order the service returned.
		Collections.sort(items, new JSONListComparator("name"));
		JSONObject deviceTypesObj = new JSONObject();
		deviceTypesObj.put("identifier", "name");
		deviceTypesObj.put("items", items);

		return deviceTypesObj;
	}
	
	/**
	 * Follows the same steps and returns the same output shape as getDeviceTypeList; only the
	 * per-type test differs, using hasUpdatePermission instead of hasViewPermission.
	 */
	public JSONObject getUpdateDeviceTypeList(Collection excludedFamilies, 
	KLMUserSession userSession) throws KLMException {
		// Device types the user may view and modify, minus the excluded families

		DeviceService deviceService = ServiceFactory.getDeviceService();
		JSONArray items = new JSONArray();
		List deviceTypes = new ArrayList();

		List<KLMDeviceType> devTypeList = deviceService.getDeviceFamilyList(userSession, Integer.valueOf(2));
		Iterator devTypeIter = devTypeList.iterator();
		while (devTypeIter.hasNext()) {
			KLMDeviceType devType = (KLMDeviceType) devTypeIter.next();
			if (!excludedFamilies.contains(devType.getBaseDeviceFamily())) {
				deviceTypes.add(devType);
			}
		}
		
		AuthorizationService authService = ServiceFactory.getAuthorizationService();
		Collection permissions = authService.getPermissions(userSession);
		Iterator itr = deviceTypes.iterator();
		
		boolean hasSecurityOfficerPermission = hasSecurityOfficerPermission(permissions);
		
		while (itr.hasNext()) {
			KLMDeviceType type = (KLMDeviceType) itr.next();
			
			if (  hasSecurityOfficerPermission
				   || hasUpdatePermission(permissions, type.getName()) ) {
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

		return deviceTypesObj;
	}
	
	/**
	 * Scans the permissions for one whose device type has exactly this name and whose action has
	 * bit 1 set, and returns at the first match. Example: action 5 (binary 101) passes and action
	 * 4 (binary 100) fails. A null collection, or a permission with no device type, never matches.
	 */
	private boolean hasViewPermission(Collection permissions, String deviceType) {
		
		if ( permissions != null) {
			Iterator itr = permissions.iterator();
			
			while (itr.hasNext()) {
				KLMPermission perm = (KLMPermission) itr.next();
				
				KLMDeviceType permDeviceType = perm.getDeviceType();
				if (permDeviceType != null && deviceType.equals(permDeviceType.getName())) {
					int action = perm.getAction();
					// bit 1 grants view
					boolean allowView = ((action & 1) == 1);
					
					if (allowView) {
						return true;						
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Compares the whole action value with ==, not a bit mask, so a permission counts only when
	 * its action equals the constant exactly; a null collection gives false.
	 */
	private boolean hasSecurityOfficerPermission( Collection permissions ) {
		
		if ( permissions != null) {
			Iterator itr = permissions.iterator();

			while (itr.hasNext()) {
				KLMPermission perm = (KLMPermission) itr.next();
				
				// action code 1024 marks the security officer
				if( perm.getAction() == KLMPermission.ACTION_SECURITY_OFFICER )
					return true;
			}	
		}
		
		return false;
	}
	
	/**
	 * Both rights must sit in the same permission. Action 3 (1+2) or 9 (1+8) passes, and action 2
	 * alone fails. A view-only entry (action 1) plus a separate update-only entry (action 2) for
	 * the same type also fails, because each entry is tested on its own.
	 */
	private boolean hasUpdatePermission(Collection permissions, String deviceType) {
		
		if ( permissions != null) {
			Iterator itr = permissions.iterator();
			
			while (itr.hasNext()) {
				KLMPermission perm = (KLMPermission) itr.next();
				
				KLMDeviceType permDeviceType = perm.getDeviceType();
				if (permDeviceType != null && deviceType.equals(permDeviceType.getName())) {
					int action = perm.getAction();
					boolean allowView = ((action & 1) == 1);
					// any of bits 2, 4, 8 counts as a modifying action
					boolean allowUpdate = ((action & 2) == 2) ||
										   ((action & 4) == 4) ||
										   ((action & 8) == 8);
					
					if (allowView && allowUpdate) {
						return true;						
					}
				}
			}
		}
		
		return false;
	}
}
