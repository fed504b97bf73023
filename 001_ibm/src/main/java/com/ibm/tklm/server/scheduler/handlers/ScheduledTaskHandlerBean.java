/*
 * Session bean that hands a WebSphere scheduler task to a handler chosen by the task's type.
 * process splits the task name into type, name and details. Unless the type is TEST, it loads the
 * class named by this package, the type and the TaskHandler suffix, creates it with its
 * no-argument constructor and invokes its four-string process method. Each reflection failure is
 * traced and rethrown as a KLMException with message CTGKM1000E, formatted by the PropertyResource
 * that ejbCreate builds, so ejbCreate must run before process.
 */
package com.ibm.tklm.server.scheduler.handlers;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.websphere.scheduler.TaskStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ScheduledTaskHandlerBean implements SessionBean
{
  private static final String CLASS_NAME = ScheduledTaskHandlerBean.class.getName();
  private static final KMSDebug debug = KMSDebug.getDebug();
  static final long serialVersionUID = 3206093459760846163L;
  private SessionContext mySessionCtx;
  /**
   * Combined with HANDLERS_CLASS_SUFFIX to form the handler class name; for example, type
   * "LTO_DEFAULT_SYSTEM_ROLLOVER" maps to
   * com.ibm.tklm.server.scheduler.handlers.LTO_DEFAULT_SYSTEM_ROLLOVERTaskHandler.
   */
  public static final String HANDLERS_PKG_NAME = "com.ibm.tklm.server.scheduler.handlers";
  public static final String HANDLERS_CLASS_SUFFIX = "TaskHandler";
  /**
   * One message id serves every dispatch failure; the kind of failure shows only in the traces and
   * in the exception text passed as a message argument.
   */
  private static final String CTGKM1000E = "CTGKM1000E";

  /**
   * Null until ejbCreate runs; only the catch blocks in process use it.
   */
  private PropertyResource resource = null;

  public SessionContext getSessionContext()
  {
    return mySessionCtx;
  }

  public void setSessionContext(SessionContext ctx)
  {
    mySessionCtx = ctx;
  }

  public void ejbCreate() throws CreateException
  {
    // Messages are formatted in US English whatever the server locale.
    resource = new PropertyResource("com.ibm.tklm.messages.");
    resource.setLocale(Locale.US);
  }

  public void ejbActivate()
  {
  }

  public void ejbPassivate()
  {
  }

  public void ejbRemove()
  {
  }

  /**
   * Exceptions thrown by a handler arrive wrapped in InvocationTargetException and are converted
   * below; a handler that catches its own errors, as the rollover handler does, simply returns.
   */
  public void process (TaskStatus status) throws KLMException
  {
    debug.entry("scheduler", CLASS_NAME, "process", new Object[] { status.getName() });
    String name = status.getName();
  
    // task name has the form "<task type>|<task name>|<task details>"
    StringTokenizer tokenizer = new StringTokenizer(name, "|");

    String taskId = status.getTaskId();
    // StringTokenizer skips empty tokens, so "A||C" yields type "A", name "C" and null details,
    // and tokens after the third are dropped.
    String taskType = null;
    if (tokenizer.hasMoreTokens())
    {
      taskType = tokenizer.nextToken();
    }
    
    String taskName = null;
    if (tokenizer.hasMoreTokens())
    {
      taskName = tokenizer.nextToken();
    }
    
    String taskDetails = null;
    if (tokenizer.hasMoreTokens())
    {
      taskDetails = tokenizer.nextToken();
    }

    debug.trace("scheduler", CLASS_NAME, "process", "taskId: " + taskId + "\n\ttaskType: " + taskType + "\n\ttaskName: " + taskName + "\n\ttaskDetails: " + taskDetails);

    // A name with no tokens leaves taskType null, so equals throws NullPointerException here
    // before any handler is chosen.
    if (taskType.equals(KLMSchedulerTask.TASK_TYPE.TEST.name()))
    {
      // Test tasks only print and trace; no handler class is loaded.
      System.out.println("taskId: " + taskId + "\n\tname: " + name);
      debug.trace("scheduler", CLASS_NAME, "process", "Test Task Handler" +
          "\n\ttaskId: " + taskId + "\n\ttaskType: " + taskType + "\n\ttaskName: " + taskName + "\n\ttaskDetails: " + taskDetails);
    }
    else
    {
      try
      {
        // Handlers live in this same package, so package-private handler classes can be loaded and
        // instantiated from here; a type with no matching class ends in ClassNotFoundException.
        Class claz = Class.forName(HANDLERS_PKG_NAME + "." + taskType + HANDLERS_CLASS_SUFFIX);
        // Needs an accessible no-argument constructor; because each task gets a fresh handler,
        // handler instance fields start from their initial values on every run.
        Object cl = claz.newInstance();
        // Looked up by exact signature, a public process taking four String parameters.
        Method method = claz.getMethod("process", String.class, String.class, String.class, String.class);
        // A null taskName or taskDetails is passed through unchanged, and the handler decides how
        // to treat it.
        method.invoke(cl, taskId, taskType, taskName, taskDetails);
      }
      catch (ClassNotFoundException e)
      {
        String msg = "No handler class found for task with id {0}";
        Object[] params = { taskId };
        debug.trace("scheduler", CLASS_NAME, "process", msg, params);
        
        String messageId = CTGKM1000E;
        Object [] args =  { taskId, taskType, taskName, e.getLocalizedMessage() };
        
        debug.trace("scheduler", CLASS_NAME, "process", "taskId: " + taskId, e);
        debug.trace("scheduler", CLASS_NAME, "process", resource.getFormattedString(messageId, args));
        // The arguments carry the task id, type, name and exception text into the formatted
        // message.
        throw new KLMException(messageId, args);
      }
      catch (IllegalAccessException e)
      {
        String msg = "Invalid handler class defined for task with id {0}";
        Object[] params = { taskId };
        debug.trace("scheduler", CLASS_NAME, "process", msg, params);

        String messageId = CTGKM1000E;
        Object [] args =  { taskId, taskType, taskName, e.getLocalizedMessage() };
        
        debug.trace("scheduler", CLASS_NAME, "process", "taskId: " + taskId, e);
        debug.trace("scheduler", CLASS_NAME, "process", resource.getFormattedString(messageId, args));
        throw new KLMException(messageId, args);
      }
      catch (InstantiationException e)
      {
        String msg = "Invalid or missing default task handler class constructor for task with id {0}";
        Object[] params = { taskId };
        debug.trace("scheduler", CLASS_NAME, "process", msg, params);

        String messageId = CTGKM1000E;
        Object [] args =  { taskId, taskType, taskName, e.getLocalizedMessage() };
        
        debug.trace("scheduler", CLASS_NAME, "process", "taskId: " + taskId, e);
        debug.trace("scheduler", CLASS_NAME, "process", resource.getFormattedString(messageId, args));
        throw new KLMException(messageId, args);
      }
      catch (SecurityException e)
      {
        String msg = "Security violation while invoking task handler for task with id {0}";
        Object[] params = { taskId };
        debug.trace("scheduler", CLASS_NAME, "process", msg, params);

        String messageId = CTGKM1000E;
        Object [] args =  { taskId, taskType, taskName, e.getLocalizedMessage() };
        
        debug.trace("scheduler", CLASS_NAME, "process", "taskId: " + taskId, e);
        debug.trace("scheduler", CLASS_NAME, "process", resource.getFormattedString(messageId, args));
        throw new KLMException(messageId, args);
      }
      catch (NoSuchMethodException e)
      {
        String msg = "Incorrect or missing \"process\" method on task handler for task with id {0}";
        Object[] params = { taskId };
        debug.trace("scheduler", CLASS_NAME, "process", msg, params);
        
        String messageId = CTGKM1000E;
        Object [] args =  { taskId, taskType, taskName, e.getLocalizedMessage() };
        
        debug.trace("scheduler", CLASS_NAME, "process", "taskId: " + taskId, e);
        debug.trace("scheduler", CLASS_NAME, "process", resource.getFormattedString(messageId, args));
        throw new KLMException(messageId, args);
      }
      catch (IllegalArgumentException e)
      {
        String msg = "Invalid or missing argument on task handler for task with id {0}";
        Object[] params = { taskId };
        debug.trace("scheduler", CLASS_NAME, "process", msg, params);

        String messageId = CTGKM1000E;
        Object [] args =  { taskId, taskType, taskName, e.getLocalizedMessage() };
        
        debug.trace("scheduler", CLASS_NAME, "process", "taskId: " + taskId, e);
        debug.trace("scheduler", CLASS_NAME, "process", resource.getFormattedString(messageId, args));
        throw new KLMException(messageId, args);
      }
      catch (InvocationTargetException e)
      {
        String msg = "Unexpected exception occurred while invoking \"process\" method on task handler for task with id {0}";
        Object[] params = { taskId };
        debug.trace("scheduler", CLASS_NAME, "process", msg, params);

        // The handler's own exception is the cause of this wrapper and appears in the traced
        // exception below.
        String messageId = CTGKM1000E;
        Object [] args =  { taskId, taskType, taskName, e.getLocalizedMessage() };
        
        debug.trace("scheduler", CLASS_NAME, "process", "taskId: " + taskId, e);
        debug.trace("scheduler", CLASS_NAME, "process", resource.getFormattedString(messageId, args));
        throw new KLMException(messageId, args);
      }
    }

    // Reached only for TEST tasks or after the handler returns normally; every failure path throws
    // before this.
    debug.exit("scheduler", CLASS_NAME, "process");
  
  }
}
