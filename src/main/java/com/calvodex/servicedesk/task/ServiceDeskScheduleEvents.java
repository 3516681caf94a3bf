/*
 * Hooks the task engine's execution-start event to clear MDH thread-local state on the worker
 * thread and to log the schedule, task and instance IDs at FINE before the normal start handling.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.taskengine.ScheduleEvents;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDeskScheduleEvents extends ScheduleEvents {

	private static final Logger LOGGER = Logger.getLogger(ServiceDeskScheduleEvents.class.getName());

	@Override
	public void onExecutionStarted(TaskContext context) throws Exception {
		// Clear any MDH thread-local state before the task runs on this thread
		MDHThreadLocal.remove();

		// The ID helpers accept a null context and log null IDs instead of throwing.
		LOGGER.log(Level.FINE, "ScheduleEvents onExecutionStarted scheduleId={0}, taskId={1}, instanceId={2}",
				new Object[] { scheduleId(context), taskId(context), instanceId(context) });

		// The parent's start handling runs last, so it sees the thread-local state already
		// cleared.
		super.onExecutionStarted(context);
	}

	private static Long scheduleId(TaskContext context) {
		return context == null ? null : context.getScheduleID();
	}

	private static Long taskId(TaskContext context) {
		return context == null ? null : context.getTaskID();
	}

	private static Long instanceId(TaskContext context) {
		return context == null ? null : context.getID();
	}
}
