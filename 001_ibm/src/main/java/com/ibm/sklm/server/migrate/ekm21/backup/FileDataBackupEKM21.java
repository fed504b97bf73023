/*
 * Turns migrated data into a database backup archive. backupDatabase makes a uniquely named
 * working directory, and backupDatabaseTables then runs four migrators in a fixed order: drive
 * table, keystore, key groups, device metadata. Each later migrator is built from results of an
 * earlier one, so this order is required. The results are written as nine XML files, one per
 * table, and every write appends the table name to the shared BackupStatus, which must already
 * exist through BackupStatus.getInstance(String). JarFileUtilsEKM21.writeDBArchive then packs the
 * files, the files are deleted, and the archive name is returned.
 */
package com.ibm.sklm.server.migrate.ekm21.backup;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.sklm.server.migrate.ekm21.backup.helper.DevMetadataMigrate;
import com.ibm.sklm.server.migrate.ekm21.backup.helper.DriveTableMigrate;
import com.ibm.sklm.server.migrate.ekm21.backup.helper.JAXBHelper;
import com.ibm.sklm.server.migrate.ekm21.backup.helper.KeyGroupsMigrate;
import com.ibm.sklm.server.migrate.ekm21.backup.helper.KeyStoreMigrate;
import com.ibm.sklm.server.migrate.ekm21.common.Constants;
import com.ibm.sklm.server.migrate.ekm21.db.schema.SKLMDB;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;

