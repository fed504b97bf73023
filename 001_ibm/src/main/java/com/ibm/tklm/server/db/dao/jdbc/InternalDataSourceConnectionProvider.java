/*
 * Hands out JDBC connections from a DataSource found under a fixed JNDI name. getConnection asks
 * getDataSource for a fresh lookup on every call, stores the result in _ds, and opens a connection
 * from it. Any failure along the way, including a naming failure that getDataSource has already
 * wrapped, is traced and rethrown as a BadConnectionException carrying the JNDI name. initialize
 * does nothing, so no setup call is needed before getConnection.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.BadConnectionException;
import com.ibm.tklm.common.exception.db.dao.DataStoreNamingException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 *  Provides database connections from the data source bound in JNDI.
 */
class InternalDataSourceConnectionProvider implements IConnectionProvider  {
	/**
	 * Holds the DataSource from the most recent lookup; it is null until getDataSource first
	 * succeeds and is overwritten by each later lookup.
	 */
	DataSource _ds = null;
	private static final String DATASOURCE_JNDI_NAME = "java:comp/env/jdbc/sklmDS";
    private KMSDebug debug = KMSDebug.getDebug();
	public static final String CLASS_NAME = InternalDataSourceConnectionProvider.class.getName(); 
	
	@Override
	public void initialize() throws TklmDataStoreException {
		// Connection space is managed through a JNDI; no other needs at the moment 
		
	}
	
	@Override
	public Connection getConnection() throws TklmDataStoreException {
		final String methodName = "getConnection()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		
		Connection connection = null;

		try {
			
			DataSource dataSource = getDataSource();
			connection = dataSource.getConnection();
			
			debug.exit("klmstoreapi", CLASS_NAME, methodName);
			
			return connection;
		} catch ( Throwable th ) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, th);
			BadConnectionException bce = new BadConnectionException(th);
			bce.setDataSourceName(DATASOURCE_JNDI_NAME);
			throw bce;
		}
		
	}
	
	private  DataSource getDataSource()
	throws DataStoreNamingException , SQLException {
		final String methodName = "getDataSource()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		
		try {

			// A new InitialContext is built and the name looked up on every call, so no lookup
			// result is reused between getConnection calls.
			InitialContext initCtx = new InitialContext();
		    _ds = (DataSource) initCtx.lookup(DATASOURCE_JNDI_NAME);
		  
		} catch (NamingException namingException) {
		    debug.trace("klmstoreapi", CLASS_NAME, methodName, namingException);
		    DataStoreNamingException dsne =  new DataStoreNamingException(namingException);
		    dsne.setDataSourceName(DATASOURCE_JNDI_NAME);
		    throw dsne;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return _ds;
		
					
	}
	
	
	private boolean testDataSource()
	{
		final String methodName = "testDataSource()";
		if ( _ds == null )
			return false;		
		Connection conn = null;
		try {
			
			conn = _ds.getConnection();
			return true;
			
		} catch ( Throwable th ) {
			debug.trace("klmstoreapi", CLASS_NAME, methodName, th);
			return false;
		} finally {
			if ( conn != null )
				try {
					conn.close();
				} catch ( SQLException sqlException ) {
				}
		}
		
	}
	
}
