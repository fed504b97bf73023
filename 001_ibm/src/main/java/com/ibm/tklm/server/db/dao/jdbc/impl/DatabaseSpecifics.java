package com.ibm.tklm.server.db.dao.jdbc.impl;

import java.util.Map;

/**
 * 
 * 
 * 
 * This interface manages certain low-level primitives between Toolkit
 * and a particular instance of a RDBMS. The main purpose of the 
 * DatabaseSpecifics interface or database access implementation is to enable
 * compatibility among a variety of RDBMS systems with different JDBC 
 * driver deployments.
 * 
 * 
 */

public interface DatabaseSpecifics {

  /**
   * This is the copyright.
   */

  public static final String COPYRIGHT =

    "\nLicensed Materials - Property of Example Corp\n" +

    "(C)Copyright Example Corporation 2008.\nAll Rights Reserved\n" +

    "US Government Users Restricted Rights - Use, duplication\n" +

    "or disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";

  /**
   * This is a general SQL DELETE statement literal.
   */

  public static final String SQL_DELETE = " DELETE ";

  /**
   * This is a general SQL IN statement literal.
   */

  public static final String SQL_IN = " IN ";
  
  /**
  * This is a general SQL ORDER BY statement literal.
  */

  public static final String SQL_ORDER_BY = " ORDER BY ";

  /**
  * This is the SQL literal for ascending.
  */

  public static final String SQL_ASCENDING = " ASC ";

  /**
  * This is the SQL literal for descending.
  */

  public static final String SQL_DESCENDING = " DESC ";

  /**
  * This is a SQL AND literal.
  */

  public static final String SQL_AND = " AND ";

  /**
  * This is a SQL OR literal.
  */

  public static final String SQL_OR = " OR ";

  /**
  * This is a SQL UNION literal.
  */

  public static final String SQL_UNION = " UNION ";

  /**
  * This is a SQL ALL literal. (SELECT ALL)
  */

  public static final String SQL_ALL = " ALL ";

  /**
  * This is a SQL AS literal.
  */

  public static final String SQL_AS = " AS ";

  /**
  * This is a SQL SUM function.
  */

  public static final String SQL_SUM = " SUM ";

  /**
  * This is a SQL IS NULL literal.
  */

  public static final String SQL_IS_NULL = " IS NULL ";

  /**
  * This is a SQL IS NOT NULL literal.
  */

  public static final String SQL_IS_NOT_NULL = " IS NOT NULL ";

  /**
  * This is a SQL LIKE literal.
  */

  public static final String SQL_LIKE = " LIKE ";

  /**
  * This is the SQL LIKE wildcard literal.
  */

  public static final String SQL_PERCENT = "%";

  /**
  * This is a SQL LENGTH function for all DB2 products.
  */

  public static final String SQL_LENGTH = " LENGTH";

  /**
  * This is a SQL LENGTH function for all Cloudscape products.
  */

  public static final String SQL_CLOUDSCAPE_LENGTH = " CHARACTER_LENGTH";

  /**
  * This is a SQL LIKE ESCAPE CLAUSE literal.
  */

  public static final String SQL_LIKE_ESCAPE = " ESCAPE '\\'";

  /**
  * This is a SQL QUALIFIED NAME SEPARATOR literal.
  */

  public static final String SQL_QUALIFIED_NAME_SEPARATOR = ".";

  /**
  * This is a SQL DIVIDE literal.
  */

  public static final String SQL_DIVIDE = "/";

  /**
  * This is a SQL NOT_EQUALS literal.
  */

  public static final String SQL_NOT_EQUAL = "<>";

  /**
  * This is a SQL NOT literal.
  */

  public static final String SQL_NOT = " NOT ";

  /**
  * This is a SQL NOT EXISTS literal.
  */

  public static final String SQL_NOT_EXISTS = " NOT EXISTS ";

  /**
  * This is a SQL EXISTS literal.
  */

  public static final String SQL_EXISTS = " EXISTS ";

  /**
  * This is a SQL DISTINCT clause.
  */

  public static final String SQL_DISTINCT = " DISTINCT ";

  /**
  * This is a SQL NOT IN clause.
  */

  public static final String SQL_NOT_IN = " NOT IN ";

  /**
  * This is a SQL CONCAT clause.
  */

  public static final String SQL_CONCAT = " || ";

  /**
  * This is a SQL CEIL clause.
  */

  public static final String SQL_CEIL = " CEIL";

  /**
  * This is a SQL FLOOR clause.
  */

  public static final String SQL_FLOOR = " FLOOR";

  /**
  * This is a SQL ROUND clause.
  */

