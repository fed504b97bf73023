/*
 * Reads the members of one key group from the members table and turns each row into a
 * KMTKeyGroupMember. findAllMembers queries rows whose GROUP_ID equals the given id and passes
 * each row to processResultSet, which copies only the columns present in the result.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMTKeyGroupMember;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class KeyGroupMembersSearch {

	private static final String CLASS_NAME = KeyGroupMembersSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	private static KeyGroupMembersSearch theInstance = null;
	
	private KeyGroupMembersSearch() {
		// Default constructor, no params
	}
	
	public static KeyGroupMembersSearch getInstance() {
		if (theInstance == null) {
			theInstance = new KeyGroupMembersSearch();
		}
		return theInstance;
	}
		

	
	public  List<KMTKeyGroupMember>   findAllMembers(String groupId)
			throws TklmDataStoreException {
		String methodName = "findAllMembers (GroupId)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { groupId });
		
		// A null id returns null rather than an empty list, and it returns before the exit trace
		// is logged.
		if (groupId == null) {
			return null;
		}

		Search search = new Search();
		ResultSet rs = search.lookup(KeyGroupMembersEntity.TABLE_NAME,
				"", KeyGroupMembersEntity.COLUMN_GROUP_ID, groupId);

		List<KMTKeyGroupMember>  listKeyGroup = new ArrayList<KMTKeyGroupMember>();
		KMTKeyGroupMember retGroups = null;
		try {
			// Adds one member per row, in the order the result set gives them, so no matching rows
			// yields an empty list. If the SQLException handler returns normally, the members read
			// so far are returned.
			while (rs.next()) {
				retGroups = processResultSet(rs);
				listKeyGroup.add(retGroups);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
					sqlException);
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, listKeyGroup);
		return listKeyGroup;
	}
	

	private KMTKeyGroupMember processResultSet(ResultSet rs)
			throws TklmDataStoreException, SQLException {

		String methodName = "processResultSet(rs)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		KMTKeyGroupMember groupMember = new KMTKeyGroupMember();
	
		// Each field is set only when the result contains its column, so a query that selects
		// fewer columns leaves those fields at their defaults.
		Set<String> colNameSet = Utils.getColumnNameSet(rs);

		debug.trace("klmstoreapi",
				CLASS_NAME, methodName, colNameSet.toString());

		if (colNameSet.contains(KeyGroupMembersEntity.COLUMN_GROUP_ID)) {
			groupMember.setGroupId(rs.getString(KeyGroupMembersEntity.COLUMN_GROUP_ID));
		}

		if (colNameSet.contains(KeyGroupMembersEntity.COLUMN_MEMBER_TYPE)) {
			// getInt yields 0 when MEMBER_TYPE is SQL NULL.
			groupMember.setMemberType(rs.getInt(KeyGroupMembersEntity.COLUMN_MEMBER_TYPE));
		}

		if (colNameSet.contains(KeyGroupMembersEntity.COLUMN_MEMBER_ID)) {
			groupMember.setMemberId(rs.getString(KeyGroupMembersEntity.COLUMN_MEMBER_ID));
		}

		debug.exit("klmstoreapi",
				CLASS_NAME, methodName,
				((groupMember != null) ? groupMember.toString() : null));

		return groupMember;
	}

}
