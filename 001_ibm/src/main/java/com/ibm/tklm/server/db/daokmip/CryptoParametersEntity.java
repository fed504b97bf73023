/*
 * Stores and maintains the cryptographic-parameters attribute of a managed object as rows of one
 * table, one row per indexed value, matched by object UUID and INDEX_ID. Creating values is handed
 * to CryptoParametersFactory and reading them to CryptoParametersSearch. Deleting and updating are
 * done here with a filter built from the UUID and the index of the first supplied entry. Update
 * writes the same column encoding that the search decodes, with -1 for an absent enum field and 0
 * or 1 for the IV flag.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Crypto;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Hash;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.IVFlag;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Mode;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Padding;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.ParametersValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Role;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Iterator;

public class CryptoParametersEntity extends TklmEntity {

	public static final String TABLE_NAME = "KMT_KMIP_ATTR_CRYPTOPARAMS";
	public static final String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";
	public static final String COLUMN_MODE = "BLOCK_CIPHER_MODE";
	public static final String COLUMN_HASH = "HASHING_ALGORITHM";
	public static final String COLUMN_PADDING = "PADDING_METHOD";
	public static final String COLUMN_ROLE = "ROLE_TYPE";
	public static final String COLUMN_IVFLAG = "RANDOM_IV";
	public static final String COLUMN_INDEX = "INDEX_ID";
	public static final String COLUMN_CRYPTO = "CRYPTOGRAPHIC_ALGORITHM";

	private static final String CLASS_NAME = CryptoParametersEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private static CryptoParametersEntity theInstance = null;

	private CryptoParametersEntity() {
	}

	/**
	 * The single instance is made on the first call and returned on every later call.
	 */
	public static CryptoParametersEntity getInstance() {
		if (theInstance == null) {
			theInstance = new CryptoParametersEntity();
		}
		return theInstance;
	}

	/**
	 * Hands the whole list to the factory, which gives each value a free index. The returned
	 * Parameters carries those indices, which may differ from the ones supplied.
	 */
	public Parameters create(String objectUuid, Parameters parameters) throws TklmDataStoreException {
		String methodName = "create(String, Parameters)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, parameters });

		CryptoParametersFactory factory = CryptoParametersFactory.getInstance();
		Parameters newParameters = factory.create(objectUuid, parameters);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, newParameters);
		return newParameters;
	}

	/**
	 * Returns every stored value for the object in ascending index order, or null when it has no
	 * rows.
	 */
	public Parameters lookup(String objectUuid) throws TklmDataStoreException {
		String methodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid });

		CryptoParametersSearch search = CryptoParametersSearch.getInstance();

		Parameters parameters = search.lookup(objectUuid);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, parameters);
		return parameters;
	}

	/**
	 * Removes only the row matching the UUID and the first entry's index. Any further entries in
	 * parameters are ignored.
	 */
	public void delete(String objectUuid, Parameters parameters) throws TklmDataStoreException {
		String methodName = "delete(String, parameters)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, parameters });

		Delete delete = new Delete();
		delete.deleteByANDFilter(CryptoParametersEntity.TABLE_NAME, null, getNamedParametersMap(objectUuid, parameters));

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	public Parameters update(String objectUuid, Parameters parameters) throws TklmDataStoreException {
		String methodName = "update(String, Parameters)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, parameters });
		Parameters ans = null;
		NamedParameters updateThis = new NamedParameters();
		// Only the first entry is written. Its index, read through getNamedParametersMap, picks
		// which row is changed.
		IndexedAttributeValue indexedAV = parameters.getEntryAt(0);
		Mode mode = ((ParametersValue) indexedAV.getAVI()).getMode();
		Hash hash = ((ParametersValue) indexedAV.getAVI()).getHash();
		Padding padding = ((ParametersValue) indexedAV.getAVI()).getPadding();
		Role role = ((ParametersValue) indexedAV.getAVI()).getRole();
		IVFlag ivFlag = ((ParametersValue) indexedAV.getAVI()).getIvFlag();
		Crypto crypto = ((ParametersValue) indexedAV.getAVI()).getCrypto();

		// An absent field is stored as -1, which the search reads back as null.
		updateThis.addParam(CryptoParametersEntity.COLUMN_MODE, (mode != null) ? mode.getValue() : -1);
		updateThis.addParam(CryptoParametersEntity.COLUMN_HASH, (hash != null) ? hash.getValue() : -1);
		updateThis.addParam(CryptoParametersEntity.COLUMN_CRYPTO, (crypto != null) ? crypto.getValue() : -1);
		updateThis.addParam(CryptoParametersEntity.COLUMN_PADDING, (padding != null) ? padding.getValue() : -1);

		updateThis.addParam(CryptoParametersEntity.COLUMN_ROLE, (role != null) ? role.getValue() : -1);

		// A missing IV flag is stored as 0, the same as false. It therefore reads back as
		// IVFlag(false), not null.
		updateThis.addParam(CryptoParametersEntity.COLUMN_IVFLAG, ivFlag != null ? (ivFlag.getValue() ? 1 : 0) : 0);

		Update update = new Update();
		update.execute(CryptoParametersEntity.TABLE_NAME, null, updateThis,
				getNamedParametersMap(objectUuid, parameters));

		// Re-reads all rows for the UUID, so the result holds every value of the object, not just
		// the updated one. It is null if no row exists, for example when no row matched the
		// filter.
		ans = CryptoParametersSearch.getInstance().lookup(objectUuid);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, ans);
		return ans;
	}

	/**
	 * Removes every row of the object, whatever its index.
	 */
	public void deleteByUuid(String uuid) throws TklmDataStoreException {
		String methodName = "deleteByUuid(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });

		NamedParameters params = new NamedParameters();
		params.addParam(CryptoParametersEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);

		Delete delete = new Delete();
		delete.deleteByANDFilter(CryptoParametersEntity.TABLE_NAME, null, params);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, uuid);
	}

	/**
	 * Builds an AND filter of the UUID and one index. For example, uuid "u" with a first entry at
	 * index 3 gives MANAGED_OBJECT_UUID = u AND INDEX_ID = 3.
	 */
	private NamedParameters getNamedParametersMap(String objectUuid, Parameters parameters) {
		String methodName = "getNamedParametersMap(String, Parameters)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		NamedParameters np = new NamedParameters();
		np.addParam(CryptoParametersEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
		int index = 0;
		Iterator<IndexedAttributeValue> iter = parameters.getIterator();
		// Only the first entry is read, so parameters must hold at least one entry or next()
		// fails.
		Integer indexI = iter.next().getIndex();
		// A missing index defaults to 0
		if (indexI != null) {
			index = indexI.intValue();
		}
		np.addParam(CryptoParametersEntity.COLUMN_INDEX, index);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return np;
	}

}
