/*
 * Builds SQL UPDATE text with positional "?" markers from table metadata and the ordered names in
 * two NamedParameters sets, and caches each statement. getInstance hands out one shared factory,
 * so every caller shares one cache. The cache key joins the table name, the suffix and both name
 * orders, so a later call with the same inputs gets the same string back.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.impl.Table;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class UpdateSQLFactory {
	private static final String CLASS_NAME = UpdateSQLFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private static UpdateSQLFactory factory = null;

	private Map<String, String> updateSqlMap = null;

	private UpdateSQLFactory(){
		updateSqlMap = new HashMap<String, String>();
	}

	public static UpdateSQLFactory getInstance() {
		if (factory == null) {
			factory = new UpdateSQLFactory();
		}
		return factory;
	}

	public String generateParametersUpdate(String tableName,
			String tableNameSuffix, NamedParameters updateParams,
			NamedParameters filterParams) throws TklmDataStoreException {
		String methodName = "generateParametersUpdate(tableName, tableNameSuffix, updateParams, filterParams)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, 
				new Object[]{tableName, tableNameSuffix, updateParams, filterParams});
		String updateSql = null;
		String key = null;
		// A null or blank table name leaves key null, so the lookup below uses the map's null key.
		if (tableName != null && tableName.trim().length() > 0) {
			key = tableName;
			// The suffix changes only the key; the table lookup and the SQL below use tableName
			// alone.
			if (tableNameSuffix != null) {
				key += ":" + tableNameSuffix;
			}
			// The keys set should always identical
			if (updateParams != null) {
				key += ":" + updateParams.getOrderedParameterNames();
			}
			if (filterParams != null) {
				key += ":" + filterParams.getOrderedParameterNames();
			}
			debug.trace("klmstoreapi", CLASS_NAME, methodName, "key=" + key);
		}
		// A hit returns the cached text without reading metadata again.
		updateSql = updateSqlMap.get(key);
		if (updateSql == null) {
			Table table = (Table) DataBaseMetaData.getInstance().getTableMap()
					.get(tableName);
			if (table == null) {
				throw new TklmDataStoreException("Metadata for table \""
						+ tableName + "\" not found");
			}
			StringBuffer buf = new StringBuffer(Utils.MEDIUM_BUFFER_SIZE);
			buf.append(" UPDATE ");
			buf.append(table.getFullyQualifiedTableName());
			buf.append(" SET ");

			Iterator nameIiter = updateParams.getOrderedNameIterator();
			while (nameIiter.hasNext()) {
				String paramName = (String) nameIiter.next();
				buf.append(paramName);
				buf.append("=");
				buf.append("?");
				// A comma goes only between pairs, so names a and b give "a=?,b=?".
				if (nameIiter.hasNext()) {
					buf.append(",");
				}
			}

			// With an empty filter set no WHERE clause is added.
			if (filterParams.size() > 0) {
				buf.append(" WHERE ");
				String filterSQL = FilterSQLFactory.getInstance()
						.generateANDFilter(filterParams);
				buf.append(filterSQL);
			}
			updateSql = buf.toString();

			// cache the generated statement under the table/parameter key
			updateSqlMap.put(key, updateSql);
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, updateSql);
		return updateSql;
	}

}
