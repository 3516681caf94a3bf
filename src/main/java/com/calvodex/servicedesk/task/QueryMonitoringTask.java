/*
 * Runs as a scheduled task that writes database performance diagnostics to the log and then
 * triggers missing-index recreation. executeTask asks ConnectionUtil which database server is
 * active and takes either the Postgres path or the SQL Server path. Each path runs a fixed series
 * of diagnostic queries through logQueryResult, which turns each result set into a JSON object
 * keyed by a title and logs it. On Postgres the pg_stat_statements counters are reset after
 * collection, so each run reports what has accumulated since the previous reset. Index recreation
 * runs in its own try block, so it happens whatever the outcome of the statistics step.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.perf.task.RecreateMissingIndex;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.logging.Logger;

import org.json.JSONObject;

public class QueryMonitoringTask implements Task {

	/**
	 * Shared by all the static methods here; diagnostic JSON and errors from both database paths
	 * go to it.
	 */
	private static Logger logger = Logger.getLogger(QueryMonitoringTask.class.getName());
	/**
	 * Named after RecreateMissingIndex, so failures of the index step go to that class's log
	 * rather than the query monitoring one.
	 */
	private static final Logger LOGGER_MISSING_INDEX = Logger.getLogger(RecreateMissingIndex.class.getName());

	@Override
	public void executeTask(TaskContext context) {

		// Declared outside the try so the catch can name the server in its message; it stays null
		// if getActiveDBServer itself throws.
		String dbServer = null;
		try {
			dbServer = ConnectionUtil.getActiveDBServer();
			// The reset runs only after collection, so the counters are read before they are
			// cleared. It runs even when collection returned early because the view was missing,
			// and in that case resetStat's own catch logs the failure.
			if ("postgres".equalsIgnoreCase(dbServer)) {
				collectPGStatQueries();
				resetStat();
			} else if ("mssql".equalsIgnoreCase(dbServer)) {
				// Nothing in this class clears SQL Server's statistics, so its counters keep
				// accumulating across runs.
				collectMSSQLStatQueries();
			} else {
				// Any other server type goes to the catch below, which only logs, so the task
				// still moves on to index recreation.
				throw new Exception();
			}
		} catch (Exception e) {
			logger.info("Can't collect query monitoring for " + dbServer + "database --> " + e.getMessage());
			e.printStackTrace();
		}
		try {
			RecreateMissingIndex.getInstance().createMissingIndexes();
		} catch (Exception e) {
			LOGGER_MISSING_INDEX.info("Exception while Missing Index Recreation Schedule : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Empty, so a running collection cannot be interrupted through this hook and simply finishes.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {
	}

	/**
	 * Returns a status message instead of throwing: an unavailable extension, a failing query and
	 * success each give a different string, and executeTask ignores it. The queries run in order,
	 * and the first exception skips the rest because logQueryResult lets it propagate.
	 */
	public static String collectPGStatQueries() throws SQLException, QueryConstructionException {
		// The dead tuple report compares n_dead_tup with the autovacuum trigger point, threshold +
		// n_live_tup * scale_factor. With threshold 50, scale 0.2 and 10000 live rows that is
		// 2050, and a negative diff means the table has passed it. Both slow-query reports keep
		// only statements called more than 500 times and add plan time to execution time, so
		// 600000 ms over 600 calls shows as 1 s per call. They exclude text containing "pg_", the
		// underscore escaped so that it is no wildcard.
		try {
			// Check if pg_stat_statements is available
			if (!checkPgStatStatementsAvailable()) {
				// Returned before any query runs, so nothing is logged for this run.
				return "pg_stat_statement extension not available.";
			}
			// To get Postgres Version
			logQueryResult("Version", "SELECT version();", logger);
			// To check user added Postgres settings
			logQueryResult("Pg Settings", "SELECT name, current_setting(name), SOURCE FROM pg_settings WHERE SOURCE NOT IN ('default', 'override') LIMIT 20;", logger);
			// To collect Dead row Ratio
			logQueryResult("Dead Tuple Ratio", "select *, max_allowed_dead - n_dead_tup as diff from (select relname,n_live_tup, n_dead_tup, n_dead_tup::float8/nullif(n_live_tup,0) as dead_ratio, current_setting('autovacuum_vacuum_threshold')::float8 + (n_live_tup * current_setting('autovacuum_vacuum_scale_factor')::float8)::int as max_allowed_dead, now() - last_autovacuum as time_since_av from pg_stat_all_tables where n_dead_tup > 1000) as a order by n_dead_tup desc nulls last;", logger);
			// To collect query which takes excessive time
			logQueryResult("Slow Query By Time per Call", "SELECT query as \"Query\", calls as \"Calls\", (total_exec_time+total_plan_time)/1000 as \"Total Time (s)\", (total_exec_time+total_plan_time)/(1000*calls) as \"Time per Call (s)\", (stddev_exec_time+stddev_plan_time)/1000 as \"Std Dev Time (s)\", rows as \"Rows\", rows / calls as \"Rows per Call\", 100.0 * shared_blks_hit / nullif(shared_blks_hit + shared_blks_read, 0) AS \"Hit %\" FROM pg_stat_statements WHERE query not similar to '%pg\\_%' and calls > 500 order by \"Time per Call (s)\" DESC LIMIT 20;", logger);
			// To collect queries with the highest total time
			logQueryResult("Slow Query By Total Time", "SELECT query as \"Query\", calls as \"Calls\", (total_exec_time+total_plan_time)/1000 as \"Total Time (s)\", (total_exec_time+total_plan_time)/(1000*calls) as \"Time per Call (s)\", (stddev_exec_time+stddev_plan_time)/1000 as \"Std Dev Time (s)\", rows as \"Rows\", rows / calls as \"Rows per Call\", 100.0 * shared_blks_hit / nullif(shared_blks_hit + shared_blks_read, 0) AS \"Hit %\" FROM pg_stat_statements WHERE query not similar to '%pg\\_%' and calls > 500 order by \"Total Time (s)\" DESC LIMIT 20;", logger);
			logger.info("Entered Pg Stats into the Log file");
		} catch (Exception e) {
			logger.info("Exception while logging Pg Stat Query --> " + e.getMessage());
			e.printStackTrace();
			return "Error while generating quey monitoring logs";
		}
		return "Collected pg_stat_statements in query monitoring logs.";
	}

	/**
	 * There is no availability check here, unlike the Postgres path: the first query that fails,
	 * for any reason, ends the run.
	 */
	public static String collectMSSQLStatQueries() {
		try {
			// Read up front so the msdb query can switch back to the application database at its
			// end.
			String databaseName = ConnectionUtil.getDBName();
			// Statement text is cut out of the batch using byte offsets. Dividing by 2 converts
			// them to characters of the Unicode text, +1 makes the start one-based, and an end
			// offset of -1 means the end of the batch. With start 100 and end 300, the substring
			// begins at character 51 and is 101 characters long. This report and the next two keep
			// only plans of the current database via db_id() and return the top 10.
			logQueryResult("Slow Query Monitoring By Logical Read",
					"SELECT TOP 10 SUBSTRING(qt.TEXT, (qs.statement_start_offset/2)+1,\r\n"
							+ "		((CASE qs.statement_end_offset\r\n"
							+ "		  WHEN -1 THEN DATALENGTH(qt.TEXT)\r\n"
							+ "		  ELSE qs.statement_end_offset\r\n"
							+ "		  END - qs.statement_start_offset)/2)+1),\r\n"
							+ "		qs.execution_count \"Execution Count\",\r\n"
							+ "		qs.total_logical_reads \"Total Logical Reads\",\r\n"
							+ "		qs.last_logical_reads \"Last Logical Reads\",\r\n"
							+ "		qs.total_logical_writes \"Total Logical Writes\",\r\n"
							+ "		qs.last_logical_writes \"Last Logical Writes\",\r\n"
							+ "		qs.total_worker_time/1000000 \"Total Worker Time (s)\",\r\n"
							+ "		qs.last_worker_time/1000000 \"Last Worker Time (s)\",\r\n"
							+ "		qs.total_worker_time/(1000000*qs.execution_count) \"Average Worker Time (s)\",\r\n"
							+ "		qs.total_elapsed_time/1000000 \"Total Elapsed Time (s)\",\r\n"
							+ "		qs.last_elapsed_time/1000000 \"Last Elapsed Time (s)\",\r\n"
							+ "		qs.last_execution_time \"Last Execution Time\",\r\n"
							+ "		qp.query_plan \"Query Plan\"\r\n"
							+ "FROM sys.dm_exec_query_stats qs\r\n"
							+ "CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) qt\r\n"
							+ "CROSS APPLY sys.dm_exec_query_plan(qs.plan_handle) qp\r\n"
							+ "WHERE qp.dbid = db_id()\r\n"
							+ "ORDER BY \"Total Logical Reads\" DESC", logger);
			// Same columns and filter as the report above, sorted by total worker time instead.
			// The divisions are integer arithmetic in T-SQL, so the averages drop any fraction.
			logQueryResult("Slow Query Monitoring By Total Worker Time ",
					"SELECT TOP 10 SUBSTRING(qt.TEXT, (qs.statement_start_offset/2)+1,\r\n"
							+ "		((CASE qs.statement_end_offset\r\n"
							+ "		  WHEN -1 THEN DATALENGTH(qt.TEXT)\r\n"
							+ "		  ELSE qs.statement_end_offset\r\n"
							+ "		  END - qs.statement_start_offset)/2)+1),\r\n"
							+ "		qs.execution_count \"Execution Count\",\r\n"
							+ "		qs.total_logical_reads \"Total Logical Reads\",\r\n"
							+ "		qs.last_logical_reads \"Last Logical Reads\",\r\n"
							+ "		qs.total_logical_writes \"Total Logical Writes\",\r\n"
							+ "		qs.last_logical_writes \"Last Logical Writes\",\r\n"
							+ "		qs.total_worker_time/1000000 \"Total Worker Time (s)\",\r\n"
							+ "		qs.last_worker_time/1000000 \"Last Worker Time (s)\",\r\n"
							+ "		qs.total_worker_time/(1000000*qs.execution_count) \"Average Worker Time (s)\",\r\n"
							+ "		qs.total_elapsed_time/1000000 \"Total Elapsed Time (s)\",\r\n"
							+ "		qs.last_elapsed_time/1000000 \"Last Elapsed Time (s)\",\r\n"
							+ "		qs.last_execution_time \"Last Execution Time\",\r\n"
							+ "		qp.query_plan \"Query Plan\"\r\n"
							+ "FROM sys.dm_exec_query_stats qs\r\n"
							+ "CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) qt\r\n"
							+ "CROSS APPLY sys.dm_exec_query_plan(qs.plan_handle) qp\r\n"
							+ "WHERE qp.dbid = db_id()\r\n"
							+ "ORDER BY \"Total Worker Time (s)\" DESC", logger);
			// Differs from the two reports above only in ordering by average worker time and in
			// leaving the plan column without an alias.
			logQueryResult("Slow Query Monitoring By Average Worker Time",
					"SELECT TOP 10 SUBSTRING(qt.TEXT, (qs.statement_start_offset/2) + 1,\r\n"
							+ "		((CASE qs.statement_end_offset\r\n"
							+ "		WHEN -1 THEN DATALENGTH(qt.TEXT)\r\n"
							+ "		ELSE qs.statement_end_offset\r\n"
							+ "		END - qs.statement_start_offset)/2) + 1),\r\n"
							+ "		qs.execution_count \"Execution Count\",\r\n"
							+ "		qs.total_logical_reads \"Total Logical Reads\",\r\n"
							+ "		qs.last_logical_reads \"Last Logical Reads\",\r\n"
							+ "		qs.total_logical_writes \"Total Logical Writes\",\r\n"
							+ "		qs.last_logical_writes \"Last Logical Writes\",\r\n"
							+ "		qs.total_worker_time/1000000 \"Total Worker Time (s)\",\r\n"
							+ "		qs.last_worker_time/1000000 \"Last Worker Time (s)\",\r\n"
							+ "		qs.total_worker_time/(1000000*qs.execution_count) \"Average Worker Time (s)\",\r\n"
							+ "		qs.total_elapsed_time/1000000 \"Total Elapsed Time (s)\",\r\n"
							+ "		qs.last_elapsed_time/1000000 \"Last Elapsed Time (s)\",\r\n"
							+ "		qs.last_execution_time \"Last Execution Time\",\r\n"
							+ "		qp.query_plan\r\n"
							+ "FROM sys.dm_exec_query_stats qs\r\n"
							+ "CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) qt\r\n"
							+ "CROSS APPLY sys.dm_exec_query_plan(qs.plan_handle) qp\r\n"
							+ "WHERE qp.dbid = db_id()\r\n"
							+ "ORDER BY \"Average Worker Time (s)\" DESC", logger);
			// Has no db_id() filter, so it ranks statements from every database in the plan cache.
			// Dividing by 1000.0 keeps fractional milliseconds.
			logQueryResult("Top 10 Query Monitoring By High CPU Time",
					"SELECT TOP 10 SUBSTRING(st.TEXT, (qs.statement_start_offset / 2) + 1, \r\n"
							+ "		((CASE qs.statement_end_offset \r\n"
							+ "		WHEN - 1 THEN DATALENGTH(st.TEXT) \r\n"
							+ "		ELSE qs.statement_end_offset \r\n"
							+ "		END - qs.statement_start_offset) / 2) + 1) AS 'Query', \r\n"
							+ "		qs.execution_count AS 'Execution Count', \r\n"
							+ "		(qs.total_worker_time / 1000.0) / qs.execution_count AS 'Average CPU Time (ms)', \r\n"
							+ "		(qs.total_elapsed_time / 1000.0) / qs.execution_count AS 'Average Elapsed Time (ms)', \r\n"
							+ "		qs.total_logical_reads / qs.execution_count AS 'Average Logical Reads',\r\n"
							+ "		(qs.total_worker_time / 1000.0) AS 'Total CPU Time for all executions (ms)', \r\n"
							+ "		(qs.total_elapsed_time / 1000.0) AS 'Total Execution Time for all executions (ms)' \r\n"
							+ "FROM sys.dm_exec_query_stats qs \r\n"
							+ "CROSS APPLY sys.dm_exec_sql_text(sql_handle) st \r\n"
							+ "ORDER BY(qs.total_worker_time / qs.execution_count) DESC", logger);
			// Runs in msdb, where the SQL Agent job tables live, and ends with USE back to the
			// application database so the connection is not left in msdb. The commands of all
			// steps are joined with CR LF for each job and schedule. For weekly schedules only the
			// first matching day bit is named: freq_interval 10 (Monday and Wednesday) shows as
			// Monday. Times are stored as HHMMSS integers, so Format turns 93000 into 9:30:00, and
			// a next_run_date of 0 gives null.
			logQueryResult("Job Script Details",
					"USE msdb;\r\n"
							+ "SELECT j.NAME                                          AS 'Job Name', \r\n"
							+ "			j.enabled                                       AS 'Enabled', \r\n"
							+ "			j.description                                   AS 'Job Description', \r\n"
							+ "			String_agg(steps.command, Char(13) + Char(10))  AS 'Commands', \r\n"
							+ "			CASE WHEN ( sj.next_run_date<>0) THEN CONVERT( VARCHAR, CONVERT(DATETIME, CONVERT(VARCHAR, sj.next_run_date), 112), 105) END AS 'Next Run Date', \r\n"
							+ "			CASE WHEN ( sj.next_run_time<>0) THEN Format(sj.next_run_time, '##:##:##') END AS 'Next Run Time', \r\n"
							+ "			sjs.NAME                                        AS 'Schedule Name', \r\n"
							+ "			sjs.schedule_id                                 AS 'Schedule ID', \r\n"
							+ "			CASE \r\n"
							+ "				WHEN sjs.freq_type = 1 THEN 'Once' \r\n"
							+ "				WHEN sjs.freq_type = 4 THEN 'Daily' \r\n"
							+ "				WHEN sjs.freq_type = 8 THEN 'Weekly' \r\n"
							+ "				WHEN sjs.freq_type = 16 THEN 'Monthly' \r\n"
							+ "				WHEN sjs.freq_type = 32 THEN 'Monthly relative' \r\n"
							+ "				WHEN sjs.freq_type = 64 THEN 'When SQLServerAgent service starts' \r\n"
							+ "				WHEN sjs.freq_type = 128 THEN 'When the computer is idle' \r\n"
							+ "				WHEN sjs.freq_type = 256 THEN 'Every 10 seconds' \r\n"
							+ "				WHEN sjs.freq_type = 512 THEN 'Every 30 seconds' \r\n"
							+ "				WHEN sjs.freq_type = 1024 THEN 'SQL Server Service Broker specific event' \r\n"
							+ "				ELSE 'Unknown' \r\n"
							+ "			END                                             AS 'Frequency', \r\n"
							+ "			CASE \r\n"
							+ "				WHEN sjs.freq_type = 4 THEN CASE \r\n"
							+ "                                         WHEN sjs.freq_interval = 1 THEN 'Every Day' \r\n"
							+ "                                         ELSE 'Unknown' \r\n"
							+ "											END \r\n"
							+ "				WHEN sjs.freq_type = 8 THEN CASE WHEN( sjs.freq_interval & 1 = 1 ) THEN 'Sunday' \r\n"
							+ "											     WHEN( sjs.freq_interval & 2 = 2 ) THEN 'Monday' \r\n"
							+ "												 WHEN( sjs.freq_interval & 4 = 4 ) THEN 'Tuesday' \r\n"
							+ "												 WHEN( sjs.freq_interval & 8 = 8 ) THEN 'Wednesday' \r\n"
							+ "												 WHEN( sjs.freq_interval & 16 = 16 ) THEN 'Thursday' \r\n"
							+ "												 WHEN( sjs.freq_interval & 32 = 32 ) THEN 'Friday' \r\n"
							+ "												 WHEN( sjs.freq_interval & 64 = 64 ) THEN 'Saturday' \r\n"
							+ "												 ELSE 'Unknown' \r\n"
							+ "											END \r\n"
							+ "				WHEN sjs.freq_type = 16 THEN CASE \r\n"
							+ "                                          WHEN sjs.freq_interval = 1 THEN 'Day' \r\n"
							+ "                                          WHEN sjs.freq_interval = 2 THEN 'Weekday' \r\n"
							+ "                                          WHEN sjs.freq_interval = 4 THEN 'Weekend Day' \r\n"
							+ "                                          ELSE 'Unknown' \r\n"
							+ "											 END \r\n"
							+ "				ELSE 'Unknown' \r\n"
							+ "			END                                            AS 'Frequency Interval', \r\n"
							+ "			CASE \r\n"
							+ "				WHEN sjs.freq_subday_type = 1 THEN 'At the specified time' \r\n"
							+ "				WHEN sjs.freq_subday_type = 2 THEN 'Every ' \r\n"
							+ "										  + CONVERT(NVARCHAR, sjs.freq_subday_interval) \r\n"
							+ "										  + ' s' \r\n"
							+ "				WHEN sjs.freq_subday_type = 4 THEN 'Every ' \r\n"
							+ "										  + CONVERT(NVARCHAR, sjs.freq_subday_interval) \r\n"
							+ "													      + ' m' \r\n"
							+ "				WHEN sjs.freq_subday_type = 8 THEN 'Every ' \r\n"
							+ "										  + CONVERT(NVARCHAR, sjs.freq_subday_interval) \r\n"
							+ "										  + ' hr' \r\n"
							+ "				ELSE 'Unknown' \r\n"
							+ "			END                                             AS 'Subday Frequency', \r\n"
							+ "			CASE \r\n"
							+ "				WHEN sjs.active_start_time = 0 THEN 'Not specific' \r\n"
							+ "				ELSE Format(sjs.active_start_time, '##:##:##') \r\n"
							+ "			END																AS \r\n"
							+ "			'Effective Start Time' \r\n"
							+ "FROM msdb.dbo.sysjobs j \r\n"
							+ "	LEFT JOIN msdb.dbo.sysjobschedules sj \r\n"
							+ "				ON j.job_id = sj.job_id \r\n"
							+ "	LEFT JOIN msdb.dbo.sysschedules sjs \r\n"
							+ "				ON sj.schedule_id = sjs.schedule_id \r\n"
							+ "	JOIN dbo.sysjobsteps steps \r\n"
							+ "				ON j.job_id = steps.job_id \r\n"
							+ "GROUP  BY j.NAME, \r\n"
							+ "			j.enabled,\r\n"
							+ "			j.description,\r\n"
							+ "			sj.next_run_date,\r\n"
							+ "			sj.next_run_time,\r\n"
							+ "			sjs.NAME,\r\n"
							+ "			sjs.schedule_id,\r\n"
							+ "			sjs.freq_type,\r\n"
							+ "			sjs.freq_interval,\r\n"
							+ "			sjs.freq_subday_type,\r\n"
							+ "			sjs.freq_subday_interval,\r\n"
							+ "			sjs.active_start_date,\r\n"
							+ "			sjs.active_start_time \r\n"
							+ "ORDER  BY j.NAME, \r\n"
							+ "			sj.next_run_date, \r\n"
							+ "			sj.next_run_time; USE " + databaseName + ";", logger);
			
			logger.info("Entered MSSQL Query Stats into the query monitoring log file");
		} catch (Exception e) {
			logger.info("Exception while logging MSSQL Query stat --> " + e.getMessage());
			e.printStackTrace();
			// Every failure in the five queries returns this same message, whatever the underlying
			// cause.
			return "VIEW SERVER STATE Permission not available";
		}
		return "Collected query monitoring logs";
	}

	/**
	 * Probes the view with a one-row query. The result is true only when a row comes back, so an
	 * existing view that has no recorded statements also counts as unavailable. When the query
	 * throws, isAvailable keeps its initial false.
	 */
	private static Boolean checkPgStatStatementsAvailable() throws SQLException, QueryConstructionException {
		Boolean isAvailable = false;
		try {
			isAvailable = SDQueryExecutor.execQuery("select queryid from pg_stat_statements limit 1;", (DataSet ds) -> {
				return ds.next();
			});
		} catch (Exception e) {
			if (e.getMessage().contains("\"pg_stat_statements\" does not exist")) {
				return isAvailable;
			}
		}
		return isAvailable;
	}

	/**
	 * Each result is wrapped as {title: serialized rows} and logged at once, so the reports appear
	 * one at a time. SQL and query construction errors are not caught here, so they stop the
	 * caller's sequence.
	 */
	private static void logQueryResult(String title, String query, Logger logger)
			throws SQLException, QueryConstructionException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(title, SDQueryExecutor.execQuery(query, (DataSet ds) -> {
			return ServiceDeskUtil.serializeDataSetAsJSON(ds);
		}));
		ServiceDeskUtil.logSerializedJSON(jsonObject, logger);
	}

	/**
	 * Uses execQuery only to call the function, and the row handler ignores its result. Failures,
	 * such as the function being absent when the extension is not installed, are logged and
	 * swallowed, so executeTask carries on.
	 */
	private static void resetStat() {
		try {
			SDQueryExecutor.execQuery("select pg_stat_statements_reset();", (DataSet ds) -> {
				return "";
			});
			logger.info("Successfully reseted pg stat");
		} catch (Exception e) {
			logger.info("Exception occured in resetPgStat --> " + e.getMessage());
			e.printStackTrace();
		}
	}
}
