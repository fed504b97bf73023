/*
 * Creates a migration backup of a key manager installation and packs it into a single jar. main
 * reads backup.properties through MigrationConfigEKM21, redirects output to backup.log and calls
 * backup on the singleton handler. backup runs the steps in order: initialize loads
 * KeyManagerConfig.properties from the home directory, then configuration files, keystore paths
 * and a database backup are gathered as FileType items in the Backup model, and createManifest and
 * JarFileUtilsEKM21.write produce the jar. All per-run state lives in instance fields that
 * initialize fills and cleanup resets, and the isRunning flag stops two runs from overlapping.
 */
package com.ibm.sklm.server.migrate.ekm21.backup;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.sklm.server.migrate.ekm21.backup.util.BackupService;
import com.ibm.sklm.server.migrate.ekm21.backup.util.EKMBackupRestoreUtils;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.sklm.server.migrate.ekm21.backup.util.FileUtil;
import com.ibm.sklm.server.migrate.ekm21.common.Util;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;
import com.ibm.sklm.server.migrate.ekm21.manifest.schema.Backup;
import com.ibm.sklm.server.migrate.ekm21.manifest.schema.FileType;
import com.ibm.sklm.server.migrate.ekm21.manifest.schema.InfoType;
import com.ibm.sklm.server.migrate.ekm21.manifest.schema.KLMType;
import com.ibm.sklm.server.migrate.ekm21.manifest.schema.SourceOSType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.crypto.KeyGenerator;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Singleton that holds the state of one backup run in instance fields; backup fills them step by
 * step and cleanup clears most of them in its finally block, so the steps share data through these
 * fields rather than through parameters.
 */
public class BackupHandlerEKM21 implements MigrationConfigPropertiesEKM21,BackupTypeEKM21 {

	/**
	 * Goes into BACKUP_FILENAME_PREFFIX and into the manifest's BACKUP-VERSION attribute.
	 */
	public static final String EKM_VERSION="2.1.0.0";

    static final String CTGKM0901E = "CTGKM0901E";

    public static final String CTGKM0903W = "CTGKM0903W";

    static final String CTGKM0904W = "CTGKM0904W";

    static final String CTGKM0905E = "CTGKM0905E";

    static final String CTGKM0906E = "CTGKM0906E";

    static final String CTGKM0907E = "CTGKM0907E";

    static final String CTGKM0908E = "CTGKM0908E";

    static final String CTGKM0909E = "CTGKM0909E";

    static final String CTGKM0915W = "CTGKM0915W";

    private static final String CLASS_NAME = BackupHandlerEKM21.class.getName();

    /**
     * Appended to backupFileName to form the jar path, and to the rebuilt name in
     * getLastUpdatedFile.
     */
    private static final String BACKUP_FILENAME_EXTENSION = ".jar";

    /**
     * Per-entry FILE-DATE pattern in the manifest; createManifest formats it in GMT, so the zone
     * part is always "+0000".
     */
    private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ssZ";

    public static final String PRODUCT_VERSION = "EKM21";

    public static final String BACKUP_FILENAME_SUFFIX = "migration_backup";

    public static final String REPLICATION_BACKUP_FILENAME_PREFFIX = "replicationBackup";
    public static final String BACKUP_FILENAME_PREFFIX = "ekm_v"+EKM_VERSION+"_";
    public static final String JCEKS = "JCEKS";

    /**
     * Key length in bits passed to KeyGenerator.init in createBackupKey.
     */
    private static final int AES_ALGORITHM_KEY_SIZE = 256;

    /**
     * Directory used by loadInstalledDB2Details when the version starts with "2.1";
     * DB_DETAILS_DIR_PATH_V2 is used for every other version, null included.
     */
    private static final String DB_DETAILS_DIR_PATH_V1 = "tklmtemp";

    private static final String DB_DETAILS_DIR_PATH_V2 = "tklmV2properties";

    /**
     * File read from the chosen directory on Windows; DB_LINUX_DETAILS_FILE is read on other
     * systems.
     */
    private static final String DB_DETAILS_FILE = "db2srcit.txt";

    private static final String DB_LINUX_DETAILS_FILE = "db2unix.srcit";

    private static final String DEFAULT_DESCRIPTION = "Backup Description";

    /**
     * Used as a monitor in backup; because string literals are interned, any code that
     * synchronizes on an equal literal shares this same lock.
     */
    protected static final String BACKUP_RESTORE_LOCK = "BACKUP_RESTORE_LOCK";
    
    /**
     * Alias under which createBackupKey stores the generated key in the JCEKS store.
     */
    public static final String BACKUP_KEY_ALIAS = "backup-key-alias";

    /**
     * Full file name of the backup key store, created inside tempDirFile and therefore removed
     * with that directory by cleanup.
     */
    public static final String BACKUP_KEY_STORE_FILE_EXTENSION = "backupKeyStore.jceks";
    
    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    static BackupHandlerEKM21 theInstance = null;

    static EKM21Debug debug = EKM21Debug.getInstance();


    /**
     * Set at the start of initialize; it supplies both the jar name timestamp and the manifest
     * time. cleanup clears it.
     */
    private Date startTimestamp;

    /**
     * Set from the backup argument, resolved in initialize and stripped of one trailing slash
     * before the jar path is built.
     */
    private String backupRootDir;

    /**
     * Jar name without the ".jar" extension; it also names the temporary directory.
     */
    private String backupFileName;

    /**
     * Working directory under the backup root that holds the backup key store; cleanup deletes it
     * recursively.
     */
    private File tempDirFile;

    /**
     * Manifest model; each backup step appends FileType items to its file list, which
     * createManifest turns into jar entries.
     */
    private Backup backupInfo;

    /**
     * Full jar path; cleanup does not clear it, so getBackupFilePath still returns the last path
     * after a run ends.
     */
    private String backupFilePath;

    /**
     * Read by cleanup: when false (the field default) the database backup file and its parent
     * directory are deleted.
     */
    private boolean disableDatabaseBackup;

