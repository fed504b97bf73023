/*
 * Gives callers one shared entry point for the KMT_CLIENT table. Creating a client goes through
 * ClientFactory, and lookups and searches go through ClientSearch. Deletion runs a direct Delete
 * on the UUID column, and the backup check runs its own SQL against KMT_CLIENT and KMT_BACKUP.
 * Each public method logs its entry through the shared debug object, tagged with the class name
 * and a method label. The instance is created lazily by getInstance and holds no state beyond its
 * debug handle, so its methods can be called in any order.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Client operations like create, delete, lookup, search
 * 
 */
public class ClientEntity extends TklmEntity {


     /**
      * Fully qualified class name passed to each debug entry and exit call and to the SQL
      * exception handler, so log records can be tagged with their source.
      */
     private static final String className = ClientEntity.class.getName();

     private final KMSDebug debug = KMSDebug.getDebug();

     /**
      * The table name is shared with ClientFactory, which inserts into it, and with delete below.
      * The COLUMN_ constants that follow are the column names ClientFactory uses as keys when it
      * builds insert parameters.
      */
     public static final String TABLE_NAME = "KMT_CLIENT";

     public static final String COLUMN_IP_HOSTNAME = "IP_HOSTNAME";

     public static final String COLUMN_PORT = "PORT";

     public static final String COLUMN_PRI_EMAIL = "PRI_EMAIL";

     public static final String COLUMN_PRI_PHONE = "PRI_PHONE";

     public static final String COLUMN_BKUP_PHONE = "BKUP_PHONE";

     public static final String COLUMN_BKUP_EMAIL = "BKUP_EMAIL";

     public static final String COLUMN_CAPABILITIES = "CAPABILITIES";

     public static final String COLUMN_MECHANISMS = "MECHANISMS";

     public static final String COLUMN_INFO = "INFO";

     public static final String COLUMN_CRYPTO_USAGE = "CRYPTO_USAGE";

     public static final String COLUMN_NAME = "NAME";

     public static final String COLUMN_TYPE = "TYPE";

     public static final String COLUMN_DEV_TYPE_UUID = "DEV_TYPE_UUID";

     public static final String COLUMN_ADD_COL_1 = "ADD_COL_1";

     public static final String COLUMN_ADD_COL_2 = "ADD_COL_2";

     public static final String COLUMN_ADD_COL_3 = "ADD_COL_3";

     public static final String COLUMN_ADD_COL_4 = "ADD_COL_4";

     public static final String COLUMN_ADD_COL_5 = "ADD_COL_5";
     
     public static final String COLUMN_PUUID = "PUUID";

     // Single instance
     private static ClientEntity theInstance = null;

     // Query finding a client updated since the last backup
     private static final String EXIST_CLIENT_WITH_NO_BACKUP = "SELECT KMT_CLIENT.UUID FROM KMT_CLIENT, KMT_BACKUP WHERE ((KMT_BACKUP.LASTBACKUPDATE IS NULL) OR (KMT_CLIENT.LAST_UPDATE_TIMESTAMP > KMT_BACKUP.LASTBACKUPDATE)) FETCH FIRST ROW ONLY";

     // Constructor
     private ClientEntity() {
     }

     // Get constructed instance
     public static ClientEntity getInstance() {
          // Creates the single instance on the first call; later calls return that same object.
          if (theInstance == null) {
               theInstance = new ClientEntity();
          }
          return theInstance;
     }

     /**
      * Create klm client record
      * 
      * @param client
      *            client value object
      * @return KLM client value object
      * @throws TklmDataStoreException
      */
     public KLMClient create(KLMClient client)
          throws TklmDataStoreException {
          String methodName = "create(KLMClient)";
          // A null client is logged as the string "null" so the entry record still has one
          // argument. The client itself is passed on with no null check, and ClientFactory.create
          // dereferences it straight away.
          debug.entry("klmstoreapi", className, methodName, 
              (client != null ? new Object[] {client} : new Object[] {"null"}) );
          
          ClientFactory factory = ClientFactory.getInstance();
          
          // The factory generates the UUID, inserts the row and writes the UUID back into the
          // passed object, so the returned value is the same instance as client.
          KLMClient klmClient = factory.create(client);
          
          debug.exit("klmstoreapi", className, methodName,new Object[]{klmClient});
          return klmClient;
     }

