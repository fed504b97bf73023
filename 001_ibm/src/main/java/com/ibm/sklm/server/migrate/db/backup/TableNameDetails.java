package com.ibm.sklm.server.migrate.db.backup;

/**
 * This is a wrapper around the JAXB table: the table name (the XML element name of the SKLMDB
 * field), the SKLMDB field that holds it, the table class and its nested Row class.
 */
public class TableNameDetails {

	/**
	 * Database table name, e.g. KMT_KEY; also the prefix of the page files (KMT_KEY0.xml).
	 */
	private String tableName;
	/**
	 * Name of the SKLMDB field that holds the table, such as kmtkey for KMT_KEY. Reflection finds
	 * the field by this exact name, so it must follow any rename of the field.
	 */
	private String javaFieldName;
	/**
	 * The table class, such as SKLMDB.KMTKEY; rowClass is then its nested class,
	 * SKLMDB.KMTKEY.Row.
	 */
	private Class tableClass;
	private Class rowClass;

	/**
	 * Leaves every member null until the setters fill them.
	 */
	public TableNameDetails() {

	}

	public TableNameDetails(String tableName, String javaFieldName,
			Class tableClass, Class rowClass) {
		super();
		this.tableName = tableName;
		this.javaFieldName = javaFieldName;
		this.tableClass = tableClass;
		this.rowClass = rowClass;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getJavaFieldName() {
		return javaFieldName;
	}

	public void setJavaFieldName(String javaFieldName) {
		this.javaFieldName = javaFieldName;
	}

	public Class getTableClass() {
		return tableClass;
	}

	public void setTableClass(Class tableClass) {
		this.tableClass = tableClass;
	}

	public Class getRowClass() {
		return rowClass;
	}

	public void setRowClass(Class rowClass) {
		this.rowClass = rowClass;
	}

	@Override
	public String toString() {
		// Only the table name, so lists and traces show KMT_KEY and the like.
		return tableName;
	}
}
