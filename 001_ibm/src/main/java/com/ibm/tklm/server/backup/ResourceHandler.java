package com.ibm.tklm.server.backup;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.scheduler.SchedulerService;
import com.ibm.tklm.server.scheduler.TaskDueDateComparator;
import com.ibm.tklm.server.wsadmin.WebsphereAdminAdapter;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;

/**
 * This class handles data sources, scheduler and scheduler tasks around a KLM restore.
 */
public class ResourceHandler {
	
	private static final String CLASS_NAME = ResourceHandler.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();
	private static ResourceHandler theInstance = null;
	
	private static PropertyResource resource = null;
	static {
		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(Locale.US);
	}
	
	private static final String TKLM_SCHEDULER_JNDI_NAME = "sched/sklmScheduler";
	private static final String TKLM_DATASOURCE_NAME = "SKLM DataSource";
	private static final String TKLM_SCHEDULER_XA_DATASOURCE_NAME = "SKLM scheduler XA Datasource";	
	
	private ResourceHandler() {
		
	}
	
	public static ResourceHandler getInstance() {
		// Not synchronized, so two threads racing on first use can each build an instance; the
		// class holds no state, so either works.
		if (theInstance == null) {
			theInstance = new ResourceHandler();
		}
		return theInstance;
	}

	/**
	 * Starts DB2 resources, recreates scheduler tasks and starts the scheduler
	 * 
	 */
	public void startDB2andSchedulers() throws KLMException {
		// make sure that dataSources have been started
		this.startDB2Resources();
		
		// make sure the connectionFactory is usable
		ConnectionFactory.restrictAccess = false;

		// recreate the scheduled tasks
		this.recreateSchedulerTasks();

		this.startScheduler();
		this.startScheduler();
	}

	/**
	 * Recreates the scheduler tasks after restore
	 * 
	 */
	public void recreateSchedulerTasks() throws KLMException {

		SchedulerService service = com.ibm.tklm.server.scheduler.SchedulerService.getInstance();

		// get list of scheduler tasks
		Collection<KLMSchedulerTaskStatus> tasks = service.listTasks("%");

		// A null or empty task list leaves every task untouched.
		if ((tasks == null) || (tasks.size() == 0)) {
			return;
		}

		// Rollover tasks are held back and sorted by due date so only one overdue rollover per
		// kind is resubmitted, below; all other tasks are resubmitted at once.
		Set<KLMSchedulerTask> sortedLTORollloverTaskSet = new TreeSet<KLMSchedulerTask>(
				new TaskDueDateComparator());
		Set<KLMSchedulerTask> sortedJAGSystemDefaultRollloverTaskSet = new TreeSet<KLMSchedulerTask>(
				new TaskDueDateComparator());
		Set<KLMSchedulerTask> sortedJAGSystemPartnerRollloverTaskSet = new TreeSet<KLMSchedulerTask>(
				new TaskDueDateComparator());

		Iterator<KLMSchedulerTaskStatus> statusIterator = tasks.iterator();
		while (statusIterator.hasNext()) {
			KLMSchedulerTaskStatus taskStatus = statusIterator.next();
			String taskId = taskStatus.getTaskId();
			// get details of scheduler task
			KLMSchedulerTask task = service.getTaskInfo(taskId);
			String taskType = task.getTaskType();
			if (taskType
					.equalsIgnoreCase("LTO_DEFAULT_SYSTEM_ROLLOVER")) {
				sortedLTORollloverTaskSet.add(task);
				continue;
			}
			if (taskType
					.equalsIgnoreCase("JAG_SYSTEM_DEFAULT_ROLLOVER")) {
				sortedJAGSystemDefaultRollloverTaskSet.add(task);
				continue;
			}
			if (taskType
					.equalsIgnoreCase("JAG_SYSTEM_PARTNER_ROLLOVER")) {
				sortedJAGSystemPartnerRollloverTaskSet.add(task);
				continue;
			}

			try {
				// A failed cancel or submit is traced and skipped, so one bad task does not stop
				// the rest; the task may then be left cancelled.
				service.cancelTask(taskId, true);
				// submit the recreated tasks.
				service.submitTask(task);
			} catch (KLMException e) {
				debug.trace("klmapi", CLASS_NAME, "recreateSchedulerTasks", e);
			}
		}

		// One timestamp for all three kinds, so a task is judged overdue the same way in each set.
		long now = new Date().getTime();
		recreateSchedulerRolloverTasks(sortedLTORollloverTaskSet, now);
		recreateSchedulerRolloverTasks(sortedJAGSystemDefaultRollloverTaskSet,
				now);
		recreateSchedulerRolloverTasks(sortedJAGSystemPartnerRollloverTaskSet,
				now);
	}

