/*
 * Per-thread state of the helpdesk context that a request, job or task runs in.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

public class MDHThreadLocal {

	private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);
	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();
	private static final ThreadLocal<String> INTEGRATION_KEY = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> ALL_AI_AGENTS = new ThreadLocal<>();

	/**
	 * The integration key the current call was made with, null for a signed-in user.
	 */
	public static String getIntegrationKey() {
		return INTEGRATION_KEY.get();
	}

	public static void setIntegrationKey(String integrationKey) {
		INTEGRATION_KEY.set(integrationKey);
	}

	// This program has neither a directory of all helpdesks nor org-admin operations.
	public static boolean isESMDirectory() {
		return false;
	}

	public static boolean isOrgAdminOperationEnabled() {
		return false;
	}

	/**
	 * Whether user lookups of the thread take in the AI agents as well.
	 */
	public static Boolean isAllAIAgentsEnabled() {
		return ALL_AI_AGENTS.get();
	}

	public static void fetchAllAIAgents(Boolean enabled) {
		ALL_AI_AGENTS.set(enabled);
	}

	/**
	 * The helpdesk (portal) the thread works for: -1, none, as nothing puts a thread into one.
	 */
	public static Long getHelpdesk() {
		return -1L;
	}

	public static Long getUserId() {
		return USER_ID.get();
	}

	public static void setUserId(Long userId) {
		USER_ID.set(userId);
	}

	public static void setAdditionalInfo(String key, Object value) {
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static Object getAdditionalInfo(String key) {
		return ADDITIONAL_INFO.get().get(key);
	}

	public static void removeAdditionalInfo(String key) {
		ADDITIONAL_INFO.get().remove(key);
	}

	/**
	 * Clears all state of the current thread.
	 */
	public static void remove() {
		ADDITIONAL_INFO.remove();
		USER_ID.remove();
		INTEGRATION_KEY.remove();
		ALL_AI_AGENTS.remove();
	}
}
