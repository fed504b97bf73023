/*
 * Builds one backup archive at a time from a single shared handler. The archive holds the
 * configuration files, the internal keystore and, unless turned off, a database backup. A call to
 * backup checks that no restore or other backup is running, then fills a KLMBackup description
 * step by step, updating the progress value after each stage, and hands it with a manifest to
 * JarFileUtils.write. For a 256-bit master key it first makes a random AES key in a temporary
 * keystore, which is archived with the rest. Replication backups get their own file name, and
 * older replication files are pruned to a configured count. The cleanup step then clears the
 * per-run fields so the next run starts fresh.
 */
package com.ibm.tklm.server.backup;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.CannotUpdateLastBackupInfoException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.sklm.server.migrate.ekm21.backup.util.FileUtil;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.common.vobjects.KLMBackupFileItem;
import com.ibm.tklm.common.vobjects.KLMBackupItem;
import com.ibm.tklm.mbeanclient.BackupService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * This class handles the backup operation.
 *
 */
public class BackupHandler {

	/**
	 * Read from BackupRestoreUtils during initialize; when true, the database stage, its manifest
	 * entry and its cleanup are all skipped.
	 */
	private boolean disableDatabaseBackup = false;
	private static final String CLASS_NAME = BackupHandler.class.getName();

	public static final String BACKUP_FILENAME_PREFFIX = "sklm_v";

	public static final String BACKUP_FILENAME_SUFFIX = "backup";

	public static final String REPLICATION_BACKUP_FILENAME_PREFFIX = "replicationBackup";

	private static final String BACKUP_FILENAME_EXTENSION = ".jar"; //$NON-NLS-1$

	private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ssZ"; //$NON-NLS-1$

	private static final String DEFAULT_DESCRIPTION = (new PropertyResource())
			.getOemString("default_backup_description"); //$NON-NLS-1$

	private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Created lazily by getInstance and never replaced afterwards, so every caller shares the same
	 * run state held in the instance fields below.
	 */
	private static BackupHandler theInstance = null;

	/**
	 * Per-run working directory created under the backup root by initialize. It holds the
	 * generated backup keystore and is deleted, with all its contents, by cleanup.
	 */
	private File tempDirFile = null;
	private String backupRootDir = null;
	private String backupFileName = null;
	private String backupFilePath = null;
	private Date startTimestamp = null;

	/**
	 * Description of the archive being built. It is replaced on each run and set back to null by
	 * cleanup, so it is only valid while a backup is running.
	 */
	private KLMBackup backupInfo = null;
	/**
	 * Password from the last backup call, used both for the backup keystore and for writing the
	 * archive. It is only overwritten when a non-null password is passed.
	 */
	private char[] passwordChars = null;
	private Boolean replica = false;
	private String description = DEFAULT_DESCRIPTION;

	private String backupId = null;
	private String databaseBackupDirectory = null;

	private boolean isRunning = false;
	/**
	 * Holds the ordinal of a BACKUP_PROGRESS stage. It is set to INITIALIZE, then the config,
	 * keystore, database, jar, cleanup and COMPLETED stages in that order, and cleanup sets it
	 * back to IDLE.
	 */
	private int progress = BackupService.BACKUP_PROGRESS.IDLE.ordinal();
	/**
	 * Ordinal of a RESULT value, or -1 while a run has not yet reached a result. The backup call
	 * resets it to -1 when a run starts.
	 */
	private int result = -1;

	/**
	 * Shared by all instances and refreshed by getInstance. CheckBackupFileNum reads the maximum
	 * replication backup count from it.
	 */
	static ReplicationConfig replicationConfig = null;

	private static PropertyResource resource = null;

	/**
	 * This string literal is used as a monitor. Because literals are interned, any code that
	 * synchronizes on the same literal shares this lock, which lets the restore-running check and
	 * the start of a backup happen as one step.
	 */
	protected static final String BACKUP_RESTORE_LOCK = "BACKUP_RESTORE_LOCK";

	/**
	 * File name, not just an extension, of the keystore created inside the temporary directory to
	 * hold the generated AES backup key.
	 */
	public static final String BACKUP_KEY_STORE_FILE_EXTENSION = "backupKeyStore.jceks";
	public static final String JCEKS = "JCEKS";
	public static final String BACKUP_KEY_ALIAS = "backup-key-alias";
	private static final int AES_ALGORITHM_KEY_SIZE = 256;

	/**
	 * AES key passed to JarFileUtils.write. It is null unless the master key is 256 bits, in which
	 * case createBackupKey sets it.
	 */
	private Key backupKey;

	/**
	 * Set at the start of each backup run. It decides whether a backup key is made, whether the
	 * backup keystore is archived, and which algorithm attribute goes into the manifest.
	 */
	boolean isMasterKey256Bit = false;

	static {
		// Message bundle fixed to the US locale, so traced messages are written in the same
		// language whatever the server locale is.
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
		// The replication configuration is fetched again on every call, while the handler itself
		// is created only on the first call and returned on every later one.
		try {
			replicationConfig = ReplicationConfig.getInstance();
			if (replicationConfig == null) {
				replicationConfig.init();
			}
		} catch (KLMException e) {
			e.printStackTrace();
		}
		if (theInstance == null) {
			theInstance = new BackupHandler();
		}
		return theInstance;
	}

