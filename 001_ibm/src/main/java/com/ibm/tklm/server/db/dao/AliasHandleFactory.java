/*
 * Inserts a new alias handle row by turning an AliasHandle into named parameters keyed by the
 * column constants of AliasHandleEntity and passing them to the JDBC Insert helper. The same
 * object is returned, so callers see exactly the values they supplied.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.AliasHandle;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

public class AliasHandleFactory {

	/**
	 * Lazily created on the first getInstance call; the null check is not synchronized.
	 */
	private static AliasHandleFactory factory = null;
	private static final String className = AliasHandleFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	

	
	public static AliasHandleFactory getInstance() {
		if (factory == null) 
			factory = new AliasHandleFactory();
		return factory;
	}
	
	/**
	 * Package-private, so callers outside this package go through AliasHandleEntity. An empty
	 * string is passed as Insert's second argument.
	 */
	AliasHandle createAliasHandle(AliasHandle aliasHandle) throws TklmDataStoreException {
		final String methodName = "createAliasHandle(aliasHandle)";
		debug.entry("klmstoreapi", className, methodName, aliasHandle);
		Insert insert = new Insert();
		NamedParameters params = getNamedParametersMap(aliasHandle);
		insert.executeWithColumnPositions(AliasHandleEntity.TABLE_NAME, "", params);
	
		debug.exit("klmstoreapi", className, methodName, aliasHandle.toString());
		return aliasHandle;
		
	}
	
	
	/**
	 * Maps all four columns from the object's getters. These are the same names that processRow in
	 * the search and update classes reads back.
	 */
	private NamedParameters getNamedParametersMap(AliasHandle aliasHandle) {

		final String methodName = "getNamedParametersMap(SKLMInstance)";
		debug.entry("klmstoreapi", className, methodName);

		NamedParameters np = new NamedParameters();
	
		np.addParam(AliasHandleEntity.HANDLE_ID, aliasHandle.getUuid());
		np.addParam(AliasHandleEntity.PREFIX, aliasHandle.getPrefix());
		np.addParam(AliasHandleEntity.INSTANCEID, aliasHandle.getInstanceId());
		np.addParam(AliasHandleEntity.COUNTER_OFFSET, aliasHandle.getCounterOffset());
		
		debug.exit("klmstoreapi", className, methodName);
		return np;
	}
}
