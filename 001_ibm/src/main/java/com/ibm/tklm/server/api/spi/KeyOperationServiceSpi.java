package com.ibm.tklm.server.api.spi;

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
import com.ibm.tklm.server.api.KLMService;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract contract for key generation, deletion, search, import and export, and KMIP-style
 * create, register, rekey and derive; every operation takes the caller's session first.
 */
public abstract class KeyOperationServiceSpi implements KLMService {

	/**
	 * @param user
	 *            user session
	 * @param applicationName
	 *            application (device type) the key is for.
	 * @param template
	 *            KLMTemplate that specifies key attributes.
	 * @param keyStore
	 *            KLMKeystore where generated key has to be inserted.
	 */
	public abstract KeyOpStatus generateKey(KLMUserSession user,
			String applicationName, KLMTemplate template,
			KLMKeyStore keyStore) throws KLMException;

	/**
	 * @param user
	 *            user session
	 * @param applicationName
	 *            application (device type) the key is for.
	 * @param keyGroupID
	 *            key group the key is added to.
	 * @param aliasRange
	 *            alias, or alias range such as "abc000-abc00f", of the keys.
	 * @param keyStore
	 *            KLMKeystore where generated key has to be inserted.
	 * @return com.ibm.tklm.common.vobjects.KeyOpStatus represents key
	 *         operation status
	 */
	public abstract KeyOpStatus generateKey(KLMUserSession user,
			String applicationName, String keyGroupID, String aliasRange,
			KLMKeyStore keyStore) throws KLMException;

	/**
	 * @param user
	 *            user session
	 * @param applicationName
	 *            application (device type) the keys are for.
	 * @param groupName
	 *            name of the keygroup.
	 * @param aliasPrefix
	 *            three-letter prefix of the key aliases.
	 * @param nKeys
	 *            number of keys to be generated.
	 * @param keyStoreName
	 *            name of the keystore where generated keys have to be inserted.
	 * @return com.ibm.tklm.common.vobjects.KeyGroupGenStatus represents key op
	 *         status
	 */
	public abstract KeyGroupGenStatus generateKeyGroup(
			KLMUserSession user, String applicationName, String groupName, String aliasPrefix,
			int nKeys, String keyStoreName) throws KLMException;

	/**
	 * @param user
	 *            user session
	 * @param applicationName
	 *            application (device type) the keys are for.
	 * @param keyGroupID
	 *            key group the keys are added to.
	 * @param aliasPrefix
	 *            prefix, or alias range, of the key aliases.
	 * @param nKeys
	 *            number of keys to be generated.
	 * @param keyStore
	 *            KLMKeystore where generated key has to be inserted.
	 * @return com.ibm.tklm.common.vobjects.KeyOpStatus represents key op status
	 */
	public abstract KeyOpStatus generateKeys(KLMUserSession user,
			String applicationName, String keyGroupID, String aliasPrefix, int nKeys,
			KLMKeyStore keyStore) throws KLMException;

	// -- delete key calls
	public abstract void deleteKey(KLMUserSession user, String uuid)
			throws KLMException;

	/**
	 * Spelled "deletKey", not "deleteKey"; implementations must override this exact name, and
	 * renaming it breaks every subclass and caller together.
	 */
	public abstract void deletKey(KLMUserSession user, KLMKey key)
			throws KLMException;

	// -- destroy key calls
	public abstract void destroyKey(KLMUserSession user, String keyName)
			throws KLMException;

	/**
	 * Overload of destroyKey taking the key object rather than its name; both forms must be kept
	 * in step by implementations.
	 */
	public abstract void destroyKey(KLMUserSession user, KLMKey keyTemplate)
			throws KLMException;

	// -- search key calls
	public abstract KLMKey searchKey(KLMUserSession user, String uuid)
			throws KLMException;

	/**
	 * Returns a raw Collection, so callers must cast elements themselves; nothing in the signature
	 * fixes the element type.
	 */
	public abstract Collection searchKeys(KLMUserSession user,
			String alias, KLMKeyStore keystore) throws KLMException;

	/**
	 * Searches using a KLMKey whose populated fields act as the criteria, rather than a name.
	 */
	public abstract Collection searchKeys(KLMUserSession user,
			KLMKey template) throws KLMException;

	/**
	 * Same name as the other search overloads; criteria here come as a single string.
	 */
	public abstract Collection searchKeys(KLMUserSession user,
			String searchCriteria) throws KLMException;

	// -- update key calls
	public abstract void updateKey(KLMUserSession user, String uuid,
			KLMKey changes) throws KLMException;

	// -- export key calls
	public abstract void exportSecretKey(KLMUserSession user,
			String aliases, String wrappingAlias, KLMKeyStore keyStore,
			String fileName) throws KLMException;

	/**
	 * Unlike exportSecretKey, this protects the file with a password rather than wrapping the key
	 * with the key stored under a wrapping alias.
	 */
	public abstract void exportPrivateKey(KLMUserSession user,
			String alias, KLMKeyStore keyStore, String fileName,
			String password) throws KLMException;

	// -- import calls
	public abstract void importKey(KLMUserSession user,
			KLMKeyStore sourceKeystore, KLMKeyStore targetKeyStore,
			String certAlias, KLMKey keyObj) throws KLMException;

	/**
	 * The key password is a char array, so callers can clear it after the call; the other import
	 * methods pass passwords as String.
	 */
	public abstract void importPrivateKey(KLMUserSession user,
			KLMKeyStore targetKeyStore, String fileName, char[] keyPassword,
			String targetAlias, String usage) throws KLMException;

