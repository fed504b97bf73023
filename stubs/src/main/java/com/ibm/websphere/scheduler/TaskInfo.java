// Stand-in for the host scheduler's com.ibm.websphere.scheduler.TaskInfo: what a task is and when
// it runs (intervals such as "30s", "12h", "1d").
package com.ibm.websphere.scheduler;

import java.util.Date;

public interface TaskInfo {

	void setName(String name);

	void setAutoPurge(boolean autoPurge);

	void setAuthenticationAlias(String alias);

	void setExpectedDuration(int seconds);

	void setInitialState(int state);

	void setNumberOfRepeats(int repeats);

	void setQOS(int qos);

	void setRepeatInterval(String interval);

	void setStartByInterval(String interval);

	void setStartTime(Date startTime);

	void setStartTimeInterval(String interval);

	void setTaskExecutionOptions(int options);

	void setUserCalendar(String homeJndiName, String specifier) throws UserCalendarInvalid;

	String getTaskId();

	String getName();

	String getAuthenticationAlias();

	boolean getAutoPurge();

	int getExpectedDuration();

	Date getNextFireTime();

	int getNumberOfRepeats();

	int getQOS();

	String getRepeatInterval();

	int getRepeatsLeft();

	String getStartByInterval();

	Date getStartTime();

	String getStartTimeInterval();

	int getStatus();

	int getTaskExecutionOptions();

	Date getTimeCreated();

	String getUserCalendarSpecifier();
}
