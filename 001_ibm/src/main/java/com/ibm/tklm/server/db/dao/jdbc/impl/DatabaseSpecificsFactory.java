package com.ibm.tklm.server.db.dao.jdbc.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.DatabaseSpecificsImplCreationException;
import com.ibm.tklm.common.exception.db.dao.RdbmsNotSupportedException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.ejb.DataStoreBean;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 
 * 
 * This factory creates and caches DatabaseSpecifics implementations,
 * one per JDBC driver name and version.
 * 
 * 
 */

public abstract class DatabaseSpecificsFactory {

  /**
   * Class name used in the debug trace statements.
   */
  
  private static final String CLASS_NAME = 
    DataStoreBean.class.getName();
  
  /**
   * The debug tracer.
   */
  
  private static final KMSDebug debug = KMSDebug.getDebug();
  
  /**
   * This factoryMap will contain the set of databases specifics 
   * implementation objects that are used store data to an RDBMS.
   */
  
  private static final Map<String, DatabaseSpecifics> factoryMap = 
    new HashMap<String, DatabaseSpecifics>();


  /**
   * Traces the creation failure and throws an exception describing it.
   * 
   * @param databaseName - the database product name
   * 
   * @param databaseVersion - the database product version
   * 
   * @param implementationClassName - the implementation class that failed
   * 
   * @param exception - the cause of the failure
   * 
   * @throws DatabaseSpecificsImplCreationException - always
   * 
   */

  protected static void handleCreateException(String databaseName,
    String databaseVersion, String implementationClassName, Exception exception)
      throws DatabaseSpecificsImplCreationException {
  
    String methodName = 
      "handleCreateException(databaseName, databaseVersion, "
      + "implementationClassName, exception)";

    // Traced before the exception is built; the cause is logged here but is not attached to the
    // thrown exception.
    debug.entry("klmstoreapi",
        CLASS_NAME, methodName, new Object[] { databaseName, databaseVersion,
           implementationClassName, exception });

    debug.trace("klmstoreapi",
      CLASS_NAME, methodName, exception);

    DatabaseSpecificsImplCreationException dbsie =
      new DatabaseSpecificsImplCreationException();

    dbsie.setDatabaseName(databaseName);
    dbsie.setDatabaseVersion(databaseVersion);
    dbsie.setImplementationClassName(implementationClassName);

    debug.exit("klmstoreapi",
        CLASS_NAME, methodName);

    // Reached on every call, so callers can treat this method as never returning normally.
    throw dbsie;

  }

  
  /**
  *
  * Returns the associated DatabaseSpecifics implementation for the
  * database behind the given connection.
  * 
  * @param connection - an active database connection.
  *
  * @return DatabaseSpecifics - the implementation, or null if the
  * connection is null.
  *
  * @throws RdbmsNotSupportedException  - if the database is not DB2
  *
  * @throws TklmStoreSqlException - if reading the metadata fails
  *
  * @throws DatabaseSpecificsImplCreationException - if the implementation
  * cannot be created
  * 
   */

