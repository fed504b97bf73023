/*
 * Looks up the alias handle row for a prefix, restricted to the instance id of the running
 * SKLMInstance, and turns it into an AliasHandle. The lookup binds both values through the JDBC
 * Search helper, keeps the last row it reads and closes the statement afterwards. processRow fills
 * only the fields whose columns appear in the result, but it creates the object only from the
 * PREFIX column.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.AliasHandle;
import com.ibm.tklm.common.vobjects.SKLMInstance;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class AliasHandleSearch {
	/**
	 * Lazily created singleton; the null check is not synchronized.
	 */
	private static AliasHandleSearch searchObj = null;
	private static final String className = AliasHandleSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	//search by Prefix
	private String getPrefixANDInstanceIDByPrefix = "Select * from " + AliasHandleEntity.TABLE_NAME
			+ " where " + AliasHandleEntity.PREFIX + " = ?"
			+ " AND " + AliasHandleEntity.INSTANCEID + " = ?";
	
	
	public static AliasHandleSearch getInstance() {
		if (searchObj == null)
			searchObj = new AliasHandleSearch();
		return searchObj;
	}
	
	/**
	 * Returns null when no row matches. If several rows match, each one is parsed and the last one
	 * wins.
	 */
	AliasHandle getAliasHandleByPrefix(String vPrefix) throws TklmDataStoreException {
		final String methodName = "getAliasHandleByPrefix(prefix)";
		debug.entry("klmstoreapi", className, methodName, (Object[])null);
		
		Search search = new Search();
		NamedParameters np = new NamedParameters();
		np.addParam(AliasHandleEntity.PREFIX, vPrefix);
		// The instance id comes from the running instance, so rows stored for other instances are
		// never returned.
		np.addParam(AliasHandleEntity.INSTANCEID, SKLMInstance.getSKLMInstance().getInstanceId());
		AliasHandle aliasHandle = null;
		ResultSet rs = null;
		try {
			
			rs = search.executeSQL(getPrefixANDInstanceIDByPrefix, np);
			
			while(rs.next()) {
				debug.trace("kmipserver", className, "ResultSet found :", "");
				aliasHandle = processRow(rs);
			}
		}catch(SQLException sqlException) {
			// SQL errors go to the shared handler, and aliasHandle keeps whatever value it held
			// when the error occurred.
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
		}finally{
			try {  
				if (rs != null) {
					// Under JDBC, closing the statement also closes its result set, and the
					// following rs.close() on a closed result set does nothing.
					rs.getStatement().close();
					rs.close(); rs = null;
				}
			}catch(SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
			}
		}
		
		
		debug.exit("klmstoreapi", className, methodName, (Object)null);
		return aliasHandle;
	}

	/**
	 * The AliasHandle is constructed only in the PREFIX branch, and the other branches call
	 * setters on it. A result without PREFIX would therefore leave nothing to set.
	 */
	private AliasHandle processRow(ResultSet rs) throws TklmDataStoreException, SQLException {
		final String methodName = "processRow(ResultSet)";
		debug.entry("klmstoreapi", className, methodName);
		AliasHandle aliasHandle = null;
		// The column names present in this result decide which fields are read, so a query
		// returning fewer columns still parses.
		Set<String> colNameSet = Utils.getColumnNameSet(rs);
		
		/* Prefix */
		if (colNameSet.contains(AliasHandleEntity.PREFIX)) {
			String prefix = rs.getString(AliasHandleEntity.PREFIX);
			aliasHandle = new AliasHandle(prefix);
			debug.trace("klmstoreapi", className, "Prefix : "+ prefix, "");
		}
		/* HandleId */
		if (colNameSet.contains(AliasHandleEntity.HANDLE_ID)) {
			String handleId = rs.getString(AliasHandleEntity.HANDLE_ID);
			aliasHandle.setUuid(handleId);
			debug.trace("klmstoreapi", className, "HandleId : "+ handleId, "");
		}
		/* InstanceId */
		if (colNameSet.contains(AliasHandleEntity.INSTANCEID)) {
			String instanceId = rs.getString(AliasHandleEntity.INSTANCEID);
			aliasHandle.setInstanceId(instanceId);
			debug.trace("klmstoreapi", className, "InstanceId : "+ instanceId, "");
		}
		/* counter */
		if (colNameSet.contains(AliasHandleEntity.COUNTER_OFFSET)) {
			// getLong returns 0 for SQL NULL, so a NULL counter reads as 0.
			Long counter = rs.getLong(AliasHandleEntity.COUNTER_OFFSET);
			aliasHandle.setCounterOffset(counter);
			debug.trace("klmstoreapi", className, "counter : "+ counter, "");
		}
		debug.exit("klmstoreapi", className, methodName);
		return aliasHandle;
	}
	
}
