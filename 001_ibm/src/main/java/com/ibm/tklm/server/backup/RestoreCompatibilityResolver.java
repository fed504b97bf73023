package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.ProductVersion;
import com.ibm.tklm.common.vobjects.KLMBackup;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Checks compatibility of backup and restore configuration.  
 *   
 *
 */
public class RestoreCompatibilityResolver  {
	 
    /**
     * The initial backup format version.
     */
    public static final String VERSION_1_0 = "1.0";
    public static final String ZOS_OS_TYPE_ENV_VAR = "z/os";

    /**
     * Returns true if the restore version is compatible with backup
     * version. If version is not compatible then restore 
     * operation can not restore the backup.
     * @param restoreInfo the restore information.
     * @param backupInfo the backup information.
     * @return true if the restore version is compatible with backup
     * version.
     * @throws KLMException
     */
	public static boolean isCompatible(KLMRestore restoreInfo, KLMBackup backupInfo) throws KLMException {
		String osDescription = BackupRestoreUtils.getOSDetails();
		String backupVersionLevel = backupInfo.getProductVersion();
		StringTokenizer tkzr = new StringTokenizer(backupVersionLevel, " ");
		String currentVersion = "2.7.0.3";
		String backupVersion = "0";
		String backupLevel = "?";
		if (tkzr.hasMoreTokens()) {
			backupVersion = tkzr.nextToken();
		}
		if (tkzr.hasMoreTokens()) {
			backupLevel = tkzr.nextToken();
		}

		ProductVersion backupProductVersion = new ProductVersion(backupVersion);
		ProductVersion currentProductVersion = new ProductVersion(currentVersion);

		// the same version is compatible
		if (currentProductVersion.compareTo(backupProductVersion) == 0) {
			return true;
		}
		
		// allow restore of same or older backup version on zos if database backup is disabled
		if (isZOS(osDescription)) {
			boolean isDatabaseBackupDisabled = BackupRestoreUtils.isDatabaseBackupDisabled();
			if (currentProductVersion.compareTo(backupProductVersion) >= 0 && isDatabaseBackupDisabled) {
				return true;
			}
		}
		
		
		
		// format change over version requires that restore is within same major/minor version
		
		// initial format version is different from upgrade formats.
		if (backupVersion.equals(VERSION_1_0)) {
			return false;
		}
		
		if (currentProductVersion.isWithinServicePack(backupProductVersion)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns true if product is running on z/os. 
	 * @param osDescription the os description 
	 * @return true if product is running on z/os.
	 */
	private static boolean isZOS(String osDescription) {
		// Matched as a substring of the lowercased OS description, so any description containing
		// "z/os" counts.
		if (osDescription.toLowerCase().indexOf(ZOS_OS_TYPE_ENV_VAR) > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if backup is compatible with restore operation. Rollover backup compatibility is 
	 * limited to same major/minor version. 
	 * @param dir the dir containing rollover backups.
	 * @param name the name of rollover backup.
	 * @return true if rollover backup is compatible with restore operation, false otherwise.
	 */
    public static boolean checkBackupFileFilter(File dir, String name) {
        // The name must contain "sklm_v" and have "backup" after its first character; other files
        // are rejected.
        if(name.lastIndexOf("backup") > 0 && name.indexOf("sklm_v") > -1) {
            String backupVersion = decodeVersion(name);
            String currentVersion = "2.7.0.3";
        	
        	if(backupVersion == null) {
        		return false;
        	}
        	
        	// With currentVersion fixed here, any 1.0 backup is rejected.
        	if(backupVersion.equals(VERSION_1_0) && !currentVersion.equals(VERSION_1_0)){
        		return false;
        	}
        	
            ProductVersion backupProductVersion = new ProductVersion(backupVersion);
            ProductVersion currentProductVersion = new ProductVersion(currentVersion);
            if (currentProductVersion.isWithinServicePack(backupProductVersion)) {
            	return true;
            }

        	return false;
        }
        
        return false;
    }
    
	/**
	 * Returns backup version from the name of backup.
	 * @param name the name of backup
	 * @return backup version.
	 */
    private static String decodeVersion(String name) {
        String version = name.substring("sklm_v".length());
        char ca[] = version.toCharArray();
        StringBuffer parsed = new StringBuffer();
        for(char c: ca) {
            if(c == '.') {
            	parsed.append(c);
            }else {
                if(Character.isDigit(c)) {
                	Integer.parseInt(new String(new char[] {c}));
                	parsed.append(c);
                }else {
                    if(parsed.length() != 0) {
                        break;
                    }
                }
            }
        }

        return parsed.toString();
    }
}
