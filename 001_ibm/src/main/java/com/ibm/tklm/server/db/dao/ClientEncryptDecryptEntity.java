package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMIPClientEncryptDecrypt;

/**
 * Entity facade for the client encrypt/decrypt table; column name constants here are shared by the
 * factory and search classes.
 */
public class ClientEncryptDecryptEntity extends TklmEntity {
	private static final String className = ClientEncryptDecryptEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

	public static final String TABLE_NAME        = "KMT_KMIP_CLIENT_ENCRYPT_DECRYPT";
	public static final String CLIENT_UUID       = "CLIENT_UUID";
	public static final String KEY_UUID          = "KEY_UUID";
	public static final String IV_FLAG	         = "IV_FLAG";
	public static final String OPERATION         = "OPERATION";
	
	private static ClientEncryptDecryptEntity theInstance = null;

	/**
	 * Private constructor; use getInstance to obtain the shared ClientEncryptDecryptEntity.
	 */
	private ClientEncryptDecryptEntity() {
	}

	/**
	 * Returns the shared instance of this entity, creating it on first use.
	 * @return the ClientEncryptDecryptEntity instance
	 */
	public static ClientEncryptDecryptEntity getInstance() {
			// Lazy creation without synchronization, so concurrent first calls may each build an
			// instance; the object holds no state beyond the debug handle.
			if (theInstance == null) {
				theInstance = new ClientEncryptDecryptEntity();
			}
		return theInstance;
	}

	/**
	 * Store a KMIPClientEncryptDecrypt record.
	 * @param operationEncryptDecrypt The KMIPClientEncryptDecrypt object to be stored.
	 * @return The KMIPClientEncryptDecrypt object of the newly saved data.
	 * @throws TklmDataStoreException if an error occurs while storing the data.
	 */
	public KMIPClientEncryptDecrypt create(KMIPClientEncryptDecrypt operationEncryptDecrypt) throws TklmDataStoreException {
		String methodName = "create(KMIPClientEncryptDecrypt)";
		debug.entry("klmstoreapi", className, methodName,
				((operationEncryptDecrypt != null) ? new Object[] {operationEncryptDecrypt} : new Object[] {"null"}));

		// The factory dereferences its argument, so a null record fails there even though the
		// trace above accepts it.
		KMIPClientEncryptDecrypt klmClient = ClientEncryptDecryptFactory.getInstance().create(operationEncryptDecrypt);

		debug.exit("klmstoreapi", className, methodName, new Object[] {klmClient});
		return klmClient;
	}


	/**
	 * Find the KMIPClientEncryptDecrypt by key
	 * @param uuid The key uuid.
	 * @return The KMIPClientEncryptDecrypt object of the located data, or null if uuid is null or nothing is found.
	 * @throws TklmDataStoreException if an error occurs in the SQL, etc.
	 */
	public KMIPClientEncryptDecrypt lookup(String uuid) throws TklmDataStoreException {
		String methodName = "lookup(uuid)";
		debug.entry("klmapi", className, methodName, new Object[] {uuid});

		// A null uuid returns null without querying, so callers can't tell it apart from "not
		// found".
		if (uuid == null) {
			debug.exit("klmapi", className, methodName, null);
			return null;
		}

		ClientEncryptDecryptSearch search = ClientEncryptDecryptSearch.getInstance();
		KMIPClientEncryptDecrypt client = search.lookup(uuid);

		debug.exit("klmapi", className, methodName, client);
		return client;
	}


	
}