	/**
	 * Initialize an internal status variables.
	 */
	private void initialize() throws KLMException, IOException {

		// The start time feeds both the GMT timestamp stored in the backup info and the file name
		// built by createBackupFileName, so it must be set before either of them.
		startTimestamp = new Date();
		// Resolves the caller's directory, which may be null, into the directory actually used. A
		// null result stops the run before any file or temporary directory is created.
		backupRootDir = BackupRestoreUtils.resolveBackupDirectory(backupRootDir);
		if (backupRootDir == null) {
			String messageId = "CTGKM0901E";
			Object[] args = { backupRootDir };
			PropertyResource resource = new PropertyResource("com.ibm.tklm.messages.");
			resource.setLocale(Locale.US);
			debug.trace("klmapi", CLASS_NAME, "initialize", resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}

		databaseBackupDirectory = BackupRestoreUtils
				.resolveDatabaseBackupDirectoryPath(databaseBackupDirectory);

		// The file name must exist before createTempDir, because the temporary directory is named
		// after it under the backup root.
		backupFileName = createBackupFileName();
		tempDirFile = createTempDir();
		backupInfo = new KLMBackup();
		// The trailing separator is removed only after the temporary directory is made. This keeps
		// the archive path free of a doubled separator, for example "dir/" becomes "dir" before
		// ".jar" is added to the file name.
		backupRootDir = removeEndingSlash(backupRootDir);
		File file = new File(backupRootDir, backupFileName + BACKUP_FILENAME_EXTENSION);
		backupFilePath = file.toString();
		backupInfo.setBackupFilePath(backupFilePath);

		backupInfo.setProductVersion("2.7.0.3 201712220349");
		backupInfo.setSourceOSType(BackupRestoreUtils.getOS());
		backupInfo.setSourceOSDescription(BackupRestoreUtils.getOSDetails());
		String strTime = BackupRestoreUtils.getFormattedTimestamp(DATE_FORMAT, startTimestamp, TimeZone
				.getTimeZone("GMT"));
		backupInfo.setTimestamp(strTime);
		String productHomeDir = BackupRestoreUtils.getConfigLocation();
		backupInfo.setProductHomeDir(productHomeDir);
		backupInfo.setCreatedBy(TKLMUtil.getCallerId());

		// Default password-based algorithm. It is replaced by the tklm.encryption.pbe.algorithm
		// config value when that value is present, and any failure while reading the config keeps
		// the default.
		String encryptAlgo = "PBEWithMD5AndTripleDES";
		try {
			String propertiesFilePath = TKLMUtil.getConfigFile();
			Config config = Config
					.getInstance("com.ibm.tklm.common.config.ConfigImpl");
			config.init(propertiesFilePath);
			Object algObj = config
					.get("tklm.encryption.pbe.algorithm");
			if (null != algObj) {
				encryptAlgo = (String) algObj;
			}
		} catch (Exception ex) {
			debug.trace("klmapi", CLASS_NAME, "initialize",
					"failed to get encryption algorithm from config file, use default algorithm.");
		}

		backupInfo.setPBEAlgorithm(encryptAlgo);
		// The key algorithm is always AES. createBackupKey reads it back from here when it creates
		// its key generator.
		backupInfo.setAlgorithm("AES");

		String DB2Instance = getDB2Instance();

		if (DB2Instance != null) {
			debug.trace("replication", CLASS_NAME, "initialize", "Setting local DB2 instance in backup to: "
					+ DB2Instance);
			backupInfo.setDB2Instance(DB2Instance);
		} else {
			debug.trace("replication", CLASS_NAME, "initialize", "Setting local DB2 instance in backup to: \"null\"");
			// The literal string "null" marks that no DB2 instance is configured
			DB2Instance = "null";
			backupInfo.setDB2Instance(DB2Instance);
		}

		// Read last, so a setting change that happens during a run takes effect at the point where
		// the database stage decides what to do.
		disableDatabaseBackup = BackupRestoreUtils.isDatabaseBackupDisabled();
	}

	/**
	 * Reads the DB2 instance from tip.properties.
	 *
	 * @return the DB2 instance as "TKLM_DB_HOME/TKLM_DB_ADMIN", or null if not available
	 */
	public static String getDB2Instance() {
		debug.entry("replication", CLASS_NAME, "getDB2Instance");
		debug.trace("replication", CLASS_NAME, "getDB2Instance", "Reading tip.properties for DB2 instance.");

		// The two keys are read from tip.properties and joined with a slash. For example, a home
		// of "h" and an admin of "a" give "h/a".
		String TKLM_DB_HOME_PROP = "TKLM_DB_HOME";
		String TKLM_DB_ADMIN_PROP = "TKLM_DB_ADMIN";

		Properties properties = null;

		try {
			properties = TKLMUtil.getTipProperties();
		} catch (Exception e1) {
			debug.trace("replication", CLASS_NAME, "getDB2Instance", "Error reading tip.properties for DB2 instance.",
					e1);
			// Any failure while loading the properties is treated as having no instance
			// configured, and the caller then stores the literal "null".
			return null;
		}

		String dbhome = properties.getProperty(TKLM_DB_HOME_PROP);
		String dbadmin = properties.getProperty(TKLM_DB_ADMIN_PROP);

		debug.trace("replication", CLASS_NAME, "getDB2Instance", TKLM_DB_HOME_PROP + " is: " + dbhome);
		debug.trace("replication", CLASS_NAME, "getDB2Instance", TKLM_DB_ADMIN_PROP + " is: " + dbadmin);

		// Both values must be non-empty. A value made only of blanks still counts as present,
		// because isEmptyString rejects only null and "".
		if (!isEmptyString(dbhome) && !isEmptyString(dbadmin)) {
			debug.trace("replication", CLASS_NAME, "getDB2Instance", TKLM_DB_HOME_PROP + " and " + TKLM_DB_ADMIN_PROP
					+ " are not empty.");
			debug.exit("replication", CLASS_NAME, "getDB2Instance");
			return dbhome + "/" + dbadmin;
		}

		debug.exit("replication", CLASS_NAME, "getDB2Instance");
		return null;
	}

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
		return result;

	}

