/*
 * Restores a backup jar into the running server through one shared instance. restore() rejects an
 * overlapping backup or restore, takes the backup/restore write lock, and stops the scheduler and
 * pauses the data sources. It then reads the jar manifest into a KLMBackup descriptor and checks
 * the OS, compatibility and password, before restoring the database, configuration files and
 * keystores in that order. Every step reads instance fields that initialize() fills, so initialize
 * must run first. The finally block always resumes the data sources, recreates scheduled tasks,
 * deletes temporary files, resets the fields and restarts the scheduler, whether the restore
 * succeeded or failed.
 */
package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.sklm.server.migrate.ekm21.backup.util.FileUtil;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.common.vobjects.KLMBackupFileItem;
import com.ibm.tklm.common.vobjects.KLMBackupItem;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.mbeanclient.BackupService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.Restore;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.replication.ReplicationStatus;
import com.ibm.tklm.server.scheduler.SchedulerService;
import com.ibm.tklm.server.scheduler.TaskDueDateComparator;
import com.ibm.tklm.server.wsadmin.WebsphereAdminAdapter;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.security.auth.Subject;

/**
 * 
 * This class is the central starting point for restoring the TKLM backup
 * 
 */
public class RestoreHandler {

	/**
	 * Class and method name for debug trace
	 */
	private static final String CLASS_NAME = RestoreHandler.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();
	// Referencing restore parameters
	private boolean isRunning = false;
	/**
	 * Holds a BackupService.RESTORE_PROGRESS ordinal that getProgress reports while a restore
	 * runs. After a run it reads COMPLETED, not IDLE: cleanup sets IDLE and the outer finally then
	 * overwrites it with COMPLETED.
	 */
	private int progress = BackupService.RESTORE_PROGRESS.IDLE.ordinal();
	/**
	 * -1 means no outcome yet. Each restore resets it to -1 and later sets the SUCCESS or FAILURE
	 * ordinal of BackupService.RESULT.
	 */
	private int result = -1;
	private String restoreFilePath = null;
	private String restoreId = null;
	/**
	 * Set from the password passed to restore, or null when none is given. It serves as the JCEKS
	 * store and key password in getBackupKey, and is handed to every JarFileUtils.extract call.
	 */
	private char[] passwordChars = null;
	/**
	 * Read from BackupRestoreUtils in initialize. When true, restoreDatabase is skipped and
	 * cleanup leaves the extracted database backup file in place.
	 */
	private boolean disableDatabaseBackup = false;

	// Referencing temporary files created during restore processing
	private Date startTime = null;
	/**
	 * Set by initialize and cleared by cleanup. Every step that reads the jar opens it again from
	 * this file.
	 */
	private File restoreFile = null;
	/**
	 * Working directory created by createTempDir. Extracted scratch files such as the backup
	 * keystore and the password-check configuration file land here, and cleanup deletes the whole
	 * directory.
	 */
	private File tempDirFile = null;

	// Holds the backup and restore descriptors
	private KLMBackup backupInfo = null;
	/**
	 * Filled by getBackupKey and passed to every extraction. It stays null when the jar has no
	 * entry ending in backupKeyStore.jceks, or when that store has no key under the expected
	 * alias.
	 */
	private Key backupKey = null;
	/**
	 * Describes the target system. It is compared against backupInfo by matchesOS, matches and
	 * RestoreCompatibilityResolver.
	 */
	private KLMRestore restoreInfo = null;

	/**
	 * Created lazily by getInstance, and never replaced afterwards.
	 */
	private static RestoreHandler theInstance = null;

	private static PropertyResource resource = null;
	static {
		// Messages are formatted from this bundle prefix. The locale is fixed to US, so traced
		// message text does not depend on the server locale.
		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(Locale.US);
	}
	
	/**
	 * The scheduler is addressed by this JNDI name, and the two data sources below by their names,
	 * in the admin adapter calls that stop and start them around the restore.
	 */
	private static final String TKLM_SCHEDULER_JNDI_NAME = "sched/sklmScheduler";
	private static final String TKLM_DATASOURCE_NAME = "SKLM DataSource";
	private static final String TKLM_SCHEDULER_XA_DATASOURCE_NAME = "SKLM scheduler XA Datasource";

	/**
	 * The restore handler is implemented as a singleton class
	 */
	private RestoreHandler() {
	}

	/**
	 * Returns the singleton instance of this class
	 * 
	 * @return
	 */
	public static RestoreHandler getInstance() {
		// The first call creates the instance, and later calls return that same object.
		if (theInstance == null) {
			theInstance = new RestoreHandler();
		}
		return theInstance;
	}

	/**
	 * Returns true if a thread started by this singleton is currently running
	 * the restore process
	 * 
	 * @return
	 */
	public synchronized boolean isRunning() {
		// Synchronized so it pairs with the check-and-set of isRunning inside restore's
		// synchronized (this) block.
		return isRunning;
	}

	/**
	 * Returns the current progress code for the active restore thread. Values
	 * come from BackupService.RESTORE_PROGRESS.
	 * 
	 * @return
	 */
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * Once a restore completes successfully or in error, the result can be
	 * determined from this value. Values come from BackupService.RESULT.
	 * 
	 * @param restoreTaskId
	 * @return
	 */
	public synchronized int getResult(String restoreTaskId) {
		// restoreTaskId is not consulted. The value belongs to whichever restore last ran, and is
		// -1 while one is in progress.
		return result;
	}

	/**
	 * Returns the absolute path of the TKLM backup file to restore
	 * 
	 * @return
	 */
	public String getRestoreFilePath() {
		// Returns the path given to the most recent restore call. cleanup does not reset it, so it
		// survives after the run ends.
		return restoreFilePath;
	}

	/**
	 * 
	 * @param restoreId
	 * @param restoreFilePath
	 * @param password
	 * @return
	 * @throws KLMException
	 */
	public int restore(String restoreId, String restoreFilePath, String password)
			throws KLMException {
		// Recorded so the finally block can trace the total elapsed time of the run.
		startTime = new Date();

		Object[] params = { restoreId, restoreFilePath };
		debug.entry("klmapi", CLASS_NAME, "restore", params);

		// String literals are interned, so this monitor is the same object wherever the same
		// literal is synchronized on. Holding it makes the backup check and the setting of
		// isRunning one step.
		synchronized ("BACKUP_RESTORE_LOCK") {
			// A restore may not start while the backup handler reports a running backup, so this
			// throws with message CTGKM0904W.
			if (BackupHandler.getInstance().isRunning()) {
				String messageId = "CTGKM0904W";
				Object[] args = null;
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"restore",
						resource.getFormattedString(messageId,
								args));

				throw new KLMException(messageId, args);
			}

			// The nested lock on this makes testing and setting isRunning atomic against a second
			// concurrent restore call.
			synchronized (this) {				
				if (isRunning()) {

					String messageId = "CTGKM0903W";
					Object[] args = null;
					debug.trace(
							"klmapi",
							CLASS_NAME,
							"restore",
							resource.getFormattedString(messageId,
									args));

					throw new KLMException(messageId, args);
				}
				// Parameters are stored only after both checks pass. result is reset so that
				// getResult reports -1 until this run decides an outcome.
				this.restoreId = restoreId;
				this.restoreFilePath = restoreFilePath;
				isRunning = true;
				passwordChars = (password != null) ? password.toCharArray() : null;
				this.result = -1;
			}
		}
		
