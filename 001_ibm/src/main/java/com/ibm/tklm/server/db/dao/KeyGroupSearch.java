/*
 * Reads key group rows from KMT_KEY_GROUPS and maps them to KMTKeyGroup objects. lookup and
 * getKeyGroupType select by the UUID column and searchByGroupName by the NAME column, and all
 * three hand each result row to processResultSet. lookup and searchByGroupName return null when
 * nothing matches, whereas getKeyGroupType throws. The only state kept between calls is the shared
 * instance, created on first use.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

class KeyGroupSearch {

	private static final String CLASS_NAME = KeyGroupSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	private static KeyGroupSearch theInstance = null;
	
	private KeyGroupSearch() {
		// Default constructor, no params
	}
	
	public static KeyGroupSearch getInstance() {
		if (theInstance == null) {
			theInstance = new KeyGroupSearch();
		}
		return theInstance;
	}
		
	/**
	 * Returns the KMTKeyGroup object for the KMTKeyGroup identified by groupId
	 * @param groupId
	 * @throws TklmDataStoreException
	 */
	public  KMTKeyGroup 	 lookup(String groupId)
			throws TklmDataStoreException {
		String methodName = "lookup (GroupId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { groupId });
		
		// A null id returns null before any query runs, without logging the exit trace.
		if (groupId == null) {
			return null;
		}

		Search search = new Search();
		ResultSet rs = search.lookup("KMT_KEY_GROUPS",
				"", "UUID", groupId);

		KMTKeyGroup retGroups = null;
		try {
			// Each row overwrites retGroups, so when several rows match, the last one read is
			// returned. With no rows, retGroups stays null.
			while (rs.next()) {
				retGroups = processResultSet(rs);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, retGroups);
		return retGroups;
	}

	/**
	 * Finds a group by its NAME column, and a null name returns null without querying.
	 * Search.searchByName does the matching, and as in lookup the last row read wins.
	 */
	public  KMTKeyGroup  searchByGroupName(String groupName) throws TklmDataStoreException {
		String methodName = "searchByGroupName (groupName)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { groupName });
		
		if (groupName == null) {
			return null;
		}

		Search search = new Search();
		ResultSet rs = search.searchByName("KMT_KEY_GROUPS",
				"", "NAME", groupName);

		KMTKeyGroup retGroups = null;
		try {
			while (rs.next()) {
				retGroups = processResultSet(rs);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, retGroups);
		return retGroups;
	}


	/**
	 * Builds a new KMTKeyGroup from the current row, copying UUID, NAME, KEY_GROUP_TYPE,
	 * DESCRIPTION and REF_IDENTIFIER only when the result contains that column. Absent columns
	 * leave the object's defaults in place.
	 */
	private KMTKeyGroup processResultSet(ResultSet rs)
			throws TklmDataStoreException, SQLException {

		String methodName = "processResultSet(rs)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		KMTKeyGroup kmtKeyGroup = new KMTKeyGroup();

		Set<String> colNameSet = Utils.getColumnNameSet(rs);

		debug.trace("klmstoreapi",
				CLASS_NAME, methodName, colNameSet.toString());

		if (colNameSet.contains("UUID")) {
			kmtKeyGroup.setUuid(rs.getString("UUID"));
		}
		if (colNameSet.contains("NAME")) {
			kmtKeyGroup.setName(rs.getString("NAME"));
		}
		if (colNameSet.contains("KEY_GROUP_TYPE") ) {
			// getInt returns 0 for SQL NULL, so a NULL type reads as 0 here and in
			// getKeyGroupType.
			kmtKeyGroup.setKeyGroupType(rs.getInt("KEY_GROUP_TYPE"));
		}
		if (colNameSet.contains("DESCRIPTION") ) {
			kmtKeyGroup.setDescription(rs.getString("DESCRIPTION"));
		}
		if (colNameSet.contains("REF_IDENTIFIER") ) {
			kmtKeyGroup.setReferenceIdentifier(rs.getString("REF_IDENTIFIER"));
		}

		debug.exit("klmstoreapi",
				CLASS_NAME, methodName,
				((kmtKeyGroup != null) ? kmtKeyGroup.toString() : null));

		return kmtKeyGroup;
	}

	/**
	 * Unlike lookup, there is no null check on groupUuid. If no row matches, it throws
	 * ObjectDoesNotExistException of type GROUP, as KeyGroupEntity.delete does.
	 */
	public int getKeyGroupType(String groupUuid)
			throws TklmDataStoreException {
		String methodName = "getKeyGroupType(groupUuid)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object [] { groupUuid });

		Search search = new Search();
		ResultSet rs = search.lookup("KMT_KEY_GROUPS",
				"", "UUID", groupUuid);

		KMTKeyGroup retGroups = null;
		try {
			while (rs.next()) {
				retGroups = processResultSet(rs);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		}
		// retGroups is null only when the loop saw no row, and that case becomes the not-found
		// exception rather than a null or 0 result.
		if (retGroups == null) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(groupUuid);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.GROUP);
			throw odnee;
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, (retGroups.getUuid() + ", " + retGroups.getKeyGroupType()));
		return retGroups.getKeyGroupType();
	}
}
