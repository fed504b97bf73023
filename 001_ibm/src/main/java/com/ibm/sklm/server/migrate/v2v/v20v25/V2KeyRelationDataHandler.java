/*
 * Copies the KMT_KEYSTR_RN rows into a generated template file instead of processing them row by
 * row. preTableProcessing reads every source row into an in-memory SKLMDB object with a
 * placeholder keystore id. It writes that object to <table>_TEMPLATE.xml in the backup folder and
 * appends the path to filePaths. When the file is read back, handleTemplateData overwrites each
 * row's KEYSTOREID with the id of the keystore named defaultKeyStore. processRows returns false,
 * so the base class skips its per-row path.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.v2v.helper.JAXBHelper;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

public class V2KeyRelationDataHandler extends GenericTableDataHandler  {
	private enum COLS {UUID, ALIAS, DEVICE_TYPE_ID, KEYSTOREID, KEYPASSWORD};
	private static final String TABLE_NAME = Constants.TGT_DB_TABLES.KMT_KEYSTR_RN.name();
	
	protected static final String DEFAULT_KESTR_NAME = "defaultKeyStore";
	protected static final String DEFAULT_KEYSTR_UUID = "DUMMY-KEYSTORE-1";
		
	@Override
	public void preTableProcessing(Connection conn, TableNameDetails tableNameDetails, String backupFilePath, List<String> filePaths)
			throws Exception {
		super.preTableProcessing(conn, tableNameDetails, backupFilePath, filePaths);
		String tableName = tableNameDetails.getTableName();
		Statement selectSt = srcCon.createStatement();
		ResultSet devsRS = selectSt.executeQuery("Select * from "+tableName);
		// placeholder keystore id; the real one is set in handleTemplateData
		String keystrId = "?DEFAULTKEYSTORE?";
		
		SKLMDB sklmdb = new SKLMDB();
		// The table object is built from the class in tableNameDetails and attached to the SKLMDB
		// field named by getJavaFieldName, so rows added to it later appear in the written file.
		Object table = tableNameDetails.getTableClass().newInstance();
		JAXBHelper.setField(sklmdb, tableNameDetails.getJavaFieldName(), table);
		
		while (devsRS.next()) {
			populateDBFromGroup(tableName, devsRS, tableNameDetails, table, keystrId);
		}
		devsRS.close();
		selectSt.close();
		
		// now write the in-memory object into a template file
		
		String fileName = backupFilePath + File.separator + tableName +  "_TEMPLATE.xml";
		JAXBHelper.createBackupFile(fileName, sklmdb);

		// supply the created template file to the list of files to be processed
		filePaths.add(fileName);
	
	}
	
	
	private void populateDBFromGroup(String tgtTableName, ResultSet devsRS, TableNameDetails tableNameDetails, 
			Object table, String keystrId) throws Exception {
			String tableName = tableNameDetails.getTableName();
			log("===============================Processing Row= for Table="+tableName+"======================");
			// Each source row becomes one Row added to the shared table; the cast expects
			// getRowClass to give the KMT_KEYSTR_RN row type.
			SKLMDB.KMTKEYSTRRN.Row row = (SKLMDB.KMTKEYSTRRN.Row)tableNameDetails.getRowClass().newInstance();
			JAXBHelper.addRow(table, row);
			row.setUUID(devsRS.getString(COLS.UUID.name()));
			row.setALIAS(devsRS.getString(COLS.ALIAS.name()));
			row.setKEYPASSWORD(devsRS.getString(COLS.KEYPASSWORD.name()));
			row.setKEYSTOREID(keystrId);
			// getShort yields 0 when DEVICE_TYPE_ID is SQL NULL.
			row.setDEVICETYPEID(devsRS.getShort(COLS.DEVICE_TYPE_ID.name()));
		
	}
	@Override
	public boolean handleTemplateData(SKLMDB readSklmdb) throws KLMException {
		
		// The id is queried from srcCon once per call and written into every row of the read
		// template, replacing the placeholder.
		String v25KeystrId = getKeystoreId(srcCon);
		List<SKLMDB.KMTKEYSTRRN.Row> rows = readSklmdb.getKMTKEYSTRRN().getRow();
		for (int i=0; i<rows.size(); i++) {
			SKLMDB.KMTKEYSTRRN.Row row = rows.get(i);
			row.setKEYSTOREID(v25KeystrId);
		}
		// returning false as we do not need to process the read data
		return false;
	}
	
	
	
	/**
	 * Emits the columns in COLS order with one ? per column: INSERT INTO KMT_KEYSTR_RN(UUID,
	 * ALIAS, DEVICE_TYPE_ID, KEYSTOREID, KEYPASSWORD) VALUES (?, ?, ?, ?, ?).
	 */
	protected String getInsertSQL() {
		StringBuffer insertSQL = new StringBuffer("INSERT INTO ").append(TABLE_NAME).append('(');
		COLS[] cols = COLS.values();
		for (int i=0; i<cols.length; i++) {
			insertSQL.append(cols[i].name());
			if (i < cols.length - 1)
				insertSQL.append(", ");
		}
		insertSQL.append(") VALUES (");
		for (int i=0; i<cols.length; i++) {
			insertSQL.append('?');
			if (i < cols.length - 1)
				insertSQL.append(", ");
		}
		insertSQL.append(')');
		return insertSQL.toString();
	}

	/**
	 * Falls back to DUMMY-KEYSTORE-1 when no defaultKeyStore row exists, when its UUID is null or
	 * blank, or when the query throws.
	 */
	protected String getKeystoreId(Connection con) {
		String keystrId = DEFAULT_KEYSTR_UUID;
		try {
			String sql = "SELECT UUID FROM KMT_KEYSTR WHERE KEYSTORENAME = 'defaultKeyStore'";
			Statement uuidSt = con.createStatement();
			ResultSet uuidRS = uuidSt.executeQuery(sql);
			if (uuidRS.next()) {
				keystrId = uuidRS.getString(1);
			} 
			if (keystrId == null || keystrId.trim().length() == 0)
				keystrId = DEFAULT_KEYSTR_UUID;
			uuidRS.close();
			uuidSt.close();
		} catch (Exception e) {
			keystrId = DEFAULT_KEYSTR_UUID;
		}
		return keystrId;
		
	}

	@Override
	public boolean processRows() {
		// override and return false to not process individual rows
		return false;
	}
	
}