  public static DatabaseSpecifics getDatabaseSpecifics(
      Connection connection) throws RdbmsNotSupportedException,
      TklmStoreSqlException, DatabaseSpecificsImplCreationException {

    String methodName =
        "getDatabaseSpecifics(connection)";
  
    debug.entry("klmstoreapi",
        CLASS_NAME, methodName,
        new Object[] {connection});

    DatabaseSpecifics databaseSpecifics = 
      null;
  
    // A null connection skips all work and returns null rather than failing.
    if (connection != null) {

      DatabaseMetaData metaData = 
        null;

      try {

        // The same metadata object is passed into the new implementation, so it must stay usable
        // while the constructor runs.
        metaData = connection.getMetaData();

        String databaseProduct = metaData.
          getDatabaseProductName();

        String databaseVersion = metaData.
          getDatabaseProductVersion();

        String driverName = metaData.
          getDriverName();

        String driverVersion = metaData.
          getDriverVersion();

        /*
         * 
         * Write to the debug log for informational purposes.
         * 
         */

        StringBuffer buff = 
          new StringBuffer(); 

        buff.append("Database Product: " + databaseProduct + "\n");
        buff.append("Database Version: " + databaseVersion + "\n");
        buff.append("Driver Name: " + driverName + "\n");
        buff.append("Driver Version: " + driverVersion);

        debug.trace("klmstoreapi",
            CLASS_NAME, methodName, buff.toString());

        /*
         * 
         * The driver name and version serve as the cache key. 
         * 
         */

        String mapKey =
          driverName + ":" + driverVersion;

        // Lookup, creation and insertion share one lock so two threads with the same driver never
        // both build and cache an implementation.
        synchronized(factoryMap) {

          /*
           * 
           * Look up a cached implementation for this driver.
           * 
           */

          databaseSpecifics =
            factoryMap.get(mapKey);

          String databaseSpecificsImplClassName = 
            null;

          // The product check and creation run only on a cache miss; a hit skips the DB2 check, so
          // the first connection for a driver key decides the outcome.
          if (databaseSpecifics == null) {

            /*
             * 
             * The schema name will be the same as the user name.
             * 
             */

            String schema = 
              metaData.getUserName();

            /*
             * 
             * Only DB2 products are supported.
             * 
             */

            if (databaseProduct.indexOf(DatabaseSpecifics.RDBMS_DB2) == -1) {

              debug.trace("klmstoreapi",
                CLASS_NAME, methodName, "RDBMS " + databaseProduct + 
                " version " + databaseVersion + " is not supported.");

              RdbmsNotSupportedException rdbmsnse =
                new RdbmsNotSupportedException();

              rdbmsnse.setDatabaseProduct(databaseProduct);
              rdbmsnse.setDatabaseVersion(databaseVersion);

              throw rdbmsnse;

            }
            
            // The generic implementation is always loaded, never the DB2 or z/OS subclasses,
            // whatever product string the driver reports.
            databaseSpecificsImplClassName = 
              "com.ibm.tklm.server.db.dao.jdbc.impl.DatabaseSpecificsImpl";

            Class databaseSpecificsImplClass = 
              null;

            try {

              /*
               * 
               * Load the DatabaseSpecifics implementation class.
               * 
               */

              databaseSpecificsImplClass =
                Class.forName(databaseSpecificsImplClassName);

              /*
               * 
               * Now get an instance of the constructor for said
               * DatabaseSpecifics class.
               * 
               */

              Class[] parameterTypes =
                { String.class, DatabaseMetaData.class };
              
              // The implementation must expose a public constructor taking exactly (String,
              // DatabaseMetaData); otherwise creation fails here.
              Constructor databaseSpecificsConstructor =
                databaseSpecificsImplClass.getConstructor
                (parameterTypes);

              debug.trace("klmstoreapi",
                CLASS_NAME, methodName, "Constructing an instance of the " 
                + databaseSpecificsImplClassName + " class.");

              Object[] parameters =
                { schema, metaData };
  
              /*
               * 
               * Create the database specifics object.
               * 
               */

              databaseSpecifics =
                (DatabaseSpecifics) databaseSpecificsConstructor.
                newInstance(parameters);

            } 

            catch (Exception createException) {

              createException.printStackTrace();
              
              // This call always throws, so a failed creation never reaches the put below and no
              // null entry is cached.
              DatabaseSpecificsFactory.
                handleCreateException(databaseProduct, databaseVersion, 
                  databaseSpecificsImplClassName, createException);

            }

            /*
             * 
             * Add the implementation to the database-specific 
             * implementation object instances cache.
             * 
             */

            factoryMap.put(mapKey, databaseSpecifics);

          }

        }

      } 

      catch (SQLException sqlException) {
  
        // A SQLException from reading metadata lands here, so databaseSpecifics stays null and is
        // returned unless the handler throws; callers must allow for a null result.
        Utils.defaultSqlExceptionHandler
          (CLASS_NAME, "getDatabaseSpecifics(String, Connection, TklmStoreCustomProperties)", 
              sqlException);
  
      }

    } 

    debug.exit("klmstoreapi",
        CLASS_NAME, methodName, databaseSpecifics);
  
    return databaseSpecifics;
  
  }

  /**
   * Clears the cached DatabaseSpecifics implementation instances.
   */

  public static void clearCache() {

    String methodName = 
      "clearCache()";

    debug.entry("klmstoreapi",
        CLASS_NAME, methodName);

    synchronized(factoryMap) {

      // Later calls rebuild implementations from fresh metadata and repeat the DB2 product check.
      factoryMap.clear();

    }

    debug.exit("klmstoreapi",
        CLASS_NAME, methodName);

  }

}
