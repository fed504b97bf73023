/*
 * Asks the database for its service level by running a fixed DB2 query against
 * SYSPROC.ENV_GET_INST_INFO and returning the first column of the first row. It returns null when
 * no row comes back.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SystemInfoSearch {
	
	private static final String DB2_VERSION = "SELECT SERVICE_LEVEL FROM TABLE(SYSPROC.ENV_GET_INST_INFO()) AS INSTANCEINFO";
	
	public static final String CLASS_NAME = SystemInfoSearch.class.getName();
	
	private final KMSDebug debug = KMSDebug.getDebug();
	
	private static SystemInfoSearch theInstance = null;
	
	private SystemInfoSearch(){}
	
	public static SystemInfoSearch getInstance(){
		if(theInstance == null){
			theInstance = new SystemInfoSearch();
		}
		return theInstance;
	}
	
	public String lookupDBVersion() throws TklmDataStoreException{
		final String methodName = "lookupDBVersion";
		debug.entry("admin", CLASS_NAME, methodName);
		
		String sql = DB2_VERSION;
		Search search = new Search();
		NamedParameters filterParams = new NamedParameters();
		
		ResultSet rs = search.executeSQL(sql, filterParams);
		
		try {
			// Only the first row is read, and the finally block still closes the statement and
			// result set after this return.
			if(rs != null && rs.next()){
				String serviceLevel = rs.getString(1);
				return serviceLevel;
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if(rs != null){
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		// Also reached when the SQL exception handler returns instead of throwing.
		return null;
	}
}
