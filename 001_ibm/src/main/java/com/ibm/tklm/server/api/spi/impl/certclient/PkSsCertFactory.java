/*
 * Builds a self-signed X.509 certificate and its key pair through one static entry point that
 * returns a private implementation object. Construction runs a fixed sequence: parse the subject
 * DN, take the given key pair or generate one, compute a subject key identifier from the public
 * key, assemble the certificate fields and extensions, then sign them with the private key. Each
 * step reads instance fields written by the step before it (key pair, notBefore), so the order in
 * generateKeyPairNCert must be kept. Most failures along the way are rethrown as
 * PkRejectionException carrying a message constant. Once built, the object exposes the key,
 * certificate and key identifier, and can store itself in a KeyStore as a one-element chain.
 */
package com.ibm.tklm.server.api.spi.impl.certclient;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.security.certclient.base.PkConstants;
import com.ibm.security.certclient.base.PkException;
import com.ibm.security.certclient.base.PkNLSConstants;
import com.ibm.security.certclient.base.PkRejectionException;
import com.ibm.security.certclient.util.PkCASetUp;
import com.ibm.security.certclient.util.PkSsCertificate;
import com.ibm.security.certclient.util.PkString;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.BasicConstraintsExtension;
import com.ibm.security.x509.CertificateAlgorithmId;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.CertificateValidity;
import com.ibm.security.x509.CertificateVersion;
import com.ibm.security.x509.CertificateX509Key;
import com.ibm.security.x509.DNSName;
import com.ibm.security.x509.ExtKeyUsageExtension;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.IPAddressName;
import com.ibm.security.x509.KeyUsageExtension;
import com.ibm.security.x509.PKIXExtensions;
import com.ibm.security.x509.RFC822Name;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;
import com.ibm.security.x509.URIName;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Factory class, which produces objects which can be
 * cast to <code>PkSsCertificate</code>
 *
 */
public final class PkSsCertFactory {

    /**
     * Throws even when reached through reflection, so the factory can only be used through its
     * static method.
     */
    private PkSsCertFactory() {
        throw new UnsupportedOperationException();
    }

    /**
     * All work happens inside the PkSsCertImpl constructor, so the returned object is fully
     * generated and signed, or a PkRejectionException is thrown and nothing is returned. A null
     * keyPair means a fresh key is generated; zero keySize, or a null or empty keyType or
     * provider, fall back to the defaults defined in PkSsCertImpl.
     */
    public static PkSsCertificate newSsCert(final int keySize,
                                            final String keyType,
                                            final String signatureAlgorithm,
                                            final String subjectDN,
                                            final int numValidDays, 
                                            final Date notBefore,
                                            final boolean useShortSubjectKId,
                                            final List<String> subjectAltNames,
                                            final List<String> kUsage,
                                            final List<String> extKUsage,
                                            final String provider, 
                                            final KeyPair keyPair, 
                                            final boolean CA)
    	throws PkRejectionException {
    	return new PkSsCertImpl(keySize, keyType,
    			                                signatureAlgorithm,
    			                                subjectDN, numValidDays, notBefore,
    			                                useShortSubjectKId, subjectAltNames,
    			                                kUsage, extKUsage, provider, keyPair, CA);
    }

    /**
     * Holds the result of one generation run; fields are written only during construction and read
     * afterwards by the getters and setToKeyStore.
     */
    private static final class PkSsCertImpl implements PkSsCertificate,  PkConstants {

        /**
         * Either the caller's key pair or a locally generated one; its public half goes into the
         * certificate and its private half signs it.
         */
        private KeyPair ssKey;
        /**
         * Built unsigned by generateSsCertificate as an X509CertImpl and then signed in place by
         * ssCertSign, which relies on that concrete type for its cast.
         */
        private X509Certificate ssCert;
        /**
         * Copied from the caller before certificate assembly; when null the validity period starts
         * at the current time.
         */
        private Date notBefore;
        /**
         * Stays null unless generateSsCertificate receives a non-null identifier, so
         * getSubjectKeyIdentifier can return null.
         */
        private byte[] ssKeyIdentifier = null;


        /**
         * Allow-list of signature algorithm OIDs (RSA, DSA and ECDSA variants); a requested
         * algorithm whose resolved OID is not in it is rejected before any certificate fields are
         * set.
         */
        static private List<ObjectIdentifier> algList =
            new ArrayList<ObjectIdentifier>(6);

