/*
 * Data-access entry point for the KMT_GROUP_MEMBERS table and its column names. Batch creation
 * hands each member to GroupMemberFactory, deletion filters on member and group ids, and lookup
 * and search are passed to GroupMemberSearch.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class GroupMember {

	/**
	 * Name of the table
	 */
	public static final String TABLE_NAME = "KMT_GROUP_MEMBERS";
	/**
	 * The GROUPID column identifies the group.
	 */
	public static final String COLUMN_GROUPID = "GROUPID";

	/**
	 * The MEMBERID column identifies the member entry.
	 */
	public static final String COLUMN_MEMBERID = "MEMBERID";

	/**
	 * The MEMBERTYPE column identifies the type of member.
	 */
	public static final String COLUMN_MEMBERTYPE = "MEMBERTYPE";

	/**
	 * The MEMSEQNO column identifies the member entry.
	 */
	public static final String COLUMN_MEMSEQNO = "MEMSEQNO";

	private static final String CLASS_NAME = GroupMember.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Creates members one at a time in iteration order and returns a list of the same size and
	 * order. A null collection fails at size(), and a null element yields a null entry because
	 * GroupMemberFactory.create returns null for it.
	 */
	public Collection<TklmGroupMember> create(Collection<TklmGroupMember> groupMembers)
			throws TklmDataStoreException {

		String methodName = "create(groupMembers)";
		debug.entry("klmstoreapi", CLASS_NAME, "create(groupMembers)",
				new Object[] { groupMembers });
		Collection<TklmGroupMember> newGroupMembers = new ArrayList<TklmGroupMember>(groupMembers.size());
		Iterator<TklmGroupMember> iter = groupMembers.iterator();
		while (iter.hasNext()) {
			TklmGroupMember member = iter.next();
			TklmGroupMember newGroupMember = GroupMemberFactory.getInstance().create(member);
			newGroupMembers.add(newGroupMember);
		}

		debug.exit("klmstoreapi", CLASS_NAME, "create(groupMembers)",
				newGroupMembers);
		return newGroupMembers;
	}

	/**
	 * Returns the number of rows the delete reports; the filter is built from memberId and groupId
	 * only.
	 */
	public int delete(String memberId, String groupId, int memberType)
			throws TklmDataStoreException {
		String methodName = "delete(memberId)";
		debug.entry("klmstoreapi", CLASS_NAME, "delete(memberId)",
				new Object[] { memberId });

		Delete delete = new Delete();
		NamedParameters namedParams = new NamedParameters();
		namedParams.addParam(COLUMN_MEMBERID, memberId);
		namedParams.addParam(COLUMN_GROUPID, groupId);

		// An AND filter, so only rows matching both MEMBERID and GROUPID are removed, for example
		// member "k1" in group "g1" but not "k1" in "g2".
		int count = delete.deleteByANDFilter(GroupMember.TABLE_NAME, "",
				namedParams);

		debug.exit("klmstoreapi", CLASS_NAME, "delete(memberId)",
				new Object[] { count });
		return count;
	}

	/**
	 * Returns whatever GroupMemberSearch.lookup finds for this member and group pair.
	 */
	public TklmGroupMember lookup(String memberId, String groupId)
			throws TklmDataStoreException {
		String methodName = "lookup(memberId, groupId)";
		debug.entry("klmstoreapi", CLASS_NAME, "lookup(memberId, groupId)",
				new Object[] { memberId });
		GroupMemberSearch search = GroupMemberSearch.getInstance();
		TklmGroupMember groupMember = search.lookup(memberId, groupId);
		debug.exit("klmstoreapi", CLASS_NAME, "lookup(memberId, groupId)",
				groupMember);
		return groupMember;
	}

	/**
	 * Returns all member rows for the group, as produced by GroupMemberSearch.searchByGroupId.
	 */
	public Collection<TklmGroupMember> searchByGroupId(String groupId)
			throws TklmDataStoreException {
		String methodName = "searchByGroupId()";
		debug.entry("klmstoreapi", CLASS_NAME, "searchByGroupId()");

		GroupMemberSearch search = GroupMemberSearch.getInstance();

		Collection<TklmGroupMember> groups = search
				.searchByGroupId(groupId);

		debug.exit("klmstoreapi", CLASS_NAME, "searchByGroupId()", groups);
		return groups;
	}
}
