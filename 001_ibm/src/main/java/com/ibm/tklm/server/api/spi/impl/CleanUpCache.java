/*
 * Background thread that trims AuthorizationServiceImpl's user cache at intervals. It sleeps for
 * sleepTime milliseconds, taken from the pcache.refresh.interval setting in minutes with 15 as the
 * default. When the cache holds more than 100 entries, it removes ids from the front of the
 * user-id list and their cache entries until 50 remain. The shared instance comes from
 * getInstance. stopThread clears the loop flag and interrupts that instance.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

public class CleanUpCache extends Thread {
	/**
	 * Checked after every sleep; once setInLoop(false) or stopThread clears it, the loop ends at
	 * that point.
	 */
	boolean inLoop = true;
	/**
	 * Default of 15 minutes (900000 ms); the constructor replaces it with the configured interval.
	 */
	private long sleepTime = 15 * 60 * 1000;
	/**
	 * Cleanup starts only when the cache is above the upper limit, and it trims the cache down to
	 * the lower limit.
	 */
	private int cacheUpperLimit = 100;
	private int cacheLowerLimit = 50;
	private static KMSDebug debug = APIUtil.getDebug();
	private Config config;
	/**
	 * Created on the first getInstance call; stopThread acts on this instance only.
	 */
	private static CleanUpCache singleton = null;

	public static CleanUpCache getInstance() {
		if (singleton == null) {
			singleton = new CleanUpCache();
		}
		return singleton;
	}

	/**
	 * If loading or initializing the configuration throws KLMException, the failure is only traced
	 * and sleepTime keeps its 15-minute default.
	 */
	CleanUpCache() {
		try {
			// config data
			config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
			config.init();
			sleepTime = getIntervalTime();
		} catch (KLMException ex) {
			debug.trace("klmapi", "CleanUpCache", "CleanUpCache()", ex);
		}

	}

	@Override
	public void run() {
		debug.entry("klmapi", "CleanUpCache", "run");

		debug.trace("klmapi", "CleanUpCache", "run", "sleep time is " + sleepTime);

		while (inLoop) {
			try {
				// The thread sleeps before its first check, so the first cleanup can happen only
				// one full interval after the thread starts. An interrupt only cuts the sleep
				// short; the inLoop test that follows is what stops the loop.
				Thread.sleep(sleepTime);
			} catch (InterruptedException ex) {
				debug.trace("klmapi", "CleanUpCache", "run", ex);
			}
			if (!inLoop) {
				debug.trace("klmapi", "CleanUpCache", "run", "not inLoop");
				break;
			}
			debug.trace("klmapi", "CleanUpCache", "run", Thread.currentThread().toString() + ", user ids: "
					+ AuthorizationServiceImpl.getUserIds().size() + ", cache size: "
					+ AuthorizationServiceImpl.getUserCache().size());
			debug.trace("klmapi", "CleanUpCache", "run", Thread.currentThread().toString() + ", user ids: "
					+ AuthorizationServiceImpl.getUserIds());
			debug.trace("klmapi", "CleanUpCache", "run", Thread.currentThread().toString() + ", cache: "
					+ AuthorizationServiceImpl.getUserCache());

			if (AuthorizationServiceImpl.getUserIds() != null
					&& AuthorizationServiceImpl.getUserCache().size() > cacheUpperLimit) {
				debug.trace("klmapi", "CleanUpCache", "run", Thread.currentThread().toString() + " need to clean up");
				// Example: a cache of 130 entries gives neededRemoved = 130 - 50 = 80, which
				// leaves 50 entries.
				int neededRemoved = AuthorizationServiceImpl.getUserCache().size() - cacheLowerLimit;
				for (int i = 0; i < neededRemoved; i++) {
					try {
						String id = (String) AuthorizationServiceImpl.getUserIds().remove(0);
						debug.trace("klmapi", "CleanUpCache", "run", "user id to be removed: " + id);
						if (AuthorizationServiceImpl.getUserCache() != null) {
							if (AuthorizationServiceImpl.getUserCache().remove(id) == null) {
								debug.trace("klmapi", "CleanUpCache", "run", "user " + id + " has no entry in the cache");
								// An id with no cache entry does not count toward neededRemoved,
								// so another id is taken from the list. Once the list is empty,
								// each remove(0) throws; the exception is traced and that pass
								// still counts.
								i--;
							} else {
								debug.trace("klmapi", "CleanUpCache", "run", "remove user " + id);
							}
						}
					} catch (Exception ex) {
						debug.trace("klmapi", "CleanUpCache", "run", ex);
					}
				}

				// The interval is re-read only after a cleanup pass, so a changed setting takes
				// effect after the next cleanup, not on quiet cycles.
				long time = getIntervalTime();
				if (time != sleepTime) {
					debug.trace("klmapi", "CleanUpCache", "run", "sleep time =" + time);
					setInterval(time);
				}
				debug.trace("klmapi", "CleanUpCache", "run", Thread.currentThread().toString()
						+ ", after clean up, users in cache: " + AuthorizationServiceImpl.getUserCache().size()
						+ "cache size " + AuthorizationServiceImpl.getUserCache().size());
			} else {
				debug.trace("klmapi", "CleanUpCache", "run",
						"size of cache is " + AuthorizationServiceImpl.getUserCache().size() + ", ids are "
								+ AuthorizationServiceImpl.getUserIds().size() + " , no cleanup action.");
			}

		}
		debug.exit("klmapi", "CleanUpCache", "run");
	}

	public void setInLoop(boolean inLoop) {
		this.inLoop = inLoop;
	}

	public void setInterval(long time) {
		sleepTime = time;
	}

	/**
	 * Minutes are turned into milliseconds: "5" gives 300000. A missing value, a negative number
	 * or text that does not parse gives 15, which is 900000 ms. "0" gives 0. The product is worked
	 * out in int before it becomes long, so values above 35791 go past the int range and wrap.
	 */
	private long getIntervalTime() {
		int time = 15;
		try {
			String interval = (String) config.get("pcache.refresh.interval");
			debug.trace("klmapi", "CleanUpCache", "getIntervalTime", "get pcache.refresh.interval=" + interval);
			if (interval != null) {
				try {
					time = Integer.parseInt(interval);
					if (time < 0)
						time = 15;
				} catch (Exception ex) {
					debug.trace("klmapi", "CleanUpCache", "getIntervalTime", ex);
					time = 15;
				}
			}

		} catch (KLMException ex) {
			debug.trace("klmapi", "CleanUpCache", "getIntervalTime", ex);
		}
		return time * 60 * 1000;
	}

	/**
	 * Does nothing beyond a trace when the instance was never created or has already ended. It
	 * sets the flag before interrupting, so a sleeping thread wakes and sees the flag. The method
	 * does not wait for the thread to finish.
	 */
	public static void stopThread() {
		debug.entry("klmapi", "CleanUpThread", "stopThread");
		if (singleton != null && singleton.isAlive()) {
			try {
				debug.trace("klmapi", "CleanUpThread", "stopThread", "interrupt the thread");
				singleton.setInLoop(false);
				singleton.interrupt();
				if (singleton.isAlive()) {
					debug.trace("klmapi", "CleanUpThread", "stopThread", "thread is still alive, try to interrupt again");
					singleton.interrupt();
				}
				debug.trace("klmapi", "CleanUpThread", "stopThread", "stopped the thread");
			} catch (java.lang.SecurityException ex) {
				debug.trace("klmapi", "CleanUpThread", "stopThread", ex);
			}
		} else
			debug.trace("klmapi", "CleanUpThread", "stopThread", "Thread does not exist or is stopped");

		debug.exit("klmapi", "CleanUpThread", "stopThread");
	}

}
