/*
 * Holds a key-generation policy's settings: an identifier, key type and size, key-usage bits, an
 * activation duration and an expiration date. Each has a plain getter and setter with no
 * validation.
 */
package com.ibm.tklm.server.api;

import java.util.BitSet;
import java.util.Date;

public class KLMKeyGenerationPolicyAttrs implements KLMPolicyAttrs {
	private String policyIdentifier;
	private String keyType;
	private int keySize;
	/**
	 * The setter keeps the caller's BitSet and the getter returns that same mutable object, so
	 * changing its bits elsewhere changes this policy.
	 */
	private BitSet keyUsage;
	private int activationDuration;
	/**
	 * The same sharing applies to this Date: the stored instance is the caller's, not a copy.
	 */
	private Date expirationDate;
	
	public int getKeySize() {
		return keySize;
	}
	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}
	public String getKeyType() {
		return keyType;
	}
	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}
	public BitSet getKeyUsage() {
		return keyUsage;
	}
	public void setKeyUsage(BitSet keyUsage) {
		this.keyUsage = keyUsage;
	}
	public int getActivationDuration() {
		return activationDuration;
	}
	public void setActivationDuration(int activationDuration) {
		this.activationDuration = activationDuration;
	}
	public Date getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	public String getPolicyIdentifier() {
		return policyIdentifier;
	}
	public void setPolicyIdentifier(String policyIdentifier) {
		this.policyIdentifier = policyIdentifier;
	}

}
