package com.ibm.tklm.server.db.dao.jdbc.impl;

import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;

import java.sql.DatabaseMetaData;

/**
 * 
 * 
 * 
 * This class implements the DatabaseSpecifics interface as a DB2-specific
 * RDBMS implementation.
 * 
 * 
 */

public class DB2DatabaseSpecificImpl extends DatabaseSpecificsImpl {

  /**
   * 
   * @param schema - the database schema name
   * 
   * @param metaData - the JDBC metadata of the connected database
   * 
   * @throws TklmStoreSqlException - if reading the metadata fails
   * 
   */
  
  public DB2DatabaseSpecificImpl(String schema, DatabaseMetaData metaData) 
    throws TklmStoreSqlException {

    // All metadata handling lives in DatabaseSpecificsImpl; this subclass adds no DB2-specific
    // behaviour, so the factory's choice of class is the only difference it can make.
    super(schema, metaData);

  }

}
