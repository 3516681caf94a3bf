/*
 * Supplies the default workflow hooks that an entity handler mixes in, covering workflow
 * convenience operations, their authorization, metainfo and field filtering, lookup criteria,
 * history formatting and UI links. A convenience request enters
 * handleWorkflowConvenienceOperation, which strips the leading underscore, checks the name against
 * getWorkFlowConvenienceOperationMap, runs isAuthorizedForWorkflowConvenienceOperation and passes
 * work to the module's FlowBuilderUtil. Metainfo generation calls
 * includeFieldInMetainfoForWorkflow, includeChildFieldsForWorkflow, getMetaInfoForWorkflow and
 * getCustomAttributesForFieldForWorkflow, and all of them branch on the request's context param.
 * Several defaults cast this to DefaultEntityHandler, so an implementer that is not one gets a
 * ClassCastException there.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.utils.SDSubEntityEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SubEntity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mixin of workflow defaults; most module-specific methods return null or Optional.empty(), which
 * means no module-specific behaviour, and implementing handlers override them as needed.
 */
public interface WorkFlowInstanceHandler {

	/**
	 * One logger shared by every implementer, named after this interface rather than the
	 * implementing class.
	 */
	static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowInstanceHandler.class.getSimpleName());
	/**
	 * Maps a history operation code to an i18n key; it is filled once when the interface is
	 * initialised and transformHistoryJsonForWorkflow uses it to add display names.
	 */
	static final HashMap<String, String> DEFAULT_HISTORY_OPERATION_NAMES = WorkFlowRuleUtil.getWorkflowHistoryOperations();

	/**
	 * Names the handler operations whose URL getAPIURLPath builds; METAINFO is the one kind that
	 * yields no URL.
	 */
	enum ENTITY_OPERATION_TYPE {
		// operation type string enum which are operation names from methods defined in handler
		GET, GET_LIST, UPDATE, METAINFO, ALLOWED_VALUES
	}

	/**
	 * @return list of String which contains only the modules where base module name is mentioned for extendable modules.
	 * @throws Exception
	 */
	default List<String> getAllowedExtendedModulesList(WorkFlowConfig config) throws Exception {
		return config.getApplyForExtendedEntities();
	}

	/**
	 * This method will return the Arraylist of applicable entityIDs for the given moduleID.
	 * Only default implementation is added and subclass need to add the implementation.
	 *
	 * @return the Arraylist of applicable entityIDs for the given moduleID.
	 */
	default ArrayList<Long> getAllRelatedModuleIDsToApplyWorkFlow(WorkFlowExecutionIO workFlowExecutionIO) {
		return null;
	}

	/**
	 * @return base entity name of the entity.
	 */
	default String getBaseEntityName() {
		return null;
	}

	/**
	 * This method is used for change the url path for which workflow operations
	 *
	 * @param operationType
	 * @param bean
	 * @param parentEntityPluralName
	 * @return url, or null for metainfo
	 */
	default String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName) {
		// Needs this to be a DefaultEntityHandler; the entity path is the base, and the bean id is
		// appended only when both the bean and its id are non-null, giving for example "path/42"
		// for id 42.
		String url = ((DefaultEntityHandler) this).getEntity().getPath();
		if (bean != null && bean.getId() != null) {
			url = url + "/" + bean.getId();
		}
		// The URL is built before this test, but METAINFO still returns null, so callers get no
		// path for metainfo whatever the bean.
		if (ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
			return null;
		}
		return url;
	}

	/**
	 * This method is implemented  among the modules to return the parent entity name of the sub modules which restricts the workflow rule for that parent entity.
	 */
	default String getWorkFlowModuleName() {
		return null;
	}

	/**
	 * Invoked only for sub modules , this method is implemented  among the modules to return the parent entity name of the sub modules  to retive the workflow id from the parent entity
	 */
	default String getWorkFlowParentEntityName() {
		return null;
	}

	default String getSignalSubscriptionCacheKey(String moduleName) {
		// The base workflow entity name is upper-cased and given a fixed suffix; if it returns
		// "request", the key is "REQUEST_SIGNAL_CACHE", so sub modules sharing a base entity share
		// one cache.
		return WorkFlowRuleUtil.getBaseWorkFlowEntityName(moduleName).toUpperCase() + "_" + "SIGNAL_CACHE";
	}

	default int getSignalSubscriptionCacheSize() {
		try {
			// Reads the LRU cache size from global config; any exception is logged and the fixed
			// size 2000 below is used.
			return GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("SIGNAL_CACHE_COUNT", "LRUCACHE");
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while fetching default signal subscription cache key.", e);
		}
		return 2000;
	}

	default APIResult handleWorkflowConvenienceOperation(APIRequest apiRequest) throws Exception {

		String convOp = apiRequest.convenienceOperationName;
		String module = apiRequest.entity.getName();
		APIResult apiResult = null;
		// Removes only the first underscore and only when it leads the name, so "_get_transitions"
		// becomes "get_transitions" and matches the map keys.
		convOp = (convOp.startsWith("_")) ? convOp.replaceFirst("_", "") : convOp;

		// A name is dispatched only if it is a map key and the module has a FlowBuilderUtil;
		// otherwise apiResult stays null, but the metainfo check and audit below still run.
		Set<String> wfConvOperations = getWorkFlowConvenienceOperationMap().keySet();
		Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(module);

		if (flowBuilderUtil.isPresent() && wfConvOperations.contains(convOp)) {
			WF_LOGGER.logOperationInfo();
			// Authorization is checked only after the name is recognised; a refusal raises error
			// 4002 before any workflow action is dispatched.
			if (!isAuthorizedForWorkflowConvenienceOperation(apiRequest, convOp)) {
				throw new SDPAPIException("api.chat.operation.not.allowed", 4002);
			}
			// A map key with no case here, or one whose handler returns null, leaves apiResult
			// null; callers receive null rather than an exception.
			switch (convOp) {
				case "get_mandatory_fields" -> apiResult = flowBuilderUtil.get().getMandatoryFieldsAPI(apiRequest);
				case "get_transitions" -> apiResult = flowBuilderUtil.get().getNextValidTransitionsAPI(apiRequest);
				case "get_connected_states" -> apiResult = flowBuilderUtil.get().getConnectedStatesAPI(apiRequest);
				case "associate_workflow", "dissociate_workflow", "resume_workflow" ->
						apiResult = flowBuilderUtil.get().workflowActionsAPI(apiRequest, convOp);
				case "workflow_execution_info" ->
						apiResult = flowBuilderUtil.get().getWorkflowExecutionInfo(apiRequest);
				case "get_flow_builder_feature_config" ->
						apiResult = flowBuilderUtil.get().getFlowBuilderFeatureConfig(apiRequest);
				case "sdp_action_instance_details" ->
						apiResult = WorkFlowRuleUtil.getSDPActionInstanceDetails(apiRequest);
			}
		}
		// metainfo in a workflow context is only allowed where workflow is available for the module
		if (convOp.equals(PreDefaultEntityHandler.DefaultOperations.METAINFO.toString().toLowerCase()) && apiRequest.inputData != null) {
			WorkFlowInstanceHandler.checkMetaInfoAllowedForWorkflowContext(apiRequest.inputData, apiRequest.entity.getName());
		}

		// The audit entry is written for every call that gets this far, handled or not, and before
		// the result is returned.
		UserAuditUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest);
		if (apiResult != null) {
			// Logs the final HTTP status only when a result exists, so unhandled names leave no
			// status log.
			WF_LOGGER.log("Convenience operation handled. HTTP Status Code : {0}", apiResult.getFinalHttpStatusCode(apiRequest.operation));
		}
		return apiResult;
	}

	/**
	 * Returns true at once for requests that skip authorization or run as the system user;
	 * otherwise both the entity handler's permission check and FlowBuilderUtil's operation check
	 * must pass.
	 */
	default boolean isAuthorizedForWorkflowConvenienceOperation(APIRequest apiRequest, String convOp) throws Exception {
		HashMap<String, Set<EntityOperation>> wfConvOperations = getWorkFlowConvenienceOperationMap();
		boolean isAuthorized = false;
		if (apiRequest.requestPolicy.skipAuthorization || ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return true;
		}

		// Names that are not map keys are never authorized, because isAuthorized starts false.
		if (wfConvOperations.containsKey(convOp)) {
			DefaultEntityHandler handler = (DefaultEntityHandler) apiRequest.entity.getHandlerInstance();
			Set<EntityOperation> supportedOperations = wfConvOperations.get(convOp);
			// Auth info is built from ADD when the allowed set has it, else from its one operation;
			// only get_mandatory_fields has two.
			AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, supportedOperations.contains(EntityOperation.ADD) ? EntityOperation.ADD : supportedOperations.iterator().next(), apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
			EntityBeanObject eob = null;
			// With a record id the request targets an existing record: an ADD-based check becomes
			// UPDATE when UPDATE is allowed, and is refused when it is not, and the record is
			// loaded so the permission check can use it.
			if (apiRequest.entityId != null) {
				if (EntityOperation.ADD.equals(info.originalEntityOperation)) {
					if (!supportedOperations.contains(EntityOperation.UPDATE)) {
						return false;
					}
					info.originalEntityOperation = EntityOperation.UPDATE;
				}
				eob = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
			}
			// With no entity id eob stays null, so the handler decides on entity-level permission
			// alone.
			isAuthorized = handler.isAuthorized(info, null, eob, apiRequest);
			if (isAuthorized) {
				// The module must also have a FlowBuilderUtil that accepts this operation; a
				// missing FlowBuilderUtil refuses even a permitted user.
				Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(apiRequest.entity.getName());
				isAuthorized = flowBuilderUtil.isPresent() && flowBuilderUtil.get().isAuthorizedConvenienceOperation(apiRequest, convOp);
			}
		}
		return isAuthorized;
	}

	/**
	 * Static so the convenience handler can call it for any entity name; it only throws and
	 * returns nothing.
	 */
	static void checkMetaInfoAllowedForWorkflowContext(InputData inputData, String entityName) throws SDPAPIException {
		// reject workflow context metainfo when workflow is not enabled for the entity
		String contextParam = ((inputData != null) && (inputData.getContextParam() != null)) ? inputData.getContextParam() : null;
		boolean isWorkflowContext = false;
		// Without a WorkFlowRuleUtil for the entity, isWorkflowContext stays false and the check
		// below always passes.
		Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(entityName);
		if(ruleUtil.isPresent()){
			isWorkflowContext = ruleUtil.get().isWorkflowContext(contextParam);
		}
		// Throws only when all three hold: the context is not "sdp_action", workflow is not
		// enabled for the entity, and the context is a workflow context. A plain metainfo call
		// therefore always passes.
		if (!(("sdp_action".equals(contextParam)) || (ruleUtil.isPresent() && WorkFlowRuleUtil.isFeatureEnabledInMCP(entityName, SDFeatureEnum.WORKFLOW)) || !isWorkflowContext)) {
			throw new SDPAPIException("api.chat.operation.not.allowed", 4002);
		}
	}

	/**
	 * When a signal is being processed it collects all subscriptions matching the signal. But the match or subscription may not be valid due to other factors.
	 * This method checks for each subscription whether to allow it or not.
	 *
	 * @param signal   Signal in context
	 * @param event    EntityEvent
	 * @param property Signal subscription identifier
	 * @return empty if not implemented for an entity else true for allowing the subscription match and false for not.
	 */
	default Optional<Boolean> checkSignalMatch(Signal signal, EntityEvent event, JSONObject property) {
		// Empty means this entity adds no rule of its own, so the caller's default decision stands
		// for the subscription.
		return Optional.empty();
	}

	default String getLink(Long id) {
		return null;
	}

	default HashMap<String, Set<EntityOperation>> getWorkFlowConvenienceOperationMap() {
		// Builds a new map on every call, so a caller may change the result without affecting
		// other calls; keys are operation names without the leading underscore.
		return new HashMap<>() {{
			put("associate_workflow", Set.of(EntityOperation.UPDATE));
			put("dissociate_workflow", Set.of(EntityOperation.UPDATE));
			put("resume_workflow", Set.of(EntityOperation.UPDATE));
			put("get_transitions", Set.of(EntityOperation.UPDATE));
			// get_mandatory_fields is the one operation allowed for both adding and updating; the
			// authorization code switches ADD to UPDATE when a record id is given.
			put("get_mandatory_fields", Set.of(EntityOperation.ADD, EntityOperation.UPDATE));
			put("get_connected_nodes", Set.of(EntityOperation.GET));
			put("get_connected_states", Set.of(EntityOperation.UPDATE));
			put("workflow_execution_info", Set.of(EntityOperation.GET));
			put("get_flow_builder_feature_config", Set.of(EntityOperation.GET));
			put("sdp_action_instance_details", Set.of(EntityOperation.GET));
		}};
	}

	default List<String> getWorkFlowConvenienceOperations() {
		// Copies the key set, so order follows the HashMap and is not fixed; callers only test
		// membership.
		return new ArrayList(getWorkFlowConvenienceOperationMap().keySet());
	}

	/**
	 * Removes from the caller's links array, in place, the workflow operations this user may not
	 * see; nothing is returned.
	 */
	default void removeUnauthorizedLinksForWorkflow(EntityBeanObject entityBeanObject, boolean forListView, JSONArray links) {
		ArrayList<String> linksToBeRemoved = new ArrayList<>();
		List<String> wfConvOperations = getWorkFlowConvenienceOperations();
		try {
			boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin");
			// Non-admins lose every workflow link; admins lose none in list view, and in detail
			// view lose the links that do not fit the record's current workflow state.
			if (!isAdmin) {
				linksToBeRemoved.addAll(wfConvOperations);
			} else if (!forListView) {
				// A record that already has a workflow cannot be associated again, and one without
				// a workflow cannot be dissociated or resumed.
				boolean hasWorkflow = !entityBeanObject.isNull("workflow");
				if (hasWorkflow) {
					linksToBeRemoved.add("associate_workflow");
				} else {
					linksToBeRemoved.add("dissociate_workflow");
					linksToBeRemoved.add("resume_workflow");
				}
			}
			// now need to remove the links from the given link list
			for (Iterator iterator = links.iterator(); iterator.hasNext(); ) {
				JSONObject link = (JSONObject) iterator.next();
				if (linksToBeRemoved.contains(link.getString("name"))) {
					iterator.remove();
				}
			}
		} catch (Exception e) {
			// Any failure, such as a link without a name, is only logged; links removed before it
			// stay removed and the rest are kept.
			WF_LOGGER.logSevere("Exception occurred while removing the unauthorized links", e);
		}
	}

	/**
	 * Known modules answer from their feature flags using the lower-cased enum name; an unknown
	 * module counts as enabled, except when this handler is a DynamicEntityHandler.
	 */
	default boolean isFeatureEnabledForModule(String moduleName, SDFeatureEnum featureEnum) {
		SDModule module = SDModuleUtil.getModuleDetails(moduleName);
		if (module != null) {
			return module.isFeatureEnabled(featureEnum.name().toLowerCase());
		}
		return !(this instanceof DynamicEntityHandler);

	}

	default boolean isSubEntityEnabledForModule(String moduleName, SDSubEntityEnum sdSubEntityEnum) {
		// CM_NOTIFICATION is always reported enabled, without looking up the module.
		if (SDSubEntityEnum.CM_NOTIFICATION.equals(sdSubEntityEnum)) {
			return true;
		}
		SDModule module = SDModuleUtil.getModuleDetails(moduleName);
		if (module != null) {

			Map<String, SubEntity> subEntityMap = module.getSubEntities();

			// A known module needs a non-null sub-entity map containing the enum's field name; an
			// unknown module counts as enabled.
			return subEntityMap != null && subEntityMap.containsKey(sdSubEntityEnum.getFieldName());
		}
		return true;

	}


	/**
	 * Changes metaFields in place: status and configuration lookups in listed contexts get a
	 * workflow input_data query, and in filter contexts flow_instance is rebuilt into filterable
	 * sub fields.
	 */
	default void modifyFields(JSONObject metaFields, String cxtParam) throws Exception {
		// Adjusts lookup hrefs for workflow contexts and restructures flow_instance for filtering

		Set<String> keySet = new HashSet<>(metaFields.keySet());

		for (String key : keySet) {

			// assoc_ keys and tags are left alone; every other key must hold an object with a
			// type, or getString throws.
			if (!key.startsWith("assoc_") && !key.equals("tags")) {
				JSONObject field = metaFields.getJSONObject(key);
				String type = field.getString("type");
				String lookupEntity = field.optString("lookup_entity");
				// Only lookup fields are rewritten; a lookup qualifies by pointing at status or at
				// a module whose custom entity type is CONFIGURATION.
				if (type.equals("lookup")) {

					// status & configuration entity lookups are fetched with the workflow input in criteria and field update contexts
					if ((lookupEntity.equals("status") || (SDModuleUtil.getModuleDetails(field.getString("lookup_entity")) != null && SDModuleUtil.getModuleDetails(field.getString("lookup_entity")).getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION))
							&& (("business_rule.criteria").equalsIgnoreCase(cxtParam) || ("business_rule.field_update").equalsIgnoreCase(cxtParam) || ("custom_trigger.criteria").equalsIgnoreCase(cxtParam) || ("pre_rule.criteria").equalsIgnoreCase(cxtParam)
							|| ("post_rule.criteria").equalsIgnoreCase(cxtParam) || ("timer.criteria").equalsIgnoreCase(cxtParam) || ("if.criteria").equalsIgnoreCase(cxtParam) || ("wait_for.criteria").equalsIgnoreCase(cxtParam) || ("pre_rule.field_update").equalsIgnoreCase(cxtParam)
							|| "workflow.switch".equals(cxtParam) || "field_update".equals(cxtParam) || ("transition.before.criteria").equalsIgnoreCase(cxtParam) || ("timer_stage.field_update").equalsIgnoreCase(cxtParam) ||
							"sdp_action".equals(cxtParam))) {


						// The query string is appended with "?" whatever the href already holds,
						// so href H becomes H?input_data={"for":"workflow"}.
						String oldHref = field.getString("href");
						String newHref = oldHref + "?input_data=" + new JSONObject().put("for", "workflow");
						field.put("href", newHref);

					}
				}
				// approval_status lookup is fetched with the field_update input in field update context
				if (key.equals("approval_status") && "field_update".equals(cxtParam)) {

					String oldHref = field.getString("href");

					// The input_data test stops a second query string being added when the href
					// already carries one.
					if (!oldHref.contains("input_data")) {

						String newHref = oldHref + "?input_data=" + new JSONObject().put("for", "field_update");
						field.put("href", newHref);
					}
				}
			}
		}

		// Only the two filter contexts restructure flow_instance, and only when it is present; a
		// null cxtParam is excluded first.
		if (cxtParam != null && (cxtParam.equals("advanced_search_filter") || cxtParam.equals("list_view_filter")) && metaFields.has("flow_instance")) {

			JSONObject flowInstanceJSON = metaFields.getJSONObject("flow_instance");
			String href = flowInstanceJSON.getString("href");
			// The lookup href moves from flow_instance to the nested type lookup; for href H the
			// type lookup fetches H/waiting_on_statement/type.
			flowInstanceJSON.remove("href");

			JSONObject flowStatementType = new JSONObject();
			flowStatementType.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.statusDef.type"));
			flowStatementType.put("lookup_entity", "flow_statement_type");
			flowStatementType.put("lookup_field", "name");
			flowStatementType.put("type", "lookup");
			flowStatementType.put("href", href + "/waiting_on_statement/type");
			flowStatementType.put("list_view", true);
			flowStatementType.put("partial_field", false);

			JSONObject flowStatementName = new JSONObject();
			flowStatementName.put("display_name", SDPAPIUtil.getI18NString("sdp.common.name"));
			flowStatementName.put("type", "string");
			flowStatementName.put("list_view", true);
			flowStatementName.put("partial_field", true);
			// The name object is shared by current_state and waiting_on_statement, so a later
			// change to one changes both.
			flowStatementName.put("unique", true);


			// Needs flow_instance.fields to hold both current_state and waiting_on_statement
			// objects, or getJSONObject throws.
			JSONObject currentState = flowInstanceJSON.getJSONObject("fields").getJSONObject("current_state");
			currentState.remove("href");
			JSONObject currentStateFields = new JSONObject().put("name", flowStatementName);
			currentState.put("fields", currentStateFields);


			JSONObject waitingOnStatement = flowInstanceJSON.getJSONObject("fields").getJSONObject("waiting_on_statement");
			waitingOnStatement.remove("href");
			JSONObject waitingOnStatementFields = new JSONObject().put("type", flowStatementType).put("name", flowStatementName);
			waitingOnStatement.put("fields", waitingOnStatementFields);

		}
	}

	default Criteria modifyCriteriaForReferEntityAllowedValuesForWorkflow(Criteria criteria, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest, Entity entity) throws Exception {

		// Requests that are themselves in the workflow context, or are reference-entity previews,
		// skip the FlowBuilderUtil narrowing; all others merge it in when the module has a
		// FlowBuilderUtil.
		boolean fromWorkFlow = apiRequest != null && "workflow".equals(apiRequest.inputData.getContextParam());
		boolean forRefEntityPrev = apiRequest != null && "reference_entity_preview".equals(apiRequest.getTransientValue("for"));
		if (!(fromWorkFlow || forRefEntityPrev)) {
			Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(entity.getName());
			if (flowBuilderUtil.isPresent()) {
				criteria = APIFrameworkUtil.mergeCriteria(criteria, flowBuilderUtil.get().modifyAllowedValuesCriteriaForWorkFlow(referEnt, id, referringField, referEntData, currentValueInDB, apiRequest));
			}
		}
		// Values offered for the workflow field are limited to Flow_Builder rows whose MODULEID is
		// this entity's module id.
		if (referringField != null && referringField.getName().equals("workflow")) {
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("Flow_Builder", "MODULEID"), WorkFlowRuleUtil.getModuleId(entity.getName()), QueryConstants.EQUAL));
		}

		return criteria;
	}


	/**
	 * This method will check fields to be included or not when generating metainfo
	 *
	 * @param field
	 * @param inputData  used to get context param ,using context param fields will be filtered
	 * @param parentInfo
	 * @return
	 */
	default boolean includeFieldInMetainfoForWorkflow(Field field, InputData inputData, NavigationInfo parentInfo) {

		// Returns true outside the listed contexts or when the entity has no WorkFlowRuleUtil;
		// inside them the rule util decides.
		String contextParam = inputData != null && inputData.getContextParam() != null ? inputData.getContextParam() : null;
		boolean isWorkflowContext = false;
		boolean canIncludeField = true;
		Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(field.getEntity().getName());
		if (ruleUtil.isPresent()) {
			isWorkflowContext = ruleUtil.get().isWorkflowContext(contextParam);
		}

		// modify only for workflow and filter/list/report/import contexts (if the context param is not mentioned or not configured, meta info will take default case )
		if (ruleUtil.isPresent() && (isWorkflowContext || "advanced_search_filter".equals(contextParam) || "list_view_filter".equals(contextParam)
				|| "list_view".equals(contextParam) || "reports".equals(contextParam) || "import".equals(contextParam))) {
			canIncludeField = WorkFlowRuleUtil.getInstance(field.getEntity().getName()).get().includeFieldInMetaInfo(field, contextParam);
			if (isWorkflowContext) {
				return canIncludeField;
			}
		}
		return canIncludeField;
	}

	/**
	 * Unless the included module has request the filter/list fields generation of sub fields will not be allowed.
	 *
	 * @param f          the parent field of childfield
	 * @param childfield the child field to be included
	 * @param inputData  the input data object which has the information about the context
	 * @return Optional<Boolean> returns true if the childfield can be added to the input field as subfield
	 */
	default Optional<Boolean> includeChildFieldsForWorkflow(Field f, Field childfield, InputData inputData) {

		// Empty means no opinion and the default sub field rule applies; a present value overrides
		// it.
		String contextParam = inputData != null && inputData.getContextParam() != null ? inputData.getContextParam() : null;
		boolean isWorkflowContext = false;
		Optional<WorkFlowRuleUtil> ruleUtil = WorkFlowRuleUtil.getInstance(f.getEntity().getName());
		if (ruleUtil.isPresent()) {
			isWorkflowContext = ruleUtil.get().isWorkflowContext(contextParam);
		}
		// In a workflow context the rule util decides for every child; in the filter contexts only
		// the listed flow_instance children and workflow.name are added.
		if (isWorkflowContext) {
			return Optional.of(WorkFlowRuleUtil.getInstance(f.getEntity().getName()).get().includeChildFields(f, childfield, contextParam));
		} else if ("advanced_search_filter".equals(contextParam) || "list_view_filter".equals(contextParam)) {
			if ("flow_instance".equals(f.getName())) {
				if ("execution_status".equals(childfield.getName()) || "current_state".equals(childfield.getName()) || "waiting_on_statement".equals(childfield.getName())) {
					return Optional.of(true);
				}
			} else if ("workflow".equals(f.getName()) && "name".equals(childfield.getName())) {
				return Optional.of(true);
			}
		}

		return Optional.empty();
	}

	default JSONObject getMetaInfoForWorkflow(APIRequest apiRequest, JSONObject metaInfo) throws Exception {
		// Lookup hrefs and flow_instance are adjusted first, then the "for" input can still drop
		// workflow and flow_instance; the same metaInfo object is changed and returned.
		JSONObject metaInfoFieldsObj = metaInfo.optJSONObject("fields");
		modifyFields(metaInfoFieldsObj, apiRequest.inputData.getContextParam());
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		if (inputJSON != null) {
			if (inputJSON.has("for")) {
				String forParam = inputJSON.getString("for");
				// In wait_for, if and switch conditions the workflow and flow_instance fields are
				// removed from the fields list.
				ArrayList<String> conditionalStatements = new ArrayList<>(Arrays.asList("wait_for.criteria", "if.criteria", "workflow.switch"));
				if (conditionalStatements.contains(forParam)) {
					metaInfo.getJSONObject("fields").remove("workflow");
					metaInfo.getJSONObject("fields").remove("flow_instance");
				}
			}
		}
		return metaInfo;
	}

	/**
	 * This method is to add custom attributes for the passed list of fields being processed for metainfo.
	 *
	 * @param customAttributes custom attributes jsonobj which would be included with the normal attributes
	 * @param f                the field currently being processed
	 * @param includeSubFields whether sub fields are included
	 * @param apiRequest       the request whose input data gives the context
	 * @param navigationInfo   navigation info of the request
	 * @return JSONObject customAttributes is returned with required additions
	 */
	default JSONObject getCustomAttributesForFieldForWorkflow(JSONObject customAttributes, Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo navigationInfo) {

		String contextParam = apiRequest.inputData.getContextParam();
		// In the field update contexts, multi-value fields get update_config metadata so a rule
		// can say how the collection is changed.
		if (("business_rule.field_update").equalsIgnoreCase(contextParam) || "pre_rule.field_update".equals(contextParam) || "field_update".equals(contextParam) || "timer_stage.field_update".equals(contextParam)) {
			if (f.isCollection()) {
				customAttributes.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
			}
		}

		// special criteria conditions supported in these criteria contexts
		if ("business_rule.criteria".equals(contextParam) || "custom_trigger.criteria".equals(contextParam) || "pre_rule.criteria".equals(contextParam) || "post_rule.criteria".equals(contextParam)
				|| "if.criteria".equals(contextParam) || "wait_for.criteria".equals(contextParam)) {
			customAttributes.put("spl_criteria_conditions", Arrays.asList("previous_value", "is_changed", "is_not_changed"));
		}
		// The caller's object is changed in place and returned.
		return customAttributes;

	}

	/**
	 * This method removes all workflow fields from the bean when the current user is a requester other than the system user.
	 *
	 * @param entityBeanObject
	 * @throws Exception
	 */
	default void checkAndRemoveWorkflowFields(EntityBeanObject entityBeanObject) throws Exception {
		// Reads the user from the current API request, so it needs an active APIContext.
		Long userId = APIContext.getAPIRequest().userId;
		// Only requesters lose the fields; the system user keeps them even when typed as a
		// requester, and all other user types keep them.
		String userType = ServiceDeskUtil.getInstance().getUserType(userId);
		// requesters are not allowed to see workflow fields
		if ("requester".equalsIgnoreCase(userType) && !ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
			// remove all work flow fields
			FlowBuilderUtil.getWorkFlowFields().forEach(entityBeanObject::remove);
		}
	}

	/**
	 * @param listInfo   list info whose required fields are checked against FlowBuilderUtil workflow fields
	 * @param apiRequest
	 * @param moduleName name of the current entity in consideration.
	 * @return ListInfo Object
	 * @throws Exception SDPAPIException when a requester asks for workflow fields
	 */
	default ListInfo modifyListInfoForWorkflow(ListInfo listInfo, APIRequest apiRequest, String moduleName) throws Exception {

		// A null or empty required-field list returns at once, before any user lookup.
		List<String> fieldsRequired = listInfo.getRequiredFields();
		if (fieldsRequired == null || fieldsRequired.isEmpty()) {
			// if no fields required , no need to check something for workflow , directly return the listinfo  object
			return listInfo;
		}
		String userType = ServiceDeskUtil.getInstance().getUserType(APIContext.getAPIRequest().userId);
		List<String> workflowFields = FlowBuilderUtil.getWorkFlowFields();

		if ("requester".equalsIgnoreCase(userType)) {
			// Collects every requested workflow field so the error can list all of them, not just
			// the first.
			ArrayList<String> invalidFields = fieldsRequired.stream().filter(workflowFields::contains).collect(Collectors.toCollection(ArrayList::new));
			// requesters are not allowed to request workflow fields
			if (!invalidFields.isEmpty()) {
				// A requester asking for any workflow field gets error 4001 with the offending
				// names; other user types pass through unchanged.
				throw new SDPAPIException(4001, invalidFields);
			}
		}
		return listInfo;
	}

	default List<FieldDiff> getDiffForWorkflow(DataObject olddo, DataObject newdo, List<FieldDiff> fieldDiffs) throws Exception {
		// The workflow transient object is read from the current API request; without it the diffs
		// come back unchanged.
		WorkFlowTransientObject transientObject = (WorkFlowTransientObject) APIContext.getAPIRequest().getTransientValue("WORKFLOW_TRANSIENT_OBJECT");
		// When a workflow is associated or dissociated, the workflow and flow_instance diffs are
		// removed from the caller's list in place, and the same list is returned.
		if (transientObject != null && ("associate_workflow".equals(transientObject.getWorkflowConvOperation()) || "dissociate_workflow".equals(transientObject.getWorkflowConvOperation()))) {
			fieldDiffs.removeIf(fieldDiff -> {
				return "flow_instance".equals(fieldDiff.getFieldOrColName()) || "workflow".equals(fieldDiff.getFieldOrColName());
			});
		}
		return fieldDiffs;
	}


	/**
	 * This method will check for workflow and transform history json for JSONObject description
	 *
	 * @param toRet
	 * @param historyJson
	 * @param rowData
	 * @return
	 * @throws Exception
	 */
	default JSONObject transformHistoryJsonForWorkflow(JSONObject toRet, JSONObject historyJson, Row rowData) throws Exception {
		String operation = toRet.getString("operation");
		// For WORKFLOW_ operations whose description is JSON, the handler writes the details into
		// the history diff array and the raw description is removed.
		if (operation.startsWith("WORKFLOW_")) {
			String desc = historyJson.getString("description");
			if (JSONUtil.isJSONObjectString(desc)) {
				JSONObject descJson = new JSONObject(desc);
				((DefaultEntityHandler) this).populateWorkFlowHistory(operation, descJson, historyJson.getJSONArray("diff"));
				historyJson.remove("description");
			}
		}
		// An operation already turned into an object has been processed, so it is returned
		// unchanged.
		if (toRet.get("operation") instanceof JSONObject) {
			return toRet;
		}
		Object desc = toRet.opt("description");
		// A description recognised as workflow history is expanded into the diff array, which is
		// created and stored when historyJson had none.
		if (WorkFlowRuleUtil.isWorkFlowHistoryDescription(desc)) {
			JSONArray diffArray = historyJson.has("diff") ? historyJson.getJSONArray("diff") : new JSONArray();
			((DefaultEntityHandler) this).populateWorkFlowHistory(toRet.getString("operation"), new JSONObject(desc.toString()), diffArray);
			historyJson.put("diff", diffArray);
			historyJson.remove("description");
		}
		String displayName = null;
		// Operations with a known i18n key get their string replaced by an object with the name
		// and its localised display name; others keep the plain string.
		if (DEFAULT_HISTORY_OPERATION_NAMES.containsKey(operation)) {

			displayName = SDPAPIUtil.getI18NString(DEFAULT_HISTORY_OPERATION_NAMES.get(operation));
		}
		if (displayName != null) {
			toRet.put("operation", new JSONObject().put("name", operation).put("display_name", displayName));
		}
		return toRet;
	}

	/**
	 * This method will return url string for UI support such as scheme://host/ui/modules/{plural name}/{id}?PORTALID={portal},
	 * or the relative /ui/modules/{plural name}/{id} path on failure
	 *
	 * @param id
	 * @param fieldName
	 * @param entityObj
	 * @param entity
	 * @return
	 */
	default String generateLinkForWorkflow(Long id, String fieldName, EntityBeanObject entityObj, Entity entity) {
		try {
			String proto = ServiceDeskUtil.getInstance().getScheme();
			String webAddr = ServiceDeskUtil.getInstance().getSDWebUrl();

			String url = proto + "://" + webAddr;
			return url + "/ui/modules/" + entity.getPluralName() + "/" + id + "?PORTALID=" + MDHThreadLocal.getHelpdesk();
		} catch (Exception ex) {
			WF_LOGGER.logSevere("Exception occurred while generating links", ex);
			// If the scheme, web address or portal lookup fails, the failure is logged and only
			// the relative path is returned, without PORTALID.
			return "/ui/modules/" + entity.getPluralName() + "/" + id;
		}
	}
}
