package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

/**
 * Access to the KMT_KMIP_ATTR_NAME table, which maps name instances to the managed object that
 * owns them.
 */
public class NameInstanceEntity extends TklmEntity {
   	/**
   	 * The name of the associated database table.
   	 */
   	public final static String TABLE_NAME="KMT_KMIP_ATTR_NAME";
   	/**
   	 * The name of the columns in the database table.
   	 */
	public final static String COLUMN_INDEX = "INDEX_ID";
	public final static String COLUMN_NAME_UUID = "NAME_UUID";
	public final static String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";



	// ----- Class variables ----- //
	private static final String CLASS_NAME = NameInstanceEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	
	private static NameInstanceEntity theInstance = null;

	/**
	 * Private constructor
	 */
	
	private NameInstanceEntity() {
	
		/*
		 * NOTE: We are intentionally NOT throwing an exception in this constructor. This object is
		 * only referenced internally by the DAO and exceptions will be traced out from any APIs
		 * invoked on this object. Exceptions will be thrown and handled by callers of the DAO.
		 */
	}


	/**
	 * getInstance - returns an instance of NameInstanceEntity.
	 */
	
	public static NameInstanceEntity getInstance() {
		
		if(theInstance==null) {
			theInstance = new NameInstanceEntity();
		}
		return theInstance;
		
	}




	/**
	 * create - creates a new multi-instance object name
	 */

	
	public Name create(String objectUuid, Name name) throws TklmDataStoreException {
		
		String methodName = "create(Name)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName,new Object[]{name});
		Name newName = ObjectNameFactory.getInstance().create(objectUuid, name);
		debug.exit("klmstoreapi",CLASS_NAME,methodName,newName);
		return newName;
		
	}	
	/**
	 * lookup - Looks up object names for the specified object uuid.
	 */
	
	public Name lookup(String objectUuid) throws TklmDataStoreException {
		
		String methodName = "lookup(String,String)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName,new Object[]{objectUuid});
		ObjectNameSearch search = ObjectNameSearch.getInstance();
		Name name = search.lookupByUuid(objectUuid);
		debug.exit("klmstoreapi",CLASS_NAME,methodName,name);
		return name;
		
	}


	/*
	 * This method removes all of the names associated with the object.
	 */
	public void deleteByUuid(String uuid) throws TklmDataStoreException {
		
		String methodName = "deleteByUuid(String)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName,new Object[]{uuid});
		new Delete().delete(TABLE_NAME, null, COLUMN_MANAGED_OBJECT_UUID, uuid);
		debug.exit("klmstoreapi",CLASS_NAME,methodName,uuid);
		
	}


	/**
	 * This method moves the name mapping entries from one managed object to another.
	 * @param fromUuid is the uuid of the managed object that will lose the names.
	 * @param toUuid is the uuid of the managed object that will receive the names from fromUuid.
	 * @exception TklmDataStoreException when a database access error occurs
	 */
	public void moveFromUuidToUuid(String fromUuid, String toUuid) throws TklmDataStoreException {
		
		String methodName = "moveFromUuidToUuid(fromUuid,toUuid)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName,new Object[]{fromUuid,toUuid});
		NamedParameters updateThis = new NamedParameters();
		updateThis.addParam(COLUMN_MANAGED_OBJECT_UUID, toUuid);
		NamedParameters lookForThis = new NamedParameters();
		lookForThis.addParam(COLUMN_MANAGED_OBJECT_UUID, fromUuid);
		new Update().execute(TABLE_NAME, null, updateThis, lookForThis);
		
		debug.exit("klmstoreapi",CLASS_NAME,methodName);
	}
	
}
