package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KMTKeyGroupMember;
import com.ibm.tklm.server.db.dao.jdbc.Delete;

import java.util.List;

/**
 * Entry point for the KMT_KEY_GROUP_MEMBERS table. Inserts go to KeyGroupMembersFactory and reads
 * to KeyGroupMembersSearch. update and lookup act on groups through GroupUpdate and GroupSearch.
 */
public class KeyGroupMembersEntity extends TklmEntity {

	/*
	 * Column name has to match with the database table and Column names, not as
	 * per the JAVA conventions
	 */
	public static final String TABLE_NAME = "KMT_KEY_GROUP_MEMBERS";
	/**
	 * These column names must match the database exactly, because the factory and the search use
	 * them as parameter and column keys.
	 */
	public static final String COLUMN_GROUP_ID = "GROUP_ID";
	public static final String COLUMN_MEMBER_TYPE = "MEMBER_TYPE";
	public static final String COLUMN_MEMBER_ID = "MEMBER_ID";

	int groupDeleteSize = 2000;
	int groupDeletePTime = 60;
	private static final String CLASS_NAME = KeyGroupMembersEntity.class
			.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	
	private static KeyGroupMembersEntity theInstance = null;
	
	private KeyGroupMembersEntity() {
		// Default constructor
	}
	
	/**
	 * Lazy singleton with no synchronization; the constructor is private so this is the only way
	 * to obtain an instance.
	 */
	public static KeyGroupMembersEntity getInstance() {
		if (theInstance == null) {
			theInstance = new KeyGroupMembersEntity();
		}
		return theInstance;
	}
	

	/**
	 * Creates a new cryptographic group member
	 * 
	 * @param groupId
	 * @param keyGroupMember
	 * @throws TklmDataStoreException 
	 */
	public KMTKeyGroupMember create(String groupId, KMTKeyGroupMember keyGroupMember)
			throws TklmDataStoreException {
		String methodName = "create(keyGroup)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { keyGroupMember });

		KMTKeyGroupMember newKeyGroup = KeyGroupMembersFactory.getInstance().create(groupId,
				keyGroupMember);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, newKeyGroup);
		return newKeyGroup;
	}

	/**
	 * Deletes the group member records matching the given id
	 * @param groupId
	 * @throws TklmDataStoreException 
	 */
	public void delete(String groupId) throws TklmDataStoreException {
		String methodName = "delete(groupId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object [] { groupId });
	
		// A null id returns without touching the database and without throwing.
		if(groupId == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters");
			return;
		}

		Delete delete = new Delete();
		// The delete matches on the GROUP_ID column. TABLE_NAME declares no UUID constant, only
		// GROUP_ID, MEMBER_TYPE and MEMBER_ID.
		int count = delete.delete(KeyGroupMembersEntity.TABLE_NAME, "", COLUMN_GROUP_ID, groupId);

		// A delete that removes no rows is reported to the caller as ObjectDoesNotExistException
		// for the given id, with type GROUPMEMBER.
		if (count == 0) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(groupId);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.GROUPMEMBER);
			throw odnee;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		
	}

	
	/**
	 * Modifies one or more attributes of an existing group.  Only the
	 * attributes specified in the changes parameter are updated.
	 * @param changes
	 */
	public void update(String uuid, KLMGroup changes )
			throws TklmDataStoreException {
		String methodName = "update(uuid, changes)";
		debug.entry("klmstoreapi", CLASS_NAME, "update(uuid, changes)",
				new Object[] { changes });

		// Stays null, so the exit trace always records null rather than the updated group.
		KLMKeyGroup updatedGroup = null;
		GroupUpdate groupUpdate = GroupUpdate.getInstance();

		groupUpdate.update(uuid, changes);

		
		debug.exit("klmstoreapi", CLASS_NAME, "update(uuid, changes)", updatedGroup);
		
	}

	
	/**
	 * Returns only the details of group specified by uuid
	 * @param groupId
	 * @throws TklmDataStoreException 
	 */
	public KLMGroup lookup(String groupId)
			throws TklmDataStoreException {
		String methodName = "lookup(groupId)";
		debug.entry("klmstoreapi", CLASS_NAME, "lookup(groupId)",
				new Object[] { groupId});

		GroupSearch search = GroupSearch.getInstance();
		KLMGroup group = search.lookup(groupId);

		debug.exit("klmstoreapi", CLASS_NAME, "lookup(groupId)", group);
		return group;
	}

	/**
	 * Returns all the members of the group identified by groupId.
	 * @param groupId - Group UUID whose members are returned.
	 * @return - All the objects matched for the query.
	 * @throws TklmDataStoreException 
	 */
	public List<KMTKeyGroupMember> findAllMembers(String groupId)
			throws TklmDataStoreException {
		String methodName = "findAllMembers(groupId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);


		KeyGroupMembersSearch search = KeyGroupMembersSearch.getInstance();
		// For a null groupId the search returns null rather than an empty list.
		List<KMTKeyGroupMember>  members = search.findAllMembers(groupId);
	

		debug.exit("klmstoreapi", CLASS_NAME, methodName, members);
		return members;
	}


	
}
