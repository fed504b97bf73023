/*
 * Holds the database-specific details of the configured store in one shared instance. Construction
 * opens a connection from ConnectionFactory, asks DatabaseSpecificsFactory for the matching
 * DatabaseSpecifics, and closes the connection. The getters then delegate to that object.
 * reinitialize clears the factory's cache and builds a fresh instance, so details that change once
 * tables exist are read again.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.impl.DatabaseSpecifics;
import com.ibm.tklm.server.db.dao.jdbc.impl.DatabaseSpecificsFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Store metadata about the database with which KLM is configured.
 *
 */
public class DataBaseMetaData {
	
	/**
     * Database specific details of the configured database 
     */
	DatabaseSpecifics dbSpecifics = null;
	/**
	 * Set on the first getInstance call and replaced by reinitialize.
	 */
	private static DataBaseMetaData inst = null;
	
	// declare logger
    private KMSDebug debug = KMSDebug.getDebug();
    private static final String className = DataBaseMetaData.class.getName();
	
	/**
	 * Constructor
	 * 
	 * @throws TklmDataStoreException 
	 */
	private DataBaseMetaData() throws TklmDataStoreException {
		
		initialize();		
	}
	
	private void initialize() throws TklmDataStoreException  {
	    final String methodName = "initialize ()";
        debug.entry("klmstoreapi", className, methodName);
		Connection connection = null;
		       
        try {
            // ConnectionFactory.getConnection throws CTGKM0914W while restrictAccess is set, so
            // building the metadata fails during a backup.
            connection = ConnectionFactory.getInstance().getConnection();            
            dbSpecifics = DatabaseSpecificsFactory.getDatabaseSpecifics( connection );
                      
        } finally {
            // cleanup resources here.
            try {
                // The connection is needed only for the lookup above. It is closed even when that
                // lookup throws, and any close error goes to the default handler.
                if (connection != null) {
                    connection.close();                          
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
            }
        }
        debug.exit("klmstoreapi", className, methodName);
	}
	
	public static DataBaseMetaData getInstance() throws TklmDataStoreException{		
		// A failed construction throws before the assignment, so inst stays null and the next call
		// tries again.
		if( inst == null ){
			inst = new DataBaseMetaData();
		}	
		return inst;
	}
		
	public Map getTableMap() {
       final String methodName = "getTableMap()";
        debug.entry("klmstoreapi", className, methodName);
        // dbSpecifics is set only by initialize. Each getter reads whatever object that call
        // obtained.
        Map tableMap = dbSpecifics.getTableMap();
		debug.exit("klmstoreapi", className, methodName);
		return tableMap;
	}

	public String getURL() {
        final String methodName = "getURL()";
        debug.entry("klmstoreapi", className, methodName);
		String URL = dbSpecifics.getDatabaseURL();
		debug.exit("klmstoreapi", className, methodName);
		return URL;
	}

	public String getProductVersion() {
        final String methodName = "getProductVersion()";
        debug.entry("klmstoreapi", className, methodName);
	    String version = dbSpecifics.getDatabaseVersion();
		debug.exit("klmstoreapi", className, methodName);
        return version;
	}

	/**
	 * This method is used to reinitialize the DataBaseMetaData. This methos is called after tables are created.
	 * Because some DB meta data databasespecific may be updated after table is created.  
	 * @throws TklmDataStoreException 
	 */
    public static DataBaseMetaData reinitialize( Connection connection )
            throws TklmDataStoreException {
        // The cache is cleared first so that the lookup in the new instance is not served what was
        // stored before the tables existed.
        DatabaseSpecificsFactory.clearCache();
        // The new instance opens its own connection through ConnectionFactory, as initialize does.
        inst = new DataBaseMetaData();
	    return inst;
	}
}
