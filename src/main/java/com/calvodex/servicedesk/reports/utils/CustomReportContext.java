/*
 * The report context that custom report exports carry; the designer marks a run with the parameter
 * isReportGeneration.
 */
package com.calvodex.servicedesk.reports.utils;

import net.sf.jasperreports.engine.SimpleReportContext;

public class CustomReportContext extends SimpleReportContext {
}