    /**
     * Replaced by its sanitized form in createManifest and set to "TKLM BACKUP" by cleanup.
     */
    private String description;

    /**
     * Password as characters; it protects the backup key store and is handed to the jar writer.
     */
    private char[] p2enc;

    /**
     * -1 while a run is in progress, then the ordinal of a BackupService.RESULT value.
     */
    private int result;

    /**
     * Chooses whether a backup key is generated and whether the manifest records ALGORITHM or
     * PBE_ALGORITHM.
     */
    private boolean isMasterKey256Bit;

    /**
     * Ordinal of the current BackupService.BACKUP_PROGRESS stage, read through getProgress.
     */
    private int progress;

    /**
     * Null unless createBackupKey ran; the jar writer receives whichever value it holds.
     */
    private Key backupKey;

    /**
     * Guarded by the instance monitor; it is set and checked together in backup so that a second
     * caller is refused.
     */
    private boolean isRunning;

    /**
     * Path returned by the database step; cleanup deletes this file.
     */
    private String databaseBackupFileName = null;

    /**
     * Loaded in initialize, read for keystore paths, passed to the database step and written back
     * to disk afterwards.
     */
    private Properties ekmProperties = null;

    /**
     * Home directory that directly contains KeyManagerConfig.properties and the configuration
     * files that get backed up.
     */
    private String KLMHomePAth = null;

    private boolean isStandalone = false;

    /**
     * Per-directory status object; the steps set flags on it, and main saves it when the process
     * ends.
     */
    private BackupStatus backupStatus = null;
    
    /**
     * Shell prefix that getDB2Properties removes so that the details file can be parsed as
     * properties.
     */
    private static final String EXPORT = "export ";
	private static final String EKM_HOME = "EKM_HOME";


    /**
     * The environment variable takes precedence and the system property is the fallback; backup
     * later replaces the value with its own argument.
     */
    private BackupHandlerEKM21() {
    	KLMHomePAth = System.getenv(EKM_HOME);
    	if (KLMHomePAth == null) {
			KLMHomePAth = System.getProperty(EKM_HOME);
		}
    }

    /**
     * Creates the handler on the first call, so the constructor sees whatever EKM_HOME is set at
     * that moment; main sets the property before calling this.
     */
    public static BackupHandlerEKM21 getInstance() throws KeyManagerException {
        if (theInstance == null) {
            theInstance = new BackupHandlerEKM21();
        }

        return theInstance;
    }


