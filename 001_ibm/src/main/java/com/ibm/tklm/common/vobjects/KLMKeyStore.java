/*
 * Holds one key store's metadata: UUID, location, password, type, name, owning user id and
 * version. It can be built empty and filled by setters, or built with six values at once. The
 * version field has no constructor parameter and must be set through setVersion. The password is
 * kept as the char array passed in, and the text form leaves it out.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * A key store's metadata (KMT_KEYSTR): name, type, location, password and owner.
 */
public class KLMKeyStore implements Serializable {

	private static final long serialVersionUID = 377533400700536672L;

	private String keyStoreUuid;
	private String keyStoreLocation;
	/**
	 * The caller's array is stored by reference, so later changes to that array, such as clearing
	 * it, show through getKeyStorePwd.
	 */
	private char[] keyStorePwd;
	private String keyStoreType;
	private String keyStoreName;
	private String userId;
	/**
	 * -1 until setVersion runs; neither constructor assigns it.
	 */
	private int version = -1;

	public KLMKeyStore() {
	}

	/**
	 * Sets every field except version, which keeps its -1 default.
	 */
	public KLMKeyStore(String keyStoreUuid, String keyStoreLocation, char[] keyStorePwd, String keyStoreType, String keyStoreName,
			String userId) {
		this.keyStoreUuid = keyStoreUuid;
		this.keyStoreLocation = keyStoreLocation;
		// The array itself is kept, not a copy.
		this.keyStorePwd = keyStorePwd;
		this.keyStoreType = keyStoreType;
		this.keyStoreName = keyStoreName;
		this.userId = userId;
	}

	public String getKeyStoreUuid() {
		return keyStoreUuid;
	}

	public void setKeyStoreUuid(String keyStoreUuid) {
		this.keyStoreUuid = keyStoreUuid;
	}

	public String getKeyStoreLocation() {
		return keyStoreLocation;
	}

	public void setKeyStoreLocation(String keyStoreLocation) {
		this.keyStoreLocation = keyStoreLocation;
	}

	public char[] getKeyStorePwd() {
		return keyStorePwd;
	}

	public void setKeyStorePwd(char[] keyStorePwd) {
		this.keyStorePwd = keyStorePwd;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public String getKeyStoreName() {
		return keyStoreName;
	}

	public void setKeyStoreName(String keyStoreName) {
		this.keyStoreName = keyStoreName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Prints every field except keyStorePwd, so the password never appears in the text form.
	 */
	public String toString() {
		return "KLMKeyStore [" + "keyStoreUuid=" + keyStoreUuid + ", "
				+ "keyStoreLocation=" + keyStoreLocation + ", "
				+ "keyStoreType=" + keyStoreType + ", "
				+ "keyStoreName=" + keyStoreName + ", "
				+ "userId=" + userId + ", "
				+ "version=" + version + "]";
	}
}
