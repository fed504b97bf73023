/*
 * Inserts one license row into the license table. getNamedParametersMap puts the device group id,
 * the license count and the creation time into named parameters keyed by LicenseEntity's column
 * constants. create then passes them to a jdbc Insert on LicenseEntity.TABLE_NAME.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

import java.sql.Timestamp;

class LicenseMetaDataFactory {

    private static LicenseMetaDataFactory factory = null;
    private static final String CLASS_NAME = LicenseMetaDataFactory.class.getName();

    private final KMSDebug debug = KMSDebug.getDebug();
    
    /**
     * Creates the single instance on the first call and reuses it afterwards.
     */
    public static LicenseMetaDataFactory getInstance() {
        if (factory == null) {
            factory = new LicenseMetaDataFactory();
        }

        return factory;
    }

    /**
     * The device group id must already be resolved; LicenseEntity.update replaces -1 before
     * calling create.
     */
    public void create(KLMLicenseInfo license) throws TklmDataStoreException {

    	final String methodName = "create(deviceGroup, license)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { license });

        Insert insert = new Insert();
        NamedParameters params = getNamedParametersMap(license);
        insert.execute(LicenseEntity.TABLE_NAME, "", params);

        debug.exit("klmstoreapi", CLASS_NAME, methodName, license);
    }

    /**
     * Each value is stored exactly as read from the license, with no validation of count or group
     * id.
     */
    private NamedParameters getNamedParametersMap(KLMLicenseInfo license) throws TklmDataStoreException {
    	final String methodName = "getNamedParametersMap(license)";

        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { license });

        NamedParameters np = new NamedParameters();

        // DEVICETYPE
        np.addParam(LicenseEntity.COLUMN_DEVICETYPE, license.getDeviceGroupInt());
        // COUNT
        np.addParam(LicenseEntity.COLUMN_COUNT, license.getNumberOfLicenses());
        // CREATIONTIME
        Timestamp value = null;
        // JDBC needs java.sql.Timestamp, so the Date is copied by its millisecond value. A null
        // creation time throws NullPointerException here, so callers must set it first.
        value = new Timestamp(license.getCreationTime().getTime());
        np.addParam(LicenseEntity.COLUMN_CREATIONDATE, value);

        debug.exit("klmstoreapi", CLASS_NAME, methodName, np);
        return np;
    }

}
