/*
 * A process-wide cache of values read from tables; an entry is dropped as soon as one of the
 * tables it was read from is written.
 */
package com.adventnet.servicedesk.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheUtil {

	private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();
	private static final Map<String, List<String>> TABLES = new ConcurrentHashMap<>();

	/**
	 * Null when the key is not cached.
	 */
	public static Object getFromCache(String key) {
		return VALUES.get(key);
	}

	public static void addToCache(String key, Object value, List<String> tables) {
		TABLES.put(key, tables);
		VALUES.put(key, value);
	}

	/**
	 * Drops every entry read from the table.
	 */
	public static void tableWritten(String tableName) {
		TABLES.forEach((key, tables) -> {
			if (tables.stream().anyMatch(tableName::equalsIgnoreCase)) {
				VALUES.remove(key);
				TABLES.remove(key);
			}
		});
	}
}
