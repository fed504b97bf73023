/*
 * Supplies V25 column handling for V1 group rows: DEVICE_TYPE_ID is the one new column, filled
 * with the constant 2, and columns outside INSERT_COLS, such as LAST_UPDATE_TIMESTAMP, are
 * obsolete.
 */
package com.ibm.sklm.server.migrate.v2v.v10v25;

import com.ibm.sklm.server.migrate.v2v.v20v25.GenericTableDataHandler;

import java.sql.ResultSet;

public class V1GroupDataHandler extends GenericTableDataHandler {
	public enum COLS {ACTIVATIONDATE,ACTIVESTATEDURATION, DEVICE_TYPE_ID, GROUPNAME, GROUPTYPE, INITIALIZATIONDATE, KEYCOUNT, KEYUNUSED, LASTACTIVEMEMBER,
					LAST_UPDATE_TIMESTAMP, UUID, VERSION}
	private enum INSERT_COLS {ACTIVATIONDATE,ACTIVESTATEDURATION, DEVICE_TYPE_ID, GROUPNAME, GROUPTYPE, INITIALIZATIONDATE, KEYCOUNT, KEYUNUSED,
					LASTACTIVEMEMBER, UUID, VERSION}
	private enum NEW_COLS {DEVICE_TYPE_ID};
	
	@Override
	public Object getObjectForColumn(String colName) throws Exception {
		// No result set is passed because the only derived value is a constant that needs no row
		// data.
		return GetObjectForColumn(colName, null);
	}

	private Object GetObjectForColumn(String colName, ResultSet rs) throws Exception {
		// The name must match exactly, including case; any other column yields null.
		if (NEW_COLS.DEVICE_TYPE_ID.name().equals(colName)) {
			return 2;
		}
		return null;
	}

	@Override
	public boolean isNewColumn(String colName) {
		NEW_COLS cols[] = NEW_COLS.values();
		for (int i=0; i < cols.length; i++) {
			if (cols[i].name().equalsIgnoreCase(colName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isObsolete(String colName) {
		INSERT_COLS cols[] = INSERT_COLS.values();
		for (int i=0; i < cols.length; i++) {
			if (cols[i].name().equalsIgnoreCase(colName)) {
				return false;
			}
		}
		return true;
	}
}
