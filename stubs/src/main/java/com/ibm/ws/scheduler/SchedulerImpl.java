// Stand-in for the host's scheduler service (com.ibm.websphere.scheduler.Scheduler, JNDI
// "sched/sklmScheduler"): tasks kept in memory and fired in-process on a ScheduledExecutorService.
// When a task fires, its handler home's create() gives the handler bean, whose process(TaskStatus)
// runs under the server Subject.
package com.ibm.ws.scheduler;

import java.lang.reflect.InvocationTargetException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.websphere.scheduler.BeanTaskInfo;
import com.ibm.websphere.scheduler.IllegalTaskState;
import com.ibm.websphere.scheduler.Scheduler;
import com.ibm.websphere.scheduler.TaskInfo;
import com.ibm.websphere.scheduler.TaskInfoInvalid;
import com.ibm.websphere.scheduler.TaskInvalid;
import com.ibm.websphere.scheduler.TaskPending;
import com.ibm.websphere.scheduler.TaskStatus;
import com.ibm.websphere.scheduler.UserCalendarSpecifierInvalid;
import com.ibm.ws.security.core.ContextManagerFactory;

public final class SchedulerImpl implements Scheduler {

	private static final SchedulerImpl INSTANCE = new SchedulerImpl();

	private static final Pattern INTERVAL = Pattern.compile(
			"\\s*(\\d+)\\s*(ms|milliseconds?|s|seconds?|m|minutes?|h|hours?|d|days?|w|weeks?)\\s*", Pattern.CASE_INSENSITIVE);

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "sklmScheduler");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, BeanTaskInfoImpl> tasks = new TreeMap<String, BeanTaskInfoImpl>();
	private final AtomicLong ids = new AtomicLong();
	private boolean daemonStopped;

	private SchedulerImpl() {
	}

	public static SchedulerImpl getInstance() {
		return INSTANCE;
	}

	public Object createTaskInfo(Class taskInfoInterface) throws TaskInfoInvalid {
		// Only BeanTaskInfo and TaskInfo are accepted here, and any other type, such as
		// MessageTaskInfo, throws TaskInfoInvalid. The real scheduler can also create message task
		// infos.
		if (taskInfoInterface != BeanTaskInfo.class && taskInfoInterface != TaskInfo.class) {
			throw new TaskInfoInvalid("Unsupported task info type: " + taskInfoInterface);
		}
		return new BeanTaskInfoImpl();
	}

	/** Milliseconds of an interval such as "30s", "12h", "1d"; null gives 0. */
	static long intervalMillis(String interval) throws UserCalendarSpecifierInvalid {
		if (interval == null) {
			return 0;
		}
		Matcher m = INTERVAL.matcher(interval);
		if (!m.matches()) {
			throw new UserCalendarSpecifierInvalid("Invalid interval: " + interval);
		}
		long n = Long.parseLong(m.group(1));
		switch (Character.toLowerCase(m.group(2).charAt(0))) {
		case 's': return n * 1000L;
		case 'h': return n * 3600000L;
		case 'd': return n * 86400000L;
		case 'w': return n * 7 * 86400000L;
		case 'm': return m.group(2).equalsIgnoreCase("ms") || m.group(2).toLowerCase().startsWith("milli") ? n : n * 60000L;
		default: return n;
		}
	}

	public TaskStatus create(TaskInfo info) throws TaskInvalid, UserCalendarSpecifierInvalid {
		if (!(info instanceof BeanTaskInfoImpl)) {
			throw new TaskInvalid("The task info was not made by this scheduler.");
		}
		BeanTaskInfoImpl t = (BeanTaskInfoImpl) info;
		if (t.handler == null) {
			throw new TaskInvalid("The task has no task handler.");
		}
		// Tasks exist only in memory and are lost when the process ends, unlike the real
		// scheduler, which stores them in its database. The start-by interval, QOS, expected
		// duration, execution options and authentication alias are all stored but never consulted
		// here.
		long interval = intervalMillis(t.repeatInterval != null ? t.repeatInterval : t.userCalendarSpecifier);
		if ((t.numberOfRepeats < 0 || t.numberOfRepeats > 1) && interval <= 0) {
			throw new UserCalendarSpecifierInvalid("A repeating task needs a repeat interval.");
		}
		long start = t.startTime != null ? t.startTime.getTime() : System.currentTimeMillis();
		start += intervalMillis(t.startTimeInterval);
		synchronized (this) {
			synchronized (t) {
				t.taskId = Long.toString(ids.incrementAndGet());
				t.timeCreated = new Date();
				t.repeatsLeft = t.numberOfRepeats;
				t.nextFireTime = new Date(start);
				t.status = t.initialState == TaskStatus.SUSPENDED ? TaskStatus.SUSPENDED : TaskStatus.SCHEDULED;
			}
			tasks.put(t.taskId, t);
			schedule(t);
		}
		return t.snapshot();
	}

	private synchronized void schedule(final BeanTaskInfoImpl t) {
		if (daemonStopped || t.status != TaskStatus.SCHEDULED) {
			return;
		}
		long delay = Math.max(0, t.nextFireTime.getTime() - System.currentTimeMillis());
		t.future = executor.schedule(() -> fire(t), delay, TimeUnit.MILLISECONDS);
	}

	private void fire(final BeanTaskInfoImpl t) {
		final TaskStatus running;
		synchronized (this) {
			if (daemonStopped || t.status != TaskStatus.SCHEDULED || tasks.get(t.taskId) != t) {
				return;
			}
			synchronized (t) {
				t.status = TaskStatus.RUNNING;
			}
			running = t.snapshot();
		}
		try {
			// The handler always runs under the server Subject, whatever authentication alias the
			// task carries.
			ContextManagerFactory.getInstance().runAsSystem(new PrivilegedExceptionAction<Object>() {
				public Object run() throws Exception {
					Object bean = t.handler.getClass().getMethod("create").invoke(t.handler);
					try {
						return bean.getClass().getMethod("process", TaskStatus.class).invoke(bean, running);
					} catch (InvocationTargetException e) {
						throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : e);
					}
				}
			});
		} catch (Exception e) {
			System.out.println("Scheduler task " + t.taskId + " (" + t.name + ") failed: " + e);
		}
		synchronized (this) {
			synchronized (t) {
				if (t.status != TaskStatus.RUNNING) {
					return; // cancelled while running
				}
				if (t.repeatsLeft > 0) {
					t.repeatsLeft--;
				}
				if (t.repeatsLeft == 0) {
					t.status = TaskStatus.COMPLETE;
					t.nextFireTime = null;
				} else {
					t.status = TaskStatus.SCHEDULED;
					try {
						t.nextFireTime = new Date(t.nextFireTime.getTime()
								+ intervalMillis(t.repeatInterval != null ? t.repeatInterval : t.userCalendarSpecifier));
					} catch (UserCalendarSpecifierInvalid e) {
						t.status = TaskStatus.COMPLETE;
					}
				}
			}
			if (t.status == TaskStatus.COMPLETE && t.autoPurge) {
				tasks.remove(t.taskId);
			} else {
				schedule(t);
			}
		}
	}

	private BeanTaskInfoImpl find(String taskId) throws TaskInvalid {
		BeanTaskInfoImpl t = tasks.get(taskId);
		if (t == null) {
			throw new TaskInvalid("Task " + taskId + " is not found.");
		}
		return t;
	}

	private static void notRunning(BeanTaskInfoImpl t) throws TaskPending {
		if (t.status == TaskStatus.RUNNING) {
			throw new TaskPending("Task " + t.taskId + " is running.");
		}
	}

	public synchronized TaskInfo getTask(String taskId) throws TaskInvalid {
		return find(taskId);
	}

	public synchronized TaskStatus cancel(String taskId, boolean purge) throws TaskInvalid, TaskPending {
		BeanTaskInfoImpl t = find(taskId);
		notRunning(t);
		if (t.future != null) {
			t.future.cancel(false);
		}
		synchronized (t) {
			t.status = TaskStatus.CANCELLED;
		}
		if (purge) {
			tasks.remove(taskId);
		}
		return t.snapshot();
	}

	public synchronized TaskStatus purge(String taskId) throws TaskInvalid, TaskPending, IllegalTaskState {
		BeanTaskInfoImpl t = find(taskId);
		notRunning(t);
		if (t.status != TaskStatus.CANCELLED && t.status != TaskStatus.COMPLETE) {
			throw new IllegalTaskState("Task " + taskId + " must be cancelled or complete to be purged.");
		}
		tasks.remove(taskId);
		return t.snapshot();
	}

	public synchronized TaskStatus suspend(String taskId) throws TaskInvalid, TaskPending, IllegalTaskState {
		BeanTaskInfoImpl t = find(taskId);
		notRunning(t);
		if (t.status != TaskStatus.SCHEDULED) {
			throw new IllegalTaskState("Task " + taskId + " is not scheduled.");
		}
		if (t.future != null) {
			t.future.cancel(false);
		}
		synchronized (t) {
			t.status = TaskStatus.SUSPENDED;
		}
		return t.snapshot();
	}

	public synchronized TaskStatus resume(String taskId) throws TaskInvalid, TaskPending, IllegalTaskState {
		BeanTaskInfoImpl t = find(taskId);
		notRunning(t);
		if (t.status != TaskStatus.SUSPENDED) {
			throw new IllegalTaskState("Task " + taskId + " is not suspended.");
		}
		synchronized (t) {
			t.status = TaskStatus.SCHEDULED;
		}
		schedule(t);
		return t.snapshot();
	}

	public synchronized Iterator findTasksByName(String pattern) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		Pattern p = Pattern.compile(re.toString(), Pattern.DOTALL);
		List<TaskInfo> found = new ArrayList<TaskInfo>();
		for (BeanTaskInfoImpl t : tasks.values()) {
			if (t.name != null && p.matcher(t.name).matches()) {
				found.add(t);
			}
		}
		return found.iterator();
	}

	/** Stops firing tasks until startDaemon. */
	synchronized void stopDaemon() {
		daemonStopped = true;
		for (BeanTaskInfoImpl t : tasks.values()) {
			if (t.future != null) {
				t.future.cancel(false);
			}
		}
	}

	/** Fires tasks again after the delay; tasks whose time passed meanwhile fire at once. */
	synchronized void startDaemon(int delayMillis) {
		executor.schedule(() -> {
			synchronized (SchedulerImpl.this) {
				daemonStopped = false;
				for (BeanTaskInfoImpl t : tasks.values()) {
					schedule(t);
				}
			}
		}, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
	}
}
