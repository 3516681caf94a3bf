/*
 * A sub entity of a module, such as its notifications.
 */
package com.calvodex.servicedesk.v3api.entity;

public class SubEntity {

	private final String fieldName;

	public SubEntity(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
