package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

/**
 * Updates entries in the KMT_KEYSTR_RN table.
 */
class KeyStoreRelationUpdate {

	private KMSDebug debug = KMSDebug.getDebug();

	/**
	 * The one static instance of this class
	 */
	private static KeyStoreRelationUpdate theInstance = null;
	public static final String CLASS_NAME = KeyStoreRelationUpdate.class.getName();

	/**
	 * Private constructor meaning instances of this class can only be created
	 * internally. Use getInstance() to get a handle to an instance of this
	 * class.
	 */
	private KeyStoreRelationUpdate() {

	}

	/**
	 * Get the instance of this class
	 */
	public static KeyStoreRelationUpdate getInstance() {
		if (theInstance == null) {
			theInstance = new KeyStoreRelationUpdate();
		}
		return theInstance;
	}

	/**
	 * Updates the device type of the KMT_KEYSTR_RN entry matching the
	 * relation's UUID, key store id and alias.
	 * @param ksr the relation holding the filter values and the new device type
	 * @return false if ksr is null, true otherwise
	 * @throws TklmDataStoreException
	 */
	public boolean update(TklmKeyStoreRelation ksr)
			throws TklmDataStoreException {
		final String methodName = "update(keyStoreUuid, keyAlias, newDeviceType)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{ksr});

		if (ksr == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName,
					"Null parameter");
			return false;
		}

		String keyUuid = ksr.getUuid();
		String keyAlias = ksr.getAlias();
		String keyStoreId = ksr.getKeyStoreId();
		int newDeviceType = ksr.getDeviceType();

		// UUID, key store id and alias must all match. Only DEVICE_TYPE_ID is written, so no other
		// field of ksr is used.
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam("UUID", keyUuid);
		filterParams.addParam("KEYSTOREID", keyStoreId);
		filterParams.addParam("ALIAS", keyAlias);

		NamedParameters updateParams = new NamedParameters();
		updateParams.addParam("DEVICE_TYPE_ID", newDeviceType);

		Update update = new Update();
		update.execute("KMT_KEYSTR_RN", "", updateParams, filterParams);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		// The outcome of execute is not examined, so true only means ksr was non-null, not that a
		// row was changed.
		return true;
	}
	

}