        /**
         * Resolved once when the class is initialised; used whenever the caller passes a null or
         * empty provider.
         */
        private static final String DEFAULT_PROVIDER =
                Crypto.getStaticProviderName();

        /**
         * Passed into generateLocalKey as the random generator name.
         */
        private static final String DEFAULT_RNG = "IBMSecureRandom";

        private static final String RSA_KEY_TYPE = "RSA";

        /**
         * Applied by generateLocalKey when the requested key size is exactly zero.
         */
        public static final int DEFAULT_KEY_SIZE = 1024;

        static {
            algList.add(AlgorithmId.md2WithRSAEncryption_oid);
            algList.add(AlgorithmId.md5WithRSAEncryption_oid);
            algList.add(AlgorithmId.sha1WithRSAEncryption_oid);
            algList.add(AlgorithmId.sha1WithRSAEncryption_OIW_oid);
            algList.add(AlgorithmId.sha256WithRSAEncryption_oid);
            algList.add(AlgorithmId.sha384WithRSAEncryption_oid);
            algList.add(AlgorithmId.sha512WithRSAEncryption_oid);
            algList.add(AlgorithmId.sha1WithDSA_oid);
            algList.add(AlgorithmId.sha1WithDSA_OIW_oid);
            algList.add(AlgorithmId.shaWithDSA_OIW_oid);
            algList.add(AlgorithmId.sha1WithECDSA_oid);
            algList.add(AlgorithmId.sha224WithECDSA_oid);
            algList.add(AlgorithmId.sha256WithECDSA_oid);
            algList.add(AlgorithmId.sha384WithECDSA_oid);
            algList.add(AlgorithmId.sha512WithECDSA_oid);
        }
        /**
         * May be null, which is why every trace call below is guarded by a null check.
         */
        private static KMSDebug debug = KMSDebug.getInstance();
        private static String className = PkSsCertImpl.class.getName();

        /**
         * Generation happens inside the constructor, so a successfully constructed instance always
         * holds a signed certificate.
         */
        PkSsCertImpl(final int keySize, final String keyType,
                            final String signAlg, final String subjectDN,
                            final int numValidDays, final Date nb,
                            final boolean useShortSubjectKId,
                            final List<String> subjectAltNames,
                            final List<String> kUsage,
                            final List<String> extKUsage,
                            final String provider, 
                            final KeyPair keyPair, 
                            final boolean CA)
            throws PkRejectionException {

            generateKeyPairNCert(keySize, keyType, signAlg,
                                 subjectDN,
                                 numValidDays, nb,
                                 useShortSubjectKId,
                                 subjectAltNames,
                                 kUsage,
                                 extKUsage,
                                 provider,
                                 keyPair,
                                 CA);
        }


        /**
         * Order matters: validSubject fails fast on a bad DN before any key work, ssKey must be
         * assigned before generateKID reads it, notBefore must be set before generateSsCertificate
         * reads it, and ssCert must exist before ssCertSign signs it.
         */
        void generateKeyPairNCert(final int keySize, final String keyType,
        		                            final String signatureAlg,
        		                            final String subjectDN,
        		                            final int numValidDays,
        		                            final Date nb,
        		                            final boolean useShortSubjectKId,
        		                            final List<String> subjectAltNames,
        		                            final List<String> kUsage,
        		                            final List<String> extKUsage,
        					                final String provider,
        					                final KeyPair keyPair,
        					                final boolean CA)
            throws PkRejectionException {

            final X500Name subject    = validSubject(subjectDN);
            // Stored in a field rather than passed on, because generateSsCertificate reads it from
            // the instance.
            notBefore = nb;
            // A caller-supplied key pair skips key generation entirely, so keySize and keyType are
            // then ignored.
            ssKey     = keyPair != null ? keyPair : generateLocalKey(keyType, keySize, DEFAULT_RNG, provider);
            // The literal 2 is the X.509 encoding of a version 3 certificate, the only version
            // generateSsCertificate accepts; version 3 is needed to carry extensions.
            ssCert    = generateSsCertificate(
                                2, signatureAlg,
                                subject,
                                ssKey.getPublic(),
                                numValidDays,
                                generateKID(useShortSubjectKId),
                                subjectAltNames,
                                kUsage,
                                extKUsage,
                                provider,
                                CA);
            // Signs with the caller's provider argument as passed, while generateSsCertificate
            // substitutes DEFAULT_PROVIDER for a null or empty one.
            ssCertSign(signatureAlg, provider);
        }

