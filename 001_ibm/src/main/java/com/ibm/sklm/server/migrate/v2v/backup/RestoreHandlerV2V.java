/*
 * Restores a backup archive, a jar whose manifest lists each stored item, into the key manager,
 * either inside the server or standalone through main. restore is the entry point: it claims a
 * shared lock and the running flag, then initialize opens the archive through readBackupDescriptor
 * and picks a migration handler from the archived product version. checkPreconditions then
 * trial-decrypts a config file, and the database, config files, user roles and keystores are
 * restored in that order. These steps share instance fields (the archive, temp directory, parsed
 * descriptor, password characters and BackupStatus), which cleanup resets afterwards. In server
 * mode, scheduler tasks are resubmitted and the scheduler is restarted at the end.
 */
package com.ibm.sklm.server.migrate.v2v.backup;

import com.ibm.sklm.server.migrate.v2v.common.LoginAuthentication;
import com.ibm.sklm.server.migrate.v2v.common.Util;
import com.ibm.sklm.server.migrate.v2v.db.backup.DBBackupV2V;
import com.ibm.sklm.server.migrate.v2v.db.backup.IMigrationHandler;
import com.ibm.sklm.server.migrate.v2v.manifest.schema.Backup;
import com.ibm.sklm.server.migrate.v2v.manifest.schema.FileType;
import com.ibm.sklm.server.migrate.v2v.manifest.schema.InfoType;
import com.ibm.sklm.server.migrate.v2v.manifest.schema.KLMType;
import com.ibm.sklm.server.migrate.v2v.manifest.schema.SourceOSType;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.sklm.server.migrate.ekm21.backup.util.FileUtil;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.mbeanclient.BackupService;
import com.ibm.tklm.server.backup.BackupRestoreUtils;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.scheduler.SchedulerService;
import com.ibm.tklm.server.scheduler.TaskDueDateComparator;
import com.ibm.tklm.server.wsadmin.WebsphereAdminAdapter;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.Key;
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
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.security.auth.Subject;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * A single shared instance is handed out by getInstance, and its mutable fields hold the state of
 * one restore at a time, so a second restore is refused while isRunning is true.
 */
public class RestoreHandlerV2V implements BackupTypeV2V, MigrationConfigPropertiesV2V, RestoreHandlerInterface
{
	/**
	 * Read from BackupRestoreUtils during initialize; when true, restore skips the database step
	 * and only restores files and keystores.
	 */
	private boolean disableDatabaseBackup = false;
    private static final String CLASS_NAME = RestoreHandlerV2V.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Set under this instance's monitor in restore and cleared in its finally block; it blocks
	 * overlapping restores and is polled through isRunning.
	 */
	private boolean isRunning = false;

	/**
	 * Holds the ordinal of the current RESTORE_PROGRESS stage: restore moves it through
	 * INITIALIZE, RESTORE_DATABASE, RESTORE_CONFIG_FILES, RESTORE_KEYSTORES, CLEANUP and
	 * COMPLETED, and cleanup briefly resets it to IDLE before the final COMPLETED.
	 */
	private int progress = BackupService.RESTORE_PROGRESS.IDLE.ordinal();
	/**
	 * -1 means no result yet; restore sets it to the ordinal of RESULT.SUCCESS or RESULT.FAILURE.
	 */
	private int result = -1;

	private String restoreFilePath = null;
	private String restoreId = null;

	/**
	 * Password characters passed to every JarFileUtilsV2V.extract call to decrypt entries; null
	 * when restore is given a null password.
	 */
	private char[] p2enc = null;

	/**
	 * Recorded when restore starts so its finally block can log the elapsed seconds.
	 */
	private Date startTime = null;

	/**
	 * The archive being restored, its extraction directory and the parsed manifest descriptor are
	 * all set in initialize and nulled by cleanup, so the restore steps only work between those
	 * two calls.
	 */
	private File restoreFile = null;
	private File tempDirFile = null;
	private Backup backupInfo = null;

	/**
	 * Passed as the key argument to every extract call, alongside p2enc and the descriptor's
	 * algorithm.
	 */
	private Key backupKey = null;

	/**
	 * Pattern for the FILE-DATE manifest attribute, which is parsed in GMT: year.month.day, then
	 * hour:minute:second, then a numeric zone offset.
	 */
	private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ssZ";

	/**
	 * Directory name used when locating the database details file; the two *_V26 constants hold
	 * the same value.
	 */
	private static final String DB_DETAILS_DIR_PATH_V26 = "sklm27properties";
	/**
	 * Read on Windows; DB_LINUX_DETAILS_FILE is read on every other system.
	 */
	private static final String DB_DETAILS_FILE = "db2srcit.txt";
	private static final String DB_LINUX_DETAILS_FILE = "db2unix.srcit";
	/**
	 * Keys expected in the details file; loadDataSourceProperties renames them to the DB_* keys.
	 */
	private static final String DB2DBNAME = "DB2DBNAME";
	private static final String DB2ADMIN = "DB2ADMIN";
	private static final String DB2PORTSTART = "DB2PORTSTART";
	private static final String DB_DETAILS_DIR_SKLM_V26 = "sklm27properties";
	private static final String DB2ADMINPWD = "DB2ADMINPWD";
	
	private static RestoreHandlerV2V theInstance = null;

	private static PropertyResource resource = null;
	public static final String CTGKM0908E = "CTGKM0908E";

	/**
	 * Resource names passed to the server admin adapter when stopping or starting the scheduler
	 * and when pausing or resuming the two data sources.
	 */
	private static final String TKLM_SCHEDULER_JNDI_NAME = "sched/sklmScheduler";
	private static final String TKLM_DATASOURCE_NAME = "SKLM DataSource";
	private static final String TKLM_SCHEDULER_XA_DATASOURCE_NAME = "SKLM scheduler XA Datasource";

	public static final String CTGKM0904W = "CTGKM0904W";

	public static final String CTGKM0906E = "CTGKM0906E";
	public static final String CTGKM0907E = "CTGKM0907E";

	public static final String CTGKM0909E = "CTGKM0909E";

	static {
		// Message catalog used to format trace text for the message IDs below, with its locale
		// fixed to US.
		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(Locale.US);
	}

	private RestoreHandlerV2V() {
	}

	/**
	 * Creates the instance on the first call; later calls return the same object, so all callers
	 * share its restore state.
	 */
	public static RestoreHandlerV2V getInstance() {
		if (theInstance == null)
			theInstance = new RestoreHandlerV2V();
		return theInstance;
	}

	public synchronized boolean isRunning() {
		return isRunning;
	}

	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * Returns the result of the latest restore on this instance; the task id argument is not
	 * consulted.
	 */
	public synchronized int getResult(String restoreTaskId) {
		return result;
	}

	public String getRestoreFilePath() {
		return restoreFilePath;
	}

	/**
	 * Mode of the latest four-argument restore call; the three-argument overload reuses it, so it
	 * runs in server mode until a standalone call changes it.
	 */
	private boolean isStandalone = false;
	
	public int restore(String restoreId, String restoreFilePath, String password) throws KLMException
    {
	    return restore(restoreId, restoreFilePath, password, isStandalone);
	}
	
