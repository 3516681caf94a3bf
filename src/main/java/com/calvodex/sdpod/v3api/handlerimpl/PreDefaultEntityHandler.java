/*
 * The operations every entity handler answers besides get, list and update.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

public class PreDefaultEntityHandler {

	public enum DefaultOperations {
		METAINFO, HISTORY, ALLOWED_VALUES
	}
}
