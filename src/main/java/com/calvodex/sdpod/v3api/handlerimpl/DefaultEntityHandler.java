/*
 * The handler of a v3 API entity whose records are rows of its table: get, list, update, metainfo,
 * history and the allowed values of lookup fields, under the user's module rights. A handler that
 * mixes in WorkFlowInstanceHandler gets its workflow hooks run inside each of these calls, and
 * its workflow convenience operations first.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves one entity. Its queries use that entity's table, id column and name column.
 * The workflow hooks run only when a subclass implements WorkFlowInstanceHandler, which workflow()
 * detects at run time.
 */
public class DefaultEntityHandler {

	protected final Entity entity;

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	public boolean isAuthorized(AuthInfo authInfo, Object record, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		// AuthInfo carries the entity and the operation being checked. The bean is null for list
		// and convenience calls, and is the stored record for get and update.
		return CustomPermissionUtil.isUserAllowed(authInfo.entity.getName(), authInfo.originalEntityOperation, bean, apiRequest.userId);
	}

	/**
	 * Adds a diff entry for each key of a workflow operation's description: the value is what the
	 * field became, or what it was for a dissociation.
	 */
	public void populateWorkFlowHistory(String operation, JSONObject description, JSONArray diff) {
		// For example, WORKFLOW_DISSOCIATED with {"workflow": "Onboarding"} gives the diff
		// (workflow, Onboarding → null); any other operation gives (workflow, null → Onboarding).
		for (String key : description.keySet()) {
			Object value = description.get(key);
			diff.put("WORKFLOW_DISSOCIATED".equals(operation) ? new FieldDiff(key, value, null).toJSON() : new FieldDiff(key, null, value).toJSON());
		}
	}

	private WorkFlowInstanceHandler workflow() {
		// Returns null for handlers without the mixin, so each hook call in this class is guarded
		// by a null check. links() is called only inside such a guard.
		return this instanceof WorkFlowInstanceHandler ? (WorkFlowInstanceHandler) this : null;
	}

	public JSONObject handle(APIRequest apiRequest) throws Exception {
		String operation = apiRequest.convenienceOperationName;
		// Convenience operations are handled before any record is read. The workflow handler may
		// claim the operation by returning a non-null result; otherwise the operation is
		// authorized with no bean and dispatched here.
		if (operation != null) {
			if (workflow() != null) {
				APIResult result = workflow().handleWorkflowConvenienceOperation(apiRequest);
				if (result != null) {
					return result.getResult();
				}
			}
			authorize(apiRequest, apiRequest.operation, null);
			// The first character of the name is dropped before matching, so "_history" becomes
			// "HISTORY". Unknown names give error 4007 with the name as given.
			switch (operation.substring(1).toUpperCase()) {
			case "METAINFO":
				return new JSONObject().put("metainfo", metainfo(apiRequest));
			case "HISTORY":
				return new JSONObject().put("history", history(apiRequest));
			case "ALLOWED_VALUES":
				return new JSONObject().put("allowed_values", allowedValues(apiRequest));
			default:
				throw new SDPAPIException(4007, operation);
			}
		}
		if (apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null) {
			authorize(apiRequest, EntityOperation.GET, null);
			return list(apiRequest);
		}
		// A missing id and an id with no row both end in 4007 "id". The record is read before
		// authorization so the permission check can see it.
		EntityBeanObject bean = apiRequest.entityId == null ? null : getBean(apiRequest.entityId);
		if (bean == null) {
			throw new SDPAPIException(4007, "id");
		}
		authorize(apiRequest, apiRequest.operation, bean);
		if (apiRequest.operation == EntityOperation.GET) {
			if (workflow() != null) {
				workflow().checkAndRemoveWorkflowFields(bean);
				// Workflow fields are removed before the links are added, and only for
				// workflow-enabled handlers.
				bean.put("links", links(bean, false));
			}
			return new JSONObject().put(entity.getName(), bean);
		}
		if (apiRequest.operation == EntityOperation.UPDATE) {
			// The input must hold an object under the entity's name, for example {"ticket": {...}}
			// for an entity named ticket; getJSONObject throws when it is missing.
			bean = updateRecord(apiRequest, apiRequest.entityId, apiRequest.inputData.getInputJSON().getJSONObject(entity.getName()));
			if (workflow() != null) {
				workflow().checkAndRemoveWorkflowFields(bean);
			}
			return new JSONObject().put(entity.getName(), bean);
		}
		throw new SDPAPIException(4007, apiRequest.operation.name());
	}

