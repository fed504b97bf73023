/*
 * Reports that no connection to the data store could be made, and can carry the name of the data
 * source that was tried.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * No connection to the data store could be made.
 */
public class BadConnectionException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public BadConnectionException() {
		super();
	}

	public BadConnectionException(String messageID) {
		super(messageID);
	}

	public BadConnectionException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public BadConnectionException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public BadConnectionException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public BadConnectionException(Throwable cause) {
		super(cause);
	}

	/**
	 * Null unless setDataSourceName is called; no constructor fills it, so the thrower sets it
	 * after building the exception.
	 */
	private String dataSourceName;

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

}
