/*
 * Recreates the indexes that the schema file defines and the database lacks, for instance after
 * an index was dropped by hand.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans the schema text for CREATE INDEX statements and reruns each one whose index the current
 * PostgreSQL schema lacks, logging each recreated index and then the total; one shared instance
 * does the work.
 */
public class RecreateMissingIndex {

	private static final Logger LOGGER = Logger.getLogger(RecreateMissingIndex.class.getName());

	/**
	 * Group 1 captures the index name; the whole match, up to the first semicolon, is the
	 * statement that is rerun.
	 */
	private static final Pattern INDEX_DEFINITION = Pattern.compile(
			"CREATE\\s+(?:UNIQUE\\s+)?INDEX\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+)\\s+ON\\s+[^;]+;", Pattern.CASE_INSENSITIVE);

	private static final RecreateMissingIndex INSTANCE = new RecreateMissingIndex();

	public static RecreateMissingIndex getInstance() {
		return INSTANCE;
	}

	public void createMissingIndexes() throws Exception {
		Matcher matcher = INDEX_DEFINITION.matcher(ServiceDeskServer.readSchema());
		int created = 0;
		while (matcher.find()) {
			String indexName = matcher.group(1);
			// PostgreSQL folds unquoted index names to lower case, so the name is lowered before
			// the match; any row found means the index exists.
			boolean present = SDQueryExecutor.execQuery("SELECT 1 FROM pg_indexes WHERE schemaname = current_schema() AND indexname = lower(?)",
					ds -> ds.next(), indexName);
			if (!present) {
				SDQueryExecutor.execUpdate(matcher.group());
				LOGGER.log(Level.INFO, "Recreated missing index {0}", indexName);
				created++;
			}
		}
		LOGGER.log(Level.INFO, "Missing index recreation done, {0} index(es) recreated", created);
	}
}
