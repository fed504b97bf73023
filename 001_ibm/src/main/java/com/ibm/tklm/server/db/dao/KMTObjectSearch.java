/*
 * Reads every row of KMT_OBJECT through a JDBC Search and turns each row into a KMTObject.
 * getAllObjects walks the result set and calls processRow for each row. Its finally block then
 * closes the statement and the result set, whether or not reading failed. processRow first checks
 * which column names the result set has and copies only the UUID column when it is present, so
 * each object returned carries at most its UUID.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class KMTObjectSearch {
	
	private static final String CLASS_NAME = KMTObjectSearch.class.getName();

	private KMSDebug debug = KMSDebug.getDebug();

	private static KMTObjectSearch theInstance = null;
	
	private KMTObjectSearch() {
		
	}
	
	public static KMTObjectSearch getInstance() {
		if (theInstance == null) {
			theInstance = new KMTObjectSearch();
		}
		return theInstance;
	}
	
	public Collection<KMTObject> getAllObjects() throws TklmDataStoreException {

		String methodName = "getAllObjects()";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);
		
		/*
		 * Get the search instance
		 */
		Search search = new Search();
		ResultSet rs = search.searchAll(KMTObjectEntity.TABLE_NAME, "");
		Collection<KMTObject> kmtObjList = new ArrayList<KMTObject>();
		try {
			/*
			 * Process the result set.
			 */
			while (rs.next()) {		
				KMTObject kmtObj = processRow(rs);
				// Rows keep the order in which the result set returns them.
				kmtObjList.add(kmtObj);	
			}
		} catch (SQLException sqlException) {
			// Read errors go to the shared SQL handler, and the finally block still releases the
			// statement and the result set.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null) {
					// The statement is reached through rs and closed here, because Search hands
					// back only the result set.
					rs.getStatement().close();
					rs.close();
					rs = null;
				}
			} catch (SQLException sqlException) {
				Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
			}
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, "AllClients Count = "+kmtObjList.size());
		return kmtObjList;
	}
	
	private KMTObject processRow(ResultSet rs) throws TklmDataStoreException, SQLException {

		String methodName = "processRow(ResultSet)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName);

		KMTObject kmtObj = new KMTObject();
		
		/*
		 * Get the result set column name set
		 */
		Set<String> colNameSet = Utils.getColumnNameSet(rs);

		// Checking the column set first avoids reading a column the query did not return. Without
		// a UUID column, the object comes back with no fields set.
		if (colNameSet.contains(KMTObjectEntity.UUID)) {
			kmtObj.setUuid(rs.getString(KMTObjectEntity.UUID));	
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, (kmtObj!=null)?kmtObj.toString():null);
		return kmtObj;
	}
	
}
