package com.ibm.tklm.server.replication.scheduler;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.replication.ReplicationStatus;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Schedules the replication backup (master) and restore (clone) timer tasks, and works out from
 * the replication config file when the next one is due. One timer serves every instance.
 */
public class ReplicationScheduler {
	private static KMSDebug debug = KMSDebug.getDebug();
	private static final String REPSCHED_CLASS = "com.ibm.tklm.server.replication.scheduler.ReplicationScheduler";

	public static final String BACKUP_DAILY_START_TIME = "backup.DailyStartReplicationBackupTime";
	public static final String BACKUP_CHECK_FREQUENCY = "backup.CheckFrequency";
	public static final String RESTORE_DAILY_START_TIME = "restore.DailyStartReplicationRestoreTime";

	/** No event is configured. */
	public static final int NOT_SCHEDULED = -1;
	/** The configured value cannot be used. */
	public static final int INVALID_SCHEDULE = 0;

	private static ReplicationScheduler instance = null;
	/**
	 * Created on first use and shared by all instances. As a daemon timer it does not keep the JVM
	 * alive, and pending tasks end with the process.
	 */
	private static Timer timer = null;
	/**
	 * Static, so every instance replaces the same pending backup and restore task.
	 */
	private static TimerTask backupTask = null;
	private static TimerTask restoreTask = null;

	public ReplicationScheduler() {
	}

	public static synchronized ReplicationScheduler getInstance() throws KLMException {
		if (instance == null) {
			instance = new ReplicationScheduler();
		}
		return instance;
	}

	private static synchronized Timer getTimer() {
		if (timer == null) {
			timer = new Timer("ReplicationScheduler", true);
		}
		return timer;
	}

	/**
	 * Runs a replication backup in secs seconds, replacing a backup scheduled before.
	 */
	public synchronized void scheduleBackup(int secs) {
		debug.entry("replication", REPSCHED_CLASS, "scheduleBackup()", new Object[] { secs });
		// Cancel first so that rescheduling never leaves two backups pending.
		cancelReplicationBackupSchedule();
		// A cancelled TimerTask cannot be scheduled again, so each call makes a new one.
		backupTask = new ReplicationBackupTimer();
		// 1000L makes the product a long, so large second counts don't overflow int. A negative
		// secs makes Timer.schedule throw IllegalArgumentException.
		getTimer().schedule(backupTask, secs * 1000L);
		setTimeOfNextEvent(secs);
		debug.exit("replication", REPSCHED_CLASS, "scheduleBackup()");
	}

	/**
	 * Runs a replication restore in secs seconds, replacing a restore scheduled before.
	 */
	public synchronized void scheduleRestore(int secs) {
		debug.entry("replication", REPSCHED_CLASS, "scheduleRestore()", new Object[] { secs });
		if (restoreTask != null) {
			restoreTask.cancel();
		}
		restoreTask = new ReplicationRestoreTimer();
		getTimer().schedule(restoreTask, secs * 1000L);
		setTimeOfNextEvent(secs);
		debug.exit("replication", REPSCHED_CLASS, "scheduleRestore()");
	}

	public synchronized void cancelReplicationBackupSchedule() {
		debug.entry("replication", REPSCHED_CLASS, "cancelReplicationBackupSchedule()");
		if (backupTask != null) {
			backupTask.cancel();
			backupTask = null;
		}
		debug.exit("replication", REPSCHED_CLASS, "cancelReplicationBackupSchedule()");
	}

