/*
 * Treats KEY_FORMAT and LAST_UPDATE_TIMESTAMP as columns new in the target digest table and
 * supplies the value 1 for KEY_FORMAT. LAST_UPDATE_TIMESTAMP gets no value of its own here.
 */
package com.ibm.sklm.server.migrate.v2v.v20v25;

import com.ibm.sklm.server.migrate.v2v.common.Constants;

import java.sql.PreparedStatement;

public class V2KMIPAttrDigestHandler extends GenericTableDataHandler {

	protected static final String TABLE_NAME = Constants.TGT_DB_TABLES.KMT_KMIP_ATTR_DIGEST
			.name();
	protected static final String INSERT_SQL = "INSERT INTO KMT_KMIP_ATTR_DIGEST (HASHING_ALGORITHM, DIGEST_VALUE, MANAGED_OBJECT_UUID, INDEX_ID, KEY_FORMAT) VALUES (?, ?, ?, ?, ?)";
	protected static final String SELECT_SQL = "SELECT * FROM "
			+ TABLE_NAME;

	protected PreparedStatement insPS;

	private enum COLS {
		HASHING_ALGORITHM, DIGEST_VALUE, MANAGED_OBJECT_UUID, INDEX_ID, KEY_FORMAT;
	}

	private enum V2_NEW_COLS {
		KEY_FORMAT;
	}

	@Override
	public boolean isNewColumn(String colName) {
		// Names here are matched exactly, so "key_format" is not reported as new, while
		// getObjectForColumn matches ignoring case.
		if (colName.equals(V2_NEW_COLS.KEY_FORMAT.name())) {
			return true;
		}
		if (colName.equals("LAST_UPDATE_TIMESTAMP")) {
			return true;
		}

		return false;
	}

	@Override
	public Object getObjectForColumn(String colName) throws Exception {
		if (V2_NEW_COLS.KEY_FORMAT.name().equalsIgnoreCase(colName)) {
			return 1;
		}

		// Every other column, LAST_UPDATE_TIMESTAMP included, takes its value from the generic
		// handler.
		return super.getObjectForColumn(colName);
	}
}
