package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * <p>
 * DAO factory for the attribute ApplicationSpecificInformation.
 * <p>
 * Members 
 * factory - a singleton for this factory class
 * className - name of this class used for messages, debug, etc.
 * debug - debug.
 * retryLimit, maxMultiValues read from properties.
 */
class ApplicationSpecificInformationFactory {
	/**
	 * Lazily created by getInstance with no synchronization, so two threads calling it first at
	 * the same time can each build an instance.
	 */
	private static ApplicationSpecificInformationFactory factory = null;
	private static final String className = ApplicationSpecificInformationFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * A bad or missing property value falls back to RETRYLIMITDEFAULT; a configured value of 1 or
	 * less makes the first duplicate key rethrow.
	 */
	private static int retryLimit;	// Number of retries if multiple threads race to populate ApplicationSpecificInformation row list for same uuid
	private static final int RETRYLIMITDEFAULT = 4;	// Default number of retries if multiple threads race to populate ApplicationSpecificInformation.
	private static int maxMultiValues;	//  Max list entries for ApplicationSpecificInformation for same uuid
	private static final int MAX_MULTI_VALUES = 32;	//  Default max list entries for ApplicationSpecificInformation for same uuid
	private static final int INVALID_INDEX= -1;
	
	static {
		String retryLimitS = null;
		try {
			retryLimitS = (String) DataStoreConfig.getInstance().get("mv.attribute.retry.constraint");
		} catch (TklmDataStoreException e) {}		
		if (retryLimitS == null) {
			// default;
			retryLimit = RETRYLIMITDEFAULT;
		} else {
			try {
				retryLimit = Integer.parseInt(retryLimitS);
			} catch (NumberFormatException nfe) {
				retryLimit = RETRYLIMITDEFAULT;
			}
		}

		String maxMultiValuesS = null;
		try {
			maxMultiValuesS = (String) DataStoreConfig.getInstance().get("mv.attribute.max.values");
		} catch (TklmDataStoreException e) {}
		if (maxMultiValuesS == null) {
			// default;
			maxMultiValues = MAX_MULTI_VALUES;
		} else {
			try {
				// No range check is made, so a value of 0 or below means any existing row counts
				// as having no room, and create throws TooManyValuesException.
				maxMultiValues = Integer.parseInt(maxMultiValuesS);
			} catch (NumberFormatException nfe) {
				maxMultiValues = MAX_MULTI_VALUES;
			}
		}
	};
	
	/**
	 * 
	 * @return the instance for this factory class.
	 */
	public static ApplicationSpecificInformationFactory getInstance() {
		if (factory == null) {
			factory = new ApplicationSpecificInformationFactory();
		}
		return factory;
	}

