package com.ibm.sklm.server.migrate.v2v.common;

import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.tklm.common.exception.KLMException;

import java.sql.Connection;
import java.util.List;

/**
 * Per-table hooks of the migration restore (DBBackupV2V.restoreDatabase).
 */
public interface ITableRestoreDataHandler {

	/**
	 * Runs before the table's rows are written to the target database.
	 */
	public void preTableRestoreProcessing(Connection conn, TableNameDetails tableNameDetails, String backpFilePath)
			throws Exception;

	public void processDefaultValues(TableNameDetails tableNameDetails, String databaseSchema, Connection conn,
			List<String> defaultFiles) throws Exception;

	/** true when the handler has already written the template rows itself. */
	public boolean handleTemplateData(SKLMDB sklmdb) throws KLMException;

	/**
	 * Gets only the table name, unlike the earlier hooks, which get its TableNameDetails.
	 */
	public void postRestoreTableProcessing(Connection conn, String tableName) throws Exception;
}
