/*
 * Reports that a request lacks data it needs; the constructors hand message ID, arguments and
 * cause unchanged to KMIPException, and the class holds no state of its own.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * Data the request needs is missing (KMIP Missing Data).
 */
public class MissingDataException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public MissingDataException() {
		super();
	}

	public MissingDataException(String messageID) {
		super(messageID);
	}

	public MissingDataException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public MissingDataException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public MissingDataException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public MissingDataException(Throwable cause) {
		super(cause);
	}

}
