// Stand-in for the host scheduler's exception com.ibm.websphere.scheduler.UserCalendarInvalid.
package com.ibm.websphere.scheduler;

public class UserCalendarInvalid extends SchedulerException {

	private static final long serialVersionUID = 1L;

	public UserCalendarInvalid(String msg) {
		super(msg);
	}
}
