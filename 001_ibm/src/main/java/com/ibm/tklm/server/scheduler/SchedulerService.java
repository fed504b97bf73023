/*
 * Wraps the WebSphere Scheduler for the key manager server. Each public operation looks up the
 * Scheduler through SchedulerUtils, calls one scheduler method, and copies the returned TaskStatus
 * or TaskInfo fields into a KLMSchedulerTaskStatus or KLMSchedulerTask value object. submitTask
 * packs task type, name and details into the scheduler task name as "|type|name|details";
 * processsName splits them back out, and listTasks searches on that packed name. Each caught
 * scheduler, naming or remote failure is formatted through the shared PropertyResource, traced,
 * and rethrown as a KLMException with the same code and arguments. Callers share one instance from
 * getInstance, and only submitTask also records its result in the data store.
 */
package com.ibm.tklm.server.scheduler;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.websphere.scheduler.BeanTaskInfo;
import com.ibm.websphere.scheduler.IllegalTaskState;
import com.ibm.websphere.scheduler.NotificationException;
import com.ibm.websphere.scheduler.NotificationSinkInvalid;
import com.ibm.websphere.scheduler.Scheduler;
import com.ibm.websphere.scheduler.SchedulerNotAvailableException;
import com.ibm.websphere.scheduler.TaskHandlerHome;
import com.ibm.websphere.scheduler.TaskInfo;
import com.ibm.websphere.scheduler.TaskInfoInvalid;
import com.ibm.websphere.scheduler.TaskInvalid;
import com.ibm.websphere.scheduler.TaskPending;
import com.ibm.websphere.scheduler.TaskStatus;
import com.ibm.websphere.scheduler.UserCalendarInvalid;
import com.ibm.websphere.scheduler.UserCalendarPeriodInvalid;
import com.ibm.websphere.scheduler.UserCalendarSpecifierInvalid;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.naming.NamingException;

public class SchedulerService {
    
    /**
     * Passed as the class argument to every debug entry, exit and trace call so trace lines can be
     * attributed to this class.
     */
    private static final String CLASS_NAME = SchedulerService.class.getName();
    private static KMSDebug debug = KMSDebug.getDebug();
    /**
     * Holds the single instance; it stays null until the first getInstance call creates it.
     */
    private static SchedulerService schedulerService = null;
    
    /**
     * Message keys looked up in the resource bundle. Every catch block picks one of these, uses it
     * to format the trace text, and passes the same key with its arguments into the KLMException
     * it throws.
     */
    private static final String CTGKM1001E = "CTGKM1001E";
    private static final String CTGKM1002E = "CTGKM1002E";
    private static final String CTGKM1003E = "CTGKM1003E";
    private static final String CTGKM1004E = "CTGKM1004E";
    private static final String CTGKM1005E = "CTGKM1005E";
    private static final String CTGKM1006E = "CTGKM1006E";
    private static final String CTGKM1007E = "CTGKM1007E";
    private static final String CTGKM1008E = "CTGKM1008E";
    private static final String CTGKM1009E = "CTGKM1009E";
    private static final String CTGKM1010E= "CTGKM1010E";
    
    /**
     * Used only to format the human-readable text written to the debug trace. The thrown
     * KLMException carries just the key and argument array, not this formatted string.
     */
    private PropertyResource resource = null;
    
    /**
     * Private, so getInstance is the only way to obtain an object of this class.
     */
    private SchedulerService() {
        resource = new PropertyResource("com.ibm.tklm.messages.");

        // Messages are always formatted in US English
        resource.setLocale(Locale.US);
    }
    
    /**
     * On the first call the null check fails and one instance is built. Every later call returns
     * that same object, so the resource bundle is set up once.
     */
    public static final SchedulerService getInstance() {
        if (schedulerService == null) {
            schedulerService = new SchedulerService();
        }
        
        return (schedulerService);
    }
    
