package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.KLMTemplateException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.ejb.DataStoreBeanUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.DataStoreLocalHome;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.ejb.CreateException;
import javax.naming.NamingException;

/**
 * Static helpers shared by backup and restore: configuration lookups, backup directory resolution,
 * OS detection, data store access and timestamp formatting.
 */
public class BackupRestoreUtils {

    private static Config config = null;

    private static KMSDebug debug = KMSDebug.getDebug();
    private static String CLASS_NAME = BackupRestoreUtils.class.getName();

    /**
   * Backup version
   */
  public static final String TKLM_VERSION = "tklm.version";
  /**
   * Backup root dir
   */
  public static final String TKLM_BACKUP_DIR = "tklm.backup.dir";
  /**
   * DB2 backup directory
   */
  public static final String DB2_BACKUP_PATH = "tklm.backup.db2.dir";

  /**
     * Config impl class
     */
    private static final String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ConfigImpl";

    /**
     * The name of the operating system.
     */
    private static final String OS_NAME = "os.name";

    /**
     * The version of the operating system.
     */
    private static final String OS_VERSION = "os.version";

    /**
     * The architecture of the operating system.
     */
    private static final String OS_ARCHITECTURE = "os.arch";

    /**
     * CTGKM0901E=<NLS key="CTGKM0901E" default="Could not create backup directory: {0}" description=""/> <br>
     */
    static final String CTGKM0901E = "CTGKM0901E";

    /**
     * CTGKM0903W=<NLS key="CTGKM0903W" default="Unable to find the backup filePath for this file: {0}" description=""/> <br>
     */
    public static final String CTGKM0903W = "CTGKM0903W";

    /**
     * CTGKM0904W=<NLS key="CTGKM0904W" default="No files found in backup" description=""/> <br>
     */
    static final String CTGKM0904W = "CTGKM0904W";

    /**
     * CTGKM0905E=<NLS key="CTGKM0905E" default="A failure ocurred in TKLM: {0}" description=""/> <br>
     */
    static final String CTGKM0905E = "CTGKM0905E";

    /**
     * CTGKM0906E=<NLS key="CTGKM0906E" default="A failure ocurred while accessing functionality needed to make a back up" description=""/> <br>
     */
    static final String CTGKM0906E = "CTGKM0906E";

    /**
     * CTGKM0907E=<NLS key="CTGKM0907E" default="Error caught while comprising backup: {0}" description=""/> <br>
     */
    static final String CTGKM0907E = "CTGKM0907E";

    /**
     * CTGKM0908E=<NLS key="CTGKM0908E" default="Error caught while restoring backup: {0}" description=""/> <br>
     */
    static final String CTGKM0908E = "CTGKM0908E";

    /**
     * CTGKM0909E=<NLS key="CTGKM0909E" default="Error caught when resolving common backup properties" description=""/> <br>
     */
    static final String CTGKM0909E = "CTGKM0909E";

    /**
     * CTGKM0915W=<NLS key="CTGKM0915W" default="Backup path {0} is not accessible" description=""/> <br>
     */
    static final String CTGKM0915W = "CTGKM0915W";

    /**
     * Creates a new temporary directory under rootDirPath with a unique name.
     *
     * @param rootDirPath - directory in which to create the temporary directory
     * @param dirName - suffix appended to a random UUID to form the directory's name.
     * @return the File for the temporary directory.
     */
    public static File createTempDirectory(String rootDirPath, String dirName) {
        // The random UUID prefix keeps two calls with the same dirName apart, e.g. "restore" gives
        // "<uuid>_restore" under rootDirPath. rootDirPath must already exist: mkdir creates only
        // the last element and its result is ignored, so the File is returned even when nothing
        // was created.
        UUID uuid = UUID.randomUUID();
        String dirFullPath = rootDirPath + File.separator + uuid + "_" + dirName;
        File f = new File(dirFullPath);
        f.mkdir();
        return f;
    }

    /**
     * The Config is loaded once and cached in a static field. It is stored only after init()
     * succeeds, so a failed init leaves it null and the next call tries again. Any failure
     * surfaces as an unchecked IllegalStateException.
     */
    private static Config getConfig() {
        if (config == null) {
            try {
                Config newConfig = Config.getInstance(CONFIG_IMPL_CLASS);
                newConfig.init();
                config = newConfig;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new IllegalStateException(ex);
            }
        }
        return config;
    }

    public static String getConfigProperty(String configPropertyName)
            throws KLMException {
        // The cast assumes the stored value is a String; any other type throws ClassCastException.
        return (String) getConfig().get(configPropertyName);
    }

