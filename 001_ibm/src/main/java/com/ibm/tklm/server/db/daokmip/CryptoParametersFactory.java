package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Crypto;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Hash;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.IVFlag;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Mode;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Padding;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.ParametersValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Role;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

class CryptoParametersFactory {

	private static CryptoParametersFactory factory = null;

	private static final String className = CryptoParametersFactory.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();

	private static int retryLimit;
	// Default retry limit
	private static final int RETRYLIMITDEFAULT = 4;

	private static int maxMultiValues;

	// Default number of multiple values allowed in an indexed attribute list
	private static final int MAX_MULTI_VALUES = 32;

	private static final int INVALID_INDEX = -1;

	static {
		String retryLimitS = null;
		try {
			retryLimitS = (String) (DataStoreConfig.getInstance()).get("mv.attribute.retry.constraint");
		} catch (TklmDataStoreException tdse) {
			// Nothing to do
		}
		if (retryLimitS == null) {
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
			maxMultiValuesS = (String) (DataStoreConfig.getInstance()).get("mv.attribute.max.values");
		} catch (TklmDataStoreException tdse) {
			// Nothing to do
		}
		if (maxMultiValuesS == null) {
			maxMultiValues = MAX_MULTI_VALUES;
		} else {
			try {
				maxMultiValues = Integer.parseInt(maxMultiValuesS);
			} catch (NumberFormatException nfe) {
				maxMultiValues = MAX_MULTI_VALUES;
			}
		}

	}

	public static CryptoParametersFactory getInstance() {
		if (factory == null) {
			factory = new CryptoParametersFactory();
		}
		return factory;
	}

