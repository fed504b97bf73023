package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyGroupGenStatus;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Key lifecycle facade; every method passes to KeyOperationServiceSpi with no checks of its own,
 * so all validation and exceptions come from the SPI.
 */
public class KeyOperationService implements KLMService {
	
	
	private KeyOperationServiceSpi spi;
	
	/**
	 * Package-private; the SPI is stored without a null check.
	 */
	KeyOperationService(KeyOperationServiceSpi spi) {
		this.spi = spi;
	}

	//*** REGISTRATION
	/*************************************************************************
	 * Generate a key.
	 * Preconditions: 
	 * Postconditions: Key is created in the keystore/device.
	 *
	 *@param template A template containing specifics for how the key is to be generated. 
	 *@param keystore The keystore in which to register the key. 	 
	 *@return KeyOpStatus The status of the operation
	 *************************************************************************/
	public KeyOpStatus generateKey(KLMUserSession user, String applicationName, KLMTemplate template, KLMKeyStore keystore, String deviceType) throws KLMException
	{
		// deviceType is accepted but not passed on; the SPI overload runs without it, so callers
		// can't pick a device this way.
		return this.spi.generateKey(user, applicationName, template, keystore);
	}
	
	/*************************************************************************
	 * Generate a key.
	 * Preconditions: 
	 * Postconditions: Key is created in the keystore/device.
	 *
	 *@param keystore The keystore in which to register the key. 	 
	 *@return KeyOpStatus The status of the operation
	 *************************************************************************/
	public KeyOpStatus generateKey(KLMUserSession user, String applicationName, String keyGroupID, String aliasRange, KLMKeyStore keystore) throws KLMException
	{
		return this.spi.generateKey(user, applicationName, keyGroupID, aliasRange, keystore);
	}
	
		
	/*************************************************************************
	 * Generate a key group.
	 * Preconditions: 
	 *Postconditions: Generate a key group, which contains specified number of keys.
	 *************************************************************************/
	public KeyGroupGenStatus generateKeyGroup(KLMUserSession user, String applicationName, String groupName, String aliasPrefix, int numOfKeys, String keyStoreName) throws KLMException
	{
		// The keystore is given by name here, while generateKeys takes a KLMKeyStore object.
		return this.spi.generateKeyGroup(user, applicationName, groupName, aliasPrefix, numOfKeys, keyStoreName);
	}
	
	/*************************************************************************
	 * Generate keys.
	 * Preconditions: 
	 *Postconditions: generates the specified number of keys for the key group.
	 *************************************************************************/
	
	public KeyOpStatus generateKeys(KLMUserSession user, String applicationName, String keyGroupID, String aliasPrefix, int numOfKeys, KLMKeyStore keyStore) throws KLMException
	{
		// numOfKeys goes through unchecked; zero or a negative count is left to the SPI.
		return this.spi.generateKeys(user, applicationName, keyGroupID, aliasPrefix, numOfKeys, keyStore);
	}
	
	//*** ADMINISTRATION
	/***********************************************************************************
	* Delete the key with the specified UUID.
	***********************************************************************************/
	public void deleteKey(KLMUserSession user, String uuid) throws KLMException
	{
		// Removes by UUID only, whereas destroyKey works from a KLMKey object.
		this.spi.deleteKey(user, uuid);
	}
	
	/***********************************************************************************
	 * Destroy the specified key from the keystore/device.
	 * Postconditions: The key is destroyed from the keystore/device.
	 ***********************************************************************************/
	public void destroyKey(KLMUserSession user, KLMKey keyTemplate) throws KLMException
	{
		this.spi.destroyKey(user, keyTemplate);
	}
	
	/***********************************************************************************
	 * Search for a specific key (e.g. by UUID).
	 **********************************************************************************/
	public KLMKey searchKey(KLMUserSession user, String UUID) throws KLMException
	{
		return this.spi.searchKey(user, UUID);
	}
	
	/***********************************************************************************
	 * Search for keys matching alias in keystore.
	 ***********************************************************************************/
	public Collection searchKeys(KLMUserSession user, String alias, KLMKeyStore keystore) throws KLMException
	{
		return this.spi.searchKeys(user, alias, keystore);
	}
	
	/*************************************************************************
	 *	Precondition: the key group (via keyTemplate.getGroup()) contains keys
	 * Postconditions: 
	 *@param keyTemplate	key template with group filled. 
	 *@return a collection of keys
	 *************************************************************************/	
	public Collection searchKeys(KLMUserSession user, KLMKey keyTemplate) throws KLMException
	{
		return this.spi.searchKeys(user, keyTemplate);
	}	
		
	/**
	 * Paged search; offset and count go through unchanged, so their base and bounds are the
	 * SPI's rules.
	 */
	public Collection searchKeys(KLMUserSession user, KLMKey key, int offset, int count) throws KLMException
	{
		return this.spi.searchKeys(user, key, offset, count);
	}	
	
