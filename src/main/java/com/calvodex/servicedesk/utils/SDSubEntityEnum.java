/*
 * Sub entities a module may have, by the field name that APIEntity.SUB_ENTITIES lists.
 */
package com.calvodex.servicedesk.utils;

public enum SDSubEntityEnum {
	CM_NOTIFICATION("cm_notification");

	private final String fieldName;

	SDSubEntityEnum(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
