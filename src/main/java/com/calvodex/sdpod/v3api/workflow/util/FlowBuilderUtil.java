/*
 * The workflows of a module and their instances on records. A workflow (Flow_Builder) defines
 * states, the start state, what a state waits on and where resuming leads, mandatory fields and
 * transitions; its instance (FlowInstance) holds a record's current state and what it waits on.
 * getInstance gives a module's FlowBuilderUtil: CustomModuleFlowBuilderUtil for custom modules.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.adventnet.ds.query.Criteria;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are created only by getInstance, which sets module. The module's name is used to
 * resolve the entity and as ENTITY_NAME in FlowInstance and EntityHistory.
 */
public class FlowBuilderUtil {

	private static final List<String> WORKFLOW_FIELDS = Arrays.asList("workflow", "flow_instance");

	protected String module;

	/**
	 * Unknown and non-custom entities give an empty Optional. Each call builds a new
	 * CustomModuleFlowBuilderUtil.
	 */
	public static Optional<FlowBuilderUtil> getInstance(String module) throws Exception {
		Entity entity = Entity.getByName(module);
		if (entity == null || !"custom".equals(entity.getModuleType())) {
			return Optional.empty();
		}
		FlowBuilderUtil flowBuilderUtil = new CustomModuleFlowBuilderUtil();
		flowBuilderUtil.module = module;
		return Optional.of(flowBuilderUtil);
	}

	/**
	 * The fields of a record that belong to its workflow.
	 */
	public static List<String> getWorkFlowFields() {
		return WORKFLOW_FIELDS;
	}

	/**
	 * By default every user but a requester may run the workflow operations.
	 */
	public Boolean isAuthorizedConvenienceOperation(APIRequest apiRequest, String convenienceOperationName) throws Exception {
		// Only the user type from the API context decides, compared with "requester" ignoring
		// case; the request and the operation name are not consulted.
		return !"requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext());
	}

	/**
	 * By default the values of a lookup field are not narrowed (null); modules narrow their own.
	 */
	public Criteria modifyAllowedValuesCriteriaForWorkFlow(Entity referEnt, Long id, Field referringField, Object referFieldValue, Object currentValue, APIRequest apiRequest) {
		return null;
	}

	/**
	 * The entity and its handler are resolved by name on every call; the handler must be a
	 * DefaultEntityHandler.
	 */
	private Entity entity() throws Exception {
		return Entity.getByName(module);
	}

	private DefaultEntityHandler handler() throws Exception {
		return (DefaultEntityHandler) entity().getHandlerInstance();
	}

