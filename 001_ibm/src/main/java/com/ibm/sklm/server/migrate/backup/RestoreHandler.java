/*
 * Restores a server from a backup JAR. The manifest is read into a Backup descriptor, the key that
 * decrypts the entries is recovered, and then database items, configuration files and keystores
 * are written back. After that the data sources are resumed, scheduler tasks are recreated and the
 * scheduler is restarted. One shared instance holds the per-run state (paths, password chars,
 * descriptor, key, progress, result) that the private steps read in turn. initialize must run
 * before checkPreconditions, and checkPreconditions must run before any extraction because it
 * fills backupKey. restore refuses to start during a backup or another restore, and its finally
 * block resets the run state whether the restore succeeds or fails.
 */
package com.ibm.sklm.server.migrate.backup;

import com.ibm.sklm.server.migrate.db.backup.DBBackup;
import com.ibm.sklm.server.migrate.manifest.schema.Backup;
import com.ibm.sklm.server.migrate.manifest.schema.FileType;
import com.ibm.sklm.server.migrate.manifest.schema.InfoType;
import com.ibm.sklm.server.migrate.manifest.schema.KLMType;
import com.ibm.sklm.server.migrate.manifest.schema.SourceOSType;
import com.ibm.sklm.server.migrate.v2v.backup.RestoreHandlerInterface;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.sklm.server.migrate.ekm21.backup.util.FileUtil;
import com.ibm.tklm.common.util.HSMUtil;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.mbeanclient.BackupService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.backup.BackupRestoreUtils;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.Restore;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.scheduler.SchedulerService;
import com.ibm.tklm.server.scheduler.TaskDueDateComparator;
import com.ibm.tklm.server.wsadmin.WebsphereAdminAdapter;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * BackupType supplies the BACKUP_TYPE and ITEM_TYPE names that manifest entries are matched
 * against; RestoreHandlerInterface exposes restore plus the running, progress and result queries
 * that pollers use.
 */
public class RestoreHandler implements BackupType, RestoreHandlerInterface {
	/* Flag used to disable the database restore */
	private boolean disableDatabaseBackup = false;
	
	private static final String CLASS_NAME = RestoreHandler.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Private so that callers go through getInstance and all of them observe the same running,
	 * progress and result fields.
	 */
	private RestoreHandler() {
	}

	private boolean isRunning = false;
	/**
	 * Holds an ordinal of BackupService.RESTORE_PROGRESS; restore advances it phase by phase,
	 * cleanup sets IDLE and the final finally sets COMPLETED, so COMPLETED is the value left after
	 * a run.
	 */
	private int progress = BackupService.RESTORE_PROGRESS.IDLE.ordinal();
	/**
	 * Stays -1 while a run is under way, then holds the ordinal of BackupService.RESULT.SUCCESS or
	 * FAILURE.
	 */
	private int result = -1;
	private String restoreFilePath = null;

	private String restoreId = null;
	/**
	 * Null when restore receives a null password; otherwise used both to open the backup keystore
	 * and as the passphrase for every extraction.
	 */
	private char[] passwordChars = null;
	private Date startTime = null;
	/**
	 * Taken from the manifest in initialize and not touched by cleanup, so it stays readable after
	 * the run ends.
	 */
	private Date backupTimeStamp = null;

	public Date getBackupTimeStamp() {
		return backupTimeStamp;
	}
	
	private File restoreFile = null;
	private File tempDirFile = null;
	private Backup backupInfo = null;
	/**
	 * Filled by getBackupKey and passed to every JarFileUtils.extract call; it stays null when
	 * neither the HSM identifier nor a backup keystore entry supplies a key.
	 */
	private Key backupKey = null;

	/**
	 * Pattern for the FILE-DATE manifest attribute, parsed in GMT; the trailing Z takes a numeric
	 * offset such as +0000.
	 */
	private static final String DATE_FORMAT =  "yyyy.MM.dd HH:mm:ssZ";

	private static RestoreHandler theInstance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static RestoreHandler getInstance() {
		if (theInstance == null) {
			theInstance = new RestoreHandler();
		}
		return theInstance;
	}

	@Override
	public synchronized boolean isRunning() {
		return isRunning;
	}

	@Override
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * Reports the outcome of the most recent run held in result.
	 */
	@Override
	public synchronized int getResult(String restoreTaskId) {
		return result;
	}

	@Override
	public String getRestoreFilePath() {
		return restoreFilePath;
	}
	
	private static PropertyResource resource = null;

	/**
	 * Message ids are resolved through resource for traces and passed to KLMException so callers
	 * can format them.
	 */
	public static final String CTGKM0908E = "CTGKM0908E";
	/**
	 * The JNDI name and the two data source names are what WebsphereAdminAdapter stops, pauses,
	 * resumes or starts around a restore.
	 */
	private static final String TKLM_SCHEDULER_JNDI_NAME = "sched/sklmScheduler";
	private static final String TKLM_DATASOURCE_NAME = "SKLM DataSource";
	private static final String TKLM_SCHEDULER_XA_DATASOURCE_NAME = "SKLM scheduler XA Datasource";
	public static final String CTGKM0904W = "CTGKM0904W";
	public static final String CTGKM0906E = "CTGKM0906E";
	public static final String CTGKM0907E = "CTGKM0907E";
	public static final String CTGKM0909E = "CTGKM0909E";

	static {
		// Loads the message bundle and pins it to US English, so traced messages do not depend on
		// the server's default locale.
		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(Locale.US);
	}
	

	
	/**
	 * Chooses in restoreDatabase between the data store bean and DBBackup; the three-argument
	 * restore reuses whatever the last run stored, which is false before any run.
	 */
	private boolean isStandalone = false;

	@Override
	public int restore(String restoreId, String restoreFilePath, String password) throws KLMException {
		return restore(restoreId, restoreFilePath, password, isStandalone);
	}

