/*
 * Holds one key-to-key-store link row as a serializable bean: key uuid, key store id, alias, an
 * int device type defaulting to -1, and the password of the key's entry. The getters and setters
 * are plain; only toString treats the password differently.
 */
package com.ibm.tklm.server.db.vobjects;

import java.io.Serializable;

/**
 * Row of KMT_KEYSTR_RN: a key (uuid) in a key store, under an alias, for a device type,
 * with the key's password in the store.
 */
public class TklmKeyStoreRelation implements Serializable {

	private static final long serialVersionUID = 776362273992101721L;

	private String uuid;
	private String keyStoreId;
	private String alias;
	private int deviceType = -1;
	private String password;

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Prints eight asterisks when a password is set and null when it is not, so a logged object
	 * shows whether a password exists without showing its value.
	 */
	public String toString() {
		return "TklmKeyStoreRelation [" + "uuid=" + uuid + ", "
				+ "keyStoreId=" + keyStoreId + ", "
				+ "alias=" + alias + ", "
				+ "deviceType=" + deviceType + ", "
				+ "password=" + (password == null ? null : "********") + "]";
	}
}
