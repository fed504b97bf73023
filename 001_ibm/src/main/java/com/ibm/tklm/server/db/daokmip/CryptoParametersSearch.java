/*
 * Reads every stored cryptographic-parameters value of one managed object and rebuilds them as an
 * indexed Parameters list. The rows are fetched in ascending INDEX_ID order, and each row becomes
 * one entry at its stored index. Column values are decoded from the encoding that
 * CryptoParametersEntity writes.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Crypto;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Hash;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.IVFlag;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Mode;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Padding;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.ParametersValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Role;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class CryptoParametersSearch {

	private static final String CLASS_NAME = CryptoParametersSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private static CryptoParametersSearch theInstance = null;

	private CryptoParametersSearch() {
	}

	public static CryptoParametersSearch getInstance() {
		if (theInstance == null) {
			theInstance = new CryptoParametersSearch();
		}
		return theInstance;
	}

	/**
	 * The result is null when the object has no rows; an empty Parameters is never returned.
	 */
	public Parameters lookup(String uuid) throws TklmDataStoreException {
		String methodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });

		Parameters result = null;

		NamedParameters params = new NamedParameters();

		params.addParam(CryptoParametersEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);

		// Ascending order makes the entries appear in index order, for example rows 0, 2, 5 in
		// that sequence.
		String[] orderBy = new String[] { CryptoParametersEntity.COLUMN_INDEX, " ASC " };

		Search search = new Search();
		ResultSet rs = search.searchByANDFilter(CryptoParametersEntity.TABLE_NAME, null, params, orderBy,
				0);

		try {
			while (rs.next()) {
				int currentIndex = rs.getInt(CryptoParametersEntity.COLUMN_INDEX);
				Object modeValue = rs.getObject(CryptoParametersEntity.COLUMN_MODE);
				Object hashValue = rs.getObject(CryptoParametersEntity.COLUMN_HASH);
				Object paddingValue = rs.getObject(CryptoParametersEntity.COLUMN_PADDING);
				Object roleValue = rs.getObject(CryptoParametersEntity.COLUMN_ROLE);
				Object ivFlagValue = rs.getObject(CryptoParametersEntity.COLUMN_IVFLAG);
				Object cryptoValue = rs.getObject(CryptoParametersEntity.COLUMN_CRYPTO);

				Mode mode = null;
				if (modeValue != null) {
					// The cast assumes the driver returns these columns as Integer from getObject.
					int iModeValue = ((Integer) modeValue).intValue();
					// -1 marks a field stored as absent, and SQL NULL is also treated as absent;
					// either leaves the field null.
					if (iModeValue != -1) {
						mode = new Mode(iModeValue);
					}
				}
				Hash hash = null;
				if (hashValue != null) {
					int iHashValue = ((Integer) hashValue).intValue();
					if (iHashValue != -1) {
						hash = new Hash(iHashValue);
					}
				}
				Crypto crypto = null;
				if (cryptoValue != null) {
					int iCryptoValue = ((Integer) cryptoValue).intValue();
					if (iCryptoValue != -1) {
						crypto = new Crypto(iCryptoValue);
					}
				}
				Padding padding = null;
				if (paddingValue != null) {
					int iPaddingValue = ((Integer) paddingValue).intValue();
					if (iPaddingValue != -1) {
						padding = new Padding(iPaddingValue);
					}
				}
				Role role = null;
				if (roleValue != null) {
					int iRoleValue = ((Integer) roleValue).intValue();
					if (iRoleValue != -1) {
						role = new Role(iRoleValue);
					}
				}
				IVFlag ivFlag = null;
				if (ivFlagValue != null) {
					int ivFlagValueI = ((Integer) ivFlagValue).intValue();
					// Only 1 means true. Any other non-null value gives IVFlag(false), and SQL
					// NULL leaves the flag null.
					if (ivFlagValueI == 1) {
						ivFlag = new IVFlag(true);
					} else {
						ivFlag = new IVFlag(false);
					}
				}

				// Made on the first row, so the method returns null when there are no rows.
				if (result == null) {
					result = new Parameters();
				}

				result.addEntry(
						new IndexedAttributeValue(currentIndex, new ParametersValue(mode, hash, padding, role, ivFlag, crypto)));
			}
		} catch (SQLException sqlException) {
			// A failure while reading rows goes to the shared SQL exception handler.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup(String)", sqlException);
		} finally {
			try {
				// Closes the statement and then the result set whether reading succeeded or
				// failed. A close error is ignored so that it cannot mask the outcome of the read.
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException e) {
				// Nothing we can do to recover here
			}
			rs = null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
		return result;
	}

}
