/*
 * Reads KMT_KMIP_GLOBAL_NAMES, the table that ObjectNameFactory fills, in two directions: from a
 * name to the UUID of the managed object that owns it, and from an object UUID to the full Name
 * with all its entries. Each lookup builds an AND filter of column values, runs it through Search
 * and walks the ResultSet. In finally it closes the statement and result set and swallows any
 * close errors. SQL errors raised while reading go to Utils.defaultSqlExceptionHandler.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class ObjectNameSearch {
	private static final String CLASS_NAME = ObjectNameSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	private static ObjectNameSearch theInstance = null;

	private ObjectNameSearch() {
	}

	public static ObjectNameSearch getInstance() {
		if (theInstance == null) {
			theInstance = new ObjectNameSearch();
		}
		return theInstance;
	}

	/**
	 * Matches only rows whose type is TEXT, compared by ordinal as create stores it. Returns the
	 * owning object UUID of the first row found, or null when no row matches.
	 */
	public String lookupByTextName(String nameS) throws TklmDataStoreException {
		final String methodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { nameS });

		String result = null;
		NamedParameters params = new NamedParameters();
		params.addParam("NAME_VALUE", nameS);
		params.addParam("NAME_TYPE", Name.NameType.TEXT.ordinal());
		Search search = new Search();
		ResultSet rs = search.searchByANDFilter("KMT_KMIP_GLOBAL_NAMES", null, params);
		try {
			// The break makes the loop read at most one row; when several rows match, which one
			// comes first is not fixed by any ordering here.
			while (rs.next()) {
				result = rs.getString("MANAGED_OBJECT_UUID");
				break;
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
				}
				rs.close();
			} catch (SQLException e) {
				// Mask a close exception
			}
			rs = null;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
		return result;
	}

	/**
	 * The name must be non-null and hold at least one entry. Only the first entry from its
	 * iterator is used as the filter, and the result is the owning object UUID of the first
	 * matching row, or null.
	 */
	public String lookupByName(Name name) throws TklmDataStoreException {
		final String methodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { name.toString() });
		String result = null;

		NamedParameters params = new NamedParameters();
		IndexedAttributeValue iav = name.getIterator().next();
		Name.NameValue nv = (Name.NameValue) iav.getAVI();
		params.addParam("NAME_VALUE", nv.getName());
		params.addParam("NAME_TYPE", nv.getValue());
		Search search = new Search();
		ResultSet rs = search.searchByANDFilter("KMT_KMIP_GLOBAL_NAMES", null, params);
		try {
			while (rs.next()) {
				result = rs.getString("MANAGED_OBJECT_UUID");
				break;
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException e) {
				// Mask a close exception
			}
			rs = null;
		}

		debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
		return result;
	}

	/**
	 * Collects every row for the object into one Name, with each entry indexed by what
	 * NameInstanceSearch returns for that row's name UUID. Returns null, not an empty Name, when
	 * the object has no rows.
	 */
	public Name lookupByUuid(String uuid) throws TklmDataStoreException {
		final String methodName = "lookup(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });

		Name result = null;
		NamedParameters params = new NamedParameters();
		params.addParam("MANAGED_OBJECT_UUID", uuid);
		Search search = new Search();
		ResultSet rs = search.searchByANDFilter("KMT_KMIP_GLOBAL_NAMES", null, params);
		try {
			while (rs.next()) {
				// Build the name value
				String name = rs.getString("NAME_VALUE");
				int type = rs.getInt("NAME_TYPE");
				Name.NameValue nv = new Name.NameValue(type, name);
				// Lookup the index
				int currentIndex = NameInstanceSearch.getInstance()
						.lookupByUuid(rs.getString("NAME_UUID"));
				if (result == null) {
					result = new Name();
				}
				result.addEntry(new IndexedAttributeValue(currentIndex, nv));
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException e) {
				// Mask a close exception
			}
			rs = null;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
		return result;
	}
}
