package com.ibm.sklm.server.migrate.v2v.db.backup;

/**
 * The same column wrapper as the in-version backup uses, for the v2v SKLMDB model.
 */
public class TableColumnDetails extends com.ibm.sklm.server.migrate.db.backup.TableColumnDetails {

	public TableColumnDetails() {
		super();
	}

	public TableColumnDetails(String columnName) {
		super(columnName);
	}

	/**
	 * Passes all four values to the in-version class unchanged; this subclass adds no state.
	 */
	public TableColumnDetails(String columnName, String javaFieldName,
			String schemaType, Class javaType) {
		super(columnName, javaFieldName, schemaType, javaType);
	}
}
