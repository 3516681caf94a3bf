/*
 * The fill parameters of a summary report in the MSP/SCP editions, kept in the order they were
 * added; it is cached as the user's preview map and handed to the custom data sources.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.LinkedHashMap;

public class ReportParamMap extends LinkedHashMap<Object, Object> {

	private static final long serialVersionUID = 1L;
}
