/*
 * Builds a backup jar of the server in a fixed sequence driven by backup(): initialize resolves
 * the directories, names the jar and fills the manifest model, then an AES backup key is created
 * when needed. Next, the configuration files, keystores and database are recorded as FileType
 * items, and createManifest and JarFileUtils.write pack them into the jar. The singleton keeps all
 * per-run state in instance fields that cleanup() clears after each run, while isRunning, progress
 * and result are read by status callers under the instance lock. A run refuses to start while
 * RestoreHandler reports a running restore. Replication runs use another jar name, leave out the
 * replication configuration file and prune older replication jars; getLastUpdatedFile scans those
 * jars to find the newest.
 */
package com.ibm.sklm.server.migrate.backup;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.sklm.server.migrate.ekm21.backup.util.FileUtil;
import com.ibm.sklm.server.migrate.manifest.schema.Backup;
import com.ibm.sklm.server.migrate.manifest.schema.FileType;
import com.ibm.sklm.server.migrate.manifest.schema.InfoType;
import com.ibm.sklm.server.migrate.manifest.schema.KLMType;
import com.ibm.sklm.server.migrate.manifest.schema.SourceOSType;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.CannotUpdateLastBackupInfoException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.util.HSMUtil;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.mbeanclient.BackupService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.backup.BackupRestoreUtils;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Writes a backup of the server: a jar holding the configuration files, the internal keystore
 * (and the backup key's keystore), and the database (the XML table archive made by the data
 * store, or a native database image when high scale backup is enabled), described by the
 * manifest that RestoreHandler.readBackupDescriptor reads. The same logic as the older
 * generation's handler (com.ibm.tklm.server.backup.BackupHandler), on the manifest model of this
 * package: FILE-DATE in GMT "yyyy.MM.dd HH:mm:ssZ", BACKUP_TIMESTAMP as an XML dateTime.
 */
public class BackupHandler implements BackupType {

	/**
	 * Both flags are reloaded from BackupRestoreUtils in every initialize call. The first makes
	 * backup() skip the database item entirely; the second switches backupDatabase and the
	 * manifest DBTYPE attribute to the native database image.
	 */
	private boolean disableDatabaseBackup = false;
	private boolean enableHighScaleBackup = false;
	private static final String CLASS_NAME = BackupHandler.class.getName();

	public static final String BACKUP_FILENAME_PREFFIX = "sklm_v";

	public static final String BACKUP_FILENAME_SUFFIX = "backup";

	public static final String REPLICATION_BACKUP_FILENAME_PREFFIX = "replicationBackup";

	private static final String BACKUP_FILENAME_EXTENSION = ".jar"; //$NON-NLS-1$

	private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ssZ"; //$NON-NLS-1$

	private static final String PRODUCT_VERSION = "2.7.0.3 201712220349";

	private static final String VERSION_NUMBER = "2.7.0.3";

	private static final String DEFAULT_DESCRIPTION = (new PropertyResource())
			.getOemString("default_backup_description"); //$NON-NLS-1$

	private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Created lazily by getInstance and reused for every later run, so all the per-run fields
	 * below belong to one shared object.
	 */
	private static BackupHandler theInstance = null;

	private File tempDirFile = null;
	private String backupRootDir = null;
	private String backupFileName = null;
	private String backupFilePath = null;
	private Date startTimestamp = null;

	private Backup backupInfo = null;
	private String db2Instance = null;
	private FileType databaseMetaDataItem = null;
	private char[] passwordChars = null;
	/**
	 * Normalized from null to false in backup(); true selects the replication file name,
	 * configuration filtering and pruning of old replication jars.
	 */
	private Boolean replica = false;
	private String description = DEFAULT_DESCRIPTION;

	private String backupId = null;
	private String databaseBackupDirectory = null;

	private boolean isRunning = false;
	/**
	 * Holds a BackupService.BACKUP_PROGRESS ordinal that backup() advances step by step;
	 * getProgress reads it under the instance lock.
	 */
	private int progress = BackupService.BACKUP_PROGRESS.IDLE.ordinal();
	/**
	 * Set to -1 at the start of each run, meaning no outcome yet, and otherwise holds a
	 * BackupService.RESULT ordinal. cleanup() does not reset it, so after completion getResult
	 * still reports the last run's outcome.
	 */
	private int result = -1;

	/**
	 * Refreshed on every getInstance call and read by CheckBackupFileNum for
	 * replication.MaxBackupNum; if ReplicationConfig.getInstance throws, the previous value,
	 * possibly null, is kept.
	 */
	static ReplicationConfig replicationConfig = null;

	private static PropertyResource resource = null;

	/**
	 * backup() synchronizes on this string so that the restore-running check and marking a run as
	 * started happen as one step. String literals are interned, so any code that synchronizes on
	 * the same literal shares this monitor.
	 */
	protected static final String BACKUP_RESTORE_LOCK = "BACKUP_RESTORE_LOCK";

	public static final String BACKUP_KEY_STORE_FILE_EXTENSION = "backupKeyStore.jceks";
	public static final String JCEKS = "JCEKS";
	public static final String BACKUP_KEY_ALIAS = "backup-key-alias";
	private static final int AES_ALGORITHM_KEY_SIZE = 256;

	/**
	 * Non-null only when a 256-bit master key or an HSM backup is in effect. It decides whether
	 * the manifest carries ALGORITHM or PBE-ALGORITHM and whether the backup keystore file is
	 * added to the jar.
	 */
	private Key backupKey;

	/**
	 * Recomputed from configuration at the start of every run, before the algorithm is chosen in
	 * initialize.
	 */
	boolean isMasterKey256Bit = false;

	/**
	 * The backup key is wrapped by the HSM master key and written into the manifest
	 * (BACKUP-PROCESS-TYPE HSM); no password is needed.
	 */
	boolean isHSMBackup = false;

	static {
		// The message resource is pinned to Locale.US, so text formatted for traces and exceptions
		// does not follow the server's default locale.
		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(Locale.US);
	}

	private BackupHandler() {

	}

	/**
	 * Get the single true instance of this singleton class.
	 *
	 * @return BackupHandler Return the true instance of this singleton class
	 */
	public static BackupHandler getInstance() {
		// The replication configuration is fetched again on each call, even when the instance
		// already exists; a failure is only printed.
		try {
			replicationConfig = ReplicationConfig.getInstance();
		} catch (KLMException e) {
			e.printStackTrace();
		}
		// Lazy creation with no synchronization; every caller after the first gets the same
		// object.
		if (theInstance == null) {
			theInstance = new BackupHandler();
		}
		return theInstance;
	}

