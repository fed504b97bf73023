package com.ibm.tklm.common.vobjects.kmip;

/**
 * The result of an Encrypt operation as the service returns it to the KMIP adapter.
 */
public class EncryptResponse {

	private String uniqueIdentifier;
	private byte[] data;
	private byte[] ivCounterNonce;
	private byte[] correlationValue;

	/**
	 * Keeps the given arrays without copying. ivCounterNonce and correlationValue may be passed as
	 * null.
	 */
	public EncryptResponse(String uniqueIdentifier, byte[] data, byte[] ivCounterNonce, byte[] correlationValue) {
		this.uniqueIdentifier = uniqueIdentifier;
		this.data = data;
		this.ivCounterNonce = ivCounterNonce;
		this.correlationValue = correlationValue;
	}

	public String getUniqueIdentifier() {
		return this.uniqueIdentifier;
	}

	public byte[] getData() {
		return this.data;
	}

	public byte[] getIvCounterNonce() {
		return this.ivCounterNonce;
	}

	public byte[] getCorrelationValue() {
		return this.correlationValue;
	}
}
