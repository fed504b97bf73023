/*
 * Stores one row linking a managed object to a name UUID and returns the INDEX_ID chosen for it,
 * or -1 when either UUID is null. Each pass searches the object's rows in descending index order,
 * takes a free index below maxNameValues and inserts. A duplicate-key failure (SQLState 23505) on
 * insert starts another pass, until retryLimit failures are counted. Both limits are read once
 * from DataStoreConfig when the class loads.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class NameInstanceFactory {

	private static NameInstanceFactory factory = null;
	private static final String className = NameInstanceFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Constant to determine how many times an insert into the database should be retried if the error reported back from the database
	 * is a duplicate key constraint.
	 */
	private static int retryLimit;
	private static final int RETRYLIMITDEFAULT = 4;
	static {
		String retryLimitS = null;
		try {
			// A missing, unreadable or non-numeric value falls back to 4.
			retryLimitS = (String)DataStoreConfig.getInstance().get("mv.attribute.retry.constraint");
		} catch (TklmDataStoreException e) {
			retryLimitS = null;
		}
		if (retryLimitS == null) {
			retryLimit = RETRYLIMITDEFAULT;
		}
		else {
			try {
				retryLimit = Integer.parseInt(retryLimitS);
			} catch (NumberFormatException nfe) {
				retryLimit = RETRYLIMITDEFAULT;
			}
		}		
	}

	private static int maxNameValues;
	private static final int MAX_NAME_VALUES = 32;
	static {
		String maxNameValuesS = null;
		try {
			// The value is the exclusive upper bound on INDEX_ID and defaults to 32 in the same
			// way.
			maxNameValuesS = (String)DataStoreConfig.getInstance().get("object.name.max.values");
		} catch (TklmDataStoreException e) {
			maxNameValuesS = null;
		}
		if (maxNameValuesS == null) {
			maxNameValues = MAX_NAME_VALUES;
		}
		else {
			try {
				maxNameValues = Integer.parseInt(maxNameValuesS);
			} catch (NumberFormatException nfe) {
				maxNameValues = MAX_NAME_VALUES;
			}
		}		
	}
	private static final int INVALID_INDEX = -1;

	public static NameInstanceFactory getInstance() {
		if (factory == null){
			factory = new NameInstanceFactory();
		}
		return factory;
	}

	/*
	 * This method stores a name instance for the specified objectUuid in the database and returns its index
	 */
	int create(String objectUuid, String nameUuid) throws TklmDataStoreException {

		String methodName = "create(objectUuid, nameUuid)";

		int response = INVALID_INDEX;
		// Null input returns -1 before tracing or any database access.
		if (objectUuid == null || nameUuid == null) return response;
		debug.entry("klmstoreapi", className,methodName,new Object[]{objectUuid, nameUuid});
		String orderBy[] = {NameInstanceEntity.COLUMN_INDEX," DESC "};
		ResultSet rs = null;
		int insertTries = 0;
		int prevIndex = maxNameValues;
		int selectedIndex = INVALID_INDEX;
		boolean haveRow = false;
		NamedParameters params = getQueryNamedParametersMap(objectUuid);
		while(true) {
			haveRow = false;
			// The search sits outside the try, so a failure here propagates without a retry.
			rs = new Search().searchByANDFilter(NameInstanceEntity.TABLE_NAME, null, params, orderBy, 0);
			try {
				try {
					// An SQLException from the first next() is swallowed and treated as no rows,
					// giving index 0.
					haveRow = rs!=null && rs.next();
				} catch (SQLException sqlException) {
					
				}
				if (haveRow) {
					// walk the indexes in descending order and take the first free slot below a used one
					do {
						// Example with bound 32: rows 31, 29 move prevIndex to 31, then 31−29 = 2
						// > 1, so 30 is chosen; a lone row 4 gives 32−4 > 1, so 5.
						int currentIndex= rs.getInt(NameInstanceEntity.COLUMN_INDEX);
						if((prevIndex-currentIndex) > 1) {
							selectedIndex = currentIndex+1;
							break;
						} else {
							prevIndex = currentIndex;
						}
					} while(rs.next());
					// Unlike LinkFactory, rows with no gap below the bound, e.g. 31 and 30, end in
					// TooManyValuesException rather than taking the slot below.
					if (selectedIndex == INVALID_INDEX) {
						throw new TooManyValuesException("CTGKM1531E");
					}
				} else {
					selectedIndex=0;
				}
				NamedParameters np = new NamedParameters();
				np.addParam(NameInstanceEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
				np.addParam(NameInstanceEntity.COLUMN_NAME_UUID, nameUuid);
				np.addParam(NameInstanceEntity.COLUMN_INDEX, selectedIndex);
				Insert insert = new Insert();
				insert.execute(NameInstanceEntity.TABLE_NAME, "", np);
				// The index just inserted is returned, and break leaves the retry loop.
				response = selectedIndex++;
				break;
			} catch (SQLException sqlException) {
				// If the shared handler returns rather than throwing, the loop runs another pass.
				Utils.defaultSqlExceptionHandler(ObjectNameFactory.class.getName(), methodName, sqlException);
			} catch (TklmDataStoreException tklmException) {
				Throwable t = tklmException.getCause();
				if (t!=null && t instanceof SQLException) {
					SQLException sqlException = (SQLException) t;
					String sqlState = sqlException.getSQLState();
					if ("23505".equals(sqlState)) {
						// With retryLimit 4, the first three duplicate-key failures continue and
						// the fourth is rethrown; continue still runs the finally block, so each
						// pass searches afresh.
						++insertTries;
						if (insertTries < retryLimit) {
							continue;  //retry immediately
						}
					}
					throw tklmException;
				}
				throw tklmException;
			} finally {
				try {
					if (rs != null) {
						rs.getStatement().close();
						rs.close();
					}
				} catch (SQLException ignore) {
				}
				rs = null;
			}
		}
		debug.exit("klmstoreapi",className,methodName);
		return response;
	}
	
	/**
	 * Filters on the managed object UUID, so the search returns every name row of that object.
	 */
	private NamedParameters getQueryNamedParametersMap(String objectUuid) {
		String methodName = "getQueryNamedParametersMap(String)";
		debug.entry("klmstoreapi",className,methodName);
		NamedParameters np = new NamedParameters();
		np.addParam(NameInstanceEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
		return(np);
	}
}
