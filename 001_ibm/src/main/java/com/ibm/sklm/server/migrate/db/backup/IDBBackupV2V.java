package com.ibm.sklm.server.migrate.db.backup;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The version-to-version database archive handler, as the data store sees it: DataStoreBean
 * loads the implementation (v2v DBBackupV2V) by name, so the server does not depend on the
 * migration classes at compile time.
 */
public interface IDBBackupV2V {

	public void restoreDatabase(String restoreDir, String restoreFile, String klmVersion) throws KLMException;

	public void restoreDatabase(String restoreDir, String restoreFile, String klmVersion, boolean isStandalone) throws KLMException;

	public String backupDatabase(String backupdir, String backupFile) throws KLMException;
}
