/*
 * Per-thread state of the helpdesk context that a request, job or task runs in.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

public class MDHThreadLocal {

	private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);
	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();

	/**
	 * The helpdesk (portal) the thread works for, null when there is none.
	 */
	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdesk(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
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
		HELPDESK.remove();
		USER_ID.remove();
	}
}
