/*
 * What a permission check is about: the entity, and the operation whose right is needed.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AuthInfo {

	public final Entity entity;
	public EntityOperation originalEntityOperation;

	public AuthInfo(Entity entity, EntityOperation originalEntityOperation) {
		this.entity = entity;
		this.originalEntityOperation = originalEntityOperation;
	}
}
