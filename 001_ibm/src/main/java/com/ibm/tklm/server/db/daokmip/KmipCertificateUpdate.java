/*
 * Writes certificate changes in two steps: the main certificate row through
 * CertificateMetaDataEntity, then the multi-valued attribute tables through KmipEntityUtils. The
 * class is a lazily created singleton, and KmipCertificateEntity re-reads the certificate
 * afterwards.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;

class KmipCertificateUpdate {

    private final KMSDebug debug = KMSDebug.getDebug();
    public static final String className = KmipCertificateUpdate.class.getName();
    private static KmipCertificateUpdate theInstance = null;

    private KmipCertificateUpdate() {
    }

    public static KmipCertificateUpdate getInstance() {
        if (theInstance == null) {
            theInstance = new KmipCertificateUpdate();
        }
        return theInstance;
    }

    /**
     * changes must be non-null and should carry a UUID, which KmipCertificateEntity ensures. A
     * failure in the main-table write throws before the attribute tables are touched.
     */
    public KLMCertificate update(KLMCertificate changes) throws TklmDataStoreException {
        final String certificateUuid = changes.getUUID();

        // Update the main table first, then the multi-valued attribute tables
        updateMainTable(certificateUuid, changes);
        KmipEntityUtils.updateMultivaluedAttributes(changes);

        return changes;
    }

    /**
     * changes.toString() is evaluated for the entry trace before the store call, so a null changes
     * object throws here.
     */
    public void updateMainTable(String uuid, KLMCertificate changes) throws TklmDataStoreException {
        final String methodName = "updateMainTable(String, KLMCertificate)";
        debug.entry("klmstoreapi", className, methodName, new Object[]{uuid, changes.toString()});

        CertificateMetaDataEntity.getInstance().update(uuid, changes);

        debug.exit("klmstoreapi", className, methodName);
    }
}
