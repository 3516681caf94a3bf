/*
 * Scheduled: measures the current user-audit month table and turns buffer mode on or off by its
 * row count.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

public class UserAuditTableMetricsTask implements Task {

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException {
		try {
			UserAuditUtil audit = UserAuditUtil.getInstance();
			audit.syncAuditBufferModeWithCurrentTableCount(audit.updateAndGetCurrentAuditTableMetrics());
		} catch (Exception e) {
			throw new TaskExecutionException("User audit table metrics failed", e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}
}
