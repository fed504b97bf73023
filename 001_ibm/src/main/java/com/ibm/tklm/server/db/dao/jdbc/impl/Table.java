/*
 * Declares the view of one database table that the JDBC layer works with: its name, fully
 * qualified name, schema, columns, primary-key columns and a name-to-column map. It also builds
 * the column-list and parameter-placeholder strings used when composing SQL. The constants give
 * 1-based result positions for DatabaseMetaData.getColumns and getPrimaryKeys, for implementations
 * that read table metadata by index. STRING_BUFFER_SIZE is the starting capacity that
 * DatabaseSpecificsImpl uses when it builds its SQL strings.
 */
package com.ibm.tklm.server.db.dao.jdbc.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Table {

	/**
	 * 1-based positions of the columns in the DatabaseMetaData.getColumns result, in the order the
	 * JDBC standard defines them, for use with the ResultSet getters that take an index.
	 */
	public static final int COLUMN_METADATA_RESULTSET_INDEX_TABLE_CAT = 1;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_TABLE_SCHEM = 2;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_TABLE_NAME = 3;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_COLUMN_NAME = 4;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_DATA_TYPE = 5;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_TYPE_NAME = 6;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_COLUMN_SIZE = 7;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_BUFFER_LENGTH = 8;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_DECIMAL_DIGITS = 9;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_NUM_PREC_RADIX = 10;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_NULLABLE = 11;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_REMARKS = 12;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_COLUMN_DEF = 13;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_SQL_DATA_TYPE = 14;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_SQL_DATETIME_SUB = 15;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_CHAR_OCTET_LENGTH = 16;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_ORDINAL_POSITION = 17;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_IS_NULLABLE = 18;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_SCOPE_CATLOG = 19;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_SCOPE_SCHEMA = 20;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_SCOPE_TABLE = 21;
	public static final int COLUMN_METADATA_RESULTSET_INDEX_SOURCE_DATA_TYPE = 22;

	/**
	 * Positions in the DatabaseMetaData.getPrimaryKeys result: 4 is COLUMN_NAME and 5 is KEY_SEQ,
	 * the column's order within the key.
	 */
	public static final int PRIMARY_KEY_COLUMN_INDEX = 4;
	public static final int PRIMARY_KEY_KEY_SEQUENCE_INDEX = 5;

	/**
	 * Starting capacity for StringBuffer objects that build SQL text; a longer statement simply
	 * grows the buffer.
	 */
	public static final int STRING_BUFFER_SIZE = 512;

	public String getTableName();
	
	public String getFullyQualifiedTableName();

	public String getSchema();
	
	public List<TableColumn> getColumns();

	public Set<TableColumn> getPrimaryKeyColumns();

	/**
	 * Method to return a map of TableColumn objects. The map keys are the column
	 * names that the TableColumn object represent.
	 * 
	 * @return Map<String, TableColumn>
	 */
	public Map<String, TableColumn> getColumnNameMap();

	public String getTableColumnListString(String qualifier);

	/**
	 * With the flag set, generated columns are left out of the list.
	 */
	public String getTableColumnListString(String qualifier, boolean skipAutoParams);

	public String getParameterList();

	/**
	 * With the flag set, generated columns get no placeholder.
	 */
	public String getParameterList(boolean skipAutoParams);
}
