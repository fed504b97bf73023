/*
 * Exposes task scheduling as a WebSphere runtime MBean by forwarding each call to the
 * TaskSchedulerService that ServiceFactory supplies in the constructor. No session argument is
 * added. A task is submitted as a KLMSchedulerTask, and the later calls address it by task ID.
 * Most of them return the KLMSchedulerTaskStatus the service reports.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TaskSchedulerService;
import com.ibm.tklm.server.mbeans.TaskSchedulerServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.util.Collection;

public class TaskSchedulerServiceMBeanImpl extends RuntimeCollaborator implements TaskSchedulerServiceMBean {
	
	private TaskSchedulerService taskSchedulerService = null;

	public TaskSchedulerServiceMBeanImpl() throws KLMException
	{
		taskSchedulerService = ServiceFactory.getTaskSchedulerService();
	}

	public KLMSchedulerTaskStatus submitTask(KLMSchedulerTask task) throws KLMException {
		// The status returned is whatever the service reports for the submitted task.
		return taskSchedulerService.submitTask(task);
	}

	public Collection<KLMSchedulerTaskStatus> listTasks(String keywords) throws KLMException
	{
		// keywords is forwarded unchanged as the filter for the listed tasks.
		return taskSchedulerService.listTasks(keywords);
	}

	public KLMSchedulerTaskStatus purgeTask(String taskId) throws KLMException
	{
		return taskSchedulerService.purgeTask(taskId);
	}

	public KLMSchedulerTaskStatus getTaskStatus(String taskId) throws KLMException
	{
		// getTaskStatus returns state as a KLMSchedulerTaskStatus, while getTaskInfo below returns
		// the KLMSchedulerTask definition itself.
		return taskSchedulerService.getTaskStatus(taskId);
	}

	public KLMSchedulerTask getTaskInfo(String taskId) throws KLMException
	{
		return taskSchedulerService.getTaskInfo(taskId);
	}

	/**
	 * The purge flag is forwarded to the service, which passes it to the scheduler's cancel call.
	 */
	public KLMSchedulerTaskStatus cancelTask(String taskId, boolean purge) throws KLMException
	{
		return taskSchedulerService.cancelTask(taskId, purge);
	}

	public KLMSchedulerTaskStatus suspendTask(String taskId) throws KLMException
	{
		// Suspend and resume each take one task ID and return the service's status object for it.
		return taskSchedulerService.suspendTask(taskId);
	}

	public KLMSchedulerTaskStatus resumeTask(String taskId) throws KLMException
	{
		return taskSchedulerService.resumeTask(taskId);
	}
}
