/*
 * Reports that an operation lacks an attribute value it needs; it declares no fields of its own,
 * and each constructor passes its message ID, arguments and cause unchanged to
 * TklmDataStoreException.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * The operation needs an attribute value that was not supplied.
 */
public class AttributeNotSuppliedException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public AttributeNotSuppliedException() {
		super();
	}

	public AttributeNotSuppliedException(String messageID) {
		super(messageID);
	}

	public AttributeNotSuppliedException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public AttributeNotSuppliedException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public AttributeNotSuppliedException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public AttributeNotSuppliedException(Throwable cause) {
		super(cause);
	}

}
