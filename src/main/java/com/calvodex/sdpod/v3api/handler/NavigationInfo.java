/*
 * The parent record of a nested v3 API call, such as /api/v3/requests/5/tasks.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

public class NavigationInfo {

	private final Entity parentEntity;
	private final Long parentId;

	public NavigationInfo(Entity parentEntity, Long parentId) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Long getParentId() {
		return parentId;
	}
}
