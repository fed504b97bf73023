/*
 * Reads key records from the KMT_KEY table and its keystore-relation, group and device-type
 * tables, and turns the rows into KLMKey objects. The general searches build a SQL string, or hand
 * a named-parameter filter to Search, and run it. They map each row with processRow, then enrich
 * the key through appendKeyKeystoreRelationAttributes, appendGroupAttributes and
 * appendKeystoreName, which query the keystore-relation, group-member and keystore singletons.
 * Keys in DESTROYED or DESTROYED_COMPROMISED state are dropped unless the caller asks for those
 * states, and asking for them switches to a plain KMT_KEY query. Paged variants wrap the query in
 * a ROWNUMBER() OVER() subquery and keep rows past a start number. The alias and SKI lookups
 * instead decrypt KEY_DATA with EncryptionManager and rebuild a java.security.Key, parsing RSA DER
 * encodings in deduceKey.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.kmip.keys.SecretDataSecretKey;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.impl.Crypto;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.daokmip.KMIPSQLFactory;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAMultiPrimePrivateCrtKeySpec;
import java.security.spec.RSAOtherPrimeInfo;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Package-private singleton whose only instance state is the debug tracer, so every caller of
 * getInstance shares one object and every search method works only from its arguments and the
 * database.
 */
class KeyMetaDataSearch {

	/**
	 * Debug object for tracing
	 */
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Holds the same value as className below; the two are passed to the debug tracer and the SQL
	 * exception handler interchangeably.
	 */
	private final static String CLASS_NAME = KeyMetaDataSearch.class.getName();
	
	private static final String className = KeyMetaDataSearch.class.getName();

	String KEY_LIMIT_ALL = "key.query.limit.KSName";
	String KEY_LIMIT_ALIAS = "key.query.limit.KSNameAlias";
	String KEY_LIMIT_STATE = "key.query.limit.KSNameState";
	String KEY_LIMIT_TYPE = "key.query.limit.KSNameType";
	String KEY_LIMIT_ALIAS_STATE = "key.query.limit.KSNameAliasState";
	String KEY_LIMIT_ALIAS_TYPE = "key.query.limit.KSNameAliasType";
	String KEY_LIMIT_TYPE_STATE = "key.query.limit.KSNameTypeState";
	String KEY_LIMIT_ALIAS_TYPE_STATE = "key.query.limit.KSNameAliasTypeState";
	
	private static final String KEY_TYPE_IDENTIFER_PRIVATE = "PRIVATE";
	private static final String KEY_TYPE_IDENTIFER_PUBLIC = "PUBLIC";
	private static final String KEY_TYPE_IDENTIFER_SYMMETRIC = "SYMMETRIC";
	
	/**
	 * Selects the UUIDs of keys that share a keystore alias with a certificate whose PENDING_TRUST
	 * flag is 1, joining the key and certificate relation tables on ALIAS rather than on UUID.
	 */
	private static final String GET_KEYS_OF_PENDING_CERTS_QUERY = "SELECT KMT_KEY.UUID FROM KMT_KEY INNER JOIN KMT_KEYSTR_RN ON KMT_KEY.UUID = KMT_KEYSTR_RN.UUID INNER JOIN KMT_CERTSTR_RN ON KMT_KEYSTR_RN.ALIAS = KMT_CERTSTR_RN.ALIAS INNER JOIN KMT_CERT ON KMT_CERTSTR_RN.UUID = KMT_CERT.UUID WHERE KMT_CERT.PENDING_TRUST = 1";
	
	/**
	 * Finds at most one key that is not destroyed (DESTROYDATE null) and was created after the
	 * last backup, or for which no backup date exists. Keys tied to pending certificates are
	 * excluded by the subquery. KMT_BACKUP has no join condition, so a key matches when any backup
	 * row qualifies. FETCH FIRST ROW ONLY is enough because the caller only tests whether a row
	 * exists.
	 */
	private static final String EXIST_KEYS_WITH_NO_BACKUP_SQL_QUERY = "SELECT KMT_KEY.UUID FROM KMT_KEY, KMT_BACKUP WHERE KMT_KEY.DESTROYDATE IS NULL AND ((KMT_BACKUP.LASTBACKUPDATE IS NULL) OR (KMT_KEY.CREATIONDATE > KMT_BACKUP.LASTBACKUPDATE)) AND " 
			+ " KMT_KEY.UUID NOT IN (" + GET_KEYS_OF_PENDING_CERTS_QUERY + ") FETCH FIRST ROW ONLY ";

	/**
	 * The private constructor for KeyMetaDataSearch.
	 */
	private KeyMetaDataSearch() {
	}

	/**
	 * Created on the first getInstance call and then reused for the life of the class.
	 */
	private static KeyMetaDataSearch theInstance = null;

	/**
	 * Returns the shared instance, building it lazily on first use.
	 */
	public static KeyMetaDataSearch getInstance() {
		if (theInstance == null) {
			theInstance = new KeyMetaDataSearch();
		}
		return theInstance;
	}

