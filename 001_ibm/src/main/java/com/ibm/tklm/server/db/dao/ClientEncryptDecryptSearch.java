/*
 * Reads one client encrypt/decrypt record from KMT_KMIP_CLIENT_ENCRYPT_DECRYPT by its key UUID.
 * lookup runs a single-column Search, hands the first row to processRow and closes the statement
 * and result set. processRow copies only the columns the result set actually contains into a new
 * KMIPClientEncryptDecrypt.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KMIPClientEncryptDecrypt;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class ClientEncryptDecryptSearch {
    // Attributes
    private static final String CLASS_NAME = ClientEncryptDecryptSearch.class.getName();
    private KMSDebug debug = KMSDebug.getDebug();
    private static ClientEncryptDecryptSearch theInstance = null;

    // Constructor
    private ClientEncryptDecryptSearch() {

    }

    public static ClientEncryptDecryptSearch getInstance() {
        if (theInstance == null) {
            theInstance = new ClientEncryptDecryptSearch();
        }
        return theInstance;
    }

    public KMIPClientEncryptDecrypt lookup(String uuid) throws TklmDataStoreException {
        String methodName = "lookup (uuid)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {uuid});

        Search search = new Search();
        // Matches rows on KEY_UUID, so the uuid argument is a key UUID, not a client UUID.
        ResultSet rs = search.lookup(ClientEncryptDecryptEntity.TABLE_NAME, "", ClientEncryptDecryptEntity.KEY_UUID, uuid);
        KMIPClientEncryptDecrypt clientOperation = null;

        try {
            // Only the first matching row is used; any further rows are ignored.
            if (rs.next()) {
                clientOperation = processRow(rs);
            } else {
                // Returning here still runs the finally block, so the statement is closed, but the
                // exit trace is not written.
                return null;
            }
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
            try {
                if (rs != null) {
                    // Closing the statement also closes its result set under JDBC, so the
                    // following close acts on an already closed object.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, ((clientOperation == null) ? null : clientOperation.toString()));
        return clientOperation;
    }

    private KMIPClientEncryptDecrypt processRow(ResultSet rs) throws TklmDataStoreException, SQLException {
        String methodName = "processRow(ResultSet)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        KMIPClientEncryptDecrypt clientOperation = new KMIPClientEncryptDecrypt();
        // Columns are checked by name, so a column absent from the result leaves that field at its
        // default.
        Set<String> colNameSet = Utils.getColumnNameSet(rs);

        if (colNameSet.contains(ClientEncryptDecryptEntity.CLIENT_UUID)) {
            clientOperation.setClientUuid(rs.getString(ClientEncryptDecryptEntity.CLIENT_UUID));
        }
        if (colNameSet.contains(ClientEncryptDecryptEntity.KEY_UUID)) {
            clientOperation.setKeyUuid(rs.getString(ClientEncryptDecryptEntity.KEY_UUID));
        }
        if (colNameSet.contains(ClientEncryptDecryptEntity.IV_FLAG)) {
            // For SQL NULL, getInt returns 0, so a null IV flag or operation reads as 0.
            clientOperation.setIvFlag(rs.getInt(ClientEncryptDecryptEntity.IV_FLAG));
        }
        if (colNameSet.contains(ClientEncryptDecryptEntity.OPERATION)) {
            clientOperation.setOperation(rs.getInt(ClientEncryptDecryptEntity.OPERATION));
        }
        debug.exit("klmstoreapi", CLASS_NAME, methodName, ((clientOperation != null) ? clientOperation.toString() : null));
        return clientOperation;
    }
}