	/**
	 * Inserts one row per value and returns the values with the indices actually used. Null input
	 * returns null. With no existing rows, values get indices 0, 1, 2 and so on. Otherwise the
	 * index comes from the gap search below.
	 */
	Parameters create(String objectUuid, Parameters parameters) throws TklmDataStoreException {
		String methodName = "create(String, Parameters)";
		int currentIndex;

		Parameters response = new Parameters();
		if (parameters == null) {
			return null;
		}
		debug.entry("klmstoreapi", className, methodName, new Object[] { objectUuid, parameters.toString() });

		NamedParameters params = getQueryNamedParametersMap(objectUuid);
		String[] orderBy = new String[] { CryptoParametersEntity.COLUMN_INDEX, " DESC " };

		ResultSet rs = null;

		// Number of SQL errors caught indicating violation of unique index constraint
		int insertTries = 0;
		// Cleared once existing rows are found; from then on only one value is
		// inserted per search
		boolean tabulaRasa = true;

		Iterator<IndexedAttributeValue> iter = parameters.getIterator();
		// Acts as the index just above the highest allowed, so valid indices run from 0 to
		// maxMultiValues - 1.
		int prevIndex = maxMultiValues;
		int selectedIndex = INVALID_INDEX;
		// Value taken from the iterator but not yet stored; kept for the next attempt.
		IndexedAttributeValue pending = null;
		// If a duplicate key violation occurs in the database, the rows are searched
		// again for the first free index.
		while (iter.hasNext() || pending != null) {
			if (rs == null) {
				try {
					rs = (new Search()).searchByANDFilter(CryptoParametersEntity.TABLE_NAME, null, params, orderBy,
							0);
				} catch (TklmDataStoreException tdse) {
					debug.trace("klmstoreapi", className, methodName, tdse);
					rs = null;
				}

				// Search for the first breakage of index sequence, aborting if maxMultiValues
				// is exceeded.
				prevIndex = maxMultiValues;
				selectedIndex = INVALID_INDEX;
			}

			try {
				boolean haveRow = false;
				try {
					haveRow = rs != null && rs.next();
				} catch (SQLException sqlException) {
					// The resultset reflects a broken database connection.
				}
				// There is already at least one row ...
				if (haveRow) {
					while (true) {
						tabulaRasa = false;
						currentIndex = rs.getInt(CryptoParametersEntity.COLUMN_INDEX);
						// Rows arrive highest index first, and prevIndex starts at maxMultiValues.
						// With the default 32 and rows 0..2, the first row gives 32 - 2 > 1, so
						// index 3 is chosen. With rows 31, 30, 28, the gap between 30 and 28 gives
						// 29.
						if (prevIndex - currentIndex > 1) {
							// Found a pair of adjacent indices for this list having at least one open index
							// between them. We'll give the current row
							// this index ...
							selectedIndex = currentIndex + 1;
						} else {
							// Careful: this usage of prevIndex is obscure; we're storing currentIndex only
							// for the purpose of subtracting next index
							prevIndex = currentIndex;
							// Iterate over rows only if we don't yet have an index specified.
							if (rs.next()) {
								continue;
							} else if (currentIndex > 0) {
								// free indexes below the lowest row, place value at 0
								selectedIndex = 0;
							}
						}
						// No gap found in the index sequence
						if (selectedIndex == INVALID_INDEX) {
							// Every index from maxMultiValues - 1 down to 0 is taken.
							throw new TooManyValuesException("CTGKM1531E");
						}
						break;
					}
				} // Otherwise we are tabula rasa and will start out at index 0.
				else {
					selectedIndex = 0;
				}

				NamedParameters np = new NamedParameters();
				np.addParam(CryptoParametersEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);

				// Now iterate over attributes we wish to store, creating a new table row for
				// each ...
				do {
					IndexedAttributeValue indexedAV = (pending != null) ? pending : iter.next();
					pending = indexedAV;
					Mode mode = ((ParametersValue) indexedAV.getAVI()).getMode();
					Hash hash = ((ParametersValue) indexedAV.getAVI()).getHash();
					Padding padding = ((ParametersValue) indexedAV.getAVI()).getPadding();
					Role role = ((ParametersValue) indexedAV.getAVI()).getRole();
					IVFlag ivFlag = ((ParametersValue) indexedAV.getAVI()).getIvFlag();
					Crypto crypto = ((ParametersValue) indexedAV.getAVI()).getCrypto();

					np.addParam(CryptoParametersEntity.COLUMN_MODE, (mode != null) ? mode.getValue() : -1);
					np.addParam(CryptoParametersEntity.COLUMN_HASH, (hash != null) ? hash.getValue() : -1);
					np.addParam(CryptoParametersEntity.COLUMN_PADDING, (padding != null) ? padding.getValue() : -1);

					np.addParam(CryptoParametersEntity.COLUMN_ROLE, (role != null) ? role.getValue() : -1);

					np.addParam(CryptoParametersEntity.COLUMN_IVFLAG,
							ivFlag != null ? (ivFlag.getValue() ? 1 : 0) : 0);

					np.addParam(CryptoParametersEntity.COLUMN_CRYPTO, (crypto != null) ? crypto.getValue() : -1);

					np.addParam(CryptoParametersEntity.COLUMN_INDEX, selectedIndex);
					Insert insert = new Insert();
					insert.executeWithColumnPositions(CryptoParametersEntity.TABLE_NAME, "", np);

					response.addEntry(new IndexedAttributeValue(selectedIndex++, indexedAV.getAVI()));
					pending = null;
				} while (iter.hasNext() && tabulaRasa);
			} catch (SQLException sqlException) {
				// Using SQLState should be sufficient to confirm violation of unique key
				// constraint.
				String sqlState = sqlException.getSQLState();
				System.err.println("SQLState = " + sqlState);
				sqlException.printStackTrace();
				// 23505 is the standard SQLState for a unique-constraint violation. It is retried
				// with a new search until retryLimit attempts; other errors, and a duplicate key
				// past the limit, go to the default handler.
				if (!"23505".equals(sqlState) || (++insertTries) >= retryLimit) {
					Utils.defaultSqlExceptionHandler(CryptoParametersFactory.class.getName(), "create(String, Parameters)",
							sqlException);
				}
				continue;
			} catch (TklmDataStoreException tklmException) {
				Throwable t = tklmException.getCause();
				if (t != null && t instanceof SQLException) {
					SQLException sqlException = (SQLException) t;
					String sqlState = sqlException.getSQLState();
					if ("23505".equals(sqlState)) {
						// Duplicate-key failures are retried until retryLimit attempts. A limit of
						// 1 or less rethrows on the first one.
						if ((++insertTries) < retryLimit) {
							continue;
						}
					}
					// Give up
					throw tklmException;
				}
				throw tklmException;
			} finally {
				try {
					if (rs != null) {
						// Closes the owning statement along with the result set. Close failures
						// are ignored.
						rs.getStatement().close();
						rs.close();
					}
				} catch (SQLException e) {
					// Nothing we can do to recover here
				}
				// Clearing rs forces a new search on the next pass of the outer loop.
				rs = null;
			}
			// Reached only after a successful insert; retries loop back through continue.
			// Any remaining values are placed after a new search.
			if (!iter.hasNext()) {
				break;
			}
		}

		debug.exit("klmstoreapi", className, methodName, (response == null) ? null : response.toString());
		return response;
	}

	private NamedParameters getQueryNamedParametersMap(String objectUuid) {
		String methodName = "getQueryNamedParametersMap(String)";
		debug.entry("klmstoreapi", className, methodName);
		NamedParameters np = new NamedParameters();
		np.addParam(CryptoParametersEntity.COLUMN_MANAGED_OBJECT_UUID, objectUuid);
		return np;
	}

}
