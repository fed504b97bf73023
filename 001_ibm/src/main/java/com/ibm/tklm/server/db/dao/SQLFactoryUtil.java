package com.ibm.tklm.server.db.dao;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Helpers that build the literal parts of generated SQL: IN (...) value lists and timestamp
 * literals.
 */
public class SQLFactoryUtil {

	public SQLFactoryUtil() {
	}

	/**
	 * "1,2,3" for the values; an empty string for null.
	 */
	public static String SqlOr(int[] values) {
		// {1,2,3} gives "1,2,3". An empty array also gives an empty string.
		StringBuffer buff = new StringBuffer();
		if (values == null) {
			return buff.toString();
		}
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				buff.append(",");
			}
			buff.append(values[i]);
		}
		return buff.toString();
	}

	/**
	 * "'A','B'" for the values, each as a quoted SQL string literal.
	 */
	public static String SqlOr(String[] values) {
		return SqlOr(values, true);
	}

	/**
	 * The values joined with commas; quoted as SQL string literals (embedded quotes doubled) when
	 * quote is set, as given otherwise. Null entries are skipped.
	 */
	public static String SqlOr(String[] values, boolean quote) {
		StringBuffer buff = new StringBuffer();
		if (values == null) {
			return buff.toString();
		}
		for (int i = 0; i < values.length; i++) {
			// Skipping null entries leaves no stray commas, because a comma is written only once
			// the buffer holds a value. {"a", null, "O'B"} gives "'a','O''B'".
			if (values[i] == null) {
				continue;
			}
			if (buff.length() > 0) {
				buff.append(",");
			}
			if (quote) {
				buff.append("'").append(values[i].replace("'", "''")).append("'");
			} else {
				// Unquoted values go into the SQL as given.
				buff.append(values[i]);
			}
		}
		return buff.toString();
	}

	/**
	 * The date as a JDBC timestamp literal (yyyy-mm-dd hh:mm:ss.fffffffff), to be put in quotes
	 * by the caller.
	 */
	public String convertToTimestamp(Date date) {
		// A null date gives null, not an empty string.
		if (date == null) {
			return null;
		}
		return new Timestamp(date.getTime()).toString();
	}
}
