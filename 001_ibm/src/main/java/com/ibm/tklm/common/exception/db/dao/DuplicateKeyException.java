/*
 * Reports that a row with the same unique key already exists; unlike most exceptions here it
 * extends TklmStoreSqlException, and it can carry the table name.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * A row with the same unique key already exists in the table.
 */
public class DuplicateKeyException extends TklmStoreSqlException {

	private static final long serialVersionUID = 1L;

	public DuplicateKeyException() {
		super();
	}

	public DuplicateKeyException(String messageID) {
		super(messageID);
	}

	public DuplicateKeyException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public DuplicateKeyException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public DuplicateKeyException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public DuplicateKeyException(Throwable cause) {
		super(cause);
	}

	/**
	 * Null until setTableName is called; no constructor fills it.
	 */
	private String tableName;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

}
