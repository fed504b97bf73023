package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.sql.Timestamp;

/**
 * Applies a partial group update guarded by a version check, then stores the store version plus
 * one as the new version.
 */
class GroupUpdate {

	private static final String CLASS_NAME = GroupUpdate.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private static GroupUpdate theInstance = null;

	private GroupUpdate() {

	}

	/**
	 * Lazily creates one shared instance; the check and assignment are not synchronized.
	 */
	public static GroupUpdate getInstance() {
		if (theInstance == null) {
			theInstance = new GroupUpdate();	
		}
		return theInstance;
	}

	/**
	 * Updates the group information in the database. If the version in the
	 * store is newer than the version in the request, an optimistic lock
	 * check failed and an exception is thrown.
	 * @param uuid
	 * @param group
	 * @throws TklmDataStoreException
	 */
	public void update(String uuid, KLMGroup group) throws TklmDataStoreException {

		String methodName = "update(String, KLMGroup)";
		// Null uuid or group returns quietly with no database change and no exception.
		if (group==null || uuid==null) {
			debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{"Null parameters"});
			debug.exit("klmstoreapi", CLASS_NAME, methodName);
			return;
		}
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid, group.toString()});

		/*
		 * Determine the version number from the update request group object.
		 * Version number begins at zero and is incremented for each update
		 */
		int versionInUpdateRequest = group.getVersion();
		// Versions start at zero, so a negative version in the request is rejected before any
		// lookup.
		if (versionInUpdateRequest < 0) {
			InvalidVersionException ive = new InvalidVersionException();
			ive.setVersion(versionInUpdateRequest);
			throw ive;
		}

		/*
		 * Lookup the group that is to be updated...need
		 * to get the version number from the group in the store.
		 */
		KLMGroup currentGroup = lookupGroupForUpdate(uuid);
		// A missing group is reported with the DEVICE object type, not a group type.
		if (currentGroup == null) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
			odnee.setObjectUUID(uuid);
			throw odnee;
		}
		int versionInStore = currentGroup.getVersion();

		/*
		 * Make sure there is not a concurrent update
		 */
		if (versionInStore>versionInUpdateRequest) {
			ConcurrentUpdateException cue = new ConcurrentUpdateException();
			cue.setVersionInStore(versionInStore);
			cue.setVersionInUpdateRequest(versionInUpdateRequest);
			throw cue;
		}

		/*
		 * Now build the SQL statement
		 */
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam("UUID", uuid);
		// When a last active member is given, the unused count is recomputed from the store's key
		// count, and the store's key count overwrites whatever the request held. Example: key
		// count 10 with 12 used gives -2, which is clamped to 0.
		if (group instanceof KLMKeyGroup) {
			String lastActive = ((KLMKeyGroup)group).getLastActiveMember();
			if (lastActive!=null) {
				GroupMemberSearch gs = GroupMemberSearch.getInstance();
				int usedKeyCount = gs.getUsedKeyCountInGroup(uuid, lastActive);
				// This cast assumes the stored group is also a key group whenever the request
				// group is one.
				int remainingKeyCount = ((KLMKeyGroup)currentGroup).getKeyCount()-usedKeyCount;
				if (remainingKeyCount<0) {// never report a negative
					remainingKeyCount = 0;// unused key count
				}
				((KLMKeyGroup)group).setUnusedKeyCount(remainingKeyCount);
				((KLMKeyGroup)group).setKeyCount(((KLMKeyGroup)currentGroup).getKeyCount());
			}
		}
		NamedParameters updateParams = detectChanges(group);
		// The new version comes from the store, not the request. Example: store 3, request 5
		// writes version 4.
		int newVersion = versionInStore + 1;
		updateParams.addParam("VERSION", newVersion);
		Update update = new Update();
		update.execute("KMT_GROUP", "", updateParams, filterParams);
		// The caller's object is updated only after the SQL update returns without throwing.
		group.setVersion(newVersion);
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	/**
	 * Detect changes and put them in named params
	 */
	private NamedParameters detectChanges(KLMGroup changes) throws TklmDataStoreException {

		String methodName = "detectChanges(KLMGroup)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{changes!=null?changes.toString():(String)null});

		// Dereferences changes without a null check, so the caller must pass a non-null group.
		debug.trace("klmstoreapi", CLASS_NAME, methodName, "changes="+changes.toString());
		/*
		 * Detect the changes...
		 */
		NamedParameters np = new NamedParameters();

		/*
		 * Update the group name if needed.  Otherwise
		 * ignore it.
		 */
		if (changes.getGroupName()!=null) {
			np.addParam("GROUPNAME", changes.getGroupName());
		}

		/*
		 * Update the activation date if needed.  Otherwise
		 * ignore it.
		 */
		if (changes.getActivationDate()!=null) {
			np.addParam("ACTIVATIONDATE", new Timestamp(changes.getActivationDate().getTime()));				
		}

		/*
		 * Update the active state duration if needed.  Otherwise
		 * ignore it.
		 */
		if (changes.getActiveStateDuration()!=-1) {
			np.addParam("ACTIVESTATEDURATION", changes.getActiveStateDuration());				
		}

		/*
		 * Update the initialization date if needed.  Otherwise
		 * ignore it.
		 */
		if (changes.getInitializationDate()!=null) {
			np.addParam("INITIALIZATIONDATE", new Timestamp(changes.getInitializationDate().getTime()));				
		}
		/*
		 * Key group...this is the last active member
		 */
		if (changes instanceof KLMKeyGroup) {
			String lastActive = ((KLMKeyGroup)changes).getLastActiveMember();
			if (lastActive!=null) {
				// An empty last active member clears the column to null, while null leaves it
				// unchanged.
				if (lastActive.equalsIgnoreCase("")) {
					np.addParam("LASTACTIVEMEMBER", (String)null);// to make it null	
				} else {
					np.addParam("LASTACTIVEMEMBER", lastActive);				
				}
			}
		}
		/*
		 * If the key count is set then update it.
		 */
		if (changes instanceof KLMKeyGroup) {
			int keyCount = ((KLMKeyGroup)changes).getKeyCount();
			if (keyCount >= 0) {
				np.addParam("KEYCOUNT", keyCount);
			}
		}
		/*
		 * If the unused key count is set then update it.
		 */
		if (changes instanceof KLMKeyGroup) {
			int unusedKeyCount = ((KLMKeyGroup)changes).getUnusedKeyCount();
			if (unusedKeyCount >= 0) {
				np.addParam("KEYUNUSED", unusedKeyCount);
			}
		}
		/*
		 * Update the device type if needed
		 */
		if (changes.getDeviceType()!=-1) {
			np.addParam("DEVICE_TYPE_ID", changes.getDeviceType());				
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return np;
	}

	/**
	 * Reads the current row through the search's for-update lookup to obtain the stored version;
	 * returns null when no group matches.
	 */
	private KLMGroup lookupGroupForUpdate(String uuid) throws TklmDataStoreException {

		String methodName = "lookupGroupForUpdate(uuid)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});

		/*
		 * Get the lookup instance
		 */
		GroupSearch search = GroupSearch.getInstance();

		/*
		 * Call the lookup for update method.
		 */
		KLMGroup group = search.lookupForUpdate(uuid);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, group==null?null:"Group = "+group.toString());
		return group;
	}

}
