package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class is responsible for creating database connections for TKLM.
 * It uses a connection provider to obtain the specific database connection.
 * Access can be restricted while a maintenance operation such as backup runs.
 */
public class ConnectionFactory {
    
    private static final KMSDebug debug = KMSDebug.getDebug();

    private final static String CLASS_NAME = ConnectionFactory.class.getName();

    /**
     * When set, getConnection refuses to hand out connections.
     * It is conditionally restricting access to the DB..
     */
    public static boolean restrictAccess = false;
    
    /**
     * Name of the environment variable or system property holding the connection provider class name.   
     */
    public static final String TKLM_CONNECTION_PROVIDER = "tklm.connection.provider"; 

    /**
     * The singleton factory instance.
     */
    private static ConnectionFactory factory = null;

    private IConnectionProvider provider = null;

    /**
     * Lazily created under the class lock; the provider is chosen once per factory.
     */
    public static ConnectionFactory getInstance() throws TklmDataStoreException {
        synchronized (ConnectionFactory.class) {
            if( factory == null ){
                ConnectionFactory newFactory = new ConnectionFactory();
                newFactory.initialize();
                factory = newFactory;
            }
            return factory;
        }
    }

    /**
     * Looks up the connection provider class from the environment, then from the system properties.
     * If the class name is not specified, it will use the internal provider.
     */
    private void initialize() throws TklmDataStoreException {
        final String methodName = "initialize()";
        // The environment variable wins over the system property of the same name.
        String strProviderClassName = System.getenv(TKLM_CONNECTION_PROVIDER);
        
        if (strProviderClassName == null) {
            strProviderClassName = System.getProperty(TKLM_CONNECTION_PROVIDER);
        }
        if (strProviderClassName == null) {
            // use the default connection provider.
            provider = new InternalDataSourceConnectionProvider();
        } else {
            try {
                Class clazz = Class.forName(strProviderClassName);
                // The class needs a public no-argument constructor and must implement
                // IConnectionProvider; a wrong type ends in a ClassCastException, which is not
                // caught.
                provider = (IConnectionProvider) clazz.newInstance();
                provider.initialize();
            } catch (ClassNotFoundException e) {
                debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
                throw new TklmDataStoreException(e);
            } catch (IllegalAccessException e) {
                debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
                throw new TklmDataStoreException(e);
            } catch (InstantiationException e) {
                debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
                throw new TklmDataStoreException(e);
            }
        }
    }

    /**
     * Retrieve a connection from connection provider.
     * 
     * @return java.sql.Connection returns a connection object.
     * @throws TklmDataStoreException 
     */
    public Connection getConnection() throws TklmDataStoreException {
        
        final String methodName = "getConnection()";
        debug.entry( "klmstoreapi", CLASS_NAME, methodName);
        
        // Every caller is refused while the flag is set, including metadata setup.
        if( restrictAccess ){
            /*
             * Application is running maintenance mode.. Restricting Access to the DB.. 
             * Throw CTGKM0914W
             */
            throw new TklmDataStoreException("CTGKM0914W");
        }
            
        Connection connection = provider.getConnection();           
        try {
            // Only traces the isolation level; a failure there is handled and the connection is
            // still returned.
            printConnectionProperties(connection);
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        }               
        debug.exit( "klmstoreapi", CLASS_NAME, methodName );
        return connection;
    }

    /**
     * Print the current connection properties.
     * 
     * @param connection
     * @throws SQLException
     *             An exception will be thrown if the call to retrieve the properties fails.
     */
    private void printConnectionProperties(Connection connection) throws SQLException {
        
        final String methodName = "printConnectionProperties(connection)";
        String isolationLevel = null;

        switch (connection.getTransactionIsolation()) {
            case Connection.TRANSACTION_NONE:
                isolationLevel = "NONE";
                break;
            case Connection.TRANSACTION_READ_UNCOMMITTED:
                isolationLevel = "READ UNCOMMITTED";
                break;
            case Connection.TRANSACTION_READ_COMMITTED:
                isolationLevel = "READ COMMITTED";
                break;
            case Connection.TRANSACTION_REPEATABLE_READ:
                isolationLevel = "REPEATABLE READ";
                break;
            case Connection.TRANSACTION_SERIALIZABLE:
                isolationLevel = "SERIALIZABLE";
                // Any other level leaves the name null in the trace.
                break;
        }
        debug.trace("klmstoreapi", CLASS_NAME, methodName, "Transaction isolation level: " + isolationLevel);        
    }
    
    /**
     * Replaces the singleton with a freshly initialized one so a changed provider setting takes
     * effect.
     */
    public static ConnectionFactory renew() throws TklmDataStoreException{
        synchronized (ConnectionFactory.class) {
            ConnectionFactory newFactory = new ConnectionFactory();
            newFactory.initialize();
            factory = newFactory;
            return factory;
        }
    }

}
