/*
 * Copies each row of the certificate relation table from the source connection into an XML
 * template file, giving every row a placeholder keystore id. When that template data is handled
 * later, the placeholder is replaced with the UUID of the default keystore. preTableProcessing
 * reads the source rows through srcCon, builds one row per record with populateDBFromGroup, writes
 * the file and appends its path to filePaths. handleTemplateData then calls getKeystoreId once and
 * applies its result to every row that was read back.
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

public class V2CertRelationDataHandler extends GenericTableDataHandler{
	
	/**
	 * Columns of the KMT_CERTSTR_RN table
	 */
	private static enum COLS {
							/**
							 * The declaration order of these constants fixes both the column list
							 * and the placeholder count in getInsertSQL, so adding or reordering
							 * one changes the generated INSERT.
							 */
							UUID,
		    				ALIAS,		    				
		    				DEVICE_TYPE_ID,
		    				KEYSTOREID;
		    				
	};
	
	
	private static final String TABLE_NAME = Constants.TGT_DB_TABLES.KMT_CERTSTR_RN.name();
	private static final String SEL_SQL = "SELECT * FROM " + TABLE_NAME;
	/**
	 * getKeystoreId looks up this keystore name, and falls back to DEFAULT_KEYSTR_UUID when no
	 * usable UUID is found.
	 */
	protected static final String DEFAULT_KESTR_NAME = "defaultKeyStore";	
	protected static final String DEFAULT_KEYSTR_UUID = "DUMMY-KEYSTORE-1";

	@Override
	public void preTableProcessing(Connection conn, TableNameDetails tableNameDetails, String backupFilePath, List<String> filePaths) throws Exception {
		super.preTableProcessing(conn, tableNameDetails, backupFilePath, filePaths);		
		String tableName = tableNameDetails.getTableName();
		// The template file holds this placeholder in every row until handleTemplateData
		// overwrites KEYSTOREID with the looked-up id.
		String keystrId = "?DEFAULTKEYSTORE?";
		
		SKLMDB sklmdb = new SKLMDB();
		Object table = tableNameDetails.getTableClass().newInstance();
		// The table object is attached to the SKLMDB before any rows exist, so rows added to it
		// later end up in the document written by createBackupFile.
		JAXBHelper.setField(sklmdb, tableNameDetails.getJavaFieldName(), table);
		
		Statement selSt = srcCon.createStatement();		
		ResultSet selRS = selSt.executeQuery(SEL_SQL);
		while(selRS.next()){			
			populateDBFromGroup(tableName, selRS, tableNameDetails, table, keystrId);
		}
		selRS.close();
		selSt.close();
		// For example, backupFilePath "/bk" gives "/bk/KMT_CERTSTR_RN_TEMPLATE.xml" on a system
		// that uses "/" as the separator.
		String fileName = backupFilePath + File.separator + tableName + "_TEMPLATE.xml";
		JAXBHelper.createBackupFile(fileName, sklmdb);
		filePaths.add(fileName);
	}
	
	/***
	 * Create rows from one row from old certstrrn table.
	 * @throws Exception
	 */
	private void populateDBFromGroup(String tgtTableName, ResultSet devsRS, TableNameDetails tableNameDetails, Object table, String keystrId) throws Exception {		
		String tableName = tableNameDetails.getTableName();
		log("===============================Processing Row for Table=" + tableName + "======================");
		
		SKLMDB.KMTCERTSTRRN.Row row = (SKLMDB.KMTCERTSTRRN.Row) tableNameDetails.getRowClass().newInstance();
		// The row is attached first and filled afterwards, which works because the table keeps a
		// reference to the row.
		JAXBHelper.addRow(table, row);
		
						
		String uuid		= devsRS.getString(COLS.UUID.name());
		String alias	= devsRS.getString(COLS.ALIAS.name());
		row.setALIAS(alias);
		row.setUUID(uuid);
		row.setKEYSTOREID(keystrId);
		// By JDBC getShort rules, a NULL DEVICE_TYPE_ID is stored as 0.
		row.setDEVICETYPEID(devsRS.getShort(COLS.DEVICE_TYPE_ID.name()));
		
	}
	
	protected String getInsertSQL(){
		// With the four columns, the result is "INSERT INTO KMT_CERTSTR_RN(UUID, ALIAS,
		// DEVICE_TYPE_ID, KEYSTOREID) VALUES (?, ?, ?, ?)".
		StringBuffer insertSQL = new StringBuffer("INSERT INTO ").append(TABLE_NAME).append('(');
		COLS[] cols = COLS.values();
		for(int i=0; i<cols.length; i++){
			insertSQL.append(cols[i].name());
			if(i < cols.length -1) insertSQL.append(", ");
		}
		insertSQL.append(") VALUES (");
		for(int i=0; i<cols.length; i++){
			insertSQL.append('?');
			if(i < cols.length -1) insertSQL.append(", ");
		}
		insertSQL.append(')');
		return insertSQL.toString();
	}

	@Override
    public boolean processRows() {
	    return false;
    }
	

	
	@Override
	public boolean handleTemplateData(SKLMDB readSklmdb) throws KLMException{		
		super.handleTemplateData(readSklmdb);
		// The keystore id is looked up once and reused for every row that was read back.
		String keyStrId = getKeystoreId(srcCon);
		
		List<SKLMDB.KMTCERTSTRRN.Row> rows = readSklmdb.getKMTCERTSTRRN().getRow();
		for(int i=0; i<rows.size(); i++){
			SKLMDB.KMTCERTSTRRN.Row row = rows.get(i);			
			row.setKEYSTOREID(keyStrId);
		}
		return false;
	}

	/**
	 * Return default keystore UuId from old database if exists otherwise create a dummy one or if exception occurs
	 */
	protected String getKeystoreId(Connection con){
		// Starting from the fallback means it is returned when the query finds no row.
		String keystrId = DEFAULT_KEYSTR_UUID;
	    	
		try {				
			String sql = "SELECT UUID FROM KMT_KEYSTR WHERE KEYSTORENAME = '" + DEFAULT_KESTR_NAME + "'" ;
			Statement uuidSt = con.createStatement();
			ResultSet uuidRS = uuidSt.executeQuery(sql);
			if(uuidRS.next()){
				keystrId = uuidRS.getString(1);
			}
			// A row whose UUID is null or blank also falls back to the dummy id.
			if(keystrId == null || keystrId.trim().length() == 0){
				keystrId = DEFAULT_KEYSTR_UUID;  /*dummy case*/
			}
			uuidRS.close();
			uuidSt.close();
			
		} catch (Exception e) {
			// Any failure, from the SQL or elsewhere, is swallowed, and the dummy id is returned.
			keystrId = DEFAULT_KEYSTR_UUID;  /*dummy case*/
		}
		return keystrId;		
    }
}
