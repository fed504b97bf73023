package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Updates KMT_KEY rows under optimistic versioning: every write raises the stored version by one.
 */
class KeyMetaDataUpdate {

	/*
	 * Debug support
	 */
	private static final KMSDebug debug = KMSDebug.getDebug();


	/*
	 * Component name
	 */
	public static final String className = KeyMetaDataUpdate.class.getName();

	/*
	 * Singleton instance
	 */
	private static KeyMetaDataUpdate theInstance = null; 
	
	private KeyMetaDataUpdate() {
	}
	
	
	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static KeyMetaDataUpdate getInstance() {
		if (theInstance == null) {
			theInstance = new KeyMetaDataUpdate();
		}
		return theInstance;
	}
	
	/**
	 * @param uuid    - uuid of the key metadata to be updated
	 * @param changes - KLMKey instance ( with updated values )
	 */
	 public void update(String uuid, KLMKey changes)
	 throws TklmDataStoreException
	 {
		 // The request version must not be lower than the stored one. For example, with stored
		 // version 3, a request with 3 writes version 4 and sets changes to 4, while a request
		 // with 2 throws ConcurrentUpdateException.
		 String methodName = "update(String, KLMKey)";

		 this.debug.entry("klmstoreapi", className, methodName, 
				 new Object[] {uuid, changes.toString()});

		 /*
		  * First, detect if version in update request is valid
		  * else we cannot proceed with update
		  */
		 int versionInUpdateRequest = changes.getVersion();
		 if (versionInUpdateRequest < 0) {
			 InvalidVersionException ive = new InvalidVersionException();
			 ive.setVersion(versionInUpdateRequest);
			 throw ive;
		 }

		 /*
		  * First, lookup and fetch the key from the key store.
		  * This is required for two reasons -
		  * a) verify if the object with given uuid really exists
		  * b) detect whether the update proceeds on the latest version of the object
		  */

		 KLMKey currentKey = lookupKeyForUpdate(uuid);
		 if (currentKey == null) {
			 ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			 odnee.setObjectUUID(uuid);
			 odnee.setObjectName(changes.getAlias());
			 odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
			 throw odnee;
		 }

		 int versionInStore = currentKey.getVersion();
		 // Only stale versions are rejected; a request version above the stored one is accepted.
		 if (versionInStore > versionInUpdateRequest) {
			 ConcurrentUpdateException cue = new ConcurrentUpdateException();
			 cue.setVersionInStore(versionInStore);
			 cue.setVersionInUpdateRequest(versionInUpdateRequest);
			 throw cue;
		 }
		 //If a device type is given, updates the key store relation
		 int newDeviceType = changes.getDeviceType();

		 // A negative device type leaves the relation untouched. This relation update runs before,
		 // and separately from, the KMT_KEY update below.
		 if(newDeviceType >= 0){
			 KLMKey key = KeyMetaDataSearch.getInstance().lookup(uuid);
			 String keyAlias = key.getAlias();
			 String keyStoreId = key.getKeyStoreUuid();
			 TklmKeyStoreRelation ksr = new TklmKeyStoreRelation();

			 // The alias and key store fall back to the stored values when the changes omit them.
			 if(changes.getAlias()!=null)
				 ksr.setAlias(changes.getAlias());
			 else
				 ksr.setAlias(keyAlias);

			 if(changes.getKeyStoreUuid()!=null)
				 ksr.setKeyStoreId(changes.getKeyStoreUuid());
			 else
				 ksr.setKeyStoreId(keyStoreId);

			 ksr.setUuid(uuid);
			 ksr.setDeviceType(newDeviceType);

			 KeyStoreRelationUpdate.getInstance().update(ksr);
		 }

		 /*
		  * Set the uuid in the modified object
		  */
		 changes.setUUID(uuid);

		 /*
		  * Detect changes
		  */
		 NamedParameters updateParams = detectChanges(changes);
		 // If no column changed, the version is not bumped, but multivalued attributes are still
		 // updated below.
		 if (updateParams != null && updateParams.size() > 0) {

			 // The new version is derived from the stored version, not from the request.
			 int newVersion = versionInStore + 1;
			 updateParams.addParam("VERSION", newVersion);

			 NamedParameters filterParams = new NamedParameters();
			 filterParams.addParam("UUID", uuid);

			 Update update = new Update();
			 update.execute("KMT_KEY", "" , updateParams, filterParams);

			 /* Set new version in the object */
			 changes.setVersion(newVersion);
		 }
		 KmipEntityUtils.updateMultivaluedAttributes(changes);
		 this.debug.exit("klmstoreapi", className, methodName);
	 }


