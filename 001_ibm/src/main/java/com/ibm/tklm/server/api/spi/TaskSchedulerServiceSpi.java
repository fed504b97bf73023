package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;

import java.util.Collection;

/**
 * Queue of scheduler tasks, addressed by task id string.
 */
public interface TaskSchedulerServiceSpi {

	  // -- scheduler task calls

      /**
       * 
       * This is to submit task to queue.
       * 
       * @param schedTask
       * @return KLMSchedulerTaskStatus
       * @throws KLMException
       */

      public KLMSchedulerTaskStatus submitTask(KLMSchedulerTask schedTask) throws KLMException;

     /**
      * 
      * This method returns a collection of task statuses for the tasks whose name contains the
      * given text.
      * 
      * @param nameContains
      * @return Collection
      * @throws KLMException
      */

      public Collection<KLMSchedulerTaskStatus> listTasks(String nameContains) throws KLMException;

     /**
      * 
      * This is to delete specified task from queue.
      * 
      * @param taskId
      * @return KLMSchedulerTaskStatus
      * @throws KLMException
      */
     
      public KLMSchedulerTaskStatus purgeTask(String taskId) throws KLMException;

     /**
      * 
      * This is to get the specified task status.
      * 
      * @param taskId
      * @return 
      * @throws KLMException
      */
     
      public KLMSchedulerTaskStatus getTaskStatus(String taskId) throws KLMException;

     /**
      * 
      * This is to get the specified task.
      * 
      * @param taskId
      * @return 
      * @throws KLMException
      */
     
      public KLMSchedulerTask getTaskInfo(String taskId) throws KLMException;

      /**
       * purge is passed on to the scheduler's cancel call.
       */
      public KLMSchedulerTaskStatus cancelTask(String taskId, boolean purge) throws KLMException;

      /**
       * Suspend and resume return the updated task status.
       */
      public KLMSchedulerTaskStatus suspendTask(String taskId) throws KLMException;

      public KLMSchedulerTaskStatus resumeTask(String taskId) throws KLMException;

}
