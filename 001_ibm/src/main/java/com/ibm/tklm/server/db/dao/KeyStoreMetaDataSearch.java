/*
 * Reads KMT_KEYSTR rows into KLMKeyStore objects through a lazily created shared instance.
 * searchByName, lookup and searchAll run a Search query and pass the ResultSet to
 * processResultSet. That method maps up to 200 rows into a fixed-size array and closes the
 * statement and result set; callers then take slot 0 or trim the array. lookupForUpdate instead
 * uses Search.lookupForUpdate and maps only the UUID and version of the first row.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class KeyStoreMetaDataSearch {


	/**
	 * Upper bound on rows mapped per query; processResultSet stops reading after this many, so any
	 * later rows are not returned.
	 */
	private static final int MAX_KEYSTORE_COUNT=200;

	private final static String CLASS_NAME = KeyStoreMetaDataSearch.class.getName();

	private final KMSDebug debug=KMSDebug.getDebug();

	private static KeyStoreMetaDataSearch theInstance = null;

	private KeyStoreMetaDataSearch() {
	}

	public static KeyStoreMetaDataSearch getInstance() {
		if (null == theInstance)
			theInstance = new KeyStoreMetaDataSearch();
		return theInstance;
	}

	/**
	 * Returns slot 0 of the mapped array: the first matching row, or null when nothing matched,
	 * because unfilled slots are null. A null name returns null before any query.
	 */
	public KLMKeyStore searchByName (String keyStoreName)throws TklmDataStoreException {

		String methodName="searchByName (keyStoreName)";
		debug.entry("klmstoreapi",CLASS_NAME, methodName, keyStoreName);
		if(null==keyStoreName)
			return null;
		Search search = new Search();
		ResultSet rs=search.searchByName(KeyStoreMetaDataEntity.TABLE_NAME,"",KeyStoreMetaDataEntity.NAME_COLUMN,keyStoreName);
		KLMKeyStore[] klmKeyStores = processResultSet(rs);
		debug.exit("klmstoreapi",CLASS_NAME, methodName, klmKeyStores[0]);
		return klmKeyStores[0];
	}

	/**
	 * Matches on the UUID column through the same name-based search. When slot 0 is empty, the id
	 * is reported through ObjectDoesNotExistException instead of returning null.
	 */
	public KLMKeyStore lookup(String keyStoreId) throws TklmDataStoreException{
		String methodName="searchById (keyStoreId)";
		debug.entry("klmstoreapi",CLASS_NAME, methodName, keyStoreId);
		if(null==keyStoreId)
			return null;
		Search search = new Search();
		ResultSet rs=search.searchByName(KeyStoreMetaDataEntity.TABLE_NAME,"","UUID",keyStoreId);
		KLMKeyStore[] klmKeyStores = processResultSet(rs);
		if(null==klmKeyStores || null ==klmKeyStores[0])
		{

			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(keyStoreId);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
			throw odnee;
		}
		debug.exit("klmstoreapi",CLASS_NAME, methodName, klmKeyStores[0]);
		return klmKeyStores[0];
	}

	public KLMKeyStore[] searchByType( String templateType)
	{
		throw new UnsupportedOperationException();
	}

	public KLMKeyStore[] searchAll()throws TklmDataStoreException{
		String methodName="searchAll()";
		debug.entry("klmstoreapi",CLASS_NAME, methodName);
		Search search = new Search();
		ResultSet rs=search.searchAll(KeyStoreMetaDataEntity.TABLE_NAME,"");
		int count=0;
		KLMKeyStore[] retKeyStores = null;
		KLMKeyStore[] klmKeyStores = processResultSet(rs);
		// Counts the leading non-null slots and copies them into an array of exactly that length.
		// For example, 3 rows fill slots 0 to 2 and slot 3 is null, so count is 3 and a 3-element
		// array is returned. With no rows, count stays 0 and null is returned.
		for(int i=0;i<klmKeyStores.length && klmKeyStores[i] != null ;i++){
			count++;
		}
		if(count>0){
			retKeyStores = new KLMKeyStore[count];
			for(int j= 0; j<count;j++)
				retKeyStores[j]=klmKeyStores[j];
		}
		debug.exit("klmstoreapi",CLASS_NAME, methodName, retKeyStores);
		return retKeyStores;
	}

	/**
	 * Fills the array from index 0 in row order, so filled entries are always contiguous and the
	 * first null marks the end. The statement and result set are closed in finally whether or not
	 * mapping succeeds.
	 */
	private KLMKeyStore[] processResultSet(ResultSet rs) throws TklmDataStoreException {
		String methodName = "processResultSet(rs)";
		debug.entry("klmstoreapi",CLASS_NAME, methodName);
		KLMKeyStore[] klmKeyStore = new KLMKeyStore[MAX_KEYSTORE_COUNT];
		for(int m=0;m<klmKeyStore.length;m++){
			klmKeyStore[m]=null;
		}
		int i = 0;
		try {
			while (rs.next()) {
				klmKeyStore[i]=new KLMKeyStore();
				klmKeyStore[i].setKeyStoreUuid(rs.getString("UUID"));
				klmKeyStore[i].setKeyStoreName(rs.getString(KeyStoreMetaDataEntity.COLUMN_KEYSTORENAME));
				klmKeyStore[i].setKeyStoreLocation(rs.getString(KeyStoreMetaDataEntity.COLUMN_KEYSTORELOCATION));
				// The stored String password is turned back into the char[] form KLMKeyStore
				// holds, and a null column stays null.
				String pwd =  rs.getString(KeyStoreMetaDataEntity.COLUMN_KEYSTOREPWD);
				if(null!=pwd){
					klmKeyStore[i].setKeyStorePwd(pwd.toCharArray());
				}
				else{
					klmKeyStore[i].setKeyStorePwd(null);
				}
				String ksType = rs.getString(KeyStoreMetaDataEntity.COLUMN_KEYSTORETYPE);
				klmKeyStore[i].setKeyStoreType(ksType);
				// USERID is read only for the types in RACFKEYSTORES, matching how the factory
				// writes it; for any other type setUserId is not called.
				if(KeyStoreMetaDataEntity.RACFKEYSTORES.contains(ksType.toLowerCase())){
					klmKeyStore[i].setUserId(rs.getString(KeyStoreMetaDataEntity.COLUMN_USERID));
				}
				klmKeyStore[i].setVersion(rs.getInt("VERSION"));
				// Stops after MAX_KEYSTORE_COUNT rows, so the index never goes past the end of the
				// array.
				if(++i == MAX_KEYSTORE_COUNT)
					break;
			}
		} catch (SQLException sqlException) {
			Utils
			.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		}
		finally {
			try{
				if(rs!=null)
				{
					// The statement is reached through rs itself and closed before the result set;
					// a failure while closing goes to the same SQL exception handler.
					rs.getStatement().close();
					rs.close();
					rs=null;
				}
			}
			catch(SQLException sqlException){
				Utils
				.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);

			}
		}
		debug.exit("klmstoreapi",CLASS_NAME, methodName, klmKeyStore);
		return klmKeyStore;
	}

	/**
	 * Reads the row for the given UUID through Search.lookupForUpdate and throws
	 * ObjectDoesNotExistException when there is no row. Only the UUID and version are mapped,
	 * through processForUpdateRow.
	 */
	public KLMKeyStore lookupForUpdate(String uuid)throws TklmDataStoreException{
		String methodName = "lookupForUpdate (String)";

		debug.entry("klmstoreapi",CLASS_NAME, methodName, uuid);
		Search search = new Search();
		ResultSet rs = search.lookupForUpdate(KeyStoreMetaDataEntity.TABLE_NAME,"",uuid);
		KLMKeyStore klmKeyStore = null;
		try
		{
			if (!rs.next()){
				debug.exit("klmstoreapi",CLASS_NAME, methodName, "KeyStore with uuid " +uuid + "does not exist.");
				ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
				odnee.setObjectUUID(uuid);
				odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
				throw odnee;
			}
			klmKeyStore = processForUpdateRow(rs);
		}
		catch (SQLException sqlException) {
			Utils
			.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		} finally {
			try{
				if(rs!=null)
				{
					rs.getStatement().close();
					rs.close();
					rs=null;
				}
			}

			catch(SQLException sqlException){
				Utils
				.defaultSqlExceptionHandler(CLASS_NAME, methodName,
						sqlException);

			}
		}
		debug.exit("klmstoreapi",CLASS_NAME, methodName, klmKeyStore.toString());

		return klmKeyStore;
	}
	/**
	 * Maps only UUID and VERSION from the current row; the caller must already have moved rs onto
	 * a row with next().
	 */
	private KLMKeyStore processForUpdateRow(ResultSet rs) throws SQLException{
		String methodName = "processForUpdateRow(ResultSet)";
		KLMKeyStore klmKeyStore = new KLMKeyStore();
		klmKeyStore.setKeyStoreUuid(rs.getString("UUID"));
		klmKeyStore.setVersion(rs.getInt("VERSION"));
		debug.exit("klmstoreapi",CLASS_NAME, methodName, "UUID="+klmKeyStore.getKeyStoreUuid()+",Version="+klmKeyStore.getVersion());
		return klmKeyStore;


	}

}