        /**
         * Compute the key identifier from the  public key.
         *
         * @param shortFormKID Short or long format
         *
         * @return byte[] The key identifier
         *
         * @exception PkRejectionException Thrown for any errors encountered.
         */
        private byte[] generateKID(boolean shortFormKID)
            throws PkRejectionException {
            byte[] kIDTmp = null;
            try {
                // Reads the public key from the ssKey field, so this may only run after ssKey has
                // been assigned.
                kIDTmp = PkCASetUp.computeKID(ssKey.getPublic(),
                                              shortFormKID);
                if (debug != null)
                	debug.trace("klmapi", className, "generateKID", "Subject Key Identifier is :" + kIDTmp);
            } catch (NoSuchAlgorithmException nsae) {
                throw new PkRejectionException(
                              PkNLSConstants.NO_SUCH_ALGORITHM_EXCEPTION, nsae);
            }
            return (kIDTmp);
        }

        /**
         * This routine validates the string passed and returns
         *  an X500Name, which will be in the correct format
         *
         * @param rawSubject Subject name in raw string.
         *                   For example "CN=blah, O=dork, L=bonkers, C=US".
         *
         * @return Object Subject formatted correctly as an X500Name.
         *
         * @exception PkRejectionException Thrown for X500Name errors.
         */
        private X500Name validSubject(final String rawSubject)
            throws PkRejectionException {

            X500Name subject = null;
            try {
                // A DN that the X500Name parser cannot read raises IOException, which is turned
                // into INVALID_SUBJECT_NAME.
                subject = new X500Name(rawSubject);
                if (debug != null)
                	debug.trace("klmapi", className, "validSubject", "X500Name is :" + subject);
            } catch (IOException ex) {
                throw new PkRejectionException(
                          PkNLSConstants.INVALID_SUBJECT_NAME, ex);
            }

            return subject;
        }

        /**
         * Generates a KeyPair of the given type (RSA by default).
         *
         * @param keyType Name of the algorithm (e.g. RSA).
         * @param keySz Size of the key to be generated.
         * @param randomNoGenerator Name of the Random number generator.
         * @param provider Provider to be used
         *
         * @return KeyPair The generated key pair.
         *
         * @exception PkRejectionException Thrown for key generation errors.
         */

         private KeyPair generateLocalKey(final String keyType,
                                                 final int keySz,
                                                 final String randomNoGenerator,
                                                 final String provider)
            throws PkRejectionException {

            KeyPair keyPair = null;

            // Check to see if default values need to be set
            final String locKeyType  = (( keyType == null) ||
                              (keyType.length() == 0) ) ? RSA_KEY_TYPE : keyType;
            // Defaulting treats null and the empty string alike; for example an empty provider
            // resolves to DEFAULT_PROVIDER.
            final String locProvider = ( (provider == null) ||
                            (provider.length() == 0) ) ? DEFAULT_PROVIDER : provider;

            // Only zero triggers the default; a negative or otherwise unsupported size reaches the
            // generator and surfaces as InvalidParameterException.
            final  int locKeySz      = ( keySz == 0 ) ? DEFAULT_KEY_SIZE : keySz;

            if (debug != null) {
            	debug.trace("klmapi", className, "generateLocalKey", "Keytype is " + locKeyType);
            	debug.trace("klmapi", className, "generateLocalKey", "Provider is " + locProvider);
            	debug.trace("klmapi", className, "generateLocalKey", "KeySize is " + locKeySz);
            }

            try {

                // Looked up before the FIPS provider check, so an unknown key type or provider
                // fails here with NoSuchAlgorithmException or NoSuchProviderException.
                final KeyPairGenerator keyPairGenerator =
                      KeyPairGenerator.getInstance(locKeyType, locProvider);

                // Registers the IBMJCEFIPS provider only if it is not already installed, because
                // the SHA2DRBG lookup below names that provider explicitly.
                Provider fipsProvider = Security.getProvider("IBMJCEFIPS");
        		if (fipsProvider == null) {
        			Security.addProvider(new IBMJCEFIPS());
        		}
        		// The key generator is seeded from this SHA2DRBG instance; the randomNoGenerator
        		// argument is not consulted.
        		SecureRandom  secureRandom = SecureRandom.getInstance("SHA2DRBG", "IBMJCEFIPS");
        		if (debug != null && secureRandom != null)
        			debug.trace("klmapi", className, "generateLocalKey", "RNG is " + secureRandom + "RNG Algorithm - " + secureRandom.getAlgorithm());

                // For RSA the size is the modulus length in bits, e.g. 2048; with keySz 0 it is
                // 1024.
                keyPairGenerator.initialize(locKeySz, secureRandom);
                keyPair = keyPairGenerator.generateKeyPair();

            } catch (NoSuchAlgorithmException nsae) {

                throw new PkRejectionException(
                              PkNLSConstants.NO_SUCH_ALGORITHM_EXCEPTION, nsae);

            } catch (NoSuchProviderException nspe) {

                    throw new PkRejectionException(
                              PkNLSConstants.INVALID_PROVIDER, nspe);

                } catch (InvalidParameterException e) {
                // The message appends the size the caller passed, so a request of 0 that defaulted
                // to 1024 would still report 0.
                throw new PkRejectionException(
                           PkNLSConstants.INVALID_KEY_SIZE + keySz, e);
            }

            return keyPair;
        }

