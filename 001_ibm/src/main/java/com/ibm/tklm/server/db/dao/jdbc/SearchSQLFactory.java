package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.impl.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Builds SELECT statements from table metadata and caches them in one map shared by all callers.
 */
class SearchSQLFactory {
	private static final String CLASS_NAME = SearchSQLFactory.class.getName();
	private final  KMSDebug  debug = KMSDebug.getDebug();
	private static SearchSQLFactory factory = null;
	
	private Map<String, String> searchSqlMap = null;
	
	private SearchSQLFactory() {
		searchSqlMap = Collections.synchronizedMap(new HashMap<String, String>());
	}
	
	/**
	 * Lazy creation is unsynchronized, so concurrent first calls may each build an instance.
	 */
	public static SearchSQLFactory getInstance() {
		if (factory == null) {
			factory = new SearchSQLFactory();
		}
		return factory;
	}
	
	
	/**  
	 * @param tableName -- table name
	 * @param tableNameSuffix -- if any
	 * @param filterParams -- filter criteria, combined with AND
	 * @return SQL statement for search
	 * @throws TklmDataStoreException 
	 */
	public String generateSearchByAndFilter(String tableName, String tableNameSuffix, NamedParameters filterParams) 
			throws TklmDataStoreException {
		final String methodName = "generateSearchByAndFilter(tableName, tableNameSuffix, filterParams)";
		debug.entry("klmstoreapi", 
				CLASS_NAME, methodName, 
				new Object[]{tableName, tableNameSuffix, filterParams});

		String selectSql = null;
		String key = null;
		if (tableName != null && tableName.trim().length() > 0) {
			key = tableName;
			if (tableNameSuffix != null) {
				// Example key: table "KEYS", suffix "A", filter names UUID and VERSION give
				// "KEYS:A:UUID:VERSION0".
				key += ":" + tableNameSuffix;
			}
			if (filterParams != null) {
				key += ":" + filterParams.getOrderedParameterNames();
			}
			
			key += "0";
			
			debug.trace("klmstoreapi", 
					CLASS_NAME, methodName,  "key=" + key);
		}
		
		// With a blank or null table name the key stays null and the map is queried with a null
		// key.
		selectSql = searchSqlMap.get(key);
		
		if (selectSql==null) {
			
			// When the table is unknown no SQL is built and null is returned.
			Table table = (Table)DataBaseMetaData.getInstance().getTableMap().get(tableName); 
			if (table != null) {
				StringBuffer buf = new StringBuffer(512);
				
				
				
				buf.append(" SELECT ");
				buf.append(table.getTableColumnListString(null));
				buf.append(" FROM ");
				buf.append(table.getFullyQualifiedTableName());
				if (filterParams != null && filterParams.size()>0) {
					buf.append(" WHERE ");
					// The WHERE clause depends only on the filter names, which are part of the
					// key, so cached SQL can be reused with different values.
					String filterSQL = FilterSQLFactory.getInstance().generateANDFilter(filterParams);
					buf.append(filterSQL);
				}
				selectSql = buf.toString();
				searchSqlMap.put(key, selectSql);
			}
		}
		debug.exit("klmstoreapi", 
				CLASS_NAME, methodName, selectSql);
		return selectSql;
	}
	
	
	/**
	 * This API is used to generate SQL statements for fetching a limited number of entries
	 * from the database
	 * 
	 * @param tableName -- table name
	 * @param tableNameSuffix -- if any
	 * @param filterParams -- filter criteria, combined with AND
	 * @param orderByParams -- columns to order by, if any
	 * @param count -- maximum number of rows, if greater than 0
	 * @return SQL statement for search
	 * @throws TklmDataStoreException 
	 */
	public String generateSearchByAndFilter(String tableName, String tableNameSuffix, NamedParameters filterParams, String[] orderByParams, int count) 
			throws TklmDataStoreException {
		final String methodName = "generateSearchByAndFilter(tableName, tableNameSuffix, filterParams, int count)";
		debug.entry("klmstoreapi", 
				CLASS_NAME, methodName, 
				new Object[]{tableName, tableNameSuffix, filterParams});

		String selectSql = null;
		// This variant computes a key but never reads or writes the cache, so SQL is rebuilt on
		// every call.
		String key = null;
		if (tableName != null && tableName.trim().length() > 0) {
			key = tableName;
			if (tableNameSuffix != null) {
				key += ":" + tableNameSuffix;
			}
			if (filterParams != null) {
				key += ":" + filterParams.getOrderedParameterNames();
			}
			
			debug.trace("klmstoreapi", 
					CLASS_NAME, methodName,  "key=" + key);
						
		}
		
		if (selectSql==null) {
			
			Table table = (Table)DataBaseMetaData.getInstance().getTableMap().get(tableName); 
			if (table != null) {
				StringBuffer buf = new StringBuffer(512);
				
				
				
				buf.append(" SELECT ");
				buf.append(table.getTableColumnListString(null));
				buf.append(" FROM ");
				buf.append(table.getFullyQualifiedTableName());
				if (filterParams != null && filterParams.size()>0) {
					buf.append(" WHERE ");
					String filterSQL = FilterSQLFactory.getInstance().generateANDFilter(filterParams);
					buf.append(filterSQL);
				}
				// The ORDER BY text is appended exactly as generateOrderBy returns it, with no
				// separator added here.
				if (orderByParams != null) {
					String orderSQL = FilterSQLFactory.getInstance().generateOrderBy(orderByParams);
					
					buf.append(orderSQL);
					
				}
				
				if (count>0) {
					// Example: count 10 appends " FETCH FIRST 10 ROWS ONLY"; zero or a negative
					// count means no row limit.
					buf.append(" FETCH FIRST "+count+" ROWS ONLY");
				}
				
				selectSql = buf.toString();
			}
		}
		debug.exit("klmstoreapi", 
				CLASS_NAME, methodName, selectSql);
		return selectSql;
	}
	