	/**
	 * Get the backup file path.
	 *
	 * @return String Return the backup file path
	 */
	public String getBackupFilePath() {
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
		// Used only for the total-time trace written in the finally block.
		Date startTime = new Date();

		Object[] params = { backupId, description, backupDir };
		debug.entry("klmapi", CLASS_NAME, "backup", params);

		// if the restore is running, return the error.
		synchronized (BACKUP_RESTORE_LOCK) {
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
			// Locking on this as well matches the synchronized isRunning, getProgress and
			// getResult accessors, so those callers see the new run state together.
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
				if (null != password) {
					this.passwordChars = password.toCharArray();
				}
				isRunning = true;
				result = -1;
			}
		}

		// Read from the tklm.encryption.keysize config value. Only the exact value 256 turns this
		// on.
		isMasterKey256Bit = isMasterKey256Bit();

		// Server's master key is 256 bit and the machine on which we are trying to do backup (restore)
		// is weak, then throw an exception.
		if (isMasterKey256Bit && !EncryptionManager.isAES256BitSupported()) {
			String messageId = "CTGKM0942E";
			Object[] args = null;
			debug.trace("klmapi", CLASS_NAME, "backup", resource.getFormattedString(messageId, args));
			isRunning = false;
			result = BackupService.RESULT.FAILURE.ordinal();
			progress = BackupService.BACKUP_PROGRESS.COMPLETED.ordinal();
			throw new KLMException(messageId, args);
		}

