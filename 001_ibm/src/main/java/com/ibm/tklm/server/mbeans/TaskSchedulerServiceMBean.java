/*
 * Declares the task scheduler bean: submitting a task, listing tasks by keywords, and reading,
 * purging, cancelling, suspending or resuming one task by its ID. Every state-changing call
 * returns a KLMSchedulerTaskStatus, while getTaskInfo returns the task definition itself.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;

import java.util.Collection;

public interface TaskSchedulerServiceMBean {
	
	/**
	 * Must match the bean name plus "Id", which is the ID MBeansServlet looks up.
	 */
	public static final String ID = "TaskSchedulerServiceMBeanId";

	public abstract KLMSchedulerTaskStatus submitTask( KLMSchedulerTask task) throws KLMException;

	public abstract Collection<KLMSchedulerTaskStatus> listTasks(String keywords) throws KLMException;

	public abstract KLMSchedulerTaskStatus purgeTask(String taskId) throws KLMException;
	 
	public abstract KLMSchedulerTaskStatus getTaskStatus( String taskId) throws KLMException;

	public abstract KLMSchedulerTask getTaskInfo( String taskId) throws KLMException;
	
	/**
	 * purge is passed through to the implementation unchanged; this interface does not define its
	 * effect.
	 */
	public abstract KLMSchedulerTaskStatus cancelTask( String taskId, boolean purge) throws KLMException;

	public abstract KLMSchedulerTaskStatus suspendTask( String taskId) throws KLMException;
	 
	public abstract KLMSchedulerTaskStatus resumeTask( String taskId) throws KLMException;

}
