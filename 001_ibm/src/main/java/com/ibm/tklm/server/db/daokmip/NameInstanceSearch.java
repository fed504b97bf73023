package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Finds the stored index of a name instance from its name uuid.
 */
class NameInstanceSearch {

	private static final String CLASS_NAME = NameInstanceSearch.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();
	
	private static NameInstanceSearch theInstance = null;

	/**
	 * Private constructor
	 */
	
	private NameInstanceSearch() {
	
		/*  *NOTE: We are intentionally NOT throwing an exception in this constructor.  This object is
	   		 * only referenced internally by the DAO and exceptions will be traced out from any APIs
	   		 * invoked on this object.  Exceptions will be thrown and handled by callers of the DAO.
	 	*/

	}


	/**
	 * getInstance - returns an instance of NameInstanceSearch.
	 */
	
	public static NameInstanceSearch getInstance() {
		
		if(theInstance==null) {
			theInstance = new NameInstanceSearch();
		}
		return theInstance;
		
	}

	/** 
	 * lookupByUuid - Looks up the index of the name instance with the specified name uuid.
	 */
	public int lookupByUuid(String uuid) throws TklmDataStoreException {
		
		String methodName = "lookup(String)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName,new Object[]{uuid});
		int result = -1;
		ResultSet rs = new Search().lookup(NameInstanceEntity.TABLE_NAME, null, NameInstanceEntity.COLUMN_NAME_UUID, uuid);
		try {
			if(rs.next()){
				result = rs.getInt(NameInstanceEntity.COLUMN_INDEX);
			}
		} catch (SQLException sqlException){
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null){
					// The statement is closed too so the lookup does not hold a cursor open.
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException ignore) {
			}
			rs = null;
		}

		debug.exit("klmstoreapi",CLASS_NAME,methodName,result);
		return result;
	}
}
