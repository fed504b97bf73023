/*
 * Serves as the entry point for the usage limits attribute of a managed object, kept as rows of
 * KMT_KMIP_ATTR_USAGELIMIT keyed by the object UUID. Create is passed to UsageLimitFactory and
 * lookup to UsageLimitSearch, while update and deleteByUuid build their own column filters here.
 * The column name constants are shared by the factory and the search, so all three agree on the
 * table layout.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.server.db.dao.TklmEntity;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.math.BigDecimal;

public class UsageLimitEntity extends TklmEntity {

	public static final String TABLE_NAME = "KMT_KMIP_ATTR_USAGELIMIT";

	public static final String COLUMN_USAGE_VALUE = "USAGE_VALUE";
	public static final String COLUMN_USAGE_TOTAL = "USAGE_TOTAL";
	public static final String COLUMN_USAGE_LIMIT_TYPE = "USAGE_LIMIT_TYPE";
	public static final String COLUMN_MANAGED_OBJECT_UUID = "MANAGED_OBJECT_UUID";

	private static final String CLASS_NAME = UsageLimitEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private static UsageLimitEntity theInstance = null;

	private UsageLimitEntity() {
	}

	public static UsageLimitEntity getInstance() {
		if (theInstance == null) {
			theInstance = new UsageLimitEntity();
		}
		return theInstance;
	}

	/**
	 * Delegates to UsageLimitFactory and returns what it returns, which is null when usageLimits
	 * is null.
	 */
	public UsageLimits create(String objectUuid, UsageLimits usageLimits) throws TklmDataStoreException {
		final String methodName = "create(String, UsageLimits)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, usageLimits });
		UsageLimits newUsageLimits = UsageLimitFactory.getInstance().create(objectUuid, usageLimits);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, newUsageLimits);
		return newUsageLimits;
	}
	
	
	public UsageLimits lookup(String objectUuid) throws TklmDataStoreException {
		final String methodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid });
		UsageLimits usageLimits = UsageLimitSearch.getInstance().lookup(objectUuid);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, usageLimits);
		return usageLimits;
	}
	

	
	
	/**
	 * Overwrites type, total and current value on every row for the object UUID, then rereads
	 * through UsageLimitSearch, so the caller gets the stored state. If no row exists, the update
	 * matches nothing and the result is null.
	 */
	public UsageLimits update(String objectUuid, UsageLimits usageLimits) throws TklmDataStoreException {
		final String methodName = "update(String, UsageLimits)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { objectUuid, usageLimits });
		UsageLimits ans = null;
		NamedParameters updateThis = new NamedParameters();
		UsageLimits.UsageLimitsValue usageLimitsValue = usageLimits.getValue();
		UsageLimits.Type type = usageLimitsValue.getType();		
		// Stored one-based: a type with ordinal 0 is written as 1, and UsageLimitSearch subtracts
		// one when reading.
		updateThis.addParam(COLUMN_USAGE_LIMIT_TYPE, type.ordinal() + 1/*start at 0*/);
		// Total and current value are stored as whole-number BigDecimals taken from their long
		// values.
		updateThis.addParam(COLUMN_USAGE_TOTAL, new BigDecimal(usageLimitsValue.getTotal().longValue()));
		updateThis.addParam(COLUMN_USAGE_VALUE, new BigDecimal(usageLimitsValue.getCurrent().longValue()));		
		NamedParameters namedParams = new NamedParameters();
		namedParams.addParam(UsageLimitEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
		Update update = new Update();
		update.execute(UsageLimitEntity.TABLE_NAME, null, updateThis, namedParams);
		ans = UsageLimitSearch.getInstance().lookup(objectUuid);
		debug.exit("klmstoreapi", CLASS_NAME, methodName, ans);
		return ans;
	}

	
	/**
	 * Removes all usage limit rows of the object; a UUID with no rows matches nothing.
	 */
	public void deleteByUuid(String uuid) throws TklmDataStoreException {
		final String methodName = "deleteByUuid(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });
		
		NamedParameters params = new NamedParameters();
		params.addParam(UsageLimitEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
		Delete delete = new Delete();
		delete.deleteByANDFilter(UsageLimitEntity.TABLE_NAME, null, params);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, uuid);	
		
	}
	
}
