package com.ibm.sklm.server.migrate.ekm21.backup.util;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.config.Config;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class EKMBackupRestoreUtils {

	private static Config configObject = null;
	private static String EKM_ROOT = null;
	private static EKM21Debug debug = EKM21Debug.getInstance();
	private static String CLASS_NAME = EKMBackupRestoreUtils.class.getName();

	static {
		/*
		 * Root is taken from the WAS_HOME environment variable, or the system property of the same name
		 */
		EKM_ROOT = System.getenv("WAS_HOME");
		// If neither the environment variable nor the property is set, EKM_ROOT stays null, and
		// later paths built from it begin with "null".
		if (EKM_ROOT == null)
			EKM_ROOT = System.getProperty("WAS_HOME");
	}
	public static final String TKLM_VERSION = "tklm.version";
	
	public static final String TKLM_BACKUP_DIR = "tklm.backup.dir";
	
	public static final String DB2_BACKUP_PATH = "tklm.backup.db2.dir";

	private static final String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ConfigImpl";
	
	private static final String OS_NAME = "os.name";

	private static final String OS_VERSION = "os.version";
	
	private static final String OS_ARCHITECTURE = "os.arch";
	
	static final String CTGKM0901E = "CTGKM0901E";
	
	public static final String CTGKM0903W = "CTGKM0903W";

	static final String CTGKM0904W = "CTGKM0904W";
	
	static final String CTGKM0905E = "CTGKM0905E";
	
	static final String CTGKM0906E = "CTGKM0906E";

	static final String CTGKM0907E = "CTGKM0907E";
	
	static final String CTGKM0908E = "CTGKM0908E";

	static final String CTGKM0909E = "CTGKM0909E";
	
    static final String CTGKM0915W = "CTGKM0915W";
		
	/*
	 * Creates a temp directory under given dir with uuid as prefix
	 * eg if uuid = xyz , dir location /usr/local then 
	 * tmpDir under -- /usr/local/xyz_tempDir -- this would be created if not present
	 * If present nothing would be done
	 */
	public static File createTempDirectory(String aDir, String aTempDir){
		// A fresh random UUID each call means repeated calls give distinct directories, e.g.
		// /usr/local/<uuid>_restore.
		UUID uuid = UUID.randomUUID();
		String tmpDir = aDir + File.separator + uuid + "_" + aTempDir;
		File restoreDir = new File(tmpDir);
		// The result of mkdir is not checked, so callers get the File back even when creation
		// failed.
		restoreDir.mkdir();
		return restoreDir;
	}
	
	/*
	 * returns the config object for the properties file
	 */
	private static Config getConfig() {
		// Lazily created and cached; if init throws, the trace is printed and the field may hold a
		// partly set up or null object, which callers then dereference.
		if (configObject == null) {
			try {
				configObject = Config.getInstance(CONFIG_IMPL_CLASS);
				configObject.init();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return configObject;
	}
	/**
	 * Returns the configured backup directory, or EKM_HOME/backup (created if missing) when none is configured.
	 * @param EKM_HOME root directory used for the default backup path
	 * @return backup directory path
	 * @throws KeyManagerException
	 */
	public static String getBackupDirectory(String EKM_HOME) throws KeyManagerException, IOException  {
		// A configured value is returned as is, without checking that it exists or creating it;
		// only the fallback path is created.
		String rootDirectory = (String) getConfig().get(TKLM_BACKUP_DIR);
		if (rootDirectory == null) {
            rootDirectory = EKM_HOME + File.separator + "backup";
            File backupDir = new File(rootDirectory);
			if (!backupDir.exists()) {
				backupDir.mkdirs();
			}
		}
		return  rootDirectory;
	}
	
	/**
	 * Resolves the Backup file directory path to backup directory
	 * @param aBackupDir User specified backup dir
	 * Note: If there is no backup dir given by user, 1. uses default dir which is set during installation
	 * if not found, 2. uses <root>/backup as default path.
	 * @return resolved value of backup directory
	 * @throws KeyManagerException 
	 */
	public static String resolveBackupDirectory(String aBackupDir) throws KeyManagerException {
		String method = "resolveBackupDirectory()";
		debug.entry("all", CLASS_NAME, method);
		String backupDir = null;
		/****
		 * if backup dir passed by user,then use that
		 */
		if (aBackupDir != null) {
			File backupDirectory = new File(aBackupDir);
			// A missing user directory is created and returned at once, and this path skips the
			// debug exit trace.
			if (!backupDirectory.exists()) {
				backupDirectory.mkdirs();
				return aBackupDir;
			}
			// An existing path that is a regular file falls through to the configured default
			// instead of failing.
			if (backupDirectory.isDirectory()) {
				debug.exit("all", CLASS_NAME, method, aBackupDir);
				return aBackupDir;
			}
		}
		/*****
		 * if not given by user then use default dir which would be set during installation
		 */
		backupDir = (String) getConfig().get(TKLM_BACKUP_DIR);
		if (backupDir != null) {
			
			File defaultBackupDir = new File(backupDir);
			if (!defaultBackupDir.exists()) {
				defaultBackupDir.mkdirs();
				debug.exit("all", CLASS_NAME, method, backupDir);
				return backupDir;
			}
			if (defaultBackupDir.isDirectory()) {
				debug.exit("all", CLASS_NAME, method, backupDir);
				return backupDir;
			}
		}
		
		/****
		 * If default backup dir is also not set then use default path
		 */
		backupDir = EKM_ROOT + File.separator + "backup";
		if (backupDir != null) {
			File defaultbackupDir = new File(backupDir);
			if (!defaultbackupDir.exists()) {
				defaultbackupDir.mkdirs();
				debug.exit("all", CLASS_NAME, method, backupDir);
				return backupDir;
			}
			if (defaultbackupDir.isDirectory()) {
				debug.exit("all", CLASS_NAME, method, backupDir);
				return backupDir;
			}
		}
		
		debug.exit("all", CLASS_NAME, method, backupDir);
		// Reached only when every candidate path exists but is not a directory.
		return null;
	}
	
	/**
	 * Determines the OS family from the file separator and returns it to the caller
	 * @return "Linux" for '/' separators, otherwise "WINDOWS"
	 */
	public static String getOS()
	{
	    String windowsOS, linuxOS;
		String osDetails = null;
        windowsOS  = "WINDOWS";
        linuxOS= "Linux";
       
        // Any platform with '/' as separator, including macOS, is reported as "Linux".
        if(File.separatorChar == '/'){
            osDetails = linuxOS;
        } else {
            osDetails = windowsOS;
        }
       return osDetails;
	}
	 
	/**
	 * Fetches OS name, architecture and version from system properties and returns to caller
	 * @return
	 */
	public static String getOSDetails()
	{
		String os = System.getProperty(OS_NAME);
    	String architecture = System.getProperty(OS_ARCHITECTURE);
    	String version = System.getProperty(OS_VERSION);
    	
    	// Missing properties appear as "null", e.g. "Linux:amd64:5.4" or "null:amd64:5.4".
    	return os+":"+architecture+":"+version;
	}

	/**
	 * Returns the configuration location (the resolved root directory) to the caller
	 * @return
	 * @throws KeyManagerException
	 */
	public static String getConfigLocation() throws KeyManagerException {
		String configLoc = null;
				
		try{
			// Plain assignment cannot throw, so the catch never runs and a null root is returned
			// as null.
			configLoc = EKM_ROOT;		
		}
		catch (Exception e) { 
			debug.trace("all", CLASS_NAME, "getConfigLocation", "Restore failed", e);
			throw new KeyManagerException("Error getting configuration file"); 
		}
		return configLoc;
	}

	public static String getFormattedTimestamp(String format, Date date, TimeZone timezone)
	{
		// A new formatter per call, because SimpleDateFormat is not thread-safe; with a null
		// timezone the JVM default is used.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
        if(timezone!=null)
        {
        	sdf.setTimeZone(timezone);
        }
        return sdf.format(date);
	}
}
