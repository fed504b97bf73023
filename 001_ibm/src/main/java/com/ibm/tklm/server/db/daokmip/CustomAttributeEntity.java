package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Collection;
import java.util.Iterator;

/**
 * Standard Wrapper class for main functional API call.<br>
 * Edit this as necessary whenever anything related to Key Object Attribute changes.
 * 
 */
public class CustomAttributeEntity extends TklmEntity {

	public final static String TABLE_NAME = "KMT_KMIP_ATTR_CUSTOM";
	public final static String COLUMN_INDEX = "INDEX_ID";
	public final static String COLUMN_ATTR_NAME = "ATTR_NAME";
	public final static String COLUMN_ATTR_VALUE = "ATTR_VALUE";
	public final static String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";
	public final static String COLUMN_TYPE = "TYPE";
	
	private static final String CLASS_NAME = CustomAttributeEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

    private static CustomAttributeEntity theInstance = null;

	private CustomAttributeEntity() {
		super();
	}

	/**
	 * Returns the one and only <code>CustomAttributeEntity</code> object.
	 * 
	 * @return <code>CustomAttributeEntity</code>
	 */
	public static CustomAttributeEntity getInstance() {
		if (theInstance == null) {
			theInstance = new CustomAttributeEntity();
		}
		return theInstance;

	}
	
	/**
	 * Create a database entry from the supplied <code>Custom</code> object.
	 * 
	 * @param objectUuid The object's uuid of interest.
	 * 
	 * @param customAttr The <code>Custom</code> object.
	 * 
	 * @return The entry from the database. If there were any database
	 *         generated attributes, they would be filled in the returned
	 *         object.
	 * 
	 * @throws TklmDataStoreException 
	 */	
	public Custom create(String objectUuid, Custom customAttr) throws TklmDataStoreException {
		String methodName = "create(Custom)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
			new Object[] { customAttr });
		Custom newCustom = CustomAttributeFactory.getInstance().create(objectUuid, customAttr);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, newCustom);
		return newCustom;
	}
	
	/**
	 * Look up the database entries with the object uuid and attribute name. The database
	 * entries will be translated into a Custom object and returned.
	 *
	 * @param objectUuid The uuid of the object of interest.
	 *
	 * @param attrName The name of the custom attribute of interest.
	 *
	 * @return Custom, The Custom object.
	 *
	 * @throws TklmDataStoreException if something goes wrong.
	 */

	public Custom lookup(String objectUuid, String attrName) throws TklmDataStoreException {
		String methodName = "lookup(String,String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { objectUuid, attrName });
		CustomAttributeSearch search = CustomAttributeSearch.getInstance();
		Custom customAttr = search.lookup(objectUuid, attrName);
		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				customAttr);
		return customAttr;
	}

	/**
	 * Look up all database entries for a given object.  Each database entry will be 
	 * translated into a <code>Custom</code> object and returned.
	 *
	 * @param String objectUuid, The uuid of the object of interest.
	 *
	 * @return Collection&lt;Custom&gt;, The collection of <code>Custom</code> objects
	 * for the object of interest.
	 *
	 * @throws TklmDataStoreException if something goes wrong.
	 */
	public Collection<Custom> lookupAllBy(String objectUuid) throws TklmDataStoreException {
		String methodName = "lookup(objectUuid)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { objectUuid });
		CustomAttributeSearch search = CustomAttributeSearch.getInstance();
		Collection<Custom> customs = search.lookupAllBy(objectUuid);
		debug.exit("klmstoreapi", CLASS_NAME, methodName,
				customs);
		return customs;
	}

	/**
	 * Removes only the single row matching the uuid, attribute name and the index of the first
	 * entry in customAttr, not every value of that attribute.
	 */
	public void delete(String objectUuid, Custom customAttr) throws TklmDataStoreException {
		String methodName = "delete(Custom)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
			new Object[] { customAttr });
		Delete delete = new Delete();
		delete.deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(objectUuid, customAttr));
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}
	
	/**
	 * Only the first entry's value is written, and the row is matched by uuid, name and the first
	 * entry's index; other entries in customAttr are ignored.
	 */
	public Custom update(String objectUuid, Custom customAttr) throws TklmDataStoreException {
		String methodName = "update(Custom)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
			new Object[] { customAttr });
		Custom ans = null;
		NamedParameters updateThis = new NamedParameters();
		// customAttr must hold at least one entry whose value is a Custom.CustomValue, or this
		// throws.
		Custom.CustomValue cv = (Custom.CustomValue) customAttr.getEntryAt(0).getAVI();
		updateThis.addParam(COLUMN_ATTR_VALUE, cv.getValueAsString());
		Update update = new Update();
		// We are only allowing the user to change the value;  all the primary key attributes must be the same.
		update.execute(CustomAttributeEntity.TABLE_NAME, null, updateThis, getNamedParametersMap(objectUuid, customAttr));
		// The returned object is reread from the database, so it carries every stored value of the
		// attribute, not just the updated one.
		ans = CustomAttributeSearch.getInstance().lookup(objectUuid, customAttr.getAttributeName());
		debug.exit("klmstoreapi", CLASS_NAME, methodName, ans);
		return ans;
	}

	/**
	 * Removes every custom attribute row of the object, whatever its name or index.
	 */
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
	 * @param customAttr The Custom object to parse into the map.
	 * 
	 * @return <code>NamedParameters</code>
	 */
	private NamedParameters getNamedParametersMap(String objectUuid, Custom customAttr) {
		String methodName = "getNamedParametersMap(Custom)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		NamedParameters np = new NamedParameters();
		np.addParam(COLUMN_MANAGED_OBJECT_UUID, objectUuid);
		np.addParam(COLUMN_ATTR_NAME, customAttr.getAttributeName());
		Iterator<IndexedAttributeValue> iter = customAttr.getIterator();
		// Calls next() without hasNext(), so customAttr must have at least one entry.
		Integer indexI = iter.next().getIndex();
		int index = 0;
		if (indexI != null) {
			index = indexI;
		}
		np.addParam(COLUMN_INDEX, index);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return np;
	}
	
}
