/*
 * Holds a licence count for one device group: its integer id and name, the number of licences and
 * devices, and a creation time. The creation time is always stored as a java.sql.Timestamp,
 * whatever Date subtype is passed in.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

/**
 * A licence count for a device group (KMT_LICENSE).
 */
public class KLMLicenseInfo implements Serializable {

	private static final long serialVersionUID = 576432402372602102L;

	/**
	 * -1 until set; the two counts below start at 0.
	 */
	private int deviceGroupInt = -1;
	private String deviceGroupName;
	private int numberOfLicenses;
	private int numberOfDevices;
	private Timestamp creationTime = null;

	/**
	 * Null stays null, and a Timestamp is kept as the same object. Any other Date becomes a new
	 * Timestamp with the same millisecond value; for example, a Date of 1000 ms becomes
	 * Timestamp(1000).
	 */
	public void setCreationTime(Date creationTime) {
		this.creationTime = (creationTime == null || creationTime instanceof Timestamp) ? (Timestamp) creationTime
				: new Timestamp(creationTime.getTime());
	}

	public int getDeviceGroupInt() {
		return deviceGroupInt;
	}

	public void setDeviceGroupInt(int deviceGroupInt) {
		this.deviceGroupInt = deviceGroupInt;
	}

	public String getDeviceGroupName() {
		return deviceGroupName;
	}

	public void setDeviceGroupName(String deviceGroupName) {
		this.deviceGroupName = deviceGroupName;
	}

	public int getNumberOfLicenses() {
		return numberOfLicenses;
	}

	public void setNumberOfLicenses(int numberOfLicenses) {
		this.numberOfLicenses = numberOfLicenses;
	}

	public int getNumberOfDevices() {
		return numberOfDevices;
	}

	public void setNumberOfDevices(int numberOfDevices) {
		this.numberOfDevices = numberOfDevices;
	}

	/**
	 * Always returns a Timestamp or null, because the setter has already converted the value.
	 */
	public Timestamp getCreationTime() {
		return creationTime;
	}

	public String toString() {
		return "KLMLicenseInfo [" + "deviceGroupInt=" + deviceGroupInt + ", "
				+ "deviceGroupName=" + deviceGroupName + ", "
				+ "numberOfLicenses=" + numberOfLicenses + ", "
				+ "numberOfDevices=" + numberOfDevices + ", "
				+ "creationTime=" + creationTime + "]";
	}
}
