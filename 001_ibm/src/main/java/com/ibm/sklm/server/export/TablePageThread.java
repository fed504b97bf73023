/*
 * Exports one page of a table's rows to its own XML file on a separate thread. The constructor
 * stores the query, row range and output settings and sets the state to CREATED; run moves it to
 * INPROGRESS and then to SUCESSFUL or FAILED, which callers read through getProgress.
 * createTablePageDetailsFile wraps the given SQL in a row-numbered paging query, fills one row
 * object per result row through JAXBHelper, passing each field map through the optional
 * RowModifier, then writes the SKLMDB to a file and adds its path to the caller's filePaths list.
 */
package com.ibm.sklm.server.export;

import com.ibm.sklm.server.migrate.db.backup.IProgress;
import com.ibm.sklm.server.migrate.db.backup.TableColumnDetails;
import com.ibm.sklm.server.migrate.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.helper.JAXBHelper;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

public class TablePageThread extends Thread implements IProgress {
	private static final String CLASS_NAME = TablePageThread.class.getName();
	private static KMSDebug debug = KMSDebug.getInstance();

	private void log(String txt) {
		debug.trace("all", CLASS_NAME, "log", txt);
	}

	private void logError(String txt, Throwable th) {
		debug.trace("all", CLASS_NAME, "log", txt, th);
	}

	final File dbexportDir;
	final Connection conn;
	final TableNameDetails tableNameDetails;
	final String tableName;
	final int startRowNum;
	final int endRowNum;
	final String tableDataSql;

	List<String> filePaths;
	IProgress.State state;

	RowModifier rowModifier;

	public TablePageThread(File dbexportDir, Connection conn, List<String> filePaths, TableNameDetails tableNameDetails,
			String tableName, int startRowNum, int endRowNum, String tableDataSql, RowModifier rowModifier) {
		// The name joins table and range without separators, e.g. table KEYS with rows 0 to 500
		// gives "KEYSstart=0end=500"; toString returns this name.
		setName(tableName + "start=" + startRowNum + "end=" + endRowNum);
		this.conn = conn;
		this.dbexportDir = dbexportDir;
		this.endRowNum = endRowNum;
		this.filePaths = filePaths;
		this.startRowNum = startRowNum;
		this.tableDataSql = tableDataSql;
		this.tableName = tableName;
		this.tableNameDetails = tableNameDetails;
		this.rowModifier = rowModifier;
		state = IProgress.State.CREATED;

	}

	@Override
	public IProgress.State getProgress() {
		return state;
	}

	/**
	 * Exceptions stop here: they only set FAILED, having been logged inside
	 * createTablePageDetailsFile, so a caller learns the outcome by polling getProgress.
	 */
	public void run() {
		state = IProgress.State.INPROGRESS;
		long start = System.currentTimeMillis();
		log("Started thread " + getName() + " at " + start);
		try {
			createTablePageDetailsFile(dbexportDir, conn, filePaths, tableNameDetails, tableName, startRowNum,
					endRowNum, tableDataSql, rowModifier);
			state = IProgress.State.SUCESSFUL;
		} catch (Exception ex) {
			state = IProgress.State.FAILED;

		}
		long end = System.currentTimeMillis();
		log("Completed thread " + getName() + " at " + end);
		log("Time taken for thread " + getName() + " is " + (end - start) + "ms");
	}

	private void createTablePageDetailsFile(File dbexportDir, Connection conn, List<String> filePaths,
			TableNameDetails tableNameDetails, String tableName, int startRowNum, int endRowNum, String sql,
			RowModifier rowModifier) throws KLMException {

		SKLMDB sklmdb = new SKLMDB();
		Statement statement = null;
		try {
			// The empty table object is placed into the SKLMDB field named for this table, so the
			// rows added to it below end up in the written document.
			Object table = tableNameDetails.getTableClass().newInstance();
			JAXBHelper.setField(sklmdb, tableNameDetails.getJavaFieldName(), table);

			long start = System.currentTimeMillis();
			// Worked example: startRowNum 100 and endRowNum 200 limit the inner query to its first
			// 200 rows, number them 1 to 200 and keep ROW_NUM above 100, that is rows 101 to 200.
			// The start is exclusive and the end inclusive, so a page ending at 100 and one
			// starting at 100 do not overlap.
			String pagingSQL = "SELECT * FROM (" + "SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
					+ sql + "  FETCH FIRST " + String.valueOf(endRowNum)
					+ " ROWS ONLY) AS INNER_TABLE) AS OUTER_TABLE " + "WHERE OUTER_TABLE.ROW_NUM > "
					+ String.valueOf(startRowNum);

			statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(pagingSQL);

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

				// Column details are read once from the first row object and reused, since every
				// row is an instance of the same row class; the extra ROW_NUM column is never read
				// because only these columns are looked up.
				if (columnDetails == null) {
					columnDetails = JAXBHelper.getAllTableColumnDetails(row);
				}

				for (TableColumnDetails tableColumnDetails : columnDetails) {

					Object value = rs.getObject(tableColumnDetails.getColumnName());

					if (value != null) {
						if (value instanceof Timestamp) {
							GregorianCalendar cal = new GregorianCalendar();
							cal.setTime((Timestamp) value);

							value = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
						}
						// Short fields are expected to arrive from the driver as Integer and are
						// narrowed, boxed for Short and primitive for short.
						if (tableColumnDetails.getJavaType().equals(Short.class)) {
							value = new Short(((Integer) value).shortValue());
						}
						if (tableColumnDetails.getJavaType().equals(Short.TYPE)) {
							value = ((Integer) value).shortValue();
						}
						if (value instanceof Blob) {
							Blob blobValue = (Blob) value;
							// The whole blob is copied into a byte array, with JDBC positions
							// starting at 1. A driver without free() raises AbstractMethodError,
							// which is logged and ignored so the row still gets its bytes.
							int length = (int) blobValue.length();
							byte[] data = new byte[length];
							data = blobValue.getBytes(1, length);
							try {
								blobValue.free();
							} catch (java.lang.AbstractMethodError e) {
								log(e.getMessage());
								blobValue = null;
							}
							value = data;
						}
						if (value instanceof Clob) {
							Clob clobValue = (Clob) value;
							value = clobValue.getSubString(1, (int) clobValue.length());
						}
					}

					fieldsMap.put(tableColumnDetails.getJavaFieldName(), value);

				}

				// The modifier receives the complete field map, and the map it returns, not the
				// original, is what gets applied to the row.
				if (rowModifier != null) {
					fieldsMap = rowModifier.modifyRow(fieldsMap);
				}
				JAXBHelper.setFields(row, fieldsMap);
				currentRow++;
			}

			end = System.currentTimeMillis();
			log("Time taken for creating xml " + getName() + " is " + (end - start) + "ms");

		} catch (Exception e) {
			// unable to copy the content
			logError(e.getMessage(), e);
			throw new KLMException(e);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					logError(e.getMessage(), e);
				}
			}
		}

		// Now persist the sklmdb
		long start = System.currentTimeMillis();
		// Reached only if the query phase succeeded, since that phase rethrows. The name is table
		// name plus start row, e.g. KEYS100.xml inside dbexportDir.
		String outputFilePath = dbexportDir.getAbsolutePath() + File.separator + tableName + startRowNum + ".xml";
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outputFilePath);
			JAXBHelper.toXml(sklmdb, fos);
			// The path is recorded only once toXml has finished without error.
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

	public String toString() {
		return super.getName();
	}

}
