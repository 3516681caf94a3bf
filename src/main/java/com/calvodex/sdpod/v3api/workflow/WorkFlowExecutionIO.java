/*
 * What one execution of a workflow reads and writes.
 */
package com.calvodex.sdpod.v3api.workflow;

public class WorkFlowExecutionIO {
}
