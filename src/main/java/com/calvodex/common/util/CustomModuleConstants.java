/*
 * Constants of custom modules.
 */
package com.calvodex.common.util;

public class CustomModuleConstants {

	/**
	 * A custom module holds ordinary records, or configuration that other modules look up.
	 */
	public enum CustomEntityType {
		DEFAULT, CONFIGURATION
	}
}