	/**
	 * Runs the whole restore synchronously and returns the result ordinal. Failures come back as
	 * KLMException after result is set to FAILURE; other throwables are wrapped in CTGKM0907E with
	 * the path and the cause's message.
	 */
	public int restore(String restoreId, String restoreFilePath, String password, boolean isStandalone) 
	throws KLMException {
		
		this.isStandalone = isStandalone;
		this.startTime = new Date();
		
		Object[] params = new Object[] {restoreId, restoreFilePath};
		debug.entry("klmapi", CLASS_NAME, "restore", params);
		// Synchronizing on a string literal locks the interned String, so any code synchronizing
		// on the same literal is excluded while the backup check and the running check below are
		// made.
		synchronized ("BACKUP_RESTORE_LOCK") {
			if (BackupHandler.getInstance().isRunning()) {
				String messageId = CTGKM0904W;
				Object[] args = null;
				debug.trace("klmapi", CLASS_NAME, "restore", resource.getFormattedString(
						messageId, args));
				throw new KLMException(messageId, args);
			}
			// Checking and setting isRunning under the instance monitor makes the test and claim
			// one step, so two callers cannot both start a run.
			synchronized (this) {
				if (isRunning()) {
					String messageId = "CTGKM0903W"; 
					Object[] args = null;
					debug.trace("klmapi", CLASS_NAME, "restore", resource.getFormattedString(messageId, args));
					throw new KLMException(messageId, args);
				}
				this.restoreId = restoreId;
				this.restoreFilePath = restoreFilePath;
				this.isRunning = true;
				passwordChars = (password != null) ? password.toCharArray() : null;
				// Clears the key and result left by a previous run so that getBackupKey and the
				// pollers start fresh.
				backupKey = null;
				result = -1;
			}
		}
		// acquire backupRestoreLock
		debug.trace("KLMLOCKS", CLASS_NAME, "restore", "acquire backupRestoreWriteLock lock");
		try {
			// Takes the shared backup/restore write lock, which the outer finally releases after
			// the cleanup has finished.
			KLMLock.backupRestoreWriteLock.tryLock();
			// Sets a restricted-access flag on the connection factory for the duration of the
			// restore; both the inner try and the inner finally clear it again.
			ConnectionFactory.restrictAccess = true;
			progress = BackupService.RESTORE_PROGRESS.INITIALIZE.ordinal();
			// initialize loads the descriptor and temp directory, and checkPreconditions derives
			// backupKey and test-decrypts a configuration file; every later extraction depends on
			// both.
			initialize();
			checkPreconditions();
			progress = BackupService.RESTORE_PROGRESS.RESTORE_DATABASE.ordinal();

			if (disableDatabaseBackup) {
				// Skip the database restore when it is disabled
				debug.trace("klmapi", CLASS_NAME, "restore", "-> Database restore disabled");
			} else {
				restoreDatabase();
			}

			progress = BackupService.RESTORE_PROGRESS.RESTORE_CONFIG_FILES.ordinal();
			// Configuration files are restored and reloaded first, so that the keystore
			// notification and the keystore restore run against the restored configuration.
			restoreConfigurationFiles();
            try {
            	// Notifies the keystore interface once the configuration has been replaced; any
            	// failure is traced and replaced by a KLMException with a fixed message.
            	KSKeyStoreInterface ksinterface = KSKeyStoreInterface.getInstance();
            	ksinterface.keystoreChanged();
            } catch(Exception e) {
            	debug.trace("klmapi", CLASS_NAME, "restore", e.toString());
            	throw new KLMException("Shadow keystore not initialized.");
            }

			//Delete previous Keystore file before Restore Keystore
			cleanUpPreviousInternalKeystoreFile();
			progress = BackupService.RESTORE_PROGRESS.RESTORE_KEYSTORES.ordinal();
			restoreKeystores();
			result = BackupService.RESULT.SUCCESS.ordinal();
		} catch (Throwable th) {
			result = BackupService.RESULT.FAILURE.ordinal();
			// KLMExceptions from the steps keep their own message id; any other throwable becomes
			// CTGKM0907E carrying the file path and the cause's message.
			if (th instanceof KLMException) {
				throw (KLMException)th;
			}
			String messageId = CTGKM0907E;
			Object[] args = new Object[] {restoreFilePath,  th.getMessage()}; 
			debug.trace("klmapi", CLASS_NAME, "restore", th);
			debug.trace("klmapi", CLASS_NAME, "restore", resource.getFormattedString(
					messageId, args));
			throw new KLMException(messageId, args);
		} finally {
			// Runs whether the restore succeeded or failed. It resumes the data sources, lifts the
			// access restriction, recreates tasks, deletes the temp directory, clears state and
			// restarts the scheduler. Errors here are only printed, so an earlier exception still
			// propagates.
			synchronized (this) {
				try {
					progress = BackupService.RESTORE_PROGRESS.CLEANUP.ordinal();
					startDB2Resources();
					ConnectionFactory.restrictAccess = false;
					cleanup();
					
			        debug.trace("klmapi", CLASS_NAME, "restore", "restart the scheduler");
					// request scheduler service to restart scheduler...
					startScheduler();
					debug.trace("klmapi", CLASS_NAME, "restore", "scheduler starts");
				} catch (Throwable th) {
					th.printStackTrace();
				} finally {
					// This inner finally ensures that progress ends at COMPLETED and isRunning is
					// cleared even if resuming resources or restarting the scheduler throws.
					progress = BackupService.RESTORE_PROGRESS.COMPLETED.ordinal();
					isRunning = false;
					ConnectionFactory.restrictAccess = false;
				}
				Date endTime = new Date();
				// Reports the elapsed seconds as a decimal; for example, start and end times 2500
				// ms apart trace as 2.5.
				debug.trace("klmapi", CLASS_NAME, "restore", "Total time: {0} seconds", new Object[]{((endTime.getTime() - this.startTime.getTime()) / 1000.0)});
				debug.exit("klmapi", CLASS_NAME, "restore", result);
				// release backupRestoreLock
			}
			debug.trace("KLMLOCKS", CLASS_NAME, "restore", "release backupRestoreWriteLock lock");
			// Releases the write lock outside the instance monitor, after every cleanup step has
			// run.
			KLMLock.backupRestoreWriteLock.unlock();
		}
		return result;
	}

