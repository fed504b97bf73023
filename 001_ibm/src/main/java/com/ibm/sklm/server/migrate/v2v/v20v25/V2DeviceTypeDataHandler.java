/*
 * Backs up the device-type table to an XML template file, and on restore drops read rows whose
 * names already exist in the target's master data. preTableProcessing reads every source row in
 * UUID order, copies five columns into a row object created by reflection, and writes the whole
 * tree to one file whose path it appends to filePaths. handleTemplateData loads the master device
 * types and hands both trees to removeMasterDataEntries, which replaces the read table with a
 * filtered copy.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.v2v.helper.JAXBHelper;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;

public class V2DeviceTypeDataHandler extends GenericTableDataHandler {

	private enum COLS {
		BASE_FAMILY_ID, NAME, ROLE_NAME, VERSION;
	}

	@Override
	public void preTableProcessing(Connection conn,
			TableNameDetails tableNameDetails, String backupFilePath,
			List<String> filePaths) throws Exception {
		// The inherited setup runs first because srcCon, used just below, is not set in this
		// class.
		super.preTableProcessing(conn, tableNameDetails, backupFilePath,
				filePaths);
		log("Backup Data for KMT_DEVICE_TYPE table...");

		String tableName = tableNameDetails.getTableName();
		Statement selStmt = srcCon.createStatement();
		ResultSet tblRows = selStmt.executeQuery("SELECT * FROM " + tableName
				+ " ORDER  by UUID ASC");

		SKLMDB sklmdb = new SKLMDB();

		// The table holder and each row are built reflectively from the classes in
		// tableNameDetails; the cast below assumes the row class is SKLMDB.KMTDEVICETYPE.Row,
		// otherwise it throws ClassCastException.
		Object table = tableNameDetails.getTableClass().newInstance();
		JAXBHelper.setField(sklmdb, tableNameDetails.getJavaFieldName(), table);

		SKLMDB.KMTDEVICETYPE.Row row;

		while (tblRows.next()) {
			log("===============================Processing Row for Table="
					+ tableName + "======================");
			row = (SKLMDB.KMTDEVICETYPE.Row) tableNameDetails.getRowClass()
					.newInstance();
			JAXBHelper.addRow(table, row);

			row.setBASEFAMILYID(tblRows.getShort(COLS.BASE_FAMILY_ID.name()));
			row.setUUID((short) tblRows.getInt("UUID"));
			row.setNAME(tblRows.getString(COLS.NAME.name()));
			row.setROLENAME(tblRows.getString(COLS.ROLE_NAME.name()));
			row.setVERSION(tblRows.getInt(COLS.VERSION.name()));
		}

		tblRows.close();
		selStmt.close();

		// For example, backupFilePath "/bk" and table KMT_DEVICE_TYPE give
		// "/bk/KMT_DEVICE_TYPE_TEMPLATE.xml" on a system whose separator is "/".
		String fileName = backupFilePath + File.separator + tableName
				+ "_TEMPLATE.xml";
		JAXBHelper.createBackupFile(fileName, sklmdb);
		filePaths.add(fileName);
		log("---- DONE bacakup data for KMT_DEVICE_TYPE table ----");
	}

	@Override
	public boolean handleTemplateData(SKLMDB readSklmdb) throws KLMException {
		SKLMDB masterSklmdb = JAXBHelper
				.getMasterDataForTable("KMT_DEVICE_TYPE");
		log("Adding new target table specific device types...");
		removeMasterDataEntries(readSklmdb, masterSklmdb);
		// The filtered rows stay in readSklmdb for the caller to use.
		return false;
	}

	/**
	 * Collects master NAMEs into a set, then builds a new table holding only read rows whose NAME
	 * is absent from it, keeping their order; master {A, B} and read [A, C, B, D] leave [C, D].
	 */
	private void removeMasterDataEntries(SKLMDB readSklmdb, SKLMDB masterSklmdb) {
		HashSet<String> masterSet = new HashSet<String>();
		List<SKLMDB.KMTDEVICETYPE.Row> rows = masterSklmdb.getKMTDEVICETYPE()
				.getRow();
		SKLMDB.KMTDEVICETYPE.Row row;
		for (int i = 0; i < rows.size(); i++) {
			row = rows.get(i);
			masterSet.add(row.getNAME());
		}

		SKLMDB.KMTDEVICETYPE deviceType = new SKLMDB.KMTDEVICETYPE();
		rows = readSklmdb.getKMTDEVICETYPE().getRow();

		for (int i = 0; i < rows.size(); i++) {
			row = rows.get(i);
			if (masterSet.contains(row.getNAME()))
				log("ignoring device type=" + row.getNAME());
			else
				deviceType.getRow().add(row);
		}

		readSklmdb.setKMTDEVICETYPE(deviceType);
	}

	@Override
	public boolean processRows() {
		return false;
	}

}
