/*
 * Names of the custom modules of the v3 API.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class CustomModuleUtil {

	/**
	 * Puts the display name of the module named by entity_name into display_value; an unknown
	 * module shows its name in lower case.
	 */
	public static void setModuleNamesInModuleObj(Long helpdeskId, JSONObject moduleObj) throws Exception {
		String entityName = moduleObj.getString("entity_name");
		Entity entity = Entity.getByName(entityName);
		moduleObj.put("display_value", entity != null ? entity.getDisplayName() : entityName.toLowerCase());
	}
}
