package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.sql.Connection;

/**
 * <p>Interface that defines the contract for the 
 * generic {@link Connection} used to interact with the underlying persistence layer.
 * </p>
 * 
 * 
 */
interface IConnectionProvider {

	/**
	 * <p>
	 * 
	 * Initialize the connection provider
	 * 
	 * </p>
	 */
	public void initialize() throws TklmDataStoreException;
	
	/**
	 * <p>
	 * 
	 * Return the generic <code>Connection</code> that will
	 * use to interact with the underlying persistence layer.
	 * 
	 * </p>
	 * 
	 * @return Connection
	 */
	public Connection getConnection() throws TklmDataStoreException;
	
}