	private void authorize(APIRequest apiRequest, EntityOperation operation, EntityBeanObject bean) throws Exception {
		if (!isAuthorized(new AuthInfo(entity, operation), null, bean, apiRequest)) {
			throw new SDPAPIException("api.chat.operation.not.allowed", 4002);
		}
	}

	/**
	 * The record, null when there is none.
	 */
	public EntityBeanObject getBean(Long id) throws Exception {
		// Only the first row is used. The id is bound as a parameter, while the table and column
		// names come from the entity definition.
		List<Map<String, Object>> rows = rows("SELECT * FROM " + entity.getTableName() + " WHERE " + entity.getIdColumn() + " = ?", id);
		return rows.isEmpty() ? null : toBean(rows.get(0));
	}

	private static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
		return SDQueryExecutor.execQuery(sql, ds -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			while (ds.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= ds.getColumnCount(); i++) {
					// Keys are upper-cased so that lookups such as getIdColumn().toUpperCase()
					// match whatever case the driver reports. Column indices start at 1.
					row.put(ds.getColumnName(i).toUpperCase(), ds.getValue(i));
				}
				rows.add(row);
			}
			return rows;
		}, params);
	}

	private EntityBeanObject toBean(Map<String, Object> row) throws Exception {
		EntityBeanObject bean = new EntityBeanObject();
		// The id column must hold a number. It is read before the fields so computedValue can use
		// it.
		Long id = ((Number) row.get(entity.getIdColumn().toUpperCase())).longValue();
		bean.put("id", id);
		List<Field> fields = Field.getFields(entity);
		// An entity with no APIField rows still shows its name column as "name", next to "id".
		if (fields.isEmpty()) {
			bean.put("name", row.get(entity.getNameColumn().toUpperCase()));
		}
		for (Field field : fields) {
			// A field without a column takes its value from computedValue, and the lookup step
			// below is skipped for it, because the lookup branch requires a column.
			Object value = field.getColumnName() == null ? computedValue(field, id) : row.get(field.getColumnName().toUpperCase());
			if (field.getColumnName() != null && "lookup".equals(field.getType())) {
				value = lookup(field.getLookupEntity(), value);
			} else if (field.isCollection()) {
				// Stored text such as ["a","b"] becomes a two-element array; a null column becomes
				// an empty array rather than JSON null.
				value = new JSONArray(value == null ? "[]" : value.toString());
			}
			// Null values are written as JSONObject.NULL, so every field's key is present in the
			// bean.
			bean.put(field.getName(), value == null ? JSONObject.NULL : value);
		}
		return bean;
	}

	/**
	 * A field without a column of its own; none by default.
	 */
	protected Object computedValue(Field field, Long id) throws Exception {
		// CustomModuleEntityHandler overrides this to supply flow_instance.
		return JSONObject.NULL;
	}

	private static Object lookup(String entityName, Object id) throws Exception {
		Entity lookupEntity = Entity.getByName(entityName);
		// Null comes back for a null id, an unknown entity name, or an id with no row; toBean
		// turns that null into JSONObject.NULL.
		if (id == null || lookupEntity == null) {
			return null;
		}
		List<Map<String, Object>> rows = rows("SELECT " + lookupEntity.getNameColumn() + " FROM " + lookupEntity.getTableName() + " WHERE " + lookupEntity.getIdColumn() + " = ?", id);
		// The name is the value of the single selected column, the lookup entity's name column.
		// For example, id 7 gives {"id": 7, "name": "..."}.
		return rows.isEmpty() ? null : new JSONObject().put("id", id).put("name", rows.get(0).values().iterator().next());
	}

	private JSONArray links(EntityBeanObject bean, boolean forListView) {
		// The edit link comes first. Then there is one link per workflow convenience operation in
		// sorted order, each at the GET path plus "/_" and the operation name. Then the hook
		// prunes the links the user may not follow.
		String path = workflow().getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.GET, bean, null);
		JSONArray links = new JSONArray().put(new JSONObject().put("name", "edit").put("href", workflow().getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.UPDATE, bean, null)));
		workflow().getWorkFlowConvenienceOperations().stream().sorted().forEach(operation -> links.put(new JSONObject().put("name", operation).put("href", path + "/_" + operation)));
		workflow().removeUnauthorizedLinksForWorkflow(bean, forListView, links);
		return links;
	}

	private JSONObject list(APIRequest apiRequest) throws Exception {
		ListInfo listInfo = new ListInfo(apiRequest.inputData.getInputJSON().optJSONObject("list_info"));
		if (workflow() != null) {
			listInfo = workflow().modifyListInfoForWorkflow(listInfo, apiRequest, entity.getName());
		}
		List<String> required = listInfo.getRequiredFields();
		JSONArray beans = new JSONArray();
		// The query fetches one row more than requested. start_index is 1-based, hence the minus
		// one. For example, row_count 10 and start_index 11 give LIMIT 11 OFFSET 10.
		for (Map<String, Object> row : rows("SELECT * FROM " + entity.getTableName() + " ORDER BY " + entity.getIdColumn() + " LIMIT ? OFFSET ?", listInfo.getRowCount() + 1,
				listInfo.getStartIndex() - 1)) {
			EntityBeanObject bean = toBean(row);
			if (required != null) {
				// The key set is iterated over a copy because removing from the bean while
				// iterating over its own key set would fail. Only "id" and the required fields
				// survive, and the links are added afterwards.
				for (String key : new ArrayList<>(bean.keySet())) {
					if (!"id".equals(key) && !required.contains(key)) {
						bean.remove(key);
					}
				}
			}
			if (workflow() != null) {
				workflow().checkAndRemoveWorkflowFields(bean);
				bean.put("links", links(bean, true));
			}
			beans.put(bean);
		}
		// If the extra row came back, more rows exist and the extra row is dropped. With 11 rows
		// for row_count 10, has_more_rows is true and 10 beans are returned.
		boolean hasMoreRows = beans.length() > listInfo.getRowCount();
		if (hasMoreRows) {
			beans.remove(beans.length() - 1);
		}
		// The row_count in the response is the number of beans returned, not the number requested.
		JSONObject info = listInfo.toJSON().put("has_more_rows", hasMoreRows).put("row_count", beans.length());
		return new JSONObject().put(entity.getPluralName(), beans).put("list_info", info);
	}

	/**
	 * Sets the changed fields, records what changed in the history and returns the record.
	 */
	public EntityBeanObject updateRecord(APIRequest apiRequest, Long id, JSONObject changes) throws Exception {
		// This snapshot, read before the UPDATE, is the "old" side of each diff.
		EntityBeanObject old = getBean(id);
		List<String> assignments = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		List<String> changed = new ArrayList<>();
		for (Field field : Field.getFields(entity)) {
			// Only fields with their own column whose key appears in changes are written. An
			// explicit JSON null clears the column; an absent key leaves it unchanged.
			if (field.getColumnName() == null || !changes.has(field.getName())) {
				continue;
			}
			Object value = changes.isNull(field.getName()) ? null : changes.get(field.getName());
			if ("lookup".equals(field.getType()) && value != null) {
				// A lookup accepts {"id": 7}, 7 or "7"; each is stored as the Long 7.
				value = value instanceof JSONObject ? ((JSONObject) value).getLong("id") : Long.valueOf(value.toString());
			} else if (field.isCollection() || value != null) {
				// Other non-null values, collections included, are stored as their text. A JSON
				// array is stored as its JSON text, which toBean parses back.
				value = value == null ? null : value.toString();
			}
			assignments.add(field.getColumnName() + " = ?");
			values.add(value);
			changed.add(field.getName());
		}
		if (!assignments.isEmpty()) {
			// The id is appended last because the WHERE placeholder follows all the SET
			// placeholders.
			values.add(id);
			SDQueryExecutor.execUpdate("UPDATE " + entity.getTableName() + " SET " + String.join(", ", assignments) + " WHERE " + entity.getIdColumn() + " = ?", values.toArray());
		}
		EntityBeanObject updated = getBean(id);
		List<FieldDiff> diffs = new ArrayList<>();
		for (String name : changed) {
			// Values are compared by their string forms. A field that was sent but whose stored
			// value did not change adds no diff.
			if (!String.valueOf(old.opt(name)).equals(String.valueOf(updated.opt(name)))) {
				diffs.add(new FieldDiff(name, old.opt(name), updated.opt(name)));
			}
		}
		if (workflow() != null) {
			diffs = workflow().getDiffForWorkflow(null, null, diffs);
		}
		// A history entry of type UPDATED is written only when at least one diff remains after the
		// workflow hook.
		if (!diffs.isEmpty()) {
			JSONArray diff = new JSONArray();
			diffs.forEach(fieldDiff -> diff.put(fieldDiff.toJSON()));
			addHistory(id, "UPDATED", null, diff);
		}
		return updated;
	}

	public void addHistory(Long id, String operation, String description, JSONArray diff) throws Exception {
		// The time is stored in epoch milliseconds, the user comes from the current
		// ServiceDeskUtil context, and the diff is stored as JSON text for history() to parse.
		SDQueryExecutor.execUpdate("INSERT INTO EntityHistory (ENTITY_NAME, RECORD_ID, OPERATION, DESCRIPTION, DIFF, USERID, OPERATION_TIME) VALUES (?, ?, ?, ?, ?, ?, ?)",
				entity.getName(), id, operation, description, diff.toString(), ServiceDeskUtil.getInstance().getUserId(), System.currentTimeMillis());
	}

	/**
	 * The record's history, oldest first; workflow entries are shown through the workflow hooks.
	 */
	private JSONArray history(APIRequest apiRequest) throws Exception {
		JSONArray history = new JSONArray();
		// The LEFT JOIN keeps entries whose user has no AaaUser row. Ordering by ID returns the
		// entries in insertion order.
		for (Map<String, Object> row : rows("SELECT h.ID, h.OPERATION, h.DESCRIPTION, h.DIFF, h.USERID, u.FIRST_NAME, h.OPERATION_TIME FROM EntityHistory h"
				+ " LEFT JOIN AaaUser u ON u.USER_ID = h.USERID WHERE h.ENTITY_NAME = ? AND h.RECORD_ID = ? ORDER BY h.ID", entity.getName(), apiRequest.entityId)) {
			JSONObject entry = new JSONObject().put("id", row.get("ID")).put("operation", row.get("OPERATION")).put("diff", new JSONArray((String) row.get("DIFF")))
					.put("time", row.get("OPERATION_TIME"));
			entry.put("description", row.get("DESCRIPTION"));
			if (row.get("USERID") != null) {
				// "by" is omitted when no user was recorded.
				entry.put("by", new JSONObject().put("id", row.get("USERID")).put("name", row.get("FIRST_NAME")));
			}
			if (workflow() != null) {
				// The same entry object is passed as both the source and the target of the
				// workflow transform.
				entry = workflow().transformHistoryJsonForWorkflow(entry, entry, null);
			}
			history.put(entry);
		}
		return history;
	}

	/**
	 * The fields of the entity for the context of the call's input_data ("for").
	 */
	private JSONObject metainfo(APIRequest apiRequest) throws Exception {
		JSONObject fields = new JSONObject();
		for (Field field : Field.getFields(entity)) {
			// Only the workflow hook can leave a top-level field out; without workflow, every
			// field from getFields is listed.
			if (workflow() != null && !workflow().includeFieldInMetainfoForWorkflow(field, apiRequest.inputData, apiRequest.navigationInfo)) {
				continue;
			}
			JSONObject meta = fieldMeta(field);
			if (!field.getChildren().isEmpty()) {
				JSONObject children = new JSONObject();
				for (Field child : field.getChildren()) {
					// An empty Optional from the hook, or no workflow at all, means the child is
					// included.
					Optional<Boolean> include = workflow() == null ? Optional.empty() : workflow().includeChildFieldsForWorkflow(field, child, apiRequest.inputData);
					if (include.orElse(true)) {
						children.put(child.getName(), fieldMeta(child));
					}
				}
				meta.put("fields", children);
			}
			if (workflow() != null) {
				JSONObject custom = workflow().getCustomAttributesForFieldForWorkflow(new JSONObject(), field, true, apiRequest, apiRequest.navigationInfo);
				// Custom attributes are copied over the field's meta, replacing keys such as
				// "type" when they clash.
				custom.keySet().forEach(key -> meta.put(key, custom.get(key)));
			}
			fields.put(field.getName(), meta);
		}
		JSONObject metaInfo = new JSONObject().put("name", entity.getName()).put("fields", fields);
		return workflow() != null ? workflow().getMetaInfoForWorkflow(apiRequest, metaInfo) : metaInfo;
	}

	private JSONObject fieldMeta(Field field) throws Exception {
		// Every field gets display_name and type. Lookup fields also get the name of the entity
		// they refer to and that entity's path as href.
		JSONObject meta = new JSONObject().put("display_name", field.getDisplayName()).put("type", field.getType());
		if ("lookup".equals(field.getType())) {
			Entity lookupEntity = Entity.getByName(field.getLookupEntity());
			meta.put("lookup_entity", field.getLookupEntity());
			meta.put("href", lookupEntity.getPath());
		}
		return meta;
	}

	/**
	 * The records a lookup field may take, for input_data {"field": name}.
	 */
	private JSONArray allowedValues(APIRequest apiRequest) throws Exception {
		String fieldName = apiRequest.inputData.getInputJSON().optString("field");
		// The named field must be a lookup field with its own column; otherwise the call fails
		// with 4001 "field".
		Field field = Field.getFields(entity).stream().filter(each -> each.getName().equals(fieldName) && "lookup".equals(each.getType()) && each.getColumnName() != null)
				.findFirst().orElseThrow(() -> new SDPAPIException(4001, "field"));
		Entity referEntity = Entity.getByName(field.getLookupEntity());
		// A null criteria selects every row of the referred entity; only the workflow hook narrows
		// it.
		Criteria criteria = null;
		if (workflow() != null) {
			criteria = workflow().modifyCriteriaForReferEntityAllowedValuesForWorkflow(criteria, referEntity, apiRequest.entityId, field, null, null, new ArrayList<>(),
					apiRequest, entity);
		}
		SelectQueryImpl query = new SelectQueryImpl(new Table(referEntity.getTableName()));
		query.addSelectColumn(Column.getColumn(referEntity.getTableName(), referEntity.getIdColumn()));
		query.addSelectColumn(Column.getColumn(referEntity.getTableName(), referEntity.getNameColumn()));
		query.setCriteria(criteria);
		// Values are returned in ascending id order, as id and name pairs.
		query.addSortColumn(new SortColumn(referEntity.getTableName(), referEntity.getIdColumn(), true));
		JSONArray values = new JSONArray();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows(referEntity.getTableName());
		while (rows.hasNext()) {
			Row row = rows.next();
			values.put(new JSONObject().put("id", row.get(referEntity.getIdColumn())).put("name", row.get(referEntity.getNameColumn())));
		}
		return values;
	}
}
