/*
 * Catch-all KMIP failure type; the constructors forward to KMIPException without change, and with
 * no added state the type itself carries the meaning.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * KMIP result reason General Failure.
 */
public class GeneralFailureException extends KMIPException {

	/**
	 * A changed value breaks deserialization of instances written before.
	 */
	private static final long serialVersionUID = 1L;

	public GeneralFailureException() {
		super();
	}

	public GeneralFailureException(String messageID) {
		super(messageID);
	}

	public GeneralFailureException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public GeneralFailureException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public GeneralFailureException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public GeneralFailureException(Throwable cause) {
		super(cause);
	}

}
