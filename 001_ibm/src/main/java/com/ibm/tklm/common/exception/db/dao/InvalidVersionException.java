/*
 * Reports that a row's version no longer matches the version that was read, and can hold that
 * version number, which no constructor sets.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * The version of the row does not match the one that was read.
 */
public class InvalidVersionException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0 until setVersion is called.
	 */
	private int version;

	public InvalidVersionException() {
		super();
	}

	public InvalidVersionException(String messageID) {
		super(messageID);
	}

	public InvalidVersionException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public InvalidVersionException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public InvalidVersionException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public InvalidVersionException(Throwable cause) {
		super(cause);
	}

	public void setVersion(int version) {
		this.version = version;
	}

}