	/**
	 * Initialize an internal status variables and the manifest model.
	 */
	private void initialize() throws KLMException, IOException {

		// startTimestamp must be set first: createBackupFileName formats it, and it also becomes
		// the manifest time and the XML database item's timestamp.
		startTimestamp = new Date();
		// The resolved directory replaces the caller's value. A null result fails with CTGKM0901E,
		// whose only argument is then null.
		backupRootDir = BackupRestoreUtils.resolveBackupDirectory(backupRootDir);
		if (backupRootDir == null) {
			String messageId = "CTGKM0901E";
			Object[] args = { backupRootDir };
			debug.trace("klmapi", CLASS_NAME, "initialize", resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}

		databaseBackupDirectory = BackupRestoreUtils
				.resolveDatabaseBackupDirectoryPath(databaseBackupDirectory);

		// The order matters: the name needs startTimestamp, and the temp directory is created
		// under backupRootDir with that name before the trailing slash is trimmed.
		backupFileName = createBackupFileName();
		tempDirFile = createTempDir();
		backupRootDir = removeEndingSlash(backupRootDir);
		// For example, a root of "/bk/" is trimmed to "/bk", giving "/bk/" followed by the file
		// name and ".jar"; replication runs later replace this path.
		File file = new File(backupRootDir, backupFileName + BACKUP_FILENAME_EXTENSION);
		backupFilePath = file.toString();

		backupInfo = new Backup();
		backupInfo.setInfo(new InfoType());
		backupInfo.setKLMInfo(new KLMType());
		backupInfo.setSourceOS(new SourceOSType());
		backupInfo.getInfo().setPath(backupFilePath);
		backupInfo.getInfo().setVersion(BACKUP_VERSION);
		backupInfo.getInfo().setTime(toXMLGregorianCalendar(startTimestamp));
		backupInfo.getInfo().setCreatedBy(TKLMUtil.getCallerId());
		backupInfo.getKLMInfo().setProductVersion(PRODUCT_VERSION);
		backupInfo.getKLMInfo().setProductHome(BackupRestoreUtils.getConfigLocation());
		backupInfo.getSourceOS().setType(BackupRestoreUtils.getOS());
		backupInfo.getSourceOS().setDescription(BackupRestoreUtils.getOSDetails());

		// This default PBE algorithm is used when the configuration has no
		// tklm.encryption.pbe.algorithm entry or reading it throws.
		String encryptAlgo = "PBEWithMD5AndTripleDES";
		try {
			Object algObj = Config.getInstance().get("tklm.encryption.pbe.algorithm");
			if (null != algObj) {
				encryptAlgo = (String) algObj;
			}
		} catch (Exception ex) {
			debug.trace("klmapi", CLASS_NAME, "initialize",
					"failed to get encryption algorithm from config file, use default algorithm.");
		}
		// A backup key (256-bit master key or HSM) encrypts with AES, otherwise the password does.
		backupInfo.getInfo().setAlgorithm((isMasterKey256Bit || isHSMBackup) ? "AES" : encryptAlgo);

		// getDB2Instance returns null when tip.properties cannot be read or either property is
		// empty; the manifest then gets the literal text "null".
		db2Instance = getDB2Instance();
		if (db2Instance != null) {
			debug.trace("replication", CLASS_NAME, "initialize", "Setting local DB2 instance in backup to: "
					+ db2Instance);
		} else {
			debug.trace("replication", CLASS_NAME, "initialize", "Setting local DB2 instance in backup to: \"null\"");
			// The literal string "null" marks that no DB2 instance is configured
			db2Instance = "null";
		}

		// Both settings are read fresh each run, so configuration changes apply to the next backup
		// without a restart.
		disableDatabaseBackup = BackupRestoreUtils.isDatabaseBackupDisabled();
		enableHighScaleBackup = BackupRestoreUtils.enableHighScaleBackup();
	}

	/**
	 * GregorianCalendar uses the default time zone, so BACKUP_TIMESTAMP carries the server's local
	 * offset, unlike the GMT-formatted FILE-DATE values.
	 */
	private static XMLGregorianCalendar toXMLGregorianCalendar(Date date) throws KLMException {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
		} catch (DatatypeConfigurationException e) {
			throw new KLMException(e);
		}
	}

	/**
	 * Reads the DB2 instance from tip.properties.
	 *
	 * @return the DB2 instance as "TKLM_DB_HOME/TKLM_DB_ADMIN", or null if not available
	 */
	public static String getDB2Instance() {
		// Builds the instance from two tip.properties values joined by "/". For example, a home of
		// "/opt/db" and an admin of "inst1" give "/opt/db/inst1"; if either value is null or
		// empty, the result is null.
		debug.entry("replication", CLASS_NAME, "getDB2Instance");
		debug.trace("replication", CLASS_NAME, "getDB2Instance", "Reading tip.properties for DB2 instance.");

		String TKLM_DB_HOME_PROP = "TKLM_DB_HOME";
		String TKLM_DB_ADMIN_PROP = "TKLM_DB_ADMIN";

		Properties properties = null;

		try {
			properties = TKLMUtil.getTipProperties();
		} catch (Exception e1) {
			debug.trace("replication", CLASS_NAME, "getDB2Instance", "Error reading tip.properties for DB2 instance.",
					e1);
			return null;
		}

		String dbhome = properties.getProperty(TKLM_DB_HOME_PROP);
		String dbadmin = properties.getProperty(TKLM_DB_ADMIN_PROP);

		debug.trace("replication", CLASS_NAME, "getDB2Instance", TKLM_DB_HOME_PROP + " is: " + dbhome);
		debug.trace("replication", CLASS_NAME, "getDB2Instance", TKLM_DB_ADMIN_PROP + " is: " + dbadmin);

		if (!isEmptyString(dbhome) && !isEmptyString(dbadmin)) {
			debug.trace("replication", CLASS_NAME, "getDB2Instance", TKLM_DB_HOME_PROP + " and " + TKLM_DB_ADMIN_PROP
					+ " are not empty.");
			debug.exit("replication", CLASS_NAME, "getDB2Instance");
			return dbhome + "/" + dbadmin;
		}

		debug.exit("replication", CLASS_NAME, "getDB2Instance");
		return null;
	}

	/**
	 * Only null and the zero-length string count as empty; a whitespace-only value is treated as
	 * set.
	 */
	private static boolean isEmptyString(String str) {
		if (str == null)
			return true;
		if (str.equalsIgnoreCase(""))
			return true;
		return false;
	}

