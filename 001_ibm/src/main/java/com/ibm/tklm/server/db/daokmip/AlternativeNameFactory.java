/*
 * Stores the values of a multi-valued alternative-name attribute as rows keyed by managed object
 * UUID, giving each row a free index below a configured ceiling. Each pass of create reads the
 * object's existing rows by descending index, picks a free slot, inserts, then closes the query so
 * the next pass sees fresh data. A unique-constraint violation leaves the same value pending, and
 * it is retried up to a configured limit. The returned AlternativeName holds each value with the
 * index it was stored under. Both limits are read once, when the class loads.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

class AlternativeNameFactory {

	private static AlternativeNameFactory factory = null;
	private static final String className = AlternativeNameFactory.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private static int retryLimit;
	private static final int RETRYLIMITDEFAULT = 4;
	private static int maxMultiValues;
	private static final int MAX_MULTI_VALUES = 32;
	private static final int INVALID_INDEX = -1;

	/******************************************************************************
	 *
	 * Static block that parses config options
	 *
	 ******************************************************************************/
	static {
		// A config key that is missing, cannot be read or does not parse as an integer falls back
		// to the default: 4 retries and 32 values.
		String retryLimitS = null;
		try {
			retryLimitS =
					(String) DataStoreConfig.getInstance().get("mv.attribute.retry.constraint");
		} catch (TklmDataStoreException e) {
		}

		if (retryLimitS == null)
			retryLimit = RETRYLIMITDEFAULT;
		else {
			try {
				retryLimit = Integer.parseInt(retryLimitS);
			} catch (NumberFormatException nfe) {
				retryLimit = RETRYLIMITDEFAULT;
			}
		}

		String maxMultiValuesS = null;
		try {
			maxMultiValuesS = (String) DataStoreConfig.getInstance().get("mv.attribute.max.values");
		} catch (TklmDataStoreException e) {
		}

		if (maxMultiValuesS == null)
			maxMultiValues = MAX_MULTI_VALUES;
		else {
			try {
				maxMultiValues = Integer.parseInt(maxMultiValuesS);
			} catch (NumberFormatException nfe) {
				maxMultiValues = MAX_MULTI_VALUES;
			}
		}
	}

	/**
	 * All we want members to do is call our new instance method.
	 */
	public static AlternativeNameFactory getInstance() {
		// The first call creates the one shared instance; later calls return it.
		if (factory == null) {
			factory = new AlternativeNameFactory();
		}
		return factory;
	}

	/**
	 * Stores the entries of the given AlternativeName under free indexes.
	 */
	AlternativeName create(String objectUuid, AlternativeName altName) throws TklmDataStoreException {

		final String methodName = "create(String, AlternativeName)";

		// A null attribute returns null before any tracing or database work.
		if (altName == null) {
			return null;
		}

		debug.entry("klmstoreapi", className, methodName,
				new Object[]{objectUuid, altName.toString()});

		AlternativeName response = new AlternativeName();;

		NamedParameters params = getQueryNamedParametersMap(objectUuid);
		// Descending order lets the scan walk down from the highest used index, looking for the
		// first gap.
		String[] orderBy = { AlternativeNameEntity.COLUMN_INDEX, " DESC " };
		ResultSet rs = null;
		int insertTries = 0;
		// Stays true only while no pass has found existing rows for this object. In that case one
		// pass inserts all remaining values under consecutive indexes 0, 1, 2 without querying
		// again.
		boolean tabulaRasa = true;

		Iterator<IndexedAttributeValue> iter = altName.getIterator();
		// Starts at the ceiling, so with the default of 32 a first row at 31 leaves no gap and
		// stored indexes stay within 0 to 31.
		int prevIndex = maxMultiValues;
		int selectedIndex = INVALID_INDEX;
		// Holds the value whose insert has not yet succeeded, so a retry reuses it instead of
		// advancing the iterator.
		IndexedAttributeValue pending = null;

		cont:
			while (pending != null || iter.hasNext()) {

				// A null result set means the previous pass closed it, so the rows are queried
				// again and the scan state is reset.
				if(rs == null) {
					try {
						rs = new Search().searchByANDFilter(
								AlternativeNameEntity.TABLE_NAME, null, params, orderBy, 0);
					} catch (TklmDataStoreException tdse) {
						debug.trace("klmstoreapi", className, methodName, tdse);
						rs = null;
					}
					prevIndex = maxMultiValues;
					selectedIndex = INVALID_INDEX;
				}

				try {
					boolean haveRow = false;
					try {
						haveRow = rs != null && rs.next();
					} catch (SQLException se) {
					}

					if(haveRow) {
						tabulaRasa = false;
						int currentIndex;

						do {
							currentIndex = rs.getInt(AlternativeNameEntity.COLUMN_INDEX);
							// Rows 31, 30, 28 with ceiling 32 give differences 1, 1 and 2. The gap
							// is found at row 28, so index 29 is chosen.
							if((prevIndex - currentIndex) > 1) {
								//create new object
								//need to insert between currentIndex and prevIndex
								selectedIndex = currentIndex + 1;
								break;
							}
							prevIndex = currentIndex;
						} while (rs.next());

						// With no gap, the slot below the lowest row is used: rows 31, 30 give 29.
						// If the rows reach down to 0, no slot is left and too many values are
						// reported.
						if(selectedIndex == INVALID_INDEX && prevIndex > 0) {
							selectedIndex = prevIndex - 1;
						}
						if(selectedIndex == INVALID_INDEX) {
							throw new TooManyValuesException("CTGKM1531E");
						}
					}
					else {
						//we have an empty result, index is zero
						selectedIndex = 0;
					}

					NamedParameters np = new NamedParameters();
					np.addParam(AlternativeNameEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
					// When rows already existed, one value is inserted per pass. The loop then
					// queries again, because another writer may have taken nearby indexes.
					do {
						IndexedAttributeValue indexedAV = (pending != null) ? pending : iter.next();
						pending = indexedAV;
						np.addParam(AlternativeNameEntity.COLUMN_ATTR_NAME, ((AlternativeName.AlternativeNameValue) indexedAV.getAVI()).getName());
						np.addParam(AlternativeNameEntity.COLUMN_TYPE, ((AlternativeName.AlternativeNameValue) indexedAV.getAVI()).getType().ordinal());
						np.addParam(AlternativeNameEntity.COLUMN_INDEX, selectedIndex);

						Insert insert = new Insert();
						insert.execute(AlternativeNameEntity.TABLE_NAME, "", np);
						// The post-increment gives the next value in a fresh-table pass the
						// following index.
						response.addEntry(new IndexedAttributeValue(selectedIndex++, indexedAV.getAVI()));
						pending = null;

					} while(iter.hasNext() && tabulaRasa);
				} catch (SQLException sqlException) {
					final String sqlState = sqlException.getSQLState();
					System.err.println("SQLState = " + sqlState);
					sqlException.printStackTrace();
					// 23505 is the SQL standard unique-violation state, meaning another writer
					// took this index; it is retried until retryLimit attempts. Other SQL errors
					// go to the default handler.
					if (!"23505".equals(sqlState) || ++insertTries >= AlternativeNameFactory.retryLimit) {
						Utils.defaultSqlExceptionHandler(
								AlternativeNameFactory.class.getName(),
								"create(String, AlternativeName)",
								sqlException);
					}
					continue cont;
				}
				catch (TklmDataStoreException tklmException) {

					// A unique violation wrapped by the data-store layer is retried under the same
					// limit as a direct SQLException.
					Throwable t = tklmException.getCause();
					if(t != null && t instanceof SQLException) {
						SQLException sqlException = (SQLException)t;
						final String sqlState = sqlException.getSQLState();
						if ("23505".equals(sqlState)) {
							if (++insertTries < AlternativeNameFactory.retryLimit) {
								continue cont;
							}
						}
					}
					throw tklmException;
				} finally {
					// The statement and result set are closed after every pass, whether it
					// succeeds, retries or fails, and rs is cleared so the next pass queries
					// again.
					try {
						if (rs != null) {
							rs.getStatement().close();
							rs.close();
						}
					} catch (SQLException sqle) {
						// couldn't close our search resources. This really
						// shouldn't happen; completely. Ignore it. It'll get
						// GC'ed.
					}
					rs = null;
				}
				// A pass that finishes normally ends the loop only when every entry is stored;
				// otherwise the loop re-queries for the next free index.
				if (!iter.hasNext()) {
					break;
				}
			} // end of while loop

		debug.exit("klmstoreapi", className, methodName, response==null? null : response.toString());

		return response;
	}

	/**
	 * Filters only by managed object UUID, so each search sees every index stored for that object.
	 */
	private NamedParameters getQueryNamedParametersMap(String objectUuid) {

		final String methodName = "getQueryNamedParametersMap(String)";
		debug.entry("klmstoreapi", className, methodName);

		NamedParameters np = new NamedParameters();
		np.addParam(AlternativeNameEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);

		return np;
	}
}
