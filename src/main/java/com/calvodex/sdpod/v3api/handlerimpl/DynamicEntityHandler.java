/*
 * The handler of an entity defined at run time, whose modules are not in the module registry.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class DynamicEntityHandler extends DefaultEntityHandler {

	public DynamicEntityHandler(Entity entity) {
		super(entity);
	}
}
