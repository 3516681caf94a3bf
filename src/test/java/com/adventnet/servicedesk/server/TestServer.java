package com.adventnet.servicedesk.server;

import com.adventnet.taskengine.TaskEngine;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;

/**
 * The program started on the test database as the start joins it (task engine with the program's
 * schedules, Jetty with its servlets), answering on a free port.
 */
public class TestServer {

	private static int port;

	public static synchronized Properties start() throws Exception {
		Properties settings = TestDatabase.open();
		if (port == 0) {
			settings.setProperty("querymonitoring.initial.delay.seconds", "3600");
			settings.setProperty("useraudit.metrics.period.seconds", "3600");
			settings.setProperty("useraudit.drain.period.seconds", "1");
			ServiceDeskServer.scheduleTasks(TaskEngine.start(1), settings);
			port = ((ServerConnector) ServiceDeskServer.startHttp(0).getConnectors()[0]).getLocalPort();
		}
		return settings;
	}

	/**
	 * Calls the path (with its query string) as the user, and returns the answer's bytes.
	 */
	public static byte[] fetch(String method, String user, String pathAndQuery) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery)).header("X-User", user)
				.method(method, HttpRequest.BodyPublishers.noBody()).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	/**
	 * Calls /reports/action as the user with the parameters (name, value, name, value...), and
	 * returns the answer's text.
	 */
	public static String reports(String user, String action, String... params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			query.append(query.length() == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return new String(fetch("POST", user, "/reports/" + action + query), StandardCharsets.UTF_8);
	}

	/**
	 * Calls /api/v3/path as the user (a LOGIN_NAME) with the input_data, and returns the JSON
	 * answer.
	 */
	public static JSONObject call(String method, String user, String path, String inputData) throws Exception {
		String query = inputData == null ? "" : "?input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8);
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v3/" + path + query)).header("X-User", user)
				.method(method, HttpRequest.BodyPublishers.noBody()).build();
		return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
	}
}
