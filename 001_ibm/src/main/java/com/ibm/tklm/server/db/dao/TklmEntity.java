package com.ibm.tklm.server.db.dao;

/**
 * The base abstract class for all SKLM entities.  
 */
public abstract class TklmEntity {
	
	/**
	 * Column names shared by all entity tables for the unique id and the row version.
	 */
	public static final String  COLUMN_UUID		 = "UUID";
	public static final String  COLUMN_VERSION	 = "VERSION";
}
