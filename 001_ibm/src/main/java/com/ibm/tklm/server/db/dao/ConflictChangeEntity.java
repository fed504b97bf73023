package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.vobjects.ConflictChange;

import java.util.Collection;

/**
 * Public entry point for conflict-change records in KMT_CONFLICT_CHANGES. Writes go to
 * ConflictChangeFactory and reads go to ConflictChangeSearch.
 */
public class ConflictChangeEntity extends TklmEntity {

	private final static String className = ConflictChangeEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	// Table Name
	public static final String TABLE_NAME = "KMT_CONFLICT_CHANGES";

	// Columns
	public static final String COLUMN_UUID = "UUID";
	/**
	 * These names must match the table's columns. The factory inserts by column position, so their
	 * order also matters.
	 */
	public static final String COLUMN_OBJECT_TYPE = "OBJECT_TYPE";
	public static final String COLUMN_CHANGE_TYPE = "CHANGE_TYPE";
	public static final String COLUMN_OLD_VALUE = "OLD_VALUE";
	public static final String COLUMN_NEW_VALUE = "NEW_VALUE";
	public static final String COLUMN_CHANGED_TIME = "CHANGED_TIME";

	private static ConflictChangeEntity theInstance = null;

	private ConflictChangeEntity() {}

	/**
	 * This method is used to access an unique instance of the ConflictChangeEntity class.
	 * 
	 * @return A unique instance of the ConflictChangeEntity class.
	 */
	public static ConflictChangeEntity getInstance() {
		if (theInstance == null) {
			theInstance = new ConflictChangeEntity();
		}
		return theInstance;
	}

	/**
	 * Create a conflict change entry. A new UUID is generated for it.
	 * 
	 * @param change Change to be stored.
	 * @return the ConflictChange object passed in, with the generated UUID set.
	 * @throws TklmDataStoreException
	 */
	public ConflictChange create(ConflictChange change) throws TklmDataStoreException {
		String methodName = "create(ConflictChange)";
		// The string "null" is logged so the trace shows the call was made. The factory call below
		// calls toString on the argument, so a null change fails there anyway.
		debug.entry("klmstoreapi", className, methodName, change != null ? new Object[] {change} : new Object[] {"null"});
		ConflictChange klmChange = ConflictChangeFactory.getInstance().create(change);
		debug.exit("klmstoreapi", className, methodName, new Object[] {klmChange});
		return klmChange;
	}

	public Collection<ConflictChange> getAll() throws TklmDataStoreException {
		String methodName = "getAll()";
		// This method logs under "klmapi", while create logs under "klmstoreapi".
		debug.entry("klmapi", className, methodName);
		ConflictChangeSearch search = ConflictChangeSearch.getInstance();
		Collection<ConflictChange> clients = search.getAll();
		debug.exit("klmapi", className, methodName);
		return clients;
	}

}
