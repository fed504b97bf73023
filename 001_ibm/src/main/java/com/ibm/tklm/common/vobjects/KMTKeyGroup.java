/*
 * Holds one key group row as a plain bean and classifies it by its type code, where only
 * GROUP_TYPE_DEVICE marks a device group.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * Row of KMT_KEY_GROUPS: a key group of the export feature. Device key groups stand for a device
 * group; every other group is user defined.
 */
public class KMTKeyGroup implements Serializable {

	private static final long serialVersionUID = 599492309027532431L;

	public static final int GROUP_TYPE_DEVICE = 1;

	private String uuid;
	private String name;
	private String description;
	/**
	 * Starts at -1 and accepts any int; baseFamilyId also starts at -1.
	 */
	private int keyGroupType = -1;
	private String referenceIdentifier;
	private int baseFamilyId = -1;

	/**
	 * Tests for inequality rather than for a user-defined code, so any value other than 1 counts:
	 * an unset group (-1) or a type 2 returns true, and only type 1 returns false.
	 */
	public boolean isUserDefined() {
		return keyGroupType != GROUP_TYPE_DEVICE;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getKeyGroupType() {
		return keyGroupType;
	}

	public void setKeyGroupType(int keyGroupType) {
		this.keyGroupType = keyGroupType;
	}

	public String getReferenceIdentifier() {
		return referenceIdentifier;
	}

	public void setReferenceIdentifier(String referenceIdentifier) {
		this.referenceIdentifier = referenceIdentifier;
	}

	public int getBaseFamilyId() {
		return baseFamilyId;
	}

	public void setBaseFamilyId(int baseFamilyId) {
		this.baseFamilyId = baseFamilyId;
	}

	public String toString() {
		return "KMTKeyGroup [" + "uuid=" + uuid + ", "
				+ "name=" + name + ", "
				+ "description=" + description + ", "
				+ "keyGroupType=" + keyGroupType + ", "
				+ "referenceIdentifier=" + referenceIdentifier + ", "
				+ "baseFamilyId=" + baseFamilyId + "]";
	}
}
