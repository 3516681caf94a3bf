/*
 * One queued job as the scheduler hands it to its executor: its id, executor class, stored input
 * and the objects the executor loads for it.
 */
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

public class JobInfoObject {

	private final Long jobId;
	private String executorClass;
	private JobInput jobInput;
	private final Map<String, Object> jobInputObjectStore = new HashMap<>();

	public JobInfoObject(Long jobId) {
		this.jobId = jobId;
	}

	public Long getJobId() {
		return jobId;
	}

	public String getExecutorClass() {
		return executorClass;
	}

	public void setExecutorClass(String executorClass) {
		this.executorClass = executorClass;
	}

	public JobInput getJobInput() {
		return jobInput;
	}

	public void setJobInput(JobInput jobInput) {
		this.jobInput = jobInput;
	}

	public Map<String, Object> getJobInputObjectStore() {
		return jobInputObjectStore;
	}

	@Override
	public String toString() {
		return "JobInfoObject[jobId=" + jobId + ", executorClass=" + executorClass + ", jobInput=" + jobInput
				+ ", objectStore=" + jobInputObjectStore.keySet() + "]";
	}
}
