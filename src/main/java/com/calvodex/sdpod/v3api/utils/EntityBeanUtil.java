/*
 * Records of v3 API entities as beans.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

public class EntityBeanUtil {

	/**
	 * The stored record, read for a check; null when there is none.
	 */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		return ((DefaultEntityHandler) entity.getHandlerInstance()).getBean(id);
	}
}
