/*
 * Reads rows of the certificate/keystore relation table through jdbc Search AND filters, turning
 * each row into a TklmCertStoreRelation with processRow. getInstance lazily creates the one shared
 * instance, as the constructor is private. With no match, searchByAlias and searchByCertId return
 * null while searchByDeviceType returns an empty collection. Each query closes the result set's
 * statement and then the result set in a finally block, and SQLExceptions are passed to
 * Utils.defaultSqlExceptionHandler.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.UnexpectedNumberOfCertificatesFoundException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class CertStoreRelationSearch {

    private static final String className = CertStoreRelationSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    private static CertStoreRelationSearch theInstance = null;

    /**
     * Constructor
     */
    private CertStoreRelationSearch() {
    }

    public static CertStoreRelationSearch getInstance() {
        if ( theInstance == null ) {
            theInstance = new CertStoreRelationSearch();
        }
        return theInstance;
    }

    /**
     * Expects at most one row per alias within a keystore; returns that row, or null when none
     * matches.
     */
    public TklmCertStoreRelation searchByAlias(String certAlias, String keyStoreUuid) throws TklmDataStoreException {

        String methodName = "searchByAlias (String, String)";
        debug.entry("klmstoreapi", className, methodName, new Object[] { certAlias, keyStoreUuid });

        Search search = new Search();
        NamedParameters params = new NamedParameters();
        params.addParam(CertStoreRelation.COLUMN_ALIAS, certAlias);
        params.addParam(CertStoreRelation.COLUMN_KEYSTOREID, keyStoreUuid);

        ResultSet rs = search.searchByANDFilter(CertStoreRelation.TABLE_NAME, "", params);
        // A one-slot array whose slot stays null when no row matches, so the final return gives
        // null.
        TklmCertStoreRelation[] relations = new TklmCertStoreRelation[1];

        try {
            // Capacity 2 suffices because any second row already means an error.
            Collection<TklmCertStoreRelation> col = new ArrayList<TklmCertStoreRelation>(2);
            while ( rs.next() ) {
                TklmCertStoreRelation relation = processRow(rs);
                col.add(relation);
            }

            // For example two matching rows throw UnexpectedNumberOfCertificatesFoundException
            // with expected 1 and found 2; the finally block still closes the statement and result
            // set.
            if ( col.size() > 1 ) {
                UnexpectedNumberOfCertificatesFoundException unocfe = new UnexpectedNumberOfCertificatesFoundException();
                unocfe.setCertificatesExpected(1);
                unocfe.setCertificatesFound(col.size());
                throw unocfe;
            }

            if ( col.size() > 0 ) {
                relations[0] = col.iterator().next();
            }

        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
        } finally {
            try {
                if ( rs != null ) {
                    // Closing the statement also closes its result set under JDBC, and closing an
                    // already closed result set is a no-op, so the following close is harmless.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException ignoreSqlException) {
                Utils.defaultSqlExceptionHandler(className, methodName, ignoreSqlException);
            }
        }

        debug.exit("klmstoreapi", className, methodName, new Object[] { relations[0] });

        return relations[0];

    }

    /**
     * Returns every row of the keystore with exactly this device type id, in result order, or an
     * empty collection when none match. CertStoreRelationFactory stores -1 as the UNKNOWN ordinal,
     * so rows inserted that way are found by that ordinal and not by -1.
     */
    public Collection<TklmCertStoreRelation> searchByDeviceType(int deviceType, String keyStoreUuid) throws TklmDataStoreException {

        String methodName = "searchByDeviceType (deviceType, keyStoreUuid)";
        debug.entry("klmstoreapi", className, methodName, new Object[] { deviceType, keyStoreUuid });

        Search search = new Search();
        NamedParameters params = new NamedParameters();
        params.addParam(CertStoreRelation.COLUMN_DEVICE_TYPE, deviceType);
        params.addParam(CertStoreRelation.COLUMN_KEYSTOREID, keyStoreUuid);

        ResultSet rs = search.searchByANDFilter(CertStoreRelation.TABLE_NAME, "", params);

        Collection<TklmCertStoreRelation> relations = new ArrayList<TklmCertStoreRelation>();

        try {
            while ( rs.next() ) {
                TklmCertStoreRelation relation = processRow(rs);
                relations.add(relation);
            }
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
        } finally {
            try {
                if ( rs != null ) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException ignoreSqlException) {
                Utils.defaultSqlExceptionHandler(className, methodName, ignoreSqlException);
            }
        }

        debug.exit("klmstoreapi", className, methodName);
        return relations;
    }

    /**
     * Matches on the UUID column only, so one certificate may come back once per keystore it
     * belongs to; lookupByCertId returns this array unchanged, so callers must handle null.
     */
    public TklmCertStoreRelation[] searchByCertId(String certId) throws TklmDataStoreException {

        String methodName = "searchByCertId (String)";
        debug.entry("klmstoreapi", className, methodName, new Object[] { certId });

        Search search = new Search();
        NamedParameters params = new NamedParameters();
        params.addParam(CertStoreRelation.COLUMN_CERTID, certId);

        ResultSet rs = search.searchByANDFilter(CertStoreRelation.TABLE_NAME, "", params);
        TklmCertStoreRelation[] relations = null;

        try {
            Collection<TklmCertStoreRelation> col = new ArrayList<TklmCertStoreRelation>();

            while ( rs.next() ) {
                TklmCertStoreRelation relation = processRow(rs);
                col.add(relation);
            }

            // The array is only created when rows exist, so no match leaves relations null rather
            // than an empty array; with three rows it has length 3 in the order the rows were
            // read.
            if ( col.size() > 0 ) {
                relations = new TklmCertStoreRelation[col.size()];
                Iterator<TklmCertStoreRelation> it = col.iterator();
                int ix = 0;
                while ( it.hasNext() ) {
                    relations[ix] = it.next();
                    ix++;
                }
            }

        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(className, methodName, sqlException);
        } finally {
            try {
                if ( rs != null ) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException ignoreSqlException) {
                Utils.defaultSqlExceptionHandler(className, methodName, ignoreSqlException);
            }
        }

        debug.exit("klmstoreapi", className, methodName, new Object[] { relations });

        return relations;
    }

    /**
     * Reads the four columns by name, so the query must select them all.
     */
    private TklmCertStoreRelation processRow(ResultSet rs) throws SQLException {
        String methodName = "processRow(ResultSet)";
        debug.entry("klmstoreapi", className, methodName);

        TklmCertStoreRelation relation = new TklmCertStoreRelation();
        // getInt yields 0 for a SQL NULL, so a row without a device type comes back as 0.
        relation.setDeviceType(rs.getInt(CertStoreRelation.COLUMN_DEVICE_TYPE));

        relation.setAlias(rs.getString(CertStoreRelation.COLUMN_ALIAS));
        relation.setKeyStoreId(rs.getString(CertStoreRelation.COLUMN_KEYSTOREID));
        relation.setUuid(rs.getString(CertStoreRelation.COLUMN_CERTID));

        debug.exit("klmstoreapi", className, methodName, new Object[] { relation });
        return relation;
    }

}
