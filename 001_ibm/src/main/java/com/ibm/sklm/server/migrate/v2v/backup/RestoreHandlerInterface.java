package com.ibm.sklm.server.migrate.v2v.backup;

import com.ibm.tklm.common.exception.KLMException;

/**
 * What the server's restore entry (RestoreHandlerAdapter) needs of a restore handler: the
 * in-version RestoreHandler or the version-to-version RestoreHandlerV2V. Progress and result are
 * the ordinals of BackupService.RESTORE_PROGRESS and BackupService.RESULT.
 */
public interface RestoreHandlerInterface {

	public boolean isRunning();

	/**
	 * A BackupService.RESTORE_PROGRESS ordinal, not a percentage.
	 */
	public int getProgress();

	/**
	 * A BackupService.RESULT ordinal for the task named by restoreTaskId.
	 */
	public int getResult(String restoreTaskId);

	public String getRestoreFilePath();

	public int restore(String restoreId, String restoreFilePath, String password) throws KLMException;
}
