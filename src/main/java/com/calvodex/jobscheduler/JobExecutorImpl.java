/*
 * Base executor for scheduled jobs, run through call(). preExecute loads missing input and its
 * object store from the database and marks the job IN_PROGRESS, the subclass's execute does the
 * work, and on success the job row is deleted. A thread-local retryFailedJob flag set during
 * execution turns the run into a RetryableJobException when canRetryFailedJobs allows it.
 * onJobExecutionFailure then requeues the job until a static per-job counter reaches the
 * configured maximum, after which the job is deleted.
 */
package com.calvodex.jobscheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class JobExecutorImpl implements JobExecutorIfc {

    /**
     * Shared by all executors and keyed by job id; holds how often a job has been requeued and is
     * cleared on success or final deletion.
     */
    private static final ConcurrentHashMap<Long, Long> JOB_RETRY_MAP = new ConcurrentHashMap<>();

    private static Logger logger = Logger.getLogger(JobExecutorImpl.class.getName());

    protected JobInfoObject jobInfoObject;

    public JobExecutorImpl(JobInfoObject jobInfoObject) {

        // Field initializers run before this body, so the call gets 360, which passes the range
        // check and leaves the value at 360.
        setTimeOutInMilliSeconds(timeOutInMilliSeconds);

        this.jobInfoObject = jobInfoObject;

        logger.log(Level.FINE, "Constructor called for job Id: {0}", this.jobInfoObject.getJobId());
    }

    @Override
    public void preExecute() throws Exception {

        logger.log(Level.INFO, "preExecute called for job Id: {0}", jobInfoObject.getJobId());
        // Flags the thread as running under the scheduler; postExecuteOnSuccess and
        // onJobExecutionFailure remove it again.
        MDHThreadLocal.setAdditionalInfo("fromJobScheduler", "true");
        JobInput jobInput = jobInfoObject.getJobInput();
        logger.log(Level.FINE, "preExecute jobInput: {0}", jobInput);
        if (jobInput == null || jobInput.isEmpty()) {
            logger.log(Level.FINE, "Going to build The JobInfoObjectFromDB-loadJobInputFromDB");
            JobSchedulerUtil.loadJobInputFromDB(jobInfoObject);
            logger.log(Level.FINE, "after loadJobInputFromDB - this.jobInfoObject: {0}", jobInfoObject);
        }

        if(jobInfoObject.getJobInputObjectStore()==null  || jobInfoObject.getJobInputObjectStore().isEmpty()) {
            loadJobInputObjectStore();
            logger.log(Level.FINE, "after loadJobInputObjectStore - this.jobInfoObject: {0}", jobInfoObject);
        }
        // Status changes only after input and object store are loaded, so an exception while
        // loading leaves the status untouched.
        JobSchedulerUtil.updateJobStatus(jobInfoObject.getJobId(), JobSchedulerStatusEnum.IN_PROGRESS);

        logger.log(Level.INFO, "preExecute end for job Id: {0}", jobInfoObject.getJobId());
    }

    @Override
    public void postExecuteOnSuccess() throws Exception {

        // Credentials are flushed before the job row is deleted, and a deletion exception
        // propagates after being logged.
        AuthUtil.flushCredentials();

        logger.log(Level.INFO, "postExecuteOnSuccess: Called for job Id: {0}", jobInfoObject.getJobId());
        MDHThreadLocal.removeAdditionalInfo("fromJobScheduler");

        deleteJobOnComplete();

        logger.log(Level.INFO, "postExecute end for job Id: {0}", jobInfoObject.getJobId());
    }

    /**
     * Subclasses return true to enable requeueing; otherwise any retryFailedJob mark is dropped
     * and failures lead to deletion.
     */
    protected boolean canRetryFailedJobs() {
        return false;
    }

    @Override
    public Object call() throws Exception {

        preExecute();

        try {
            execute();
        }
        catch (Exception e) {
            // A marked, retryable job replaces the original exception with a RetryableJobException
            // wrapping it; otherwise the original is rethrown.
            throwIfRetryFailedJobMarked(e);
            throw e;
        }

        // Checked again after a normal finish, so a job marked for retry is still thrown as
        // retryable and skips the success cleanup.
        throwIfRetryFailedJobMarked(null);

        postExecuteOnSuccess(); //interface method

        JOB_RETRY_MAP.remove(jobInfoObject.getJobId());

        return "Successfully Completed the job Id: " + jobInfoObject.getJobId();
    }

    private void throwIfRetryFailedJobMarked(Exception exception) throws RetryableJobException {
        // The mark is removed once read so it does not carry over to the next job on the same
        // thread, even when this executor ignores it.
        if ("true".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("retryFailedJob"))) {

            MDHThreadLocal.removeAdditionalInfo("retryFailedJob");

            if (!canRetryFailedJobs()) {

                logger.log(Level.FINE, "RETRY_FAILED_JOB has been marked for job Id: {0}, but the executor does not retry failed jobs. So, ignoring the mark", jobInfoObject.getJobId());
                return;
            }

            logger.log(Level.INFO, "RETRY_FAILED_JOB has been marked for job Id: {0}. So, throwing RetryableJobException", jobInfoObject.getJobId());

            String exceptionMessage = exception != null ? "Retry Failed Job: " + exception : "Retry Failed Job";
            throw new RetryableJobException(exceptionMessage, exception);
        }
    }

    protected void deleteJobOnComplete() throws Exception {

        try {
            logger.log(Level.INFO, "deleteJobOnComplete job Id: {0}", jobInfoObject.getJobId());
            JobSchedulerUtil.deleteCompletedJobsFromDB(jobInfoObject.getJobId());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception deleteJobOnComplete: {0}", jobInfoObject.getJobId());
            logger.log(Level.SEVERE, "Exception trace - ", e);
            throw e;
        }
    }

    @Override
    public void onJobExecutionTimeOut(TimeoutException e) throws Exception {

        // Only flushes credentials and logs; job status and thread-local flags are not changed
        // here.
        AuthUtil.flushCredentials();
        logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: {0}", jobInfoObject.getJobId());

    }

    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {

        AuthUtil.flushCredentials();

        Long jobId = jobInfoObject.getJobId();

        logger.log(Level.SEVERE, "onJobExecutionFailure: Called for job Id: {0}", jobId);
        try {
            // Failures arriving wrapped in an ExecutionException are unwrapped so a
            // RetryableJobException thrown from call() is still recognized.
            Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
            if (cause instanceof RetryableJobException && canRetryFailedJobs()) {

                int maxRetryCount = JobSchedulerUtil.getMaxJobRetryCount();
                // The first failure stores 0 and later ones add 1; with a maximum of 3 the counts
                // 0, 1 and 2 requeue, and the fourth failure, counting 3, falls through to
                // deletion.
                Long currentCount = JOB_RETRY_MAP.compute(jobId, (key, value) -> value == null ? 0L : value + 1);
                if (currentCount < maxRetryCount) {

                    logger.log(Level.INFO, "Job {0} has been retried {1} times which is less than max retry count - {2}. So, going to set status to TO_QUEUE", new Object[]{jobId, currentCount, maxRetryCount});
                    JobSchedulerUtil.updateJobStatus(jobId, JobSchedulerStatusEnum.TO_QUEUE);

                    return;
                }

                logger.log(Level.INFO, "Job {0} has been retried {1} times already. Going to delete this job", new Object[]{jobId, maxRetryCount});
            }
            JOB_RETRY_MAP.remove(jobId);
            deleteJobOnComplete();
        } catch (Exception e1) {
            logger.log(Level.SEVERE, "Exception occurred while handling the failed job", e1);
            throw e; //throw the original exception
        } finally {
            MDHThreadLocal.removeAdditionalInfo("fromJobScheduler");
            MDHThreadLocal.removeAdditionalInfo("retryFailedJob");
        }
    }

    private long timeOutInMilliSeconds = 360L;

    //Default is 360
    //timeOutInMilliSeconds should be between 5 and the current value; otherwise it is left unchanged
    @Override
    public void setTimeOutInMilliSeconds(long timeOutInMilliSeconds) {
        // E.g. from 360, setting 100 stores 100; a later 200 is above the current value and is
        // ignored, so the limit can only go down.
        if (timeOutInMilliSeconds >= 5 && timeOutInMilliSeconds <= this.timeOutInMilliSeconds) {
            this.timeOutInMilliSeconds = timeOutInMilliSeconds;
        }
        else {
            logger.log(
                Level.WARNING, 
                "timeOutInMilliSeconds = {0} should be between 5 seconds to {1} seconds. So setting timeOutInMilliSeconds as {2} seconds.", 
                new Object[]{timeOutInMilliSeconds, this.timeOutInMilliSeconds, getTimeOutInMilliSeconds()}
            );
        }
    }

    @Override
    public long getTimeOutInMilliSeconds() {
        logger.log(Level.FINE, "getTimeOutInMilliSeconds timeOutInMilliSeconds: {0}", timeOutInMilliSeconds);
        return this.timeOutInMilliSeconds;
    }
}
