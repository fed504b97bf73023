/*
 * Stores a new key's metadata row in KMT_KEY and links the key to its key store. create checks the
 * alias against group names. It then resolves the key store from its UUID or its name and fills in
 * the other field on the key. It drops the key password when it equals the store's password,
 * builds the insert parameters with getNamedParametersMap, runs the insert and copies back the
 * UUID and starting version. addKeyStoreRelation then writes the relation row, and it must run
 * last because it needs that UUID.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.KeyGroupCannotBeKeyAliasException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

import java.util.Collection;
import java.util.Iterator;

class KeyMetaDataFactory {

	/*
	 * Singleton object reference
	 */

	private static KeyMetaDataFactory factory = null;

	/*
	 * Debug information
	 */

	private static final String className = KeyMetaDataFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Creates the shared factory on the first call and returns that same object on later calls.
	 */
	public static KeyMetaDataFactory getInstance() {
		if (factory == null) {
			factory = new KeyMetaDataFactory();
		}
		return factory;
	}

	/**
	 * Returns null for a null key without touching the store. Otherwise it returns the same key
	 * object after changing it: the alias is lowercased, a missing store name or UUID is filled
	 * in, the password may be cleared, and UUID and VERSION are set from the insert.
	 */
	KLMKey create(KLMKey key)
	throws TklmDataStoreException {
		String methodName = "create(KLMKey)";

		boolean addRelation = true;
		if (key == null)
			return null;

		this.debug.entry("klmstoreapi", className, methodName, new Object[] {key.toString()});
		GroupSearch groupSearch = GroupSearch.getInstance();
		// The uppercased alias is used for the group check, but the alias is saved lowercase; for
		// example, MyKey is checked as MYKEY and saved as mykey.
		String alias = key.getAlias() != null ? key.getAlias().toUpperCase() : null;
		if (alias != null) { 
			key.setAlias(alias.toLowerCase());

			// Search the groups for the alias
			Collection<KLMGroup> groups = groupSearch.searchByGroupName(alias);

			// If a group is found, then throw an exception with detailed error message
			if (groups != null && groups.size() > 0) {

				// Only a group with exactly the same name conflicts with the alias
				Iterator<KLMGroup> it = groups.iterator();
				while(it.hasNext()){
					KLMGroup group = it.next();
					// The comparison is case-sensitive against the uppercased alias, so a group
					// named MYKEY blocks alias mykey, but a group named MyKey does not.
					if(group.getGroupName().equals(alias)){
						KeyGroupCannotBeKeyAliasException kgcke 
						= new KeyGroupCannotBeKeyAliasException(new Object[] {alias});
						throw kgcke;
					}
				}

			}            

		}

		try {
			String keyStoreUuid = key.getKeyStoreUuid();
			String keyStoreName = key.getKeyStoreName();

			this.debug.trace("klmstoreapi", className, methodName, 
					"The Key Store Uuid  = " + keyStoreUuid);


			// At least one of store UUID or store name must be set; with both null, creation fails
			// before any insert.
			if (keyStoreUuid == null && keyStoreName == null) {
				// Throw exception and provide error message.
				this.debug.trace("klmstoreapi", className, methodName, 
				"The key store meta data does not exist for the key store " + keyStoreName);
				ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
				odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
				odnee.setObjectName(keyStoreName);
				throw odnee;
			}else {
				// This marker UUID means the key has no key store: there is no store lookup, no
				// password check and no relation row.
				if (keyStoreUuid != null && "NO_KEY_MATERIAL".equalsIgnoreCase(keyStoreUuid)) {
					addRelation = false;
				} else {
					// Get the key store meta data and verify the key store is valid.
					KeyStoreMetaDataEntity keyStoreMetaDataEntity = KeyStoreMetaDataEntity.getInstance();
					KLMKeyStore klmKeyStore = null;
					// When both are given, the UUID wins and the key's store name is overwritten
					// with the stored store's name.
					if (keyStoreUuid != null ) {
						klmKeyStore = keyStoreMetaDataEntity.lookup(keyStoreUuid);
						keyStoreName = klmKeyStore.getKeyStoreName();
						key.setKeyStoreName(keyStoreName);
					} else {
						this.debug.trace("klmstoreapi", className, methodName, 
						"SearchByName = " + keyStoreName);

						klmKeyStore = keyStoreMetaDataEntity.searchByName(keyStoreName);
						if (klmKeyStore == null) {
							ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
							odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
							odnee.setObjectName(keyStoreName);
							throw odnee;
						}
						keyStoreUuid = klmKeyStore.getKeyStoreUuid();
						key.setKeyStoreUuid(keyStoreUuid);
					}


					if (klmKeyStore == null) {
						ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
						odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
						odnee.setObjectName(keyStoreName);
						throw odnee;
					}
					this.debug.trace("klmstoreapi", className, methodName, 
					" The key store id where key will be stored " + klmKeyStore.getKeyStoreUuid());

					// If the key password equals the key store password, the key password is not kept
					char[] passwordKey = key.getPassword();
					char []  passwordKeyStore = klmKeyStore.getKeyStorePwd();
					// The passwords are compared as strings; when they match, the key keeps no
					// password of its own and the relation row gets null.
					if (passwordKey != null && String.valueOf(passwordKey).equals(String.valueOf(passwordKeyStore))) {
						this.debug.trace("klmstoreapi", className, methodName, 
						"The key and keystore password are same. key password set to null");
						key.setPassword(null);
					}
				}
			}
			// The insert runs only after every store check, so a failed check leaves no KMT_KEY
			// row behind.
			Insert insert = new Insert();
			NamedParameters params = getNamedParametersMap(key);
			insert.execute("KMT_KEY", "", params);
			// The UUID and version 0 exist only in the parameter map, so they are copied back for
			// the caller and for addKeyStoreRelation.
			key.setUUID((String) params.getParamValue("UUID"));
			key.setVersion((Integer) params.getParamValue("VERSION"));

		} catch(TklmDataStoreException tklmDataStoreException) {
			this.debug.trace("klmstoreapi", className, methodName, "tklmDataStoreException", tklmDataStoreException);
			throw tklmDataStoreException;
		}
		if (addRelation) {
			addKeyStoreRelation(key);
		}

		this.debug.exit("klmstoreapi", className, methodName, (key == null? null : key.toString()));
		return key;
	}

	/**
	 * Builds the column map for a new row. Optional columns are added only when the key has a
	 * value; otherwise they are left out of the insert.
	 */
	private NamedParameters getNamedParametersMap(KLMKey key) throws TklmDataStoreException {
		String methodName = "getNamedParametersMap(KLMKey)";
		this.debug.entry("klmstoreapi", className, methodName);

		NamedParameters np = new NamedParameters();

		// uuid
		try {
			// A UUID supplied by the caller is kept; otherwise a KEY UUID is generated, and any
			// factory failure becomes TklmDataStoreException.
			if (key.getUUID() != null) {
				np.addParam("UUID", key.getUUID());
			} else {
				np.addParam("UUID",  
						UUIDFactory.getInstance().createUUID("KEY"));
			}
		} catch (KLMException ex) {
			throw new TklmDataStoreException(ex.getMessage());
		}

		// auto state change always turned on for all keys
		np.addParam("AUTOSTATECHANGE", 1);

		// hash value
		if (key.getHashValue() == null){
			// Without a supplied hash, the bytes of a fresh UUID string fill the column, so each
			// such key gets its own value.
			np.addParam("HASHVALUE", UUIDFactory.getInstance().createUUID().getBytes());

		} else {
			np.addParam("HASHVALUE", key.getHashValue());	
		}

		// description
		if (key.getDescription() != null) {
			np.addParam("DESCRIPTION", key.getDescription());
		}

		// key data
		if (key.getKeyMaterial() != null) {
			// Key material is stored only after encryption; if the material has no encoding,
			// KEY_DATA is omitted instead of stored empty.
			byte[] arrKeyEncoded = key.getKeyMaterial().getEncoded();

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

		// prev state
		if (key.getPreviousState() != -1) {
			np.addParam("PREVSTATE", key.getPreviousState());
		}

		if (key.getX509ExtSKI() != null) {
			np.addParam("X509EXT_SKI", key.getX509ExtSKI());
		}

		if (key.getSha1PubKeySKI() != null) {
			np.addParam("SHA1PUBKEY_SKI", key.getSha1PubKeySKI());
		}

		if (key.getKeyFormat() != null) {
			// The format is stored as the enum ordinal, so reordering the format constants would
			// change what existing rows mean.
			np.addParam("FORMAT", key.getKeyFormat().ordinal());
		}

		/*
		 * Appending other single-valued attributes
		 */
		KmipEntityUtils.appendSinglevaluedAttributes(np, key);

		// Every new key starts at version 0, which later updates compare against.
		np.addParam("VERSION", 0);

		this.debug.exit("klmstoreapi", className, methodName);
		return np;
	}

	/**
	 * Writes the row that links the key UUID to its store UUID, alias, device type and password;
	 * create has set these fields before the call.
	 */
	private void addKeyStoreRelation(KLMKey key)
	throws TklmDataStoreException {
		String methodName = "addKeyStoreRelation(KLMKey)";
		this.debug.entry("klmstoreapi", className, methodName);

		KeyStoreRelation keyStoreRelation = new KeyStoreRelation();

		TklmKeyStoreRelation tklmKeyStoreRelation = new TklmKeyStoreRelation();

		tklmKeyStoreRelation.setAlias(key.getAlias());
		tklmKeyStoreRelation.setKeyStoreId(key.getKeyStoreUuid());
		tklmKeyStoreRelation.setUuid(key.getUUID());
		tklmKeyStoreRelation.setDeviceType(key.getDeviceType());
		if(key.getPassword()!=null)
			tklmKeyStoreRelation.setPassword(new String(key.getPassword()));
		else
			tklmKeyStoreRelation.setPassword(null);
		if (tklmKeyStoreRelation != null) {
			this.debug.trace("klmstoreapi", className, methodName, tklmKeyStoreRelation.toString());
		}
		keyStoreRelation.create(tklmKeyStoreRelation);

		this.debug.exit("klmstoreapi", className, methodName);
	}

}
