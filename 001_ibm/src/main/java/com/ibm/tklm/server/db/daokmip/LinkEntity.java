/*
 * Persists the link attributes of managed objects in KMT_KMIP_ATTR_LINK, where each row holds a
 * source object UUID, an index, a link type and a target UUID. Creation and reading go to
 * LinkFactory and LinkSearch. delete and update address one row by source UUID plus the index of
 * the link's first entry, while deleteByUuid removes every row for a source object. The class is a
 * single lazily created instance.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.util.Iterator;

public class LinkEntity extends TklmEntity  {

	public static final String TABLE_NAME = "KMT_KMIP_ATTR_LINK";
	public static final String COLUMN_MANAGED_OBJECT_UUID = "LINK_SOURCE_OBJECT_UUID";
	public static final String COLUMN_TYPE = "LINK_TYPE";
    public static final String COLUMN_TARGET_UUID = "LINK_TARGET_OBJECT_UUID";
	public static final String COLUMN_INDEX = "INDEX_ID";
	
    private static final String CLASS_NAME = LinkEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    
    private static LinkEntity theInstance = null;
    
    private LinkEntity() { super(); }
    
    public static LinkEntity getInstance() {
    	if (theInstance == null) {
    		theInstance = new LinkEntity();
    	}
    	return theInstance;
    }

	/**
	 * Create a link.
	 * 
	 * @param objectUuid
	 * @param link
	 * @throws com.ibm.tklm.common.exception.db.dao.TklmDataStoreException
	 */
	public Link create(String objectUuid, Link link) throws TklmDataStoreException {
		// The returned link is whatever LinkFactory produced, which may differ from the passed
		// link.
		String methodName = "create(String, Link)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, link });
		Link newLink = LinkFactory.getInstance().create(objectUuid, link);  
		debug.exit("klmstoreapi", CLASS_NAME, methodName, newLink);
		return newLink;
	}

	/**
	 * Lookup a link.
	 * 
	 * @param objectUuid
	 * @throws com.ibm.tklm.common.exception.db.dao.TklmDataStoreException
	 */
	public Link lookup(String objectUuid) throws TklmDataStoreException {
		String methodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid });
		Link link = LinkSearch.getInstance().lookup(objectUuid); 
		debug.exit("klmstoreapi", CLASS_NAME, methodName, link);
		return link;
	}

	/**
	 * Delete a link.
	 * 
	 * @param objectUuid
	 * @param link
	 * @throws com.ibm.tklm.common.exception.db.dao.TklmDataStoreException
	 */
	public void delete(String objectUuid, Link link) throws TklmDataStoreException {
		String methodName = "delete(String, Link)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, link });
		Delete delete = new Delete();
		// Only the source UUID and the first entry's index select the row. The type and target in
		// the passed link play no part in which row is removed.
		delete.deleteByANDFilter(TABLE_NAME, null, getNamedParametersMap(objectUuid, link));
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	/**
	 * Rewrites the type and target of the row selected by source UUID and first-entry index,
	 * taking the new values from entry 0. It then returns the Link that LinkSearch loads for the
	 * object, not the passed link.
	 */
	public Link update(String objectUuid, Link link) throws TklmDataStoreException {
		String methodName = "update(String, Link)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, link });
		Link ans = null;
		NamedParameters updateThis = new NamedParameters ();
		IndexedAttributeValue indexedAV = link.getEntryAt(0);
		// getAVI() must hold a Link.LinkValue, or the cast throws ClassCastException.
		updateThis.addParam(LinkEntity.COLUMN_TYPE, 
				((com.ibm.tklm.common.vobjects.kmip.attributes.Link.LinkValue)indexedAV.getAVI()).getLinkValue());
		updateThis.addParam(LinkEntity.COLUMN_TARGET_UUID,
				((com.ibm.tklm.common.vobjects.kmip.attributes.Link.LinkValue)indexedAV.getAVI()).getUuidString());
		
		Update update = new Update ();
		update.execute(LinkEntity.TABLE_NAME, null, updateThis, this.getNamedParametersMap(objectUuid, link));
		ans = LinkSearch.getInstance().lookup(objectUuid);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, ans);
		return ans;
		
		
	}
	

	/**
	 * Delete links associated with a given object UUID.
	 * 
	 * @param uuid
	 * @throws com.ibm.tklm.common.exception.db.dao.TklmDataStoreException
	 */
	public void deleteByUuid(String uuid) throws TklmDataStoreException {
		// Matches the source column only, so rows that name this UUID as their target are kept.
		String methodName = "deleteByUuid(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName , new Object[] { uuid });

		NamedParameters params = new NamedParameters();
    	params.addParam(LinkEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
		Delete delete = new Delete();
		delete.deleteByANDFilter(LinkEntity.TABLE_NAME, null, params);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, uuid);
	}
	
	/**
	 * Build named parameters from objectUuid and link.
	 * 
	 * @param objectUuid
	 * @param link
	 */
	private NamedParameters getNamedParametersMap(String objectUuid, Link link) {
		// The link must hold at least one entry, because iter.next() throws NoSuchElementException
		// when there is none.
		String methodName = "getNamedParametersMap(String, Link)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName );

        NamedParameters np = new NamedParameters();
    	np.addParam(LinkEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
    	Iterator<IndexedAttributeValue> iter = link.getIterator();
    	int index = 0;
    	// Only the first entry's index counts, and a null index falls back to 0. An entry with
    	// index 3 gives the filter LINK_SOURCE_OBJECT_UUID = objectUuid AND INDEX_ID = 3, and one
    	// with no index gives INDEX_ID = 0.
    	Integer i = iter.next().getIndex();
    	if (i != null) {
    		index = i;
    	}
    	np.addParam(LinkEntity.COLUMN_INDEX, index);
        debug.exit("klmstoreapi", CLASS_NAME, methodName );
		return np;
	}
}
