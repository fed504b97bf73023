/*
 * Builds the PkAttrs attribute sets that the certificate client consumes for CMP certificate work:
 * initial and follow-up certification requests, requests taken from a PKCS#10 message,
 * confirmations, a CA-certificate request built from a requester's certificate, and revocations.
 * Most public methods first check a positional String or Object array, rejecting a wrong size or a
 * null slot with PkRejectionException, and then add named x509.info.*, cert.oper.* and revo.*
 * entries. Private helpers turn key usage names, extended key usage names and subject alternative
 * names into X.509 extensions, wrap a revocation passphrase, and unpack a PKCS#10 request into
 * attributes. Wherever a signing algorithm is set it is SHA1withECDSA, and the provider always
 * comes from PkEeFactory. The class has no instance fields, so calls share only static constants
 * and the debug tracer.
 */
package com.ibm.tklm.server.api.spi.impl.certclient.util;

import com.ibm.crypto.provider.PBMParameterSpec;
import com.ibm.security.certclient.PkEeFactory;
import com.ibm.security.certclient.base.PkAttrs;
import com.ibm.security.certclient.base.PkConstants;
import com.ibm.security.certclient.base.PkException;
import com.ibm.security.certclient.base.PkIoException;
import com.ibm.security.certclient.base.PkNLSConstants;
import com.ibm.security.certclient.base.PkRejectionException;
import com.ibm.security.certclient.util.PkBase64InputStream;
import com.ibm.security.certclient.util.PkCertUtils;
import com.ibm.security.certclient.util.PkNormalize;
import com.ibm.security.certclient.util.PkString;
import com.ibm.security.cmp.InfoTypeAndValue;
import com.ibm.security.cmp.PKIHeader;
import com.ibm.security.cmp.PKIMessage;
import com.ibm.security.cmp.RevPassphraseInfoValue;
import com.ibm.security.crmf.EncryptedValue;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcs9.PKCS9;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.BasicConstraintsExtension;
import com.ibm.security.x509.CertAttrSet;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.DNSName;
import com.ibm.security.x509.ExtKeyUsageExtension;
import com.ibm.security.x509.Extension;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.IPAddressName;
import com.ibm.security.x509.KeyIdentifier;
import com.ibm.security.x509.KeyUsageExtension;
import com.ibm.security.x509.PKIXExtensions;
import com.ibm.security.x509.RFC822Name;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;
import com.ibm.security.x509.URIName;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509Key;
import com.ibm.tklm.common.debug.KMSDebug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidParameterSpecException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Implementing PkConstants lets the methods use constants such as CERT_VERSION_3 unqualified.
 * Every request method returns a fresh PkAttrs, so nothing carries over between calls.
 */
public class JPKI implements PkConstants {

    /**
     * Shared tracer; every trace call is guarded by a null check, so the methods still work when
     * getInstance yields null.
     */
    private static KMSDebug debug = KMSDebug.getInstance("tklm");

    private static final String className = "com.ibm.tklm.server.api.spi.impl.certclient.util.JPKI";

    /**
     * Passed as the value of cert.oper.CMP_VERSION and as the version argument when getConfMessage
     * builds a PKIHeader.
     */
    private static BigInteger BIG_ONE = BigInteger.valueOf(1);

    /**
     * OID that getAttrs compares against PKCS#10 attribute ids; an attribute with this id has its
     * value parsed as certificate extensions. It is null if getOID fails, and then no attribute
     * matches.
     */
    private final static ObjectIdentifier EXT_OID = getOID();

    /**
     * Passed as the second PkAttrs.add argument for certificate-content entries such as subject,
     * key, validity and extensions. Operation entries pass 2, and CMP_VERSION and PKCS#10
     * attributes pass 1.
     */
    private static int APPROVEDAPPLIED = 3;

