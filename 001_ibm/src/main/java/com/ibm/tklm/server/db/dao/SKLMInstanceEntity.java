/*
 * Serves as the entry point for the instance-details record. Creation goes to SKLMInstanceFactory,
 * which inserts a row, and reading goes to SKLMInstanceSearch, which scans the table. Both helpers
 * use the table and column names declared here, so renaming one changes the SQL on both sides.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.SKLMInstance;

public class SKLMInstanceEntity {
	
	private final static String className = SKLMInstanceEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	public static final String TABLE_NAME = "KMT_CFGT_INSTDETAILS";
	
	public static final String INPUT_SEED    = "INPUTSEED";
	public static final String INSTANCE_ID  = "INSTANCEID";
	public static final String GENERATED_TIMESTAMP = "GENERATEDTIME";
	
	
	private static SKLMInstanceEntity theInstance = null;
	
	private SKLMInstanceFactory factory = null;
	private SKLMInstanceSearch search = null;
	
	/**
	 * Both helpers are fetched once here, and each is itself a lazily created shared instance.
	 */
	private SKLMInstanceEntity(){
		factory = SKLMInstanceFactory.getInstance();
		search = SKLMInstanceSearch.getInstance();
	}
	
	public static SKLMInstanceEntity getInstance(){
		if(theInstance == null){
			theInstance = new SKLMInstanceEntity();
		}
		return theInstance;
	}
	
	public SKLMInstance createSKLMInstance(SKLMInstance sklmInstance) throws TklmDataStoreException {
		final String methodName = "createSKLMInstance(SKLMInstance)";
		debug.entry("klmstoreapi", className, methodName,
				sklmInstance != null ? new Object[] { sklmInstance } : new Object[] { "null" });
		// Returns whatever the factory returns, which is the same object that was passed in, once
		// its row has been inserted.
		sklmInstance = factory.createSKLMInstance(sklmInstance);
		return sklmInstance;
	}
	
	public SKLMInstance getSKLMInstance() throws TklmDataStoreException {
		final String methodName = "getSKLMInstance()";
		debug.entry("klmstoreapi", className, methodName, null);
		SKLMInstance sklmInstance = search.getSKLMInstance();
		debug.exit("klmstoreapi", className, methodName, null);
		return sklmInstance;
	}
	
}
