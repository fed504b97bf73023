/*
 * Raised when a cryptographic step fails; each constructor hands its arguments to KMIPException
 * untouched, and the class defines no fields or methods beyond the serial version.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * A cryptographic operation failed (KMIP Cryptographic Failure).
 */
public class CryptoFailureException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public CryptoFailureException() {
		super();
	}

	public CryptoFailureException(String messageID) {
		super(messageID);
	}

	public CryptoFailureException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public CryptoFailureException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public CryptoFailureException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public CryptoFailureException(Throwable cause) {
		super(cause);
	}

}
