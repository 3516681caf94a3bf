/*
 * Per-thread state of the helpdesk context that a request, job or task runs in.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

public class MDHThreadLocal {

	private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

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
	}
}
