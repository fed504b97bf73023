/*
 * Backs up one page of a table's query results as an XML file, on its own thread. run moves state
 * from CREATED to INPROGRESS, then to SUCESSFUL or FAILED, and getProgress reports it to whoever
 * polls. createTablePageDetailsFile first builds the whole page in memory: it wraps the given SQL
 * so only rows startRowNum+1 to endRowNum come back, turns each column value into a form the row
 * object can hold, and adds each row to a fresh SKLMDB. It then writes that SKLMDB to dbbackupDir
 * and appends the file path to the caller-supplied filePaths list.
 */
package com.ibm.sklm.server.migrate.db.backup;

import com.ibm.sklm.server.migrate.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.helper.JAXBHelper;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

/**
 * Thread that writes one page of the results of the query to an xml file
 *
 */
public class TablePageThread extends Thread implements IProgress {
	private static final String CLASS_NAME = TablePageThread.class.getName();
	private static KMSDebug debug = KMSDebug.getInstance();
	final File dbbackupDir;
	final Connection conn;
	final TableNameDetails tableNameDetails;
	final String tableName;
	final int startRowNum;
	final int endRowNum;
	final String tableDataSql;
	List<String> filePaths;
	/**
	 * Written by the worker thread in run and read through getProgress.
	 */
	IProgress.State state;

	private void log(String txt) {
		debug.trace("all", CLASS_NAME, "log", txt);
	}

	private void logError(String txt, Throwable th) {
		debug.trace("all", CLASS_NAME, "log", txt, th);
	}

	public TablePageThread(File dbbackupDir, Connection conn, List<String> filePaths,
			TableNameDetails tableNameDetails, String tableName, int startRowNum, int endRowNum, String tableDataSql) {
		// The name appears in every log line and in toString. For example, table KMTKEY with start
		// 0 and end 500 gives "KMTKEYstart=0end=500".
		setName(tableName + "start=" + startRowNum + "end=" + endRowNum);

		this.conn = conn;
		this.dbbackupDir = dbbackupDir;
		this.endRowNum = endRowNum;
		this.filePaths = filePaths;
		this.startRowNum = startRowNum;
		this.tableDataSql = tableDataSql;
		this.tableName = tableName;
		this.tableNameDetails = tableNameDetails;
		this.state = IProgress.State.CREATED;
	}

	@Override
	public IProgress.State getProgress() {
		return state;
	}

	@Override
	public void run() {
		state = IProgress.State.INPROGRESS;
		long start = System.currentTimeMillis();
		log("Started thread " + getName() + " at " + start);
		try {
			createTablePageDetailsFile(this.dbbackupDir, this.conn, this.filePaths, this.tableNameDetails, this.tableName,
					this.startRowNum, this.endRowNum, this.tableDataSql);
			state = IProgress.State.SUCESSFUL;
		} catch (Exception ex) {
			state = IProgress.State.FAILED;
		}
		long end = System.currentTimeMillis();
		log("Completed thread " + getName() + " at " + end);
		log("Time taken for thread " + getName() + " is " + (end - start) + "ms");
	}

