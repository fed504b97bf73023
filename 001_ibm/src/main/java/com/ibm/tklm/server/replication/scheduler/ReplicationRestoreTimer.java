package com.ibm.tklm.server.replication.scheduler;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.replication.ReplicationRestoreDaemon;
import com.ibm.tklm.server.replication.ReplicationStatus;

import java.util.TimerTask;

/**
 * Timer task that performs a scheduled replication restore while replication is running.
 */
public class ReplicationRestoreTimer extends TimerTask {
	private KMSDebug debug = KMSDebug.getDebug();
	private final String REPRESTIMER_CLASS = "com.ibm.tklm.server.replication.scheduler.ReplicationRestoreTimer";
	private ReplicationScheduler rs = new ReplicationScheduler();
	private ReplicationStatus rstat = null; // get the repStatus instance
	private final int SCHEDULED_TIME_REACHED = -1;


	// run the ReplicationRestoreDaemon and restore now.
	@Override
	public void run() {
		try {
			// If getInstance throws, rstat stays null and the next line throws
			// NullPointerException.
			rstat = ReplicationStatus.getInstance();
		} catch (KLMException e) {
			debug.trace("replication", REPRESTIMER_CLASS, "run()", "Exception getting instace of ReplicationStatus.", e);
		}

		//check if replication is running.  if not, do not perform restore.
		if (!rstat.isReplicationRunning()){
			debug.trace("replication", REPRESTIMER_CLASS, "run()", "replication is not running, so the restore job is not performing.");
			// The exit is logged without a matching entry, because entry is logged only on the
			// running path.
			debug.exit("replication", REPRESTIMER_CLASS, "run()");
			return;
		}
		else{
			debug.entry("replication", REPRESTIMER_CLASS, "run()");

			// we are at the time of replication so set this to -1 (SCHEDULED_TIME_REACED) to recalc next time
			rstat.setTimeOfNextScheduledEvent(SCHEDULED_TIME_REACHED);
			debug.trace("replication", REPRESTIMER_CLASS, "run()", "Restore timer reached, performing restore.");
			ReplicationRestoreDaemon repbkp = new ReplicationRestoreDaemon();

			repbkp.restoreNow();

			// Polls once a second until the restoring flag clears. Interrupts are traced and
			// ignored, so the loop keeps waiting. The result of restoreNow is not checked.
			while(rstat.getRestoringNow()){
			/*while restoringNow is true, the restore is running.  once it is false,
			the timertask will complete*/
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					debug.trace("replication", REPRESTIMER_CLASS, "run()", "Exception sleeping thread.", e);
				}
			}
		}
	} // end of run method


} // end of class
