/*
 * Reads one opaque object back from KMT_KMIP_OBJECT_OPAQUE and rebuilds an OpaqueObject from it.
 * lookup takes the first row whose UUID matches and copies the UUID, data type and payload. It
 * then lets KmipEntityUtils fill the single-valued attributes from the same row and load the
 * multivalued ones. A missing row raises ObjectDoesNotExistException, while null arguments return
 * null. Once a search has run, the result set and its statement are closed in the finally block.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.OpaqueObject;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Search class for KmipOpaqueObject.
 *
 */
public class KmipOpaqueObjectSearch {

    private static final String CLASS_NAME = KmipOpaqueObjectSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    private static KmipOpaqueObjectSearch theInstance = null;
    
    public static KmipOpaqueObjectSearch getInstance() {
        if (theInstance == null) {
            theInstance = new KmipOpaqueObjectSearch();
        }
        return theInstance;
    }

    /**
     * Get the opaque object information from the database.
     * @param uniqueIdentifier
     * @param identifierType
     * @return the opaque object
     * @throws TklmDataStoreException
     */
    OpaqueObject lookup(String uniqueIdentifier, String identifierType) 
        throws TklmDataStoreException {
        final String methodName = "lookup(uniqueIdentifier, identifierType)";
        ResultSet rs = null;
        // Returns null without searching when either argument is null; apart from this check,
        // identifierType plays no part in the search.
        if ( uniqueIdentifier == null || identifierType == null) {
            return null;
        }
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uniqueIdentifier, identifierType});

        OpaqueObject result = null;
        Search search = new Search();
        // opaque objects are looked-up by UUID
        rs = search.lookup(KmipOpaqueObjectEntity.TABLE_NAME, null, "UUID", uniqueIdentifier);
        try {
            if (rs.next()) {
                result = new OpaqueObject();
                // The row's column names are collected once and passed along with the row to
                // appendSinglevaluedAttributes.
                Set<String> colNameSet = Utils.getColumnNameSet(rs);
                
                // get single-value attributes from the table
                String uuid = rs.getString("UUID");
                if (uuid != null) {
                    result.setUUID(uuid);
                }
                
                // The value is cast to Integer, so the driver has to return an Integer for this
                // column; a null column leaves the object's default type.
                Object value = rs.getObject(KmipOpaqueObjectEntity.COLUMN_OPAQUE_DATA_TYPE);
                if ( value != null) {
                    result.setOpaqueDataType(((Integer)value).intValue());
                }
                // The factory fills only one of DATA and LARGE_DATA, so a null DATA means the
                // payload, if any, is in LARGE_DATA. If both are null, no payload is set.
                byte[] opqValue = rs.getBytes(KmipOpaqueObjectEntity.COLUMN_DATA);
                if (opqValue == null)
                	opqValue = rs.getBytes(KmipOpaqueObjectEntity.COLUMN_LARGE_DATA);
                if (opqValue != null) {
                    result.setOpaqueData(opqValue);
                }

                KmipEntityUtils.appendSinglevaluedAttributes(rs, result, colNameSet);
                
                // get multi-value attributes
                KmipEntityUtils.appendMultivaluedAttributes(result);
            } else {
                // no opaque object  
                debug.exit("klmstoreapi", CLASS_NAME, methodName, "OpaqueObject=null");
                ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
                odnee.setObjectUUID(uniqueIdentifier);
                odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.OPAQUE_OBJECT);
                // This exception is not a SQLException, so it passes the catch, but the finally
                // block still closes the result set first.
                throw odnee;
            }
        } catch (SQLException sqlException) {
            // If the handler returns instead of throwing, the method goes on to return whatever
            // result holds, which may be null.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);          
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                }
            } catch (SQLException e) {
                // A failure while closing is only traced, so it never replaces the method's result
                // or the exception already in flight.
                debug.exit("klmstoreapi", CLASS_NAME, methodName, "we are in finally block - do nothing");   
            }
            rs = null;
        }    
        debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
        return result;   
    }  
}
