package com.ibm.tklm.common.vobjects;

import java.security.Key;
import java.util.Collection;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;

/**
 * A key (symmetric, private or public) with its server metadata. The key material is the JCA key;
 * the password is the one protecting a private key in its key store.
 */
public class KLMKey extends KLMManagedCryptoObjectBase {

	private static final long serialVersionUID = -6410947046257823118L;

	private Key keyMaterial = null;
	/**
	 * The array is stored and returned as is, so clearing it through either reference clears it
	 * here too.
	 */
	private char[] password = null;
	/**
	 * The object type name, e.g. SYMMETRIC_KEY, PRIVATE_KEY or PUBLIC_KEY.
	 */
	private String type = null;
	private Collection<String> keyGroupIDs = null;

	public Key getKeyMaterial() {
		return keyMaterial;
	}

	public void setKeyMaterial(Key keyMaterial) {
		this.keyMaterial = keyMaterial;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public String getType() {
		return type;
	}

	/**
	 * Takes over a certificate's changes (as the certificate's keys do when it is updated), but a
	 * key keeps its own object type.
	 */
	public void merge(KMIPObject other) {
		// The type is saved first because merging a certificate replaces the object type. It is
		// restored only for certificates, so a merge from any other KMIP object keeps that
		// object's type.
		ObjectType objectType = getObjectType();
		super.merge(other);
		if (other instanceof KLMCertificate) {
			setObjectType(objectType);
		}
	}

	public void setType(String type) {
		this.type = type;
		// The data store writes the TYPE column from the KMIP object type.
		for (ObjectType.ObjectTypes objectType : ObjectType.ObjectTypes.values()) {
			if (objectType.name().equals(type)) {
				setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(objectType)));
			}
		}
	}

	public Collection<String> getKeyGroupIDs() {
		return keyGroupIDs;
	}

	public void setKeyGroupIDs(Collection<String> keyGroupIDs) {
		this.keyGroupIDs = keyGroupIDs;
	}

	/**
	 * The key material and the password are left out of the text.
	 */
	public String toString() {
		return "KLMKey [uuid=" + getUUID() + ", alias=" + getAlias() + ", type=" + type + ", keyStore="
				+ getKeyStoreName() + ", deviceType=" + getDeviceType() + ", version=" + getVersion() + "]";
	}
}