	/**
	 * <p>
	 * Creates the provided list of ApplicationSpecificInformationValue (KMT_KMIP_ATTR_APPINFO table rows).
	 * <p>
	 * @param objectUuid the uuid.
	 * @param appID the ApplicationSpecificInformation containing the list of ApplicationSpecificInformationValues to insert.
	 * @return ApplicationSpecificInformation object or null
	 * @throws TklmDataStoreException
	 */
	ApplicationSpecificInformation create(String objectUuid, ApplicationSpecificInformation appID) throws TklmDataStoreException {
		final String methodName = "create(String, ApplicationSpecificInformation)";
		ApplicationSpecificInformation response= new ApplicationSpecificInformation();

		if (appID == null) {
			return null;
		}
		debug.entry("klmstoreapi", className, methodName, new Object[]{objectUuid, appID.toString()});

		NamedParameters params = getQueryNamedParametersMap(objectUuid);
		// Rows come highest INDEX_ID first, which is what the hole search below depends on.
		String [] orderBy = {"INDEX_ID", " DESC " };
		ResultSet rs = null;
		int insertTries = 0;
		// highest value + 1st new value + 2nd new value +...
		boolean tabulaRasa = true; // stays true while no rows exist yet for this uuid
		Iterator<IndexedAttributeValue> iter = appID.getIterator();
		IndexedAttributeValue pending = null; // value taken from the iterator but not yet stored
		// Starting prevIndex at maxMultiValues lets a top row below maxMultiValues - 1 leave a gap
		// above it; with max 32 and a top row of 5, the next index is 6.
		int prevIndex = maxMultiValues;
		int selectedIndex = INVALID_INDEX;
		while (iter.hasNext() || pending != null) {
			// rs is closed and nulled in finally, so every pass, including a retry after a
			// duplicate key, searches again.
			if (rs == null) {
				try {
					rs = new Search().searchByANDFilter("KMT_KMIP_ATTR_APPINFO", null, params, orderBy, 0);
				} catch (TklmDataStoreException tdse) {
					debug.trace("klmstoreapi", className, methodName, tdse);
					rs = null;
				}
				prevIndex = maxMultiValues;
				selectedIndex = INVALID_INDEX;
			}
			try {
				boolean haveRow=false;
				try {
					haveRow = (rs != null && rs.next());
				} catch (SQLException sqlException) {}
				if (haveRow) {
					while (true) {
						tabulaRasa = false;
						int currentIndex = rs.getInt("INDEX_ID");
						// A gap of more than one means at least one free index sits directly above
						// currentIndex. With rows 7 and 4 the gap is 3, so 5 is chosen.
						if (prevIndex - currentIndex > 1 ) {
							// hole in the list, place value here
							selectedIndex = currentIndex+1;
						} else {
							// check current index
							prevIndex = currentIndex;
							if (rs.next()) {
							    continue;
							} else if (currentIndex > 0) {
							    // free indexes below the lowest row, place value at 0
							    selectedIndex = 0;
							}
						}
						// Rows run without a gap down to the last one, for example 31 through 0
						// with max 32, so no index is free.
						if (selectedIndex == INVALID_INDEX) {
							throw new TooManyValuesException("CTGKM1531E");
						}
						break;
					}
				} else {
					// no rows, start a new list of values
					selectedIndex = 0;
				}

				NamedParameters np = new NamedParameters();
				np.addParam("MANAGED_OBJECT_UUID", objectUuid);
				// In the empty-list case every value is written in one pass with consecutive
				// indexes 0, 1, 2 and so on; otherwise only one value is written per pass.
				do {
					IndexedAttributeValue indexedAV = (pending != null) ? pending : iter.next();
					pending = indexedAV;
					np.addParam("APP_INFO",  ((ApplicationSpecificInformation.ApplicationSpecificInformationValue) indexedAV.getAVI()).getIdentifier());
					np.addParam("APP_NAMESPACE", ((ApplicationSpecificInformation.ApplicationSpecificInformationValue) indexedAV.getAVI()).getNamespace());
					np.addParam("INDEX_ID", selectedIndex);
					Insert insert = new Insert();
					insert.execute("KMT_KMIP_ATTR_APPINFO", "", np);
					// The returned object holds the indexes actually used, which may differ from
					// the indexes on the input.
					response.addEntry(new IndexedAttributeValue(selectedIndex++, indexedAV.getAVI()));
					pending = null;
				}  while (iter.hasNext() && tabulaRasa);
			} catch (SQLException sqlException) {
				String sqlState = sqlException.getSQLState();
				System.err.println("SQLState = " + sqlState);
				sqlException.printStackTrace();
				// SQLState 23505 is the SQL standard code for a unique constraint violation. Here
				// the loop searches again until retryLimit tries are used; other errors go to the
				// default handler.
				if (!"23505".equals(sqlState) || ++insertTries >= retryLimit) {
					Utils.defaultSqlExceptionHandler(ApplicationSpecificInformationFactory.class.getName(), methodName, sqlException);
				}
			} catch (TklmDataStoreException tklmException) {
				// Create fails if another thread inserted a row with the same index first.
				// Test for Duplicate key in the embedded SQLException object from the TklmDataStoreException.
				Throwable t = tklmException.getCause();
				if (t != null && t instanceof SQLException) {
					SQLException sqlException = (SQLException) t;
					String sqlState = sqlException.getSQLState();
					if ("23505".equals(sqlState)) {
						// Duplicate key
						insertTries++;
						// A duplicate means another writer took this index. The value that was
						// taken from the iterator is inserted again on the retry.
						if (insertTries < retryLimit) {
							// retry with a fresh search
						} else {
							throw tklmException;
						}
					} else {
						throw tklmException;
					}
				} else {
					throw tklmException;
				}
			} finally {
				try {
					if (rs != null) {
						// The statement is closed along with the result set, so the next search
						// starts with a new statement.
						rs.getStatement().close();
						rs.close();
					}
				} catch (SQLException sqlException) {}
				rs = null;
			}
		}

		debug.exit("klmstoreapi", className, methodName, (response == null ? null : response.toString()));
		 return response;
	}
	
	/**
	 * Generate source of query for search.
	 * @param objectUuid
	 * @return NamedParameters used for query.
	 */
	private NamedParameters getQueryNamedParametersMap(String objectUuid) {
		final String methodName = "getQueryNamedParametersMap(String)";
		debug.entry("klmstoreapi", className, methodName);
		NamedParameters np = new NamedParameters();
		np.addParam("MANAGED_OBJECT_UUID", objectUuid);
		return np;
	}
}