	/**
	 * Created in restore from backupDir if still null, while main presets it from the working
	 * directory; the restore steps set its flag for each kind of item they restore, and restore
	 * reads the replication flag.
	 */
	BackupStatus backupStatus = null;
	/**
	 * Restores the back-up data present in the given path
	 * 
	 * @param restoreId
	 *            Identifier of the current restore, used as unique identifier in logs.
	 * @param restoreFilePath
	 *            Path of the location containing the back-up data.
	 * @param password
	 *            Password used to decrypt the back-up data.
	 * @param isStandalone
	 *            True when running outside the server.
	 * @return Result as the ordinal of BackupService.RESULT.
	 * 
	 * @throws KLMException
	 *             This exception will be thrown if restoreFilePath does not contain valid back-up data.
	 */
	public int restore(String restoreId, String restoreFilePath, String password, boolean isStandalone) throws KLMException
    {
	    // Recorded first so the overload, cleanup and the finally block all see the mode chosen
	    // for this call.
	    this.isStandalone = isStandalone;
		startTime = new Date();

		Object[] params = new Object[]{restoreId, restoreFilePath};
		debug.entry("klmapi", CLASS_NAME, "restore", params);

		// Held only while checking and claiming the running state: a running backup (CTGKM0904W)
		// or another restore (CTGKM0903W) makes this call throw before any state changes, and
		// since the try below has not been entered, the finally cleanup does not run for these
		// rejections.
		synchronized ("BACKUP_RESTORE_LOCK")
        {
			if (BackupHandlerV2V.getInstance().isRunning()) {
				String messageId = CTGKM0904W;
				Object[] args = null;
				debug.trace("klmapi", CLASS_NAME, "restore", resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);
			}
			synchronized (this) {
				if (isRunning()) {
					String messageId = "BackupRestoreUtils.CTGKM0903W";
					Object[] args = null;
					debug.trace("klmapi", CLASS_NAME, "restore", resource.getFormattedString(messageId, args));
					throw new KLMException(messageId, args);
				}
				this.restoreId = restoreId;
				this.restoreFilePath = restoreFilePath;
				isRunning = true;
				p2enc = (password != null) ? password.toCharArray() : null;
				// Cleared so that a poll during this run does not see the previous run's result.
				result = -1;
			}
		}

		debug.trace("migrate", CLASS_NAME, "restore", "acquire backupRestoreWriteLock lock");
		try
        {
			// Flag on the connection factory that stays true while data is being replaced; both
			// finally blocks below set it back to false.
			ConnectionFactory.restrictAccess = true;
			progress = BackupService.RESTORE_PROGRESS.INITIALIZE.ordinal();
			// initialize must run before BackupStatus.getInstance, because createTempDir, which it
			// calls, is what sets backupDir.
			initialize();
			
			if(backupStatus == null) {
			    backupStatus  = BackupStatus.getInstance(backupDir);
			}
			// Checks compatibility and a trial decryption before the database, config and keystore
			// steps write anything, so a wrong password fails before any of them runs.
			checkPreconditions();
			progress = BackupService.RESTORE_PROGRESS.RESTORE_DATABASE.ordinal();
		    if(disableDatabaseBackup) {
		        debug.trace("klmapi", CLASS_NAME, "restore", "-> Database restore disabled");
		    } else {
		        restoreDatabase();
		    }
		        
			progress = BackupService.RESTORE_PROGRESS.RESTORE_CONFIG_FILES.ordinal();
			// Also records userGroupFilePath and the replication flag that the next two steps
			// read, so it must come before them.
			restoreConfigurationFiles();
			// When the archive held no replication config, any existing
			// ReplicationSKLMConfig.properties is deleted.
			if(!backupStatus.isReplicationFilesBackup()){
			    cleanUpPreviousReplicationConfigFile();
			}
			
			// userGroupFilePath is set only if the archive had a UsersRolesGroups.txt entry;
			// otherwise null is passed to the handler.
			if(restoreUserRoles) {
			   migrationHandler.migrateUserRoles(userDir, userGroupFilePath);
			}
			
			// In server mode the keystore interface is notified before the keystore files are
			// extracted; any failure here aborts the restore with a generic message.
			if(!isStandalone){
	            try {
	                KSKeyStoreInterface ksinterface = KSKeyStoreInterface.getInstance();
	                ksinterface.keystoreChanged();
	            } catch (Exception e) {
	                debug.trace("klmapi", CLASS_NAME, "restore", e.toString());
	                throw new KLMException("Shadow keystore not initialized.");
	            }
			}
			
			progress = BackupService.RESTORE_PROGRESS.RESTORE_KEYSTORES.ordinal();
			restoreKeystores();

			// Reached only when every step has returned; the catch below turns any Throwable into
			// FAILURE.
			result = BackupService.RESULT.SUCCESS.ordinal();
		} catch (Throwable th) {
			result = BackupService.RESULT.FAILURE.ordinal();

			// A KLMException keeps its own message ID; anything else is traced and wrapped as
			// CTGKM0907E with the archive path and the cause's message.
			if (th instanceof KLMException) {
				throw (KLMException) th;
			} else {
				String messageId = CTGKM0907E;
				Object[] args = {restoreFilePath,th.getMessage()};
				debug.trace("klmapi", CLASS_NAME, "restore", th);
				debug.trace("klmapi", CLASS_NAME, "restore", resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);
			}
		} finally {
			// Runs on success and on failure: cleanup and the scheduler restart are attempted, and
			// any error from them is only printed, so the inner finally always clears the running
			// flag.
			synchronized (this) {
				try {
					progress = BackupService.RESTORE_PROGRESS.CLEANUP.ordinal();

					ConnectionFactory.restrictAccess = false;

					cleanup();

					debug.trace("klmapi", CLASS_NAME, "restore", "restart the scheduler");
					if (!isStandalone)
                        startScheduler();
					debug.trace("klmapi", CLASS_NAME, "restore", "scheduler starts");
				}
				catch (Throwable th) {
					th.printStackTrace();
				}
				finally {
					progress = BackupService.RESTORE_PROGRESS.COMPLETED.ordinal();
					isRunning = false;
					ConnectionFactory.restrictAccess = false;
				}

				Date endTime = new Date();
				debug.trace("klmapi", CLASS_NAME, "restore", "Total time: {0} seconds",
						new Object[]{Double.valueOf(((double) (endTime.getTime() - startTime.getTime())) / 1000)});
				debug.exit("klmapi", CLASS_NAME, "restore", result);
			}
			debug.trace("migrate", CLASS_NAME, "restore", "release backupRestoreWriteLock lock");
		}
		// Reached only when no exception escaped, so a failed restore reports through the
		// exception rather than through this value.
		return result;
	}

	
	/**
	 * Places the named file directly in the temp directory; for example, a path ending in
	 * /keys/backupKeyStore.jceks maps to <temp dir>/backupKeyStore.jceks.
	 */
	private String resolveDestinationForBackupKeystoreFile(String filePath) throws KLMException {
		File destFile = new File(filePath);
		return tempDirFile + File.separator + destFile.getName();
	}
	
	/**
	 * Chosen in initialize from the archive's product version; the config, truststore and
	 * user-role steps hand their format conversion to it.
	 */
	protected IMigrationHandler migrationHandler = null;
	
