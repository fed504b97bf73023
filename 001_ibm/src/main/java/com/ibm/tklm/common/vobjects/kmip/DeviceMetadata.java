/*
 * Carries the identifying details of a device as a mutable, serializable bean: seven independent
 * string fields, each null until its setter is called, with no check that any is present or well
 * formed. toString lists all seven for logs.
 */
package com.ibm.tklm.common.vobjects.kmip;

import java.io.Serializable;

/**
 * The device information a KMIP client sends with its request (in a message extension or a
 * device credential): serial number, device group, world wide name, machine and media.
 */
public class DeviceMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private String deviceSerialNumber;
	private String deviceGroup;
	private String deviceText;
	private String machineID;
	private String machineText;
	private String mediaID;
	private String worldWideName;

	/**
	 * Starts with every field null; callers set only the fields they have.
	 */
	public DeviceMetadata() {
	}

	public String getDeviceSerialNumber() {
		return this.deviceSerialNumber;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public String getDeviceGroup() {
		return this.deviceGroup;
	}

	public void setDeviceGroup(String deviceGroup) {
		this.deviceGroup = deviceGroup;
	}

	public String getDeviceText() {
		return this.deviceText;
	}

	public void setDeviceText(String deviceText) {
		this.deviceText = deviceText;
	}

	public String getMachineID() {
		return this.machineID;
	}

	public void setMachineID(String machineID) {
		this.machineID = machineID;
	}

	public String getMachineText() {
		return this.machineText;
	}

	public void setMachineText(String machineText) {
		this.machineText = machineText;
	}

	public String getMediaID() {
		return this.mediaID;
	}

	public void setMediaID(String mediaID) {
		this.mediaID = mediaID;
	}

	public String getWorldWideName() {
		return this.worldWideName;
	}

	public void setWorldWideName(String worldWideName) {
		this.worldWideName = worldWideName;
	}

	/**
	 * Uses short labels that differ from the field names, such as serial for deviceSerialNumber
	 * and wwn for worldWideName, so searching logs by field name will miss them; null fields print
	 * as null.
	 */
	public String toString() {
		return "DeviceMetadata[serial=" + this.deviceSerialNumber + ", group=" + this.deviceGroup + ", text=" + this.deviceText
				+ ", machineID=" + this.machineID + ", machineText=" + this.machineText + ", mediaID=" + this.mediaID
				+ ", wwn=" + this.worldWideName + "]";
	}
}
