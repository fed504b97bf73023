/*
 * Raised for an unacceptable request value; it only forwards constructor arguments to
 * KMIPException, and as a sibling of InvalidFieldException it must be caught on its own.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * A value of the request is not valid (answered as KMIP Invalid Field).
 */
public class InvalidValueException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public InvalidValueException() {
		super();
	}

	public InvalidValueException(String messageID) {
		super(messageID);
	}

	public InvalidValueException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public InvalidValueException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public InvalidValueException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public InvalidValueException(Throwable cause) {
		super(cause);
	}

}