	/**
	 * The raw query string is passed on unchanged.
	 */
	public Collection searchKeys(KLMUserSession user, String queryStatement) throws KLMException
	{
		return this.spi.searchKeys(user, queryStatement);
	}		

	/***********************************************************************************
	 * Update keys that match  the specified key (e.g. by UUID and keystore).
	 **********************************************************************************/
	public void updateKey(KLMUserSession user, String uuid, KLMKey changes) throws KLMException
	{
		this.spi.updateKey(user, uuid, changes);
	}
	
	/***********************************************************************************
	 * Exports the specified symmetric key to a file.
	 * @param   aliases            The alias, or alias range, of the keys to be exported.
	 * @param   wrappingAlias      The alias of the key that wraps the exported keys.
	 * @param   keystore           The location of the source key's keystore.
	 * @param   filename           The location to which the key is exported.
	 **********************************************************************************/
	public void exportSecretKey( KLMUserSession user, String aliases, String wrappingAlias, KLMKeyStore keystore, String filename ) throws KLMException
	{
		this.spi.exportSecretKey(user, aliases, wrappingAlias, keystore, filename);
	}
		
	
	/***********************************************************************************
	 * Exports the specified private key to a file.
	 * @param user
	 * @param alias
	 * @param keystore
	 * @param filename
	 * @param password
	 **********************************************************************************/
	public void exportPrivateKey( KLMUserSession user, String alias, KLMKeyStore keystore, String filename, String password ) throws KLMException
	{
		this.spi.exportPrivateKey(user, alias, keystore, filename, password);
	}

	
	
	public void importKey(KLMUserSession user, KLMKeyStore fromkeystore, KLMKeyStore tokeystore, String certAlias, KLMKey key) throws KLMException 
	{
		this.spi.importKey(user, fromkeystore, tokeystore, certAlias, key);
	}
	/**
	 * Imports a private key from a file into the given keystore.
	*/
	public void importPrivateKey(KLMUserSession user, KLMKeyStore keystore, String filename, char[] password, String targetAlias, String usage)throws KLMException 
	{
		// The password array is passed by reference and not cleared here; clearing it afterwards
		// is up to the caller.
		this.spi.importPrivateKey(user, keystore, filename, password, targetAlias, usage);
	}
	
	/**
	 * This short form passes null for both the old and the new alias, so every key in the file is
	 * imported.
	 */
	public KeyOpStatus importSecretKey( KLMUserSession user, KLMKeyStore keystore, 
                     String wrappingAlias, String filename, String usage )throws KLMException  
	{
		// The filename goes in the same place as in the wider overload below.
		return spi.importSecretKey( user, keystore, wrappingAlias, filename, null, null, usage);
    }
	
	public KeyOpStatus importSecretKey( KLMUserSession user, KLMKeyStore keystore, String wrappingAlias, String fileName, String oldAlias, String newAlias, String usage )throws KLMException  {
		return this.spi.importSecretKey(user, keystore, wrappingAlias, fileName, oldAlias, newAlias, usage);
	}
	
	/**
	 * adopt an existing key into TKLM
	 * @param user
	 * @param adoptedKey
	 * @param klmKey
	 * @throws KLMException
	 */
	public void adoptKey(KLMUserSession user, KLMKey adoptedKey, KLMKey klmKey) throws KLMException
	{
		this.spi.adoptKey(user, adoptedKey, klmKey);
	}
	
	/*************************************************************************
	 * Returns the number of keys in the group matching the alias prefix.
	 *************************************************************************/
	public int getKeyCountInGroup(KLMUserSession user, String groupUuid, String aliasFilter) throws KLMException
	{
		return this.spi.getKeyCountInGroup(user, groupUuid, aliasFilter);
	}
	
	/*************************************************************************
	 * Return a list of key IDs for keyIDs in the group that match the specified alias prefix
	 *************************************************************************/
	public List getKeysInGroup(KLMUserSession user, String groupUuid, String aliasFilter, int numofKeys) throws KLMException
	{
		return this.spi.getKeysInGroup( user, groupUuid, aliasFilter, numofKeys);
	}
	
	/**
	 * When needCount is true, the SPI may write the total into cntHolder; the list itself is limited
	 * by startIndex and numofKeys.
	 */
	public List getKeysInGroup(KLMUserSession user, String groupUuid, String aliasFilter, int startIndex, int numofKeys, boolean needCount, CountHolder cntHolder) throws KLMException
	{
		return this.spi.getKeysInGroup( user, groupUuid, aliasFilter, startIndex, numofKeys, needCount, cntHolder);
	}

	/*************************************************************************
	 * Return a list of key IDs from the database/keystore matching the keystore
	 *************************************************************************/
	public List getKeysInStore(KLMUserSession user, String keyStoreName, String keyType, Integer state, String aliasPrefix, int numofKeys, String deviceType) throws KLMException
	{
		
		return this.spi.getKeysInStore(user, keyStoreName, keyType, state, aliasPrefix, numofKeys, deviceType);
	}
	
