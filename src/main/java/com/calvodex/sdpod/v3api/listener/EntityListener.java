/*
 * What an entity's calls are observed by.
 */
package com.calvodex.sdpod.v3api.listener;

public interface EntityListener {
}
