package com.ibm.sklm.server.migrate.v2v.backup;

/**
 * The migration backup of an older version runs on the old system with its own tool; in this
 * process only its running state is asked for, so that a restore does not start while a
 * migration backup runs.
 */
public class BackupHandlerV2V {

	private static BackupHandlerV2V theInstance = null;

	private boolean isRunning = false;

	private BackupHandlerV2V() {
	}

	/**
	 * Creates the single instance on first use. Synchronizing on the class stops two first callers
	 * from each building one.
	 */
	public static synchronized BackupHandlerV2V getInstance() {
		if (theInstance == null) {
			theInstance = new BackupHandlerV2V();
		}
		return theInstance;
	}

	public synchronized boolean isRunning() {
		return isRunning;
	}
}