        /**
         * Generates a self signed certificate.
         *
         * @param version Certificate version.
         * @param signatureAlgorithm Signature algorithm to be used
         *                           to generate the certificate.
         * @param subjectName Name of the certificate.
         * @param key Public Key of the certificate.
         * @param lifeSpan Validity period (in days).
         * @param kID Subject Key Identifier (byte array).
         * @param subjectAltNames Subject Alternative names
         * @param kUsage The list of Key Usage extensions to apply
         * @param extkUsage The list of extended Key Usage extensions to apply
         * @param provider Provider to generate the signature
         * @param wantCA True if caller is requesting a CA certificate

         *
         * @return X509Certificate Self signed certficate.
         *
         * @exception PkRejectionException Thrown for X509Certificate generation
         *                          errors.
         */

        private X509Certificate generateSsCertificate(final int version,
        		                                             final String signatureAlgorithm,
        		                                             final X500Name subjectName,
        		                                             final PublicKey key,
        		                                             final int lifeSpan,
        		                                             final byte[] kID,
        		                                             final List<String> subjectAltNames,
        		                                             final List<String> kUsage,
        		                                             final List<String> extkUsage,
        		                                             final String provider,
        		                                             final boolean wantCA)
                throws PkRejectionException {

            // Collects every certificate field before the single X509CertImpl construction at the
            // end of this method; nothing is signed here.
            final X509CertInfo ssCertInfo = new X509CertInfo();

            // check arguments
            if (debug != null)
            	debug.trace("klmapi", className, "generateSsCertificate", "Version is :" + new Integer(version));

            // Rejects anything but 2 before any other argument is checked.
            if (version != 2) {
                throw new PkRejectionException(
                          PkNLSConstants.X509_CERT_VERSION_INVALID);
            }

            if (debug != null)
            	debug.trace("klmapi", className, "generateSsCertificate", "Validity Period is:" + new Integer(lifeSpan));

            // check the validity period
            if (lifeSpan <= 0) {
                // Zero or negative day counts are refused, so the end date is always after the
                // start date.
                throw new PkRejectionException(
                          PkNLSConstants.VALIDITY_PERIOD_NOT_ALLOWED);
            }

            // Check for and set, if necessary, the provider
            final String locProvider = ( (provider == null) ||
                            (provider.length() == 0) ) ? DEFAULT_PROVIDER : provider;

            if (debug != null) {
            	debug.trace("klmapi", className, "createSubjectAltName", "Signing algorithm is :" + signatureAlgorithm);
            	debug.trace("klmapi", className, "createSubjectAltName", "Provider is :" + locProvider);
            }
            // set the signing algorithm
            AlgorithmId algId = null;
            try {
                // Resolves the algorithm name, e.g. "SHA256withRSA", to an AlgorithmId; an unknown
                // name becomes NO_SUCH_ALGORITHM_EXCEPTION.
                algId = AlgorithmId.get(signatureAlgorithm, locProvider);
            } catch (NoSuchAlgorithmException nsae) {
                throw new PkRejectionException(
                        PkNLSConstants.NO_SUCH_ALGORITHM_EXCEPTION, nsae);
            }

            // check the signature algorithm
            ObjectIdentifier locOid = algId.getOID();
            // Compares the resolved OID, not the name, so different names that map to an allowed
            // OID are all accepted.
            if (!algList.contains(locOid)) {
                throw new PkRejectionException(
                          PkNLSConstants.INCORRECT_SIGNATURE_ALGORITHM);
            }

            // Set the start and end date.
            final Date date = new Date();
            // Start and end begin as two separate Date objects, so moving the end date later does
            // not move the start date.
            final Date date1 = new Date();

            // if notBefore time is set, initialize start date accordingly
            if(notBefore !=null){
            	// The check is against current time minus three days; for example a notBefore four
            	// days ago is rejected, two days ago is accepted, and a future notBefore is never
            	// rejected.
            	Date currentDate = new Date();
            	// 259200000 ms = 3 days
            	if(notBefore.getTime() < (currentDate.getTime()-259200000L)){
            		throw new PkRejectionException("notBefore Time cannot exceed more than 3 days prior to the UTC time");
            	}

            	// Both dates start at notBefore, so the end date below is notBefore plus lifeSpan
            	// days, not now plus lifeSpan days; e.g. lifeSpan 365 adds 365 * 86400 * 1000 =
            	// 31,536,000,000 ms.
            	date.setTime(notBefore.getTime());
            	date1.setTime(notBefore.getTime());
            }

            // Set the life span of the certificate
            date1.setTime(date1.getTime()+ lifeSpan * 24 * 60 * 60 * 1000L);
            if (debug != null) {
            	debug.trace("klmapi", className, "createSubjectAltName", "Start date:" + date);
            	debug.trace("klmapi", className, "createSubjectAltName", "End date:" + date1);
            }
            // Wraps the computed start and end dates, for example notBefore plus 365 days, as the
            // certificate's validity period.
            final CertificateValidity certValidity = new CertificateValidity(date, date1);
            CertificateExtensions cexts = new CertificateExtensions();

            // Check if the caller has asked for a CA cert
            if (debug != null)
            	debug.trace("klmapi", className, "createBasicConstraints", "Want CA :" + wantCA);

            // Set the certificate attributes
            BigInteger serial_no = null;
            try {
                ssCertInfo.set(X509CertInfo.VERSION,     new CertificateVersion(version));
                // The serial number is the JVM's nanosecond timer value at this moment, not a
                // random number.
                serial_no = BigInteger.valueOf(System.nanoTime());
                ssCertInfo.set(X509CertInfo.SERIAL_NUMBER,
                               new CertificateSerialNumber(serial_no));
                ssCertInfo.set(X509CertInfo.ALGORITHM_ID,  new CertificateAlgorithmId(algId));
                ssCertInfo.set(X509CertInfo.SUBJECT, subjectName);
                // Issuer is set equal to subject because the certificate is self-signed.
                ssCertInfo.set(X509CertInfo.ISSUER,  subjectName);
                ssCertInfo.set(X509CertInfo.KEY,     new CertificateX509Key(key));
                ssCertInfo.set(X509CertInfo.VALIDITY, certValidity);

                // An empty or null list adds no SubjectAlternativeName extension; a non-empty list
                // is read by position in createSubjectAltName.
                if ( (subjectAltNames != null) &&
                                (subjectAltNames.size() > 0) ) {
                        SubjectAlternativeNameExtension sane =
                            createSubjectAltName(subjectAltNames);
                        cexts.set("x509.info.extensions.SubjectAlternativeName", sane);
                }

                if (kID != null) {
                	 // Recorded here so getSubjectKeyIdentifier returns exactly the bytes placed
                	 // in the extension.
                	 ssKeyIdentifier = kID;
                     SubjectKeyIdentifierExtension skie = new SubjectKeyIdentifierExtension(kID);
                     cexts.set("x509.info.extensions.SubjectKeyIdentifier", skie);
                }

                // Key Usage were specified
                if ((kUsage != null) && !kUsage.isEmpty()) {

                    KeyUsageExtension KUsage = setKeyUsageExt(kUsage);
                    cexts.set("x509.info.extensions.KeyUsage", KUsage);
                }

                if (wantCA) {
                	// Marks the certificate as a CA; -1 leaves the path length unconstrained.
                	BasicConstraintsExtension basicConstraintsExt = new BasicConstraintsExtension(true, -1);
                	cexts.set("x509.info.extensions.BasicConstraints", basicConstraintsExt);
                }

                // Extended Key Usage were specified
                if ((extkUsage != null) && !extkUsage.isEmpty()) {

                    ExtKeyUsageExtension xKUsage = setextKeyUsageExt(extkUsage);
                    cexts.set("x509.info.extensions.ExtKeyUsage", xKUsage);
                }

                // The extensions object is attached even when none of the conditions above added
                // anything to it.
                ssCertInfo.set(X509CertInfo.EXTENSIONS, cexts);

            } catch (CertificateException ce) {
                throw new PkRejectionException(
                                PkNLSConstants.INVALID_ATTRIBUTE, ce);
            } catch (IOException ioe) {
                throw new PkRejectionException(
                                PkNLSConstants.INVALID_ATTRIBUTE, ioe);
            } catch (Exception ex) {
                // Also catches exceptions thrown by the helpers, such as an unknown key usage name
                // or a malformed IP address, so they all surface as INVALID_ATTRIBUTE.
                throw new PkRejectionException(
                                PkNLSConstants.INVALID_ATTRIBUTE, ex);
            }
            if (debug != null)
            	debug.trace("klmapi", className, "createSubjectAltName", "Raw certificate request created with serial :" + serial_no);


            try {
                // Produces the unsigned certificate; the locally defaulted provider is used here.
                return new X509CertImpl(ssCertInfo, locProvider);
            } catch (CertificateParsingException cpe) {
                throw new PkRejectionException(
                          PkNLSConstants.INVALID_CERTIFICATE,  cpe);
            } catch (CertificateEncodingException cee) {
                throw new PkRejectionException(
                                PkNLSConstants.INVALID_CERTIFICATE,  cee);
            }
        }


