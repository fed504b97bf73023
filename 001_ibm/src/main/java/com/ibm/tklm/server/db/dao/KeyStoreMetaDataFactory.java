/*
 * Builds the column values for a new KMT_KEYSTR row from a KLMKeyStore and inserts it.
 * getNamedParametersMap decides each column value, including a generated UUID and a starting
 * version. After the insert, create reads the UUID and VERSION back out of that same parameter set
 * and copies them onto the keystore it was given.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

class KeyStoreMetaDataFactory {

	private static KeyStoreMetaDataFactory factory = null;

	private final static String CLASS_NAME = KeyStoreMetaDataEntity.class.getName();

	private final KMSDebug debug=KMSDebug.getDebug();

	public static KeyStoreMetaDataFactory getInstance() {
		if (factory == null)
			factory = new KeyStoreMetaDataFactory();
		return factory;
	}
	/**
	 * Returns null for a null keystore; otherwise returns the argument itself, now carrying the
	 * new UUID and version 0.
	 */
	public KLMKeyStore create (KLMKeyStore keyStore)throws TklmDataStoreException {
		String methodName = "create(keyStore)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, keyStore);

		if(null == keyStore)
		{
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameter. Return null");
			return null;
		}

		Insert insert = new Insert();
		NamedParameters params = getNamedParametersMap(keyStore);
		insert.execute(KeyStoreMetaDataEntity.TABLE_NAME,"",params);
		keyStore.setKeyStoreUuid((String)params.getParamValue("UUID"));
		keyStore.setVersion((Integer)params.getParamValue("VERSION"));
		debug.exit("klmstoreapi", CLASS_NAME, methodName, keyStore);
		return keyStore;

	}
	private NamedParameters getNamedParametersMap(KLMKeyStore keyStore) throws TklmDataStoreException {
		String methodName = "getNamedParametersMap(keyStore)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, keyStore);
		NamedParameters np = new NamedParameters();
		try {
			np.addParam("UUID",
					UUIDFactory.getInstance().createUUID(
							"KEYSTORE"));
		} catch (KLMException ex) {
			// A KLMException from UUID generation is rethrown as a TklmDataStoreException that
			// keeps only its message.
			throw new TklmDataStoreException(ex.getMessage());
		}
		np.addParam(KeyStoreMetaDataEntity.COLUMN_KEYSTORELOCATION,keyStore.getKeyStoreLocation());
		// An unnamed keystore is named after its UUID
		String keyStoreName=keyStore.getKeyStoreName();
		if(null==keyStoreName)
			keyStoreName=(String)np.getParamValue("UUID");
		np.addParam(KeyStoreMetaDataEntity.COLUMN_KEYSTORENAME,keyStoreName);
		// The char[] password is stored as a String. When there is no password, the KEYSTOREPWD
		// column is left out of the insert entirely.
		String pwd=(null==keyStore.getKeyStorePwd())?null:String.valueOf(keyStore.getKeyStorePwd());
		if(null!=pwd)
			np.addParam(KeyStoreMetaDataEntity.COLUMN_KEYSTOREPWD,pwd);
		np.addParam(KeyStoreMetaDataEntity.COLUMN_KEYSTORETYPE,keyStore.getKeyStoreType());
		String ksType = keyStore.getKeyStoreType();

		// USERID is kept only for the type strings in RACFKEYSTORES, matched after lowercasing;
		// any other type writes an explicit null even if the object has a user id.
		if ((KeyStoreMetaDataEntity.RACFKEYSTORES.contains(ksType.toLowerCase()))) {
			np.addParam(KeyStoreMetaDataEntity.COLUMN_USERID, keyStore.getUserId());
		}
		else{
			np.addParam(KeyStoreMetaDataEntity.COLUMN_USERID, (String)null);			
		}

		// New rows start at version 0, and create copies this value back onto the keystore.
		np.addParam("VERSION",0);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, np);
		return np;

	}

}
