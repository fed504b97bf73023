package com.ibm.tklm.server.db.dao.jdbc.impl;

import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;

import java.sql.DatabaseMetaData;

/**
 * 
 * 
 * 
 * This class implements the DatabaseSpecifics interface as a DB2 zOS-specific
 * RDBMS implementation.
 * 
 * 
 */

public class DB2zOSDatabaseSpecificImpl extends DatabaseSpecificsImpl {

  /**
   * 
   *
   * @param schema - the database schema name
   *
   * @param metaData - the JDBC metadata of the connected database
   *
   * @throws TklmStoreSqlException - if reading the metadata fails
   *
   */

  public DB2zOSDatabaseSpecificImpl(String schema, DatabaseMetaData metaData) 
    throws TklmStoreSqlException {

    // All metadata handling lives in DatabaseSpecificsImpl; this subclass adds no z/OS-specific
    // behaviour beyond what the shared constructor reads.
    super(schema, metaData);

  }

}