        /**
         * Each recognised name is matched case-insensitively and sets one key usage bit; for
         * example ["digital_signature", "KEY_ENCIPHERMENT"] sets two bits. Repeating a name sets
         * the same bit again with no other effect.
         */
        private KeyUsageExtension setKeyUsageExt(List<String> kUsage)
            throws IOException, PkRejectionException {

            KeyUsageExtension keyUsage = new KeyUsageExtension();
            for (String uKeyString : kUsage) {

            	if (debug != null)
            		debug.trace("klmapi", className, "setKeyUsageExt", "Processing :" + uKeyString);

                if (uKeyString.equalsIgnoreCase("digital_signature")) {

                    keyUsage.set(KeyUsageExtension.DIGITAL_SIGNATURE, Boolean.TRUE);
                    continue;
                }

                if (uKeyString.equalsIgnoreCase("data_encipherment")) {

                    keyUsage.set(KeyUsageExtension.DATA_ENCIPHERMENT, Boolean.TRUE);
                    continue;
                }

                if (uKeyString.equalsIgnoreCase("encipher_only")) {

                    keyUsage.set(KeyUsageExtension.ENCIPHER_ONLY, Boolean.TRUE);
                    continue;
                }

                if (uKeyString.equalsIgnoreCase("decipher_only")) {

                    keyUsage.set(KeyUsageExtension.DECIPHER_ONLY, Boolean.TRUE);
                    continue;
                }

                if (uKeyString.equalsIgnoreCase("non_repudiation")) {

                    keyUsage.set(KeyUsageExtension.NON_REPUDIATION, Boolean.TRUE);
                    continue;
                }

                if (uKeyString.equalsIgnoreCase("key_encipherment")) {

                    keyUsage.set(KeyUsageExtension.KEY_ENCIPHERMENT, Boolean.TRUE);
                    continue;
                }

                if (uKeyString.equalsIgnoreCase("key_agreement")) {

                    keyUsage.set(KeyUsageExtension.KEY_AGREEMENT, Boolean.TRUE);
                    continue;
                }


                // Reached only when no name above matched, so a single unknown entry rejects the
                // whole list.
                throw new PkRejectionException(
                                PkNLSConstants.CERT_BAD_KEY_USAGE);
            }

            return keyUsage;
        }

