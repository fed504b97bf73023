/*
 * Inserts one row into KMT_KMIP_CLIENT_ENCRYPT_DECRYPT from a KMIPClientEncryptDecrypt.
 * getNamedParametersMap maps the client UUID, key UUID, IV flag and operation onto their columns.
 * create passes that map to Insert and then copies the key UUID from the map back onto the same
 * object, which it returns.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMIPClientEncryptDecrypt;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

public class ClientEncryptDecryptFactory {
    private static ClientEncryptDecryptFactory factory = null;
	private static final String className = ClientEncryptDecryptFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Lazily creates one shared factory on first use.
	 */
	public static ClientEncryptDecryptFactory getInstance() {
		if (factory == null) {
			factory = new ClientEncryptDecryptFactory();
		}
		return factory;
	}

    KMIPClientEncryptDecrypt create(KMIPClientEncryptDecrypt clientOperation) throws TklmDataStoreException {
    	String methodName = "create(KMIPClientEncryptDecrypt)";
        // clientOperation must not be null, since its toString is called before anything else.
        debug.entry("klmstoreapi", className, "create(KMIPClientEncryptDecrypt)", new Object[] {clientOperation.toString()});

    	Insert insert = new Insert();
        NamedParameters params = getNamedParametersMap(clientOperation);
        insert.execute(ClientEncryptDecryptEntity.TABLE_NAME, "", params);

        // The key UUID is read back from the parameter map after the insert and set on the object
        // the caller passed in.
        clientOperation.setKeyUuid((String) params.getParamValue(ClientEncryptDecryptEntity.KEY_UUID));

        debug.exit("klmstoreapi", className, "create(KMIPClientEncryptDecrypt)", clientOperation.toString());
        return clientOperation;
    }


    private NamedParameters getNamedParametersMap(KMIPClientEncryptDecrypt clientOperation) {
        String methodName = "getNamedParametersMap(KMIPClientEncryptDecrypt)";
        debug.entry("klmstoreapi", className, "getNamedParametersMap(KMIPClientEncryptDecrypt)");

        NamedParameters np = new NamedParameters();
        // Column names come from the constants in ClientEncryptDecryptEntity, so they match what
        // the search side reads.
        np.addParam(ClientEncryptDecryptEntity.CLIENT_UUID, clientOperation.getClientUuid());
        np.addParam(ClientEncryptDecryptEntity.KEY_UUID, clientOperation.getKeyUuid());
        np.addParam(ClientEncryptDecryptEntity.IV_FLAG, clientOperation.getIvFlag());
        np.addParam(ClientEncryptDecryptEntity.OPERATION, clientOperation.getOperation());
        
        debug.exit("klmstoreapi", className, "getNamedParametersMap(KMIPClientEncryptDecrypt)");
        return np;
    }
}
