/*
 * Manages rows of KMT_CLIENT_KEY_CERT_LIST, each of which links a client UUID to a key-cert UUID.
 * Creation goes through ClientKeyCertRelationFactory, reads and counts go through
 * ClientKeyCertRelationSearch, and deletion removes all rows of one client with a direct Delete. A
 * null identifier returns early, before any database call, with null, -1 or nothing depending on
 * the method. The single instance is created lazily and carries only its debug handle, so its
 * methods can be called in any order.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;

import java.util.Collection;

/**
 * Operations on key-cert and client relations
 * 
 */
public class ClientKeyCertRelation {

     private static String className = ClientKeyCertRelation.class.getName();

     private final KMSDebug debug = KMSDebug.getDebug();

     /**
      * The table and column names are shared with ClientKeyCertRelationFactory, which uses the
      * column constants as its insert parameter keys.
      */
     public static final String TABLE_NAME = "KMT_CLIENT_KEY_CERT_LIST";

     public static final String COLUMN_CLIENT_UUID = "CLIENT_UUID";

     public static final String COLUMN_KEYCERT_UUID = "KEYCERT_UUID";

     public static final String COLUMN_KEYCERT_HASH = "KEYCERT_HASH";

     public static final String COLUMN_ADD_COL_1 = "ADD_COL_1";

     public static final String COLUMN_ADD_COL_2 = "ADD_COL_2";

     // Single instance
     private static ClientKeyCertRelation theInstance = null;

     /**
      * Return ClientKeyCertRelation instance
      * 
      * @return
      */
     public static ClientKeyCertRelation getInstance() {
          // Creates the instance on the first call; later calls return the same object.
          if (theInstance == null) {
               theInstance = new ClientKeyCertRelation();
          }
          return theInstance;
     }

     /**
      * Create a new Client-KeyCert relation entry
      * 
      * @param klm
      * @return ClientKeyCertRelation value object
      * @throws TklmDataStoreException 
      */
     public KLMClientKeyCertRelation create(
          KLMClientKeyCertRelation klm)
          throws TklmDataStoreException {
          String methodName = "create(klmClientKeyCertRelation)";
          // A null relation is logged as the string "null". It is still passed on, and the factory
          // dereferences it as its first step.
          debug.entry("klmstoreapi", className, methodName, 
              (klm != null ? new Object[] {klm} : new Object[] {"null"}) );

          ClientKeyCertRelationFactory factory = ClientKeyCertRelationFactory.getInstance();

          // The factory inserts the row and returns the same object it was given. No generated
          // UUID is written back for relations.
          KLMClientKeyCertRelation klmCKCR = factory.create(klm);
          
          debug.exit("klmstoreapi", className, methodName, new Object[]{klmCKCR});
          return klmCKCR;
     }

     /**
      * Delete the client-keycert relation entries of a client with given
      * clientUUID
      * 
      * @param clientUUID
      * @throws TklmDataStoreException
      */
     public void delete(String clientUUID)
          throws TklmDataStoreException {
          String methodName = "delete(clientUUID)";
          debug.entry("klmstoreapi", className, methodName, new Object[]{clientUUID});
          
          // Validate parameters
          if (clientUUID == null) {
               // A null client UUID returns quietly, without a query or an exception.
               debug.exit("klmstoreapi", className, methodName,"Null Parameters");
               return;
          }

          Delete delete = new Delete();
          // Deletes every relation row whose CLIENT_UUID matches, so one call can remove several
          // rows; count is the total number removed.
          int count = delete.delete(TABLE_NAME, "",
                    COLUMN_CLIENT_UUID, clientUUID);

          // Check if deleted or not
          if (count == 0) {
               ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
               odnee.setObjectUUID(clientUUID);
               odnee
                        .setObjectType(TklmDataStoreException.OBJECT_TYPE.CLIENTKEYCERT);
               throw odnee;
          }
          debug.exit("klmstoreapi", className, methodName);
     }

     /**
      * Return ClientKeyCertRelation with the given clientUUID
      * 
      * @param clientUUID
      * @return clientKeyCertRelationList
      * @throws TklmDataStoreException 
      */
     public Collection<KLMClientKeyCertRelation> searchByClient(
          String clientUUID) throws TklmDataStoreException {
          String methodName = " searchByClient(clientUUID)";
          debug.entry("klmapi", className, methodName);
          // A null id returns null rather than an empty collection, so callers that iterate the
          // result must check for null.
          if (clientUUID == null) {
               debug.exit("klmapi", className, methodName, null);
               return null;
          }

          ClientKeyCertRelationSearch search = ClientKeyCertRelationSearch
                    .getInstance();

          Collection<KLMClientKeyCertRelation> clientKeyCertRelations = 
        		  search.searchByClient(clientUUID);
          debug.exit("klmapi", className, methodName);
          return clientKeyCertRelations;
     }

     /**
      * Return ClientKeyCertRelation with the given keyCertUUID
      * 
      * @param keyCertUUID
      * @return clientKeyCertRelationList
      */
     public Collection<KLMClientKeyCertRelation> searchByKeyCert(
          String keyCertUUID) throws TklmDataStoreException {
          String methodName = " searchByKeyCert(keyCertUUID)";
          debug.entry("klmapi", className, methodName);
          // As in searchByClient, a null id returns null without running a search.
          if (keyCertUUID == null) {
               debug.exit("klmapi", className, methodName, null);
               return null;
          }

          ClientKeyCertRelationSearch search = ClientKeyCertRelationSearch
                    .getInstance();

          Collection<KLMClientKeyCertRelation> clientKeyCertRelations = search
                    .searchByKeyCert(keyCertUUID);

          debug.exit("klmapi", className, methodName);
          return clientKeyCertRelations;
     }

     /**
      * Gets number of clients which has the given keyCertUUID
      * 
      * @param keyCertUUID
      * @return
      */
     public int getClientCount(String keyCertUUID) throws TklmDataStoreException {
          String methodName = " getClientCoun(keyCertUUID)";
          debug.entry("klmapi", className, methodName);
          // -1 marks a null argument, a value that cannot be confused with a real row count, since
          // a count is zero or more.
          if (keyCertUUID == null) {
               debug.exit("klmapi", className, methodName, null);
               return -1;
          }

          ClientKeyCertRelationSearch search = ClientKeyCertRelationSearch
                    .getInstance();

          // Returns the search's count directly.
          return search.getClientCount(keyCertUUID);
     }
     
     
     /**
      * Generic searching of klm client-keycert relation based on the filter
      * 
      * @param klm filter information
      * @return matching clientKeyCertRelation collection
      * @throws TklmDataStoreException
      */
     public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelation(
         KLMClientKeyCertRelation klm)      
    		 throws TklmDataStoreException {
          String methodName = "searchClientKeyCertRelation(clientKeyCertRelation)";
          debug.entry("klmapi", className, methodName);
          ClientKeyCertRelationSearch search = ClientKeyCertRelationSearch
                    .getInstance();


          // The filter object is passed through with no null check, unlike the single-id searches
          // above.
          Collection<KLMClientKeyCertRelation> clientKeyCertRelations = search.search(klm);
          debug.exit("klmapi", className, methodName);
          return clientKeyCertRelations;

     }     

}
