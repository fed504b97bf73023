/*
 * Writes one KMT_CLIENT_KEY_CERT_LIST row for a KLMClientKeyCertRelation. create turns the object
 * into a NamedParameters map with getNamedParametersMap and hands that map to Insert.execute.
 * Unlike ClientFactory, this factory generates no UUID, so the returned object is the same one
 * passed in, unchanged. The single instance is created lazily and keeps no state between calls.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;

public class ClientKeyCertRelationFactory {

     /** The factory. */
     private static ClientKeyCertRelationFactory factory = null;

     /** The class name. */
     private static final String className = ClientKeyCertRelationFactory.class
               .getName();

     private final KMSDebug debug = KMSDebug.getDebug();

     /**
      * Gets the single instance of ClientKeyCertRelationFactory.
      *
      * @return single instance of ClientKeyCertRelationFactory
      */
     public static ClientKeyCertRelationFactory getInstance() {
          // Creates the factory on the first call and reuses it afterwards.
          if (factory == null)
               factory = new ClientKeyCertRelationFactory();
          return factory;
     }

     /**
      * Creates the KlmClientKeyCertRelation entry.
      *
      * @param klm
      * @return the KlmClientKeyCertRelation
      * @throws TklmDataStoreException
      */
     KLMClientKeyCertRelation create(
          KLMClientKeyCertRelation klm)
          throws TklmDataStoreException {
          String methodName = "create(ClientKeyCertRelation)";     
       
          // klm.toString() is evaluated first, so a null relation throws a NullPointerException
          // before anything is inserted.
          debug.entry("klmstoreapi", className, methodName, new Object[] {klm.toString()});
          
          Insert insert = new Insert();
          NamedParameters params = getNamedParametersMap(klm);
          // The insert is the only database step, and any TklmDataStoreException from it
          // propagates to the caller.
          insert.execute(ClientKeyCertRelation.TABLE_NAME,"",params);
          
          debug.exit("klmstoreapi", className, methodName, klm.toString());
          return klm;
     }

     /**
      * Gets the KlmClientKeyCertRelation values as a named parameter map
      *
      * @param klmClientKeyCertRelation
      * @return the named parameters map
      */
     private NamedParameters getNamedParametersMap(
          KLMClientKeyCertRelation klmClientKeyCertRelation) {
          String methodName = "getNamedParametersMap(KlmClientKeyCertRelation)";
          debug.entry("klmstoreapi", className, methodName);
          
          NamedParameters np = new NamedParameters();

          // The client and key-cert UUIDs are always added, even when null. For example, a
          // relation with only these two values set yields a two-column insert.
          np.addParam(ClientKeyCertRelation.COLUMN_CLIENT_UUID,
                    klmClientKeyCertRelation.getClientUUID());

          np.addParam(ClientKeyCertRelation.COLUMN_KEYCERT_UUID,
                    klmClientKeyCertRelation.getKeyCertUUID());

          // The hash and the two additional columns are optional and are added only when non-null,
          // so each missing value shortens the column list by one.
          if (klmClientKeyCertRelation.getKeyCertHash() != null)
               np.addParam(ClientKeyCertRelation.COLUMN_KEYCERT_HASH,
                         klmClientKeyCertRelation.getKeyCertHash());

          if (klmClientKeyCertRelation.getAdditionalInfo1() != null)
               np.addParam(ClientKeyCertRelation.COLUMN_ADD_COL_1,
                         klmClientKeyCertRelation.getAdditionalInfo1());

          if (klmClientKeyCertRelation.getAdditionalInfo2() != null)
               np.addParam(ClientKeyCertRelation.COLUMN_ADD_COL_2,
                         klmClientKeyCertRelation.getAdditionalInfo2());

          debug.exit("klmstoreapi", className, methodName);
          
          return np;
     }

}
