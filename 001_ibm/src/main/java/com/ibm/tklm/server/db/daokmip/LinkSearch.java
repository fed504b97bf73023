package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the link rows stored for a source object back into a Link value.
 */
class LinkSearch {

	private static final String CLASS_NAME = LinkSearch.class.getName();

	private final KMSDebug debug = KMSDebug.getDebug();
	
	private static LinkSearch theInstance = null;

	/**
	 * Private constructor
	 */
	
	private LinkSearch() {
	
		/*  *NOTE: We are intentionally NOT throwing an exception in this constructor.  This object is
	   		 * only referenced internally by the DAO and exceptions will be traced out from any APIs
	   		 * invoked on this object.  Exceptions will be thrown and handled by callers of the DAO.
	 	*/

	}


	/**
	 * getInstance - returns an instance of LinkSearch.
	 */
	
	public static LinkSearch getInstance() {
		
		if(theInstance==null) {
			theInstance = new LinkSearch();
		}
		return theInstance;
		
	}

	/** 
	 * lookup - Looks up the links for the specified source object uuid.
	 */
	public Link lookup(String uuid) throws TklmDataStoreException {
		
		String methodName = "lookup(String)";
		debug.entry("klmstoreapi",CLASS_NAME,methodName,new Object[]{uuid});
		Link result = null;
		NamedParameters params = new NamedParameters();
		params.addParam("LINK_SOURCE_OBJECT_UUID", uuid);
		// Ascending order keeps entries in their stored index order, with the index each was given
		// at insert.
		String orderBy[] = {"INDEX_ID"," ASC "};
		ResultSet rs = new Search().searchByANDFilter("KMT_KMIP_ATTR_LINK", null, params, orderBy, 0);
		try {
			while(rs.next()){
				int currentIndex = rs.getInt("INDEX_ID");
				int linkValue = rs.getInt("LINK_TYPE");
				String targetUuid = rs.getString("LINK_TARGET_OBJECT_UUID");
				if (result==null) {
					result = new Link();
				}
				result.addEntry(new IndexedAttributeValue(currentIndex, new Link.LinkValue(linkValue, targetUuid)));
			}
		} catch (SQLException sqlException){
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
			try {
				if (rs != null){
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
