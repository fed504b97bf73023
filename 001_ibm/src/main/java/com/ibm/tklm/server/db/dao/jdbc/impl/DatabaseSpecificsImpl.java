/*
 * Reads the database product name, version, URL and batch-update support from JDBC
 * DatabaseMetaData in the constructor, then looks up an optional TableNameSuffix property and
 * builds a TableImpl for each table that getTables returns for the KMT_% name pattern. Properties
 * live in the KMT_metadata table as PROPERTY_NAME/PROPERTY_VALUE rows. They are read by
 * getPropertyValue, parsed and range-checked by readIntegerPropertyFromDatabase, and written by
 * updatePropertyValue as an update, followed by an insert when no row changed. The SQL for those
 * three operations is built on first use and cached in fields. Each caught SQLException is passed
 * to Utils.defaultSqlExceptionHandler.
 */
package com.ibm.tklm.server.db.dao.jdbc.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DatabaseSpecificsImpl implements DatabaseSpecifics {

	private static final String className = DatabaseSpecificsImpl.class.getName();
	private static final String category = "klmstoreapi";

	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Compared with SQLException.getErrorCode in isUniqueConstraintViolation; no other vendor code
	 * is treated as a unique-key violation.
	 */
	private final int UNIQUE_CONSTRAINT_VIOL_ERROR_CODE = -803;

	/**
	 * Filled in by the constructor from the driver metadata, while supportsBlobStreams is set to
	 * false there in every case.
	 */
	protected boolean supportsBatchUpdates = false;
	protected boolean supportsBlobStreams = false;

	protected String databaseProduct = null;
	protected String databaseVersion = null;
	protected String driverName = null;
	protected String databaseURL = null;
	protected String driverVersion = null;
	protected String dataSourceJndiName = null;

	/**
	 * Cached SQL for the KMT_metadata table, each built on the first call of its getSqlFor...
	 * method and reused after that; these statements never add _tableNameSuffix to the table name.
	 */
	protected String propertyValueQuery = null;
	protected String propertyUpdateSql = null;
	protected String propertyInsertSql = null;

	/**
	 * Keyed by each table name exactly as getTables reports it.
	 */
	private Map<String, TableImpl> tableMap = null;

	/**
	 * Value of the TableNameSuffix property, or null when KMT_metadata has no such row; handed
	 * unchanged to each TableImpl.
	 */
	private String _tableNameSuffix;

	// Types of table objects that getTables() method should return when gathering table metadata
	private static final String[] TABLE_TYPE = new String[] { "TABLE" };

	private static final String TABLE_NAME_PREFIX = "KMT_";
	/**
	 * Passed to getTables as the table name pattern, where '%' matches any run of characters.
	 */
	private static final String KMT_TABLE_PATTERN = "KMT_%";

	private static final String DATABASE_METADATA_COLUMN_TABLE_NAME = "TABLE_NAME";

	public DatabaseSpecificsImpl(String schema, DatabaseMetaData metaData) throws TklmStoreSqlException {

		String methodName = "DatabaseSpecificsImpl(String, DatabaseMetaData)";
		debug.entry(category, className, methodName, new Object[] { schema, metaData });

		// Created before any lookup, so getTableMap returns an empty map rather than null when no
		// table matches.
		tableMap = new HashMap<>();

		// Get parameters to configure the database specifics object

		Connection connection = null;
		// The connection taken from metaData is what getPropertyValue uses for the suffix lookup
		// below, so this block has to run before that call.
		try {
			databaseProduct = metaData.getDatabaseProductName();
			databaseVersion = metaData.getDatabaseProductVersion();
			databaseURL = metaData.getURL();

			// Connection obj is needed to access property values from the database metadata
			connection = metaData.getConnection();

			// Set supportsBatchUpdates
			setSupportsBatchUpdates(metaData.supportsBatchUpdates());
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
		}

		// Blob streams are always reported as unsupported.
		setSupportsBlobStreams(false);

		// Get the table name suffix, if it exists
		_tableNameSuffix = getPropertyValue(connection, "TableNameSuffix", null);

		// Get the tables from the database

		// Collect all table names first, before the Table objects are created.
		Collection<String> tableNames = new ArrayList<>();

		// Catalog and schema are passed as null, so the search is not narrowed to the schema
		// argument, which the constructor only logs.
		try {
			// TABLE_NAME can point to a suffixed table name
			ResultSet tablesRS = metaData.getTables(null, null, KMT_TABLE_PATTERN, TABLE_TYPE);

			while (tablesRS.next()) {
				String tableName = tablesRS.getString(DATABASE_METADATA_COLUMN_TABLE_NAME);
				tableNames.add(tableName);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
		}

		Iterator tableNamesIterator = tableNames.iterator();
		try {
			while (tableNamesIterator.hasNext()) {
				String tableName = (String) tableNamesIterator.next();

				// A name reported twice replaces the earlier entry; TableImpl gets null, not the
				// schema argument, as its first value.
				tableMap.put(tableName, new TableImpl(null, tableName, _tableNameSuffix, metaData));
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
		}

		debug.exit(category, className, methodName);
	}

	@Override
	public boolean getSupportsBatchUpdates() {

		final String methodName = "getSupportsBatchUpdates()";
		debug.entry(category, className, methodName);

		debug.exit(category, className, methodName, "supportsBatchUpdates=" + supportsBatchUpdates);

		return supportsBatchUpdates;
	}

	@Override
	public void setSupportsBatchUpdates(boolean supportsBatchUpdates) {

		final String methodName = "setSupportsBatchUpdates(boolean)";
		debug.entry(category, className, methodName, new Object[] { "supportsBatchUpdates=" + supportsBatchUpdates });

		this.supportsBatchUpdates = supportsBatchUpdates;

		debug.entry(category, className, methodName);
	}

	@Override
	public boolean getSupportsBlobStreams() {
		return supportsBlobStreams;
	}

	@Override
	public void setSupportsBlobStreams(boolean supportsBlobStreams) {
		final String methodName = "setSupportsBlobStreams(boolean)";
		debug.entry(category, className, methodName, new Object[] { "supportsBatchUpdates=" + supportsBatchUpdates });

		this.supportsBlobStreams = supportsBlobStreams;
		debug.exit(category, className, methodName);
	}

	@Override
	public Map getTableMap() {
		return tableMap;
	}

	@Override
	public String getDatabaseProduct() {
		return this.databaseProduct;
	}

	@Override
	public String getDatabaseVersion() {
		return databaseVersion;
	}

	/**
	 * Reads a property through getPropertyValue, passing the default's decimal text as the
	 * fallback so that a missing row parses back to defaultValue. Both bounds are inclusive. With
	 * default 5, min 1, max 10: a stored "7" gives 7, while "20", "0" or "abc" each give 5. A NULL
	 * column value makes Integer.parseInt throw NumberFormatException, which also yields the
	 * default.
	 */
	public int readIntegerPropertyFromDatabase(Connection connection, String propertyName, int defaultValue, int minValue, int maxValue) throws TklmStoreSqlException {

		final String methodName = "readIntergerPropertyFromDatabase (Connection, propertyName, int, int, int)";

		debug.entry(category, className, methodName, new Object[] { connection, propertyName, new Integer(defaultValue), new Integer(minValue), new Integer(maxValue) });

		String stringValue = getPropertyValue(connection, propertyName, new Integer(defaultValue).toString());

		int result = defaultValue;

		try {
			int newValue = Integer.parseInt(stringValue);

			if (newValue > maxValue) {
				debug.trace(category, className, methodName, "The value" + newValue + " for the property " + propertyName + " is larger than the maximum" + " allowed value of " + maxValue + ". The default value of " + defaultValue + " will be used.");
			} else if (newValue < minValue) {
				debug.trace(category, className, methodName, "The value" + newValue + " for the property " + propertyName + " is less than the minimum" + " allowed value of " + minValue + ". The default value of " + defaultValue + " will be used.");
			} else {
				result = newValue;
			}
		} catch (NumberFormatException numberFormatException) {
			debug.trace(category, className, methodName, "The value" + stringValue + " for the property " + propertyName + " cannot be converted to an integer. The default value of " + defaultValue + " will be used.");
		}

		debug.exit(category, className, methodName, String.valueOf(result));

		return result;
	}

	/**
	 * Appends the suffix to the table name when it is not null and does not trim the result: table
	 * "KMT_A" with suffix "_X" gives " SELECT   COUNT (*)  FROM KMT_A_X", and a null suffix leaves
	 * the plain name.
	 */
	public String getSQLForCount(String tableName, String tableNameSuffix) {

		String methodName = "getSQLForCount (String, String)";
		debug.entry(category, className, methodName, new Object[] { tableName, tableNameSuffix });

		String querySQL = null;

		String key = tableName;

		if (tableNameSuffix != null) {
			key += tableNameSuffix;
		}

		querySQL = " SELECT   COUNT (*)  FROM " + key;

		debug.exit(category, className, methodName, "sqlForCount=" + querySQL);

		return querySQL;
	}

	/**
	 * Updates the row first and inserts one only when the update touched zero rows, so a new
	 * property name is created and an existing one is overwritten. Both statements run on the
	 * caller's connection, and no commit is issued here.
	 */
	public void updatePropertyValue(Connection connection, String propertyName, String newValue) throws TklmStoreSqlException {

		final String methodName = "updatePropertyValue(Connection, String, String)";
		debug.entry(category, className, methodName, new Object[] { connection, propertyName, newValue });

		String updateSql = getSqlForPropertyUpdate();

		PreparedStatement updateStmt = null;
		PreparedStatement insertStmt = null;

		try {
			updateStmt = connection.prepareStatement(updateSql);
			// The value binds to the first placeholder and the name to the second, matching SET
			// PROPERTY_VALUE=? WHERE PROPERTY_NAME=?.
			updateStmt.setString(1, newValue);
			updateStmt.setString(2, propertyName);

			int rowsUpdated = updateStmt.executeUpdate();

			debug.trace(category, className, methodName, rowsUpdated + " rows were updated for property " + propertyName + ".");

			// If the property does not exist, we are going to write it.
			if (rowsUpdated == 0) {
				String insertSql = getSqlForPropertyInsert();
				insertStmt = connection.prepareStatement(insertSql);
				// The order here is name then value, the reverse of the update, because the insert
				// lists PROPERTY_NAME before PROPERTY_VALUE.
				insertStmt.setString(1, propertyName);
				insertStmt.setString(2, newValue);

				int rowsInserted = insertStmt.executeUpdate();

				debug.trace(category, className, methodName, rowsInserted + " rows were inserted for property " + propertyName + ".");
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
		} finally {
			try {
				if (updateStmt != null) {
					updateStmt.close();
				}
				if (insertStmt != null) {
					insertStmt.close();
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
			}
		}

		debug.exit(category, className, methodName);
	}

	/**
	 * Produces "UPDATE KMT_metadata SET PROPERTY_VALUE=? WHERE PROPERTY_NAME=?", stored in
	 * propertyUpdateSql and returned unchanged on later calls.
	 */
	public String getSqlForPropertyUpdate() {

		String methodName = "getSqlForPropertyUpdate()";
		debug.entry(category, className, methodName);

		if (propertyUpdateSql == null) {
			StringBuffer buf = new StringBuffer(Table.STRING_BUFFER_SIZE);

			buf.append(" UPDATE ");
			buf.append(TABLE_NAME_PREFIX);
			buf.append("metadata");
			buf.append(" SET ");
			buf.append("PROPERTY_VALUE");
			buf.append("=");
			buf.append("?");
			buf.append(" WHERE ");
			buf.append("PROPERTY_NAME");
			buf.append("=");
			buf.append("?");

			propertyUpdateSql = buf.toString().trim();
		}

		debug.exit(category, className, methodName, "SQL for updating property" + propertyUpdateSql);

		return propertyUpdateSql;
	}

	/**
	 * Produces "INSERT INTO KMT_metadata (PROPERTY_NAME,PROPERTY_VALUE) VALUES (?,?)". The trimmed
	 * "INSERT" and the spaced " INTO " together give a single space between the two words.
	 */
	public String getSqlForPropertyInsert() {
		String methodName = "getSqlForPropertyInsert()";
		debug.entry(category, className, methodName);

		if (propertyInsertSql == null) {
			StringBuffer buf = new StringBuffer(Table.STRING_BUFFER_SIZE);

			buf.append(" INSERT ".trim());
			buf.append(" INTO ");
			buf.append(TABLE_NAME_PREFIX);
			buf.append("metadata");
			buf.append(" ");
			buf.append("(");
			buf.append("PROPERTY_NAME");
			buf.append(",");
			buf.append("PROPERTY_VALUE");
			buf.append(")");
			buf.append(" VALUES ");
			buf.append("(");
			buf.append("?");
			buf.append(",");
			buf.append("?");
			buf.append(")");

			propertyInsertSql = buf.toString().trim();
		}

		debug.exit(category, className, methodName, "SQL for inserting property " + propertyInsertSql);

		return propertyInsertSql;
	}

	/**
	 * Returns PROPERTY_VALUE from the first row that matches propertyName, or defaultValue when no
	 * row matches. A matching row whose value is SQL NULL returns null, because
	 * ResultSet.getString returns null for NULL, and the default is not applied in that case.
	 */
	public String getPropertyValue(Connection connection, String propertyName, String defaultValue) throws TklmStoreSqlException {

		String methodName = "getPropertyValue(Connection, propertyName, defaultValue";
		debug.entry(category, className, methodName, new Object[] { connection, propertyName, defaultValue });

		String result = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = connection.prepareStatement(getSqlForPropertyQuery());

			stmt.setString(1, propertyName);

			rs = stmt.executeQuery();

			// Only the first matching row is read, and any further rows with the same name are
			// ignored.
			if (rs.next()) {
				result = rs.getString(1);
			} else {
				result = defaultValue;
				debug.trace(category, className, methodName, "The proerty name " + propertyName + " not found. The default value of " + defaultValue + " will be used.");
			}
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
			Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
			}
		}

		debug.exit(category, className, methodName, "result =  " + result);

		return result;
	}

	/**
	 * Produces "SELECT PROPERTY_VALUE FROM KMT_metadata WHERE PROPERTY_NAME=?", cached in
	 * propertyValueQuery after the first call.
	 */
	public String getSqlForPropertyQuery() {

		String methodName = "getSqlForPropertyQuery()";
		debug.entry(category, className, methodName);

		if (propertyValueQuery == null) {
			StringBuffer buf = new StringBuffer(Table.STRING_BUFFER_SIZE);

			buf.append(" SELECT ");
			buf.append("PROPERTY_VALUE");
			buf.append(" FROM ");
			buf.append(TABLE_NAME_PREFIX);
			buf.append("metadata");
			buf.append(" WHERE ");
			buf.append("PROPERTY_NAME");
			buf.append("=");
			buf.append("?");

			propertyValueQuery = buf.toString().trim();
		}

		debug.exit(category, className, methodName, "SQL for property update=" + propertyValueQuery);

		return propertyValueQuery;
	}

	/**
	 * Checks only this exception's own vendor error code against
	 * UNIQUE_CONSTRAINT_VIOL_ERROR_CODE. Exceptions chained through getNextException or set as the
	 * cause are not examined.
	 */
	public boolean isUniqueConstraintViolation(SQLException sqlException) {
		String methodName = "isUniqueConstraintViolation(sqlException)";
		debug.entry(category, className, methodName, new Object[] { sqlException });

		boolean result = false;
		int sqlErrorCode = 0;

		sqlErrorCode = sqlException.getErrorCode();

		if (sqlErrorCode == UNIQUE_CONSTRAINT_VIOL_ERROR_CODE) {
			result = true;
		}

		debug.exit(category, className, methodName, " SQL Error code " + sqlErrorCode + ", result=" + result);

		return result;
	}

	@Override
	public String getDatabaseURL() {
		return databaseURL;
	}

	public void setDatabaseURL(String databaseURL) {
		this.databaseURL = databaseURL;
	}

}
