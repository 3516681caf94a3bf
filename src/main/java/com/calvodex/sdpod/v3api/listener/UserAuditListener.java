/*
 * Marks an entity whose calls from the web client are recorded in the user audit log.
 */
package com.calvodex.sdpod.v3api.listener;

public class UserAuditListener implements EntityListener {
}
