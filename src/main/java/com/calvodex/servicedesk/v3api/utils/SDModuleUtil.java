/*
 * The modules of the service desk, from APIEntity.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SDModuleUtil {

	private static final Logger LOGGER = Logger.getLogger(SDModuleUtil.class.getName());

	/**
	 * Null for an unknown module, or when it cannot be read.
	 */
	public static SDModule getModuleDetails(String moduleName) {
		try {
			return SDQueryExecutor.execQuery("SELECT FEATURES, SUB_ENTITIES, CUSTOM_ENTITY_TYPE FROM APIEntity WHERE NAME = ?",
					ds -> ds.next() ? new SDModule((String) ds.getValue(1), (String) ds.getValue(2), (String) ds.getValue(3)) : null, moduleName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Reading module " + moduleName + " failed", e);
			return null;
		}
	}
}