        /**
         * Maps each case-insensitive name to a PKIX extended key usage OID and keeps them in input
         * order; a duplicate name adds its OID twice.
         */
        private ExtKeyUsageExtension setextKeyUsageExt(List<String> extkUsage)
            throws IOException, PkRejectionException {
            ExtKeyUsageExtension extkeyUsage = null;
            Vector<ObjectIdentifier> v = new Vector<ObjectIdentifier>();

            for (String extUKeyString : extkUsage) {

            	if (debug != null)
            		debug.trace("klmapi", className, "setextKeyUsageExt", "Processing :" + extUKeyString);

                if (extUKeyString.equalsIgnoreCase("ServerAuth_Id")) {

                	v.add(PKIXExtensions.ServerAuth_Id);
                    continue;
                }

                if (extUKeyString.equalsIgnoreCase("ClientAuth_Id")) {

                	v.add(PKIXExtensions.ClientAuth_Id);
                    continue;
                }

                if (extUKeyString.equalsIgnoreCase("CodeSigning_Id")) {

                	v.add(PKIXExtensions.CodeSigning_Id);
                    continue;
                }

                if (extUKeyString.equalsIgnoreCase("EmailProtection_Id")) {

                	v.add(PKIXExtensions.EmailProtection_Id);
                    continue;
                }

                if (extUKeyString.equalsIgnoreCase("IPSecEndSystem_Id")) {

                	v.add(PKIXExtensions.IPSecEndSystem_Id);
                    continue;
                }

                if (extUKeyString.equalsIgnoreCase("IPSecTunnel_Id")) {

                	v.add(PKIXExtensions.IPSecTunnel_Id);
                    continue;
                }

                if (extUKeyString.equalsIgnoreCase("IPSecUser_Id")) {

                	v.add(PKIXExtensions.IPSecUser_Id);
                    continue;
                }

                if (extUKeyString.equalsIgnoreCase("TimeStamping_Id")) {

                	v.add(PKIXExtensions.TimeStamping_Id);
                    continue;
                }

                // Unknown names reuse the CERT_BAD_KEY_USAGE message, the same one used for basic
                // key usage.
                throw new PkRejectionException(
                                PkNLSConstants.CERT_BAD_KEY_USAGE);
            }

            // The only caller passes a non-empty list and every entry either adds an OID or
            // throws, so the vector is non-empty there; null is returned only for an empty input
            // list.
            if (v.size() > 0)
            	extkeyUsage  = new ExtKeyUsageExtension(v);

            return extkeyUsage;
        }
        private  byte[] getIPAddress(String ipString){
            String[] splitString = PkString.split(ipString, ".");
            byte[] ipAddress = new byte[4];
            // byteValue keeps the low eight bits, so 192 becomes the signed byte -64, which has
            // the same bit pattern 0xC0.
            ipAddress[0] = new Integer(splitString[0]).byteValue();
            ipAddress[1] = new Integer(splitString[1]).byteValue();
            ipAddress[2] = new Integer(splitString[2]).byteValue();
            ipAddress[3] = new Integer(splitString[3]).byteValue();
            return ipAddress;
        }

