/*
 * How workflows apply to a module: the entities extending it that its workflows also apply to.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import java.util.List;

public class WorkFlowConfig {

	private final List<String> applyForExtendedEntities;

	public WorkFlowConfig(List<String> applyForExtendedEntities) {
		this.applyForExtendedEntities = applyForExtendedEntities;
	}

	public List<String> getApplyForExtendedEntities() {
		return applyForExtendedEntities;
	}
}
