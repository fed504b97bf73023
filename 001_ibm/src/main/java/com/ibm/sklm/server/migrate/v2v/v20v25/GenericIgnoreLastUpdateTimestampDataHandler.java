/*
 * Table handler that reports LAST_UPDATE_TIMESTAMP, and no other column, as new; every other hook
 * is inherited.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

public class GenericIgnoreLastUpdateTimestampDataHandler extends GenericTableDataHandler {

	public boolean isNewColumn(String colName) {
		// The match is exact and case-sensitive, so "last_update_timestamp" is not treated as new.
		if(colName.equals("LAST_UPDATE_TIMESTAMP")){
			return true;
		}
		return false;
	}
}
