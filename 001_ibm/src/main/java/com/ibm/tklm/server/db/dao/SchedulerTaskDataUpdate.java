/*
 * Stamps a scheduler task row with the name of the running application. update sets OWNERTOKEN in
 * KMT_SCH_TASK, for the row whose TASKID equals the given id, to the value returned by
 * getApplicationName.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class SchedulerTaskDataUpdate {
	
	private KMSDebug debug = KMSDebug.getDebug();
	public static final String TABLE_NAME = "KMT_SCH_TASK";
	
	private static final String FILTER_COLUMN = "TASKID";
	private static final String UPDATE_COLUMN_NAME = "OWNERTOKEN";
	
	public static final String className = SchedulerTaskDataUpdate.class.getName();
	
	private static SchedulerTaskDataUpdate theInstance = null;
	
	private SchedulerTaskDataUpdate(){
		
	}
	
	public static SchedulerTaskDataUpdate getInstance(){
		if (theInstance == null){
			theInstance = new SchedulerTaskDataUpdate();
		}
		return theInstance;
	}
	
	public void update(String uuid) throws TklmDataStoreException{
		final String methodName = "update(taskId)";
		// A null id is a no-op that is only traced.
		if (uuid == null){
			debug.entry("klmstoreapi", className, methodName, new Object[]{"Null parameter"});
			debug.exit("klmstoreapi", className, methodName);
			return;
		}
		debug.entry("klmstoreapi", className, methodName, new Object[]{uuid});
		
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam(FILTER_COLUMN, uuid);
		NamedParameters updateParams = new NamedParameters();
		// The owner value is looked up on every call rather than kept from an earlier one.
		updateParams.addParam(UPDATE_COLUMN_NAME, getApplicationName());
		
		Update update = new Update();
		update.execute(TABLE_NAME, "", updateParams, filterParams);
		debug.exit("klmstoreapi", className, methodName);
	}
	
	/**
	 * Reads the application name from the standard Java EE JNDI name java:app/AppName. A
	 * NamingException, for example when no naming context is available, yields an empty string, so
	 * update still runs and writes that value.
	 */
	private String getApplicationName(){
		String applicationName = "";
		try {
			InitialContext initialContext = new InitialContext();
			applicationName = (String)initialContext.lookup("java:app/AppName");
		} catch (NamingException e) {
			//force empty string to be returned
			applicationName = "";
		}
		return applicationName;
	}
}
