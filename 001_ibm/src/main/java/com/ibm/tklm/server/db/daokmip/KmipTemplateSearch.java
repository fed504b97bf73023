package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Loads one template by UUID. It reads the template row, fills the single-valued attributes from
 * the columns that result set holds, and then loads the multivalued attributes. When no row
 * matches, it throws ObjectDoesNotExistException tagged with the UUID and the KMIP_TEMPLATE type.
 */
class KmipTemplateSearch {
	private static final String CLASS_NAME = KmipTemplateSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	private static KmipTemplateSearch theInstance = null;

    private KmipTemplateSearch () {
        super();
    }
	
    public static KmipTemplateSearch getInstance() {
        if( theInstance == null ) {
            theInstance = new KmipTemplateSearch();
        }
        return theInstance;
    }
    
    public KMIPTemplate lookupByUuid(String uuid) throws TklmDataStoreException {
    	String methodName = "lookup(String)";
    	debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });

    	KMIPTemplate result = null;
    	ResultSet rs = null;
    	    	
    	Search searchEntityProto = new Search();
        rs = searchEntityProto.lookup(KmipTemplateEntity.TABLE_NAME, null, KmipTemplateEntity.COLUMN_UUID, uuid);
		try {
			// Only the first matching row is read.
			if (rs.next()) {			
				result = new KMIPTemplate();
				// The column names are read from the result set's own metadata and passed along,
				// so single-valued attributes are mapped from the columns this query actually
				// returned.
				Set<String> colNameSet = Utils.getColumnNameSet(rs);
				KmipEntityUtils.appendSinglevaluedAttributes (rs, result, colNameSet);			
				KmipEntityUtils.appendMultivaluedAttributes (result);
			} else {
				// The exit trace is written here because the throw skips the one at the end of the
				// method.
				debug.exit("klmstoreapi", CLASS_NAME, methodName, "Template=null");
				ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
				odnee.setObjectUUID(uuid);
				odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KMIP_TEMPLATE);
				throw odnee;
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
            // Close failures are ignored, so they cannot replace the result or an exception
            // already leaving the method.
            try {
		        if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                }
            } catch (SQLException sqlException) {
                // ignore
			}
            rs = null;
		}
    	
    	debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
    	return result;
    }

}
