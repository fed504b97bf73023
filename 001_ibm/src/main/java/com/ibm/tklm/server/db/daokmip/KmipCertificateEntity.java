/*
 * Provides the certificate operations of the KMIP store (create, update, delete and lookup by name
 * or UUID) as a lazily created singleton that delegates the work. Creation goes through
 * KmipCertificateFactory, and an update goes through KmipCertificateUpdate and is then re-read
 * through KmipCertificateSearch. A delete goes straight to CertificateMetaDataEntity. A name
 * lookup first resolves the name to a UUID with ObjectNameSearch and keeps it only if it carries
 * the certificate prefix, then fetches by that UUID. The nested SortAttributes turns a loose
 * Attribute array into one KLMCertificate, which the factory then persists. Most public methods
 * return null at once on null input.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;

public class KmipCertificateEntity implements KmipEntityInterface {

    /**
     * Set on the first getInstance call and reused after that; because the constructor is private,
     * getInstance is the only way other classes can obtain an instance.
     */
    private static KmipCertificateEntity theInstance = null;
    private static final String CLASS_NAME = KmipCertificateEntity.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    private KmipCertificateEntity() {
    }

    public static final KmipCertificateEntity getInstance() {
        if (theInstance == null) {
            theInstance = new KmipCertificateEntity();
        }

        return theInstance;
    }

    /**
     * A null array returns null before the exit trace is written. Otherwise the factory sorts the
     * attributes into a new KLMCertificate, stores its main record and then its multi-valued
     * attributes.
     */
    public KLMCertificate create(Attribute[] attrs) throws TklmDataStoreException {
        final String methodName = "create(Attribute[])";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{attrs});

        KLMCertificate created = null;

        if (attrs == null) {
            return created;
        }

        created = KmipCertificateFactory.getInstance().create(attrs);
        debug.exit("klmstoreapi", CLASS_NAME, methodName, created);
        return created;
    }

    /**
     * Persists an already built certificate through the same factory path as the attribute-array
     * overload, so the stored main record and multi-valued attributes come back on the returned
     * object.
     */
    public KLMCertificate create(KLMCertificate certificate) throws TklmDataStoreException {
        final String methodName = "create(KLMCertificate)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{certificate});

        KLMCertificate created = null;

        if (certificate == null) {
            return created;
        }

        created = KmipCertificateFactory.getInstance().create(certificate);

        debug.exit("klmstoreapi", CLASS_NAME, methodName, created);
        return created;
    }
    
    /**
     * Uses the factory's createCertInKMTObject path, which calls a different
     * CertificateMetaDataEntity method and does not run the separate multi-valued attribute step
     * that create performs.
     */
    public KLMCertificate createCertificateInKMTObject(KLMCertificate certificate) throws TklmDataStoreException {
        final String methodName = "createCertificateInKMTObject(KLMCertificate)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{certificate});
        
        KLMCertificate created = null;

        if (certificate == null) {
            return created;
        }

        created = KmipCertificateFactory.getInstance().createCertInKMTObject(certificate);

        debug.exit("klmstoreapi", CLASS_NAME, methodName, created);
        return created;
    }    

    /**
     * Null is ignored silently; otherwise the certificate goes straight to
     * CertificateMetaDataEntity without passing through the factory or the search class.
     */
    public void delete(KLMCertificate certificate) throws TklmDataStoreException {
        final String methodName = "delete(KLMCertificate)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{certificate});
        if (certificate == null) {
            return;
        }

        CertificateMetaDataEntity.getInstance().delete(certificate);
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
    }

    /**
     * The UUID on changes selects the stored certificate. A null changes object or a null UUID
     * returns null and writes nothing, so a caller can't tell that case apart from a lookup that
     * found nothing.
     */
    public KLMCertificate update(KLMCertificate changes) throws TklmDataStoreException {
        final String methodName = "update(KLMCertificate)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{changes});
        KLMCertificate updatedObject = null;
        if (changes == null) {
            return updatedObject;
        }

        final String uuid = changes.getUUID();
        if (uuid == null) {
            return updatedObject;
        }

        // Writes the main table first and then the multi-valued attribute tables; the object
        // returned here is the changes object itself.
        updatedObject = KmipCertificateUpdate.getInstance().update(changes);

        // Re-read the stored certificate so the caller sees the persisted state
        updatedObject = lookupByUuid(changes.getUUID());

        debug.exit("klmstoreapi", CLASS_NAME, methodName, updatedObject);
        return updatedObject;
    }

    /**
     * identifierType must match a LOOKUP_TYPE constant name exactly. Any other string, including
     * null, makes valueOf throw, and the empty catch then keeps NAME as the type. Any constant
     * other than NAME is treated as a UUID lookup.
     */
    public KLMCertificate lookup(String identifier, String identifierType) throws TklmDataStoreException {
        KmipEntityInterface.LOOKUP_TYPE type = KmipEntityInterface.LOOKUP_TYPE.NAME;
        try {
            type = LOOKUP_TYPE.valueOf(identifierType);
        } catch (Exception e) {
        }
        if (type == LOOKUP_TYPE.NAME) {
            return lookupByName(identifier);
        } else {
            return lookupByUuid(identifier);
        }
    }

    /**
     * Two steps: lookupUuid maps the text name to a UUID and drops it unless it belongs to a
     * certificate, then KmipCertificateSearch loads that UUID. An unknown name, or a name of a
     * non-certificate object, gives null.
     */
    public KLMCertificate lookupByName(String certificateName) throws TklmDataStoreException {
        final String methodName = "lookupByName(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{certificateName});

        if (certificateName == null) {
            return null;
        }

        KLMCertificate certificate = null;

        String uuid = lookupUuid(certificateName);

        // When no certificate UUID was found, the search is skipped and null is returned.
        if (uuid != null) {
            KmipCertificateSearch search = KmipCertificateSearch.getInstance();
            certificate = search.lookupByUuid(uuid);
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName, certificate);
        return certificate;
    }

    /**
     * Adds a null guard and tracing in front of KmipCertificateSearch.lookupByUuid; a null UUID
     * returns null before the exit trace.
     */
    public KLMCertificate lookupByUuid(String objectUuid) throws TklmDataStoreException {
        final String methodName = "lookupByUuid(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{objectUuid});
        KLMCertificate certificate = null;
        if (objectUuid == null) {
            return certificate;
        }

        KmipCertificateSearch search = KmipCertificateSearch.getInstance();
        certificate = search.lookupByUuid(objectUuid);

        debug.exit("klmstoreapi", CLASS_NAME, methodName, certificate);
        return certificate;
    }

    /**
     * Unlike lookupByName, there is no null check here, so the name is passed to ObjectNameSearch
     * as it is.
     */
    public String lookupUuid(String certificateName) throws TklmDataStoreException {
        final String methodName = "lookupUuid(String)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{certificateName});

        ObjectNameSearch oSearch = ObjectNameSearch.getInstance();
        String uuidS = oSearch.lookupByTextName(certificateName);
        // A UUID that does not start with the "CERTIFICATE" prefix is replaced by null, so a name
        // that resolves to an object of another kind is reported as not found.
        if (uuidS != null && !uuidS.startsWith("CERTIFICATE")) {
            uuidS = null; // only returns certificates
        }

        debug.exit("klmstoreapi", CLASS_NAME, methodName, uuidS);
        return uuidS;
    }

    /**
     * Collects attributes into one KLMCertificate. process may be called more than once, and every
     * call adds to the same certificate. Single-valued setters replace an earlier value, while the
     * add methods accumulate.
     */
    static class SortAttributes {

        /**
         * Holds only the most recent attribute whose name matched no known type; it stays null
         * while every name is recognised.
         */
        private Attribute invalidAttr;
        private KLMCertificate certificate;

        public SortAttributes() {
        }

        /**
         * The array, each element and each attribute name must be non-null, or a
         * NullPointerException follows. Each cast assumes the object's class agrees with its name.
         * For example, two Name attributes are both added, but with two Issuer attributes the
         * later one wins.
         */
        void process(Attribute[] attrs) {
            if (certificate == null) {
                certificate = new KLMCertificate(); // After this, use the existing certificate object.
            }
            String attrName = null;
            for (int i = 0; i < attrs.length; i++) {
                attrName = attrs[i].getAttributeName();

                // Names are compared with equals against each type's getName value, top to bottom,
                // and the first match decides the setter or add method used.
                if (attrName.equals(Attribute.Types.NAME.getName())) {
                    certificate.addName((Name) attrs[i]);
                } else if (attrName.equals(Attribute.Types.CERTIFICATE_ISSUER.getName())) {
                    certificate.setIssuer((Issuer) attrs[i]);
                } else if (attrName.equals(Attribute.Types.CERTIFICATE_SUBJECT.getName())) {
                    certificate.setSubject((Subject) attrs[i]);
                } else if (attrName.equals(Attribute.Types.CERTIFICATE_TYPE.getName())) {
                    certificate.setCertificateType((Type) attrs[i]);
                } else if (attrName.equals(Attribute.Types.CERTIFICATE_LENGTH.getName())) {
                    certificate.setCertificateLength((CertificateLength) attrs[i]);
                } else if (attrName.equals(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM.getName())) {
                    certificate.setDigitalSignatureAlgorithm((DigitalSignatureAlgorithm) attrs[i]);
                } else if (attrName.equals(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName())) {
                    certificate.setX509CertificateIdentifier((X509CertificateIdentifier) attrs[i]);
                } else if (attrName.equals(Attribute.Types.OBJECT_GROUP.getName())) {
                    certificate.addObjectGroup((ObjectGroup) attrs[i]);
                } else if (attrName.equals(Attribute.Types.LINK.getName())) {
                    certificate.addLink((Link) attrs[i]);
                } else if (attrName.equals(Attribute.Types.NAME.getName())) {
                    certificate.addName((Name) attrs[i]);
                } else if (attrName.equals(Attribute.Types.CUSTOMCLIENT.getName())
                        || attrName.equals(Attribute.Types.CUSTOMSERVER.getName())) {
                    certificate.addCustom((Custom) attrs[i]);
                } else if (attrName.equals(Attribute.Types.DIGEST.getName())) {
                    certificate.addDigest((Digest) attrs[i]);
                } else if (attrName.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName())) {
                    certificate.addApplicationSpecificInformation((ApplicationSpecificInformation) attrs[i]);
                } else if (attrName.equals(Attribute.Types.CONTACT_INFORMATION.getName())) {
                    certificate.setContactInformation((ContactInformation) attrs[i]);
                } else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName())) {
                    certificate.addParameters((Parameters) attrs[i]);
                } else if (attrName.equals(Attribute.Types.OPERATION_POLICY_NAME.getName())) {
                    certificate.setOperationPolicyName((OperationPolicyName) attrs[i]);
                } else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName())) {
                    certificate.setUsageMask((UsageMask) attrs[i]);
                } else if (attrName.equals(Attribute.Types.USAGE_LIMITS.getName())) {
                    certificate.setUsageLimits((UsageLimits) attrs[i]);
                } else if (attrName.equals(Attribute.Types.INITIAL_DATE.getName())) {
                    certificate.setInitial((Initial) attrs[i]);
                } else if (attrName.equals(Attribute.Types.ORIGINAL_CREATION_DATE.getName())) {
                    certificate.setOriginalCreation((OriginalCreation) attrs[i]);
                } else if (attrName.equals(Attribute.Types.ACTIVATION_DATE.getName())) {
                    certificate.setActivation((Activation) attrs[i]);
                } else if (attrName.equals(Attribute.Types.PROCESS_START_DATE.getName())) {
                    certificate.setProcessStart((ProcessStart) attrs[i]);
                } else if (attrName.equals(Attribute.Types.PROTECT_STOP_DATE.getName())) {
                    certificate.setProtectStop((ProtectStop) attrs[i]);
                } else if (attrName.equals(Attribute.Types.DEACTIVATION_DATE.getName())) {
                    certificate.setDeactivation((Deactivation) attrs[i]);
                } else if (attrName.startsWith("x-") || attrName.startsWith("y-")) {
                    // Prefixed names are custom attributes
                    certificate.addCustom((Custom) attrs[i]);
                } else {
                    // An unrecognised attribute is not added to the certificate, and only the last
                    // one seen is kept for getInvalidAttribute.
                    invalidAttr = attrs[i];
                }
            }
        }

        /**
         * Returns null if process was never called; after that it returns the same shared instance
         * each time.
         */
        KLMCertificate getCertificate() {
            return certificate;
        }

        Attribute getInvalidAttribute() {
            return invalidAttr;
        }
    }
}
