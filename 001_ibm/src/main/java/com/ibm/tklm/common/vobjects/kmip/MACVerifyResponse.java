package com.ibm.tklm.common.vobjects.kmip;

/**
 * The result of a MACVerify operation as the service returns it to the KMIP adapter.
 */
public class MACVerifyResponse {

	private String uniqueIdentifier;
	/**
	 * The validity indicator as an int code, stored without any range check.
	 */
	private int validityIndicator;

	public MACVerifyResponse(String uniqueIdentifier, int validityIndicator) {
		this.uniqueIdentifier = uniqueIdentifier;
		this.validityIndicator = validityIndicator;
	}

	public String getUniqueIdentifier() {
		return this.uniqueIdentifier;
	}

	public int getValidityIndicator() {
		return this.validityIndicator;
	}
}
