/*
 * Facts about the asset entities of the v3 API.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AssetModuleAPIUtil {

	private static final AssetModuleAPIUtil INSTANCE = new AssetModuleAPIUtil();

	public static AssetModuleAPIUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Unknown entity names give false rather than an error; only the module type "asset" counts.
	 */
	public boolean isAssetModuleEntity(String entityName) throws Exception {
		Entity entity = Entity.getByName(entityName);
		return entity != null && "asset".equals(entity.getModuleType());
	}
}