	/**
	 * Check if the backup is running.
	 *
	 * @return boolean Return true if the backup is running, otherwise return
	 *         false
	 */
	public synchronized boolean isRunning() {
		return isRunning;
	}

	/**
	 * Get the current backup progress
	 *
	 * @return int Return the current backup progress. Its value is based on
	 *         {@link com.ibm.tklm.mbeanclient.BackupService}.BACKUP_PROGRESS
	 *         enum
	 */
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * Get the current result.
	 *
	 * @param taskId
	 *            The task id
	 * @return int Return current result. Its value is based on
	 *         {@link com.ibm.tklm.mbeanclient.BackupService}.RESULT enum.
	 */
	public synchronized int getResult(String taskId) {
		// taskId is not used; every caller gets the single shared result of the most recent run.
		return result;

	}

	/**
	 * Get the backup file path.
	 *
	 * @return String Return the backup file path
	 */
	public String getBackupFilePath() {
		// Not synchronized and not cleared by cleanup(), so after a run it still names the last
		// jar path, even one a failed run deleted.
		return backupFilePath;
	}

	/**
	 * Perform backup operation.
	 *
	 * @param backupId
	 *            The backup ID
	 * @param description
	 *            The backup description
	 * @param backupDir
	 *            The backup directory
	 * @param databaseBackupDirectory
	 *            The directory to store the database backup
	 * @param password
	 *            The password string
	 * @param replica
	 *            Whether this is a replication backup
	 * @return int Return backup result. Its value is based on
	 *         {@link com.ibm.tklm.mbeanclient.BackupService}.RESULT enum.
	 */
	public int backup(String backupId, String description, String backupDir, String databaseBackupDirectory,
			String password, Boolean replica) throws KLMException {
		// Used only for the total-time trace in the finally block.
		Date startTime = new Date();

		Object[] params = { backupId, description, backupDir };
		debug.entry("klmapi", CLASS_NAME, "backup", params);

		// if the restore is running, return the error.
		synchronized (BACKUP_RESTORE_LOCK) {
			// Lock order is BACKUP_RESTORE_LOCK, then this instance; a running restore makes the
			// call fail with CTGKM0903W before any state changes.
			if (RestoreHandler.getInstance().isRunning()) {
				String messageId = "CTGKM0903W";
				Object[] args = null;
				debug.trace("klmapi", CLASS_NAME, "backup", resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);
			}
			// A null replica flag is treated as a normal, non-replication backup.
			if (replica == null) {
				replica = false;
			}
			// isRunning is checked and set under the instance lock, so a second concurrent call
			// fails with CTGKM0904W instead of overwriting the run's fields.
			synchronized (this) {
				if (isRunning()) {
					String messageId = "CTGKM0904W";
					Object[] args = null;
					debug.trace("klmapi", CLASS_NAME, "backup", resource.getFormattedString(messageId, args));
					throw new KLMException(messageId, args);
				}

				this.backupId = backupId;
				this.description = description;
				this.backupRootDir = backupDir;
				this.databaseBackupDirectory = databaseBackupDirectory;
				this.replica = replica;
				// The password is kept only as a char array; null stays null, and the check below
				// rejects null or empty unless this is an HSM backup.
				this.passwordChars = (null != password) ? password.toCharArray() : null;
				isRunning = true;
				result = -1;
			}
		}

		isMasterKey256Bit = isMasterKey256Bit();
		// An HSM-wrapped backup key is used only when an HSM is enabled and PBE is not enabled in
		// it; otherwise the password protects the backup.
		isHSMBackup = HSMUtil.isHSMEnabled() && !BackupRestoreUtils.isPBEEnabledInHSM();

		// Server's master key is 256 bit and the machine on which we are trying to do backup (restore)
		// is weak, then throw an exception.
		if (isMasterKey256Bit && !EncryptionManager.isAES256BitSupported()) {
			String messageId = "CTGKM0942E";
			Object[] args = null;
			debug.trace("klmapi", CLASS_NAME, "backup", resource.getFormattedString(messageId, args));
			// These early exits occur before the try block, so cleanup() and the lock release in
			// finally do not run; the status fields are reset here directly.
			isRunning = false;
			result = BackupService.RESULT.FAILURE.ordinal();
			progress = BackupService.BACKUP_PROGRESS.COMPLETED.ordinal();
			throw new KLMException(messageId, args);
		}
		// Without an HSM the password protects the backup and is mandatory.
		if (!isHSMBackup && (passwordChars == null || passwordChars.length == 0)) {
			String messageId = "CTGKM0944E";
			Object[] args = null;
			debug.trace("klmapi", CLASS_NAME, "backup", resource.getFormattedString(messageId, args));
			isRunning = false;
			result = BackupService.RESULT.FAILURE.ordinal();
			progress = BackupService.BACKUP_PROGRESS.COMPLETED.ordinal();
			throw new KLMException(messageId, args);
		}

		DataStoreLocal ds = BackupRestoreUtils.getDataStore();
		// The previous last backup date is kept so the catch block can write it back if the run
		// fails after updating it.
		Date lastBackupDate = ds.getLastBackupDate();
		boolean bkupDateChanged = false;
		//get backup-restore lock
		debug.trace("KLMLOCKS", CLASS_NAME, "backup", "acquire backupRestoreWriteLock lock");
		try {
			// The backup-restore write lock is held for the rest of the run and released in the
			// finally block.
			KLMLock.backupRestoreWriteLock.tryLock();
			progress = BackupService.BACKUP_PROGRESS.INITIALIZE.ordinal();
			// initialize must come before createBackupKey: key generation reads the algorithm set
			// in the manifest model, and the backup keystore path lies in the temp directory.
			initialize();

			if (isMasterKey256Bit || isHSMBackup) {
				createBackupKey();
			} else {
				backupKey = null;
			}

			progress = BackupService.BACKUP_PROGRESS.BACKUP_CONFIG_FILES.ordinal();

			List<FileType> configItems = null;

			if (replica) {
				// The replication name replaces the normal name only after initialize, so the temp
				// directory keeps the normal name. Old replication jars are pruned in the caller's
				// backupDir, then the jar path is rebuilt under the resolved backupRootDir and
				// stored in the manifest model.
				configItems = backupReplicationConfigurationFiles();
				backupFileName = createReplicationBackupFileName();

				debug.trace("KLMLOCKS", CLASS_NAME, "backup",
						"calling method to check the number of the backup files. ");
				CheckBackupFileNum(backupDir);
				File file = new File(backupRootDir, backupFileName + BACKUP_FILENAME_EXTENSION);
				backupFilePath = file.toString();
				backupInfo.getInfo().setPath(backupFilePath);
			} else {
				configItems = backupConfigurationFiles();
			}
			backupInfo.getFiles().addAll(configItems);

			progress = BackupService.BACKUP_PROGRESS.BACKUP_KEYSTORES.ordinal();
			// This must follow createBackupKey, because the backup keystore file is added only if
			// it already exists.
			backupInfo.getFiles().addAll(backupKeystores());

			progress = BackupService.BACKUP_PROGRESS.BACKUP_DATABASE.ordinal();

			if (disableDatabaseBackup) {
				databaseMetaDataItem = null; // database backup is disabled
				debug.trace("klmapi", CLASS_NAME, "backup",
						"-> Database backup disabled");
			} else {
				// The last backup date is written before the database is dumped, and
				// bkupDateChanged tells the catch block it must restore lastBackupDate if any
				// later step fails.
				ds.updateLastBackupDate(new Date());
				bkupDateChanged = true;

				databaseMetaDataItem = backupDatabase();
				backupInfo.getFiles().add(databaseMetaDataItem);
			}

			progress = BackupService.BACKUP_PROGRESS.CREATE_BACKUP_JAR.ordinal();
			// result becomes SUCCESS only after the jar is written, so any earlier throw leaves it
			// at -1 until the catch block sets it.
			createBackupJar();
			result = BackupService.RESULT.SUCCESS.ordinal();

			File f = null;
			if (backupRootDir != null) {
				f = new File(backupRootDir);
			}
			// The backup directory property is updated only for non-replication runs whose
			// resolved directory exists.
			if (f != null && f.exists() && !replica) {
				BackupRestoreUtils.updateBackupDirProperty(backupRootDir);
			}
		} catch (Throwable th) {
			// If writing back the old date fails, that KLMException is thrown with result FAILURE
			// and replaces the original error.
			if (bkupDateChanged) {
				// Since the backup failed we want to change the DB table column holding last successful backup date
				// to what it was before this attempt at backup.
				try {
					ds.updateLastBackupDate(lastBackupDate);
				} catch (KLMException ex) {
					debug.trace("klmapi", CLASS_NAME, "backup", "unable to rollback previous lastbackupdate = "
							+ lastBackupDate);
					result = BackupService.RESULT.FAILURE.ordinal();
					throw ex;
				}
			}

			// CannotUpdateLastBackupInfoException is not rethrown. The method returns
			// WRITE_LASTBACKUPINFO_FAILED, and cleanup() keeps the jar because it deletes only on
			// FAILURE. Other KLMExceptions are rethrown unchanged; any other Throwable is wrapped
			// as CTGKM0905E with the jar path and message.
			if (!(th instanceof CannotUpdateLastBackupInfoException))
			{
				result = BackupService.RESULT.FAILURE.ordinal();
				if (th instanceof KLMException)
					throw (KLMException) th;
				String messageId = "CTGKM0905E";
				Object[] args = { backupFilePath, th.getMessage() };
				debug.trace("klmapi", CLASS_NAME, "backup", th);
				debug.trace("klmapi", CLASS_NAME, "backup", resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);
			} else {
				result = BackupService.RESULT.WRITE_LASTBACKUPINFO_FAILED.ordinal();
				debug.trace("klmapi", CLASS_NAME, "backup",
						"Cannot write the information about last successful backup. Exception=", th);
			}

		} finally {
			// cleanup() runs under the instance lock. Its own IDLE setting is overwritten by
			// COMPLETED in the inner finally, so status readers see CLEANUP and then COMPLETED,
			// and isRunning is cleared even if cleanup throws.
			synchronized (this) {
				try {
					progress = BackupService.BACKUP_PROGRESS.CLEANUP.ordinal();
					cleanup();
				} catch (Throwable th) {
					th.printStackTrace();
				} finally {
					isRunning = false;
					progress = BackupService.BACKUP_PROGRESS.COMPLETED.ordinal();
				}
			}
			// release the backup-restore lock
			debug.trace("KLMLOCKS", CLASS_NAME, "backup", "release backupRestoreWriteLock lock");
			// Released on every path through the try, including the rethrows in the catch block.
			KLMLock.backupRestoreWriteLock.unlock();

			Date endTime = new Date();
			debug.trace("klmapi", CLASS_NAME, "backup", "Total time: {0} seconds",
					new Object[] { Double.valueOf((endTime.getTime() - startTime.getTime()) / 1000.0) });
			debug.exit("klmapi", CLASS_NAME, "backup", result);
		}
		return result;
	}

