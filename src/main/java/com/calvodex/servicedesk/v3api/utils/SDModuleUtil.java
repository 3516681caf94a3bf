/*
 * The modules of the service desk, from APIEntity, and the modules derived from a module (such as
 * the product types of an asset module), from APIEntityHierarchy.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.ArrayList;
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

	/**
	 * The ENTITY_ID of the module; null for an unknown module.
	 */
	public static Long getEntityID(String moduleName) throws Exception {
		return SDQueryExecutor.execQuery("SELECT ENTITY_ID FROM APIEntity WHERE NAME = ?",
				ds -> ds.next() ? ((Number) ds.getValue(1)).longValue() : null, moduleName);
	}

	/**
	 * The ids of the modules below the module, at any depth, in ascending order; a new list that
	 * the caller may change, empty when there are none.
	 */
	public static ArrayList<Long> getChildModules(Long entityId) throws Exception {
		return SDQueryExecutor.execQuery("WITH RECURSIVE children (ENTITY_ID) AS ("
				+ " SELECT ENTITY_ID FROM APIEntityHierarchy WHERE PARENT_ENTITY_ID = ?"
				+ " UNION SELECT h.ENTITY_ID FROM APIEntityHierarchy h JOIN children c ON h.PARENT_ENTITY_ID = c.ENTITY_ID)"
				+ " SELECT ENTITY_ID FROM children ORDER BY ENTITY_ID", ds -> {
					ArrayList<Long> children = new ArrayList<>();
					while (ds.next()) {
						children.add(((Number) ds.getValue(1)).longValue());
					}
					return children;
				}, entityId);
	}
}
