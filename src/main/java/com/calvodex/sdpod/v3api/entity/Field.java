/*
 * A field of a v3 API entity, defined in the APIField table: its type (string, lookup,
 * multi_select), the entity it looks up, its column, its sub fields, and the metainfo contexts
 * that leave it out.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Instances come only from getFields, which fills every field from one APIField row; each field
 * belongs to a single entity and holds its direct sub fields in children.
 */
public class Field {

	private Entity entity;
	private Long fieldId;
	private Long parentFieldId;
	private String name;
	private String displayName;
	private String type;
	private String lookupEntity;
	private String columnName;
	/**
	 * Never null for fields built by getFields: a null HIDDEN_IN column becomes an empty list, so
	 * isHiddenIn is false for every context.
	 */
	private List<String> hiddenIn;
	/**
	 * Filled only while getFields links sub fields to their parents; a field with no sub fields
	 * keeps this list empty.
	 */
	private final List<Field> children = new ArrayList<>();

	/**
	 * The entity's top-level fields in order, each with its sub fields.
	 */
	public static List<Field> getFields(Entity entity) throws Exception {
		// ORDER BY FIELD_ID fixes the order of the returned list and of each children list,
		// because both are filled in the order of the rows.
		List<Field> all = SDQueryExecutor.execQuery("SELECT FIELD_ID, PARENT_FIELD_ID, NAME, DISPLAY_NAME, TYPE, LOOKUP_ENTITY, COLUMN_NAME, HIDDEN_IN"
				+ " FROM APIField WHERE ENTITY_ID = ? ORDER BY FIELD_ID", ds -> {
					List<Field> fields = new ArrayList<>();
					while (ds.next()) {
						Field field = new Field();
						field.entity = entity;
						field.fieldId = ((Number) ds.getValue(1)).longValue();
						field.parentFieldId = ds.getValue(2) == null ? null : ((Number) ds.getValue(2)).longValue();
						field.name = (String) ds.getValue(3);
						field.displayName = (String) ds.getValue(4);
						field.type = (String) ds.getValue(5);
						field.lookupEntity = (String) ds.getValue(6);
						field.columnName = (String) ds.getValue(7);
						// The split does not trim, so "create,edit" gives ["create", "edit"] but
						// "create, edit" gives " edit" as the second context.
						field.hiddenIn = ds.getValue(8) == null ? List.of() : Arrays.asList(((String) ds.getValue(8)).split(","));
						fields.add(field);
					}
					return fields;
				}, entity.getEntityId());
		List<Field> topLevel = new ArrayList<>();
		for (Field field : all) {
			if (field.parentFieldId == null) {
				topLevel.add(field);
			} else {
				// A sub field goes under the row whose FIELD_ID equals its PARENT_FIELD_ID, found
				// by a linear search of all rows. If no row matches, the sub field appears nowhere
				// in the result. Deeper sub fields are reachable only through their parent's
				// children.
				all.stream().filter(parent -> parent.fieldId.equals(field.parentFieldId)).findFirst().ifPresent(parent -> parent.children.add(field));
			}
		}
		return topLevel;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getType() {
		return type;
	}

	public String getLookupEntity() {
		return lookupEntity;
	}

	public String getColumnName() {
		return columnName;
	}

	public List<Field> getChildren() {
		return children;
	}

	/**
	 * Only the exact type "multi_select" counts as a collection; toBean parses such values into
	 * JSON arrays and updateRecord stores them as text.
	 */
	public boolean isCollection() {
		return "multi_select".equals(type);
	}

	/**
	 * Exact, case-sensitive match against the comma-split entries of HIDDEN_IN.
	 */
	public boolean isHiddenIn(String context) {
		return hiddenIn.contains(context);
	}
}
