package com.ibm.sklm.server.migrate.ekm21.db.backup;

/**
 * The same table wrapper as the in-version backup uses, for the ekm21 SKLMDB model.
 */
public class TableNameDetails extends com.ibm.sklm.server.migrate.db.backup.TableNameDetails {

	/**
	 * Adds nothing. Each constructor passes its arguments unchanged to the in-version class.
	 */
	public TableNameDetails() {
		super();
	}

	public TableNameDetails(String tableName, String javaFieldName,
			Class tableClass, Class rowClass) {
		super(tableName, javaFieldName, tableClass, rowClass);
	}
}
