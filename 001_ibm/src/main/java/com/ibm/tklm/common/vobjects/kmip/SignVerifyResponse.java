/*
 * Carries the result of a signature check back to the caller: identifier, data, validity indicator
 * and correlation value, fixed at construction with no setters; the byte arrays are stored and
 * returned as passed, not copied.
 */
package com.ibm.tklm.common.vobjects.kmip;

/**
 * The result of a SignVerify operation as the service returns it to the KMIP adapter.
 */
public class SignVerifyResponse {

	private String uniqueIdentifier;
	private byte[] data;
	private int validityIndicator;
	private byte[] correlationValue;

	public SignVerifyResponse(String uniqueIdentifier, byte[] data, int validityIndicator, byte[] correlationValue) {
		this.uniqueIdentifier = uniqueIdentifier;
		this.data = data;
		this.validityIndicator = validityIndicator;
		this.correlationValue = correlationValue;
	}

	public String getUniqueIdentifier() {
		return this.uniqueIdentifier;
	}

	public byte[] getData() {
		return this.data;
	}

	public int getValidityIndicator() {
		return this.validityIndicator;
	}

	public byte[] getCorrelationValue() {
		return this.correlationValue;
	}
}
