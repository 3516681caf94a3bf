/*
 * The task of template UserAuditBufferDrain: drains the user-audit buffer into the month tables
 * while buffer mode is on or buffered rows remain, and otherwise stops its own schedule.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

public class UserAuditBufferDrainTask implements Task {

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException {
		try {
			UserAuditUtil audit = UserAuditUtil.getInstance();
			if (audit.shouldRunAuditBufferDrainTask()) {
				audit.drainAuditBuffer();
			} else {
				audit.stopAuditBufferDrainSchedule();
			}
		} catch (Exception e) {
			throw new TaskExecutionException("User audit buffer drain failed", e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}
}