	/**
	 * The method reads one record's instance joined with its workflow, using only the first row.
	 * It returns null when there is none. The DEFINITION column must hold JSON text, which is
	 * parsed into "definition".
	 */
	private JSONObject instance(Long recordId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT i.ID, i.WORKFLOW_ID, f.NAME, f.DEFINITION, i.CURRENT_STATE, i.WAITING_ON_TYPE, i.WAITING_ON_NAME, i.EXECUTION_STATUS"
				+ " FROM FlowInstance i JOIN Flow_Builder f ON f.ID = i.WORKFLOW_ID WHERE i.ENTITY_NAME = ? AND i.RECORD_ID = ?", ds -> {
					if (!ds.next()) {
						return null;
					}
					JSONObject instance = new JSONObject().put("id", ds.getValue(1)).put("workflow", new JSONObject().put("id", ds.getValue(2)).put("name", ds.getValue(3)))
							.put("definition", new JSONObject((String) ds.getValue(4))).put("current_state", ds.getValue(5)).put("execution_status", ds.getValue(8));
					// waiting_on_statement is set only when WAITING_ON_TYPE is not null; resuming
					// depends on its presence.
					if (ds.getValue(6) != null) {
						instance.put("waiting_on_statement", new JSONObject().put("type", ds.getValue(6)).put("name", ds.getValue(7)));
					}
					return instance;
				}, module, recordId);
	}

	private JSONObject requireInstance(Long recordId) throws Exception {
		// A null record id and a record without an instance both fail with 4001 "workflow".
		JSONObject instance = recordId == null ? null : instance(recordId);
		if (instance == null) {
			throw new SDPAPIException(4001, "workflow");
		}
		return instance;
	}

	/**
	 * The record's workflow instance as its flow_instance field; JSONObject.NULL without one.
	 */
	public Object getFlowInstanceJSON(Long recordId) throws Exception {
		JSONObject instance = instance(recordId);
		if (instance == null) {
			return JSONObject.NULL;
		}
		// Only the id, the current state's name, the waiting statement and the execution status
		// are exposed; the definition and the workflow are not.
		return new JSONObject().put("id", instance.get("id")).put("current_state", new JSONObject().put("name", instance.get("current_state")))
				.put("waiting_on_statement", instance.has("waiting_on_statement") ? instance.get("waiting_on_statement") : JSONObject.NULL)
				.put("execution_status", instance.get("execution_status"));
	}

	/**
	 * Each entry of "transitions" needs "from", "name" and "to". For example, state "Open" with
	 * {from Open, name Assign, to Assigned} and {from Closed, ...} gives [{name: Assign, to:
	 * Assigned}].
	 */
	private static JSONArray transitionsFrom(JSONObject definition, String state) {
		JSONArray transitions = new JSONArray();
		for (Object each : definition.getJSONArray("transitions")) {
			JSONObject transition = (JSONObject) each;
			if (state.equals(transition.getString("from"))) {
				transitions.put(new JSONObject().put("name", transition.getString("name")).put("to", transition.getString("to")));
			}
		}
		return transitions;
	}

	public APIResult getNextValidTransitionsAPI(APIRequest apiRequest) throws Exception {
		JSONObject instance = requireInstance(apiRequest.entityId);
		return new APIResult(new JSONObject().put("transitions", transitionsFrom(instance.getJSONObject("definition"), instance.getString("current_state"))));
	}

	/**
	 * The states one transition away from input_data's "state", or from the current state.
	 */
	public APIResult getConnectedStatesAPI(APIRequest apiRequest) throws Exception {
		JSONObject instance = requireInstance(apiRequest.entityId);
		JSONArray states = new JSONArray();
		// The "state" in input_data is not checked against the definition; it defaults to the
		// instance's current state.
		String state = apiRequest.inputData.getInputJSON().optString("state", instance.getString("current_state"));
		// One entry is added per matching transition, so a state reached by two transitions is
		// listed twice.
		for (Object transition : transitionsFrom(instance.getJSONObject("definition"), state)) {
			states.put(new JSONObject().put("name", ((JSONObject) transition).getString("to")));
		}
		return new APIResult(new JSONObject().put("connected_states", states));
	}

	/**
	 * For a record: the mandatory fields of its current state, or of the transition that
	 * input_data names and the state it leads to. For a new record: those of the start state of
	 * input_data's workflow.
	 */
	public APIResult getMandatoryFieldsAPI(APIRequest apiRequest) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONArray fields = new JSONArray();
		if (apiRequest.entityId == null) {
			// A new record names its workflow as input_data {"workflow": {"id": ...}}. Without the
			// workflow object, the null id makes definition() fail with 4001.
			JSONObject definition = definition(input.optJSONObject("workflow") == null ? null : input.getJSONObject("workflow").optLong("id"));
			definition.getJSONObject("states").getJSONObject(definition.getString("start")).optJSONArray("mandatory_fields", new JSONArray()).forEach(fields::put);
		} else {
			JSONObject instance = requireInstance(apiRequest.entityId);
			JSONObject definition = instance.getJSONObject("definition");
			String state = instance.getString("current_state");
			if (input.has("transition")) {
				JSONObject transition = null;
				for (Object each : definition.getJSONArray("transitions")) {
					// The transition must leave the current state and carry the given name. If
					// several match, the last one wins.
					if (state.equals(((JSONObject) each).getString("from")) && input.getString("transition").equals(((JSONObject) each).getString("name"))) {
						transition = (JSONObject) each;
					}
				}
				if (transition == null) {
					throw new SDPAPIException(4001, "transition");
				}
				// The transition's fields come first, then the target state's fields, with no
				// removal of duplicates. For example, Open with transition Assign to Assigned
				// gives Assign's fields followed by Assigned's.
				transition.optJSONArray("mandatory_fields", new JSONArray()).forEach(fields::put);
				state = transition.getString("to");
			}
			// Without "transition", only the current state's mandatory fields are returned; a
			// state without mandatory_fields adds none.
			definition.getJSONObject("states").getJSONObject(state).optJSONArray("mandatory_fields", new JSONArray()).forEach(fields::put);
		}
		return new APIResult(new JSONObject().put("mandatory_fields", fields));
	}

	private JSONObject definition(Long workflowId) throws Exception {
		// The workflow must belong to this module's entity (MODULEID); otherwise, or for a null
		// id, the call fails with 4001 "workflow".
		String definition = workflowId == null ? null : SDQueryExecutor.execQuery("SELECT DEFINITION FROM Flow_Builder WHERE ID = ? AND MODULEID = ?",
				ds -> ds.next() ? (String) ds.getValue(1) : null, workflowId, entity().getEntityId());
		if (definition == null) {
			throw new SDPAPIException(4001, "workflow");
		}
		return new JSONObject(definition);
	}

	/**
	 * Associates input_data's workflow with the record (its instance starts in the start state),
	 * dissociates it, or resumes a waiting instance, which moves on to the state's next state.
	 */
	public APIResult workflowActionsAPI(APIRequest apiRequest, String operation) throws Exception {
		WorkFlowInstanceHandler workflowHandler = (WorkFlowInstanceHandler) handler();
		// A missing record id, or a module without the WORKFLOW feature, is refused before
		// anything is read.
		if (apiRequest.entityId == null || !workflowHandler.isFeatureEnabledForModule(module, SDFeatureEnum.WORKFLOW)) {
			throw new SDPAPIException("api.chat.operation.not.allowed", 4002);
		}
		Long id = apiRequest.entityId;
		if (handler().getBean(id) == null) {
			throw new SDPAPIException(4007, "id");
		}
		// The instance is read before the switch. Associate needs it to be absent, and dissociate
		// takes the workflow name from it after the row is deleted.
		JSONObject instance = instance(id);
		// Set before any updateRecord call, so code running inside that update can tell which
		// workflow operation caused it.
		apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", new WorkFlowTransientObject(operation));
		switch (operation) {
		case "associate_workflow":
			JSONObject workflow = apiRequest.inputData.getInputJSON().optJSONObject("workflow");
			// An instance already present, or no workflow object in input_data, gives 4001
			// "workflow".
			if (instance != null || workflow == null) {
				throw new SDPAPIException(4001, "workflow");
			}
			JSONObject definition = definition(workflow.optLong("id"));
			String start = definition.getString("start");
			JSONObject waitFor = definition.getJSONObject("states").getJSONObject(start).optJSONObject("wait_for");
			// The start state's wait_for decides the status. With wait_for the instance is
			// "waiting" with its type and name; without it the instance is "in_progress" with
			// nulls.
			SDQueryExecutor.execUpdate("INSERT INTO FlowInstance (ENTITY_NAME, RECORD_ID, WORKFLOW_ID, CURRENT_STATE, WAITING_ON_TYPE, WAITING_ON_NAME, EXECUTION_STATUS)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?)", module, id, workflow.getLong("id"), start, waitFor == null ? null : waitFor.getString("type"),
					waitFor == null ? null : waitFor.getString("name"), waitFor == null ? "in_progress" : "waiting");
			// Setting the record's own workflow field goes through updateRecord, which also writes
			// an UPDATED history entry when the value changed.
			handler().updateRecord(apiRequest, id, new JSONObject().put("workflow", new JSONObject().put("id", workflow.getLong("id"))));
			// The instance is read again after the insert to get the workflow's name. The
			// description is JSON text, which getWorkflowExecutionInfo parses back.
			handler().addHistory(id, "WORKFLOW_ASSOCIATED", new JSONObject().put("workflow", instance(id).getJSONObject("workflow").getString("name")).toString(), new JSONArray());
			break;
		case "dissociate_workflow":
			requireInstance(id);
			SDQueryExecutor.execUpdate("DELETE FROM FlowInstance WHERE ENTITY_NAME = ? AND RECORD_ID = ?", module, id);
			handler().updateRecord(apiRequest, id, new JSONObject().put("workflow", JSONObject.NULL));
			handler().addHistory(id, "WORKFLOW_DISSOCIATED", new JSONObject().put("workflow", instance.getJSONObject("workflow").getString("name")).toString(), new JSONArray());
			break;
		// Any operation name other than associate and dissociate is handled as a resume.
		default:
			instance = requireInstance(id);
			// Only an instance with a waiting statement can resume; otherwise the call fails with
			// 4001 "flow_instance".
			if (!instance.has("waiting_on_statement")) {
				throw new SDPAPIException(4001, "flow_instance");
			}
			JSONObject states = instance.getJSONObject("definition").getJSONObject("states");
			// Without "next" the instance stays in its current state and its wait is recomputed.
			// For example, Review with next Approved, where Approved has no wait_for, becomes
			// Approved, in_progress, with the waiting columns null.
			String next = states.getJSONObject(instance.getString("current_state")).optString("next", instance.getString("current_state"));
			JSONObject nextWaitFor = states.getJSONObject(next).optJSONObject("wait_for");
			SDQueryExecutor.execUpdate("UPDATE FlowInstance SET CURRENT_STATE = ?, WAITING_ON_TYPE = ?, WAITING_ON_NAME = ?, EXECUTION_STATUS = ? WHERE ENTITY_NAME = ? AND RECORD_ID = ?",
					next, nextWaitFor == null ? null : nextWaitFor.getString("type"), nextWaitFor == null ? null : nextWaitFor.getString("name"),
					nextWaitFor == null ? "in_progress" : "waiting", module, id);
			handler().addHistory(id, "WORKFLOW_RESUMED",
					new JSONObject().put("workflow", instance.getJSONObject("workflow").getString("name")).put("state", next).toString(), new JSONArray());
		}
		// The reply is the record read again after the change, under the module's name.
		return new APIResult(new JSONObject().put(module, handler().getBean(id)));
	}

	/**
	 * The record's workflow, where its instance stands, its workflow history and its link.
	 */
	public APIResult getWorkflowExecutionInfo(APIRequest apiRequest) throws Exception {
		JSONObject instance = requireInstance(apiRequest.entityId);
		// The definition is removed so that the reply carries only the instance, its workflow, its
		// state and its status.
		instance.remove("definition");
		// Only history entries whose operation starts with WORKFLOW and an underscore are taken,
		// in insertion order, such as those written by workflowActionsAPI; their DESCRIPTION must
		// be JSON text.
		JSONArray history = SDQueryExecutor.execQuery("SELECT OPERATION, DESCRIPTION, OPERATION_TIME FROM EntityHistory WHERE ENTITY_NAME = ? AND RECORD_ID = ?"
				+ " AND OPERATION LIKE 'WORKFLOW\\_%' ORDER BY ID", ds -> {
					JSONArray entries = new JSONArray();
					while (ds.next()) {
						entries.put(new JSONObject().put("operation", ds.getValue(1)).put("description", new JSONObject((String) ds.getValue(2))).put("time", ds.getValue(3)));
					}
					return entries;
				}, module, apiRequest.entityId);
		EntityBeanObject bean = handler().getBean(apiRequest.entityId);
		// The link comes from the handler's workflow hook, given the record id, the "workflow"
		// target, the record and the entity.
		instance.put("history", history).put("link", ((WorkFlowInstanceHandler) handler()).generateLinkForWorkflow(apiRequest.entityId, "workflow", bean, entity()));
		return new APIResult(new JSONObject().put("workflow_execution_info", instance));
	}

	/**
	 * What the flow builder offers this module: whether workflows and notifications are enabled,
	 * its workflows, and the settings of its signal subscriptions.
	 */
	public APIResult getFlowBuilderFeatureConfig(APIRequest apiRequest) throws Exception {
		WorkFlowInstanceHandler workflowHandler = (WorkFlowInstanceHandler) handler();
		// The module's workflows are listed by id and name in id order; the entity id serves as
		// MODULEID.
		JSONArray workflows = SDQueryExecutor.execQuery("SELECT ID, NAME FROM Flow_Builder WHERE MODULEID = ? ORDER BY ID", ds -> {
			JSONArray all = new JSONArray();
			while (ds.next()) {
				all.put(new JSONObject().put("id", ds.getValue(1)).put("name", ds.getValue(2)));
			}
			return all;
		}, entity().getEntityId());
		// The feature and sub-entity flags and the signal subscription cache details all come from
		// the module's handler hooks.
		return new APIResult(new JSONObject().put("flow_builder_feature_config", new JSONObject()
				.put("workflow_enabled", workflowHandler.isFeatureEnabledForModule(module, SDFeatureEnum.WORKFLOW))
				.put("notification_enabled", workflowHandler.isSubEntityEnabledForModule(module, SDSubEntityEnum.CM_NOTIFICATION))
				.put("workflows", workflows)
				.put("signal_subscription", new JSONObject().put("cache_key", workflowHandler.getSignalSubscriptionCacheKey(module))
						.put("cache_size", workflowHandler.getSignalSubscriptionCacheSize()))));
	}
}