        /**
         * The list is positional: index 0 is an email address, 1 a DNS name, 2 a URI and 3 an IPv4
         * address. A null entry skips that slot and entries after index 3 are ignored; for example
         * [null, "host.example"] yields only a DNS name.
         */
        private SubjectAlternativeNameExtension createSubjectAltName(
                            List<String> subjectAltNames)
            throws Exception {

            SubjectAlternativeNameExtension sub = null;
            GeneralNames gen;
            if (subjectAltNames != null) {
                gen = new GeneralNames();

                boolean altnameSpecified = false;
                // The size is read once and each later slot is guarded against it, so shorter
                // lists are safe; index 0 is read unguarded, which the caller covers by only
                // calling with a non-empty list.
                int length = subjectAltNames.size();
                // Email Address
                if (subjectAltNames.get(0) != null){

                	if (debug != null)
                		debug.trace("klmapi", className, "createSubjectAltName", "Processing :" + subjectAltNames.get(0));

                    // The email form is parsed by RFC822Name and any failure propagates as an
                    // exception to the caller.
                    gen.addElement(new RFC822Name(subjectAltNames.get(0)));
                    altnameSpecified = true;
                }

                // DNS Name
                if ((length > 1) && (subjectAltNames.get(1) != null)) {

                	if (debug != null)
                		debug.trace("klmapi", className, "createSubjectAltName", "Processing :" + subjectAltNames.get(1));

                    gen.addElement(new DNSName(subjectAltNames.get(1)));
                    altnameSpecified = true;
                }

                // URI
                if ((length > 2) && (subjectAltNames.get(2) != null)) {

                	if (debug != null)
                		debug.trace("klmapi", className, "createSubjectAltName", "Processing :" + subjectAltNames.get(2));

                    gen.addElement(new URIName(subjectAltNames.get(2)));
                    altnameSpecified = true;
                }

                 //IP address
                if ((length > 3) && (subjectAltNames.get(3) != null)) {

                	if (debug != null)
                		debug.trace("klmapi", className, "createSubjectAltName", "Processing :" + subjectAltNames.get(3));

                    // The four raw address bytes built by getIPAddress are handed over, not the
                    // original string.
                    gen.addElement(new IPAddressName(getIPAddress(subjectAltNames.get(3))));
                    altnameSpecified = true;
                }

                // Build the extension only if at least one name was given
                 if (altnameSpecified)
                        sub = new SubjectAlternativeNameExtension(gen);
            } else {

            	if (debug != null)
            		debug.trace("klmapi", className, "createSubjectAltName", "No subject Alt Names provided");
            }

            return sub;
        }