		DataStoreLocal ds = BackupRestoreUtils.getDataStore();
		// The current last-backup date is saved so that the catch block can write it back if the
		// run fails after the date was updated.
		Date lastBackupDate = ds.getLastBackupDate();
		boolean bkupDateChanged = false;
		//get backup-restore lock
		debug.trace("KLMLOCKS", CLASS_NAME, "backup", "acquire backupRestoreWriteLock lock");
		try {
			KLMLock.backupRestoreWriteLock.tryLock();
			progress = BackupService.BACKUP_PROGRESS.INITIALIZE.ordinal();
			// initialize must come before createBackupKey, because the backup keystore is written
			// inside the temporary directory that initialize creates.
			initialize();

			if (isMasterKey256Bit) {
				// The key has to exist before backupKeystores runs, because that method only
				// archives the backup keystore if its file already exists.
				createBackupKey();
			} else {
				backupKey = null;
			}

			progress = BackupService.BACKUP_PROGRESS.BACKUP_CONFIG_FILES.ordinal();

			Collection<KLMBackupFileItem> configItems = null;

			if (replica) {
				configItems = backupReplicationConfigurationFiles();
				// Replication runs replace the name chosen in initialize with a replication-style
				// name. The temporary directory keeps the earlier name.
				backupFileName = createReplicationBackupFileName();

				debug.trace("KLMLOCKS", CLASS_NAME, "backup",
						"calling method to check the number of the backup files. ");
				// Pruning runs before the new archive is written, so the new file is not counted.
				// With a maximum of 10 and 10 old files, the oldest one is deleted and the new
				// archive brings the count back to 10.
				CheckBackupFileNum(backupDir);
				File file = new File(backupRootDir, backupFileName + BACKUP_FILENAME_EXTENSION);
				backupFilePath = file.toString();
				backupInfo.setBackupFilePath(backupFilePath);
			} else {
				configItems = backupConfigurationFiles();
			}
			backupInfo.setConfigFileItems(configItems);

			progress = BackupService.BACKUP_PROGRESS.BACKUP_KEYSTORES.ordinal();
			Collection<KLMBackupItem> keystoreItems = backupKeystores();
			backupInfo.setKeystoreItems(keystoreItems);

			progress = BackupService.BACKUP_PROGRESS.BACKUP_DATABASE.ordinal();

			if (disableDatabaseBackup) {
				backupInfo.setDatabaseMetaDataItem(null); // database backup is disabled
				debug.trace("klmapi", CLASS_NAME, "backup",
						"-> Database backup disabled");
			} else {
				// The last-backup date is set before the database backup is taken, and
				// bkupDateChanged records that the catch block must undo it.
				ds.updateLastBackupDate(new Date());
				bkupDateChanged = true;

				KLMBackupDatabaseItem databaseItem = backupDatabase();
				backupInfo.setDatabaseMetaDataItem(databaseItem);
			}

			progress = BackupService.BACKUP_PROGRESS.CREATE_BACKUP_JAR.ordinal();
			createBackupJar();
			result = BackupService.RESULT.SUCCESS.ordinal();

			File f = null;
			// The backup directory property is updated only after the jar was written and only if
			// the directory exists.
			if (backupRootDir != null) {
				f = new File(backupRootDir);
			}
			if (f != null && f.exists()) {
				BackupRestoreUtils.updateBackupDirProperty(backupRootDir);
			}
		} catch (Throwable th) {
			// The rollback is tried for every failure type. If the rollback itself fails, its
			// exception is thrown in place of the original one, with the result set to FAILURE.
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

			// A CannotUpdateLastBackupInfoException does not cause a throw. The run ends with
			// WRITE_LASTBACKUPINFO_FAILED, which the method returns.
			if (!(th instanceof CannotUpdateLastBackupInfoException))
			{
				result = BackupService.RESULT.FAILURE.ordinal();
				// KLMExceptions are rethrown unchanged. Any other Throwable is wrapped in a
				// CTGKM0905E exception that names the archive path and the original message.
				if (th instanceof KLMException)
					throw (KLMException) th;
				String messageId = "CTGKM0905E";
				Object[] args = { backupInfo.getBackupFilePath(), th.getMessage() };
				debug.trace("klmapi", CLASS_NAME, "backup", th);
				debug.trace("klmapi", CLASS_NAME, "backup", resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);
			} else {
				result = BackupService.RESULT.WRITE_LASTBACKUPINFO_FAILED.ordinal();
				debug.trace("klmapi", CLASS_NAME, "backup",
						"Cannot write the information about last successful backup. Exception=", th);
			}

		} finally {
			// Cleanup runs under the instance lock so status readers never see a half-reset state.
			// Its own failures are only printed, so isRunning is always cleared and the lock is
			// always released.
			synchronized (this) {
				try {
					// cleanup resets progress to IDLE, and the inner finally then sets it to
					// COMPLETED, which is the value readers see after a run.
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
			KLMLock.backupRestoreWriteLock.unlock();

			Date endTime = new Date();
			debug.trace("klmapi", CLASS_NAME, "backup", "Total time: {0} seconds",
					new Object[] { Double.valueOf((endTime.getTime() - startTime.getTime()) / 1000.0) });
			debug.exit("klmapi", CLASS_NAME, "backup", result);
		}
		return result;
	}

	private boolean isMasterKey256Bit() throws KLMException {
		// A missing value counts as 0 and returns false. A value that is not a number throws
		// NumberFormatException from parseInt.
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

	private Key createBackupKey() throws KLMException {
		SecretKey aesKey = null;
		final String METHOD_NAME = "createBackupKey";

		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "tempDirFile is: " + tempDirFile);

		try {
			// Create a JCEKS keystore
			KeyStore keyStore = KeyStore.getInstance(JCEKS);
			// Loading from a null stream makes an empty keystore. It is written to disk first so
			// that the same file can be reloaded later and the key added to it.
			keyStore.load(null, passwordChars);

			// Store it
			File keyStoreFile = getBackupKeyStoreLocation();
			FileOutputStream keyStoreFileFos = new FileOutputStream(keyStoreFile);
			keyStore.store(keyStoreFileFos, passwordChars);
			keyStoreFileFos.close();

			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
					"Created Backup Key Store at location: " + keyStoreFile.getAbsolutePath());

			// Generate 256 bit strong AES key.
			KeyGenerator keygen;
			keygen = KeyGenerator.getInstance(backupInfo.getAlgorithm(), EncryptionManager.DEFAULT_ENCRYPTION_PROVIDER);
			// The FIPS provider is registered only when it is missing, because the SHA2DRBG random
			// source below is requested from that provider by name.
			Provider fipsProvider = Security.getProvider("IBMJCEFIPS");
			if (fipsProvider == null) {
				Security.addProvider(new IBMJCEFIPS());
			}
			SecureRandom random = SecureRandom.getInstance("SHA2DRBG", "IBMJCEFIPS");
			// The key generator is set to 256 bits and uses the DRBG random source rather than the
			// default one.
			keygen.init(AES_ALGORITHM_KEY_SIZE, random);
			aesKey = keygen.generateKey();
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Generated the backup key.");

			// Store the key in the key store
			FileInputStream keyStoreFileFis = new FileInputStream(keyStoreFile);
			// The store is reloaded from the file before the key is added, and the key entry is
			// protected with the same password as the store itself.
			keyStore.load(keyStoreFileFis, passwordChars);
			keyStoreFileFis.close();
			keyStore.setKeyEntry(BACKUP_KEY_ALIAS, aesKey, passwordChars, null);
			keyStoreFileFos = new FileOutputStream(keyStoreFile);
			keyStore.store(keyStoreFileFos, passwordChars);
			keyStoreFileFos.close();
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Stored the backup key in the backup key store");
		} catch (Exception ex) {
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, ex);
			throw new KLMException(ex);
		}
		// Assigned only after every step succeeded. Any exception is wrapped in a KLMException and
		// leaves the field as it was before the call.
		backupKey = aesKey;
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		return aesKey;
	}

	private File getBackupKeyStoreLocation() {
		// The name is fixed and is placed inside the per-run temporary directory, so cleanup
		// removes it along with that directory.
		return new File(tempDirFile + File.separator + BACKUP_KEY_STORE_FILE_EXTENSION);
	}

	/**
	 * Backup all TKLM configuration files located under {TKLM_HOME}/config directory.
	 *
	 * @throws KLMException
	 */
	private Collection<KLMBackupFileItem> backupConfigurationFiles() throws KLMException {
		// Get the list of files in the config directory.
		String tklmConfigDirPath = BackupRestoreUtils.getConfigLocation() + File.separator + "config";
		File configDirFile = new File(tklmConfigDirPath);
		// Only .properties and .xml files directly inside the config directory are picked, as the
		// name filter below decides.
		File[] filesInConfigDir = configDirFile.listFiles(new TklmConfigFileNameFilter());
		Collection<KLMBackupFileItem> configItems = new ArrayList<KLMBackupFileItem>(filesInConfigDir.length);
		for (File fileInConfigDir : filesInConfigDir) {
			KLMBackupFileItem configItem = new KLMBackupFileItem();
			try {
				// If the canonical path cannot be resolved, the error is only printed and the item
				// is still added with no original path set.
				configItem.setOriginalFilePath(fileInConfigDir.getCanonicalPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The random UUID keeps jar entry names unique, for example "CONFIG-<uuid>_x.xml",
			// even when two files share a name.
			String jarEntryName = KLMBackupItem.ITEM_TYPE.CONFIG.name() + "-" + UUID.randomUUID().toString() + "_" + //$NON-NLS-1$ //$NON-NLS-2$
					fileInConfigDir.getName();
			configItem.setJarEntryName(jarEntryName);
			configItem.setItemType(KLMBackupItem.ITEM_TYPE.CONFIG);
			configItems.add(configItem);
		}
		return configItems;
	}

	/**
	 * Backup all TKLM configuration files located under {TKLM_HOME}/config directory,
	 * except the replication configuration file.
	 *
	 * @throws KLMException
	 */
	private Collection<KLMBackupFileItem> backupReplicationConfigurationFiles() throws KLMException {

		// Get the list of files in the config directory.
		String tklmConfigDirPath = BackupRestoreUtils.getConfigLocation() + File.separator + "config";
		File configDirFile = new File(tklmConfigDirPath);
		File[] filesInConfigDir = configDirFile.listFiles(new TklmConfigFileNameFilter());
		Collection<KLMBackupFileItem> configItems = new ArrayList<KLMBackupFileItem>(filesInConfigDir.length);
		// Only the file name of the replication config is compared. Any config file with that name
		// is left out, wherever its configured path points.
		File replicationConfigFile = new File(TKLMUtil.getReplicationConfigFile());
		String replicationConfig = replicationConfigFile.getName();

		for (File fileInConfigDir : filesInConfigDir) {
			if (!replicationConfig.equals(fileInConfigDir.getName())) {
				KLMBackupFileItem configItem = new KLMBackupFileItem();
				try {
					configItem.setOriginalFilePath(fileInConfigDir.getCanonicalPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				String jarEntryName = KLMBackupItem.ITEM_TYPE.CONFIG.name() + "-" + UUID.randomUUID().toString()
						+ "_" + //$NON-NLS-1$ //$NON-NLS-2$
						fileInConfigDir.getName();
				configItem.setJarEntryName(jarEntryName);
				configItem.setItemType(KLMBackupItem.ITEM_TYPE.CONFIG);
				configItems.add(configItem);
			}
		}
		return configItems;
	}

	/**
	 * Backup the database and describe it as a META_DATA backup item.
	 *
	 * @throws KLMException
	 */
	private KLMBackupDatabaseItem backupDatabase() throws KLMException {
		KLMBackupDatabaseItem metadataItem = new KLMBackupDatabaseItem();
		DataStoreLocal ds = BackupRestoreUtils.getDataStore();
		// The data store writes the database backup into the resolved database directory and
		// returns the name of the file it produced. That name is added after "META_DATA_" to form
		// the jar entry name.
		String fileName = ds.backup(databaseBackupDirectory, backupFileName);
		String jarEntryName = KLMBackupItem.ITEM_TYPE.META_DATA + "_"; //$NON-NLS-1$
		// The path read here comes from a freshly created item, and the File built from it is
		// never used.
		String filePath = metadataItem.getBackupFilePath();
		@SuppressWarnings("unused")
		File file = new File(filePath);
		jarEntryName = jarEntryName + fileName;
		metadataItem.setJarEntryName(jarEntryName);
		metadataItem.setItemType(KLMBackupItem.ITEM_TYPE.META_DATA);

		return metadataItem;
	}

	/**
	 * This method backs up the internal TKLM keystore and, for a 256 bit master key,
	 * the backup keystore.
	 * @throws KLMException
	 */
	private Collection<KLMBackupItem> backupKeystores() throws KLMException {
		Collection<KLMBackupItem> keystoreItems = new ArrayList<KLMBackupItem>();
		String productHomeDir = backupInfo.getProductHomeDir();
		// The internal keystore path is fixed relative to the product home recorded by initialize.
		String internalKeyStorePath = productHomeDir + File.separator + "keystore" +
				File.separator + "tklmKeystore.jceks";
		KLMBackupFileItem keystoreItem = new KLMBackupFileItem();
		keystoreItem.setOriginalFilePath(internalKeyStorePath);
		File keystoreFile = new File(internalKeyStorePath);
		// A missing keystore file is skipped without an error, so the collection can be empty.
		if (keystoreFile.exists()) {
			// The "!INTERNAL" marker in the entry name is what createManifest looks for when it
			// adds the EXTRA_ATTR attribute.
			String jarEntryName = KLMBackupItem.ITEM_TYPE.KEYSTORE + "!" + "INTERNAL" + "-" + UUID.randomUUID()
					+ "_" + keystoreFile.getName();
			keystoreItem.setJarEntryName(jarEntryName);
			keystoreItem.setItemType(KLMBackupItem.ITEM_TYPE.KEYSTORE);
			keystoreItems.add(keystoreItem);
		}

		// The field was set earlier in this run, and createBackupKey has already written the file
		// by this point, so the existence check normally passes.
		if (isMasterKey256Bit) {
			KLMBackupFileItem backupKeystoreItem = new KLMBackupFileItem();

			File backupKeystoreFile = getBackupKeyStoreLocation();
			backupKeystoreItem.setOriginalFilePath(backupKeystoreFile.getAbsolutePath());
			if (backupKeystoreFile.exists()) {
				String jarEntryName = KLMBackupItem.ITEM_TYPE.KEYSTORE + "!" + "INTERNAL" + "-" + UUID.randomUUID()
						+ "_" + backupKeystoreFile.getName();
				backupKeystoreItem.setJarEntryName(jarEntryName);
				backupKeystoreItem.setItemType(KLMBackupItem.ITEM_TYPE.KEYSTORE);
				keystoreItems.add(backupKeystoreItem);
			}
		}

		return keystoreItems;
	}

	private String createBackupFileName() throws KLMException {
		// The local time zone offset is part of the name through the Z pattern. The result has the
		// form "sklm_v" + version + "_" + yyyyMMddHHmmss+offset + "_backup".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssZ");
		String strTime = formatter.format(startTimestamp);
		String versionNumber = "2.7.0.3";
		return BACKUP_FILENAME_PREFFIX + versionNumber + "_" + strTime + "_" + BACKUP_FILENAME_SUFFIX;
	}

	private String createReplicationBackupFileName() throws KLMException {
		debug.entry("replication", CLASS_NAME, "createReplicationBackupFileName");

		// The start time is replaced here, so the replication name uses a new time and not the one
		// used for the normal name.
		startTimestamp = new Date();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// The stamp is 14 digits in GMT with no offset. With the 17-character prefix and the
		// underscore, it occupies positions 18 to 31, which is exactly what the substring(18, 32)
		// calls below extract.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT:00"));
		String strTime = formatter.format(startTimestamp);
		String versionNumber = "2.7.0.3";
		debug.trace("replication", CLASS_NAME, "createReplicationBackupFileName",
				"Creating file name for the replication backup file.");
		String fileName = REPLICATION_BACKUP_FILENAME_PREFFIX + "_" + strTime + "_" + BACKUP_FILENAME_PREFFIX
				+ versionNumber;
		debug.exit("replication", CLASS_NAME, "createReplicationBackupFileName");
		return fileName;
	}

	private void createBackupJar() throws IOException, KLMException {
		Manifest manifest = createManifest();
		// The archive is written from the backup info and manifest together with the password and
		// the optional AES key. backupKey is null when the master key is not 256 bits.
		JarFileUtils.write(backupInfo, manifest, passwordChars, backupKey, tempDirFile);
	}

	private Manifest createManifest() throws IOException, KLMException {
		Collection<KLMBackupFileItem> fileItems = backupInfo.getAllFileItems();
		Manifest man = new Manifest();
		Attributes global = man.getMainAttributes();
		Map<String, Attributes> entries = man.getEntries();
		global.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
		global.put(Attributes.Name.CONTENT_TYPE, "TKLM BACKUP");

		// Line breaks in the description become spaces and the result is trimmed, because a
		// manifest attribute value must stay on one line. For example, "a\nb " becomes "a b".
		description = checkManifestAttribute(description);

		if (null == description) {
			description = DEFAULT_DESCRIPTION;
		}
		global.put(new Attributes.Name("DESCRIPTION"), description);
		global.put(new Attributes.Name("FILE-PATH"), backupInfo.getBackupFilePath());
		global.put(new Attributes.Name("PRODUCT-VERSION"), backupInfo.getProductVersion());
		global.put(new Attributes.Name("SOURCE-OS-DESCRIPTION"), backupInfo.getSourceOSDescription());
		global.put(new Attributes.Name("SOURCE-OS-TYPE"), backupInfo.getSourceOSType());
		global.put(new Attributes.Name("BACKUP_TIMESTAMP"), backupInfo.getTimestamp());
		global.put(new Attributes.Name("BACKUP-VERSION"), backupInfo.getBackupVersion());
		global.put(new Attributes.Name("PRODUCT-HOME"), backupInfo.getProductHomeDir());
		global.put(new Attributes.Name("CREATED-BY"), backupInfo.getCreatedBy());

		// Only one algorithm attribute is written: ALGORITHM for the AES-key scheme, or
		// PBE_ALGORITHM for the password-based scheme.
		if (isMasterKey256Bit) {
			global.put(new Attributes.Name("ALGORITHM"), backupInfo.getAlgorithm());
		} else {
			global.put(new Attributes.Name("PBE_ALGORITHM"), backupInfo.getPBEAlgorithm());
		}

		global.put(new Attributes.Name("DB2INSTANCE"), backupInfo.getDB2Instance());

		// Each archived file gets its own manifest section, keyed by its jar entry name, holding
		// its size, modification time, original path and types.
		for (KLMBackupFileItem fileItem : fileItems) {
			String originalFilePath = fileItem.getOriginalFilePath();
			File f = new File(originalFilePath);
			Attributes attr = new Attributes();
			attr.put(new Attributes.Name("FILE-SIZE"), String.valueOf(f.length()));
			attr.put(new Attributes.Name("FILE-DATE"), new Date(f.lastModified()).toString());
			attr.put(new Attributes.Name("ORIGINAL-FILE-PATH"), originalFilePath);
			attr.put(new Attributes.Name("BACKUP-TYPE"), fileItem.getBackupType().name());
			attr.put(new Attributes.Name("ITEM-TYPE"), fileItem.getItemType().name());
			String jarEntryName = fileItem.getJarEntryName();
			// The index must be greater than 0, so the marker only counts when it follows a type
			// prefix, as in "KEYSTORE!INTERNAL-...".
			if (jarEntryName.indexOf("!" + "INTERNAL") > 0) {
				attr.put(new Attributes.Name("EXTRA_ATTR"), "INTERNAL");
			}
			entries.put(jarEntryName, attr);
		}

		// This branch relies on backupDatabase having set the item. The size, date and path
		// attributes are added only when the local database file can be reached and exists.
		if (!disableDatabaseBackup) {
			KLMBackupDatabaseItem metadataItem = backupInfo.getDatabaseMetaDataItem();
			Attributes attr = new Attributes();
			String backupTimestamp = metadataItem.getBackupTimestamp();
			attr.put(new Attributes.Name("TIMESTAMP"), backupTimestamp);

			String backupDirectoryPath = metadataItem.getBackupDirectoryPath();
			attr.put(new Attributes.Name("BACKUP_DIRECTORY"), backupDirectoryPath);

			String rollforwardStoptime = metadataItem.getRollforwardStopTime();
			attr.put(new Attributes.Name("ROLLFORWARD_STOPTIME"), rollforwardStoptime);

			if (metadataItem.isLocalBackupFilePathAccessible()) {
				String backupFilePath = metadataItem.getBackupFilePath();
				File f = new File(backupFilePath);
				if (f.exists()) {
					attr.put(new Attributes.Name("FILE-SIZE"), String.valueOf(f.length()));
					attr.put(new Attributes.Name("FILE-DATE"), new Date(f.lastModified()).toString());
					attr.put(new Attributes.Name("ORIGINAL-FILE-PATH"), backupFilePath);
				}
			}

			attr.put(new Attributes.Name("DBTYPE"), metadataItem.getDatabaseType().name());
			attr.put(new Attributes.Name("DBVERSION"), metadataItem.getDBVersion());
			attr.put(new Attributes.Name("BACKUP-TYPE"), metadataItem.getBackupType().name());
			attr.put(new Attributes.Name("ITEM-TYPE"), metadataItem.getItemType().name());
			entries.put(metadataItem.getJarEntryName(), attr);
		} else {
			debug.trace("klmapi", CLASS_NAME, "backupKeystores",
					"-> NOT performing backup on database because disableDatabaseBackup was true");
		}
		return man;
	}

	private String checkManifestAttribute(String attributeValue) {
		if (attributeValue == null)
			return attributeValue;
		char[] chars = attributeValue.toCharArray();
		StringBuffer buff = new StringBuffer(description.length());
		for (char c : chars) {
			if (c == '\n') {
				buff.append(" ");
			} else {
				buff.append(c);
			}
		}
		String desc = buff.toString().trim();

		return desc;
	}

	private File createTempDir() throws KLMException {
		return BackupRestoreUtils.createTempDirectory(backupRootDir, backupFileName);
	}

	private void cleanup() {
		// Deleting the temporary directory also removes the generated backup keystore that held
		// the AES key.
		if (tempDirFile != null && tempDirFile.exists()) {
			FileUtil.deleteDirectory(tempDirFile);
		}

		// clean up database backup
		if (!disableDatabaseBackup) {
			if (backupInfo != null) {
				KLMBackupDatabaseItem dbItem = backupInfo.getDatabaseMetaDataItem();

				if (dbItem != null) {

					// Only the local copy of the database backup file is deleted, and only when
					// the item reports that its path can be reached.
					if (dbItem.isLocalBackupFilePathAccessible()) {
						String backupFilePath = dbItem.getBackupFilePath();

						File f = new File(backupFilePath);
						if (f.exists()) {
							f.delete();
						}

					}
				}
			}
		} else {
			debug.trace("klmapi", CLASS_NAME, "cleanup",
					"-> Not cleaning up databaseMetaDataItem because disableDatabaseBackup was true");
		}

		// clean up in failure scenario
		if (result == BackupService.RESULT.FAILURE.ordinal()) {
			String strFileName = backupInfo.getBackupFilePath();
			if (strFileName != null) {
				File f = new File(strFileName);
				if (f.exists()) {
					f.delete();
				}
			}
		}

		tempDirFile = null;
		backupRootDir = null;
		startTimestamp = null;
		backupInfo = null;

		backupFileName = null;

		backupId = null;
		// The description is reset to this literal, not to DEFAULT_DESCRIPTION. The next backup
		// call overwrites it anyway.
		description = "TKLM BACKUP";

		progress = BackupService.BACKUP_PROGRESS.IDLE.ordinal();
	}

	private static final class TklmConfigFileNameFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			// The name must be strictly longer than the suffix after trimming, so a name that is
			// only ".xml" is rejected while "a.xml" (5 > 4) is accepted.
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

	private String removeEndingSlash(String path) {
		// Removes only one trailing separator, so "dir//" becomes "dir/".
		int len = (path.length() - 1);
		char test = path.toCharArray()[len];
		if ((test == '\\') || (test == '/')) {
			path = path.substring(0, len);
		}
		return path;
	}

	private void CheckBackupFileNum(String backupDir) {
		debug.entry("replication", CLASS_NAME, "CheckBackupFileNum");

		File backupDirFile;
		// An existing directory is used as given. A path that exists but is not a directory, a
		// path that does not exist, null, or an empty string all fall back to the restore
		// directory under the product root.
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
						// Characters 18 to 31 are the 14-digit yyyyMMddHHmmss stamp that follows
						// the "replicationBackup_" prefix.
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

			// The configured maximum must be between 2 and 10, and any value outside that range
			// becomes 10. A value that is not a number throws NumberFormatException from parseInt.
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
			// Pruning starts when the count reaches the maximum, for example 10 files with a
			// maximum of 10, leaving room for the archive about to be written.
			if (backNum > (backupNum - 1)) {
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
						"Found more replication backup files than specified in MaxBackupNum.");
				// The stamps are read as plain numbers, so for equal-length yyyyMMddHHmmss values
				// the smaller number is the earlier time. The loop keeps the smallest one.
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
				String versionNumber = "2.7.0.3";
				// create the correct name of the file to be compared the name of the old file

				file = REPLICATION_BACKUP_FILENAME_PREFFIX + "_" + timeDifferent + "_" + BACKUP_FILENAME_PREFFIX
						+ versionNumber + BACKUP_FILENAME_EXTENSION;
				debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "The file found is: " + file);
				if (file != null) {
					folder = new File(backupDir);
					backNumnExceedMax = true;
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
							if (files.toString().regionMatches(true, 0, file, 0, 32)) {
								debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "the file name to be deleted "
										+ files.toString());
								File oldestFile = new File(backupDir + "/" + files);
								debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
										"the oldest file name to be deleted " + oldestFile);
								boolean success = oldestFile.delete();
								// A successful delete turns the flag back to false so the outer
								// loop runs another pass. A failed delete leaves it true, which
								// ends the loop.
								backNumnExceedMax = backNumnExceedMax && !success;
								debug.trace("replication", CLASS_NAME, "CheckBackupFileNum", "the oldest file deleted.");
								if (!success) {
									debug.trace("replication", CLASS_NAME, "CheckBackupFileNum",
											"Error! deleting of the replication backup file: " + oldestFile + "failed.");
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
		// Returns null when the directory has no files whose names start with "replicationBackup".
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
		// The loop keeps the largest stamp seen so far in firstDate. With one stamp the loop does
		// not run, and the branch above has already chosen it.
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
		String versionNumber = "2.7.0.3";
		// The returned path is rebuilt from the newest stamp and the current version, and the
		// method does not check whether that file exists.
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
