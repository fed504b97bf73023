package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The permissions of a user or an operation. The device type map (device type id to name) resolves
 * device type permissions given by id.
 */
public class KLMPermissions implements Serializable {

	private static final long serialVersionUID = -7719473340285366307L;

	/**
	 * Raw map; the casts below expect Integer ids as keys and String names as values.
	 */
	private final Map deviceTypeMap;
	private final Collection<KLMPermission> permissions = new ArrayList<KLMPermission>();

	public KLMPermissions(Map deviceTypeMap) {
		this.deviceTypeMap = deviceTypeMap;
	}

	/**
	 * Adds the permissions of the collection (a null collection adds nothing); each element must be
	 * a KLMPermission.
	 */
	public void add(Collection permissionCol) throws KLMException {
		if (permissionCol == null) {
			return;
		}
		for (Object o : permissionCol) {
			// An element that is not a KLMPermission throws ClassCastException, and the elements
			// before it stay added. Duplicates by equals are skipped, so the first occurrence's
			// order is kept.
			KLMPermission p = (KLMPermission) o;
			if (!permissions.contains(p)) {
				permissions.add(p);
			}
		}
	}

	public Collection<KLMPermission> getPermissions() {
		// This is the live collection, not a copy. Adding through it bypasses the duplicate check
		// in add.
		return permissions;
	}

	/**
	 * The permissions limited to a device type.
	 */
	public Collection<KLMPermission> getDeviceTypePermissions() {
		Collection<KLMPermission> result = new ArrayList<KLMPermission>();
		for (KLMPermission p : permissions) {
			if (p.getDeviceType() != null) {
				result.add(p);
			}
		}
		return result;
	}

	public boolean requireDeviceTypePermission() {
		return !getDeviceTypePermissions().isEmpty();
	}

	/**
	 * True when a stand-alone permission with this action is held; for a device type permission,
	 * when an equal one is held.
	 */
	public boolean hasPermission(KLMPermission permission) {
		for (KLMPermission p : permissions) {
			// A stand-alone request is granted only by a held stand-alone permission with the same
			// action. A device type request needs an equal held permission, and a stand-alone one
			// of the same action does not grant it.
			if (permission.getDeviceType() == null) {
				if (p.getDeviceType() == null && p.getAction() == permission.getAction()) {
					return true;
				}
			} else if (p.equals(permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The device type permission matching the template: by name when it has one (case ignored),
	 * otherwise by base family when that is set, otherwise by id. Null when none matches.
	 */
	public KLMPermission getPermission(KLMDeviceType template) {
		String name = template.getName();
		// The id is turned into a name only when the template has no name, no family (below 0) and
		// an id. An id missing from the map leaves the name null, and with no family nothing
		// matches, so the result is null.
		if (name == null && template.getBaseDeviceFamily() < 0 && template.getInstanceId() != -1
				&& deviceTypeMap != null) {
			name = (String) deviceTypeMap.get(Integer.valueOf(template.getInstanceId()));
		}
		for (KLMPermission p : permissions) {
			KLMDeviceType dt = p.getDeviceType();
			if (dt == null) {
				continue;
			}
			if (name != null) {
				String pName = dt.getName();
				// A held permission given only by id is resolved to its name the same way.
				if (pName == null && dt.getInstanceId() != -1 && deviceTypeMap != null) {
					pName = (String) deviceTypeMap.get(Integer.valueOf(dt.getInstanceId()));
				}
				// A held permission whose name cannot be found never matches, since
				// equalsIgnoreCase(null) is false.
				if (name.equalsIgnoreCase(pName)) {
					return p;
				}
			} else if (template.getBaseDeviceFamily() >= 0 && dt.getBaseDeviceFamily() == template.getBaseDeviceFamily()) {
				return p;
			}
		}
		return null;
	}

	public String toString() {
		return "KLMPermissions " + permissions;
	}
}