	/**
	 * Unlike importPrivateKey this returns a status and takes a wrapping key alias instead of a
	 * password.
	 */
	public abstract KeyOpStatus importSecretKey(KLMUserSession user,
			KLMKeyStore targetKeyStore, String wrappingAlias, String fileName,
			String oldAlias, String newAlias, String usage) throws KLMException;

	/**
	 * Both parameters are KLMKey; the first is the key being adopted, so swapping the arguments
	 * still compiles.
	 */
	public abstract void adoptKey(KLMUserSession user, KLMKey adoptedKey,
			KLMKey klmKey) throws KLMException;

	/**
	 * Counts keys in a group, optionally narrowed by an alias filter.
	 */
	public abstract int getKeyCountInGroup(KLMUserSession user,
			String groupUuid, String aliasFilter) throws KLMException;

	// WebGUI - expired group specific
	public abstract int getKeyCountInStore(KLMUserSession user,
			String keyStoreName, String keyType, Integer state,
			String aliasPrefix, String deviceType) throws KLMException;

	/**
	 * Returns at most numOfKeys keys; the overload below also takes an offset.
	 */
	public abstract List getKeysInGroup(KLMUserSession user,
			String groupUuid, String aliasFilter, int numOfKeys)
			throws KLMException;

	// WebGUI - expired group specific
	public abstract List getKeysInGroup(KLMUserSession user,
			String groupUuid, String aliasFilter, int offset, int numOfKeys,
			boolean needCount, CountHolder countHolder) throws KLMException;

	/**
	 * Lists at most numOfKeys keys in a store, narrowed by key type, state, alias prefix and
	 * device type.
	 */
	public abstract List getKeysInStore(KLMUserSession user,
			String keyStoreName, String keyType, Integer state,
			String aliasPrefix, int numOfKeys, String deviceType)
			throws KLMException;

	/**
	 * Lets callers see how many devices still use a key before deleting or destroying it.
	 */
	public abstract int countDevicesReferencingKey(KLMUserSession user, KLMKey keyTemplate)
			throws KLMException;

	/**
	 * Separate from searchKey, which by contrast is not named as returning key material.
	 */
	public abstract KLMKey getKeyWithKeyMaterial(KLMUserSession user, String uuid)
			throws KLMException;

	/**
	 * @param user
	 * @param attributes
	 * @param names
	 * @param keyStore
	 * @param applicationName
	 * @param extensions
	 * @return
	 */
	public abstract KLMKey create(KLMUserSession user, Attribute[] attributes, Name[] names, KLMKeyStore keyStore, String applicationName, ArrayList<Attribute> extensions)
			throws KLMException;

	/**
	 * 
	 * @param user
	 * @param objectType
	 * @param keyMaterial
	 * @param keyFormat
	 * @param attributes
	 * @param names
	 * @param keyStore
	 * @param applicationName
	 * @param extensions
	 * @param digestableBytes
	 * @return
	 * @throws KLMException
	 */
	public abstract KLMKey register(KLMUserSession user, ObjectType.ObjectTypes objectType, Key keyMaterial, int keyFormat,
			                        Attribute[] attributes, Name[] names, 
			                        KLMKeyStore keyStore, String applicationName, ArrayList<Attribute> extensions, byte[] digestableBytes) throws KLMException;

	/**
	 * @param user
	 * @param secret
	 * @param attributes 
	 * @param names
	 * @param keyStore
	 * @param applicationName 
	 * @param secretDataType
	 * @param extensions 
	 * @return
	 */
	public abstract SecretData registerSecretData(KLMUserSession user,
			byte[] secret, Attribute[] attributes, Name[] names, KLMKeyStore keyStore, String applicationName, Integer secretDataType, ArrayList<Attribute> extensions) throws KLMException;

	/**
	 * 
	 * @param user
	 * @param current
	 * @param offset
	 * @param names
	 * @param attributes
	 * @param extensions
	 * @param onlyCreate
	 * @return
	 * @throws KMIPException
	 */
	public abstract KLMKey[] rekey(KLMUserSession user, KLMKey current, Integer offset,
			                        Name[] names, Attribute[] attributes, ArrayList<Attribute> extensions, boolean onlyCreate) throws KMIPException;

	/**
	 * 
	 * @param user
	 * @param source
	 * @param derivationData
	 * @param iteration 
	 * @return
	 * @throws KMIPException
	 */
	public abstract KLMKey derivekey(KLMUserSession user, ObjectType.ObjectTypes objectType, 
			                         KMIPObject source, Integer derivationMethod, Name[] names, Attribute[] attributes, ArrayList<Attribute> extensions, 
	                                 byte[] derivationData, byte[] initializationVector, int iteration, byte[] salt, Parameters params,
	                                 String applicationName, KLMKeyStore keyStore) throws KMIPException;

	/**
	 * 
	 * @param user
	 * @throws KLMException 
	 */
	public abstract void releaseKeys(KLMUserSession user) throws KLMException;

	/**
	 * Overloads of getKeysInStore differ only in trailing parameters; take care that int and
	 * String arguments land in the intended positions.
	 */
	public abstract List getKeysInStore(KLMUserSession user, String keyStoreName, String keyType,
			                            Integer state, String aliasPrefix, int offset, int numOfKeys, String deviceType) throws KLMException;

	/**
	 * This variant also fills the CountHolder with a total count alongside the page it returns.
	 */
	public abstract List getKeysInStore(KLMUserSession user, String keyStoreName, String keyType,
			                                    Integer state, String aliasPrefix, int offset, int numOfKeys,
			                                    String deviceType, String sortBy, boolean needCount, CountHolder countHolder) throws KLMException;

	/**
	 * Paged form of the template search, using an offset and a count.
	 */
	public abstract Collection searchKeys(KLMUserSession user, KLMKey template,
			int offset, int count) throws KLMException;





}
