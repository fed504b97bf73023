/*
 * Holds one group-membership row as a serializable bean pairing a group id with a member id, an
 * int member type and a uuid, each exposed through a getter and setter.
 */
package com.ibm.tklm.server.db.vobjects;

import java.io.Serializable;

/**
 * Row of KMT_GROUP_MEMBERS: a member (key, certificate, device or group) of a group.
 */
public class TklmGroupMember implements Serializable {

	private static final long serialVersionUID = 784785028186120332L;

	private String groupId;
	private String memberId;
	/**
	 * Starts at -1 so a member whose type was never set differs from any real type code.
	 */
	private int memberType = -1;
	private String uuid;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public int getMemberType() {
		return memberType;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String toString() {
		return "TklmGroupMember [" + "groupId=" + groupId + ", "
				+ "memberId=" + memberId + ", "
				+ "memberType=" + memberType + ", "
				+ "uuid=" + uuid + "]";
	}
}