     /**
      * Delete klm client
      * 
      * @param uuid
      *            client uuid
      * @throws TklmDataStoreException
      */
     public void delete(String uuid) throws TklmDataStoreException {
          String methodName = "delete(uuid)";
          debug.entry("klmstoreapi", className, methodName, new Object[]{uuid});
          
          // Validate the parameters
          if (uuid == null) {
               // A null uuid is handled as a no-op. It returns without touching the database and
               // without throwing, unlike a uuid that matches no row.
               debug.exit("klmstoreapi", className, methodName,"Null Parameters");
               return;
          }

          Delete delete = new Delete();
          // Deletes by the UUID column. The returned row count is what tells a missing client
          // apart from a removed one.
          int count = delete.delete(TABLE_NAME, "", "UUID", uuid);

          // There was no entry in db with the specified uuid
          if (count == 0) {
               ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
               odnee.setObjectUUID(uuid);
               odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.CLIENT);
               throw odnee;
          }
          debug.exit("klmstoreapi", className, methodName);
     }

     /**
      * Lookup a client with its uuid
      * 
      * @param uuid
      * @return Matching client value object
      */
     public KLMClient lookup(String uuid) throws TklmDataStoreException {
          String methodName = "lookup(uuid)";
          debug.entry("klmapi", className, methodName, new Object[]{uuid});
          
          // A null uuid returns null without asking ClientSearch.
          if (uuid == null) {
               debug.exit("klmapi", className, methodName, null);
               return null;
          }

          ClientSearch search = ClientSearch.getInstance();
          KLMClient client = search.lookup(uuid);
          debug.exit("klmapi", className, methodName, client);
          return client;
     }

     /**
      * Lookup a client with its host and port number
      * 
      * @param host
      * @param port
      * @return Matching client value object
      */
     public KLMClient lookup(String host, int port)
          throws TklmDataStoreException {
          String methodName = "lookup(ip,port)";
          debug.entry("klmapi", className, methodName, new Object[]{host,port});
          
          // Only a null host or a negative port returns null early. Port 0 still reaches the
          // search, so lookup("h", 0) queries the database while lookup("h", -1) does not.
          if (host == null || port < 0) {
               debug.exit("klmapi", className, methodName, null);
               return null;
          }

          ClientSearch search = ClientSearch.getInstance();
          KLMClient client = search.lookup(host, port);
          debug.exit("klmapi", className, methodName, client);
          return client;
     }

     /**
      * Gets all the records in the data base for the KLMClient Table.
      * 
      * @return Collection<KLMClient> The collection of client
      *         valueobjects
      */
     public Collection<KLMClient> getAll()
          throws TklmDataStoreException {
          String methodName = "getAll()";
          debug.entry("klmapi", className, methodName);
          ClientSearch search = ClientSearch.getInstance();
          // Unpaged: returns whatever ClientSearch.getAll yields for the whole table.
          Collection<KLMClient> clients = search.getAll();
          debug.exit("klmapi", className, methodName);
          return clients;
     }

     /**
      * 
      * @param offset
      * @param count
      * @return
      * @throws TklmDataStoreException
      */
     public Collection<KLMClient> getAll(int offset, int count)
          throws TklmDataStoreException {
          String methodName = "getAll(offset,count)";
          debug.entry("klmapi", className, methodName);
          ClientSearch search = ClientSearch.getInstance();
          // offset and count are passed through unchecked, so any range rules on them belong to
          // ClientSearch.
          Collection<KLMClient> clients = search.getAll(offset,
                    count);
          debug.exit("klmapi", className, methodName);
          return clients;
     }

     /**
      * Generic searching of klm clients based on the filter
      * 
      * @param client
      * @return matching client collection
      * @throws TklmDataStoreException
      */
     public Collection<KLMClient> searchClient(
          KLMClient client) throws TklmDataStoreException {
          String methodName = "searchClient(client)";
          debug.entry("klmapi", className, methodName);
          ClientSearch search = ClientSearch.getInstance();
          // The client argument acts as a filter and is handed on without a null check.
          Collection<KLMClient> clients = search.search(client);
          debug.exit("klmapi", className, methodName);
          return clients;

     }
     
     /**
      * Return true if there is a client that needs to be backed up.
      * 
      * @return boolean
      * @throws TklmDataStoreException
      */
     public boolean existsClientWithNoBackup() 
    		 throws TklmDataStoreException {
    	  
     String methodName = "existsClientWithNoBackup ()";
     debug.entry("klmstoreapi", className, methodName);
     
    java.sql.ResultSet rs = null;
    String sql = null;
    Search search = new Search();
    
    // The query pairs every client with every backup row. It keeps a row when no backup date is
    // recorded, or when a client changed after that date, and FETCH FIRST ROW ONLY stops at the
    // first match because only existence matters. If KMT_BACKUP has no rows, the join is empty and
    // the result is false. For example, a last backup at 10:00 and one client updated at 10:05
    // yields one row, so the method returns true.
    sql = "SELECT KMT_CLIENT.UUID FROM KMT_CLIENT, KMT_BACKUP WHERE ((KMT_BACKUP.LASTBACKUPDATE IS NULL) OR "
    					+ "(KMT_CLIENT.LAST_UPDATE_TIMESTAMP > KMT_BACKUP.LASTBACKUPDATE)) FETCH FIRST ROW ONLY" ;


      // The SQL has no placeholders, so an empty parameter set is passed.
      NamedParameters filterParams = new NamedParameters();
      rs = search.executeSQL(sql,filterParams);
      
      // A null result set is read as meaning no client needs backing up.
      if (rs == null) {
           return false;
      }
      
      try {
      	// rs.next() is true exactly when the query produced a row, that is, when at least one
      	// client needs backing up.
      	return rs.next() ;
          					
      } catch (SQLException sqlException) {
           // If the handler returns instead of throwing, control falls through to the final return
           // false.
           Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
          
      } finally {
    	  try {
              if (rs != null)
              {
              	// The statement is reached through the result set and closed first, because no
              	// other reference to it is kept in this method.
              	rs.getStatement().close() ;
               	rs.close() ;
                  rs = null ;
              }
          } catch (SQLException sqlException) {
              Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
          }
      }

     // Reached only when a SQL exception was handled without being rethrown.
     return false;
}

     
}
