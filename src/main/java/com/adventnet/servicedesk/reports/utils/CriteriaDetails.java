/*
 * One filter condition of a custom report as designed: the column, the operator id and its name,
 * the value text, and "and"/"or" joining it to the previous condition. The fields are public and
 * callers fill them directly.
 */
package com.adventnet.servicedesk.reports.utils;

public class CriteriaDetails {

	public Long columnID = null;
	/**
	 * Operator id as text, for example "25" for "greater or equal".
	 */
	public String criteriaID = null;
	public String criteriaName = null;
	public String value = null;
	public String matchType = null;

	public CriteriaDetails() {
	}
}
