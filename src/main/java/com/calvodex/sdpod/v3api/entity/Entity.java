/*
 * An entity of the v3 API, defined in the APIEntity table: its name, the plural name that is its
 * path, its display name, its module type (system, asset, custom, configuration) and whether its
 * calls are audited.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.UserAuditListener;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.List;

public class Entity {

	private final Long entityId;
	private final String name;
	private final String pluralName;
	private final String displayName;
	private final String moduleType;
	private final List<EntityListener> listeners = new ArrayList<>();

	private Entity(Long entityId, String name, String pluralName, String displayName, String moduleType, boolean audited) {
		this.entityId = entityId;
		this.name = name;
		this.pluralName = pluralName;
		this.displayName = displayName;
		this.moduleType = moduleType;
		if (audited) {
			listeners.add(new UserAuditListener());
		}
	}

	private static Entity find(String column, String value) throws Exception {
		return SDQueryExecutor.execQuery("SELECT ENTITY_ID, NAME, PLURAL_NAME, DISPLAY_NAME, MODULE_TYPE, USER_AUDIT FROM APIEntity WHERE " + column + " = ?",
				ds -> ds.next() ? new Entity(((Number) ds.getValue(1)).longValue(), (String) ds.getValue(2), (String) ds.getValue(3), (String) ds.getValue(4),
						(String) ds.getValue(5), (Boolean) ds.getValue(6)) : null, value);
	}

	/**
	 * Null for an unknown name.
	 */
	public static Entity getByName(String name) throws Exception {
		return find("NAME", name);
	}

	public static Entity getByPluralName(String pluralName) throws Exception {
		return find("PLURAL_NAME", pluralName);
	}

	public Long getEntityId() {
		return entityId;
	}

	public String getName() {
		return name;
	}

	public String getPluralName() {
		return pluralName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getModuleType() {
		return moduleType;
	}

	public List<EntityListener> getListeners() {
		return listeners;
	}
}
