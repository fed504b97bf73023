/*
 * Maps rows of a V1 device table onto the V25 column set: columns named in NEW_COLS are reported
 * as new and given values, and any column outside INSERT_COLS is reported obsolete.
 */
package com.ibm.sklm.server.migrate.v2v.v10v25;

import com.ibm.sklm.server.migrate.v2v.v20v25.GenericTableDataHandler;

import java.sql.ResultSet;

public class V1DeviceDataHandler extends GenericTableDataHandler {
	public enum COLS {DESCRIPTION, DEVICECERT, DEVICEPENDING, DEVICEPENDINGDATE, DEVICETEXT, DEVICETYPE, KEYALIAS1, KEYALIAS2, LAST_UPDATE_TIMESTAMP,
					ORIGDEVICETYPE, SERIALNO, SYMALIAS, UUID, VERSION, WWN}
	/**
	 * Columns carried into the insert; LAST_UPDATE_TIMESTAMP and DEVICEPENDINGDATE are absent, so
	 * isObsolete returns true for them.
	 */
	private enum INSERT_COLS {DESCRIPTION, DEVICECERT, DEVICEPENDING, DEVICETYPE, KEYALIAS1, KEYALIAS2, ORIGDEVICETYPE, SERIALNO, SYMALIAS, UUID, VERSION, WWN}
	private enum NEW_COLS {DEVICEPENDING, ORIGDEVICETYPE};
	
	@Override
	public Object getObjectForColumn(String colName) throws Exception {
		return GetObjectForColumn(colName, rs);
	}

	private Object GetObjectForColumn(String colName, ResultSet rs) throws Exception {
		if (NEW_COLS.DEVICEPENDING.name().equals(colName)) {
			return 0;
		}
		else if (NEW_COLS.ORIGDEVICETYPE.name().equals(colName)) {
			// ORIGDEVICETYPE copies the DEVICETYPE value of the current row, so rs must be
			// positioned on a row.
			return rs.getString(V1DeviceDataHandler.COLS.DEVICETYPE.name());
		}
		return null;
	}

	@Override
	public boolean isNewColumn(String colName) {
		NEW_COLS cols[] = NEW_COLS.values();
		for (int i=0; i < cols.length; i++) {
			// The match here ignores case, unlike the exact compare in GetObjectForColumn.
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
