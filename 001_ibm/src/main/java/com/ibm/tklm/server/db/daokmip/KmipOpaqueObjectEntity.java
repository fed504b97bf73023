/*
 * Gives callers one entry point for opaque objects kept in KMT_KMIP_OBJECT_OPAQUE. Registration is
 * handed to KmipOpaqueObjectFactory and lookup to KmipOpaqueObjectSearch, while deletion and the
 * backup check run here. Deletion first removes the object's multivalued attribute rows through
 * KmipEntityUtils, then the main row matched on UUID. The backup check runs one fixed query
 * against the opaque table and KMT_BACKUP and reports whether any row came back. Callers get the
 * single instance from getInstance, which creates it on first use.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.OpaqueObject;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * TKLM Opaque Object Entity.
 * 
 * This class performs operations on the KMT_KMIP_OBJECT_OPAQUE table
 *
 */
public class KmipOpaqueObjectEntity implements KmipEntityInterface {

    /**
     * Created lazily by getInstance; the private constructor means this is the only instance
     * handed out.
     */
    private static KmipOpaqueObjectEntity theInstance;
    
    public static final String TABLE_NAME = "KMT_KMIP_OBJECT_OPAQUE";
    
    public static final String COLUMN_DATA = "DATA";
    public static final String COLUMN_LARGE_DATA = "LARGE_DATA";
    public static final String COLUMN_VERSION = "VERSION";
    public static final String COLUMN_OPAQUE_DATA_TYPE = "OPAQUE_DATA_TYPE";

    /**
     * Returns the UUID of an opaque object with no DESTROYDATE. With a null LASTBACKUPDATE every
     * such object qualifies; otherwise its INITIAL_DATE must be later than the last backup. The
     * comma join tests each KMT_BACKUP row, and FETCH FIRST ROW ONLY stops after one match because
     * only existence is checked.
     */
    private static final String EXIST_OPAQUE_WITH_NO_BACKUP_SQL_QUERY = "SELECT KMT_KMIP_OBJECT_OPAQUE.UUID FROM KMT_KMIP_OBJECT_OPAQUE, KMT_BACKUP WHERE KMT_KMIP_OBJECT_OPAQUE.DESTROYDATE IS NULL AND ((KMT_BACKUP.LASTBACKUPDATE IS NULL) OR (KMT_KMIP_OBJECT_OPAQUE.INITIAL_DATE > KMT_BACKUP.LASTBACKUPDATE)) FETCH FIRST ROW ONLY ";


    private static final String CLASS_NAME = KmipOpaqueObjectEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    private KmipOpaqueObjectEntity() {
    }

    public final static KmipOpaqueObjectEntity getInstance() {
        if (theInstance == null) {
            theInstance = new KmipOpaqueObjectEntity();
        }
        return theInstance; 
    }
    
    /**
     * Create OpaqueObject in the DB
     * @throws TklmDataStoreException
     */
    public OpaqueObject register(OpaqueObject opaqueObject) throws TklmDataStoreException {
        return KmipOpaqueObjectFactory.getInstance().register(opaqueObject);
    }
        
    public OpaqueObject lookup(String uniqueIdentifier, String identifierType) 
        throws TklmDataStoreException {
        final String methodName = "lookup(String uniqueIdentifier, String identifierType)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {uniqueIdentifier, identifierType});
        
        KmipOpaqueObjectSearch search = KmipOpaqueObjectSearch.getInstance();
        OpaqueObject opaqueObj = search.lookup(uniqueIdentifier, identifierType);
                
        debug.exit("klmstoreapi", CLASS_NAME, methodName, opaqueObj);
        return opaqueObj;
    }
        
    /**
     * Does nothing when the object has no UUID, because the UUID is the only key used to find its
     * rows. Child attribute rows go before the main row.
     */
    public void delete(OpaqueObject opaqueObj) throws TklmDataStoreException {
        String myUuid = opaqueObj.getUUID();
        if (myUuid != null) {
            KmipEntityUtils.deleteMultivaluedAttributes(opaqueObj);
            Delete delete = new Delete();
            delete.delete(TABLE_NAME, null, "UUID", myUuid);
        }
    }

    public boolean existOpaqueWithNoBackup() throws TklmDataStoreException {
    	//It will return true - if there is at least one opaque object which is NOT destroyed and NOT part of the last backup
    	//Returns false -  if there is no result set or every opaque object is either already destroyed or backuped
    	final String methodName = "existOpaqueWithNoBackup ()";
    	debug.entry("klmstoreapi", CLASS_NAME, methodName);
    	Search search = new Search();
    	String sql = EXIST_OPAQUE_WITH_NO_BACKUP_SQL_QUERY;
    	NamedParameters filterParams = new NamedParameters();
    	ResultSet rs = null;
    	boolean secretDataExist = false;
    	// A null result from executeSQL is treated as no match, and the method returns false at
    	// once with nothing to close.
    	rs = search.executeSQL(sql, filterParams);
        //If there are no matches to the filter
        if (rs == null) {
            return false;
        }
        try {
        	// One row is enough, and the query returns at most one.
        	if (rs.next()) {
        		secretDataExist = true;
        	}
        } catch (SQLException sqlException) {
            // If the shared handler returns instead of throwing, secretDataExist is still false
            // and the method reports no unbacked object.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        }
        finally {
            try {
                if (rs != null) {
                    //get the statement - then close it & the resultset
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);         
            }
        }
        return secretDataExist;
    }    
}
