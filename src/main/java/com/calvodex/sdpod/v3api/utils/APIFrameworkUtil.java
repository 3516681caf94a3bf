/*
 * Helpers of the v3 API framework.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class APIFrameworkUtil {

	/**
	 * A convenience operation needs the right of the operation it is allowed under.
	 */
	public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String convenienceOperationName,
			boolean isBulk) {
		return new AuthInfo(entity, operation);
	}

	/**
	 * Both criteria ANDed; either may be null.
	 */
	public static Criteria mergeCriteria(Criteria criteria, Criteria other) {
		return criteria == null ? other : criteria.and(other);
	}
}
