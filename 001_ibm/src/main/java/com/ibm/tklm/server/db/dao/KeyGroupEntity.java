/*
 * Creates, deletes, updates and looks up key group records in KMT_KEY_GROUPS through a lazily
 * created single instance. Most reads go to KeyGroupSearch and inserts go to KeyGroupFactory.
 * Updates are handed to GroupUpdate, and deletes run through Delete against the UUID column. Both
 * create paths look up the group name first and throw DuplicateNameException when a group with
 * that name already exists. The create method also limits the group type to the three TYPE
 * constants.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.server.db.dao.jdbc.Delete;

import java.sql.SQLException;

public class KeyGroupEntity extends TklmEntity {

	//----------------------------------------------------------------
	// Public constants
	//----------------------------------------------------------------
	
	// Public table name
	public static final String TABLE_NAME = "KMT_KEY_GROUPS";

	// Type
	public final static int TYPE_DEVICE = 0;
	/**
	 * Together with TYPE_DEVICE, these are the only values that create accepts for
	 * getKeyGroupType().
	 */
	public final static int TYPE_KMIP = 1;
	public final static int TYPE_USER_DEFINED = 2;
	
	// Columns
    public static final String COLUMN_UUID = "UUID";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_GROUP_TYPE = "KEY_GROUP_TYPE";
    /**
     * The column name string keeps its spelling as written here; code that refers to the column
     * through this constant depends on that exact text.
     */
    public static final String COLUMN_REFERENCE_INDENTIFIER = "REF_IDENTIFIER";
    public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
	
    //----------------------------------------------------------------
    // Private constants
    //----------------------------------------------------------------
	private static final String CLASS_NAME = KeyGroupEntity.class.getName();
    //----------------------------------------------------------------
    // Private variables
    //----------------------------------------------------------------
	private final KMSDebug debug = KMSDebug.getDebug();
    
	private static KeyGroupEntity theInstance = null;

	private KeyGroupEntity() {
	}
	
	/**
	 * Creates the instance on first call and returns that same object on every later call.
	 */
	public static KeyGroupEntity getInstance() {
		if (theInstance == null)
			theInstance = new KeyGroupEntity();
		return theInstance;
	}
	
	//----------------------------------------------------------------
	// CRUDS (Create, Read, Update, Delete, Search)
	//----------------------------------------------------------------
	public KMTKeyGroup create (KMTKeyGroup keyGroup) throws SQLException, KLMException {

		String methodName = "create(keyGroup)";
		debug.entry("klmstoreapi", CLASS_NAME, "create(keyGroup)",
				new Object[] { keyGroup });

		// check if the group is already there.
		KMTKeyGroup kmtKeyGroup = lookupByName(keyGroup.getName());
		// The name lookup above runs before the type check, so a database query happens even for a
		// request that is then rejected.
		KMTKeyGroup newKeyGroup = null;

		// An unsupported type throws before the duplicate check is tested. For example, type 5
		// with a name that is already in use fails with CTGKM0215E and not with
		// DuplicateNameException.
		if (keyGroup.getKeyGroupType() != TYPE_DEVICE &&
			keyGroup.getKeyGroupType() != TYPE_KMIP &&
			keyGroup.getKeyGroupType() != TYPE_USER_DEFINED )
			throw new KLMException("CTGKM0215E") ;
			
		
		if (kmtKeyGroup == null) {
			// The group is inserted only when lookupByName found no group with the same name.
			newKeyGroup = KeyGroupFactory.getInstance().create(keyGroup);
			
			debug.exit("klmstoreapi", CLASS_NAME, "create(keyGroup)",newKeyGroup);
			return newKeyGroup;
		} else {
			DuplicateNameException dne = new DuplicateNameException();
			dne.setObjectName(keyGroup.getName());
			// The object type text on the exception is taken from the localized message of a
			// KLMException built with code CTGKM0687I.
			dne.setObjectType(new KLMException("CTGKM0687I").getLocalizedMessage());
			throw dne;
		}
	}

	/**
	 * Delete the given key group.
	 * 
	 * @param String
	 *            - Key Group UUID.
	 * @throws TklmDataStoreException
	 * @throws SQLException 
	 */
	public void delete(String groupId) throws TklmDataStoreException, SQLException {
		
		String methodName = "delete(groupId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {groupId });

		// A null UUID is not treated as an error: the method returns without running a delete or
		// throwing.
		if (groupId == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters");
			return;
		}

		Delete delete = new Delete();
		// The delete deletes rows whose UUID column equals groupId, and the returned count is the
		// number of rows it removed.
		int count = delete.delete(KeyGroupEntity.TABLE_NAME, "",
				KeyGroupEntity.COLUMN_UUID, groupId);
		
		// A count of zero means no group had that UUID, and this is reported as
		// ObjectDoesNotExistException with object type GROUP.
		if(count == 0) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(groupId);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.GROUP);
			throw odnee;
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}
	

	/** 
	 * Update a key group given only the uuid
	 */
	public void update(String uuid, KLMGroup changes) throws TklmDataStoreException {
		String methodName = "update(uuid, changes)";
		debug.entry("klmstoreapi", CLASS_NAME, "update(uuid, changes)",
				new Object[] { changes });

		KLMKeyGroup updatedGroup = null;
		
		GroupUpdate groupUpdate = GroupUpdate.getInstance();

		// The whole update, including any validation or missing-group handling, is delegated to
		// GroupUpdate, and nothing is returned to the caller.
		groupUpdate.update(uuid, changes);

		debug.exit("klmstoreapi", CLASS_NAME, "update(uuid, changes)", updatedGroup);

	}	

	//----------------------------------------------------------------
	// Look ups
	//----------------------------------------------------------------
	public KMTKeyGroup lookup(String groupId) throws TklmDataStoreException {
		String methodName = "lookup(groupId)";
		debug.entry("klmstoreapi", CLASS_NAME, "lookup(groupId)",
				new Object[] { groupId });

		KeyGroupSearch search = KeyGroupSearch.getInstance();
		KMTKeyGroup keyGroup = search.lookup(groupId);

		debug.exit("klmstoreapi", CLASS_NAME, "lookup(groupId)",keyGroup);
		return keyGroup;		
	}
	
	/**
	 * Lookup the given group by name.
	 * 
	 * @param String
	 *            - Key Group name.
	 * @return KMTKeyGroup - KMT Key Group.
	 * @throws TklmDataStoreException
	 */
	public KMTKeyGroup lookupByName(String groupName) throws TklmDataStoreException {
		String methodName = "lookupByName(groupName)";
		debug.entry("klmstoreapi", CLASS_NAME, "lookupByName(groupName)",
				new Object[] { groupName });

		KeyGroupSearch search = KeyGroupSearch.getInstance();
		KMTKeyGroup keyGroup = search.searchByGroupName(groupName);

		debug.exit("klmstoreapi", CLASS_NAME, "lookupByName(groupName)",keyGroup);
		return keyGroup;
	}

	/**
	 * Given a group UUID, this method returns the keyGroupType (integer).
	 * 
	 * @param String
	 *            - Key Group UUID.
	 * @throws TklmDataStoreException
	 */
	public int getKeyGroupType(String groupUuid) throws TklmDataStoreException {
		String methodName = "getKeyGroupType(groupUuid)";
		debug.entry("klmstoreapi", CLASS_NAME, "getKeyGroupType(groupUuid)",
				new Object[] { groupUuid });
	
		KeyGroupSearch search = KeyGroupSearch.getInstance();
		// The integer is passed through from KeyGroupSearch unchanged, and no range check is
		// applied here.
		int keyGroupType = search.getKeyGroupType(groupUuid);
	
		debug.exit("klmstoreapi", CLASS_NAME, "getKeyGroupType(groupUuid)","keyGroupType = " + keyGroupType);
		return keyGroupType;
	}
			
	
	/**
	 * Create a key group.
	 * 
	 * @param KMTKeyGroup
	 *            - Key Group to be created.
	 * @return KMTKeyGroup - KMT Key Group.
	 * @throws TklmDataStoreException
	 */
	public KMTKeyGroup createKeyGroup(KMTKeyGroup keyGroup)
			throws TklmDataStoreException {

		String methodName = "createKeyGroup(keyGroup)";
		debug.entry("klmstoreapi", CLASS_NAME, "createKeyGroup(keyGroup)",
				new Object[] { keyGroup });

		// check if the group is already there.
		KMTKeyGroup kmtKeyGroup = lookupByName(keyGroup.getName());
		KMTKeyGroup newKeyGroup = null;

		// Unlike create, this path does not check the group type before handing the group to
		// KeyGroupFactory.createKeyGroup.
		if (kmtKeyGroup == null) {
			newKeyGroup = KeyGroupFactory.getInstance().createKeyGroup(keyGroup);
			
			debug.exit("klmstoreapi", CLASS_NAME, "createKeyGroup(keyGroup)",newKeyGroup);
			return newKeyGroup;
		} else {
			// A name that is already in use raises the same DuplicateNameException, with the same
			// fields, as in create.
			DuplicateNameException dne = new DuplicateNameException();
			dne.setObjectName(keyGroup.getName());
			dne.setObjectType(new KLMException("CTGKM0687I").getLocalizedMessage());
			throw dne;
		}
	}

}
