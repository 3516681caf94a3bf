/*
 * A module of the service desk as APIEntity defines it: its enabled features, its sub entities
 * and, for a custom module, its custom entity type.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.calvodex.common.util.CustomModuleConstants;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SDModule {

	private final List<String> features;
	private final Map<String, SubEntity> subEntities = new LinkedHashMap<>();
	private final CustomModuleConstants.CustomEntityType customEntityType;

	public SDModule(String features, String subEntities, String customEntityType) {
		this.features = features == null ? List.of() : Arrays.asList(features.split(","));
		if (subEntities != null && !subEntities.isEmpty()) {
			for (String name : subEntities.split(",")) {
				this.subEntities.put(name, new SubEntity(name));
			}
		}
		this.customEntityType = customEntityType == null ? null : CustomModuleConstants.CustomEntityType.valueOf(customEntityType.toUpperCase());
	}

	public boolean isFeatureEnabled(String feature) {
		return features.contains(feature);
	}

	public Map<String, SubEntity> getSubEntities() {
		return subEntities;
	}

	public CustomModuleConstants.CustomEntityType getCustomEntityType() {
		return customEntityType;
	}
}
