package com.ibm.sklm.server.migrate.backup;

import com.ibm.sklm.server.export.Export;
import com.ibm.sklm.server.migrate.manifest.schema.Backup;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.ProductVersion;
import com.ibm.tklm.server.backup.BackupRestoreUtils;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Contains methods for checking backup file compatibility.
 * The compatibility is based on the level of the SKLM 
 * compared to the version and level of the backup.
 *
 */
public class RestoreCompatibilityResolver
{
    public final static String VERSION_1_0 						= "1.0";
    public final static String ZOS_OS_TYPE_ENV_VAR					= "z/os";
    
    /**
     * Returns true if the input exported backup can be restored with this
     * version of SKLM. False otherwise.
     * 
     * @param toBeChecked
     * 			this backup info will be checked.
     * @return
     * 			true if restore is possible.
     * 			false otherwise.
     * @throws KLMException
     */
    public static boolean isCompatible(Export toBeChecked)
        throws KLMException
	{
		String backupVersionLevel = toBeChecked.getKLMInfo().getProductVersion(); 

		// The product version string is expected as "<version> <level>", separated by spaces. An
		// empty string yields no token, so the version stays "0".
		StringTokenizer tkzr = new StringTokenizer(backupVersionLevel, " ");
		
    	// The running product level is fixed here rather than read from configuration, so it must
    	// be kept in step with the release.
    	String currentVersion = "2.7.0.3";
    	String backupVersion  = "0";

    	if (tkzr.hasMoreTokens())
    	{
    		backupVersion = tkzr.nextToken();
    	}
    	// Analyze the versions
    	ProductVersion backupProductVersion = new ProductVersion(backupVersion);
    	ProductVersion currentProductVersion = new ProductVersion(currentVersion);
    	
		// Only an exact version match is accepted for exports. There is no z/OS or service-pack
		// leniency here, unlike the Backup overload.
		if (currentProductVersion.compareTo(backupProductVersion) == 0)
		{
			return true;
		}
		return false;
	}

    /**
     * Returns true if the input backup can be restored with this
     * version of SKLM. False otherwise.
     * 
     * @param toBeChecked
     * 			this backup info will be checked.
     * @return
     * 			true if restore is possible.
     * 			false otherwise.
     * @throws KLMException
     */
    public static boolean isCompatible(Backup toBeChecked)
        throws KLMException
	{
    	String osDescription = BackupRestoreUtils.getOSDetails(); 
    	
    	String backupVersionLevel = toBeChecked.getKLMInfo().getProductVersion(); 

		StringTokenizer tkzr = new StringTokenizer(backupVersionLevel, " ");
		
    	String currentVersion = "2.7.0.3";
    	String backupVersion  = "0";
    	String backupLevel    = "?";

    	if (tkzr.hasMoreTokens())
    	{
    		backupVersion = tkzr.nextToken();
    	}
    	
    	if (tkzr.hasMoreTokens())
    	{
    		backupLevel = tkzr.nextToken();
    	}

    	// Analyze the versions
    	ProductVersion backupProductVersion = new ProductVersion(backupVersion);
    	ProductVersion currentProductVersion = new ProductVersion(currentVersion);
    	
    	// compare levels
    	// if same version, then it is always compatible
		if (currentProductVersion.compareTo(backupProductVersion) == 0)
		{
			return true;
		}
    	// A lower-or-equal backup version is accepted only on z/OS, and only when database backup
    	// is disabled.
    	if (isZOS(osDescription))
    	{
    		boolean isDatabaseBackupDisabled = BackupRestoreUtils.isDatabaseBackupDisabled();

    		// If it is z/os and the database backup is disabled
    		// then a backup of the same or a lower version is compatible.
			if ((currentProductVersion.compareTo(backupProductVersion) >= 0) &&
					isDatabaseBackupDisabled)
			{
				return true;
			}    	
    	}
    	
    	// A "1.0" backup is never accepted through the service-pack rule. It can still pass
    	// through the exact-match or z/OS checks above.
    	if (backupVersion.equals(RestoreCompatibilityResolver.VERSION_1_0))
    	{
    		return false;
    	}
    	if (currentProductVersion.isWithinServicePack(backupProductVersion))
    	{
    		return true;
    	}
		return false;
	}
	
