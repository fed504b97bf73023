/*
 * Turns a KLMClient value object into one new KMT_CLIENT row. create builds a NamedParameters map
 * from the object, hands it to Insert, then copies the generated UUID back into that same object.
 * getNamedParametersMap generates the row's UUID and drops optional fields that have no value, so
 * the insert names only the columns that carry data. The factory keeps no per-call state, and its
 * single instance is created lazily by getInstance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

/**
 * Factory class that knows how to create an klm client instance.
 * 
 */
public class ClientFactory {

     /** The factory. */
     private static ClientFactory factory = null;

     /** The class name. */
     private static final String className = ClientFactory.class.getName();

     private final KMSDebug debug = KMSDebug.getDebug();

     /**
      * Gets the single instance of ClientFactory.
      *
      * @return single instance of ClientFactory
      */
     public static ClientFactory getInstance() {
          // Creates the shared factory on the first call; later calls reuse it.
          if (factory == null)
               factory = new ClientFactory();
          return factory;
     }

     /**
      * Creates the KLMClient
      *
      * @param klm
      * @return the KLMClient
      * @throws TklmDataStoreException
      */
     KLMClient create(KLMClient klm)
          throws TklmDataStoreException {
          String methodName = "create(KLMClient)";  
          
          // klm.toString() runs before anything else. A null client therefore fails here with a
          // NullPointerException, before any UUID is generated or any row is inserted.
          debug.entry("klmstoreapi", className, methodName, new Object[] {klm.toString()});
          Insert insert = new Insert();
          NamedParameters params = getNamedParametersMap(klm);
          insert.executeWithColumnPositions(ClientEntity.TABLE_NAME,"",params);
          // Until this point the UUID exists only in the parameter map. Because it is set after
          // the insert, klm keeps whatever uuid it had if the insert throws.
          klm.setUuid((String)params.getParamValue("UUID"));
          debug.exit("klmstoreapi", className, methodName, klm.toString());
          
          return klm;
     }

     /**
      * Gets the named parameters from KLMClient
      *
      * @param client
      * @return the named parameters map
      * @throws TklmDataStoreException
      */
     private NamedParameters getNamedParametersMap(KLMClient client)
          throws TklmDataStoreException {
          String methodName = "getNamedParametersMap(KLMClient)";  
          
          debug.entry("klmstoreapi", className, methodName);

          NamedParameters np = new NamedParameters();

          try {
            // The UUID is generated first, using the CLIENT label. A KLMException from the
            // generator is rethrown as a TklmDataStoreException that carries only the message
            // text.
            np.addParam("UUID", UUIDFactory.getInstance().createUUID(
                      "CLIENT"));
          } catch (KLMException ex) {
			throw new TklmDataStoreException(ex.getMessage());
          }
          
          // Type, host and port are always added, even when null, so the insert always names these
          // columns. For example, a client with only host and port set still produces UUID, TYPE,
          // IP_HOSTNAME and PORT.
          np.addParam(ClientEntity.COLUMN_TYPE, client.getType());
          np.addParam(ClientEntity.COLUMN_IP_HOSTNAME,
                    client.getHost());
          np.addParam(ClientEntity.COLUMN_PORT, client.getPort());


      // Each optional value below is added only when it is non-null, so absent fields are left out
      // of the parameter map.
      if (client.getPrimaryEMail() != null)
           np.addParam(ClientEntity.COLUMN_PRI_EMAIL, client
                    .getPrimaryEMail());
      if (client.getPrimaryPhone() != null)
           np.addParam(ClientEntity.COLUMN_PRI_PHONE, client
                    .getPrimaryPhone());
      if (client.getBackupEMail() != null)
           np.addParam(ClientEntity.COLUMN_BKUP_EMAIL, client
                    .getBackupEMail());
      if (client.getBackupPhone() != null)
           np.addParam(ClientEntity.COLUMN_BKUP_PHONE, client
                    .getBackupPhone());
      if (client.getCapabilities() != null)
           np.addParam(ClientEntity.COLUMN_CAPABILITIES, client
                    .getCapabilities());
      if (client.getMechanisms() != null)
           np
                    .addParam(ClientEntity.COLUMN_MECHANISMS, client
                              .getMechanisms());
      if (client.getInformation() != null)
           np.addParam(ClientEntity.COLUMN_INFO, client.getInformation());
      if (client.getCryptoUsage() != null)
           np.addParam(ClientEntity.COLUMN_CRYPTO_USAGE,client.getCryptoUsage());
      // The device type UUID is numeric, so a value of -1, not null, is what leaves DEV_TYPE_UUID
      // out of the insert.
      if (client.getDeviceTypeUUID() != -1)
    	  	np.addParam(ClientEntity.COLUMN_DEV_TYPE_UUID,client.getDeviceTypeUUID());
      if (client.getName() != null)
	    	  	np.addParam(ClientEntity.COLUMN_NAME,client.getName());
        
      if (client.getAdditionalInfo1() != null)
      	np.addParam(ClientEntity.COLUMN_ADD_COL_1, client.getAdditionalInfo1());
      if (client.getAdditionalInfo2() != null)
      	np.addParam(ClientEntity.COLUMN_ADD_COL_2, client.getAdditionalInfo2());
      if (client.getAdditionalInfo3() != null)
      	np.addParam(ClientEntity.COLUMN_ADD_COL_3, client.getAdditionalInfo3());
      if (client.getAdditionalInfo4() != null)
      	np.addParam(ClientEntity.COLUMN_ADD_COL_4, client.getAdditionalInfo4());
      if (client.getAdditionalInfo5() != null)
      	np.addParam(ClientEntity.COLUMN_ADD_COL_5, client.getAdditionalInfo5());
        
          debug.exit("klmstoreapi", className, methodName);
          return np;
     }

}
