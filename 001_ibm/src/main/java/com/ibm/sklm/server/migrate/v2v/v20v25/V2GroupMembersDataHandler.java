/*
 * Fills two group-member columns with fixed values, matching names case-insensitively: MEMSEQNO
 * gets 0, LAST_UPDATE_TIMESTAMP null.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

public class V2GroupMembersDataHandler extends GenericTableDataHandler {

	@Override
	public Object getObjectForExistingColumn(String colName) throws Exception {
		if ("MEMSEQNO".equalsIgnoreCase(colName)) {
			return 0;
		} else if ("LAST_UPDATE_TIMESTAMP".equalsIgnoreCase(colName)) {
			return null;
		}

		return super.getObjectForExistingColumn(colName);
	}

}