	/*************************************************************************
	 * Return the number of keys in the database/keystore matching the keystore
	 *************************************************************************/
	public int getKeyCountInStore(KLMUserSession user, String keyStoreName, String keyType, Integer state, String aliasPrefix, String deviceType) throws KLMException
	{
		return this.spi.getKeyCountInStore(user, keyStoreName, keyType, state, aliasPrefix, deviceType);
	}
	
	/*************************************************************************
	 * Return a list of key IDs from the 
	 * database/keystore matching the keystore
	 *************************************************************************/
	public List getKeysInStore(KLMUserSession user, String keyStoreName, String keyType, Integer state, String aliasPrefix, int offset, int numofKeys, String deviceType) throws KLMException 
	{
		return this.spi.getKeysInStore(user, keyStoreName, keyType, state, aliasPrefix, offset, numofKeys, deviceType);
	}
	
	/**
	 * Fullest listing form: adds a sort field and an optional total count through cntHolder.
	 */
	public List getKeysInStore(KLMUserSession user, String keyStoreName, String keyType, Integer state, String aliasPrefix, int offset, int numofKeys, String deviceType, String sortby, boolean needCount, CountHolder cntHolder) throws KLMException
	{
		return this.spi.getKeysInStore(user, keyStoreName, keyType, state, aliasPrefix, offset, numofKeys, deviceType, sortby, needCount, cntHolder);
	}
	

	public int countDevicesReferencingKey(KLMUserSession user, KLMKey key) throws KLMException {
		return this.spi.countDevicesReferencingKey( user, key );
	}

	public KLMKey getKeyWithKeyMaterial(KLMUserSession user, String key_uuid) throws KLMException {
		return this.spi.getKeyWithKeyMaterial(user, key_uuid);
	}

	/**
	 * The client attributes are kept apart from serverSuppliedAttrs, which the server adds, so the
	 * SPI can treat each group on its own.
	 */
	public KLMKey create(KLMUserSession user, Attribute[] attrs,
			Name[] templateNames, KLMKeyStore ks, String applicationName, ArrayList<Attribute> serverSuppliedAttrs) throws KLMException {
		return this.spi.create(user, attrs, templateNames, ks, applicationName, serverSuppliedAttrs);
	}


	
	/**
	 * Register an object
	 */
	public KLMKey register(KLMUserSession user, ObjectType.ObjectTypes objectType, Key key, int keyFormat,
    		Attribute[] attrs, Name[] templateNames, KLMKeyStore ks, String applicationName, ArrayList<Attribute> serverSuppliedAttrs, byte[] digestableBytes)  throws KLMException
    {
    	// digestableBytes is passed apart from the key for the SPI to digest.
    	return this.spi.register(user, objectType, key, keyFormat, attrs, templateNames, ks, applicationName, serverSuppliedAttrs, digestableBytes);
    }


	public SecretData registerSecretData(KLMUserSession user, byte[] secretDataValue,
            Attribute[] attrs, Name[] templateNames, KLMKeyStore ks, String applicationName, 
            Integer secretDataType, ArrayList<Attribute> serverSuppliedAttrs) throws KLMException {
		// The secret bytes go through unchanged; nothing here copies or clears the array.
		return this.spi.registerSecretData(user, secretDataValue, attrs, templateNames, ks, applicationName, secretDataType, serverSuppliedAttrs);
	}        
	/**
	 * Works on all keys held for the given session.
	 */
	public void releaseKeys(KLMUserSession user) throws KLMException {
		this.spi.releaseKeys( user );
	}
	/**
	 * Rekey a key.
	 */
	public KLMKey[] rekey(KLMUserSession context, KLMKey key, Integer offset, Name[] templateNames, 
			Attribute[] attributes, ArrayList<Attribute> serverSuppliedAttrs, boolean onlyCreate) throws KLMException {
		// The offset is a nullable Integer; onlyCreate goes through unchanged.
		return this.spi.rekey(context, key, offset, templateNames, attributes, serverSuppliedAttrs, onlyCreate);
	}

	
	/**
	 * Derives a new Object from an Existing Managed Object
	 */
	public KLMKey derivekey(KLMUserSession usrSession,
			ObjectType.ObjectTypes cryptoObjectType, KMIPObject originalKey,
			int derivationMethod, Name[] templateNames, Attribute[] attrs,
			ArrayList<Attribute> serverSuppliedAttrs, boolean applicationSpecificInfoExist, byte[] derivationData, byte[] initializationVector,
			int iteration, byte[] salt, Parameters cryptoParams, String applicationName, KLMKeyStore keyStore)
					throws KMIPException {
		// applicationSpecificInfoExist is accepted but not passed on; the SPI call has no such
		// argument. This throws KMIPException, not KLMException.
		return this.spi.derivekey(usrSession, cryptoObjectType, originalKey, derivationMethod, templateNames, attrs, serverSuppliedAttrs, derivationData, initializationVector, iteration, salt, cryptoParams, applicationName, keyStore);
	}


}
