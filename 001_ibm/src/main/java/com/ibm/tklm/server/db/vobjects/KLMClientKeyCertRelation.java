/*
 * Serializable holder that relates a client UUID to a key or certificate UUID. It also carries a
 * byte-array hash of that object and two free-form info strings, through plain getters and
 * setters.
 */
package com.ibm.tklm.server.db.vobjects;

import java.io.Serializable;

public class KLMClientKeyCertRelation implements Serializable {
	private static final long serialVersionUID = 5082056429375170054L;

	private String clientUUID;
	private String keyCertUUID;
	/**
	 * The setter stores the array it is given and the getter returns that same array, so a
	 * caller's later changes to it show here.
	 */
	private byte[] keyCertHash;
	private String additionalInfo1;
	private String additionalInfo2;

	public String getClientUUID() {
		return clientUUID;
	}
	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}
	public String getKeyCertUUID() {
		return keyCertUUID;
	}
	public void setKeyCertUUID(String keyCertUUID) {
		this.keyCertUUID = keyCertUUID;
	}
	public byte[] getKeyCertHash() {
		return keyCertHash;
	}
	public void setKeyCertHash(byte[] keyCertHash) {
		this.keyCertHash = keyCertHash;
	}
	public String getAdditionalInfo1() {
		return additionalInfo1;
	}
	public void setAdditionalInfo1(String additionalInfo1) {
		this.additionalInfo1 = additionalInfo1;
	}
	public String getAdditionalInfo2() {
		return additionalInfo2;
	}
	public void setAdditionalInfo2(String additionalInfo2) {
		this.additionalInfo2 = additionalInfo2;
	}                                          
	
}
