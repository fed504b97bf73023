// Stand-in for the host's com.ibm.websphere.scheduler.Scheduler (JNDI "sched/sklmScheduler"),
// served in-process by com.ibm.ws.scheduler.SchedulerImpl.
package com.ibm.websphere.scheduler;

import java.util.Iterator;

public interface Scheduler {

	Object createTaskInfo(Class taskInfoInterface) throws TaskInfoInvalid;

	TaskStatus create(TaskInfo info) throws TaskInvalid, UserCalendarInvalid,
			UserCalendarSpecifierInvalid, UserCalendarPeriodInvalid, SchedulerNotAvailableException,
			NotificationSinkInvalid, NotificationException;

	TaskInfo getTask(String taskId) throws TaskInvalid, SchedulerNotAvailableException;

	TaskStatus cancel(String taskId, boolean purge) throws TaskInvalid, TaskPending,
			SchedulerNotAvailableException, NotificationException;

	TaskStatus purge(String taskId) throws TaskInvalid, TaskPending, IllegalTaskState,
			SchedulerNotAvailableException, NotificationException;

	TaskStatus suspend(String taskId) throws TaskInvalid, TaskPending, IllegalTaskState,
			SchedulerNotAvailableException, NotificationException;

	TaskStatus resume(String taskId) throws TaskInvalid, TaskPending, IllegalTaskState,
			SchedulerNotAvailableException, NotificationException;

	/** The TaskInfos whose names match an SQL LIKE pattern ('%' any text, '_' one character). */
	Iterator findTasksByName(String pattern) throws SchedulerNotAvailableException;
}
