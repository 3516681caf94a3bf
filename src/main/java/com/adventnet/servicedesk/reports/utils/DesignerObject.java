/*
 * The report designer of each user, kept for the user's later calls.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DesignerObject {

	private static final Map<Long, CoreReportDesigner> DESIGNERS = new ConcurrentHashMap<>();

	public static CoreReportDesigner getDesignerObject(Long userId) {
		return DESIGNERS.computeIfAbsent(userId, CoreReportDesigner::new);
	}
}
