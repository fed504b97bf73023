package com.ibm.sklm.server.migrate.v2v.backup;

import com.ibm.sklm.server.migrate.v2v.manifest.schema.Backup;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.ProductVersion;

import java.util.StringTokenizer;

/**
 * Whether a migration backup can be restored into this version: it must come from an older
 * version than the running one.
 */
public class RestoreCompatibilityResolver {

	/**
	 * The running level that backups are compared with. A backup at this level or above is
	 * refused.
	 */
	private static final String CURRENT_VERSION = "2.7.0.3";

	public static boolean isCompatible(Backup toBeChecked) throws KLMException {
		// toBeChecked and its KLM info must not be null; nothing here checks for that.
		String backupVersionLevel = toBeChecked.getKLMInfo().getProductVersion();
		// Used when the version is missing or blank, so such a backup is compared as level "0"
		// instead of failing.
		String backupVersion = "0";
		if (backupVersionLevel != null) {
			// Only the first blank-separated token is compared, as in MigrationHandlerFactory.
			StringTokenizer tkzr = new StringTokenizer(backupVersionLevel, " ");
			if (tkzr.hasMoreTokens()) {
				backupVersion = tkzr.nextToken();
			}
		}
		ProductVersion backupProductVersion = new ProductVersion(backupVersion);
		ProductVersion currentProductVersion = new ProductVersion(CURRENT_VERSION);
		return currentProductVersion.compareTo(backupProductVersion) > 0;
	}
}