	/**
	 * Derives the decryption key in one of two ways. For an HSM backup, the hex BACKUP-IDENTIFIER
	 * is decoded, decrypted by EncryptionManager and wrapped as a secret key of the manifest
	 * algorithm. Otherwise a password is required and the key is read from the backup keystore
	 * entry. With no such entry the method returns null and only traces an informational message.
	 */
	private Key getBackupKey()
			throws KLMException {
		final String METHOD_NAME = "getBackupKey";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "restoreFile is: " + restoreFile);
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "tempDirFile is: " + tempDirFile);
		Key key = null;

		String backupProcessType = backupInfo.getInfo().getBackupProcessType();
		// The comparison is case-sensitive, so any other value, or an absent attribute, takes the
		// password branch.
		if (backupProcessType != null && backupProcessType.equals("HSM")) {
			String backupIdentifier = backupInfo.getInfo().getBackupIdentifier();

			if (backupIdentifier == null || backupIdentifier.isEmpty()) {
				String messageId = "CTGKM0945E";
				Object[] args = null;
				// The traces name checkPreconditions because that is the only caller of this
				// method.
				debug.trace("klmapi", CLASS_NAME, "checkPreconditions", resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);
			}

			if (!HSMUtil.isHSMEnabled()) {
				String messageId = "CTGKM0946E";
				Object[] args = null;
				debug.trace("klmapi", CLASS_NAME, "checkPreconditions", resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);
			}

			// The identifier is stored encrypted in hex; it is converted to bytes, decrypted, and
			// the plain bytes become the key material.
			key = new SecretKeySpec(EncryptionManager.getInstance().decrypt(
					TKLMUtil.hexStringToByteArray(backupIdentifier)), backupInfo.getInfo().getAlgorithm());
			backupKey = key;
		} else {
			if (passwordChars == null) {
				String messageId = "CTGKM0944E";
				Object[] args = null;
				debug.trace("klmapi", CLASS_NAME, "checkPreconditions", resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);
			}

			Collection<FileType> items = backupInfo.getFiles();

			JarFile jarFile = null;
			try {
				try {
					jarFile = new JarFile(restoreFile);
				} catch (IOException e) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
					throw new KLMException(e);
				}

				for (FileType keyStoreFile : items) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "keystore jar entry name is: " + keyStoreFile.getName());
					// Only the first entry whose name ends in backupKeyStore.jceks is used; the
					// break below stops the scan there.
					if (keyStoreFile.getName().endsWith("backupKeyStore.jceks")) {
						String destFile = resolveDestinationForBackupKeystoreFile(keyStoreFile.getPath());
						debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "destFile: " + destFile);

						// backupKey is still null at this point because restore reset it, so this
						// extraction is given only the password and no key.
						JarFileUtils.extract(jarFile, keyStoreFile, destFile, passwordChars, tempDirFile, backupInfo.getInfo().getAlgorithm(), backupKey);
						KeyStore keyStore;
						try {
							keyStore = KeyStore.getInstance("JCEKS");
							File keyStoreFileDest = new File(destFile);
							FileInputStream fis = new FileInputStream(keyStoreFileDest);
							keyStore.load(fis, passwordChars);
							debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Keystore loaded: " + destFile);
							// The key is read under the fixed alias with the same password that
							// opened the keystore; if the alias is absent, key stays null.
							key = keyStore.getKey("backup-key-alias",
									passwordChars);
							debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Got the key: " + key);
							backupKey = key;
							fis.close();
						} catch (Exception e) {
							debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
							throw new KLMException(e);
						}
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
		// A missing key is not an error here: the message is traced and later extractions receive
		// a null key.
		if (backupKey == null) {
			String messageId = "CTGKM0265I";
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource.getFormattedString(messageId, null));
		}
		debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		return key;
	}

	/**
	 * Keeps only the last name component and places it directly in the temp directory; for
	 * example, a path of /a/b/backupKeyStore.jceks resolves to <temp>/backupKeyStore.jceks.
	 */
	private String resolveDestinationForBackupKeystoreFile(String filePath) throws KLMException {
		String destFilePath = null;
		File destFile = new File(filePath);
		destFilePath = tempDirFile + File.separator + destFile.getName();

		return destFilePath;
	}

	/**
	 * Requires restoreFilePath to name an existing file that is not a directory, and throws
	 * CTGKM0906E otherwise. It then creates the temp directory from that file's name, parses the
	 * manifest and records the backup time. It also rejects a backup holding database-dependent
	 * items when its source OS type differs from the current one.
	 */
	private void initialize()
			throws KLMException, IOException {
			restoreFile = new File(restoreFilePath);
			if (restoreFile == null || restoreFile.isDirectory() || restoreFile.exists() == false) {
				String messageId = CTGKM0906E;
				Object[] args = new Object[] {restoreFilePath}; 
				debug.trace("klmapi", CLASS_NAME, "initialize", resource.getFormattedString(
						messageId, args));
				throw new KLMException(messageId, args);
			}
			tempDirFile = createTempDir();
			backupInfo = readBackupDescriptor(restoreFile);
			backupTimeStamp = backupInfo.getInfo().getTime().toGregorianCalendar().getTime();
			debug.trace("klmapi", CLASS_NAME, "initialize", "backupTimeStamp="+backupTimeStamp);
			// The OS types are compared as exact strings; backups without a DATABASE_DEPENDENT
			// item can be restored on any OS.
			if ( (isDatabaseDependentBackup()) && !backupInfo.getSourceOS().getType().equals(BackupRestoreUtils.getOS()) ) {
				throw new KLMException("As the backup was taken on "+backupInfo.getSourceOS().getType() 
						+" Operating System having high scale backup enabled it cannot be restored on "
						+BackupRestoreUtils.getOS()+" Operating System");
			}
			// Read on every run, so a change to the setting takes effect at the next restore.
			disableDatabaseBackup = BackupRestoreUtils.isDatabaseBackupDisabled();
	}
	/**
	 * Checks whether the backup contains database dependent items. Such a
	 * backup can only be restored on the operating system type it was taken on.
	 * @return true if a database dependent item is present
	 */
	private boolean isDatabaseDependentBackup() {
		List<FileType> files = backupInfo.getFiles();
		for (int i = 0; i < files.size(); i++){
			FileType metadataItem = files.get(i);
			// Only an exact DATABASE_DEPENDENT match counts; plain DATABASE items, which also
			// start with DATABASE, do not.
			if (metadataItem.getBackupType().equals(BACKUP_TYPE.DATABASE_DEPENDENT.name())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Extracts every KEYSTORE item into <config>/keystore using the password and backupKey.
	 * readBackupDescriptor labels every FILE entry whose item type is not CONFIG as KEYSTORE, so
	 * all such entries are restored here.
	 */
	private void restoreKeystores()
			throws KLMException {
		List<FileType> items = backupInfo.getFiles();

		JarFile jarFile = null;
		try {
			try {
				jarFile = new JarFile(restoreFile);
			} catch (IOException e) {
				e.printStackTrace();
			}

			for (FileType keystoreFile : items) {
				if (keystoreFile.getType().equals(BackupType.ITEM_TYPE.KEYSTORE.name())) {
					// The backup key store only carries the decryption key, which getBackupKey has
					// already read, so it is not written into the keystore directory.
					if(keystoreFile.getName().endsWith("backupKeyStore.jceks")) {
						continue;
					}

					String destFile = resolveDestinationForKeystoreFile(keystoreFile);

					JarFileUtils.extract(jarFile, keystoreFile, destFile, passwordChars, tempDirFile, backupInfo.getInfo().getAlgorithm(), backupKey);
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
	 * Keeps only the file name of the original path and puts it under <config>/keystore, creating
	 * missing directories. For example, C:\a\k.jceks resolves to <config>/keystore/k.jceks.
	 */
	private String resolveDestinationForKeystoreFile(FileType keystoreFile) throws KLMException {
		String destFile = keystoreFile.getPath();
		String fileName = getName(destFile);

		destFile = BackupRestoreUtils.getConfigLocation() + File.separator +
				"keystore" + File.separator;
		destFile += fileName;

		File testFile = new File(destFile);
		String dirLocation = testFile.getParentFile().getAbsolutePath();
		testFile = new File(dirLocation);
		if (!testFile.exists()) {
			testFile.mkdirs();
		}
		return destFile;
	}


	/**
	 * Builds a Backup purely from the JAR manifest: main attributes fill the info, product and
	 * source-OS parts, and each named section becomes one FileType. A missing required attribute
	 * or a missing jar entry throws CTGKM0912E. An IOException while reading becomes CTGKM0908E
	 * with the file's canonical path.
	 */
	public static Backup readBackupDescriptor(File backupFile) throws KLMException {
		Backup  restoreInfo = new Backup();
		restoreInfo.setInfo( new InfoType());
		restoreInfo.setKLMInfo(new KLMType());
		restoreInfo.setSourceOS(new SourceOSType());

		debug.entry("klmapi", CLASS_NAME, "readBackupDescriptor");
		JarFile jarFile = null;
		Manifest manifest = null;

		try {
			jarFile = new JarFile(backupFile);

			manifest = jarFile.getManifest();

			if (manifest == null) {
				// throwInvalidJarException always throws, so manifest is not dereferenced when it
				// is null.
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF", "META-INF/MANIFEST.MF");
			}

			Attributes attrs = manifest.getMainAttributes();
			String description = attrs.getValue(new Attributes.Name("DESCRIPTION"));

			if (description == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:DESCRIPTION", "META-INF/MANIFEST.MF:DESCRIPTION");
			}

			restoreInfo.getInfo().setDescription(description);

			String backupFilePath = attrs.getValue(new Attributes.Name("FILE-PATH"));

			if (backupFilePath == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:FILE-PATH", "META-INF/MANIFEST.MF:FILE-PATH");
			}

			restoreInfo.getInfo().setPath(backupFilePath);

			String productVersion = attrs.getValue(new Attributes.Name("PRODUCT-VERSION"));

			if (productVersion == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:PRODUCT-VERSION", "META-INF/MANIFEST.MF:PRODUCT-VERSION");
			}

			restoreInfo.getKLMInfo().setProductVersion(productVersion);

			String sourceOSDescription = attrs.getValue(new Attributes.Name("SOURCE-OS-DESCRIPTION"));

			if (sourceOSDescription == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:SOURCE-OS-DESCRIPTION", "META-INF/MANIFEST.MF:SOURCE-OS-DESCRIPTION");
			}

			restoreInfo.getSourceOS().setDescription(sourceOSDescription);

			String sourceOSType = attrs.getValue(new Attributes.Name("SOURCE-OS-TYPE"));

			if (sourceOSType == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:SOURCE-OS-TYPE", "META-INF/MANIFEST.MF:SOURCE-OS-TYPE");
			}

			restoreInfo.getSourceOS().setType(sourceOSType);

			String timestamp = attrs.getValue(new Attributes.Name("BACKUP_TIMESTAMP"));

			if (timestamp == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:BACKUP_TIMESTAMP", "META-INF/MANIFEST.MF:BACKUP_TIMESTAMP");
			}

			try {
				// The timestamp must be in XML Schema date-time lexical form; a parse failure is
				// only printed and the time is left unset.
				restoreInfo.getInfo().setTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(timestamp));
			} catch (Exception e) {
				e.printStackTrace();
			}

			String backupVersion = attrs.getValue(new Attributes.Name("BACKUP-VERSION"));

			if (backupVersion == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:BACKUP-VERSION", "META-INF/MANIFEST.MF:BACKUP-VERSION");
			}

			restoreInfo.getInfo().setVersion(backupVersion);

			String productHomeDir = attrs.getValue(new Attributes.Name("PRODUCT-HOME"));

			if (productHomeDir == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:PRODUCT-HOME", "META-INF/MANIFEST.MF:PRODUCT-HOME");
			}

			restoreInfo.getKLMInfo().setProductHome(productHomeDir);

			String createdBy = attrs.getValue(new Attributes.Name("CREATED-BY"));

			if (createdBy == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:CREATED-BY", "META-INF/MANIFEST.MF:CREATED-BY");
			}


			restoreInfo.getInfo().setCreatedBy(createdBy);

			String pbeAlgorithm = attrs.getValue(new Attributes.Name("PBE_ALGORITHM"));

			// The value set here is overwritten below by the chosen algorithm, since that
			// assignment runs in every case.
			if (pbeAlgorithm != null) {
				restoreInfo.getInfo().setAlgorithm(pbeAlgorithm);
		}
			String algorithm = attrs.getValue(new Attributes.Name("ALGORITHM"));

			// Chooses the algorithm by precedence: ALGORITHM first, then PBE_ALGORITHM, then AES.
			// For example, with only PBE_ALGORITHM present its value is used, and with neither
			// attribute present the algorithm is AES.
			if (algorithm == null) {
				if (pbeAlgorithm != null) {
					algorithm = pbeAlgorithm;
				} else {
					algorithm = "AES";
				}
			}

			restoreInfo.getInfo().setAlgorithm(algorithm);

			String backupProcessType = attrs.getValue(new Attributes.Name("BACKUP-PROCESS-TYPE"));

			if (backupProcessType != null) {
				restoreInfo.getInfo().setBackupProcessType(backupProcessType);
			}

			String backupIdentifier = attrs.getValue(new Attributes.Name("BACKUP-IDENTIFIER"));

			if (backupIdentifier != null) {
				restoreInfo.getInfo().setBackupIdentifier(backupIdentifier);
			}

			// Each named manifest section is keyed by its jar entry name and must carry
			// BACKUP-TYPE, ITEM-TYPE and ORIGINAL-FILE-PATH, and that entry must exist in the JAR.
			Map<String, Attributes> entries = manifest.getEntries();

			for (Map.Entry<String, Attributes> entry : entries.entrySet()) {
				String jarEntryName = entry.getKey();
				Attributes entryAttributes = entry.getValue();
				String backupTypeName = entryAttributes.getValue(new Attributes.Name("BACKUP-TYPE"));

				if (backupTypeName == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:BACKUP-TYPE", "META-INF/MANIFEST.MF:BACKUP-TYPE");
				}

				String itemTypeName =  entryAttributes.getValue(new Attributes.Name("ITEM-TYPE"));

				if (itemTypeName == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:ITEM-TYPE", "META-INF/MANIFEST.MF:ITEM-TYPE");
				}

				FileType item = null;
				String destinationPath = entryAttributes.getValue(new Attributes.Name("ORIGINAL-FILE-PATH"));

				if (destinationPath == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:ORIGINAL-FILE-PATH", "META-INF/MANIFEST.MF:ORIGINAL-FILE-PATH");
				}

				JarEntry jarEntry = jarFile.getJarEntry(jarEntryName);

				if (jarEntry == null) {
					throwInvalidJarException(jarFile.getName(), jarEntryName, destinationPath);
				}

				// The prefix test covers both DATABASE and DATABASE_DEPENDENT. These items carry
				// the backup and roll-forward timestamps instead of a path, and are typed
				// META_DATA or UNKNOWN.
				if (backupTypeName.startsWith(BackupType.BACKUP_TYPE.DATABASE.name())) {
					item = new FileType();
					item.setBackupTimestamp(entryAttributes.getValue(new Attributes.Name("TIMESTAMP")));
					item.setRollforwardStopTimestamp(entryAttributes.getValue(new Attributes.Name("ROLLFORWARD_STOPTIME")));

					if(itemTypeName.equals(BackupType.ITEM_TYPE.META_DATA.name())) {
						//metadata type entry
						item.setType(BackupType.ITEM_TYPE.META_DATA.name());
						restoreInfo.getFiles().add(item);
					} else {
						item.setType(BackupType.ITEM_TYPE.UNKNOWN.name());
						restoreInfo.getFiles().add(item);
					}
				} else if (backupTypeName.equals(BACKUP_TYPE.FILE.name())) {
					item = new FileType();
					item.setPath(destinationPath);
					String fileDate = entryAttributes.getValue(new Attributes.Name("FILE-DATE"));

					if (fileDate == null) {
						throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:FILE-DATE", "META-INF/MANIFEST.MF:FILE-DATE");
					}

		            GregorianCalendar cal1 = new GregorianCalendar();
		            // FILE-DATE is parsed with DATE_FORMAT in GMT; a value that does not match
		            // raises a KLMException out of this method.
		            cal1.setTime(getTimestampFromFormattedString(DATE_FORMAT,fileDate,TimeZone.getTimeZone("GMT")));


	            	try {
						item.setLastModifiedTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(cal1));
					} catch (DatatypeConfigurationException e) {
						e.printStackTrace();
					}

					String fileSize = entryAttributes.getValue(new Attributes.Name("FILE-SIZE"));

					if (fileSize == null) {
						throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:FILE-SIZE", "META-INF/MANIFEST.MF:FILE-SIZE");
					}

					// FILE-SIZE must be a decimal integer, otherwise the BigInteger constructor
					// throws NumberFormatException.
					item.setSize(new BigInteger(fileSize));

					if (itemTypeName.equals(BackupType.ITEM_TYPE.CONFIG.name())) {
						//config type entry
 						item.setType(BackupType.ITEM_TYPE.CONFIG.name());
 						restoreInfo.getFiles().add(item);
					} else {
						item.setType(BackupType.ITEM_TYPE.KEYSTORE.name());
						restoreInfo.getFiles().add(item);
					}
				}
				// The jar entry name stored here is what the restore steps extract and what their
				// suffix checks, such as SKLMConfig.properties, are tested against.
				item.setBackupType(backupTypeName);
				item.setName(jarEntryName);
			}
			debug.exit("klmapi", CLASS_NAME, "readBackupDescriptor", restoreInfo);

		} catch (IOException e) {
			try {
				String messageId = CTGKM0908E;
				Object[] args = new Object[] {backupFile.getCanonicalPath()};
				debug.trace("klmapi", CLASS_NAME, "readBackupDescriptor", e);
				debug.trace("klmapi", CLASS_NAME, "readBackupDescriptor", resource.getFormattedString(
						messageId, args));
				throw new KLMException(messageId, args);
			} catch (IOException e1) {
				e1.printStackTrace();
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


    /**
     * Parses date with the given pattern, applying zone when it is not null; a ParseException is
     * wrapped in a KLMException.
     */
    public static Date getTimestampFromFormattedString(String format, String date, TimeZone zone) throws KLMException {
    	Date result = null;
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        if (zone != null) {
            formatter.setTimeZone(zone);
        }
        try {
            result = formatter.parse(date);
        } catch (ParseException e) {
        	throw new KLMException(e);
        }

        return result;
    }

    /**
     * For each CONFIG item it writes the entry to <config>/config/<name>. An existing file is
     * first copied beside it as <name>_<uuid>.backup with its modification time kept. Config and
     * DataStoreConfig are then reloaded. If no entry ends in ReplicationSKLMConfig.properties, the
     * existing replication file is deleted in the finally block, even after a failure.
     */
    private void restoreConfigurationFiles()
			throws KLMException {
		List<FileType> items = backupInfo.getFiles();

        boolean replicationConfigFileMissing = true;
        
        
		JarFile jarFile = null;
		try {
			try {
				jarFile = new JarFile(restoreFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (FileType configFile : items) {
				if (configFile.getType().equals(BackupType.ITEM_TYPE.CONFIG.name())) {
					String destFile = resolveDestinationForConfigFile(configFile);
					
					//copy source to destination
					File source = new File(destFile);
					if(source.exists()){
						String sourcePath=source.getParent();
						
						// Random and unique backup copy name
						UUID uuid = UUID.randomUUID();
						// The random UUID makes each saved copy's name unique, so repeated
						// restores never overwrite an earlier copy.
						String targetFileName=source.getName()+"_"+uuid+".backup";
						
						String targetFilePath = sourcePath+File.separator+targetFileName;
						File target=new File(targetFilePath);
						try{
								FileUtil.copy(source,target);
						}catch (IOException e) {
							String messageId = CTGKM0909E;
							Object[] args = new Object[] {source.getAbsolutePath()};
							debug.trace("klmapi", CLASS_NAME, "restoreConfigurationFiles", e);
							debug.trace("klmapi", CLASS_NAME, "restoreConfigurationFiles", resource.getFormattedString(
									messageId, args));
							throw new KLMException(messageId, args);
						}
						//Preserving the last modified date for source config files.
						target.setLastModified(source.lastModified());
					}
					JarFileUtils.extract(jarFile, configFile, destFile, passwordChars, tempDirFile,backupInfo.getInfo().getAlgorithm(),backupKey);
					// ReplicationSKLMConfig.properties also ends with SKLMConfig.properties, so
					// the replication file passes through migrateSKLMConfigData as well.
					if (configFile.getName().endsWith("SKLMConfig.properties")) {
						migrateSKLMConfigData(destFile);
					}
					if (configFile.getName().endsWith("ReplicationSKLMConfig.properties")) {
						replicationConfigFileMissing = false;
					}
				}
			}
			// Reloading here lets the keystore notification and the later steps read the restored
			// settings instead of the cached ones.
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
			if(replicationConfigFileMissing){
				cleanUpPreviousReplicationConfigFile();
			}
		}
	}

	private  void cleanUpPreviousReplicationConfigFile() throws KLMException{
		String strRepConfigFileToDelete=BackupRestoreUtils.getConfigLocation() + File.separator + "config" + File.separator+"ReplicationSKLMConfig.properties";
    	File oRepConfigFiletoDel	=	new File(strRepConfigFileToDelete);
    	if(oRepConfigFiletoDel.exists()){
    		oRepConfigFiletoDel.delete();
    	}
	}

	/**
	 * Hook applied to every restored SKLMConfig-suffixed file; it drops the tklm.backup.dir key,
	 * and subclasses can override it to change which keys are adjusted.
	 */
	protected void updateConfigProperties(Properties sklmProps) {
		sklmProps.remove("tklm.backup.dir");
	}

	/**
	 * Loads the properties, applies updateConfigProperties and rewrites the file. Properties.store
	 * writes the whole file again, so the original comments and key order are not kept, and a date
	 * header line is added.
	 */
	private void migrateSKLMConfigData(String sklmFile)
			throws KLMException {
		FileInputStream sklmFIS = null;
		try {
			File sklmCfgFile = new File(sklmFile);
			if (sklmCfgFile.isFile()) {
				Properties sklmProps = new Properties();
				sklmFIS = new FileInputStream(sklmCfgFile);
				sklmProps.load(sklmFIS);
				updateConfigProperties(sklmProps);
				FileOutputStream sklmOut =  new FileOutputStream(sklmCfgFile);
				sklmProps.store(sklmOut, "");
				sklmOut.close();
			}
		} catch (Exception e) {
			throw new KLMException(e);

		} finally {
			try {
				if (sklmFIS != null) {
					sklmFIS.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses only the last name component of the original path, so every config file lands directly
	 * in <config>/config.
	 */
	private String resolveDestinationForConfigFile(FileType configFile) throws KLMException {
		String origFilePath = configFile.getPath();
		String fileName = getName(origFilePath);
		String tklmConfigDirPath = BackupRestoreUtils.getConfigLocation() + File.separator + "config";
		return tklmConfigDirPath + File.separator + fileName;
	}

	/**
	 * Handles both separator styles. For example, C:\dir\sub/f.txt is cut after the last backslash
	 * to sub/f.txt and then after the slash to f.txt. A path with no separator is returned whole,
	 * because lastIndexOf gives -1 and the substring starts at 0.
	 */
	private String getName(String path) {
		String name = null;

		int lastIndex = path.lastIndexOf("\\");
		if (lastIndex != -1) {
			String tempName = path.substring(lastIndex + 1);

			lastIndex = tempName.lastIndexOf("/");
			if (lastIndex != -1) {
				name = tempName.substring(lastIndex + 1);
			} else {
				name = tempName;
			}
		} else {
			lastIndex = path.lastIndexOf("/");
			name = path.substring(lastIndex + 1);
		}
		return name;
	}

	/**
	 * The temp directory lives under the resolved backup directory and is named after the restore
	 * file; for example, b.jar gives b.jar_restore.
	 */
	private File createTempDir() throws KLMException, IOException {
		String tempPath = BackupRestoreUtils.resolveBackupDirectory(null);
		String restoreFileName = this.restoreFile.getName();
		String tempDirName = restoreFileName + "_restore";
		return BackupRestoreUtils.createTempDirectory(tempPath, tempDirName);
	}

	/**
	 * Extracts each item whose backup type starts with DATABASE into the temp directory. DATABASE
	 * items are restored through the data store bean, or through DBBackup when standalone.
	 * DATABASE_DEPENDENT items are copied into a fresh directory and restored with their backup
	 * and roll-forward timestamps.
	 */
	private void restoreDatabase()
			throws KLMException {
		List<FileType> files = backupInfo.getFiles();

		for (int i = 0; i < files.size(); i++){
			FileType metadataItem = files.get(i);
			if (metadataItem.getBackupType().startsWith(BACKUP_TYPE.DATABASE.name())) {
				String destFileStr = extractDB2BackupFile(metadataItem);
				if (metadataItem.getBackupType().equals(BACKUP_TYPE.DATABASE.name())) {
					if (isStandalone == false) {
						DataStoreLocal ds = BackupRestoreUtils.getDataStore();
						ds.restore(tempDirFile.getAbsolutePath(),destFileStr);
					} else {
						DBBackup.getInstance().restoreDatabase(tempDirFile.getAbsolutePath(), destFileStr);
					}
				}
				if (metadataItem.getBackupType().equals(
						BACKUP_TYPE.DATABASE_DEPENDENT.name())) {
					File localTmpDirFile = createTempDirectory();
					File destFile = new File(destFileStr);
					try {
						// Copy into a separate temporary directory without the metadata prefix
						FileUtil.copy(destFile, new File(
								localTmpDirFile.getAbsolutePath()
										+ File.separator
										+ destFile.getName().substring(
												"META_DATA_".length())));
					} catch (IOException e) {
						throw new KLMException(
								"Problem copying the database file in temporary directory="+localTmpDirFile, e);
					}
					try {
						Restore.getInstance().restore(
								localTmpDirFile.getAbsolutePath(),
								metadataItem.getBackupTimestamp(),
								metadataItem.getRollforwardStopTimestamp());
					} finally {
						// Remove the temporary directory once the restore has finished
						if (localTmpDirFile.exists()) {
							FileUtil.deleteDirectory(localTmpDirFile);
						}
					}
				}
			}
		}
	}

	/**
	 * Requires java.io.tmpdir to exist and its path to contain no space, then creates a
	 * subdirectory named by a random UUID. That directory is made readable and writable for all
	 * users, not only the owner.
	 */
	public static File createTempDirectory() throws KLMException {
		String tempDir = System.getProperty("java.io.tmpdir");
		File tempDirFile = new File(tempDir);
		if (tempDirFile.exists() == false) {
			throw new KLMException("Temp directory mentioned by java.io.tmpdir="+tempDir+" is missing");
		}
		if (tempDirFile.getAbsolutePath().contains(" ")) {
			throw new KLMException(
					"Temp directory contains space java.io.tmpdir="+tempDir+". Please modify the path for java.io.tmpdir");
		}

		UUID uuid = UUID.randomUUID();
		String dirFullPath = tempDirFile.getAbsolutePath() + File.separator + uuid;
		File f = new File(dirFullPath);
		f.mkdir();
		f.setReadable(true, false);
		f.setWritable(true, false);
		return f;
	}

	/**
	 * Extracts one database item into the temp directory under its entry name and returns that
	 * path. The canonical-path check rejects names that resolve outside the temp directory, such
	 * as ../x, with CTGKM0912E before anything is written.
	 */
	private String extractDB2BackupFile(FileType dbFileItem) throws KLMException {
		String restoreDB2Location = this.tempDirFile.getAbsolutePath();
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(this.restoreFile);

			String destFile = restoreDB2Location + File.separator + dbFileItem.getName();
			String basePath = this.tempDirFile.getCanonicalPath() + File.separator;
			if (!new File(destFile).getCanonicalPath().startsWith(basePath)) {
				throwInvalidJarException(jarFile.getName(), dbFileItem.getName(), destFile);
			}
			JarFileUtils.extract(jarFile, dbFileItem, destFile, passwordChars, this.tempDirFile, this.backupInfo.getInfo().getAlgorithm(), this.backupKey);
			return destFile;
		} catch (IOException e) {
			e.printStackTrace();
			throw new KLMException(e);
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
	 * Recreates scheduler tasks, where errors are only traced, and deletes the temp directory. The
	 * finally block then clears the file, descriptor and id fields and sets progress to IDLE even
	 * if a step fails.
	 */
	private void cleanup() {
		try {
			try {
				recreateSchedulerTasks();
			} catch (KLMException e) {
				debug.trace("klmapi", CLASS_NAME, "cleanup", "Error recreating scheduled tasks", e);
			}
			
			if (this.tempDirFile != null && this.tempDirFile.exists()) {
				FileUtil.deleteDirectory(this.tempDirFile);
			}
			if (disableDatabaseBackup == false) {
				if (this.backupInfo != null) {
				}
			} else {
				debug.trace("klmapi", CLASS_NAME, "cleanup", "-> Not cleaning up databaseMetaDataItem because disableDatabaseBackup was true");
			}
		} finally {
			this.tempDirFile = null;
			this.restoreFile = null;
			this.backupInfo = null;
			this.restoreId = null;
			this.progress = BackupService.RESTORE_PROGRESS.IDLE.ordinal();
		}
	}
	
	/**
	 * Lists every task. Each task outside the three rollover types is cancelled and resubmitted,
	 * and a failure is traced without stopping the loop. Rollover tasks are first grouped by type
	 * and then handled per group.
	 */
	private void recreateSchedulerTasks() 
		throws KLMException {
		SchedulerService service = SchedulerService.getInstance();
		Collection<KLMSchedulerTaskStatus> tasks = service.listTasks("%");
		
		if (tasks == null || tasks.size() == 0) {
			return;
		}
		
		// Each TreeSet orders tasks by TaskDueDateComparator and keeps only one of any tasks that
		// the comparator ranks as equal.
		Set<KLMSchedulerTask>sortedLTORollloverTaskSet = new TreeSet<KLMSchedulerTask>(new TaskDueDateComparator());
		Set<KLMSchedulerTask>sortedJAGSystemDefaultRollloverTaskSet = new TreeSet<KLMSchedulerTask>(new TaskDueDateComparator());
		Set<KLMSchedulerTask>sortedJAGSystemPartnerRollloverTaskSet = new TreeSet<KLMSchedulerTask>(new TaskDueDateComparator());

		for (KLMSchedulerTaskStatus taskStatus: tasks) {
			String taskId = taskStatus.getTaskId();
			KLMSchedulerTask task = service.getTaskInfo(taskId);
			String taskType = task.getTaskType();
			// Task types are matched case-insensitively.
			if (taskType.equalsIgnoreCase("LTO_DEFAULT_SYSTEM_ROLLOVER")) {
				sortedLTORollloverTaskSet.add(task);
			} else if (taskType.equalsIgnoreCase("JAG_SYSTEM_DEFAULT_ROLLOVER")) {
				sortedJAGSystemDefaultRollloverTaskSet.add(task);
			} else if (taskType.equalsIgnoreCase("JAG_SYSTEM_PARTNER_ROLLOVER")) {
				sortedJAGSystemPartnerRollloverTaskSet.add(task);
			} else {
				try {
					service.cancelTask(taskId, true);
					service.submitTask(task);
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerTasks", e);
				}
			}
		}
		
		// One timestamp is taken for all three groups, so each group is judged against the same
		// instant.
		long now = (new Date()).getTime();
		recreateSchedulerRolloverTasks(sortedLTORollloverTaskSet, now);
		recreateSchedulerRolloverTasks(sortedJAGSystemDefaultRollloverTaskSet, now);
		recreateSchedulerRolloverTasks(sortedJAGSystemPartnerRollloverTaskSet, now);		
	}
	
	/**
	 * Walks the set in comparator order. Tasks starting after now are cancelled and resubmitted,
	 * and the first task at or before now is resubmitted as the latest rollover. Every later past
	 * task is cancelled. For example, with now = 100 and start times in set order 150, 90, 80: 150
	 * is resubmitted, 90 is kept, and 80 is cancelled.
	 */
	private void recreateSchedulerRolloverTasks(Set<KLMSchedulerTask> sortedRollloverTaskSet, long now) 
			throws KLMException {
		
		if (sortedRollloverTaskSet == null || sortedRollloverTaskSet.size() == 0) {
			return;
		}

		boolean latestRolloverDone = false;
		SchedulerService service = SchedulerService.getInstance();
		
		for (KLMSchedulerTask task: sortedRollloverTaskSet) {
			String taskId = task.getTaskId();
			Date d = task.getStartTime(); // Get task next run time
			// A start time equal to now counts as past, not future.
			if (d.getTime() > now) {
				// Cancel and submit back all the future rollovers
				try {
					service.cancelTask(taskId, true);
					service.submitTask(task);
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", e);
				}
			} else if ( latestRolloverDone == false) {
				// Latest rollover
				try {
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", "Setting latest rollover to:\n"+task);
					service.cancelTask(taskId, true);
					service.submitTask(task);
					// The flag is set only when the resubmit succeeds, so if it fails the next
					// past task becomes the candidate for the latest rollover.
					latestRolloverDone = true;
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", e);
				}
			} else {
				// Cancel any past rollovers
				try {
					service.cancelTask(taskId, true);
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", "Canceling invalid rollover:\n"+task);
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", e);
				}
			} // End of if - past or future or latest
		} // End of for all rollover tasks
	}

	/**
	 * Stops the scheduler and pauses both data sources as the server subject; startDB2Resources
	 * and startScheduler perform the matching resume and start.
	 */
	@SuppressWarnings("unused")
	private void stopDB2ResourcesAndScheduler() 
			throws KLMException {
			try {
				Subject subject = null;
				try {
					subject = ContextManagerFactory.getInstance().getServerSubject();
				} catch (WSSecurityException e) {
					debug.trace("klmapi", CLASS_NAME, "stopDB2ResourcesAndScheduler", e.getMessage());
					throw new KLMException(e);
				}
				// The admin calls run under the server subject. A PrivilegedActionException is
				// unwrapped: a KLMException inside it is rethrown as it is, and anything else is
				// wrapped.
				ContextManagerFactory.getInstance().runAsSpecified(subject, 
						new PrivilegedExceptionAction() {
					@Override
					public Object run() throws Exception {
						WebsphereAdminAdapter client = new WebsphereAdminAdapter();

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
				debug.trace("klmapi", CLASS_NAME, "stopDB2ResourcesAndScheduler", e.getMessage());
				throw new KLMException(e);
			}
	}

	/**
	 * Resumes the main and scheduler XA data sources as the server subject; restore calls it in
	 * its finally block, so it runs after both success and failure.
	 */
	private void startDB2Resources() 
		throws KLMException {
		try {
			Subject subject = null;
			try {
				subject = ContextManagerFactory.getInstance().getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "startDB2Resources, without starting scheduler", e.getMessage());
				throw new KLMException(e);
			}
			ContextManagerFactory.getInstance().runAsSpecified(subject, 
					new PrivilegedExceptionAction() {
				@Override
				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					client.resumeDataSource(TKLM_DATASOURCE_NAME);
					client.resumeDataSource(TKLM_SCHEDULER_XA_DATASOURCE_NAME);
					return null;
				} 
			});
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof KLMException) {
				throw (KLMException)e;
			}
			debug.trace("klmapi", CLASS_NAME, "startDB2Resources", e.getMessage());
			throw new KLMException(e);
		}
	}

	/**
	 * Starts the scheduler as the server subject; restore calls it only after cleanup has
	 * recreated the tasks.
	 */
	private void startScheduler() 
		throws KLMException {
		try {
			Subject subject = null;
			try {
				subject = ContextManagerFactory.getInstance().getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "startScheduler", e.getMessage());
				throw new KLMException(e);
			}

			ContextManagerFactory.getInstance().runAsSpecified(subject, 
					new PrivilegedExceptionAction() {
				@Override
				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					client.startScheduler(TKLM_SCHEDULER_JNDI_NAME);
					return null;
				} 
			});
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof KLMException) {
				throw (KLMException)e;
			}
			debug.trace("klmapi", CLASS_NAME, "startScheduler", e.getMessage());
			throw new KLMException(e);
		}	

	}

	/**
	 * Checks compatibility through RestoreCompatibilityResolver, then derives backupKey and
	 * requires AES-256 support whenever a key exists. Finally it test-decrypts the first config
	 * entry whose name contains tklmgrconfig.properties but not
	 * replicationtklmgrconfig.properties. If that file has neither a debug nor an
	 * Audit.event.types property, the password is judged wrong.
	 */
	private void checkPreconditions()
			throws KLMException {
		boolean isBackupCompatible = RestoreCompatibilityResolver.isCompatible(backupInfo);

		if (isBackupCompatible == false) {
				String messageId = CTGKM0907E; 
				String backupVersionLevel = backupInfo.getKLMInfo().getProductVersion();
				// Only the first space-separated token of the product version goes into the
				// message; for example, A B reports A, and an empty value reports ?.
				StringTokenizer tkzr = new StringTokenizer(backupVersionLevel, " ");
				String backupVersion = "?"; 
				if (tkzr.hasMoreTokens()) {
					backupVersion = tkzr.nextToken();
				}
				String reasonMessage = "Backup system version "+ backupVersion + " is not compatible with restore system version "+ "2.7.0.3";
				Object[] args = new Object[] {restoreFilePath, reasonMessage}; 
				debug.trace("klmapi", CLASS_NAME, "checkPreconditions", resource.getFormattedString(
					messageId, args));
				throw new KLMException(messageId, args);
		}
		getBackupKey();
		if (backupKey != null && EncryptionManager.isAES256BitSupported() == false) {
			String messageId = "CTGKM0942E";
			Object[] args = null;
			debug.trace("klmapi", CLASS_NAME, "checkPreconditions", resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}
		
		List<FileType> items = backupInfo.getFiles();
		JarFile jarFile = null;
		try {
			try {
				jarFile = new JarFile(restoreFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (FileType item : items) {
				if (item.getType().equals(BackupType.ITEM_TYPE.CONFIG.name())) {
					String jarEntryName = item.getName();

					// The name test is case-insensitive, so TKLMgrConfig.properties matches while
					// ReplicationTKLMgrConfig.properties is excluded.
					if ((jarEntryName.toLowerCase().indexOf("tklmgrconfig.properties") != -1) && (jarEntryName.toLowerCase().indexOf("replicationtklmgrconfig.properties") == -1) ) {
						String origFilePath = item.getPath();
						File source = new File(origFilePath);

						// The test copy goes straight into the temp directory under the original
						// file name, not into the configuration location.
						File destinationPathFile=new File(this.tempDirFile.getAbsolutePath(), source.getName());
						String destinationPath= destinationPathFile.getAbsolutePath();

						JarFileUtils.extract(jarFile, item, destinationPath, passwordChars, this.tempDirFile, backupInfo.getInfo().getAlgorithm(),this.backupKey);

						Properties props = new Properties();

						try {
							FileInputStream destFileStream = new FileInputStream(destinationPathFile);
							props.load(destFileStream);
							destFileStream.close();
							String testValue = props.getProperty("debug");
							if (testValue == null) {
								testValue = props.getProperty("Audit.event.types");
								if (testValue == null) {
									// Neither expected property is present, so the decryption produced garbage
									String errorMsgId = "CTGKM0913E";
									Object[] args = new Object[] {jarFile.getName(), jarEntryName, destinationPath, ""};
									debug.trace("klmapi", CLASS_NAME, "checkPreconditions", "Incorrect decryption password detected.");
									throw new KLMException(errorMsgId, args);
								}
							}
							// Returns after the first matching file is checked; any further
							// matching entries are not examined, and a backup without one passes.
							return;
						} catch(Exception e) {
							e.printStackTrace();
							String errorMsgId = "CTGKM0913E"; 
							String errorMsg = "I/O error while decrypting and/or decompressing jar file entry.\nJar file: {0}\nEntry name: {1}\nDestination: {2}\nError: {3}";
							Object[] args = new Object[] {jarFile.getName(), jarEntryName, destinationPath, ""};
							debug.trace("klmapi", CLASS_NAME, "checkPreconditions", MessageFormat.format(errorMsg, args), e);

							throw new KLMException(errorMsgId, args);
						}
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
	 * Deletes the internal keystore file before the keystores are restored; File.delete reports
	 * failure by its return value, so a missing file does not raise an error.
	 */
	private void cleanUpPreviousInternalKeystoreFile() throws KLMException{
		String strKeystoreFileToDelete= BackupRestoreUtils.getConfigLocation() + File.separator + "keystore" + File.separator +"tklmKeystore.jceks";
    	File oKeyStoreFiletoDel	=	new File(strKeystoreFileToDelete);
    	oKeyStoreFiletoDel.delete();
	}

	/**
	 * Always throws CTGKM0912E and never returns normally; the trace names readBackupDescriptor
	 * even when the caller is extractDB2BackupFile.
	 */
	private static void throwInvalidJarException(String jarName, String jarEntryName, String destinationPath) throws KLMException {
		String errorMsg = "I/O error while accessing jar file entry.\nJar file: {0}\nEntry name: {1}\nDestination: {2}";
		String errorMsgId = "CTGKM0912E";
		Object[] args = new Object[] {jarName, jarEntryName, destinationPath};
		debug.trace("klmapi", CLASS_NAME, "readBackupDescriptor", MessageFormat.format(errorMsg, args));

		throw new KLMException(errorMsgId, args);
	}

	/**
	 * Command-line entry point. It reads the id, restore file and password from MigrationConfig,
	 * requires RESTORE_FILE to be set and to exist, and restores in standalone mode so database
	 * items go through DBBackup. Any exception is printed.
	 */
	public static void main(String[] args) {
		try {
			System.out.println("WAS_HOME="+System.getenv("WAS_HOME"));
			System.out.println("LOC="+TKLMUtil.getConfigLocation());
			MigrationConfig migrationConfig = MigrationConfig.getInstance(); 
			String backupId= migrationConfig.getProperty("BACKUP_ID", "backupId");
			String restore = migrationConfig.getProperty("RESTORE_FILE",null);
			String backupPassword = migrationConfig.getProperty("BACKUP_PASSWORD", "password");
			if(restore==null || restore.isEmpty()){
				System.out.println("Please specify the Restore File path in configuration file");
				return;
			}
			File restoreFile = new File(restore);
			if(!restoreFile.exists()){
				System.out.println("Restore File doesn't exsist");
				return;
			}
			RestoreHandler.getInstance().restore(backupId, restore, backupPassword, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
