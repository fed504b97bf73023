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
	 * @param keyGroupName
	 *            name of the keygroup.
	 * @param template
	 *            KLMTemplate that specifies key attributes.
	 * @param keyStore
	 *            KLMKeystore where generated key has to be inserted.
	 */
	public abstract KeyOpStatus generateKey(KLMUserSession user,
			String keyGroupName, KLMTemplate template,
			KLMKeyStore keyStore) throws KLMException;

	/**
	 * @param user
	 *            user session
	 * @param keyName
	 *            name of the key.
	 * @param algo
	 *            cryptographic algorithms like DES/RSA/AES/DSA
	 * @param keyStore
	 *            KLMKeystore where generated key has to be inserted.
	 * @return com.ibm.tklm.common.vobjects.KeyOpStatus represents key
	 *         operation status
	 */
	public abstract KeyOpStatus generateKey(KLMUserSession user,
			String keyName, String algo, String keyAry,
			KLMKeyStore keyStore) throws KLMException;

	/**
	 * @param user
	 *            user session
	 * @param keyName
	 *            name of the key.
	 * @param algo
	 *            cryptographic algorithms like DES/RSA/AES/DSA
	 * @param groupName
	 *            name of the keygroup.
	 * @param nKeys
	 *            number of keys to be generated.
	 * @param keyStore
	 *            KLMKeystore where generated key has to be inserted.
	 * @return com.ibm.tklm.common.vobjects.KeyGroupGenStatus represents key op
	 *         status
	 */
	public abstract KeyGroupGenStatus generateKeyGroup(
			KLMUserSession user, String keyName, String algo, String groupName,
			int nKeys, String keyStore) throws KLMException;

	/**
	 * @param user
	 *            user session
	 * @param keyName
	 *            name of the key.
	 * @param algo
	 *            cryptographic algorithms like DES/RSA/AES/DSA
	 * @param nKeys
	 *            number of keys to be generated.
	 * @param keyStore
	 *            KLMKeystore where generated key has to be inserted.
	 * @return com.ibm.tklm.common.vobjects.KeyOpStatus represents key op status
	 */
	public abstract KeyOpStatus generateKeys(KLMUserSession user,
			String keyName, String algo, String aliasAry, int nKeys,
			KLMKeyStore keyStore) throws KLMException;

	// -- delete key calls
	public abstract void deleteKey(KLMUserSession user, String keyName)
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
	public abstract void destroyKey(KLMUserSession user, KLMKey key)
			throws KLMException;

	// -- search key calls
	public abstract KLMKey searchKey(KLMUserSession user, String alias)
			throws KLMException;

	/**
	 * Returns a raw Collection, so callers must cast elements themselves; nothing in the signature
	 * fixes the element type.
	 */
	public abstract Collection searchKeys(KLMUserSession user,
			String keyName, KLMKeyStore keystore) throws KLMException;

	/**
	 * Searches using a KLMKey whose populated fields act as the criteria, rather than a name.
	 */
	public abstract Collection searchKeys(KLMUserSession user,
			KLMKey searchCriteriaObj) throws KLMException;

	/**
	 * Same name as the other search overloads; criteria here come as a single string.
	 */
	public abstract Collection searchKeys(KLMUserSession user,
			String searchCriteria) throws KLMException;

	// -- update key calls
	public abstract void updateKey(KLMUserSession user, String aliasName,
			KLMKey KLMKey) throws KLMException;

	// -- export key calls
	public abstract void exportSecretKey(KLMUserSession user,
			String fileName, String password, KLMKeyStore keyStore,
			String alias) throws KLMException;

	/**
	 * Argument order differs from exportSecretKey: here alias comes before password, so positional
	 * callers must not swap the two.
	 */
	public abstract void exportPrivateKey(KLMUserSession user,
			String fileName, KLMKeyStore keyStore, String alias,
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
			KLMKeyStore targetKeyStore, String targetAlias, char[] keyPassword,
			String p12Path, String p12Alias) throws KLMException;

	/**
	 * Unlike importPrivateKey this returns a status and also takes a key type string.
	 */
	public abstract KeyOpStatus importSecretKey(KLMUserSession user,
			KLMKeyStore targetKeyStore, String targetAlias, String password,
			String p12Path, String p12Alias, String keyType) throws KLMException;

	/**
	 * Both parameters are KLMKey; the first is the key being adopted, so swapping the arguments
	 * still compiles.
	 */
	public abstract void adoptKey(KLMUserSession user, KLMKey adoptedKey,
			KLMKey KLMKey) throws KLMException;

	/**
	 * Counts keys in a group, optionally narrowed by key name.
	 */
	public abstract int getKeyCountInGroup(KLMUserSession user,
			String keyname, String keyGroupName) throws KLMException;

	// WebGUI - expired group specific
	public abstract int getKeyCountInStore(KLMUserSession user,
			String expiredDate, String keyState, Integer expType,
			String label, String keyStoreName) throws KLMException;

	/**
	 * Paging here is by page number only; the overload below takes start and limit instead.
	 */
	public abstract List getKeysInGroup(KLMUserSession user,
			String keyGroupName, String name, int currPageNum)
			throws KLMException;

	// WebGUI - expired group specific
	public abstract List getKeysInGroup(KLMUserSession user,
			String expiredDate, String keyState, int start, int nLimit,
			boolean ascending, CountHolder countHolder) throws KLMException;

	/**
	 * Paged listing of keys in a store, where the page number is passed as a String.
	 */
	public abstract List getKeysInStore(KLMUserSession user,
			String category, String subType, Integer expDate,
			String currPageNum, int pageSize, String sortBy)
			throws KLMException;

	/**
	 * Lets callers see how many devices still use a key before deleting or destroying it.
	 */
	public abstract int countDevicesReferencingKey(KLMUserSession user, KLMKey klmKey)
			throws KLMException;

	/**
	 * Separate from searchKey, which by contrast is not named as returning key material.
	 */
	public abstract KLMKey getKeyWithKeyMaterial(KLMUserSession user, String keyName)
			throws KLMException;

	/**
	 * @param user
	 * @param attributes
	 * @param names
	 * @param keyStore
	 * @param alias
	 * @param extensions
	 * @return
	 */
	public abstract KLMKey create(KLMUserSession user, Attribute[] attributes, Name[] names, KLMKeyStore keyStore, String alias, ArrayList<Attribute> extensions)
			throws KLMException;

	/**
	 * 
	 * @param user
	 * @param objectType
	 * @param keyMaterial
	 * @param keyLenth
	 * @param attributes
	 * @param names
	 * @param keyStore
	 * @param alias
	 * @param extensions
	 * @param certificate
	 * @return
	 * @throws KLMException
	 */
	public abstract KLMKey register(KLMUserSession user, ObjectType.ObjectTypes objectType, Key keyMaterial, int keyLenth,
			                        Attribute[] attributes, Name[] names, 
			                        KLMKeyStore keyStore, String alias, ArrayList<Attribute> extensions, byte[] certificate) throws KLMException;

	/**
	 * @param user
	 * @param secret
	 * @param attributes 
	 * @param names
	 * @param keyStore
	 * @param alias 
	 * @param state
	 * @param extensions 
	 * @return
	 */
	public abstract SecretData registerSecretData(KLMUserSession user,
			byte[] secret, Attribute[] attributes, Name[] names, KLMKeyStore keyStore, String alias, Integer state, ArrayList<Attribute> extensions) throws KLMException;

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
	 * @param args
	 * @param keyLength 
	 * @return
	 * @throws KMIPException
	 */
	public abstract KLMKey derivekey(KLMUserSession user, ObjectType.ObjectTypes objectType, 
			                         KMIPObject source, Integer offset, Name[] names, Attribute[] attributes, ArrayList<Attribute> extensions, 
	                                 byte[] args, byte[] extra, int keyLength, byte[] init, Parameters params,
	                                 String keyName, KLMKeyStore keyStore) throws KMIPException;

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
	public abstract List getKeysInStore(KLMUserSession user, String category, String subType,
			                            Integer expDate, String currPageNum, int pageSize, int pageNum, String keystoreUuid) throws KLMException;

	/**
	 * This variant also fills the CountHolder with a total count alongside the page it returns.
	 */
	public abstract List getKeysInStore(KLMUserSession user, String category, String subType,
			                                    Integer expDate, String currPageNum, int pageSize, int pageNum,
			                                    String sortBy, String groupName, boolean ascending, CountHolder countHolder) throws KLMException;

	/**
	 * Searches by a certificate key with a day range bounded by inMinDays and inMaxDays.
	 */
	public abstract Collection searchKeys(KLMUserSession user, KLMKey cert,
			int inMinDays, int inMaxDays) throws KLMException;





}
