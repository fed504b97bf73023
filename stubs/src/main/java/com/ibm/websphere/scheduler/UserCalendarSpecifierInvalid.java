// Stand-in for the host scheduler's exception com.ibm.websphere.scheduler.UserCalendarSpecifierInvalid.
package com.ibm.websphere.scheduler;

public class UserCalendarSpecifierInvalid extends SchedulerException {

	private static final long serialVersionUID = 1L;

	public UserCalendarSpecifierInvalid(String msg) {
		super(msg);
	}
}
