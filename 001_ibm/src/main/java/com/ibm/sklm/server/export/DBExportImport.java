/*
 * Exports one device type's rows as XML files packed into an archive, imports such an archive
 * back, and checks an import manifest against rows already in the database. On export, each table
 * gets a count query and a data query filtered by the device type id. The rows are split into
 * pages of pageCount, and each page is handed to a TablePageThread registered on a shared
 * ExportStatusTracker; the caller polls the tracker until every page is written, then archives the
 * files and builds a manifest. On import, the archive is unpacked into a temporary folder and its
 * files are picked by category folder and table name. The tables run in three dependency levels,
 * and each level waits on an ImportStatusTracker before the next starts. When no Connection is
 * passed in, one comes from ConnectionFactory and the schema prefix becomes empty.
 */
package com.ibm.sklm.server.export;

import com.ibm.sklm.server.migrate.backup.JarFileUtils;
import com.ibm.sklm.server.migrate.db.backup.TableNameDetails;
import com.ibm.sklm.server.migrate.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.helper.JAXBHelper;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo.CertificateManifest;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo.DeviceManifest;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo.KeyGroupManifest;
import com.ibm.tklm.common.vobjects.KeyGroupDBManifestInfo.KeyManifest;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;

import java.io.File;
import java.security.Key;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBExportImport {
	/**
	 * Serves as the page size in two places: the rows given to one export thread, and the manifest
	 * entries packed into one IN list during conflict checks. For example, 120000 rows become
	 * three pages: 0–50000, 50000–100000 and 100000–120000.
	 */
	private static int pageCount = 50000;
	private static final String CLASS_NAME = DBExportImport.class.getName();

	/**
	 * Shared tracing sink; log and logError both write through it at the "all" level.
	 */
	private static KMSDebug debug = KMSDebug.getInstance();

	/**
	 * Created eagerly when the class loads; the private constructor makes getInstance the only way
	 * to get an instance.
	 */
	private static DBExportImport dbExport = new DBExportImport();

	private DBExportImport() {

	}

	public static DBExportImport getInstance() {
		return dbExport;
	}
	/**
	 * Writes the text as a trace entry under this class name with the method label "log", whatever
	 * the caller.
	 */
	private void log(String txt) {
		debug.trace("all", CLASS_NAME, "log", txt);
	}

	/**
	 * Same as log, but also passes the throwable to the trace so its stack can be recorded.
	 */
	private void logError(String txt, Throwable th) {
		debug.trace("all", CLASS_NAME, "log", txt, th);
	}

	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// Example: a'b becomes a''b. Null stays null, and StringBuffer.append then writes the four
		// letters null, so the IN list gets 'null' as a value.
		return value == null ? null : value.replace("'", "''");
	}

	// Device type ids are numeric; the value is normalised to its decimal form
	private static String toDeviceTypeId(String deviceType) throws KLMException {
		// A null device type is returned unchanged, so the caller's SQL strings receive the text
		// null.
		if (deviceType == null) {
			return null;
		}
		try {
			// Trims and reparses so only a plain decimal number reaches the unquoted SQL
			// comparisons in the export queries. For example, " 0042 " becomes "42", and "abc"
			// throws a KLMException that wraps the NumberFormatException.
			return String.valueOf(Long.parseLong(deviceType.trim()));
		} catch (NumberFormatException e) {
			throw new KLMException(e);
		}
	}

	public static File createTempDirectory(String rootDirPath, String dirName) {
		// A random UUID prefix gives two calls with the same dirName distinct folders, e.g.
		// <root>/<uuid>_dbfiles.
		final UUID uuid = UUID.randomUUID();
		final String dirFullPath = rootDirPath + File.separator + uuid + "_"
				+ dirName;
		File f = new File(dirFullPath);
		// The mkdir result is not checked; the File is returned either way, and later writes into
		// it depend on the folder existing.
		f.mkdir();
		return f;
	}

	public void importDeviceBasedKeyGroup(String importDir, String importFile,
			Key key, KLMDeviceType deviceType) throws KLMException {
		// Passing a null connection and schema makes the full overload fetch a connection from
		// ConnectionFactory and use no schema prefix.
		importDeviceBasedKeyGroup(importDir, importFile, key, deviceType, null,
				null);
	}

	// Tables are restored level by level; each level waits for the previous one to finish
	static String[] level1_sequenceOfRestorev26 = new String[] { "KMT_KEY",
			"KMT_CERT", "KMT_DEVICE_TYPE", "KMT_KEYSTR", "KMT_SCH_TASK",
			"KMT_SCH_LMGR", "KMT_SCH_LMPR", "KMT_SCH_TREG", "KMT_METADATA",
			"KMT_NOTIFICATION_POLICY", "KMT_POLICY", "KMT_LICENSE",
			"KMT_BACKUP", "KMT_DEVAUDIT", "KMT_MACHINE", "KMT_DEVICE",
			"KMT_KEYPOLICY_RN", "KMT_CERPOLICY_RN" };
	/**
	 * Level-2 tables are dispatched only after every level-1 file thread of the same category has
	 * reported completion to the tracker.
	 */
	static String[] level2_sequenceOfRestorev26 = new String[] {
			"KMT_MACHINE_DEVICE", "KMT_KMIP_GLOBAL_NAMES",
			"KMT_KMIP_ATTR_DIGEST", "KMT_KMIP_ATTR_LINK", "KMT_TEMPL",
			"KMT_KMIP_OBJECT_OPAQUE", "KMT_KMIP_ATTR_OBJECTGROUP",
			"KMT_KMIP_ATTR_CRYPTOPARAMS", "KMT_KMIP_ATTR_CUSTOM",
			"KMT_KMIP_ATTR_ALTERNATIVE_NAME", "KMT_KMIP_ATTR_APPINFO",
			"KMT_KMIP_OBJECT_TEMPLATE", "KMT_KMIP_OBJECT_TEMPLATE_BODY",
			"KMT_KMIP_ATTR_CERTISSUER", "KMT_KMIP_ATTR_CERTSUBJECT",
			"KMT_KEYSTR_RN", "KMT_CLIENT", "KMT_DEVICE_TYPE_ATTRIBUTES",
			"KMT_CERTSTR_RN", "KMT_GROUP", "KMT_KMIP_OBJECT_SECRET_DATA",
			"KMT_OBJECT", "KMT_OBJECT_CLIENT_RN" };
	/**
	 * KMT_GROUP_MEMBERS waits here until KMT_GROUP, a level-2 table, has finished loading.
	 */
	static String[] level3_sequenceOfRestorev26 = new String[] {
	"KMT_NOTIFICATIONS", "KMT_KMIP_ATTR_NAME", "KMT_CLIENT_KEY_CERT_LIST",
	"KMT_GROUP_MEMBERS" };

	/**
	 * The outer order sets the barriers between levels. A table that appears in no level is never
	 * imported, even if its files are in the archive.
	 */
	static String[][] sequenceOfRestorev26 = new String[][] {
			level1_sequenceOfRestorev26, level2_sequenceOfRestorev26,
	level3_sequenceOfRestorev26 };

	public void importDeviceBasedKeyGroup(String importDir, String importFile,
			Key key, KLMDeviceType deviceType, Connection conn,
			String databaseSchema) throws KLMException {
		// The archive is unpacked under a fresh <uuid>_dbfiles folder inside importDir, so
		// repeated imports do not share files.
		File dbexportDir = createTempDirectory(importDir, "dbfiles");
		// Creates the four category folders before unpacking; the category filters below look for
		// exactly these folder names.
		createBasicFolders(dbexportDir);

		// Every later step filters this list of extracted paths; nothing else in the folder is
		// read.
		List<String> allFiles = JarFileUtils.readDBArchive(
				dbexportDir.getAbsolutePath(), importFile);

		SKLMDB sklmdb = new SKLMDB();
		// Maps each table name to the details the insert threads need; it is built from an empty
		// SKLMDB by JAXBHelper.
		Map<String, TableNameDetails> mapTables = JAXBHelper
				.getAllTableNameDetailsMap(sklmdb);

		// A caller-supplied schema is joined directly in front of table names, so a non-empty
		// value must carry its own separator, e.g. "MYSCHEMA.".
		if (conn == null) {
			conn = ConnectionFactory.getInstance().getConnection();
			databaseSchema = "";
		}
		log("Conn=" + conn);
		// With no target device type, the archive's own device type rows are kept. Only the
		// devices category runs with upsert true, so its rows go through InsertUpdateFileThread,
		// except KMT_MACHINE_DEVICE. Keys and certificates pass through a KeyObjectDataModifier
		// built from the key. Each call returns only after all its levels finish, so the
		// categories run one after another in this order.
		if (deviceType == null) {
			KeyObjectDataModifier keyObjectDataModifier = new KeyObjectDataModifier(
					key);
			try {
				insertFilesDataToTable(getFilesForCategory(allFiles, "devices"),
						mapTables, databaseSchema, conn, true, null);
				insertFilesDataToTable(getFilesForCategory(allFiles, "keys"),
						mapTables, databaseSchema, conn, false,
						keyObjectDataModifier);
				insertFilesDataToTable(getFilesForCategory(allFiles, "certs"),
						mapTables, databaseSchema, conn, false,
						keyObjectDataModifier);
				insertFilesDataToTable(getFilesForCategory(allFiles, "kmtgroups"),
						mapTables, databaseSchema, conn, false,
						null);
			} catch (Exception e) {
				// Any failure in a category is logged and rethrown as a KLMException; categories
				// already imported are not rolled back here.
				logError(e.getMessage(), e);
				throw new KLMException(e);
			}
		} else {

			// Import into the given device type: the exported device type rows are skipped
			List<String> deviceTypefiles = getFilesForTable(
					"KMT_DEVICE_TYPE", allFiles);
			// Only the first matching KMT_DEVICE_TYPE file is read below, so the archive must
			// contain at least one. An empty list makes get(0) throw an unchecked exception.
			log("deviceTypefiles=" + deviceTypefiles);
			SKLMDB readSklmdb = JAXBHelper.readXML(deviceTypefiles.get(0));

			// The exported device type's id and name are read from the first row only, and are
			// used just for the log lines below.
			int originalDeviceId = readSklmdb.getKMTDEVICETYPE().getRow()
					.get(0).getUUID();

			String originalDeviceName = readSklmdb.getKMTDEVICETYPE()
					.getRow().get(0).getNAME();
			log("originalDeviceId=" + originalDeviceId);
			log("originalDeviceName=" + originalDeviceName);

			// This modifier carries the target device type's instance id and is passed to all four
			// categories, including kmtgroups. It is a KeyObjectDataModifier subtype, which is why
			// insertFilesDataToTable accepts it.
			DevicesKeyObjectDataModifier keyObjectDataModifier = new DevicesKeyObjectDataModifier(
					key, deviceType.getInstanceId());

			List<String> files = getFilesForCategory(allFiles, "devices");
			log("devices files=" + files);
			// Removing the device type files keeps the exported KMT_DEVICE_TYPE row from being
			// inserted; the rows are loaded under the existing type instead.
			files.removeAll(deviceTypefiles);
			log("devices files without devicetype files=" + files);
			// In this branch every category, devices included, uses plain ImportFileThread inserts
			// because upsert is false.
			insertFilesDataToTable(
					files, mapTables,
					databaseSchema, conn, false, keyObjectDataModifier);
			insertFilesDataToTable(getFilesForCategory(allFiles, "keys"),
					mapTables, databaseSchema, conn, false,
					keyObjectDataModifier);
			insertFilesDataToTable(
					getFilesForCategory(allFiles, "certs"), mapTables,
					databaseSchema, conn, false, keyObjectDataModifier);
			insertFilesDataToTable(
					getFilesForCategory(allFiles, "kmtgroups"), mapTables,
					databaseSchema, conn, false, keyObjectDataModifier);
		}
	}

	private List<String> getFilesForCategory(List<String> allFiles, String category) {
		// In Java source the class [\\\\//] becomes the regex [\\//], so either a slash or a
		// backslash separates path segments. The category must be a whole segment:
		// ".../keys/KMT_KEY0.xml" matches "keys", and ".../monkeys/x" does not. Any segment of the
		// full path counts, including segments of importDir itself.
		final Pattern pattern = Pattern.compile(".*[\\\\//]" + category
				+ "[\\\\//].*");
		List<String> files = new ArrayList<String>();
		for (String filePath : allFiles) {
			if (matches(filePath, pattern)) {
				files.add(filePath);
			}
		}

		// Returns a new list, so the caller can removeAll on it without changing allFiles.
		return files;
	}

	private static boolean matches(String path, Pattern pattern) {
		final Matcher matcher = pattern.matcher(path);
		// Matcher.matches needs the whole path to fit the pattern, not just a part of it; the
		// leading and trailing .* in callers' patterns allow for this.
		if (matcher.matches()) {
			return true;
		}
		return false;
	}

	private void insertFilesDataToTable(List<String> allFiles,
			Map<String, TableNameDetails> mapTables, String databaseSchema,
			Connection conn, boolean upsert,
			KeyObjectDataModifier keyObjectDataModifier) throws KLMException {
		// The tracker is created per call, so the level barriers wait only on this category's
		// threads.
		ImportStatusTracker importStatusTracker = new ImportStatusTracker();
		try {
			// Every table of every level is tried; a table with no files in the list starts no
			// threads and adds no wait.
			for (String[] levelOfRestore : sequenceOfRestorev26) {
				for (String tableName : levelOfRestore) {
					insertFilesDataToTable(allFiles, mapTables, databaseSchema,
							conn, tableName, importStatusTracker, upsert,
							keyObjectDataModifier);
				}
				// The tracker is polled every 15 seconds. An interrupt is only printed, and the
				// wait goes on until the tracker reports completion.
				while (!importStatusTracker.isProcessingComplete()) {
					try {
						Thread.sleep(15000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					;
				}
			}
		} catch (Exception e) {
			// Before wrapping the failure, the tracker's status is printed so the state of each
			// thread is recorded. Threads already started are not stopped here.
			importStatusTracker.printStatus();
			throw new KLMException(e);
		}

	}

	private void insertFilesDataToTable(List<String> allFiles,
			Map<String, TableNameDetails> mapTables, String databaseSchema,
			Connection conn, String tableName,
			ImportStatusTracker importStatusTracker, boolean upsert,
			KeyObjectDataModifier keyObjectDataModifier) throws KLMException,
			SQLException {
		final long start = System.currentTimeMillis();
		// The details lookup and the log call after it sit outside the try. A table missing from
		// mapTables throws a NullPointerException, which the level loop's catch wraps into a
		// KLMException.
		TableNameDetails tableNameDetails = mapTables.get(tableName);
		log("Table Name=" + tableName);
		log("Table Name Class=" + tableNameDetails.getJavaFieldName());

		List<String> files = getFilesForTable(tableName, allFiles);
		log("files=" + files);
		try {
			for (String filePath : files) {
				// Waits in 15-second steps until the tracker allows another thread. The limit is
				// decided by ImportStatusTracker, so only that many files are inserted at once.
				while (!importStatusTracker.canStartNewThread()) {
					try {
						Thread.sleep(15000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// The thread type is chosen per file: upsert mode uses InsertUpdateFileThread for
				// every table except KMT_MACHINE_DEVICE, and all other cases use ImportFileThread.
				// Every thread receives the same Connection object and the same modifier.
				if (upsert) {
					if (tableName.equalsIgnoreCase("KMT_MACHINE_DEVICE")) {
						final ImportFileThread importFileThread = new ImportFileThread(
								databaseSchema, conn, tableName,
								tableNameDetails, filePath, keyObjectDataModifier);
						// The thread is registered before it starts, so isProcessingComplete
						// cannot report done before the tracker knows about it.
						importStatusTracker.registerThread(importFileThread);
						importFileThread.start();
					} else {
						final InsertUpdateFileThread insertUpdateFileThread = new InsertUpdateFileThread(
								databaseSchema, conn, tableName,
								tableNameDetails, filePath, keyObjectDataModifier);
						importStatusTracker.registerThread(insertUpdateFileThread);
						insertUpdateFileThread.start();
					}
				} else {
					final ImportFileThread importFileThread = new ImportFileThread(
							databaseSchema, conn, tableName, tableNameDetails,
							filePath, keyObjectDataModifier);
					importStatusTracker.registerThread(importFileThread);
					importFileThread.start();
				}
			}
			// This time covers only starting the threads; the inserts keep running afterwards, and
			// the caller waits for them at the level barrier.
			long end = System.currentTimeMillis();
			log("Time taken for taking database import  is "
					+ (end - start) + "ms");
		} catch (Exception e) {
			importStatusTracker.printStatus();
			throw new KLMException(e);
		}
		log("Inserted =" + tableName);
	}

	private void createBasicFolders(File dbexportDir) {
		// Each folder is created only if missing; the mkdir results are not checked.
		File devices = new File(dbexportDir, "devices");
		if (!devices.exists()) {
			devices.mkdir();
		}

		File certs = new File(dbexportDir, "certs");
		if (!certs.exists()) {
			certs.mkdir();
		}

		File keys = new File(dbexportDir, "keys");
		if (!keys.exists()) {
			keys.mkdir();
		}

		File kmtgroups = new File(dbexportDir, "kmtgroups");
		if (!kmtgroups.exists()) {
			kmtgroups.mkdir();
		}
	}

	private List<String> getFilesForTable(String tableName,
			List<String> allFiles) {
		// The file name must be the table name followed directly by one or more digits and then
		// "xml"; the unescaped dot accepts any single character. ".../KMT_KEY12.xml" matches
		// KMT_KEY with group 1 = "12", while "KMT_KEYSTR_RN3.xml" and "KMT_DEVICE_TYPE0.xml" do
		// not match KMT_KEY or KMT_DEVICE, because a digit must follow the name.
		final Pattern pattern = Pattern.compile(".*[\\\\//]" + tableName
				+ "(\\d+).xml");
		List<String> files = new ArrayList<String>();
		for (String filePath : allFiles) {
			final Matcher matcher = pattern.matcher(filePath);
			if (matcher.matches()) {
				// Logs the whole matched path and its page number, for tracing only.
				log(matcher.group(0));
				log(matcher.group(1));
				files.add(filePath);
			}
		}

		return files;
	}

	public KeyGroupDBManifestInfo exportDeviceBasedKeyGroup(String exportDir,
			String exportFile, String deviceType, Key key) throws KLMException {
		// Null connection and schema make the full overload use ConnectionFactory with no schema
		// prefix.
		return exportDeviceBasedKeyGroup(exportDir, exportFile, deviceType,
				key, null, null);
	}

	public KeyGroupDBManifestInfo exportDeviceBasedKeyGroup(String exportDir,
			String exportFile, String deviceType, Key key, Connection conn,
			String databaseSchema) throws KLMException {

		// Normalised first, because the id is written unquoted into every export and manifest
		// query.
		deviceType = toDeviceTypeId(deviceType);
		// Files are written under <uuid>_<exportFile> inside exportDir.
		File dbexportDir = createTempDirectory(exportDir, exportFile);
		if (conn == null) {
			conn = ConnectionFactory.getInstance().getConnection();
			databaseSchema = "";
		}

		log("Conn=" + conn);
		// Returns only after every page thread has finished, so filePaths holds every written
		// file.
		List<String> filePaths = exportDatabaseTablesForDeviceType(
				databaseSchema, dbexportDir, conn, deviceType, key);

		// The archive is written from the collected paths, and the returned name is stored in the
		// manifest.
		String fileName = JarFileUtils
				.writeExportDBArchive(filePaths, dbexportDir);
		KeyGroupDBManifestInfo keyGroupDBManifestInfo = new KeyGroupDBManifestInfo();
		keyGroupDBManifestInfo.setFileName(fileName);

		// The manifest lists are read again from the live tables, not from the exported files.
		keyGroupDBManifestInfo = getDBManifestInfo(conn, databaseSchema,
				keyGroupDBManifestInfo, deviceType);

		// Only the loose XML files are deleted; the temporary folder and its category subfolders
		// stay.
		deleteFiles(filePaths);
		return keyGroupDBManifestInfo;
	}

	private KeyGroupDBManifestInfo getDBManifestInfo(Connection conn,
			String databaseSchema,
			KeyGroupDBManifestInfo keyGroupDBManifestInfo, String deviceType) {
		// Both variables are reused by the four queries in turn. Each query's statement is closed
		// before the next one is created, on the same connection.
		String tableName = null;
		String tableDataSql = null;

		try {
			tableName = "KMT_KEYSTR_RN";
			tableDataSql = "Select UUID, ALIAS from " + databaseSchema
					+ tableName + " where DEVICE_TYPE_ID=" + deviceType;
			Statement statement = conn.createStatement();
			ResultSet rs = statement.executeQuery(tableDataSql);

			while (rs.next()) {
				keyGroupDBManifestInfo.addKey(new KeyManifest(rs
						.getString("UUID"), rs.getString("ALIAS")));
			}

			rs.close();
			statement.close();

			tableName = "KMT_CERTSTR_RN";
			tableDataSql = "Select UUID, ALIAS from " + databaseSchema
					+ tableName + " where DEVICE_TYPE_ID=" + deviceType;
			statement = conn.createStatement();
			rs = statement.executeQuery(tableDataSql);
			while (rs.next()) {
				keyGroupDBManifestInfo.addCertificate(new CertificateManifest(
						rs.getString("UUID"), rs.getString("ALIAS")));
			}

			rs.close();
			statement.close();

			tableName = "KMT_DEVICE";
			// Devices are listed by serial number and matched on the DEVICETYPE column, while
			// keys, certificates and groups use DEVICE_TYPE_ID.
			tableDataSql = "Select UUID, SERIALNO from " + databaseSchema
					+ tableName + " where DEVICETYPE=" + deviceType;
			statement = conn.createStatement();
			rs = statement.executeQuery(tableDataSql);
			while (rs.next()) {
				keyGroupDBManifestInfo.addDevice(new DeviceManifest(rs
						.getString("UUID"), rs.getString("SERIALNO")));
			}

			rs.close();
			statement.close();


			tableName = "KMT_GROUP";
			tableDataSql = "Select UUID, GROUPNAME from " + databaseSchema
					+ tableName + " where DEVICE_TYPE_ID=" + deviceType;
			statement = conn.createStatement();
			rs = statement.executeQuery(tableDataSql);
			while (rs.next()) {
				keyGroupDBManifestInfo.addKeyGroup(new KeyGroupManifest(rs
						.getString("UUID"), rs.getString("GROUPNAME")));
			}

			rs.close();
			statement.close();
		} catch (SQLException e) {
			// A SQL failure is only logged. The manifest is returned with whatever entries were
			// added before the failing query, and its statement and result set are left open.
			logError(e.getMessage(), e);
		}

		return keyGroupDBManifestInfo;
	}

	private void deleteFiles(List<String> filePaths) {
		for (String filePath : filePaths) {
			File file = new File(filePath);
			if (file.exists()) {
				// The result of delete is ignored, so a file that cannot be removed stays behind
				// silently.
				file.delete();
			}
		}
	}

	/**
	 * Queues every export thread, then polls every 15 seconds until all of them finish. Only after
	 * that are the file paths complete. Every thread adds to the same filePaths list.
	 */
	private List<String> exportDatabaseTablesForDeviceType(
			String databaseSchema, File dbexportDir, Connection conn,
			String deviceType, Key key) throws KLMException {
		final long start = System.currentTimeMillis();
		// Synchronized, because every TablePageThread appends its file path to this same list at
		// the same time.
		List<String> filePaths = Collections.synchronizedList(new ArrayList<String>());
		SKLMDB sklmdb = new SKLMDB();
		// Built the same way as on import, so both directions use the same table-to-details
		// mapping.
		Map<String, TableNameDetails> tableNames = JAXBHelper
				.getAllTableNameDetailsMap(sklmdb);
		ExportStatusTracker exportStatusTracker = new ExportStatusTracker();
		try {
			// Only queues page threads and returns; the loop below is what blocks.
			exportDevicesForDeviceTypes(dbexportDir, conn, filePaths,
					exportStatusTracker, databaseSchema, tableNames,
					deviceType, key);
			while (!exportStatusTracker.isProcessingComplete()) {
				try {
					Thread.sleep(15000);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				;
			}
			long end = System.currentTimeMillis();
			log("Time taken for taking database export  is "
					+ (end - start) + "ms");
		} catch (Exception e) {
			// Prints the tracker's state and wraps the failure; threads that already started keep
			// running.
			exportStatusTracker.printStatus();

			throw new KLMException(e);
		}

		return filePaths;
	}

	private void exportDevicesForDeviceTypes(File dbexportDir,
			Connection conn, List<String> filePaths,
			ExportStatusTracker exportStatusTracker, String databaseSchema,
			Map<String, TableNameDetails> tableNames, String deviceType, Key key)
	throws KLMException {

		// Categories are queued in this order, but each call only starts threads. Pages from
		// different categories can run at once, up to the tracker's limit.
		exportDevices(dbexportDir, conn, filePaths, exportStatusTracker,
				databaseSchema, tableNames, deviceType, key);

		exportKeys(dbexportDir, conn, filePaths, exportStatusTracker,
				databaseSchema, tableNames, deviceType, key);

		exportCertificates(dbexportDir, conn, filePaths, exportStatusTracker,
				databaseSchema, tableNames, deviceType, key);

		exportKMTGroups(dbexportDir, conn, filePaths, exportStatusTracker,
				databaseSchema, tableNames, deviceType, key);

	}

	private void exportKMTGroups(File dbexportDir, Connection conn,
			List<String> filePaths, ExportStatusTracker exportStatusTracker,
			String databaseSchema, Map<String, TableNameDetails> tableNames,
			String deviceType, Key key) throws KLMException {

		// Group tables go into the kmtgroups folder, which the import matches by its category
		// name.
		File groupsFolder = new File(dbexportDir.getAbsolutePath()
				+ File.separator + "kmtgroups");
		groupsFolder.mkdir();

		String tableName = "KMT_GROUP_MEMBERS";
		// Exports only memberships whose member is a key of this device type.
		String countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where MEMBERID in (Select UUID from " + databaseSchema
				+ "KMT_KEYSTR_RN where DEVICE_TYPE_ID=" + deviceType + ")";
		String tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where MEMBERID in (Select UUID from " + databaseSchema
				+ "KMT_KEYSTR_RN where DEVICE_TYPE_ID=" + deviceType + ")";
		exportTableDataFortheSql(groupsFolder, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);

		tableName = "KMT_GROUP";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where DEVICE_TYPE_ID=" + deviceType;
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where DEVICE_TYPE_ID=" + deviceType;
		exportTableDataFortheSql(groupsFolder, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);


		tableName = "KMT_SCH_TASK";
		// '||' is SQL string concatenation, so the pattern becomes '%' + device type name + '|'.
		// For a type named ABC this selects tasks whose NAME ends with "ABC|".
		countSql = "select count(*) from " + databaseSchema
				+ tableName
				+ " where NAME like (select '%' ||  NAME || '|' from  " + databaseSchema + "KMT_DEVICE_TYPE where uuid="
				+ deviceType + ")";
		tableDataSql = "select * from " + databaseSchema + tableName
				+ " where NAME like (select '%' ||  NAME || '|' from  " + databaseSchema + "KMT_DEVICE_TYPE where uuid="
				+ deviceType + ")";
		exportTableDataFortheSql(groupsFolder, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);

	}

	private void exportCertificates(File dbexportDir, Connection conn,
			List<String> filePaths, ExportStatusTracker exportStatusTracker,
			String databaseSchema, Map<String, TableNameDetails> tableNames,
			String deviceType, Key key) throws KLMException {

		File certsFolder = new File(dbexportDir.getAbsolutePath()
				+ File.separator + "certs");
		certsFolder.mkdir();

		// The relationship table is queued first; later subqueries in this method select UUIDs
		// from it in the database, not from its exported files.
		String tableName = "KMT_CERTSTR_RN";
		String countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where DEVICE_TYPE_ID=" + deviceType;
		String tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where DEVICE_TYPE_ID=" + deviceType;
		exportTableDataFortheSql(certsFolder, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);


		tableName = "KMT_CERT";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where uuid in (Select UUID from " + databaseSchema
				+ "KMT_CERTSTR_RN where DEVICE_TYPE_ID=" + deviceType + ")";
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where uuid in (Select UUID from " + databaseSchema
				+ "KMT_CERTSTR_RN where DEVICE_TYPE_ID=" + deviceType + ")";
		// The certificate rows pass through a KeyDataModifier built from the key, while the
		// relationship and attribute tables are written with no row modifier.
		RowModifier rowModifier = new KeyDataModifier(key);
		exportTableDataFortheSql(certsFolder, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, rowModifier);

		// With "KMT_CERTSTR_RN" as the relationship table, the common attribute exporter also
		// queues the KMT_KMIP_ATTR_LINK rows; the keys category does not.
		exportKmipManageObjectCommonAttributes(certsFolder, conn, filePaths,
				exportStatusTracker, databaseSchema, tableNames, deviceType,
		"KMT_CERTSTR_RN");

		exportKmipCertificateAttributes(certsFolder, conn, filePaths,
				exportStatusTracker, databaseSchema, tableNames, deviceType);
	}

	private void exportKmipCertificateAttributes(File dbexportDir,
			Connection conn, List<String> filePaths,
			ExportStatusTracker exportStatusTracker, String databaseSchema,
			Map<String, TableNameDetails> tableNames, String deviceType)
	throws KLMException {

		// Subject and issuer rows are matched on CERT_UUID, not on the MANAGED_OBJECT_UUID column
		// used by the common attributes.
		String tableName = "KMT_KMIP_ATTR_CERTSUBJECT";
		String countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where CERT_UUID in (Select UUID from " + databaseSchema
				+ "KMT_CERTSTR_RN where DEVICE_TYPE_ID=" + deviceType + ")";
		String tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where CERT_UUID in (Select UUID from " + databaseSchema
				+ "KMT_CERTSTR_RN where DEVICE_TYPE_ID=" + deviceType + ")";
		exportTableDataFortheSql(dbexportDir, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);


		tableName = "KMT_KMIP_ATTR_CERTISSUER";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where CERT_UUID in (Select UUID from " + databaseSchema
				+ "KMT_CERTSTR_RN where DEVICE_TYPE_ID=" + deviceType + ")";
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where CERT_UUID in (Select UUID from " + databaseSchema
				+ "KMT_CERTSTR_RN where DEVICE_TYPE_ID=" + deviceType + ")";
		exportTableDataFortheSql(dbexportDir, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);
	}

	private void exportKeys(File dbexportDir, Connection conn,
			List<String> filePaths, ExportStatusTracker exportStatusTracker,
			String databaseSchema, Map<String, TableNameDetails> tableNames,
			String deviceType, Key key) throws KLMException {


		// Key tables go to the keys folder, which the import reads as the keys category.
		File keysFolder = new File(dbexportDir.getAbsolutePath()
				+ File.separator + "keys");
		keysFolder.mkdir();

		String tableName = "KMT_KEYSTR_RN";
		String countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where DEVICE_TYPE_ID=" + deviceType;
		String tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where DEVICE_TYPE_ID=" + deviceType;
		exportTableDataFortheSql(keysFolder, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);


		tableName = "KMT_KEY";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where uuid in (Select UUID from " + databaseSchema + "KMT_KEYSTR_RN where DEVICE_TYPE_ID="
				+ deviceType + ")";
		tableDataSql = "Select * from " + databaseSchema + tableName + " where uuid in (Select UUID from "
				+ databaseSchema + "KMT_KEYSTR_RN where DEVICE_TYPE_ID=" + deviceType + ")";
		// As with certificates, only KMT_KEY rows go through the key-based row modifier.
		RowModifier rowModifier = new KeyDataModifier(key);
		exportTableDataFortheSql(keysFolder, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, rowModifier);

		// Called with "KMT_KEYSTR_RN", which selects key ids for the attribute subqueries and
		// skips the link export.
		exportKmipManageObjectCommonAttributes(keysFolder, conn, filePaths,
				exportStatusTracker, databaseSchema, tableNames, deviceType,
		"KMT_KEYSTR_RN");


	}

	private void exportKmipManageObjectCommonAttributes(File dbexportDir,
			Connection conn, List<String> filePaths,
			ExportStatusTracker exportStatusTracker, String databaseSchema,
			Map<String, TableNameDetails> tableNames, String deviceType,
			String relationShipTable) throws KLMException {

		// Each attribute table below is filtered by the ids of the given relationship table for
		// this device type. With "KMT_KEYSTR_RN" and type 5, the filter is MANAGED_OBJECT_UUID in
		// (Select UUID from KMT_KEYSTR_RN where DEVICE_TYPE_ID=5).
		String tableName = "KMT_KMIP_ATTR_NAME";
		String countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		String tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		exportTableDataFortheSql(dbexportDir, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);

		tableName = "KMT_KMIP_GLOBAL_NAMES";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		exportTableDataFortheSql(dbexportDir, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);

		tableName = "KMT_KMIP_ATTR_ALTERNATIVE_NAME";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		exportTableDataFortheSql(dbexportDir, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);

		tableName = "KMT_KMIP_ATTR_OBJECTGROUP";
		// Object group rows are tied to the object through MEMBER_OBJECT_UUID instead of
		// MANAGED_OBJECT_UUID.
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where MEMBER_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where MEMBER_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		exportTableDataFortheSql(dbexportDir, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);

		tableName = "KMT_KMIP_ATTR_APPINFO";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		exportTableDataFortheSql(dbexportDir, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);

		tableName = "KMT_KMIP_ATTR_CRYPTOPARAMS";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		exportTableDataFortheSql(dbexportDir, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);

		tableName = "KMT_KMIP_ATTR_CUSTOM";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		exportTableDataFortheSql(dbexportDir, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);


		tableName = "KMT_KMIP_ATTR_DIGEST";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where MANAGED_OBJECT_UUID in (Select UUID from "
				+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
				+ deviceType + ")";
		exportTableDataFortheSql(dbexportDir, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);

		// Links are exported once, with the certificates, using the key relationship table
		if (relationShipTable.equals("KMT_CERTSTR_RN") == true) {
			// The relationship table is switched to the key table, so the links exported are those
			// with a key of this type at either end. UNION drops the duplicate row that appears
			// when both ends are such keys. The count query wraps the same union, so its count
			// equals the data query's row count, which the paging depends on.
			relationShipTable = "KMT_KEYSTR_RN";
			tableName = "KMT_KMIP_ATTR_LINK";
			countSql = "Select count(*) from (Select * from " + databaseSchema
					+ tableName + " where LINK_TARGET_OBJECT_UUID in (Select UUID from "
					+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
					+ deviceType + ")" + " union Select * from " + databaseSchema
					+ tableName + " where LINK_SOURCE_OBJECT_UUID in (Select UUID from "
					+ databaseSchema + relationShipTable + " where DEVICE_TYPE_ID="
					+ deviceType + ")" + ")";
			tableDataSql = "Select * from " + databaseSchema
					+ tableName + " where LINK_TARGET_OBJECT_UUID in (Select UUID from "
					+ databaseSchema + relationShipTable
					+ " where DEVICE_TYPE_ID=" + deviceType + ")" + " union Select * from "
					+ databaseSchema + tableName
					+ " where LINK_SOURCE_OBJECT_UUID in (Select UUID from "
					+ databaseSchema + relationShipTable
					+ " where DEVICE_TYPE_ID=" + deviceType + ")";
			exportTableDataFortheSql(dbexportDir, conn, filePaths,
					exportStatusTracker, tableNames.get(tableName), countSql,
					tableDataSql, tableName, null);
		}
	}

	private void exportDevices(File dbexportDir, Connection conn,
			List<String> filePaths, ExportStatusTracker exportStatusTracker,
			String databaseSchema, Map<String, TableNameDetails> tableNames,
			String deviceType, Key key) throws KLMException {


		// FIRST table to get export
		// KMT_DEVICE_TYPE
		// UUID
		// device type UUID
		File deviceFolder = new File(dbexportDir.getAbsolutePath()
				+ File.separator + "devices");
		deviceFolder.mkdir();

		// The device type row is matched on its own UUID. The import reads the first file of this
		// table to find the exported type.
		String tableName = "KMT_DEVICE_TYPE";
		String countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where UUID=" + deviceType;
		String tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where UUID=" + deviceType;
		exportTableDataFortheSql(deviceFolder, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);


		tableName = "KMT_DEVICE";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where DEVICETYPE=" + deviceType;
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where DEVICETYPE=" + deviceType;
		exportTableDataFortheSql(deviceFolder, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);


		tableName = "KMT_DEVICE_TYPE_ATTRIBUTES";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where DEVICE_TYPE_ID=" + deviceType;
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where DEVICE_TYPE_ID=" + deviceType;
		exportTableDataFortheSql(deviceFolder, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);


		// Machine-device links are found through the devices of this type.
		tableName = "KMT_MACHINE_DEVICE";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where DEVICEID in (SELECT UUID from " + databaseSchema
				+ "KMT_DEVICE where DEVICETYPE=" + deviceType + ")";
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where DEVICEID in (SELECT UUID from " + databaseSchema
				+ "KMT_DEVICE where DEVICETYPE=" + deviceType + ")";
		exportTableDataFortheSql(deviceFolder, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);


		// Machines are found in two steps, from the devices of this type to their links to their
		// machine ids, so only machines tied to those devices are exported.
		tableName = "KMT_MACHINE";
		countSql = "Select count(*) from " + databaseSchema + tableName
				+ " where UUID in ( Select MACHINEID from " + databaseSchema
				+ "KMT_MACHINE_DEVICE where DEVICEID in (SELECT UUID from "
				+ databaseSchema + "KMT_DEVICE where DEVICETYPE=" + deviceType
				+ "))";
		tableDataSql = "Select * from " + databaseSchema + tableName
				+ " where UUID in ( Select MACHINEID from " + databaseSchema
				+ "KMT_MACHINE_DEVICE where DEVICEID in (SELECT UUID from "
				+ databaseSchema + "KMT_DEVICE where DEVICETYPE=" + deviceType
				+ "))";
		exportTableDataFortheSql(deviceFolder, conn, filePaths,
				exportStatusTracker, tableNames.get(tableName), countSql,
				tableDataSql, tableName, null);

	}

	private void exportTableDataFortheSql(File dbexportDir, Connection conn,
			List<String> filePaths, ExportStatusTracker exportStatusTracker,
			TableNameDetails tableNameDetails, String countSql,
			String tableDataSql, String tableName, RowModifier rowModifier)
	throws KLMException {
		// A count of 0 starts no thread and writes no file for the table. A query that returns no
		// row leaves -1, which also starts nothing.
		int totalCount = getNumberOfRows(conn, countSql);
		log("Total Records=" + totalCount);

		int i = 0, startRowNum = 0, endRowNum;

		// Each page of rows is written by its own thread
		while (i < totalCount) {
			startRowNum = i;
			// The end index is capped at totalCount, so the last page can be short. For example,
			// 70000 rows give pages 0–50000 and 50000–70000.
			endRowNum = startRowNum + pageCount > totalCount ? totalCount
					: startRowNum + pageCount;

			i = endRowNum;
			log("startRowNum=" + startRowNum + " endRowNum=" + endRowNum);
			// Page threads wait here in 15-second steps while the tracker is full, so a large
			// table blocks the queuing of later tables.
			while (!exportStatusTracker.canStartNewThread()) {
				try {
					Thread.sleep(15000);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				;
			}
			// Each thread receives the full data SQL with its start and end row numbers, the
			// shared path list, the connection and the optional row modifier.
			TablePageThread tablepageThread = new TablePageThread(dbexportDir,
					conn, filePaths, tableNameDetails, tableName, startRowNum,
					endRowNum, tableDataSql, rowModifier);
			// Registered before start, so the caller's completion poll counts this page even if it
			// finishes at once.
			exportStatusTracker.registerThread(tablepageThread);

			tablepageThread.start();
		}
	}

	private int getNumberOfRows(Connection conn, String countSql)
	throws KLMException {
		int totalCount = -1;
		Statement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.createStatement();
			rs = statement.executeQuery(countSql);
			if (rs.next()) {
				// Parsing the column's toString copes with drivers that return different numeric
				// types for count(*). A count above Integer.MAX_VALUE fails to parse and is
				// rethrown as a KLMException.
				Object value = rs.getObject(1);
				totalCount = Integer.parseInt(value.toString());
			}
		} catch (Exception e) {
			// Any failure, whether SQL or parsing, is logged and rethrown; the statement and
			// result set are still closed in the finally block.
			logError(e.getMessage(), e);
			throw new KLMException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				logError(e.getMessage(), e);
			}
		}
		return totalCount;
	}

	public ImportConflicts getImportConflicts(
			SummaryManifest summaryManifest) throws KLMException {
		// Null connection and schema select the ConnectionFactory connection and an empty schema
		// prefix.
		return getImportConflicts(summaryManifest, null, null);
	}

	public ImportConflicts getImportConflicts(
			SummaryManifest summaryManifest, Connection conn, String databaseSchema)
	throws KLMException {



		// All five checks write into this one object. The first check that throws aborts the call,
		// and the partly filled result is discarded.
		ImportConflicts keyGroupManifestActualConflicts = new ImportConflicts();

		if (conn == null) {
			conn = ConnectionFactory.getInstance().getConnection();
			databaseSchema = "";
		}

		getDeviceTypeConflicts(summaryManifest, conn, databaseSchema,
				keyGroupManifestActualConflicts);

		getDeviceConflicts(summaryManifest, conn, databaseSchema,
				keyGroupManifestActualConflicts);

		getKeyConflicts(summaryManifest, conn, databaseSchema,
				keyGroupManifestActualConflicts);

		getCertificateConflicts(summaryManifest, conn, databaseSchema,
				keyGroupManifestActualConflicts);

		getLTOKeyGroupConflicts(summaryManifest, conn, databaseSchema,
				keyGroupManifestActualConflicts);

		return keyGroupManifestActualConflicts;
	}


	private void getDeviceTypeConflicts(SummaryManifest summaryManifest,
			Connection conn, String databaseSchema,
			ImportConflicts keyGroupManifestActualConflicts)
	throws KLMException {

		String tableName = "KMT_DEVICE_TYPE";
		String tableDataSql = "Select UUID from " + databaseSchema + tableName
				+ " where UUID=?";

		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = conn.prepareStatement(tableDataSql);
			// The manifest's key group id is parsed as an int in each query. A non-numeric id
			// throws a NumberFormatException, which is not caught as a SQLException and escapes
			// unwrapped.
			statement.setInt(1, Integer.parseInt(summaryManifest
					.getKeyGroupId()));

			rs = statement.executeQuery();

			// Any matching row sets the flag. The flags are only ever set to true here, never
			// cleared.
			if (rs.next()) {
				keyGroupManifestActualConflicts.setDeviceTypeIdConflict(true);
			}
		} catch (SQLException e) {
			throw new KLMException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				logError(e.getMessage(), e);
			}
		}

		tableName = "KMT_DEVICE_TYPE";
		tableDataSql = "Select UUID from " + databaseSchema + tableName
				+ " where NAME=?";
		statement = null;
		rs = null;
		try {
			statement = conn.prepareStatement(tableDataSql);
			// The name check is independent of the id check, so an archive can conflict by name,
			// by id, or both.
			statement.setString(1, summaryManifest.getKeyGroupName());

			rs = statement.executeQuery();

			if (rs.next()) {
				keyGroupManifestActualConflicts.setDeviceTypeNameConflict(true);
			}
		} catch (SQLException e) {
			throw new KLMException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				logError(e.getMessage(), e);
			}
		}

		tableName = "KMT_KEYSTR_RN";
		tableDataSql = "Select UUID from " + databaseSchema + tableName + " where DEVICE_TYPE_ID=?";
		statement = null;
		rs = null;

		try {
			statement = conn.prepareStatement(tableDataSql);
			statement.setInt(1, Integer.parseInt(summaryManifest.getKeyGroupId()));

			rs = statement.executeQuery();

			// Reports whether the existing type with this id already has keys, not whether the
			// archive's keys clash; those are checked later.
			if (rs.next()) {
				keyGroupManifestActualConflicts.setDeviceTypeHasAnyKey(true);
			}
		} catch (SQLException e) {
			throw new KLMException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				logError(e.getMessage(), e);
			}
		}

		tableName = "KMT_DEVICE";
		tableDataSql = "Select UUID from " + databaseSchema + tableName + " where DEVICETYPE=?";

		statement = null;
		rs = null;
		try {
			statement = conn.prepareStatement(tableDataSql);
			statement.setInt(1, Integer.parseInt(summaryManifest.getKeyGroupId()));

			rs = statement.executeQuery();

			if (rs.next()) {
				keyGroupManifestActualConflicts.setDeviceTypeHasAnyDevices(true);
			}
		} catch (SQLException e) {
			throw new KLMException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				logError(e.getMessage(), e);
			}
		}

		// Ids from 10000 up are flagged as user defined. For example, "10000" sets the flag and
		// "9999" does not.
		if (Integer.parseInt(summaryManifest.getKeyGroupId()) >= 10000) {
			keyGroupManifestActualConflicts.setDeviceTypeUserDefined(true);
		}
	}

	private void getDeviceConflicts(SummaryManifest summaryManifest,
			Connection conn, String databaseSchema,
			ImportConflicts keyGroupManifestActualConflicts)
	throws KLMException {

		List<DeviceManifest> deviceList = summaryManifest.getDevicesList();

		// A null device list skips the check. An empty list never enters the loop, so no query
		// with an empty IN () is built.
		if (deviceList != null) {
			int totalCount = deviceList.size();

			DeviceManifest deviceManifest;

			int i = 0, startRowNum = 0, endRowNum;

			while (i < totalCount) {
				startRowNum = i;
				endRowNum = startRowNum + pageCount > totalCount ? totalCount
						: startRowNum + pageCount;

				i = endRowNum;

				StringBuffer uuidSb = new StringBuffer();
				StringBuffer nameSb = new StringBuffer();

				// Builds two IN lists of quoted, escaped values from the same batch. For three
				// devices a, b and c the UUID list is 'a' ,'b' ,'c'; the separator is skipped
				// after the batch's last entry.
				for (int j = startRowNum; j < endRowNum; j++) {
					deviceManifest = deviceList.get(j);

					uuidSb.append("'").append(escapeSql(deviceManifest.getUuid())).append("'");

					nameSb.append("'").append(escapeSql(deviceManifest.getClientName())).append("'");

					if (j != (endRowNum - 1)) {
						uuidSb.append(" ,");
						nameSb.append(" ,");
					}
				}

				String tableName = "KMT_DEVICE";
				String tableDataSql = "Select UUID from " + databaseSchema + tableName
						+ " where UUID in (" + uuidSb + ")";

				Statement statement = null;
				ResultSet rs = null;
				try {
					statement = conn.createStatement();

					rs = statement.executeQuery(tableDataSql);

					while (rs.next()) {
						keyGroupManifestActualConflicts.getDeviceConflicts().addDeviceId(rs.getString("UUID"));

					}
				} catch (SQLException e) {
					throw new KLMException(e);
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
						if (statement != null) {
							statement.close();
						}
					} catch (SQLException e) {
						logError(e.getMessage(), e);
					}
				}

				tableName = "KMT_DEVICE";
				tableDataSql = "Select SERIALNO from " + databaseSchema + tableName
						+ " where SERIALNO in (" + nameSb + ")";

				statement = null;
				rs = null;
				try {
					statement = conn.createStatement();

					rs = statement.executeQuery(tableDataSql);

					while (rs.next()) {
						keyGroupManifestActualConflicts.getDeviceConflicts().addDeviceName(rs.getString("SERIALNO"));
					}
				} catch (SQLException e) {
					throw new KLMException(e);
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
						if (statement != null) {
							statement.close();
						}
					} catch (SQLException e) {
						logError(e.getMessage(), e);
					}
				}
			}
		}
	}

	private void getKeyConflicts(SummaryManifest summaryManifest,
			Connection conn, String databaseSchema,
			ImportConflicts keyGroupManifestActualConflicts)
	throws KLMException {

		// Same batching as for devices: each batch of up to pageCount keys becomes one UUID IN
		// list and one alias IN list.
		List<KeyManifest> keysList = summaryManifest.getKeysList();

		if (keysList != null) {
			int totalCount = keysList.size();

			KeyManifest keyManifest;

			int i = 0, startRowNum = 0, endRowNum;

			while (i < totalCount) {
				startRowNum = i;
				endRowNum = startRowNum + pageCount > totalCount ? totalCount
						: startRowNum + pageCount;

				i = endRowNum;

				StringBuffer uuidSb = new StringBuffer();
				StringBuffer aliasSb = new StringBuffer();

				for (int j = startRowNum; j < endRowNum; j++) {
					keyManifest = keysList.get(j);

					uuidSb.append("'").append(escapeSql(keyManifest.getUuid())).append("'");

					aliasSb.append("'").append(escapeSql(keyManifest.getAlias())).append("'");

					if (j != (endRowNum - 1)) {
						uuidSb.append(" ,");
						aliasSb.append(" ,");
					}
				}

				String tableName = "KMT_KEY";
				// Key ids are checked against KMT_KEY, while aliases are checked against the
				// relationship table KMT_KEYSTR_RN, where the ALIAS column lives.
				String tableDataSql = "Select UUID from " + databaseSchema + tableName
						+ " where UUID in (" + uuidSb + ")";

				Statement statement = null;
				ResultSet rs = null;
				try {
					statement = conn.createStatement();

					rs = statement.executeQuery(tableDataSql);

					while (rs.next()) {
						keyGroupManifestActualConflicts.getKeyConflicts()
						.addKeyId(rs.getString("UUID"));

					}
				} catch (SQLException e) {
					throw new KLMException(e);
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
						if (statement != null) {
							statement.close();
						}
					} catch (SQLException e) {
						logError(e.getMessage(), e);
					}
				}

				tableName = "KMT_KEYSTR_RN";
				tableDataSql = "Select ALIAS from " + databaseSchema + tableName
						+ " where ALIAS in (" + aliasSb + ")";

				statement = null;
				rs = null;
				try {
					statement = conn.createStatement();

					rs = statement.executeQuery(tableDataSql);

					while (rs.next()) {
						keyGroupManifestActualConflicts.getKeyConflicts()
						.addKeyAlias(rs.getString("ALIAS"));
					}
				} catch (SQLException e) {
					throw new KLMException(e);
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
						if (statement != null) {
							statement.close();
						}
					} catch (SQLException e) {
						logError(e.getMessage(), e);
					}
				}
			}
		}
	}

	private void getCertificateConflicts(
			SummaryManifest summaryManifest, Connection conn,
			String databaseSchema,
			ImportConflicts keyGroupManifestActualConflicts)
	throws KLMException {

		// A null certificate list skips the check; otherwise the batching matches the key check.
		List<CertificateManifest> certList = summaryManifest
				.getCertificatesList();

		if (certList != null) {
			int totalCount = certList.size();

			CertificateManifest certManifest;

			int i = 0, startRowNum = 0, endRowNum;

			while (i < totalCount) {
				startRowNum = i;
				endRowNum = startRowNum + pageCount > totalCount ? totalCount
						: startRowNum + pageCount;

				i = endRowNum;

				StringBuffer uuidSb = new StringBuffer();
				StringBuffer aliasSb = new StringBuffer();

				for (int j = startRowNum; j < endRowNum; j++) {
					certManifest = certList.get(j);

					uuidSb.append("'").append(escapeSql(certManifest.getUuid())).append("'");

					aliasSb.append("'").append(escapeSql(certManifest.getAlias()))
					.append("'");

					if (j != (endRowNum - 1)) {
						uuidSb.append(" ,");
						aliasSb.append(" ,");
					}
				}

				String tableName = "KMT_CERT";
				// Certificate ids are checked against KMT_CERT, and aliases against KMT_CERTSTR_RN
				// below.
				String tableDataSql = "Select UUID from " + databaseSchema + tableName
						+ " where UUID in (" + uuidSb + ")";

				Statement statement = null;
				ResultSet rs = null;
				try {
					statement = conn.createStatement();

					rs = statement.executeQuery(tableDataSql);

					while (rs.next()) {
						keyGroupManifestActualConflicts
						.getCertificateConflicts().addCertificateId(
								rs.getString("UUID"));

					}
				} catch (SQLException e) {
					throw new KLMException(e);
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
						if (statement != null) {
							statement.close();
						}
					} catch (SQLException e) {
						logError(e.getMessage(), e);
					}
				}

				tableName = "KMT_CERTSTR_RN";
				tableDataSql = "Select ALIAS from " + databaseSchema + tableName
						+ " where ALIAS in (" + aliasSb + ")";

				statement = null;
				rs = null;
				try {
					statement = conn.createStatement();

					rs = statement.executeQuery(tableDataSql);

					while (rs.next()) {
						keyGroupManifestActualConflicts
						.getCertificateConflicts().addCertificateAlias(
								rs.getString("ALIAS"));
					}
				} catch (SQLException e) {
					throw new KLMException(e);
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
						if (statement != null) {
							statement.close();
						}
					} catch (SQLException e) {
						logError(e.getMessage(), e);
					}
				}
			}
		}
	}

	private void getLTOKeyGroupConflicts(
			SummaryManifest summaryManifest, Connection conn,
			String databaseSchema,
			ImportConflicts keyGroupManifestActualConflicts)
	throws KLMException {

		// Key groups use UUID and group name. Both queries hit KMT_GROUP, so tableName is set only
		// once per batch.
		List<KeyGroupManifest> keysList = summaryManifest
				.getKeyGroupsList();

		if (keysList != null) {
			int totalCount = keysList.size();

			KeyGroupManifest keyManifest;

			int i = 0, startRowNum = 0, endRowNum;

			while (i < totalCount) {
				startRowNum = i;
				endRowNum = startRowNum + pageCount > totalCount ? totalCount
						: startRowNum + pageCount;

				i = endRowNum;

				StringBuffer uuidSb = new StringBuffer();
				StringBuffer nameSb = new StringBuffer();

				for (int j = startRowNum; j < endRowNum; j++) {
					keyManifest = keysList.get(j);

					uuidSb.append("'").append(escapeSql(keyManifest.getUuid())).append("'");

					nameSb.append("'").append(escapeSql(keyManifest.getName())).append("'");

					if (j != (endRowNum - 1)) {
						uuidSb.append(" ,");
						nameSb.append(" ,");
					}
				}

				String tableName = "KMT_GROUP";
				// Existing group UUIDs from the batch are recorded as id conflicts.
				String tableDataSql = "Select UUID from " + databaseSchema + tableName
						+ " where UUID in (" + uuidSb + ")";

				Statement statement = null;
				ResultSet rs = null;
				try {
					statement = conn.createStatement();

					rs = statement.executeQuery(tableDataSql);

					while (rs.next()) {
						keyGroupManifestActualConflicts
						.getKeyGroupConflicts().addKeyGroupId(rs.getString("UUID"));

					}
				} catch (SQLException e) {
					throw new KLMException(e);
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
						if (statement != null) {
							statement.close();
						}
					} catch (SQLException e) {
						logError(e.getMessage(), e);
					}
				}

				// The second query reuses the KMT_GROUP table name set for the id query and
				// matches on GROUPNAME.
				tableDataSql = "Select GROUPNAME from " + databaseSchema + tableName
						+ " where GROUPNAME in (" + nameSb + ")";

				statement = null;
				rs = null;
				try {
					statement = conn.createStatement();

					rs = statement.executeQuery(tableDataSql);

					while (rs.next()) {
						keyGroupManifestActualConflicts.getKeyGroupConflicts().addKeyGroupName(rs.getString("GROUPNAME"));
					}
				} catch (SQLException e) {
					throw new KLMException(e);
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
						if (statement != null) {
							statement.close();
						}
					} catch (SQLException e) {
						logError(e.getMessage(), e);
					}
				}
			}
		}
	}
}