    /**
     * Builds EXT_OID during class initialisation; an exception is printed and swallowed, leaving
     * the field null rather than failing class loading.
     */
    private static final ObjectIdentifier getOID() {
        try {
            return new ObjectIdentifier("1.3.6.1.4.1.311.2.1.14"); //$NON-NLS-1$
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shortcut function which invokes the initialCertRequest method with an extendedKeyUsage parameter of NULL.
     * 
     * @param values
     * @param subjectAltNames
     * @param kUsage
     * @param pubKey
     * @param privateKey
     * @return PkAttrs object
     * @throws Exception
     */
    public PkAttrs initialCertRequest(String[] values, // 0:subject, 1:domain, 2:certVersion,3:authKeyId, 4:refnumber 5:notbefore,6:notafter
            String[] subjectAltNames,
            String[] kUsage,
            PublicKey pubKey,
            PrivateKey privateKey) throws Exception {

        // Delegates with a null extended key usage array, so the request carries no ExtKeyUsage
        // extension.
        return initialCertRequest(values, subjectAltNames, kUsage, null, pubKey, privateKey);
    }

    /**
     * Expects values as 0 subject prefix, 1 domain, 2 certificate version, 3 sender key id, 4
     * initial password, 5 notBefore in epoch milliseconds, 6 validity length in milliseconds.
     * Returns an attribute set for an initial request whose public key is pubKey; privateKey is
     * accepted but not read here.
     */
    public PkAttrs initialCertRequest(String[] values, // 0:subject, 1:domain, 2:certVersion,3:authKeyId, 4:refnumber 5:notbefore,6:notafter
            String[] subjectAltNames,
            String[] kUsage,
            String[] extkUsage,
            PublicKey pubKey,
            PrivateKey privateKey) throws Exception {

        // Seven slots are required because indexes 5 and 6 are read unconditionally below.
        if (values == null || values.length < 7) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }
        // Index 4 is masked so the initial password never reaches the trace output.
        if (debug != null) {
            for (int o = 0; o < values.length; o++) {
                // index 4 holds the initial password
                debug.trace("klmapi", className, "initialCertRequest", "Processing :" + (o == 4 ? "****" : values[o])); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        // Rejects only when both subject prefix and domain are null, and in that case reports
        // index 0. If just one of them is null, the subject assembly below uses the other.
        if (values[0] == null && values[1] == null) {
            if (values[0] == null) {
                throw new PkRejectionException("0 " + PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            } else if (values[1] == null) {
                throw new PkRejectionException("1 " + PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        // Indexes 2, 5 and 6 and any extra slots must be non-null; 3 (sender key id) and 4
        // (initial password) are optional and are only added further down when present.
        for (int i = 2; i < values.length; i++) {
            if (values[i] == null && i != 3 && i != 4) {
                throw new PkRejectionException("" + i + " " + PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        if (pubKey == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        if (kUsage != null) {

            for (int i = 0; i < kUsage.length; i++) {
                if (debug != null) {
                    debug.trace("klmapi", className, "initialCertRequest", "Processing :" + kUsage[i]);
                }
            }
        }

        if (extkUsage != null) {
            if (debug != null) {
                for (int i = 0; i < extkUsage.length; i++) {
                    debug.trace("klmapi", className, "initialCertRequest", "Processing :" + extkUsage[i]);
                }
            }
        }

        // The provider API needs an X509Key; a PublicKey of another class fails here with
        // ClassCastException.
        X509Key publicKey = (X509Key) pubKey;

        // The domain is normalized before it joins the subject and is reused for the recipient
        // name, so both share one form.
        String domain = new PkNormalize().normalize(values[1]);
        String subject = null;

        boolean haveSubjectDNPrefix = true, haveSubjectDNSuffix = true;

        if (domain == null || domain.length() == 0) {
            haveSubjectDNSuffix = false;
        }

        if (values[0] == null || values[0].length() == 0) {
            haveSubjectDNPrefix = false;
        }

        // The subject is the prefix and domain joined by a comma and space, for example "CN=dev1"
        // and "O=Org" give "CN=dev1, O=Org". An empty or null part is dropped, and if both are
        // missing the request fails with INVALID_SUBJECT_NAME.
        if (haveSubjectDNPrefix && haveSubjectDNSuffix) {
            subject = values[0] + ", " + domain;
        } else if (haveSubjectDNPrefix && !haveSubjectDNSuffix) {
            subject = values[0];
        } else if (!haveSubjectDNPrefix && haveSubjectDNSuffix) {
            subject = domain;
        } else {
            throw new PkException(PkNLSConstants.INVALID_SUBJECT_NAME);
        }

        // values[2] must parse as an integer, otherwise a NumberFormatException escapes; any
        // number other than 3 is rejected, and 3 is then replaced by the CERT_VERSION_3 constant.
        Integer version = new Integer(values[2]);
        if (version.intValue() != 3) {
            throw new PkRejectionException(PkNLSConstants.X509_CERT_VERSION_MUST_BE3);
        } else {
            version = CERT_VERSION_3;
        }

        PkAttrs attrs = new PkAttrs();
        int approved = APPROVEDAPPLIED;

        // Extended key usage is only added together with key usage: if kUsage is null or empty,
        // extkUsage is ignored even when set. setextKeyUsageExt can return null, which skips the
        // ExtKeyUsage entry.
        if (kUsage != null && kUsage.length > 0) {
            KeyUsageExtension keyUsage = setKeyUsageExt(kUsage);
            ExtKeyUsageExtension kuext = null;

            if (extkUsage != null) {
                kuext = setextKeyUsageExt(extkUsage);
            }

            attrs.add("x509.info.extensions.KeyUsage", approved, keyUsage);
            if (kuext != null) {
                attrs.add("x509.info.extensions.ExtKeyUsage", approved, kuext);
            }
        }

        attrs.add("x509.info.version", approved, version);
        // CMP_VERSION is added with 1 as its second argument, unlike the certificate fields.
        attrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);
        //SHA1withECDSA
        attrs.add("x509.info.algorithmID", approved, new AlgorithmId(AlgorithmId.sha1WithECDSA_oid)); //$NON-NLS-1$
        attrs.add("x509.info.algorithmName", 2, "SHA1withECDSA"); //$NON-NLS-1$
        attrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());
        // notAfter is notBefore plus the offset in values[6], both in milliseconds. For example,
        // notBefore 1000 and values[6] 86400000 give notAfter 86401000. Non-numeric text throws
        // NumberFormatException.
        long notBefore = new Long(values[5]).longValue();
        Date dtNotBefore = new Date(notBefore);

        attrs.add("x509.info.validity.notBefore", approved, dtNotBefore);

        Date dt = new Date();
        dt.setTime(dtNotBefore.getTime());
        long notAfter = new Long(values[6]).longValue();

        notAfter += dt.getTime(); // add milliseconds to the date
        dt.setTime(notAfter);
        if (debug != null) {
            debug.trace("klmapi", className, "initialCertRequest", "notAfter :" + dt);
        }
        attrs.add("x509.info.validity.notAfter", approved, dt);
        attrs.add("x509.info.subject", approved, new X500Name(subject));
        attrs.add("x509.info.key", approved, publicKey);

        // The sender key identifier is the raw bytes of the string in the platform default
        // charset.
        if (values[3] != null) {
            attrs.add("cert.oper.SenderKeyIdentifier", 2, new KeyIdentifier(values[3].getBytes()));
        }

        if (values[4] != null) {
            attrs.add("x509.info.init_pwd", 2, values[4]);
        }

        // The CMP recipient is the normalized domain as a directory name, independent of the
        // subject prefix.
        attrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name(domain)));
        //Add subject alternative names
        SubjectAlternativeNameExtension sub = createSubjectAltName(subjectAltNames);
        // createSubjectAltName returns null when no alternative name is given, so the extension is
        // only added for at least one non-null name.
        if (sub != null) {
            attrs.add("x509.info.extensions.SubjectAlternativeName", approved, sub);
        }
        if (debug != null) {
            debug.trace("klmapi", className, "initialCertRequest", "process complete attrs :" + attrs);
        }

        return attrs;
    }

    // PKCS10 request
    public PkAttrs initialCertRequest(byte[] base64pkcs10RequestAsByteArray, String values[]) throws Exception {

        // The bytes are base64 text; PkBase64InputStream decodes them while DerValue reads one DER
        // structure, whose encoding then builds the CertificationRequest. Malformed input surfaces
        // as IOException.
        if (base64pkcs10RequestAsByteArray == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        CertificationRequest certReq = null;

        try {
            InputStream inStream = new ByteArrayInputStream(base64pkcs10RequestAsByteArray);

            DerValue der = new DerValue(new PkBase64InputStream(inStream));
            certReq = new CertificationRequest(der.toByteArray());
        } catch (IOException e) {
            throw e;
        }

        return initialCertRequest(certReq, values);

    }

    /**
     * Turns a parsed PKCS#10 request plus positional values (0 domain, 1 version, 2 sender key id,
     * 3 initial pin) into request attributes. Subject, public key and extensions come from the
     * request itself via getAttrs.
     */
    public PkAttrs initialCertRequest(CertificationRequest certReq, String[] values) throws Exception {

        if (certReq == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        //Verify the PKCS10 request
        try {
            // The request signature is verified before any other input is checked, so a bad
            // signature fails even when values is also invalid.
            certReq.verify();
        } catch (IOException e) {
            throw e;
        }

        // Six non-null entries are required, although only indexes 0 to 3 are read below.
        if (values == null || values.length < 6) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }
        if (debug != null) {
            for (int o = 0; o < values.length; o++) {
                // index 3 holds the initial pin
                debug.trace("klmapi", className, "initialCertRequest", "Processing :" + (o == 3 ? "****" : values[o])); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        // Unlike the string-based initial request, every slot here is mandatory, including key id
        // and pin.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        String domain = new PkNormalize().normalize(values[0]);

        // getAttrs supplies subject, public key, any PKCS#9 attributes and the requested
        // extensions; the entries added after it cover the CMP operation fields.
        PkAttrs attrs = getAttrs(certReq);
        int approved = APPROVEDAPPLIED;

        Integer version = new Integer(values[1]);
        if (version.intValue() != 3) {
            throw new PkRejectionException(PkNLSConstants.X509_CERT_VERSION_MUST_BE3);
        } else {
            version = CERT_VERSION_3;
        }

        //Add the certificate version
        attrs.add("x509.info.version", approved, version);

        // Key Id
        attrs.add("cert.oper.SenderKeyIdentifier", 2, new KeyIdentifier(values[2].getBytes()));

        // initial pin
        attrs.add("x509.info.init_pwd", 2, values[3]);

        // domain name
        attrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name(domain)));

        //Add provider
        attrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());

        // cmp version
        attrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);

        return attrs;

    }

    /**
     * Expects values as 0 initial keystore alias, 1 keystore entry password, 2 initial password, 3
     * sender key id, and optionally 4 revocation passphrase. The first four are read without null
     * or length checks, so a short array or null slot throws a runtime exception.
     */
    public PkAttrs confRequest(String[] values) {

        if (debug != null) {
            for (int o = 0; o < values.length; o++) {
                // indexes 1, 2 and 4 hold the entry password, initial password and revocation passphrase
                debug.trace("klmapi", className, "confRequest", "Processing :" + ((o == 1 || o == 2 || o == 4) ? "****" : values[o])); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        PkAttrs attrs = new PkAttrs();
        attrs.add("x509.info.version", 2, CERT_VERSION_3);
        attrs.add("cert.oper.keyStore.initAlias", 2, values[0]);
        // The entry password is stored as a char array.
        attrs.add("cert.oper.keyStore.initentryPwd", 2, values[1].toCharArray());
        attrs.add("x509.info.init_pwd", 2, values[2]);
        attrs.add("cert.oper.SenderKeyIdentifier", 2, new KeyIdentifier(values[3].getBytes()));

        InfoTypeAndValue[] itva = null;

        // The passphrase slot is optional: a missing index 4, null or empty string adds nothing,
        // and createRevoPassphrase returning null is also skipped.
        if (values.length >= 5) {
            if (values[4] != null && !values[4].equalsIgnoreCase("")) {
                itva = createRevoPassphrase(values[4]);

                if (itva != null)
                    attrs.add("cert.oper.certRevocationPassphrase", 2, itva);
            }
        }

        if (debug != null) {
            debug.trace("klmapi", className, "confRequest", "Process Complete :" + attrs); //$NON-NLS-1$
        }

        return attrs;

    }

    /**
     * values holds 0 message header, 1 initial password, 2 sender key id as String, 3 optional
     * revocation passphrase. initCertInfo, when given, holds 0 the private key that protects the
     * message and 1 the X509CertImpl issued by the initial request.
     */
    public PkAttrs confRequest(Object[] values, Object[] initCertInfo) throws Exception {

        if (debug != null) {
            for (int o = 0; values != null && o < values.length; o++) {
                // indexes 1 and 3 hold the initial password and revocation passphrase
                debug.trace("klmapi", className, "confRequest", "Processing :" + ((o == 1 || o == 3) ? "****" : values[o])); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        // At least three slots are needed and the header must be present; password and key id may
        // be null and are then left out.
        if (values == null || values.length < 3) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        } else {
            if (values[0] == null) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        PkAttrs attrs = new PkAttrs();

        //Add the Message header
        attrs.add("TMP_MSG_HDR", 2, values[0]);

        //Add the certificate version
        attrs.add("x509.info.version", 2, CERT_VERSION_3);

        //Add initial password if present
        if (values[1] != null) {
            attrs.add("x509.info.init_pwd", 2, (String) values[1]);
        }

        //Add the sender KID if present
        if (values[2] != null) {
            attrs.add("cert.oper.SenderKeyIdentifier", 2, new KeyIdentifier(((String) values[2]).getBytes()));
        }

        InfoTypeAndValue[] itva = null;

        if (values.length >= 4) {

            String revopassphrase = (String) values[3];

            if (revopassphrase != null && !revopassphrase.equalsIgnoreCase("")) {
                // The passphrase must be at least 12 characters; for example "passphrase1" has 11
                // and is rejected, while an empty string skips the check and adds no passphrase.
                if ((revopassphrase.toCharArray()).length < 12) {
                    throw new PkRejectionException(PkNLSConstants.REVO_PWD_TO_SHORT);
                }
                itva = createRevoPassphrase(revopassphrase);

                if (itva != null)
                    attrs.add("cert.oper.certRevocationPassphrase", 2, itva);
            }
        }

        // Without initCertInfo the message gets no protection key, signing algorithm or provider.
        if (initCertInfo != null) {

            if (initCertInfo.length < 2) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
            } else {
                for (int i = 0; i < initCertInfo.length; i++) {
                    if (initCertInfo[i] == null) {
                        throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
                    }
                }
            }

            attrs.add("cert.oper.messageProtectionKey", 2, initCertInfo[0]);

            // The certificate must carry a SubjectKeyIdentifier extension; otherwise ski is null
            // and ski.get throws NullPointerException. This key id is added after any id from
            // values[2].
            X509CertImpl cert = (X509CertImpl) initCertInfo[1];
            SubjectKeyIdentifierExtension ski = (SubjectKeyIdentifierExtension) cert.get("x509.info.extensions.SubjectKeyIdentifier");
            KeyIdentifier ki = (KeyIdentifier) ski.get("key_id");

            //Add the sender KID
            attrs.add("cert.oper.SenderKeyIdentifier", 2, ki);

            ((PrivateKey) initCertInfo[0]).getAlgorithm();
            //Add the Algorithm ID and name
            int approved = APPROVEDAPPLIED;
            attrs.add("x509.info.algorithmID", approved, new AlgorithmId(AlgorithmId.sha1WithECDSA_oid)); //$NON-NLS-1$
            attrs.add("x509.info.algorithmName", 2, "SHA1withECDSA"); //$NON-NLS-1$
            //Add the provider

            attrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());

        }
        if (debug != null) {
            debug.trace("klmapi", className, "confRequest", "Process Complete :" + attrs); //$NON-NLS-1$
        }

        return attrs;
    }

    public PkAttrs secnRequest(String[] values,
            String[] subjectAltNames,
            String[] kUsage,
            PublicKey publicKey,
            PrivateKey privateKey,
            Object[] initCertInfo) throws Exception {

        return secnRequest(values, subjectAltNames, kUsage, null, publicKey, privateKey, initCertInfo);
    }

    // 0:subject, 1:domain, 2:cert version, 3: notbefore 4: notafter
    public PkAttrs secnRequest(String[] values,
            String[] subjectAltNames,
            String[] kUsage,
            String[] extkUsage,
            PublicKey publicKey,
            PrivateKey privateKey,
            Object[] initCertInfo) throws Exception {

        // Builds a follow-up request for a client that already holds the certificate from an
        // initial request. values holds 0 subject prefix, 1 domain, 2 version, 3 notBefore in
        // epoch milliseconds, 4 validity length in milliseconds, and every slot must be non-null.
        if (values == null || values.length < 5) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }

        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        if (publicKey == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        if (extkUsage != null) {
            if (debug != null) {
                for (int i = 0; i < extkUsage.length; i++) {
                    debug.trace("klmapi", className, "secnCertRequest", "Processing :" + extkUsage[i]);
                }
            }
        }

        // initCertInfo must hold at least the protection private key at index 0 and the earlier
        // X509CertImpl at index 1, and no slot may be null.
        if (initCertInfo == null || initCertInfo.length < 2) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        } else {
            for (int i = 0; i < initCertInfo.length; i++) {
                if (initCertInfo[i] == null) {
                    throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
                }
            }
        }

        if (debug != null) {
            debug.trace("klmapi", className, "secnRequest", "Processing :", values); //$NON-NLS-1$
            debug.trace("klmapi", className, "secnRequest", "Processing :", kUsage); //$NON-NLS-1$
        }

        String domain = new PkNormalize().normalize(values[1]);
        // Unlike the initial request, both parts are always joined, so an empty prefix gives a
        // subject starting with ", ".
        String subject = values[0] + ", " + domain;

        Integer version = new Integer(values[2]);
        if (version.intValue() != 3) {
            throw new PkRejectionException(PkNLSConstants.X509_CERT_VERSION_MUST_BE3);
        } else {
            version = CERT_VERSION_3;
        }

        KeyUsageExtension keyUsage = null;
        if (kUsage != null) {
            // A null kUsage adds no KeyUsage entry, while an empty array produces an extension
            // with no bits set.
            keyUsage = setKeyUsageExt(kUsage);
        }

        ExtKeyUsageExtension kuext = null;

        if (extkUsage != null) {
            kuext = setextKeyUsageExt(extkUsage);
        }

        PkAttrs attrs = new PkAttrs();
        int approved = APPROVEDAPPLIED;
        if (kuext != null) {
            attrs.add("x509.info.extensions.ExtKeyUsage", approved, kuext);
        }

        if (keyUsage != null) {
            attrs.add("x509.info.extensions.KeyUsage", approved, keyUsage);
        }

        //Add the certificate version
        attrs.add("x509.info.version", approved, CERT_VERSION_3);

        // cmp version
        attrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);

        attrs.add("x509.info.algorithmID", approved, new AlgorithmId(AlgorithmId.sha1WithECDSA_oid)); //$NON-NLS-1$
        attrs.add("x509.info.algorithmName", 2, "SHA1withECDSA"); //$NON-NLS-1$

        //Message protection algorithm
        AlgorithmId algId = new AlgorithmId(AlgorithmId.sha1WithECDSA_oid);
        String algorithmName = "SHA1withECDSA";
        // The message protection algorithm is the same SHA1withECDSA as the certificate signature
        // and is used with the private key from initCertInfo[0].
        attrs.add("x509.info.messageProtectionAlgorithmID", 2, algId);
        attrs.add("x509.info.messageProtectionAlgorithmName", 2, algorithmName);

        attrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());
        // Same arithmetic as the initial request: notAfter is notBefore plus values[4]
        // milliseconds, for example 5000 plus 1000 gives 6000.
        long notBefore = new Long(values[3]).longValue();
        Date dtNotBefore = new Date(notBefore);
        attrs.add("x509.info.validity.notBefore", approved, dtNotBefore);

        Date dtNotAfter = new Date();
        dtNotAfter.setTime(dtNotBefore.getTime());
        long notAfter = new Long(values[4]).longValue();
        notAfter += dtNotAfter.getTime(); // add milliseconds to the date
        dtNotAfter.setTime(notAfter);
        attrs.add("x509.info.validity.notAfter", approved, dtNotAfter);
        if (debug != null) {
            debug.trace("klmapi", className, "secnRequest", "notAfter :" + dtNotAfter);
        }

        //domain name
        attrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name(domain)));

        //Add subject PublicKey
        attrs.add("x509.info.key", approved, publicKey);
        //Add message protection Private Key
        attrs.add("cert.oper.messageProtectionKey", 2, initCertInfo[0]);

        //Add Private Key
        attrs.add("cert.oper.privateKey", 2, privateKey);

        //Add the certificate X.509 object
        attrs.add("CERT_X509", 2, initCertInfo[1]);

        //Add the sender KID
        X509CertImpl cert = (X509CertImpl) initCertInfo[1];
        // The earlier certificate must carry a SubjectKeyIdentifier extension, otherwise ski.get
        // throws NullPointerException; its key id becomes the sender key id.
        SubjectKeyIdentifierExtension ski = (SubjectKeyIdentifierExtension) cert.get("x509.info.extensions.SubjectKeyIdentifier");
        KeyIdentifier ki = (KeyIdentifier) ski.get("key_id");
        attrs.add("cert.oper.SenderKeyIdentifier", 2, ki);

        // Both subjects are normalized and compared ignoring case, so a different attribute order
        // or spacing only passes if PkNormalize removes it. On a mismatch the request is rejected
        // before the subject is added.
        String initSubject = new PkNormalize().normalize(cert.getSubjectDN().toString());
        String newSubject = new PkNormalize().normalize(subject);

        if (!initSubject.equalsIgnoreCase(newSubject)) {
            if (debug != null) {
                debug.trace("klmapi", className, "secnRequest", "subject mismatch.old subject : " + initSubject);
                debug.trace("klmapi", className, "secnRequest", "subject mismatch.new subject :" + newSubject);
            }
            throw new PkRejectionException(PkNLSConstants.SUBJECT_MISMATCH_WITH_INIT_REQ);
        } else {
            attrs.add("x509.info.subject", approved, new X500Name(subject));
        }

        // Alternative names are added after the subject check, so a rejected request never reaches
        // createSubjectAltName.
        SubjectAlternativeNameExtension sub = createSubjectAltName(subjectAltNames);

        if (sub != null) {
            attrs.add("x509.info.extensions.SubjectAlternativeName", approved, sub);
        }

        if (debug != null) {
            debug.trace("klmapi", className, "secnRequest", "process complete attrs :" + attrs);
        }

        return attrs;
    }

    /**
     * Builds a request for a CA certificate from requesterCaCert. values holds 0 recipient domain,
     * 1 sender key id, 2 initial password, 3 optional validity length in milliseconds, 4 output
     * file name; only index 3 may be null.
     */
    private PkAttrs xCertRequest(String[] values,
            X509Certificate requesterCaCert) throws Exception {

        if (values == null || values.length < 5) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }
        if (debug != null) {
            for (int o = 0; o < values.length; o++) {
                debug.trace("klmapi", className, "xCertRequest", "Processing :" + values[o]); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        for (int i = 0; i < values.length; i++) {
            if (values[i] == null && i != 3) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        if (requesterCaCert == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        if (debug != null) {
            debug.trace("klmapi", className, "xCertRequest", "Processing :", values); //$NON-NLS-1$
        }

        // The requester certificate is screened before its key or fields are used; any failure
        // propagates as an exception.
        PkCertUtils.screenCert(requesterCaCert, true);

        //get public key from the cert that was passed in
        Key k = requesterCaCert.getPublicKey();
        KeyFactory kf = null;
        // The key is translated through the provider's EC KeyFactory so the cast to X509Key holds;
        // a key that is not EC fails in translateKey.
        kf = KeyFactory.getInstance("EC", PkEeFactory.getProvider());

        X509Key publicKey = (X509Key) kf.translateKey(k);

        PkAttrs attrs = new PkAttrs();
        int approved = APPROVEDAPPLIED;
        //Add the certificate version
        attrs.add("x509.info.version", approved, CERT_VERSION_3);
        attrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);
        String subject = requesterCaCert.getSubjectDN().getName();
        attrs.add("x509.info.subject", approved, new X500Name(subject));
        attrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());
        // notBefore is the time of the call, and notAfter is counted from a second reading of the
        // clock a moment later.
        attrs.add("x509.info.validity.notBefore", approved, new Date());

        Calendar calendar = new GregorianCalendar();
        Date dt = calendar.getTime();
        long tst = dt.getTime();

        // A null validity length stores a null notAfter, leaving the end date undefined; otherwise
        // the offset is added to the current time in milliseconds.
        if (values[3] == null) {
            if (debug != null) {
                debug.trace("klmapi", className, "xCertRequest", "no supplied validity");
            }
            // leave the certs end date undefined
            dt = null;
        } else {
            tst = new Long(values[3]).longValue();
            tst += dt.getTime(); // add milliseconds to the date
            dt.setTime(tst);
        }

        if (debug != null) {
            if (dt != null)
                debug.trace("klmapi", className, "xCertRequest", "notAfter :" + dt);
        }

        attrs.add("x509.info.validity.notAfter", approved, dt);
        attrs.add("x509.info.key", approved, publicKey);

        // The key usage bits are copied from the requester certificate rather than taken from
        // caller input.
        KeyUsageExtension keyUsage = new KeyUsageExtension(requesterCaCert.getKeyUsage());
        attrs.add("x509.info.extensions.KeyUsage", 3, keyUsage);

        //Required to indicate ca cert
        BasicConstraintsExtension bConst = new BasicConstraintsExtension(true, 1);
        attrs.add("x509.info.extensions.BasicConstraints", 3, bConst);

        // The sender key id is the default-charset bytes of values[1], and the recipient is the
        // normalized domain in values[0].
        attrs.add("cert.oper.SenderKeyIdentifier", 2, new KeyIdentifier(values[1].getBytes()));
        attrs.add("x509.info.init_pwd", 2, values[2]);

        attrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name(new PkNormalize().normalize(values[0]))));

        // The output file name is passed through unchanged as an operation attribute.
        attrs.add("cert.oper.OutputFileName", 2, values[4]);

        if (debug != null) {
            debug.trace("klmapi", className, "xCertRequest", "process complete attrs :" + attrs);
        }

        return attrs;
    }

    /**
     * values holds 0 initial alias, 1 initial entry password, 2 new alias, 3 new entry password;
     * items[0] must be a PrivateKey that protects the message. Nothing is null-checked, so a
     * missing slot throws a runtime exception.
     */
    public PkAttrs confRequestForCr(String[] values, Object[] items) throws Exception {

        PkAttrs attrs = new PkAttrs();

        if (debug != null) {
            for (int o = 0; o < values.length; o++) {
                // indexes 1 and 3 hold the keystore entry passwords
                debug.trace("klmapi", className, "confRequestForCr", "Processing :" + ((o == 1 || o == 3) ? "****" : values[o])); //$NON-NLS-1$ //$NON-NLS-2$
            }
            debug.trace("klmapi", className, "confRequestForCr", "Processing :", items); //$NON-NLS-1$
        }

        attrs.add("x509.info.version", 2, CERT_VERSION_3);

        attrs.add("cert.oper.keyStore.initAlias", 2, values[0]);

        attrs.add("cert.oper.keyStore.initentryPwd", 2, values[1].toCharArray());

        attrs.add("cert.oper.keyStore.alias", 2, values[2]);

        attrs.add("cert.oper.keyStore.entryPwd", 2, values[3].toCharArray());

        PrivateKey pK = (PrivateKey) items[0];

        pK.getAlgorithm();

        int approved = APPROVEDAPPLIED;
        // The algorithm id is looked up by name here, giving the same SHA1withECDSA used elsewhere
        // through its OID.
        attrs.add("x509.info.algorithmID", approved, AlgorithmId.get("SHA1withECDSA")); //$NON-NLS-1$
        attrs.add("x509.info.algorithmName", 2, "SHA1withECDSA"); //$NON-NLS-1$

        //Add provider
        attrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());
        attrs.add("cert.oper.messageProtectionKey", 2, items[0]);

        // add sender KeyId
        KeyIdentifier senderKid1 = new KeyIdentifier("123456".getBytes());
        // The sender key id is a constant built from the bytes of a fixed string, not from caller
        // input.
        attrs.add("cert.oper.SenderKeyIdentifier", 2, senderKid1);

        if (debug != null) {
            debug.trace("klmapi", className, "confRequestForCr", "Process Complete :" + attrs); //$NON-NLS-1$
        }

        return attrs;
    }

    /**
     * Revokes a certificate given as items 0 X509CertImpl, 1 optional Integer reason, 2 private
     * key, 3 optional revocation passphrase. Serial number, subject, issuer and key id are all
     * read from the certificate.
     */
    public PkAttrs revoRequest(Object[] items) throws Exception {

        if (debug != null) {
            debug.trace("klmapi", className, "revoRequest", "Processing :", items); //$NON-NLS-1$
        }

        if (items == null || items.length < 3) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }

        // Only indexes 2 and 3 may be null in the loop; the next check then needs the key or, with
        // four slots, key or passphrase.
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null && i != 2 && i != 3) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        // With three slots the private key is mandatory; with four, one of key or passphrase is
        // enough. Longer arrays are not checked here.
        if (items.length == 3 && items[2] == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        } else if (items.length == 4 && items[2] == null && items[3] == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        PkAttrs attrs = new PkAttrs();
        X509CertImpl cert = null;
        BigInteger serialNum = null;
        String issuer = null;
        SubjectKeyIdentifierExtension ski = null;
        KeyIdentifier ki = null;
        Key k = null;

        //Add the certificate to revoke
        cert = (X509CertImpl) items[0];

        serialNum = cert.getSerialNumber();
        issuer = cert.getIssuerDN().getName();
        // The certificate must carry a SubjectKeyIdentifier extension, otherwise ski.get throws
        // NullPointerException.
        ski = (SubjectKeyIdentifierExtension) cert.get("x509.info.extensions.SubjectKeyIdentifier");
        ki = (KeyIdentifier) ski.get("key_id");
        k = cert.getPublicKey();
        int approved = APPROVEDAPPLIED;
        attrs.add("x509.info.serialNumber", approved, cert.getSerialNumber()); //$NON-NLS-1$
        attrs.add("x509.info.subject", approved, cert.getSubjectDN()); //$NON-NLS-1$
        // The recipient of the revocation is the issuer of the certificate being revoked.
        attrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name(new String(issuer)))); //$NON-NLS-1$

        attrs.add("CERT_X509", 2, items[0]); //$NON-NLS-1$

        //Add the sender KID
        attrs.add("cert.oper.SenderKeyIdentifier", 2, ki);

        //Revocation date
        attrs.add("revo.badSinceDate", 2, new Date());

        //Revocation reasonFlags
        if (items[1] != null) {
            int i = ((Integer) items[1]).intValue();

            // Accepted reason codes are 0 to 6 and 8; for example 7, 9 or -1 are rejected with
            // INCORRECT_REASON. A value that is not an Integer throws ClassCastException.
            if ((0 <= i && i < 7) || (i == 8)) {
                attrs.add("revo.reasonFlags", 2, items[1]);
            } else {
                throw new PkRejectionException(PkNLSConstants.INCORRECT_REASON);
            }
        }

        //Add Private Key
        attrs.add("cert.oper.privateKey", 2, items[2]);
        attrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);

        attrs.add("x509.info.algorithmName", 2, "SHA1withECDSA"); //$NON-NLS-1$

        //Add provider
        attrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());

        // add revocation passphrase
        if (items.length >= 4) {

            // The passphrase slot exists only with four or more items; null or empty adds nothing.
            InfoTypeAndValue[] itva = null;

            if (items[3] != null && !((String) items[3]).equalsIgnoreCase("")) {
                itva = createRevoPassphrase((String) items[3]);

                if (itva != null)
                    attrs.add("cert.oper.certRevocationPassphrase", 2, itva);
            }
        }

        if (debug != null) {
            debug.trace("klmapi", className, "revoRequest", "Process Complete :" + attrs); //$NON-NLS-1$
        }
        return attrs;
    }

    /**
     * Revokes by serial number: items holds 0 Integer reason, 1 private key, 2 optional revocation
     * passphrase. The loop lets only indexes 1 and 2 be null, so a reason is required.
     */
    public PkAttrs revoRequest(BigInteger certSerialNumber, Object[] items) throws Exception {

        if (debug != null) {

            debug.trace("klmapi", className, "newrevoRequest", "certSerialNumber :" + certSerialNumber);

            debug.trace("klmapi", className, "newrevoRequest", "Processing :" + items); //$NON-NLS-1$
        }

        if (items == null || items.length < 2) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }

        for (int i = 0; i < items.length; i++) {
            if (items[i] == null && i != 1 && i != 2) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        // With two slots the private key is mandatory; with three, key or passphrase is enough.
        if (items.length == 2 && items[1] == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        } else if (items.length == 3 && items[1] == null && items[2] == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        PkAttrs attrs = new PkAttrs();

        //Add the certificate serial number to revoke
        int approved = APPROVEDAPPLIED;
        attrs.add("x509.info.serialNumber", approved, certSerialNumber); //$NON-NLS-1$
        // Subject and recipient are fixed names here, since the certificate is identified only by
        // certSerialNumber.
        attrs.add("x509.info.subject", approved, new X500Name("CN=DSubject")); //$NON-NLS-1$
        attrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name("O=DIssuer"))); //$NON-NLS-1$

        attrs.add("revo.badSinceDate", 2, new Date());

        if (items[0] != null) {
            int i = ((Integer) items[0]).intValue();

            // Same reason-code range as the certificate form: 0 to 6 or 8.
            if ((0 <= i && i < 7) || (i == 8)) {
                attrs.add("revo.reasonFlags", 2, items[0]);
            } else {
                throw new PkRejectionException(PkNLSConstants.INCORRECT_REASON);
            }
        }

        //Add Private Key
        if (items[1] != null) {
            // The signing algorithm name is only added when a private key is supplied; the
            // privateKey entry below is added either way, possibly as null.
            PrivateKey prvKey = (PrivateKey) items[1];
            attrs.add("x509.info.algorithmName", 2, "SHA1withECDSA"); //$NON-NLS-1$
        }

        attrs.add("cert.oper.privateKey", 2, items[1]);
        attrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);
        attrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());

        // add revocation passphrase
        if (items.length >= 3) {

            InfoTypeAndValue[] itva = null;

            if (items[2] != null && !((String) items[2]).equalsIgnoreCase("")) {
                itva = createRevoPassphrase((String) items[2]);

                if (itva != null)
                    attrs.add("cert.oper.certRevocationPassphrase", 2, itva);
            }
        }

        if (debug != null) {
            debug.trace("klmapi", className, "revoRequest", "Process Complete :" + attrs); //$NON-NLS-1$
        }

        return attrs;
    }

    /**
     * Revokes by public key: items has the same layout and null rules as the serial-number form,
     * and the key goes into x509.info.certrevopublickey instead of a serial number.
     */
    public PkAttrs revoRequest(PublicKey publicKey, Object[] items) throws Exception {

        if (debug != null) {

            debug.trace("klmapi", className, "newrevoRequest", "publicKey :" + publicKey);

            debug.trace("klmapi", className, "newrevoRequest", "Processing :" + items); //$NON-NLS-1$
        }

        if (items == null || items.length < 2) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
        }

        for (int i = 0; i < items.length; i++) {
            if (items[i] == null && i != 1 && i != 2) {
                throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
            }
        }

        if (items.length == 2 && items[1] == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        } else if (items.length == 3 && items[1] == null && items[2] == null) {
            throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }

        PkAttrs attrs = new PkAttrs();

        //Add the certificate public key to revoke
        int approved = APPROVEDAPPLIED;
        attrs.add("x509.info.subject", approved, new X500Name("CN=DSubject")); //$NON-NLS-1$
        attrs.add("cert.oper.RECIPIENT_DN", 2, new GeneralName(new X500Name("O=DIssuer"))); //$NON-NLS-1$

        // This entry identifies the certificate to revoke; subject and recipient are fixed names
        // as in the serial-number form.
        attrs.add("x509.info.certrevopublickey", approved, publicKey); //$NON-NLS-1$

        attrs.add("revo.badSinceDate", 2, new Date());

        if (items[0] != null) {
            int i = ((Integer) items[0]).intValue();

            // Reason codes follow the same rule: 0 to 6 or 8, anything else is rejected.
            if ((0 <= i && i < 7) || (i == 8)) {
                attrs.add("revo.reasonFlags", 2, items[0]);
            } else {
                throw new PkRejectionException(PkNLSConstants.INCORRECT_REASON);
            }
        }

        //Add Private Key
        if (items[1] != null) {
            PrivateKey prvKey = (PrivateKey) items[1];
            attrs.add("x509.info.algorithmName", 2, "SHA1withECDSA"); //$NON-NLS-1$
        }

        attrs.add("cert.oper.privateKey", 2, items[1]);
        attrs.add("cert.oper.CMP_VERSION", 1, BIG_ONE);
        attrs.add("cert.oper.PROVIDER", 2, PkEeFactory.getProvider());

        // add revocation passphrase
        if (items.length >= 3) {

            InfoTypeAndValue[] itva = null;

            if (items[2] != null && !((String) items[2]).equalsIgnoreCase("")) {
                itva = createRevoPassphrase((String) items[2]);

                if (itva != null)
                    attrs.add("cert.oper.certRevocationPassphrase", 2, itva);
            }
        }

        if (debug != null) {
            debug.trace("klmapi", className, "revoRequest", "Process Complete :" + attrs); //$NON-NLS-1$
        }

        return attrs;
    }

    /**
     * Builds a protected confirmation reply to a received header. The reply keeps the transaction
     * id and sends back the peer's sender nonce as its recipient nonce, and the other way round,
     * so the peer can match it to its own message.
     */
    private PKIMessage getConfMessage(PKIHeader head, KeyIdentifier senderKid1, String initPwd) throws Exception {
        // Sender and recipient are swapped relative to the received header, so the reply is
        // addressed to whoever sent it.
        GeneralName sender1 = head.getRecipient();
        GeneralName recepient1 = head.getSender();
        KeyIdentifier recipKid1 = null;
        byte[] senderNonce1 = head.getRecipNonce();
        byte[] recipNonce1 = head.getSenderNonce();
        byte[] tx_id = head.getTransactionID();
        //Random salt
        byte[] salt = new byte[16];
        // A fresh 16-byte random salt for each message; together with SHA, 1001 iterations and
        // HMAC-SHA1 it forms the password-based MAC parameters.
        new SecureRandom().nextBytes(salt);
        //One way function is sha
        AlgorithmId owf = new AlgorithmId(AlgorithmId.SHA_oid);
        //Iteration count
        int iterationCount = 1001;
        //MacAlgorithmID
        AlgorithmId mac = new AlgorithmId(AlgorithmId.HmacSHA1_oid);

        // The parameters are encoded into the header's protection algorithm id, so the receiver
        // can derive the same MAC key from the shared password.
        PBMParameterSpec pbmspec = new PBMParameterSpec(salt, owf, iterationCount, mac);

        AlgorithmParameters pbmparam = null;

        try {
            pbmparam = AlgorithmParameters.getInstance("PasswordBasedMac", PkEeFactory.getProvider());
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.trace("klmapi", className, "getConfMessage", "ERROR : : " + e);
            }
            throw e;
        } catch (NoSuchProviderException ee) {
            if (debug != null) {
                debug.trace("klmapi", className, "getConfMessage", "ERROR : : " + ee);
            }
            throw ee;
        }

        AlgorithmId pbmalgid = null;

        try {
            pbmparam.init(pbmspec);
        } catch (InvalidParameterSpecException e) {
            if (debug != null) {
                debug.trace("klmapi", className, "getConfMessage", "ERROR : : " + e.toString());
            }
            throw e;
        }

        try {
            // The protection algorithm id carries the password-based MAC OID plus the encoded
            // parameters; any encoding failure is traced and rethrown.
            pbmalgid = new AlgorithmId(AlgorithmId.PasswordBasedMac_oid, pbmparam.getEncoded());
        } catch (Exception e) {
            if (debug != null) {
                debug.trace("klmapi", className, "getConfMessage", "ERROR : : " + e.toString());
            }
            throw e;
        }

        // The recipient key id is always null; the sender key id is the one supplied by the
        // caller.
        PKIHeader head1 = new PKIHeader(BIG_ONE, sender1, recepient1, new Date(), pbmalgid, senderKid1, recipKid1, tx_id, senderNonce1, recipNonce1, null, null);

        // 19 is the confirmation message body type
        PKIMessage pkiMessage1 = new PKIMessage(head1, 19, null, null, null);
        PKIMessage pkiMessage2 = null;
        try {
            // The MAC key comes from the default-charset bytes of initPwd; a PkException passes
            // through unchanged and any other exception is wrapped in one.
            pkiMessage2 = pkiMessage1.protect(initPwd.getBytes());
        } catch (Exception e) {
            if (e instanceof PkException)
                throw (PkException) e;
            else
                throw new PkException(e);
        }

        return pkiMessage2;
    }

    /**
     * Wraps a revocation passphrase as a single InfoTypeAndValue. It returns null on IOException,
     * and every caller then leaves the passphrase attribute out.
     */
    private InfoTypeAndValue[] createRevoPassphrase(String revoP) {

        // Only the value field is set; the passphrase bytes in the default charset are stored
        // without the optional algorithm or key fields.
        EncryptedValue encValue = new EncryptedValue(null, null, null, null, null, revoP.getBytes());

        InfoTypeAndValue[] itva = null;

        try {
            RevPassphraseInfoValue revP = new RevPassphraseInfoValue(encValue);
            itva = new InfoTypeAndValue[1];
            itva[0] = new InfoTypeAndValue(revP);
        } catch (IOException e) {
            itva = null;
        }
        return itva;
    }

    private byte[] getIPAddress(String ipString) {
        String[] splitString = PkString.split(ipString, ".");
        byte[] ipAddress = new byte[4];

        // byteValue keeps the low eight bits, so 192 becomes the byte -64, which has the same bit
        // pattern.
        ipAddress[0] = new Integer(splitString[0]).byteValue();
        ipAddress[1] = new Integer(splitString[1]).byteValue();
        ipAddress[2] = new Integer(splitString[2]).byteValue();
        ipAddress[3] = new Integer(splitString[3]).byteValue();

        return ipAddress;
    }

    /**
     * Reads names by position: 0 email address, 1 DNS name, 2 URI, 3 IPv4 address. Null slots are
     * skipped, and the method returns null when the array is null or every slot is null.
     */
    private SubjectAlternativeNameExtension createSubjectAltName(String[] subjectAltNames) throws Exception {

        SubjectAlternativeNameExtension sub = null;

        if (subjectAltNames != null) {
            GeneralNames gen = new GeneralNames();
            boolean altnameSpecified = false;
            int length = subjectAltNames.length;

            // Index 0 is read without a length check, so an empty array throws
            // ArrayIndexOutOfBoundsException; later slots are guarded by the length.
            if (subjectAltNames[0] != null) {
                gen.addElement(new RFC822Name(subjectAltNames[0]));
                altnameSpecified = true;
            }
            if (length > 1 && subjectAltNames[1] != null) {
                gen.addElement(new DNSName(subjectAltNames[1]));
                altnameSpecified = true;
            }
            if (length > 2 && subjectAltNames[2] != null) {
                gen.addElement(new URIName(subjectAltNames[2]));
                altnameSpecified = true;
            }
            if (length > 3 && subjectAltNames[3] != null) {
                gen.addElement(new IPAddressName(getIPAddress(subjectAltNames[3])));
                altnameSpecified = true;
            }

            // An extension holding an empty GeneralNames is never built; callers rely on the null
            // to leave the attribute out.
            if (altnameSpecified)
                sub = new SubjectAlternativeNameExtension(gen);
        }

        return sub;
    }

    /**
     * Maps the seven names listed below, ignoring case, to key usage bits. Any other name rejects
     * the whole request with CERT_BAD_KEY_USAGE.
     */
    private KeyUsageExtension setKeyUsageExt(String[] kUsage) throws IOException, PkRejectionException {

        KeyUsageExtension keyUsage = new KeyUsageExtension();

        for (int index = 0; index < kUsage.length; index++) {
            // A null entry ends the scan, so entries after it are ignored even if invalid; for
            // example {"digital_signature", null, "bogus"} sets one bit and succeeds.
            if (kUsage[index] == null) {
                break;
            } else if (kUsage[index].equalsIgnoreCase("digital_signature")) {
                keyUsage.set("digital_signature", Boolean.TRUE);
            } else if (kUsage[index].equalsIgnoreCase("data_encipherment")) {
                keyUsage.set("data_encipherment", Boolean.TRUE);
            } else if (kUsage[index].equalsIgnoreCase("encipher_only")) {
                keyUsage.set("encipher_only", Boolean.TRUE);
            } else if (kUsage[index].equalsIgnoreCase("decipher_only")) {
                keyUsage.set("decipher_only", Boolean.TRUE);
            } else if (kUsage[index].equalsIgnoreCase("non_repudiation")) {
                keyUsage.set("non_repudiation", Boolean.TRUE);
            } else if (kUsage[index].equalsIgnoreCase("key_encipherment")) {
                keyUsage.set("key_encipherment", Boolean.TRUE);
            } else if (kUsage[index].equalsIgnoreCase("key_agreement")) {
                keyUsage.set("key_agreement", Boolean.TRUE);
            } else {
                if (debug != null) {
                    debug.trace("klmapi", className, "setKeyUsageExt", "Key usage is not valid:" + kUsage[index]);
                }
                throw new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE);
            }
        }
        return keyUsage;
    }

    /**
     * Maps extended key usage names, ignoring case, to PKIX OIDs; an unknown name rejects with
     * CERT_BAD_KEY_USAGE, and a null entry ends the scan.
     */
    private ExtKeyUsageExtension setextKeyUsageExt(String[] extkUsage) throws IOException, PkRejectionException {

        ExtKeyUsageExtension extkeyUsage = null;
        Vector<ObjectIdentifier> v = new Vector<>();

        for (int index = 0; index < extkUsage.length; index++) {
            if (extkUsage[index] == null) {
                break;
            } else if (extkUsage[index].equalsIgnoreCase("ServerAuth_Id")) {
                // Every entry before a null either adds one OID or throws, so index always equals
                // the vector size and add(index, ...) appends in input order.
                v.add(index, PKIXExtensions.ServerAuth_Id);
            } else if (extkUsage[index].equalsIgnoreCase("ClientAuth_Id")) {
                v.add(index, PKIXExtensions.ClientAuth_Id);
            } else if (extkUsage[index].equalsIgnoreCase("CodeSigning_Id")) {
                v.add(index, PKIXExtensions.CodeSigning_Id);
            } else if (extkUsage[index].equalsIgnoreCase("EmailProtection_Id")) {
                v.add(index, PKIXExtensions.EmailProtection_Id);
            } else if (extkUsage[index].equalsIgnoreCase("IPSecEndSystem_Id")) {
                v.add(index, PKIXExtensions.IPSecEndSystem_Id);
            } else if (extkUsage[index].equalsIgnoreCase("IPSecTunnel_Id")) {
                v.add(index, PKIXExtensions.IPSecTunnel_Id);
            } else if (extkUsage[index].equalsIgnoreCase("IPSecUser_Id")) {
                v.add(index, PKIXExtensions.IPSecUser_Id);
            } else if (extkUsage[index].equalsIgnoreCase("TimeStamping_Id")) {
                v.add(index, PKIXExtensions.TimeStamping_Id);
            } else {
                if (debug != null) {
                    debug.trace("klmapi", className, "extsetKeyUsageExt", "Key usage is not valid :" + extkUsage[index]);
                }
                throw new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE);
            }
        }

        // Returns null when the array is empty or starts with null, so callers add no ExtKeyUsage
        // entry.
        if (v.size() > 0) {
            extkeyUsage = new ExtKeyUsageExtension(v);
        }
        return extkeyUsage;

    }

    /**
     * Converts a PKCS#10 request into attributes: subject and public key, then each attribute of
     * the request. PKCS#9 attributes keep their PKCS#9 names, the extension attribute is unpacked
     * into individual extensions, and anything else is dropped.
     */
    private PkAttrs getAttrs(CertificationRequest cr) throws IOException {

        CertificationRequestInfo cri = cr.getCertRequestInfo();

        PkAttrs result = new PkAttrs();

        result.add("x509.info.subject", APPROVEDAPPLIED, cri.getSubjectName());

        try {
            // A key that cannot be decoded is reported as PkIoException, so this method only
            // throws IOException types.
            result.add("x509.info.key", APPROVEDAPPLIED, cri.getSubjectPublicKeyInfo());
        } catch (InvalidKeyException e) {
            throw new PkIoException(e);
        }

        PKCSAttribute[] attrs = cri.getAttributes().getAttributes();

        for (int i = 0; i < attrs.length; i++) {
            ObjectIdentifier oid = attrs[i].getAttributeId();
            String name = PKCS9.getName(oid);

            // A name known to PKCS9 takes precedence; only attributes without one are compared
            // with EXT_OID.
            if (name != null) {
                result.add(name, 1, attrs[i].getAttributeValue());
            } else if (oid.equals(EXT_OID)) {
                // Convert the extensions back to object form.

                DerInputStream derIn = new DerInputStream((byte[]) attrs[i].getAttributeValue());
                // The attribute value is a DER set; only its first element is parsed as the
                // extension list, so any further elements are ignored.
                DerValue[] val = derIn.getSet(1);
                DerInputStream dis = new DerInputStream(val[0].toByteArray());
                CertAttrSet exts = new CertificateExtensions(dis);

                // Put the certificate extension attributes into the attribute list.
                Enumeration enumeration = exts.getElements();

                while (enumeration.hasMoreElements()) {
                    Object obj = enumeration.nextElement();

                    String extName;

                    // Each extension becomes its own attribute, either under its OID string or,
                    // for an attribute set, under x509.info.extensions. followed by the set's
                    // name.
                    if (!(obj instanceof CertAttrSet)) {
                        // an individual extension is keyed by its OID
                        extName = ((Extension) obj).getExtensionId().toString();
                    } else {
                        // known set objects are keyed by their attribute name
                        extName = "x509.info.extensions." + ((CertAttrSet) obj).getName();
                    }

                    // Extensions taken from the request are added with 1 as the second argument,
                    // like the other PKCS#9 attributes, not with APPROVEDAPPLIED.
                    result.add(extName, 1, obj);
                }
            }

        }
        return result;
    }

}
