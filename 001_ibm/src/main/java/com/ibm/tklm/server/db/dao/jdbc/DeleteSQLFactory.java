package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.impl.Table;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Factory for creating the <code>DELETE</code> SQLs for the
 * specified table
 *
 *
 */
class DeleteSQLFactory {

	/* class instance variables ================================================*/
	private final static String CLASS_NAME = DeleteSQLFactory.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	/* singleton instance ======================================================*/
	private static DeleteSQLFactory factory = null;

	/* instance variables ======================================================*/
	private Map<String, String> deleteSqlMap = null;

	/**
	 *
	 * Constructor
	 */
	private DeleteSQLFactory() {
		this.deleteSqlMap = new HashMap<String,String>();
	}

	/**
	 *
	 * Get the singleton instance
	 *
	 * @return
	 */
	public static DeleteSQLFactory getInstance() {
		if (factory == null) {
			factory = new DeleteSQLFactory();
		}
		return factory;
	}


	/**
	 * <p>
	 * Generate a prepared statement based <code>DELETE</code> SQL on the table with specified
	 * name.  The generated SQL is cached by table name, suffix and filter parameter names.
	 * </p>
 	 *
	 * @param tableName The name of the table
	 * @param tableNameSuffix
	 * @param filterParams The column names
	 *
	 * @return
	 *
	 * @throws TklmDataStoreException
	 */
	public String generatePreparedStatementSQL(String tableName, String tableNameSuffix, NamedParameters filterParams) throws TklmDataStoreException {

		final String methodName = "generatePreparedStatementSQL(tableName, tableNameSuffix, filterParams)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{tableName,tableNameSuffix, filterParams});

		String deleteSQL = null;
		String key = null;

		// For a null or blank table name the key stays null. HashMap accepts a null key, so the
		// cache lookup below still runs.
		if (tableName != null && tableName.trim().length() > 0) {
			key = tableName;

			if (tableNameSuffix != null) {
				key = key + ":" + tableNameSuffix;
			}

			if (filterParams != null) {
				// The key grows as table, then suffix, then parameter names, joined by ":". For
				// example, table "T" with suffix "_1" gives "T:_1:" followed by the ordered names.
				key = key + ":" + filterParams.getOrderedParameterNames();
			}

			debug.trace("klmstoreapi", CLASS_NAME, methodName, "key=" + key);
		}

		deleteSQL = deleteSqlMap.get(key);

		if (deleteSQL == null) {

			Table table = (Table) DataBaseMetaData.getInstance().getTableMap().get(tableName);

			// When no metadata is found, nothing is cached and null is returned to the caller.
			if (table != null) {

				StringBuffer buf = new StringBuffer(512);

				// append the DELETE statement
				buf.append(" DELETE ".trim());
				buf.append(" FROM ");
				buf.append(table.getFullyQualifiedTableName());

				// With null or empty filter parameters no WHERE clause is added, so the statement
				// covers every row of the table.
				if(filterParams != null && filterParams.size() > 0 ){
					buf.append(" WHERE ");

					String filterSQL = FilterSQLFactory.getInstance().generateANDFilter(filterParams);
					buf.append(filterSQL);
				}

				deleteSQL = buf.toString().trim();

				deleteSqlMap.put(key, deleteSQL);
			}
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, "deleteSQL=" + deleteSQL);
		return deleteSQL;
	}
}
