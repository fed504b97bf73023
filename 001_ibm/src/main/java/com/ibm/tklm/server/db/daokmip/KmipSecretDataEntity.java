/*
 * Gives callers one entry point for secret data kept in KMT_KMIP_OBJECT_SECRET_DATA. Registration
 * goes to KmipSecretDataFactory, reads to KmipSecretDataSearch and changes to
 * KmipSecretDataUpdate, while deletion and the backup check run here. A lookup either goes
 * straight to a UUID or first turns an object name into a UUID through ObjectNameSearch. That UUID
 * is kept only when it has the secret-data prefix. Deletion clears each attribute table the object
 * holds values for, and removes the main row last.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class KmipSecretDataEntity implements KmipEntityInterface {

	public static final String TABLE_NAME = "KMT_KMIP_OBJECT_SECRET_DATA";
	public static final String COLUMN_TYPE = "TYPE";
	public static final String COLUMN_ALIAS = "ALIAS"; 
    public static final String COLUMN_KEYSTOREID = "KEYSTORE_UUID";
	/**
	 * The factory writes this column as the encrypted key password in Base64 text.
	 */
	public static final String COLUMN_KEYPASSWORD = "KEYPASSWORD"; 
	public static final String COLUMN_LEASE_TIME = "LEASE_TIME";
	public static final String COLUMN_PREVSTATE = "PREVSTATE";
	public static final String COLUMN_FORMAT = "FORMAT";
	public static final String COLUMN_UUID = "UUID";
	public static final String COLUMN_OWNER = "OWNER";
	public static final String COLUMN_VERSION = "VERSION";

	/**
	 * Same check as for opaque objects: one UUID of a secret data row that is not destroyed and
	 * was created after the last backup, or any live row if no backup date is recorded.
	 */
	private static final String EXIST_SECRETDATA_WITH_NO_BACKUP_SQL_QUERY = "SELECT KMT_KMIP_OBJECT_SECRET_DATA.UUID FROM KMT_KMIP_OBJECT_SECRET_DATA, KMT_BACKUP WHERE KMT_KMIP_OBJECT_SECRET_DATA.DESTROYDATE IS NULL AND ((KMT_BACKUP.LASTBACKUPDATE IS NULL) OR (KMT_KMIP_OBJECT_SECRET_DATA.INITIAL_DATE > KMT_BACKUP.LASTBACKUPDATE)) FETCH FIRST ROW ONLY ";

	/**
	 * Created lazily by getInstance; the private constructor means no other instance is handed
	 * out.
	 */
	private static KmipSecretDataEntity theInstance;
	private static final String CLASS_NAME = KmipSecretDataEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private KmipSecretDataEntity() {
	}

	/**
	 * Access the singleton object.
	 * 
	 * @return
	 */
	public final static KmipSecretDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new KmipSecretDataEntity();
		}
		return theInstance;
	}

	public SecretData register(SecretData secretData) throws TklmDataStoreException {
		return KmipSecretDataFactory.getInstance().register(secretData);
	}

	/**
	 * Does nothing when the object has no UUID. Each attribute table is cleared by UUID only when
	 * the matching getter on the object passed in returns non-null, so what is removed depends on
	 * which attributes that object carries. The main row is deleted last.
	 */
	public void delete(SecretData secretData) throws TklmDataStoreException {
			String myUuid = secretData.getUUID();
			if (myUuid != null) {
				ApplicationSpecificInformation asi = secretData.getApplicationSpecificInformation();
	            if (asi != null) {
	            	ApplicationSpecificInformationEntity.getInstance().deleteByUuid(myUuid);
	            }
	            ObjectGroup og = secretData.getObjectGroups();
	            if (og != null) {
	            	ObjectGroupEntity.getInstance().deleteByUuid(myUuid);
	            }
	            HashMap<String, Custom> customs = secretData.getCustoms();
	            if (customs != null) {
	            	CustomAttributeEntity.getInstance().deleteByUuid(myUuid);
	            }
	            Name names = secretData.getNames();
	            if (names != null) {
	            	ObjectNameEntity.getInstance().deleteByUuid(myUuid);
	            }
	            AlternativeName altNames = secretData.getAlternativeNames();
	            if (altNames != null) {
	            	AlternativeNameEntity.getInstance().deleteByUuid(myUuid);
	            }
	            Digest digests = secretData.getDigest();
	            if (digests != null) {
	            	DigestEntity.getInstance().deleteByUuid(myUuid);
	            }
	            Link links = secretData.getLink();
	            if (links != null) {
	            	LinkEntity.getInstance().deleteByUuid(myUuid);
	            }
	            Parameters cryptoParams = secretData.getParameters();
	            if (cryptoParams != null) {
	            	CryptoParametersEntity.getInstance().deleteByUuid(myUuid);
	            }
	            
	   			Delete delete = new Delete();
	   			delete.delete(KmipSecretDataEntity.TABLE_NAME, null, KmipSecretDataEntity.COLUMN_UUID, myUuid);
			}
	}

	public SecretData lookup(String uniqueIdentifier, String identifierType) throws TklmDataStoreException {
		
		// valueOf throws for a null or unrecognised identifierType, and the catch ignores it, so
		// such a lookup is done by name. Any other value that valueOf accepts leads to
		// lookupByUuid.
		LOOKUP_TYPE type = LOOKUP_TYPE.NAME; // The default search type is ObjectName
		
		try {
			type = LOOKUP_TYPE.valueOf(identifierType);
		} catch(Exception e) {
			// fall back to default behavior
		}
		return type == LOOKUP_TYPE.NAME
				? lookupByName(uniqueIdentifier) : lookupByUuid(uniqueIdentifier);
	}

	/**
	 * Returns null instead of throwing when the name does not resolve to a secret-data UUID.
	 */
	public SecretData lookupByName(String name) throws TklmDataStoreException {
		final String methodName = "lookupByName(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {name});
		SecretData secretData = null;
		String uuid = lookupUuid(name);
		if (uuid != null) {
			KmipSecretDataSearch search = KmipSecretDataSearch.getInstance();
			// Loading is done in two steps: first the name is turned into a UUID, then the full
			// object is read by that UUID.
			secretData = search.lookupByUuid(uuid);
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, secretData);
		return secretData;
	}

	public SecretData lookupByUuid(String objectUuid) throws TklmDataStoreException {
		final String methodName = "lookupByUuid(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {objectUuid});
		KmipSecretDataSearch search = KmipSecretDataSearch.getInstance();
		SecretData secretData = search.lookupByUuid(objectUuid);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, secretData);
		return secretData;
	}

	/**
	 * Find the UUID of a SecretData object by looking up ObjectName
	 * of the object explicitly. 
	 * @param name
	 * @return
	 * @throws TklmDataStoreException
	 */
	public String lookupUuid(String name) throws TklmDataStoreException {
		final String methodName = "lookupUuid(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {name});
		ObjectNameSearch oSearch = ObjectNameSearch.getInstance();
		String uuid = oSearch.lookupByTextName(name);
		// A name match whose UUID does not start with K_SEC_DATA, the prefix the factory asks
		// UUIDFactory for, counts as not found. For example, a UUID starting with K_OPQ_OBJ yields
		// null.
		if (uuid != null && !uuid.startsWith("K_SEC_DATA")) {
			uuid = null;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, uuid);
		return uuid;
	}

	public void update(String uuid, SecretData changes) throws TklmDataStoreException {
		final String methodName = "update (String, SecretData)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {uuid, changes});
		// A null uuid or null changes returns quietly, with no update and no exception.
		if (uuid == null || changes == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null parameters");
			return;
		}
		KmipSecretDataUpdate update = KmipSecretDataUpdate.getInstance();
		update.update(uuid, changes);
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}

	/**
	 * Get all SecretData entries that have a stored secret.
	 * @return
	 * @throws TklmDataStoreException
	 */
	public Map<String, String> getAllWithSecret () throws TklmDataStoreException {
		final String methodName = "getAllWithSecret";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		// Only entry is traced here; the search result is returned as is.
		return KmipSecretDataSearch.getInstance().getAllWithSecret();
	}
	
	public void updateSecret(String uuid, String secret, int version) throws TklmDataStoreException {
		final String methodName = "updateSecret";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		// No argument checks are made here; uuid, secret and version go to KmipSecretDataUpdate
		// unchanged.
		KmipSecretDataUpdate.getInstance().updateSecret(uuid, secret, version);
	}

	public boolean existSecretDataWithNoBackup() throws TklmDataStoreException {
		//It will return true - if there is at least one secretdata which is NOT destroyed and NOT part of the last backup
		//Returns false -  if there is no result set or every secretdata is either already destroyed or backuped
		final String methodName = "existSecretDataWithNoBackup ()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		Search search = new Search();
		String sql = EXIST_SECRETDATA_WITH_NO_BACKUP_SQL_QUERY;
		NamedParameters filterParams = new NamedParameters();
		ResultSet rs = null;
		boolean secretDataExist = false;
		// A null result set means no matching row, and the method returns false with nothing to
		// close.
		rs = search.executeSQL(sql, filterParams);
		//If there are no matches to the filter
		if (rs == null) {
			return false;
		}
		try {
			// One row is enough, and the query returns at most one.
			if (rs.next()) {
				secretDataExist = true;
			}
		} catch (SQLException sqlException) {
			// If the shared handler returns instead of throwing, the method reports false.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		}
		finally {
			try {
				if (rs != null) {
					//get the statement - then close it & the resultset
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);         
			}
		}
		return secretDataExist;
	}

}
