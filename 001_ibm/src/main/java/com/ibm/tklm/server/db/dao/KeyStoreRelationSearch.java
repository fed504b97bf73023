/*
 * Reads rows of the KMT_KEYSTR_RN table, which tie a key alias and uuid to a keystore and device
 * type, and turns them into TklmKeyStoreRelation objects. The lookup methods pass named column
 * filters to Search.searchByANDFilter, and each row goes through processRow, which decrypts the
 * stored key password. The count and last-alias methods instead build SQL text from
 * KeyStoreRelationSQLFactory patterns and run it themselves. Every query method closes the result
 * set's statement and then the result set in a finally block, and hands SQLExceptions to
 * Utils.defaultSqlExceptionHandler. Callers reach the class through the single instance from
 * getInstance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The purpose of this class is to contain methods that search entries in the KMT_KEYSTR_RN table. 
 */

class KeyStoreRelationSearch {

	private static final String CLASS_NAME = KeyStoreRelationSearch.class.getName();
	private static final String className = KeyStoreRelationSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Created on the first getInstance call and then returned to every later caller.
	 */
	private static KeyStoreRelationSearch theInstance = null;	

	private KeyStoreRelationSearch() {
	}

	public static KeyStoreRelationSearch getInstance() {
		if (theInstance == null) {
			theInstance = new KeyStoreRelationSearch();
		}
		return theInstance;
	}

	/**
	 * JDK logger used only by searchByAlias, for an exiting trace at FINER level.
	 */
	private static final Logger trcLogger = Logger.getLogger(CLASS_NAME);	

	/**
	 * Matches rows on both ALIAS and KEYSTOREID and always returns a two-slot array, with unused
	 * slots left null. For example, one matching row gives [relation, null], no rows give [null,
	 * null], and three or more rows throw TklmDataStoreException.
	 */
	public TklmKeyStoreRelation[] searchByAlias(String keyAlias, String keyStoreUuid) throws TklmDataStoreException{

		final String  methodName = "searchByAlias(keyAlias)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,new Object[]{keyAlias});

		Search search = new Search();
		NamedParameters params = new NamedParameters();
		params.addParam("ALIAS", keyAlias);	
		params.addParam("KEYSTOREID", keyStoreUuid);
		ResultSet rs = search.searchByANDFilter("KMT_KEYSTR_RN", "", params);

		// Ordinarily there should be 0, 1 or 2 entries found.
		TklmKeyStoreRelation[] relations = new TklmKeyStoreRelation[]{null, null};

		try{
			// Rows are collected first so the total can be checked before anything is copied into
			// the fixed two-slot array.
			Collection<TklmKeyStoreRelation> col = new ArrayList<TklmKeyStoreRelation>(2);

			while(rs.next()){

				TklmKeyStoreRelation relation = processRow(rs);
				col.add(relation);
			}

			// This check has to come before the copy loop, because a third row would be written to
			// index 2 of a two-element array.
			if (col.size() > 2) {
				throw new TklmDataStoreException("Unexpected number of keys found");
			}
			if (col.size() > 0) {
				Iterator<TklmKeyStoreRelation> iter = col.iterator();
				int i = 0;
				while (iter.hasNext()) {
					relations[i] = iter.next();
					i++;
				}
			}
		} catch(SQLException sqlException){
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null){
					// Search returns only the result set, so its statement can only be reached and
					// closed through it; closing the statement before the result set releases
					// both.
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch(SQLException sqlException){
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASS_NAME, methodName);
		}		
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, relations);
		
