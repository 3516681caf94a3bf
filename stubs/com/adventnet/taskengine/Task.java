/*
 * Stand-in for the task engine's unit of scheduled work.
 */
package com.adventnet.taskengine;

public interface Task {

	void executeTask(TaskContext context) throws TaskExecutionException;

	void stopTask() throws TaskExecutionException;
}
