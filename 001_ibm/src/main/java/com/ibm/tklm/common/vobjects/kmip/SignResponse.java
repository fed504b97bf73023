package com.ibm.tklm.common.vobjects.kmip;

/**
 * The result of a Sign operation as the service returns it to the KMIP adapter.
 */
public class SignResponse {

	private String uniqueIdentifier;
	private byte[] data;
	/**
	 * The arrays are stored and returned as passed, not copied, so a change made through either
	 * side shows in both.
	 */
	private byte[] correlationValue;

	public SignResponse(String uniqueIdentifier, byte[] data, byte[] correlationValue) {
		this.uniqueIdentifier = uniqueIdentifier;
		this.data = data;
		this.correlationValue = correlationValue;
	}

	public String getUniqueIdentifier() {
		return this.uniqueIdentifier;
	}

	public byte[] getData() {
		return this.data;
	}

	public byte[] getCorrelationValue() {
		return this.correlationValue;
	}
}
