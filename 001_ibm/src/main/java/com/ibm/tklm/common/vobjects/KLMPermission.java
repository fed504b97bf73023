package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One permission: an action bit set, optionally limited to a device type (by name, id or base
 * family). Bits 1..16 are the device group actions; 32 and above are stand-alone permissions.
 */
public class KLMPermission implements Serializable {

	private static final long serialVersionUID = 2254093712450907713L;

	/**
	 * Each action is 1 << i, where i is its index in ACTION_NAMES. For example, klmGet is index 3,
	 * giving 8. Index 11 (2048) has no name, and 4096 is "*". A new action needs its name at the
	 * matching index.
	 */
	public static final int ACTION_CREATE = 1;
	public static final int ACTION_MODIFY = 2;
	public static final int ACTION_DELETE = 4;
	public static final int ACTION_GET = 8;
	public static final int ACTION_VIEW = 16;
	public static final int ACTION_ADMIN_DEVICE_TYPE = 32;
	public static final int ACTION_CONFIGURE = 64;
	public static final int ACTION_BACKUP = 128;
	public static final int ACTION_RESTORE = 256;
	public static final int ACTION_AUDIT = 512;
	public static final int ACTION_SECURITY_OFFICER = 1024;
	public static final int ACTION_EVERYONE = 4096;

	/**
	 * The role (action) names, indexed by bit position.
	 */
	private static final String[] ACTION_NAMES = { "klmCreate", "klmModify", "klmDelete", "klmGet", "klmView",
			"klmAdminDeviceType", "klmConfigure", "klmBackup", "klmRestore", "klmAudit", "klmSecurityOfficer", null,
			"*" };

	/**
	 * Shared stand-alone permissions with no device type; their fields are final.
	 */
	public static final KLMPermission AdminDeviceType = new KLMPermission(ACTION_ADMIN_DEVICE_TYPE);
	public static final KLMPermission Configure = new KLMPermission(ACTION_CONFIGURE);
	public static final KLMPermission Backup = new KLMPermission(ACTION_BACKUP);
	public static final KLMPermission Restore = new KLMPermission(ACTION_RESTORE);
	public static final KLMPermission Audit = new KLMPermission(ACTION_AUDIT);
	public static final KLMPermission SecurityOfficer = new KLMPermission(ACTION_SECURITY_OFFICER);
	public static final KLMPermission EVERYONE = new KLMPermission(ACTION_EVERYONE);

	private final int action;
	private final KLMDeviceType deviceType;

	public KLMPermission(int action) {
		this.action = action;
		this.deviceType = null;
	}

	/**
	 * A permission on the device type with this name; a null name gives a stand-alone permission.
	 */
	public KLMPermission(int action, String deviceTypeName) {
		this.action = action;
		if (deviceTypeName == null) {
			this.deviceType = null;
		} else {
			// Only the name is set on the new device type. equals still compares its id and
			// family, whatever KLMDeviceType starts them at.
			this.deviceType = new KLMDeviceType();
			this.deviceType.setName(deviceTypeName);
		}
	}

	public KLMPermission(int action, KLMDeviceType deviceType) {
		this.action = action;
		this.deviceType = deviceType;
	}

	public int getAction() {
		return action;
	}

	public KLMDeviceType getDeviceType() {
		return deviceType;
	}

	public String getDeviceTypeName() {
		return (deviceType == null) ? null : deviceType.getName();
	}

	/**
	 * The action value of a role name (case ignored), or 0 when the name is no action.
	 */
	public static int getAction(String role) {
		if (role != null) {
			for (int i = 0; i < ACTION_NAMES.length; i++) {
				if (role.equalsIgnoreCase(ACTION_NAMES[i])) {
					// The null entry never matches because equalsIgnoreCase(null) is false. "*"
					// gives 4096.
					return 1 << i;
				}
			}
		}
		return 0;
	}

	/**
	 * The role name of a single action value, or null.
	 */
	public static String getActionString(int action) {
		for (int i = 0; i < ACTION_NAMES.length; i++) {
			// Only single-bit values match. A combined value such as 3, or 2048, gives null.
			if (action == (1 << i)) {
				return ACTION_NAMES[i];
			}
		}
		return null;
	}

	/**
	 * The role names of every action bit set in the value.
	 */
	public String[] getActionAsString(int action) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ACTION_NAMES.length; i++) {
			// Bit 11 is skipped, and bits above 12 are ignored. For example, 19 (1|2|16) gives
			// klmCreate, klmModify, klmView.
			if ((action & (1 << i)) != 0 && ACTION_NAMES[i] != null) {
				names.add(ACTION_NAMES[i]);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Same action on the same device type (by name, id and family).
	 */
	public boolean equals(Object o) {
		if (!(o instanceof KLMPermission)) {
			return false;
		}
		KLMPermission p = (KLMPermission) o;
		if (action != p.action) {
			return false;
		}
		// Two stand-alone permissions are equal; a stand-alone and a device type permission never
		// are.
		if (deviceType == null || p.deviceType == null) {
			return deviceType == p.deviceType;
		}
		String n1 = deviceType.getName();
		String n2 = p.deviceType.getName();
		// Names compare ignoring case, while id and family must match exactly.
		return (n1 == null ? n2 == null : n1.equalsIgnoreCase(n2))
				&& deviceType.getInstanceId() == p.deviceType.getInstanceId()
				&& deviceType.getBaseDeviceFamily() == p.deviceType.getBaseDeviceFamily();
	}

	public int hashCode() {
		// Action alone is hashed, so case-differing names land in the same bucket as equals
		// requires.
		return action;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("KLMPermission [action=");
		sb.append(action);
		if (deviceType != null) {
			sb.append(", deviceType=").append(deviceType.getName()).append(", id=").append(deviceType.getInstanceId())
					.append(", family=").append(deviceType.getBaseDeviceFamily());
		}
		sb.append("]");
		return sb.toString();
	}
}
