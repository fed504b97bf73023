package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Iterator;

/**
 * Singleton data-access entity for the alternative-name table; each row is one value of a managed
 * object's AlternativeName, keyed by MANAGED_OBJECT_UUID plus INDEX_ID.
 */
public class AlternativeNameEntity extends TklmEntity {

	public static final String TABLE_NAME = "KMT_KMIP_ATTR_ALTERNATIVE_NAME";
	public static final String COLUMN_INDEX = "INDEX_ID";
	public static final String COLUMN_ATTR_NAME = "ALTERNATIVE_NAME";
	public static final String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";
	public static final String COLUMN_TYPE = "TYPE";

	private static final String CLASS_NAME = AlternativeNameEntity.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private static AlternativeNameEntity theInstance = null;

	/**
	 * We don't want people to instantiate us directly.
	 */
	private AlternativeNameEntity() {
	}

	/**
	 * Returns an AlternativeNameEntity instance
	 * @return An AlternativeNameEntity
	 */
	public static AlternativeNameEntity getInstance() {
		// The lazy check is unsynchronized, so two threads racing here can each build an instance;
		// the class holds no per-call state, so either copy behaves the same.
		if (theInstance == null) {
			theInstance = new AlternativeNameEntity();
		}
		return theInstance;
	}

	/**
	 * Create from a KMIP AlternativeName
	 * @param objectUuid A String containing a UUID for the AlternativeName
	 * @param altName A KMIP client AlternativeName to create a KMIP server AlternativeName
	 * @return A KMIP server AlternativeName
	 */
	public AlternativeName create(String objectUuid, AlternativeName altName) throws TklmDataStoreException{

		final String methodName = "create(String, AlternativeName)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { objectUuid, altName});

		// Index selection and retry on duplicate keys live in the factory; this method only adds
		// tracing around it.
		AlternativeNameFactory entity = AlternativeNameFactory.getInstance();
		AlternativeName newAlternativeName = entity.create(objectUuid, altName);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, newAlternativeName);
		return newAlternativeName;
	}

	/**
	 *  Looks up an AlternativeName housed on the KMT_KMIP_ATTR_ALTERNATIVE_NAME table
	 *  @param objectUuid A String representing the uuid of an AlternativeName
	 *  @return An AlternativeName
	 */
	public AlternativeName lookup(final String objectUuid) throws TklmDataStoreException{
		final String methodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[]{objectUuid});

		AlternativeName altName = AlternativeNameSearch.getInstance().lookup(objectUuid);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, altName);

		return altName;
	}

	/**
	 *  Deletes an AlternativeName from the KMT_KMIP_ATTR_ALTERNATIVE_NAME table
	 *  @param objectUuid A String representing the UUID for the managed object
	 *  @param altName An AlternativeName
	 */
	public void delete(String objectUuid, AlternativeName altName) throws TklmDataStoreException{
		final String methodName = "delete(String, AlternativeName)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] {objectUuid, altName});

		Delete delete = new Delete();
		// Removes only the single row matching the object UUID and the index of the first entry in
		// altName; any further entries in altName are ignored.
		delete.deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(objectUuid, altName));

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	/**
	 *  Updates an AlternativeName housed on the KMT_KMIP_ATTR_ALTERNATIVE_NAME table
	 *  @param objectUuid A String representing the UUID for the managed object
	 *  @param altName An AlternativeName
	 *  @return An AlternativeName or null if not found
	 */
	public AlternativeName update(final String objectUuid, AlternativeName altName) throws TklmDataStoreException{
		final String methodName = "update(String, AlternativeName)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {objectUuid, altName});
		AlternativeName ans = null;

		NamedParameters updateThis = new NamedParameters();
		// Only the first entry supplies the new value, and only the row at that entry's index is
		// rewritten.
		IndexedAttributeValue indexedAV = altName.getEntryAt(0);
		updateThis.addParam(COLUMN_ATTR_NAME, ((AlternativeName.AlternativeNameValue) indexedAV.getAVI()).getValue());

		Update update = new Update();
		update.execute(TABLE_NAME, null, updateThis, getNamedParametersMap(objectUuid, altName));
		// The result is re-read from the table, so it holds every value stored for the object, not
		// just the updated one, and is null if no rows remain.
		ans = AlternativeNameSearch.getInstance().lookup(objectUuid);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, ans);
		return ans;
	}

	/**
	 *  Deletes ALL AlternativeNames housed on the KMT_KMIP_ATTR_ALTERNATIVE_NAME table matching the specified UUID
	 *  @param uuid A String representing the UUID for which the correlating AlternativeName entries are to be deleted
	 */
	public void deleteByUuid(String uuid) throws TklmDataStoreException {
		final String methodName = "deleteByUuid(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});

		NamedParameters params = new NamedParameters();
		params.addParam(COLUMN_MANAGED_OBJECT_UUID, uuid);

		Delete delete = new Delete();
		// With only the UUID in the filter, every index stored for the object is removed.
		delete.deleteByANDFilter(TABLE_NAME, null, params);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, uuid);
	}

	/**
	 * Builds the row key from the UUID and the first entry's index; a null index becomes 0. The
	 * first call to next() throws if altName has no entries.
	 */
	private NamedParameters getNamedParametersMap(String objectUuid, AlternativeName altName) {
		final String methodName = "getNamedParametersMap(String, AlternativeName)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		NamedParameters np = new NamedParameters();
		np.addParam(COLUMN_MANAGED_OBJECT_UUID, objectUuid);
		Iterator<IndexedAttributeValue> iter = altName.getIterator();
		int index = 0;
		Integer indexI = iter.next().getIndex();
		if(indexI != null) {index = indexI;}
		np.addParam(COLUMN_INDEX, index);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return np;
	}

}
