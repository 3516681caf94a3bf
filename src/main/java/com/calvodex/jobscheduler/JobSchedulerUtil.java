/*
 * The job queue, kept in the JobScheduler table.
 */
package com.calvodex.jobscheduler;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the JobScheduler table. A job row goes from TO_QUEUE when it is added to
 * QUEUED when a poll takes it, and it leaves the table by deleteCompletedJobsFromDB.
 */
public class JobSchedulerUtil {

	/**
	 * Queues a job for the executor class, a JobExecutorIfc with a (JobInfoObject) constructor,
	 * and returns its id.
	 */
	public static Long addJob(String executorClass, JobInput jobInput) throws Exception {
		// RETURNING gives back the generated JOB_ID in the same statement, and the result is null
		// if no row comes back. The input is stored as its JSON text, and the TO_QUEUE status lets
		// the next poll take the job.
		return SDQueryExecutor.execQuery("INSERT INTO JobScheduler (EXECUTOR_CLASS, JOB_INPUT, STATUS) VALUES (?, ?, ?) RETURNING JOB_ID",
				ds -> ds.next() ? ((Number) ds.getValue(1)).longValue() : null,
				executorClass, jobInput.toString(), JobSchedulerStatusEnum.TO_QUEUE.name());
	}

	/**
	 * Marks every waiting job as QUEUED and returns them, oldest first, with executor class and
	 * input.
	 */
	static List<JobInfoObject> takeQueuedJobs() throws Exception {
		// A single UPDATE both finds the waiting rows and marks them QUEUED, so a row returned
		// here no longer matches STATUS = TO_QUEUE and a later call does not return it.
		return SDQueryExecutor.execQuery("UPDATE JobScheduler SET STATUS = ? WHERE STATUS = ? RETURNING JOB_ID, EXECUTOR_CLASS, JOB_INPUT", ds -> {
			List<JobInfoObject> jobs = new ArrayList<>();
			while (ds.next()) {
				JobInfoObject job = new JobInfoObject(((Number) ds.getValue(1)).longValue());
				job.setExecutorClass((String) ds.getValue(2));
				job.setJobInput(new JobInput((String) ds.getValue(3)));
				jobs.add(job);
			}
			// RETURNING gives rows in no set order, so the list is sorted by id ascending; rows
			// that come back as 12, 7, 9 run as 7, 9, 12.
			jobs.sort((a, b) -> a.getJobId().compareTo(b.getJobId()));
			return jobs;
		}, JobSchedulerStatusEnum.QUEUED.name(), JobSchedulerStatusEnum.TO_QUEUE.name());
	}

	/**
	 * Re-reads the stored input by id and replaces the job's JobInput with it; this throws once
	 * the row is gone, for example after deleteCompletedJobsFromDB.
	 */
	public static void loadJobInputFromDB(JobInfoObject jobInfoObject) throws Exception {
		String input = SDQueryExecutor.execQuery("SELECT JOB_INPUT FROM JobScheduler WHERE JOB_ID = ?",
				ds -> ds.next() ? (String) ds.getValue(1) : null, jobInfoObject.getJobId());
		if (input == null) {
			throw new Exception("No queued job with id " + jobInfoObject.getJobId());
		}
		jobInfoObject.setJobInput(new JobInput(input));
	}

	public static void updateJobStatus(Long jobId, JobSchedulerStatusEnum status) throws Exception {
		SDQueryExecutor.execUpdate("UPDATE JobScheduler SET STATUS = ? WHERE JOB_ID = ?", status.name(), jobId);
	}

	public static void deleteCompletedJobsFromDB(Long jobId) throws Exception {
		SDQueryExecutor.execUpdate("DELETE FROM JobScheduler WHERE JOB_ID = ?", jobId);
	}

	/**
	 * Read from the global config under the key MAX_JOB_RETRY_COUNT in the JobScheduler group.
	 */
	public static int getMaxJobRetryCount() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MAX_JOB_RETRY_COUNT", "JobScheduler");
	}
}
