/*
 * Runs a job whose executor allows retries and asks for one on every run, and checks that the
 * scheduler requeues it three times and deletes its row after the fourth run.
 */
package com.calvodex.jobscheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.servicedesk.server.TestDatabase;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class JobExecutorImplTest {

	static final AtomicInteger RUNS = new AtomicInteger();

	public static class RetriedJob extends JobExecutorImpl {

		public RetriedJob(JobInfoObject jobInfoObject) {
			super(jobInfoObject);
		}

		@Override
		protected boolean canRetryFailedJobs() {
			return true;
		}

		@Override
		public void loadJobInputObjectStore() {
			// Execute reads the mark back from the store, so the retry flag depends on the store
			// being loaded before execute runs.
			jobInfoObject.getJobInputObjectStore().put("input", jobInfoObject.getJobInput().getString("mark"));
		}

		@Override
		public void execute() {
			RUNS.incrementAndGet();
			// Setting retryFailedJob to the job's mark asks the scheduler to requeue the job.
			MDHThreadLocal.setAdditionalInfo("retryFailedJob", jobInfoObject.getJobInputObjectStore().get("input"));
		}
	}

	private static String status(Long jobId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT STATUS FROM JobScheduler WHERE JOB_ID = ?", ds -> ds.next() ? (String) ds.getValue(1) : null, jobId);
	}

	@Test
	void jobMarkedForRetryIsRequeuedUpToMaxRetryCountThenDeleted() throws Exception {
		// Only the database is opened here; the scheduler is driven directly, without the HTTP
		// server.
		TestDatabase.open();
		RUNS.set(0);
		JobInput input = new JobInput();
		input.put("mark", "true");
		Long jobId = JobSchedulerUtil.addJob(RetriedJob.class.getName(), input);
		JobScheduler scheduler = new JobScheduler();
		// Each of the first three runs leaves the job at TO_QUEUE; the fourth uses up the retries,
		// so its row is gone and execute has run four times.
		for (int run = 1; run <= 3; run++) {
			scheduler.runQueuedJobs();
			assertEquals("TO_QUEUE", status(jobId));
		}
		scheduler.runQueuedJobs();
		assertEquals(4, RUNS.get());
		assertNull(status(jobId));
	}
}
