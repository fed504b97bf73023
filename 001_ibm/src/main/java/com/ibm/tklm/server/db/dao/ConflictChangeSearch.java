package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.ConflictChange;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * 
 *         This class represents the search logic for KMT_CONFLICT_CHANGES.
 * 
 *         The {@link #getAll()} function returns a collection of all the rows
 *         in the database table and returns an empty collection if no rows
 *         are found.
 */
public class ConflictChangeSearch {

    private static final String CLASS_NAME = ConflictChangeSearch.class.getName();

    private KMSDebug debug = KMSDebug.getDebug();
    
    private static ConflictChangeSearch theInstance = null;

    private ConflictChangeSearch() {
    }
    
    public static ConflictChangeSearch getInstance() {
        // Lazy creation without synchronization: concurrent first calls may each build an
        // instance, which is harmless here only because the object holds no per-caller state.
        if (theInstance == null) {
            theInstance = new ConflictChangeSearch();
        }
        return theInstance;
    }
    


    /**
     * This function returns a collection of all the Change elements.
     * 
     * @return Collection of ConflictChange elements in the database
     * @throws TklmDataStoreException 
     */
    public Collection<ConflictChange> getAll() throws TklmDataStoreException {
        String methodName = "getAll()";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);
        // The empty filter string passed to searchAll asks for every row of the table.
        Search search = new com.ibm.tklm.server.db.dao.jdbc.Search();

        // Get all of the rows to process
        ResultSet rs = search.searchAll("KMT_CONFLICT_CHANGES", "");
        // An empty table yields an empty list, never null.
        Collection<ConflictChange> ConflictChangeList = new ArrayList<ConflictChange>();
        try {
            while (rs.next()) {
                ConflictChange change = processRow(rs);
                ConflictChangeList.add(change);
            }
        } catch (SQLException sqlException) {
            // SQL failures go to the shared handler instead of propagating as SQLException; rows
            // read before the failure stay in the list.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        }

        finally {
            try {
                if (rs != null) {
                    // The statement is closed before the result set because searchAll hands back
                    // only the ResultSet, so this is the one place its statement can be released.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            }
        }
        
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "AllChanges Count = " + ConflictChangeList.size());
        
        return ConflictChangeList;
    }


    /**
     * This method is used to process a search result from a row in the
     * KMT_CONFLICT_CHANGES table and create/populate a Change object
     * 
     * @param rs
     *            search results set from the SQL query
     * @return the populated Change object
     * @throws TklmDataStoreException
     * @throws SQLException
     */
    private ConflictChange processRow(ResultSet rs) throws TklmDataStoreException,
            SQLException {
        String methodName = "processRow(ResultSet)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);
        ConflictChange conflictChange = new ConflictChange();
        // Column names are read per row so each field is set only when the query actually returned
        // that column; absent columns leave the object's defaults in place.
        Set<String> colNameSet = Utils.getColumnNameSet(rs);

        if (colNameSet.contains("UUID")) {
            String uuid = rs.getString("UUID");
            conflictChange.setUuid(uuid);
        }

        if (colNameSet.contains("OBJECT_TYPE")) {
            // getInt returns 0 for a SQL NULL, so a null OBJECT_TYPE is indistinguishable from 0.
            int objectType = rs.getInt("OBJECT_TYPE");
            conflictChange.setObjectType(objectType);
        }

        if (colNameSet.contains("CHANGE_TYPE")) {
            // As with OBJECT_TYPE, a NULL CHANGE_TYPE arrives as 0.
            int changeType = rs.getInt("CHANGE_TYPE");
            conflictChange.setChangeType(changeType);
        }

        if (colNameSet.contains("OLD_VALUE")) {
            String oldValue = rs.getString("OLD_VALUE");
            conflictChange.setOldValue(oldValue);
        }

        if (colNameSet.contains("NEW_VALUE")) {
            String newValue = rs.getString("NEW_VALUE");
            conflictChange.setNewValue(newValue);
        }

        if (colNameSet.contains("CHANGED_TIME")) {
            Timestamp changeTime = rs
                    .getTimestamp("CHANGED_TIME");
            conflictChange.setChangeTime(changeTime);
        }
        
        debug.exit("klmstoreapi", CLASS_NAME, methodName, (conflictChange != null? conflictChange.toString() : null));
        return conflictChange;
    }
   
}
