/*
 * The user-audit export, run by the job scheduler: it writes the rows of getUserAuditQuery as a
 * CSV file under exports/, records the file in AuditLogExport with its expiry, and mails the user
 * a notice with the download link. A failing database read asks for the job to be retried.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mail.MailSender;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorImpl;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UserAuditExportJob extends JobExecutorImpl {

	/**
	 * Seven days in milliseconds, 604,800,000, added to the current time to give the file's
	 * EXPIRYTIME.
	 */
	private static final long EXPORT_VALIDITY = TimeUnit.DAYS.toMillis(7);

	public UserAuditExportJob(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}

	@Override
	protected boolean canRetryFailedJobs() {
		// execute sets retryFailedJob only for an SQLException from the row query; other failures,
		// such as a search with no query, are not marked.
		return true;
	}

	/**
	 * The user, and the search as a request whose input_data parameter is the one of the export
	 * call.
	 */
	@Override
	public void loadJobInputObjectStore() {
		String inputData = jobInfoObject.getJobInput().getString("input_data");
		jobInfoObject.getJobInputObjectStore().put("user_id", jobInfoObject.getJobInput().getLong("user_id"));
		// The proxy request answers only getParameter("input_data"), with the stored text; every
		// other call returns null, so getUserAuditQuery sees just the search of the export call.
		jobInfoObject.getJobInputObjectStore().put("request", Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getParameter".equals(method.getName()) && "input_data".equals(args[0]) ? inputData : null));
	}

	@Override
	public void execute() throws Exception {
		Long userId = (Long) jobInfoObject.getJobInputObjectStore().get("user_id");
		AuthUtil.setUserCredential(userId);
		UserAuditUtil audit = UserAuditUtil.getInstance();
		String sql = audit.getUserAuditQuery((HttpServletRequest) jobInfoObject.getJobInputObjectStore().get("request"));
		if (sql == null) {
			throw new Exception("Nothing to export: the search has no list_info or no audit table in its date range");
		}
		// The file is named by job id, so job 42 writes user_audit_42.csv and a retry of the same
		// job overwrites its earlier partial file; mkdirs creates exports on first use.
		File file = new File(SDDataManager.getInstance().getRootDir() + "exports", "user_audit_" + jobInfoObject.getJobId() + ".csv");
		file.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			// The first line holds the column names, then one line per row; the handler writes
			// while the result set is open and returns null because only the file matters.
			SDQueryExecutor.execQuery(sql, ds -> {
				int columns = ds.getColumnCount();
				for (int i = 1; i <= columns; i++) {
					out.print((i > 1 ? "," : "") + csv(ds.getColumnName(i)));
				}
				out.println();
				while (ds.next()) {
					for (int i = 1; i <= columns; i++) {
						out.print((i > 1 ? "," : "") + csv(ds.getValue(i)));
					}
					out.println();
				}
				return null;
			});
		} catch (SQLException e) {
			// Only a database failure while reading is marked for retry, and it is rethrown so the
			// job still fails.
			MDHThreadLocal.setAdditionalInfo("retryFailedJob", "true");
			throw e;
		}
		// The job id doubles as the file id, tying the AuditLogExport row, the download link and
		// the expiry text to this one file.
		Long fileId = jobInfoObject.getJobId();
		DataObject exportDo = DataAccessUtil.getInstance().constructDataObject();
		Row exportRow = new Row("AuditLogExport");
		exportRow.set("FILEID", fileId);
		exportRow.set("FILE_PATH", file.getAbsolutePath());
		exportRow.set("USERID", userId);
		exportRow.set("EXPIRYTIME", System.currentTimeMillis() + EXPORT_VALIDITY);
		exportDo.addRow(exportRow);
		DataAccessUtil.getInstance().add(exportDo);

		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// For file id 42, input_data is the URL-encoded JSON {"file_id":42}, that is
		// %7B%22file_id%22%3A42%7D.
		String link = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/api/v3/user_audit_logs/_download?input_data="
				+ URLEncoder.encode(new JSONObject().put("file_id", fileId).toString(), StandardCharsets.UTF_8);
		// Called only after the AuditLogExport row has been added, with the same file id.
		String expiry = audit.getAuditExportExpiryTime(fileId);
		SDResourceBundle bundle = new SDResourceBundle(userId);
		String email = SDQueryExecutor.execQuery("SELECT EMAIL FROM SDUser WHERE USERID = ?", ds -> ds.next() ? (String) ds.getValue(1) : null, userId);
		// Subject and body come from the user's language bundle, with the link and the expiry
		// filled in by replaceWithDollarVars.
		MailSender.send(email, audit.replaceWithDollarVars(bundle.getString("user.audit.export.mail.subject"), userId, link, expiry),
				audit.replaceWithDollarVars(bundle.getString("user.audit.export.mail.content"), userId, link, expiry));
	}

	private static String csv(Object value) {
		String text = value == null ? "" : value.toString();
		// A field with a quote, comma, CR or LF is quoted with its inner quotes doubled, so a"b,c
		// becomes "a""b,c"; null becomes an empty field.
		return text.matches(".*[\",\\r\\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
	}
}
