/*
 * Persists KLMCertificate objects for KmipCertificateEntity, either from a raw Attribute array or
 * from a ready object. An attribute array is first sorted into a certificate by
 * KmipCertificateEntity.SortAttributes. create stores the main record through
 * CertificateMetaDataEntity and then passes the object it returns to KmipEntityUtils to store the
 * multi-valued attributes. createCertInKMTObject stores through a separate
 * CertificateMetaDataEntity method and skips that second step.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;

class KmipCertificateFactory {

    private static KmipCertificateFactory factory = null;
    private static final String className = KmipCertificateFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    public static KmipCertificateFactory getInstance() {
        if (factory == null) {
            factory = new KmipCertificateFactory();
        }
        return factory;
    }

    /**
     * attrs must be non-null, which KmipCertificateEntity checks before calling. Attributes that
     * SortAttributes does not recognise are left out of the stored certificate.
     */
    KLMCertificate create(Attribute[] attrs) throws TklmDataStoreException {
        final String methodName = "create(Attribute[])";
        debug.entry("klmstoreapi", className, methodName, attrs);
        KmipCertificateEntity.SortAttributes sorted = new KmipCertificateEntity.SortAttributes();
        sorted.process(attrs);

        return create(sorted.getCertificate());
    }

    KLMCertificate create(KLMCertificate thisCertificate) throws TklmDataStoreException {
        final String methodName = "create(KMIPCertificate)";
        debug.entry("klmstoreapi", className, methodName, new Object[]{thisCertificate});
        KLMCertificate createdCertificate = null;

        if (thisCertificate == null) {
            return createdCertificate;
        }

        // The returned object, not the argument, is used from here on; it is the one passed on to
        // the multi-valued attribute step.
        createdCertificate = CertificateMetaDataEntity.getInstance().create(thisCertificate);

        String newCertificateUuid = createdCertificate.getUUID();
        createdCertificate.setUUID(newCertificateUuid);
        createdCertificate.setVersion(createdCertificate.getVersion());

        // Create any multi-valued attributes.  
        KmipEntityUtils.createMultivaluedAttributes(createdCertificate);

        return createdCertificate;
    }
    
    /**
     * Returns whatever CertificateMetaDataEntity.createCertInKMTObject gives back, with no
     * multi-valued attribute step and no exit trace.
     */
    KLMCertificate createCertInKMTObject(KLMCertificate thisCertificate) throws TklmDataStoreException {
        final String methodName = "createCertInKMTObject(KMIPCertificate)";
        debug.entry("klmstoreapi", className, methodName, new Object[]{thisCertificate});
        KLMCertificate createdCertificate = null;

        if (thisCertificate == null) {
            return createdCertificate;
        }

        createdCertificate = CertificateMetaDataEntity.getInstance().createCertInKMTObject(thisCertificate);
        
        return createdCertificate;
    }
    
}
