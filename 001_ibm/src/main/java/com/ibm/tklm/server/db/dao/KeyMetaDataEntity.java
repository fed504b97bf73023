/*
 * Key metadata in the KMT_KEY table is created, read, searched, updated and deleted through this
 * single entry point. Most methods check their arguments, lowercase aliases, trace entry and exit,
 * and hand the work to KeyMetaDataFactory, KeyMetaDataSearch or KeyMetaDataUpdate. The delete
 * paths hold the real logic. Before a key leaves a key store, checkAttachedDevice searches devices
 * by the key's alias in three device fields and throws KeyAttachedToDeviceException if any device
 * still uses it. After the key store relation is removed, a key with no relation left keeps its
 * row but gets a destroy date through update. Only delete(String) issues a row DELETE on KMT_KEY,
 * and it throws ObjectDoesNotExistException when no row matched.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KeyMetaDataEntity extends TklmEntity {

	/**
	 * Class name passed to every debug entry, exit and trace call so log lines identify this
	 * class.
	 */
	public static final String className = KeyMetaDataEntity.class.getName();

	
	/**
	 * Table and column names of the key metadata table; within this class only TABLE_NAME is read,
	 * by the hard delete.
	 */
	public static final String TABLE_NAME					= "KMT_KEY";
	public static final String COLUMN_TYPE	 				= "TYPE";	
	public static final String COLUMN_DESCRIPTION	 		= "DESCRIPTION";	
	public static final String COLUMN_ALGORITHM	 			= "ALGORITHM";	
	public static final String COLUMN_LENGTH	 			= "LENGTH";	
	public static final String COLUMN_CREATIONDATE	 		= "CREATIONDATE";	
	public static final String COLUMN_EXPIRATIONDATE 		= "EXPIRATIONDATE";
	public static final String COLUMN_RETIREDATE 			= "RETIREDATE";
	public static final String COLUMN_DESTROYDATE 			= "DESTROYDATE";
	/**
	 * The constant name has no E before CHANGE, but the column string does; refer to it by the
	 * constant name as it is spelled.
	 */
	public static final String COLUMN_AUTOSTATCHANGE 		= "AUTOSTATECHANGE";
	public static final String COLUMN_ACTIVATIONDATE 		= "ACTIVATIONDATE";
	public static final String COLUMN_COMPROMISEDATE 		= "COMPROMISEDATE";
	public static final String COLUMN_ARCHIVETIME 			= "ARCHIVETIME";
	public static final String COLUMN_STATE 				= "STATE";
	public static final String COLUMN_PREVSTATE 			= "PREVSTATE";
	public static final String COLUMN_OWNER 				= "OWNER";
	public static final String COLUMN_HASHVALUE 			= "HASHVALUE";
	public static final String COLUMN_PENDING 				= "PENDING";
	/**
	 * The constant is named KEY_BLOB but holds the column name KEY_DATA.
	 */
	public static final String COLUMN_KEY_BLOB 				= "KEY_DATA";
	public static final String COLUMN_X509EXT_SKI	 		= "X509EXT_SKI";
	public static final String COLUMN_SHA1PUBKEY_SKI 		= "SHA1PUBKEY_SKI";
	public static final String COLUMN_FORMAT                = "FORMAT";

	/**
	 * Debug facility fetched per instance; the instances built with new in the delete methods get
	 * their own handle from the same getDebug call.
	 */
	private KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Lazily created shared instance returned by getInstance. The delete methods still build
	 * separate instances with the private constructor to run update, which behaves the same
	 * because update only delegates to KeyMetaDataUpdate.getInstance.
	 */
	private static KeyMetaDataEntity theInstance = null;
	private KeyMetaDataEntity() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static KeyMetaDataEntity getInstance() {
		if ( theInstance == null )
			theInstance = new KeyMetaDataEntity();

		return theInstance;
	}

	/**
	 * A null key is traced and yields null instead of an exception; otherwise the factory's
	 * returned key is handed back, while the exit trace logs the argument.
	 */
	public KLMKey create(KLMKey key) throws TklmDataStoreException {
		String methodName = "create(KLMKey)";
		debug.entry("klmstoreapi", className, methodName, key != null ? new Object[]{key} : new Object[]{"null"});
		if (key == null) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		KLMKey klmKey = KeyMetaDataFactory.getInstance().create(key);
		debug.exit("klmstoreapi", className, methodName, key.toString());
		return klmKey;
	}

	
	
	/**
	 * Hard delete by UUID; a null id returns silently. The key is looked up first only so the
	 * attached-device check can run. If the lookup finds nothing, the check is skipped and the
	 * DELETE still runs, so a missing row is reported through the zero row count instead.
	 * Multivalued attributes are removed only after a row was deleted, because the exception at
	 * count zero ends the method before that step.
	 */
	public void delete(String keyId) throws TklmDataStoreException {
		
		String methodName = "delete(String)";
		debug.entry("klmstoreapi", className,  methodName, new Object[]{keyId});
		if (keyId == null) {
			debug.exit("klmstoreapi", className,  methodName, "Null Parameters");
			return;
		}
		// First get the key
		KLMKey key = lookup(keyId);
		// if in the database then
		if (key != null) {
			debug.trace("klmstoreapi", className, methodName,"found the key in database");
			// check to see if it is associated with a device
			checkAttachedDevice(key);
		}
		Delete delete = new Delete();
		// Deletes the KMT_KEY rows whose UUID column equals keyId; the returned count is the
		// number of rows removed.
		int count = delete.delete(TABLE_NAME, "", "UUID", keyId);
		if (count == 0){
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(keyId);
			throw odnee;
		}        
	
		KmipEntityUtils.deleteMultivaluedAttributes(key);
		
	}


    /**
     * With soft false this only calls delete(String). With soft true the row stays: the key must
     * exist, its multivalued attributes are removed, and only a destroy date is written, with the
     * key's current version carried into the change set. The soft path runs no attached-device
     * check and leaves key store relations untouched.
     */
    public void delete(String keyUuid, boolean soft) throws TklmDataStoreException {
        String methodName = "delete(String, boolean)";
        if (!soft){
            delete(keyUuid);
        }else{
            debug.entry("klmstoreapi", className, methodName);
            KLMKey key = lookup(keyUuid);
            if (key == null) {
                ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
                odnee.setObjectUUID(keyUuid);
                throw odnee;
            }
            KmipEntityUtils.deleteMultivaluedAttributes(key);
            // A fresh KLMKey serves as the change set and holds only the destroy date and version,
            // matching update's contract that the argument carries just the modified fields.
            KLMKey keyChanges = new KLMKey();
            // The destroy date is the current time taken from the default Calendar.
            java.util.Date currentDate = java.util.Calendar.getInstance().getTime();
            keyChanges.setDestroyDate(currentDate);
            keyChanges.setVersion(key.getVersion());
            KeyMetaDataEntity kmde = new KeyMetaDataEntity();
            kmde.update(key.getUUID(), keyChanges);
        }
    }

    /**
     * Marks the KMTObject row with this UUID by setting column1 to "Y"; it is called only from
     * delete(String, String), once a key has lost its last key store relation.
     */
    private void deleteFromKMTObject(String keyUuid) {
        KMTObject objChanges = new KMTObject();
        objChanges.setColumn1("Y");
        KMTObjectEntity kmtObjEntity = KMTObjectEntity.getInstance();
        kmtObjEntity.update(keyUuid, objChanges);
    }


	
	
	
	/**
	 * Removes a key alias from one key store. The alias is lowercased the same way
	 * lookupKeyByAlias does, so "MyKey" and "mykey" both remove the relation for "mykey".
	 */
	public void delete(String keyAlias, String keyStoreName) throws TklmDataStoreException{
		String methodName = "delete(String, String)";
		// make alias lower case
		if(keyAlias != null)
			keyAlias = keyAlias.toLowerCase();
		
		
		KeyStoreRelation ksr = new KeyStoreRelation();

		// Lookup the key in the database based on keyalias and keystorename
		KLMKey[] keyList = lookupKeyByAlias(keyAlias, keyStoreName);
		String keyUuid = null;
		// Every key found is checked for attached devices before the relation is deleted, so a
		// KeyAttachedToDeviceException leaves the alias in the store.
		for(int i=0; keyList != null && i<keyList.length; i++){
			checkAttachedDevice(keyList[i]);
			debug.trace("klmstoreapi", className, methodName,keyList[i] != null ? keyList[i].toString() : "null");
			KmipEntityUtils.deleteMultivaluedAttributes(keyList[i]);
		}

		// delete the relation between key alias and key store in a middle table.
		ksr.delete(keyAlias, keyStoreName); 
		
		// This loop runs after the relation delete so that lookupKeyId sees only the remaining
		// relations. A key still listed in another key store keeps its state. A key with none left
		// gets a destroy date and its KMTObject row is marked. Example: a key in stores A and B is
		// not stamped when it is deleted from A; a later delete from B stamps it.
		for(int i=0; keyList != null && i<keyList.length; i++){
			if(keyList[i] != null){
			keyUuid = keyList[i].getUUID();
			TklmKeyStoreRelation[] otherKeyRelation = ksr.lookupKeyId(keyUuid);
			// A null result from lookupKeyId is taken to mean that no relation is left.
			if(otherKeyRelation == null){
				KLMKey keyChanges = new KLMKey();
				java.util.Date currentDate = java.util.Calendar.getInstance().getTime();
				keyChanges.setDestroyDate(currentDate);
				keyChanges.setVersion(keyList[i].getVersion());
				KeyMetaDataEntity kmde = new KeyMetaDataEntity();
				kmde.update(keyList[i].getUUID(), keyChanges);
				deleteFromKMTObject(keyUuid);

				
			}
			}
		}
		
		
	}
	
	
	/**
	 * Removes one key from its own key store, using the alias, store name and UUID carried on the
	 * key object; a null key returns silently. The order matches the alias variant: device check,
	 * relation delete, then a destroy date only when lookupKeyId finds no remaining relation. Here
	 * no KMTObject row is marked, and multivalued attributes are removed whether or not the key
	 * was stamped.
	 */
	public void delete(KLMKey key) throws TklmDataStoreException{
		String methodName = "delete(KLMKey)";
		// first to see if the key is valid
		if(key == null){
			return;
		}
		KeyStoreRelation ksr = new KeyStoreRelation();
		
		// Confirm if we should delete the key or not
		// By looking to see if the key is associated with a device
		checkAttachedDevice(key);
		
		// first delete the key alias and key store relation from the middle table.
		debug.trace("klmstoreapi", className, methodName,key != null ? key.toString() : "null");
		// Deleting by alias, store and UUID together removes only this key's relation, not other
		// keys that share the alias in the store.
		ksr.delete(key.getAlias(), key.getKeyStoreName(), key.getUUID());
		TklmKeyStoreRelation[] otherKeyRelation = ksr.lookupKeyId(key.getUUID());
		
		if(otherKeyRelation == null){
		
			KLMKey keyChanges = new KLMKey();
			java.util.Date currentDate = java.util.Calendar.getInstance().getTime();
			keyChanges.setDestroyDate(currentDate);
			keyChanges.setVersion(key.getVersion());
			KeyMetaDataEntity kmde = new KeyMetaDataEntity();
			kmde.update(key.getUUID(), keyChanges);
			
		}
		KmipEntityUtils.deleteMultivaluedAttributes(key);
		
	}
	
	
	/*
	 * Lookup a KLMKey based on key uuid
	 * @param keyId : the unique identifier of the key object
	 */
	public KLMKey lookup(String keyId) throws TklmDataStoreException {
		
		String methodName = "lookup(String)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{keyId});
		if (keyId == null) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		KeyMetaDataSearch search = KeyMetaDataSearch.getInstance();
		KLMKey key = search.lookup(keyId);
		debug.exit("klmstoreapi", className, methodName, key != null ? key.toString() : null);
		return key;
	}
	/*
	 * Update a KLMKey based on key's uuid
	 * @param uuid : unique identifier of key object
	 * @param changes : object containing modified fields that need to be updated in the database
	 * 
	 * The KLMKey object will be updated by fetching all the updates and writing them
	 * to the database.
	 * 
	 */
	public void update (String uuid, KLMKey changes) throws TklmDataStoreException {
		String methodName = "update (String, KLMKey)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{uuid, changes});
		if (uuid == null || changes == null) {
			debug.exit("klmstoreapi", className, methodName, "Null parameters");
			return;
		}
		KeyMetaDataUpdate update = KeyMetaDataUpdate.getInstance();
		update.update (uuid, changes);
		debug.exit("klmstoreapi", className, methodName);
	}
	
	/**
	 * Perform a search for keys with the associated key alias and key store name.
	 * The search is based on the key alias and key store name
	 * @param keyAlias : alias of key object
	 * @param keyStoreName : name of key store associated with the key object
	 * @return : array of keys matching the search criteria
	 * @throws : TklmDataStoreException

	 */
	public KLMKey[] lookupKeyByAlias(String keyAlias, String keyStoreName) throws TklmDataStoreException {
		String methodName = "lookup(String, String)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{keyAlias, keyStoreName});
		if (keyAlias == null || keyStoreName == null) {
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		// make alias lower case
		keyAlias = keyAlias.toLowerCase();
		KeyMetaDataSearch search = KeyMetaDataSearch.getInstance();
		KLMKey[] key = search.lookupKeyByAlias(keyAlias, keyStoreName);
		for(int ix = 0; key != null && ix<key.length; ix++)
			debug.trace ("klmstoreapi", className, methodName, key[ix] != null ? key[ix].toString() : null);
		debug.exit("klmstoreapi", className, methodName, key != null ? key.length:0);
		return key;
		
		
	}

	/**
	 * Perform a search for keys based on the keyStore Name and keyAlias pattern .
	 * The search is only based on the keystore and the keyalias.
	 * @param keyStoreName : name of key store associated with the key object
	 * @param keyAlias : pattern for the key alias 
	 * @param keyState : state of the key
	 * @return : collection of keys matching the search criteria
	 * @throws : TklmDataStoreException

	 */
	public Collection<KLMKey> searchKeysInKeyStore(String keyStoreName,	String keyAlias, int keyState) throws TklmDataStoreException {
		String methodName = "searchKeyByKeyStoreNameAndKeyAlias(keyStoreName, keyAlias, keyState)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{keyStoreName, keyAlias, keyState});
		if (keyStoreName == null){
			debug.exit("klmstoreapi", className, methodName, "Null keystore name");
			return null;
		}
		// make alias lower case
		if(keyAlias != null)
			keyAlias = keyAlias.toLowerCase();
		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		Collection<KLMKey> collection = search.searchKeysInKeyStore(keyStoreName, keyAlias, keyState);
		if(collection != null && collection.size() > 0)
			debug.trace ("klmstoreapi", className, methodName, "Keys returned", collection.toArray());
		int size = collection!=null? collection.size():0;
		debug.exit("klmstoreapi", className, methodName, "Number of keys that matched search = " + size);
		return collection;
	}
	
	/**
	 * Variant taking arrays of states and types, a result limit, device type names and a prefix
	 * flag; arguments are handled as in the single-state form, and the list is returned as the
	 * search produced it.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName,   String keyAlias, int[] keyState,   String[] keyType, int numOfKeys, String[] deviceTypeNames, boolean searchPrefix) throws TklmDataStoreException {
		String methodName = "searchKeysInKeyStore(keyStoreName, keyAlias, keyState[], keyType[], numOfKeys, deviceTypeNames, searchPrefix)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{keyStoreName, keyAlias, keyState, numOfKeys, deviceTypeNames, searchPrefix});
		if (keyStoreName == null){
			debug.exit("klmstoreapi", className, methodName, "Null keystore name");
			return null;
		}
		// make alias lower case
		if(keyAlias != null)
			keyAlias = keyAlias.toLowerCase(); 
		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		List<KLMKey> keyList = search.searchKeysInKeyStore(keyStoreName, keyAlias, keyState, keyType, numOfKeys, deviceTypeNames, searchPrefix);
		if(keyList != null && keyList.size() > 0)
			debug.trace ("klmstoreapi", className, methodName, "Keys returned", keyList.toArray());
		int size =  keyList!=null? keyList.size():0;
		debug.exit("klmstoreapi", className, methodName, "Number of keys that matched search = " + size);
		return keyList;
	}
	
	/**
	 * Perform a search for keys based on the key template provided as input.
	 * @param keyTemplate : KLMKey object that serves as the search template.
	 * @return : collection of keys matching the search criteria
	 * @throws : TklmDataStoreException

	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey keyTemplate) throws TklmDataStoreException {
		// Same as the two-argument form with no device type filter (null).
		return searchKeyByTemplate(keyTemplate, null);
	}

	/**
	 * A null template returns null; otherwise the search result is returned unchanged, and its
	 * size is only traced.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey keyTemplate, String[] deviceTypeNames) throws TklmDataStoreException {
		String methodName = "searchKeyByTemplate(KLMKey)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{keyTemplate});
		if (keyTemplate == null){
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		Collection<KLMKey> collection = search.searchKeyByTemplate(keyTemplate, deviceTypeNames);
		if(collection != null && collection.size() > 0)
			debug.trace ("klmstoreapi", className, methodName, "Keys returned", collection.toArray());
		int size = collection!=null? collection.size():0;
		debug.exit("klmstoreapi", className, methodName, "Number of keys that matched search = " + size);
		return collection;
	}
	
	/**
	 * Paged form; offset and count reach the search without any check here.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey keyTemplate, String[] deviceTypeNames, int offset, int count) throws TklmDataStoreException {
		String methodName = "searchKeyByTemplate(KLMKey)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{keyTemplate});
		if (keyTemplate == null){
			debug.exit("klmstoreapi", className, methodName, "Null Parameters");
			return null;
		}
		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		Collection<KLMKey> collection = search.searchKeyByTemplate(keyTemplate, deviceTypeNames, offset, count);
		if(collection != null && collection.size() > 0)
			debug.trace ("klmstoreapi", className, methodName, "Keys returned", collection.toArray());
		int size = collection!=null? collection.size():0;
		debug.exit("klmstoreapi", className, methodName, "Number of keys that matched search = " + size);
		return collection;
	}
	
	
	/**
	 * Throws if any device references the key's alias in its symmetric alias, first key alias or
	 * second key alias field, checked in that order. The first non-empty search throws, so the
	 * exception lists devices from that field only. Matching is by alias, not UUID, and a key
	 * without an alias passes. Each search uses a fresh KLMDevice template with a single field
	 * set, so earlier criteria do not carry into later searches.
	 */
	private void checkAttachedDevice(KLMKey key) throws  KeyAttachedToDeviceException,TklmDataStoreException {
		
		debug.entry("klmstoreapi", className, "checkAttachedDevice");
	        // Check for devices attached with symmetric key
            if (key.getAlias() == null) {
                debug.exit("klmstoreapi", className, "checkAttachedDevice", "Alias is null; nothing to check");
                return;
            }
            KLMDevice deviceSearch = new KLMDevice();
            deviceSearch.setSymAlias(key.getAlias());
            DeviceMetaDataSearch dds = new DeviceMetaDataSearch();
            
            Collection<KLMDevice> devicesAttachedToKey = dds.searchByTemplate(deviceSearch,null);
            if (devicesAttachedToKey != null && devicesAttachedToKey.size() > 0) {
                throw formatExceptionMessage(devicesAttachedToKey, key);
            }// end if devices associated with the key
        
        	// Check for devices attached with asymmetric key
            
            deviceSearch = new KLMDevice();
            deviceSearch.setKeyAlias1(key.getAlias());
            dds = new DeviceMetaDataSearch();
            devicesAttachedToKey = dds.searchByTemplate(deviceSearch, null);
            if (devicesAttachedToKey != null && devicesAttachedToKey.size() > 0) {
                throw formatExceptionMessage(devicesAttachedToKey, key);
            }// end if devices associated with the key
            
        
            deviceSearch = new KLMDevice();
            deviceSearch.setKeyAlias2(key.getAlias());
            dds = new DeviceMetaDataSearch();
            devicesAttachedToKey = dds.searchByTemplate(deviceSearch, null);
            if (devicesAttachedToKey != null && devicesAttachedToKey.size() > 0) {
                throw formatExceptionMessage(devicesAttachedToKey, key);
            }// end if devices associated with the key
        
        debug.exit("klmstoreapi", className, "checkAttachedDevice");
        
    }// end checkAttachedDevice 
    /**
     * Builds the exception for checkAttachedDevice and joins serial numbers with commas. Devices
     * with serials "S1", "S2" and "S3" give "S1,S2,S3": the first device starts the string and
     * each later one is appended with a leading comma, so no trailing comma appears. Callers pass
     * only non-empty collections. The exception carries the message code with the alias and serial
     * list, object type KEY, the key's UUID and the whole device collection.
     */
    private KeyAttachedToDeviceException formatExceptionMessage(Collection<KLMDevice> devicesAttachedToKey, KLMKey key) {
        String deviceSerialNos = null;
        Iterator<KLMDevice> it = devicesAttachedToKey.iterator();
        KLMDevice device = null;
        //Multiple devices could be attached to a key. Find all serial numbers.
        boolean first = true;
        while (it.hasNext()) {
            device = it.next();
            if (first) {
                deviceSerialNos = device.getSerialNumber();
                first = false;
                continue;
            }// end if first
            deviceSerialNos = deviceSerialNos.concat("," + device.getSerialNumber());
        }// end for all devices
        KeyAttachedToDeviceException kade = new KeyAttachedToDeviceException("CTGKM0854E", new Object[]{key.getAlias(), deviceSerialNos});
        kade.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
        kade.setObjectUUID(key.getUUID());
        kade.setDevicesAttached(devicesAttachedToKey);
        return kade;
    }    

	/**
	 * Passes straight to the search; unlike the key store searches, the alias prefix is neither
	 * lowercased nor checked for null here.
	 */
	public List<KLMKey> searchKeysInGroup(String groupId,String aliasPrefix, int numOfKeys) throws TklmDataStoreException {
			
		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		return search.searchKeysInGroup(groupId,aliasPrefix,numOfKeys);
	}

	/**
	 * Paged form; offset, needCount and cntHolder are forwarded to the search unchanged.
	 */
	public List<KLMKey> searchKeysInGroup(String groupId,String aliasPrefix, int offset, int numOfKeys, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException {
			
		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		return search.searchKeysInGroup(groupId,aliasPrefix, offset, numOfKeys, needCount, cntHolder);
	}
	
	/**
	 * Thin pass-through that returns the search's Boolean result.
	 */
	public Boolean isOneKeyInNonCompromisedState(String groupId, int numOfKeys) throws TklmDataStoreException {
		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		return search.isOneKeyInNonCompromisedState(groupId,numOfKeys);
	}

	
	/**
	 * Count counterpart of the array-based key store search; the alias pattern is passed without
	 * lowercasing.
	 */
	public int getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int[] keyState,   String[] keyType, String[] deviceTypeNames) throws TklmDataStoreException {
		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		return search.getKeyCountInKeyStore(keystoreName, keyAliasPattern, keyState, keyType, deviceTypeNames);
	}
	
	/**
	 * Get the max key alias name using the prefix
	 * @param keyAliasPattern
	 * @return the last key alias
	 */
	public String getLastKeyAlias(String keyAliasPattern) throws TklmDataStoreException{
		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		return search.getLastKeyAlias(keyAliasPattern);	
	}
	
	public boolean existKeysWithNoBackup() throws TklmDataStoreException {
		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		return search.existKeysWithNoBackup();
	}

	/**
	 * Paged form of the array search; offSet and numOfKeys reach the search unchanged, and other
	 * handling is as in the non-paged form.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName,String keyAlias, int[] keyState,   String[] keyType, int offSet, int numOfKeys, String[] deviceTypeNames, boolean searchPrefix) throws TklmDataStoreException {
		String methodName = "searchKeysInKeyStore(keyStoreName, keyAlias, keyState[], keyType[], numOfKeys, deviceTypeNames, searchPrefix)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{keyStoreName, keyAlias, keyState, numOfKeys, deviceTypeNames, searchPrefix});
		if (keyStoreName == null){
			debug.exit("klmstoreapi", className, methodName, "Null keystore name");
			return null;
		}
		// make alias lower case
		if(keyAlias != null)
			keyAlias = keyAlias.toLowerCase(); 
		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		List<KLMKey> keyList = search.searchKeysInKeyStore(keyStoreName, keyAlias, keyState, keyType, offSet, numOfKeys, deviceTypeNames, searchPrefix);
		if(keyList != null && keyList.size() > 0)
			debug.trace ("klmstoreapi", className, methodName, "Keys returned", keyList.toArray());
		int size =  keyList!=null? keyList.size():0;
		debug.exit("klmstoreapi", className, methodName, "Number of keys that matched search = " + size);
		return keyList;
	}

	/**
	 * Adds a sort column and an optional count. sortCol, needCount and cntHolder are forwarded
	 * untouched; only the alias is normalised here.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName,String keyAlias, int[] keyState,   String[] keyType, int offSet, int numOfKeys, String[] deviceTypeNames, boolean searchPrefix, String sortCol, boolean needCount, CountHolder cntHolder) throws TklmDataStoreException {
		String methodName = "searchKeysInKeyStore(keyStoreName, keyAlias, keyState[], keyType[], numOfKeys, deviceTypeNames, searchPrefix)";
		debug.entry("klmstoreapi", className, methodName, new Object[]{keyStoreName, keyAlias, keyState, numOfKeys, deviceTypeNames, searchPrefix});
		if (keyStoreName == null){
			debug.exit("klmstoreapi", className, methodName, "Null keystore name");
			return null;
		}
		// make alias lower case
		if(keyAlias != null)
			keyAlias = keyAlias.toLowerCase(); 
		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		List<KLMKey> keyList = search.searchKeysInKeyStore(keyStoreName, keyAlias, keyState, keyType, offSet, numOfKeys, deviceTypeNames, searchPrefix, sortCol, needCount, cntHolder);
		if(keyList != null && keyList.size() > 0)
			debug.trace ("klmstoreapi", className, methodName, "Keys returned", keyList.toArray());
		int size =  keyList!=null? keyList.size():0;
		debug.exit("klmstoreapi", className, methodName, "Number of keys that matched search = " + size);
		return keyList;
	}

	/**
	 * A null alias returns null. Otherwise the alias is lowercased and the keys found for it and
	 * keyType are copied into an array in iteration order, so three matches give an array of
	 * length 3. A null or empty result returns null, never an empty array, so callers must check
	 * for null.
	 */
	public com.ibm.tklm.common.vobjects.KLMKey[] getKeyMaterialByAlias(String keyAlias,  ObjectType.ObjectTypes keyType) throws TklmDataStoreException {
		String methodName = "getKeyMaterialByAlias(String)";
		if (keyAlias == null){
			debug.exit("klmstoreapi", className, "getKeyMaterialByAlias(String)", "Null Parameters");
			return null;
		}
		keyAlias = keyAlias.toLowerCase();
		KeyMetaDataSearch search = KeyMetaDataSearch.getInstance();
		Collection<KLMKey> klmKey = search.searchKeysByAlias(keyAlias,keyType);
		int length = klmKey!=null? klmKey.size() : 0;
		debug.exit("klmstoreapi", className, "getKeyMaterialByAlias(String)", "Total number of keys=" + length);
		if (length > 0) {
			KLMKey[] arrKey = new KLMKey[length];
			Iterator<KLMKey> it = klmKey.iterator();
			int ix = 0;
			while (it.hasNext() ) {
				arrKey[ix] = it.next();
				ix++;
			}

			debug.exit("klmstoreapi", className, "getKeyMaterialByAlias(String)", arrKey!= null ? arrKey.length : 0);
			return arrKey;
		}
		return null;
	}
	
	/**
	 * keyWithSki must not be null, because its getters are called at once. The trace shows
	 * whichever identifier is set, with the SHA-1 public key SKI taking precedence over the X.509
	 * extension SKI. The whole key is then handed to searchAliasBySKI.
	 */
	public String getAliasBySKI (KLMKey keyWithSki) throws TklmDataStoreException{
		String methodName = "getAliasBySKI(KLMKey keyWithSki)";
		debug.entry("klmstoreapi", className, "getAliasBySKI(KLMKey keyWithSki)");
		if(keyWithSki.getSha1PubKeySKI() != null){
			debug.trace("klmstoreapi", className, "getAliasBySKI(KLMKey keyWithSki)", "SKI - SHA1PUBKEY = "
					+ keyWithSki.getSha1PubKeySKI());

		} else if(keyWithSki.getX509ExtSKI() != null){
			debug.trace("klmstoreapi", className, "getAliasBySKI(KLMKey keyWithSki)", "SKI -X509EXT = "
					+ keyWithSki.getX509ExtSKI());

		}


		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		return search.searchAliasBySKI(keyWithSki);
	}
		
	/**
	 * Traces the same way as getAliasBySKI and returns whatever searchKeyMaterialBySKI finds for
	 * the given key.
	 */
	public KLMKey getKeyMaterialBySKI(KLMKey keyWithSki) throws TklmDataStoreException { 
		
		String methodName = "getKeyMaterialBySKI(KLMKey keyWithSki)";
		debug.entry("klmstoreapi", className, "getKeyMaterialBySKI(KLMKey keyWithSki)");
		if(keyWithSki.getSha1PubKeySKI() != null){
			debug.trace("klmstoreapi", className, "getKeyMaterialBySKI(KLMKey keyWithSki)", "SKI - SHA1PUBKEY = "
					+ keyWithSki.getSha1PubKeySKI());

		} else if(keyWithSki.getX509ExtSKI() != null){
			debug.trace("klmstoreapi", className, "getKeyMaterialBySKI(KLMKey keyWithSki)", "SKI -X509EXT = "
					+ keyWithSki.getX509ExtSKI());

		}


		KeyMetaDataSearch search =  KeyMetaDataSearch.getInstance();
		return search.searchKeyMaterialBySKI(keyWithSki);
	}
	
	/**
	 * Delegates directly; only an entry trace is written, with no matching exit trace.
	 */
	public Map <String, byte[]> getAllWithKeyMaterial() throws TklmDataStoreException {
        String methodName = "getAllWithKeyMaterial";
        debug.entry("klmstoreapi", className, "getAllWithKeyMaterial");
        return KeyMetaDataSearch.getInstance().getAllWithKeyMaterial();
   }
	
	/**
	 * Writes new key material for the UUID and version directly through KeyMetaDataUpdate, without
	 * the null checks or tracing that update performs.
	 */
	public void updateKeyMaterial(String uuid, byte[] keyMaterial, int version) throws TklmDataStoreException {
		KeyMetaDataUpdate.getInstance().updateKeyMaterial(uuid, keyMaterial, version);
	}
}