  public static final String SQL_ROUND = " ROUND";

  /**
  * This is a SQL 0 literal.
  */

  public static final String SQL_ZERO = "0";

  /**
  * This is a SQL 1 literal.
  */

  public static final String SQL_ONE = "1";

  /**
  * This is a SQL SUBSTR clause.
  */

  public static final String SQL_SUBSTR = " SUBSTR";

  /**
  * This is a SQL POSSTR clause.
  */

  public static final String SQL_POSSTR = " POSSTR";

  /**
  * This is a SQL ADD clause - the + sign in select statements.
  */

  public static final String SQL_ADD = " + ";

  /**
  * This is a SQL SUBTRACT clause - the - sign in select statements.
  */

  public static final String SQL_SUBTRACT = " - ";

  /**
  * This is a SQL REPLACE clause.
  */

  public static final String SQL_REPLACE = " REPLACE";

  /**
  * This is a SQL FOR UPDATE clause.
  */

  public static final String SQL_FORUPDATE = " FOR UPDATE ";

  /**
  * This is a SQL blank space literal.
  */

  public static final String SPACE = " ";

  /**
  * This is a SQL single quote literal.
  */

  public static final String QUOTE = "'";

  /**
  * This is a general SQL SELECT statement literal.
  */

  public static final String SQL_SELECT = " SELECT ";

  /**
  * This is a general SQL INSERT statement literal.
  */

  public static final String SQL_INSERT = " INSERT ";

  /**
  * This is a general SQL UPDATE statement literal.
  */

  public static final String SQL_UPDATE = " UPDATE ";

  /**
  * This is a general SQL INTO statement literal.
  */

  public static final String SQL_INTO = " INTO ";

  /**
  * This is a general SQL VALUES statement literal.
  */

  public static final String SQL_VALUES = " VALUES ";

  /**
  * This is a general SQL FROM statement literal.
  */

  public static final String SQL_FROM = " FROM ";

  /**
  * This is a general SQL WHERE statement literal.
  */

  public static final String SQL_WHERE = " WHERE ";

  /**
  * This is a general SQL PARAMETER literal - '?'.
  */

  public static final String SQL_PARAMETER = "?";

  /**
  * This is a general SQL COUNT statement literal.
  */

  public static final String SQL_COUNT = " COUNT ";

  /**
  * This is a general SQL SET statement literal.
  */

  public static final String SQL_SET = " SET ";

  /**
  * This is a general SQL OPEN_PARENTHESIS statement literal.
  */

  public static final String SQL_OPEN_PAREN = "(";

  /**
  * This is a general SQL CLOSE_PARENTHESIS statement literal.
  */

  public static final String SQL_CLOSE_PAREN = ")";

  /**
  * This is a general SQL COMMA statement literal.
  */

  public static final String SQL_COMMA = ",";

  /**
  * This is a general SQL EQUALS literal.
  */

  public static final String SQL_EQUALS = "=";

  /**
  * This is a general SQL ASTERISK literal for all columns.
  */

  public static final String SQL_ALL_COLUMNS = "*";

  /**
  * This is a DB2 sequence value literal.
  */

  public static final String SQL_NEXTVAL_FOR = " NEXTVAL FOR ";

  /**
  * This is a DB2 sequence value literal.
  */

  public static final String SQL_PREVVAL_FOR = " PREVVAL FOR ";


  /**
  * This is a general metadata access property alias name literal.
  */

  public static final String PROPERTIES_ALIAS_NAME = "metadata";

  /**
  * This is the IS_NULLABLE column literal from the JDBC 
  * DatabaseMetaData column data.
  */

  public static final String JDBC_COLUMN_IS_NULLABLE = "YES";

  /**
  * This is the TYPE_NAME column literal from the JDBC
  * DatabaseMetaData table for BLOB data type name.
  */

  public static final String JDBC_BLOB_DATA_TYPE_NAME = "BLOB";

  /**
  * This is the TYPE_NAME column literal from the JDBC
  * DatabaseMetaData table for CLOB data type name.
  */

  public static final String JDBC_CLOB_DATA_TYPE_NAME = "CLOB";

  /**
  * This is a database product literal for Cloudscape.
  */

  public static final String RDBMS_CLOUDSCAPE = "DBMS:DB2J";

  /**
  * This is a database product literal for Oracle.
  */

  public static final String RDBMS_ORACLE = "ORACLE";

  /**
  * This is the product literal for DB2 zOS.
  */

  public static final String RDBMS_DB2_ZOS = "DSN";

  /**
  * This is the driver name literal for the DB2 Universal Driver.
  */

  public static final String DB2_UNIVERSAL_DRIVER = "Universal";

