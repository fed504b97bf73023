/*
 * Holds the device IDs of one device group on top of the shared group fields kept by KLMGroup.
 */
package com.ibm.tklm.common.vobjects;

import java.util.Collection;

/**
 * A device group: its devices.
 */
public class KLMDeviceGroup extends KLMGroup {

	private Collection<String> deviceIDs;

	public KLMDeviceGroup() {
		// Runs on every construction, so a new device group already has type 2; setType can still
		// change it later.
		setType(GROUP_TYPE.DEVICE.getGroupType());
	}

	public Collection<String> getDeviceIDs() {
		return deviceIDs;
	}

	public void setDeviceIDs(Collection<String> deviceIDs) {
		this.deviceIDs = deviceIDs;
	}

	public String toString() {
		return "KLMDeviceGroup [" + "deviceIDs=" + deviceIDs + "]";
	}
}