	/**
	 * A missing tklm.encryption.keysize entry counts as 0; only the exact value 256 selects the
	 * AES backup key path.
	 */
	private boolean isMasterKey256Bit() throws KLMException {
		String keySizeStr = (String) Config.getInstance().get("tklm.encryption.keysize");
		int keySize = 0;
		if (keySizeStr != null) {
			keySize = Integer.parseInt(keySizeStr);
		}
		if (keySize == 256) {
			return true;
		}
		return false;
	}

	/**
	 * Creates the random AES-256 backup key. With an HSM it is wrapped by the master key and goes
	 * into the manifest (BACKUP-IDENTIFIER); otherwise it is stored under backup-key-alias in a
	 * JCEKS keystore protected by the backup password, which is backed up with the keystores.
	 */
	private Key createBackupKey() throws KLMException {
		SecretKey aesKey = null;
		final String METHOD_NAME = "createBackupKey";

		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "tempDirFile is: " + tempDirFile);

		try {
			// Generate 256 bit strong AES key.
			KeyGenerator keygen;
			// The algorithm comes from the manifest model, which initialize set to "AES" whenever
			// this method is called, since backup() calls it only for a 256-bit master key or an
			// HSM backup.
			keygen = KeyGenerator.getInstance(backupInfo.getInfo().getAlgorithm(), EncryptionManager.DEFAULT_ENCRYPTION_PROVIDER);
			// The FIPS provider is registered when absent, because the SecureRandom lookup below
			// names that provider, and a lookup for an unregistered provider throws
			// NoSuchProviderException.
			Provider fipsProvider = Security.getProvider("IBMJCEFIPS");
			if (fipsProvider == null) {
				Security.addProvider(new IBMJCEFIPS());
			}
			SecureRandom random = SecureRandom.getInstance("SHA2DRBG", "IBMJCEFIPS");
			keygen.init(AES_ALGORITHM_KEY_SIZE, random);
			aesKey = keygen.generateKey();
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Generated the backup key.");

			// With an HSM, the raw key bytes are encrypted by EncryptionManager and stored
			// hex-encoded as the manifest's BACKUP-IDENTIFIER. No keystore file is written, so
			// backupKeystores adds only the internal keystore.
			if (isHSMBackup) {
				backupInfo.getInfo().setBackupProcessType(BACKUP_PROCESS_TYPE_HSM);
				backupInfo.getInfo().setBackupIdentifier(TKLMUtil.byteArrayToHexString(
						EncryptionManager.getInstance().encrypt(aesKey.getEncoded())));
			} else {
				// Create a JCEKS keystore holding the key
				KeyStore keyStore = KeyStore.getInstance(JCEKS);
				// Loading with a null stream creates an empty keystore; the single entry and the
				// store file are both protected by the backup password.
				keyStore.load(null, passwordChars);
				keyStore.setKeyEntry(BACKUP_KEY_ALIAS, aesKey, passwordChars, null);
				// The file lives in the temp directory, so cleanup() deletes it once the jar holds
				// its copy.
				File keyStoreFile = getBackupKeyStoreLocation();
				FileOutputStream keyStoreFileFos = new FileOutputStream(keyStoreFile);
				try {
					keyStore.store(keyStoreFileFos, passwordChars);
				} finally {
					keyStoreFileFos.close();
				}
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Stored the backup key in the backup key store "
						+ keyStoreFile.getAbsolutePath());
			}
		} catch (Exception ex) {
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, ex);
			// Any failure, from a missing algorithm or provider to a keystore I/O error, surfaces
			// as a KLMException, and backupKey stays unset.
			throw new KLMException(ex);
		}
		backupKey = aesKey;
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		return aesKey;
	}

	/**
	 * createBackupKey and backupKeystores both use this path, tempDirFile joined with
	 * "backupKeyStore.jceks", so they must run in the same run, before cleanup() clears
	 * tempDirFile.
	 */
	private File getBackupKeyStoreLocation() {
		return new File(tempDirFile + File.separator + BACKUP_KEY_STORE_FILE_EXTENSION);
	}

	/**
	 * Records the canonical path, or the absolute path if canonicalization fails, plus the jar
	 * entry name and the size at this moment. createManifest later measures FILE-SIZE again from
	 * the file itself.
	 */
	private FileType createFileItem(File file, String jarEntryName, ITEM_TYPE itemType, BACKUP_TYPE backupType) {
		FileType item = new FileType();
		try {
			item.setPath(file.getCanonicalPath());
		} catch (IOException e) {
			item.setPath(file.getAbsolutePath());
		}
		item.setName(jarEntryName);
		item.setType(itemType.name());
		item.setBackupType(backupType.name());
		item.setSize(BigInteger.valueOf(file.length()));
		return item;
	}

	/**
	 * Backup all configuration files located under {config root}/config, except the replication
	 * configuration file when excludeReplicationConfig is set.
	 */
	private List<FileType> backupConfigurationFiles(boolean excludeReplicationConfig) throws KLMException {
		// listFiles returns null for a missing or unreadable config directory; that case is turned
		// into an empty list rather than an error.
		String tklmConfigDirPath = BackupRestoreUtils.getConfigLocation() + File.separator + "config";
		File configDirFile = new File(tklmConfigDirPath);
		File[] filesInConfigDir = configDirFile.listFiles(new TklmConfigFileNameFilter());
		if (filesInConfigDir == null) {
			filesInConfigDir = new File[0];
		}
		// The replication configuration file is matched by file name only, not by full path.
		String replicationConfig = new File(TKLMUtil.getReplicationConfigFile()).getName();
		List<FileType> configItems = new ArrayList<FileType>(filesInConfigDir.length);
		for (File fileInConfigDir : filesInConfigDir) {
			if (excludeReplicationConfig && replicationConfig.equals(fileInConfigDir.getName())) {
				continue;
			}
			// The random UUID keeps entry names unique inside the jar, giving entries such as
			// CONFIG-<uuid>_x.properties.
			String jarEntryName = ITEM_TYPE.CONFIG.name() + "-" + UUID.randomUUID().toString() + "_" + //$NON-NLS-1$ //$NON-NLS-2$
					fileInConfigDir.getName();
			configItems.add(createFileItem(fileInConfigDir, jarEntryName, ITEM_TYPE.CONFIG, BACKUP_TYPE.FILE));
		}
		return configItems;
	}

	private List<FileType> backupConfigurationFiles() throws KLMException {
		return backupConfigurationFiles(false);
	}

	private List<FileType> backupReplicationConfigurationFiles() throws KLMException {
		return backupConfigurationFiles(true);
	}

	/**
	 * Backs up the database through the data store: the XML table archive (DATABASE), or with
	 * enableHighScaleBackup the native database image (DATABASE_DEPENDENT).
	 */
	private FileType backupDatabase() throws KLMException {
		// XML mode passes backupFileName so the data store can name the archive; high-scale mode
		// returns a KLMBackupDatabaseItem that carries its own path and timestamps.
		DataStoreLocal ds = BackupRestoreUtils.getDataStore();
		FileType metadataItem;
		if (enableHighScaleBackup) {
			KLMBackupDatabaseItem databaseItem = ds.backup(databaseBackupDirectory);
			File file = new File(databaseItem.getBackupFilePath());
			metadataItem = createFileItem(file, ITEM_TYPE.META_DATA + "_" + file.getName(), ITEM_TYPE.META_DATA,
					BACKUP_TYPE.DATABASE_DEPENDENT);
			metadataItem.setBackupTimestamp(databaseItem.getBackupTimestamp());
			metadataItem.setRollforwardStopTimestamp(databaseItem.getRollforwardStopTime());
		} else {
			String fileName = ds.backup(databaseBackupDirectory, backupFileName);
			File file = new File(fileName);
			metadataItem = createFileItem(file, ITEM_TYPE.META_DATA + "_" + file.getName(), ITEM_TYPE.META_DATA,
					BACKUP_TYPE.DATABASE);
			// In XML mode the item timestamp is the run's start time formatted in GMT, whereas
			// high-scale mode takes both timestamps reported by the data store.
			metadataItem.setBackupTimestamp(BackupRestoreUtils.getFormattedTimestamp(DATE_FORMAT, startTimestamp,
					TimeZone.getTimeZone("GMT")));
		}
		return metadataItem;
	}

	/**
	 * This method backs up the internal keystore and, when there is one, the backup keystore.
	 */
	private List<FileType> backupKeystores() throws KLMException {
		List<FileType> keystoreItems = new ArrayList<FileType>();
		// Product home is the configuration location that initialize stored in the manifest model.
		String productHomeDir = backupInfo.getKLMInfo().getProductHome();
		File keystoreFile = new File(productHomeDir + File.separator + "keystore" +
				File.separator + "tklmKeystore.jceks");
		if (keystoreFile.exists()) {
			// The "!" plus MANIFEST_ATTRIBUTE_INTERNAL part of the entry name is the marker
			// createManifest looks for to add the extra-attribute entry.
			String jarEntryName = ITEM_TYPE.KEYSTORE + "!" + MANIFEST_ATTRIBUTE_INTERNAL + "-" + UUID.randomUUID()
					+ "_" + keystoreFile.getName();
			keystoreItems.add(createFileItem(keystoreFile, jarEntryName, ITEM_TYPE.KEYSTORE, BACKUP_TYPE.FILE));
		}

		File backupKeystoreFile = getBackupKeyStoreLocation();
		// Added only when this run created a backup key and its keystore file exists, which holds
		// for the non-HSM key case.
		if (backupKey != null && backupKeystoreFile.exists()) {
			String jarEntryName = ITEM_TYPE.KEYSTORE + "!" + MANIFEST_ATTRIBUTE_INTERNAL + "-" + UUID.randomUUID()
					+ "_" + backupKeystoreFile.getName();
			keystoreItems.add(createFileItem(backupKeystoreFile, jarEntryName, ITEM_TYPE.KEYSTORE, BACKUP_TYPE.FILE));
		}

		return keystoreItems;
	}

	private String createBackupFileName() throws KLMException {
		// Formatted in the local zone with a numeric offset, so the name is "sklm_v", the version,
		// "_", fourteen time digits plus an offset such as +0100, then "_backup".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssZ");
		String strTime = formatter.format(startTimestamp);
		return BACKUP_FILENAME_PREFFIX + VERSION_NUMBER + "_" + strTime + "_" + BACKUP_FILENAME_SUFFIX;
	}

	private String createReplicationBackupFileName() throws KLMException {
		debug.entry("replication", CLASS_NAME, "createReplicationBackupFileName");

		// GMT with no offset keeps the name length fixed: "replicationBackup_" takes positions 0
		// to 17, and the fourteen digits fill 18 to 31, which substring(18, 32) reads back.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT:00"));
		String strTime = formatter.format(startTimestamp);
		debug.trace("replication", CLASS_NAME, "createReplicationBackupFileName",
				"Creating file name for the replication backup file.");
		String fileName = REPLICATION_BACKUP_FILENAME_PREFFIX + "_" + strTime + "_" + BACKUP_FILENAME_PREFFIX
				+ VERSION_NUMBER;
		debug.exit("replication", CLASS_NAME, "createReplicationBackupFileName");
		return fileName;
	}

	private void createBackupJar() throws IOException, KLMException {
		Manifest manifest = createManifest();
		// JarFileUtils.write gets both the password and the backup key; backupKey is null in the
		// password-only case.
		JarFileUtils.write(backupInfo, manifest, passwordChars, backupKey, tempDirFile);
	}

	private Manifest createManifest() throws IOException, KLMException {
		Manifest man = new Manifest();
		Attributes global = man.getMainAttributes();
		Map<String, Attributes> entries = man.getEntries();
		global.put(Attributes.Name.MANIFEST_VERSION, MANIFEST_VERSION); //$NON-NLS-1$
		global.put(Attributes.Name.CONTENT_TYPE, CONTENT);

		// Newlines become spaces and the value is trimmed, because a jar manifest value cannot
		// span lines.
		description = checkManifestAttribute(description);

		// An empty or null description falls back to the default text, and if that resource string
		// is missing, to CONTENT.
		if (null == description || description.length() == 0) {
			description = DEFAULT_DESCRIPTION;
		}
		if (null == description) {
			description = CONTENT;
		}
		backupInfo.getInfo().setDescription(description);
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_DESCRIPTION), description);
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_FILE_PATH), backupInfo.getInfo().getPath());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_PRODUCT_VERSION), backupInfo.getKLMInfo().getProductVersion());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_SOURCE_OS_DESCRIPTION), backupInfo.getSourceOS().getDescription());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_SOURCE_OSTYPE), backupInfo.getSourceOS().getType());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_TIMESTAMP), backupInfo.getInfo().getTime().toString());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_VERSION), backupInfo.getInfo().getVersion());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_PRODUCT_HOME), backupInfo.getKLMInfo().getProductHome());
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_CREATED_BY), backupInfo.getInfo().getCreatedBy());

		if (backupKey != null) {
			global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_ALGORITHM), backupInfo.getInfo().getAlgorithm());
		} else {
			global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_PBE_ALGORITHM), backupInfo.getInfo().getAlgorithm());
		}
		if (backupInfo.getInfo().getBackupProcessType() != null) {
			global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_PROCESS_TYPE), backupInfo.getInfo().getBackupProcessType());
			global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_IDENTIFIER), backupInfo.getInfo().getBackupIdentifier());
		}

		// Never null here, because initialize substitutes the text "null" when no instance is
		// configured.
		global.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_DB2INSTANCE), db2Instance);

		for (FileType fileItem : backupInfo.getFiles()) {
			String originalFilePath = fileItem.getPath();
			File f = new File(originalFilePath);
			Attributes attr = new Attributes();
			// Size and date are read from the file at this point; FILE-DATE is the last-modified
			// time formatted in GMT.
			attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_FILE_SIZE), String.valueOf(f.length()));
			attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_FILE_DATE), BackupRestoreUtils.getFormattedTimestamp(
					DATE_FORMAT, new Date(f.lastModified()), TimeZone.getTimeZone("GMT")));
			attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_ORIGINAL_FILE_PATH), originalFilePath);
			attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_TYPE), fileItem.getBackupType());
			attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_ITEM_TYPE), fileItem.getType());
			String jarEntryName = fileItem.getName();
			// The check needs the marker after position 0; keystore entry names begin with the
			// KEYSTORE item type, so the marker is found after it.
			if (jarEntryName.indexOf("!" + MANIFEST_ATTRIBUTE_INTERNAL) > 0) {
				attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_EXTRA_ATTR), MANIFEST_ATTRIBUTE_INTERNAL);
			}
			// An identity comparison picks out the single database item, which alone gets the
			// timestamp, roll-forward, type, version and directory attributes.
			if (fileItem == databaseMetaDataItem) {
				if (fileItem.getBackupTimestamp() != null) {
					attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_TIMESTAMP), fileItem.getBackupTimestamp());
				}
				if (fileItem.getRollforwardStopTimestamp() != null) {
					attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_ROLLFORWARD_STOPTIME), fileItem.getRollforwardStopTimestamp());
				}
				// DBTYPE mirrors the mode backupDatabase used: the native label for high-scale
				// backups, XML otherwise.
				attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_DBTYPE), enableHighScaleBackup ? "DB2" : "XML");
				attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_DBVERSION), BACKUP_VERSION);
				attr.put(new Attributes.Name(MANIFEST_ATTRIBUTE_TKLM_BACKUP_ITEM_BACKUP_DIRECTORY), databaseBackupDirectory == null ? "" : databaseBackupDirectory);
			}
			entries.put(jarEntryName, attr);
		}
		return man;
	}

	private String checkManifestAttribute(String attributeValue) {
		if (attributeValue == null)
			return attributeValue;
		char[] chars = attributeValue.toCharArray();
		// The buffer is sized from the description field, which is the only value this method is
		// called with.
		StringBuffer buff = new StringBuffer(description.length());
		for (char c : chars) {
			if (c == '\n') {
				buff.append(" ");
			} else {
				buff.append(c);
			}
		}
		return buff.toString().trim();
	}

	private File createTempDir() throws KLMException {
		return BackupRestoreUtils.createTempDirectory(backupRootDir, backupFileName);
	}

	private void cleanup() {
		// The temp directory, and with it any backup keystore file, is removed first; the jar
		// already holds copies.
		if (tempDirFile != null && tempDirFile.exists()) {
			FileUtil.deleteDirectory(tempDirFile);
		}

		// clean up the database backup file, which is now inside the backup jar
		if (databaseMetaDataItem != null) {
			File f = new File(databaseMetaDataItem.getPath());
			if (f.exists()) {
				f.delete();
			}
			File dir = f.getParentFile();
			if (dir != null && dir.isDirectory() && dir.list() != null && dir.list().length == 0) {
				dir.delete();
			}
		}

		// clean up in failure scenario
		if (result == BackupService.RESULT.FAILURE.ordinal()) {
			if (backupFilePath != null) {
				File f = new File(backupFilePath);
				if (f.exists()) {
					f.delete();
				}
			}
		}

		// Per-run fields are cleared, but backupFilePath, result, replica, databaseBackupDirectory
		// and db2Instance keep their values until the next run overwrites them.
		tempDirFile = null;
		backupRootDir = null;
		startTimestamp = null;
		backupInfo = null;
		databaseMetaDataItem = null;
		backupKey = null;
		passwordChars = null;

		backupFileName = null;

		backupId = null;
		description = DEFAULT_DESCRIPTION;

		// backup() overwrites this with COMPLETED right after cleanup returns.
		progress = BackupService.BACKUP_PROGRESS.IDLE.ordinal();
	}

	private static final class TklmConfigFileNameFilter implements FilenameFilter {

		/**
		 * Accepts names ending in ".properties" or ".xml" with at least one character before the
		 * suffix: "a.xml" passes, while ".xml" does not. The length check uses the trimmed name,
		 * but the suffix is compared on the untrimmed one.
		 */
		public boolean accept(File dir, String name) {
			String[] TEST = { ".properties", ".xml" };
			boolean result = false;
			for (String aTest : TEST) {
				if ((name != null) && (name.trim().length() > aTest.length())) {
					String test = name.substring(name.length() - aTest.length());
					if (test.equals(aTest)) {
						result = true;
						break;
					}
				}
			}
			return result;
		}

	}

	/**
	 * Removes at most one trailing separator: "/bk/" becomes "/bk", while "/bk//" becomes "/bk/".
	 */
	private String removeEndingSlash(String path) {
		int len = (path.length() - 1);
		char test = path.toCharArray()[len];
		if ((test == '\\') || (test == '/')) {
			path = path.substring(0, len);
		}
		return path;
	}

	/**
	 * A null, missing, non-directory or empty backupDir falls back to TKLM_ROOT plus "/restore/"
	 * before replication jars are counted.
	 */
	private void CheckBackupFileNum(String backupDir) {
		debug.entry("replication", CLASS_NAME, "CheckBackupFileNum");

		File backupDirFile;
		if (backupDir != null) {
			boolean exists = (new File(backupDir)).exists();
			if (exists) {
				backupDirFile = new File(backupDir);
				if (backupDirFile.isDirectory()) {
					debug.trace("replication", CLASS_NAME, "CheckBackupFileNum()", "replication.BackupDestDir is : " + backupDir);
				} else {
					backupDir = TKLMUtil.TKLM_ROOT + "/restore/";
					debug.trace("replication", CLASS_NAME, "CheckBackupFileNum()",
							"replication.BackupDestDir. Defaulting to: " + backupDir);
				}
			}
			if (!exists) {
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum()", "replication.BackupDestDir: " + backupDir
						+ " in the config file does not exist.");
				backupDir = TKLMUtil.TKLM_ROOT + "/restore/";
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum()",
						"Defaulting to backup destination directory to: " + backupDir);
			}
		}
		if (backupDir == null) {
			backupDir = TKLMUtil.TKLM_ROOT + "/restore/";
			debug.trace("replication", CLASS_NAME, "CheckBackupFileNum()",
					"replication.BackupDestDir in the config file is not valid. Defaulting to: " + backupDir);
		}
		if (backupDir.equalsIgnoreCase("")) {
			backupDir = TKLMUtil.TKLM_ROOT + "/restore/";
			debug.trace("replication", CLASS_NAME, "CheckBackupFileNum()",
					"replication.BackupDestDir in the config file is not valid. Defaulting to: " + backupDir);
		}

		boolean backNumnExceedMax = false;

		// Delete the oldest replication backup files until fewer than MaxBackupNum remain
		while (!backNumnExceedMax) {

			debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "Checking the number of the replication backup files.");
			ArrayList<String> replicationbackupDate = new ArrayList<String>();
			File folder = new File(backupDir);
			debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "The backup dir is: " + folder);
			File[] listOfFiles = folder.listFiles();

			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i].isFile()) {
					String files = listOfFiles[i].getName();
					if (files.startsWith("replicationBackup")) {
						// Positions 18 to 31 hold the fourteen-digit GMT time written by
						// createReplicationBackupFileName, after the 18-character
						// "replicationBackup_" prefix.
						String backupDate = files.substring(18, 32);
						replicationbackupDate.add(backupDate);

					}
				}
			}
			debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "Finding the oldest backup file.");
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
			long timeDifferent = 0;

			int backNum = replicationbackupDate.size();

			debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
					"Retrieving the replication.MaxBackupNum from the config file.");
			int backupNum = 10;
			String backupMaxNum = null;
			try {
				backupMaxNum = (String) replicationConfig.get("replication.MaxBackupNum");
			} catch (KLMException e) {
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
						"Exception when retrieving the replication.MaxBackupNum from the config file", e);
			}

			// replication.MaxBackupNum must lie between 2 and 10; values outside that range, and a
			// missing entry, give 10.
			if (backupMaxNum != null) {
				backupNum = Integer.parseInt(backupMaxNum);
				if (backupNum < 2 || backupNum > 10) {
					backupNum = 10;
					debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
							"replication.MaxBackupNum in the config file is not valid. Defaulting to 10");
				}
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "replication.MaxBackupNum from the config file is: "
						+ backupNum + ".");

			} else {
				backupNum = 10;
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
						"replication.MaxBackupNum doesn't exist in replication config file. Defaulting to: " + backupNum
								+ ".");
			}
			// Deletes while the count is at least the maximum. With a maximum of 5 and 5 jars
			// present, one is deleted; the next pass finds 4, and 4 > 4 is false, so the loop
			// stops, leaving room for the new jar.
			if (backNum > (backupNum - 1)) {
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
						"Found more replication backup files than specified in MaxBackupNum.");
				// The digits are compared as numbers through Calendar. Since yyyyMMddHHmmss digits
				// grow with time, the smallest value is the oldest jar.
				timeDifferent = Long.valueOf(replicationbackupDate.get(0));
				for (int i = 1; i < replicationbackupDate.size(); i++) {
					long firstDate = timeDifferent;
					cal1.setTimeInMillis(firstDate);
					long secondDate = Long.valueOf(replicationbackupDate.get(i));
					cal2.setTimeInMillis(secondDate);
					if (cal1.after(cal2)) {
						timeDifferent = secondDate;
					} else {
						timeDifferent = firstDate;
					}
				}
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "Deleting the oldest backup file.");
				String file = null;
				String versionNumber = VERSION_NUMBER;
				// create the correct name of the file to be compared the name of the old file

				file = REPLICATION_BACKUP_FILENAME_PREFFIX + "_" + timeDifferent + "_" + BACKUP_FILENAME_PREFFIX
						+ versionNumber + BACKUP_FILENAME_EXTENSION;
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "The file found is: " + file);
				if (file != null) {
					folder = new File(backupDir);
					listOfFiles = folder.listFiles();
					debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "The list of files is: " + listOfFiles);
					debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
							"The list of files lenght is: " + listOfFiles.length);

					for (int i = 0; i < listOfFiles.length; i++) {
						if (listOfFiles[i].isFile()) { // The full path name of the file
							debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
									"The selected file name from the list of file is : " + listOfFiles[i]);
							String files = listOfFiles[i].getName(); // The name of the file
							debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
									"The file which compares with  the old file is : " + files);
							// compare the newer file with the oldest one
							if (files.regionMatches(true, 0, file, 0, 32)) {
								debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "the file name to be deleted "
										+ files.toString());
								File oldestFile = new File(backupDir + "/" + files);
								debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
										"the oldest file name to be deleted " + oldestFile);
								boolean success = oldestFile.delete();
								debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "the oldest file deleted.");
								if (!success) {
									debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
											"Error! deleting of the replication backup file: " + oldestFile + "failed.");
									// A failed delete ends the loop so the same file is not
									// retried forever.
									backNumnExceedMax = true;
								}
							}
						}
					}

				} else {
					debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "No backup file found to delete.");
					backNumnExceedMax = true;
				}
			} else {
				backNumnExceedMax = true;
			}

		}
		debug.exit("replication", CLASS_NAME, "CheckBackupFileNum");
	}

	// return the latest replication backup file
	public static File getLastUpdatedFile(String backupDir) {
		debug.entry("replication", CLASS_NAME, "getLastUpdatedFile");
		debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()", "backupDir is: " + backupDir);

		debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()", "Checking the list of the backup files.");
		ArrayList<String> replicationbackupDate = new ArrayList<String>();
		File folder = new File(backupDir);
		File[] listOfFiles = folder.listFiles();
		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile()) {
				String files = listOfFiles[i].getName();
				debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()", "Found file: " + files + ".");
				if (files.startsWith("replicationBackup")) {
					debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
							"File is a replication backup file. Parsing date from file.");
					String backupDate = files.substring(18, 32);
					debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()", "Date parsed from file is:" + backupDate
							+ ".");
					replicationbackupDate.add(backupDate);

				}
			}
		}
		if (replicationbackupDate.size() == 0) {
			debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()", "Could not find any replication backup files.");
			return null;
		}
		debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()", "Retrieving the latest backup file.");
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		String latestDate = null;
		long firstDate = 0;
		if (replicationbackupDate.size() > 0) {
			firstDate = Long.valueOf(replicationbackupDate.get(0));
		}
		long secondDate = 0;
		if (replicationbackupDate.size() == 1) {
			debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
					"Only one backup file found, using that as latest backup file.");
			latestDate = String.valueOf(firstDate);
		}
		// firstDate carries the largest value seen so far. For example, digits 100, 300 and 200
		// leave 300, which becomes latestDate.
		for (int i = 1; i < replicationbackupDate.size(); i++) {
			cal1.setTimeInMillis(firstDate);
			secondDate = Long.valueOf(replicationbackupDate.get(i));
			cal2.setTimeInMillis(secondDate);
			if (cal1.before(cal2)) {
				firstDate = secondDate;
				latestDate = String.valueOf(secondDate);

			} else {
				latestDate = String.valueOf(firstDate);
			}
		}
		String versionNumber = VERSION_NUMBER;
		// The name is rebuilt from the chosen timestamp and the version constant, not taken from
		// the directory listing.
		String file = REPLICATION_BACKUP_FILENAME_PREFFIX + "_" + latestDate + "_" + BACKUP_FILENAME_PREFFIX
				+ versionNumber + BACKUP_FILENAME_EXTENSION;
		if (file == null) {
			debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()", "Error retrieving the latest backup file!");
			return null;
		}

		File latestBackupFile = new File(backupDir + "/" + file);
		debug.trace("replication", CLASS_NAME, "getLastUpdatedFile()",
				"latestBackupFile is: " + latestBackupFile.getAbsolutePath());
		debug.exit("replication", CLASS_NAME, "getLastUpdatedFile()");
		return latestBackupFile;
	}
}
