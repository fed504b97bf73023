package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

class CertSubjectAltNameSearch  {
	private static final String CLASS_NAME = CertSubjectAltNameSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private static CertSubjectAltNameSearch theInstance = null;
	
	private CertSubjectAltNameSearch() {};
	
	/**
	 * Get the the DAO instance
	 * @return the instance of the search DAO.
	 */
	public static CertSubjectAltNameSearch getInstance() {
		if (theInstance == null) {
			theInstance = new CertSubjectAltNameSearch();
		}
		return theInstance;
	}

    /**
     * 
	 * Look up and return a Subject with list of the attribute entries associated with the managed object. 
	 * @param uuid - The managed object uuid.
	 * @return Subject (might have an empty list).
	 * @throws TklmDataStoreException
	 */
	public Subject lookup(String uuid) throws TklmDataStoreException {
		final String methodName = "lookup(String)";
		Subject result=null;
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});

        NamedParameters params = new NamedParameters();
        params.addParam(CertSubjectAltNameEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
		// Ascending INDEX_ID order returns the names in the order they were inserted.
		String [] orderBy = {CertSubjectAltNameEntity.COLUMN_INDEX, " ASC " };
        ResultSet rs = new Search().searchByANDFilter(CertSubjectAltNameEntity.TABLE_NAME, null, params, orderBy, 0);
		ArrayList<String> altNames = new ArrayList<String>();
	    try {
			while(rs.next()) {
				String altName = rs.getString(CertSubjectAltNameEntity.COLUMN_ATTR_ALTERNATIVE_NAME);
				altNames.add(altName);
			}
	    	// Only the alternative names are restored. The other SubjectValue part is null, so it
	    	// is not kept by this table.
	    	result = new Subject(new Subject.SubjectValue(null, altNames));
	    } catch (SQLException sqlException) {
			// If a read fails, result stays null, unless the handler throws.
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
