/*
 * Reports an invalid request field; the constructors forward unchanged to KMIPException, and
 * InvalidValueException and IllegalCharacterException are siblings, not subclasses, so a catch of
 * this type misses them.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * A field of the request is not valid (KMIP Invalid Field).
 */
public class InvalidFieldException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public InvalidFieldException() {
		super();
	}

	public InvalidFieldException(String messageID) {
		super(messageID);
	}

	public InvalidFieldException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public InvalidFieldException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public InvalidFieldException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public InvalidFieldException(Throwable cause) {
		super(cause);
	}

}