		debug.trace("KLMLOCKS", CLASS_NAME, "restore",
		"acquire backupRestoreWriteLock lock");

		try {
			// Takes the backup/restore write lock. It is released in the outer finally after all
			// cleanup is done.
			KLMLock.backupRestoreWriteLock.tryLock();
			// Database access through ConnectionFactory is restricted for the whole restore. The
			// finally block clears the flag twice, once before cleanup and once again
			// unconditionally.
			ConnectionFactory.restrictAccess = true;
			// The scheduler is stopped and both data sources are paused before any file or
			// database content is touched.
			stopDB2ResourcesAndScheduler();
			
			
			progress = BackupService.RESTORE_PROGRESS.INITIALIZE.ordinal();
			// Must come first. It sets restoreFile, tempDirFile, backupInfo, restoreInfo and
			// disableDatabaseBackup, which every later step reads.
			initialize();

			// Perform preliminary checks before attempting to restore anything
			checkPreconditions();

			// In a full run, progress moves through INITIALIZE, RESTORE_DATABASE,
			// RESTORE_CONFIG_FILES, RESTORE_KEYSTORES, CLEANUP and COMPLETED, in that order.
			progress = BackupService.RESTORE_PROGRESS.RESTORE_DATABASE
					.ordinal();

			if (this.disableDatabaseBackup) {
				debug.trace("klmapi", CLASS_NAME, "restore",
						"-> Database restore disabled");
			} else {

				restoreDatabase();
			}

			progress = BackupService.RESTORE_PROGRESS.RESTORE_CONFIG_FILES
					.ordinal();
			// Configuration files are restored before the keystores. restoreConfigurationFiles
			// reloads Config and DataStoreConfig, so later steps see the restored settings, such
			// as the config location.
			restoreConfigurationFiles();

			// Notify the shadow keystore that the keystore configuration
			// changed
			try {
				KSKeyStoreInterface ksinterface = KSKeyStoreInterface
						.getInstance();
				// Any failure to notify the shadow keystore becomes a KLMException with a fixed
				// text. The outer catch rethrows it unchanged.
				ksinterface.keystoreChanged();
			} catch (Exception e) {
				debug.trace("klmapi", CLASS_NAME, "restore",
						e.toString());
				throw new KLMException("Shadow keystore not initialized.");
			}
			// Deletes the existing internal keystore file at its fixed config location before
			// restoreKeystores extracts the backed-up keystores.
			cleanUpPreviousInternalKeystoreFile();

			progress = BackupService.RESTORE_PROGRESS.RESTORE_KEYSTORES
					.ordinal();
			// Extracts every keystore file item except the backup key store, which was already
			// extracted to the temp directory during checkPreconditions.
			restoreKeystores();
			result = BackupService.RESULT.SUCCESS.ordinal();
		} catch (Throwable th) {
			// Any Throwable marks the run as FAILURE. A KLMException is rethrown as is, and
			// anything else is wrapped as CTGKM0907E with the restore path and the cause message.
			result = BackupService.RESULT.FAILURE.ordinal();
			if (th instanceof KLMException) {
				throw (KLMException) th;
			} else {
				String messageId = "CTGKM0907E";
				Object[] args = { restoreFilePath, th.getMessage() };
				debug.trace("klmapi", CLASS_NAME, "restore", th);
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"restore",
						resource.getFormattedString(messageId,
								args));

				throw new KLMException(messageId, args);
			}
		} finally {
			// Runs on both success and failure, while holding the instance monitor so that readers
			// of isRunning and progress see the end state consistently.
			synchronized (this) {
				try {
					progress = BackupService.RESTORE_PROGRESS.CLEANUP.ordinal();
					// Start the restored DB2 resources before cleaning up and
					// restarting the scheduler
					startDB2Resources();

					ConnectionFactory.restrictAccess = false;
					// cleanup recreates scheduled tasks, removes temporary and extracted files,
					// and clears the per-run fields.
					cleanup();
					debug.trace("klmapi", CLASS_NAME, "restore", "restart the scheduler");
					startScheduler();
					debug.trace("klmapi", CLASS_NAME, "restore", "scheduler starts");
				} catch(Throwable th ) {
					th.printStackTrace();
					result = BackupService.RESULT.FAILURE.ordinal();
				} finally {
					progress = BackupService.RESTORE_PROGRESS.COMPLETED
							.ordinal();
					// Cleared last so a new restore can pass the isRunning check only once this
					// run has fully finished.
					isRunning = false;
					// Allow database access again
					ConnectionFactory.restrictAccess = false;
				}

				// Elapsed time in seconds, as a double. For example, 90500 ms between startTime
				// and endTime traces as 90.5.
				Date endTime = new Date();
				debug.trace("klmapi", CLASS_NAME, "restore",
						"Total time: {0} seconds",
						new Object[] { Double.valueOf((endTime.getTime() - startTime
								.getTime()) / 1000D) });
				debug.exit("klmapi", CLASS_NAME, "restore", result);
			}
			debug.trace("KLMLOCKS", CLASS_NAME, "restore",
			"release backupRestoreWriteLock lock");
			KLMLock.backupRestoreWriteLock.unlock();
		}

		// Reached only when the main steps did not throw. The value is SUCCESS, or FAILURE if the
		// finally steps failed.
		return result;
	}

	/**
	 * Extracts the backup keystore from the backup jar file and loads the
	 * backup key from it
	 * 
	 * @return
	 * @throws KLMException
	 */
	private Key getBackupKey() throws KLMException {
		final String METHOD_NAME = "getBackupKey";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);

		debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
				"restoreFile is: " + restoreFile);
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
				"tempDirFile is: " + tempDirFile);

		Key key = null;
		// Holds every non-CONFIG manifest item, including database items, so only
		// KLMBackupFileItem instances are examined.
		Collection<KLMBackupItem> keystoreItems = backupInfo
				.getKeystoreItems();
		JarFile jarFile = null;
		try {
			try {
				// A jar that cannot be opened aborts the restore through a wrapped KLMException.
				jarFile = new JarFile(restoreFile);
			} catch (IOException e) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
				throw new KLMException(e);
			}
			for (KLMBackupItem keystoreFile : keystoreItems) {
				if (keystoreFile instanceof KLMBackupFileItem) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
							"keystore jar entry name is: "
									+ keystoreFile.getJarEntryName());
					// Only the first entry whose name ends in backupKeyStore.jceks is used,
					// because of the break below.
					if (keystoreFile.getJarEntryName().endsWith(
							"backupKeyStore.jceks")) {
						// The backup key store is extracted to the temp directory using the
						// password and the current backupKey field. In a fresh run that field is
						// still null, because cleanup cleared it after the previous restore.
						String destFile = resolveDestinationForBackupKeystoreFile((KLMBackupFileItem) keystoreFile);
						debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
								"destFile: " + destFile);

						// Extract the keystore contents to the determined
						// destination
						JarFileUtils.extract(jarFile,
								(KLMBackupFileItem) keystoreFile, destFile,
								passwordChars, tempDirFile,
								backupInfo.getPBEAlgorithm(), backupKey);

						try {
							// The extracted store is loaded as JCEKS using the restore password,
							// and the key is read under alias backup-key-alias with the same
							// password. A wrong password makes load or getKey throw, and that
							// failure is rethrown as KLMException.
							KeyStore keyStore = KeyStore.getInstance("JCEKS");
							File keyStoreFile = new File(destFile);
							FileInputStream fis = new FileInputStream(
									keyStoreFile);
							keyStore.load(fis, passwordChars);
							debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
							"Keystore loaded: "
									+ destFile);
							key = keyStore.getKey("backup-key-alias",
									passwordChars);
							debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
							"Got the key: "
									+ (key != null));
							// Also stored in the field, because checkPreconditions ignores the
							// return value and reads the field instead.
							this.backupKey = key;
							fis.close();
						} catch (Exception e) {
							debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
							throw new KLMException(e);
						}
						break;
					}
				}
			}
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A missing key is only traced, not treated as an error. The restore continues with a null
		// backupKey, and checkPreconditions then skips the AES-256 check.
		if (backupKey == null) {
			String messageId = "CTGKM0265I";
			debug.trace(
					"klmapi",
					CLASS_NAME,
					METHOD_NAME,
					resource.getFormattedString(messageId,
							(Object[]) null));
		}
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		
		return key;
	}

	/**
	 * Resolves the temporary location to which the backup keystore file is
	 * extracted
	 * 
	 * @param keystoreFile
	 * @return
	 * @throws KLMException
	 */
	private String resolveDestinationForBackupKeystoreFile(
			KLMBackupFileItem keystoreFile) throws KLMException {

		String destFilePath = null;
		File destFile = new File(keystoreFile.getOriginalFilePath());
		// Only the file name of the original path is kept, so the store goes into the temp
		// directory and is deleted with it. For example, /a/b/backupKeyStore.jceks becomes
		// <temp>/backupKeyStore.jceks.
		destFilePath = tempDirFile + File.separator + destFile.getName();
		
		return destFilePath;
	}

	/**
	 * Reads the inventory and backup descriptor for the restore file
	 * 
	 * @throws KLMException
	 * @throws IOException
	 */
	private void initialize() throws KLMException, IOException {
		// The path must name an existing file that is not a directory. A null path makes the File
		// constructor throw NullPointerException, which restore wraps as CTGKM0907E.
		restoreFile = new File(restoreFilePath);
		if ((restoreFile == null) || (restoreFile.isDirectory())
				|| (!restoreFile.exists())) {
			String messageId = "CTGKM0906E";
			Object[] args = { restoreFilePath };
			debug.trace(
					"klmapi",
					CLASS_NAME,
					"initialize",
					resource.getFormattedString(messageId,
							args));
			throw new KLMException(messageId, args);
		}

		// createTempDir derives the directory name from restoreFile, so restoreFile must already
		// be set on the line above.
		tempDirFile = createTempDir();
		backupInfo = readBackupDescriptor(restoreFile);
		restoreInfo = createRestoreInfo();
		this.disableDatabaseBackup = BackupRestoreUtils
				.isDatabaseBackupDisabled();
	}

	/**
	 * Restores encryption keystore files needed to decrypt and restore to the
	 * restore destination.
	 * 
	 * @throws KLMException
	 */
	private void restoreKeystores() throws KLMException {

		// Every file item in the keystore list is extracted to its resolved destination except the
		// backup key store. Database items in the same list are skipped by the instanceof test.
		Collection<KLMBackupItem> keystoreItems = backupInfo
				.getKeystoreItems();
		JarFile jarFile = null;
		try {
			try {
				jarFile = new JarFile(restoreFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (KLMBackupItem keystoreFile : keystoreItems) {
				if (keystoreFile instanceof KLMBackupFileItem) {
					if (!keystoreFile.getJarEntryName().endsWith(
							"backupKeyStore.jceks")) {

						String destFile = resolveDestinationForKeystoreFile((KLMBackupFileItem) keystoreFile);

						// Extract the keystore contents to the determined
						// destination
						JarFileUtils.extract(jarFile,
								(KLMBackupFileItem) keystoreFile, destFile,
								passwordChars, tempDirFile,
								backupInfo.getPBEAlgorithm(), backupKey);
					}
				}
			}
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resolves the location at which a keystore file should be restored
	 * 
	 * @param keystoreFile
	 * @return
	 * @throws KLMException
	 */
	private String resolveDestinationForKeystoreFile(
			KLMBackupFileItem keystoreFile) throws KLMException {
		boolean isInternal = false;

		isInternal = keystoreFile.getJarEntryName().indexOf(
				"!INTERNAL") > -1;

		String destFile = keystoreFile.getOriginalFilePath();

		if (isInternal) {
			File f = new File(destFile);
			String fileName = f.getName();
			destFile = BackupRestoreUtils.getConfigLocation()
					+ File.separator + "keystore" + File.separator + fileName;

		}
		File f = new File(destFile);
		// The parent directory of the destination is created when it is missing, so that
		// extraction can write the file.
		String dirLocation = f.getParentFile().getAbsolutePath();
		f = new File(dirLocation);
		if (!f.exists()) {
			f.mkdirs();
		}

		return destFile;
	}

	/**
	 * Reads the manifest.mf found in the root of the backup descriptor
	 * 
	 * @param backupFile
	 * @return
	 * @throws KLMException
	 */
	public static KLMBackup readBackupDescriptor(File backupFile)
			throws KLMException {

		// Static and reads only the given file, but it sets the master database instance on the
		// ReplicationStatus singleton as a side effect. Nine main attributes are required, from
		// DESCRIPTION to CREATED-BY, and each missing one throws CTGKM0912E naming it.
		KLMBackup restoreInfo = new KLMBackup();

		debug.entry("klmapi", CLASS_NAME, "readBackupDescriptor");

		JarFile jarFile = null;
		Manifest manifest = null;
		try {
			try {
				jarFile = new JarFile(backupFile);
				manifest = jarFile.getManifest();
				// throwInvalidJarException always throws, so no later line runs with a null
				// manifest or a null required attribute.
				if (manifest == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(),
							JarFile.MANIFEST_NAME, JarFile.MANIFEST_NAME);
				}
				// Both collections are attached to the descriptor before they are filled, so the
				// items added in the entry loop below end up in the returned object.
				Collection<KLMBackupFileItem> configItems = new ArrayList<KLMBackupFileItem>();
				restoreInfo.setConfigFileItems(configItems);
				Collection<KLMBackupItem> keystoreItems = new ArrayList<KLMBackupItem>();
				restoreInfo.setKeystoreItems(keystoreItems);

				Attributes attrs = manifest.getMainAttributes();

				String description = attrs
						.getValue(new Attributes.Name("DESCRIPTION"));
				if (description == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(),
							JarFile.MANIFEST_NAME + ":DESCRIPTION",
							JarFile.MANIFEST_NAME + ":DESCRIPTION");
				}
				restoreInfo.setDescription(description);

				String backupFilePath = attrs
						.getValue(new Attributes.Name("FILE-PATH"));
				if (backupFilePath == null) {
					throwInvalidJarException(
							backupFile.getAbsolutePath(),
							JarFile.MANIFEST_NAME + ":FILE-PATH",
							JarFile.MANIFEST_NAME + ":FILE-PATH");
				}
				restoreInfo.setBackupFilePath(backupFilePath);

				String productVersion = attrs
						.getValue(new Attributes.Name("PRODUCT-VERSION"));
				if (productVersion == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(),
							JarFile.MANIFEST_NAME + ":PRODUCT-VERSION",
							JarFile.MANIFEST_NAME + ":PRODUCT-VERSION");
				}
				restoreInfo.setProductVersion(productVersion);

				String sourceOSDescription = attrs
						.getValue(new Attributes.Name("SOURCE-OS-DESCRIPTION"));
				if (sourceOSDescription == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(),
							JarFile.MANIFEST_NAME + ":SOURCE-OS-DESCRIPTION",
							JarFile.MANIFEST_NAME + ":SOURCE-OS-DESCRIPTION");
				}
				restoreInfo.setSourceOSDescription(sourceOSDescription);

				String sourceOSType = attrs
						.getValue(new Attributes.Name("SOURCE-OS-TYPE"));
				if (sourceOSType == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(),
							JarFile.MANIFEST_NAME + ":SOURCE-OS-TYPE",
							JarFile.MANIFEST_NAME + ":SOURCE-OS-TYPE");
				}
				restoreInfo.setSourceOSType(sourceOSType);

				String timestamp = attrs
						.getValue(new Attributes.Name("BACKUP_TIMESTAMP"));
				if (timestamp == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(),
							JarFile.MANIFEST_NAME + ":BACKUP_TIMESTAMP",
							JarFile.MANIFEST_NAME + ":BACKUP_TIMESTAMP");
				}
				restoreInfo.setTimestamp(timestamp);

				String backupVersion = attrs
						.getValue(new Attributes.Name("BACKUP-VERSION"));
				if (backupVersion == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(),
							JarFile.MANIFEST_NAME + ":BACKUP-VERSION",
							JarFile.MANIFEST_NAME + ":BACKUP-VERSION");
				}
				restoreInfo.setBackupVersion(backupVersion);

				String productHomeDir = attrs
						.getValue(new Attributes.Name("PRODUCT-HOME"));
				if (productHomeDir == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(),
							JarFile.MANIFEST_NAME + ":PRODUCT-HOME",
							JarFile.MANIFEST_NAME + ":PRODUCT-HOME");
				}
				restoreInfo.setProductHomeDir(productHomeDir);

				String createdBy = attrs
						.getValue(new Attributes.Name("CREATED-BY"));
				if (createdBy == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(),
							JarFile.MANIFEST_NAME + ":CREATED-BY",
							JarFile.MANIFEST_NAME + ":CREATED-BY");
				}
				restoreInfo.setCreatedBy(createdBy);

				String pbeAlgorithm = attrs
						.getValue(new Attributes.Name("PBE_ALGORITHM"));

				if (pbeAlgorithm == null) {
					// When the attribute is absent, the password-based algorithm defaults to this
					// value, and ALGORITHM below defaults to AES.
					pbeAlgorithm = "PBEWithMD5AndDES";
				}
				restoreInfo.setPBEAlgorithm(pbeAlgorithm);

				String algorithm = attrs
						.getValue(new Attributes.Name("ALGORITHM"));

				if (algorithm == null) {
					algorithm = "AES";
				}
				restoreInfo.setAlgorithm(algorithm);

				String DB2Instance = attrs
						.getValue(new Attributes.Name("DB2INSTANCE"));

				// Records the backup's database instance for replication. When the attribute is
				// absent it stores the four-character string "null" rather than a null reference.
				ReplicationStatus rs = ReplicationStatus.getInstance();
				if (DB2Instance != null) {
					restoreInfo.setDB2Instance(DB2Instance);
					rs.setMasterDB2Instance(DB2Instance);
					debug.trace("replication", CLASS_NAME,
							"readBackupDescriptor",
							"DB2Instance in backup file is: " + DB2Instance);
				} else {
					debug.trace("replication", CLASS_NAME,
							"readBackupDescriptor",
							"DB2Instance in backup file was null.");
					rs.setMasterDB2Instance("null");
				}

				// Each named manifest section describes one jar entry. It needs BACKUP-TYPE,
				// ITEM-TYPE and ORIGINAL-FILE-PATH, and its name must match an existing jar entry.
				Map<String, Attributes> entries = manifest.getEntries();
				KLMBackupItem obj = null;
				for (Map.Entry<String, Attributes> entry : entries.entrySet()) {
					String jarEntryName = entry.getKey();
					Attributes entryAttributes = entry.getValue();

					String backupTypeName = entryAttributes
							.getValue(new Attributes.Name("BACKUP-TYPE"));
					if (backupTypeName == null) {
						throwInvalidJarException(backupFile.getAbsolutePath(),
								JarFile.MANIFEST_NAME + ":BACKUP-TYPE",
								JarFile.MANIFEST_NAME + ":BACKUP-TYPE");
					}

					String itemTypeName = entryAttributes
							.getValue(new Attributes.Name("ITEM-TYPE"));
					if (itemTypeName == null) {
						throwInvalidJarException(backupFile.getAbsolutePath(),
								JarFile.MANIFEST_NAME + ":ITEM-TYPE",
								JarFile.MANIFEST_NAME + ":ITEM-TYPE");
					}

					obj = null;

					String destinationPath = entryAttributes
							.getValue(new Attributes.Name("ORIGINAL-FILE-PATH"));
					if (destinationPath == null) {
						throwInvalidJarException(backupFile.getAbsolutePath(),
								JarFile.MANIFEST_NAME + ":ORIGINAL-FILE-PATH",
								JarFile.MANIFEST_NAME + ":ORIGINAL-FILE-PATH");
					}
					// extractDB2BackupFile relies on this check when it reads the CRC of the
					// metadata entry without testing for null.
					JarEntry jarEntry = jarFile.getJarEntry(jarEntryName);
					if (jarEntry == null) {
						throwInvalidJarException(jarFile.getName(),
								jarEntryName, destinationPath);
					}

					// A DATABASE item of type META_DATA becomes the descriptor's single metadata
					// item, and a later such section replaces an earlier one. Other database items
					// go into the keystore list without a file path.
					if (backupTypeName
							.equals(KLMBackupItem.BACKUP_TYPE.DATABASE
									.name())) {
						obj = new KLMBackupDatabaseItem();
						KLMBackupDatabaseItem databaseItem = (KLMBackupDatabaseItem) obj;

						if (itemTypeName
								.equals(KLMBackupItem.ITEM_TYPE.META_DATA
										.name())) {
							// These only really exist for the database
							restoreInfo.setDatabaseMetaDataItem(databaseItem);
						} else {
							keystoreItems.add(databaseItem);
						}

					} else if (backupTypeName
							.equals(KLMBackupItem.BACKUP_TYPE.FILE
									.name())) {
						// FILE items also require FILE-DATE and FILE-SIZE. CONFIG items feed
						// restoreConfigurationFiles, and all other file items feed the keystore
						// steps.
						obj = new KLMBackupFileItem();
						KLMBackupFileItem fileItem = (KLMBackupFileItem) obj;

						fileItem.setOriginalFilePath(destinationPath);

						String fileDate = entryAttributes
								.getValue(new Attributes.Name("FILE-DATE"));
						if (fileDate == null) {
							throwInvalidJarException(
									backupFile.getAbsolutePath(),
									JarFile.MANIFEST_NAME + ":FILE-DATE",
									JarFile.MANIFEST_NAME + ":FILE-DATE");
						}
						fileItem.setFileDate(fileDate);

						String fileSize = entryAttributes
								.getValue(new Attributes.Name("FILE-SIZE"));
						if (fileSize == null) {
							throwInvalidJarException(
									backupFile.getAbsolutePath(),
									JarFile.MANIFEST_NAME + ":FILE-SIZE",
									JarFile.MANIFEST_NAME + ":FILE-SIZE");
						}
						fileItem.setFileSize(fileSize);

						if (itemTypeName
								.equals(KLMBackupItem.ITEM_TYPE.CONFIG
										.name())) {
							// This is an application configuration file
							configItems.add(fileItem);
						} else {
							keystoreItems.add(fileItem);
						}

						// Keep track of the checksum in order to validate and
						// decompress contents later
						long lCheckSum = jarEntry.getCrc();
						if (lCheckSum > 0) {
							String checksum = String.valueOf(lCheckSum);
							fileItem.setChecksum(checksum);
						}
					}

					// The backup and item types are stored as enum values parsed from the manifest
					// strings, together with the section name used later to look up the entry.
					obj.setBackupType(KLMBackupItem.BACKUP_TYPE
							.getBACKUP_TYPE(backupTypeName));
					obj.setItemType(KLMBackupItem.ITEM_TYPE
							.getITEM_TYPE(itemTypeName));
					obj.setJarEntryName(jarEntryName);

				}

				debug.exit("klmapi", CLASS_NAME, "readBackupDescriptor", restoreInfo);
			} catch (IOException e) {
				try {
					String messageId = "CTGKM0908E";
					Object[] args = { backupFile.getCanonicalPath() };
					debug.trace("klmapi", CLASS_NAME,
							"readBackupDescriptor", e);
					debug.trace(
							"klmapi",
							CLASS_NAME,
							"readBackupDescriptor",
							resource.getFormattedString(messageId,
									args));
					throw new KLMException(messageId, args);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return restoreInfo;

	}

	private KLMRestore createRestoreInfo() throws KLMException {

		debug.entry("klmapi", CLASS_NAME, "createRestoreInfo");

		// Describes this system from the local OS and the installed configuration and version, for
		// comparison against the values recorded in the backup.
		String sourceOSType = BackupRestoreUtils.getOS();
		String productHomeDir = BackupRestoreUtils.getConfigLocation();
		String sourceOSDescription = BackupRestoreUtils.getOSDetails();
		String productVersion = Config.getProductVersion();

		KLMRestore restoreInfo = new KLMRestore();
		restoreInfo.setProductVersion(productVersion);
		restoreInfo.setSourceOSDescription(sourceOSDescription);
		restoreInfo.setProductHomeDir(productHomeDir);
		restoreInfo.setSourceOSType(sourceOSType);

		debug.exit("klmapi", CLASS_NAME, "createRestoreInfo", restoreInfo);

		return restoreInfo;
	}

	private void restoreConfigurationFiles() throws KLMException {

		Collection<KLMBackupFileItem> configItems = backupInfo
				.getConfigFileItems();

		// On an exact match, files are restored to their original paths. Otherwise each file is
		// relocated into <config>/config under its own file name.
		boolean targetMatchesExactly = restoreInfo.matches(backupInfo);

		JarFile jarFile = null;
		try {
			try {
				jarFile = new JarFile(restoreFile);
			} catch (IOException e) {
				e.printStackTrace();
			}

			for (KLMBackupFileItem configFile : configItems) {
				File source = null;
				String destFile = null;
				// In the exact-match case destFile stays null, and extract receives that null
				// destination together with the config item.
				if (targetMatchesExactly) {
					source = new File(configFile.getOriginalFilePath());
				} else {
					destFile = resolveDestinationForConfigFile(configFile);
					source = new File(destFile);
				}

				// An existing file is copied aside before it is overwritten. For example,
				// a.properties gets a.properties_<random UUID>.backup in the same directory, so
				// repeated restores never collide.
				if (source.exists()) {
					// Make a backup of the existing configuration file.
					String sourcePath = source.getParent();

					// Create a random UUID to ensure that we can perform
					// multiple restores on the same date
					UUID uuid = UUID.randomUUID();
					String targetFileName = source.getName() + "_" + uuid
							+ ".backup";
					String targetFilePath = sourcePath + File.separator
							+ targetFileName;
					File target = new File(targetFilePath);

					target.setLastModified(source.lastModified());
					try {
						// A failed safety copy aborts the whole restore with CTGKM0909E, before
						// that file is extracted.
						FileUtil.copy(source, target);
					} catch (IOException e) {
						String messageId = "CTGKM0909E";
						Object[] args = { source.getAbsolutePath() };
						debug.trace("klmapi", CLASS_NAME,
								"restoreConfigurationFiles", e);
						debug.trace(
								"klmapi",
								CLASS_NAME,
								"restoreConfigurationFiles",
								resource.getFormattedString(messageId,
										args));
						throw new KLMException(messageId, args);
					}
				}

				// Extract the configFile contents to the determined
				// destination
				JarFileUtils.extract(jarFile, configFile, destFile,
						passwordChars, tempDirFile,
						backupInfo.getPBEAlgorithm(), backupKey);
			}

			// Both configurations are reloaded only after every file has been extracted, so later
			// steps such as the keystore location lookup see the restored values.
			Config.getInstance().reload();
			DataStoreConfig.getInstance().reload();
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String resolveDestinationForConfigFile(KLMBackupFileItem configFile)
			throws KLMException {
		String destFile;
		// Keeps only the file name. For example, /old/home/config/a.properties becomes
		// <config>/config/a.properties.
		String origFilePath = configFile.getOriginalFilePath();
		File f = new File(origFilePath);
		String fileName = f.getName();
		String tklmConfigDirPath = BackupRestoreUtils.getConfigLocation()
				+ File.separator + "config";
		destFile = tklmConfigDirPath + File.separator + fileName;

		return destFile;
	}

	private File createTempDir() throws KLMException, IOException {
		// Resolves the base backup directory with a null argument, then creates a subdirectory
		// named after the jar. For example, bk.jar gives bk.jar_restore.
		String tempPath = BackupRestoreUtils
				.resolveBackupDirectory(null);
		String restoreFileName = restoreFile.getName();
		String tempDirName = restoreFileName + "_restore";
		return BackupRestoreUtils.createTempDirectory(tempPath,
				tempDirName);
	}

	/**
	 * 
	 * @throws KLMException
	 */
	private void restoreDatabase() throws KLMException {

		KLMBackupDatabaseItem metadataItem = backupInfo
				.getDatabaseMetaDataItem();
		// A backup without a database metadata section skips the database restore entirely, with
		// only a trace.
		if (metadataItem == null) {
			debug.trace("klmapi", CLASS_NAME, "restoreDatabase",
					"Backup file set does not contain database - database restore will be skipped");
		} else {
			// The database file is extracted only when the metadata says its local path is
			// accessible. Restore.restore is called whenever metadata is present.
			if (metadataItem.isLocalBackupFilePathAccessible()) {
				extractDB2BackupFile();
			}
			Restore.getInstance().restore(metadataItem);
		}
	}

	/**
	 * 
	 * @throws KLMException
	 */
	private void extractDB2BackupFile() throws KLMException {

		KLMBackupDatabaseItem metadataItem = backupInfo
				.getDatabaseMetaDataItem();

		// Get the restore location for the DB2 backup
		String restoreDB2Location = BackupRestoreUtils
				.resolveDatabaseBackupDirectoryPath(metadataItem
						.getBackupDirectoryPath());
		if (restoreDB2Location == null
				|| restoreDB2Location.trim().length() == 0) {
			restoreDB2Location = null;
		}

		if (restoreDB2Location == null) {
			// Default behavior is to restore the db2 backup file
			// to the same location in which it was backed up
			restoreDB2Location = null;
			String originalDB2BackupLocation = metadataItem.getBackupDirectoryPath();
			File f = null;
			if (originalDB2BackupLocation != null) {
				f = new File(originalDB2BackupLocation);
				if (f.exists() && f.isDirectory()) {
					restoreDB2Location = originalDB2BackupLocation;
				}
			}

			if (restoreDB2Location == null) {
				// Fall back to the temp location
				restoreDB2Location = tempDirFile.getAbsolutePath();
			}
		}

		JarFile jarFile = null;
		try {
			// Make a metadata item to process
			KLMBackupFileItem dbFileItem = new KLMBackupFileItem();
			dbFileItem.setJarEntryName(metadataItem.getJarEntryName());
			dbFileItem.setOriginalFilePath(metadataItem.getBackupFilePath());
			dbFileItem.setItemType(KLMBackupItem.ITEM_TYPE.META_DATA);
			dbFileItem.setBackupType(KLMBackupItem.BACKUP_TYPE.DATABASE);

			jarFile = new JarFile(restoreFile);
			JarEntry entry = jarFile.getJarEntry(dbFileItem.getJarEntryName());
			// Keep track of the checksum in order to validate and decompress
			// contents later
			long lCheckSum = entry.getCrc();
			if (lCheckSum > 0) {
				String checksum = String.valueOf(lCheckSum);
				dbFileItem.setChecksum(checksum);
			}

			File f = new File(metadataItem.getBackupFilePath());
			// The extracted file takes the name of the recorded backup file inside the chosen
			// directory. For example, /db/bk/x.001 with location /tmp/r becomes /tmp/r/x.001.
			String destFile = restoreDB2Location + File.separator
					+ f.getName();
			// Extract the file contents to the determined
			// destination
			JarFileUtils.extract(jarFile, dbFileItem, destFile,
					passwordChars, tempDirFile,
					backupInfo.getPBEAlgorithm(), backupKey);
		} catch (IOException e) {
			// An I/O failure here is only printed, so restoreDatabase still goes on to call
			// Restore.restore.
			e.printStackTrace();
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clean up any artifacts that may be left over from the restore processing
	 */
	private void cleanup() {
		try {
			try {
				// Task recreation runs before the files are removed. Its KLMException is traced so
				// that the rest of cleanup still runs.
				recreateSchedulerTasks();
			} catch (KLMException e) {
				// Errors during the task recreation must not disrupt
				// the cleanup processing
				debug.trace("klmapi", CLASS_NAME, "cleanup",
						"Error recreating scheduled tasks", e);
			}

			if (tempDirFile != null && tempDirFile.exists()) {
				FileUtil.deleteDirectory(tempDirFile);
			}

			if (!this.disableDatabaseBackup) {
				if (backupInfo != null) {

					KLMBackupDatabaseItem dbItem = backupInfo
							.getDatabaseMetaDataItem();

					// Remove the extracted DB2 backup file
					if (dbItem != null) {
						// Deletes the file at the metadata item's recorded backup file path, and
						// only when that path is marked locally accessible.
						if (dbItem.isLocalBackupFilePathAccessible()) {

							String backupFilePath = dbItem
									.getBackupFilePath();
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
		} finally {
			// Per-run fields are cleared in a finally, so they are reset even when deletion fails.
			// restoreFilePath and passwordChars are not among them.
			tempDirFile = null;
			restoreFile = null;
			backupInfo = null;
			backupKey = null;
			restoreInfo = null;
			restoreId = null;
			progress = BackupService.RESTORE_PROGRESS.IDLE.ordinal();
		}
	}

	/**
	 * Evaluates the current set of scheduled tasks and takes any necessary
	 * actions to try and ensure they are set up properly for their next
	 * execution.
	 * 
	 * @throws KLMException
	 */
	private void recreateSchedulerTasks() throws KLMException {

		SchedulerService service = SchedulerService.getInstance();
		// The pattern % lists every task. A null or empty list leaves nothing to do.
		Collection<KLMSchedulerTaskStatus> tasks = service.listTasks("%");
		// If no tasks are scheduled, there is nothing to do ...
		if (tasks != null && tasks.size() != 0) {

			// The three rollover types are sorted by TaskDueDateComparator, and each type is
			// handled separately. A TreeSet keeps only one of two tasks that the comparator finds
			// equal.
			Set<KLMSchedulerTask> sortedLTORollloverTaskSet = new TreeSet<KLMSchedulerTask>(
					new TaskDueDateComparator());
			Set<KLMSchedulerTask> sortedJAGSystemDefaultRollloverTaskSet = new TreeSet<KLMSchedulerTask>(
					new TaskDueDateComparator());
			Set<KLMSchedulerTask> sortedJAGSystemPartnerRollloverTaskSet = new TreeSet<KLMSchedulerTask>(
					new TaskDueDateComparator());

			for (KLMSchedulerTaskStatus taskStatus : tasks) {
				String taskId = taskStatus.getTaskId();
				KLMSchedulerTask task = service.getTaskInfo(taskId);
				// Matching is case-insensitive. For example, lto_default_system_rollover lands in
				// the first set.
				String taskType = task.getTaskType();

				if (taskType
						.equalsIgnoreCase("LTO_DEFAULT_SYSTEM_ROLLOVER")) {
					sortedLTORollloverTaskSet.add(task);
				} else if (taskType
						.equalsIgnoreCase("JAG_SYSTEM_DEFAULT_ROLLOVER")) {
					sortedJAGSystemDefaultRollloverTaskSet.add(task);
				} else if (taskType
						.equalsIgnoreCase("JAG_SYSTEM_PARTNER_ROLLOVER")) {
					sortedJAGSystemPartnerRollloverTaskSet.add(task);
				} else {
					// Just recreate non rollover tasks
					try {
						// Any task that is not a rollover is resubmitted by cancelling it and
						// submitting it again. A failure affects only that task and is traced.
						service.cancelTask(taskId, true);
						service.submitTask(task);
					} catch (KLMException e) {
						debug.trace("klmapi", CLASS_NAME,
								"recreateSchedulerTasks", e);
					}
				}

			}

			// One timestamp is shared by all three sets, so each is judged against the same
			// moment.
			long now = (new Date()).getTime();

			recreateSchedulerRolloverTasks(sortedLTORollloverTaskSet, now);
			recreateSchedulerRolloverTasks(
					sortedJAGSystemDefaultRollloverTaskSet, now);
			recreateSchedulerRolloverTasks(
					sortedJAGSystemPartnerRollloverTaskSet, now);

		}

	}

	/**
	 * 
	 * @param sortedRollloverTaskSet
	 * @param now
	 * @throws KLMException
	 */
	private void recreateSchedulerRolloverTasks(
			Set<KLMSchedulerTask> sortedRollloverTaskSet, long now)
			throws KLMException {

		// If this is null then we have no work to do for this set
		if (sortedRollloverTaskSet == null
				|| sortedRollloverTaskSet.size() == 0) {
			return;
		}

		// In iteration order, future tasks are resubmitted, the first past-due task is
		// resubmitted, and later past-due tasks are cancelled. For example, with now=100 and start
		// times 50, 80 and 120, task 50 runs, task 80 is cancelled and task 120 is requeued.
		boolean latestRolloverDone = false;
		SchedulerService service = SchedulerService.getInstance();
		for (KLMSchedulerTask task : sortedRollloverTaskSet) {

			String taskId = task.getTaskId();
			Date d = task.getStartTime();

			// A start time equal to now counts as past due.
			if (d.getTime() > now) {
				// This rollover is still in the future, add it to the
				// queue
				try {
					service.cancelTask(taskId, true);
					service.submitTask(task);
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME,
							"recreateSchedulerRolloverTasks", e);
				}
			} else {
				// This rollover has already passed. If this is the latest
				// rollover then start the rollover task now. Else, cancel
				// the rollover task if it is past due and is not the
				// latest
				if (!latestRolloverDone) {
					// Start the most recent rollover event now
					try {
						debug.trace("klmapi", CLASS_NAME,
								"recreateSchedulerRolloverTasks",
								"Setting latest rollover to:\n" + task);

						service.cancelTask(taskId, true);
						service.submitTask(task);
						// The flag is set only after a successful resubmit. If resubmitting fails,
						// the next past-due task is tried as the one to keep.
						latestRolloverDone = true;
					} catch (KLMException e) {
						debug.trace("klmapi", CLASS_NAME,
								"recreateSchedulerRolloverTasks", e);
					}

				} else {
					// Cancel this rollover event since it is an old
					// rollover event
					try {
						service.cancelTask(taskId, true);
						debug.trace("klmapi", CLASS_NAME,
								"recreateSchedulerRolloverTasks",
								"Canceling invalid rollover:\n" + task);

					} catch (KLMException e) {
						debug.trace("klmapi", CLASS_NAME,
								"recreateSchedulerRolloverTasks", e);
					}

				}

			}
		}

	}
	
	private void stopDB2ResourcesAndScheduler() throws KLMException {
		
		try {
			Subject subject = null;
			try {
				// The admin calls run as the server subject. Failing to obtain it aborts the
				// restore before anything is stopped.
				subject = ContextManagerFactory.getInstance()
						.getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "stopDB2ResourcesAndScheduler",
						e.getMessage());
				
				throw new KLMException(e);
			}
					
			// runAsSpecified wraps exceptions from run in PrivilegedActionException. The catch
			// below unwraps them, rethrows a KLMException unchanged and wraps any other exception.
			ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction() {

				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					// The scheduler is stopped first, then the main data source and the scheduler
					// XA data source are paused.
					client.stopScheduler(TKLM_SCHEDULER_JNDI_NAME);
					client.pauseDataSource(TKLM_DATASOURCE_NAME);
					client.pauseDataSource(TKLM_SCHEDULER_XA_DATASOURCE_NAME);
					
					return null;
				}					
			});							
				
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			
			if (e instanceof KLMException) {
				throw (KLMException)e;
			}
			
			debug.trace("klmapi", CLASS_NAME, "stopDB2ResourcesAndScheduler",
					e.getMessage());
			
			throw new KLMException(e);
		}

	}
	
	private void startDB2Resources() throws KLMException {
		try {
			Subject subject = null;
			try {
				subject = ContextManagerFactory.getInstance()
						.getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "startDB2Resources, without starting scheduler",
						e.getMessage());
				throw new KLMException(e);
			}
					
			ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction() {

				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					// Only the data sources are resumed here. startScheduler runs after cleanup,
					// as a separate call.
					client.resumeDataSource(TKLM_DATASOURCE_NAME);	
					client.resumeDataSource(TKLM_SCHEDULER_XA_DATASOURCE_NAME);	
					// The scheduler is started separately
					
					return null;
				}					
			});							
				
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			
			if (e instanceof KLMException) {
				throw (KLMException)e;
			}
			
			debug.trace("klmapi", CLASS_NAME, "startDB2Resources",
					e.getMessage());
			
			throw new KLMException(e);
		}
		
	}

	private void startScheduler() throws KLMException {
		try {
			Subject subject = null;
			try {
				subject = ContextManagerFactory.getInstance()
						.getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "startScheduler",
						e.getMessage());
				throw new KLMException(e);
			}
					
			ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction() {

				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					// Runs as the server subject, and is the last step of the finally block in
					// restore.
					client.startScheduler(TKLM_SCHEDULER_JNDI_NAME);			
					
					return null;
				}					
			});							
				
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			
			if (e instanceof KLMException) {
				throw (KLMException)e;
			}
			
			debug.trace("klmapi", CLASS_NAME, "startScheduler",
					e.getMessage());
			
			throw new KLMException(e);
		}

	}	

	/**
	 * Run the following checks:
	 * 
	 * 1) Source OS is the same as the destination OS 2) Source product is
	 * compatible with the destination product configuration 3) Decrypt
	 * configuration file to ensure correct decryption password
	 * 
	 * @throws KLMException
	 */
	private void checkPreconditions() throws KLMException {
		// An OS mismatch is rejected first, with a plain English message instead of a message id.
		boolean targetMatchesOS = restoreInfo.matchesOS(backupInfo);
		if (!targetMatchesOS) {
			throw new KLMException(
					"The backup file is invalid for the target platform");
		}

		boolean isBackupCompatible = RestoreCompatibilityResolver
				.isCompatible(restoreInfo, backupInfo);

		if (!isBackupCompatible) {
			String messageId = "CTGKM0907E";
			String backupVersionLevel = backupInfo.getProductVersion();
			// Only the first space-separated token of the backup's product version appears in the
			// message, or ? when the version is empty. For example, "1.0 beta" gives "1.0".
			StringTokenizer tkzr = new StringTokenizer(backupVersionLevel,
					" ");
			String backupVersion = "?";
			if (tkzr.hasMoreTokens()) {
				backupVersion = tkzr.nextToken();
			}
			String reasonMessage = "Backup system version " + backupVersion
					+ " is not compatible with restore system version "
					+ "2.7.0.3";
			Object[] args = { restoreFilePath, reasonMessage };
			debug.trace(
					"klmapi",
					CLASS_NAME,
					"checkPreconditions",
					resource.getFormattedString(messageId,
							args));
			throw new KLMException(messageId, args);
		}

		// getBackupKey stores the key in the backupKey field, which the check below reads.
		getBackupKey();

		if (this.backupKey != null) {
			// A backup that carries a key can be restored only where EncryptionManager reports
			// AES-256 support; otherwise it fails with CTGKM0942E.
			if (!EncryptionManager.isAES256BitSupported()) {
				String messageId = "CTGKM0942E";
				Object[] args = null;
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"checkPreconditions",
						resource.getFormattedString(messageId,
								args));
				throw new KLMException(messageId, args);
			}

		}

		Collection<KLMBackupFileItem> configItems = backupInfo
				.getConfigFileItems();

		JarFile jarFile = null;
		try {
			try {
				jarFile = new JarFile(restoreFile);
			} catch (IOException e) {
				e.printStackTrace();
			}

			for (KLMBackupFileItem configFile : configItems) {
				String jarEntryName = configFile.getJarEntryName();

				// The password is checked on the first config entry whose lowercased name contains
				// tklmgrconfig.properties but not replicationtklmgrconfig.properties. That entry
				// is extracted into the temp directory and parsed as properties.
				if (jarEntryName.toLowerCase().indexOf("tklmgrconfig.properties") != -1
						&& jarEntryName.toLowerCase().indexOf(
								"replicationtklmgrconfig.properties") == -1) {
					String destinationPath;
					String origFilePath = configFile.getOriginalFilePath();
					File source = new File(origFilePath);
					File destinationPathFile;
					destinationPathFile = new File(
							tempDirFile.getAbsolutePath(), source.getName());
					destinationPath = destinationPathFile.getAbsolutePath();

					// Extract the configFile contents to the determined
					// destination
					JarFileUtils.extract(jarFile, configFile,
							destinationPath, passwordChars, tempDirFile,
							backupInfo.getPBEAlgorithm(), backupKey);

					Properties props = new Properties();
					try {
						FileInputStream destFileStream = new FileInputStream(
								destinationPathFile);
						props.load(destFileStream);
						destFileStream.close();

						// A correctly decrypted configuration file contains
						// at least one of these properties
						String testValue = props
								.getProperty("debug");
						// A correctly decrypted file has debug or Audit.event.types. If both are
						// missing, the password is taken to be wrong. The KLMException thrown
						// below is caught by the catch that follows and rethrown as CTGKM0913E
						// with the same arguments.
						if (testValue == null) {
							testValue = props
									.getProperty("Audit.event.types");
							if (testValue == null) {
								String errorMsgId = "CTGKM0913E";
								Object[] args = { jarFile.getName(),
										jarEntryName, destinationPath, "" };
								debug.trace("klmapi", CLASS_NAME, "checkPreconditions",
										"Incorrect decryption password detected.");
								throw new KLMException(errorMsgId, args);
							}
						}
					} catch (Exception e) {
						// Any failure to read or parse the extracted file is reported as
						// CTGKM0913E, with an empty error argument.
						e.printStackTrace();
						String errorMsgId = "CTGKM0913E";
						String errorMsg = "I/O error while decrypting and/or decompressing jar file entry.\n"
								+ "Jar file: {0}\n"
								+ "Entry name: {1}\n"
								+ "Destination: {2}\n"
								+ "Error: {3}";
						Object[] args = { jarFile.getName(), jarEntryName,
								destinationPath, "" };
						debug.trace(
								"klmapi",
								CLASS_NAME,
								"checkPreconditions",
								MessageFormat.format(errorMsg, args), e);
						throw new KLMException(errorMsgId, args);
					}
					// Only the first matching configuration file is checked
					break;
				}
			}
		} finally {
			try {
				if (jarFile != null) {
					jarFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void cleanUpPreviousInternalKeystoreFile() throws KLMException {

		// Targets the fixed file tklmKeystore.jceks under <config>/keystore. The delete result is
		// not checked, so a missing file causes no error.
		String strKeystoreFileToDelete = BackupRestoreUtils.getConfigLocation()
				+ File.separator + "keystore" + File.separator
				+ "tklmKeystore.jceks";
		File oKeyStoreFiletoDel = new File(strKeystoreFileToDelete);
		oKeyStoreFiletoDel.delete();
	}

	private static void throwInvalidJarException(String jarName,
			String jarEntryName, String destinationPath) throws KLMException {
		// Always throws CTGKM0912E. Callers use it in place of an else branch, so code after it
		// never runs with the missing value. The trace names readBackupDescriptor as the method.
		String errorMsg = "I/O error while accessing jar file entry.\n"
				+ "Jar file: {0}\n" + "Entry name: {1}\n"
				+ "Destination: {2}";
		String errorMsgId = "CTGKM0912E";
		Object[] args = { jarName, jarEntryName, destinationPath };
		debug.trace("klmapi", CLASS_NAME, "readBackupDescriptor",
				MessageFormat.format(errorMsg, args));
		throw new KLMException(errorMsgId, args);
	}
}