import java.io.File;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class FileDataBackupEKM21 implements MigrationConfigPropertiesEKM21, Constants {

	private static final String CLASS_NAME = FileDataBackupEKM21.class.getName();

	private static EKM21Debug debug = EKM21Debug.getInstance();

	/**
	 * Created eagerly when the class loads. The private constructor makes getInstance the only way
	 * to obtain an instance.
	 */
	private static FileDataBackupEKM21 dbBackup = new FileDataBackupEKM21();

	private FileDataBackupEKM21() {

	}

	public static FileDataBackupEKM21 getInstance() {
		return dbBackup;
	}

	/**
	 * The random UUID keeps repeated runs from colliding. For example, baseDir "/tmp/bk" with
	 * component "db" gives "/tmp/bk/<uuid>_db". Only the last path level is created, so baseDir
	 * must already exist.
	 */
	public static File createTempDirectory(String baseDir, String component) {
		debug.entry("all", CLASS_NAME, "createTempDirectory");
		UUID uuid = UUID.randomUUID();
		String str = baseDir + File.separator + uuid + "_" + component;
		File tempDir = new File(str);
		tempDir.mkdir();
		debug.exit("all", CLASS_NAME, "createTempDirectory");
		return tempDir;
	}

	public String backupDatabase(String backupDir, String component, Properties prop, BackupStatus bStatus) throws KeyManagerException {
		return backupDatabase(backupDir, component, prop, true, bStatus );
	}

	public String backupDatabase(String backupDir, String component, Properties prop, boolean toDoDBBackup, BackupStatus bStatus)
			throws KeyManagerException {
		debug.entry("all", CLASS_NAME, "backupDatabase");
		File tempDir = createTempDirectory(backupDir, component);
		String path = null;
		// Fills tempDir with the table XML files. The returned paths are in the same order the
		// tables were written.
		List<String> pathNames = backupDatabaseTables(tempDir, prop, bStatus);

		String tarName = JarFileUtilsEKM21.writeDBArchive(pathNames, tempDir);
		// Only the intermediate XML files are removed once the archive exists. Paths that no
		// longer exist are skipped.
		deleteFiles(pathNames);
		debug.exit("all", CLASS_NAME, "backupDatabase");
		return tarName;
	}

	// Private Methods
	private void deleteFiles(List<String> pathNames) {
		debug.entry("all", CLASS_NAME, "deleteFiles");
		for(String path : pathNames) {
			File f = new File(path);
			if (f.exists()) f.delete();
		}
		debug.exit("all", CLASS_NAME, "deleteFiles");
	}
	
	private List<String> backupDatabaseTables(File tempDir, Properties prop, BackupStatus bStatus) throws KeyManagerException {
		debug.entry("all", CLASS_NAME, "backupDatabaseTables");
		DriveTableMigrate driveTableMigrate = null;
		KeyStoreMigrate keyStorePopulator = null;
		KeyGroupsMigrate keyGroupPopulator = null;
		DevMetadataMigrate devMetadataPopulator = null;
		Properties sklmProp = null;
		List<String> pathNames = new ArrayList<String>();
		
		System.out.println("Migrating Drive Table - Start");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Migrating Drive Table - Start");
		driveTableMigrate = new DriveTableMigrate(prop);

		// Only CertificateEncodingException is caught here and rethrown as a KeyManagerException
		// with a fixed message. Other exceptions pass through unchanged.
		try {
			driveTableMigrate.migrate();
			System.out.println("Migrating Drive Table - Complete");
			debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Migrating Drive Table - Complete");
		} catch (CertificateEncodingException ex) {
			System.out.println("Migrating Drive Table - ERROR");
			debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Migrating Drive Table - ERROR");
			throw new KeyManagerException("Certificate encoding error while migrating Devices.");
		}

		System.out.println("Migrating Keystore - Start");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Migrating Keystore - Start");
		// The keystore migrator needs the device rows from the drive migration, so it must run
		// after driveTableMigrate.migrate().
		keyStorePopulator = new KeyStoreMigrate(prop, driveTableMigrate.getDeviceData());
		keyStorePopulator.migrate();
	 	// This flag is set only if the keystore migration returns normally. If that migration
	 	// throws, the flag keeps its earlier value.
	 	bStatus.setMasterKeystoreBackup(true);
		System.out.println("Migrating Keystore - Complete");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Migrating Keystore - Complete");

		Map<String, String> keyAliasMap = keyStorePopulator.getKeyAliasMap();
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Key alias map retrieved.");
		System.out.println("Migrating Key groups - Start");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Migrating Key groups - Start");
		// Key groups are built from the key rows and alias map produced by the keystore migration.
		keyGroupPopulator = new KeyGroupsMigrate(prop, keyStorePopulator.getKeyData(), keyAliasMap);
		keyGroupPopulator.migrate();
		System.out.println("Migrating Key groups - Complete");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Migrating Key groups - Complete");

		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Retrieving device srNo map.");
		// The serial-number map from the drive migration links device metadata to device rows.
		Map<String, List<SKLMDB.KMTDEVICE.Row>> deviceSrNoMap = driveTableMigrate.getDeviceSerialNoMap(); 
		System.out.println("Migrating Device metadata - Start");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Migrating Device metadata - Start");
		devMetadataPopulator = new DevMetadataMigrate(prop, deviceSrNoMap);
		devMetadataPopulator.migrate();
		System.out.println("Migrating Device metadata - Complete");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Migrating Device metadata - Complete");

		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Writing migrated data to file.");

		System.out.println("Writing keystore data to KMT_KEYSTR.");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Writing keystore data to KMT_KEYSTR.");
		// Starting from a null table list, the nine writes below leave tablesBackup as
		// "KMT_KEYSTR:KMT_CERT:KMT_KEY:KMT_KEYSTR_RN:KMT_CERTSTR_RN:KMT_GROUP:KMT_GROUP_MEMBERS:KMT_DEVICE:KMT_DEVAUDIT".
		pathNames.add(writeDataToFile("KMT_KEYSTR", keyStorePopulator.getKeyStoreData(), tempDir));

		System.out.println("Writing certificate data to KMT_CERT.");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Writing certificate data to KMT_CERT.");
		pathNames.add(writeDataToFile("KMT_CERT", keyStorePopulator.getCertificateData(), tempDir));

		System.out.println("Writing keys data to KMT_KEY.");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Writing keys data to KMT_KEY.");
		pathNames.add(writeDataToFile("KMT_KEY", keyStorePopulator.getKeyData(), tempDir));

		System.out.println("Writing keys relation data to KMT_KEYSTR_RN.");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Writing keys relation data to KMT_KEYSTR_RN.");
		pathNames.add(writeDataToFile("KMT_KEYSTR_RN", keyStorePopulator.getKeyRelationData(), tempDir));

		System.out.println("Writing certificate relation data to KMT_CERTSTR_RN.");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Writing certificate relation data to KMT_CERTSTR_RN.");
		pathNames.add(writeDataToFile("KMT_CERTSTR_RN", keyStorePopulator.getCertRelationData(), tempDir));

		System.out.println("Writing key groups data to KMT_GROUP.");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Writing key groups data to KMT_GROUP.");
		pathNames.add(writeDataToFile("KMT_GROUP", keyGroupPopulator.getKeyGroups(), tempDir));

		System.out.println("Writing key group members data to KMT_GROUP_MEMBERS.");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Writing key group members data to KMT_GROUP_MEMBERS.");
		pathNames.add(writeDataToFile("KMT_GROUP_MEMBERS", keyGroupPopulator.getKeyGroupMembers(), tempDir));

		System.out.println("Writing devices data to KMT_DEVICE.");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Writing devices data to KMT_DEVICE.");
		pathNames.add(writeDataToFile("KMT_DEVICE", driveTableMigrate.getDeviceData(), tempDir));

		System.out.println("Writing device audit data to KMT_DEVAUDIT.");
		debug.trace("all", CLASS_NAME, "backupDatabaseTables", "Writing device audit data to KMT_DEVAUDIT.");
		pathNames.add(writeDataToFile("KMT_DEVAUDIT", devMetadataPopulator.getDeviceAuditData(), tempDir));
		debug.exit("all", CLASS_NAME, "backupDatabaseTables");

		return pathNames;
	}
	
	public static final String COLUMN_MEMSEQNO = "MEMSEQNO";
	
	private String writeDataToFile(String tableStr, SKLMDB data, File tempDir) 
			throws KeyManagerException {
		debug.entry("all", CLASS_NAME, "writeDataToFile");
		
		debug.trace("all", CLASS_NAME, "writeDataToFile", "Writing data to " + tableStr);
		// The file name is the table name plus "0.xml". For example, tempDir "/tmp/bk/x_db" and
		// "KMT_KEY" give "/tmp/bk/x_db/KMT_KEY0.xml".
		String path = tempDir.getAbsolutePath() + File.separator + tableStr + "0.xml";
		
		JAXBHelper.createBackupFile(path, data);
		// The table is recorded only after JAXBHelper.createBackupFile has returned without
		// throwing.
		updateStatus(tableStr);
		
		debug.exit("all", CLASS_NAME, "writeDataToFile", "complete writing data to "+ tableStr);
		return path;
	}

	// Appends the table name to the colon-separated list of backed-up tables.
	private void updateStatus(String tableStr) {
		try {
			// This uses the shared BackupStatus instance, not the bStatus passed to
			// backupDatabase, so the two agree only when the caller passed the shared one. If no
			// instance exists yet, the stack trace is printed, the table goes unrecorded and the
			// backup continues.
			BackupStatus bStatus = BackupStatus.getInstance();
			String tables = bStatus.getTablesBackup();
			if(tables == null) {
				tables = tableStr;
			} else {
				// Names are appended without a duplicate check, so running a second backup on the
				// same instance repeats them. For example, "KMT_KEYSTR" followed by "KMT_CERT"
				// gives "KMT_KEYSTR:KMT_CERT".
				tables = tables + ":" + tableStr;
			}
			bStatus.setTablesBackup(tables); 
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws KeyManagerException {
		MigrationConfigEKM21 migrateConfig = MigrationConfigEKM21.getInstance();
		// Falls back to the JVM working directory when BACKUP_DIR is not configured.
		String backupDir = migrateConfig.getProperty("BACKUP_DIR");
		if (backupDir == null) {
			backupDir = System.getProperty("user.dir");
		}
	}
}
