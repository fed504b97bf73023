package com.ibm.tklm.server.scheduler;

import com.ibm.tklm.common.vobjects.KLMSchedulerTask;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders KLMSchedulerTask objects by start time, latest first. Both arguments must be
 * KLMSchedulerTask with a non-null start time, or a cast or null error is thrown.
 */
public class TaskDueDateComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {

		KLMSchedulerTask task1 = (KLMSchedulerTask) o1;
		KLMSchedulerTask task2 =  (KLMSchedulerTask) o2;
		
		Date task1Date = task1.getStartTime();
		Date task2Date = task2.getStartTime();
		
		// most recent is considered less than older dates 
		// to put the most recent dates as top entries in a list.
		
		if(task1Date.getTime() > task2Date.getTime())
			return -1;		
		
		// Equal timestamps compare as 0, so a stable sort keeps their relative order.
		if (task1Date.getTime() == task2Date.getTime())
			return 0;
		
		return 1;
	}

}