    /**
     * Does the operating system description contains the string 'z/os'?
     * 
     * @param osDescription
     * 			the string to be tested against.
     * @return
     * 			true, if the string contains 'z/os' substring.
     * 			false, otherwise.
     */
    private static boolean isZOS(String osDescription)
    {
    	// The match is case-insensitive because the description is lowercased before being
    	// compared with the lowercase constant.
    	if (osDescription.toLowerCase().indexOf(RestoreCompatibilityResolver.ZOS_OS_TYPE_ENV_VAR) > -1)
    	{
    		return true;
    	}
    	return false;
    }
    
    /**
     * File filter callback method.
     * Accepts the files in the input 'dir' that:
     * - are not directories
     * - have a name containing backup or starting with replicationBackup
     * - have a name containing sklm_v or tklm_v or ekm_v
     * and then either
     * - contain tklm_v or ekm_v and end with migration_backup.jar, or
     * - have an embedded version within the service pack of the current version
     * 
     * @param dir
     * 			the input directory.
     * @param name
     * 			the file name.
     * @return
     * 			true, if the above criteria is satisfied.
     * 			false, otherwise. 
     */
    public static boolean checkBackupFileFilter(File dir, String name)
    {
    	File file = new File(dir.getAbsolutePath() + File.separator + name);
    	
    	if (file.isDirectory())
    	{
    		return false;
    	}
    	// The check is "> 0", not "> -1", so a name that begins with "backup" fails this test
    	// unless it also starts with "replicationBackup".
    	if ((name.lastIndexOf("backup") > 0) ||
    			name.startsWith("replicationBackup"))
    	{
			if ((name.indexOf("sklm_v") > -1) ||
					(name.indexOf("tklm_v") > -1) ||
					(name.indexOf("ekm_v") > -1))
			{
				// Migration jars from the older product lines are accepted without any version
				// check.
				if ((name.indexOf("tklm_v") > -1) && name.endsWith("migration_backup.jar"))
				{
					return true;
				}
				if ((name.indexOf("ekm_v") > -1) && name.endsWith("migration_backup.jar"))
				{
					return true;
				}
				// The only way to reach here is through the sklm_v branch. A name that has only
				// tklm_v or ekm_v still gets decoded, using the fixed "sklm_v" offset.
				String backupVersion = RestoreCompatibilityResolver.decodeVersion(name);
				String currentVersion = "2.7.0.3";

				// Decoding returns null only on an exception, such as when a replicationBackup
				// name lacks sklm_v. An empty result is not null and goes on to version parsing.
				if (backupVersion == null)
				{
					return false;
				}
		    	// Analyze the versions
		    	ProductVersion backupProductVersion = new ProductVersion(backupVersion);
		    	ProductVersion currentProductVersion = new ProductVersion(currentVersion);
		    	
		    	if (currentProductVersion.isWithinServicePack(backupProductVersion))
		    	{
		    		return true;
		    	}
		    	return false;
	    	}	    
	    }    	
        return false;
    }

    /**
     * Returns the embedded version of sklm_v or tklm_v.
     * 
     * @param filename
     * 				The filename to be decoded
     * @return
     * 				The string containing the version.
     *              null if cannot decode.
     */
    private static String decodeVersion(String filename)
    {
    	try
    	{
    		String version = null;
    		
    		if (filename.startsWith("replicationBackup"))
    		{
    			// If "sklm_v" is missing, indexOf gives -1, so the substring begins at offset 5 of
    			// the name rather than failing.
    			version = filename.substring(filename.indexOf("sklm_v") + "sklm_v".length());
    		}
    		else
    		{
    			// Plain backup names are assumed to begin with "sklm_v". The first six characters
    			// are skipped whatever they actually are.
    			version  = filename.substring("sklm_v".length());
    		}
    		char[] ca = version.toCharArray();
    		StringBuffer parsed = new StringBuffer();
    		for (char c : ca)
    		{
    			// A dot that appears before any digit is kept, so a leading "." can end up in the
    			// result.
    			if (c == '.')
    			{
    				parsed.append(c);
    			}
    			else
    	    	if (Character.isDigit(c))
    	    	{
    	    		Integer.parseInt(new String(new char[] { c }));
    	    		parsed.append(c);
    	    	}
    	    	else
    	    	if (parsed.length() == 0)
    	    	{
    	    		// It is expected that the file will be in the following format
    	    		// sklm_vXXX 
    	    		// where XXX are digits and period separated, for example 2.7.0.1
    	    		// In that case, we expect at least some digits in parsed.
    	    		continue;
    	    	}
    	    	else
    	    	{
    	    		//
    	    		// we are done!
    	    		//
    	    		break;
    	    	}
    		}
    		return parsed.toString();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return null;    	
    }
}
