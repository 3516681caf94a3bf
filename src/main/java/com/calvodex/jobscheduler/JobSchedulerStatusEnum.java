/*
 * States of a row in the job queue: waiting, taken by the scheduler, running.
 */
package com.calvodex.jobscheduler;

public enum JobSchedulerStatusEnum {
	TO_QUEUE, QUEUED, IN_PROGRESS
}
