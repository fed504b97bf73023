/*
 * Raised when the reply would exceed the client's size limit; the constructors forward to
 * KMIPException unchanged, and the class records neither the limit nor the actual size, so those
 * belong in the message arguments.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * The response would be larger than the client allows (KMIP Response Too Large).
 */
public class ResponseTooLargeException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public ResponseTooLargeException() {
		super();
	}

	public ResponseTooLargeException(String messageID) {
		super(messageID);
	}

	public ResponseTooLargeException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public ResponseTooLargeException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public ResponseTooLargeException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public ResponseTooLargeException(Throwable cause) {
		super(cause);
	}

}
