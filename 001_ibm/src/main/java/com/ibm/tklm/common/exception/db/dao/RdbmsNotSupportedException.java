/*
 * Reports an unsupported database; the thrower may record product and version through the setters,
 * and getMessage uses them to build an English text only when no message ID was given.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * The database product of the data store is not supported.
 */
public class RdbmsNotSupportedException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public RdbmsNotSupportedException() {
		super();
	}

	public RdbmsNotSupportedException(String messageID) {
		super(messageID);
	}

	public RdbmsNotSupportedException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public RdbmsNotSupportedException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public RdbmsNotSupportedException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public RdbmsNotSupportedException(Throwable cause) {
		super(cause);
	}

	private String databaseProduct;

	private String databaseVersion;

	public String getDatabaseProduct() {
		return databaseProduct;
	}

	public void setDatabaseProduct(String databaseProduct) {
		this.databaseProduct = databaseProduct;
	}

	public String getDatabaseVersion() {
		return databaseVersion;
	}

	public void setDatabaseVersion(String databaseVersion) {
		this.databaseVersion = databaseVersion;
	}

	@Override
	public String getMessage() {
		// A message ID makes the superclass text win; otherwise unset fields print as null, e.g.
		// product P and version 9 give "RDBMS P version 9 is not supported".
		return (getMessageID() != null) ? super.getMessage() : "RDBMS " + databaseProduct + " version "
				+ databaseVersion + " is not supported";
	}

}
