package com.ibm.sklm.server.migrate.v2v.common;

/**
 * One column of a source table as the JDBC metadata describes it: its java.sql.Types code, name
 * and the class name of the values the driver returns.
 */
public class ColumnData {

	/**
	 * A java.sql.Types code, e.g. Types.VARCHAR is 12.
	 */
	private int type;
	private String name;
	/**
	 * Whatever the JDBC driver reports, so the same column can give different names on different
	 * databases.
	 */
	private String className;

	public ColumnData(int type, String name, String className) {
		this.type = type;
		this.name = name;
		this.className = className;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public String toString() {
		// Debug form, e.g. "UUID(12,java.lang.String)".
		return name + "(" + type + "," + className + ")";
	}
}
