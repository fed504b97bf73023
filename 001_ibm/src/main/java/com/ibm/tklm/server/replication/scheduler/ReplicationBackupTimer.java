package com.ibm.tklm.server.replication.scheduler;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.replication.ReplicationBackupDaemon;
import com.ibm.tklm.server.replication.ReplicationStatus;

import java.util.TimerTask;

/**
 * Timer task that performs a scheduled replication backup while replication is running.
 */
public class ReplicationBackupTimer extends TimerTask {
	private static KMSDebug debug = KMSDebug.getDebug();
	private static final String REPBKPTIMER_CLASS = "com.ibm.tklm.server.replication.scheduler.ReplicationBackupTimer";
	private ReplicationScheduler rs = new ReplicationScheduler();
	private static ReplicationConfig config = null;
	private ReplicationStatus rstat = null; // get the repStatus instance
	private final int success = 0;
	private final int SCHEDULED_TIME_REACHED = -1;


	// run the ReplicationBackupDaemon and replication now.
	@Override
	public void run() {
		debug.entry("replication", REPBKPTIMER_CLASS, "run()");

		try {
			// If getInstance throws, rstat stays null, and the running check below fails with
			// NullPointerException.
			rstat = ReplicationStatus.getInstance();
		} catch (KLMException e) {
			debug.trace("replication", REPBKPTIMER_CLASS, "run()", "Exception getting instace of ReplicationStatus.", e);
		}

		//check if replication is running.  if not, do not perform backup.
		if (!rstat.isReplicationRunning()){
			debug.trace("replication", REPBKPTIMER_CLASS, "run()", "replication is not running, so the backup job is not performing.");
			debug.exit("replication", REPBKPTIMER_CLASS, "run()");
			return;
		}
		else{
			// we are at the time of replication so set this to -1 (SCHEDULED_TIME_REACED) to recalc next time
			rstat.setTimeOfNextScheduledEvent(SCHEDULED_TIME_REACHED);
			debug.trace("replication", REPBKPTIMER_CLASS, "run()", "Backup timer reached, performing backup.");
			// A new daemon is created for each run rather than the shared getInstance one.
			ReplicationBackupDaemon repbkp = new ReplicationBackupDaemon();

			int result = repbkp.replicationNow();
			//while the replicationNow is still running from scheduler, let it run.
			while(rstat.getReplicatingNow()){
			/*while replicatingNow is true, replication now is running.  once it false,
			result will be good and the timertask will complete*/
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debug.trace("replication", REPBKPTIMER_CLASS, "run()", "Exception sleeping thread.", e);
				}
			}

			// make sure the scheduledBackup flag is set to false here by calling this method after the replicationNow method completes.
			ReplicationStatus.setScheduledBackup(false);
			if (result != success)
				debug.trace("replication", REPBKPTIMER_CLASS, "run()", "Replication was not successful.");
		}
	} // end of run method


} // end of class
