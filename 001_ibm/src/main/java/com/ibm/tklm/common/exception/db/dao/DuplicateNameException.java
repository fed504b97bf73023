/*
 * Reports that an object of the same type and name already exists; it has no fields of its own and
 * forwards every constructor to TklmDataStoreException unchanged, so that parent chain handles the
 * text and arguments.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * An object of that type and name already exists.
 */
public class DuplicateNameException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public DuplicateNameException() {
		super();
	}

	public DuplicateNameException(String messageID) {
		super(messageID);
	}

	public DuplicateNameException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public DuplicateNameException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public DuplicateNameException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public DuplicateNameException(Throwable cause) {
		super(cause);
	}

}
