/*
 * Reports that the data source could not be found under its JNDI name, and can carry that name.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * The data source could not be looked up by its JNDI name.
 */
public class DataStoreNamingException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public DataStoreNamingException() {
		super();
	}

	public DataStoreNamingException(String messageID) {
		super(messageID);
	}

	public DataStoreNamingException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public DataStoreNamingException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public DataStoreNamingException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public DataStoreNamingException(Throwable cause) {
		super(cause);
	}

	/**
	 * Null until setDataSourceName is called after construction; none of the constructors sets it.
	 */
	private String dataSourceName;

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

}
