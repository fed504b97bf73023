package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.Properties;

/**
 * A device type (device group) as stored in KMT_DEVICE_TYPE: its id (the table's UUID column),
 * name, base device family id, role name, version and extended attributes.
 */
public class KLMDeviceType implements Serializable {

	private static final long serialVersionUID = 9017743368012751979L;

	/**
	 * These strings name both the default device types and their families, so changing one renames
	 * both.
	 */
	public static final String device_generic = "GENERIC";
	public static final String device_lto = "LTO";
	public static final String device_jag = "3592";
	public static final String device_ds8k = "DS8000";
	public static final String device_ds5k = "DS5000";
	public static final String device_many_devices_to_many_keys = "GPFS";

	/**
	 * -1 means unset for instanceId, derivedFrom and version.
	 */
	private int instanceId = -1;
	private int derivedFrom = -1;

	private String name = null;
	private String roleName = null;
	private int version = -1;
	private Properties extendedProperties = null;

	/**
	 * This returns derivedFrom, a BaseDeviceFamily ordinal.
	 */
	public int getBaseDeviceFamily() {
		return derivedFrom;
	}

	/**
	 * Returns the family name for the stored family id, or null when the id is not a family.
	 */
	public String getBaseDeviceFamilyName() {
		// For example, 12 gives "GPFS", 6 gives "filler6" and -1 gives null.
		return BaseDeviceFamily.getFamilyName(derivedFrom);
	}

	public void setBaseDeviceFamily(int id) {
		derivedFrom = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public int getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(int instanceId) {
		this.instanceId = instanceId;
	}

	public Properties getExtendedProperties() {
		return extendedProperties;
	}

	public void setExtendedProperties(Properties extendedProperties) {
		this.extendedProperties = extendedProperties;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Equal when name, role name, extended properties (null-safe), id, family and version match.
	 */
	public boolean equals(Object oTarget) {
		// Extended properties compare by their entries, so two separate Properties objects with
		// the same pairs are equal.
		if (!(oTarget instanceof KLMDeviceType)) {
			return false;
		}
		KLMDeviceType target = (KLMDeviceType) oTarget;
		return same(name, target.name) && same(roleName, target.roleName)
				&& same(extendedProperties, target.extendedProperties) && (instanceId == target.instanceId)
				&& (derivedFrom == target.derivedFrom) && (version == target.version);
	}

	private static boolean same(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * Only instanceId is hashed. Equal objects always share it, but changing the id while the
	 * object sits in a hash set or map key loses it there.
	 */
	public int hashCode() {
		return instanceId;
	}

	public String toString() {
		// instanceId is printed under the label "uuid".
		StringBuffer sb = new StringBuffer();
		sb.append("KLMDeviceType [");
		sb.append("\n  uuid = " + instanceId);
		sb.append("\n  name = " + name);
		sb.append("\n  derivedFrom = " + derivedFrom);
		sb.append("\n  roleName = " + roleName);
		sb.append("\n\t  extendedProperties:");
		if (extendedProperties != null) {
			for (Object key : extendedProperties.keySet()) {
				sb.append("\n\t\t  " + key + "(" + extendedProperties.get(key) + ")");
			}
		}
		sb.append("\n  version = " + version);
		sb.append("\n]");
		return sb.toString();
	}

	/**
	 * The default device types. Their ordinals are the device type ids (KMT_DEVICE_TYPE.UUID) of the
	 * rows every database is seeded with, so constants are only ever appended.
	 */
	public enum DefaultDeviceType {

		/**
		 * UNKNOWN, UNSET and CONFLICTED have no role. The SSL, IKEv2 and SYSLOG entries all share
		 * the role CONFIG.
		 */
		UNKNOWN("UNKNOWN", BaseDeviceFamily.INTERNAL, null),
		TS3592(device_jag, BaseDeviceFamily.TS3592, device_jag),
		LTO(device_lto, BaseDeviceFamily.LTO, device_lto),
		DS8K(device_ds8k, BaseDeviceFamily.DS8K, device_ds8k),
		DS5K(device_ds5k, BaseDeviceFamily.DS5K, device_ds5k),
		GENERIC(device_generic, BaseDeviceFamily.GENERIC, device_generic),
		UNSET("UNSET", BaseDeviceFamily.INTERNAL, null),
		SSL("SSLSERVER", BaseDeviceFamily.INTERNAL, "CONFIG"),
		SSLClient("SSLCLIENT", BaseDeviceFamily.INTERNAL, "CONFIG"),
		SPIKE("IKEV2SERVER", BaseDeviceFamily.INTERNAL, "CONFIG"),
		SPIKEClient("IKEV2CLIENT", BaseDeviceFamily.INTERNAL, "CONFIG"),
		CONFLICTED("CONFLICTED", BaseDeviceFamily.INTERNAL, null),
		/**
		 * This sits at ordinal 12, the same as its family, so here, as for TS3592 through GENERIC
		 * (1 to 5), the type id equals the family id.
		 */
		ManyDevicesToManyKeys(device_many_devices_to_many_keys, BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS, device_many_devices_to_many_keys),
		SYSLOG("SYSLOG", BaseDeviceFamily.INTERNAL, "CONFIG");

		private final String deviceTypeName;
		private final BaseDeviceFamily baseDeviceFamily;
		private final String roleName;

		DefaultDeviceType(String deviceTypeName, BaseDeviceFamily baseDeviceFamily, String roleName) {
			this.deviceTypeName = deviceTypeName;
			this.baseDeviceFamily = baseDeviceFamily;
			this.roleName = roleName;
		}

		public String getDeviceTypeName() {
			return deviceTypeName;
		}

		public BaseDeviceFamily getBaseDeviceFamily() {
			return baseDeviceFamily;
		}

		public String getRoleName() {
			return roleName;
		}
	}

	/**
	 * Base device families; the ordinal is the family id (KMT_DEVICE_TYPE.BASE_FAMILY_ID). The
	 * fillers keep MANY_DEVICES_TO_MANY_KEYS at 12.
	 */
	public enum BaseDeviceFamily {

		/**
		 * INTERNAL (0) is the family of every built-in type that is not a device family.
		 */
		INTERNAL("INTERNAL"),
		TS3592(device_jag),
		LTO(device_lto),
		DS8K(device_ds8k),
		DS5K(device_ds5k),
		GENERIC(device_generic),
		FILLER6("filler6"),
		FILLER7("filler7"),
		FILLER8("filler8"),
		FILLER9("filler9"),
		FILLER10("filler10"),
		FILLER11("filler11"),
		MANY_DEVICES_TO_MANY_KEYS(device_many_devices_to_many_keys);

		private final String familyName;

		BaseDeviceFamily(String familyName) {
			this.familyName = familyName;
		}

		public String getFamilyName() {
			return familyName;
		}

		/**
		 * Returns the name of the family with this id, or null for an id out of range.
		 */
		public static String getFamilyName(int familyId) {
			// values() builds a new array on each call.
			if (familyId >= 0 && familyId < BaseDeviceFamily.values().length) {
				return BaseDeviceFamily.values()[familyId].familyName;
			}
			return null;
		}
	}
}
