// Stand-in for the host scheduler's com.ibm.websphere.scheduler.TaskStatus: a snapshot of a task's
// state; the status codes are this stand-in's own.
package com.ibm.websphere.scheduler;

import java.io.Serializable;
import java.util.Date;

public interface TaskStatus extends Serializable {

	int SCHEDULED = 1;
	int RUNNING = 2;
	int COMPLETE = 3;
	int SUSPENDED = 4;
	int CANCELLED = 5;

	String getTaskId();

	String getName();

	int getStatus();

	Date getNextFireTime();

	int getRepeatsLeft();

	Date getTimeCreated();
}
