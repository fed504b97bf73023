package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *
 * Factory for creating the filter (<code>WHERE</code>) and
 * <code>ORDER BY</code> SQL fragments
 *
 *
 */
public class FilterSQLFactory {

	/* class instance variables ================================================*/
	private final static String CLASS_NAME = FilterSQLFactory.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	/* singleton instance ======================================================*/
	private static FilterSQLFactory factory = null;

	/* instance variables ======================================================*/
	private Map<String, String> ANDFilterMap = null;
	private Map<String, String> SORTFilterMap = null;

	/**
	 *
	 * Constructor
	 */
	private FilterSQLFactory() {
		// Synchronized maps, because the singleton and its caches are shared by all callers.
		this.ANDFilterMap = Collections.synchronizedMap(new HashMap<String,String>());
		this.SORTFilterMap = Collections.synchronizedMap(new HashMap<String,String>());
	}

	/**
	 *
	 * Get the singleton instance
	 *
	 * @return
	 */
	public static synchronized FilterSQLFactory getInstance() {
		if (factory == null) {
			factory = new FilterSQLFactory();
		}
		return factory;
	}

	/**
	 * <p>
	 * Generate a prepared statement filter of the form
	 * <code>col1=? AND col2=?</code> for the named parameters.
	 * The result is cached by the ordered parameter names.
	 * </p>
 	 *
	 * @param filterParams The column names
	 *
	 * @return
	 *
	 * @throws TklmDataStoreException
	 */
	public String generateANDFilter(NamedParameters filterParams) throws TklmDataStoreException {

		final String methodName = "generateSearchByAndFilter(tableName, tableNameSuffix, filterParams)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{filterParams});

		String sql = null;
		// The cache key holds only the parameter names, so the values never affect the SQL. For
		// example, names a and b give "a=? AND b=?".
		String key = filterParams.getOrderedParameterNames();

		sql = ANDFilterMap.get(key);

		if (sql == null) {

			StringBuffer buf = new StringBuffer();

			Iterator<String> iter = filterParams.getOrderedNameIterator();

			while (iter.hasNext()) {
				String paramName = iter.next();

				buf.append(paramName);
				buf.append("=");
				buf.append("?");

				if (iter.hasNext()){
					buf.append(" AND ");
				}
			}

			sql = buf.toString();

			ANDFilterMap.put(key, sql);
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, "filterSQL=" + sql);
		return sql;
	}

	/**
	 * <p>
	 * Generate a filter where each key is appended as <code> AND key</code>.
	 * With wild card search, string values are embedded as literals:
	 * <code>"NULL"</code> gives <code>IS NULL</code>, values containing
	 * <code>%</code> give <code>LIKE</code>, others give <code>=</code>.
	 * </p>
 	 *
	 * @param filterParams The column names and values
	 * @param wildCardSearch Whether to append the value conditions
	 *
	 * @return
	 *
	 * @throws TklmDataStoreException
	 */
	public String generateANDFilter(Map filterParams, boolean wildCardSearch) throws TklmDataStoreException {

		final String methodName = "generateSearchByAndFilter(tableName, tableNameSuffix, filterParams)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{filterParams});

		String sql = null;

		StringBuffer buf = new StringBuffer();

		// This overload is not cached. Every entry is prefixed with " AND ", so the result is
		// meant to follow an existing condition. For example, {status:"NULL"} gives " AND status
		// IS NULL ". A non-String value appends only the column name. An empty map returns null.
		Set keys = 	filterParams.keySet();

		Iterator itr = keys.iterator();
		while (itr.hasNext()) {
			String key = (String)itr.next();
			buf.append(" AND ");
			buf.append(key);

			if (wildCardSearch) {

				Object value = filterParams.get(key);

				// Check what type will go here for BLOB
				if (value instanceof String) {

					if(value.equals("NULL")){
						buf.append(" IS NULL ");
					}else{
						if (value.toString().contains("%")) {
							buf.append(" LIKE ");
							// Single quotes are doubled inside the literal, so it's becomes
							// 'it''s'.
							buf.append("'"+value.toString().replace("'", "''")+"'");
						} else {
							buf.append("=");
							buf.append("'"+value.toString().replace("'", "''")+"'");
						}
					}
				}
			}

			sql = buf.toString();
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, "filterSQL=" + sql);
		return sql;
	}

	public String generateOrderBy(String[] orderByParams) throws TklmDataStoreException {

		final String methodName = "generateSearchByAndFilter(tableName, tableNameSuffix, orderByParams)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{orderByParams});

		String sql = null;
		// The key starts as null, so concatenation puts "null" in front. For example, {"a","b"}
		// gives "nulla:b:".
		String key = null;

		for (int i=0;i<orderByParams.length;i++) {
			key = key + orderByParams[i]+":";
		}

		sql = SORTFilterMap.get(key);

		if (sql == null) {

			StringBuffer buf = new StringBuffer();

			buf.append(" ORDER BY ");

			for (int i=0;i<orderByParams.length;i++) {
				if(i == 0){
					buf.append(orderByParams[i]);
				}else{
					// An entry starting with a space is appended without a comma, so it modifies
					// the previous column. For example, {"a"," DESC","b"} gives " ORDER BY a
					// DESC,b". An empty array gives " ORDER BY ".
					if (orderByParams[i].startsWith(" ")) {
						buf.append(orderByParams[i]);
					}else{
						buf.append(","+orderByParams[i]);
					}

				}
			}

			sql = buf.toString();

			SORTFilterMap.put(key, sql);
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, "orderBySQL=" + sql);
		return sql;
	}
}