    /**
     * Translates a KLMSchedulerTask into a BeanTaskInfo, hands it to scheduler.create, and returns
     * a status built from the caller's type, name and details plus the scheduler's timing fields.
     * The steps run in this order: scheduler lookup, task info creation, task handler binding,
     * optional settings, type and name checks, packed name, calendar, remaining optional settings,
     * create, and data store update. A failure at any step throws before the later steps run.
     */
    public KLMSchedulerTaskStatus submitTask(KLMSchedulerTask task) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "submit", new Object[] {task});
        
        Scheduler scheduler = null;
        try {
            scheduler = SchedulerUtils.lookupScheduler();
        } catch (NamingException e) {
            // Every public method maps a failed scheduler lookup to this same key, with the naming
            // exception's message as the only argument.
            String code = CTGKM1010E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg, e);
            throw new KLMException(code, values);            
        }
        
        BeanTaskInfo taskInfo = null;
        try {
            // The scheduler builds the TaskInfo for the requested class. The cast holds because
            // BeanTaskInfo.class is what was requested.
            taskInfo = (BeanTaskInfo) scheduler.createTaskInfo(BeanTaskInfo.class);
        } catch (TaskInfoInvalid e) {
            String code = CTGKM1003E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg, e);
            throw new KLMException(code, values); 
        }

        TaskHandlerHome home = null;        
        try {
            // The task handler home is looked up separately from the scheduler. setTaskHandler
            // below binds it into the task info, so the scheduler knows which handler to run when
            // the task fires.
            home = SchedulerUtils.lookupTaskHandlerHome();
        } catch (NamingException e) {
            String code = CTGKM1003E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg, e);
            throw new KLMException(code, values); 
        }
        
        try {
            taskInfo.setTaskHandler(home);
        } catch (RemoteException e) {
            String code = CTGKM1003E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg, e);
            throw new KLMException(code, values); 
        }
        // Copied unconditionally. The settings that follow are copied only when the caller gave a
        // value.
        taskInfo.setAutoPurge(task.getAutoPurge());
        
        // A null alias leaves the task info's own default in place.
        if (task.getAuthenticationAlias() != null) {
            taskInfo.setAuthenticationAlias(task.getAuthenticationAlias());
        }
        
        // For numeric settings, -1 or any lower value means "not given". Any value above -1 is
        // copied, including 0. For example, an expected duration of 0 is passed to the scheduler,
        // while -1 leaves its default.
        if (task.getExpectedDuration() > -1) {
            taskInfo.setExpectedDuration(task.getExpectedDuration());
        }
        
        if (task.getInitialState() > -1) {
            taskInfo.setInitialState(task.getInitialState());
        }
        
        // The type and name checks come after the handler is attached, but before
        // scheduler.create. A missing type or name therefore throws before any task is submitted.
        // The exception argument is task.toString(), not an exception message.
        String type = task.getTaskType();
        if (type == null) {
            String code = CTGKM1002E;
            Object[] values = {task.toString()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg);            
            throw new KLMException(code, values); 
        }
        
        String nm = task.getName();
        if (nm == null) {
            String code = CTGKM1001E;
            Object[] values = {task.toString()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg);            
            throw new KLMException(code, values); 
        }
        // Null details become an empty last segment. For example, type "T", name "N" and details
        // "D" give "|T|N|D", while null details give "|T|N|". processsName later reads the type
        // and name back from this string, and listTasks matches against it.
        String details = task.getDetails();
        // The scheduler task name encodes "|type|name|details"
        String fullName = "|" + type + "|" + nm + "|" + (details != null ? details : "");
        taskInfo.setName(fullName);
        
        // Only the calendar specifier is supplied; the first argument is null. The specifier is
        // passed as given even when null, and an invalid calendar maps to the same key as the
        // other setup failures.
        String calendarSpecifier = task.getCalendarSpecifier();
        try {
            taskInfo.setUserCalendar(null, calendarSpecifier);
        } catch (UserCalendarInvalid e) {
            String code = CTGKM1003E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg, e);
            throw new KLMException(code, values); 
        }
        
        // Follows the same -1 sentinel rule as the earlier numeric settings. Repeat count, quality
        // of service and execution options are copied only when above -1.
        if (task.getNumberOfRepeats() > -1 ) {
            taskInfo.setNumberOfRepeats(task.getNumberOfRepeats());
        }
        
        if (task.getQOS() > -1 ) {
            taskInfo.setQOS(task.getQOS());
        }
        
        // The interval and start-time settings use null as "not given" and are skipped in that
        // case.
        if (task.getRepeatInterval() != null) {
            taskInfo.setRepeatInterval(task.getRepeatInterval());
        }
        
        if (task.getStartByInterval() != null) {
            taskInfo.setStartByInterval(task.getStartByInterval());
        }

        if (task.getStartTime() != null) {
            taskInfo.setStartTime(task.getStartTime());
        }

        if (task.getStartTimeInterval() != null) {
            taskInfo.setStartTimeInterval(task.getStartTimeInterval());
        }
        if (task.getTaskExecutionOptions() > -1) {
            taskInfo.setTaskExecutionOptions(task.getTaskExecutionOptions());
        }
        
        // The returned status is built from the caller's own type, name and details rather than by
        // parsing the stored name. Null details therefore stay null here, where processsName would
        // leave them unset.
        TaskStatus taskStatus = null;
        KLMSchedulerTaskStatus klmTaskStatus = new KLMSchedulerTaskStatus();
        try {
            // Submits the task. The returned TaskStatus supplies the generated task id, creation
            // time, next fire time, repeats left and status code.
            taskStatus = scheduler.create(taskInfo);
            klmTaskStatus.setName(nm);
            klmTaskStatus.setTaskType(type);
            klmTaskStatus.setDetails(details);
            klmTaskStatus.setNextFireTime(taskStatus.getNextFireTime());
            klmTaskStatus.setRepeatsLeft(taskStatus.getRepeatsLeft());
            klmTaskStatus.setStatus(taskStatus.getStatus());
            klmTaskStatus.setTaskId(taskStatus.getTaskId());
            klmTaskStatus.setTimeCreated(taskStatus.getTimeCreated());
        } catch (UserCalendarSpecifierInvalid e) {
            String code = CTGKM1003E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg, e);
            throw new KLMException(code, values); 
        } catch (UserCalendarInvalid e) {
            String code = CTGKM1003E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg, e);
            throw new KLMException(code, values); 
        } catch (UserCalendarPeriodInvalid e) {
            String code = CTGKM1003E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg, e);
            throw new KLMException(code, values); 
        } catch (TaskInvalid e) {
            String code = CTGKM1009E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg, e);
            throw new KLMException(code, values); 
        } catch (SchedulerNotAvailableException e) {
            String code = CTGKM1008E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg, e);
            throw new KLMException(code, values); 
        } catch (NotificationSinkInvalid e) {
            String code = CTGKM1003E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg, e);
            throw new KLMException(code, values); 
        } catch (NotificationException e) {
            String code = CTGKM1003E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "submitTask", msg, e);
            throw new KLMException(code, values); 
        }
        
        // Reached only when create succeeded. The raw scheduler TaskStatus, not the converted
        // value object, is handed to the data store.
        APIUtil.getDataStore().updateSchedulerTask(taskStatus);
        // Pairs with the entry trace at the start of this method. The other operations trace only
        // on failure.
        debug.exit("klmapi", CLASS_NAME, "submitTask", klmTaskStatus);
        return klmTaskStatus;
    }
    
    /**
     * Suspends the task with the given id and returns its status after the change. The type, name
     * and details are recovered from the stored packed name.
     */
    public KLMSchedulerTaskStatus suspendTask(String taskId) throws KLMException {
        Scheduler scheduler = null;
        try {
            scheduler = SchedulerUtils.lookupScheduler();
        } catch (NamingException e) {
            String code = CTGKM1010E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "suspendTask", msg, e);
            throw new KLMException(code, values);            
        }
        TaskStatus taskStatus = null;
        KLMSchedulerTaskStatus status = new KLMSchedulerTaskStatus();
        try {
            // The status is returned from inside the try block, so every exception path ends in a
            // thrown KLMException. TaskPending, IllegalTaskState and NotificationException all map
            // to the same suspend-specific key.
            taskStatus = scheduler.suspend(taskId);
            status.setTaskId(taskStatus.getTaskId());
            status.setTimeCreated(taskStatus.getTimeCreated());
            status.setNextFireTime(taskStatus.getNextFireTime());
            status.setRepeatsLeft(taskStatus.getRepeatsLeft());
            status.setStatus(taskStatus.getStatus());
            String name = taskStatus.getName();
            this.processsName(status, name);
            return status;            
        }  catch (SchedulerNotAvailableException e) {
            String code = CTGKM1008E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "suspendTask", msg, e);
            throw new KLMException(code, values); 
        } catch (TaskInvalid e) {
            String code = CTGKM1009E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "suspendTask", msg, e);
            throw new KLMException(code, values); 
        } catch (TaskPending e) {
            String code = CTGKM1004E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "suspendTask", msg, e);
            throw new KLMException(code, values); 
        } catch (IllegalTaskState e) {
            String code = CTGKM1004E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "suspendTask", msg, e);
            throw new KLMException(code, values); 
        } catch (NotificationException e) {
            String code = CTGKM1004E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "suspendTask", msg, e);
            throw new KLMException(code, values); 
        } 
    }
    
    
    /**
     * Mirrors suspendTask but calls scheduler.resume. Its pending, illegal-state and notification
     * failures map to a resume-specific key instead of the suspend one.
     */
    public KLMSchedulerTaskStatus resumeTask(String taskId) throws KLMException {       
        Scheduler scheduler = null;
        try {
            scheduler = SchedulerUtils.lookupScheduler();
        } catch (NamingException e) {
            String code = CTGKM1010E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "resumeTask", msg, e);
            throw new KLMException(code, values);            
        }
        TaskStatus taskStatus = null;
        KLMSchedulerTaskStatus status = new KLMSchedulerTaskStatus();
        try {
            // The status fields are copied in the same order and with the same subset as in
            // suspendTask. Start time is not set here.
            taskStatus = scheduler.resume(taskId);
            status.setTaskId(taskStatus.getTaskId());
            status.setTimeCreated(taskStatus.getTimeCreated());
            status.setNextFireTime(taskStatus.getNextFireTime());
            status.setRepeatsLeft(taskStatus.getRepeatsLeft());
            status.setStatus(taskStatus.getStatus());
            String name = taskStatus.getName();
            this.processsName(status, name);
            return status;            
        }  catch (SchedulerNotAvailableException e) {
            String code = CTGKM1008E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "resumeTask", msg, e);
            throw new KLMException(code, values); 
        } catch (TaskInvalid e) {
            String code = CTGKM1009E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "resumeTask", msg, e);
            throw new KLMException(code, values); 
        } catch (TaskPending e) {
            String code = CTGKM1005E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "resumeTask", msg, e);
            throw new KLMException(code, values); 
        } catch (IllegalTaskState e) {
            String code = CTGKM1005E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "resumeTask", msg, e);
            throw new KLMException(code, values); 
        } catch (NotificationException e) {
            String code = CTGKM1005E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "resumeTask", msg, e);
            throw new KLMException(code, values); 
        } 
    }
    
    /**
     * Cancels the task with the given id. The purge flag is passed straight through to
     * scheduler.cancel, and the returned status reflects the task after cancellation.
     */
    public KLMSchedulerTaskStatus cancelTask(String taskId, boolean purge) throws KLMException {
        Scheduler scheduler = null;
        try {
            scheduler = SchedulerUtils.lookupScheduler();
        } catch (NamingException e) {
            String code = CTGKM1010E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "cancelTask", msg, e);
            throw new KLMException(code, values);            
        }
        KLMSchedulerTaskStatus status = new KLMSchedulerTaskStatus();
        TaskStatus taskStatus = null;
        try {
            // Pending and notification failures map to a cancel-specific key. Lookup,
            // unavailability and invalid-task failures use the keys shared with the other methods.
            taskStatus = scheduler.cancel(taskId, purge);
            status.setTaskId(taskStatus.getTaskId());
            status.setTimeCreated(taskStatus.getTimeCreated());
            status.setNextFireTime(taskStatus.getNextFireTime());
            status.setRepeatsLeft(taskStatus.getRepeatsLeft());
            status.setStatus(taskStatus.getStatus());
            String name = taskStatus.getName();
            this.processsName(status, name);
        } catch (SchedulerNotAvailableException e) {
            String code = CTGKM1008E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "cancelTask", msg, e);
            throw new KLMException(code, values); 
        } catch (TaskInvalid e) {
            String code = CTGKM1009E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "cancelTask", msg, e);
            throw new KLMException(code, values); 
        } catch (TaskPending e) {
            String code = CTGKM1006E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "cancelTask", msg, e);
            throw new KLMException(code, values); 
        } catch (NotificationException e) {
            String code = CTGKM1006E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "cancelTask", msg, e);
            throw new KLMException(code, values); 
        }
        return status;
    }
    
    /**
     * Calls scheduler.purge for the given id and converts the returned status the same way as
     * cancelTask. Its pending, illegal-state and notification failures map to a purge-specific
     * key.
     */
    public KLMSchedulerTaskStatus purgeTask(String taskId) throws KLMException {       
        Scheduler scheduler = null;
        try {
            scheduler = SchedulerUtils.lookupScheduler();
        } catch (NamingException e) {
            String code = CTGKM1010E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "purgeTask", msg, e);
            throw new KLMException(code, values);            
        }        
        KLMSchedulerTaskStatus status = new KLMSchedulerTaskStatus();
        TaskStatus taskStatus = null;
        try {
            taskStatus = scheduler.purge(taskId);
            status.setTaskId(taskStatus.getTaskId());
            status.setTimeCreated(taskStatus.getTimeCreated());
            status.setNextFireTime(taskStatus.getNextFireTime());
            status.setRepeatsLeft(taskStatus.getRepeatsLeft());
            status.setStatus(taskStatus.getStatus());
            String name = taskStatus.getName();
            this.processsName(status, name);
        } catch (SchedulerNotAvailableException e) {
            String code = CTGKM1008E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "purgeTask", msg, e);
            throw new KLMException(code, values); 
        } catch (TaskInvalid e) {
            String code = CTGKM1009E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "purgeTask", msg, e);
            throw new KLMException(code, values); 
        } catch (TaskPending e) {
            String code = CTGKM1007E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "purgeTask", msg, e);
            throw new KLMException(code, values); 
        } catch (IllegalTaskState e) {
            String code = CTGKM1007E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "purgeTask", msg, e);
            throw new KLMException(code, values); 
        } catch (NotificationException e) {
            String code = CTGKM1007E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "purgeTask", msg, e);
            throw new KLMException(code, values); 
        }
        return status;
    }
    
    /**
     * Reads the task through scheduler.getTask instead of changing its state. Unlike the
     * state-changing methods, it also copies the start time.
     */
    public KLMSchedulerTaskStatus getTaskStatus(String taskId) throws KLMException {
        Scheduler scheduler = null;
        try {
            scheduler = SchedulerUtils.lookupScheduler();
        } catch (NamingException e) {
            String code = CTGKM1010E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "getTaskStatus", msg, e);
            throw new KLMException(code, values);            
        }
        
        KLMSchedulerTaskStatus status = new KLMSchedulerTaskStatus();
        try {
            // Only an unavailable scheduler or an invalid task id are caught here. Both map to the
            // keys the other methods use for those cases.
            TaskInfo taskInfo = scheduler.getTask(taskId);
            status.setTaskId(taskInfo.getTaskId());
            status.setTimeCreated(taskInfo.getTimeCreated());
            status.setStartTime(taskInfo.getStartTime());
            status.setNextFireTime(taskInfo.getNextFireTime());
            status.setRepeatsLeft(taskInfo.getRepeatsLeft());
            status.setStatus(taskInfo.getStatus());
            String name = taskInfo.getName();
            this.processsName(status, name);
        } catch (SchedulerNotAvailableException e) {
            String code = CTGKM1008E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "getStatus", msg, e);
            throw new KLMException(code, values); 
        } catch (TaskInvalid e) {
            String code = CTGKM1009E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "getStatus", msg, e);
            throw new KLMException(code, values); 
        }
        return status;
    }

    /**
     * Returns the full configuration of a stored task: the status fields plus every scheduling
     * setting that submitTask can copy in. This lets a caller inspect what was actually stored.
     */
    public KLMSchedulerTask getTaskInfo(String taskId) throws KLMException {
        Scheduler scheduler = null;
        try {
            scheduler = SchedulerUtils.lookupScheduler();
        } catch (NamingException e) {
            String code = CTGKM1010E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "getTaskInfo", msg, e);
            throw new KLMException(code, values);            
        }        
        KLMSchedulerTask task = new KLMSchedulerTask();
        try {
            TaskInfo taskInfo = scheduler.getTask(taskId);            
            task.setTaskId(taskInfo.getTaskId());
            task.setTimeCreated(taskInfo.getTimeCreated());
            task.setStartTime(taskInfo.getStartTime());
            task.setNextFireTime(taskInfo.getNextFireTime());
            task.setRepeatsLeft(taskInfo.getRepeatsLeft());
            task.setStatus(taskInfo.getStatus());
            String name = taskInfo.getName();
            // Passing a KLMSchedulerTask where processsName expects a KLMSchedulerTaskStatus
            // compiles only because the task type is assignable to the status type. The type, name
            // and details are filled the same way as for status results.
            this.processsName(task, name);
            // Every setting is copied back as the scheduler reports it, without the -1 or null
            // checks that submitTask applies on the way in.
            task.setAutoPurge(taskInfo.getAutoPurge());
            task.setAuthenticationAlias(taskInfo.getAuthenticationAlias());
            task.setCalendarSpecifier(taskInfo.getUserCalendarSpecifier());
            task.setExpectedDuration(taskInfo.getExpectedDuration());
            task.setNumberOfRepeats(taskInfo.getNumberOfRepeats());
            task.setQOS(taskInfo.getQOS());
            task.setRepeatInterval(taskInfo.getRepeatInterval());
            task.setStartByInterval(taskInfo.getStartByInterval());
            task.setStartTimeInterval(taskInfo.getStartTimeInterval());
            task.setTaskExecutionOptions(taskInfo.getTaskExecutionOptions());
        } catch (SchedulerNotAvailableException e) {
            String code = CTGKM1008E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "getTaskInfo", msg, e);
            throw new KLMException(code, values); 
        } catch (TaskInvalid e) {
            String code = CTGKM1009E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "getTaskInfo", msg, e);
            throw new KLMException(code, values); 
        }
        return task;
    }
    
    /**
     * Returns a status for each stored task whose packed name contains "|" followed by the given
     * text. No match gives an empty list, not an exception.
     */
    public Collection<KLMSchedulerTaskStatus> listTasks(String nameContains) throws KLMException {
        Scheduler scheduler = null;
        Collection<KLMSchedulerTaskStatus> taskInfos = new ArrayList<KLMSchedulerTaskStatus>();
        try {
            scheduler = SchedulerUtils.lookupScheduler();
        } catch (NamingException e) {
            String code = CTGKM1010E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "listTasks", msg, e);
            throw new KLMException(code, values);            
        }
        try {
            // "%" acts as a wildcard on both sides. Because the stored name is
            // "|type|name|details", the text can match at the start of any segment. For example,
            // nameContains "N" matches "|T|N|D" through the second bar, and "T|N" matches it
            // through the first. The cast from the scheduler's iterator is unchecked.
            Iterator<TaskInfo> list = (Iterator<TaskInfo>) scheduler.findTasksByName("%|" + nameContains + "%");
            while(list.hasNext()){
                TaskInfo taskInfo = list.next();
                // Each match gets a fresh status object. The fields copied are the same as in
                // getTaskStatus, start time included.
                KLMSchedulerTaskStatus status = new KLMSchedulerTaskStatus();
                status.setTaskId(taskInfo.getTaskId());
                status.setTimeCreated(taskInfo.getTimeCreated());
                status.setStartTime(taskInfo.getStartTime());
                status.setNextFireTime(taskInfo.getNextFireTime());
                status.setRepeatsLeft(taskInfo.getRepeatsLeft());
                status.setStatus(taskInfo.getStatus());
                String name = taskInfo.getName();
                this.processsName(status, name);
                taskInfos.add(status);
            }
        } catch (SchedulerNotAvailableException e) {
            String code = CTGKM1008E;
            Object[] values = {e.getLocalizedMessage()};
            String msg = resource.getFormattedString(code, values);
            debug.trace("scheduler", CLASS_NAME, "listTasks", msg, e);
            throw new KLMException(code, values); 
        }
        return taskInfos;
    }
    
    /**
     * Splits a packed name such as "|T|N|D" on "|" and assigns the first three tokens to type,
     * name and details in that order. StringTokenizer returns no empty tokens, so the leading bar
     * is skipped and "T" becomes the type. Any tokens after the third are ignored.
     */
    private void processsName(KLMSchedulerTaskStatus status, String name) {
        StringTokenizer tokenizer = new StringTokenizer(name, "|");
        String type = null;
        // Each field is set only when its token exists, so an absent token leaves that field as
        // the object already had it. For example, "|T|N|" yields just two tokens: type "T" and
        // name "N" are set, and details is left untouched.
        if (tokenizer.hasMoreTokens()) {
            type = tokenizer.nextToken();
            status.setTaskType(type);
        }
        String nm = null;
        if (tokenizer.hasMoreTokens()) {
            nm = tokenizer.nextToken();
            status.setName(nm);
        }
        String details = null;
        // An empty details segment, which submitTask writes for null details, produces no token
        // here. In that case details is never set.
        if (tokenizer.hasMoreTokens()) {
            details = tokenizer.nextToken();
            status.setDetails(details);
        }        
    }
}
