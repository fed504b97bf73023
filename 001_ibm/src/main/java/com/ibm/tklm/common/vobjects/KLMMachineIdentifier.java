/*
 * Holds one machine's row values: UUID, machine id string, text, description, family type code and
 * version.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * A machine (KMT_MACHINE): its id and text, and the device family it belongs to.
 */
public class KLMMachineIdentifier implements Serializable {

	private static final long serialVersionUID = 997444524080845693L;

	/**
	 * uuid and machineID are two separate strings; neither setter fills in the other.
	 */
	private String uuid;
	private String machineID;
	private String machineText;
	private String description;
	/**
	 * familyType and version stay -1 until set; nothing here checks that familyType falls within
	 * any range.
	 */
	private int familyType = -1;
	private int version = -1;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getMachineID() {
		return machineID;
	}

	public void setMachineID(String machineID) {
		this.machineID = machineID;
	}

	public String getMachineText() {
		return machineText;
	}

	public void setMachineText(String machineText) {
		this.machineText = machineText;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getFamilyType() {
		return familyType;
	}

	public void setFamilyType(int familyType) {
		this.familyType = familyType;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String toString() {
		// Prints all six fields, including the -1 and null defaults.
		return "KLMMachineIdentifier [" + "uuid=" + uuid + ", "
				+ "machineID=" + machineID + ", "
				+ "machineText=" + machineText + ", "
				+ "description=" + description + ", "
				+ "familyType=" + familyType + ", "
				+ "version=" + version + "]";
	}
}
