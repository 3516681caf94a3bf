/*
 * Stand-in for the task engine's failure of a task execution.
 */
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

	public TaskExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
