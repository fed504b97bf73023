package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Singleton reader that rebuilds an AlternativeName from all rows stored for a managed object.
 */
class AlternativeNameSearch {

	private static final String CLASS_NAME = AlternativeNameSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	private static AlternativeNameSearch theInstance = null;

	/**
	 * We don't want people to instantiate us directly.
	 */
	private AlternativeNameSearch() {
	}

	/**
	 * Returns an AlternativeNameSearch instance.
	 * @return An AlternativeNameSearch.
	 */
	public static AlternativeNameSearch getInstance() {
		if (theInstance == null) {
			theInstance = new AlternativeNameSearch();
		}
		return theInstance;
	}

	/**
	 *  Looks up AlternativeNames housed on the KMT_KMIP_ATTR_ALTERNATIVE_NAME table matching the specified UUID
	 *  @param uuid A String representing the UUID for which the correlating AlternativeName entries are to be retrieved
	 *  @return An AlternativeName or null if not found
	 */
	public AlternativeName lookup(final String uuid) throws TklmDataStoreException {

		final String methodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {uuid});

		AlternativeName result = null;

		NamedParameters params = new NamedParameters();
		params.addParam(AlternativeNameEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
		// Ascending index order makes the entries come back in the same order they were stored.
		String[] orderBy = { AlternativeNameEntity.COLUMN_INDEX, " ASC " };
		ResultSet rs =
				new Search().searchByANDFilter(AlternativeNameEntity.TABLE_NAME, null, params, orderBy, 0);

		try {
			int currentIndex;
			String altName;
			int type;

			while (rs.next()) {

				currentIndex = rs.getInt(AlternativeNameEntity.COLUMN_INDEX);
				altName = rs.getString(AlternativeNameEntity.COLUMN_ATTR_NAME);
				type = rs.getInt(AlternativeNameEntity.COLUMN_TYPE);

				// The result stays null when no rows match, so callers can tell an absent
				// attribute from an empty one.
				if(result == null) {
					result = new AlternativeName();
				}

				// TYPE holds the enum ordinal written by the factory, so reordering
				// AlternativeNameType would misread stored rows, and an out-of-range value throws
				// ArrayIndexOutOfBoundsException.
				result.addEntry(new IndexedAttributeValue(currentIndex, new AlternativeName.AlternativeNameValue(AlternativeName.AlternativeNameType.values()[type], altName)));

			}

		} catch (SQLException sqlException) {
			// SQL read errors go to the shared handler. If it returns, whatever rows were already
			// read are returned as a partial result.
			Utils.defaultSqlExceptionHandler(
					CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException sqle) {
				// couldn't close our search resources. This really shouldn't
				// happen.
				// completely. Ignore it. It'll get GC'ed.
			}
			rs = null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, result);

		return result;
	}

}
