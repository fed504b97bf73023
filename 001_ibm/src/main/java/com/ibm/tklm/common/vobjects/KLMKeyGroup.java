/*
 * Holds a key group's key and certificate IDs, two counters and the last active member's ID, on
 * top of the KLMGroup fields. Both constructors give the group type code 1. The counters are
 * stored exactly as set and are never derived from the ID lists.
 */
package com.ibm.tklm.common.vobjects;

import java.util.List;

/**
 * A key group: its keys and certificates, how many keys are unused, and the last one handed out.
 */
public class KLMKeyGroup extends KLMGroup {

	private List<String> keyIDs;
	private List<String> certIDs;
	/**
	 * keyCount and unusedKeyCount start at 0 and change only through their setters; nothing here
	 * compares them with each other or with keyIDs.size().
	 */
	private int keyCount;
	private int unusedKeyCount;
	private String lastActiveMember;

	public KLMKeyGroup() {
		setType(GROUP_TYPE.KEY.getGroupType());
	}

	public KLMKeyGroup(String uuid) {
		// Delegating first sets the key group type before the UUID is stored, so both constructors
		// end in the same type.
		this();
		setUuid(uuid);
	}

	public List<String> getKeyIDs() {
		return keyIDs;
	}

	public void setKeyIDs(List<String> keyIDs) {
		this.keyIDs = keyIDs;
	}

	public List<String> getCertIDs() {
		return certIDs;
	}

	public void setCertIDs(List<String> certIDs) {
		this.certIDs = certIDs;
	}

	public int getKeyCount() {
		return keyCount;
	}

	public void setKeyCount(int keyCount) {
		this.keyCount = keyCount;
	}

	public int getUnusedKeyCount() {
		return unusedKeyCount;
	}

	public void setUnusedKeyCount(int unusedKeyCount) {
		this.unusedKeyCount = unusedKeyCount;
	}

	public String getLastActiveMember() {
		return lastActiveMember;
	}

	public void setLastActiveMember(String lastActiveMember) {
		this.lastActiveMember = lastActiveMember;
	}

	/**
	 * Prints only this subclass's fields; uuid and groupName from KLMGroup do not appear.
	 */
	public String toString() {
		return "KLMKeyGroup [" + "keyIDs=" + keyIDs + ", "
				+ "certIDs=" + certIDs + ", "
				+ "keyCount=" + keyCount + ", "
				+ "unusedKeyCount=" + unusedKeyCount + ", "
				+ "lastActiveMember=" + lastActiveMember + "]";
	}
}
