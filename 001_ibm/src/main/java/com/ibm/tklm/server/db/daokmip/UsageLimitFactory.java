/*
 * Inserts one KMT_KMIP_ATTR_USAGELIMIT row for a managed object from a UsageLimits value, using
 * the column names defined on UsageLimitEntity, and hands back the same UsageLimits it was given.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

import java.math.BigDecimal;

class UsageLimitFactory {
	private static UsageLimitFactory factory = null;
	private static final String className = UsageLimitFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	
	
	public static UsageLimitFactory getInstance() {
		if (factory == null) {
			factory = new UsageLimitFactory();
		}
		return factory;
	}
	
	/**
	 * Null limits give null with no insert and no logging. Otherwise the type is written as
	 * ordinal plus one, so ordinal 2 becomes 3, and total and current value are written as
	 * BigDecimals of their long values.
	 */
	UsageLimits create(String objectUuid, UsageLimits usageLimits) throws TklmDataStoreException {
		final String methodName = "create(String, UsageLimits)";
		if (usageLimits == null) {
			return null;
		}
		debug.entry("klmstoreapi", className, methodName, new Object[] { objectUuid, usageLimits.toString() });
		
		NamedParameters np = new NamedParameters();
		np.addParam(UsageLimitEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
		UsageLimits.UsageLimitsValue usageLimitsValue = usageLimits.getValue();
		UsageLimits.Type type = usageLimitsValue.getType();
		np.addParam(UsageLimitEntity.COLUMN_USAGE_LIMIT_TYPE, type.ordinal() + 1/*start at 0*/);		
		np.addParam(UsageLimitEntity.COLUMN_USAGE_TOTAL, new BigDecimal(usageLimitsValue.getTotal().longValue()));
		np.addParam(UsageLimitEntity.COLUMN_USAGE_VALUE, new BigDecimal(usageLimitsValue.getCurrent().longValue()));
		Insert insert = new Insert();
		insert.execute(UsageLimitEntity.TABLE_NAME, "", np);
		debug.exit("klmstoreapi", className, methodName, usageLimits == null ? null : usageLimits.toString());
		// The returned object is the input itself, not a copy read back from the table.
		return usageLimits;
	}

}
