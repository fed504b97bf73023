package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Iterator;

/**
 * Standard Wrapper class for main functional API call.<br>
 * Edit this as necessary whenever anything related to Key Object Attribute changes.
 * 
 */
public class DigestEntity extends TklmEntity {

	public final static String TABLE_NAME = "KMT_KMIP_ATTR_DIGEST";
	public final static String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";
	public final static String COLUMN_HASHING_ALGORITHM = "HASHING_ALGORITHM";
	public final static String COLUMN_DIGEST_VALUE = "DIGEST_VALUE";
	public final static String COLUMN_INDEX = "INDEX_ID";
	public final static String COLUMN_KEY_FORMAT = "KEY_FORMAT";
	
	private static final String CLASS_NAME = DigestEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

    private static DigestEntity theInstance = null;

	private DigestEntity() {
		super();
	}

	/**
	 * Returns the one and only <code>DigestEntity</code> object.
	 * 
	 * @return <code>DigestEntity</code>
	 */
	public static DigestEntity getInstance() {
		if (theInstance == null) {
			theInstance = new DigestEntity();
		}
		return theInstance;

	}
	
	/**
	 * Create a database entry from the supplied <code>Digest</code> object.
	 * 
	 * @param objectUuid The object's uuid of interest.
	 * 
	 * @param digest The <code>Digest</code> object.
	 * 
	 * @return The entry from the database. If there were any database
	 *         generated attributes, they would be filled in the returned
	 *         object.
	 * 
	 * @throws TklmDataStoreException
	 */	
	public Digest create(String objectUuid, Digest digest) throws TklmDataStoreException {
		String methodName = "create(String, Digest)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
			new Object[] { objectUuid, digest });
		Digest newDigest = DigestFactory.getInstance().create(objectUuid, digest);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, newDigest);
		return newDigest;
	}

	/**
	 * Look up a database entry with the object uuid. The database entry will be
	 * translated into a <code>Digest</code> object and returned.
	 *
	 * @param objectUuid The object's uuid of the entry.
	 *
	 * @return Digest, The <code>Digest</code> object.
	 *
	 * @throws TklmDataStoreException if something goes wrong.
	 */

	public Digest lookup(String objectUuid) throws TklmDataStoreException {
		String methodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { objectUuid });
		Digest digest = DigestSearch.getInstance().lookup(objectUuid);
		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				digest);
		return digest;
	}

	/**
	 * Deletes only the row for the uuid and the index of the first entry in digest.
	 */
	public void delete(String objectUuid, Digest digest) throws TklmDataStoreException {
		String methodName = "delete(String, Digest)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
			new Object[] { objectUuid, digest });
		Delete delete = new Delete();
		delete.deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(objectUuid, digest));
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}
	
	/**
	 * Rewrites digest value, hashing algorithm and key format of the row found by uuid and the
	 * first entry's index; further entries are ignored.
	 */
	public Digest update(String objectUuid, Digest digest) throws TklmDataStoreException {
		String methodName = "update(String, Digest)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, digest });
		Digest ans = null;
		NamedParameters updateThis = new NamedParameters();
		IndexedAttributeValue indexedAV = digest.getEntryAt(0);
		Digest.DigestValue dv = (Digest.DigestValue) indexedAV.getAVI();
		// The digest bytes are stored as a hex string.
		updateThis.addParam(COLUMN_DIGEST_VALUE, Digest.toHexString(dv.getDigest()));
		int hashingAlgorithm = dv.getValue();
		updateThis.addParam(COLUMN_HASHING_ALGORITHM, hashingAlgorithm);
		int keyFormat = dv.getFormat();
		updateThis.addParam(COLUMN_KEY_FORMAT, keyFormat);
		Update update = new Update();
		// We are only allowing the user to change the digest value;  all the primary key attributes must be the same.
		update.execute(DigestEntity.TABLE_NAME, null, updateThis, getNamedParametersMap(objectUuid, digest));
		// The result is reread from the database by uuid rather than built from the input.
		ans = DigestSearch.getInstance().lookup(objectUuid);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, ans);
		return ans;
	}

	public void deleteByUuid(String uuid) throws TklmDataStoreException {
		final String methodName = "deleteByUuid(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
			new Object[] {uuid});
		
		NamedParameters params = new NamedParameters();
		params.addParam(COLUMN_MANAGED_OBJECT_UUID, uuid);
		Delete delete = new Delete();
		delete.deleteByANDFilter(TABLE_NAME, null, params);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, uuid);
	}
	/**
	 * Private method to return the named parameters used to modify the database. 
	 * 
	 * @param digest The Digest object to parse into the map.
	 * 
	 * @return <code>NamedParameters</code>
	 */
	private NamedParameters getNamedParametersMap(String objectUuid, Digest digest) {
		String methodName = "getNamedParametersMap(String, Digest)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		NamedParameters np = new NamedParameters();
		np.addParam(DigestEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
		Iterator<IndexedAttributeValue> iter = digest.getIterator();
		int index = 0;
		Integer indexI = iter.next().getIndex();
		if (indexI != null) {
			index = indexI.intValue();
		}
		np.addParam(DigestEntity.COLUMN_INDEX, index);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return np;
	}
	
}
