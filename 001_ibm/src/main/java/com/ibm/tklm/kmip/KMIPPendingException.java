package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.payloads.KMIPPendingResponse;

/**
 * Thrown when an operation could not be completed synchronously; it carries the operation and the
 * asynchronous correlation value a later Poll presents.
 */
public class KMIPPendingException extends Exception {

	private static final long serialVersionUID = 1L;

	private KMIPPendingResponse pendingResponse;

	public KMIPPendingException(KMIPPendingResponse aPendingResponse) {
		super("Operation pending");
		pendingResponse = aPendingResponse;
	}

	/**
	 * Both getters read the response given at construction, so that response must not be null.
	 */
	public Integer getOperation() {
		return Integer.valueOf(pendingResponse.getOperation());
	}

	public byte[] getAsynchronousCorrelationValue() {
		return pendingResponse.getAsynchronousCorrelationValue();
	}

}
