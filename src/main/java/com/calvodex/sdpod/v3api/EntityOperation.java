/*
 * The operation of a v3 API call: GET reads, ADD is a POST, UPDATE a PUT.
 */
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
	ADD, UPDATE, GET
}
