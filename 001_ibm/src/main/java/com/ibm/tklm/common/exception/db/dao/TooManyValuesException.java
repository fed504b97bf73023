/*
 * Data-store error for an attribute given more values than it may hold; its constructors only
 * forward to TklmDataStoreException, and a KMIP exception shares its simple name, so imports must
 * name the right package.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * More values were found or given than the attribute allows.
 */
public class TooManyValuesException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public TooManyValuesException() {
		super();
	}

	public TooManyValuesException(String messageID) {
		super(messageID);
	}

	public TooManyValuesException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public TooManyValuesException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public TooManyValuesException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public TooManyValuesException(Throwable cause) {
		super(cause);
	}

}
