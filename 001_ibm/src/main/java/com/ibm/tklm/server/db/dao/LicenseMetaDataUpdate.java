/*
 * Writes the changed fields of one license row, matched on DEVICETYPE. detectChanges puts the
 * creation time into the SET list when it is non-null and the license count when it is non-zero.
 * update runs a jdbc Update only when at least one of the two was added, so a change carrying
 * neither runs no SQL.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import java.sql.Timestamp;

public class LicenseMetaDataUpdate {

    private static final KMSDebug debug = KMSDebug.getDebug();
    
    public static final String className = LicenseMetaDataUpdate.class.getName();

    private static LicenseMetaDataUpdate theInstance = null;

    private LicenseMetaDataUpdate() {
    }

    /**
     * Creates the single instance on the first call and reuses it afterwards.
     */
    public static LicenseMetaDataUpdate getInstance() {
        if (theInstance == null) {
            theInstance = new LicenseMetaDataUpdate();
        }
        return theInstance;
    }

    public void update(KLMLicenseInfo changes) throws TklmDataStoreException {
        String methodName = "update(changes)";
        debug.entry("klmstoreapi", className, methodName, new Object[] { changes.toString() });
        NamedParameters updateParams = detectChanges(changes);
        NamedParameters filterParams = new NamedParameters();
        // The WHERE filter uses the group id as given, so it must already be resolved;
        // LicenseEntity.update replaces -1 before calling.
        filterParams.addParam(LicenseEntity.COLUMN_DEVICETYPE, changes.getDeviceGroupInt());

        // execute
        if (updateParams != null && updateParams.size() > 0) {
            Update update = new Update();
            update.execute(LicenseEntity.TABLE_NAME, "", updateParams, filterParams);
        }
        debug.exit("klmstoreapi", className, methodName);

    }

    private NamedParameters detectChanges(KLMLicenseInfo changes) throws TklmDataStoreException {
        String methodName = "detectChanges(KLMLicenseInfo)";
        debug.entry("klmstoreapi", className, methodName, new Object[] { changes.toString() });

        NamedParameters np = new NamedParameters();

        // creation time
        if (changes.getCreationTime() != null) {
        	// The date is copied into a Timestamp by its millisecond value for JDBC.
        	np.addParam(LicenseEntity.COLUMN_CREATIONDATE, new Timestamp(changes.getCreationTime().getTime()));
        }

        // number of licenses
        if (changes.getNumberOfLicenses() != 0) {
            np.addParam(LicenseEntity.COLUMN_COUNT, changes.getNumberOfLicenses());
        }

        debug.exit("klmstoreapi", className, methodName);
        return np;
    }

}
