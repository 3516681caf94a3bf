/*
 * The form of the summary report designer's page. The designer names it only as the type of a
 * parameter that its date-filter loader does not read.
 */
package com.adventnet.servicedesk.reports.form;

public class SummaryReportHandlerForm {
}
