package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * DAO lookup  for the attribute ApplicationSpecificInformation.
 * <p>
 */
class ApplicationSpecificInformationSearch  {
	/**
	 * The instance is lazily created without synchronization.
	 */
	private static final String CLASS_NAME = ApplicationSpecificInformationSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private static ApplicationSpecificInformationSearch theInstance = null;
	
	private ApplicationSpecificInformationSearch() {};
	
	/**
	 * Get the the DAO instance
	 * @return the instance of the search DAO.
	 */
	public static ApplicationSpecificInformationSearch getInstance() {
		if (theInstance == null) {
			theInstance = new ApplicationSpecificInformationSearch();
		}
		return theInstance;
	}

    /**
     * 
	 * Look up and return a list of IndexedAttributeValues representing the attribute entries associated with the managed object. 
	 * @param uuid - The managed object uuid.
	 * @return ApplicationSpecificInformation holding the entries, or null if there are none.
	 * @throws TklmDataStoreException
	 */
		public ApplicationSpecificInformation lookup(String uuid) throws TklmDataStoreException {
		final String methodName = "lookup(String)";
		ApplicationSpecificInformation result=null;
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});

		// No ORDER BY is given, so entries arrive in whatever order the database returns. Each
		// entry keeps its stored INDEX_ID, so the order can be restored later.
		ResultSet rs = new Search().lookup("KMT_KMIP_ATTR_APPINFO", null,
	    		"MANAGED_OBJECT_UUID", uuid);
			
	    try {
			while(rs.next()) {
				int currentIndex = rs.getInt("INDEX_ID");
				String applicationID  = rs.getString("APP_INFO"); 
				String applicationNS  = rs.getString("APP_NAMESPACE");
				if (result == null) {
					result = new ApplicationSpecificInformation();
				}
				result.addEntry(new IndexedAttributeValue(currentIndex,
						new ApplicationSpecificInformation.ApplicationSpecificInformationValue(applicationNS, applicationID)));
			}
	    } catch (SQLException sqlException) {
			// After a read error, the method returns whatever entries were collected before it, or
			// null if there were none, unless the handler throws.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException sqlException) {}
				rs = null;
			}
    
		debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
		return result;
	}

}
