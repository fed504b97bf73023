/*
 * Copies the database's key-management tables to and from an archive of XML files. Backup counts
 * the rows of every table in the SKLMDB model and splits each table into key-ordered pages of
 * pageCount rows. Page threads, throttled by a BackupStatusTracker, write one JAXB XML file per
 * page, and the files are then packed into an archive and deleted. Restore unpacks an archive into
 * a fresh temporary directory, empties the listed tables in reverse order, then inserts each
 * table's rows in sequenceOfRestorev26 order through batched prepared statements. Both directions
 * use either a standalone DB2 connection built from MigrationConfig, with a schema prefix, or a
 * ConnectionFactory connection with unqualified table names, and close it when done.
 */
package com.ibm.sklm.server.migrate.db.backup;

import com.ibm.sklm.server.migrate.backup.JarFileUtils;
import com.ibm.sklm.server.migrate.backup.MigrationConfig;
import com.ibm.sklm.server.migrate.backup.MigrationConfigProperties;
import com.ibm.sklm.server.migrate.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.helper.JAXBHelper;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.ExternalDriverManagerConnectionProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class DBBackup implements MigrationConfigProperties { 
    /**
     * Rows per backup page, which is also the most rows one XML file holds.
     */
    private static int pageCount = 50000;
    private final static String CLASS_NAME = DBBackup.class.getName();
    private static KMSDebug debug = KMSDebug.getInstance();
    /**
     * Rows queued in a restore batch before executeBatch runs; the constructor may replace it with
     * the "insertBatchSize" Config value.
     */
    private static int insertBatchSize = 5000;
    /**
     * Must stay declared after debug and insertBatchSize: static initializers run in textual
     * order, so the constructor needs debug already set, and an insertBatchSize initializer placed
     * later would overwrite the configured value with 5000.
     */
    private static DBBackup dbBackup = new DBBackup();
    /**
     * Runs once when the class loads. Only a String value is parsed and any other type keeps 5000;
     * any exception, such as parsing "abc" or Config failing, restores 5000.
     */
    private DBBackup() {
        insertBatchSize = 5000;
        try {
            Config config = Config.getInstance();
            Object propertyValue = config.get("insertBatchSize");
            if (propertyValue != null && propertyValue instanceof String) {
                insertBatchSize = Integer.parseInt((String) propertyValue);
                debug.trace("all", CLASS_NAME, "log", "insertBatchSize=" + insertBatchSize);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            insertBatchSize = 5000;
            debug.trace("all", CLASS_NAME, "log", "insertBatchSize=" + insertBatchSize);

        }
    }
    public static DBBackup getInstance() {
        return dbBackup;
    }
    private void log(String txt) {
        debug.trace("all", CLASS_NAME, "log", txt);
    }
    private void logError(String txt, Throwable th) {
        debug.trace("all", CLASS_NAME, "log", txt, th);
    }
    /**
     * Makes <rootDirPath><separator><random UUID>_<dirName>, e.g. "/tmp" and "dbfiles" give
     * "/tmp/<uuid>_dbfiles", so each call gets a new name. mkdir creates only the last level and
     * its result is not checked, so the root must already exist.
     */
    public static File createTempDirectory(String rootDirPath, String dirName)
    {
        UUID uuid = UUID.randomUUID();
    	 StringBuilder dirFullPath=new StringBuilder();
    	  dirFullPath.append(rootDirPath).append(File.separator).append(uuid).append("_").append(dirName);
    	  File f = new File(dirFullPath.toString());
        f.mkdir();
        return f;
    }
    /**
     * Standalone restore: extraction goes under BACKUP_DIR, which defaults to the working
     * directory, and the archive is the path assigned just before the call, which replaces the
     * initial "backupFile" value.
     */
    public static void main(String[] args) throws KLMException {
        MigrationConfig migrationConfig = MigrationConfig.getInstance();
        String backupdir = migrationConfig.getProperty("BACKUP_DIR", System.getProperty("user.dir"));
        String backupFile = "backupFile";
        backupFile = "C:\\testbackup\\68a0ee0e-25fd-48f8-b2f6-bdff7baa534a_backupFile\\tklmDbArchive.jar";
        DBBackup.getInstance().restoreDatabase(backupdir, backupFile  , true);
       

    }
    /**
     * restoreDatabase inserts these tables front to back and deleteDataFromtables empties them
     * back to front, so moving a name changes both orders. Every name must be a table in the
     * SKLMDB model, because restore uses its mapTables lookup without a null check. Model tables
     * missing here are backed up but never restored.
     */
    static  String[] sequenceOfRestorev26 = new String[] { "KMT_TEMPL",
          "KMT_SCH_LMGR" , 
          "KMT_SCH_LMPR",
          "KMT_SCH_TASK",
          "KMT_SCH_TREG",
          "KMT_METADATA",
          "KMT_NOTIFICATION_POLICY", 
          "KMT_POLICY",
          "KMT_LICENSE", 
          "KMT_BACKUP",
          "KMT_DEVAUDIT",
          "KMT_MACHINE", 
          "KMT_DEVICE", 
          "KMT_KEYPOLICY_RN",
          "KMT_CERPOLICY_RN",
          "KMT_KMIP_OBJECT_OPAQUE",
          "KMT_KMIP_ATTR_OBJECTGROUP",
          "KMT_KMIP_ATTR_CRYPTOPARAMS",
          "KMT_KMIP_ATTR_CUSTOM",
          "KMT_KMIP_ATTR_DIGEST",
          "KMT_KMIP_ATTR_LINK",
          "KMT_KMIP_ATTR_ALTERNATIVE_NAME",
          "KMT_KMIP_ATTR_APPINFO",
          "KMT_KMIP_OBJECT_TEMPLATE",
          "KMT_KMIP_GLOBAL_NAMES",
          "KMT_CERT",
          "KMT_KEY",
          "KMT_DEVICE_TYPE",
          "KMT_KEYSTR",
          "KMT_MACHINE_DEVICE",
          "KMT_KMIP_OBJECT_TEMPLATE_BODY",
          "KMT_KMIP_ATTR_NAME",
          "KMT_KMIP_ATTR_CERTISSUER",
          "KMT_KMIP_ATTR_CERTSUBJECT",
          "KMT_KEYSTR_RN",
          "KMT_CLIENT",
          "KMT_DEVICE_TYPE_ATTRIBUTES",
          "KMT_CERTSTR_RN", 
          "KMT_GROUP",
          "KMT_KMIP_OBJECT_SECRET_DATA",
          "KMT_OBJECT",
          "KMT_OBJECT_CLIENT_RN",
          "KMT_KEY_GROUPS",
          "KMT_NOTIFICATIONS",
          "KMT_CLIENT_KEY_CERT_LIST",
          "KMT_GROUP_MEMBERS",
          "KMT_KEY_GROUP_MEMBERS"
           };

        /**
         * Emptied after the restore tables, also last entry first, but restore inserts nothing
         * into them.
         */
        static  String[] additonalDeleteTables = new String[] {
        "KMT_KMIP_CLIENT_ENCRYPT_DECRYPT",
        "KMT_ALIAS_HANDLE", 
        "KMT_CONFLICT_CHANGES", 
        "KMT_EXPORT_KEYGROUP_SUMMARY"};
        
        
        /**
         * Skipped on restore: createPreparedStatemntSQL leaves it out of the column and
         * placeholder lists and restoreDatabase binds no value for it, while backup still copies
         * it when the row class has that column.
         */
        public static final String COLUMN_MEMSEQNO = "MEMSEQNO"; 

        /**
         * Same as the three-argument form with a standalone connection.
         */
        public void restoreDatabase(String restoreDir, String restoreFile) throws KLMException {
        	restoreDatabase( restoreDir,  restoreFile, true);
        }
      
        /**
         * All deletes run before any insert. A failing delete or insert ends with KLMException
         * after the connection is closed; this method issues no rollback for the rows already
         * deleted or inserted.
         */
        public void restoreDatabase(String restoreDir, String restoreFile, boolean isStandalone) throws KLMException {
                // allFiles holds the paths readDBArchive returns for the extracted files; the
                // "<uuid>_dbfiles" directory is not removed here.
                File dbbackupDir = createTempDirectory(restoreDir, "dbfiles");
                List<String> allFiles = JarFileUtils.readDBArchive(dbbackupDir.getAbsolutePath(), restoreFile);
                SKLMDB sklmdb = new SKLMDB();
              List<TableNameDetails> tableNames = JAXBHelper.getAllTableNameDetails(sklmdb);
              // Keyed by table name so each entry of sequenceOfRestorev26 finds its JAXB field
              // name.
              Map<String, TableNameDetails> mapTables = getMapofTables(tableNames);
              String databaseSchema = null;
              Connection conn = null;
              // Standalone mode qualifies every table with DB_SCHEMA plus a dot, e.g.
              // "SKLMDB27.KMT_KEY"; otherwise names stay unqualified.
              if (isStandalone) {
                  conn = getLocalConnection();
                  databaseSchema = MigrationConfig.getInstance().getProperty(
                          "DB_SCHEMA", "SKLMDB27");
                  databaseSchema = databaseSchema + ".";
              } else {
                  conn = ConnectionFactory.getInstance().getConnection();
                  databaseSchema = "";
              }
              log("Conn=" + conn);
              
              try {
              // Runs outside the inner try, so its KLMException propagates without rewrapping; the
              // outer finally still closes the connection.
              deleteDataFromtables( conn, databaseSchema,  mapTables);
              
              try {
            	  for (String tableName:sequenceOfRestorev26) {
                  	  TableNameDetails tableNameDetails = mapTables.get(tableName);
                  	  log("Table Name=" + tableName);
                      log("Table Name Class=" + tableNameDetails.getJavaFieldName());
                      // Only files named <table><digits>.xml belong to this table, taken in
                      // allFiles order; with none, the table stays empty.
                      List<String> files = getFilesForTable(tableName, allFiles);
                      for (String filePath:files) {
                                    // Each file is a whole SKLMDB document holding one page of one
                                    // table; only this table's field is read.
                                    SKLMDB readSklmdb = JAXBHelper.readXML(filePath);
                                    Object table = JAXBHelper.getField(readSklmdb, tableNameDetails.getJavaFieldName());
                                    List rows = JAXBHelper.getRows(table);
                                    if (rows != null && rows.size() > 0) {

                                           List<TableColumnDetails> columnDetails = null;
                                                  
                                              if (columnDetails == null) {
                                                  // Column details come from the first row of each
                                                  // file and serve every row, so the SQL and the
                                                  // binding loop walk the same columns in the same
                                                  // order.
                                                  columnDetails = JAXBHelper.getAllTableColumnDetails(rows.get(0));
                                              }
                                              String insertSql = createPreparedStatemntSQL(databaseSchema, tableName, columnDetails);
                                              // A new prepared statement is built for each file
                                              // from that file's first row.
                                              PreparedStatement insertPSSql = conn.prepareStatement(insertSql);
                                              int insertCount = 0;
                                              for (int currentRow = 0; currentRow < rows.size(); currentRow++) {
                                                  Object row = rows.get(currentRow);
                                                  log("===============================Processing Row=" + currentRow + " for Table=" + tableName + "======================");
                                                  // JDBC parameters count from 1 and advance only for
                                                  // bound columns, so skipping MEMSEQNO keeps
                                                  // positions aligned with the placeholders: for
                                                  // columns A, MEMSEQNO, B, A binds to 1 and B to 2.
                                                  int setColumnIndex = 1;
                                                  for (int columnIndex = 0; columnIndex < columnDetails.size(); columnIndex++) {
                                                                      TableColumnDetails tableColumnDetails = columnDetails.get(columnIndex);
                                                                      if (!tableColumnDetails.getColumnName().equals(COLUMN_MEMSEQNO)) {
                                                                        Object value = JAXBHelper.getField(row, tableColumnDetails.getJavaFieldName());
                                                                        if (value != null) {
                                                                              // Reverses the backup conversion: the XML date
                                                                              // becomes a java.sql.Timestamp with the same epoch
                                                                              // milliseconds.
                                                                              if (value instanceof XMLGregorianCalendar) {
                                                                                  XMLGregorianCalendar cal = (XMLGregorianCalendar) value;
                                                                                  value = new Timestamp(cal.toGregorianCalendar().getTimeInMillis());
                                                                              }
                                                                              // These casts leave a Short unchanged and throw
                                                                              // ClassCastException, rethrown as KLMException, for
                                                                              // any other type.
                                                                              if (tableColumnDetails.getJavaType().equals(Short.class))  {
                                                                                  value = (Short) value;
                                                                              }
                                                                              if (tableColumnDetails.getJavaType().equals(short.class))  {
                                                                                  value = (Short) value;
                                                                              }
                                                                              // The Blob is read whole into a byte array and
                                                                              // freed, so the parameter gets plain bytes.
                                                                              if (value instanceof Blob) {
                                                                                  Blob blobValue = (Blob) value;
                                                                                  int length = (int) blobValue.length();
                                                                                  byte[] data = new byte[length];
                                                                                  data = blobValue.getBytes(1, length);
                                                                                  blobValue.free();
                                                                                  value = data;
                                                                              }
                                                                        }
                                                                        // A null value is passed to setObject as is, without
                                                                        // a SQL type.
                                                                        insertPSSql.setObject(setColumnIndex, value);
                                                                        setColumnIndex++; 

                                                                  }

                                                      } // for (int columnIndex = 0; columnIndex < columnDetails.size(); columnIndex++) 

                                                      // insertCount counts rows queued since the last
                                                      // executeBatch. With insertBatchSize 5000 the 5000th
                                                      // row arrives at count 4999, so the batch runs and
                                                      // the count resets; 12000 rows run batches at 5000
                                                      // and 10000 and leave 2000. A size of 1 runs every
                                                      // row at once.
                                                      insertPSSql.addBatch();
                                                      if (insertCount == (insertBatchSize - 1)) {
                                                          int[] numberOfInserts = insertPSSql.executeBatch();
                                                          log("inserted number of rows = " + numberOfInserts.length + " in  " + tableName);
                                                          insertCount = 0;
                                                      } else {
                                                          insertCount++;
                                                      }

                                              } // for (int currentRow = 0; currentRow < rows.size(); currentRow++) 
                                              // Flushes the last partial batch; when the row count
                                              // is an exact multiple of the batch size,
                                              // insertCount is 0 and nothing remains.
                                              if (insertCount > 0) {
                                                  int[] numberOfInserts = insertPSSql.executeBatch();
                                                  log("inserted remaining number of rows = " + numberOfInserts.length + " in  " + tableName);
                                              }

                              }
                      }
                      log("Inserted ="+ tableName);
                      
                  }
              } catch (Exception e) {
                  // Any failure while reading files or inserting is logged and wrapped in
                  // KLMException.
                  logError(e.getMessage(), e);
                  throw new KLMException(e);
              }
              } finally {
                  // Runs whether the restore succeeds or fails.
                  closeConnection(conn);
              }
        }
        /**
         * A later entry with the same table name replaces an earlier one.
         */
        private Map<String, TableNameDetails> getMapofTables(List<TableNameDetails> tableNames) {
            Map<String, TableNameDetails> tableMap = new HashMap<String, TableNameDetails>();
            for (TableNameDetails tableNameDetails:tableNames) {
                String tableName = tableNameDetails.getTableName();
                tableMap.put(tableName, tableNameDetails);
           }
           return tableMap;
        }

        /**
         * For schema "S.", table T and columns A, MEMSEQNO, B this gives "INSERT INTO S.T  (A, B )
         * VALUES (  ? ,  ?  ) ", one placeholder per kept column.
         */
        private String createPreparedStatemntSQL(String databaseSchema, String tableName,
                    List<TableColumnDetails> columnDetails) {
             //Create Insert Statements
            StringBuffer insertSql = new StringBuffer();
            insertSql.append("INSERT INTO ").append(databaseSchema).append(tableName).append("  (");
            int columnsSize = columnDetails.size();
          //Create  columns
            for (int i = 0; i < columnsSize; i++) {
                TableColumnDetails tableColumnDetails = columnDetails.get(i);
            		if (! tableColumnDetails.getColumnName().equals(COLUMN_MEMSEQNO)) {
		                insertSql.append(tableColumnDetails.getColumnName());
		                if (i < columnsSize - 1) {
		                    insertSql.append(", ");
		                } else {
		                    insertSql.append(" ) ");
		                }
            		}
            }

            insertSql.append(" VALUES ( ");
             //Create  placeholders
            for (int i = 0; i < columnsSize; i++) {
                TableColumnDetails tableColumnDetails = columnDetails.get(i);
            		if (! tableColumnDetails.getColumnName().equals(COLUMN_MEMSEQNO)) {
                		insertSql.append(" ? ");
                		if (i < columnsSize - 1) {
                    		insertSql.append(", ");
               	 		} else {
                    		insertSql.append(" ) ");
                		}
            		}
        	 }

            return insertSql.toString();
        }

        /**
         * Keeps paths that end in <separator><tableName><digits>, any character, then "xml",
         * matched against the whole path. Digits must follow the name directly, so "KMT_KEY" takes
         * "KMT_KEY0.xml" and "KMT_KEY50000.xml" but not "KMT_KEYSTR0.xml" or
         * "KMT_KEY_GROUPS0.xml".
         */
        private List<String> getFilesForTable(String tableName, List<String> allFiles) {
            // The backslash before the separator makes a Windows "\" match literally; before "/"
            // the escape is harmless.
            Pattern pattern = Pattern.compile(".*\\" + File.separator + tableName + "(\\d+).xml");
            List<String> files = new ArrayList<String>();
            for (String filePath:allFiles) {
                    Matcher matcher = pattern.matcher(filePath);
                    if (matcher.matches()) {
                          // group(1) is the page start row from the backup file name, e.g.
                          // "50000"; it is only logged.
                          log(matcher.group(0));
                          log(matcher.group(1));
                          files.add(filePath);
                    }
            }
            return files;
        }
        /**
         * Deletes every row, with no WHERE clause, of each restore table and then of each
         * additional table. A failing delete stops the sequence with KLMException, leaving the
         * tables already processed empty.
         */
        private void deleteDataFromtables(Connection conn, String databaseSchema, Map<String, TableNameDetails> mapTables) 
        		throws KLMException { 

            for (int i = 0; i < sequenceOfRestorev26.length; i++) {
            	 // For i = 0 this reads index length - 1, so "KMT_KEY_GROUP_MEMBERS" goes first
            	 // and "KMT_TEMPL" last.
            	 String tableName = sequenceOfRestorev26[(sequenceOfRestorev26.length - (i+1))];
            	 log("Deleting Table data=" + tableName);
            	 String deleteSql = "delete from " + databaseSchema  + tableName;
                 log("Number of Rows deleted =" + deleteTableData(conn, deleteSql));
            }
            for (int i = 0; i < additonalDeleteTables.length; i++) {
           	 String tableName = additonalDeleteTables[(additonalDeleteTables.length - (i+1))];
           	 log("Deleting Table data=" + tableName);
           	 String deleteSql = "delete from " + databaseSchema  + tableName;
                log("Number of Rows deleted =" + deleteTableData(conn, deleteSql));
           }

        }
        /**
         * Returns the row count executeUpdate reports; any error is logged and rethrown as
         * KLMException.
         */
        private int deleteTableData (Connection conn, String deleteSql)
        		throws KLMException {

           Statement statement = null;
           try {
               statement = conn.createStatement();
               return statement.executeUpdate(deleteSql);
           } catch (Exception e) {
               logError(e.getMessage(), e);
               throw new KLMException(e);
           }

       }
     /**
      * Same as the three-argument form with a standalone connection.
      */
     public String backupDatabase(String backupdir, String backupFile) throws KLMException {
    	 return  backupDatabase( backupdir,  backupFile, true);
     }
     
     /**
      * Writes every model table to XML files in a new "<uuid>_<backupFile>" directory, packs them
      * with JarFileUtils.writeDBArchive and returns the name it gives. The connection closes only
      * after backupDatabaseTables returns, and that method waits until the tracker reports
      * processing complete.
      */
     public String backupDatabase(String backupdir, String backupFile, boolean isStandalone) throws KLMException {
           File dbbackupDir = createTempDirectory(backupdir, backupFile);
           String databaseSchema = null;
           Connection conn;
           // Same connection choice as restore: standalone DB2 with a schema prefix, or the
           // factory's connection with unqualified names.
           if (isStandalone) {
                     conn = getLocalConnection();
                     databaseSchema = MigrationConfig.getInstance().getProperty(
                                    "DB_SCHEMA", "SKLMDB27");
                     databaseSchema = databaseSchema + ".";
           } else {
                     conn = ConnectionFactory.getInstance().getConnection();
                     databaseSchema = "";
           }
           log("Conn=" + conn);
           List<String> filePaths;
           try {
                     filePaths = backupDatabaseTables(databaseSchema, dbbackupDir, conn);
           } finally {
                     closeConnection(conn);
           }
           // Reached only if the table backup succeeded; an exception skips archiving and leaves
           // the XML files in place.
           String fileName = JarFileUtils.writeDBArchive(filePaths, dbbackupDir);
           // Removes only the page files; the temporary directory stays.
           deleteFiles(filePaths);
           return fileName;

     }

     /**
      * Null-safe; close errors are logged and swallowed, so they cannot replace an exception
      * already leaving the caller's try.
      */
     private void closeConnection(Connection conn) {
           if (conn != null) {
                     try {
                                    conn.close();
                     } catch (Exception e) {
                                    logError(e.getMessage(), e);
                     }
           }
     }

     /**
      * Files already gone are skipped, and the result of delete is not checked.
      */
     private void deleteFiles(List<String> filePaths) {
           
           for (String filePath:filePaths) {
                     File file = new File(filePath);
                     if (file.exists()) {
                                    file.delete();
                     }
           }
           

     }

     private List<String> backupDatabaseTables(String databaseSchema, File dbbackupDir, 
                Connection conn) throws KLMException {
          long start = System.currentTimeMillis();
          // Page threads add their files concurrently
          List<String> filePaths = Collections.synchronizedList(new ArrayList<String>());
          SKLMDB sklmdb = new SKLMDB();
           List<TableNameDetails> tableNames = JAXBHelper.getAllTableNameDetails(sklmdb);
           // A new page thread starts only when canStartNewThread allows it, and the method
           // returns only once isProcessingComplete is true.
           BackupStatusTracker backupStatusTracker = new BackupStatusTracker();
           try {
                     for (TableNameDetails tableNameDetails : tableNames) {
                     String tableName = tableNameDetails.getTableName();
                     log("Table Name=" + tableNameDetails.getTableName());

                     String countSql = "Select count(*) from " + databaseSchema + tableName;
                     // One count per table fixes its page bounds; getNumberOfRows returns -1 on an
                     // empty result, which skips the page loop just as 0 does.
                     int totalCount = getNumberOfRows(conn, countSql);
                     log("Total Records=" + totalCount);
                     int startRowNum = 0;
                     for (int i = 0; i < totalCount;) {
                                    startRowNum = i;
                                    // endRowNum is clipped to totalCount: with 120000 rows the
                                    // pages are 0-50000, 50000-100000 and 100000-120000; a table
                                    // with 0 rows gets no page and no file.
                                    int endRowNum = ((startRowNum + pageCount) > totalCount) ? totalCount : startRowNum + pageCount;
                                    String tableDataSql = "Select * from " + databaseSchema + tableName
                                                   + orderByKey(conn, databaseSchema, tableName);
                                    i = endRowNum;
                                    log("startRowNum=" + startRowNum + " endRowNum=" + endRowNum);
                                    // Wait until the tracker allows another page thread
                                    while (!backupStatusTracker.canStartNewThread()) {
                                    		try {
												// Polls every 15 seconds; an interrupt is printed
												// and the wait goes on, with the thread's interrupt
												// status cleared by the exception.
												Thread.sleep(15000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
                                    }
                                     // Every page thread receives the same Connection and the same
                                     // synchronized filePaths list.
                                     TablePageThread tablepageThread = new TablePageThread(dbbackupDir, 
                                                conn, filePaths, tableNameDetails, tableName, 
                                                startRowNum, endRowNum, tableDataSql);
                                     // Registered before start, so the tracker knows the thread
                                     // from the moment it can run.
                                     backupStatusTracker.registerThread(tablepageThread);
                                     tablepageThread.start();
                                     
                     }
                 }
                     // Waits in 15-second steps until the tracker reports processing complete;
                     // only then is filePaths returned.
                     while (!backupStatusTracker.isProcessingComplete()) {
                             try {
									Thread.sleep(15000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
                     }
                     long end = System.currentTimeMillis();
                     log("Time taken for taking databse backup  is " + (end-start) + "ms");
                     return filePaths;
           } catch (Exception e) {
                     // Any exception, including one from a count or metadata query, prints the
                     // tracker status and is rethrown as KLMException; threads already started are
                     // not stopped here.
                     backupStatusTracker.printStatus();
                     throw new KLMException(e);
           }
     }

     /**
      * Returns an ORDER BY on the table's primary key columns, or on all its columns when it has
      * no primary key, so that every page query numbers the rows in the same order.
      */
     private String orderByKey(Connection conn, String databaseSchema, String tableName)
                throws SQLException {
           // "SKLMDB27." becomes "SKLMDB27"; an empty prefix becomes null, which JDBC metadata
           // takes as no schema filter.
           String schema = databaseSchema.length() == 0 ? null
                          : databaseSchema.substring(0, databaseSchema.length() - 1);
           DatabaseMetaData metaData = conn.getMetaData();
           List<String> columns = new ArrayList<String>();
           // JDBC lists primary key columns ordered by COLUMN_NAME, not by key position.
           ResultSet rs = metaData.getPrimaryKeys(null, schema, tableName);
           while (rs.next()) {
                     columns.add(rs.getString("COLUMN_NAME"));
           }
           rs.close();
           if (columns.isEmpty()) {
                     // Without a primary key, rows are sorted on every column, which JDBC lists by
                     // ordinal position.
                     rs = metaData.getColumns(null, schema, tableName, null);
                     while (rs.next()) {
                                    columns.add(rs.getString("COLUMN_NAME"));
                     }
                     rs.close();
           }
           StringBuilder orderBy = new StringBuilder();
           for (String column : columns) {
                     // Names are double-quoted, so they are matched exactly as metadata returns
                     // them: key columns ID and NAME give ' ORDER BY "ID", "NAME"'. If neither
                     // lookup finds a column, the result is empty and no ORDER BY is added.
                     orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ", ").append('"').append(column).append('"');
           }
           return orderBy.toString();
     }

     /**
      * The first column is parsed through toString, so an Integer, Long or BigDecimal count all
      * work; a count above Integer.MAX_VALUE throws NumberFormatException, rethrown as
      * KLMException. Returns -1 when the query yields no row.
      */
     private int getNumberOfRows (Connection conn, String countSql)
                throws KLMException {

           Statement statement = null;
           try {
                     statement = conn.createStatement();
                     ResultSet rs = statement.executeQuery(countSql);
                     if (rs.next()) {
                                    Object value = rs.getObject(1);
                                    return Integer.parseInt(value.toString());
                     }
           } catch (Exception e) {
                     logError(e.getMessage(), e);
                     throw new KLMException(e);
           }
           return -1;

     }

     /**
      * Writes rows startRowNum+1 through endRowNum of one table to <table><startRowNum>.xml. The
      * rows are numbered with ROWNUMBER() OVER() in the order of sql, which pages line up on only
      * when sql orders the rows by a key (backupDatabaseTables adds one).
      */
     private void getTablePageDetails(File dbbackupDir, Connection conn, List<String> filePaths, 
                TableNameDetails tableNameDetails, String tableName, int startRowNum, int endRowNum, 
                String sql) throws KLMException {
           // A fresh SKLMDB holds only this table, so each XML file carries one table's page.
           SKLMDB sklmdb = new SKLMDB();
           try {
                     Object table = tableNameDetails.getTableClass().newInstance();
                     JAXBHelper.setField(sklmdb, tableNameDetails.getJavaFieldName(), table);
                     // Use paging
                     String pagingSQL = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
                                    + sql + "  FETCH FIRST " + String.valueOf(endRowNum) + " ROWS ONLY) "
                                    + "AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > "
                                    + String.valueOf(startRowNum);
                     // For start 50000 and end 100000 the query takes the first 100000 ordered
                     // rows and keeps ROW_NUM 50001 through 100000, so each page rereads every row
                     // before its end.
                     Statement statement = conn.createStatement();
                     ResultSet rs = statement.executeQuery(pagingSQL);
                     List<TableColumnDetails> columnDetails = null;
                     int currentRow = 0;
                     while (rs.next()) {
                              // Each result row becomes a new JAXB row object, added to the table
                              // before its fields are set.
                              Object row = tableNameDetails.getRowClass().newInstance();
                                    JAXBHelper.addRow(table, row);
                                    if (columnDetails == null) {
                                                  columnDetails = JAXBHelper.getAllTableColumnDetails(row);
                                    }
                                    log("===============================Processing Row=" + currentRow 
                                    		+ " for Table=" + tableName + "======================");
                                    for (TableColumnDetails tableColumnDetails : columnDetails) {
                                    // Values are fetched by the model's column names, which must
                                    // exist in the result; ROW_NUM is never copied.
                                    Object value = rs.getObject(tableColumnDetails.getColumnName());
                                    if (value != null) {
                                          // Convert SQL timestamps to XMLGregorianCalendar for the JAXB model
                                          if (value instanceof Timestamp) {
                                                        GregorianCalendar cal = new GregorianCalendar();
                                                        cal.setTime((Timestamp) value);
                                                        // Converted in the JVM default time zone;
                                                        // restoreDatabase reverses it through epoch
                                                        // milliseconds.
                                                        value = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
                                          }
                                          // These casts expect getObject to return Integer, as
                                          // JDBC maps SMALLINT; any other type throws
                                          // ClassCastException, rethrown as KLMException.
                                          if (tableColumnDetails.getJavaType().equals(Short.class))  {
                                              value = new Short(((Integer)value).shortValue());
                                          }
                                          if (tableColumnDetails.getJavaType().equals(short.class))  {
                                              value =  ((Integer)value).shortValue();
                                          }
                                          // The Blob is copied into a byte array so its value does
                                          // not depend on the result set afterwards.
                                          if (value instanceof Blob) {
                                                        Blob blobValue = (Blob) value;
                                                        int length = (int) blobValue.length();
                                                        byte[] data = new byte[length];
                                                        data = blobValue.getBytes(1, length);
                                                        try {
                                                        	  blobValue.free();
                                                        } catch (AbstractMethodError e) {
                                                        	  log(e.getMessage());
                                                        	  blobValue = null;
                                                        }
                                                        value = data;
                                          }
                                    }
                                    // Nulls are set too, so the row's field is explicitly null.
                                    JAXBHelper.setField(row, tableColumnDetails.getJavaFieldName(), value);

                                    }
                                    currentRow++;

                     }
           } catch (Exception e) {
                     logError(e.getMessage(), e);
                     throw new KLMException(e);
           }
           // Named <table><startRowNum>.xml, e.g. "KMT_CERT50000.xml", the form getFilesForTable
           // matches on restore.
           String outputFilePath = dbbackupDir.getAbsolutePath() + File.separator + tableName + startRowNum + ".xml";
           FileOutputStream fos = null;
           try {
                     fos = new FileOutputStream(outputFilePath);
                     JAXBHelper.toXml(sklmdb, fos);
                     // Added only after the XML is written, so a failed page contributes no path.
                     filePaths.add(outputFilePath);
           } catch (Exception e) {
                     logError(e.getMessage(), e);
                     throw new KLMException(e);
           } finally {
                     if (fos != null) {
                                    try {
                                                  fos.close();
                                    } catch (IOException e) {
                                                  logError(e.getMessage(), e);
                                    }
                     }
           }

     }




     private Connection getLocalConnection() {
           MigrationConfig migrationConfig = MigrationConfig.getInstance();
           String databaseIP = migrationConfig.getProperty("DB_IP", "localhost");
           String databasePort = migrationConfig.getProperty("DB_PORT", "50030");
           String databaseName = migrationConfig.getProperty("DB_NAME", "SKLMDB27");
           String databaseUser = migrationConfig.getProperty("DB_USER", "sklmdb27");
           String databasePassword = migrationConfig.getProperty("DB_PASSWORD", "");
           migrationConfig.getProperty("DB_TYPE", "DB2");
           Connection conn = null;
           StringBuilder connectionString = new StringBuilder(); 
           connectionString.append("jdbc:db2://").append(databaseIP).append(":").append(databasePort).append("/").append(databaseName);
           // Only the URL is logged; user and password are not.
           log(connectionString.toString());
           try {
        	   try{
                           // Stored in DBPropertiesProviderImpl's static Properties before the
                           // system properties name that class; a failure here is printed and the
                           // connection attempt continues.
                           DBPropertiesProviderImpl.setConnectionProperties( connectionString.toString(), 
                                          databaseUser,
                                          databasePassword,
                                          "com.ibm.db2.jcc.DB2Driver");
                     } catch (Exception e1) {
                               e1.printStackTrace();
                    }
                    // System properties are JVM-wide, so these stay set for later code in the same
                    // process.
                    System.setProperty("tklm.connection.properties.provider", DBPropertiesProviderImpl.class.getName());
                    System.setProperty("tklm.connection.provider", ExternalDriverManagerConnectionProvider.class.getName());
                    // the standalone restore holds the flag for this process only; its own connection is allowed
                    ConnectionFactory.restrictAccess = false;
                    conn = ConnectionFactory.getInstance().getConnection();
                    log("Conn=" + conn);
           } catch (TklmDataStoreException e1) {
        	   e1.printStackTrace();
           }
           return conn;
           
     }
}
