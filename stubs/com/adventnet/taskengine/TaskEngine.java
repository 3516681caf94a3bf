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
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskEngine {

	private static final Logger LOGGER = Logger.getLogger(TaskEngine.class.getName());

	private static final AtomicLong IDS = new AtomicLong();

	private final ScheduledExecutorService executor;
	private final Map<String, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
	private final Map<String, Task> tasks = new ConcurrentHashMap<>();

	public TaskEngine(int threads) {
		executor = Executors.newScheduledThreadPool(threads);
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

	public void shutdown() {
		for (String scheduleName : futures.keySet()) {
			unschedule(scheduleName);
		}
		executor.shutdownNow();
	}
}
