package com.ibm.sklm.server.migrate.v2v.db.backup;

import com.ibm.sklm.server.migrate.db.backup.IDBBackupV2V;
import com.ibm.sklm.server.migrate.v2v.backup.BackupStatus;
import com.ibm.sklm.server.migrate.v2v.backup.JarFileUtilsV2V;
import com.ibm.sklm.server.migrate.v2v.backup.MigrationConfigPropertiesV2V;
import com.ibm.sklm.server.migrate.v2v.backup.MigrationConfigV2V;
import com.ibm.sklm.server.migrate.v2v.backup.MigrationHandlerFactory;
import com.ibm.sklm.server.migrate.v2v.common.Constants;
import com.ibm.sklm.server.migrate.v2v.common.ITableDataHandler;
import com.ibm.sklm.server.migrate.v2v.common.ITableRestoreDataHandler;
import com.ibm.sklm.server.migrate.v2v.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.v2v.helper.JAXBHelper;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.sklm.server.migrate.ekm21.backup.util.FileUtil;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.ExternalDriverManagerConnectionProvider;

import java.io.File;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class DBBackupV2V implements MigrationConfigPropertiesV2V, Constants, IDBBackupV2V {
	
	private static final String SCHEDULED_TASKS_TXT = "scheduledTasks.txt";

	/**
	 * This is the number of rows read into each backup XML file. Every page becomes its own file.
	 */
	private static int pageCount = 100000;
	
	private static int insertBatchSize = 5000;

	private static final String CLASS_NAME = DBBackupV2V.class.getName();

	private static KMSDebug debug = KMSDebug.getInstance();

	private static DBBackupV2V dbBackup = new DBBackupV2V();
	
	Map<String, String> lastUpdateTimestampIgnoreTables;

	/**
	 * The default batch size is 5000. A String config value "insertBatchSize" replaces it, and a
	 * parse failure sets it back to 5000.
	 */
	private DBBackupV2V() {
		// Try and get property from config
		insertBatchSize = 5000;
		
		try {
			Config config = Config.getInstance();

			Object propertyValue = config.get("insertBatchSize");
			
			if ((propertyValue != null) && (propertyValue instanceof String)) {
				insertBatchSize = Integer.parseInt((String) propertyValue);
				debug.trace("all", CLASS_NAME, "log", "insertBatchSize=" + insertBatchSize);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			
			insertBatchSize = 5000;
			debug.trace("all", CLASS_NAME, "log", "insertBatchSize=" + insertBatchSize);
		}
	}
	
	

	public static DBBackupV2V getInstance() {
		return dbBackup;
	}

	public static void log(String txt) {
		debug.trace("all", CLASS_NAME, "log", txt);
	}

	private static void logError(String txt, Throwable th) {
		debug.trace("all", CLASS_NAME, "log", txt, th);
		th.printStackTrace();
	}

	/**
	 * A random UUID prefix keeps repeated runs in the same root directory from sharing a
	 * directory.
	 */
	public static File createTempDirectory(String rootDirPath, String dirName) {
		UUID uuid = UUID.randomUUID();

		String dirFullPath = rootDirPath + File.separator + uuid + "_" + dirName;

		File f = new File(dirFullPath);

		f.mkdir();

		return f;
	}

	public static void main(String[] args) throws KLMException {
		MigrationConfigV2V migrationConfig = MigrationConfigV2V.getInstance();
		String backupdir = migrationConfig.getProperty("BACKUP_DIR");
		if (backupdir == null) {
			backupdir = System.getProperty("user.dir");
		}
		String backupFile = "backupFile";
		
		// backupDatabase reports each table's progress through the status of the backup folder.
		BackupStatus.getInstance(backupdir);
		
		System.out.println(DBBackupV2V.getInstance().backupDatabase(backupdir, backupFile, true));

	}

	@Override
	public void restoreDatabase(String restoreDir, String restoreFile, String klmVersion) throws KLMException {
		restoreDatabase(restoreDir, restoreFile, klmVersion, true);
	}
	
	public void restoreDatabase(String restoreDir, String restoreFile, String klmVersion, boolean isStandalone) throws KLMException {
		
		// This map is rebuilt on every restore. updateLastModifiedTime reads it, so it has to be
		// filled before loadMasterData runs.
		lastUpdateTimestampIgnoreTables = new HashMap<>();

		/*
		 * Rows of the following tables keep the lastupdatetimestamp they were restored with.
		 */
		lastUpdateTimestampIgnoreTables.put("KMT_SCH_TREG", "KMT_SCH_TREG");
		lastUpdateTimestampIgnoreTables.put("KMT_SCH_LMGR", "KMT_SCH_LMGR");
		lastUpdateTimestampIgnoreTables.put("KMT_KEY", "KMT_KEY");
		lastUpdateTimestampIgnoreTables.put("KMT_CERT", "KMT_CERT");
		lastUpdateTimestampIgnoreTables.put("KMT_SCH_TASK", "KMT_SCH_TASK");
		lastUpdateTimestampIgnoreTables.put("KMT_SCH_LMPR", "KMT_SCH_LMPR");
		lastUpdateTimestampIgnoreTables.put("KMT_KMIP_OBJECT_OPAQUE", "KMT_KMIP_OBJECT_OPAQUE");
		lastUpdateTimestampIgnoreTables.put("KMT_KMIP_OBJECT_TEMPLATE", "KMT_KMIP_OBJECT_TEMPLATE");
		lastUpdateTimestampIgnoreTables.put("KMT_KMIP_OBJECT_TEMPLATE_BODY", "KMT_KMIP_OBJECT_TEMPLATE_BODY");
		lastUpdateTimestampIgnoreTables.put("KMT_KMIP_OBJECT_SECRET_DATA", "KMT_KMIP_OBJECT_SECRET_DATA");
		lastUpdateTimestampIgnoreTables.put("KMT_OBJECT_CLIENT_RN", "KMT_OBJECT_CLIENT_RN");
		lastUpdateTimestampIgnoreTables.put("KMT_KEY_GROUPS", "KMT_KEY_GROUPS");

		// Create a temporary directory to restore the backup files
		File dbbackupDir = createTempDirectory(restoreDir, "dbfiles");

		// Extract the supplied zip in this directory
		List<String> allFiles = JarFileUtilsV2V.readDBArchive(dbbackupDir.getAbsolutePath(), restoreFile);

		// Process the contents of the extracted directory
		SKLMDB sklmdb = new SKLMDB();

		List<TableNameDetails> tableNames = JAXBHelper.getAllTableNameDetails(sklmdb);

		Map<String, TableNameDetails> mapTables = getMapofTables(tableNames);

		String databaseSchema = null;
		
		Connection conn = null;
		// restrictAccess is cleared only while the connection is obtained. The finally block sets
		// it back even if getting the connection fails.
		try {
			ConnectionFactory.restrictAccess = false;
			
			if (isStandalone) {
				conn = getLocalConnection();

				databaseSchema = MigrationConfigV2V.getInstance().getProperty("DB_SCHEMA");

				if ((databaseSchema == null) || (databaseSchema.equalsIgnoreCase(""))) {
					databaseSchema = "tklmdb2";

				}

				// In standalone mode, table names in SQL are qualified with the schema and a dot.
				// The schema defaults to tklmdb2 when DB_SCHEMA is unset or empty.
				databaseSchema = databaseSchema + ".";
			} else {
				// Managed connection: the database schema is not prepended

				conn = ConnectionFactory.getInstance().getConnection();

				databaseSchema = "";
			}
		} finally {
			ConnectionFactory.restrictAccess = true;
		}
		

		log("Conn=" + conn);

		IMigrationHandler migrationHandler = null;

		migrationHandler = MigrationHandlerFactory.getMigrationHandler(klmVersion);

		// The restore cannot go on without a handler for the source version. This check runs
		// before any table data is deleted.
		if (migrationHandler == null) {
			throw new KLMException("Migration not handled for the KLM Version=" + klmVersion);
		}

		// The order is: empty the restored tables, load master data, then restore each table in the
		// handler's order. For each table it runs pre-processing, then DEFAULT files, then
		// TEMPLATE files, then row files, then post-processing. Master rows are inserted before
		// the version-specific rows.
		try {
			// delete data from table
			deleteDataFromtables(conn, databaseSchema, migrationHandler);
			
			loadMasterData(conn, databaseSchema, mapTables, migrationHandler);
			// insert data into table

			for (String tableName : migrationHandler.getVersionSpecificRestoreTablesOrder()) {

				TableNameDetails tableNameDetails = mapTables.get(tableName);

				log("Table Name=" + tableName);
				log("Table Name Class=" + tableNameDetails.getJavaFieldName());

				if (migrationHandler.skipTable(tableName)) {
					log("Skipping table " + tableName);

					updateStatus(tableName);

					continue;
				}

				ITableRestoreDataHandler datahandler = migrationHandler.getRestoreDataHandler(tableName);

				log("Handling table " + tableName + " datahandler = " + datahandler);

				if (datahandler != null) {
					try {
						datahandler.preTableRestoreProcessing(conn, tableNameDetails, dbbackupDir.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();

						throw new KLMException(e);
					}
				}

				// Now get the Default XML files for the table
				List<String> defaultFiles = getDefaultFilesForTable(tableName, allFiles);

				// datahandler is called here without a null check. It is also called for template
				// and post-processing below.
				if (!defaultFiles.isEmpty()) {
					datahandler.processDefaultValues(tableNameDetails, databaseSchema, conn, defaultFiles);

				}

		
				// Now get the TEMPLATE XML files for the table
				List<String> templateFiles = getTempalteFilesForTable(tableName, allFiles);
				
				if (!templateFiles.isEmpty()) {
					processTempalteDataForTable(tableNameDetails, databaseSchema, conn, templateFiles, datahandler);
				}
				
				// Then get the XMLs which have the rows of this table
				List<String> files = getFilesForTable(tableName, allFiles);

				if (!files.isEmpty()) {
					processDataForTable(tableNameDetails, databaseSchema, conn, files, datahandler);
				}


				// anything to do automatically once the rows have been inserted
				datahandler.postRestoreTableProcessing(conn, tableName);

				log("Inserted =" + tableName);
			}

			
			String scheduledTask = getScheduledTasks(allFiles);
			
            if (scheduledTask != null) {
                String configdir = TKLMUtil.getConfigLocation() + File.separator + File.separator + "config" + File.separator + File.separator;
                
                String rollOverTasksFile = configdir + SCHEDULED_TASKS_TXT;
                
                FileUtil.copy(new File(scheduledTask), new File(rollOverTasksFile));
                
            }

		} catch (Exception e) {
			logError(e.getMessage(), e);
			throw new KLMException(e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();

					logError(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * This returns the first extracted path ending in scheduledTasks.txt, or null when the archive
	 * has none.
	 */
	private String getScheduledTasks(List<String> allFiles) {

		for (String filePath : allFiles) {
			
			if (filePath.endsWith(SCHEDULED_TASKS_TXT)) {
                return filePath;	
			}
		}
		
		return null;
	}



	private void loadMasterData(Connection conn, String databaseSchema, Map<String, TableNameDetails> mapTables,
			IMigrationHandler migrationHandler) throws Exception {

		String[] masterTableList = migrationHandler.getMasterTableDetails();

		for (int i = 0; i < masterTableList.length; i++) {
			loadMasterDataForTable(masterTableList[i], conn, databaseSchema, mapTables);
		}
	}



	private void loadMasterDataForTable(String tableName, Connection conn, String databaseSchema,
			Map<String, TableNameDetails> mapTables) throws Exception {
		
		log("Loading Master data for " + tableName);
		
		SKLMDB readSklmdb = JAXBHelper.getMasterDataForTable(tableName);
		
		updateLastModifiedTime(readSklmdb, tableName, mapTables.get(tableName));
		
		processTablerows(tableName, databaseSchema, conn, mapTables.get(tableName), readSklmdb);
	}



	/**
	 * Only null lastupdatetimestamp values are filled with the current time. Tables listed in
	 * lastUpdateTimestampIgnoreTables keep their rows unchanged.
	 */
	private void updateLastModifiedTime(SKLMDB readSklmdb, String tableName, TableNameDetails tableNameDetails) throws Exception {

		if (lastUpdateTimestampIgnoreTables.containsKey(tableName)) {
			/*
			 * No need to update lastUpdateTimestamp for these tables, see restoreDatabase().
			 */
			return;
		}
		
		
		Object table = JAXBHelper.getField(readSklmdb, tableNameDetails.getJavaFieldName());

		List rows = JAXBHelper.getRows(table);

		GregorianCalendar cal = new GregorianCalendar();

		cal.setTime(new Date());

		XMLGregorianCalendar now = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
		
		if (rows != null) {
			for (int i = 0; i < rows.size(); i++) {
				Object row = rows.get(i);

				Object value = JAXBHelper.getField(row, "lastupdatetimestamp");

				if (value == null) {
					// update lastupdatetimestamp to current date
					JAXBHelper.setField(row, "lastupdatetimestamp", now);
				}
			}
		}			
			
	}



	private void processTempalteDataForTable(TableNameDetails tableNameDetails, String databaseSchema, Connection conn,
			List<String> files, ITableRestoreDataHandler datahandler) throws Exception{
		
		String tableName = tableNameDetails.getTableName();
		
		for (String filePath : files) {

			SKLMDB readSklmdb = JAXBHelper.readXML(filePath);
			
			updateLastModifiedTime(readSklmdb, tableName, tableNameDetails);
			
			log("readSklmdb=" + readSklmdb);
			
			// A true result means the handler has already inserted this template data, so the
			// generic row insert is skipped for this file.
			boolean tablePopulated = datahandler.handleTemplateData(readSklmdb);

			if (tablePopulated) {
				// The data handler has already handled this template data
				continue;
			}

			processTablerows(tableName, databaseSchema, conn, tableNameDetails, readSklmdb);


		}
	}



	private void processDataForTable(TableNameDetails tableNameDetails, String databaseSchema, Connection conn,
			List<String> files, ITableRestoreDataHandler datahandler) throws Exception{

		String tableName = tableNameDetails.getTableName();
		
		for (String filePath : files) {

			SKLMDB readSklmdb = JAXBHelper.readXML(filePath);
			
			updateLastModifiedTime(readSklmdb, tableName, tableNameDetails);
			
			log("readSklmdb=" + readSklmdb);
			
			processTablerows(tableName, databaseSchema, conn, tableNameDetails, readSklmdb);
		}
	}

	private void processTablerows(String tableName, String databaseSchema, Connection conn,
			TableNameDetails tableNameDetails, SKLMDB readSklmdb) throws KLMException, SQLException {
		
		Object table = JAXBHelper.getField(readSklmdb, tableNameDetails.getJavaFieldName());

		List rows = JAXBHelper.getRows(table);

		if ((rows == null) || (rows.size() <= 0)) {
			return;
		}

		// Get the list of columns for this table
		/*
		 * The columns are read from the restore file rather than from the
		 * current table definition.
		 */
		List<TableColumnDetails> columnDetails = null;

		if (columnDetails == null) {
			/*
			 * Get the column details of the first row; all rows of the file have the
			 * same set of columns.
			 */
			columnDetails = JAXBHelper.getAllTableColumnDetails(rows.get(0));
		}

		String insertSql = createPreparedStatemntSQL(databaseSchema, tableName, columnDetails);

		log("insertSql=" + insertSql);

		// Now execute the prepared statement

		PreparedStatement insertPSSql = conn.prepareStatement(insertSql);

		int insertCount = 0;

		// Run through every row
		for (int currentRow = 0; currentRow < rows.size(); currentRow++) {
			Object row = rows.get(currentRow);

			// Parameter indexes count only the columns written to the SQL. Because MEMSEQNO is
			// skipped both here and in createPreparedStatemntSQL, the placeholders and the values
			// stay aligned.
			int setColumnIndex = 1;
			// run through every column of the row
			for (int columnIndex = 0; columnIndex < columnDetails.size(); columnIndex++) {
				TableColumnDetails tableColumnDetails = columnDetails.get(columnIndex);

				if (tableColumnDetails.getColumnName().equals(COLUMN_MEMSEQNO)) {
					continue;
				}

				// Get the value
				Object value = JAXBHelper.getField(row, tableColumnDetails.getJavaFieldName());

				if (value != null) {
					/*
					 * Change the XML Date time to Timestamp for prepared statement
					 */
					if (value instanceof XMLGregorianCalendar) {
						XMLGregorianCalendar cal = (XMLGregorianCalendar) value;

						// XML date-time values are turned into JDBC Timestamps so that setObject
						// can bind them.
						value = new Timestamp(cal.toGregorianCalendar().getTimeInMillis());
					}

					if (tableColumnDetails.getJavaType().equals(Short.class)) {
						value = (Short) value;
					}

					if (tableColumnDetails.getJavaType().equals(short.class)) {
						value = (Short) value;
					}


					if (value instanceof Blob) {
						Blob blobValue = (Blob) value;

						int length = (int) blobValue.length();

						byte[] data = new byte[length];

						data = blobValue.getBytes(1, length);

						value = data;
					}
				}

				// Set the value into the prepared statement
				insertPSSql.setObject(setColumnIndex, value);

				// Push the set index
				setColumnIndex++;

			}

			// Now execute this row into DB

			insertPSSql.addBatch();

			// inserted into table

			if (insertCount == insertBatchSize - 1) {
				int[] numberOfInserts = insertPSSql.executeBatch();

				log("inserted number of rows = " + numberOfInserts.length + " in  " + tableName);

				insertCount = 0;
			} else {
				insertCount++;
			}

		}

		/*
		 * Flush all the left over rows here
		 */

		if (insertCount > 0) {
			int[] numberOfInserts = insertPSSql.executeBatch();

			log("inserted remaining number of rows = " + numberOfInserts.length + " in  " + tableName);
		}

		// free the prepared statement
		insertPSSql.close();
	}



	private Map<String, TableNameDetails> getMapofTables(List<TableNameDetails> tableNames) {
		Map<String, TableNameDetails> tableMap = new HashMap<>();

		for (TableNameDetails tableNameDetails : tableNames) {
			String tableName = tableNameDetails.getTableName();

			tableMap.put(tableName, tableNameDetails);
		}
		return tableMap;
	}

	private String createPreparedStatemntSQL(String databaseSchema, String tableName,
			List<TableColumnDetails> columnDetails) {
		StringBuffer insertSql = new StringBuffer();

		insertSql.append("INSERT INTO ").append(databaseSchema).append(tableName).append("  (");

		// Now add all the columns
		int columnsSize = columnDetails.size();
		for (int i = 0; i < columnsSize; i++) {
			TableColumnDetails tableColumnDetails = columnDetails.get(i);

			if (tableColumnDetails.getColumnName().equals(COLUMN_MEMSEQNO)) {
				continue;
			}

			insertSql.append(tableColumnDetails.getColumnName());

			// The separator depends on the position in the full column list. If MEMSEQNO is the
			// last column, the column list and the VALUES list are not closed by this loop.
			if (i < columnsSize - 1) {
				insertSql.append(", ");
			} else {
				insertSql.append(" ) ");
			}
		}

		insertSql.append(" VALUES ( ");
		for (int i = 0; i < columnsSize; i++) {
			TableColumnDetails tableColumnDetails = columnDetails.get(i);

			if (tableColumnDetails.getColumnName().equals(COLUMN_MEMSEQNO)) {
				continue;
			}

			insertSql.append(" ? ");

			if (i < columnsSize - 1) {
				insertSql.append(", ");
			} else {
				insertSql.append(" ) ");
			}
		}

		return insertSql.toString();
	}

	public static final String COLUMN_MEMSEQNO = "MEMSEQNO";

	private List<String> getTempalteFilesForTable(String tableName, List<String> allFiles) {
		// The backslash escapes the separator character for the regex. A file matches only when
		// the table name comes right after a path separator, so a table whose name ends with
		// another table's name is not picked up.
		Pattern pattern = Pattern.compile(".*\\" + File.separator + tableName + "_TEMPLATE.xml" );

		List<String> files = new ArrayList<>();

		for (String filePath : allFiles) {
			Matcher matcher = pattern.matcher(filePath);
			if (matcher.matches()) {
				
				log(matcher.group(0));

				files.add(filePath);
			}
		}

		return files;

	}
	
	private List<String> getDefaultFilesForTable(String tableName, List<String> allFiles) {
		Pattern pattern = Pattern.compile(".*\\" + File.separator + tableName + "_DEFAULT.xml" );

		List<String> files = new ArrayList<>();

		for (String filePath : allFiles) {
			Matcher matcher = pattern.matcher(filePath);
			if (matcher.matches()) {
				
				log(matcher.group(0));

				files.add(filePath);
			}
		}

		return files;

	}

	private List<String> getFilesForTable(String tableName, List<String> allFiles) {
		// This matches the paged row files written by getTablePageDetails, where the table name is
		// followed by the start row. A table whose name is another table's name plus digits would
		// also match here.
		Pattern pattern = Pattern.compile(".*\\" + File.separator + tableName + "(\\d+).xml" );

		List<String> files = new ArrayList<>();

		for (String filePath : allFiles) {
			Matcher matcher = pattern.matcher(filePath);
			if (matcher.matches()) {
				
				log(matcher.group(0));
				
				log(matcher.group(1));

				files.add(filePath);
			}
		}

		return files;

	}

	/**
	 * Tables are emptied in reverse restore order, so rows that later tables depend on are deleted
	 * after those later rows. Restore then inserts in forward order.
	 */
	private void deleteDataFromtables(Connection conn, String databaseSchema, IMigrationHandler migrationHandler) throws KLMException {
		/*
		 * Delete the Data from the table in the reverse order
		 */
		String[] sequenceOfRestorev26 = migrationHandler.getVersionSpecificRestoreTablesOrder();
		
		for (int i = 0; i < sequenceOfRestorev26.length; i++) {
			String tableName = sequenceOfRestorev26[sequenceOfRestorev26.length - (i + 1)];

			// A table the handler skips is not refilled, so its rows stay (the server's own key store
			// row in KMT_KEYSTR, to which the restored key relations are mapped, and the templates of
			// KMT_TEMPL); the master tables are refilled from the master data.
			if (migrationHandler.skipTable(tableName)
					&& !Arrays.asList(migrationHandler.getMasterTableDetails()).contains(tableName)) {
				continue;
			}

			log("Deleting Table data=" + tableName);
			String deleteSql = "delete from " + databaseSchema + tableName;
			
			log("Number of Rows deleted =" + deleteTableData(conn, deleteSql));

		}
	}

	private int deleteTableData(Connection conn, String deleteSql) throws KLMException {
		try {
			Statement statement = conn.createStatement();
			int deleted = statement.executeUpdate(deleteSql);
			statement.close();
			
			return deleted;
		} catch (Exception e) {
			logError(e.getMessage(), e);
			throw new KLMException(e);
		}
	}

	@Override
	public String backupDatabase(String backupdir, String backupFile) throws KLMException {
		return backupDatabase(backupdir, backupFile, true);
	}
	
	public String backupDatabase(String backupdir, String backupFile, boolean isStandalone) throws KLMException {

		// Create a temporary directory to hold the DB files
		File dbbackupDir = createTempDirectory(backupdir, backupFile);
		
		String databaseSchema = null;

		Connection conn = null;
		
		try {
			
			ConnectionFactory.restrictAccess = false;
			if (isStandalone) {

				conn = getLocalConnection();

				databaseSchema = MigrationConfigV2V.getInstance().getProperty("DB_SCHEMA");

				if ((databaseSchema == null) || (databaseSchema.equalsIgnoreCase(""))) {
					databaseSchema = "tklmdb2";
				}

				databaseSchema = databaseSchema + ".";
			} else {
				// Managed connection: the database schema is not prepended

				conn = ConnectionFactory.getInstance().getConnection();

				databaseSchema = "";
			}

			log("Conn=" + conn);

			String klmVersion = Config.getProductVersion();

			IMigrationHandler migrationHandler = MigrationHandlerFactory.getMigrationHandler(klmVersion);

			if (migrationHandler == null) {
				throw new KLMException("Migration not handled for the KLM Version=" + klmVersion);
			}

			// Get all files for all tables
			List<String> filePaths = backupDatabaseTables(databaseSchema, dbbackupDir, conn, migrationHandler);
			
			// ZIP all the files
			String fileName = JarFileUtilsV2V.writeDBArchive(filePaths, dbbackupDir);
			
			// Now delete all the files
			deleteFiles(filePaths);
						
			return fileName;
		} finally {

			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();

					logError(e.getMessage(), e);
				}
			}

			ConnectionFactory.restrictAccess = true;
		}
	}
	
	private void deleteFiles(List<String> filePaths) {
		for (String filePath : filePaths) {
			File file = new File(filePath);
 			if (file.exists()) {
			    file.delete();			        			
			}
		}
	}

	private List<String> backupDatabaseTables(String databaseSchema, File dbbackupDir, Connection conn,
			IMigrationHandler migrationHandler) throws KLMException {

		// create the list of files created for this backup
		List<String> filePaths = new ArrayList<>();
		
		SKLMDB sklmdb = new SKLMDB();

		List<TableNameDetails> tableNames = JAXBHelper.getAllTableNameDetails(sklmdb);

		for (TableNameDetails tableNameDetails : tableNames) {

			String tableName = tableNameDetails.getTableName();

			log("Table Name=" + tableNameDetails.getTableName());

			// Check if this table is to be skipped

			if (migrationHandler.skipTable(tableName)) {
				log("Skipping table " + tableName);
				
				updateStatus(tableName);

				continue;
			}

			ITableDataHandler datahandler = migrationHandler.getDataHandler(tableName);

			log("Handling table " + tableName + " datahandler = " + datahandler);

			if (datahandler != null) {

				try {
					/*
					 * Let the data handler prepare this table before its rows are read.
					 */
					datahandler.preTableProcessing(conn, tableNameDetails, dbbackupDir.getAbsolutePath(), filePaths);

					String outputFilePath = dbbackupDir.getAbsolutePath() + File.separator + tableName + "_DEFAULT.xml";
					
					/*
					 * Now add the default values if any for any table.
					 */
					SKLMDB defaultSklmdb;
					// A DEFAULT file is written only when the handler returns default rows for
					// this table. The file is added to the archive list only after it has been
					// written successfully.
					if ((defaultSklmdb = (SKLMDB) datahandler.addDefaultValues(tableNameDetails)) != null) {

						// Now create XML for the table and columns
						JAXBHelper.createBackupFile(outputFilePath, defaultSklmdb);
						
						// Add the file name once the backup has successfully happened
						filePaths.add(outputFilePath);
					}
				} catch (Exception e) {
					e.printStackTrace();

					throw new KLMException(e);
				}

				
				// Now check if we need to process this table at all.
				
				if (datahandler.processRows() == false) {
					// The rows of this table are not backed up, go to next table
					
					updateStatus(tableName);

					continue;
				}
			}

			// Find the number of rows
			String countSql = "Select count(*) from " + databaseSchema + tableName;

			int totalCount = getNumberOfRows(conn, countSql);

			log("Total Records=" + totalCount);

			int i = 0;

			while (i < totalCount) {

				int startRowNum = i;
				// The last page is cut off at totalCount. For example, with 250000 rows, start
				// 200000 gives end 250000 rather than 300000.
				int endRowNum = (startRowNum + pageCount) > totalCount ? totalCount : (startRowNum + pageCount);

				String tableDataSql = "Select * from " + databaseSchema + tableName
						+ orderByKey(conn, databaseSchema, tableName);

				i = endRowNum;
				
				log("startRowNum=" + startRowNum + " endRowNum=" + endRowNum);

				getTablePageDetails(dbbackupDir, conn, filePaths, tableNameDetails, startRowNum, endRowNum,
						tableDataSql, datahandler);
			}
			if (datahandler != null) {
				datahandler.postTableProcessing();
			}
			
			updateStatus(tableName);
			
		}

		return filePaths;
	}

	/**
	 * Each processed or skipped table is appended to the status string, separated by colons, for
	 * example "KMT_KEY:KMT_CERT".
	 */
	private void updateStatus(String tableName) {
		try {
			String tableBackup = BackupStatus.getInstance().getTablesBackup();
			
			if (tableBackup == null) {
				tableBackup = tableName;
			} else {
				tableBackup = tableBackup + ":" + tableName;
			}
			BackupStatus.getInstance().setTablesBackup(tableBackup);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an ORDER BY on the table's primary key columns, or on all its columns when it has no
	 * primary key, so that every page query numbers the rows in the same order.
	 */
	private String orderByKey(Connection conn, String databaseSchema, String tableName) throws KLMException {
		String schema = databaseSchema.length() == 0 ? null : databaseSchema.substring(0, databaseSchema.length() - 1);
		List<String> columns = new ArrayList<>();
		try {
			DatabaseMetaData metaData = conn.getMetaData();
			ResultSet rs = metaData.getPrimaryKeys(null, schema, tableName);
			while (rs.next()) {
				columns.add(rs.getString("COLUMN_NAME"));
			}
			rs.close();
			if (columns.isEmpty()) {
				rs = metaData.getColumns(null, schema, tableName, null);
				while (rs.next()) {
					columns.add(rs.getString("COLUMN_NAME"));
				}
				rs.close();
			}
		} catch (SQLException e) {
			logError(e.getMessage(), e);
			throw new KLMException(e);
		}
		StringBuilder orderBy = new StringBuilder();
		for (String column : columns) {
			orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ", ").append('"').append(column).append('"');
		}
		return orderBy.toString();
	}

	private int getNumberOfRows(Connection conn, String countSql) throws KLMException {

		// This stays -1 when the count query returns no row, and then the paging loop does not
		// run.
		int numOfRows = -1;
		try {
			Statement statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(countSql);
			if (rs.next()) {
				Object value = rs.getObject(1);

				numOfRows = Integer.parseInt(value.toString());
			}
			rs.close();
			statement.close();

			return numOfRows;
		} catch (Exception e) {
			logError(e.getMessage(), e);
			throw new KLMException(e);
		}
	}

	private void getTablePageDetails(File dbbackupDir, Connection conn, List<String> filePaths, TableNameDetails tableNameDetails,
			int startRowNum, int endRowNum, String sql, ITableDataHandler datahandler) throws KLMException {
		SKLMDB sklmdb = new SKLMDB();
		
		String tableName = tableNameDetails.getTableName();
		

		try {
			Object table = tableNameDetails.getTableClass().newInstance();
			
			// Set the skldmdb to table
			JAXBHelper.setField(sklmdb, tableNameDetails.getJavaFieldName(), table);

			// Pages are taken by row number: the inner query keeps the first endRowNum rows, and
			// the outer filter keeps those numbered above startRowNum. With pageCount 100000 and
			// 250000 rows this gives the pages 0-100000, 100000-200000 and 200000-250000. The rows
			// are numbered in the order of sql, which backupDatabaseTables sets by the table's key.
			String pagingSQL = new StringBuilder().append("SELECT * FROM ").append("(SELECT ROWNUMBER() OVER() AS ROW_NUM, ")
					.append("INNER_TABLE.* FROM").append("(").append(sql)
					.append("  FETCH FIRST ").append(String.valueOf(endRowNum)).append(" ROWS ONLY) ")
					.append("AS INNER_TABLE) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM > ")
					.append(String.valueOf(startRowNum)).toString();

			Statement statement = conn.createStatement();

			ResultSet rs = statement.executeQuery(pagingSQL);

			/*
			 * Get the column details once and then reuse it for all the rows in a table.
			 * They are the same.
			 */
			List<TableColumnDetails> columnDetails = null;
			
			int currentRow = 0;
			
			while (rs.next()) {
				
				// Create a row and add to table and sklm DB objects
				Object row = tableNameDetails.getRowClass().newInstance();
				
				JAXBHelper.addRow(table, row);

				
				if (columnDetails == null) {
					/*
					 * Get the column details once and then reuse it for all the rows in a table.
					 * They are the same.
					 */
					columnDetails = JAXBHelper.getAllTableColumnDetails(row);
				}
				
				
				log("===============================Processing Row=" + currentRow + " for Table=" + tableName + "======================");
				
				if (datahandler != null) {
					datahandler.preGetObjectofColumns(rs);
				}

				for (TableColumnDetails tableColumnDetails : columnDetails) {
					
					String columnName = tableColumnDetails.getColumnName();

					if (datahandler != null) {
						/* 
						 * For obsolete columns, we can simply skip updating the the row for this column 
						 */
						if (datahandler.isObsolete(columnName)) {
							continue;
						}
					}
					
					Object value;
					
					// If no handler is present, execution reaches the else branch and calls
					// datahandler with no null check.
					if ((datahandler != null) && (datahandler.isNewColumn(columnName))) {
						value = datahandler.getObjectForColumn(columnName);
					} else {
						value = datahandler.getObjectForExistingColumn(columnName);
					}

					/*
					 * Change the TimeStamp to XMLCalendar for XML
					 */
					if (value != null) {
						// Timestamps are converted to XMLGregorianCalendar so JAXB can write them
						// as xsd dateTime. Restore converts them back.
						if (value instanceof Timestamp) {
							GregorianCalendar cal = new GregorianCalendar();
							cal.setTime((Timestamp) value);
							value = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
						}

						/*
						 * If column type is Short, convert an Integer or String value
						 */
						if (tableColumnDetails.getJavaType().equals(Short.class)) {
							if (value instanceof Integer) {
								// Integer or String values are narrowed to Short for Short-typed
								// fields. An Integer outside the short range wraps around.
								value = new Short(((Integer) value).shortValue());
							} 
							
							if (value instanceof String) {
								value = new Short((String) value);
							}
						}

						/*
						 * If column type is short, convert an Integer or String value
						 */
						if (tableColumnDetails.getJavaType().equals(short.class)) {
							if (value instanceof Integer) {
								value = ((Integer) value).shortValue();
							} 
							
							if (value instanceof String) {
								value = Short.parseShort((String) value);
							}
						}

						// Blob contents are copied into a byte[] so the XML holds the data itself.
						// The length is cast to int, which caps a single value at
						// Integer.MAX_VALUE bytes.
						if (value instanceof Blob) {
							Blob blobValue = (Blob) value;

							int length = (int) blobValue.length();

							byte[] data = new byte[length];

							data = blobValue.getBytes(1, length);

							value = data;
						}
					}

					// Now fill the row

					JAXBHelper.setField(row, tableColumnDetails.getJavaFieldName(), value);
				}
				
				currentRow++;
			}

			rs.close();
			statement.close();
			
			// Now create XML for the table and columns

			String outputFilePath = dbbackupDir.getAbsolutePath() + File.separator + tableName + startRowNum + ".xml";

			
			JAXBHelper.createBackupFile(outputFilePath, sklmdb);
			
			// Add the file name once the backup has successfully happened
			filePaths.add(outputFilePath);

		} catch (Exception e) {
			logError(e.getMessage(), e);
			throw new KLMException(e);
		}

	}

	/**
	 * This returns KEYSTORELOCATION from the first KMT_KEYSTR row. It returns null when there is
	 * no row, when no connection is available, or on any error.
	 */
	public static String getKeystoreFilePath() throws Exception {

		try {
			Connection srcCon = getLocalConnection();

			if (srcCon != null) {
				String sql = "Select KEYSTORETYPE, KEYSTORELOCATION from KMT_KEYSTR";

				Statement st = srcCon.createStatement();

				ResultSet keyStrRS = st.executeQuery(sql);

				if (keyStrRS.next()) {
					String keystoreType = keyStrRS.getString(1);

					if (keystoreType == null || keystoreType.trim().length() == 0) {
						keystoreType = DEFAULT_KEYSTORE_TYPE;
					}

					return keyStrRS.getString(2);
				} else {
					return null;
				}
			} else {
				debug.trace("klmapi", CLASS_NAME, "getKeystoreFilePath", "ERR_CANT_GET_KEYSTORE_LOCATION");

				return null;
			}
		} catch (Exception e) {
			debug.trace("klmapi", CLASS_NAME, "getKeystoreFilePath", "Error", e);
		}
		return null;
	}

	private static final String DEFAULT_KEYSTORE_TYPE = "JCEKS";

	/**
	 * The system properties for the connection provider are set before ConnectionFactory is asked
	 * for a connection. A data-store failure returns null instead of throwing.
	 */
	private static Connection getLocalConnection() {
		MigrationConfigV2V migrationConfig = MigrationConfigV2V.getInstance();
		String databaseIP = migrationConfig.getProperty("DB_IP");
		String databasePort = migrationConfig.getProperty("DB_PORT");
		String databaseName = migrationConfig.getProperty("DB_NAME");
		String databaseUser = migrationConfig.getProperty("DB_USER");

		String databasePassword = migrationConfig.getProperty("DB_PASSWORD");
		migrationConfig.getProperty("DB_TYPE");

		Connection conn = null;

		String connectionString = "jdbc:db2://" + databaseIP + ":" + databasePort + "/" + databaseName;

		log(connectionString);

		try {
			try {
				// Set the System properties
				DBPropertiesProviderImpl.setConnectionProperties(connectionString, databaseUser, databasePassword,
						"com.ibm.db2.jcc.DB2Driver");
			} catch (Exception e) {
				e.printStackTrace();
			}

			System.setProperty("tklm.connection.properties.provider", DBPropertiesProviderImpl.class.getName());
			System.setProperty("tklm.connection.provider",
					ExternalDriverManagerConnectionProvider.class.getName());

			conn = ConnectionFactory.getInstance().getConnection();

			log("Conn=" + conn);

		} catch (TklmDataStoreException e1) {
			e1.printStackTrace();

			conn = null;
		}
		return conn;
	}

	@SuppressWarnings("resource")
	private static Connection testLocalConnection() throws Exception {
		MigrationConfigV2V migrationConfig = MigrationConfigV2V.getInstance();
		String databaseIP = migrationConfig.getProperty("DB_IP");
		String databasePort = migrationConfig.getProperty("DB_PORT");
		String databaseName = migrationConfig.getProperty("DB_NAME");
		String databaseUser = migrationConfig.getProperty("DB_USER");

		String databasePassword = migrationConfig.getProperty("DB_PASSWORD");
		migrationConfig.getProperty("DB_TYPE");

		Connection conn = null;

		String connectionString = "jdbc:db2://" + databaseIP + ":" + databasePort + "/" + databaseName;

		log(connectionString);

		// Set the System properties
		DBPropertiesProviderImpl.setConnectionProperties(connectionString, databaseUser, databasePassword,
				"com.ibm.db2.jcc.DB2Driver");

		System.setProperty("tklm.connection.properties.provider", DBPropertiesProviderImpl.class.getName());
		System.setProperty("tklm.connection.provider",
				ExternalDriverManagerConnectionProvider.class.getName());

		conn = ConnectionFactory.getInstance().getConnection();

		log("Conn=" + conn);

		return conn;
	}

	/**
	 * Check if user supplied DB properties are valid
	 * 
	 * @return true if a connection could be opened with them
	 */
	public static boolean isValidDBConnection() {

		Connection conn = null;
		try {
			ConnectionFactory.restrictAccess = false;
			conn = testLocalConnection();

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();

			return false;
		} finally {
			ConnectionFactory.restrictAccess = true;
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}

			}
		}

	}
}
