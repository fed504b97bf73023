package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Iterator;

/**
 * Singleton data-access entity for application-specific information. Each row is one value of the
 * attribute, keyed by MANAGED_OBJECT_UUID plus INDEX_ID, storing a namespace and an info string.
 */
public class ApplicationSpecificInformationEntity extends TklmEntity {

	public static final String TABLE_NAME = "KMT_KMIP_ATTR_APPINFO";
	public static final String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";
	public static final String COLUMN_APP_NAMESPACE = "APP_NAMESPACE";
	public static final String COLUMN_APP_INFO = "APP_INFO";
	public static final String COLUMN_INDEX = "INDEX_ID";

	private static final String CLASS_NAME = ApplicationSpecificInformationEntity.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private static ApplicationSpecificInformationEntity theInstance = null;

	/**
	 * We don't want people to instantiate us directly.
	 */
	private ApplicationSpecificInformationEntity() {
	}

	/**
	 * Returns an ApplicationSpecificInformationEntity instance
	 * @return An ApplicationSpecificInformationEntity
	 */
	public static ApplicationSpecificInformationEntity getInstance() {
		// The lazy check is unsynchronized, so two threads racing here can each build an instance;
		// the class holds no per-call state, so either copy behaves the same.
		if (theInstance == null) {
			theInstance = new ApplicationSpecificInformationEntity();
		}
		return theInstance;
	}

	/**
	 * Create from a KMIP ApplicationSpecificInformation
	 * @param objectUuid A String containing a UUID for the appID
	 * @param appID A KMIP client ApplicationSpecificInformation to create a KMIP server ApplicationSpecificInformation
	 * @return A KMIP server ApplicationSpecificInformation
	 */
	public ApplicationSpecificInformation create(String objectUuid, ApplicationSpecificInformation appID) throws TklmDataStoreException{

		final String methodName = "create(String, ApplicationSpecificInformation)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, appID});

		// Choosing the index and retrying on a duplicate key happen in the factory; this method
		// adds only tracing around that call.
		ApplicationSpecificInformationFactory entity = ApplicationSpecificInformationFactory.getInstance();
		ApplicationSpecificInformation newAppID = entity.create(objectUuid, appID);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, newAppID);
		return newAppID;
	}

	/**
	 *  Looks up an ApplicationSpecificInformation housed on the KMT_KMIP_ATTR_APPINFO table
	 *  @param objectUuid A String representing the uuid of an ApplicationSpecificInformation
	 *  @return An ApplicationSpecificInformation
	 */
	public ApplicationSpecificInformation lookup(final String objectUuid) throws TklmDataStoreException{
		final String methodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] {objectUuid});

		ApplicationSpecificInformation appID = ApplicationSpecificInformationSearch.getInstance().lookup(objectUuid);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, appID);

		return appID;
	}

	/**
	 *  Deletes an ApplicationSpecificInformation from the KMT_KMIP_ATTR_APPINFO table
	 *  @param objectUuid A String representing the UUID for the managed object
	 *  @param appID An ApplicationSpecificInformation
	 */
	public void delete(String objectUuid, ApplicationSpecificInformation appID) throws TklmDataStoreException{
		final String methodName = "delete(String, ApplicationSpecificInformation)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] {objectUuid, appID});

		Delete delete = new Delete();
		// Removes just the single row found by the object UUID and the first entry's index. Any
		// other entries passed in are ignored.
		delete.deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(objectUuid, appID));

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	/**
	 *  Updates an ApplicationSpecificInformation housed on the KMT_KMIP_ATTR_APPINFO table
	 *  @param objectUuid A String representing the UUID for the managed object
	 *  @param appID An ApplicationSpecificInformation
	 *  @return An ApplicationSpecificInformation or null if not found
	 */
	public ApplicationSpecificInformation update(final String objectUuid, ApplicationSpecificInformation appID) throws TklmDataStoreException{
		final String methodName = "update(String, ApplicationSpecificInformation)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {objectUuid, appID});

		ApplicationSpecificInformation ans = null;

		NamedParameters updateThis = new NamedParameters();
		// The new identifier and namespace are taken from the first entry alone, and they
		// overwrite only the row at that entry's index.
		IndexedAttributeValue indexedAV = appID.getEntryAt(0);
		// The identifier value is written into the APP_INFO column; the namespace goes to
		// APP_NAMESPACE.
		updateThis.addParam(COLUMN_APP_INFO, ((ApplicationSpecificInformation.ApplicationSpecificInformationValue) indexedAV.getAVI()).getIdentifier());
		updateThis.addParam(COLUMN_APP_NAMESPACE, ((ApplicationSpecificInformation.ApplicationSpecificInformationValue) indexedAV.getAVI()).getNamespace());

		Update update = new Update();
		update.execute(TABLE_NAME, null, updateThis, getNamedParametersMap(objectUuid, appID));
		// The returned value is read back from the table, so it holds every stored value for the
		// object, not only the one updated, and is null when no rows are left.
		ans = ApplicationSpecificInformationSearch.getInstance().lookup(objectUuid);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, ans);
		return ans;
	}

	/**
	 *  Deletes ALL ApplicationSpecificInformations housed on the KMT_KMIP_ATTR_APPINFO table matching the specified UUID
	 *  @param uuid A String representing the UUID for which the correlating ApplicationSpecificInformation entries are to be deleted
	 */
	public void deleteByUuid(String uuid) throws TklmDataStoreException {
		final String methodName = "deleteByUuid(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});

		NamedParameters params = new NamedParameters();
		params.addParam(COLUMN_MANAGED_OBJECT_UUID, uuid);

		Delete delete = new Delete();
		// Filtering on the UUID alone deletes every indexed value the object has.
		delete.deleteByANDFilter(TABLE_NAME, null, params);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, uuid);
	}

	/**
	 * Builds the row key from the UUID and the first entry's index, with a null index read as 0.
	 * Calling next() throws if appID has no entries.
	 */
	private NamedParameters getNamedParametersMap(String objectUuid, ApplicationSpecificInformation appID) {
		final String methodName = "getNamedParametersMap(String, ApplicationSpecificInformation)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		NamedParameters np = new NamedParameters();
		np.addParam(COLUMN_MANAGED_OBJECT_UUID, objectUuid);
		Iterator<IndexedAttributeValue> iter = appID.getIterator();
		int index = 0;
		// Only the first entry's index is used, so a multi-entry appID addresses just one row.
		Integer indexI = iter.next().getIndex();
		if(indexI != null) {index = indexI;}
		np.addParam(COLUMN_INDEX, index);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return np;
	}

}
