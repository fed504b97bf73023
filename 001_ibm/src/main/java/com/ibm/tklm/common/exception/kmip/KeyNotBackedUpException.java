/*
 * Refuses to serve a key that has no backup; the constructors forward to KMIPException without
 * change, so any detail must come from the message ID and arguments the thrower supplies.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * The key may not be served before it is backed up.
 */
public class KeyNotBackedUpException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public KeyNotBackedUpException() {
		super();
	}

	public KeyNotBackedUpException(String messageID) {
		super(messageID);
	}

	public KeyNotBackedUpException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public KeyNotBackedUpException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public KeyNotBackedUpException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public KeyNotBackedUpException(Throwable cause) {
		super(cause);
	}

}
