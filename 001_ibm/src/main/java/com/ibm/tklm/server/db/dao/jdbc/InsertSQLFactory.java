package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.impl.Table;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Factory for creating the <code>INSERT</code> SQLs for the
 * specified table
 * 
 * 
 */
class InsertSQLFactory {
	
	/* class instance variables ================================================*/
	private final static String CLASS_NAME = InsertSQLFactory.class.getName();
	
	private final String category = "klmstoreapi";
	
	private final KMSDebug debug = KMSDebug.getDebug();
	
	/* singleton instance ======================================================*/
	private static InsertSQLFactory factory = null;
	
	/* instance variables ======================================================*/
	private Map<String, String> insertSqlMap = null; 
	
	/**
	 * 
	 * Constructor
	 */
	private InsertSQLFactory() {
		this.insertSqlMap = new HashMap<String,String>();
	}

	/**
	 * 
	 * Get the singleton instance
	 * 
	 * @return
	 */
	public static InsertSQLFactory getInstance() {
		if (factory == null) {		 
			factory = new InsertSQLFactory();		
		}
		return factory;
	}
	
	/**
	 * <p>
	 * Generate a prepared statement based <code>INSERT</code> SQL on the table with specified
	 * name, skipping the auto-generated or auto-incrementing values.
	 * </p>
 	 * 
	 * @param tableName The name of the table
	 * @param tableNameSuffix
	 * 
	 * @return
	 * 
	 * @throws TklmDataStoreException
	 */
	public String generatePreparedStatementSQL(String tableName, String tableNameSuffix) throws TklmDataStoreException {
		
		final String methodName = "generatePreparedStatementSQL(tableName, tableNameSuffix)";
		debug.entry(category, CLASS_NAME, methodName, new Object[]{tableName, tableNameSuffix});
		
		return this.generatePreparedStatementSQL(tableName, tableNameSuffix, true);
	}
		
	/**
	 * <p>
	 * Generate a prepared statement based <code>INSERT</code> SQL on the table with specified
	 * name.  The builder can optionally specify to skip the auto-generated 
	 * or auto-incrementing values.
	 * </p>
 	 * 
	 * @param tableName The name of the table
	 * @param tableNameSuffix
	 * @param skipAutoParams Skip auto generated or auto-increment params 
	 * 
	 * @return
	 * 
	 * @throws TklmDataStoreException
	 */
	public String generatePreparedStatementSQL(String tableName, String tableNameSuffix, boolean skipAutoParams) throws TklmDataStoreException {
		
		final String methodName = "generatePreparedStatementSQL(tableName, tableNameSuffix, skipAutoParams)";
		
		debug.entry(category, CLASS_NAME, methodName, new Object[]{tableName, tableNameSuffix});
		
		String insertSQL = null;
		String key = null;
		
		Table table = (Table) DataBaseMetaData.getInstance().getTableMap().get(tableName);
		
		// Unlike the DELETE factory, missing table metadata is an error here, not a null result.
		if(table == null){
			throw new TklmDataStoreException("Metadata for table \""+ tableName  + "\" not found");
		}
		
		// The column list is computed before the key because it forms part of the key. It depends
		// on skipAutoParams.
		String columnList = table.getTableColumnListString(null, skipAutoParams);

		if (tableName != null && tableName.trim().length() > 0) {
			key = tableName;
			
			if (tableNameSuffix != null) {
				key = key + ":" + tableNameSuffix;
			}
		
			if (columnList != null){
				key = key + ":" + columnList;
			}
			
			debug.trace(category, CLASS_NAME, methodName, "key=" + key);
		}

		if (insertSQL == null) {
			
			StringBuffer buf = new StringBuffer(512);
			
			// append the INSERT statement
			buf.append(" INSERT ".trim());
			buf.append(" INTO ");
			buf.append(table.getFullyQualifiedTableName());
			
			// The suffix is joined to the table name with no separator. For example, "S.T" with
			// suffix "_1" gives "S.T_1".
			if (tableNameSuffix != null){
				buf.append(tableNameSuffix);
			}
	
			//build the column list
			buf.append("(");
			buf.append(columnList);
			buf.append(")");
			
			//build VALUES clause
			buf.append(" VALUES ");
			buf.append("(");
			// The same skipAutoParams value is used here, so the number of placeholders matches
			// the number of columns listed above.
			buf.append(table.getParameterList(skipAutoParams));
			buf.append(")");
			
			insertSQL = buf.toString().trim();
			
			insertSqlMap.put(key, insertSQL);
		}
		
		debug.exit(category, CLASS_NAME, methodName, "insertSQL=" + insertSQL);
		return insertSQL;
	}
		
}
