/*
 * Features a module may have enabled; the lower-cased name is the key in APIEntity.FEATURES.
 */
package com.calvodex.servicedesk.utils;

public enum SDFeatureEnum {
	WORKFLOW
}
