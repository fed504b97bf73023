/*
 * Tracks failed logins for one user and locks the user once the count reaches maxAttempts within a
 * 30-minute window. addFailedAttempt counts failures and sets the lock, and isLocked lifts an
 * expired lock and clears the count only when it is called. Until isLocked runs, failures are
 * ignored even after the lock has expired.
 */
package com.ibm.tklm.ui.util;

import java.io.Serializable;

public class UserLockoutContext implements Serializable {

	public static final String USER_LOCKOUT_ATTRIBUTE_NAME = "USER_LOCKOUT_MAP";
	public static final String USER_ATTRIBUTE_NAME = "username";
	public static final String USER_LOCKOUT_SWITCH_PROP_NAME = "tklm.lockout.enable";
	public static final String USER_LOCKOUT_ATTEMPTS_PROP_NAME = "tklm.lockout.attempts";

	public static final long serialVersionUID = 1L;

	/**
	 * 1000 * 60 * 30 = 1,800,000 ms. Both the failure window and the lock length use it, and the
	 * strict > checks mean exactly 30 minutes still counts as inside.
	 */
	private static final long USER_LOCKOUT_PERIOD = 1000 * 60 * 30; // 30
	// minutes

	private String username;

	private int failedAttempts = 0;

	private long lastAttemptTime = 0;

	private boolean isLocked = false;

	private long lockStartTime = 0;

	private int maxAttempts;

	public UserLockoutContext(String user, int maxAttempts) {
		this.username = user;
		this.maxAttempts = maxAttempts;
	}

	private void resetFailedAttempt() {
		this.failedAttempts = 0;
		this.lastAttemptTime = 0;
	}

	private void unlockUser() {
		this.isLocked = false;
		this.lockStartTime = 0;
		resetFailedAttempt();
	}

	private void lockUser() {
		if (this.isLocked)
			return;
		this.isLocked = true;
		this.lockStartTime = System.currentTimeMillis();
	}

	public void addFailedAttempt() {

		long currTime = System.currentTimeMillis();

		if (this.isLocked) {
			return;
		}

		// If there were previous failed attempts and the last one is
		// older than the lockout period, reset the failed attempts.
		if (this.failedAttempts > 0
				&& (currTime - this.lastAttemptTime) > USER_LOCKOUT_PERIOD) {
			resetFailedAttempt();
		}

		this.failedAttempts++;
		this.lastAttemptTime = currTime;

		// With maxAttempts 3, the third failure within 30 minutes locks the user; a maxAttempts of
		// 0 or 1 locks on the first failure.
		if (this.failedAttempts >= this.maxAttempts) {
			lockUser();
		}
	}

	public boolean isLocked() {

		long currTime = System.currentTimeMillis();

		if (this.isLocked) {
			if ((currTime - this.lockStartTime) > USER_LOCKOUT_PERIOD) {
				unlockUser();
			}
		}
		return this.isLocked;
	}

	public String getUsername() {
		return this.username;
	}

}
