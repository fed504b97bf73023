/*
 * Reads back the Digest rows for one managed object: lookup filters KMT_KMIP_ATTR_DIGEST by UUID,
 * walks the rows in ascending INDEX_ID order, and rebuilds each entry from its hashing algorithm,
 * hex-encoded digest and key format, keeping the stored index.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class DigestSearch {

	private static final String CLASS_NAME = DigestSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	private static DigestSearch theInstance = null;

	private DigestSearch() {
	}

	/**
	 * The private constructor leaves this method as the only way to get an instance, created on
	 * the first call.
	 */
	public static DigestSearch getInstance() {
		if ( theInstance == null ) {
			theInstance = new DigestSearch();
		}
		return theInstance;
	}

	public Digest lookup(String uuid) throws TklmDataStoreException {
        final String methodName = "lookup(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });
		Digest result = null;
		NamedParameters params = new NamedParameters();
		params.addParam("MANAGED_OBJECT_UUID", uuid);
		String[] orderBy = new String[] { "INDEX_ID", " ASC " };
		// A search failure propagates as TklmDataStoreException, since the call is outside the
		// try.
		ResultSet rs = new Search().searchByANDFilter("KMT_KMIP_ATTR_DIGEST", null, params, orderBy, 0);
		try {
			while (rs.next()) {
				int currentIndex = rs.getInt("INDEX_ID");
				String digestValue = rs.getString("DIGEST_VALUE");
                int hashingAlgorithm = rs.getInt("HASHING_ALGORITHM");
				int keyFormat = rs.getInt("KEY_FORMAT");
				// The Digest is created only on the first row, so an object with no stored rows
				// yields null, not an empty Digest.
				if (result == null) {
					result = new Digest();
				}
				result.addEntry(new IndexedAttributeValue(currentIndex,
						new Digest.DigestValue(hashingAlgorithm, Digest.toHexBytes(digestValue), keyFormat)));
			}
		} catch (SQLException sqlException) {
			// Row-read errors go to the shared handler; the statement and result set are closed in
			// the finally block either way.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException sqlException) {
			}
			rs = null;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
		return result;
	}

}
