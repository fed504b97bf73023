/*
 * Gives callers one entry point for the alias handle table by delegating to three singletons:
 * AliasHandleFactory inserts rows, AliasHandleSearch reads the row for a prefix in the current
 * instance, and AliasHandleUpdate changes that row's counter. Each public method logs entry and
 * exit around a single delegate call and returns its result unchanged. Exceptions from the
 * delegates pass straight through.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.AliasHandle;

public class AliasHandleEntity {

	private static final String className = AliasHandleEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	/**
	 * Table and column names shared by the factory, search and update classes to build their SQL
	 * and parameter maps, so a rename here changes all three.
	 */
	public static final String TABLE_NAME = "KMT_ALIAS_HANDLE";
	public static final String HANDLE_ID = "HANDLE_ID";
	public static final String PREFIX = "PREFIX";
	public static final String INSTANCEID = "INSTANCE_ID";
	public static final String COUNTER_OFFSET = "COUNTER_OFFSET";


	
	/**
	 * Created lazily on the first getInstance call; the null check is not synchronized.
	 */
	private static AliasHandleEntity theInstance = null;
	private AliasHandleFactory factory = null;
	private AliasHandleSearch search = null;
	private AliasHandleUpdate update = null;
	
	/**
	 * The helpers are fetched once, so this object keeps whatever singletons existed at that
	 * moment.
	 */
	private AliasHandleEntity() {
		factory = AliasHandleFactory.getInstance();
		search = AliasHandleSearch.getInstance();
		update = AliasHandleUpdate.getInstance();
	}
	
	public static AliasHandleEntity getInstance() {
		if (theInstance == null)
			theInstance = new AliasHandleEntity();

		return theInstance;
	}
	
	/**
	 * Returns the object it was given, as the factory hands its argument back after the insert.
	 */
	public AliasHandle createAliasHandle(AliasHandle aliasHandle) throws TklmDataStoreException {
		final String methodName = "createAliasHandle(aliasHandle)";
		debug.entry("klmstoreapi", className, methodName, aliasHandle);

		aliasHandle = factory.createAliasHandle(aliasHandle);
		
		debug.exit("klmstoreapi", className, methodName);
		return aliasHandle;
	}
	
	/**
	 * vPrefix must be non-null, since new String(vPrefix) runs before the lookup. Returns null
	 * when no row matches the prefix in the current instance.
	 */
	public AliasHandle getAliasHandleByPrefix(String vPrefix) throws TklmDataStoreException {
		final String methodName = "getAliasHandleByPrefix(prefix)";
		debug.entry("klmstoreapi", className, methodName, new String(vPrefix));

		AliasHandle aliasHandle = null;
		 
		aliasHandle = search.getAliasHandleByPrefix(vPrefix);
		
		debug.exit("klmstoreapi", className, methodName);
		return aliasHandle;
	}
	
	/**
	 * Adds the increment to the stored counter and returns the sum written, for example 100 stored
	 * plus 5 gives 105.
	 */
	public long updateAliasHandleCounterOffset(String vPrefix, long incrementalCounterOffsetValue) throws TklmDataStoreException {
		final String methodName = "updateAliasHandleCounterOffset(prefix,newCounterOffsetValue)";
		debug.entry("klmstoreapi", className, methodName, new String(vPrefix), incrementalCounterOffsetValue);

		long updatedVal = 0L;
		updatedVal = update.updateAliasHandleCounterOffset(vPrefix, incrementalCounterOffsetValue);
		
		debug.exit("klmstoreapi", className, methodName);
		return updatedVal;
	}
	
	/**
	 * Overwrites the counter with the given value. The update layer lowercases the prefix on this
	 * path but not on the increment path.
	 */
	public long setAliasHandleCounterOffset(String vPrefix, long staticCounterOffsetValue) throws TklmDataStoreException {
		final String methodName = "setAliasHandleCounterOffset(prefix,newCounterOffsetValue)";
		debug.entry("klmstoreapi", className, methodName, new String(vPrefix), staticCounterOffsetValue);

		long updatedVal = 0L;
		updatedVal = update.setAliasHandleCounterOffset(vPrefix, staticCounterOffsetValue);
		
		debug.exit("klmstoreapi", className, methodName);
		return updatedVal;
	}
	
	
}