	/**
	 * Updates the scheduler rollover tasks after restore. There is possibility that
	 * there may be many rollover tasks that has missed its intended start
	 * time. Only the first of those in the sorted set is recreated, the others are canceled.
	 * 
	 * @param sortedRollloverTaskSet the set of rollover tasks sorted by due date/time 
	 * @param now the current date/time
	 */
	public void recreateSchedulerRolloverTasks(
			Set<KLMSchedulerTask> sortedRollloverTaskSet, long now)
			throws KLMException {
		if ((sortedRollloverTaskSet == null)
				|| (sortedRollloverTaskSet.size() == 0)) {
			return;
		}

		boolean latestRolloverDone = false;
		SchedulerService service = com.ibm.tklm.server.scheduler.SchedulerService.getInstance();

		Iterator<KLMSchedulerTask> iterator = sortedRollloverTaskSet.iterator();
		while (iterator.hasNext()) {
			KLMSchedulerTask task = iterator.next();
			String taskId = task.getTaskId();
			Date d = task.getStartTime();
			// Tasks due in the future are always resubmitted as they are, whatever their order in
			// the set.
			if(d.getTime() > now) {

				try {
					service.cancelTask(taskId, true);
					// submit the recreated tasks.
					service.submitTask(task);
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME,
							"recreateSchedulerRolloverTasks", e);
				}
				
				continue;
			}
			
			// The first past-due task in set order is resubmitted; if its submit fails the flag
			// stays false and the next past-due task is tried.
			if (!latestRolloverDone) {
				// submit only one rollover task from the past
				try {
					debug.trace("klmapi", CLASS_NAME,
								"recreateSchedulerRolloverTasks",
								"Setting latest rollover to:\n" + task);
					service.cancelTask(taskId, true);
					// submit the recreated tasks.
					service.submitTask(task);
					latestRolloverDone = true;
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME,
							"recreateSchedulerRolloverTasks", e);
				}
				continue;	
			}
			// Any later past-due task of this kind is cancelled and not resubmitted.
			try {
				service.cancelTask(taskId, true);
				debug.trace("klmapi", CLASS_NAME,
						"recreateSchedulerRolloverTasks",
						"Canceling invalid rollover:\n" + task);
			} catch (KLMException e) {
				debug.trace("klmapi", CLASS_NAME,
						"recreateSchedulerRolloverTasks", e);
			}

		}
	}

	/**
	 * Stops scheduler and data sources
	 * 
	 * 
	 */
	public void stopDB2ResourcesAndScheduler() throws KLMException {
		try {
			
			// mark the connectionFactory as not usable while stopping the scheduler and
			// dataSources.
			ConnectionFactory.restrictAccess = true;

			// get the server subject to run the admin operations as
			Subject subject = null;
			try {
				subject = ContextManagerFactory.getInstance().getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "stopDB2ResourcesAndScheduler", e.getMessage());
				throw new KLMException(e);
			}
			
			// The admin calls run as the server subject; a checked failure inside arrives wrapped
			// in PrivilegedActionException.
			ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					// The scheduler is stopped before its XA data source is paused, so it is not
					// left running on a paused source.
					client.stopScheduler(TKLM_SCHEDULER_JNDI_NAME);
					client.pauseDataSource(TKLM_DATASOURCE_NAME);
					client.pauseDataSource(TKLM_SCHEDULER_XA_DATASOURCE_NAME);
					return null;
				}
				
			});
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			// A KLMException from inside is rethrown as is; any other exception is traced and
			// wrapped.
			if (e instanceof KLMException) {
				throw (KLMException) e;
			}
			debug.trace("klmapi", CLASS_NAME, "stopDB2ResourcesAndScheduler", e.getMessage());
			throw new KLMException(e);
		}
	}
	
	/**
	 * Starts data sources
	 * 
	 */
	public void startDB2Resources() throws KLMException {
		try {

			// get the server subject to run the admin operations as
			Subject subject = null;
			try {
				subject = ContextManagerFactory.getInstance().getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "startDB2Resources, without starting scheduler", e.getMessage());
				throw new KLMException(e);
			}
			
			ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					// Resumes the same two data sources the stop method pauses.
					client.resumeDataSource(TKLM_DATASOURCE_NAME);
					client.resumeDataSource(TKLM_SCHEDULER_XA_DATASOURCE_NAME);
					return null;
				}
				
			});
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof KLMException) {
				throw (KLMException) e;
			}
			debug.trace("klmapi", CLASS_NAME, "startDB2Resources", e.getMessage());
			throw new KLMException(e);
		}
	}
	
	/**
	 * Starts scheduler 
	 * 
	 */
	public void startScheduler() throws KLMException {
		try {

			// get the server subject to run the admin operations as
			Subject subject = null;
			try {
				subject = ContextManagerFactory.getInstance().getServerSubject();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, "startScheduler", e.getMessage());
				throw new KLMException(e);
			}
			
			ContextManagerFactory.getInstance().runAsSpecified(subject, new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					WebsphereAdminAdapter client = new WebsphereAdminAdapter();
					client.startScheduler(TKLM_SCHEDULER_JNDI_NAME);
					return null;
				}
				
			});
		} catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			if (e instanceof KLMException) {
				throw (KLMException) e;
			}
			debug.trace("klmapi", CLASS_NAME, "startScheduler", e.getMessage());
			throw new KLMException(e);
		}
	}
}
