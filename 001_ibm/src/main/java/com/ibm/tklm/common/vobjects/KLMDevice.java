/*
 * Holds one device's record: uuid and serial number, current and previous device type,
 * descriptions, wwn and address, key aliases, certificate bytes, group ids, a pending flag with
 * its date, and a version. The static getDeviceType turns a numeric type id into a name by
 * indexing KLMDeviceType.DefaultDeviceType, and the four DeviceType_ constants are ordinals of
 * that enum, so the ids follow its declaration order. Int fields start at -1 to mean not set, and
 * no setter validates its input.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A device (KMT_DEVICE): serial number, device type, key aliases, pending state.
 */
public class KLMDevice implements Serializable {

	private static final long serialVersionUID = 168720423521944997L;

	/**
	 * An ordinal, so reordering or inserting DefaultDeviceType constants changes this id.
	 */
	public static final int DeviceType_JAG = KLMDeviceType.DefaultDeviceType.TS3592.ordinal();
	public static final int DeviceType_LTO = KLMDeviceType.DefaultDeviceType.LTO.ordinal();
	public static final int DeviceType_DISK = KLMDeviceType.DefaultDeviceType.DS8K.ordinal();
	public static final int DeviceType_DS5K = KLMDeviceType.DefaultDeviceType.DS5K.ordinal();

	private String deviceUuid;
	private String serialNumber;
	private int deviceType = -1;
	/**
	 * Kept apart from deviceType and -1 until set; nothing here ties the two together.
	 */
	private int origDeviceType = -1;
	private String description;
	private String deviceText;
	private String wwn;
	private String ipAddress;
	private String keyAlias1;
	private String keyAlias2;
	private String symAlias;
	/**
	 * The array is held and returned as is, so changes made through a caller's reference show
	 * through; toString leaves it out.
	 */
	private byte[] deviceCertificate;
	private List<String> groupIDs;
	/**
	 * False for a new device until setPending is called; pendingDate is set separately.
	 */
	private boolean pending = false;
	private Date pendingDate;
	/**
	 * -1 until set; nothing here increments it.
	 */
	private int version = -1;

	/**
	 * The name of a default device type id, or the id itself as text.
	 */
	public static String getDeviceType(int deviceType) {
		String name = null;
		// The range check keeps the array index from throwing for -1 or ids past the last default
		// type; those fall through to the number text.
		if (deviceType >= 0 && deviceType < KLMDeviceType.DefaultDeviceType.values().length) {
			name = KLMDeviceType.DefaultDeviceType.values()[deviceType].getDeviceTypeName();
		}
		// A null name from getDeviceTypeName also falls back. Example: 99, beyond the defaults,
		// gives "99", and -1 gives "-1".
		return (name != null) ? name : String.valueOf(deviceType);
	}

	public String getDeviceUuid() {
		return deviceUuid;
	}

	public void setDeviceUuid(String deviceUuid) {
		this.deviceUuid = deviceUuid;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getOrigDeviceType() {
		return origDeviceType;
	}

	public void setOrigDeviceType(int origDeviceType) {
		this.origDeviceType = origDeviceType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeviceText() {
		return deviceText;
	}

	public void setDeviceText(String deviceText) {
		this.deviceText = deviceText;
	}

	public String getWwn() {
		return wwn;
	}

	public void setWwn(String wwn) {
		this.wwn = wwn;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getKeyAlias1() {
		return keyAlias1;
	}

	public void setKeyAlias1(String keyAlias1) {
		this.keyAlias1 = keyAlias1;
	}

	public String getKeyAlias2() {
		return keyAlias2;
	}

	public void setKeyAlias2(String keyAlias2) {
		this.keyAlias2 = keyAlias2;
	}

	public String getSymAlias() {
		return symAlias;
	}

	public void setSymAlias(String symAlias) {
		this.symAlias = symAlias;
	}

	public byte[] getDeviceCertificate() {
		return deviceCertificate;
	}

	public void setDeviceCertificate(byte[] deviceCertificate) {
		this.deviceCertificate = deviceCertificate;
	}

	public List<String> getGroupIDs() {
		return groupIDs;
	}

	public void setGroupIDs(List<String> groupIDs) {
		this.groupIDs = groupIDs;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public Date getPendingDate() {
		return pendingDate;
	}

	public void setPendingDate(Date pendingDate) {
		this.pendingDate = pendingDate;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String toString() {
		// Prints every field except the certificate bytes; -1 in a type or version field marks a
		// value that was never set.
		return "KLMDevice [" + "deviceUuid=" + deviceUuid + ", "
				+ "serialNumber=" + serialNumber + ", "
				+ "deviceType=" + deviceType + ", "
				+ "origDeviceType=" + origDeviceType + ", "
				+ "description=" + description + ", "
				+ "deviceText=" + deviceText + ", "
				+ "wwn=" + wwn + ", "
				+ "ipAddress=" + ipAddress + ", "
				+ "keyAlias1=" + keyAlias1 + ", "
				+ "keyAlias2=" + keyAlias2 + ", "
				+ "symAlias=" + symAlias + ", "
				+ "groupIDs=" + groupIDs + ", "
				+ "pending=" + pending + ", "
				+ "pendingDate=" + pendingDate + ", "
				+ "version=" + version + "]";
	}
}
