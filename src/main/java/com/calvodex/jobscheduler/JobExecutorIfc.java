/*
 * A queued job's executor, built by the job scheduler with the job's JobInfoObject. The scheduler
 * runs call() within getTimeOutInMilliSeconds() seconds and hands a failure or a time-out to the
 * matching handler.
 */
package com.calvodex.jobscheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

public interface JobExecutorIfc extends Callable<Object> {

	void preExecute() throws Exception;

	void execute() throws Exception;

	void postExecuteOnSuccess() throws Exception;

	void loadJobInputObjectStore() throws Exception;

	void onJobExecutionTimeOut(TimeoutException e) throws Exception;

	void onJobExecutionFailure(Exception e) throws Exception;

	void setTimeOutInMilliSeconds(long timeOutInMilliSeconds);

	long getTimeOutInMilliSeconds();
}
