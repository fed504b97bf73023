/*
 * Refuses an operation that the object's current state forbids; all constructors pass through to
 * KMIPException, and since getMessage is not overridden, the text comes from the message ID and
 * arguments handled there.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * The operation is not allowed on the object in its state (KMIP Illegal Operation).
 */
public class IllegalOperationException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public IllegalOperationException() {
		super();
	}

	public IllegalOperationException(String messageID) {
		super(messageID);
	}

	public IllegalOperationException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public IllegalOperationException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public IllegalOperationException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public IllegalOperationException(Throwable cause) {
		super(cause);
	}

}
