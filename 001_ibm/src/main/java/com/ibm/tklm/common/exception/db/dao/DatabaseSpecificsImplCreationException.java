/*
 * Reports that the class handling the database product could not be instantiated; it records the
 * database name, version and implementation class through setters and, when no message ID was
 * given, builds its own text from them.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * The class that handles the database product could not be created.
 */
public class DatabaseSpecificsImplCreationException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public DatabaseSpecificsImplCreationException() {
		super();
	}

	public DatabaseSpecificsImplCreationException(String messageID) {
		super(messageID);
	}

	public DatabaseSpecificsImplCreationException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public DatabaseSpecificsImplCreationException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public DatabaseSpecificsImplCreationException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public DatabaseSpecificsImplCreationException(Throwable cause) {
		super(cause);
	}

	private String databaseName;

	private String databaseVersion;

	private String implementationClassName;

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getDatabaseVersion() {
		return databaseVersion;
	}

	public void setDatabaseVersion(String databaseVersion) {
		this.databaseVersion = databaseVersion;
	}

	public String getImplementationClassName() {
		return implementationClassName;
	}

	public void setImplementationClassName(String implementationClassName) {
		this.implementationClassName = implementationClassName;
	}

	@Override
	public String getMessage() {
		// With a message ID the parent's message is used; otherwise the fields are concatenated,
		// e.g. class a.B, database mydb, version 11 give "Cannot create a.B for database mydb
		// version 11", and an unset field prints as null.
		return (getMessageID() != null) ? super.getMessage() : "Cannot create " + implementationClassName
				+ " for database " + databaseName + " version " + databaseVersion;
	}

}
