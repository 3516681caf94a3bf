/*
 * One record of an entity as the v3 API shows it: a JSON object with its id.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class EntityBeanObject extends JSONObject {

	public EntityBeanObject() {
	}

	public EntityBeanObject(String json) {
		super(json);
	}

	public Long getId() {
		return has("id") && !isNull("id") ? getLong("id") : null;
	}
}
