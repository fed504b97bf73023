/*
 * Holds one certificate-to-key-store link row as a serializable bean: certificate uuid, key store
 * id, alias in that store, and an int device type. Each field has a plain getter and setter, and
 * toString prints all four.
 */
package com.ibm.tklm.server.db.vobjects;

import java.io.Serializable;

/**
 * Row of KMT_CERTSTR_RN: a certificate (uuid) in a key store, under an alias, for a device type.
 */
public class TklmCertStoreRelation implements Serializable {

	private static final long serialVersionUID = 32099759887503102L;

	private String uuid;
	private String keyStoreId;
	private String alias;
	/**
	 * -1 marks the device type as unset for an object built by the default constructor.
	 */
	private int deviceType = -1;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getKeyStoreId() {
		return keyStoreId;
	}

	public void setKeyStoreId(String keyStoreId) {
		this.keyStoreId = keyStoreId;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String toString() {
		return "TklmCertStoreRelation [" + "uuid=" + uuid + ", "
				+ "keyStoreId=" + keyStoreId + ", "
				+ "alias=" + alias + ", "
				+ "deviceType=" + deviceType + "]";
	}
}
