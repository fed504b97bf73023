package com.ibm.sklm.server.migrate.db.backup;

/**
* This is a wrapper around the JAXB Table/column/type
*
*/
public class TableColumnDetails {
	
	 /**
	  * Database column name; restore compares it with MEMSEQNO to skip that column.
	  */
	 private String columnName;
     private String javaFieldName;
     private String schemaType;
     /**
      * Declared Java type of the field; Short and short are checked to convert integer values.
      */
     private Class javaType;

	public TableColumnDetails() {
		
	}
	

	public TableColumnDetails(String columnName) {
		this.columnName = columnName;
	}
	

	public TableColumnDetails(String columnName, String javaFieldName,
			String schemaType, Class javaType) {
		super();
		this.columnName = columnName;
		this.javaFieldName = javaFieldName;
		this.schemaType = schemaType;
		this.javaType = javaType;
	}
	
	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}
	/**
	 * @param columnName the columnName to set
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	/**
	 * @return the javaFieldName
	 */
	public String getJavaFieldName() {
		return javaFieldName;
	}
	/**
	 * @param javaFieldName the javaFieldName to set
	 */
	public void setJavaFieldName(String javaFieldName) {
		this.javaFieldName = javaFieldName;
	}
	/**
	 * @return the schemaType
	 */
	public String getSchemaType() {
		return schemaType;
	}
	/**
	 * @param schemaType the schemaType to set
	 */
	public void setSchemaType(String schemaType) {
		this.schemaType = schemaType;
	}
	/**
	 * @return the javaType
	 */
	public Class getJavaType() {
		return javaType;
	}
	/**
	 * @param javaType the javaType to set
	 */
	public void setJavaType(Class javaType) {
		this.javaType = javaType;
	}

	
	
}
