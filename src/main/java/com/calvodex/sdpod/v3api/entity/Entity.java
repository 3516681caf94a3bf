/*
 * An entity of the v3 API, defined in the APIEntity table: its name, the plural name that is its
 * path, its display name, its module type (system, asset, custom), whether its calls are audited,
 * and the table, key and name columns of its records.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.CustomModuleEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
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
	private String tableName;
	private String idColumn;
	private String nameColumn;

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
		return SDQueryExecutor.execQuery("SELECT ENTITY_ID, NAME, PLURAL_NAME, DISPLAY_NAME, MODULE_TYPE, USER_AUDIT, TABLE_NAME, ID_COLUMN, NAME_COLUMN FROM APIEntity WHERE "
				+ column + " = ?", ds -> {
					if (!ds.next()) {
						return null;
					}
					Entity entity = new Entity(((Number) ds.getValue(1)).longValue(), (String) ds.getValue(2), (String) ds.getValue(3), (String) ds.getValue(4),
							(String) ds.getValue(5), (Boolean) ds.getValue(6));
					entity.tableName = (String) ds.getValue(7);
					entity.idColumn = (String) ds.getValue(8);
					entity.nameColumn = (String) ds.getValue(9);
					return entity;
				}, value);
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

	public String getTableName() {
		return tableName;
	}

	public String getIdColumn() {
		return idColumn;
	}

	public String getNameColumn() {
		return nameColumn;
	}

	/**
	 * The path of the entity's calls, /api/v3/<plural name>.
	 */
	public String getPath() {
		return "/api/v3/" + pluralName;
	}

	/**
	 * The handler of the entity's calls: a custom module's handler mixes in the workflow hooks.
	 * Null for an entity without records of its own.
	 */
	public Object getHandlerInstance() {
		if (tableName == null) {
			return null;
		}
		return "custom".equals(moduleType) ? new CustomModuleEntityHandler(this) : new DefaultEntityHandler(this);
	}
}