		return relations;

	}
	
	/**
	 * Matches rows on UUID alone and returns an array sized to the number of rows, for example
	 * length 3 for three rows, or null rather than an empty array when nothing matches.
	 */
	public TklmKeyStoreRelation[] searchByKeyId(String keyId) throws TklmDataStoreException{
		final String  methodName = "searchByKeyId (String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,new Object[]{keyId});
		
		Search search = new Search();
		NamedParameters params = new NamedParameters();
		params.addParam("UUID", keyId);
		ResultSet rs = search.searchByANDFilter("KMT_KEYSTR_RN", "", params);

		TklmKeyStoreRelation[] relations = null;

		try{
			Collection<TklmKeyStoreRelation> col = new ArrayList<TklmKeyStoreRelation>();

			while(rs.next()){
				TklmKeyStoreRelation relation = processRow(rs);
				col.add(relation);
			}

			if (col.size() > 0) {
				relations = new TklmKeyStoreRelation[col.size()];
				Iterator<TklmKeyStoreRelation> it = col.iterator();
				int ix = 0;
				while(it.hasNext()) {
					relations[ix] = it.next();
					ix++;
				}
			}
		} catch(SQLException sqlException){
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null){
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch(SQLException sqlException){
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, new Object[]{relations});
		
		return relations;
	}
	

	/**
	 * Counts the keys of a named keystore, optionally narrowed by alias substring, states and
	 * types. The name is first resolved to a keystore so its uuid can be bound. Which of the three
	 * filters are non-null picks one of eight factory patterns, MessageFormat fills in its
	 * placeholders, and the device-type filter on alias T4 is appended in every branch.
	 */
	public int getKeyCountInKeyStore(String keyStoreName, String keyAliasPattern, int[] keyState, String[] keyType, String[] deviceTypeNames) throws TklmDataStoreException{

		final String methodName = "getKeyCountInKeyStore(String keystoreName, String keyAliasPattern, int keyState[], String keyType[])";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,new Object[]{keyAliasPattern});
		
		// Keys passed to KeyStoreRelationSQLFactory to select the SQL pattern for each filter
		// combination.
		String COUNT_ALL   = "keystorern.count.all";
		String COUNT_ALIAS = "keystorern.count.Alias";
		String COUNT_STATE = "keystorern.count.State";
		String COUNT_TYPE  = "keystorern.count.Type";
		String COUNT_ALIAS_STATE = "keystorern.count.AliasState";
		String COUNT_ALIAS_TYPE  = "keystorern.count.AliasType";
		String COUNT_TYPE_STATE  = "keystorern.count.TypeState";
		String COUNT_ALIAS_TYPE_STATE  = "keystorern.count.AliasTypeState";
			
		String selectSqlPattern = null;
		String selectCmd		= null;
		int    count			= 0;
		
		KeyStoreMetaDataSearch ksmds = KeyStoreMetaDataSearch.getInstance();
		KLMKeyStore klmKeyStore = ksmds.searchByName(keyStoreName);
		// An unknown keystore name gives a count of 0 without running any query.
		if (klmKeyStore == null) {
			debug.exit("klmstoreapi", className, methodName, "count=" + count);
			return count;			
		}
		
		// match aliases containing "keyAliasPattern" anywhere
		if (keyAliasPattern != null) {
			keyAliasPattern = keyAliasPattern.toLowerCase();
		
			// The pattern is inserted into the SQL text rather than bound, so single quotes are
			// doubled and the value is wrapped as a quoted literal with % on each side. For
			// example "Ab'C" becomes '%ab''c%'.
			keyAliasPattern = "'%" + keyAliasPattern.replace("'", "''") + "%'";
		}
		
		String sqlKeyState = SQLFactoryUtil.SqlOr(keyState);
		String sqlKeyType  = SQLFactoryUtil.SqlOr(keyType);
		
		// The first four branches require the other filters to be null, so the later two-filter
		// branches are reached only when exactly two are set. For example, state and type with no
		// alias fail the first six tests and select COUNT_TYPE_STATE.
		if ((keyState != null) && (keyAliasPattern  != null) && (keyType != null)) {
			// Generate the SQL string for querying all 3 parameters
			selectSqlPattern = KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(COUNT_ALIAS_TYPE_STATE);		
			// Argument order must follow the placeholder numbering of the chosen pattern; here it
			// is state, type, alias.
			selectCmd = MessageFormat.format(selectSqlPattern, sqlKeyState, sqlKeyType, keyAliasPattern);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
		} else if ((keyState != null) && (keyAliasPattern  == null) && (keyType == null)) {
			// Generate the SQL string for querying when 'keyState' is not null
			selectSqlPattern = KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(COUNT_STATE);		
			selectCmd = MessageFormat.format(selectSqlPattern, sqlKeyState);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
		} else if ((keyAliasPattern  != null) && (keyState == null) && (keyType == null)) {
			// Generate the SQL string for querying when 'keyAliasPattern' is not null
			selectSqlPattern = KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(COUNT_ALIAS);		
			selectCmd = MessageFormat.format(selectSqlPattern, keyAliasPattern);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
		} else if ((keyState == null) && (keyAliasPattern  == null) && (keyType != null)) {
			// Generate the SQL string for querying when 'keyType' is not null
			selectSqlPattern = KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(COUNT_TYPE);		
			selectCmd = MessageFormat.format(selectSqlPattern, sqlKeyType);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
		} else  if ((keyState != null) && (keyAliasPattern  != null)) {
			// Generate the SQL string for querying when 'keyState' and 'keyAliasPattern' are not null
			selectSqlPattern = KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(COUNT_ALIAS_STATE);		
			selectCmd = MessageFormat.format(selectSqlPattern, sqlKeyState, keyAliasPattern);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
		} else  if ((keyType != null) && (keyAliasPattern  != null)) {
			// Generate the SQL string for querying when 'keyAliasPattern' and 'keyType' are not null
			selectSqlPattern = KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(COUNT_ALIAS_TYPE);		
			selectCmd = MessageFormat.format(selectSqlPattern, sqlKeyType, keyAliasPattern);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
		} else  if ((keyType != null) && (keyState != null)) {
			// Generate the SQL string for querying when 'keyState' and 'keyType' are not null
			 selectSqlPattern = KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(COUNT_TYPE_STATE);		
			 // Unlike the three-filter case, this pattern takes the type fragment before the state
			 // fragment.
			 selectCmd = MessageFormat.format(selectSqlPattern, sqlKeyType, sqlKeyState);
			 selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
		} else {
			// Generate the SQL string for querying all
			selectCmd = KeyStoreRelationSQLFactory.getInstance().generateKeyCountSQL(COUNT_ALL);
			selectCmd = selectCmd + DeviceTypeSQLFactory.getInstance().getDeviceTypeFilter(deviceTypeNames, "T4");
		}
		// Appended after the device-type filter and bound as parameter 1 below to the keystore's
		// uuid, not to its name.
		selectCmd = selectCmd + " AND T3.KEYSTOREID = ?";
			
		debug.trace("klmstoreapi", className, methodName, "selectCmd="+selectCmd);		
		PreparedStatement st = null;
		
		ResultSet rs = null;
		try{
			st = Utils.createPreparedStatement(selectCmd);
			st.setString(1, klmKeyStore.getKeyStoreUuid());
			rs = st.executeQuery();
		} catch(SQLException sqlException) {
			// If the handler returns, rs stays null and the statement is closed here, so the next
			// block returns 0.
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
			if (st != null) {
				try {
					st.close();
				}catch(SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(className, methodName, sql1Exception);
				}
			}
		}	    

		try{
			if (rs != null) {								
				// Only the first column of the first row is read; a result with no rows leaves the
				// count at 0.
				if (rs.next()){											
					count = rs.getInt(1);			
				}														
			} else {
				debug.exit("klmstoreapi", className, methodName, new Object[]{Integer.valueOf(0)});
				return 0;
			}
		} catch(SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
		} finally {
			try {
				if (rs != null){
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch(SQLException sqlException){
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		
		debug.exit("klmstoreapi", className, methodName, "count=" + count);
		return count;
	}
	
	/**
	 * Lowercases the pattern, doubles its single quotes, and asks the factory for a query
	 * embedding it. The ALIAS column of the first row returned is the result, or null when there
	 * are no rows or the query could not run.
	 */
	public String getLastKeyAlias(String keyAliasPattern) throws TklmDataStoreException{
		
		final String methodName = "getLastKeyAlias(keyAlias)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{keyAliasPattern});
		
		keyAliasPattern = keyAliasPattern.toLowerCase();
		
		String sql = null;
		String lastKeyAlias = null;
		if (keyAliasPattern != null) {
			sql = KeyStoreRelationSQLFactory.getInstance().generateLastKeyAliasSQL(keyAliasPattern.replace("'", "''"));		
		}
		Statement st = null;
		
		ResultSet rs = null;
		try{
			// A plain Statement is used because the pattern is already part of the SQL text and
			// nothing is bound.
			st = Utils.createStatement();
			rs = st.executeQuery(sql);
		} catch(SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
			if (st != null) {
				try {
					st.close();
				}catch(SQLException sql1Exception) {
					Utils.defaultSqlExceptionHandler(className, methodName, sql1Exception);
				}
			}
		}	    

		try{
			if (rs != null) {			
				
				if (rs.next()){
					
					// Only the first row is read, so which alias counts as the last one depends on
					// the ordering in the factory's SQL.
					lastKeyAlias = rs.getString("ALIAS");
				}
			
			} else {
				debug.exit("klmstoreapi", className, methodName, new Object[]{null});
				return null;
			}
		} catch(SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
		} finally {
			try {
				if (rs != null){
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch(SQLException sqlException){
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		
		debug.exit("klmstoreapi", className, methodName, "lastKeyAlias=" + lastKeyAlias);
		return lastKeyAlias;
	}
	
	
	/**
	 * Matches rows on DEVICE_TYPE_ID and KEYSTOREID together and returns them as a list, which is
	 * empty rather than null when nothing matches.
	 */
	public Collection<TklmKeyStoreRelation>searchByDeviceType(int deviceType, String keyStoreUuid) throws TklmDataStoreException{

		final String  methodName = "searchByDeviceType (deviceType, keyStoreUuid)";
		debug.entry("klmstoreapi", className, methodName,new Object[]{deviceType, keyStoreUuid});

		Search search = new Search();
		NamedParameters params = new NamedParameters();
		params.addParam("DEVICE_TYPE_ID", deviceType);	
		params.addParam("KEYSTOREID", keyStoreUuid);
		ResultSet rs = search.searchByANDFilter("KMT_KEYSTR_RN", "", params);

		Collection<TklmKeyStoreRelation> relations = new ArrayList<TklmKeyStoreRelation>();

		try{
			while(rs.next()){

				TklmKeyStoreRelation relation = processRow(rs);
				relations.add(relation);
			}
		} catch(SQLException sqlException){
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
		} finally {
			try {
				if (rs != null){
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch(SQLException sqlException){
				Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
			}
		}
		
		debug.exit("klmstoreapi", className, methodName);
		
		return relations;

	}
			
	/**
	 * Maps the current row only and never advances the cursor; the callers' loops do that.
	 */
	private TklmKeyStoreRelation processRow(ResultSet rs) throws SQLException, TklmDataStoreException{
		final String  methodName = "processRow(rs)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		
		TklmKeyStoreRelation relation = new TklmKeyStoreRelation();
		
		relation.setAlias(rs.getString("ALIAS"));
		relation.setKeyStoreId(rs.getString("KEYSTOREID"));
		relation.setDeviceType(rs.getInt("DEVICE_TYPE_ID"));
		String pwd = rs.getString("KEYPASSWORD");
		// A null KEYPASSWORD leaves the relation's password unset instead of being decrypted.
		if (pwd != null) {
			String decrypted = null;
			try {
				decrypted = EncryptionManager.getInstance().decrypt(pwd);
			} catch (EncryptionException e) {
				debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
				// A failed decryption is rethrown as TklmDataStoreException. The callers catch
				// only SQLException, so one bad row ends the whole search, and their finally
				// blocks still close the result set.
				throw new TklmDataStoreException(e);
			}
			relation.setPassword(decrypted);
		}
		relation.setUuid(rs.getString("UUID"));
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, relation);
		
		return relation;
	}
	
}
