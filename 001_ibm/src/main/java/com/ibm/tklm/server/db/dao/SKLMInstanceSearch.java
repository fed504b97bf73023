/*
 * Reads the instance-details record. getSKLMInstance fetches every row of SKLMInstanceEntity's
 * table and maps each one through processRow, keeping the result from the last row. It returns
 * null when the table has no rows. The statement and result set are closed in a finally block
 * whether or not mapping succeeded.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.SKLMInstance;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class SKLMInstanceSearch {

	private static SKLMInstanceSearch searchObj = null;

	private static final String className = SKLMInstanceSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	public static SKLMInstanceSearch getInstance() {
		if (searchObj == null) {
			searchObj = new SKLMInstanceSearch();
		}

		return searchObj;

	}

	SKLMInstance getSKLMInstance() throws TklmDataStoreException {
		String methodName = "getInstanceDetails()";
		debug.entry("klmstoreapi", className, methodName, null);

		Search search = new Search();
		ResultSet rs = search.searchAll(SKLMInstanceEntity.TABLE_NAME, "");
		
		SKLMInstance sklmInstance = null;
		try {
			// the last row read wins
			while (rs.next()) {
				debug.trace("kmipserver", className, "ResultSet found :", "");
				// Each pass replaces the previous result, so with rows A then B only B's values
				// are returned.
				sklmInstance = processRow(rs);
				
			}
			
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
		} finally {
			try{
				if (rs != null) {
					// Under JDBC, closing the Statement also closes its ResultSet, so the explicit
					// close that follows has no further effect.
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch(SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
			}
		}

		debug.exit("klmstoreapi", className, methodName, null);
		return sklmInstance;
	}

	/**
	 * Sets only the fields whose column appears in the row's column set. A column missing from the
	 * result leaves that field as SKLMInstance.getSKLMInstance supplied it.
	 */
	private SKLMInstance processRow(ResultSet rs) throws TklmDataStoreException, SQLException {
		String methodName = "processRow(ResultSet)";
		debug.entry("klmstoreapi", className, methodName);

		SKLMInstance sklmInstance = SKLMInstance.getSKLMInstance();
		Set<String>	colNameSet = Utils.getColumnNameSet(rs);
		
		if (colNameSet.contains(SKLMInstanceEntity.INPUT_SEED)) {
			// The seed is read as a long and the generated time as a Timestamp; the traces read
			// each column a second time.
			sklmInstance.setInputSeed(rs.getLong(SKLMInstanceEntity.INPUT_SEED));
			debug.trace("klmstoreapi", className, "InputSeed : " + rs.getLong(SKLMInstanceEntity.INPUT_SEED), "");
		}
		
		if (colNameSet.contains(SKLMInstanceEntity.INSTANCE_ID)) {
			sklmInstance.setInstanceId(rs.getString(SKLMInstanceEntity.INSTANCE_ID));
			debug.trace("klmstoreapi", className, "INSTANCE_ID : " + rs.getString(SKLMInstanceEntity.INSTANCE_ID),
					"");
		}

		if (colNameSet.contains(SKLMInstanceEntity.GENERATED_TIMESTAMP)) {
			sklmInstance.setGeneratedTime(rs.getTimestamp(SKLMInstanceEntity.GENERATED_TIMESTAMP));
			debug.trace("klmstoreapi", className, "GENERATED_TIMESTAMP : " + rs.getString(SKLMInstanceEntity.GENERATED_TIMESTAMP),
					"");
		}
		
	
		debug.exit("klmstoreapi", className, methodName);
		return sklmInstance;
	}

}