    /**
     * The order matters: the file name needs startTimestamp, the temp directory needs both the
     * resolved root and the file name, and the config file is read last so that every later step
     * can use ekmProperties.
     */
    private void initialize() throws KeyManagerException, IOException {
        startTimestamp = new Date();

			// A null result means no usable directory, which stops the run before any file is
			// created.
			backupRootDir = EKMBackupRestoreUtils.resolveBackupDirectory(backupRootDir);

		if (backupRootDir == null)
			throw new KeyManagerException("Backup directory details missing.");

        backupFileName = createBackupFileName();

        tempDirFile = createTempDir();

        backupInfo = new Backup();
        backupInfo.setInfo(new InfoType());
        backupInfo.setKLMInfo(new KLMType());
        backupInfo.setSourceOS(new SourceOSType());

        // The trailing slash is removed only after the temp directory exists, so only the jar path
        // uses the stripped root; removeEndingSlash requires a non-empty string.
        backupRootDir = removeEndingSlash(backupRootDir);
        backupFilePath = new File(backupRootDir, backupFileName + BACKUP_FILENAME_EXTENSION).toString();
        backupInfo.getInfo().setPath(backupFilePath);
        backupInfo.getInfo().setVersion(EKM_VERSION);

        backupInfo.getSourceOS().setType(EKMBackupRestoreUtils.getOS());
        backupInfo.getSourceOS().setDescription(EKMBackupRestoreUtils.getOSDetails());

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(startTimestamp);

        // If no DatatypeFactory can be created, the stack trace is printed and the time is left
        // unset.
        try {
            backupInfo.getInfo().setTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar));
        }
        catch (DatatypeConfigurationException e) {
        	e.printStackTrace();
        }
        // The product home is recorded as the path of the config file itself, not of its
        // directory.
        String configLocation = getConfigLocation();
        backupInfo.getKLMInfo().setProductHome(configLocation);
        backupInfo.getKLMInfo().setProductVersion("2.1.0.0");

        backupInfo.getInfo().setCreatedBy("Unknown");
        // This algorithm name is written to the manifest and is also the algorithm requested from
        // KeyGenerator in createBackupKey.
        backupInfo.getInfo().setAlgorithm("PBEWithMD5AndTripleDES");

        // Later steps read keystore paths from these properties, and the same object is written
        // back after the database step.
        ekmProperties = readEKMConfigFile(KLMHomePAth);
    }

    /**
     * Resolves the file through getConfigLocation; a missing file raises a KeyManagerException
     * that has no message.
     */
    private Properties readEKMConfigFile(String klmHomePath) throws KeyManagerException,
            IOException {
    	String configLocation = getConfigLocation();
        File configFile = new File(configLocation);

        if(!configFile.exists())
            throw new KeyManagerException();

        FileInputStream inStream = new FileInputStream(configFile);
        Properties props = new Properties();
        props.load(inStream);
        inStream.close();

        return props;
    }
    /**
     * Replaces the cached properties and overwrites the existing file; if the file is absent it
     * throws rather than create one. The header comment written by store is empty.
     */
    private void writeEKMConfigFile(Properties ekmProps) throws KeyManagerException,
            IOException {
    	this.ekmProperties = ekmProps;

    	String configLocation = getConfigLocation();
        File configFile = new File(configLocation);

        if(!configFile.exists())
            throw new KeyManagerException("Cannot write config file to wrong location.");

        // Properties.store writes the entries back in the ISO-8859-1 escaped form.
        FileOutputStream outStream = new FileOutputStream(configFile);
        ekmProps.store(outStream, "");
        outStream.close();
    }


    /**
     * Joins the home directory, with one trailing slash removed, to the file name; for example
     * "/opt/ekm/" becomes "/opt/ekm/KeyManagerConfig.properties" on a Unix system.
     */
    private String getConfigLocation() {
    	String configFileName = "KeyManagerConfig.properties";
    	String homePath = removeEndingSlash(KLMHomePAth);
        return homePath+File.separator+configFileName;
    }

    public synchronized boolean isRunning() {
        return isRunning;
    }


    public synchronized int getProgress() {
        return progress;
    }


    /**
     * Returns the result of the most recent run; the backupId argument does not affect it.
     */
    public synchronized int getResult(String backupId) {
        return result;
    }


    public String getBackupFilePath() {
        return backupFilePath;
    };


    /**
     * Reorders its arguments to match the main overload and delegates to it.
     */
    public int backup(String backupId, String description, String backupRootDirectory,
            String password, String KLMHomePAth,Boolean skipMasterPwd, boolean isStandalone) throws KeyManagerException {
    	return backup(backupId, description, backupRootDirectory, password,
                skipMasterPwd, KLMHomePAth, this.isStandalone);
    }
    
    /**
     * Runs one full backup and returns a BackupService.RESULT ordinal. A run already in progress
     * causes an exception, failures are rethrown as KeyManagerException, and cleanup always runs
     * afterwards.
     */
    public int backup(String backupId, String description, String backupRootDirectory,
            String password, Boolean skipMasterPwd, String keyLifecycleHome, boolean isStandalone) throws KeyManagerException {
        this.isStandalone = isStandalone;
        this.KLMHomePAth = keyLifecycleHome;
        Date startTime = new Date();
        Object[] params = new Object[] {backupId, description, backupRootDirectory};
        debug.entry("all", CLASS_NAME, "backup", params);
    	// The status object is taken before the lock is acquired, so concurrent calls for the same
    	// directory share it.
    	backupStatus = BackupStatus.getInstance(backupRootDirectory);

        boolean skipMasterPassword;
        // The shared lock orders callers, and the instance monitor makes the isRunning check and
        // set one step; a second call made during a run throws before it changes any field.
        synchronized (BACKUP_RESTORE_LOCK) {
            skipMasterPassword = skipMasterPwd != null ? skipMasterPwd : false;
            synchronized (this) {

                if (isRunning()) {
                    String msg = "Backup is already running";
                    System.out.println(msg);
                    debug.trace("all", CLASS_NAME, "backup", msg);
                    throw new KeyManagerException(msg);
                }

                this.description = description;
                this.backupRootDir = backupRootDirectory;
                // With a null password the previous p2enc value is kept.
                if (password != null) {
                	this.p2enc = password.toCharArray();
                }
                isRunning = true;
                // -1 marks the run as in progress until a RESULT ordinal is assigned.
                result = -1;
            }
        }

            System.out.println("acquire backupRestoreWriteLock lock");
            debug.trace("all", CLASS_NAME, "backup", "acquire backupRestoreWriteLock lock");

            try {
                List<FileType> configFileList = null;
                List<FileType> keystoreFileList = null;
                FileType databaseMetaDataItem = null;

                progress = BackupService.BACKUP_PROGRESS.INITIALIZE.ordinal();
                initialize();
                if(!isStandalone)
                	backupInfo.getInfo().setCreatedBy("Unknown");

                // Without a 256-bit master key the key is reset to null, so the jar writer never
                // receives a key left over from an earlier run.
                if (isMasterKey256Bit)
                    createBackupKey();
                else
                    backupKey = null;

                progress = BackupService.BACKUP_PROGRESS.BACKUP_CONFIG_FILES.ordinal();

                System.out.println("Backing up configuretion files");
                System.out.println("=================================================");

                // When the master password is skipped, no configuration files are collected, but
                // both status flags below are still set to true.
                if (!skipMasterPassword)
                    configFileList = backupConfigurationFiles();

                if (configFileList != null)
                    backupInfo.getFiles().addAll(configFileList);
                backupStatus.setConfigFilesBackup(true);
                backupStatus.setReplicationFilesBackup(true);

                System.out.println("=================================================");
                System.out.println("Backing up Keystore files");
                System.out.println("=================================================");
                progress = BackupService.BACKUP_PROGRESS.BACKUP_KEYSTORES.ordinal();

                // Only keystore files that exist on disk come back from this step.
                keystoreFileList = backupKeystores();

                backupInfo.getFiles().addAll(keystoreFileList);

                System.out.println("=================================================");
                System.out.println("Backing KeyStore/Keys/Devices.");
                System.out.println("=================================================");
                progress = BackupService.BACKUP_PROGRESS.BACKUP_DATABASE.ordinal();
                // The database step receives the same Properties object, so any changes it makes
                // are saved by writeEKMConfigFile below.
                databaseMetaDataItem = backupDatabase();

                backupInfo.getFiles().add(databaseMetaDataItem);
                
                writeEKMConfigFile(ekmProperties);

                System.out.println("=================================================");
                System.out.println("Creating backup JAR.");
                System.out.println("=================================================");
                // SUCCESS is recorded only after the jar has been written; any earlier exception
                // leads into the catch block.
                createBackupJar();
                result = BackupService.RESULT.SUCCESS.ordinal();

                File replicationBackup = null;

                if (backupRootDir != null)
                    replicationBackup = new File(backupRootDir);

                if (replicationBackup != null && replicationBackup.exists()) {

                }

            }
            catch (Throwable e) {
            	e.printStackTrace();
                if (!(e instanceof CannotUpdateLastBackupInfoEKM21Exception)) {
                    result = BackupService.RESULT.FAILURE.ordinal();
                    if (e instanceof KeyManagerException)
                        throw (KeyManagerException) e;

                    String msg = "Backup failed." + e.getMessage();
                    debug.trace("all", CLASS_NAME, "backup", e);
                    System.out.println(msg);
                    throw new KeyManagerException(msg);
                }
                else {
                    result = BackupService.RESULT.UNKNOWN.ordinal();
                    System.out.println("Cannot write the information about last successful backup. Exception=" + e.getMessage());
                    debug.trace("all",CLASS_NAME,"backup","Cannot write the information about last successful backup. Exception=",e);
                }
            } finally {
                // cleanup runs under the instance monitor; the inner finally clears isRunning even
                // when cleanup throws, so a later call is not blocked. COMPLETED overrides the
                // IDLE value that cleanup sets.
                synchronized (this) {
                    try {
                        progress = BackupService.BACKUP_PROGRESS.CLEANUP.ordinal();
                        cleanup();
                    } catch (Throwable t) {
                    	t.printStackTrace();
                    } finally {
                        isRunning = false;
                        progress = BackupService.BACKUP_PROGRESS.COMPLETED.ordinal();
                    }
                }

                System.out.println("release backupRestoreWriteLock lock");
                debug.trace("all", CLASS_NAME, "backup", "release backupRestoreWriteLock lock");

                Date endTime = new Date();
                // Elapsed milliseconds divided by 1000.0; for example, 2500 ms prints as 2.5
                // seconds.
                System.out.println("Total time: " + ((endTime.getTime() - startTime.getTime()) / 1000.0) + " seconds");
                debug.trace("all", CLASS_NAME, "backup", "Total time: {0} seconds", new Object[] {(((endTime.getTime() - startTime.getTime()) / 1000.0))});

                debug.exit("all", CLASS_NAME, "backup", result);
            }

        return result;
    }

    /**
     * Creates an empty JCEKS store in the temp directory, generates a key with the model's
     * algorithm, then reloads the store, adds the key under BACKUP_KEY_ALIAS protected by p2enc
     * and saves it again. Every failure is wrapped in a KeyManagerException.
     */
    private Key createBackupKey() throws KeyManagerException {
        Key theKey = null;
        debug.entry("all", CLASS_NAME, "createBackupKey");
        debug.trace("all", CLASS_NAME, "createBackupKey", "tempDirFile is: " + tempDirFile);

        try {
            KeyStore backupKeyStore = KeyStore.getInstance(JCEKS);

            // Loading from a null stream creates an empty keystore, which is saved at once so that
            // it can be reloaded below.
            backupKeyStore.load(null, p2enc);
            File backupKeyStoreFile = getBackupKeyStoreLocation();
            FileOutputStream fos = new FileOutputStream(backupKeyStoreFile);
            backupKeyStore.store(fos, p2enc);
            fos.close();
            debug.trace("all", CLASS_NAME, "createBackupKey", "Created Backup Key Store at location: " + backupKeyStoreFile.getAbsolutePath());

            KeyGenerator keyGenerator = KeyGenerator.getInstance(
            		backupInfo.getInfo().getAlgorithm(),
            		EncryptionManager.DEFAULT_ENCRYPTION_PROVIDER);
            // The provider must be registered before the SHA2DRBG SecureRandom is requested from
            // it by name; otherwise that lookup throws NoSuchProviderException.
            if (Security.getProvider("IBMJCEFIPS") == null) {
                Security.addProvider(new IBMJCEFIPS());
            }
            keyGenerator.init(AES_ALGORITHM_KEY_SIZE, SecureRandom.getInstance("SHA2DRBG", "IBMJCEFIPS"));
            theKey = keyGenerator.generateKey();
            debug.trace("all", CLASS_NAME, "createBackupKey", "Generated the backup key: " + theKey);
            backupKeyStore.load(new FileInputStream(backupKeyStoreFile), p2enc);
            backupKeyStore.setKeyEntry(BACKUP_KEY_ALIAS, theKey, p2enc, null);
            backupKeyStore.store(new FileOutputStream(backupKeyStoreFile), p2enc);
            debug.trace("all", CLASS_NAME, "createBackupKey", "Stored the backup key in the backup key store");
        }
        catch (Exception e) {
            debug.trace("all", CLASS_NAME, "createBackupKey", e);
            throw new KeyManagerException(e);
        }

        // The key is kept in the field as well as returned, because the jar writer reads the
        // field.
        backupKey = theKey;
        debug.exit("all", CLASS_NAME, "createBackupKey", theKey);
        return theKey;
    }

    /**
     * For example, a temp directory "/b/tmp" gives "/b/tmp/backupKeyStore.jceks", using the
     * platform separator.
     */
    private File getBackupKeyStoreLocation() {
        return new File(tempDirFile + File.separator + BACKUP_KEY_STORE_FILE_EXTENSION);
    }

    /**
     * Lists only files in the home directory itself whose names end in ".properties";
     * subdirectories are not searched. If the canonical path cannot be read, the item is still
     * added but without a path.
     */
    private List<FileType> backupConfigurationFiles() throws KeyManagerException {
        String configFilePath = KLMHomePAth;
        File KLMConfigDir = new File(configFilePath);
        TklmConfigFileNameFilter filenameFilter = new TklmConfigFileNameFilter();
        File[] configFiles = KLMConfigDir.listFiles(filenameFilter);

        List<FileType> fileList = new ArrayList<FileType>(configFiles.length);

        for (File configFile : configFiles) {
            FileType item = new FileType();

            try {
            	item.setPath(configFile.getCanonicalPath());
            	System.out.println(configFile.getCanonicalPath());
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            // The random UUID makes entry names unique, for example
            // "CONFIG-<uuid>_KeyManagerConfig.properties"; createManifest uses these names as
            // manifest entry keys.
            item.setName(ITEM_TYPE.CONFIG.name() + "-" + UUID.randomUUID() + "_" + configFile.getName());
            item.setType(ITEM_TYPE.CONFIG.name());
            item.setBackupType(BACKUP_TYPE.FILE.name());

            fileList.add(item);
        }

        return fileList;
    }

    
    /**
     * Delegates the database export to FileDataBackupEKM21 and describes the returned file as a
     * single META_DATA item that has the DATABASE backup type.
     */
    private FileType backupDatabase() throws KeyManagerException {
        FileType databaseMetaDataItem = new FileType();

        databaseBackupFileName = FileDataBackupEKM21.getInstance().backupDatabase(backupRootDir, backupFileName, ekmProperties, backupStatus);
		File file = new File(databaseBackupFileName);

        // The enum constant's string form, an underscore and the file name make up the entry name.
        databaseMetaDataItem.setName(ITEM_TYPE.META_DATA + "_" + file.getName());
        databaseMetaDataItem.setPath(databaseBackupFileName);
        databaseMetaDataItem.setType(ITEM_TYPE.META_DATA.name());
        databaseMetaDataItem.setBackupType(BACKUP_TYPE.DATABASE.name());

        return databaseMetaDataItem;
    }

    
    /**
     * Reads three keystore paths from the config properties, trims them, and adds an item only for
     * paths that exist as files. The "!INTERNAL" marker in each name later makes createManifest
     * add EXTRA_ATTR. The status flag is set whether or not a file was found.
     */
    private List<FileType> backupKeystores() throws KeyManagerException {
        List<FileType> fileList = new ArrayList<FileType>();

        String internalKeyStorePath = ekmProperties.getProperty("config.keystore.file");
        if(internalKeyStorePath != null)
        	internalKeyStorePath = internalKeyStorePath.trim();
        System.out.println("internalKeyStorePath:["+internalKeyStorePath+"]");
        String internalTrustKeyStorePath = ekmProperties.getProperty("TransportListener.ssl.truststore.name");
        if(internalTrustKeyStorePath != null)
        	internalTrustKeyStorePath = internalTrustKeyStorePath.trim();
        System.out.println("internalTrustKeyStorePath:["+internalTrustKeyStorePath+"]");
        String transportSslStorePath = ekmProperties.getProperty("TransportListener.ssl.keystore.name");
        if(transportSslStorePath != null)
        	transportSslStorePath = transportSslStorePath.trim();
        System.out.println("transportSSLStorePath:["+transportSslStorePath+"]");

        FileType item = new FileType();
        item.setBackupType(BACKUP_TYPE.FILE.name());
        item.setPath(internalKeyStorePath);
        // A null property gives a null file, so the item is dropped without being added.
        File file = internalKeyStorePath != null ? new File(internalKeyStorePath) : null;
        if(file != null && file.exists()){
        	item.setName(ITEM_TYPE.KEYSTORE + "!" + "INTERNAL" +  "-" + UUID.randomUUID() + "_" + file.getName());
        	item.setType(ITEM_TYPE.KEYSTORE.name());
        	fileList.add(item);
        }
        backupStatus.setTruststoreBackup(true);

        item = new FileType();
        item.setBackupType(BACKUP_TYPE.FILE.name());
        item.setPath(internalTrustKeyStorePath);
        file = internalTrustKeyStorePath != null ? new File(internalTrustKeyStorePath) : null;
        if(file != null && file.exists()){
        	item.setName(ITEM_TYPE.KEYSTORE + "!" + "INTERNAL" + "-" + UUID.randomUUID() + "_" + file.getName());
        	item.setType(ITEM_TYPE.KEYSTORE.name());
        	fileList.add(item);
        }
        backupStatus.setTruststoreBackup(true);

        // The transport keystore is skipped when its path equals the truststore path, ignoring
        // case, so the same file is not listed twice.
        if(transportSslStorePath != null && !transportSslStorePath.equalsIgnoreCase(internalTrustKeyStorePath)){
        	item = new FileType();
        	item.setBackupType(BACKUP_TYPE.FILE.name());
        	item.setPath(transportSslStorePath);
        	file = new File(transportSslStorePath);
        	if(file.exists()){
        		item.setName(ITEM_TYPE.KEYSTORE + "!" + "INTERNAL" + "-" + UUID.randomUUID() + "_" + file.getName());
        		item.setType(ITEM_TYPE.KEYSTORE.name());
        		fileList.add(item);
        	}
        	backupStatus.setTruststoreBackup(true);
        }

        return fileList;
    }

    private String createBackupFileName() throws KeyManagerException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssZ");
        String timestamp = formatter.format(startTimestamp);
        return BACKUP_FILENAME_PREFFIX + timestamp + "_" + BACKUP_FILENAME_SUFFIX;
    }


    /**
     * The manifest must be built first, from the complete file list, before the writer packs
     * everything; backupKey may be null here.
     */
    private void createBackupJar() throws IOException, KeyManagerException {
        Manifest manifest = createManifest();
        JarFileUtilsEKM21.write(backupInfo, manifest, p2enc, backupKey, tempDirFile);
    }


    /**
     * Main attributes describe the run; each FileType becomes a named entry with its size, GMT
     * modification date, original path and types. For a path that does not exist, File.length and
     * lastModified return 0, so FILE-SIZE is "0" and FILE-DATE is the epoch.
     */
    private Manifest createManifest() throws IOException, KeyManagerException {
        Collection<FileType> fileList = backupInfo.getFiles();

        Manifest manifest = new Manifest();
        Attributes mainAttributes = manifest.getMainAttributes();
        Map<String, Attributes> entries = manifest.getEntries();

        mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mainAttributes.put(Attributes.Name.CONTENT_TYPE, "TKLM BACKUP");

        // Newlines are removed first because manifest values cannot span lines; a null description
        // falls back to the default text.
        description = checkManifestAttribute(description);
        if (description == null){
            description = DEFAULT_DESCRIPTION;
        }
        mainAttributes.put(new Attributes.Name("DESCRIPTION"), description);
        mainAttributes.put(new Attributes.Name("FILE-PATH"), backupInfo.getInfo().getPath());
        mainAttributes.put(new Attributes.Name("PRODUCT-VERSION"), backupInfo.getKLMInfo().getProductVersion());
        mainAttributes.put(new Attributes.Name("SOURCE-OS-DESCRIPTION"), backupInfo.getSourceOS().getDescription());
        mainAttributes.put(new Attributes.Name("SOURCE-OS-TYPE"), backupInfo.getSourceOS().getType());
        mainAttributes.put(new Attributes.Name("BACKUP_TIMESTAMP"), backupInfo.getInfo().getTime().toString());
        mainAttributes.put(new Attributes.Name("BACKUP-VERSION"), backupInfo.getInfo().getVersion());
        mainAttributes.put(new Attributes.Name("PRODUCT-HOME"), backupInfo.getKLMInfo().getProductHome());
        mainAttributes.put(new Attributes.Name("CREATED-BY"), backupInfo.getInfo().getCreatedBy());
        // Only one of the two algorithm attributes is written, depending on the master key size.
        if (isMasterKey256Bit)
            mainAttributes.put(new Attributes.Name("ALGORITHM"), backupInfo.getInfo().getAlgorithm());
        else
            mainAttributes.put(new Attributes.Name("PBE_ALGORITHM"), backupInfo.getInfo().getAlgorithm());

        for (FileType fileItem : fileList) {
            String path = fileItem.getPath();
            File file = new File(path);

            Attributes atts = new Attributes();
            atts.put(new Attributes.Name("FILE-SIZE"), String.valueOf(file.length()));
            atts.put(new Attributes.Name("FILE-DATE"), getTimestampString(DATE_FORMAT, new Date(file.lastModified()), TimeZone
                    .getTimeZone("GMT")));
            atts.put(new Attributes.Name("ORIGINAL-FILE-PATH"), path);
            atts.put(new Attributes.Name("BACKUP-TYPE"), fileItem.getBackupType());
            atts.put(new Attributes.Name("ITEM-TYPE"), fileItem.getType());

            String itemName = fileItem.getName();
            // The test requires the marker to come after the first character, which keystore names
            // satisfy because they begin with the item type.
            if (itemName.indexOf("!INTERNAL") > 0)
                atts.put(new Attributes.Name("EXTRA_ATTR"), "INTERNAL");

            // Entries are keyed by item name, so two items with the same name would keep only the
            // last one; the UUIDs in the names prevent that.
            entries.put(itemName, atts);
        }

        return manifest;
    }


    /**
     * With a null zone, the formatter keeps the JVM default time zone.
     */
    public static String getTimestampString(String pattern, Date timestamp, TimeZone zone) throws KeyManagerException {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);

        if (zone != null)
            formatter.setTimeZone(zone);

        return formatter.format(timestamp);
    }


    /**
     * Replaces each '\n' with a space and trims the ends; for example, "first\nsecond\n" becomes
     * "first second". Null is returned unchanged.
     */
    private String checkManifestAttribute(String attributeValue) {
        if (attributeValue == null)
            return attributeValue;

        char[] chars = attributeValue.toCharArray();
        StringBuffer result = new StringBuffer(description.length());
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                result.append(" ");
            }
            else {
                result.append(chars[i]);
            }
        }

        return result.toString().trim();
    }

    
    private File createTempDir() throws KeyManagerException {
        return EKMBackupRestoreUtils.createTempDirectory(backupRootDir, backupFileName);
    }


    /**
     * Deletes the temp directory and, unless disabled, the database file and then its parent
     * directory; File.delete removes that directory only if it is empty. On FAILURE the partly
     * written jar is deleted too. Per-run fields are then reset for the next call.
     */
    private void cleanup() {
        if (tempDirFile != null && tempDirFile.exists()) {
            FileUtil.deleteDirectory(tempDirFile);
        }

        if (!disableDatabaseBackup) {
            if (databaseBackupFileName != null) {
                File file = new File(databaseBackupFileName);
                if (file.exists()) {
                    file.delete();
                    if (file.getParentFile().exists()) {
                        file.getParentFile().delete();
                    }
                }
            }
        }
        else {
            debug.trace("all", CLASS_NAME, "cleanup", "-> Not cleaning up databaseMetaDataItem because disableDatabaseBackup was true");
        }

        if (result == BackupService.RESULT.FAILURE.ordinal()) {
            String path = backupInfo.getInfo().getPath();
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        tempDirFile = null;
        backupRootDir = null;
        startTimestamp = null;
        backupInfo = null;
        backupFileName = null;
        description = "TKLM BACKUP";
        progress = BackupService.BACKUP_PROGRESS.IDLE.ordinal();
    }


    /**
     * Removes at most one trailing '/' or '\'; for example, "a//" becomes "a/". The path must be
     * non-null and non-empty.
     */
    private String removeEndingSlash(String path) {
        int lastCharPos = path.length() - 1;
        char[] pathChars = path.toCharArray();
        char lastChar = pathChars[lastCharPos];
        if (lastChar == '\\' || lastChar == '/')
            path = path.substring(0, lastCharPos);

        return path;
    }


    /**
     * Finds files in the directory whose names start with "replicationBackup", reads 14 digits
     * after the prefix and underscore, keeps the largest value and rebuilds a name from it.
     * Returns null when no name matches. A name too short for the substring, or with non-digits
     * there, throws.
     */
    public static File getLastUpdatedFile(String replicationDir) {
        debug.entry("all", CLASS_NAME, "getLastUpdatedFile");
        debug.trace("all", CLASS_NAME, "getLastUpdatedFile()", "backupDir is: " + replicationDir);

        debug.trace("all", CLASS_NAME, "getLastUpdatedFile()", "Checking the list of the backup files.");

        ArrayList<String> timeStamps = new ArrayList<String>();
        // the timestamp follows the prefix and an underscore
        int replicationBackupStartIndex = REPLICATION_BACKUP_FILENAME_PREFFIX.length() + 1;
        // listFiles returns null when the path is not a readable directory.
        File backupDir = new File(replicationDir);
        File[] replicationFilesList = backupDir.listFiles();

        for (int i = 0; i < replicationFilesList.length; i++) {
            if (replicationFilesList[i].isFile()) {
                String files = replicationFilesList[i].getName();
                debug.trace("all", CLASS_NAME, "getLastUpdatedFile()", "Found file: " + files + ".");

                if (files.startsWith(REPLICATION_BACKUP_FILENAME_PREFFIX)) {
                    debug.trace("all", CLASS_NAME, "getLastUpdatedFile()", "File is a replication backup file. Parsing date from file.");

                    // With the prefix 17 characters long, the start index is 18, so characters 18
                    // to 31 are taken.
                    String date = files.substring(replicationBackupStartIndex, replicationBackupStartIndex + 14);

                    debug.trace("all", CLASS_NAME, "getLastUpdatedFile()", "Date parsed from file is:" + date + ".");
                    timeStamps.add(date);
                }
            }
        }

        if (timeStamps.size() == 0) {
            debug.trace("all", CLASS_NAME, "getLastUpdatedFile()", "Could not find any replication backup files.");
            return null;
        }
        else {
            debug.trace("all", CLASS_NAME, "getLastUpdatedFile()", "Retrieving the latest backup file.");

            Calendar calendar = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            // The first timestamp seeds the maximum; with a single file the loop body never runs
            // and that value is used.
            long max = 0;
            if(timeStamps.size() > 0)
            	max = Long.valueOf(timeStamps.get(0));
            String resultTime = null;

            if (timeStamps.size() == 1) {
                debug.trace("all", CLASS_NAME, "getLastUpdatedFile()", "Only one backup file found, using that as latest backup file.");
                resultTime = String.valueOf(max);
            }

            for (int i = 1; i < timeStamps.size(); i++) {
                calendar.setTimeInMillis(max);
                long currentBackupTime = Long.valueOf(timeStamps.get(i));
                calendar2.setTimeInMillis(currentBackupTime);

                // Calendar.before compares the millisecond values, so this is a numeric
                // comparison; for example, seeds 100, 200 and 150 give 200.
                if (calendar.before(calendar2)) {
                    max = currentBackupTime;
                    resultTime = String.valueOf(currentBackupTime);
                }
                else
                    resultTime = String.valueOf(max);
            }

            String latestBackupFilename = REPLICATION_BACKUP_FILENAME_PREFFIX + "_" + resultTime + "_" + BACKUP_FILENAME_PREFFIX + PRODUCT_VERSION + BACKUP_FILENAME_EXTENSION;
            File latestBackupFile = new File(replicationDir + "/" + latestBackupFilename);
            debug.trace("all", CLASS_NAME, "getLastUpdatedFile()", "latestBackupFile is: " + latestBackupFile.getAbsolutePath());
            debug.exit("all", CLASS_NAME, "getLastUpdatedFile()");
            return latestBackupFile;
        }
    }

    /**
     * Accepts names longer than ".properties" that end with it, matched case-sensitively; a file
     * named exactly ".properties" is rejected. The trimmed name is used only for the length check.
     */
    private static final class TklmConfigFileNameFilter implements FilenameFilter {

        public boolean accept(File dir, String name) {
            String[] extensions = new String[] {".properties"};
            for (String extension : extensions) {
                if (name != null && name.trim().length() > extension.length())
                    if (name.substring(name.length() - extension.length()).equals(extension))
                        return true;
            }

            return false;
        }
    }


    /**
     * A null or blank version, or any version that does not start with "2.1", selects the V2
     * directory.
     */
    protected Properties loadInstalledDB2Details(String version) throws Exception {
        String dirName = BackupHandlerEKM21.isEKM21(version) ? DB_DETAILS_DIR_PATH_V1 : DB_DETAILS_DIR_PATH_V2;
        return getDB2Properties(dirName);
    }



    /**
     * On Windows, reads %SystemDrive%/dir/db2srcit.txt; elsewhere it uses /dir if that directory
     * exists, otherwise $HOME/dir, followed by /db2unix.srcit. Any failure is replaced by one
     * exception that names the location it tried.
     */
    private Properties getDB2Properties(String dirName) throws Exception {
        String location = null;
        if (Util.isWindows()) {
            String drive = System.getenv("SystemDrive");
            location = drive + "/" + dirName + "/" + DB_DETAILS_FILE;
        }
        else {
            String slash = "/";
            location = slash + dirName;
            File f = new File(location);
            if (!f.isDirectory()) {
                String home = System.getenv("HOME");
                location = home + location;
            }

            location += "/" + DB_LINUX_DETAILS_FILE;
        }
        Properties props = new Properties();
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(location);

            final StringBuffer sb = new StringBuffer();
            int read = -1;
            // Each byte is cast to a char, so every byte maps to one character without charset
            // decoding.
            while ((read = inStream.read()) != -1)
                sb.append((char) read);

            // strip shell "export " prefixes so the file parses as properties
            String newFileContent = sb.toString();
            // Stripping happens only when the content starts with "export "; the loop then removes
            // every occurrence, including any inside values. replaceFirst treats the text as a
            // regex, which has no special characters here.
            if (newFileContent.startsWith(EXPORT)) {
                int start = -1;
                while ((start = newFileContent.indexOf(EXPORT)) != -1)
                    newFileContent = newFileContent.replaceFirst(EXPORT, "");
            }

            // getBytes uses the default charset, and Properties.load reads the bytes back as
            // ISO-8859-1.
            props.load(new ByteArrayInputStream(newFileContent.getBytes()));

        }
        catch (Exception e) {
            throw new Exception("No DB2 details file found with name = " + location);
        }
        finally {
            if (inStream != null)
                inStream.close();
        }

        return props;
    }


    /**
     * The match is not trimmed, so " 2.1" gives false while "2.10" gives true.
     */
    public static boolean isEKM21(String version) {
        if (version == null || version.trim().length() == 0)
            return false;
        return version.startsWith("2.1")? true:false;
    }

    /**
     * Appends all output to backup.log in the working directory, checks settings in order, and
     * exits early with a specific code when one is missing. System.exit does not return, so on
     * those early exits the finally block that saves the status does not run.
     */
    public static void main(String[] args) {
    	String directoryPath = System.getProperty("user.dir");
    	String backupPath = directoryPath;
    	System.out.println("user.dir="+directoryPath);;
    	String backupId = null;
    	String backupDesc = null;
        File backupPropertiesFile = new File("backup.properties");
        Date startTime = new Date();
        int exitCode = BackupErrorCodes.BACKUP_SUCCESS;
        try {
            // Standard output and standard error are both redirected, so every println in the
            // backup run goes to the log file.
            FileOutputStream fos = new FileOutputStream(directoryPath+File.separator+"backup.log",true);
            PrintStream consoleDisp = new PrintStream(new BufferedOutputStream(fos), true);
            System.setOut(consoleDisp);
            System.setErr(consoleDisp);

            System.out.println("Starting Backup at "+startTime);
            if(!backupPropertiesFile.exists()){
            	System.out.println("File : "+backupPropertiesFile.getAbsolutePath()+" Not found");
            	System.exit(BackupErrorCodes.BACKUP_PROPERTY_FILE_NOT_FOUND);
            	return;
            }
            System.out.println("File : "+backupPropertiesFile.getAbsolutePath()+" found.");

            MigrationConfigEKM21 backupProvider = MigrationConfigEKM21.getInstance();
            String cryptoPassword = null;
            String keyLifecycleHome = System.getenv("EKM_HOME");
            if(keyLifecycleHome == null || keyLifecycleHome.trim().length() == 0){
            	keyLifecycleHome = backupProvider.getProperty("EKM_HOME");
            	System.out.println("EKM_HOME : "+keyLifecycleHome);
            }
            if(keyLifecycleHome == null){
            	System.out.println("Please provide the EKM_HOME in environment variable EKM_HOME or by setting EKM_HOME in backup.properties file.");
            	System.exit(BackupErrorCodes.EKM_HOME_PROPERTY_NOT_FOUND);
            	return;
            }

            // Set as a system property so that the singleton, created on the next lines, can find
            // the home directory when the environment variable is absent. getenv still returns
            // only the environment value.
            System.setProperty("EKM_HOME", keyLifecycleHome);
            System.out.println("EKM_HOME env="+System.getenv("EKM_HOME"));
			BackupHandlerEKM21 backupAdmin = BackupHandlerEKM21.getInstance();
			System.out.println("LOC="+backupAdmin.getConfigLocation());
			debug.trace("all",CLASS_NAME,"main","LOC="+backupAdmin.getConfigLocation());
            String version = backupProvider.getProperty("KLM_VERSION");
            if(!validate(version,"KLM_VERSION")){
            	System.exit(BackupErrorCodes.KLM_VERSION_PROPERTY_NOT_FOUND);
            	return;
            }
            // The trimmed value must be exactly "2.1".
            if(!"2.1".equals(version.trim()) ){
            	System.out.println("The property KLM_VERSION is must be set to 2.1 for EKM backup.");
            	System.exit(BackupErrorCodes.KLM_VERSION_PROPERTY_INVALID);
            	return;
            }
            // A missing or blank BACKUP_DIR falls back to "<working dir>/backup", which is created
            // if needed.
            backupPath = backupProvider.getProperty("BACKUP_DIR");
            if(!validate(backupPath,"BACKUP_DIR")){
            	backupPath = directoryPath;
            	if(!backupPath.endsWith(File.separator)){
            		backupPath += File.separator;
            	}
            	backupPath += "backup";
            	File backUpDir = new File(backupPath);
            	if(!backUpDir.exists()){
            		backUpDir.mkdirs();
            	}
            }
            cryptoPassword = backupProvider.getProperty("BACKUP_PASSWORD");
            if(!validate(cryptoPassword,"BACKUP_PASSWORD")){
            	System.exit(BackupErrorCodes.BACKUP_PASSWORD_PROPERTY_INVALID);
            	return;
            }
            // The host address appears only in the log and in the default description.
            String hostAddress = InetAddress.getLocalHost().getHostAddress();
            System.out.println("ipAddress="+hostAddress);
            backupId = backupProvider.getProperty("BACKUP_ID");
            // The default id is "backupId" followed by the start time in milliseconds.
            if(!validate(backupId,"BACKUP_ID")){
            	backupId = "backupId"+startTime.getTime();
            }
            System.out.println("backupId="+backupId);
            backupDesc = backupProvider.getProperty("BACKUP_DESC");
            if(!validate(backupDesc,"BACKUP_DESC")){
            	backupDesc = "Backup taken on IP="+hostAddress+" at "+startTime.toString();
            }
            System.out.println("backupDesc="+backupDesc);
            File backUpDir = new File(backupPath);
            if(!backUpDir.exists()){
        		backUpDir.mkdirs();
        	}
            System.out.println("Backup directory : "+backupPath);
            System.out.println("Running backup...");
            // skipMasterPwd is false, so configuration files are included in the backup.
            backupAdmin.backup(backupId, backupDesc, backupPath, cryptoPassword, keyLifecycleHome, false, true);
			System.out.println("Backup completed at "+new Date());
        }
        catch (Throwable e) {
        	exitCode = BackupErrorCodes.GENERAL_FAILURE;
        	System.out.println("Error while creating backup : "+e.getMessage());
        	e.printStackTrace(System.out);
            debug.trace("all",CLASS_NAME,"main","Error",e);
		}finally{
            // Saves the status for the directory in use when the run ended; backupPath is still
            // the working directory if the failure came before BACKUP_DIR was read.
            BackupStatus.getInstance(backupPath).saveBackupStatus();
            System.exit(exitCode);
        }
    }
    
    /**
     * Logs the value, masked when the property name contains "password" in any case, and accepts
     * it only when it is non-null and not blank.
     */
    private static boolean validate(String field,String fieldProperty){
    	if(fieldProperty.toLowerCase().indexOf("password") == -1 ){
    		debug.trace("all",CLASS_NAME,"main","field="+field+" fieldProperty="+fieldProperty);
    	}else{
    		debug.trace("all",CLASS_NAME,"main","field=*****"+" fieldProperty="+fieldProperty);
    	}
    	if(field == null){
        	System.out.println("The field specified by the "+fieldProperty+" is missing");
        	return false;
        }
        if("".equals(field.trim())){
        	System.out.println("The field specified by the "+fieldProperty+" is empty");
        	return false;
        }
        return true;
    }
}
