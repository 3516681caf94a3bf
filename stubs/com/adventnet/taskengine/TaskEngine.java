/*
 * Stand-in for the task engine: runs each named schedule's Task on its period on a pool of worker
 * threads, calling the schedule's ScheduleEvents before and after every execution.
 */
package com.adventnet.taskengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskEngine {

	private static final Logger LOGGER = Logger.getLogger(TaskEngine.class.getName());

	private static final AtomicLong IDS = new AtomicLong();

	private static TaskEngine instance;

	/**
	 * A task template: how to make its task, its hooks and its period.
	 */
	private static class Template {
		Supplier<Task> task;
		ScheduleEvents events;
		long period;
		TimeUnit unit;
	}

	private final Map<String, Template> templates = new ConcurrentHashMap<>();

	private final ScheduledExecutorService executor;
	private final Map<String, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
	private final Map<String, Task> tasks = new ConcurrentHashMap<>();

	public TaskEngine(int threads) {
		executor = Executors.newScheduledThreadPool(threads);
	}

	/**
	 * Starts the program's engine, which getInstance hands out from then on.
	 */
	public static synchronized TaskEngine start(int threads) {
		instance = new TaskEngine(threads);
		return instance;
	}

	public static synchronized TaskEngine getInstance() {
		if (instance == null) {
			throw new IllegalStateException("The task engine is not started");
		}
		return instance;
	}

	public void registerTemplate(String templateName, Supplier<Task> task, ScheduleEvents events, long period, TimeUnit unit) {
		Template template = new Template();
		template.task = task;
		template.events = events;
		template.period = period;
		template.unit = unit;
		templates.put(templateName, template);
	}

	/**
	 * Runs a new task of the template under the schedule's name, first after one period; a
	 * schedule already running is left as it is.
	 */
	public synchronized void scheduleTemplate(String scheduleName, String templateName) {
		Template template = templates.get(templateName);
		if (template == null) {
			throw new IllegalArgumentException("No task template " + templateName);
		}
		if (!futures.containsKey(scheduleName)) {
			schedule(scheduleName, template.task.get(), template.events, template.period, template.period, template.unit);
		}
	}

	/**
	 * Runs the task first after initialDelay and then period after the end of each execution; a
	 * schedule of the same name is replaced.
	 */
	public synchronized void schedule(String scheduleName, Task task, ScheduleEvents events, long initialDelay, long period, TimeUnit unit) {
		unschedule(scheduleName);
		Long scheduleId = IDS.incrementAndGet();
		Long taskId = IDS.incrementAndGet();
		tasks.put(scheduleName, task);
		futures.put(scheduleName, executor.scheduleWithFixedDelay(() -> {
			TaskContext context = new TaskContext(scheduleId, taskId, IDS.incrementAndGet());
			try {
				events.onExecutionStarted(context);
				task.executeTask(context);
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Execution of schedule " + scheduleName + " failed", e);
			} finally {
				try {
					events.onExecutionCompleted(context);
				} catch (Throwable e) {
					LOGGER.log(Level.SEVERE, "Completion hook of schedule " + scheduleName + " failed", e);
				}
			}
		}, initialDelay, period, unit));
		LOGGER.log(Level.INFO, "Scheduled {0} every {1} {2}", new Object[] { scheduleName, period, unit });
	}

	public synchronized void unschedule(String scheduleName) {
		ScheduledFuture<?> future = futures.remove(scheduleName);
		Task task = tasks.remove(scheduleName);
		if (future != null) {
			future.cancel(false);
			try {
				task.stopTask();
			} catch (TaskExecutionException e) {
				LOGGER.log(Level.WARNING, "Stopping schedule " + scheduleName + " failed", e);
			}
		}
	}
}
