/*
 * Holds one link between a KLMDevice and a KLMMachineIdentifier, with its own UUID, a pending
 * flag, the date it went pending and a version. The object references are stored as given and are
 * never copied.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.Date;

/**
 * The link of a device to a machine (KMT_MACHINE_DEVICE), pending until accepted.
 */
public class KLMMachineDevice implements Serializable {

	private static final long serialVersionUID = 947371038673058172L;

	private String machineDeviceUuid;
	private KLMDevice device;
	private KLMMachineIdentifier machineID;
	/**
	 * Defaults to false; pendingDate is set separately and is not cleared when pending turns
	 * false.
	 */
	private boolean pending = false;
	private Date pendingDate;
	/**
	 * -1 until setVersion runs.
	 */
	private int version = -1;

	public String getMachineDeviceUuid() {
		return machineDeviceUuid;
	}

	public void setMachineDeviceUuid(String machineDeviceUuid) {
		this.machineDeviceUuid = machineDeviceUuid;
	}

	public KLMDevice getDevice() {
		return device;
	}

	public void setDevice(KLMDevice device) {
		this.device = device;
	}

	public KLMMachineIdentifier getMachineID() {
		return machineID;
	}

	public void setMachineID(KLMMachineIdentifier machineID) {
		this.machineID = machineID;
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
		// Embeds the toString output of the nested device and machine objects, so the output grows
		// with theirs.
		return "KLMMachineDevice [" + "machineDeviceUuid=" + machineDeviceUuid + ", "
				+ "device=" + device + ", "
				+ "machineID=" + machineID + ", "
				+ "pending=" + pending + ", "
				+ "pendingDate=" + pendingDate + ", "
				+ "version=" + version + "]";
	}
}
