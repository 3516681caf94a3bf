/*
 * Checks one scheduled run of the query-monitoring work from start to finish. The test drops a
 * JobScheduler index, runs two statements 501 times each and captures the log lines of the
 * monitoring and index-recreation loggers. Before scheduling, it lets a task plant thread-local
 * state on the engine's only worker. It then schedules the server's tasks on that engine and waits
 * for the index-recreation log line. Finally it checks the JSON reports, the call counts, the
 * statistics reset, that no log call saw the planted state, and that the index exists again.
 */
package com.calvodex.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.server.TestDatabase;
import com.adventnet.taskengine.ScheduleEvents;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.perf.task.RecreateMissingIndex;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class QueryMonitoringTaskTest {

	@Test
	void scheduledRunLogsReportsResetsStatisticsAndRecreatesDroppedIndex() throws Exception {
		Properties settings = TestDatabase.open();
		// The index is later looked up in pg_indexes as jobscheduler_status in lower case, because
		// PostgreSQL folds unquoted names to lower case.
		SDQueryExecutor.execUpdate("DROP INDEX JobScheduler_Status");
		// The 501 rounds must match the Calls counts asserted for both statements further down, so
		// change them together.
		for (int i = 0; i < 501; i++) {
			SDQueryExecutor.execQuery("SELECT count(*) FROM JobScheduler WHERE STATUS = ?", ds -> ds.next(), "PROBE");
			// An application statement whose text holds "pg" and another letter.
			SDQueryExecutor.execQuery("SELECT count(*) AS upgrades FROM JobScheduler WHERE STATUS <> ?", ds -> ds.next(), "PROBE");
		}

		// These lists are synchronized because publish runs on the engine's worker thread while
		// this thread polls and reads them.
		List<String> messages = Collections.synchronizedList(new ArrayList<>());
		List<Object> threadStateSeen = Collections.synchronizedList(new ArrayList<>());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
				// Records the planted value at each log call; the final check needs every entry to
				// be null on the worker that earlier held it.
				threadStateSeen.add(MDHThreadLocal.getAdditionalInfo("left over"));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger monitoringLogger = Logger.getLogger(QueryMonitoringTask.class.getName());
		Logger indexLogger = Logger.getLogger(RecreateMissingIndex.class.getName());
		monitoringLogger.addHandler(handler);
		indexLogger.addHandler(handler);

		// One worker thread: a task that leaves thread state behind runs first on it.
		TaskEngine engine = new TaskEngine(1);
		CountDownLatch leftOver = new CountDownLatch(1);
		engine.schedule("LeavesThreadState", new Task() {
			@Override
			public void executeTask(TaskContext context) {
				MDHThreadLocal.setAdditionalInfo("left over", "true");
				leftOver.countDown();
			}

			@Override
			public void stopTask() {
			}
		}, new ScheduleEvents(), 0, 1, TimeUnit.HOURS);
		// Waits until the planting task has run, so that it goes ahead of the monitoring tasks on
		// the single worker.
		assertTrue(leftOver.await(10, TimeUnit.SECONDS));

		// This must be set before scheduleTasks receives the settings.
		settings.setProperty("querymonitoring.initial.delay.seconds", "0");
		ServiceDeskServer.scheduleTasks(engine, settings);
		long deadline = System.currentTimeMillis() + 60000;
		// Polls every 100 ms for at most 60 s; on timeout the loop just ends and the assertions
		// below fail.
		while (messages.stream().noneMatch(m -> m.startsWith("Missing index recreation done")) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		// Loggers are shared across the process by name, so the handler is detached before later
		// tests log.
		monitoringLogger.removeHandler(handler);
		indexLogger.removeHandler(handler);

		JSONObject reports = new JSONObject();
		for (String message : messages) {
			if (message.startsWith("{")) {
				JSONObject report = new JSONObject(message);
				// Each report is one JSON object whose only key is its title; a later report with
				// the same title replaces the earlier one here.
				reports.put(report.keys().next(), report.get(report.keys().next()));
			}
		}
		for (String title : new String[] { "Version", "Pg Settings", "Dead Tuple Ratio", "Slow Query By Time per Call", "Slow Query By Total Time" }) {
			assertTrue(reports.has(title), title);
		}
		JSONArray slowQueries = reports.getJSONArray("Slow Query By Total Time");
		JSONObject probe = null;
		JSONObject upgrades = null;
		for (int i = 0; i < slowQueries.length(); i++) {
			String query = slowQueries.getJSONObject(i).getString("Query");
			// The "AS upgrades" statement also contains "FROM JobScheduler WHERE STATUS", so it
			// must be tested first or it would be taken for the probe.
			if (query.contains("AS upgrades")) {
				upgrades = slowQueries.getJSONObject(i);
			} else if (query.contains("FROM JobScheduler WHERE STATUS")) {
				probe = slowQueries.getJSONObject(i);
			}
		}
		assertEquals(501, probe.getInt("Calls"), slowQueries.toString());
		assertEquals(501, upgrades.getInt("Calls"), slowQueries.toString());
		assertTrue(messages.contains("Successfully reseted pg stat"));
		assertTrue(threadStateSeen.stream().allMatch(state -> state == null));
		assertTrue(SDQueryExecutor.<Boolean>execQuery("SELECT 1 FROM pg_indexes WHERE indexname = 'jobscheduler_status'", ds -> ds.next()));
		// The lambda returns -1 when no row comes back, which also fails against 0.
		assertEquals(0L, (long) SDQueryExecutor.execQuery("SELECT count(*) FROM pg_stat_statements WHERE query LIKE '%FROM JobScheduler WHERE STATUS%'",
				ds -> ds.next() ? ((Number) ds.getValue(1)).longValue() : -1L));
	}
}
