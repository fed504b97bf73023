package com.ibm.tklm.common.vobjects.kmip;

import com.ibm.tklm.common.kmip.keys.SecretDataSecretKey;

import java.security.Key;

/**
 * A KMIP Secret Data object (a password or a seed) kept in a key store.
 */
public class SecretData extends KMIPObject {

	private static final long serialVersionUID = 1L;

	/**
	 * KMIP secret data types; the ordinal is the protocol value.
	 */
	public enum Type {
		UNUSED, PASSWORD, SEED
	}

	private String alias;
	private String keyStoreId;
	private int type;
	private int version;
	private int previousState = -1;
	private Key keyMaterial;

	public SecretData() {
	}

	public String getAlias() {
		return this.alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getKeyStoreId() {
		return this.keyStoreId;
	}

	public void setKeyStoreId(String keyStoreId) {
		this.keyStoreId = keyStoreId;
	}

	/**
	 * The KMIP secret data type value.
	 */
	public int getType() {
		return this.type;
	}

	public void setType(Integer type) {
		// A null type becomes 0, which is Type.UNUSED.
		this.type = type == null ? 0 : type.intValue();
	}

	public String getTypeName() {
		// A value outside the enum prints as its number, e.g. a type of 5 gives "5".
		return (this.type >= 0 && this.type < Type.values().length) ? Type.values()[this.type].name() : String.valueOf(this.type);
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * The state before the last change, -1 when there is none.
	 */
	public int getPreviousState() {
		return this.previousState;
	}

	public void setPreviousState(int previousState) {
		this.previousState = previousState;
	}

	public Key getKeyMaterial() {
		return this.keyMaterial;
	}

	public void setKeyMaterial(Key keyMaterial) {
		this.keyMaterial = keyMaterial;
	}

	/**
	 * Sets the secret bytes (copied) and their type.
	 */
	public void setKeyPassword(byte[] secret, Type type) {
		// Neither secret nor type may be null. The same ordinal is stored here and in the key, so
		// the two agree.
		this.type = type.ordinal();
		this.keyMaterial = new SecretDataSecretKey(type.ordinal(), secret.clone());
	}

	/**
	 * A copy of the secret bytes, or null; the caller clears it after use.
	 */
	public byte[] getKeyPasswordAsBytes() {
		if (this.keyMaterial == null || this.keyMaterial.getEncoded() == null) {
			return null;
		}
		// Cloned so that clearing the result leaves the key's bytes intact, whether or not
		// getEncoded copies them.
		return this.keyMaterial.getEncoded().clone();
	}
}
