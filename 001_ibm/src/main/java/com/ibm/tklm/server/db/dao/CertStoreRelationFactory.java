package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.vobjects.TklmCertStoreRelation;

/**
 * Builds and inserts new relation rows; reached through CertStoreRelation.create.
 */
class CertStoreRelationFactory {

    private KMSDebug debug = KMSDebug.getDebug();
    private static final String className = CertStoreRelationFactory.class.getName();
    private static CertStoreRelationFactory factory = null;

    /**
     * Returns instance of the CertStoreRelationFactory Singleton.
     *
     * @return An instance of the CertStoreRelationFactory Singleton.
     */
    public static CertStoreRelationFactory getInstance() {
        // Lazy creation with no synchronization, so concurrent first calls may each build an
        // instance.
        if ( factory == null ) {
            factory = new CertStoreRelationFactory();
        }
        return factory;
    }

    /**
     * Creates a new certificate/keystore relation entry in the database
     *
     * @param tklmCertStoreRelation The relation to be created
     * @return the relation that was passed in
     * @exception TklmDataStoreException When the insert fails
     **/
    public TklmCertStoreRelation create(TklmCertStoreRelation tklmCertStoreRelation) throws TklmDataStoreException {
        String methodName = "create(TklmCertStoreRelation)";
        debug.entry("klmstoreapi", className, methodName, new Object[] { tklmCertStoreRelation });

        // Create the SQL statement to insert the data
        Insert insert = new Insert();

        // Construct parameters data for the Insert statement.
        NamedParameters params = getNamedParametersMap(tklmCertStoreRelation);

        // The argument object is returned as is; nothing is read back from the inserted row.
        insert.execute(CertStoreRelation.TABLE_NAME, "", params);
        debug.exit("klmstoreapi", className, methodName);
        return tklmCertStoreRelation;
    }

    /**
     * Takes a relation object and constructs the name value pairs to pass to the insert statement. <br>
     *
     * @param tklmCertStoreRelation the relation whose column values are used
     * @return the parameters for the insert statement
     **/
    private NamedParameters getNamedParametersMap(TklmCertStoreRelation tklmCertStoreRelation) {
        String methodName = "getNamedParametersMap (TklmCertStoreRelation)";
        debug.entry("klmstoreapi", className, methodName, new Object[] { tklmCertStoreRelation });
        NamedParameters np = new NamedParameters();
        np.addParam(CertStoreRelation.COLUMN_CERTID, tklmCertStoreRelation.getUuid());
        np.addParam(CertStoreRelation.COLUMN_KEYSTOREID, tklmCertStoreRelation.getKeyStoreId());
        np.addParam(CertStoreRelation.COLUMN_ALIAS, tklmCertStoreRelation.getAlias());

        // A device type of -1 means unset and is stored as the UNKNOWN ordinal. For example, if
        // UNKNOWN is the third constant, the column gets 2. Any other value, including other
        // negatives, is stored unchanged.
        int deviceType = tklmCertStoreRelation.getDeviceType();
		if(deviceType == -1)  
		    deviceType = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
        np.addParam(CertStoreRelation.COLUMN_DEVICE_TYPE, deviceType);
        debug.exit("klmstoreapi", className, methodName, np.toString());
        return np;
    }
}
