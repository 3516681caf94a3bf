/*
 * Exercises the workflow operations on a custom module's records through the test server's v3 API.
 * It covers associating, resuming and dissociating a workflow; reading transitions, states,
 * mandatory fields, execution info and history; and the metainfo and allowed values shaped for
 * workflow contexts. Refusals are expected as status code 4002, and the requester's answers leave
 * out the workflow fields. Each test that changes a record inserts its own vendor first, so no two
 * tests share workflow state on one record.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorkFlowInstanceHandlerTest {

	@BeforeEach
	void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Inserts a vendor with status 1 and region 1 and reads the new ID through PostgreSQL's
	 * RETURNING clause, so each call gives a distinct record.
	 */
	private static long newVendor(String name) throws Exception {
		return SDQueryExecutor.execQuery("INSERT INTO CM_VENDOR (NAME, STATUS_ID, REGION_ID) VALUES (?, 1, 1) RETURNING ID", ds -> {
			ds.next();
			return ((Number) ds.getValue(1)).longValue();
		}, name);
	}

	/**
	 * Reads the status code of the first message in a refusal.
	 */
	private static int errorCode(JSONObject answer) {
		return answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	/**
	 * Collects each object's name in order; the assertions compare whole lists, so order matters.
	 */
	private static List<String> names(JSONArray array) {
		List<String> names = new ArrayList<>();
		array.forEach(each -> names.add(((JSONObject) each).getString("name")));
		return names;
	}

	@Test
	void convenienceOperationsWorkOnTheStoredWorkflow() throws Exception {
		long id = newVendor("Initech");
		String path = "cm_vendors/" + id + "/";
		// Associating workflow 1 starts a flow instance that waits on its approval step, and no
		// transitions are offered while it waits.
		JSONObject associated = TestServer.call("PUT", "tina", path + "_associate_workflow", "{\"workflow\":{\"id\":1}}").getJSONObject("cm_vendor");
		assertEquals("Vendor onboarding", associated.getJSONObject("workflow").getString("name"));
		assertEquals("Manager approval", associated.getJSONObject("flow_instance").getJSONObject("waiting_on_statement").getString("name"));
		assertEquals(0, TestServer.call("GET", "tina", path + "_get_transitions", null).getJSONArray("transitions").length());

		// Resuming moves the instance past the wait, after which the Review state offers two
		// transitions and two connected states.
		TestServer.call("PUT", "tina", path + "_resume_workflow", null);
		assertEquals(List.of("Activate", "Reject"), names(TestServer.call("GET", "tina", path + "_get_transitions", null).getJSONArray("transitions")));
		assertEquals(List.of("Active", "Rejected"), names(TestServer.call("GET", "tina", path + "_get_connected_states", null).getJSONArray("connected_states")));
		// Only region is mandatory for Activate; the transition is named in input_data.
		assertEquals(List.of("region"), TestServer.call("GET", "tina", path + "_get_mandatory_fields", "{\"transition\":\"Activate\"}").getJSONArray("mandatory_fields").toList());
		JSONObject info = TestServer.call("GET", "tina", path + "_workflow_execution_info", null).getJSONObject("workflow_execution_info");
		assertEquals("Review", info.getString("current_state"));
		// The history holds two entries at this point.
		assertEquals(2, info.getJSONArray("history").length());
		// The link points at the record's UI page with PORTALID -1.
		assertTrue(info.getString("link").endsWith("/ui/modules/cm_vendors/" + id + "?PORTALID=-1"), info.getString("link"));
		JSONObject config = TestServer.call("GET", "tina", path + "_get_flow_builder_feature_config", null).getJSONObject("flow_builder_feature_config");
		assertEquals("CM_VENDOR_SIGNAL_CACHE", config.getJSONObject("signal_subscription").getString("cache_key"));
		assertEquals(2000, config.getJSONObject("signal_subscription").getInt("cache_size"));

		// Dissociating clears both the workflow and its flow instance in the answer.
		JSONObject dissociated = TestServer.call("PUT", "tina", path + "_dissociate_workflow", null).getJSONObject("cm_vendor");
		assertTrue(dissociated.isNull("workflow") && dissociated.isNull("flow_instance"));
	}

	@Test
	void permissionRulesOfCustomModulesRefuseWith4002() throws Exception {
		long id = newVendor("Umbrella");
		String path = "cm_vendors/" + id + "/";
		TestServer.call("PUT", "tina", path + "_associate_workflow", "{\"workflow\":{\"id\":1}}");
		// The requester may not read transitions.
		assertEquals(4002, errorCode(TestServer.call("GET", "rita", path + "_get_transitions", null)));
		// A third user is refused both the resume and the record's mandatory fields. The
		// module-level mandatory fields for workflow 1 still answer name for that user.
		assertEquals(4002, errorCode(TestServer.call("PUT", "adam", path + "_resume_workflow", null)));
		assertEquals(4002, errorCode(TestServer.call("GET", "adam", path + "_get_mandatory_fields", null)));
		assertEquals(List.of("name"), TestServer.call("GET", "adam", "cm_vendors/_get_mandatory_fields", "{\"workflow\":{\"id\":1}}").getJSONArray("mandatory_fields").toList());
		// Action instance details are refused to the first user but answered for the administrator
		// login, which shows the Submitted state.
		assertEquals(4002, errorCode(TestServer.call("GET", "tina", path + "_sdp_action_instance_details", null)));
		assertEquals("Submitted", TestServer.call("GET", "administrator", path + "_sdp_action_instance_details", null)
				.getJSONObject("sdp_action_instance_details").getString("current_state"));
		// Workflow 2 on a contract is refused for the same user who may associate workflow 1 with
		// vendors.
		assertEquals(4002, errorCode(TestServer.call("PUT", "tina", "cm_contracts/1/_associate_workflow", "{\"workflow\":{\"id\":2}}")));
	}

	@Test
	void associatingAMissingRecordAnswers4007AndWritesNothing() throws Exception {
		// Record 999 does not exist, and the count checks that no flow instance row was written
		// for it.
		JSONObject refused = TestServer.call("PUT", "tina", "cm_vendors/999/_associate_workflow", "{\"workflow\":{\"id\":1}}");
		assertEquals(4007, errorCode(refused));
		assertEquals(0L, (long) SDQueryExecutor.execQuery("SELECT COUNT(*) FROM FlowInstance WHERE RECORD_ID = ?", ds -> ds.next() ? ((Number) ds.getValue(1)).longValue() : -1, 999L));
	}

	@Test
	void updateAnswerHidesWorkflowFromRequesters() throws Exception {
		long id = newVendor("Wayne");
		// Grants the requester (user 4) UPDATE on cm_vendor so the update goes through; the answer
		// still leaves out the workflow fields.
		SDQueryExecutor.execUpdate("INSERT INTO SDUserModulePermission (USERID, ENTITY_NAME, OPERATION) VALUES (?, ?, ?)", 4L, "cm_vendor", "UPDATE");
		JSONObject updated = TestServer.call("PUT", "rita", "cm_vendors/" + id, "{\"cm_vendor\":{\"status\":{\"id\":2}}}").getJSONObject("cm_vendor");
		assertEquals("In Progress", updated.getJSONObject("status").getString("name"));
		assertFalse(updated.has("workflow") || updated.has("flow_instance"));
	}

	@Test
	void recordsHideWorkflowFromRequestersAndLinksByRole() throws Exception {
		long id = newVendor("Hooli");
		// The requester's read leaves out the workflow. Asking for flow_instance in a list is
		// refused, and the message names that field alone.
		assertFalse(TestServer.call("GET", "rita", "cm_vendors/" + id, null).getJSONObject("cm_vendor").has("workflow"));
		JSONObject refused = TestServer.call("GET", "rita", "cm_vendors", "{\"list_info\":{\"fields_required\":[\"name\",\"flow_instance\"]}}");
		assertEquals(List.of("flow_instance"), refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getJSONArray("fields").toList());

		// Before association the administrator is offered associate only; after it, dissociate is
		// offered and associate is not.
		List<String> adminLinks = names(TestServer.call("GET", "administrator", "cm_vendors/" + id, null).getJSONObject("cm_vendor").getJSONArray("links"));
		assertTrue(adminLinks.contains("associate_workflow") && !adminLinks.contains("dissociate_workflow") && !adminLinks.contains("resume_workflow"), adminLinks.toString());
		TestServer.call("PUT", "administrator", "cm_vendors/" + id + "/_associate_workflow", "{\"workflow\":{\"id\":1}}");
		adminLinks = names(TestServer.call("GET", "administrator", "cm_vendors/" + id, null).getJSONObject("cm_vendor").getJSONArray("links"));
		assertTrue(!adminLinks.contains("associate_workflow") && adminLinks.contains("dissociate_workflow"), adminLinks.toString());
		// The other user's links hold only edit, with no workflow link.
		assertEquals(List.of("edit"), names(TestServer.call("GET", "tina", "cm_vendors/" + id, null).getJSONObject("cm_vendor").getJSONArray("links")));
	}

	@Test
	void metainfoIsShapedByItsContext() throws Exception {
		// For business rule criteria, the status and region lookups carry for=workflow in their
		// href while approval_status does not, and name offers special criteria conditions.
		JSONObject criteria = TestServer.call("GET", "tina", "cm_vendors/_metainfo", "{\"for\":\"business_rule.criteria\"}").getJSONObject("metainfo").getJSONObject("fields");
		assertEquals("/api/v3/statuses?input_data={\"for\":\"workflow\"}", criteria.getJSONObject("status").getString("href"));
		assertEquals("/api/v3/cm_regions?input_data={\"for\":\"workflow\"}", criteria.getJSONObject("region").getString("href"));
		assertEquals("/api/v3/approval_statuses", criteria.getJSONObject("approval_status").getString("href"));
		assertTrue(criteria.getJSONObject("name").has("spl_criteria_conditions"));

		// For the advanced search filter, flow_instance has no href and is expanded into nested
		// fields, down to the type of the statement it waits on.
		JSONObject filter = TestServer.call("GET", "tina", "cm_vendors/_metainfo", "{\"for\":\"advanced_search_filter\"}").getJSONObject("metainfo").getJSONObject("fields");
		JSONObject waiting = filter.getJSONObject("flow_instance").getJSONObject("fields").getJSONObject("waiting_on_statement");
		assertEquals("flow_statement_type", waiting.getJSONObject("fields").getJSONObject("type").getString("lookup_entity"));
		assertFalse(filter.getJSONObject("flow_instance").has("href"));

		// For field updates, labels gain an update configuration and approval_status points at its
		// own field_update list.
		JSONObject fieldUpdate = TestServer.call("GET", "tina", "cm_vendors/_metainfo", "{\"for\":\"field_update\"}").getJSONObject("metainfo").getJSONObject("fields");
		assertTrue(fieldUpdate.getJSONObject("labels").has("update_config"));
		assertEquals("/api/v3/approval_statuses?input_data={\"for\":\"field_update\"}", fieldUpdate.getJSONObject("approval_status").getString("href"));
		// Wait-for criteria leave out the workflow fields, and contracts refuse metainfo for
		// workflow.
		JSONObject waitFor = TestServer.call("GET", "tina", "cm_vendors/_metainfo", "{\"for\":\"wait_for.criteria\"}").getJSONObject("metainfo").getJSONObject("fields");
		assertFalse(waitFor.has("workflow") || waitFor.has("flow_instance"));
		assertEquals(4002, errorCode(TestServer.call("GET", "tina", "cm_contracts/_metainfo", "{\"for\":\"workflow\"}")));
	}

	@Test
	void allowedValuesAreNarrowedForWorkflowAndApprovalStatus() throws Exception {
		// Workflow values are narrowed to those of the record's module.
		assertEquals(List.of("Vendor onboarding"), names(TestServer.call("GET", "tina", "cm_vendors/_allowed_values", "{\"field\":\"workflow\"}").getJSONArray("allowed_values")));
		assertEquals(List.of("Contract renewal"), names(TestServer.call("GET", "tina", "cm_contracts/_allowed_values", "{\"field\":\"workflow\"}").getJSONArray("allowed_values")));
		// Approval status lists three values by default and four when asked for a workflow.
		assertEquals(List.of("Approved", "Denied", "Pending Approval"),
				names(TestServer.call("GET", "tina", "cm_vendors/_allowed_values", "{\"field\":\"approval_status\"}").getJSONArray("allowed_values")));
		assertEquals(4, TestServer.call("GET", "tina", "cm_vendors/_allowed_values", "{\"field\":\"approval_status\",\"for\":\"workflow\"}").getJSONArray("allowed_values").length());
	}

	@Test
	void historyShowsUpdatesAndWorkflowOperations() throws Exception {
		long id = newVendor("Stark");
		// An update followed by an association gives two history entries, with the update first.
		TestServer.call("PUT", "tina", "cm_vendors/" + id, "{\"cm_vendor\":{\"name\":\"Stark Industries\",\"status\":{\"id\":2}}}");
		TestServer.call("PUT", "tina", "cm_vendors/" + id + "/_associate_workflow", "{\"workflow\":{\"id\":1}}");
		JSONArray history = TestServer.call("GET", "tina", "cm_vendors/" + id + "/_history", null).getJSONArray("history");
		assertEquals(2, history.length());
		JSONObject updated = history.getJSONObject(0);
		assertEquals("UPDATED", updated.getString("operation"));
		List<Object> changed = new ArrayList<>();
		// The diff lists the changed fields in order: name, then status.
		updated.getJSONArray("diff").forEach(diff -> changed.add(((JSONObject) diff).get("field")));
		assertEquals(List.of("name", "status"), changed);
		JSONObject associated = history.getJSONObject(1);
		// A workflow entry carries its operation as an object with a display name rather than a
		// string, and the workflow name as the diff's new value.
		assertEquals("Workflow associated", associated.getJSONObject("operation").getString("display_name"));
		assertEquals("Vendor onboarding", associated.getJSONArray("diff").getJSONObject(0).getString("new_value"));
		assertFalse(associated.has("description"));
	}
}
