/*
 * Thin facade over a TaskSchedulerServiceSpi. Each public method forwards its arguments to the SPI
 * method of the same name and returns that result unchanged, so validation, null handling and
 * KLMException all come from the SPI.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.server.api.spi.TaskSchedulerServiceSpi;

import java.util.Collection;

public class TaskSchedulerService
{
  /**
   * Set once by the constructor and never replaced; every method calls through it.
   */
  private TaskSchedulerServiceSpi spi;

  /**
   * Package-private, so only code in this package can create the service and choose its SPI.
   */
  TaskSchedulerService(TaskSchedulerServiceSpi spi)
  {
    this.spi = spi;
  }

  public KLMSchedulerTaskStatus submitTask(KLMSchedulerTask task)
    throws KLMException
  {
    return spi.submitTask(task);
  }

  public Collection<KLMSchedulerTaskStatus> listTasks(String containingFilter)
    throws KLMException
  {
    return spi.listTasks(containingFilter);
  }

  public KLMSchedulerTaskStatus purgeTask(String taskId)
    throws KLMException
  {
    return spi.purgeTask(taskId);
  }

  public KLMSchedulerTaskStatus getTaskStatus(String taskId)
    throws KLMException
  {
    return spi.getTaskStatus(taskId);
  }

  public KLMSchedulerTask getTaskInfo(String taskId)
    throws KLMException
  {
    return spi.getTaskInfo(taskId);
  }

  /**
   * The purge flag is passed through as given; the SPI decides what it does to the cancelled task.
   */
  public KLMSchedulerTaskStatus cancelTask(String taskId, boolean purge)
    throws KLMException
  {
    return spi.cancelTask(taskId, purge);
  }

  public KLMSchedulerTaskStatus suspendTask(String taskId)
    throws KLMException
  {
    return spi.suspendTask(taskId);
  }

  public KLMSchedulerTaskStatus resumeTask(String taskId)
    throws KLMException
  {
    return spi.resumeTask(taskId);
  }
}

//Local Variables:
//mode: java
//c-basic-offset: 2
//End:
