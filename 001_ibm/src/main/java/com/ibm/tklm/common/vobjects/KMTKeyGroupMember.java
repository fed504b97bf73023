/*
 * Links one member id to one group id as a plain bean, with an int member type that starts at -1
 * until set.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * Row of KMT_KEY_GROUP_MEMBERS: a member of a KMT key group.
 */
public class KMTKeyGroupMember implements Serializable {

	private static final long serialVersionUID = 54899105229098675L;

	/**
	 * Both ids are plain strings, and nothing here checks that they name existing rows.
	 */
	private String groupId;
	private String memberId;
	private int memberType = -1;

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

	public String toString() {
		return "KMTKeyGroupMember [" + "groupId=" + groupId + ", "
				+ "memberId=" + memberId + ", "
				+ "memberType=" + memberType + "]";
	}
}
