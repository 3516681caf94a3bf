/*
 * Kept on a call while a workflow operation changes the record, naming the operation.
 */
package com.calvodex.sdpod.v3api.workflow;

public class WorkFlowTransientObject {

	private final String workflowConvOperation;

	public WorkFlowTransientObject(String workflowConvOperation) {
		this.workflowConvOperation = workflowConvOperation;
	}

	public String getWorkflowConvOperation() {
		return workflowConvOperation;
	}
}
