/*
 * Stores one conflict change as a row: create turns the ConflictChange into named parameters,
 * including a newly generated UUID, inserts them by column position into the conflict changes
 * table, then copies that UUID back onto the same object. getInstance lazily creates one shared
 * factory.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.vobjects.ConflictChange;

public class ConflictChangeFactory {

	/**
	 * Shared instance, set on the first getInstance call.
	 */
	private static ConflictChangeFactory factory = null;
	private final static String className = ConflictChangeFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	static public ConflictChangeFactory getInstance() {
		if (factory == null) factory = new ConflictChangeFactory();
		return factory;
	}

	/**
	 * The change must be non-null, since toString is called on it at entry; the object passed in
	 * is the one returned.
	 */
	ConflictChange create(ConflictChange change) throws TklmDataStoreException {
		String methodName = "create(ConflictChange)";
		debug.entry("klmstoreapi", className, methodName, new Object[] {change.toString()});
		Insert insert = new Insert();
		// This map holds the generated UUID, which is read back from it after the insert.
		NamedParameters params = getNamedParametersMap(change);

		/*
		 * The parameters are added in the same order as the table columns, so 'executeWithColumnPositions' is used.
		 */
		insert.executeWithColumnPositions(ConflictChangeEntity.TABLE_NAME, "", params);

		// set the UUID to the ConflictChange object
		change.setUuid( (String) params.getParamValue(ConflictChangeEntity.COLUMN_UUID));
		debug.exit("klmstoreapi", className, methodName, change.toString());
		return change;
	}

	/**
	 * Parameters are added in table column order, which the positional insert in create depends
	 * on; a KLMException from UUID creation is rethrown as TklmDataStoreException with the same
	 * message.
	 */
	private NamedParameters getNamedParametersMap(ConflictChange klmClient) throws TklmDataStoreException {
		try {
			// Unique ID should be generated in every create method. Use the UUID factory to do that.
			String methodName = "getNamedParametersMap(KLMClient)";
			debug.entry("klmstoreapi", className, methodName);
			NamedParameters np = new NamedParameters();
			// Mandatory columns that are not passed in
			np.addParam(ConflictChangeEntity.COLUMN_UUID, UUIDFactory.getInstance().createUUID("HISTORY"));
			np.addParam(ConflictChangeEntity.COLUMN_OBJECT_TYPE, klmClient.getObjectType());
			np.addParam(ConflictChangeEntity.COLUMN_CHANGE_TYPE, klmClient.getChangeType());
			// Old and new values are stored as their toString text, so neither may be null.
			np.addParam(ConflictChangeEntity.COLUMN_OLD_VALUE, klmClient.getOldValue().toString());
			np.addParam(ConflictChangeEntity.COLUMN_NEW_VALUE, klmClient.getNewValue().toString());
			np.addParam(ConflictChangeEntity.COLUMN_CHANGED_TIME, klmClient.getChangeTime());
			debug.exit("klmstoreapi", className, methodName);
			return np;
		} catch (KLMException ex) {
			throw new TklmDataStoreException(ex.getMessage());
		}
	}

}
