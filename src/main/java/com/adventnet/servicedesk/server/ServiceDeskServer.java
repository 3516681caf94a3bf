/*
 * The program's start: reads the settings, connects to PostgreSQL and lays the schema when it is
 * absent, starts the task engine with the program's schedules and the job scheduler, and serves
 * HTTP with an embedded Jetty.
 */
package com.adventnet.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.reports.ReportServlet;
import com.adventnet.taskengine.TaskEngine;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.servicedesk.task.QueryMonitoringTask;
import com.calvodex.servicedesk.task.ServiceDeskScheduleEvents;
import com.calvodex.servicedesk.task.UserAuditBufferDrainTask;
import com.calvodex.servicedesk.task.UserAuditTableMetricsTask;

import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class ServiceDeskServer {

	private static final Logger LOGGER = Logger.getLogger(ServiceDeskServer.class.getName());

	/**
	 * Replaced by each loadSettings call, so getSettings returns the latest load, or an empty
	 * Properties before any load.
	 */
	private static Properties settings = new Properties();

	/**
	 * The settings the program was started with.
	 */
	public static Properties getSettings() {
		return settings;
	}

	public static void main(String[] args) throws Exception {
		// The optional first argument is the settings path; without it the default path is
		// resolved against the working directory.
		Properties settings = loadSettings(args.length > 0 ? args[0] : "conf/servicedesk.properties");
		openDatabase(settings);

		// Steps run in this order and any failure stops the rest; a missing numeric key makes
		// parseInt or parseLong throw NumberFormatException before that part starts.
		TaskEngine taskEngine = TaskEngine.start(Integer.parseInt(settings.getProperty("taskengine.threads")));
		scheduleTasks(taskEngine, settings);

		new JobScheduler().start(Long.parseLong(settings.getProperty("jobscheduler.poll.seconds")));

		Server server = startHttp(Integer.parseInt(settings.getProperty("http.port")));
		LOGGER.log(Level.INFO, "Service desk answers on port {0}", settings.getProperty("http.port"));
		// join blocks the main thread until Jetty stops, which keeps the process running.
		server.join();
	}

	/**
	 * Jetty with the program's servlets, answering on the port.
	 */
	public static Server startHttp(int port) throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(APIServlet.class, "/api/v3/*");
		context.addServlet(ReportServlet.class, "/reports/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static Properties loadSettings(String path) throws Exception {
		settings = new Properties();
		try (Reader reader = new FileReader(path, StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		// Each key present in the file can be overridden by a system property of the same name,
		// e.g. -Dhttp.port=9090 replaces the file's http.port; keys absent from the file are never
		// taken from system properties.
		for (String name : settings.stringPropertyNames()) {
			settings.setProperty(name, System.getProperty(name, settings.getProperty(name)));
		}
		return settings;
	}

	/**
	 * Points RelationalAPI at the database of the settings, creating the database when it does
	 * not exist and laying the schema when its tables are absent.
	 */
	public static void openDatabase(Properties settings) throws Exception {
		String url = settings.getProperty("db.url");
		String user = settings.getProperty("db.user");
		String password = settings.getProperty("db.password");
		RelationalAPI.getInstance().initialize(url, user, password);
		// A first connection tests whether the database exists; SQLSTATE 3D000 (invalid catalog
		// name) means it does not, and any other failure is thrown on.
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			LOGGER.log(Level.FINE, "Connected to {0}", connection.getCatalog());
		} catch (SQLException e) {
			if (!"3D000".equals(e.getSQLState())) {
				throw e;
			}
			String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("\\?.*", "");
			try (Connection connection = DriverManager.getConnection(url.replace("/" + name, "/postgres"), user, password);
					Statement statement = connection.createStatement()) {
				// Double quotes make PostgreSQL keep the name's exact case.
				statement.execute("CREATE DATABASE \"" + name + "\"");
			}
			LOGGER.log(Level.INFO, "Created database {0}", name);
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				Statement statement = connection.createStatement()) {
			// The globalconfig table stands for the whole schema; the lowercase name matches how
			// PostgreSQL stores unquoted identifiers.
			if (!connection.getMetaData().getTables(null, null, "globalconfig", null).next()) {
				// The whole script is sent as a single statement string.
				statement.execute(readSchema());
				LOGGER.info("Laid the schema");
			}
		}
	}

	public static String readSchema() throws Exception {
		// Read from the root of the classpath.
		try (InputStream in = ServiceDeskServer.class.getResourceAsStream("/schema.sql")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The program's schedules and task templates in the task engine.
	 */
	public static void scheduleTasks(TaskEngine taskEngine, Properties settings) {
		taskEngine.schedule("QueryMonitoringSchedule", new QueryMonitoringTask(), new ServiceDeskScheduleEvents(),
				Long.parseLong(settings.getProperty("querymonitoring.initial.delay.seconds")),
				Long.parseLong(settings.getProperty("querymonitoring.period.seconds")), TimeUnit.SECONDS);
		long metricsPeriod = Long.parseLong(settings.getProperty("useraudit.metrics.period.seconds"));
		// The metrics schedule uses its period as its first delay too, so the first run comes one
		// period after start.
		taskEngine.schedule("UserAuditTableMetricsSchedule", new UserAuditTableMetricsTask(), new ServiceDeskScheduleEvents(), metricsPeriod, metricsPeriod,
				TimeUnit.SECONDS);
		// Unlike the two schedules above, this passes a constructor reference rather than a task
		// instance, and only a period with no initial delay.
		taskEngine.registerTemplate("UserAuditBufferDrain", UserAuditBufferDrainTask::new, new ServiceDeskScheduleEvents(),
				Long.parseLong(settings.getProperty("useraudit.drain.period.seconds")), TimeUnit.SECONDS);
	}
}