	private void initialize() throws KLMException, IOException {
		restoreFile = new File(restoreFilePath);
		// Rejects a missing path or a directory with CTGKM0906E before any directory is created.
		if ((restoreFile == null) || restoreFile.isDirectory() || (!restoreFile.exists())) {
			String messageId = CTGKM0906E;
			Object[] args = {restoreFilePath};
			debug.trace("klmapi", CLASS_NAME, "initialize", resource.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}
		// Creates <backup dir>/<archive name>_restore and records the backup dir; restoreFile must
		// already be set, since its name is used.
		tempDirFile = createTempDir();
		backupInfo = readBackupDescriptor(restoreFile);
		disableDatabaseBackup = BackupRestoreUtils.isDatabaseBackupDisabled();
		
		String klmVersion = backupInfo.getKLMInfo().getProductVersion();
		
		debug.trace("klmapi", CLASS_NAME, "initialize", "klmVersion=" + klmVersion);
		  
		// A version the factory does not handle yields null, which stops the restore here before
		// any data is touched.
		migrationHandler = MigrationHandlerFactory.getMigrationHandler(klmVersion);
		
		if(migrationHandler == null) {
		    throw new KLMException("Migration not handled for the KLM Version=" + klmVersion);
		}		
		
		
		// Only when user roles are to be restored: the admin password must be present and
		// non-blank, and the user must authenticate against the profile and cell named by the
		// handler; either failure stops the restore.
		if(restoreUserRoles) {
            // Validate the TIP user and password
            String tipUser = migrationHandler.getInstallWASUserIdValue();
            String tipUserPwd = migrationHandler.getRestoreAdminUserPwdPropertyValue();
            
            if (!validate(tipUserPwd, migrationHandler.getRestoreAdminUserPwdProperty()))
                throw new KLMException(
                        ""+migrationHandler.getRestoreAdminUserPwdProperty()+"is missing or empty");
            
            String wasHome = MigrationConfigV2V.getInstance().getProperty(WAS_HOME);
            if (!LoginAuthentication
                    .authenticateUser(
                            tipUser, 
                            tipUserPwd, 
                            wasHome, 
                            migrationHandler.getRestoreProfilename(),
                            migrationHandler.getRestoreCellname())) {
                System.out.println(
                        "Login Authentication for User "
                                + tipUser
                                + " failed");
                throw new KLMException("Login Authentication for User " + tipUser + " failed");
            }
		
		}
	}

	/**
	 * Restore only the keyStore files.
	 * 
	 * @throws KLMException
	 */
	private void restoreKeystores() throws KLMException {
		// Works over the entries already parsed by readBackupDescriptor; the jar is reopened here
		// and closed in the finally block.
		List<FileType> items = backupInfo.getFiles();
		JarFile jarFile = null;
		try {
    		    jarFile = new JarFile(restoreFile);
		} catch (IOException e1) {
		    e1.printStackTrace();
		}
        		
		try {
    		// Only KEYSTORE items are handled, and an entry ending in backupKeyStore.jceks is
    		// never restored; other keystore names get a plain extract into the config keystore
    		// folder.
    		for (FileType keystoreFile : items) {
    			if (keystoreFile.getType().equals(BackupTypeV2V.ITEM_TYPE.KEYSTORE.name())) {
    			    if(!keystoreFile.getName().endsWith("backupKeyStore.jceks")) {
                            // the truststore is migrated instead of being copied
                            if(keystoreFile.getName().endsWith("tklmTruststore.jceks")) {
                                // The archived truststore is extracted to a side file named after
                                // the destination plus the current millisecond count (for example
                                // tklmTruststore.jceks1234), then the handler migrates it into the
                                // destination path; continue skips the plain extract.
                                String sklmFile = resolveDestinationForKeystoreFile(keystoreFile);
                                String tklmFile = sklmFile + new Date().getTime();
                                JarFileUtilsV2V.extract(jarFile, keystoreFile, tklmFile,
                                        p2enc, tempDirFile, backupInfo.getInfo().getAlgorithm(), backupKey);
                                try {
                                    migrationHandler.migrateTruststore(sklmFile, tklmFile);
                                    backupStatus.setTruststoreBackup(true);
                                }
                                catch(Exception e) {
                                    debug.trace("all", CLASS_NAME, "restoreKeystores", e);
                                    throw new KLMException(e);
                                }
                                continue;
                            }
                    
                            // delete the previous keystore file
                            if(keystoreFile.getName().endsWith("tklmKeystore.jceks")) {
                                // The old internal keystore is deleted before the archived one is
                                // extracted over its path.
                                cleanUpPreviousInternalKeystoreFile();
                            }

                            String destFile = resolveDestinationForKeystoreFile(keystoreFile);
		            JarFileUtilsV2V.extract(jarFile, keystoreFile, destFile, p2enc,
				tempDirFile, backupInfo.getInfo().getAlgorithm(), backupKey);
        		    
                        // Marks the master keystore as restored only after its extract has
                        // returned.
                        if (keystoreFile.getName().endsWith("tklmKeystore.jceks")) {
                            backupStatus.setMasterKeystoreBackup(true);
                        }
    			    }
    			}
    		}
		} finally {
		    try {
                if(jarFile != null)
                    jarFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Compute the path to restore the keyStore file: the keystore folder of the config location,
	 * which is created if it does not exist.
	 */
	private String resolveDestinationForKeystoreFile(FileType keystoreFile) throws KLMException {
		// Only the file name of the archived original path is kept; the folder is always <config
		// location>/keystore, whatever directory the source system used.
		String destFile = keystoreFile.getPath();		
		String fileName = getName(destFile);
		
		//build the destination folder and then the full file path
		destFile = BackupRestoreUtils.getConfigLocation() + File.separator
				+ "keystore" + File.separator
				+ fileName;
			
		File testFile = new File(destFile);
		
		// Creates the keystore folder if it is absent, so the extract has a directory to write
		// into.
		String dirLocation = testFile.getParentFile().getAbsolutePath();
		testFile = new File (dirLocation);
		
		if(!testFile.exists()){
		    testFile.mkdirs();
		}
		return destFile;
	}

	/**
	 * Builds a Backup bean from the archive manifest without extracting any entry. A missing
	 * required attribute calls throwInvalidJarException, but the catch-all below replaces that
	 * error and any other with CTGKM0908E naming the archive, so callers see one message ID for
	 * every malformed archive.
	 */
	public static Backup readBackupDescriptor(File backupFile) throws KLMException {
		// The info, KLM and source-OS parts are created first so the setters below can be called
		// on them.
		Backup restoreInfo = new Backup();
		restoreInfo.setInfo(new InfoType());
		restoreInfo.setKLMInfo(new KLMType());
		restoreInfo.setSourceOS(new SourceOSType());
		debug.entry("klmapi", CLASS_NAME, "readBackupDescriptor");
		JarFile jarFile = null;
		Manifest manifest = null;
		try {
			jarFile = new JarFile(backupFile);
			manifest = jarFile.getManifest();

			if (manifest == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF",
						"META-INF/MANIFEST.MF");
			}

			/*
			 * The main attributes of the manifest hold the common information of the backup. Each entry section
			 * describes one stored file with its BACKUP-TYPE (DATABASE or FILE) and ITEM-TYPE.
			 */

			Attributes attrs = manifest.getMainAttributes();

			// DESCRIPTION, FILE-PATH, PRODUCT-VERSION, SOURCE-OS-DESCRIPTION, SOURCE-OS-TYPE,
			// BACKUP_TIMESTAMP, BACKUP-VERSION, PRODUCT-HOME and CREATED-BY are all required and
			// are checked in this order; only the first missing one is traced.
			String description = attrs.getValue(new Attributes.Name("DESCRIPTION"));
			if (description == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:DESCRIPTION",
						"META-INF/MANIFEST.MF:DESCRIPTION");
			}
			restoreInfo.getInfo().setDescription(description);

			String backupFilePath = attrs.getValue(new Attributes.Name("FILE-PATH"));
			if (backupFilePath == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:FILE-PATH",
						"META-INF/MANIFEST.MF:FILE-PATH");
			}
			restoreInfo.getInfo().setPath(backupFilePath);

			String productVersion = attrs.getValue(new Attributes.Name("PRODUCT-VERSION"));
			if (productVersion == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:PRODUCT-VERSION",
						"META-INF/MANIFEST.MF:PRODUCT-VERSION");
			}
			restoreInfo.getKLMInfo().setProductVersion(productVersion);

			String sourceOSDescription = attrs.getValue(new Attributes.Name("SOURCE-OS-DESCRIPTION"));
			if (sourceOSDescription == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:SOURCE-OS-DESCRIPTION",
						"META-INF/MANIFEST.MF:SOURCE-OS-DESCRIPTION");
			}
			restoreInfo.getSourceOS().setDescription(sourceOSDescription);

			String sourceOSType = attrs.getValue(new Attributes.Name("SOURCE-OS-TYPE"));
			if (sourceOSType == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:SOURCE-OS-TYPE",
						"META-INF/MANIFEST.MF:SOURCE-OS-TYPE");
			}
			restoreInfo.getSourceOS().setType(sourceOSType);

