package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * utilities class for JDBC (periodic methods, constants, ...)
 *
 */
public class Utils {
	private static final String CLASS_NAME = Utils.class.getName();

	/**
	 * TODO: findout if the following sql error codes constant are different in other RDBMS
	 * (implemented now for db2)
	 */
	// SQL Error code for unique key constraint
	private static final int UNIQUE_CONSTRAINT_VIOL_ERROR_CODE = -803;
	private static final int ONLINE_BACKUP_DISALLOWED = -2413;
	private static final int INVALID_BACKUP_PATH = -2036;
	private static final int NOWRITE_BACKUP_PATH = -2061;

	private static final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Initial capacity for SQL string buffers; longer statements grow the buffer automatically.
	 */
	public static final int MEDIUM_BUFFER_SIZE = 512;

	private enum SECRET_PARAM_NAMES {
		pass("pass"), password("password"), pwd("pwd"), keypassword(
				"keypassword"), keystorepwd("keystorepwd");

		private String paramName = null;

		private SECRET_PARAM_NAMES(String name) {
			this.paramName = name;
		}

		public String getParamName() {
			return this.paramName;
		}
	};

	/**
	 * Names are looked up by exact, case-sensitive match against the lowercase entries added
	 * below.
	 */
	private static Set<String> SECRET_PARAM_NAMES_SET = new HashSet<String>(
			SECRET_PARAM_NAMES.values().length);
	static {
		SECRET_PARAM_NAMES_SET.add(SECRET_PARAM_NAMES.pass.getParamName());
		SECRET_PARAM_NAMES_SET
				.add(SECRET_PARAM_NAMES.password.getParamName());
		SECRET_PARAM_NAMES_SET.add(SECRET_PARAM_NAMES.pwd.getParamName());
		SECRET_PARAM_NAMES_SET.add(SECRET_PARAM_NAMES.keypassword
				.getParamName());
		SECRET_PARAM_NAMES_SET.add(SECRET_PARAM_NAMES.keystorepwd
				.getParamName());
	}

	/**
	 * Fixed mask of six asterisks, for showing in place of a value whose parameter name is secret.
	 */
	public final static String SECRET_VALUE = "******";

	/**
	 * Always throws: the SQLException is wrapped in a TklmStoreSqlException carrying its error
	 * code, SQL state and localized message, so callers never resume after this call.
	 */
	public static void defaultSqlExceptionHandler(String className,
			String methodSignature, SQLException sqlException)
			throws TklmStoreSqlException {
		String methodName = "generateParametersUpdate(tableName, tableNameSuffix, updateParams, filterParams)";
		debug.entry("klmstoreapi", CLASS_NAME, methodSignature, new Object[]{className, methodSignature,
				sqlException});
		
		Object[] parms = {className, sqlException.getSQLState(), new Integer(sqlException.getErrorCode()),
				sqlException.getLocalizedMessage()};
		// The trace is written only when the klmstoreapi debug channel is on, to avoid building
		// trace output otherwise.
		if (debug.isOn("klmstoreapi")) {
			debug.trace("klmstoreapi", className, methodSignature, sqlException.getLocalizedMessage());
			debug.trace("klmstoreapi", className, methodSignature, sqlException);
		}
		
		TklmStoreSqlException sqle = new TklmStoreSqlException(sqlException);
		sqle.setErrorCode(sqlException.getErrorCode());
		sqle.setSqlState(sqlException.getSQLState());
		sqle.setLocalizedRdbmsMessage(sqlException.getLocalizedMessage());
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		throw sqle;
	}

