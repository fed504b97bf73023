/*
 * Thrown when a name or value contains a disallowed character; the constructors forward unchanged
 * to KMIPException, and it is not a subclass of InvalidFieldException, so catching one does not
 * catch the other.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * A name or value holds a character that is not allowed (KMIP Invalid Field).
 */
public class IllegalCharacterException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public IllegalCharacterException() {
		super();
	}

	public IllegalCharacterException(String messageID) {
		super(messageID);
	}

	public IllegalCharacterException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public IllegalCharacterException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public IllegalCharacterException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public IllegalCharacterException(Throwable cause) {
		super(cause);
	}

}
