/*
 * Inserts key group rows into the KMT_KEY_GROUPS table through the jdbc Insert helper. create
 * builds its column map with getNamedParametersMap, which generates a fresh UUID, then copies that
 * UUID onto the caller's group so the returned object carries its new key. createKeyGroup stores
 * the UUID already set on the group instead, so callers must fill it in before calling.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMTKeyGroup;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

class KeyGroupFactory {
	private static KeyGroupFactory factory = null;
	private static final String className = KeyGroupFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Creates one shared factory on the first call; later calls return that same instance.
	 */
	public static KeyGroupFactory getInstance() {
		if (factory == null) {
			factory = new KeyGroupFactory();
		}
		return factory;
	}
		
	/**
	 * Creates a new cryptographic group.  A key group is a named collection of
	 * encryption keys.
	 * @param group
	 * @throws TklmDataStoreException 
	 */
	KMTKeyGroup create(KMTKeyGroup group) throws TklmDataStoreException {
		String methodName = "create(KMTKeyGroup)";
		debug.entry("klmstoreapi", className, methodName,
				new Object[] { group.toString() });

		/* Insert the records into the db */
		Insert insert = new Insert();
		NamedParameters params = getNamedParametersMap(group);

		insert.executeWithColumnPositions("KMT_KEY_GROUPS", "",
				params);

		// Reads back the UUID generated in getNamedParametersMap; the group object passed in is
		// changed and returned, not a copy.
		group.setUuid((String) params
				.getParamValue("UUID"));
		
		debug.exit("klmstoreapi", className, methodName, group.toString());
		return group;
	}
	
	/**
	 * Builds the column-name-to-value map for a new row. A KMTKeyGroup argument takes the first
	 * branch and gets a UUID from UUIDFactory with the KEYGROUP argument. A KLMException from the
	 * factory is rethrown as TklmDataStoreException carrying only its message.
	 */
	private NamedParameters getNamedParametersMap(KMTKeyGroup group) throws TklmDataStoreException {
		String methodName = "getNamedParametersMap(KMTKeyGroup)";
		debug.entry("klmstoreapi", className, methodName);
		
		NamedParameters np = new NamedParameters();

		if (group instanceof KMTKeyGroup) {
			try {
				np.addParam("UUID", UUIDFactory
						.getInstance().createUUID("KEYGROUP"));
			} catch (KLMException ex) {
				throw new TklmDataStoreException(ex.getMessage());
			}
		} else {
			try {
				np.addParam("UUID", UUIDFactory
						.getInstance().createUUID("GROUP"));
			} catch (KLMException ex) {
				throw new TklmDataStoreException(ex.getMessage());
			}
		}

		

		np.addParam("NAME", group.getName());
		np.addParam("KEY_GROUP_TYPE", group.getKeyGroupType());
	
		// REF_IDENTIFIER and DESCRIPTION are added only when non-null, so absent values leave
		// those columns out of the insert. NAME and KEY_GROUP_TYPE are always added.
		if(group.getReferenceIdentifier() != null) {
			np.addParam("REF_IDENTIFIER", group.getReferenceIdentifier());
		}
		
		if (group.getDescription() != null) {
			np.addParam("DESCRIPTION", group.getDescription());
		}

		debug.exit("klmstoreapi", className, methodName);
		return np;
	}
	

	KMTKeyGroup createKeyGroup(KMTKeyGroup group) throws TklmDataStoreException {
		String methodName = "createKeyGroup(KMTKeyGroup)";
		debug.entry("klmstoreapi", className, methodName,
				new Object[] { group.toString() });

		/* Insert the records into the db */
		Insert insert = new Insert();
		NamedParameters params = new NamedParameters();
		// No UUID is generated here, so the row gets whatever getUuid returns. REF_IDENTIFIER is
		// added even when null, unlike in getNamedParametersMap.
		params.addParam("UUID", group.getUuid());
		params.addParam("REF_IDENTIFIER", group.getReferenceIdentifier());
		if (group.getDescription() != null) {
			params.addParam("DESCRIPTION", group.getDescription());			
		}
		params.addParam("NAME", group.getName());
		params.addParam("KEY_GROUP_TYPE", group.getKeyGroupType());

		insert.executeWithColumnPositions("KMT_KEY_GROUPS", "",
				params);
		
		debug.exit("klmstoreapi", className, methodName, group.toString());
		return group;
	}

}
