/*
 * Runs the queued jobs: at every poll it takes the waiting jobs and runs each through its
 * executor's call() within the executor's time-out, in seconds. A failure goes to
 * onJobExecutionFailure and a time-out to onJobExecutionTimeOut.
 */
package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One poller thread runs every poll, so two polls never overlap, while each job's call() runs on a
 * worker thread from the cached pool; this lets the poller stop waiting on a job when its time-out
 * passes.
 */
public class JobScheduler {

	private static final Logger LOGGER = Logger.getLogger(JobScheduler.class.getName());

	private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
	private final ExecutorService workers = Executors.newCachedThreadPool();

	public void start(long pollSeconds) {
		// scheduleWithFixedDelay measures the delay from the end of one poll, so a long poll
		// pushes the next one back rather than stacking runs; the first poll starts at once.
		poller.scheduleWithFixedDelay(this::runQueuedJobs, 0, pollSeconds, TimeUnit.SECONDS);
	}

	public void runQueuedJobs() {
		// Everything is caught here because an exception that escapes to the scheduled executor
		// would cancel every later poll.
		try {
			for (JobInfoObject job : JobSchedulerUtil.takeQueuedJobs()) {
				// Each job gets its own catch, so a job whose outcome handler throws does not stop
				// the rest of the batch.
				try {
					runJob(job);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Handling the outcome of " + job + " failed", e);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Taking queued jobs failed", e);
		}
	}

	private void runJob(JobInfoObject job) throws Exception {
		JobExecutorIfc executor;
		try {
			// The executor class needs a public constructor that takes the JobInfoObject. A
			// missing class or constructor, or a class that is not a JobExecutorIfc, ends with the
			// job row deleted.
			executor = (JobExecutorIfc) Class.forName(job.getExecutorClass()).getConstructor(JobInfoObject.class).newInstance(job);
		} catch (ReflectiveOperationException | ClassCastException e) {
			LOGGER.log(Level.SEVERE, "No executor for " + job + ", dropping the job", e);
			JobSchedulerUtil.deleteCompletedJobsFromDB(job.getJobId());
			return;
		}
		Future<Object> result = workers.submit(executor);
		try {
			// get() blocks the poller until the job ends or its time-out passes, so the jobs of
			// one poll run one after another in id order; a successful result is only logged.
			LOGGER.log(Level.INFO, "{0}", result.get(executor.getTimeOutInMilliSeconds(), TimeUnit.SECONDS));
		} catch (TimeoutException e) {
			// cancel(true) interrupts the worker thread, and the job stops only if its code reacts
			// to the interrupt.
			result.cancel(true);
			executor.onJobExecutionTimeOut(e);
		} catch (ExecutionException e) {
			// The handler gets the ExecutionException wrapper, and what call() threw is its
			// getCause().
			executor.onJobExecutionFailure(e);
		}
	}
}
