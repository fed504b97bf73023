/*
 * Inserts a single KMT_GROUP_MEMBERS row from a TklmGroupMember. GroupFactory and GroupMember both
 * route their member writes through the lazily created shared instance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.TklmGroupMember;

public class GroupMemberFactory {

	private final KMSDebug debug = KMSDebug.getDebug();
	private static final String CLASS_NAME = GroupMemberFactory.class
			.getName();

	private static GroupMemberFactory factory = null;

	public static GroupMemberFactory getInstance() {
		if (factory == null) {
			factory = new GroupMemberFactory();
		}
		return factory;
	}

	/**
	 * A null member is logged and returns null with no insert. Otherwise the same object is
	 * returned unchanged after the insert, since nothing is read back from the row.
	 */
	public TklmGroupMember create(TklmGroupMember groupMember) throws TklmDataStoreException {

		String methodName = "create(TklmGroupMember)";
		debug.entry("klmstoreapi", CLASS_NAME, "create(TklmGroupMember)",
				new Object[] { groupMember });

		if (groupMember == null) {
			debug.exit("klmstoreapi", CLASS_NAME, "create(TklmGroupMember)",
					"Null Usage Relation");
			return null;
		}
		Insert insert = new Insert();
		NamedParameters params = getNamedParametersMap(groupMember);
		insert.execute(GroupMember.TABLE_NAME, "", params);

		debug.exit("klmstoreapi", CLASS_NAME, "create(TklmGroupMember)");
		return groupMember;
	}

	/**
	 * Maps only MEMBERID, MEMBERTYPE and GROUPID, so MEMSEQNO is not supplied by this insert.
	 */
	private NamedParameters getNamedParametersMap(TklmGroupMember groupMember) {

		String methodName = "getNamedParametersMap (groupMember)";

		debug.entry("klmstoreapi", CLASS_NAME,
				"getNamedParametersMap (groupMember)",
				new Object[] { groupMember });
		NamedParameters np = new NamedParameters();

		np.addParam(GroupMember.COLUMN_MEMBERID, groupMember.getMemberId());
		np.addParam(GroupMember.COLUMN_MEMBERTYPE, groupMember.getMemberType());
		np.addParam(GroupMember.COLUMN_GROUPID, groupMember.getGroupId());

		debug.exit("klmstoreapi", CLASS_NAME,
				"getNamedParametersMap (groupMember)", np.toString());
		return np;
	}
}
