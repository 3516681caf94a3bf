/*
 * Integration keys: named keys that outside systems call the API with, in IntegrationKeyDefinition.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class IntegrationKeyUtil {

	private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

	public static IntegrationKeyUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The IntegrationKeyDefinition row of the key; empty for an unknown key.
	 */
	public DataObject getIntegrationKeyInfo(String integrationKey) throws Exception {
		return DataAccessUtil.getInstance().get("IntegrationKeyDefinition",
				new Criteria(Column.getColumn("IntegrationKeyDefinition", "INTEGRATION_KEY"), integrationKey, 0));
	}
}