  /**
  * This is the product literal for DB2.
  */

  public static final String RDBMS_DB2 = "DB2";

  /**
  * This is the key column UUID literal.
  */

  public static final String KEY_UUID = "UUID";

  /**
  * This is the key column VERSION literal.
  */

  public static final String KEY_VERSION = "VERSION";

  /**
  * This is the key column ALIAS literal.
  */

  public static final String KEY_ALIAS = "ALIAS";

  /**
  * This is the key column DESCRIPTION literal.
  */

  public static final String KEY_DESCRIPTION = "DESCRIPTION";

  /**
  * This is the key column INITIALDATE literal.
  */

  public static final String KEY_INITIAL_DATE = "INITIALDATE";

  /**
  * This is the key column 
  * ORIGINALCREATIONDATE literal.
  */

  public static final String KEY_ORIGINAL_CREATION_DATE = 
    "ORIGINALCREATIONDATE";

  /**
  * This is the key column ACTIVEDATE literal.
  */

  public static final String KEY_ACTIVE_DATE = "ACTIVEDATE";

  /**
  * This is the key column RETIREDATE literal.
  */

  public static final String KEY_RETIRED_DATE = "RETIREDATE";

  /**
  * This is the key column EXPIREDDATE literal.
  */

  public static final String KEY_EXPIRED_DATE = "EXPIREDDATE";

  /**
  * This is the key column DELETIONDATE literal.
  */

  public static final String KEY_DELETION_DATE = "deletiondate";

  /**
  * This is the key column COMPROMISEDATE literal.
  */

  public static final String KEY_COMPROMISE_DATE = "compromisedate";

  /**
  * This is the schema major version property name literal.
  */

  public static final String SCHEMA_MAJOR_VERSION_PROPERTY_NAME = "SchemaMajorVersion";

  /**
  * This is the schema minor version property name literal.
  */

  public static final String SCHEMA_MINOR_VERSION_PROPERTY_NAME = "SchemaMinorVersion";

  /**
  * This is the schema ptf level property name literal.
  */

  public static final String SCHEMA_PTF_LEVEL_PROPERTY_NAME = "SchemaPtfLevel";

  /**
  * This is the properties table name column literal.
  */

  public static final String T_PROPERTIES_NAME = "PROPERTY_NAME";

  /**
  * This is the properties table value column literal.
  */

  public static final String T_PROPERTIES_VALUE = "PROPERTY_VALUE";
  
  /**
  * This is the table name suffix property name literal.
  */

  public static final String T_PROPERTY_SUFFIX = "TableNameSuffix";

  /**
   * Determines if the data source supports JDBC batch update
   * operations.
   * 
   * @return boolean -
   *
   *      True -
   *      Data source supports JDBC batch update operations
   *
   *      False -
   *      Data source does not support JDBC batch update operations
   * 
   */

  public boolean getSupportsBatchUpdates();

  /**
   * Sets whether this data source supports JDBC batch update operations.
   * 
   * @param supports -
   * 
   *      True -
   *      Data source supports JDBC batch update operations
   * 
   *      False -
   *      Data source does not support JDBC batch update operations 
   * 
   */

  public void setSupportsBatchUpdates(boolean supports);

  
  /**
   * Determines if the data source supports handling of BLOBs
   * by writing to a Java InputStream RDBMS column.
   * 
   * @return boolean -
   *
   *      True -
   *      Data source supports Java InputStream column usage
   *
   *      False -
   *      Data source does not support Java InputStream column usage
   * 
   */

  public boolean getSupportsBlobStreams();

  /**
   * Sets whether this data source supports handling of BLOBs
   * by writing to a Java InputStream RDBMS column.
   * 
   * @param supports -
   * 
   *      True -
   *      Data source supports Java InputStream column usage
   * 
   *      False -
   *      Data source does not support Java InputStream column usage
   * 
   */

  public void setSupportsBlobStreams(boolean supports);


  /**
   * Returns a literal database product name as received from the 
   * RDBMS JDBC driver.
   * 
   * @return String the database product name
   * 
   */
  
  public String getDatabaseProduct();
  
  /**
   * Returns a literal database URL name as received from the
   * RDBMS JDBC driver.
   *
   * @return String the database URL name
   *
   */
  
  public String getDatabaseURL();
  
  /**
   * Returns a literal database version as received from the 
   * RDBMS JDBC driver.
   * 
   * @return String the database version
   * 
   */
  
  public String getDatabaseVersion();

  /**
   * Returns the map of tables known to this implementation.
   *
   * @return Map the table map
   */
  
  public Map getTableMap();

}
