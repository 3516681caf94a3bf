/*
 * Stand-in for the task engine's schedule hooks, called around every execution of a scheduled
 * task. The base hooks only log; a null context is accepted.
 */
package com.adventnet.taskengine;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleEvents {

	private static final Logger LOGGER = Logger.getLogger(ScheduleEvents.class.getName());

	public void onExecutionStarted(TaskContext context) throws Exception {
		LOGGER.log(Level.FINE, "Execution started: {0}", context == null ? null : context.getID());
	}

	public void onExecutionCompleted(TaskContext context) throws Exception {
		LOGGER.log(Level.FINE, "Execution completed: {0}", context == null ? null : context.getID());
	}
}
