/*
 * Stand-in for the task engine's per-execution context: the schedule, the task and this
 * execution's instance id.
 */
package com.adventnet.taskengine;

public class TaskContext {

	private final Long scheduleID;
	private final Long taskID;
	private final Long id;

	public TaskContext(Long scheduleID, Long taskID, Long id) {
		this.scheduleID = scheduleID;
		this.taskID = taskID;
		this.id = id;
	}

	public Long getScheduleID() {
		return scheduleID;
	}

	public Long getTaskID() {
		return taskID;
	}

	public Long getID() {
		return id;
	}
}