	/**
	 *  Generate SQL statement to fetch all entries
	 * 
	 * @param tableName - table name
	 * @param tableNameSuffix -- if any
	 * @return -- SQL statement for fetching all entries
	 * @throws TklmDataStoreException
	 */
	public String generateSearchAllSQL(String tableName, String tableNameSuffix) 
			throws TklmDataStoreException {
		final String methodName = "generateSearchAllSQL(tableName, tableNameSuffix)";
		debug.entry("klmstoreapi", 
				CLASS_NAME, methodName, 
				new Object[]{tableName, tableNameSuffix});

		String selectSql = null;
		if (tableName != null && tableName.trim().length() > 0) {
			// A null suffix becomes the text "null" in the key, for example "KEYSnull".
			final String key = tableName + tableNameSuffix;
			selectSql = searchSqlMap.get(key);
			if (selectSql == null) {
				Table table = (Table)DataBaseMetaData.getInstance().getTableMap().get(tableName); 
				if (table != null) {
					StringBuffer buf = new StringBuffer(512);
					buf.append(" SELECT ");
					buf.append(table.getTableColumnListString(null));
					buf.append(" FROM ");
					buf.append(table.getFullyQualifiedTableName());
					
					selectSql = buf.toString();
					searchSqlMap.put(key, selectSql);
				}
			}


		}
		debug.exit("klmstoreapi", 
				CLASS_NAME, methodName, selectSql);
		return selectSql;
	}
	
	
	/**
	 * generate a sql statement for select for update with the following format:
	 * SELECT uuid, version FROM table_name WHERE uuid=? FOR UPDATE
	 * 
	 * @param tableName 
	 * @param tableNameSuffix 
	 * @return
	 * @throws TklmDataStoreException
	 */
	public String generateSQLForSelectForUpdate(String tableName, String tableNameSuffix) 
			throws TklmDataStoreException {
		return generateSQLForSelectForUpdate(tableName, tableNameSuffix, null);
	}
	
	public String generateSQLForSelectForUpdate(String tableName, String tableNameSuffix, Set<String> selectColumns) 
			throws TklmDataStoreException {
		final String methodName = "generateSQLForSelectForUpdate(tableName, tableNameSuffix)";
		debug.entry("klmstoreapi", 
				CLASS_NAME, methodName, 
				new Object[]{tableName, tableNameSuffix});

		String recordLockSql = null;
		if (tableName != null && tableName.trim().length() > 0) {
			// The " FOR UPDATE " ending keeps these keys apart from the plain search keys.
			final String key = tableName + tableNameSuffix + " FOR UPDATE "
					+ (selectColumns == null ? "" : selectColumns.toString());
			
			recordLockSql = searchSqlMap.get(key);
			
			if (recordLockSql == null){
				StringBuffer buf = new StringBuffer(512);
				// Unlike the other builders, there is no null check here, so an unknown table
				// fails when its name is read below.
				Table table = (Table)DataBaseMetaData.getInstance().getTableMap().get(tableName);
				
				buf.append(" SELECT ");
				buf.append("UUID");
				buf.append(",");
				buf.append("VERSION");
				
				// Extra columns are part of the cache key, so each column set gets its own SQL.
				if (selectColumns != null && selectColumns.size() > 0) {
					Iterator<String> iter = selectColumns.iterator();
					while (iter.hasNext()) {
						String colName = iter.next();
						buf.append(",");
						buf.append(colName);
					}
				}
				
				buf.append(" FROM ");
				buf.append(table.getFullyQualifiedTableName());
				buf.append(" WHERE ");
				buf.append("UUID");
				buf.append("=");
				buf.append("?");
				buf.append(" FOR UPDATE ");
				
				// Trimming removes the leading and trailing spaces that the appends produced.
				recordLockSql = buf.toString().trim();
				
				//update the map
				searchSqlMap.put(key, recordLockSql);
			}
			
		}
		debug.exit("klmstoreapi", 
				CLASS_NAME, methodName, recordLockSql);
		return recordLockSql;
		
	}
	
}
