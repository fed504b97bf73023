/*
 * Raised when the request message as a whole is unusable; the six constructors pass message ID,
 * arguments and cause straight to KMIPException and add no fields.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * The request message is not valid (KMIP Invalid Message).
 */
public class InvalidMessageException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public InvalidMessageException() {
		super();
	}

	public InvalidMessageException(String messageID) {
		super(messageID);
	}

	public InvalidMessageException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public InvalidMessageException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public InvalidMessageException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public InvalidMessageException(Throwable cause) {
		super(cause);
	}

}
