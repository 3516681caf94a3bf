/*
 * The handler of a custom module: the default handling with the workflow hooks mixed in, and the
 * record's workflow instance as its flow_instance field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;

import java.util.Optional;

import org.json.JSONObject;

public class CustomModuleEntityHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {

	public CustomModuleEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Object computedValue(Field field, Long id) throws Exception {
		Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(entity.getName());
		if ("flow_instance".equals(field.getName()) && flowBuilderUtil.isPresent()) {
			return flowBuilderUtil.get().getFlowInstanceJSON(id);
		}
		return JSONObject.NULL;
	}
}
