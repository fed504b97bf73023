/*
 * Holds one group row's shared fields, plus two enums that map the stored integer codes for group
 * type and member type to their names. Subclasses keep the members and set their own type in their
 * constructors. GROUP_TYPE.getGroupTypeVal and MEMBER_TYPE.getMemberTypeName turn a stored integer
 * back into a constant or a name. Every other member is a plain field with a getter and a setter;
 * nothing checks ranges or ties one field to another.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

/**
 * A group (KMT_GROUP): a key group or a device group, with its members kept by the subclasses.
 */
public class KLMGroup implements Serializable {

	private static final long serialVersionUID = 622702513872912244L;

	/**
	 * Group types; the value is stored in KMT_GROUP.GROUPTYPE.
	 */
	public enum GROUP_TYPE {
		/**
		 * The integers are the stored codes and differ from the ordinals: KEY is 1 here but
		 * ordinal 0, so use getGroupType rather than ordinal().
		 */
		KEY(1, "KEY"), DEVICE(2, "DEVICE");

		private final int groupType;
		private final String groupTypeName;

		GROUP_TYPE(int groupType, String groupTypeName) {
			this.groupType = groupType;
			this.groupTypeName = groupTypeName;
		}

		public int getGroupType() {
			return groupType;
		}

		public String getGroupTypeName() {
			return groupTypeName;
		}

		/**
		 * The group type with this value, or null.
		 */
		public static GROUP_TYPE getGroupTypeVal(int groupType) {
			// Linear scan over both constants, comparing the stored code rather than the ordinal;
			// for example, 2 returns DEVICE.
			for (GROUP_TYPE t : values()) {
				if (t.groupType == groupType) {
					return t;
				}
			}
			// Returned for any code other than 1 or 2, such as 0 or -1, so callers must check for
			// null before using the result.
			return null;
		}
	}

	/**
	 * Member types; the value is stored in KMT_GROUP_MEMBERS.MEMBERTYPE.
	 */
	public enum MEMBER_TYPE {
		/**
		 * Codes 1 to 4 are stored and are distinct from the ordinals 0 to 3.
		 */
		KEY(1, "KEY"), CERTIFICATE(2, "CERTIFICATE"), DEVICE(3, "DEVICE"), GROUP(4, "GROUP");

		private final int memberType;
		private final String memberTypeName;

		MEMBER_TYPE(int memberType, String memberTypeName) {
			this.memberType = memberType;
			this.memberTypeName = memberTypeName;
		}

		public int getMemberType() {
			return memberType;
		}

		public String getMemberTypeName() {
			return memberTypeName;
		}

		/**
		 * The name of the member type with this value, or the value as text.
		 */
		public static String getMemberTypeName(int memberType) {
			for (MEMBER_TYPE t : values()) {
				if (t.memberType == memberType) {
					return t.memberTypeName;
				}
			}
			// Unknown codes fall back to their decimal text rather than null; for example, 7 gives
			// "7" and -1 gives "-1".
			return String.valueOf(memberType);
		}
	}

	private String uuid;
	private String groupName;
	/**
	 * The int fields from here through activeStateDuration start at -1 and keep it until a setter
	 * runs; the class reads -1 as nothing more than this starting value.
	 */
	private int type = -1;
	private int deviceType = -1;
	private int version = -1;
	private Date activationDate;
	private Date initializationDate;
	private int activeStateDuration = -1;
	/**
	 * Stays null until set; the reference passed to the setter is kept as it is.
	 */
	private Collection<String> subGroups;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public Date getInitializationDate() {
		return initializationDate;
	}

	public void setInitializationDate(Date initializationDate) {
		this.initializationDate = initializationDate;
	}

	public int getActiveStateDuration() {
		return activeStateDuration;
	}

	public void setActiveStateDuration(int activeStateDuration) {
		this.activeStateDuration = activeStateDuration;
	}

	public Collection<String> getSubGroups() {
		return subGroups;
	}

	public void setSubGroups(Collection<String> subGroups) {
		this.subGroups = subGroups;
	}

	/**
	 * Prints only the fields declared here; subclasses override toString with their own member
	 * fields.
	 */
	public String toString() {
		return "KLMGroup [" + "uuid=" + uuid + ", "
				+ "groupName=" + groupName + ", "
				+ "type=" + type + ", "
				+ "deviceType=" + deviceType + ", "
				+ "version=" + version + ", "
				+ "activationDate=" + activationDate + ", "
				+ "initializationDate=" + initializationDate + ", "
				+ "activeStateDuration=" + activeStateDuration + ", "
				+ "subGroups=" + subGroups + "]";
	}
}
