/*
 * Pairs a generated key group with the KeyOpStatus that records which of its key aliases were
 * created, duplicated or failed, so both travel together as one serializable result; toString
 * nests the toString of both parts.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * The outcome of generating a key group: the group and the status of its keys.
 */
public class KeyGroupGenStatus implements Serializable {

	private static final long serialVersionUID = 139449877656685513L;

	private KLMKeyGroup keyGroup;
	private KeyOpStatus keyStatus;

	/**
	 * Leaves both fields null until the setters fill them.
	 */
	public KeyGroupGenStatus() {
	}

	public KeyGroupGenStatus(KLMKeyGroup keyGroup, KeyOpStatus keyStatus) {
		this.keyGroup = keyGroup;
		this.keyStatus = keyStatus;
	}

	public KLMKeyGroup getKeyGroup() {
		return keyGroup;
	}

	public void setKeyGroup(KLMKeyGroup keyGroup) {
		this.keyGroup = keyGroup;
	}

	public KeyOpStatus getKeyStatus() {
		return keyStatus;
	}

	public void setKeyStatus(KeyOpStatus keyStatus) {
		this.keyStatus = keyStatus;
	}

	public String toString() {
		return "KeyGroupGenStatus [" + "keyGroup=" + keyGroup + ", "
				+ "keyStatus=" + keyStatus + "]";
	}
}
