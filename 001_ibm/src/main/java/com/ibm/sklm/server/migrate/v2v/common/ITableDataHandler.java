package com.ibm.sklm.server.migrate.v2v.common;

import com.ibm.sklm.server.migrate.v2v.db.backup.TableNameDetails;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

/**
 * Per-table hooks of the migration backup (DBBackupV2V): how the rows of a source table are read
 * and turned into rows of the target schema.
 */
public interface ITableDataHandler {

	/**
	 * Lets a handler carry values from one hook to the next for the same table. Each handler
	 * chooses its own property names.
	 */
	public void addCustomProperty(String property, Object value);

	public Object getCustomProperty(String property);

	public boolean containsCustomProperty(String property);

	/** A source column that the target schema no longer has. */
	public boolean isObsolete(String colName);

	/** A target column that the source table does not have; its value comes from getObjectForColumn. */
	public boolean isNewColumn(String colName);

	/**
	 * Asked only for columns where isNewColumn is true. Its result is what the target row gets for
	 * that column.
	 */
	public Object getObjectForColumn(String colName) throws Exception;

	public Object getObjectForExistingColumn(String colName) throws Exception;

	/**
	 * Runs once per table, before any row is read. A handler that writes the table's data here
	 * must return false from processRows.
	 */
	public void preTableProcessing(Connection conn, TableNameDetails tableNameDetails, String backpFilePath,
			List<String> filePaths) throws Exception;

	public void preGetObjectofColumns(ResultSet rs) throws Exception;

	public void postGetObjectofColumns(ResultSet rs) throws Exception;

	/** Rows to add to the table (an SKLMDB written as <TABLE>_DEFAULT.xml), or null. */
	public Object addDefaultValues(TableNameDetails tableNameDetails) throws Exception;

	/** false when preTableProcessing already wrote the table's data. */
	public boolean processRows();

	public void postTableProcessing();
}