	private void createTablePageDetailsFile(File dbbackupDir, Connection conn, List<String> filePaths,
			TableNameDetails tableNameDetails, String tableName, int startRowNum, int endRowNum, String sql)
					throws KLMException {
		SKLMDB sklmdb = new SKLMDB();
		Statement statement = null;
		ResultSet rs = null;
		try {
			// The table object is created by reflection and set on the SKLMDB field named by
			// getJavaFieldName, so each output document holds this one table only.
			Object table = tableNameDetails.getTableClass().newInstance();
			JAXBHelper.setField(sklmdb, tableNameDetails.getJavaFieldName(), table);
			long start = System.currentTimeMillis();
			// Selects only the rows numbered after startRowNum up to endRowNum
			String pagingSQL = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM(" + sql + "  FETCH FIRST "
					+ String.valueOf(endRowNum) + " ROWS ONLY) " + "AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
					+ String.valueOf(startRowNum);
			// With startRowNum 500 and endRowNum 1000, the inner query keeps the first 1000 rows
			// and numbers them 1 to 1000. The outer filter ROW_NUM > 500 then leaves rows 501 to
			// 1000.
			statement = conn.createStatement();
			rs = statement.executeQuery(pagingSQL);
			long end = System.currentTimeMillis();
			log("Time taken for executing query =" + pagingSQL + " is " + (end - start) + "ms");
			start = System.currentTimeMillis();
			List<TableColumnDetails> columnDetails = null;
			Map<String, Object> fieldsMap = null;
			int currentRow = 0;
			while (rs.next()) {
				Object row = tableNameDetails.getRowClass().newInstance();
				JAXBHelper.addRow(table, row);
				fieldsMap = new HashMap<String, Object>();
				// Column details are read once from the first row object and reused for every
				// later row. If the page has no rows, nothing is added and an XML file with an
				// empty table is still written.
				if (columnDetails == null) {
					columnDetails = JAXBHelper.getAllTableColumnDetails(row);
				}
				for (TableColumnDetails tableColumnDetails : columnDetails) {
					Object value = rs.getObject(tableColumnDetails.getColumnName());
					if (value != null) {
						// The Timestamp becomes an XMLGregorianCalendar built from a
						// GregorianCalendar in the JVM's default time zone.
						if (value instanceof java.sql.Timestamp) {
							GregorianCalendar cal = new GregorianCalendar();
							cal.setTime((java.sql.Timestamp) value);
							value = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
						}
						// For short-typed fields the value is cast to Integer before narrowing.
						// Any other type throws ClassCastException, which fails the whole page.
						if (tableColumnDetails.getJavaType().equals(Short.class)) {
							value = new Short(((Integer) value).shortValue());
						}
						if (tableColumnDetails.getJavaType().equals(short.class)) {
							value = ((Integer) value).shortValue();
						}
						// The Blob is read fully into memory, with its length cast to int. Drivers
						// without free() raise AbstractMethodError, which is only logged.
						if (value instanceof java.sql.Blob) {
							java.sql.Blob blobValue = (java.sql.Blob) value;
							int length = (int) blobValue.length();
							byte[] data = new byte[length];
							data = blobValue.getBytes(1, length);
							try {
								blobValue.free();
							} catch (AbstractMethodError e) {
								log(e.getMessage());
								blobValue = null;
							}
							value = data;
						}
						if (value instanceof java.sql.Clob) {
							java.sql.Clob clobValue = (java.sql.Clob) value;
							value = clobValue.getSubString(1, (int) clobValue.length());
						}
					}
					// Null column values are put as well, so the matching field is set to null.
					fieldsMap.put(tableColumnDetails.getJavaFieldName(), value);
				}
				JAXBHelper.setFields(row, fieldsMap);
				currentRow++;
			}
			end = System.currentTimeMillis();
			log("Time taken for creating xml " + getName() + " is " + (end - start) + "ms");
		} catch (Exception e) {
			logError(e.getMessage(), e);
			throw new KLMException(e);
		} finally {
			// Errors while closing are logged but not thrown, so they neither replace an earlier
			// exception nor fail an otherwise finished page.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logError(e.getMessage(), e);
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					logError(e.getMessage(), e);
				}
			}
		}
		long start = System.currentTimeMillis();
		// For example, /backup plus KMTKEY plus 500 gives /backup/KMTKEY500.xml. Adding
		// startRowNum keeps pages of the same table in separate files.
		String outputFilePath = dbbackupDir.getAbsolutePath() + File.separator + tableName + (startRowNum) + ".xml";
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outputFilePath);
			JAXBHelper.toXml(sklmdb, fos);
			// The path is added only after toXml returns. If marshalling fails, the path is left
			// out even though a partial file may exist.
			filePaths.add(outputFilePath);
		} catch (Exception e) {
			logError(e.getMessage(), e);
			throw new KLMException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logError(e.getMessage(), e);
				}
			}
		}
		long end = System.currentTimeMillis();
		log("Time taken for storing xml " + getName() + " is " + (end - start) + "ms");
	}

	@Override
	public String toString() {
		return super.getName();

	}

}
