/*
 * Reads the usage limits row of a managed object from KMT_KMIP_ATTR_USAGELIMIT and turns it back
 * into a UsageLimits. It undoes the one-based type and the BigDecimal storage used by
 * UsageLimitFactory and UsageLimitEntity.update.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

class UsageLimitSearch {
	private static final String CLASS_NAME = UsageLimitSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private static UsageLimitSearch theInstance = null;

	private UsageLimitSearch() {
	}

	public static UsageLimitSearch getInstance() {
		if (theInstance == null) {
			theInstance = new UsageLimitSearch();
		}
		return theInstance;
	}

	/**
	 * Returns null when the object has no row. When several rows match, each replaces the previous
	 * result, so the last one read is returned.
	 */
	public UsageLimits lookup(String uuid) throws TklmDataStoreException {
		final String methodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });
		
		UsageLimits result = null;
		Search search = new Search();
		ResultSet rs = search.lookup(UsageLimitEntity.TABLE_NAME, null, UsageLimitEntity.COLUMN_MANAGED_OBJECT_UUID,
				uuid);
		try {
			while (rs.next()) {
				// A stored 2 maps to values()[1]. A stored 0, or a value above the number of
				// types, makes the array index throw ArrayIndexOutOfBoundsException.
				int usageType = rs.getInt(UsageLimitEntity.COLUMN_USAGE_LIMIT_TYPE);
				BigDecimal usageTotal = rs.getBigDecimal(UsageLimitEntity.COLUMN_USAGE_TOTAL);
				BigDecimal usageValue = rs.getBigDecimal(UsageLimitEntity.COLUMN_USAGE_VALUE);
				// The stored type is one-based
				result = new UsageLimits(new UsageLimits.UsageLimitsValue(UsageLimits.Type.values()[--usageType],
						Long.valueOf(usageTotal.longValue()), Long.valueOf(usageValue.longValue())));
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null) {
					// Closing the statement also closes its ResultSet under JDBC, and close errors
					// are masked so they never replace the lookup result.
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException e) {				
				// Mask close exception
			}
			rs = null;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
		return result;
	}
}
