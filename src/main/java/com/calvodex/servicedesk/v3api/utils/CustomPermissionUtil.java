/*
 * Module rights of users: a user with the SDAdmin role may do everything; others may do what
 * SDUserModulePermission grants them on a custom module. Entities that are not custom modules
 * are open to every user.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

public class CustomPermissionUtil {

	public static boolean isUserAllowed(String entityName, EntityOperation operation, Object record, Long userId) throws Exception {
		return SDQueryExecutor.execQuery("SELECT NOT EXISTS (SELECT 1 FROM APIEntity WHERE NAME = ? AND MODULE_TYPE = 'custom')"
				+ " OR EXISTS (SELECT 1 FROM SDUserRole WHERE USERID = ? AND ROLE_NAME = 'SDAdmin')"
				+ " OR EXISTS (SELECT 1 FROM SDUserModulePermission WHERE USERID = ? AND ENTITY_NAME = ? AND OPERATION = ?)",
				ds -> ds.next() && (Boolean) ds.getValue(1), entityName, userId, userId, entityName, operation.name());
	}
}
