/*
 * Gives access to keystore records in the KMT_KEYSTR table through a single shared instance.
 * Create, lookup, search and update calls are handed to KeyStoreMetaDataFactory,
 * KeyStoreMetaDataSearch and KeyStoreMetaDataUpdate. Delete runs its own sequence of Delete calls:
 * it clears rows in the key, certificate, group-member and KMIP tables and some device-type
 * attributes, calls updateAliases for each device, and only then removes the keystore row by name.
 * The RACFKEYSTORES set is also used by the factory and search classes to decide whether the
 * USERID column is written and read.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class KeyStoreMetaDataEntity extends TklmEntity{

	/**
	 * Lists the keystore types whose records carry a USERID. Each constant holds a lower-case type
	 * string, and contains does an exact, case-sensitive match against those strings, so callers
	 * lowercase the type first; for example "JCERACFKS" becomes "jceracfks" and matches.
	 */
	public static enum RACFKEYSTORES{
		JCERACFKS("jceracfks"),
		JCECCARACFKS("jceccaracfks");
		private final String s;
		private static Set<String> ksnames = null;
		static{
			ksnames = new HashSet<String>();
			for(RACFKEYSTORES ks: RACFKEYSTORES.values()){
				String value = ks.s;
				ksnames.add(value);
			}
		}
		RACFKEYSTORES(String value){
			this.s = value;
		}
		public static boolean contains(String value){
			return ksnames.contains(value);
		}
	}
	
	public static final String TABLE_NAME = "KMT_KEYSTR";

	public static final String COLUMN_KEYSTORELOCATION = "KEYSTORELOCATION";
	public static final String COLUMN_KEYSTOREPWD = "KEYSTOREPWD";
	public static final String COLUMN_KEYSTORETYPE = "KEYSTORETYPE";
	public static final String COLUMN_KEYSTORENAME = "KEYSTORENAME";
	public static final String COLUMN_USERID = "USERID";

	/**
	 * KeyStoreMetaDataSearch.searchByName uses this as the column to match on, so keystore names
	 * are looked up in KEYSTORENAME.
	 */
	public static final String NAME_COLUMN = COLUMN_KEYSTORENAME;

	private final static String CLASS_NAME = KeyStoreMetaDataEntity.class.getName();

	private final KMSDebug debug=KMSDebug.getDebug();

	private static KeyStoreMetaDataEntity theInstance = null;

	private KeyStoreMetaDataEntity() {
	}

	/**
	 * Creates the shared instance on the first call; the private constructor makes this the only
	 * way to get one.
	 */
	public static KeyStoreMetaDataEntity getInstance() {
		if (null == theInstance)
			theInstance = new KeyStoreMetaDataEntity();
		return theInstance;
	}

	/**
	 * Hands the insert to KeyStoreMetaDataFactory, which sets the generated UUID and a version of
	 * 0 on the object it returns.
	 */
	public KLMKeyStore create(KLMKeyStore keyStore)throws TklmDataStoreException {
		String methodName="create(keyStore)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, keyStore);

		KLMKeyStore newKeyStore=KeyStoreMetaDataFactory.getInstance().create(keyStore);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, newKeyStore);
		return newKeyStore;
	}

	/**
	 * Removes a keystore by name after clearing rows in related tables; a null name returns before
	 * any database call.
	 */
	public void delete(String keyStoreName) throws TklmDataStoreException {
		String methodName = "delete(keyStoreName)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, keyStoreName);
		NamedParameters np = new NamedParameters();
		if (null == keyStoreName) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters");
			return;
		}
		Delete hsmDelete = new Delete();
		//Delete from key
		hsmDelete.deleteByANDFilter("KMT_KEY", "", np);
		//Delete from cert
		hsmDelete.deleteByANDFilter("KMT_CERT", "", np);
		
		//Delete from group KMT_GROUP_MEMBERS
		np.addParam("MEMBERTYPE", 1);
		hsmDelete.deleteByANDFilter("KMT_GROUP_MEMBERS", "", np);

		// np already holds MEMBERTYPE 1, so a fresh object keeps that value out of the MEMBERTYPE
		// 2 delete.
		np = new NamedParameters();
		np.addParam("MEMBERTYPE", 2);
		hsmDelete.deleteByANDFilter("KMT_GROUP_MEMBERS", "", np);

		// Reset to an empty parameter set, and the same empty set is passed to every KMIP
		// attribute and object table below.
		np = new NamedParameters();
		hsmDelete.deleteByANDFilter("KMT_KMIP_ATTR_APPINFO", "", np);
		hsmDelete.deleteByANDFilter("KMT_KMIP_ATTR_CERTISSUER", "", np);
		hsmDelete.deleteByANDFilter("KMT_KMIP_ATTR_CERTSUBJECT", "", np);
		hsmDelete.deleteByANDFilter("KMT_KMIP_ATTR_CRYPTOPARAMS", "", np);
		hsmDelete.deleteByANDFilter("KMT_KMIP_ATTR_CUSTOM", "", np);
		hsmDelete.deleteByANDFilter("KMT_KMIP_ATTR_ALTERNATIVE_NAME", "", np);
		hsmDelete.deleteByANDFilter("KMT_KMIP_ATTR_DIGEST", "", np);
		hsmDelete.deleteByANDFilter("KMT_KMIP_OBJECT_SECRET_DATA", "", np);
		hsmDelete.deleteByANDFilter("KMT_KMIP_OBJECT_TEMPLATE", "", np);
		hsmDelete.deleteByANDFilter("KMT_KMIP_ATTR_LINK", "", np);
		hsmDelete.deleteByANDFilter("KMT_KMIP_GLOBAL_NAMES","", np);
		hsmDelete.deleteByANDFilter("KMT_KMIP_ATTR_NAME", "", np);
		hsmDelete.deleteByANDFilter("KMT_KMIP_ATTR_OBJECTGROUP", "", np);

		//Delete the default alias and symmetric key set device attributes
		np = new NamedParameters();
		np.addParam("ATTR_NAME", "drive.default.alias1");
		NamedParameters np2 = new NamedParameters();
		np2.addParam("ATTR_NAME", "drive.default.alias2");
		NamedParameters np3 = new NamedParameters();
		np3.addParam("ATTR_NAME", "symmetricKeySet");
		hsmDelete.deleteByANDFilter("KMT_DEVICE_TYPE_ATTRIBUTES", "", np);
		hsmDelete.deleteByANDFilter("KMT_DEVICE_TYPE_ATTRIBUTES", "", np2);
		hsmDelete.deleteByANDFilter("KMT_DEVICE_TYPE_ATTRIBUTES", "", np3);

		// Each device returned by searchAll gets an updateAliases call with a change object whose
		// only field set here is that device's current version.
		DeviceMetaDataEntity deviceMde = DeviceMetaDataEntity.getInstance();
		DeviceMetaDataUpdate dmUpdate = DeviceMetaDataUpdate.getInstance();
		Collection<KLMDevice> listDevices = deviceMde.searchAll();
		if(listDevices != null && listDevices.size() > 0) {
			Iterator<KLMDevice> iter = listDevices.iterator();
			while(iter.hasNext()) {
				KLMDevice device = iter.next();
				KLMDevice changes = new KLMDevice();
				changes.setVersion(device.getVersion());
				dmUpdate.updateAliases(device.getDeviceUuid(), changes);
			}
		}
		// Only this delete is filtered by the given name, and its row count decides whether the
		// keystore existed.
		int count = hsmDelete.delete(TABLE_NAME, "", "KEYSTORENAME", keyStoreName);
		// A zero count is reported as ObjectDoesNotExistException naming the keystore. By this
		// point the dependent-table deletes and device updates above have already been issued.
		if (count == 0)
		{
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectName(keyStoreName);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
			throw odnee;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	public KLMKeyStore update( KLMKeyStore keyStoreChanges)throws TklmDataStoreException {
		String methodName="delete(keyStoreName)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, keyStoreChanges);

		if(null == keyStoreChanges){
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null parameters");
			return keyStoreChanges;
		}
		KLMKeyStore updatedKeyStore = new KLMKeyStore();

		debug.exit("klmstoreapi", CLASS_NAME, methodName, updatedKeyStore);
		return updatedKeyStore;
	}
	/**
	 * Only a null id returns null here; a UUID with no row makes KeyStoreMetaDataSearch.lookup
	 * throw ObjectDoesNotExistException, unlike searchByName.
	 */
	public KLMKeyStore lookup(String keyStoreId)throws TklmDataStoreException {

		String methodName="lookup(keyStoreId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, keyStoreId);
		if(null == keyStoreId){
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null parameters");
			return null;
		}

		KeyStoreMetaDataSearch search = KeyStoreMetaDataSearch.getInstance();
		KLMKeyStore keyStore=search.lookup(keyStoreId);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, keyStore);
		return keyStore;
	}
	/**
	 * Returns the first row with that name, or null when no row matches; a null name returns null
	 * before any query.
	 */
	public KLMKeyStore searchByName (String keyStoreName)throws TklmDataStoreException {
		String methodName="searchByName(keyStoreName)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, keyStoreName);

		if(null == keyStoreName){
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null parameters");
			return null;
		}

		KeyStoreMetaDataSearch search = KeyStoreMetaDataSearch.getInstance();
		KLMKeyStore keyStore=search.searchByName(keyStoreName);

		debug.exit("klmstoreapi", CLASS_NAME, methodName, keyStore);
		return keyStore;
	}
	/**
	 * Returns an array sized to the rows found, or null when the table has no rows.
	 */
	public KLMKeyStore[] searchAll()throws TklmDataStoreException{
		String methodName="searchAll()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		KeyStoreMetaDataSearch search = KeyStoreMetaDataSearch.getInstance();
		KLMKeyStore[] keyStores=search.searchAll();

		debug.exit("klmstoreapi", CLASS_NAME, methodName, keyStores);
		return keyStores;
	}
	/**
	 * Applies changes to the keystore with the given UUID through KeyStoreMetaDataUpdate; a null
	 * uuid or null changes returns without an update.
	 */
	public void update(String uuid, KLMKeyStore changes) throws TklmDataStoreException {
		String methodName = "update (String, KLMCertificate)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, uuid, changes);

		if(null == uuid || null == changes){
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters");
			return;
		}

		KeyStoreMetaDataUpdate update=KeyStoreMetaDataUpdate.getInstance();
		update.update(uuid,changes);

		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}
}
