package com.ibm.sklm.server.migrate.v2v.v20v25;

import com.ibm.sklm.server.migrate.v2v.common.Constants;

/**
 * Copies KMT_DEVAUDIT rows from a 2.x database. The columns the 2.x table does not have
 * (KMIP_CLIENT_CERT_UUID, EXTATTR and LAST_UPDATE_TIMESTAMP) are new columns with no source
 * value; the restore fills LAST_UPDATE_TIMESTAMP.
 */
public class V2DevAuditDataHandler extends GenericTableDataHandler {

	protected static final String TABLE_NAME = Constants.TGT_DB_TABLES.KMT_DEVAUDIT.name();

	/**
	 * Names must match the column names exactly, case included, because isNewColumn compares them
	 * with equals.
	 */
	private enum V2_NEW_COLS {
		KMIP_CLIENT_CERT_UUID, EXTATTR, LAST_UPDATE_TIMESTAMP;
	}

	@Override
	public boolean isNewColumn(String colName) {
		for (V2_NEW_COLS col : V2_NEW_COLS.values()) {
			if (col.name().equals(colName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds nothing to the generic handler: every column, new or not, gets the generic value.
	 */
	@Override
	public Object getObjectForColumn(String colName) throws Exception {
		return super.getObjectForColumn(colName);
	}
}
