/*
 * Signals an operation canceled by the requester; its constructors forward unchanged to
 * KMIPException, and it keeps no record of which operation was canceled, so that must go into the
 * message arguments.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * The operation was canceled (KMIP Operation Canceled By Requester).
 */
public class OperationCanceledException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public OperationCanceledException() {
		super();
	}

	public OperationCanceledException(String messageID) {
		super(messageID);
	}

	public OperationCanceledException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public OperationCanceledException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public OperationCanceledException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public OperationCanceledException(Throwable cause) {
		super(cause);
	}

}
