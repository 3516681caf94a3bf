/*
 * Approvals: the ApprovalStatusDefinition ids of the final approval states.
 */
package com.calvodex.servicedesk.approval.util;

public class MultiLevelApprovalUtil {

	public static Long approved = 1L;
	public static Long denied = 2L;
	public static Long pending = 3L;
}
