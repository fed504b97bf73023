/*
 * Signals that the requester lacks permission; the constructors only forward message ID, arguments
 * and cause to KMIPException.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * KMIP result reason Permission Denied.
 */
public class AuthorizationException extends KMIPException {

	/**
	 * Keep this value fixed: changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public AuthorizationException() {
		super();
	}

	public AuthorizationException(String messageID) {
		super(messageID);
	}

	public AuthorizationException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public AuthorizationException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public AuthorizationException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public AuthorizationException(Throwable cause) {
		super(cause);
	}

}