    /**
     * A configured tklm.backup.dir is returned as is, without checking that it exists. Only the
     * fallback <TKLM_ROOT>/backup is created when missing.
     */
    public static String getBackupDirectory() throws KLMException, IOException {
        String backupRootDir = (String) getConfig().get("tklm.backup.dir");
        if (backupRootDir == null) {
            backupRootDir = TKLMUtil.TKLM_ROOT + File.separator + "backup";
            File f = new File(backupRootDir);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        return backupRootDir;
    }

    /**
     * Candidates are tried in order: the argument, tklm.backup.dir, then <TKLM_ROOT>/backup. A
     * candidate that does not exist is created with mkdirs and returned at once, whether or not
     * creation worked. An existing one is used only if it is a directory. Null comes back only
     * when all three name existing non-directory files.
     */
    public static String resolveBackupDirectory(String backupDirectoryPath)
    throws KLMException {
    	
	    String methodName = "resolveBackupDirectory()";
	    debug.entry("klmstoreapi", CLASS_NAME, methodName);
	    File testFile = null;
	    
        if (backupDirectoryPath != null) {
            testFile = new File(backupDirectoryPath);
            if (!testFile.exists()) {
                testFile.mkdirs();
                return backupDirectoryPath;
            }
            if (testFile.isDirectory()) {
            	debug.exit("klmstoreapi", CLASS_NAME, methodName, backupDirectoryPath);
                return backupDirectoryPath;
            }
        }
        // Reached when the argument is null or names an existing file that is not a directory.
        backupDirectoryPath = (String) getConfig()
        .get("tklm.backup.dir");
        if (backupDirectoryPath != null) {
            testFile = new File(backupDirectoryPath);
            if (!testFile.exists()) {
                testFile.mkdirs();
                debug.exit("klmstoreapi", CLASS_NAME, methodName, backupDirectoryPath);
                return backupDirectoryPath;
            }
            if (testFile.isDirectory()) {
            	debug.exit("klmstoreapi", CLASS_NAME, methodName, backupDirectoryPath);
                return backupDirectoryPath;
            }
        }
        backupDirectoryPath = TKLMUtil.TKLM_ROOT + File.separator + "backup";
        if (backupDirectoryPath != null) {
            testFile = new File(backupDirectoryPath);
            if (!testFile.exists()) {
                testFile.mkdirs();
                debug.exit("klmstoreapi", CLASS_NAME, methodName, backupDirectoryPath);
                return backupDirectoryPath;
            }
            if (testFile.isDirectory()) {
            	debug.exit("klmstoreapi", CLASS_NAME, methodName, backupDirectoryPath);
                return backupDirectoryPath;
            }
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName, backupDirectoryPath);
        return null;
    }

	/**
	 * Test if there is a valid database backup directory path. If not, returns the
	 * OS temp directory.
	 * 
	 * @param backupDirectoryPath
	 * @throws TklmDataStoreException
	 */
  public static String resolveDatabaseBackupDirectoryPath(
      String backupDirectoryPath) throws TklmDataStoreException
  {
    // Unlike resolveBackupDirectory, nothing is created here: a candidate is accepted only if it
    // already exists as a directory.
    String methodName = "resolveDatabaseBackupDirectoryPath()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { backupDirectoryPath });
    File testFile = null;

    // 0) Test if the backup directory path is accessible and is a directory
		if (backupDirectoryPath != null) {
			testFile = new File(backupDirectoryPath);
			if (testFile.isDirectory() && testFile.exists()) {
				debug.exit("klmstoreapi", CLASS_NAME, methodName);
				return backupDirectoryPath;
			}
		}

    // 1) Test if db2 backup dir is accessible and is a directory
    String backupDir = (String) DataStoreConfig.getInstance()
        .get(DB2_BACKUP_PATH); // tklm.backup.db2.dir
    debug.trace("klmstoreapi", CLASS_NAME, methodName, DB2_BACKUP_PATH + "="
        + backupDir);

    if (backupDir != null) {
      testFile = new File(backupDir);
			if (testFile.isDirectory() && testFile.exists()) {
				debug.exit("klmstoreapi", CLASS_NAME, methodName);
				return backupDir;
			}
    }

    // If neither path can be used, fall back to the temp directory.

    // return OS temp directory
    try {
      // The probe file is created only to learn the default temporary directory. If it cannot be
      // created, the method returns null rather than throwing.
      testFile = File.createTempFile("tklm.db2.backup.dir", null);
    	debug.trace("klmstoreapi", CLASS_NAME, methodName,
				"File.createTempFile(...)=" + testFile.getAbsolutePath());
    } catch (IOException e)
    {
    	debug.trace("klmstoreapi", CLASS_NAME, methodName, e);
    	debug.exit("klmstoreapi", CLASS_NAME, methodName);
      return null;
    }
    // Only the parent directory is kept; the probe file is removed right away.
    backupDirectoryPath = testFile.getParentFile().getAbsolutePath();
    testFile.delete();

    debug.exit("klmstoreapi", CLASS_NAME, methodName, backupDirectoryPath);
    return backupDirectoryPath;
	}

    /**
     * Matching ignores case. Names containing "windows" give WINDOWS, names starting with "aix"
     * give AIX, and names containing "linux" give UNIX. Any other name is returned unchanged.
     */
    public static String getOS() {
        String osName = System.getProperty(OS_NAME);
        if (osName.toLowerCase().indexOf("windows") != -1)
            return "WINDOWS";
        else if (osName.toLowerCase().startsWith("aix"))
            return "AIX";
        else if (osName.toLowerCase().contains("linux"))
       	    return "UNIX";
        else
            return osName;
    }

    public static String getOSDetails() {
        String osName = System.getProperty(OS_NAME);
        String osVersion = System.getProperty(OS_ARCHITECTURE);
        String osArch = System.getProperty(OS_VERSION);
        return (osName + ":" + osVersion + ":" + osArch);
    }

	/**
	 * Each call creates a new bean through the local home. Naming, create and data store failures
	 * are all wrapped in KLMTemplateException.
	 */
	public static  DataStoreLocal getDataStore()
	    throws KLMException
	  {
	    try {
	      DataStoreLocalHome dsHome = DataStoreBeanUtil.getLocalHome();
	      return dsHome.create();
	    }
	    catch (NamingException e)
	    {
	      debug.trace(CLASS_NAME, "getDataStore", "Exception: " + e.toString(), e);
	      throw new KLMTemplateException(e);
	    }
	    catch (CreateException e)
	    {
	      debug.trace(CLASS_NAME, "getDataStore", "Exception: " + e.toString(), e);
	      throw new KLMTemplateException(e);
	    }
	    catch (TklmDataStoreException e) {
	      debug.trace(CLASS_NAME, "getDataStore", "Exception: " + e.toString(), e);
	      throw new KLMTemplateException(e);
	    }
	  }

	/**
	 * The cause is kept only in the debug trace; callers receive a generic KLMException.
	 */
	public static String getConfigLocation() throws KLMException {
		try {
			 return TKLMUtil.getConfigLocation();
		} catch (Exception e) {

			debug.trace("klmapi",CLASS_NAME,"getConfigLocation", "Restore failed", e);
			throw new KLMException(
					"Error getting configuration file");
		}
	}

	/**
	 * Only a value whose string form equals "true", ignoring case, returns true. A missing
	 * property or any other value, e.g. "yes" or "1", gives false.
	 */
	public static boolean isDatabaseBackupDisabled() throws KLMException{
		String methodName = "isDatabaseBackupDisabled";
  		debug.entry("klmapi",CLASS_NAME,methodName);

		Config config = BackupRestoreUtils.getConfig();
		Object flagObj = config
				.get("disableDatabaseBackup");
		// set flag to false in case the property is non-existent
		if (flagObj == null) {
			debug.exit("klmapi",CLASS_NAME,methodName, Boolean.valueOf(false));
			return false;
		}

		String flag = flagObj.toString();
		if (flag.equalsIgnoreCase("true")) {
			debug.exit("klmapi",CLASS_NAME,methodName, Boolean.valueOf(true));
			return true;
		}

  		debug.exit("klmapi",CLASS_NAME,methodName, Boolean.valueOf(false));
		return false;
	}

	/**
	 * Parses enableHighScaleBackup with the same rule as isDatabaseBackupDisabled.
	 */
	public static boolean enableHighScaleBackup() throws KLMException {
        String methodName = "enableHighScaleBackup";
        debug.entry("klmapi",CLASS_NAME,methodName);

		Config config = BackupRestoreUtils.getConfig();
		Object flagObj = config
				.get("enableHighScaleBackup");
		// set flag to false in case the property is non-existent
		if (flagObj == null) {
			debug.exit("klmapi",CLASS_NAME,methodName, Boolean.valueOf(false));
			return false;
		}

		String flag = flagObj.toString();
		if (flag.equalsIgnoreCase("true")) {
			debug.exit("klmapi",CLASS_NAME,methodName, Boolean.valueOf(true));
			return true;
		}

  		debug.exit("klmapi",CLASS_NAME,methodName, Boolean.valueOf(false));
		return false;
	}


	/**
	 * Same parsing rule for enablePBEInHSM; missing or non-"true" values give false.
	 */
	public static boolean isPBEEnabledInHSM() throws KLMException {
		String methodName = "enablePBEInHSM";
  		debug.entry("klmapi",CLASS_NAME,methodName);

		Config config = BackupRestoreUtils.getConfig();
		Object flagObj = config
				.get("enablePBEInHSM");
		// set flag to false in case the property is non-existent
		if (flagObj == null) {
			debug.exit("klmapi",CLASS_NAME,methodName, Boolean.valueOf(false));
			return false;
		}

		String flag = flagObj.toString();
		debug.exit("klmapi",CLASS_NAME,methodName, flag);
		return flag.equalsIgnoreCase("true");

	}


	/**
	 * The cached Config is changed and then written out, so later reads of tklm.backup.dir in this
	 * process see the new value.
	 */
	public static void updateBackupDirProperty(String backupRootDir ) throws KLMException {
		getConfig().replace(TKLM_BACKUP_DIR, backupRootDir);

		getConfig().write();

	}

    /**
     * A new SimpleDateFormat is built per call because that class is not thread-safe. A null zone
     * keeps the JVM default time zone.
     */
    public static String getFormattedTimestamp(String format, Date date, TimeZone zone)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(format);

        if (zone != null)
        {
            formatter.setTimeZone(zone);
        }

        return formatter.format(date);
    }
	
	
}
