/*
 * The user_audit_logs calls of the v3 API: list and search (and _total_count), one record by id
 * with input_data {"table_name": ...}, _export (queues the export job), _download of an exported
 * file with input_data {"file_id": ...}, and _settings (GET reads, PUT writes
 * {"user_audit_settings": {...}}).
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobSchedulerUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.servicedesk.v3api.utils.UserAuditExportJob;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Unlike DefaultEntityHandler, this class has no entity or fields. It dispatches on the operation
 * name joined with the convenience operation name.
 */
public class UserAuditLogHandler {

	/**
	 * The only settings keys that GET_settings reads and UPDATE_settings accepts.
	 */
	private static final List<String> SETTINGS = Arrays.asList("is_buffer_table", "buffer_enabled_on_rows", "audit_table_metrics", "capture_all_api_calls");

	/**
	 * The JSON answer, or null when the answer (a file) is written to the response.
	 */
	public JSONObject handle(APIRequest apiRequest, HttpServletRequest request, HttpServletResponse response) throws Exception {
		UserAuditUtil audit = UserAuditUtil.getInstance();
		JSONObject input = apiRequest.inputData.getInputJSON();
		// Without a convenience operation this is the empty string, so the switch key below is
		// just the operation name, for example "GET".
		String operation = apiRequest.convenienceOperationName == null ? "" : apiRequest.convenienceOperationName;
		if (apiRequest.operation == EntityOperation.GET && apiRequest.entityId != null && operation.isEmpty()) {
			String tableName = input.optString("table_name");
			// The table name must look like USERAUDITLOG_ followed by three capital letters, an
			// underscore and four digits, and the table must exist. Otherwise the call fails with
			// 4001.
			if (!tableName.matches("USERAUDITLOG_[A-Z]{3}_\\d{4}") || !audit.isTableExists(tableName)) {
				throw new SDPAPIException(4001, "table_name");
			}
			return new JSONObject().put("user_audit_log", audit.getUserAuditRow(tableName, apiRequest.entityId));
		}
		// The key is the enum constant's name followed by the convenience name; for example, ADD
		// with "_export" gives "ADD_export".
		switch (apiRequest.operation + operation) {
		case "GET":
		case "GET_total_count":
			// The list and the total count both go to the same util method, which reads the
			// servlet request itself.
			return audit.getUserAuditLogData(request);
		case "ADD_export":
			JobInput jobInput = new JobInput();
			// The job gets the raw input_data request parameter and the caller's user id; the
			// reply pairs the new job id with the count of rows to export.
			jobInput.put("input_data", request.getParameter("input_data"));
			jobInput.put("user_id", apiRequest.userId);
			Long jobId = JobSchedulerUtil.addJob(UserAuditExportJob.class.getName(), jobInput);
			return new JSONObject().put("export", new JSONObject().put("job_id", jobId).put("total_count", audit.getTotalCountForExport(request)));
		case "GET_download":
			// The export row must match both the file id and the calling user, so a file id owned
			// by another user is treated like an unknown one.
			Row export = DataAccessUtil.getInstance().get("AuditLogExport", new Criteria(Column.getColumn("AuditLogExport", "FILEID"), input.optLong("file_id"), 0)
					.and(new Criteria(Column.getColumn("AuditLogExport", "USERID"), apiRequest.userId, 0))).getRow("AuditLogExport");
			// A missing row and an expiry time already passed both give 4001 "file_id".
			if (export == null || export.getLong("EXPIRYTIME") < System.currentTimeMillis()) {
				throw new SDPAPIException(4001, "file_id");
			}
			response.setContentType("text/csv;charset=UTF-8");
			// Only the last component of the stored path is sent as the download's file name.
			response.setHeader("Content-Disposition", "attachment; filename=\"" + new File(export.getString("FILE_PATH")).getName() + "\"");
			response.getOutputStream().write(Files.readAllBytes(new File(export.getString("FILE_PATH")).toPath()));
			// Null tells the caller that the response body has already been written.
			return null;
		case "GET_settings":
			JSONObject settings = new JSONObject();
			for (String key : SETTINGS) {
				settings.put(key, audit.getAuditLogConfigValue(key));
			}
			return new JSONObject().put("user_audit_settings", settings);
		case "UPDATE_settings":
			JSONObject changes = input.optJSONObject("user_audit_settings");
			// Every key must be one of SETTINGS. An empty object passes and changes nothing.
			// Values are stored as their string forms.
			if (changes == null || !SETTINGS.containsAll(changes.keySet())) {
				throw new SDPAPIException(4001, "user_audit_settings");
			}
			for (String key : changes.keySet()) {
				audit.updateAuditLogConfigValue(key, changes.get(key).toString());
			}
			return new JSONObject().put("user_audit_settings", changes);
		default:
			// The error names the convenience operation when there is one, otherwise the bare
			// operation.
			throw new SDPAPIException(4007, operation.isEmpty() ? apiRequest.operation.name() : operation);
		}
	}
}
