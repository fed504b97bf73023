package com.ibm.tklm.common.vobjects.kmip;

/**
 * The result of a Hash operation as the service returns it to the KMIP adapter.
 */
public class Hashv12Response {

	private byte[] data;
	private byte[] correlationValue;

	/**
	 * For a result with no correlation value; getCorrelationValue then returns null.
	 */
	public Hashv12Response(byte[] data) {
		this(data, null);
	}

	public Hashv12Response(byte[] data, byte[] correlationValue) {
		this.data = data;
		this.correlationValue = correlationValue;
	}

	public byte[] getData() {
		return this.data;
	}

	public byte[] getCorrelationValue() {
		return this.correlationValue;
	}
}