        /**
         * Signs ssCert in place; it must run after generateSsCertificate has set ssCert and uses
         * ssKey's private half.
         */
        private void ssCertSign(String signAlgorithm, String provider)
            throws PkRejectionException {

        	if (debug != null)
        		debug.trace("klmapi", className, "ssCertSign", "Signing with :" + signAlgorithm);

            // The cast holds because generateSsCertificate always returns an X509CertImpl. An
            // InvalidKeyException, such as a key type that does not match the algorithm, is
            // reported as CERT_BAD_KEY_USAGE.
            try {
                ((X509CertImpl)ssCert).sign(ssKey.getPrivate(),
                                            signAlgorithm, provider);

            } catch (NoSuchAlgorithmException nsae) {
                throw new PkRejectionException(
                                PkNLSConstants.NO_SUCH_ALGORITHM_EXCEPTION, nsae);
            } catch (InvalidKeyException ike) {
                throw new PkRejectionException(
                                PkNLSConstants.CERT_BAD_KEY_USAGE, ike);
            } catch (NoSuchProviderException nspe) {
                throw new PkRejectionException(
                                PkNLSConstants.INVALID_PROVIDER, nspe);
            } catch (SignatureException se) {
                throw new PkRejectionException(
                                PkNLSConstants.BAD_SS_CERT_SIGNATURE, se);
            } catch (CertificateException ce) {
                throw new PkRejectionException(
                                PkNLSConstants.INVALID_CERTIFICATE,  ce);
            }
            if (debug != null)
            	debug.trace("klmapi", className, "ssCertSign", "Signed OK by provider :" + provider);
        }

        public PrivateKey getKey(){
            return ssKey.getPrivate();
        }

        public X509Certificate getCertificate(){
            return this.ssCert;
        }

        public PublicKey getPublicKey(){
            return ssKey.getPublic();
        }

        public String getSubjectName(){
            return ssCert.getSubjectDN().getName();
        }

        public String getSigAlg(){
            return ssCert.getSigAlgName();
        }

        /**
         * Returns the same array stored during generation, or null when no identifier was
         * computed.
         */
        public byte[] getSubjectKeyIdentifier(){
            return ssKeyIdentifier;
        }

        /**
         * Checks alias, then keystore, then password, each rejecting null; alias and password also
         * reject the empty string.
         */
        public void setToKeyStore(final String alias,
                                  final String password,
                                  final KeyStore ks)
            throws PkException {

        	if (alias == null || alias.length() == 0) {
        		throw new PkException(PkNLSConstants.HTTP_BAD_OR_MISSING_ALIAS);
        	}

        	if (ks == null) {
        		throw new PkException(PkNLSConstants.MISSING_KEYSTORE);
        	}

        	if (password == null || password.length() == 0) {
        		throw new PkException(PkNLSConstants.TUI_INVALIDPWD);
        	}

            // The chain holds only this certificate, because a self-signed certificate is its own
            // issuer.
            final int number_of_certs = 1;
            X509Certificate chain[] = new X509Certificate[number_of_certs];
            chain[0] = this.ssCert;

            try {
                // An existing entry under the same alias is handled as the KeyStore implementation
                // defines; any KeyStoreException is reported as EE_INVALID_CONFIG_KEYSTORE.
                ks.setKeyEntry(
                    alias,
                    this.ssKey.getPrivate(),
                    password.toCharArray(),
                    chain
                );
            } catch (KeyStoreException ke) {
                throw new PkException(
                          PkNLSConstants.EE_INVALID_CONFIG_KEYSTORE);
            }
        }
    }
}
