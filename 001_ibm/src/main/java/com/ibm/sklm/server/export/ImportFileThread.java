/*
 * Loads one exported XML file into a database table on its own thread. run sets the state to
 * INPROGRESS, calls insertFileDataToTable, and then sets SUCESSFUL or FAILED depending on whether
 * an exception escaped, so a poller can read getProgress without joining the thread. The load
 * reads the file through JAXBHelper and takes the column list from the first row. It builds one
 * INSERT with a placeholder for every column except MEMSEQNO and runs it once per row, after the
 * optional RowObjectModifier has rewritten that row. Values are converted on the way: XML
 * calendars become SQL timestamps and blobs become byte arrays.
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
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public class ImportFileThread extends Thread implements IProgress {
    private static final String CLASS_NAME = ImportFileThread.class.getName();
    private static KMSDebug debug = KMSDebug.getInstance();
    
	public static final String COLUMN_MEMSEQNO = "MEMSEQNO";

	final String databaseSchema;
	final Connection conn;
	final TableNameDetails tableNameDetails;
	final String tableName;
	final String filePath;
	List<String> filePaths;
	/**
	 * Set to CREATED in the constructor; run moves it to INPROGRESS and then to SUCESSFUL or
	 * FAILED.
	 */
	IProgress.State state;

	/**
	 * May be null, and then rows are inserted exactly as read from the file.
	 */
	RowObjectModifier rowModifier;

	private void log(String txt) {
  	  debug.trace("all", CLASS_NAME, "log", txt);
	}
	
	private void logError(String txt, Throwable th) {
	  	  debug.trace("all", CLASS_NAME, "log", txt, th);
		}

	public ImportFileThread(String databaseSchema, Connection conn, String tableName, TableNameDetails tableNameDetails,
			String filePath, RowObjectModifier rowModifier) {
		super();
		// ImportStatusTracker keys its running map on this name, so two threads built for the same
		// table and file would share one entry there.
		this.setName(tableName + " filePath=" + filePath);
		this.conn = conn;
		this.databaseSchema = databaseSchema;
		this.tableName = tableName;
		this.filePath = filePath;
		this.tableNameDetails = tableNameDetails;
		this.rowModifier = rowModifier;
		this.state = IProgress.State.CREATED;
	}

	public IProgress.State getProgress() {
		return state;
	}

	/**
	 * Catches every Exception, so a failed load shows up only as the FAILED state and in the log,
	 * never as an uncaught throw; Errors are not caught and still end the thread.
	 */
	public void run() {
		state = IProgress.State.INPROGRESS;
		long start = System.currentTimeMillis();
		log("Started thread " + getName() + " at " + start);
		try {
			insertFileDataToTable(databaseSchema, conn, tableName, tableNameDetails, filePath);
			state = IProgress.State.SUCESSFUL;
		} catch (Exception ex) {
	    	  logError("Error in thread " + getName(), ex);
			ex.printStackTrace();
			state = IProgress.State.FAILED;
		}

		long end = System.currentTimeMillis();
		log("Completed thread " + getName() + " at " + end);
		log("Time taken for thread " + getName() + " is " + (end - start) + "ms");
	}

	/**
	 * If the row list is null or empty, nothing is prepared or inserted and the method returns
	 * normally, which run then reports as SUCESSFUL.
	 */
	public void insertFileDataToTable(String databaseSchema, Connection conn, String tableName,
			TableNameDetails tableNameDetails, String filePath) throws KLMException, SQLException {

		SKLMDB readSklmdb = JAXBHelper.readXML(filePath);
		Object table = JAXBHelper.getField(readSklmdb, tableNameDetails.getJavaFieldName());

		List rows = JAXBHelper.getRows(table);
		List<TableColumnDetails> columnDetails = null;
		if (rows != null && rows.size() > 0) {
			// columnDetails is always null at this point, so the column list comes from the first
			// row and is assumed to fit every later row.
			if (columnDetails == null) {
				columnDetails = JAXBHelper.getAllTableColumnDetails(rows.get(0));
			}

			String insertSql = createPreparedStatemntSQL(databaseSchema, tableName, columnDetails);
			
			log("insertSql=" + insertSql);
			PreparedStatement insertPSSql = conn.prepareStatement(insertSql);

			for (int currentRow = 0; currentRow < rows.size(); currentRow++) {

				Object row = rows.get(currentRow);

				log("===============================Processing Row=" + currentRow + " for Table=" + tableName
						+ "======================");

		    	// The modifier runs before any field is read, so whatever it changes is what gets
		    	// inserted.
		    	if(rowModifier != null) {
		    		row = rowModifier.modifyRow(row);
		    	}
		    	
				// JDBC parameters start at 1 and MEMSEQNO has no placeholder, so this index
				// advances apart from columnIndex; with columns ID, MEMSEQNO, NAME, the ID value
				// binds to 1 and the NAME value to 2.
				int setColumnIndex = 1;
				for (int columnIndex = 0; columnIndex < columnDetails.size(); columnIndex++) {

					// table values from the file to insert
					TableColumnDetails tableColumnDetails = columnDetails.get(columnIndex);

					// skip memseqno column
					if (!tableColumnDetails.getColumnName().equals(COLUMN_MEMSEQNO)) {
						Object value = JAXBHelper.getField(row, tableColumnDetails.getJavaFieldName());
						
						// A null field skips the conversions and is bound as null by setObject.
						if (value != null) {
                            // Goes through GregorianCalendar to epoch milliseconds so the driver
                            // receives a java.sql.Timestamp.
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
                            // Blob positions start at 1; the contents are copied out and the blob
                            // is freed, so the statement receives a plain byte array.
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

                // Each row runs as its own statement and nothing here commits or rolls back, so
                // transactions are left to whoever owns conn.
                int numberOfInserts = insertPSSql.executeUpdate();
				log("inserted number of rows = " + numberOfInserts + " in  " + tableName);

			}
		}

	}

    /**
     * databaseSchema is joined straight onto the table name, so any dot separator must already be
     * part of it; with schema "S.", table T and columns A, B the result is "INSERT INTO S.T  (A, B
     * )  VALUES (  ? ,  ?  ) ".
     */
    private String createPreparedStatemntSQL(String databaseSchema,String tableName, List<TableColumnDetails> columnDetails) {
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
	 * Returns the thread name, which is what the tracker's status log prints for each thread.
	 */
	@Override
	public String toString() {
		return super.getName();
	}

}
