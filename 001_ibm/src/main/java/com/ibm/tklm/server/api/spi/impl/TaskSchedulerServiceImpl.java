/*
 * Implements the task scheduler service by forwarding each call unchanged to the SchedulerService
 * singleton, fetched anew on every call, and returning its result. It adds no checks, state or
 * exception handling, so validation, lookup by task name and errors all come from
 * SchedulerService.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.server.api.spi.TaskSchedulerServiceSpi;
import com.ibm.tklm.server.scheduler.SchedulerService;

import java.util.Collection;

public class TaskSchedulerServiceImpl implements TaskSchedulerServiceSpi {

    @Override
    public KLMSchedulerTaskStatus submitTask(KLMSchedulerTask task) throws KLMException {
        return SchedulerService.getInstance().submitTask(task);
    }

    /**
     * The nameContains value is forwarded unchecked, so any validation of it happens in
     * SchedulerService.listTasks.
     */
    @Override
    public Collection<KLMSchedulerTaskStatus> listTasks(String nameContains)
            throws KLMException {
        return SchedulerService.getInstance().listTasks(nameContains);
    }

    /**
     * Every name-based call passes the task name as given, so a null or unknown name is dealt with
     * entirely by SchedulerService.
     */
    @Override
    public KLMSchedulerTaskStatus purgeTask(String smgrTaskName)
            throws KLMException {
        return SchedulerService.getInstance().purgeTask(smgrTaskName);
    }

    @Override
    public KLMSchedulerTaskStatus getTaskStatus(String smgrTaskName)
            throws KLMException {
        return SchedulerService.getInstance().getTaskStatus(smgrTaskName);
    }

    @Override
    public KLMSchedulerTask getTaskInfo(String smgrTaskName)
            throws KLMException {
        return SchedulerService.getInstance().getTaskInfo(smgrTaskName);
    }

    @Override
    public KLMSchedulerTaskStatus cancelTask(String smgrTaskName, boolean purge)
            throws KLMException {
        return SchedulerService.getInstance().cancelTask(smgrTaskName, purge);
    }

    @Override
    public KLMSchedulerTaskStatus suspendTask(String smgrTaskName)
            throws KLMException {
        return SchedulerService.getInstance().suspendTask(smgrTaskName);
    }

    @Override
    public KLMSchedulerTaskStatus resumeTask(String smgrTaskName)
            throws KLMException {
        return SchedulerService.getInstance().resumeTask(smgrTaskName);
    }

}