			String timestamp = attrs.getValue(new Attributes.Name("BACKUP_TIMESTAMP"));
			if (timestamp == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:BACKUP_TIMESTAMP",
						"META-INF/MANIFEST.MF:BACKUP_TIMESTAMP");
			}
			// The timestamp must be in XML Schema lexical form. A factory configuration error is
			// only traced and leaves the time unset, while a malformed value throws
			// IllegalArgumentException and ends in CTGKM0908E.
			try {
				//set time
				restoreInfo.getInfo().setTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(timestamp));				
			} catch (DatatypeConfigurationException e) {
				debug.trace("klmapi", CLASS_NAME,"Error while setting time", e);
			}

			String backupVersion = attrs.getValue(new Attributes.Name("BACKUP-VERSION"));
			if (backupVersion == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:BACKUP-VERSION",
						"META-INF/MANIFEST.MF:BACKUP-VERSION");
			}
			restoreInfo.getInfo().setVersion(backupVersion);

			String productHomeDir = attrs.getValue(new Attributes.Name("PRODUCT-HOME"));
			if (productHomeDir == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:PRODUCT-HOME",
						"META-INF/MANIFEST.MF:PRODUCT-HOME");
			}
			restoreInfo.getKLMInfo().setProductHome(productHomeDir);

			String createdBy = attrs.getValue(new Attributes.Name("CREATED-BY"));
			if (createdBy == null) {
				throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:CREATED-BY",
						"META-INF/MANIFEST.MF:CREATED-BY");
			}

			restoreInfo.getInfo().setCreatedBy(createdBy);

			// PBE_ALGORITHM is optional, and ALGORITHM wins when both are present: PBE_ALGORITHM=X
			// without ALGORITHM gives X, and neither attribute gives AES.
			String pbeAlgorithm = attrs.getValue(new Attributes.Name("PBE_ALGORITHM"));
			if (pbeAlgorithm != null)
				restoreInfo.getInfo().setAlgorithm(pbeAlgorithm);

			String algorithm = attrs.getValue(new Attributes.Name("ALGORITHM"));
			if (algorithm == null) {
				// Without an ALGORITHM attribute, use the PBE algorithm if there is one; otherwise the default.
				if (pbeAlgorithm != null)
					algorithm = pbeAlgorithm;
				else
					algorithm = "AES";
			}

			restoreInfo.getInfo().setAlgorithm(algorithm);
			
			// Each named manifest section describes one stored jar entry, keyed by entry name; the
			// order of the file list, and so the restore order, follows this map's iteration
			// order.
			Map<String, Attributes> entries = manifest.getEntries();
			// Add each file from the manifest to the restoreInfo bean, together with its modified time
			// and its backup type
			for (Map.Entry<String, Attributes> entry : entries.entrySet()) {
				// Read the manifest entry.
				String jarEntryName = entry.getKey();
				Attributes entryAttributes = entry.getValue();
				// BACKUP-TYPE, ITEM-TYPE and ORIGINAL-FILE-PATH are required in every section, and
				// the section must name an entry that exists in the jar.
				String backupTypeName = entryAttributes.getValue(new Attributes.Name("BACKUP-TYPE"));
				if (backupTypeName == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:BACKUP-TYPE",
							"META-INF/MANIFEST.MF:BACKUP-TYPE");
				}
				String itemTypeName = entryAttributes.getValue(new Attributes.Name("ITEM-TYPE"));
				if (itemTypeName == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:ITEM-TYPE",
							"META-INF/MANIFEST.MF:ITEM-TYPE");
				}
				
				FileType item = null;
				String destinationPath = entryAttributes.getValue(new Attributes.Name("ORIGINAL-FILE-PATH"));
				if (destinationPath == null) {
					throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:ORIGINAL-FILE-PATH",
							"META-INF/MANIFEST.MF:ORIGINAL-FILE-PATH");
				}

				JarEntry jarEntry = jarFile.getJarEntry(jarEntryName);
				if (jarEntry == null) {
					throwInvalidJarException(jarFile.getName(), jarEntryName, destinationPath);
				}

				// DATABASE items keep no path, size or date, and their ITEM-TYPE is narrowed to
				// META_DATA or UNKNOWN.
				if (backupTypeName.equals(BackupTypeV2V.BACKUP_TYPE.DATABASE.name())){
				    item = new FileType();
					if(itemTypeName.equals(BackupTypeV2V.ITEM_TYPE.META_DATA.name())) {
						item.setType(BackupTypeV2V.ITEM_TYPE.META_DATA.name());
						restoreInfo.getFiles().add(item);
					}
					else {
						item.setType(BackupTypeV2V.ITEM_TYPE.UNKNOWN.name());
						restoreInfo.getFiles().add(item);
					}
					// it will continue and set the backuptype and file name at the end.
                } else if (backupTypeName.equals(BackupTypeV2V.BACKUP_TYPE.FILE.name())) {
                    // FILE items carry the original path, which is used later to compute the
                    // restore destination, plus a required date and size.
                    item = new FileType();
					// original file path, used to compute the restore destination
					item.setPath(destinationPath);

					String fileDate = entryAttributes.getValue(new Attributes.Name("FILE-DATE"));
					if (fileDate == null) {
						throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:FILE-DATE",
								"META-INF/MANIFEST.MF:FILE-DATE");
					}
					
					GregorianCalendar cal = new GregorianCalendar();			
					// A FILE-DATE that does not match DATE_FORMAT throws KLMException, which ends
					// in CTGKM0908E.
					cal.setTime(getTimestampFromFormattedString(DATE_FORMAT, fileDate, TimeZone.getTimeZone("GMT")));
					try {
						//set last modified time					
						item.setLastModifiedTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(cal));							
					} catch (DatatypeConfigurationException e) {
						debug.trace("klmapi", CLASS_NAME,"Error while setting last modified time", e);
					}
				
					String fileSize = entryAttributes.getValue(new Attributes.Name("FILE-SIZE"));
					if (fileSize == null) {
						throwInvalidJarException(backupFile.getAbsolutePath(), "META-INF/MANIFEST.MF:FILE-SIZE",
								"META-INF/MANIFEST.MF:FILE-SIZE");
					}
					// FILE-SIZE must be a decimal integer; otherwise the BigInteger constructor
					// throws NumberFormatException and the read fails with CTGKM0908E.
					item.setSize( new BigInteger (fileSize));
					
				// Any ITEM-TYPE other than CONFIG is stored as KEYSTORE.
				if(itemTypeName.equals(BackupTypeV2V.ITEM_TYPE.CONFIG.name())) {
					item.setType(BackupTypeV2V.ITEM_TYPE.CONFIG.name());
					restoreInfo.getFiles().add(item);
				}
				else
				    {
					item.setType(BackupTypeV2V.ITEM_TYPE.KEYSTORE.name());
					restoreInfo.getFiles().add(item);
				    }
				}
				// Reached for both accepted backup types; any other BACKUP-TYPE leaves item null,
				// so this call throws and the read fails with CTGKM0908E.
				item.setBackupType(backupTypeName);
				item.setName(jarEntryName);
			}
			debug.exit("klmapi", CLASS_NAME, "readBackupDescriptor", restoreInfo);
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				String messageId = CTGKM0908E;
				Object[] args = {backupFile.getCanonicalPath()};
				debug.trace("klmapi", CLASS_NAME, "readBackupDescriptor", t);
				debug.trace("klmapi", CLASS_NAME, "readBackupDescriptor", resource.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			try {
                if(jarFile != null)
                    jarFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		
		return restoreInfo;
	}

	/**
	 * Parses with a new SimpleDateFormat on each call; a null zone leaves the JVM default zone in
	 * place, and a ParseException is wrapped in KLMException.
	 */
	public static Date getTimestampFromFormattedString(String format, String date, TimeZone zone) throws KLMException
    {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		if (zone != null)
			formatter.setTimeZone(zone);

		try {
			return formatter.parse(date);
		} catch (ParseException e) {
			throw new KLMException(e);
		}
	}

	/**
	 * Restore only the Config files.
	 * 
	 * @throws KLMException
	 */
	private void restoreConfigurationFiles() throws KLMException {
		// Restores CONFIG items other than datastore.properties into <config location>/config,
		// keeping a UUID-named copy of any file about to be replaced, then lets the migration
		// handler convert the SKLM and replication config files.
		List<FileType> items = backupInfo.getFiles();
		JarFile jarFile = null;
		try {
            jarFile = new JarFile(restoreFile);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
		try {
    		for (FileType configFile : items) {
    			if (configFile.getType().equals(BackupTypeV2V.ITEM_TYPE.CONFIG.name())) {
    			    if(!configFile.getName().endsWith("datastore.properties")) {
                            String destFile = resolveDestinationForConfigFile(configFile);
                            // source is the file that will be replaced on disk; for legacy names
                            // it points at the SKLM-named file instead of the extract target, so
                            // .../config/TKLMgrConfig.properties gives the source
                            // .../config/SKLMConfig.properties.
                            File source = new File(destFile);
                            // older config file names are restored under the SKLM name
                            if(configFile.getName().endsWith("TKLMgrConfig.properties")
                                    || configFile.getName().endsWith("KeyManagerConfig.properties") ) {
                                String sklmFile = null;
                                if(configFile.getName().endsWith("TKLMgrConfig.properties")) {
                                    sklmFile = destFile.replace("TKLMgrConfig.properties", "SKLMConfig.properties");
                                } else {
                                    sklmFile = destFile.replace("KeyManagerConfig.properties", "SKLMConfig.properties");
    
                                }
                                source = new File(sklmFile);
                            }
                    
                        // ReplicationTKLMgrConfig.properties also ends with
                        // TKLMgrConfig.properties, so the branch above already mapped it to
                        // ReplicationSKLMConfig.properties; this sets the same file.
                        if(configFile.getName().endsWith("ReplicationTKLMgrConfig.properties")) {
                            String sklmFile = destFile.replace("ReplicationTKLMgrConfig.properties", "ReplicationSKLMConfig.properties");
                            source = new File(sklmFile);
                        }
    
                            // keep a copy of the existing file before overwriting it
                            if(source.exists()) {
                                String sourcePath = source.getParent();
                                UUID uuid = UUID.randomUUID();
                            String targetFileName = source.getName() + "_" + uuid + ".backup";
                            String targetFilePath = sourcePath + File.separator + targetFileName;
                                File target = new File(targetFilePath);
                                target.setLastModified(source.lastModified());
                        try {
                            FileUtil.copy(source, target);
                        } catch (IOException e) {
                                    String messageId = CTGKM0909E;
                                    Object[] args = {source.getAbsolutePath()};
                                    debug.trace("klmapi", CLASS_NAME, "restoreConfigurationFiles", e);
                                    debug.trace("klmapi", CLASS_NAME, "restoreConfigurationFiles", resource.getFormattedString(messageId, args));
                                    throw new KLMException(messageId, args);
                        }
                    }
                            // The archive entry is written under its own archived name, not under
                            // the SKLM name chosen for source.
                            JarFileUtilsV2V.extract(jarFile, configFile, destFile , p2enc,
                    tempDirFile, backupInfo.getInfo().getAlgorithm(), backupKey);
        		    
                        // Converts the extracted file into the SKLM-named file, and for an
                        // archived SKLMConfig.properties both arguments are the same path.
                        // Replication files match these suffixes too, so they pass through here as
                        // well as through the replication branch below.
                        if(configFile.getName().endsWith("TKLMgrConfig.properties")
                                || configFile.getName().endsWith("KeyManagerConfig.properties")
                                || configFile.getName().endsWith("SKLMConfig.properties")) {
                            String sklmFile = null;
                            if(configFile.getName().endsWith("TKLMgrConfig.properties")) {
                                sklmFile = destFile.replace("TKLMgrConfig.properties", "SKLMConfig.properties");
                            } else if (configFile.getName().endsWith("KeyManagerConfig.properties")){
                                sklmFile = destFile.replace("KeyManagerConfig.properties", "SKLMConfig.properties");
                            }  else {
                                sklmFile = destFile;
                            }

                            migrationHandler.migrateSKLMConfigData(sklmFile, destFile);
                            backupStatus.setConfigFilesBackup(true);
                        }
    
                        if(configFile.getName().endsWith("ReplicationTKLMgrConfig.properties")
                                || configFile.getName().endsWith("ReplicationSKLMConfig.properties")) {
                            String sklmFile = null;
                            if(configFile.getName().endsWith("ReplicationTKLMgrConfig.properties")) {
                                sklmFile = destFile.replace("ReplicationTKLMgrConfig.properties", "ReplicationSKLMConfig.properties");
                            } else {
                                sklmFile = destFile;
                            }
                    
                            migrationHandler.migrateSKLMReplicationConfigData(sklmFile, destFile);
                            backupStatus.setReplicationFilesBackup(true);
                        }
    
                        // Remembered for migrateUserRoles, which restore calls after this method.
                        if(configFile.getName().endsWith("UsersRolesGroups.txt")) {
                            userGroupFilePath = destFile;
                        }
    			    }
    			}
    		}
			// Reloads both configurations so the steps after this one read the restored values.
			Config.getInstance().reload();
			DataStoreConfig.getInstance().reload();
		}
		finally {
		    try {
		        if(jarFile != null)
		            jarFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Compute the path to restore the Config file
	 */
	private String resolveDestinationForConfigFile(FileType configFile) throws KLMException {
		// As with keystores, only the file name is kept: an original path such as
		// C:\app\config\x.properties maps to <config location>/config/x.properties.
		String origFilePath = configFile.getPath();
		
		String fileName = getName(origFilePath);		
		String tklmConfigDirPath = BackupRestoreUtils.getConfigLocation() + File.separator + "config";	
		return tklmConfigDirPath + File.separator + fileName;
	}

	/**
	 * Extract the file name from the path
	 * 
	 * @param path
	 *            The path of the file, with either kind of separator
	 * @return The file name
	 */
	private static String getName(String path) {
		// Takes the text after the last backslash, then the text after the last slash within that,
		// so mixed separators work: a\b/c.txt gives c.txt by way of b/c.txt. With no separator,
		// lastIndexOf gives -1 and substring(0) returns the whole path; a path ending in a
		// separator gives an empty name.
		String name = null;
		int lastIndex = path.lastIndexOf("\\");
		if (lastIndex != -1) {
			String tempName = path.substring(lastIndex + 1);
			lastIndex = tempName.lastIndexOf("/");
			if (lastIndex != -1)
				name = tempName.substring(lastIndex + 1);
			else
				name = tempName;
		}

		else {
			lastIndex = path.lastIndexOf("/");
			name = path.substring(lastIndex + 1);
		}
		return name;
	}

	/**
	 * Parent of the temp folder; set by createTempDir and used by restore to locate BackupStatus.
	 */
	String backupDir = null;
	/**
	 * Creates <resolved backup dir>/<archive file name>_restore from the directory resolved for
	 * null, so backup.jar gives backup.jar_restore.
	 */
	private File createTempDir() throws KLMException, IOException {
		//get the temporary folder path where it will extract the goods
		String tempPath = BackupRestoreUtils.resolveBackupDirectory(null);
		backupDir = tempPath;
		String restoreFileName = restoreFile.getName();
		String tempDirName = restoreFileName + "_restore";
		
		return BackupRestoreUtils.createTempDirectory(tempPath, tempDirName);
	}

	/**
	 * This method restores the database
	 * 
	 * @throws KLMException
	 */
	private void restoreDatabase() throws KLMException {
		// Every DATABASE item (META_DATA or UNKNOWN) is extracted and restored, and each must have
		// an entry name ending in META_DATA_tklmDbArchive.jar; otherwise the restore stops with a
		// message to check the archive.
		List<FileType> files = backupInfo.getFiles();

		String destFileStr = null;

		for (int i = 0; i < files.size(); i++) {

			FileType metadataItem = files.get(i);

			if (metadataItem.getBackupType().equals(BackupTypeV2V.BACKUP_TYPE.DATABASE.name())) {
				destFileStr = extractDB2BackupFile(metadataItem);
				if(!destFileStr.endsWith("META_DATA_tklmDbArchive.jar"))
				    throw new KLMException("Verify you are trying to restore the correct backup archive file");
				
				if(!isStandalone){
					DataStoreLocal ds = BackupRestoreUtils.getDataStore();
					// Server mode restores through the data-store bean and standalone mode through
					// DBBackupV2V; both get the temp dir, the extracted archive and the source
					// product version.
					ds.restore(tempDirFile.getAbsolutePath(), destFileStr, backupInfo.getKLMInfo().getProductVersion());
				} else {
					DBBackupV2V.getInstance().restoreDatabase(tempDirFile.getAbsolutePath(), destFileStr, backupInfo.getKLMInfo().getProductVersion());
				}
			}
		}
	}

	/**
	 * This method extracts the Metadata
	 *@param dbFileItem
	 * @return path of the extracted file
	 * @throws KLMException
	 */
	private String extractDB2BackupFile(FileType dbFileItem) throws KLMException {
		String restoreDB2Location = tempDirFile.getAbsolutePath();
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(restoreFile);
			// The entry name is appended to the temp dir, and the canonical result must start with
			// the canonical temp dir plus a separator; a name such as ../x resolves outside it and
			// is rejected with CTGKM0912E before anything is written.
			String destFile = restoreDB2Location + File.separator + dbFileItem.getName();
			String baseDirPath = new File(restoreDB2Location).getCanonicalPath();
			String destCanonicalPath = new File(destFile).getCanonicalPath();
			if (!destCanonicalPath.startsWith(baseDirPath + File.separator)) {
				throwInvalidJarException(jarFile.getName(), dbFileItem.getName(), destFile);
			}
			JarFileUtilsV2V.extract(jarFile, dbFileItem, destFile, p2enc, tempDirFile, backupInfo.getInfo().getAlgorithm(), backupKey);
			return destFile;
		} catch (IOException e) {
			e.printStackTrace(System.out);
			// IO errors, including a failed canonical path lookup, surface as KLMException.
			throw new KLMException(e);
		} finally {
		    try {
                if(jarFile != null)
                    jarFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * True unless main reads a RESTORE_CLEANUP_DIR other than y; false keeps the extracted temp
	 * files after the restore.
	 */
	private boolean cleanupTempDirectory = true;

	/**
	 * Reset variables used for restore
	 */
	private void cleanup()
	{
        // Scheduler tasks are recreated only in server mode, and a failure there is logged, not
        // thrown; the temp directory is deleted only if it exists and cleanup is enabled.
        try {
            if (!isStandalone)
            {
    			try
                {
    				recreateSchedulerTasks();
    			} catch (KLMException e)
                {
    				debug.trace("klmapi", CLASS_NAME, "cleanup", "Error recreating scheduled tasks", e);
    			}
            }
        	
        	if(tempDirFile != null && tempDirFile.exists() && cleanupTempDirectory) { 
        		FileUtil.deleteDirectory(tempDirFile); 
        	}
        } finally {
            // Reset even if deletion fails, so the next restore starts without this run's archive
            // or descriptor.
            tempDirFile = null;
            restoreFile = null;
            backupInfo = null;
            restoreId = null;
            progress = BackupService.RESTORE_PROGRESS.IDLE.ordinal();
        }

	}

	/**
	 * Create the scheduled task from the restored database
	 * 
	 * @throws KLMException
	 */
	private void recreateSchedulerTasks() throws KLMException {
		// Lists every task by the pattern % and reloads each one by its id.
		SchedulerService service = SchedulerService.getInstance();
		Collection<KLMSchedulerTaskStatus> tasks = service.listTasks("%");

		if (tasks == null || tasks.size() == 0)
			return;

		// Rollover tasks of the three system types are grouped in sets ordered by
		// TaskDueDateComparator and handled after the loop; as with any TreeSet, a task the
		// comparator ranks equal to one already present is not added.
		Set<KLMSchedulerTask> sortedLTORollloverTaskSet = new TreeSet<KLMSchedulerTask>(new TaskDueDateComparator());
		Set<KLMSchedulerTask> sortedJAGSystemDefaultRollloverTaskSet = new TreeSet<KLMSchedulerTask>(
				new TaskDueDateComparator());
		Set<KLMSchedulerTask> sortedJAGSystemPartnerRollloverTaskSet = new TreeSet<KLMSchedulerTask>(
				new TaskDueDateComparator());

		for (KLMSchedulerTaskStatus taskStatus : tasks) {
			String taskId = taskStatus.getTaskId();
			KLMSchedulerTask task = service.getTaskInfo(taskId);

			String taskType = task.getTaskType();

			if (taskType.equalsIgnoreCase("LTO_DEFAULT_SYSTEM_ROLLOVER")) {
				sortedLTORollloverTaskSet.add(task);
				continue;
			}

			if (taskType.equalsIgnoreCase("JAG_SYSTEM_DEFAULT_ROLLOVER")) {
				sortedJAGSystemDefaultRollloverTaskSet.add(task);
				continue;
			}

			if (taskType.equalsIgnoreCase("JAG_SYSTEM_PARTNER_ROLLOVER")) {
				sortedJAGSystemPartnerRollloverTaskSet.add(task);
				continue;
			}

			// Every other task is cancelled and resubmitted as stored; a failure is logged and the
			// loop moves on.
			try {				
				service.cancelTask(taskId, true);
				service.submitTask(task);
			} catch (KLMException e) {
				debug.trace("klmapi", CLASS_NAME, "recreateSchedulerTasks", e);
			}
		}

		// One time value is shared by all three groups, so all of them judge past and future
		// against the same instant.
		long now = new Date().getTime();
		recreateSchedulerRolloverTasks(sortedLTORollloverTaskSet, now);
		recreateSchedulerRolloverTasks(sortedJAGSystemDefaultRollloverTaskSet, now);
		recreateSchedulerRolloverTasks(sortedJAGSystemPartnerRollloverTaskSet, now);
	}

	/**
	 * Recreate the scheduler rolover tasks
	 * 
	 * @param sortedRollloverTaskSet
	 * @param now
	 */
	private void recreateSchedulerRolloverTasks(Set<KLMSchedulerTask> sortedRollloverTaskSet, long now) throws KLMException {
		// Walks the set in comparator order: tasks starting after now are resubmitted, and among
		// tasks at or before now only the first one resubmitted without error is kept while every
		// later one is cancelled. With now 1000 and start times in order 500, 800, 2000, the task
		// at 500 is resubmitted, 800 is cancelled and 2000 is resubmitted; if resubmitting 500
		// failed, 800 would be tried next.
		if (sortedRollloverTaskSet == null || sortedRollloverTaskSet.size() == 0)
			return;

		boolean latestRolloverDone = false;

		SchedulerService service = SchedulerService.getInstance();

		// iterate through the newSorted Set which has sorted set
		for (KLMSchedulerTask task : sortedRollloverTaskSet) {
			String taskId = task.getTaskId();
			Date d = task.getStartTime();
			// if the current date is less that the task start date then it is a future task.
			if (d.getTime() > now) {
				try {
					service.cancelTask(taskId, true);
					service.submitTask(task);
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", e);
				}

			} else {

				if (latestRolloverDone == false) {
					try {
						debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", "Setting latest rollover to:\n"
								+ task);
						service.cancelTask(taskId, true);
						service.submitTask(task);
						latestRolloverDone = true;
					} catch (KLMException e) {
						debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", e);
					}
				} else {
					try {
						service.cancelTask(taskId, true);
						debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", "Canceling invalid rollover:\n"
								+ task);
					} catch (KLMException e) {
						debug.trace("klmapi", CLASS_NAME, "recreateSchedulerRolloverTasks", e);
					}

				}
			}
		}
	}

	/**
	 * Runs as the server subject: stops the scheduler named by TKLM_SCHEDULER_JNDI_NAME and pauses
	 * both data sources. A KLMException thrown inside the action is rethrown as is, and any other
	 * exception is wrapped.
	 */
	private void stopDB2ResourcesAndScheduler() throws KLMException {
		try {
			Subject subject = null;

			try {
				subject = ContextManagerFactory.getInstance().getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "stopDB2ResourcesAndScheduler", e.getMessage());
				throw new KLMException(e);
			}

			// runAsSpecified runs the action under the given subject; a checked exception from it
			// arrives wrapped in PrivilegedActionException, which is unwrapped below.
			ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction() {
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
			if (e instanceof KLMException)
				throw (KLMException) e;
			else {
				debug.trace("klmapi", CLASS_NAME, "stopDB2ResourcesAndScheduler", e.getMessage());
				throw new KLMException(e);
			}
		}
	}

	/**
	 * Counterpart of the pause above: resumes both data sources as the server subject but leaves
	 * the scheduler alone.
	 */
	private void startDB2Resources() throws KLMException {
		try {
			Subject subject = null;

			try {
				subject = ContextManagerFactory.getInstance().getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "startDB2Resources, without starting scheduler", e.getMessage());
				throw new KLMException(e);
			}

			ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					client.resumeDataSource(TKLM_DATASOURCE_NAME);
					client.resumeDataSource(TKLM_SCHEDULER_XA_DATASOURCE_NAME);
					return null;
				}
			});
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof KLMException)
				throw (KLMException) e;
			else {
				debug.trace("klmapi", CLASS_NAME, "startDB2Resources", e.getMessage());
				throw new KLMException(e);
			}
		}
	}

	/**
	 * Called from restore's finally block in server mode; starts the scheduler as the server
	 * subject, with the same exception unwrapping.
	 */
	private void startScheduler() throws KLMException {
		try {
			Subject subject = null;

			try {
				subject = ContextManagerFactory.getInstance().getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "startScheduler", e.getMessage());
				throw new KLMException(e);
			}
			ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					client.startScheduler(TKLM_SCHEDULER_JNDI_NAME);
					return null;
				}
			});
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof KLMException)
				throw (KLMException) e;
			else {
				debug.trace("klmapi", CLASS_NAME, "startScheduler", e.getMessage());
				throw new KLMException(e);
			}
		}
	}

	//Migration Related Code
	private Properties loadTKLMInstallValues(String version,
            String db2Pwd, MigrationConfigV2V migrationConfig) throws Exception {
        // Reads the details file, renames its keys to DB_* names, sets the local address and the
        // given password, and registers the properties with the migration config.
        Properties props = loadInstalledDB2Details(version);
        
        loadDataSourceProperties(props, db2Pwd, migrationConfig);
        migrationConfig.addAdditonalProperties(props);
        
        return props;
    }

    /**
     * Moves one value to one or more new keys and drops the old key; nothing happens if the old
     * key is absent. For example, DB2ADMIN=admin with new keys DB_USER and DB_SCHEMA yields both
     * set to admin.
     */
    private void reMapProperty(Properties props, String oldKey, String[] newKeys) {
        String val = (String) props.remove(oldKey);
        if (val != null) {
            for (int i = 0; i < newKeys.length; i++) {
                props.setProperty(newKeys[i], val);
            }
        }
    }
    
    /**
     * Always uses the sklm27properties directory, whatever version is passed.
     */
    protected Properties loadInstalledDB2Details(String version) throws Exception {
        String db2DetailsDir = null;
        db2DetailsDir = DB_DETAILS_DIR_SKLM_V26;
        return getDB2Properties(db2DetailsDir);
    }

    private Properties getDB2Properties(String db2DetailsDir)
            throws Exception {
        // Get the DB2 details
        String db2DetailsFile;
        String sysDrive = null;
        // On Windows the file is %SystemDrive%/sklm27properties/db2srcit.txt; elsewhere it is
        // /sklm27properties/db2unix.srcit, or $HOME/sklm27properties/db2unix.srcit when
        // /sklm27properties is not a directory.
        if (Util.isWindows()) {
            sysDrive = System.getenv("SystemDrive");
            db2DetailsFile = sysDrive + "/" + db2DetailsDir + "/"
                    + DB_DETAILS_FILE;
        } else {
            db2DetailsDir = "/" + db2DetailsDir;
            File db2Dir = new File(db2DetailsDir);
            if (!db2Dir.isDirectory()) {
                sysDrive = System.getenv("HOME");
                db2DetailsDir = sysDrive + db2DetailsDir;
            }
            db2DetailsFile = db2DetailsDir + "/" + DB_LINUX_DETAILS_FILE;
        }
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(db2DetailsFile);
            StringBuffer cnts = new StringBuffer();
            int ch = -1;
            // Reads one byte at a time and widens each to a char, so the contents are decoded as
            // single-byte text.
            while ((ch = fis.read()) != -1) {
                cnts.append((char) ch);
            }
            String contents = cnts.toString();
            // strip shell "export " prefixes so the file can be read as properties
            if (contents.startsWith("export ")) {
                while (contents.indexOf("export ") != -1) {
                    contents = contents.replaceFirst("export ", "");
                }
            }
            props.load(new ByteArrayInputStream(contents.getBytes()));
        } catch (Exception e) {
            throw new Exception("No DB2 details file found with name = "
                    + db2DetailsFile);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return props;
    }
    
    /**
     * True only for a non-blank version starting with 1.; the check runs on the untrimmed string,
     * so 1.0 is true but a version with a leading space is false.
     */
    public static boolean isTKLMV1(String version){
        if (version != null && version.trim().length() != 0)
            return version.startsWith("1.");
        else return false;
    }

    private static final String EXPORT = "export ";
    private static final String WAS_HOME = "WAS_HOME";
    
    private void loadDataSourceProperties(Properties props, String db2Pwd, MigrationConfigV2V migrationConfig) throws Exception {

        reMapProperty(props, DB2DBNAME, new String[] { "DB_NAME" });
        reMapProperty(props, DB2ADMIN, new String[] { "DB_USER", "DB_SCHEMA" });
        reMapProperty(props, DB2PORTSTART, new String[] { "DB_PORT" });
        reMapProperty(props, DB2ADMINPWD, new String[] { "DB_PASSWORD" });

        props.setProperty("DB_IP", "127.0.0.1");        
        props.setProperty("DB_PASSWORD", db2Pwd);
        migrationConfig.addAdditonalProperties(props);     
    }
    
	/**
	 * Check back-up data before actually changing any data in the current
	 * system. This involves verifying that the config file stored in the jar
	 * file can be decrypted and read
	 */
	private void checkPreconditions() throws KLMException {
		// Fails first if the archive is incompatible, then trial-decrypts one config file into the
		// temp directory.
		RestoreCompatibilityResolver.isCompatible(backupInfo);
		List<FileType> items = backupInfo.getFiles();
		JarFile jarFile = null;
		try {
            jarFile = new JarFile(restoreFile);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
		
		try {
    		for (FileType item : items) {
    			if (item.getType().equals(BackupTypeV2V.ITEM_TYPE.CONFIG.name())) {
    				String jarEntryName = item.getName();
    				// Only the first entry containing tklmgrconfig.properties, and not its
    				// replication variant, is checked, and the method returns after it; an archive
    				// without such an entry passes with no decryption check.
    				if (jarEntryName.toLowerCase().indexOf("tklmgrconfig.properties") != -1 && 
    				jarEntryName.toLowerCase().indexOf("replicationtklmgrconfig.properties") == -1){
    					String origFilePath = item.getPath();
    					File source = new File(origFilePath);
    					File destinationPathFile = new File(tempDirFile.getAbsolutePath(), source.getName());
    					String destinationPath = destinationPathFile.getAbsolutePath();
    					JarFileUtilsV2V.extract(jarFile, item, destinationPath, p2enc, tempDirFile, backupInfo.getInfo().getAlgorithm(), backupKey);
    					Properties props = new Properties();
    					FileInputStream destFileStream = null;
    					try {
    					    destFileStream = new FileInputStream(destinationPathFile);
    					    props.load(destFileStream);
    						destFileStream.close();
    						
    						//Test if there is at least a configuration property key that can be recognized.
    						String testValue = props.getProperty("debug");
    						// A decrypted file must contain the debug or the Audit.event.types
    						// key; if neither is present the password is taken as wrong and
    						// CTGKM0913E is thrown.
    						if (testValue == null) {
    							testValue = props.getProperty("Audit.event.types");
    							if (testValue == null) {
    								String errorMsgId = "CTGKM0913E";
    								Object[] args = { jarFile.getName(), jarEntryName, destinationPath, "" };
    								debug.trace("klmapi", CLASS_NAME, "checkPreconditions", "Incorrect decryption password detected.");
    								throw new KLMException(errorMsgId, args);
    							}
    						}
    						return;
    					} catch (Exception e) {
    						e.printStackTrace();
    						String errorMsgId = "CTGKM0913E";
    						String errorMsg = "I/O error while decrypting and/or decompressing jar file entry.\nJar file: {0}\nEntry name: {1}\nDestination: {2}\nError: {3}";
    						Object[] args = { jarFile.getName(), jarEntryName, destinationPath, "" };
    						debug.trace("klmapi", CLASS_NAME, "checkPreconditions", MessageFormat.format(errorMsg, args), e);
    						throw new KLMException(errorMsgId, args);
    					} 
    				}
    			}

    	
    		}
		}   
		finally {
	            try {
		        if(jarFile != null)
	                jarFile.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	}
		
	/**
     * This method deletes the previous internal keystore file
     * 
     * @throws KLMException
     */
    private void cleanUpPreviousInternalKeystoreFile() throws KLMException {

        // Deletes the fixed file <config location>/keystore/tklmKeystore.jceks; a missing file
        // raises no error.
        String strKeystoreFileToDelete = BackupRestoreUtils.getConfigLocation() + File.separator
                + "keystore" + File.separator + "tklmKeystore.jceks";
        File oKeyStoreFiletoDel = new File(strKeystoreFileToDelete);
        oKeyStoreFiletoDel.delete();
    }

	/**
     * This method deletes the previous replication config file
     * 
     * @throws KLMException
     */
    private void cleanUpPreviousReplicationConfigFile() throws KLMException {

        // Deletes <config location>/config/ReplicationSKLMConfig.properties if it is present.
        String strRepConfigFileToDelete = BackupRestoreUtils.getConfigLocation()
                + File.separator + "config" + File.separator
                + "ReplicationSKLMConfig.properties";
        File oRepConfigFiletoDel = new File(strRepConfigFileToDelete);
        if(oRepConfigFiletoDel.exists())
            oRepConfigFiletoDel.delete();
    }

	/**
	 * Traces a formatted description of the jar, entry and destination, then throws CTGKM0912E
	 * with the same three arguments; inside readBackupDescriptor this is replaced by CTGKM0908E.
	 */
	private static void throwInvalidJarException(String jarName,
			String jarEntryName, String destinationPath) throws KLMException
    {
		String errorMsg = "I/O error while accessing jar file entry.\nJar file: {0}\nEntry name: {1}\nDestination: {2}";
		String errorMsgId = "CTGKM0912E";
		Object[] args = { jarName, jarEntryName, destinationPath };
		debug.trace("klmapi", CLASS_NAME, "readBackupDescriptor", MessageFormat.format(errorMsg, args));
		throw new KLMException(errorMsgId, args);
	}
	
    /**
     * Standalone entry point: reads settings from the restore configuration, loads the database
     * connection details and runs restore in standalone mode. The return code is 0 on success and
     * -1 when an exception reaches the catch below.
     */
    public static void main(String[] args) {
        String userDir = System.getProperty("user.dir");

        
        FileOutputStream fos = null;
        PrintStream ps = null;
        int returnCode = 0;
        try {
            // Opened in append mode, so successive runs add to the same restore.log in the working
            // directory.
            fos = new FileOutputStream(userDir + File.separator + "restore.log", true);
            ps = new PrintStream(new BufferedOutputStream(fos), true);
            // From here on, messages from validate and the restore steps go to the log file, not
            // the console.
            System.setOut(ps);
            System.setErr(ps);
            System.out.println("Starting Restore at " + new Date());
            System.out.println("WAS_HOME=" + System.getenv(WAS_HOME));
            System.out.println("LOC=" +  TKLMUtil.getConfigLocation());
            debug.trace("klmapi", CLASS_NAME, "main", "Starting Restore at " + new Date());
            
            MigrationConfigV2V migrationConfig = MigrationConfigV2V.getRestoreInstance();
            String backupId = migrationConfig.getProperty("BACKUP_ID");
            String restore = migrationConfig.getProperty("RESTORE_FILE");
            String backupPassword = migrationConfig.getProperty("BACKUP_PASSWORD");
            String restoreUserRoles = migrationConfig.getProperty("RESTORE_USER_ROLES");
            String cleanupTempDirectory = migrationConfig.getProperty("RESTORE_CLEANUP_DIR");
            
            // RESTORE_USER_ROLES that is missing or blank means y, and any value other than y in
            // any case means n; RESTORE_CLEANUP_DIR below follows the same rule.
            boolean valid = validate(restoreUserRoles, "RESTORE_USER_ROLES");
            if(!valid) {
                restoreUserRoles = "y";
            } else if(!restoreUserRoles.equalsIgnoreCase("y")){
                restoreUserRoles = "n";
            }
            
            // A missing or blank RESTORE_CLEANUP_DIR means "y". A "y" sets cleanupTempDirectory
            // true, which removes the temporary directory; any other value keeps it.
            valid = validate(cleanupTempDirectory, "RESTORE_CLEANUP_DIR");
            if(!valid) {
                cleanupTempDirectory = "y";
            } else if(!cleanupTempDirectory.equalsIgnoreCase("y")){
                cleanupTempDirectory = "n";
            }
            
            // A missing or blank BACKUP_ID is replaced by backupid plus the current millisecond
            // count.
            valid = validate(backupId, "BACKUP_ID");
            if(!valid){
                backupId = "backupid" + new Date().getTime();
            }
            
            // The backup password and the database password are both mandatory; validate has
            // already logged which one is missing before the exit.
            valid = validate(backupPassword, "BACKUP_PASSWORD");
            
            if(!valid) {
                System.exit(-1);
                return;
            }
            
            // verify DB password
            String db2Pwd = migrationConfig.getProperty("DB_PASSWORD");
            valid = validate(db2Pwd, "DB_PASSWORD");
            
            if(!valid) {
                System.exit(-1);
                return;
            }            
            
            
            // RESTORE_FILE must be set and must name an existing path, otherwise the tool exits
            // with -1.
            if(restore == null) {
                System.out.println("Please specify the Restore File path in configuration file");
                debug.trace("klmapi", CLASS_NAME, "main", "Please specify the Restore File path in configuration file");
                System.exit(-1);
                return;
            }
            
            File restoreFile = new File(restore);
            if(!restoreFile.exists()) {
                System.out.println("Restore File doesn't exsist");
                debug.trace("klmapi", CLASS_NAME, "main", "Restore File doesn't exsist");
                System.exit(-1);
                return;
            }
            
            RestoreHandlerV2V helper = RestoreHandlerV2V.getInstance();
            // BackupStatus is kept in the working directory; presetting backupStatus stops restore
            // from creating it from the backup directory.
            helper.userDir = userDir;
            helper.backupStatus  = BackupStatus.getInstance(userDir);
            
            // Only y, in any case, turns each of these options on.
            helper.restoreUserRoles = restoreUserRoles.equalsIgnoreCase("y") ? true : false;
            helper.cleanupTempDirectory =  cleanupTempDirectory.equalsIgnoreCase("y") ? true : false;           
            
            // Load the DB connection details
            helper.loadTKLMInstallValues("2.7.0", db2Pwd, migrationConfig);
            // Reloaded after the database details were added, so the connection check below uses
            // them.
            migrationConfig.reload();
            
            // The connection is tested before restore, so bad credentials exit early without
            // touching any files.
            if(!DBBackupV2V.isValidDBConnection()) {
                System.out.println("Please check your database credentials");
                debug.trace("klmapi", CLASS_NAME, "main", "Please check your database credentials");
                System.exit(-1);
                return;
            }
            
            //Trigger Restore
            helper.restore( backupId, restore, backupPassword, true);
            
        } catch (Exception e) {
            returnCode = -1;
            System.out.println(e.getMessage());
            if(debug != null )
                debug.trace("klmapi", CLASS_NAME, "main", e);
        } finally {
            // Status is saved once the try block has finished, whether it succeeded or failed,
            // before the log is closed.
            BackupStatus.getInstance(userDir).saveBackupStatus();
            if(ps != null)
                ps.println("Ending Restore at " + new Date());
            if(debug != null )
                debug.trace("klmapi", CLASS_NAME, "main", "Ending Restore at " + new Date());
            
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(ps!= null)
                ps.close();
        }
        System.exit(returnCode);
    }
    
    /**
     * For null or whitespace-only input, prints which property is missing or empty and returns
     * false; any other string is accepted as is.
     */
    private static boolean validate(String field, String fieldProperty) {
        if (field == null) {
            System.out.println("The field specified by the " + fieldProperty + " is missing");
            return false;
        }
        
        if ("".equals(field.trim())) {
            System.out.println("The field specified by the " + fieldProperty + " is empty");
            return false;
        }   
        return true;
    }
    
    /**
     * Path of the extracted UsersRolesGroups.txt, set during the config restore and passed to
     * migrateUserRoles.
     */
    private String userGroupFilePath;
    /**
     * Set only by main; a server-side restore keeps false and skips both admin authentication and
     * user-role migration.
     */
    private boolean  restoreUserRoles = false;
    /**
     * Working directory passed to migrateUserRoles; set only by main.
     */
    private String userDir;
}