	/**
	 * Create a prepared statement with the passed in sql
	 * 
	 * @param sql
	 *            the sql for the prepared statment to be created.
	 * @return the created prepared statement object.
	 * @throws TklmDataStoreException
	 */
	public static PreparedStatement createPreparedStatement(String sql)
			throws TklmDataStoreException, SQLException {
		String methodName = "createPreparedStatement(sql)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{sql});
		// Every statement helper takes its connection from ConnectionFactory; the caller receives
		// the statement and owns closing it.
		Connection conn = ConnectionFactory.getInstance().getConnection();
		PreparedStatement st = conn.prepareStatement(sql);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, st);
		return st;
	}

	public static PreparedStatement createPreparedStatementWithIdentityColumn(
			String sql) throws TklmDataStoreException, SQLException {
		String methodName = "createPreparedStatement(sql)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{sql});
		Connection conn = ConnectionFactory.getInstance().getConnection();
		// RETURN_GENERATED_KEYS lets the caller read identity column values through
		// getGeneratedKeys after execution.
		PreparedStatement st = conn.prepareStatement(sql,
				Statement.RETURN_GENERATED_KEYS);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, st);
		return st;
	}

	/**
	 * Set the parameter values to their positions in the preparedStatement
	 * param values are found in the named parameters object. The order of the
	 * binding for the prepared statement corresponds to the order of the
	 * ordered value set for the passed in named parameters.
	 * 
	 * @param sql
	 *            the sql to be used for creating the prepared statment.
	 * @param params
	 *            NamedParameters object to be used for setting the parameter
	 *            values on the prepared statement objects.
	 * @return the prepared statement object that will be used in a future
	 *         statement execution call.
	 * @throws TklmDataStoreException
	 */
	public static PreparedStatement createPreparedStatement(String sql,
			NamedParameters params) throws TklmDataStoreException, SQLException {
		String methodName = "createPreparedStatement(sql, params)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{sql, params});
		Connection conn = ConnectionFactory.getInstance().getConnection();
		PreparedStatement st = conn.prepareStatement(sql);
		// Positions start at 1 as JDBC requires. A null value is skipped but its position is still
		// counted, so that placeholder is left unbound rather than shifting later values.
		Iterator iter = params.getOrderedValueIterator();
		Iterator names = params.getOrderedNameIterator();
		int i = 1;
		while (iter.hasNext()) {
			Object paramValue = iter.next();
			String paramName = (String) names.next();
			if (paramValue != null) {
				debug.trace("klmstoreapi", CLASS_NAME, methodName, "param : "
						+ i + "\tvalue : " + (isSecret(paramName) ? SECRET_VALUE : paramValue));
				st.setObject(i, paramValue);
			}
			i++;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, st);
		return st;
	}

	/**
	 * Create an SQL statement
	 * 
	 * @return the Statement object.
	 * @throws TklmDataStoreException
	 * @throws SQLException
	 */
	public static Statement createStatement() throws TklmDataStoreException,
			SQLException {
		String methodName = "createPreparedStatement(sql, params)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		Connection conn = ConnectionFactory.getInstance().getConnection();
		Statement st = conn.createStatement();
		debug.exit("klmstoreapi", CLASS_NAME, methodName, st);
		return st;
	}

	/**
	 * Returns true only when the name, in any case, matches one of the five listed names, such as
	 * "pwd" or the column name "PWD"; "userpwd" returns false.
	 */
	public static boolean isSecret(String paramName) {
		return paramName != null && SECRET_PARAM_NAMES_SET.contains(paramName.toLowerCase());
	}

	public static CallableStatement createCallableStatement(String sql)
			throws TklmDataStoreException, SQLException {
		String methodName = "createCallableStatement(sql, backupCmd)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{sql});
		Connection conn = ConnectionFactory.getInstance().getConnection();
		CallableStatement callStmt = conn.prepareCall(sql);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, callStmt);
		return callStmt;
	}

	public static boolean isUniqueConstraintViolation(SQLException sqlException) {
		String methodName = "isUniqueConstraintViolation(sqlException)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{sqlException});
		boolean result = false;
		int sqlErrorCode = 0;
		sqlErrorCode = sqlException.getErrorCode();
		// Only the vendor error code is checked, not the SQL state, so this matches just the
		// database whose code -803 is used.
		if (sqlErrorCode == Utils.UNIQUE_CONSTRAINT_VIOL_ERROR_CODE) {
			result = true;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, " SQL Error code "
				+ sqlErrorCode + ", result=" + result);

		return result;
	}

	public static boolean isOnlineBackupNotEnabled(SQLException sqlException) {
		String methodName = "isOnlineBackupNotEnabled(sqlException)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{sqlException});
		boolean result = false;
		int sqlErrorCode = 0;
		sqlErrorCode = sqlException.getErrorCode();
		if (sqlErrorCode == Utils.ONLINE_BACKUP_DISALLOWED) {
			result = true;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, " SQL Error code "
				+ sqlErrorCode + ", result=" + result);

		return result;	
	}

	public static boolean isNoDiskSpaceError(SQLException sqlException) {
		String methodName = "isNoDiskSpaceError(sqlException)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{sqlException});
		boolean result = false;
		int sqlErrorCode = 0;
		sqlErrorCode = sqlException.getErrorCode();
		// Either of these two error codes counts as a disk space error.
		if (sqlErrorCode == -2419 || sqlErrorCode == -2420) {
			result = true;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, " SQL Error code "
				+ sqlErrorCode + ", result=" + result);

		return result;
	}
	
	public static boolean isInvalidBackupPath(SQLException sqlException) {
		String methodName = "isInvalidBackupPath(sqlException)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{sqlException});
		boolean result = false;
		int sqlErrorCode = 0;
		sqlErrorCode = sqlException.getErrorCode();
		// Both codes count as an invalid backup path: one for an invalid path and one for a path
		// that cannot be written.
		if (sqlErrorCode == Utils.INVALID_BACKUP_PATH || sqlErrorCode == Utils.NOWRITE_BACKUP_PATH) {
			result = true;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, " SQL Error code "
				+ sqlErrorCode + ", result=" + result);

		return result;
	}
	
	/**
	 * Column names come from ResultSetMetaData using 1-based indexes; duplicate names across
	 * columns collapse into one set entry.
	 */
	public static Set<String> getColumnNameSet(ResultSet rs) throws TklmDataStoreException {
		String methodName = "getColumnNameSet(ResultSet)";
		Set<String> colNameSet = null;
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			int colCount = rsmd.getColumnCount();
			colNameSet = new HashSet<String>(colCount);
			for (int i = 1; i <= colCount; i++) {
				String colName = rsmd.getColumnName(i);
				colNameSet.add(colName);
			}

		} catch (SQLException sqlException) {
			// The handler always throws, so the return below is reached only when the metadata
			// read succeeds.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		}

		return colNameSet;
	}
}