	 /**
	  * Writes keyMaterial to KEY_DATA as given; this method does not encrypt it. It always sets
	  * LAST_CHANGED_DATE and bumps the version.
	  */
	 public void updateKeyMaterial(String uuid, byte[] keyMaterial, int version) 
	 throws TklmDataStoreException {

		 String methodName = "updateKeyMaterial(uuid,keyMaaterial,version)";
		 this.debug.entry("klmstoreapi", className, methodName);

		 if (version < 0) {
			 InvalidVersionException ive = new InvalidVersionException();
			 ive.setVersion(version);
			 throw ive;
		 }

		 /*
		  * First, lookup and fetch the key from the key store.
		  * This is required for two reasons -
		  * a) verify if the object with given uuid really exists
		  * b) detect whether the update proceeds on the latest version of the object
		  */

		 KLMKey currentKey = lookupKeyForUpdate(uuid);
		 if (currentKey == null) {
			 ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			 odnee.setObjectUUID(uuid);
			 odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
			 throw odnee;
		 }

		 int versionInStore = currentKey.getVersion();
		 if (versionInStore > version) {
			 ConcurrentUpdateException cue = new ConcurrentUpdateException();
			 cue.setVersionInStore(versionInStore);
			 cue.setVersionInUpdateRequest(version);
			 throw cue;
		 }

		 NamedParameters updateParams = new NamedParameters();
		 updateParams.addParam("KEY_DATA", keyMaterial);
		 updateParams.addParam("LAST_CHANGED_DATE", 
				 new Timestamp(new Date().getTime()));

		 // Example: stored version 5 with a request version of 5 or more writes version 6.
		 int newVersion = versionInStore + 1;
		 updateParams.addParam("VERSION", newVersion);

		 NamedParameters filterParams = new NamedParameters();
		 filterParams.addParam("UUID", uuid);
		 Update update = new Update();
		 update.execute("KMT_KEY", "" , updateParams, filterParams);
		 this.debug.exit("klmstoreapi", className, methodName);
	 }


	 /*
	  * 
	  * private APIs
	  * 
	  */
	 /*
	  * Collects the attributes set in the changed KLMKey into a named parameter set
	  */
	 private NamedParameters detectChanges(KLMKey changes)
	 throws TklmDataStoreException 
	 {
		 String methodName = "detectChanges(KLMKey)";
		 this.debug.entry("klmstoreapi", className, methodName, 
				 new Object[] {changes.toString()});

		 // Null fields are left out, so they cannot clear a column. Only KEY_DATA can be cleared,
		 // through the empty-key-data flag.
		 NamedParameters np = new NamedParameters();

		 if (changes.getHashValue() != null){
			 np.addParam("HASHVALUE", changes.getHashValue());
		 }

		 if (changes.getDescription() != null){
			 np.addParam("DESCRIPTION", changes.getDescription());
		 }

		 // The flag takes precedence over any key material set on the changes.
		 if (changes.getEmptyKeyData()) {
			 np.addNullParam("KEY_DATA");
		 } else {
			 // key data
			 if (changes.getKeyMaterial() != null) {
				 byte[] arrKeyEncoded = changes.getKeyMaterial().getEncoded();

				 if (arrKeyEncoded != null) {
					 byte[] encrypted = null;
					 try {
						 encrypted = EncryptionManager.getInstance().encrypt(arrKeyEncoded);
					 } catch (EncryptionException e) {
						 debug.trace("klmstoreapi", className, methodName, e);	
						 throw new TklmDataStoreException(e);
					 }
					 np.addParam("KEY_DATA", encrypted); 
				 }
			 }
		 }

		 // -1 means no previous state change.
		 if (changes.getPreviousState() != -1) {
			 np.addParam("PREVSTATE", changes.getPreviousState());
		 }

		 KmipEntityUtils.appendSinglevaluedAttributes(np, changes);
		 this.debug.exit("klmstoreapi", className, methodName);
		 return(np);
	 }

	 /**
	  * Fetches the key for update
	  */
	 private KLMKey lookupKeyForUpdate(String uuid) throws TklmDataStoreException {
		 String methodName = "lookupKeyForUpdate(String)";
		 this.debug.entry("klmstoreapi", className, methodName, new Object[] {uuid});

		 KeyMetaDataSearch search = KeyMetaDataSearch.getInstance();
		 KLMKey key = search.lookupForUpdate(uuid);

		 this.debug.exit("klmstoreapi", className, methodName, 
				 (key != null ? key.toString() : null));

		 return key;
	 }
}
