/*
 * Changes the counter column of the current instance's row for a given prefix, either by adding an
 * increment to the stored value or by writing a fixed value. Each call opens its own connection,
 * turns off auto-commit, raises isolation to SERIALIZABLE where the driver supports it, reads the
 * row and then runs one UPDATE. The two public methods are synchronized on the singleton, so
 * within this JVM they never overlap. A change is committed only when exactly one row is updated;
 * otherwise it is rolled back and a TklmDataStoreException is thrown.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.AliasHandle;
import com.ibm.tklm.common.vobjects.SKLMInstance;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class AliasHandleUpdate {
	
	private KMSDebug debug = KMSDebug.getDebug();
	public static final String className = AliasHandleUpdate.class.getName();
	/**
	 * Lazily created; the null check in getInstance is not synchronized.
	 */
	private static AliasHandleUpdate theInstance = null;
	
	/**
	 * Parameter order is prefix and then instance id, matching the setString calls in both
	 * methods.
	 */
	private final String PREFIX_AND_INSTANCE_ID_BY_PREFIX_QUERY = "Select * from " + AliasHandleEntity.TABLE_NAME
			+ " where " 	+ AliasHandleEntity.PREFIX + "=?" + " AND "
							+ AliasHandleEntity.INSTANCEID + "=?";
	
	/**
	 * Parameter order is counter, prefix, instance id, so setLong goes to index 1.
	 */
	private final String UPDATE_QUERY = "Update " + AliasHandleEntity.TABLE_NAME + " set " 
										+ AliasHandleEntity.COUNTER_OFFSET + " = ?"
										+ " where " + AliasHandleEntity.PREFIX + " = ?"
										+ " AND " + AliasHandleEntity.INSTANCEID + " = ?"
										;
	
	public static AliasHandleUpdate getInstance() {
		if(theInstance == null)
			theInstance = new AliasHandleUpdate();
		return theInstance;
	}
	private AliasHandleUpdate() {
		
	}
	
	/**
	 * The row for this prefix and the current instance must exist before the call, since the new
	 * value is computed from the counter read in step 1. It returns the value written.
	 */
	public synchronized long updateAliasHandleCounterOffset(String vPrefix, long incrementalCounterOffsetValue) throws TklmDataStoreException {
		final String methodName = "incrementalCounterOffsetValue(prefix,incrementalCounterOffsetValue)";
		boolean updateResult = false;
		debug.entry("klmstoreapi", className, methodName);
		
		/*
		 * 1. Query DB for PREFIX and INSTANCE_ID
		 * 2. Update the row's counter in the DB
		 * 3. New counter = current counter from DB + incrementalCounterOffsetValue
		 */
		String instanceID = SKLMInstance.getSKLMInstance().getInstanceId();
		
		PreparedStatement prepSt = null;
		ResultSet rs = null;
		long rowChangeTokenVal = 0;
		long newCounterOffset = 0;
		
		AliasHandle aliasHandle = null;

		Connection conn = null;
		try {
			conn = ConnectionFactory.getInstance().getConnection();
			
			DatabaseMetaData dbmd = conn.getMetaData();
			// SERIALIZABLE keeps the read in step 1 and the write in step 2 consistent against
			// other connections, which the synchronized keyword cannot cover. On drivers without
			// it, the connection's default isolation stays in place.
			if(dbmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE)) {
				conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			}
			// Auto-commit is off; the update is committed only when exactly one row changed and is
			// rolled back otherwise.
			conn.setAutoCommit(false);
			
			//1.
			prepSt = conn.prepareStatement(PREFIX_AND_INSTANCE_ID_BY_PREFIX_QUERY);
			prepSt.setString(1, vPrefix);
			prepSt.setString(2, instanceID);
			
			rs = prepSt.executeQuery();
			// If several rows match, the last one parsed supplies the counter.
			while(rs.next()) {
				debug.trace("kmipserver", className, "ResultSet found :", "");
				aliasHandle = processRow(rs);
			}
			
			//3.
			newCounterOffset = (aliasHandle.getCounterOffset() + incrementalCounterOffsetValue);
			//2.
			prepSt = conn.prepareStatement(UPDATE_QUERY);
			// For example, with a stored counter of 100 and an increment of 5, the value 105 is
			// bound here and later returned.
			prepSt.setLong(1, newCounterOffset);
			prepSt.setString(2, vPrefix);
			prepSt.setString(3, instanceID);
			
			// updateCount is the number of rows the UPDATE matched for this prefix and instance.
			int updateCount = prepSt.executeUpdate();
			debug.trace("klmapi", className, "incrementalCounterOffsetValue(prefix,incrementalCounterOffsetValue)", "updateCount : "+updateCount);
			
			if (updateCount == 1) conn.commit(); else conn.rollback();
			// The connection is closed before the failure exception is thrown, and the finally
			// block closes it again.
			conn.close();
			// TklmDataStoreException is not an SQLException, so it skips the catch below and
			// reaches the caller after the finally block runs.
			if (updateCount != 1) 
				throw new TklmDataStoreException(
						"Fail to update AliasHandle row counter");
			
		}catch (SQLException sqlException) {
			// The handler is given Insert's class name and executeCustomQuery() as labels, so that
			// text is what shows in its output.
			Utils.defaultSqlExceptionHandler(Insert.class.getName(), "executeCustomQuery()", sqlException);
		} finally {
			try {
				if (prepSt != null)
					try {
						prepSt.close();
					} catch (SQLException sql1Exception) {
						Utils.defaultSqlExceptionHandler(Insert.class.getName(), "executeCustomQuery()",
								sql1Exception);
					}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				// Any exception raised while closing the connection is rethrown as
				// TklmDataStoreException with the same message.
				throw new TklmDataStoreException(ex.getMessage());
			}
		}
		
		debug.exit("klmstoreapi", className, methodName);
		// Returns the sum computed in step 3; it stays 0 if the SQL exception handler returns
		// without throwing.
		return newCounterOffset;
	}
	
	
	
	/**
	 * Same parsing as AliasHandleSearch.processRow: the object is created from PREFIX, and a NULL
	 * counter reads as 0.
	 */
	private AliasHandle processRow(ResultSet rs) throws TklmDataStoreException, SQLException {
		final String methodName = "processRow(ResultSet)";
		debug.entry("klmstoreapi", className, methodName);
		AliasHandle aliasHandle = null;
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
			Long counter = rs.getLong(AliasHandleEntity.COUNTER_OFFSET);
			aliasHandle.setCounterOffset(counter);
			debug.trace("klmstoreapi", className, "counter : "+ counter, "");
		}
		debug.exit("klmstoreapi", className, methodName);
		return aliasHandle;
	}
	
	
	/**
	 * vPrefix must be non-null because it is lowercased first. It returns the value passed in once
	 * exactly one row is updated.
	 */
	public synchronized long setAliasHandleCounterOffset(String vPrefix, long staticCounterOffsetValue) throws TklmDataStoreException {
		final String methodName = "setAliasHandleCounterOffset(prefix,staticCounterOffsetValue)";
		boolean updateResult = false;
		// The lowercased prefix is used in both queries, so only rows whose stored prefix is
		// already lowercase can match.
		vPrefix = vPrefix.toLowerCase();
		debug.entry("klmstoreapi", className, methodName);
		debug.trace("klmapi", className, methodName, "prefix : "+vPrefix+ "\t" +"staticCounterOffsetValue : " +staticCounterOffsetValue);
		/*
		 * 1. Query DB for PREFIX and INSTANCE_ID
		 * 2. Update the row's counter in the DB with staticCounterOffsetValue
		 */
		String instanceID = SKLMInstance.getSKLMInstance().getInstanceId();
		
		PreparedStatement prepSt = null;
		ResultSet rs = null;
		long newCounterOffset = 0;
		
		AliasHandle aliasHandle = null;

		Connection conn = null;
		try {
			conn = ConnectionFactory.getInstance().getConnection();
			
			DatabaseMetaData dbmd = conn.getMetaData();
			if(dbmd.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE)) {
				conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			}
			conn.setAutoCommit(false);
			
			//1.
			prepSt = conn.prepareStatement(PREFIX_AND_INSTANCE_ID_BY_PREFIX_QUERY);
			prepSt.setString(1, vPrefix);
			prepSt.setString(2, instanceID);
			
			rs = prepSt.executeQuery();
			while(rs.next()) {
				debug.trace("kmipserver", className, "ResultSet found :", "");
				aliasHandle = processRow(rs);
			}
			
			// The stored counter plays no part here. For example, 500 is written and returned
			// whatever value the row held before.
			newCounterOffset = staticCounterOffsetValue;
			//2.
			prepSt = conn.prepareStatement(UPDATE_QUERY);
			prepSt.setLong(1, newCounterOffset);
			prepSt.setString(2, vPrefix);
			prepSt.setString(3, instanceID);
			
			int updateCount = prepSt.executeUpdate();
			debug.trace("klmapi", className, methodName, "updateCount : "+updateCount);
			
			
			// Zero or multiple matched rows roll back the transaction, and the exception below
			// reports the failure.
			if (updateCount == 1) conn.commit(); else conn.rollback();
			conn.close();
			if (updateCount != 1) 
				throw new TklmDataStoreException(
						"Fail to Set AliasHandle row counter");
			
		}catch (SQLException sqlException) {
			// The same handler labels as the increment path are used, so log output does not name
			// this method.
			Utils.defaultSqlExceptionHandler(Insert.class.getName(), "executeCustomQuery()", sqlException);
		} finally {
			try {
				if (prepSt != null)
					try {
						prepSt.close();
					} catch (SQLException sql1Exception) {
						Utils.defaultSqlExceptionHandler(Insert.class.getName(), "executeCustomQuery()",
								sql1Exception);
					}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				// A failure while closing the connection replaces any earlier outcome with a
				// TklmDataStoreException.
				throw new TklmDataStoreException(ex.getMessage());
			}
		}
		
		debug.exit("klmstoreapi", className, methodName);
		// Returns staticCounterOffsetValue once the update commits.
		return newCounterOffset;
	}
	
}
