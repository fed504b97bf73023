/*
 * Wraps CertificateMetaDataEntity.lookup in entry and exit tracing, as a lazily created singleton
 * that KmipCertificateEntity uses for every fetch by UUID.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;

class KmipCertificateSearch {

    private static final String CLASS_NAME = KmipCertificateSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    private static KmipCertificateSearch theInstance = null;

    private KmipCertificateSearch() {
    }

    public static KmipCertificateSearch getInstance() {
        if (theInstance == null) {
            theInstance = new KmipCertificateSearch();
        }
        return theInstance;
    }

    /**
     * Checks nothing itself; both callers in KmipCertificateEntity screen out a null UUID before
     * calling, and the result comes back unchanged.
     */
    public KLMCertificate lookupByUuid(String uuid) throws TklmDataStoreException {
        final String methodName = "lookupByUuid(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});
        KLMCertificate result = CertificateMetaDataEntity.getInstance().lookup(uuid);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
        return result;
    }
}
