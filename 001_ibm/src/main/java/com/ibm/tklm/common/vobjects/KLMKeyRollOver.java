/*
 * Holds one roll-over record: its own UUID, a type string, the target's UUID and name, the device
 * type as both an id and a name, the device family id, and the effective date. Every field is set
 * independently through its setter, with no checks between related fields. For example, deviceType
 * and deviceTypeName are never made to agree, and neither are targetUuid and targetName.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.Date;

/**
 * A scheduled key (or certificate) roll-over: which default to replace (target) for which device
 * type, and when.
 */
public class KLMKeyRollOver implements Serializable {

	private static final long serialVersionUID = 931509339389874345L;

	private String uuid;
	/**
	 * A free-form string; no value is checked or limited here.
	 */
	private String type;
	private String targetUuid;
	private String targetName;
	/**
	 * -1 until setDeviceType runs; the id and deviceTypeName are stored separately, so a caller
	 * must set both to keep them consistent.
	 */
	private int deviceType = -1;
	private String deviceTypeName;
	/**
	 * -1 until set, like deviceType.
	 */
	private int deviceFamilyId = -1;
	/**
	 * Null until set; the Date reference passed in is stored without a copy.
	 */
	private Date effectiveDate;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTargetUuid() {
		return targetUuid;
	}

	public void setTargetUuid(String targetUuid) {
		this.targetUuid = targetUuid;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceTypeName() {
		return deviceTypeName;
	}

	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

	public int getDeviceFamilyId() {
		return deviceFamilyId;
	}

	public void setDeviceFamilyId(int deviceFamilyId) {
		this.deviceFamilyId = deviceFamilyId;
	}

	public Date getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public String toString() {
		// Prints every field, including the -1 and null defaults for anything never set.
		return "KLMKeyRollOver [" + "uuid=" + uuid + ", "
				+ "type=" + type + ", "
				+ "targetUuid=" + targetUuid + ", "
				+ "targetName=" + targetName + ", "
				+ "deviceType=" + deviceType + ", "
				+ "deviceTypeName=" + deviceTypeName + ", "
				+ "deviceFamilyId=" + deviceFamilyId + ", "
				+ "effectiveDate=" + effectiveDate + "]";
	}
}
