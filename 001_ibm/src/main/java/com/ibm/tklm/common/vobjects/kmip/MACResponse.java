package com.ibm.tklm.common.vobjects.kmip;

/**
 * The result of a MAC operation as the service returns it to the KMIP adapter.
 */
public class MACResponse {

	private String uniqueIdentifier;
	/**
	 * The arrays are stored and returned as passed, not copied, so a change made through either
	 * side shows in both.
	 */
	private byte[] data;
	private byte[] correlationValue;

	public MACResponse(String uniqueIdentifier, byte[] data, byte[] correlationValue) {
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
