/*
 * Upserts the rows of an exported XML file into a table, matched on the UUID column. It reuses the
 * parent's constructor, fields and state handling, but replaces the load. For each row it looks
 * for an existing row with the same uuid field. If one exists, it runs an UPDATE that sets every
 * column except UUID and matches on UUID; if not, it runs an INSERT of every column except
 * MEMSEQNO. All three statements are built once from the first row's columns and reused. Rows are
 * written as read: the modifier given to the constructor is kept in the parent but this load never
 * calls it.
 */
package com.ibm.sklm.server.export;

import com.ibm.sklm.server.migrate.db.backup.IProgress;
import com.ibm.sklm.server.migrate.db.backup.TableColumnDetails;
import com.ibm.sklm.server.migrate.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.helper.JAXBHelper;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public class InsertUpdateFileThread extends ImportFileThread {
    private static final String CLASS_NAME = InsertUpdateFileThread.class.getName();
    private static KMSDebug debug = KMSDebug.getInstance();
    
	public static final String COLUMN_MEMSEQNO = "MEMSEQNO";
	/**
	 * The row identity column: left out of the UPDATE's SET list and bound once in its WHERE
	 * clause and in the lookup query.
	 */
	private static final String COLUMN_UUID = "UUID";


	/**
	 * Logs under this class's name; the parent's private log helpers cannot be reached from here.
	 */
	private void log(String txt) {
  	  debug.trace("all", CLASS_NAME, "log", txt);
	}
	
	private void logError(String txt, Throwable th) {
	  	  debug.trace("all", CLASS_NAME, "log", txt, th);
		}
	
	public InsertUpdateFileThread(String databaseSchema, Connection conn, String tableName, TableNameDetails tableNameDetails,
			String filePath, KeyObjectDataModifier keyObjectDataModifier) {
		// The modifier is stored in the parent's rowModifier field as a RowObjectModifier.
		super(databaseSchema, conn, tableName, tableNameDetails, filePath, keyObjectDataModifier);
	}

	public IProgress.State getProgress() {
		return state;
	}

	/**
	 * Same state steps as the parent: INPROGRESS, then SUCESSFUL, or FAILED if any Exception
	 * escapes the load.
	 */
	public void run() {
		state = IProgress.State.INPROGRESS;
		long start = System.currentTimeMillis();
		log("Started thread " + getName() + " at " + start);
		try {
			insertFileDataToTable(databaseSchema, conn, tableName, tableNameDetails, filePath);
			state = IProgress.State.SUCESSFUL;
		} catch (Exception ex) {
	    	 logError("Error in thread " + getName() ,ex);
			ex.printStackTrace();
			state = IProgress.State.FAILED;
		}

		long end = System.currentTimeMillis();
		log("Completed thread " + getName() + " at " + end);
		log("Time taken for thread " + getName() + " is " + (end - start) + "ms");
	}

	public void insertFileDataToTable(String databaseSchema, Connection conn, String tableName,
			TableNameDetails tableNameDetails, String filePath) throws KLMException, SQLException {

		SKLMDB readSklmdb = JAXBHelper.readXML(filePath);
		Object table = JAXBHelper.getField(readSklmdb, tableNameDetails.getJavaFieldName());

		List rows = JAXBHelper.getRows(table);
		List<TableColumnDetails> columnDetails = null;
		String insertSql = null;
		String updateSql = null;
		String selectSql = null;
		
		if (rows != null && rows.size() > 0) {
			// Built once from the first row; every later row is assumed to have the same fields.
			if (columnDetails == null) {
				columnDetails = JAXBHelper.getAllTableColumnDetails(rows.get(0));
				insertSql = createInsertPreparedStatemntSQL(databaseSchema, tableName, columnDetails);
				updateSql = createUpdatePreparedStatemntSQL(databaseSchema, tableName, columnDetails);
				selectSql = createSelectPreparedStatemntSQL(databaseSchema, tableName, columnDetails);

			}
			
			log("insertSql=" + insertSql);
			// All three statements are prepared before the loop and reused, and each execution
			// binds its parameters again.
			PreparedStatement insertPSSql = conn.prepareStatement(insertSql);
			PreparedStatement updatePSSql = conn.prepareStatement(updateSql);
			PreparedStatement selectPSSql = conn.prepareStatement(selectSql);

			for (int currentRow = 0; currentRow < rows.size(); currentRow++) {

				Object row = rows.get(currentRow);

				// The uuid field is read before any conversion; it picks the branch and also fills
				// the UPDATE's last placeholder.
				Object uuid = JAXBHelper.getField(row, "uuid");
				
				log("===============================Processing Row=" + currentRow + " for Table=" + tableName
						+ "======================");

		    	// One SELECT round trip per row decides between update and insert.
		    	if(rowExistsWithUUID(selectPSSql, uuid)) {

		    		// Update parameters follow the SET list order; with columns UUID, NAME,
		    		// MEMSEQNO, the NAME value binds to 1, MEMSEQNO to 2, and the uuid to 3 in the
		    		// WHERE clause.
		    		int setColumnIndex = 1;
		    		for (int columnIndex = 0; columnIndex < columnDetails.size(); columnIndex++) {

		    			// table values from the file to update
		    			TableColumnDetails tableColumnDetails = columnDetails.get(columnIndex);
		    			
		    			// the uuid column is only bound in the WHERE clause
		    			if (!tableColumnDetails.getColumnName().equals(COLUMN_UUID)) {
		    				Object value = JAXBHelper.getField(row, tableColumnDetails.getJavaFieldName());

		    				if (value != null) {
		    					// Same conversions as the parent's load: calendars become
		    					// Timestamps, and blobs are copied into byte arrays and freed.
		    					if (value instanceof XMLGregorianCalendar) {
		    						XMLGregorianCalendar cal = (XMLGregorianCalendar)value;
		    						value = new Timestamp(cal.toGregorianCalendar().getTimeInMillis());
		    					}
		    					
		    					if(tableColumnDetails.getJavaType().equals(Short.class)){
		    						value = ((Short)value);
		    					}
		    					if(tableColumnDetails.getJavaType().equals(short.class)){
		    						value = ((Short)value);
		    					}
		    					if(value instanceof Blob) {
		    						Blob blobValue = (Blob)value; 
		    						int length = (int)blobValue.length();
		    						byte []data = new byte[length];

		    						data = blobValue.getBytes(1, length);
		    						blobValue.free();
		    						value = data;

		    					}
		    				}

		    				updatePSSql.setObject(setColumnIndex, value);
		    				setColumnIndex++;
		    			}
		    		}
		    		// After the loop, setColumnIndex is one past the last SET placeholder, which
		    		// is the WHERE UUID=? parameter.
		    		updatePSSql.setObject(setColumnIndex, uuid);

		    		int numberOfUpdates = updatePSSql.executeUpdate();
		    		log("updated number of rows = " + numberOfUpdates + " in  " + tableName);

		    	} else {

		    		// The insert branch binds every column except MEMSEQNO, UUID included, in
		    		// column order.
		    		int setColumnIndex = 1;
		    		for (int columnIndex = 0; columnIndex < columnDetails.size(); columnIndex++) {

		    			// table values from the file to insert
		    			TableColumnDetails tableColumnDetails = columnDetails.get(columnIndex);
		    			
		    			// skip memseqno column
		    			if (!tableColumnDetails.getColumnName().equals(COLUMN_MEMSEQNO)) {
		    				Object value = JAXBHelper.getField(row, tableColumnDetails.getJavaFieldName());

		    				if (value != null) {
		    					if (value instanceof XMLGregorianCalendar) {
		    						XMLGregorianCalendar cal = (XMLGregorianCalendar)value;
		    						value = new Timestamp(cal.toGregorianCalendar().getTimeInMillis());
		    					}
		    					
		    					if(tableColumnDetails.getJavaType().equals(Short.class)){
		    						value = ((Short)value);
		    					}
		    					if(tableColumnDetails.getJavaType().equals(short.class)){
		    						value = ((Short)value);
		    					}
		    					if(value instanceof Blob) {
		    						Blob blobValue = (Blob)value; 
		    						int length = (int)blobValue.length();
		    						byte []data = new byte[length];

		    						data = blobValue.getBytes(1, length);
		    						blobValue.free();
		    						value = data;


		    					}
		    				}
		    				insertPSSql.setObject(setColumnIndex, value);
		    				setColumnIndex++;
		    			}
		    		}

		    		int numberOfInserts = insertPSSql.executeUpdate();
		    		log("inserted number of rows = " + numberOfInserts + " in  " + tableName);
		    	}
			}
		}

	}
	
	/**
	 * Returns true when the query yields at least one row; only the first row is looked at, and
	 * the UPDATE then changes every row whose UUID matches.
	 */
	private boolean rowExistsWithUUID( PreparedStatement selectPSSql, Object uuid) throws SQLException {
		selectPSSql.setObject(1, uuid);
		ResultSet rs = selectPSSql.executeQuery();
		if(rs.next()) {
			return true; 
		}
		return false;
	}

	/**
	 * Selects every column even though only whether a row exists is used; columnDetails is not
	 * read.
	 */
	private String createSelectPreparedStatemntSQL(String databaseSchema, String tableName,
			List<TableColumnDetails> columnDetails) {
		StringBuffer selectSql = new StringBuffer();
		selectSql.append("SELECT ").append("* ").append("FROM ").append(databaseSchema).append(tableName).append(" WHERE ").append(COLUMN_UUID).append("=?");
		return selectSql.toString();
	}

	/**
	 * With schema "S.", table T and columns UUID, NAME, this builds "UPDATE S.T SET NAME=?  WHERE
	 * UUID=?"; MEMSEQNO, unlike in the insert, is part of the SET list.
	 */
	private String createUpdatePreparedStatemntSQL(String databaseSchema,String tableName,
			List<TableColumnDetails> columnDetails) {
		StringBuffer updateSql = new StringBuffer();
		updateSql.append("UPDATE ").append(databaseSchema).append(tableName).append(" SET ");
		int columnsSize = columnDetails.size();
		for (int i = 0; i < columnsSize; i++) {
			TableColumnDetails tableColumnDetails = columnDetails.get(i);
			if (!tableColumnDetails.getColumnName().equals(COLUMN_UUID)) {
				updateSql.append(tableColumnDetails.getColumnName()).append("=?");
				if (i < columnsSize - 1) {
					updateSql.append(", ");
				} else {
					updateSql.append(" ");
				}
			}
		}
		updateSql.append(" WHERE ").append(COLUMN_UUID).append("=?");
		return updateSql.toString();
	}

	/**
	 * Built the same way as the parent's insert: every column except MEMSEQNO, with one
	 * placeholder each.
	 */
	private String createInsertPreparedStatemntSQL(String databaseSchema,String tableName, List<TableColumnDetails> columnDetails) {
		StringBuffer insertSql = new StringBuffer();
		insertSql.append("INSERT ").append("INTO ").append(databaseSchema).append(tableName).append("  (");
		int columnsSize = columnDetails.size();
		for (int i = 0; i < columnsSize; i++) {
			TableColumnDetails tableColumnDetails = columnDetails.get(i);
			if (!tableColumnDetails.getColumnName().equals(COLUMN_MEMSEQNO)) {
				insertSql.append(tableColumnDetails.getColumnName());
				if (i < columnsSize - 1) {
					insertSql.append(", ");
				} else {
					insertSql.append(" ) ");
				}
			}
		}
		insertSql.append(" VALUES ( ");
		for (int i = 0; i < columnsSize; i++) {
			TableColumnDetails tableColumnDetails = columnDetails.get(i);
			if (!tableColumnDetails.getColumnName().equals(COLUMN_MEMSEQNO)) {
				insertSql.append(" ? ");
				if (i < columnsSize - 1) {
					insertSql.append(", ");
				} else {
					insertSql.append(" ) ");
				}
			}
		}
		return insertSql.toString();
	}
	
	/**
	 * Returns the thread name, matching the parent's status logging.
	 */
	@Override
	public String toString() {
		return super.getName();
	}
}