	/**
	 * Seconds until the next backup: until the next backup.DailyStartReplicationBackupTime (HH:MM)
	 * when one is set, else backup.CheckFrequency hours; -1 when neither is set, 0 when the value
	 * set cannot be used.
	 */
	public int getBackupTimeUntilNextScheduledEvent() {
		debug.entry("replication", REPSCHED_CLASS, "getBackupTimeUntilNextScheduledEvent()");
		// Stays -1 when neither key is set.
		int secs = NOT_SCHEDULED;
		try {
			ReplicationConfig rconfig = ReplicationConfig.getInstance();
			String startTime = (String) rconfig.get(BACKUP_DAILY_START_TIME);
			String frequency = (String) rconfig.get(BACKUP_CHECK_FREQUENCY);
			// When both are set, the daily time wins over the frequency.
			if (startTime != null && startTime.trim().length() > 0) {
				secs = secondsUntilDailyTime(startTime.trim());
			} else if (frequency != null && frequency.trim().length() > 0) {
				int hours = Integer.parseInt(frequency.trim());
				// Example: 24 gives 86400 seconds. Zero or negative hours count as unusable.
				secs = hours > 0 ? hours * 3600 : INVALID_SCHEDULE;
			}
		} catch (Exception e) {
			debug.trace("replication", REPSCHED_CLASS, "getBackupTimeUntilNextScheduledEvent()", "Invalid backup schedule.", e);
			secs = INVALID_SCHEDULE;
		}
		debug.exit("replication", REPSCHED_CLASS, "getBackupTimeUntilNextScheduledEvent()", secs);
		return secs;
	}

	/**
	 * Seconds until the next restore.DailyStartReplicationRestoreTime (HH:MM); -1 when it is not
	 * set, 0 when it cannot be used.
	 */
	public int getRestoreTimeUntilNextScheduledEvent() {
		debug.entry("replication", REPSCHED_CLASS, "getRestoreTimeUntilNextScheduledEvent()");
		int secs = NOT_SCHEDULED;
		try {
			String startTime = (String) ReplicationConfig.getInstance().get(RESTORE_DAILY_START_TIME);
			if (startTime != null && startTime.trim().length() > 0) {
				secs = secondsUntilDailyTime(startTime.trim());
			}
		} catch (Exception e) {
			debug.trace("replication", REPSCHED_CLASS, "getRestoreTimeUntilNextScheduledEvent()", "Invalid restore schedule.", e);
			secs = INVALID_SCHEDULE;
		}
		debug.exit("replication", REPSCHED_CLASS, "getRestoreTimeUntilNextScheduledEvent()", secs);
		return secs;
	}

	/**
	 * Seconds from now until the next time of day HH:MM (24-hour), tomorrow when today's has
	 * passed or is now.
	 */
	static int secondsUntilDailyTime(String hhmm) {
		// "7:5" parses as 07:05. "07:05:00" has three parts and is rejected.
		String[] parts = hhmm.split(":");
		if (parts.length != 2) {
			return INVALID_SCHEDULE;
		}
		// Non-numeric parts throw NumberFormatException. The callers catch it and report 0.
		int hour = Integer.parseInt(parts[0]);
		int minute = Integer.parseInt(parts[1]);
		if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
			return INVALID_SCHEDULE;
		}
		// Uses the JVM's default time zone, so the daily time is local time.
		Calendar now = Calendar.getInstance();
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.HOUR_OF_DAY, hour);
		next.set(Calendar.MINUTE, minute);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// A time equal to now counts as passed. The result is therefore never 0, which callers
		// would read as INVALID_SCHEDULE.
		if (!next.after(now)) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Adding 999 rounds up to whole seconds, so the timer never fires early. Example: 500 ms
		// before the target gives (500 + 999) / 1000 = 1 second.
		long secs = (next.getTimeInMillis() - now.getTimeInMillis() + 999) / 1000;
		return (int) secs;
	}

	/**
	 * A failure to reach ReplicationStatus is only traced. The task is already scheduled and stays
	 * so.
	 */
	private void setTimeOfNextEvent(int secs) {
		try {
			ReplicationStatus.getInstance().setTimeOfNextScheduledEvent(System.currentTimeMillis() + secs * 1000L);
		} catch (KLMException e) {
			debug.trace("replication", REPSCHED_CLASS, "setTimeOfNextEvent()", "Exception getting instance of ReplicationStatus.", e);
		}
	}
}
