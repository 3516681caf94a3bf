/*
 * The log of workflow operations, on java.util.logging.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WFLogger {

	private final Logger logger;

	private WFLogger(String name) {
		logger = Logger.getLogger(name);
	}

	/**
	 * Each call makes a new wrapper; java.util.logging returns the same underlying Logger for the
	 * same name.
	 */
	public static WFLogger getLogger(String name) {
		return new WFLogger(name);
	}

	public void logSevere(String message, Exception e) {
		logger.log(Level.SEVERE, message, e);
	}

	/**
	 * Logs the entity, record and operation of the current API call.
	 */
	public void logOperationInfo() {
		// Nothing is logged when the current thread has no API request in the context.
		APIRequest request = APIContext.getAPIRequest();
		if (request != null) {
			// The MessageFormat placeholders 0 to 3 take, in order, the convenience operation, the
			// entity name, the record id and the user id.
			logger.log(Level.INFO, "Workflow operation {0} on {1} {2} by user {3}",
					new Object[] { request.convenienceOperationName, request.entity.getName(), request.entityId, request.userId });
		}
	}

	public void log(String pattern, Object... arguments) {
		logger.log(Level.INFO, pattern, arguments);
	}
}
