/*
 * Workflow rules of an entity: which metainfo contexts are workflow contexts and which fields they
 * show, the history operations of workflows, and details of workflow instances.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowRuleUtil {

	private static final List<String> WORKFLOW_CONTEXTS = Arrays.asList("workflow", "sdp_action", "field_update", "if.criteria", "wait_for.criteria", "workflow.switch",
			"transition.before.criteria", "timer_stage.field_update");

	/**
	 * Workflow history operation codes and the resource keys of their names.
	 */
	public static HashMap<String, String> getWorkflowHistoryOperations() {
		HashMap<String, String> operations = new HashMap<>();
		operations.put("WORKFLOW_ASSOCIATED", "sdp.workflow.history.associated");
		operations.put("WORKFLOW_DISSOCIATED", "sdp.workflow.history.dissociated");
		operations.put("WORKFLOW_RESUMED", "sdp.workflow.history.resumed");
		return operations;
	}

	/**
	 * The entity whose workflows apply to this one: every entity has its own.
	 */
	public static String getBaseWorkFlowEntityName(String entityName) {
		return entityName;
	}

	/**
	 * The rules of an entity that can have workflows (a custom module); empty for others.
	 */
	public static Optional<WorkFlowRuleUtil> getInstance(String entityName) {
		try {
			Entity entity = Entity.getByName(entityName);
			return entity != null && "custom".equals(entity.getModuleType()) ? Optional.of(new WorkFlowRuleUtil()) : Optional.empty();
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	public boolean isWorkflowContext(String context) {
		return WORKFLOW_CONTEXTS.contains(context);
	}

	public static boolean isFeatureEnabledInMCP(String entityName, SDFeatureEnum feature) throws SDPAPIException {
		SDModule module = SDModuleUtil.getModuleDetails(entityName);
		return module != null && module.isFeatureEnabled(feature.name().toLowerCase());
	}

	public boolean includeFieldInMetaInfo(Field field, String context) {
		return !field.isHiddenIn(context);
	}

	public boolean includeChildFields(Field field, Field childField, String context) {
		return !childField.isHiddenIn(context);
	}

	/**
	 * The id of the module whose workflows are kept under Flow_Builder.MODULEID.
	 */
	public static Long getModuleId(String entityName) throws Exception {
		return Entity.getByName(entityName).getEntityId();
	}

	/**
	 * How a field update may change a multi-value field.
	 */
	public static Object getMultiSelectUpdateConfigMeta() {
		return new JSONObject().put("allowed_operations", new JSONArray(Arrays.asList("append", "remove", "replace"))).put("default", "replace");
	}

	/**
	 * A description written by a workflow operation: JSON naming the workflow.
	 */
	public static boolean isWorkFlowHistoryDescription(Object description) {
		return description != null && JSONUtil.isJSONObjectString(description.toString()) && new JSONObject(description.toString()).has("workflow");
	}

	/**
	 * The workflow instance that input_data's "instance_id" names, or the one of the record.
	 */
	public static APIResult getSDPActionInstanceDetails(APIRequest apiRequest) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONObject details = SDQueryExecutor.execQuery("SELECT i.ID, i.ENTITY_NAME, i.RECORD_ID, f.ID, f.NAME, i.CURRENT_STATE, i.WAITING_ON_TYPE, i.WAITING_ON_NAME, i.EXECUTION_STATUS"
				+ " FROM FlowInstance i JOIN Flow_Builder f ON f.ID = i.WORKFLOW_ID WHERE i.ENTITY_NAME = ? AND (i.ID = ? OR i.RECORD_ID = ?)", ds -> {
					if (!ds.next()) {
						return null;
					}
					return new JSONObject().put("id", ds.getValue(1)).put("entity", ds.getValue(2)).put("record_id", ds.getValue(3))
							.put("workflow", new JSONObject().put("id", ds.getValue(4)).put("name", ds.getValue(5))).put("current_state", ds.getValue(6))
							.put("waiting_on_statement", ds.getValue(7) == null ? JSONObject.NULL : new JSONObject().put("type", ds.getValue(7)).put("name", ds.getValue(8)))
							.put("execution_status", ds.getValue(9));
				}, apiRequest.entity.getName(), input.optLong("instance_id", -1), apiRequest.entityId == null ? -1 : apiRequest.entityId);
		if (details == null) {
			throw new SDPAPIException(4001, "instance_id");
		}
		return new APIResult(new JSONObject().put("sdp_action_instance_details", details));
	}
}
