/*
 * Reports a request item over its size limit; every constructor forwards to KMIPException
 * unchanged, and it differs from ResponseTooLargeException, which concerns the reply rather than
 * the request.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * An item of the request is too large.
 */
public class ItemTooLargeException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public ItemTooLargeException() {
		super();
	}

	public ItemTooLargeException(String messageID) {
		super(messageID);
	}

	public ItemTooLargeException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public ItemTooLargeException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public ItemTooLargeException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public ItemTooLargeException(Throwable cause) {
		super(cause);
	}

}
