/*
 * Stores the entries of a Digest attribute as rows of KMT_KMIP_ATTR_DIGEST for one managed object,
 * each row keyed by the object UUID and an INDEX_ID slot. create reads the object's existing rows,
 * highest index first, picks a free slot, inserts the pending value and records each stored value
 * with its slot in the returned Digest. A duplicate-key failure makes it re-read the rows and
 * retry the same value. The retry limit and the slot count per object are read once from
 * DataStoreConfig in the static initializer.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

class DigestFactory {
	private static DigestFactory factory = null;
	private static final String className = DigestFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
    /**
     * Tries allowed when an insert fails with a duplicate key wrapped in TklmDataStoreException; a
     * missing key, a failed config read or a non-integer value gives the default 4.
     */
    private static int retryLimit;
	private static final int RETRYLIMITDEFAULT = 4;
	/**
	 * Upper bound for the slot scan in create; any integer in the config is used as given,
	 * otherwise 32.
	 */
	private static int maxMultiValues;
	private static final int MAX_MULTI_VALUES = 32;
    private static final int INVALID_INDEX = -1;

	static {
		// optional override of the retry limit for duplicate-key conflicts
		String retryLimitS = null;
		try {
			retryLimitS = (String) DataStoreConfig.getInstance().get("mv.attribute.retry.constraint");
		} catch (TklmDataStoreException e) {
		}
		if (retryLimitS == null) {
			retryLimit = RETRYLIMITDEFAULT; // set default case
		} else {
			try {
				retryLimit = Integer.parseInt(retryLimitS);
			} catch (NumberFormatException nfe) {
				retryLimit = RETRYLIMITDEFAULT; // set default case
			}
		}

        // optional override of the maximum number of values per object
		String maxMultiValuesS = null;
		try {
			maxMultiValuesS = (String) DataStoreConfig.getInstance().get("mv.attribute.max.values");
		} catch (TklmDataStoreException e) {
		}
		if (maxMultiValuesS == null) {
			maxMultiValues = MAX_MULTI_VALUES; // set default case
		} else {
			try {
				maxMultiValues = Integer.parseInt(maxMultiValuesS);
			} catch (NumberFormatException nfe) {
				maxMultiValues = MAX_MULTI_VALUES; // set default case
			}
		}
	} 
	
	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static DigestFactory getInstance() {
		if (factory == null) {
			factory = new DigestFactory();
		}
		return factory;
	}

    Digest create(String objectUuid, Digest digest) throws TklmDataStoreException {
        final String methodName ="create(String, Digest)";
        Digest response = new Digest();
        // A null digest returns null before any logging or database work.
        if (digest == null) {
        	return null;
        }
        debug.entry("klmstoreapi", className, methodName, new Object[] { objectUuid, digest.toString() });

        NamedParameters params = null;
		params = this.getQueryNamedParametersMap(objectUuid);
        // Descending order puts the highest used slot first, which the gap scan below relies on.
        String[] orderBy = new String[] { "INDEX_ID", " DESC " };
		ResultSet rs = null;
		int insertTries = 0;
		boolean doLoop = true;
		Iterator<IndexedAttributeValue> iter = digest.getIterator();
		int prevIndex = maxMultiValues;
		int selectedIndex = INVALID_INDEX;
		IndexedAttributeValue pending = null;
		// pending holds a value whose insert failed, so a retry reuses it instead of advancing the
		// iterator.
		while (pending != null || iter.hasNext()) {
			// rs is null on the first pass and after every pass because the finally block clears
			// it, so each retry re-reads rows other writers may have added.
			if (rs == null) {
				try {
					rs = new Search().searchByANDFilter("KMT_KMIP_ATTR_DIGEST", null, params, orderBy, 0);
				} catch (TklmDataStoreException tdse) {
					// A failed search is traced and treated like an empty table, so insertion
					// starts at slot 0.
					debug.trace("klmstoreapi", className, methodName, tdse);
					rs = null;
				}
				// start over with everything
				prevIndex = maxMultiValues;
				selectedIndex = INVALID_INDEX;
			}
			try {
				boolean haveRow = false; 
				try {
					haveRow = (rs != null && rs.next());
				} catch (SQLException sqlException) {
				  // absorb error as result is essentially the same as having no data
				}
				if (haveRow) {
					while(true) {
						// Once any row exists, only one value is inserted in this pass.
						doLoop = false;
						int currentIndex = rs.getInt("INDEX_ID");
						// Scans downward for the first hole: with 32 slots and rows 31, 30, 28 the
						// differences are 1, 1, 2, so slot 29 is chosen; with rows 5 and 3 the
						// first difference is 27, so slot 6 is chosen.
						if ((prevIndex - currentIndex) > 1) {
							selectedIndex = currentIndex + 1;
							break;
						}
						prevIndex = currentIndex;
						if (rs.next()) {
							continue;
						}
						break;
					}
					if (selectedIndex == INVALID_INDEX) {
						// nowhere to go
		                throw new TooManyValuesException("CTGKM1531E");
		        	}
				} else {
					// With no rows and doLoop still true, as on a first pass, every remaining
					// value goes into consecutive slots 0, 1, 2 and so on.
					selectedIndex = 0;
				}
				NamedParameters np = new NamedParameters();
				np.addParam("MANAGED_OBJECT_UUID", objectUuid);
				do {
					IndexedAttributeValue indexedAV = (pending != null) ? pending : iter.next();
					pending = indexedAV;
					np.addParam("DIGEST_VALUE", Digest.toHexString(((Digest.DigestValue)indexedAV.getAVI()).getDigest()));
				    int hashingAlgorithm = ((Digest.DigestValue)indexedAV.getAVI()).getValue();
				    np.addParam("HASHING_ALGORITHM", hashingAlgorithm);
				    np.addParam("INDEX_ID", selectedIndex);
				    int keyFormat = ((Digest.DigestValue)indexedAV.getAVI()).getFormat();
				    np.addParam("KEY_FORMAT", keyFormat);
					Insert insert = new Insert();
					insert.execute("KMT_KMIP_ATTR_DIGEST", "", np);
					// Cleared only after a successful insert, so a failure leaves the value here
					// for the retry.
					pending = null;
					// add to response object
					response.addEntry(new IndexedAttributeValue(selectedIndex++, indexedAV.getAVI()));
					// repeat if tabula rasa and more indexes to insert
				} while (iter.hasNext() && doLoop);
			} catch (SQLException sqlException) {
				String sqlState = sqlException.getSQLState();
				System.err.println("SQLState = " + sqlState);
				sqlException.printStackTrace();
				// 23505 is the SQLSTATE for a unique-constraint violation; tries in this branch
				// are not checked against any limit.
				if ("23505".equals(sqlState)) {
					// duplicate key: retry without reporting
				} else if (++insertTries < 2) {
					// Other states reach the shared handler only when insertTries goes from 0 to
					// 1; either way the continue below starts a new pass.
					Utils.defaultSqlExceptionHandler(DigestFactory.class.getName(), methodName, sqlException);
				}
				// jump to the next iteration
				continue;
			} catch (TklmDataStoreException tklmException) {
				Throwable t = tklmException.getCause();
				if (t != null && t instanceof SQLException) {
					SQLException sqlException = (SQLException)t;
					String sqlState = sqlException.getSQLState();
					if ("23505".equals(sqlState)) {
						// insertTries is shared with the branch above; with the default 4, tries 1
						// to 3 loop again and the fourth duplicate is rethrown.
						if (++insertTries < retryLimit) {
							continue;
						}
					}
					throw (tklmException);
				} else {
					throw (tklmException);
				}
			} finally {
				try {
					if (rs != null) {
						// Close failures are ignored; nulling rs forces a fresh search on the next
						// pass.
						rs.getStatement().close();
						rs.close();
					}
				} catch (SQLException sqlException) {
				}
				rs = null;
			}
			// A pass that ends without an exception ends the loop; only the continue statements in
			// the catch blocks start another.
			break;
    	} // end while(iter.hasNext()
		debug.exit("klmstoreapi", className, methodName, response == null ? null : response.toString());
		return response;
}

/**
 * The search filter matches rows on the object UUID alone.
 */
private NamedParameters getQueryNamedParametersMap(String objectUuid) {
    final String methodName = "getQueryNamedParametersMap(String)";
    debug.entry("klmstoreapi", className, methodName);
    NamedParameters np = new NamedParameters();
    np.addParam("MANAGED_OBJECT_UUID", objectUuid);
	return np;
}

}
