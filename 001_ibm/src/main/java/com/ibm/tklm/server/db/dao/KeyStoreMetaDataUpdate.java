package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

/**
 * This class implements the update logic for the KeyStore meta data.
 * <ul>
 * <li>Collect the non-null attributes of the input object as the
 * attributes that are being updated.</li>
 * <li>Construct a list of Named Parameters that will be used to perform
 * the SQL update</li>
 * <li>Perform the SQL update.</li>
 * </ul>
 *
 */
class KeyStoreMetaDataUpdate {
	private KMSDebug debug = KMSDebug.getDebug();
	public static final String CLASS_NAME = KeyStoreMetaDataUpdate.class.getName();
	private static KeyStoreMetaDataUpdate theInstance = null;

	private KeyStoreMetaDataUpdate(){

	}

	/**
	 * The instance is created on first call without synchronization, so concurrent first calls may
	 * each build one; the class holds no per-call state, so either copy serves.
	 */
	public static KeyStoreMetaDataUpdate getInstance(){
		if (theInstance == null){
			theInstance = new KeyStoreMetaDataUpdate();
		}
		return theInstance;
	}

	/**
	 * Updates the keystore with the given uuid, checking the version for
	 * concurrent updates, and stores the new version in the input object.
	 * @param uuid
	 * @param changes
	 * @throws TklmDataStoreException
	 */
	public void update(String uuid, KLMKeyStore changes) throws TklmDataStoreException {
		String methodName = "update(String, KLMKeyStore)";
		// A null uuid or null changes is not an error: the call is logged and returns without
		// touching the store.
		if ((changes!=null) && (uuid != null)){
			debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {uuid, changes.toString()});
			int versionInUpdateRequest = changes.getVersion();
			// Negative versions are rejected before any lookup, so no row is read or locked for a
			// request that cannot succeed.
			if (versionInUpdateRequest < 0){
				InvalidVersionException ive = new InvalidVersionException();
				ive.setVersion(versionInUpdateRequest);
				throw ive;
			}
			// The row is read through lookupForUpdate so the version compared below is the one the
			// update acts on.
			KLMKeyStore currentKs = lookupKeyStoreForUpdate(uuid);
			if (currentKs != null){
				int versionInStore = currentKs.getVersion();
				// Optimistic check: a request carrying version 3 against a stored version 4 fails,
				// while an equal or higher request version is accepted.
				if (versionInStore > versionInUpdateRequest){
					ConcurrentUpdateException cue = new ConcurrentUpdateException();
					cue.setVersionInStore(versionInStore);
					cue.setVersionInUpdateRequest(versionInUpdateRequest);
					throw cue;
				}
				//Perform the update			
				NamedParameters filterParams = new NamedParameters();		
				filterParams.addParam("UUID",uuid);
				// Only non-null attributes of changes become SET columns; the version is always
				// added, so even an object with nothing else set bumps the stored version.
				NamedParameters updateParams = detectChanges(changes);
				// The new version derives from the stored value, not the request: stored 5 with
				// request 7 writes 6.
				int newVersion = versionInStore + 1;
				updateParams.addParam("VERSION", newVersion);
				Update update = new Update();
				update.execute("KMT_KEYSTR","",updateParams,filterParams);					
				// The caller's object gets the new version only after the update ran, so a failing
				// update leaves it unchanged for a retry.
				changes.setVersion(newVersion);		
			}  else {
				//The object does not exist
				ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
				odnee.setObjectUUID(uuid);
				odnee.setObjectName(changes.getKeyStoreName());
				// The type is reported as KEY although the missing object is a keystore.
				odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
				throw odnee;
			}			
			debug.exit("klmstoreapi", CLASS_NAME, methodName);
		} else {
			debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {"Null parameters"});
			debug.exit("klmstoreapi", CLASS_NAME, methodName);
		}
	}

	/**
	 * This method determines what attributes are being updated by collecting
	 * the attributes of the input object that are not null.
	 * @param changes
	 * @return NamedParameters that will be used in the SQL update command.
	 * @throws TklmDataStoreException 
	 */
	private NamedParameters detectChanges(KLMKeyStore changes) throws TklmDataStoreException {
		String methodName = "detectChanges(KLMKeyStore)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {changes.toString()});
		NamedParameters np = new NamedParameters();		
		if (changes.getKeyStoreLocation() != null){
			np.addParam("KEYSTORELOCATION", changes.getKeyStoreLocation());
		}

		// The password is encrypted before it goes into the parameters; an encryption failure
		// aborts the whole update as a TklmDataStoreException, before any SQL runs.
		if (changes.getKeyStorePwd() != null){
			String pwd = String.valueOf(changes.getKeyStorePwd());
			String encrypted = null;
			try {
				encrypted = EncryptionManager.getInstance().encrypt(pwd);
			} catch (EncryptionException e) {
				debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
				throw new TklmDataStoreException(e);
			}
			np.addParam("KEYSTOREPWD",encrypted);			
		}		
		if (changes.getKeyStoreName() != null){
			np.addParam("KEYSTORENAME", changes.getKeyStoreName());
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return np;
	}
	
	
	private KLMKeyStore lookupKeyStoreForUpdate(String uuid) throws TklmDataStoreException {
		String methodName = "lookupKeyStoreForUpdate(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {uuid});
		KeyStoreMetaDataSearch search = KeyStoreMetaDataSearch.getInstance();
		KLMKeyStore ks = search.lookupForUpdate(uuid);		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, ks==null ? null : "keystore = "+ks.toString());
		return ks;
	}

}
