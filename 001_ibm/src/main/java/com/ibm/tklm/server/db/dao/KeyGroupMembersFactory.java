/*
 * Inserts one row into the group members table, mapping a member's group id, member id and member
 * type onto the column names declared in KeyGroupMembersEntity. create builds the column map
 * first, runs the insert, then sets the group id on the member from that map and returns the same
 * object.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMTKeyGroupMember;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

class KeyGroupMembersFactory {
	private static KeyGroupMembersFactory factory = null;
	private static final String className = KeyGroupMembersFactory.class
			.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Creates one shared factory on the first call and reuses it afterwards.
	 */
	public static KeyGroupMembersFactory getInstance() {
		if (factory == null) {
			factory = new KeyGroupMembersFactory();
		}
		return factory;
	}

	KMTKeyGroupMember create(String groupId, KMTKeyGroupMember groupMember)
			throws TklmDataStoreException {
		String methodName = "create(KMTKeyGroupMembers)";
		debug.entry("klmstoreapi", className, methodName,
				new Object[] { groupMember.toString() });

		/* Insert the records into the db */
		Insert insert = new Insert();
		NamedParameters params = getNamedParametersMap(groupMember);

		insert.executeWithColumnPositions(
				KeyGroupMembersEntity.TABLE_NAME, "", params);

		groupMember.setGroupId((String) params
				.getParamValue(KeyGroupMembersEntity.COLUMN_GROUP_ID));

		debug.exit("klmstoreapi", className, methodName,
				groupMember.toString());
		return groupMember;
	}

	private NamedParameters getNamedParametersMap(
			KMTKeyGroupMember groupMembers) {
		String methodName = "getNamedParametersMap(KMTKeyGroupMembers)";
		debug.entry("klmstoreapi", className, methodName);

		NamedParameters np = new NamedParameters();

		// All three columns are added unconditionally, including null values, so every insert
		// names GROUP_ID, MEMBER_ID and MEMBER_TYPE.
		np.addParam(KeyGroupMembersEntity.COLUMN_GROUP_ID,
				groupMembers.getGroupId());
		
		np.addParam(KeyGroupMembersEntity.COLUMN_MEMBER_ID,
				groupMembers.getMemberId());

		np.addParam(KeyGroupMembersEntity.COLUMN_MEMBER_TYPE,
				groupMembers.getMemberType());


		debug.exit("klmstoreapi", className, methodName);
		return np;
	}

}
