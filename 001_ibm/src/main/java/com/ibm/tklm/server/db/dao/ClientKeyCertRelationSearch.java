/*
 * Reads rows of the KMT_CLIENT_KEY_CERT_LIST table, with columns CLIENT_UUID, KEYCERT_UUID,
 * KEYCERT_HASH, ADD_COL_1 and ADD_COL_2, and turns each row into a KLMClientKeyCertRelation.
 * Callers get the shared object through getInstance. They then query by a filled-in example
 * relation, by client UUID or by key/cert UUID, or count the rows for one key/cert UUID. Every
 * query builds a fresh Search, walks the returned ResultSet through processRow, and in a finally
 * block closes the statement and then the result set, passing any SQLException to
 * Utils.defaultSqlExceptionHandler. Apart from its debug handle the object keeps no state between
 * calls, so the calls need no particular order.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class ClientKeyCertRelationSearch  {

    /**
     * Class name passed to every debug entry and exit call and to the SQL exception handler.
     */
    private static final String CLASS_NAME = ClientKeyCertRelationSearch.class.getName();

    private KMSDebug debug = KMSDebug.getDebug();

    /**
     * Created lazily by getInstance; the private constructor makes getInstance the only way to
     * obtain an instance.
     */
    private static ClientKeyCertRelationSearch theInstance = null;

	private ClientKeyCertRelationSearch() {
	}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ClientKeyCertRelationSearch getInstance() {
        if (theInstance == null) {
            theInstance = new ClientKeyCertRelationSearch();
        }
        return theInstance;
    }

    /**
     * Query by example: each non-null field of the argument becomes a column filter, so a relation
     * with every field null adds no filters at all; when no rows match, the result is an empty
     * list, not null.
     */
    public Collection<KLMClientKeyCertRelation> search(KLMClientKeyCertRelation clientKeyCertRelation)
            throws TklmDataStoreException {
        final String methodName = "search (clientKeyCertRelation)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName,
                new Object[]{clientKeyCertRelation});

        // Get the filter parameters
        NamedParameters filterParams = new NamedParameters();
        // For example, a relation with only clientUUID "c1" and additionalInfo2 "x" set yields the
        // two filters CLIENT_UUID=c1 and ADD_COL_2=x.
        mapColumnsToFilterParams(clientKeyCertRelation, filterParams);

        // Search the KMT_CLIENT_KEY_CERT_LIST table for the ClientKeyCertList records
        Search search = new Search();
        ResultSet rs = search.searchByANDFilter("KMT_CLIENT_KEY_CERT_LIST", "",
                filterParams);

        // Process the list of klmClientKeyCertRelations returned in the result set
        Collection<KLMClientKeyCertRelation> klmClientKeyCertRelationList = new ArrayList<KLMClientKeyCertRelation>();

        try {
            // Each row is converted separately and appended, so the list keeps the order in which
            // the database returned the rows.
            while (rs.next()) {
                KLMClientKeyCertRelation thisClientKeyCertRelation = processRow(rs);
                klmClientKeyCertRelationList.add(thisClientKeyCertRelation);
            }
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
                    sqlException);
        } finally {
            try {
                if (rs != null) {
                    // The statement is taken from the result set and closed before the result set
                    // itself, so both resources of this query are released whether the loop
                    // finished normally or failed part way.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
                        sqlException);
            }
        }

        // Return the list of KLMCLIENTKEYCERTRELATION objects
        debug.exit(
                "klmstoreapi",
                CLASS_NAME,
                methodName,
                "search Count = "
                        + klmClientKeyCertRelationList.size());
        return klmClientKeyCertRelationList;
    }

    /**
     * Counts the rows whose KEYCERT_UUID equals the argument, using a parameterised COUNT(*) query
     * rather than loading the rows; the value is bound through the KEYCERT_UUID named parameter to
     * the single placeholder.
     */
    public int getClientCount(String keyCertUUID) throws TklmDataStoreException{
        final String methodName = "getClientCount(keyCertUUID)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{keyCertUUID});
        Search search = new Search();
        int count = 0;
        NamedParameters params = new NamedParameters();
        params.addParam("KEYCERT_UUID", keyCertUUID);
        String sql = "SELECT COUNT(*) FROM KMT_CLIENT_KEY_CERT_LIST WHERE KEYCERT_UUID = ?";
        ResultSet rs = search.executeSQL(sql, params);

        try {
            // A COUNT(*) with no GROUP BY returns exactly one row, so a single next() positions on
            // it; when nothing matches, the value read is 0.
            rs.next();
            count = rs.getInt(1);
        } catch (SQLException sqlException){
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
                        sqlException);
            }
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName, "ClientCount = " + count);
        return count;
        
    }

    /**
     * Returns every relation whose CLIENT_UUID equals clientUUID, converting each row with
     * processRow; no rows gives an empty list.
     */
    public Collection<KLMClientKeyCertRelation> searchByClient(String clientUUID)
            throws TklmDataStoreException {
        final String methodName = "searchByClient (clientUUID)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{clientUUID});

        // Search the KMT_CLIENT_KEY_CERT_LIST table for the ClientKeyCertList record
        Search search = new Search();
        // lookup receives the table, the column to match (CLIENT_UUID) and the value to compare it
        // against.
        ResultSet rs = search.lookup("KMT_CLIENT_KEY_CERT_LIST", "", "CLIENT_UUID",
                clientUUID);

        // Process the list of klmClientKeyCertRelations returned in the result set
        Collection<KLMClientKeyCertRelation> klmClientKeyCertList = new ArrayList<KLMClientKeyCertRelation>();

        try {
            while (rs.next()) {
                KLMClientKeyCertRelation clientKeyCertRelation = processRow(rs);
                klmClientKeyCertList.add(clientKeyCertRelation);
            }
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
                    sqlException);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
                        sqlException);
            }
        }

        // Return the list of KLMCLIENTKEYCERTRELATION objects
        debug.exit(
                "klmstoreapi",
                CLASS_NAME,
                methodName,
                "ClientKeyCertRelationList Count = "
                        + klmClientKeyCertList.size());
        return klmClientKeyCertList;
    }

    /**
     * Works like searchByClient but matches on KEYCERT_UUID, so the result lists every client row
     * tied to one key or certificate UUID.
     */
    public Collection<KLMClientKeyCertRelation> searchByKeyCert(String keyCertUUID)
            throws TklmDataStoreException {
        final String methodName = "lookup (keyCertUUID)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName,
                new Object[]{keyCertUUID});

        // Search the KMT_CLIENT_KEY_CERT_LIST table for the ClientKeyCertList record
        Search search = new Search();
        ResultSet rs = search.lookup("KMT_CLIENT_KEY_CERT_LIST", "",
                "KEYCERT_UUID", keyCertUUID);

        // Process the list of clientKeyCertRelations returned in the result set
        Collection<KLMClientKeyCertRelation> klmClientKeyCertList = new ArrayList<KLMClientKeyCertRelation>();

        try {
            while (rs.next()) {
                KLMClientKeyCertRelation clientKeyCertRelation = processRow(rs);
                klmClientKeyCertList.add(clientKeyCertRelation);
            }
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
                    sqlException);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName,
                        sqlException);
            }
        }

        // Return the list of KLMCLIENTKEYCERTRELATION objects
        debug.exit(
                "klmstoreapi",
                CLASS_NAME,
                methodName,
                "ClientKeyCertRelationList Count = "
                        + klmClientKeyCertList.size());
        return klmClientKeyCertList;
    }

    /**
     * Adds one named parameter per non-null field, keyed by the column that field maps to; only
     * null skips a field, so an empty string still becomes a filter.
     */
    private void mapColumnsToFilterParams(
            KLMClientKeyCertRelation clientKeyCertRelation,
            NamedParameters filterParams) {

        String clientUuid = clientKeyCertRelation.getClientUUID();
        if (clientUuid != null) {
            filterParams.addParam("CLIENT_UUID", clientUuid);
        }

        String keyCertUuid = clientKeyCertRelation.getKeyCertUUID();
        if (keyCertUuid != null) {
            filterParams.addParam("KEYCERT_UUID", keyCertUuid);
        }
        

        // The hash filter is added as a byte array, the same type processRow reads back with
        // getBytes.
        byte[] certhash = clientKeyCertRelation.getKeyCertHash();
        if (certhash != null) {
            filterParams.addParam("KEYCERT_HASH", certhash);
        }

        String additionalInfo1 = clientKeyCertRelation.getAdditionalInfo1();
        if (additionalInfo1 != null) {
            filterParams.addParam("ADD_COL_1", additionalInfo1);
        }
        
        String additionalInfo2 = clientKeyCertRelation.getAdditionalInfo2();
        if (additionalInfo2 != null) {
            filterParams.addParam("ADD_COL_2", additionalInfo2);
        }
        
    }

    /**
     * Builds one relation from the row the cursor is currently on without moving the cursor; the
     * calling loop is what advances rs.
     */
    private KLMClientKeyCertRelation processRow(ResultSet rs)
            throws TklmDataStoreException, SQLException {
        final String methodName = "processRow(ResultSet)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        KLMClientKeyCertRelation klmClientKeyCertRelation = new KLMClientKeyCertRelation();
        // Collects the column names present in the result set so that only columns the query
        // actually returned are read; any field whose column is absent is left as the no-argument
        // constructor set it.
        Set<String> colNameSet = Utils.getColumnNameSet(rs);

        // CLIENT_UUID
        if (colNameSet.contains("CLIENT_UUID")) {
            klmClientKeyCertRelation.setClientUUID(rs.getString("CLIENT_UUID"));
        }
        // KEYCERT_UUID
        if (colNameSet.contains("KEYCERT_UUID")) {
            klmClientKeyCertRelation.setKeyCertUUID(rs.getString("KEYCERT_UUID"));
        }
        // KEYCERT_HASH
        if (colNameSet.contains("KEYCERT_HASH")) {
            // KEYCERT_HASH is read as raw bytes, matching the byte-array filter used in
            // mapColumnsToFilterParams.
            klmClientKeyCertRelation.setKeyCertHash(rs.getBytes("KEYCERT_HASH"));
        }
        // ADD_COL_1
        if (colNameSet.contains("ADD_COL_1")) {
            klmClientKeyCertRelation.setAdditionalInfo1(rs.getString("ADD_COL_1"));
        }
        // ADD_COL_2
        if (colNameSet.contains("ADD_COL_2")) {
            klmClientKeyCertRelation.setAdditionalInfo2(rs.getString("ADD_COL_2"));
        }

        // Logs the finished relation's string form on exit, giving a per-row trace of what each
        // search returned.
        debug.exit("klmstoreapi", CLASS_NAME, methodName, klmClientKeyCertRelation != null ? klmClientKeyCertRelation.toString()
                : null);
        return klmClientKeyCertRelation;
    }

}
