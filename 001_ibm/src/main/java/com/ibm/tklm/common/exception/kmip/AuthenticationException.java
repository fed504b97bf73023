/*
 * Marks a failed client authentication; every constructor passes its arguments unchanged to
 * KMIPException and no state is added, so only the type tells it apart from the other KMIP
 * failures in a catch clause.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * The client could not be authenticated (KMIP Authentication Not Successful).
 */
public class AuthenticationException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException() {
		super();
	}

	public AuthenticationException(String messageID) {
		super(messageID);
	}

	public AuthenticationException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public AuthenticationException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public AuthenticationException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public AuthenticationException(Throwable cause) {
		super(cause);
	}

}