	/**
	 * Loads one key by UUID, maps the first row with processRow and then fills in its keystore
	 * relations, group IDs and keystore name. When no row matches it throws
	 * ObjectDoesNotExistException carrying the UUID and the KEY object type. SQLExceptions are
	 * passed to the default handler instead of being thrown here.
	 */
	public KLMKey lookup(String uuid) throws TklmDataStoreException {

		final String methodName = "lookup (String)";
		debug.entry("klmstoreapi",
				CLASS_NAME,
				methodName,
				new Object[] { uuid });

		Search search = new Search();
		// Search.lookup matches the UUID column of KMT_KEY against the given value, with an empty
		// second argument.
		ResultSet rs = search.lookup("KMT_KEY", "", "UUID", uuid);
		KLMKey klmKey = null;
		try {
			// Only the first row is read; further rows with the same UUID are ignored.
			if (rs.next()) {
				klmKey = processRow(rs);
			} else {
				debug.exit("klmstoreapi",
						className,
						methodName,
						"Key=null");
				// The exception records which UUID and which object type were missing, so callers
				// can report the object. The finally block below still runs and closes the
				// statement before the exception leaves the method.
				ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
				odnee.setObjectUUID(uuid);
				odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
				throw odnee;
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className,
					methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					// The statement is closed through the result set because Search created it and
					// this method is the only holder. The statement is closed first, then the
					// result set, and the variable is cleared.
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						methodName,
						sqlException);
			}
		}
		// The three enrichment calls run after the row's statement is closed. Each issues its own
		// queries through the other search singletons, so a single lookup costs several round
		// trips.
		appendKeyKeystoreRelationAttributes(klmKey);
		appendGroupAttributes(klmKey);
		appendKeystoreName(klmKey);
		debug.trace("klmstoreapi",
				className,
				methodName,
				"Key=" + klmKey.toString());
		debug.exit("klmstoreapi",
				className,
				methodName,
				klmKey.toString());
		return klmKey;
	}

	/**
	 * Finds keys whose alias exactly equals the lowercased alias in the named keystore, with no
	 * state or type filter and no row limit. It copies the collection into an array in iteration
	 * order. It returns null, not an empty array, when nothing matches.
	 */
	public KLMKey[] lookupKeyByAlias(String keyAlias, String keyStoreName) throws TklmDataStoreException {
		final String methodName = "lookupKeyByAlias (String, String)";
		if (keyAlias != null) {
			// Aliases are compared in lowercase, so "MyKey" and "mykey" find the same rows.
			keyAlias = keyAlias.toLowerCase();
		}
		// A num of -1 fails the num >= 0 test in searchKeysInKeyStore, so no ORDER BY or FETCH
		// FIRST clause is added. A null state array means destroyed keys are dropped by that
		// method's row filter.
		Collection<KLMKey> klmKey = searchKeysInKeyStore(keyStoreName, keyAlias, null, null, -1, null);
		int length = (klmKey != null) ? klmKey.size() : 0;
		debug.exit("klmstoreapi",
				className,
				methodName,
				"Total number of keys=" + length);
		// A null result from the search also gives length 0 here, so both a failed query and an
		// empty result return null.
		if (length > 0) {
			KLMKey[] array = new KLMKey[length];
			Iterator<KLMKey> it = klmKey.iterator();
			int ix = 0;
			while (it.hasNext()) {
				array[ix] = it.next();
				ix++;
			}
			return array;
		} else {
			return null;
		}
	}
	
	/**
	 * Resolves the keystore name to its UUID, fetches the relations for the device type inside
	 * that keystore, and loads each related key by UUID. It returns null when the keystore name is
	 * unknown or no relation matches, and otherwise one key per relation.
	 */
	public Collection<KLMKey> searchKeyByDeviceType(int deviceType, String keyStoreName) throws TklmDataStoreException {
		final String methodName = "searchKeyByDeviceType (deviceType, keyStoreName)";
		String keyStoreUuid = null;
		String keyUuid = null;

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {deviceType, keyStoreName});
		KeyStoreMetaDataSearch ksSearch = KeyStoreMetaDataSearch.getInstance();
		KLMKeyStore keyStore = ksSearch.searchByName(keyStoreName);
		if (keyStore!=null) {
			keyStoreUuid = keyStore.getKeyStoreUuid();
		} else {
			debug.exit("klmstoreapi", className, methodName, "The key store name " + keyStoreName + " does not exit.");
			return null;
		}
		KeyStoreRelationSearch ksrSearch = KeyStoreRelationSearch.getInstance();
		// Relations are filtered by both device type and keystore UUID, so only that keystore's
		// entries come back.
		Collection<TklmKeyStoreRelation> relations = ksrSearch.searchByDeviceType(deviceType, keyStoreUuid);
		if (relations==null || relations.size()==0) {
			return null;
		}
		Collection<KLMKey> klmKeys = new ArrayList<KLMKey>(relations.size());
		KLMKey klmKey;
		for (TklmKeyStoreRelation relation : relations) {
			keyUuid = relation.getUuid();
			// lookup throws ObjectDoesNotExistException when a relation points at a UUID with no
			// KMT_KEY row, which ends the whole search with that exception.
			klmKey = lookup(keyUuid);
			if (klmKey != null) {
				// The relation's alias and device type overwrite the values lookup derived,
				// because a key can sit in several keystores under different aliases and this
				// result is about this keystore's entry.
				klmKey.setAlias(relation.getAlias());
				klmKey.setDeviceType(relation.getDeviceType());
			}
			// we assume that if we have device type name,
			// it is associated with the keystore passed in
			// Additionally, we would not query device type name
			// because we already know it
			klmKey.setKeyStoreName(keyStoreName);
			appendGroupAttributes(klmKey);
			klmKeys.add(klmKey);
		}
		
		// klmKeys is always non-null at this point, so the trace reports the number of keys found.
		debug.exit("klmstoreapi", CLASS_NAME, methodName, ((klmKeys == null) ? null : ("keys found: " + klmKeys.size())));
		return klmKeys;
	}

	/**
	 * Template search without paging that leaves out destroyed keys unless the template's state
	 * asks for them.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey klmKeyTemplate, String[] deviceTypeNames ) throws TklmDataStoreException {
		return searchKeyByTemplate( klmKeyTemplate, false, deviceTypeNames );

	}
	
	/**
	 * Paged template search that leaves out destroyed keys unless the template's state asks for
	 * them; offset is a 1-based page number and count the page size.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey klmKeyTemplate,
			String[] deviceTypeNames, int offset, int count ) throws TklmDataStoreException {
		return searchKeyByTemplate( klmKeyTemplate, false, deviceTypeNames, offset, count);
	}

	/**
	 * Template search with no device-type restriction beyond what the template itself carries.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey klmKeyTemplate,
			boolean returnAll) throws TklmDataStoreException {
		return searchKeyByTemplate(klmKeyTemplate, returnAll, null);

	}

	/**
	 * Searches KMT_KEY by the fields set in the template. A hash value, or failing that a UUID,
	 * takes a single-column lookup through Search. Otherwise a SQL string is built from the
	 * template fields, device types and state. Matching rows are mapped, destroyed rows are
	 * dropped unless requested, and the rest are enriched. The template may be changed: pending ==
	 * 1 sets its state to PREACTIVE.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey klmKeyTemplate, boolean returnAll, String[] deviceTypeNames) throws TklmDataStoreException {
		final String methodName = "searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)";

		debug.entry("klmstoreapi", className,
				"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", 
				new Object[] { klmKeyTemplate, returnAll, deviceTypeNames });

		String uuid = klmKeyTemplate.getUUID();
		byte[] hashValue = klmKeyTemplate.getHashValue();
		String sql = null;

		// With a UUID or hash value the SQL string stays null, because the query is then run
		// through Search with a named parameter instead.
		if (uuid != null || hashValue != null) {

			// do nothing

		} else {
			
			List<Integer> deviceTypeIds = klmKeyTemplate.getDeviceTypes();
			// Device-type IDs stored in the template are turned into names and, when any resolve,
			// replace the deviceTypeNames argument.
			String[] deviceTypeNamesInTemplate = DeviceTypeEntity.getDeviceTypeNames(deviceTypeIds);
			if (deviceTypeNamesInTemplate!=null && deviceTypeNamesInTemplate.length>0) {
				deviceTypeNames = deviceTypeNamesInTemplate;
			}
			
			int pending = klmKeyTemplate.getPending();
			// A pending template is searched as PREACTIVE. The state clause is then skipped
			// (pending != 1 below), but the template's state is still changed for the caller and
			// for the row filter.
			if (pending == 1) {
				klmKeyTemplate.setState(KeyState.PREACTIVE);
			}
			
			int state = klmKeyTemplate.getState();
			boolean keyStateDestroyed = false;
			boolean keyStateDestroyedCompromised = false;

			if (state == KeyState.DESTROYED) {
				keyStateDestroyed = true;
			} else if (state == KeyState.DESTROYED_COMPROMISED) {
				keyStateDestroyedCompromised = true;
			}
			// generate sql query string
			String sqlKeyState = "";
			// A negative state means no state clause; a state of 0 or more produces one through
			// generateStateSQL on the T1 alias.
			if (state > -1) {
				if (pending != 1) {
					sqlKeyState = KMIPSQLFactory.generateStateSQL(new Integer[] { state }, "T1", ObjectType.ObjectTypes.SYMMETRIC_KEY);
				}
			}

			// Search data store with filter
			StringBuffer sqlFilter = new StringBuffer();
			// For states other than DESTROYED and DESTROYED_COMPROMISED, the filter is appended to
			// the joined query generateSQL builds. The template fragment gets a leading AND here,
			// while the device-type fragment on alias T4 is appended exactly as the factory
			// returns it.
			if (!keyStateDestroyed && !keyStateDestroyedCompromised) {
				String sqlFromTemplate = KeyMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmKeyTemplate, true);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(" AND " + sqlFromTemplate);
				}
				String sqlDeviceTypes = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
				if (sqlDeviceTypes.length() > 0) {
					sqlFilter.append(sqlDeviceTypes);
				}
				if (sqlKeyState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");						
					}
					sqlFilter.append(sqlKeyState);
					// An ACTIVE search also requires PENDING to be NULL or 0, so an active key
					// still flagged pending is not returned as active.
					if (state == KeyState.ACTIVE) {
						sqlFilter.append(" AND"
								+ " ( T1.PENDING IS NULL OR T1.PENDING = 0)");
					}
				}
				sql = KeyMetaDataSQLFactory.getInstance().generateSQL(
						sqlFilter.toString());
			} else {
				// For destroyed states the query reads KMT_KEY alone as T1, so the template
				// fragment, built with false, becomes the first condition after WHERE and gets no
				// leading AND. Device types are not applied in this branch.
				String sqlFromTemplate = KeyMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmKeyTemplate, false);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(sqlFromTemplate);
				}
				if (sqlKeyState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");						
					}
					sqlFilter.append(sqlKeyState);
				}
				// For example, a DESTROYED template with no other fields gives "SELECT * FROM
				// KMT_KEY T1 WHERE " followed by the state SQL for DESTROYED.
				sql = "SELECT * FROM " + "KMT_KEY" + " T1 WHERE " + sqlFilter;
			}
		}

		ResultSet rs = null;
		Collection<KLMKey> klmKeyList = new ArrayList<KLMKey> ();

		try {
			// When a template carries both a hash value and a UUID, the hash value is used and the
			// UUID is ignored.
			if (hashValue != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("HASHVALUE", klmKeyTemplate.getHashValue());
				Search search = new Search();		
				rs = search.searchByANDFilter("KMT_KEY", "", filterParams);
			} else if (uuid != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("UUID", klmKeyTemplate.getUUID());
				Search search = new Search();		
				rs = search.searchByANDFilter("KMT_KEY", "", filterParams);
			} else {
				Statement stmt = Utils.createStatement();

				debug.trace("klmstoreapi", className,
						"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", 
						"selectCmd=" + sql);
				rs = stmt.executeQuery(sql);
			}
			// A null result set from a helper returns the empty list; the finally block still runs
			// but has nothing to close.
			if (rs == null) {
				return klmKeyList;
			}
			while (rs.next()) {
				KLMKey key = processRow(rs);
				int keyState = klmKeyTemplate.getState();
				// A row in DESTROYED or DESTROYED_COMPROMISED state is skipped unless the template
				// asked for one of those states or returnAll is set. For example, a template state
				// of ACTIVE with returnAll false skips a DESTROYED row, while a template state of
				// DESTROYED keeps it.
				if (keyState != KeyState.DESTROYED
				 && keyState != KeyState.DESTROYED_COMPROMISED
				 && !returnAll
				 && (key.getState() == KeyState.DESTROYED_COMPROMISED || key.getState() == KeyState.DESTROYED)) {
					continue;
				}
				// Only rows that pass the filter pay for the extra relation, group and keystore
				// queries.
				appendKeyKeystoreRelationAttributes(key);
				appendGroupAttributes(key);
				appendKeystoreName(key);
				debug.trace("klmstoreapi", className,
						"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", 
						"Key=" + key.toString());
				klmKeyList.add(key);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", sqlException);
			}

		}
		debug.exit("klmstoreapi", className,
				"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", "keys matched=" + klmKeyList.size());
		return klmKeyList;
	}
	
	/**
	 * Paged form of the template search, with offset as a 1-based page number and count as the
	 * page size. The UUID and hash paths ignore paging and run the same single-column lookup.
	 * Destroyed rows are dropped after the database has paged the rows, so a page can hold fewer
	 * than count keys.
	 */
	public Collection<KLMKey> searchKeyByTemplate(KLMKey klmKeyTemplate,
			boolean returnAll, String[] deviceTypeNames, int offset, int count) throws TklmDataStoreException {
		final String methodName = "searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)";

		debug.entry("klmstoreapi", className,
				"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", 
				new Object[] { klmKeyTemplate, returnAll, deviceTypeNames });

		String uuid = klmKeyTemplate.getUUID();
		byte[] hashValue = klmKeyTemplate.getHashValue();
		String sql = null;

		if (uuid != null || hashValue != null) {

			// do nothing

		} else {
			
			List<Integer> deviceTypeIds = klmKeyTemplate.getDeviceTypes();
			String[] deviceTypeNamesInTemplate = DeviceTypeEntity.getDeviceTypeNames(deviceTypeIds);
			if (deviceTypeNamesInTemplate!=null && deviceTypeNamesInTemplate.length>0) {
				deviceTypeNames = deviceTypeNamesInTemplate;
			}
			
			int pending = klmKeyTemplate.getPending();
			if (pending == 1) {
				klmKeyTemplate.setState(KeyState.PREACTIVE);
			}
			
			int state = klmKeyTemplate.getState();
			boolean keyStateDestroyed = false;
			boolean keyStateDestroyedCompromised = false;

			if (state == KeyState.DESTROYED) {
				keyStateDestroyed = true;
			} else if (state == KeyState.DESTROYED_COMPROMISED) {
				keyStateDestroyedCompromised = true;
			}
			// generate sql query string
			String sqlKeyState = "";
			if (state > -1) {
				if (pending != 1) {
					sqlKeyState = KMIPSQLFactory.generateStateSQL(new Integer[] { state }, "T1", ObjectType.ObjectTypes.SYMMETRIC_KEY);
				}
			}

			// Search data store with filter
			StringBuffer sqlFilter = new StringBuffer();
			if (!keyStateDestroyed && !keyStateDestroyedCompromised) {
				String sqlFromTemplate = KeyMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmKeyTemplate, true);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(" AND " + sqlFromTemplate);
				}
				String sqlDeviceTypes = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
				if (sqlDeviceTypes.length() > 0) {
					sqlFilter.append(sqlDeviceTypes);
				}
				if (sqlKeyState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");						
					}
					sqlFilter.append(sqlKeyState);
					if (state == KeyState.ACTIVE) {
						sqlFilter.append(" AND"
								+ " ( T1.PENDING IS NULL OR T1.PENDING = 0)");
					}
				}
				sql = KeyMetaDataSQLFactory.getInstance().generateSQL(
						sqlFilter.toString());
			} else {
				String sqlFromTemplate = KeyMetaDataSQLFactory.getInstance().generateSearchByTemplateFilterSQL(klmKeyTemplate, false);
				if (sqlFromTemplate.length() > 0) {
					sqlFilter.append(sqlFromTemplate);
				}
				if (sqlKeyState.length() > 0) {
					if (sqlFilter.length() > 0) {
						sqlFilter.append(" AND ");						
					}
					sqlFilter.append(sqlKeyState);
				}
				sql = "SELECT * FROM " + "KMT_KEY" + " T1 WHERE " + sqlFilter;
			}
			
		}

		// Determine the Row Index for the desired page.
		int startRowNum = (offset - 1) * count;
		// For offset 3 and count 10, startRowNum is 20 and endRowNum is 30. The inner query
		// fetches its first 30 rows and the outer query keeps ROW_NUM 21 through 30.
		int endRowNum = offset * count;

		// Construct the SQL
		String pagingSQL = new StringBuilder().append("SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM(")
		.append(sql).append("  FETCH FIRST ").append(String.valueOf(endRowNum)).append(" ROWS ONLY) ")
		.append("AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > ")
		.append(startRowNum).toString();

		// The trace shows the inner query, not the paging wrapper that is actually executed below.
		debug.trace("klmstoreapi", className,
				"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", 
				"selectCmd=" + sql);
		
		ResultSet rs = null;
		Collection<KLMKey> klmKeyList = new ArrayList<KLMKey> ();

		try {
			if (hashValue != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("HASHVALUE", klmKeyTemplate.getHashValue());
				Search search = new Search();		
				rs = search.searchByANDFilter("KMT_KEY", "", filterParams);
			} else if (uuid != null) {
				NamedParameters filterParams = new NamedParameters();
				filterParams.addParam("UUID", klmKeyTemplate.getUUID());
				Search search = new Search();		
				rs = search.searchByANDFilter("KMT_KEY", "", filterParams);
			} else {
				Statement stmt = Utils.createStatement();

				debug.trace("klmstoreapi", className,
						"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", 
						"selectCmd=" + sql);
				// Only this SQL path runs the paging wrapper; the UUID and hash branches above
				// return every matching row.
				rs = stmt.executeQuery(pagingSQL);
			}
			if (rs == null) {
				return klmKeyList;
			}
			while (rs.next()) {
				KLMKey key = processRow(rs);
				int keyState = klmKeyTemplate.getState();
				if (keyState != KeyState.DESTROYED
				 && keyState != KeyState.DESTROYED_COMPROMISED
				 && !returnAll
				 && (key.getState() == KeyState.DESTROYED_COMPROMISED || key.getState() == KeyState.DESTROYED)) {
					continue;
				}
				appendKeyKeystoreRelationAttributes(key);
				appendGroupAttributes(key);
				appendKeystoreName(key);
				debug.trace("klmstoreapi", className,
						"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", 
						"Key=" + key.toString());
				klmKeyList.add(key);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", sqlException);
			}

		}
		debug.exit("klmstoreapi", className,
				"searchKeyByTemplate (klmKeyTemplate, returnAll, deviceTypeNames)", "keys matched=" + klmKeyList.size());
		return klmKeyList;
	}
	
	/**
	 * Overload of the keystore search with no device-type filter and exact alias matching.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAliasPrefix, int[] keyState, String[] keyType, int num ) throws TklmDataStoreException {
		return searchKeysInKeyStore(keyStoreName, keyAliasPrefix, keyState, keyType, num, null);
	}

	/**
	 * Reads up to numOfKeys member UUIDs of the group and loads each one in full through lookup,
	 * including relations, groups and keystore name. It returns null when the group member search
	 * returns null. lookup throws for a member UUID with no key row, which ends the search.
	 */
	public List<KLMKey> searchKeysInGroup(String groupId, String keyAliasPrefix, int numOfKeys ) throws TklmDataStoreException {
		final String methodName = "searchKeysInGroup (groupId,  keyAliasPrefix, numOfKeys)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {groupId, keyAliasPrefix, numOfKeys} );

		GroupMemberSearch gms = GroupMemberSearch.getInstance();
		List<String> memberIds = gms.findAllMemberKeys(groupId, numOfKeys);
		if (memberIds == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "No keys in this group");
			return null;
		}
		
		List<KLMKey> klmKeyList = new ArrayList<KLMKey> ();
		Iterator<String> it = memberIds.iterator();
		while (it.hasNext()) {			
			KLMKey key = lookup(it.next());
			if (key != null) {
				klmKeyList.add(key);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "No keys in this group=" + klmKeyList.size());
		return klmKeyList;
	}
	
	/**
	 * Paged group search: offset, numOfKeys, needCount and cntHolder are passed to
	 * GroupMemberSearch.findAllMemberKeys, which selects the page of member UUIDs. Each member is
	 * then loaded through lookup as in the unpaged form.
	 */
	public List<KLMKey> searchKeysInGroup(String groupId, String keyAliasPrefix,
			int offset, int numOfKeys, boolean needCount, CountHolder cntHolder ) throws TklmDataStoreException {
		final String methodName = "searchKeysInGroup (groupId,  keyAliasPrefix, numOfKeys)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {groupId, keyAliasPrefix, numOfKeys} );

		GroupMemberSearch gms = GroupMemberSearch.getInstance();
		List<String> memberIds = gms.findAllMemberKeys(groupId,
				offset, numOfKeys, needCount, cntHolder);
		if (memberIds == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "No keys in this group");
			return null;
		}
		
		List<KLMKey> klmKeyList = new ArrayList<KLMKey> ();
		Iterator<String> it = memberIds.iterator();
		while (it.hasNext()) {			
			KLMKey key = lookup(it.next());
			if (key != null) {
				klmKeyList.add(key);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "No keys in this group=" + klmKeyList.size());
		return klmKeyList;
	}
	
	/**
	 * Returns TRUE as soon as one of the first numOfKeys group members is in a state other than
	 * COMPROMISED or DESTROYED_COMPROMISED, and FALSE otherwise. For members in states
	 * [COMPROMISED, ACTIVE] it loads the first, finds it compromised, then returns TRUE at the
	 * second without loading any more. A group with no member list gives FALSE.
	 */
	public Boolean isOneKeyInNonCompromisedState(String groupId, int numOfKeys ) throws TklmDataStoreException {
		final String methodName = "isOneKeyInNonCompromisedState (groupId, numOfKeys)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {groupId, numOfKeys} );

		GroupMemberSearch gms = GroupMemberSearch.getInstance();
		List<String> memberIds = gms.findAllMemberKeys(groupId, numOfKeys);
		if (memberIds == null) {
			debug.exit("klmstoreapi", CLASS_NAME, methodName, "No keys in this group");
			return Boolean.FALSE;
		}
		
		List<KLMKey> klmKeyList = new ArrayList<KLMKey> ();
		Iterator<String> it = memberIds.iterator();
		while (it.hasNext()) {			
			KLMKey key = lookup(it.next());
			if (key != null && (key.getState() != KeyState.COMPROMISED &&
					key.getState() != KeyState.DESTROYED_COMPROMISED)) {
				debug.exit("klmstoreapi", CLASS_NAME, methodName, "Found a non-compromised key in this group");
				return Boolean.TRUE;
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "No keys in this group=" + klmKeyList.size());
		return Boolean.FALSE;
	}
	
	/**
	 * Single-state overload: the state is wrapped in a one-element array and the search runs with
	 * no type filter, no row limit and exact alias matching.
	 */
	public Collection<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAlias, int keyState ) throws TklmDataStoreException {
		int[] kstate = new int[1];
		kstate[0] = keyState;
		return searchKeysInKeyStore(keyStoreName, keyAlias, kstate, null, -1, null);
	}
	
	/**
	 * Lowercases the alias pattern so it matches the lowercase aliases stored in relations, then
	 * lets KeyStoreRelationSearch pick the last alias for it.
	 */
	public String getLastKeyAlias(String keyAliasPattern) throws TklmDataStoreException {
		final String methodName = "searchLastKeyAlias (keyAlias)";
		if (keyAliasPattern != null) {
			keyAliasPattern = keyAliasPattern.toLowerCase();
		}

		debug.entry("klmstoreapi", className,
				"searchLastKeyAlias (keyAlias)", 
				new Object[] { keyAliasPattern });

		KeyStoreRelationSearch ksr = KeyStoreRelationSearch.getInstance();
		String lastKeyAlias = ksr.getLastKeyAlias(keyAliasPattern);
		debug.exit("klmstoreapi", className, "searchLastKeyAlias (keyAlias)", lastKeyAlias);
		return lastKeyAlias;	
	}
	
	/**
	 * Counts keys through KeyStoreRelationSearch with the same filters the keystore search uses,
	 * after lowercasing the alias pattern. The entry trace is written only when a pattern is
	 * given.
	 */
	public int getKeyCountInKeyStore(String keystoreName,
			String keyAliasPattern, int[] keyState, String[] keyType, String[] deviceTypeNames) throws TklmDataStoreException {
		final String methodName = "getKeyCountInKeyStore(keystoreName, keyAliasPattern,  keyState, keyType, deviceTypeNames)";
		if (keyAliasPattern != null) {
			keyAliasPattern = keyAliasPattern.toLowerCase();
		debug.entry("klmstoreapi", className,
				"getKeyCountInKeyStore(keystoreName, keyAliasPattern,  keyState, keyType, deviceTypeNames)", 
				new Object[] { keyAliasPattern });
		}

		KeyStoreRelationSearch ksr = KeyStoreRelationSearch.getInstance();
		int count = ksr.getKeyCountInKeyStore(keystoreName, keyAliasPattern, keyState, keyType, deviceTypeNames);
		debug.exit("klmstoreapi", className, "getKeyCountInKeyStore(keystoreName, keyAliasPattern,  keyState, keyType, deviceTypeNames)", count);
		return count;
	}

	/**
	 * Reads a key row through Search.lookupForUpdate and returns a KLMKey holding only UUID and
	 * VERSION, with no relation, group or keystore data. A missing UUID raises
	 * ObjectDoesNotExistException as in lookup.
	 */
	public KLMKey lookupForUpdate(String uuid) throws TklmDataStoreException {
		final String methodName = "lookupForUpdate (String)";
		debug.entry("klmstoreapi",
				className,
				"lookupForUpdate (String)",
				new Object[] { uuid });

		Search search = new Search();
		ResultSet rs = search.lookupForUpdate("KMT_KEY", "", uuid);
		KLMKey klmKey = null;
		try {
			if (rs.next()) {
				klmKey = processForUpdateRow(rs);
			} else {
				debug.exit("klmstoreapi",
						className,
						methodName,
						"Key with uuid " + uuid + "does not exist.");
				ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
				odnee.setObjectUUID(uuid);
				odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
				throw odnee;
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className,
					methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						methodName,
						sqlException);
			}
		}
		debug.exit("klmstoreapi",
				className,
				methodName,
				klmKey.toString());
		return klmKey;
	}

	/**
	 * Maps a KMT_KEY row, alone or joined, into a KLMKey, reading each column only if the result
	 * set has it. Queries here select different column sets, so missing columns are skipped
	 * instead of raising errors. Remaining single-valued attributes are taken from the same row by
	 * KmipEntityUtils, and multivalued ones are loaded for the key afterwards.
	 */
	private KLMKey processRow(ResultSet rs) throws TklmDataStoreException,
	SQLException {
		final String methodName = "processRow(ResultSet, processJoinedTableColumns)";
		debug.entry("klmstoreapi", className, "processRow(ResultSet, processJoinedTableColumns)");
		KLMKey klmKey = new KLMKey();
		Set<String> colNameSet = Utils.getColumnNameSet(rs);
		try {
			// The object type comes from the TYPE text. Text containing PUBLIC gives a public key
			// and text containing PRIVATE gives a private key. Any other non-blank text gives
			// symmetric, so "SYMMETRIC_KEY" ends as symmetric through both the first test and the
			// last branch.
			if (colNameSet.contains("TYPE")) {
				String type = rs.getString("TYPE");
				if (type != null) {
					if (type.toUpperCase().contains("SYMMETRIC")) {
						klmKey.setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(
								ObjectType.ObjectTypes.SYMMETRIC_KEY)));
					}
					// For "PUBLIC_KEY" the first test fails and this branch sets PUBLIC_KEY. Blank
					// or whitespace-only text reaches no branch and leaves the object type unset.
					if (type.toUpperCase().contains("PUBLIC")) {
						klmKey.setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(
								ObjectType.ObjectTypes.PUBLIC_KEY)));
					} else if (type.toUpperCase().contains("PRIVATE")) {
						klmKey.setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(
								ObjectType.ObjectTypes.PRIVATE_KEY)));
					} else if (type.trim().length()>0) {
						klmKey.setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(
								ObjectType.ObjectTypes.SYMMETRIC_KEY)));
					}
					// The raw TYPE string is kept as well, so callers can still see values that
					// only mapped to the symmetric fallback.
					klmKey.setType(type);
				}
			}
			if (colNameSet.contains("HASHVALUE")) {
				klmKey.setHashValue(rs.getBytes("HASHVALUE"));
			}
			if (colNameSet.contains("DEVICE_TYPE_ID")) {
				// getInt returns 0 for SQL NULL, so a key with no device type in a joined row gets
				// device type 0.
				klmKey.setDeviceType(rs.getInt("DEVICE_TYPE_ID"));
			}
			if (colNameSet.contains("ALIAS")) {
				klmKey.setAlias(rs.getString("ALIAS"));
			}
			if (colNameSet.contains("KEYSTORENAME")) {
				klmKey.setKeyStoreName(rs.getString("KEYSTORENAME"));
			}

			if (colNameSet.contains("VERSION")) {
				klmKey.setVersion(rs.getInt("VERSION"));
			}

			if (colNameSet.contains("DESCRIPTION")) {
				klmKey.setDescription(rs.getString("DESCRIPTION"));
			}

			if (colNameSet.contains("PREVSTATE")) {
				// A NULL PREVSTATE is read as 0 by getInt.
				klmKey.setPreviousState(rs.getInt("PREVSTATE"));
			}
			if (colNameSet.contains("FORMAT")) {
				// FORMAT holds the ordinal of a KeyFormat constant, so a NULL column maps to the
				// first constant. A value outside 0 to values().length - 1 raises
				// ArrayIndexOutOfBoundsException, which the SQLException catch below does not
				// intercept.
				klmKey.setKeyFormat(KeyFormat.values()[(rs.getInt("FORMAT"))]);
			}
			
		} catch (SQLException sqle) {
			
			Utils.defaultSqlExceptionHandler(className,
					"processRow(ResultSet, processJoinedTableColumns)", sqle);
		}
		// Runs outside the try so its own exceptions propagate. The result set is still on the
		// current row, which the caller's loop relies on.
		KmipEntityUtils.appendSinglevaluedAttributes(rs, klmKey, colNameSet);
		KmipEntityUtils.appendMultivaluedAttributes(klmKey);
		debug.exit("klmstoreapi", className, "processRow(ResultSet, processJoinedTableColumns)", klmKey.toString());
		return klmKey;
	}

	/**
	 * Maps only the UUID and VERSION columns, so it needs a result set with both; a missing column
	 * raises SQLException to the caller.
	 */
	private KLMKey processForUpdateRow(ResultSet rs) throws SQLException {
		final String methodName = "processForUpdateRow(ResultSet)";
		KLMKey klmKey = new KLMKey();
		klmKey.setUUID(rs.getString("UUID"));
		klmKey.setVersion(rs.getInt("VERSION"));
		debug.exit("klmstoreapi", className, 
				"processForUpdateRow(ResultSet)", 
				"Uuid="+klmKey.getUUID()+",Version="+klmKey.getVersion());
		return klmKey;
	}
	
	/**
	 * Loads every keystore relation of the key and fills four parallel lists, where index i of
	 * aliases, device types, keystore names and keystore UUIDs describes the same relation. Null
	 * array entries are skipped. A relation whose keystore cannot be found still adds a null name
	 * so the lists stay aligned.
	 */
	private void appendKeyKeystoreRelationAttributes(KLMKey klmKey) throws TklmDataStoreException {
		final String methodName = "appendKeyKeystoreRelationAttributes(klmKey)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		KeyStoreRelationSearch kssSearch = KeyStoreRelationSearch.getInstance();
		KeyStoreMetaDataSearch ksSearch = KeyStoreMetaDataSearch.getInstance();
		
		String keyUuid = klmKey.getUUID();
		TklmKeyStoreRelation[] tklmKeyStoreRelations = null;
		List<String> keyStoreNames = new ArrayList<String>();
		List<String> aliases = new ArrayList<String>();
		List<Integer> deviceTypes = new ArrayList<Integer>();
		List<String> keyStoreIds = new ArrayList<String>();
		String keyStoreName = null;
		tklmKeyStoreRelations = kssSearch.searchByKeyId(keyUuid);
		for (int ix=0; (tklmKeyStoreRelations!=null) && (ix<tklmKeyStoreRelations.length); ix++) {
			if (tklmKeyStoreRelations[ix] != null) {
				// Each relation costs one extra keystore lookup by ID to get its name.
				KLMKeyStore keyStore = ksSearch.lookup(tklmKeyStoreRelations[ix].getKeyStoreId());
				keyStoreName = (keyStore != null) ? keyStore.getKeyStoreName() : null;
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "keystore name= " + keyStoreName);
				keyStoreIds.add(tklmKeyStoreRelations[ix].getKeyStoreId());
				aliases.add(tklmKeyStoreRelations[ix].getAlias());
				deviceTypes.add(tklmKeyStoreRelations[ix].getDeviceType());
				keyStoreNames.add(keyStoreName);
			}
		}
		// The lists replace whatever the key held before, and they are set even when empty, so a
		// key with no relations ends with empty lists rather than nulls.
		klmKey.setAliases(aliases);
		klmKey.setDeviceTypes(deviceTypes);
		klmKey.setKeyStoreNames(keyStoreNames);
		klmKey.setKeyStoreUuids(keyStoreIds);
		
		// Take the password from the first key store relation
		if (tklmKeyStoreRelations!=null && tklmKeyStoreRelations[0]!=null) {
			String pwd = tklmKeyStoreRelations[0].getPassword();
			if (pwd!=null) {
				klmKey.setPassword(pwd.toCharArray());
			} else {
				klmKey.setPassword(null);
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName);	
	}

	/**
	 * Collects the group ID of every non-null membership row for the key UUID and sets the result
	 * on the key. It sets an empty collection when the key is in no group or the search returns
	 * null.
	 */
	private void appendGroupAttributes(KLMKey klmKey) throws TklmDataStoreException {
		final String methodName = "appendUsageAttributes(klmKey)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		GroupMemberSearch gmSearch = GroupMemberSearch.getInstance();
		String keyUuid = klmKey.getUUID();
		Collection<String> groupIds = new ArrayList<String>();
		Collection<TklmGroupMember> groupMembers = gmSearch.searchByMemberId(keyUuid);
		if (groupMembers != null) {
			Iterator<TklmGroupMember> it = groupMembers.iterator();
			TklmGroupMember groupMember;
			while (it.hasNext()) {
				groupMember = it.next();
				if (groupMember != null) {
					groupIds.add(groupMember.getGroupId());
				}
			}
		}
		klmKey.setKeyGroupIDs(groupIds);
	}

	/**
	 * Resolves the key's keystore UUID to a name and sets it. When no keystore is found the name
	 * already on the key is kept, for example one processRow read from a KEYSTORENAME column.
	 */
	private void appendKeystoreName(KLMKey klmKey) throws TklmDataStoreException {
		final String methodName = "appendKeystoreName(klmKey)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		KeyStoreMetaDataSearch ksSearch = KeyStoreMetaDataSearch.getInstance();
		KLMKeyStore keyStore = ksSearch.lookup(klmKey.getKeyStoreUuid());
		if (keyStore != null) {
			debug.trace("klmstoreapi", className, methodName, 
					"The key store name set to " + keyStore.getKeyStoreName());
			klmKey.setKeyStoreName(keyStore.getKeyStoreName());
		} else {
			debug.trace("klmstoreapi", className, methodName, 
					"The key store name set to null.");
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName);	
	}
	
	/**
	 * Keystore search with exact alias matching; see the full overload for how the filters
	 * combine.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAliasPrefix, int[] keyState, String[] keyType, 
			int num, String[] deviceTypeNames) throws TklmDataStoreException {
		
		return searchKeysInKeyStore(keyStoreName, keyAliasPrefix, keyState, keyType, 
			num, deviceTypeNames, false);
	}
	
	/**
	 * Keystore search with substring matching on the alias: the value is wrapped as '%value%' in a
	 * LIKE clause, so "abc" also matches "xabcy".
	 */
	public List<KLMKey> searchKeysInKeyStoreUsingPrefix(String keyStoreName, String keyPrefix, int[] keyState, String[] keyType, 
			int num, String[] deviceTypeNames) throws TklmDataStoreException {
		
		return searchKeysInKeyStore(keyStoreName, keyPrefix, keyState, keyType, 
			num, deviceTypeNames, true);
	}

	/**
	 * Builds a filter from keystore name (T2), alias (T3), states, key types (T1) and device types
	 * (T4), runs it, then filters and enriches the rows. Asking for DESTROYED or
	 * DESTROYED_COMPROMISED switches to a query on KMT_KEY alone with only the state clause. It
	 * returns null when the query could not be executed and otherwise a list, possibly empty.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAliasPrefix, int[] keyState, String[] keyType, 
			int num, String[] deviceTypeNames, boolean useAliasPatternMatching) throws TklmDataStoreException {
		final String methodName = "searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)";

		debug.entry("klmstoreapi", className, 
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", 
				new Object[] { keyStoreName, keyAliasPrefix, keyState, keyType, num, deviceTypeNames });

		StringBuffer sqlFilter = new StringBuffer();

		// single quotes are doubled so the values stay string literals
		if (keyStoreName != null) {
			sqlFilter.append(" AND T2.KEYSTORENAME = '" + keyStoreName.replace("'", "''") + "' ");
		}
		
		if (keyAliasPrefix != null) {
			String sqlKeyAlias = "";
			// Both forms lowercase the value before quoting it, so the stored aliases are compared
			// in lowercase.
			if (useAliasPatternMatching) {
				sqlKeyAlias = " AND T3.ALIAS LIKE '%" + keyAliasPrefix.toLowerCase().replace("'", "''")
					+ "%' ";				
			} else {
				sqlKeyAlias = " AND T3.ALIAS = '" + keyAliasPrefix.toLowerCase().replace("'", "''")
					+ "' ";
			}
			sqlFilter.append(sqlKeyAlias);
		}

		boolean keyStateDestroyed = false;
		boolean keyStateDestroyedCompromised = false;

		// The scan stops at the first DESTROYED_COMPROMISED entry. [DESTROYED,
		// DESTROYED_COMPROMISED] sets both flags, while [DESTROYED_COMPROMISED, DESTROYED] sets
		// only keyStateDestroyedCompromised.
		if (keyState != null) {
			for (int j = 0; j < keyState.length; j++) {
				if (keyState[j] == KeyState.DESTROYED) {
					keyStateDestroyed = true;
				} else if (keyState[j] == KeyState.DESTROYED_COMPROMISED) {
					keyStateDestroyedCompromised = true;
					break;
				}
			}
		}

		// The first usable state is written bare and each later state is appended as " OR ( ... )
		// ". [ACTIVE, DEACTIVATED] gives the ACTIVE clause plus the pending test, followed by " OR
		// ( " the DEACTIVATED clause " ) ". A negative state adds no state condition.
		StringBuffer sqlKeyState = new StringBuffer();
		if (keyState != null) {
			boolean orCloseNeeded;
			for (int iKeyState : keyState) {
				orCloseNeeded = false;
				if (sqlKeyState.length() > 0) {
					sqlKeyState.append(" OR ( ");
					orCloseNeeded = true;
				}
				// generate sql query string
				if (iKeyState > -1) {
					sqlKeyState.append(KMIPSQLFactory.generateStateSQL(new Integer[] { iKeyState }, "T1", ObjectType.ObjectTypes.SYMMETRIC_KEY));
					if (iKeyState == KeyState.ACTIVE) {
						sqlKeyState.append(" AND" + " ( T1.PENDING IS NULL OR T1.PENDING = 0)");
					}
				}
				if (orCloseNeeded) {
					sqlKeyState.append(" ) ");
				}
			}
			// The whole OR chain is joined to the filter with one AND.
			if (sqlKeyState.length() > 0) {
				sqlFilter.append(" AND " + sqlKeyState);
			}
		}

		// The type filter is added only when the first array element is non-null;
		// SQLFactoryUtil.SqlOr supplies the IN list values.
		if (keyType != null && keyType.length > 0 && keyType[0] != null) {
			String sqlKeyType = " AND T1.TYPE IN (" + SQLFactoryUtil.SqlOr(keyType) + ") ";
			sqlFilter.append(sqlKeyType);
		}

		// The device-type fragment is appended as returned by the factory, with no AND added here.
		String sqlDeviceType = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
		sqlFilter.append(sqlDeviceType);

		// num 0 or more orders by alias and limits the rows, for example num 5 gives "ORDER BY
		// T3.ALIAS ASC FETCH FIRST 5 ROWS ONLY". A negative num leaves the result unordered and
		// unlimited.
		if (num >= 0) {
			String sqlFetchFirstRows = " ORDER BY T3.ALIAS ASC FETCH FIRST " + num + " ROWS ONLY";
			sqlFilter.append(sqlFetchFirstRows);
		}

		String sql = null;
		// In the destroyed branch only the state chain is used, so keystore, alias, type,
		// device-type and row-limit filters do not apply to that query.
		if (!keyStateDestroyed && !keyStateDestroyedCompromised) {
			sql = KeyMetaDataSQLFactory.getInstance().generateSQL(
					sqlFilter.toString());
		} else {
			sql = "SELECT * FROM " + "KMT_KEY"
			+ " T1 WHERE " + sqlKeyState;
		}

		debug.trace("klmstoreapi", className, "searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", "selectCmd=" + sql);

		Statement st = null;
		ResultSet rs = null;
		try {
			// On success the statement stays open and is closed through rs.getStatement() in the
			// finally block below. On failure it is closed here, since no result set will carry
			// it.
			st = Utils.createStatement();
			debug.trace("klmstoreapi", className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", 
					"selectCmd=" + sql);
			rs = st.executeQuery(sql);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", 
					sqlException);
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(className,
							"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
							sql1Exception);
				}
			}
		}
		// A null result set means the query did not run, so null is returned here, as against an
		// empty list when it ran and matched nothing.
		if (rs == null) {
			debug.exit("klmstoreapi", className, 
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
					new Object[] {0});
			return null;
		}

		List<KLMKey> klmKeyList = new ArrayList<KLMKey>();
		try {
			while (rs.next()) {
					KLMKey key = processRow(rs);
					// DESTROYED rows are returned only when that state was asked for, and are
					// added without enrichment. DESTROYED_COMPROMISED rows are returned only when
					// asked for, and are enriched. Rows in any other state are always kept and
					// enriched. A DESTROYED row in a DESTROYED_COMPROMISED search is dropped.
					if (keyStateDestroyed
							&& key.getState() == KeyState.DESTROYED) {
						klmKeyList.add(key);
					} else if (keyStateDestroyedCompromised
							&& key.getState() == KeyState.DESTROYED_COMPROMISED) {
						appendKeyKeystoreRelationAttributes(key);
						appendGroupAttributes(key);
						appendKeystoreName(key);
						debug.trace("klmstoreapi", className, "searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", "Key=" + key.toString());
						klmKeyList.add(key);
					} else if (key.getState() != KeyState.DESTROYED_COMPROMISED
							&& key.getState() != KeyState.DESTROYED) {
						appendKeyKeystoreRelationAttributes(key);
						appendGroupAttributes(key);
						appendKeystoreName(key);
						debug.trace("klmstoreapi", className, "searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", "Key=" + key.toString());
						klmKeyList.add(key);
					}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
						sqlException);
			}

		}
		debug.exit("klmstoreapi", className,
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", 
				"keys matched=" + klmKeyList.size());
		return klmKeyList;
	}
	
	/**
	 * Runs the backup query through Search.executeSQL with an empty parameter set and reports
	 * whether it returned a row. A null result set or a SQLException while reading gives false.
	 */
	public boolean existKeysWithNoBackup() throws TklmDataStoreException {
		final String methodName = "existCertificatesWithNoBackup ()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		boolean exist = false;
		Search search = new Search();

		String sql = EXIST_KEYS_WITH_NO_BACKUP_SQL_QUERY;
		NamedParameters filterParams = new NamedParameters();
		ResultSet rs = search.executeSQL(sql, filterParams);

		if (rs == null) {
			return false;
		}
		try {
			// The query fetches at most one row, so one next() call answers the question.
			exist = rs.next();
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME,methodName, sqlException);
			return false;
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		return exist;
	}
	
	/**
	 * Page-numbered keystore search: offSet is a 1-based page number and numOfKeys the page size.
	 * The filters and the destroyed-state switch match the unpaged overload. The database pages
	 * rows before the state filter runs, so a page can hold fewer keys than numOfKeys.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAliasPrefix, int[] keyState, String[] keyType, 
			int offSet, int numOfKeys, String[] deviceTypeNames, boolean useAliasPatternMatching) throws TklmDataStoreException {
		final String methodName = "searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)";

		debug.entry("klmstoreapi", className, 
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", 
				new Object[] { keyStoreName, keyAliasPrefix, keyState, keyType, numOfKeys, deviceTypeNames });

		StringBuffer sqlFilter = new StringBuffer();

		// single quotes are doubled so the values stay string literals
		if (keyStoreName != null) {
			sqlFilter.append(" AND T2.KEYSTORENAME = '" + keyStoreName.replace("'", "''") + "' ");
		}
		
		if (keyAliasPrefix != null) {
			String sqlKeyAlias = "";
			if (useAliasPatternMatching) {
				sqlKeyAlias = " AND T3.ALIAS LIKE '%" + keyAliasPrefix.toLowerCase().replace("'", "''")
					+ "%' ";				
			} else {
				sqlKeyAlias = " AND T3.ALIAS = '" + keyAliasPrefix.toLowerCase().replace("'", "''")
					+ "' ";
			}
			sqlFilter.append(sqlKeyAlias);
		}

		boolean keyStateDestroyed = false;
		boolean keyStateDestroyedCompromised = false;

		if (keyState != null) {
			for (int j = 0; j < keyState.length; j++) {
				if (keyState[j] == KeyState.DESTROYED) {
					keyStateDestroyed = true;
				} else if (keyState[j] == KeyState.DESTROYED_COMPROMISED) {
					keyStateDestroyedCompromised = true;
					break;
				}
			}
		}

		StringBuffer sqlKeyState = new StringBuffer();
		if (keyState != null) {
			boolean orCloseNeeded;
			for (int iKeyState : keyState) {
				orCloseNeeded = false;
				if (sqlKeyState.length() > 0) {
					sqlKeyState.append(" OR ( ");
					orCloseNeeded = true;
				}
				// generate sql query string
				if (iKeyState > -1) {
					sqlKeyState.append(KMIPSQLFactory.generateStateSQL(new Integer[] { iKeyState }, "T1", ObjectType.ObjectTypes.SYMMETRIC_KEY));
					if (iKeyState == KeyState.ACTIVE) {
						sqlKeyState.append(" AND" + " ( T1.PENDING IS NULL OR T1.PENDING = 0)");
					}
				}
				if (orCloseNeeded) {
					sqlKeyState.append(" ) ");
				}
			}
			if (sqlKeyState.length() > 0) {
				sqlFilter.append(" AND " + sqlKeyState);
			}
		}

		if (keyType != null && keyType.length > 0 && keyType[0] != null) {
			String sqlKeyType = " AND T1.TYPE IN (" + SQLFactoryUtil.SqlOr(keyType) + ") ";
			sqlFilter.append(sqlKeyType);
		}

		String sqlDeviceType = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
		sqlFilter.append(sqlDeviceType);

		if (numOfKeys >= 0) {
			// For offSet 2 and numOfKeys 25 the inner query fetches the first 50 rows ordered by
			// alias. The wrapper then keeps ROW_NUM above 25, which is rows 26 to 50.
			int endRowNum = offSet * numOfKeys;
			String sqlFetchFirstRows = " ORDER BY T3.ALIAS ASC FETCH FIRST " + endRowNum + " ROWS ONLY";
			sqlFilter.append(sqlFetchFirstRows);
		}

		String sql = null;
		if (!keyStateDestroyed && !keyStateDestroyedCompromised) {
			sql = KeyMetaDataSQLFactory.getInstance().generateSQL(
					sqlFilter.toString());
		} else {
			sql = "SELECT * FROM " + "KMT_KEY"
			+ " T1 WHERE " + sqlKeyState;
		}
		// Determine the Row Index for the desired page.
				int startRowNum =  (offSet-1) * numOfKeys;

				// Construct the SQL
				String pagingSQL = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
					+ sql + ")" +  "AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
					+ startRowNum;
				
		debug.trace("klmstoreapi", className, "searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", "selectCmd=" + sql);

		Statement st = null;
		ResultSet rs = null;
		try {
			st = Utils.createStatement();
			debug.trace("klmstoreapi", className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", 
					"selectCmd=" + sql);
			// The paging wrapper is executed while the traces show only the inner query. In the
			// destroyed branch the inner query has no FETCH FIRST clause, so every row past the
			// start number is returned.
			rs = st.executeQuery(pagingSQL);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", 
					sqlException);
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(className,
							"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
							sql1Exception);
				}
			}
		}
		if (rs == null) {
			debug.exit("klmstoreapi", className, 
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
					new Object[] {0});
			return null;
		}

		List<KLMKey> klmKeyList = new ArrayList<KLMKey>();
		try {
			while (rs.next()) {
					KLMKey key = processRow(rs);
					if (keyStateDestroyed
							&& key.getState() == KeyState.DESTROYED) {
						klmKeyList.add(key);
					} else if (keyStateDestroyedCompromised
							&& key.getState() == KeyState.DESTROYED_COMPROMISED) {
						appendKeyKeystoreRelationAttributes(key);
						appendGroupAttributes(key);
						appendKeystoreName(key);
						debug.trace("klmstoreapi", className, "searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", "Key=" + key.toString());
						klmKeyList.add(key);
					} else if (key.getState() != KeyState.DESTROYED_COMPROMISED
							&& key.getState() != KeyState.DESTROYED) {
						appendKeyKeystoreRelationAttributes(key);
						appendGroupAttributes(key);
						appendKeystoreName(key);
						debug.trace("klmstoreapi", className, "searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", "Key=" + key.toString());
						klmKeyList.add(key);
					}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
						sqlException);
			}

		}
		debug.exit("klmstoreapi", className,
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", 
				"keys matched=" + klmKeyList.size());
		return klmKeyList;
	}
	
	/**
	 * Keystore search where offSet is a row offset rather than a page number, and sortCol can
	 * replace the default alias ordering. When needCount is set, the total number of matches is
	 * written to cntHolder before the page is fetched. Row filtering and enrichment match the
	 * other keystore searches.
	 */
	public List<KLMKey> searchKeysInKeyStore(String keyStoreName, String keyAliasPrefix, int[] keyState, String[] keyType, 
			int offSet, int numOfKeys, String[] deviceTypeNames, boolean useAliasPatternMatching, String sortCol,
			boolean needCount, CountHolder cntHolder) throws TklmDataStoreException {
		final String methodName = "searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)";

		debug.entry("klmstoreapi", className, 
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", 
				new Object[] { keyStoreName, keyAliasPrefix, keyState, keyType, numOfKeys, deviceTypeNames });

		StringBuffer sqlFilter = new StringBuffer();

		// single quotes are doubled so the values stay string literals
		if (keyStoreName != null) {
			sqlFilter.append(" AND T2.KEYSTORENAME = '" + keyStoreName.replace("'", "''") + "' ");
		}
		
		if (keyAliasPrefix != null) {
			String sqlKeyAlias = "";
			if (useAliasPatternMatching) {
				sqlKeyAlias = " AND T3.ALIAS LIKE '%" + keyAliasPrefix.toLowerCase().replace("'", "''")
					+ "%' ";				
			} else {
				sqlKeyAlias = " AND T3.ALIAS = '" + keyAliasPrefix.toLowerCase().replace("'", "''")
					+ "' ";
			}
			sqlFilter.append(sqlKeyAlias);
		}

		boolean keyStateDestroyed = false;
		boolean keyStateDestroyedCompromised = false;

		if (keyState != null) {
			for (int j = 0; j < keyState.length; j++) {
				if (keyState[j] == KeyState.DESTROYED) {
					keyStateDestroyed = true;
				} else if (keyState[j] == KeyState.DESTROYED_COMPROMISED) {
					keyStateDestroyedCompromised = true;
					break;
				}
			}
		}

		StringBuffer sqlKeyState = new StringBuffer();
		if (keyState != null) {
			boolean orCloseNeeded;
			for (int iKeyState : keyState) {
				orCloseNeeded = false;
				if (sqlKeyState.length() > 0) {
					sqlKeyState.append(" OR ( ");
					orCloseNeeded = true;
				}
				// generate sql query string
				if (iKeyState > -1) {
					sqlKeyState.append(KMIPSQLFactory.generateStateSQL(new Integer[] { iKeyState }, "T1", ObjectType.ObjectTypes.SYMMETRIC_KEY));
					if (iKeyState == KeyState.ACTIVE) {
						sqlKeyState.append(" AND" + " ( T1.PENDING IS NULL OR T1.PENDING = 0)");
					}
				}
				if (orCloseNeeded) {
					sqlKeyState.append(" ) ");
				}
			}
			if (sqlKeyState.length() > 0) {
				sqlFilter.append(" AND " + sqlKeyState);
			}
		}

		if (keyType != null && keyType.length > 0 && keyType[0] != null) {
			String sqlKeyType = " AND T1.TYPE IN (" + SQLFactoryUtil.SqlOr(keyType) + ") ";
			sqlFilter.append(sqlKeyType);
		}

		String sqlDeviceType = DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
		sqlFilter.append(sqlDeviceType);
		// The count query is built before ORDER BY and FETCH FIRST are appended, so
		// Search.getRecordCount counts every match, not only one page.
		if (needCount) {
			String sql = null;
			if (!keyStateDestroyed && !keyStateDestroyedCompromised) {
				sql = KeyMetaDataSQLFactory.getInstance().generateSQL(sqlFilter.toString());
			} else {
				sql = "SELECT * FROM " + "KMT_KEY"
				+ " T1 WHERE " + sqlKeyState;
			}
			Search.getRecordCount(sql, cntHolder, null);
		}
		if (numOfKeys >= 0) {
			String sqlFetchFirstRows = null;
			int endRowNum =  numOfKeys;
			if (sortCol != null) {
				// sortCol goes into the ORDER BY clause as given, so it must be an expression the
				// generated query accepts, such as T3.ALIAS DESC.
				sqlFetchFirstRows = " ORDER BY " + sortCol + " FETCH FIRST " + endRowNum + " ROWS ONLY";
			} else {
				sqlFetchFirstRows = " ORDER BY T3.ALIAS ASC FETCH FIRST " + endRowNum + " ROWS ONLY";
			}
			sqlFilter.append(sqlFetchFirstRows);
		}

		String sql = null;
		if (!keyStateDestroyed && !keyStateDestroyedCompromised) {
			sql = KeyMetaDataSQLFactory.getInstance().generateSQL(
					sqlFilter.toString());
		} else {
			sql = "SELECT * FROM " + "KMT_KEY"
			+ " T1 WHERE " + sqlKeyState;
		}
		// Determine the Row Index for the desired page.
		int startRowNum =  offSet;

		// Construct the SQL
		String pagingSQL = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
			+ sql + ")" +  "AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
			+ startRowNum;
				
		// With offSet 0 and numOfKeys 20, the inner query fetches 20 ordered rows and the wrapper
		// keeps every row with ROW_NUM above 0, so all 20.
		debug.trace("klmstoreapi", className, "searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", "selectCmd=" + sql);

		Statement st = null;
		ResultSet rs = null;
		try {
			st = Utils.createStatement();
			debug.trace("klmstoreapi", className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", 
					"selectCmd=" + sql);
			rs = st.executeQuery(pagingSQL);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", 
					sqlException);
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(className,
							"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
							sql1Exception);
				}
			}
		}
		if (rs == null) {
			debug.exit("klmstoreapi", className, 
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
					new Object[] {0});
			return null;
		}

		List<KLMKey> klmKeyList = new ArrayList<KLMKey>();
		try {
			while (rs.next()) {
					KLMKey key = processRow(rs);
					if (keyStateDestroyed
							&& key.getState() == KeyState.DESTROYED) {
						klmKeyList.add(key);
					} else if (keyStateDestroyedCompromised
							&& key.getState() == KeyState.DESTROYED_COMPROMISED) {
						appendKeyKeystoreRelationAttributes(key);
						appendGroupAttributes(key);
						appendKeystoreName(key);
						debug.trace("klmstoreapi", className, "searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", "Key=" + key.toString());
						klmKeyList.add(key);
					} else if (key.getState() != KeyState.DESTROYED_COMPROMISED
							&& key.getState() != KeyState.DESTROYED) {
						appendKeyKeystoreRelationAttributes(key);
						appendGroupAttributes(key);
						appendKeystoreName(key);
						debug.trace("klmstoreapi", className, "searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", "Key=" + key.toString());
						klmKeyList.add(key);
					}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className,
					"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME,
						"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)",
						sqlException);
			}

		}
		debug.exit("klmstoreapi", className,
				"searchKeysInKeyStore (keyStoreName, keyAlias, keyState[], keyType[], num, deviceTypeNames)", 
				"keys matched=" + klmKeyList.size());
		return klmKeyList;
	}
	
	/**
	 * Returns key material for every key row whose relation alias equals keyAlias and whose TYPE
	 * column matches the requested object type, defaulting to symmetric. SECRET_DATA instead reads
	 * KMT_KMIP_OBJECT_SECRET_DATA. The alias is used as given, without lowercasing, after quotes
	 * are doubled. It returns null if the query could not be run.
	 */
	public List<KLMKey> searchKeysByAlias(String keyAlias, ObjectType.ObjectTypes keyType) throws TklmDataStoreException {
		final String methodName = "selectKeysByAlias(String)";
		debug.entry("klmstoreapi",
				className,
				methodName,
				new Object[] { keyAlias });

		if (keyAlias.indexOf("\'")!=-1) {
			// replace ' with '' to make the string to literal
			keyAlias = keyAlias.replace("\'", "\'\'");
		}
		debug.trace("klmstoreapi", className, methodName, "keyAlias = " + keyAlias);

		if (keyType == null) {
			keyType = ObjectType.ObjectTypes.SYMMETRIC_KEY;
		}
		String keyTypeVal = "";
		// The object type becomes the text stored in KMT_KEY.TYPE, for example PUBLIC_KEY gives
		// 'PUBLIC_KEY'. For SECRET_DATA the value stays empty, since that query does not filter on
		// it.
		if (keyType == ObjectType.ObjectTypes.PRIVATE_KEY) {
			keyTypeVal = "PRIVATE_KEY";
		} else if (keyType == ObjectType.ObjectTypes.PUBLIC_KEY) {
			keyTypeVal = "PUBLIC_KEY";
		} else if (keyType == ObjectType.ObjectTypes.SYMMETRIC_KEY) {
			keyTypeVal = "SYMMETRIC_KEY";
		}
		String sql = "";
		// The secret-data query selects KEYPASSWORD, FORMAT and TYPE, the only columns
		// processKeyRowForSecretData reads.
		if (keyType == ObjectType.ObjectTypes.SECRET_DATA)
			sql = "SELECT KEYPASSWORD,FORMAT,TYPE FROM "
				+ "KMT_KMIP_OBJECT_SECRET_DATA"
				+ " WHERE ALIAS = '" + keyAlias + "'";

		else
			sql = "select " + "ALIAS" + ", "
			+ "KEY_DATA" + "," + "FORMAT" + ","
			+ "ALGORITHM" + ","
			+ "TYPE" + " from " 
			+ "KMT_KEY" + ", "
			+ "KMT_KEYSTR_RN"
			+ " where " + "ALIAS" + " = '" + keyAlias + "' and " + "KMT_KEY" + "." + "TYPE"
			+ "='" + keyTypeVal + "'" + " and " 
			+ "KMT_KEY" + "." + "UUID" + "=" 
			+ "KMT_KEYSTR_RN" + "."	+ "UUID";
		debug.trace("klmstoreapi", className, methodName,
				"selectCmd=" + sql);

		Statement st = null;
		ResultSet rs = null;
		try {
			st = Utils.createStatement();
			debug.trace("klmstoreapi", className, methodName,
					"selectCmd=" + sql);
			rs = st.executeQuery(sql);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName,
					sqlException);
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(className, methodName,
							sql1Exception);
				}
			}
		}
		if (rs == null) {
			debug.exit("klmstoreapi", className, methodName,
					new Object[] { 0 });
			return null;
		}

		List<KLMKey> klmKeyList = new ArrayList<KLMKey>();
		try {
			while (rs.next()) {

				KLMKey key = null;
				// Each row is mapped by the reader that matches its query's columns; neither
				// reader adds relation or group data.
				if (keyType == ObjectType.ObjectTypes.SECRET_DATA) {
					key = processKeyRowForSecretData(rs);
				} else {
					key = processKeyRow(rs);
				}
				klmKeyList.add(key);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(className, methodName,
						sqlException);
			}

		}
		debug.exit("klmstoreapi", className, methodName,
				"keys matched=" + klmKeyList.size());
		return klmKeyList;
	}

	/**
	 * Decrypts KEY_DATA and rebuilds a Key from the row's TYPE and ALGORITHM, then sets the format
	 * from the FORMAT ordinal. A row with NULL KEY_DATA still yields a KLMKey, with no key
	 * material or format set.
	 */
	private KLMKey processKeyRow(ResultSet rs) throws TklmDataStoreException,
	SQLException {
		final String methodName = "processKeyRow(ResultSet)";
		debug.entry("klmstoreapi", className, "processKeyRow(ResultSet)");
		KLMKey klmKey = new KLMKey();
		try {
			byte[] arrKeyEnc = rs.getBytes("KEY_DATA");
			if (arrKeyEnc != null) {
				byte[] decrypted = null;
				try {
					decrypted = EncryptionManager.getInstance().decrypt(arrKeyEnc);
				} catch (EncryptionException e) {
					debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
					// Decryption failure is rethrown as TklmDataStoreException, which the
					// SQLException catch below does not intercept, so it reaches the caller.
					throw new TklmDataStoreException(e);
				}

				String strKeyAlg = rs
				.getString("ALGORITHM");
				String keyType = rs.getString("TYPE");

				Key key = getKeyFromEncodedBytes(keyType, strKeyAlg, decrypted);
				klmKey.setKeyMaterial(key);
				// Like processRow, FORMAT is an index into KeyFormat.values(), and NULL maps to
				// the first constant.
				KeyFormat kf = KeyFormat.values()[(rs.getInt("FORMAT"))];
				klmKey.setKeyFormat(kf);
			}
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(className, "processKeyRow(ResultSet)", sqle);
		}
		debug.exit("klmstoreapi", className, "processKeyRow(ResultSet)", klmKey.toString());
		return klmKey;
	}

	/**
	 * Decrypts the KEYPASSWORD string and wraps its bytes in a SecretDataSecretKey of the row's
	 * TYPE, defaulting to type 1 when TYPE is NULL. A NULL KEYPASSWORD gives a KLMKey with no
	 * material.
	 */
	private KLMKey processKeyRowForSecretData(ResultSet rs)
			throws TklmDataStoreException, SQLException {
		final String methodName = "processKeyRowForSecretData(ResultSet)";
		debug.entry("klmstoreapi", className,
				"processKeyRowForSecretData(ResultSet)");
		KLMKey klmKey = new KLMKey();
		try {
			String encoded = rs
			.getString("KEYPASSWORD");
			if (encoded != null) {
				String decrypted = null;
				try {
					decrypted = EncryptionManager.getInstance().decrypt(encoded);
				} catch (EncryptionException e) {
					debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
					throw new TklmDataStoreException(e);
				}

				Object value = rs.getObject("TYPE");
				int type = 1;
				if (value != null) {
					// The cast requires the driver to return TYPE as an Integer; any other class
					// raises ClassCastException.
					type = ((Integer) value);
				}

				// String.getBytes() with no argument encodes with the platform default charset.
				SecretDataSecretKey sdsk = new SecretDataSecretKey(type,
						decrypted.getBytes());

				klmKey.setKeyMaterial(sdsk);
				KeyFormat kf = KeyFormat.values()[(rs
						.getInt("FORMAT"))];
				klmKey.setKeyFormat(kf);
			}
		} catch (SQLException sqle) {
			Utils.defaultSqlExceptionHandler(className,
					"processKeyRowForSecretData(ResultSet)", sqle);
		}
		debug.exit("klmstoreapi", className,
				"processKeyRowForSecretData(ResultSet)", klmKey.toString());
		return klmKey;
	}

	/**
	 * Finds the alias of the key matching a subject key identifier. The SHA-1 public-key SKI is
	 * used when present, otherwise the X.509 extension SKI. When several rows match, the last one
	 * read wins. It returns null when the query could not run or found nothing.
	 */
	public String searchAliasBySKI(KLMKey keyWithSki) throws TklmDataStoreException {
		final String methodName = "searchAliasBySKI";
		debug.entry("klmstoreapi", className, methodName);
		String sql = "";
		if (keyWithSki.getSha1PubKeySKI() != null) {
			sql = "select " + "ALIAS" 
			+ " from " + "KMT_KEY" + ", " + "KMT_KEYSTR_RN"
			+ " where " + "KMT_KEY" + "." + "SHA1PUBKEY_SKI"
			+ "='" + keyWithSki.getSha1PubKeySKI() + "'"
			+ " and " + "KMT_KEY" + "." + "UUID" + "=" 
			+ "KMT_KEYSTR_RN" + "." + "UUID";
		} else if (keyWithSki.getX509ExtSKI() != null) {
			sql = "select " + "ALIAS" 
			+ " from " + "KMT_KEY" + ", " + "KMT_KEYSTR_RN"
			+ " where " + "KMT_KEY" + "." + "X509EXT_SKI"
			+ "='" + keyWithSki.getX509ExtSKI() + "'"
			+ " and " + "KMT_KEY" + "." + "UUID" + "=" 
			+ "KMT_KEYSTR_RN" + "." + "UUID";
		}
		debug.trace("klmstoreapi", className, methodName, "selectCmd=" + sql);

		Statement st = null;
		ResultSet rs = null;
		try {
			st = Utils.createStatement();
			debug.trace("klmstoreapi", className, methodName,
					"selectCmd=" + sql);
			rs = st.executeQuery(sql);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName,
					sqlException);
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(className, methodName,
							sql1Exception);
				}
			}
		}
		if (rs == null) {
			debug.exit("klmstoreapi", className, methodName,
					new Object[] { 0 });
			return null;
		}

		String alias = null;
		try {
			// Each row overwrites alias, so only the last returned row counts.
			while (rs.next()) {
				alias = rs.getString("ALIAS");
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(className, methodName,
						sqlException);
			}
		}
		debug.exit("klmstoreapi", className, methodName, "alias ="
				+ alias);
		return alias;
	}

	/**
	 * Same SKI choice as searchAliasBySKI, but it decrypts and rebuilds the key material of the
	 * matching row. Rows with NULL KEY_DATA are skipped, and the last row with data wins. It
	 * returns null when none has data. The two SELECTs list the columns in different orders, which
	 * does not matter because they are read by name.
	 */
	public KLMKey searchKeyMaterialBySKI(KLMKey keyWithSki) throws TklmDataStoreException {
		final String methodName = "searchKeyMaterialBySKI";
		debug.entry("klmstoreapi", className, methodName);
		String sql = "";
		if (keyWithSki.getSha1PubKeySKI() != null) {
			sql = "select " + "KEY_DATA" + "," + "FORMAT" + ","
			+ "TYPE" + "," + "ALGORITHM" 
			+ " from " + "KMT_KEY" + ", " + "KMT_KEYSTR_RN"
			+ " where " + "KMT_KEY" + "." + "SHA1PUBKEY_SKI"
			+ "='" + keyWithSki.getSha1PubKeySKI() + "'" 
			+ " and " + "KMT_KEY" + "." + "UUID" + "=" 
			+ "KMT_KEYSTR_RN" + "." + "UUID";
		} else if (keyWithSki.getX509ExtSKI() != null) {
			sql = "select " + "KEY_DATA" + "," + "TYPE"
			+ "," + "FORMAT" + "," + "ALGORITHM" 
			+ " from " + "KMT_KEY" + ", " + "KMT_KEYSTR_RN"
			+ " where " + "KMT_KEY" + "." + "X509EXT_SKI"
			+ "='" + keyWithSki.getX509ExtSKI() + "'" 
			+ " and " + "KMT_KEY" + "." + "UUID" + "=" 
			+ "KMT_KEYSTR_RN" + "." + "UUID";
		}
		debug.trace("klmstoreapi", className, methodName, "selectCmd=" + sql);

		Statement st = null;
		ResultSet rs = null;
		try {
			st = Utils.createStatement();
			debug.trace("klmstoreapi", className, methodName,
					"selectCmd=" + sql);
			rs = st.executeQuery(sql);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName,
					sqlException);
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(className, methodName,
							sql1Exception);
				}
			}
		}
		if (rs == null) {
			debug.exit("klmstoreapi", className, methodName,
					new Object[] { 0 });
			return null;
		}

		KLMKey klmKey = null;
		try {
			while (rs.next()) {
				byte[] arrKeyEnc = rs.getBytes("KEY_DATA");
				if (arrKeyEnc != null) {
					byte[] decrypted = null;
					try {
						decrypted = EncryptionManager.getInstance().decrypt(arrKeyEnc);
					} catch (EncryptionException e) {
						debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
						throw new TklmDataStoreException(e);
					}
					String strKeyAlg = rs
					.getString("ALGORITHM");
					String keyType = rs.getString("TYPE");
					debug.trace("klmstoreapi", className, methodName, "strKeyAlg=" + strKeyAlg + " , keyType=" + keyType);
					// The 3DES aliases are mapped here whatever the key type, and
					// getKeyFromEncodedBytes repeats the mapping for symmetric keys.
					if (strKeyAlg.equalsIgnoreCase("TRIPLE_DES") ||
							strKeyAlg.equalsIgnoreCase("3DES")) {
						// map the 3DES identifiers to the DESede algorithm name
						debug.trace("klmstoreapi", className, methodName, "Changing algorithm identifier to " +
								"'DESede'.");
						strKeyAlg = "DESede";
					}
					Key key = getKeyFromEncodedBytes(keyType, strKeyAlg, decrypted);
					klmKey = new KLMKey();
					klmKey.setKeyMaterial(key);
					// FORMAT is read as an ordinal of KeyFormat, as in the other row readers.
					KeyFormat kf = KeyFormat.values()[(rs.getInt("FORMAT"))];
					klmKey.setKeyFormat(kf);
				}
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(className, methodName,
						sqlException);
			}
		}
		if (klmKey != null) {
			debug.exit("klmstoreapi", className, methodName, "Key: " + klmKey.getKeyMaterial().toString());
		} else {
			debug.exit("klmstoreapi", className, methodName, "Key: null");
		}
		return klmKey;
	}

	/**
	 * Rebuilds a Key from decoded bytes. TYPE text containing SYMMETRIC wraps the raw bytes in
	 * SecretKeySpec. Algorithm "RSA" goes through deduceKey. Other algorithms use KeyFactory with
	 * X.509 encoding for PUBLIC types and PKCS#8 for PRIVATE types, and ECDSA is renamed to EC
	 * first. A type matching none of these returns null.
	 */
	private Key getKeyFromEncodedBytes(String keyType, String algorithm,
			byte[] encodedBytes) throws TklmDataStoreException {
	final String methodName = "getKeyFromEncodedBytes";
	debug.entry("klmstoreapi", className, methodName);
	Key key = null;
		try {
			// The symmetric test runs first, so a TYPE containing both SYMMETRIC and PUBLIC is
			// treated as symmetric.
			if (keyType.toUpperCase().contains("SYMMETRIC")) {
				debug.trace("klmstoreapi", className, methodName, "Loading symmetric Key.");
				if (algorithm.equalsIgnoreCase("TRIPLE_DES") ||
						algorithm.equalsIgnoreCase("3DES")) {
					// map the 3DES identifiers to the DESede algorithm name
					debug.trace("klmstoreapi", className, methodName, 
							"Changing algorithm identifier to 'DESede'.");
					algorithm = "DESede";
				}
				key = new SecretKeySpec(encodedBytes, algorithm);
			} else {
			    // The case-sensitive "RSA" check sends RSA keys to deduceKey whatever their TYPE,
			    // because deduceKey decides public or private from the DER structure itself.
			    if ("RSA".equals( algorithm )) {
                    key = deduceKey( encodedBytes );
                } else {
                    String algStr = new String( algorithm );
                    // KeyFactory knows elliptic-curve keys by the name EC, so the stored ECDSA
                    // name is translated while other names are passed on unchanged.
                    if ("ECDSA".equals( algorithm )) {
                        algStr = "EC";
                    }
				// PUBLIC is tested before PRIVATE; a type containing neither leaves key null.
				if (keyType.toUpperCase().contains("PUBLIC")) {
						key = KeyFactory.getInstance(algStr).generatePublic(
												new X509EncodedKeySpec(encodedBytes));
					} else if (keyType.toUpperCase().contains("PRIVATE")) {
						key = KeyFactory.getInstance(algStr).generatePrivate(
												new PKCS8EncodedKeySpec(encodedBytes));
                        }
                }
            }
		} catch (InvalidKeySpecException e) {
			debug.trace("klmstoreapi", className, methodName, e);
			// Each security exception is rewrapped as TklmDataStoreException built from the
			// exception's cause.
			throw new TklmDataStoreException(e.getCause());
		} catch (NoSuchAlgorithmException e) {
			debug.trace("klmstoreapi", className, methodName, e);
			throw new TklmDataStoreException(e.getCause());
		} catch (NoSuchProviderException e) {
			debug.trace("klmstoreapi", className, methodName, e);
			throw new TklmDataStoreException(e.getCause());
		}
		debug.exit("klmstoreapi", className, methodName);
		return key;
	}
	
    /**
     * Deduce the key spec for the RSA algorithm.
     * 
     * @param derStuff
     * @return decided key
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private Key deduceKey( byte[] derStuff ) throws InvalidKeySpecException, NoSuchAlgorithmException,
            NoSuchProviderException {
        KeySpec ks = null;
        try {
            // The whole encoding must be one DER SEQUENCE; the first element inside it then tells
            // which RSA layout this is.
            DerInputStream dis = new DerInputStream( derStuff );
            int tag = dis.peekByte();
            if (tag != DerValue.tag_Sequence) {
                throw new InvalidKeySpecException( "input is not a DER sequence" );
            }
            DerValue val = dis.getDerValue();
            tag = val.getData().peekByte();
            switch (tag) {
                // A SubjectPublicKeyInfo begins with an AlgorithmIdentifier SEQUENCE, so the full
                // bytes are handed to X509EncodedKeySpec.
                case DerValue.tag_Sequence: // public key
                    ks = new X509EncodedKeySpec( derStuff );
                    break;
                case DerValue.tag_Integer: // public key or private key
                    // A leading INTEGER is a PKCS#1 public key {modulus, exponent}, a PKCS#1
                    // private key starting with version 0 or 1, or a PKCS#8 PrivateKeyInfo
                    // starting with version 0. Any value other than 0 or 1 is taken as a modulus.
                    BigInteger first = val.getData().getBigInteger();
                    if (!BigInteger.ZERO.equals( first ) && !BigInteger.ONE.equals( first )) {
                        // modulus followed by the public exponent
                        BigInteger second = val.getData().getBigInteger();
                        ks = new RSAPublicKeySpec( first, second );
                        break;
                    }
                    if (BigInteger.ZERO.equals( first )) {
                        // maybe it is PKCS#8
                        tag = val.getData().peekByte();
                        // In PKCS#8 the version is followed by an AlgorithmIdentifier SEQUENCE
                        // whose first element is an OBJECT IDENTIFIER, so finding that OID
                        // confirms the format and the full bytes are used.
                        if (tag == DerValue.tag_Sequence) {
                            val = val.getData().getDerValue();
                            tag = val.getData().peekByte();
                            if (tag == DerValue.tag_ObjectId) {
                                ks = new PKCS8EncodedKeySpec( derStuff );
                                break;
                            }
                        }
                    }
                    // The remaining path reads a PKCS#1 RSAPrivateKey: after the version come
                    // modulus, public exponent and private exponent, then the CRT fields.
                    boolean canDoMultiPrime = false; 
                    boolean canDoCrtPrivate = false;
                    BigInteger coefficient = null;
                    BigInteger primeExponentQ = null;
                    BigInteger primeExponentP = null;
                    BigInteger primeQ = null;
                    BigInteger primeP = null;
                    // Reused buffer for one other-prime triple, read as prime, exponent and
                    // coefficient in the order RSAOtherPrimeInfo takes them.
                    BigInteger otherPrimeInfo[] = new BigInteger[3];
                    BigInteger modulus = val.getData().getBigInteger();
                    BigInteger publicExponent = val.getData().getBigInteger();
                    BigInteger privateExponent = val.getData().getBigInteger();
                    ArrayList<RSAOtherPrimeInfo> aropi = new ArrayList<RSAOtherPrimeInfo>();
                    // If any of the five CRT fields cannot be read, canDoCrtPrivate stays false
                    // and the exception is swallowed, so the key falls back to a non-CRT spec.
                    try {
                        primeP = val.getData().getBigInteger();
                        primeQ = val.getData().getBigInteger();
                        primeExponentP = val.getData().getBigInteger();
                        primeExponentQ = val.getData().getBigInteger();
                        coefficient = val.getData().getBigInteger(); // possibly IOException here.
                        canDoCrtPrivate = true;
                        try {
                            // There are other primes: 
                            // indicate we should do MultiPrime by default.
                            DerValue val2 = val.getData().getDerValue();
                            // Reads triples from the value after the coefficient until a read
                            // throws IOException, which ends the loop. Every complete triple
                            // becomes one RSAOtherPrimeInfo and sets canDoMultiPrime.
                            while (true) {
                                for (int i = 0; i < otherPrimeInfo.length; i++) {
                                    otherPrimeInfo[i] = val2.getData().getBigInteger();
                                }
                                aropi.add( new RSAOtherPrimeInfo( otherPrimeInfo[0], otherPrimeInfo[1],
                                        otherPrimeInfo[2] ) );
                                canDoMultiPrime = true;
                            }
                        } catch (IOException ioe) {
                            // later steps will decide what to do with the data extracted so far.
                        }
                    } catch (IOException ioe) {
                        // later steps will decide what to do with the data that was extracted so far.
                    }
                    // The richest spec that could be filled is used: multi-prime when at least one
                    // other-prime triple was read, CRT when all five CRT fields were read,
                    // otherwise a plain private-key spec.
                    if (canDoMultiPrime) {
                        ks = new RSAMultiPrimePrivateCrtKeySpec( modulus, publicExponent, privateExponent, primeP, primeQ,
                                primeExponentP, primeExponentQ, coefficient, aropi.toArray( new RSAOtherPrimeInfo[0] ) );
                    } else if (canDoCrtPrivate) {
                        ks = new RSAPrivateCrtKeySpec( modulus, publicExponent, privateExponent, primeP, primeQ,
                                primeExponentP, primeExponentQ, coefficient );
                    } else {
                        // final resort: it was a private key that was only modulus and privateExponent.
                        ks = new RSAPrivateKeySpec( first, privateExponent );
                    }
                    break;
            }
        } catch (IOException ioe) {
            throw new InvalidKeySpecException( ioe.getMessage(), ioe );
        }
        // The factory comes from the provider that Crypto names, so an absent provider raises
        // NoSuchProviderException to the caller.
        KeyFactory kf = KeyFactory.getInstance( "RSA", Crypto.getStaticProviderName() );
        Key wrapKey = null;
        // Public spec classes go to generatePublic and all others, including PKCS8EncodedKeySpec
        // and the RSA private specs, go to generatePrivate.
        if (ks instanceof X509EncodedKeySpec || ks instanceof RSAPublicKeySpec || ks instanceof ECPublicKeySpec
                || ks instanceof DHPublicKeySpec || ks instanceof DSAPublicKeySpec) {
            wrapKey = kf.generatePublic( ks );
        } else {
            wrapKey = kf.generatePrivate( ks );
        }
        return wrapKey;
    }

    
    /**
     * Maps the UUID of every key with no destroy date and non-null KEY_DATA to its KEY_DATA bytes,
     * exactly as stored, with no decryption. It returns null when the query could not run, and an
     * empty map when no key qualifies.
     */
    public Map<String, byte[]> getAllWithKeyMaterial() throws TklmDataStoreException {
    	
    	final String methodName = "getAllWithKeyMaterial";
    	debug.entry("klmstoreapi", className, methodName);
    	    	
    	 // The WHERE clause leaves out destroyed keys and rows without material, so every map
    	 // value is a non-null byte array.
    	 String sql = "SELECT UUID,KEY_DATA FROM KMT_KEY WHERE DESTROYDATE IS NULL AND KEY_DATA IS NOT NULL";

    	Statement st = null;
		ResultSet rs = null;
		try {
			st = Utils.createStatement();
			debug.trace("klmstoreapi", className, methodName,
					"selectCmd=" + sql);
			rs = st.executeQuery(sql);
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName,
					sqlException);
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(className, methodName,
							sql1Exception);
				}
			}
		}
		if (rs == null) {
			debug.exit("klmstoreapi", className, methodName,
					new Object[] { 0 });
			return null;
		}

		// new HashMap for key material byte array for each key
		Map<String, byte[]> keyDataMap = new HashMap<String, byte[]>();

		try {
			while (rs.next()) {
				String uuid = rs.getString("UUID");
				// getBytes hands back the column bytes, so the map holds the stored encrypted
				// form.
				byte[] keyData = rs.getBytes("KEY_DATA");
				//add the byte array to the map for this key
				keyDataMap.put(uuid, keyData);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName,
					sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(className, methodName,
						sqlException);
			}
		}
		// The trace records the number of keys put in the map.
		debug.exit("klmstoreapi", className, methodName,
				"Key Count: " + keyDataMap.size());
		return keyDataMap;
    }

}
