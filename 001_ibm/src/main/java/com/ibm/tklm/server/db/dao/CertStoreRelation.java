/*
 * Reads and writes rows of the KMT_CERTSTR_RN table, each linking a certificate UUID to a keystore
 * id, an alias and a device type id. Inserts are handed to CertStoreRelationFactory and
 * certificate-id lookups to CertStoreRelationSearch. Deletes and the alias check are built here as
 * jdbc Delete and Search calls from NamedParameters keyed by the column constants, which the other
 * relation classes in the package also use. Deleting by alias first resolves the keystore name to
 * its UUID through KeyStoreMetaDataEntity, so that keystore must already exist.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CertStoreRelation {

    // -------------------------------
    // Database relationships & columns
    // -------------------------------
    public static final String TABLE_NAME = "KMT_CERTSTR_RN";
    /**
     * The certificate's id is stored in the UUID column, so filters on a certificate id use this
     * name and not a column called CERTID.
     */
    public static final String COLUMN_CERTID = "UUID";
    public static final String COLUMN_KEYSTOREID = "KEYSTOREID";
    public static final String COLUMN_ALIAS = "ALIAS";
    public static final String COLUMN_DEVICE_TYPE = "DEVICE_TYPE_ID";

    private static final String CLASS_NAME = CertStoreRelation.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    public TklmCertStoreRelation create(TklmCertStoreRelation tklmCertStoreRelation) throws TklmDataStoreException {
        return CertStoreRelationFactory.getInstance().create(tklmCertStoreRelation);
    }

    /**
     * Passes the table, the UUID column and the given id to Delete and logs the count it returns;
     * a null id returns early without touching the database.
     */
    public void delete(String uuId) throws TklmDataStoreException {
        String methodName = "delete(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuId });

        if (uuId == null) {
            debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters");
            return;
        }

        Delete delete = new Delete();
        int count = delete.delete(TABLE_NAME, "", COLUMN_CERTID, uuId);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "count=" + count);
    }

    public TklmCertStoreRelation[] lookupByCertId(String certId) throws TklmDataStoreException {
        CertStoreRelationSearch csrs = CertStoreRelationSearch.getInstance();
        return csrs.searchByCertId(certId);
    }

    public TklmCertStoreRelation[] lookupByKeyStoreId(String keyStoreId) throws TklmDataStoreException {
        return null;
    }

    public TklmCertStoreRelation searchByAliasAndId(String alias, String keyStoreId) throws TklmDataStoreException {
        return null;
    }

    /**
     * The table stores the keystore's UUID, not its name, so the name is first looked up and the
     * delete then filters on keystore id AND alias together; a null alias or name returns early
     * with nothing deleted.
     */
    public void delete(String certAlias, String keyStoreName) throws TklmDataStoreException {
        String methodName = "delete(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { certAlias, keyStoreName });

        if (certAlias == null || keyStoreName == null) {
            debug.exit("klmstoreapi", CLASS_NAME, methodName, "Null Parameters");
            return;
        }

        // lookup keyStore info using keyStoreName
        KeyStoreMetaDataEntity ksmd = KeyStoreMetaDataEntity.getInstance();
        // A name with no matching keystore raises ObjectDoesNotExistException carrying the name
        // and the KEYSTORE type, before any delete is attempted.
        KLMKeyStore ks = ksmd.searchByName(keyStoreName);
        if (ks == null) {
            ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
            odnee.setObjectName(keyStoreName);
            odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEYSTORE);
            throw odnee;
        }

        Delete delete = new Delete();
        // Both columns go into one AND filter, so only rows matching the keystore and the alias
        // together are removed.
        NamedParameters np = getNamedParametersMap(ks.getKeyStoreUuid(), certAlias);
        int count = delete.deleteByANDFilter(TABLE_NAME, "", np);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "count=" + count);

    }

    private NamedParameters getNamedParametersMap(String keyStoreId, String certAlias) {
        String methodName = "getNamedParametersMap(String, String)";

        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        NamedParameters np = new NamedParameters();
        np.addParam(COLUMN_KEYSTOREID, keyStoreId);
        np.addParam(COLUMN_ALIAS, certAlias);
        debug.exit("klmstoreapi", CLASS_NAME, methodName);

        return np;
    }

    /**
     * Filters on ALIAS alone, so a match in any keystore counts; the first row found returns true,
     * and a null alias or no row returns false.
     */
    public boolean checkAliasExists(String keyAlias) throws TklmDataStoreException {

        String methodName = "checkAliasExists(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);
        if (keyAlias == null) {
            debug.exit("klmstoreapi", CLASS_NAME, methodName, "keyAlias is null;returning 0");

            return false;
        }

        NamedParameters np = new NamedParameters();
        np.addParam(COLUMN_ALIAS, keyAlias);
        Search search = new Search();
        ResultSet rs = search.searchByANDFilter(TABLE_NAME, "", np);

        try {
            if (rs.next()) {
                return true;
            }

        } catch (SQLException sqlException) {
            // If the handler returns instead of throwing, control reaches the final return false.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ignoreSqlException) {
            }
            rs = null;
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName);
        return false;
    }
}
