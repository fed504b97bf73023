/*
 * Implements the key server's certificate operations. It generates self-signed certificates and
 * PKCS#10 requests with new key pairs, imports certificate files into keystores or the trust
 * store, registers, certifies and recertifies KMIP certificate objects, and searches, updates,
 * exports and destroys stored certificates. Public operations first check permission through the
 * authorization service, mostly against device-type resources, and then work on the data store.
 * Most database writes run inside KLMLock locks that a finally block releases. Generation paths
 * fill templates, create keys and certificate, call linkObjects and then createCertificate;
 * outcomes go to private audit helpers that trace, rather than throw, any recording error.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.security.certclient.PkEeCertReqTransaction;
import com.ibm.security.certclient.PkEeFactory;
import com.ibm.security.certclient.base.PkException;
import com.ibm.security.certclient.base.PkRejectionException;
import com.ibm.security.certclient.util.PkSsCertificate;
import com.ibm.security.x509.RDN;
import com.ibm.security.x509.X500Name;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.api.spi.impl.certclient.PkSsCertFactory;
import com.ibm.tklm.server.api.spi.impl.certclient.util.PkEeCertReqFactory;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.util.Date;
import java.util.List;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.db.dao.CertificateAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.rest.CountHolder;
import java.util.Map;
import com.ibm.tklm.common.exception.InvalidAlgorithmTypeException;
import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.FreshSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateParsingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;
import javax.security.auth.Subject;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.IllegalOperationException;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import com.ibm.tklm.server.api.TrustStore;
import java.io.PrintWriter;
import java.io.StringWriter;
import com.ibm.misc.BASE64Encoder;
import com.ibm.tklm.common.audit.MgmtKey_Event;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.exception.KLMConfigException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.server.api.kmip.AliasHelper;

/**
 * Implementation of the certificate operation service. Registering an X.509 certificate
 * checks the inputs, builds the KMIP object and its attributes, and stores the resulting
 * certificate record.
 *
 * Service implementation that imports an X.509 certificate file into a key store, either filling
 * in an existing keystore entry with the same alias or creating a new certificate and public key
 * pair.
 *
 * Handles certificate operations for the key server; the method here registers an X.509
 * certificate as a KMIP certificate object.
 *
 * Implements certificate creation for stored public keys and import of trusted certificates into
 * the trust store.
 */
public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {

	/**
	 * Message ID for an internal data-store failure. generateCertRequest checks for this same ID,
	 * written there as a literal, and audits the wrapped cause instead of the wrapper so the audit
	 * record shows the underlying error.
	 */
	private static final String EXCPT_INTERNAL_DB_ERROR = "CTGKM0506E";

    /**
     * Same ID as the literal the search methods throw when a UUID, alias or keystore name is null
     * or blank. generateSelfSignedCertificate also puts this message's text in front of its
     * combined parameter-error text.
     */
    private static final String EXCPT_INVALID_PARAMETERS    = "CTGKM0525E"; 

    /**
     * Source label passed to every debug, entry and exit trace here, so traces from all methods
     * share one class name.
     */
    private static final String CLASS_NAME =  CertificateOperationServiceImpl.class.getName();


    /**
     * Shared tracing facility. Public methods mark entry and exit with it, and most failures are
     * traced before they are rethrown or wrapped.
     */
    private static KMSDebug debug = APIUtil.getDebug();
    /**
     * May be null. Every audit helper checks for that first and then records nothing, so
     * operations still complete normally when no audit support is present.
     */
    private static Audit audit = APIUtil.getAudit();
	/**
	 * Shared helper instance whose combineTemplatesAttrs merges KMIP template names and attributes
	 * for register, certify and recertify.
	 */
	private static final APIUtil util = new APIUtil();
	/**
	 * Message bundle for CTGKM message text. It is used where a message string is built directly,
	 * for example a prefix followed by a cause's message, rather than passing only an ID to
	 * KLMException.
	 */
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
    /**
     * Second bundle that supplies labels and phrases such as alias, validity and the
     * parameter-error fragments that generateSelfSignedCertificate appends to its message.
     */
    private static PropertyResource pr2 = new PropertyResource("i18n.admin.cli.");

	private static final String beginCert = "-----BEGIN CERTIFICATE-----";
	private static final String endCert = "-----END CERTIFICATE-----";


	/**
	 * Prefix test for elliptic-curve keys. Algorithm names that start with it take the ECDSA
	 * signing branch. This covers both the JCA name EC and the stored name ECDSA that
	 * setUpKeyValues writes for EC keys.
	 */
	private static final String SPIKE_KEY_ALGO = "EC";
	/**
	 * One day in milliseconds, 86,400,000, which still fits in an int before widening. Dividing a
	 * date span by it with integer division truncates, so a span of 36 hours counts as 1 whole
	 * day.
	 */
	private static final long NUM_MILLISECS_IN_DAY = 1000*60*60*24;

	/**
	 * Looked up once in the constructor and used for every permission check and
	 * accessible-resource query made by this instance.
	 */
	private AuthorizationService authService;
	/**
	 * Read once in the constructor for the two EC signature settings only. The SHA-2 and CCA flags
	 * are instead re-read from the configuration file on each call by getUseSHA2Flag and
	 * checkCCAFlag.
	 */
	private Config config;

	// whether EC signatures use a larger SHA-2 digest for EC keys larger than 256 bits
	private boolean autoScaleSignatureHashSize = false;

	// EC key size configured through "useThisECKeySize", or -1 if not set
	private int useThisECKeySize = -1;
	/**
	 * Device group name compared case-insensitively with a calling device's group when the
	 * register methods decide whether to supply the default operation policy.
	 */
	private static final String GENERIC_DEVICE_GROUP = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();


	/**
	 * Reads two optional settings once, so later configuration changes affect only instances
	 * created afterwards. For autoScaleSignatureHash, any value other than the string true in any
	 * letter case, or a non-string value, leaves hash scaling off.
	 */
	public CertificateOperationServiceImpl() throws KLMException {
		authService = ServiceFactory.getAuthorizationService();
		config = Config.getInstance();
		
		// Use larger ECDSA digest sizes for larger EC keys
		Object obj = config.get("autoScaleSignatureHash");
		if (obj != null && obj instanceof String &&
				"true".equalsIgnoreCase((String)obj)) {
			autoScaleSignatureHashSize = true;
		}
		
		// Use this specified Key Size for all EC key generation scenarios
		obj = config.get("useThisECKeySize");
		// Only a string value is considered. A value that does not parse as an integer throws
		// NumberFormatException, the catch below drops it, and useThisECKeySize stays at -1, which
		// means no EC key size override.
		if (obj != null && obj instanceof String) {
			Integer tempI = null;
			try {
				tempI = Integer.parseInt((String)obj);
				// Rounds up to the next supported curve size, so any value up to 256, including
				// zero and negatives, gives 256. For example 300 gives 384, 384 stays 384, and 600
				// gives 521.
				if (tempI <= 256) {
					useThisECKeySize = 256;
				} else if (tempI <= 384) {
					useThisECKeySize = 384;
				} else {
					// Anything larger than 384 gets 521
					useThisECKeySize = 521;
				}
			} catch (Exception exc) {
				// Cannot parse ...property will be ignored
			}
			
		}

	}


	/**
	 * Generate a cert request (PKCS 10) and a self signed certificate that
	 * holds the generated public and private keys.
	 */
	private byte[] generateCertRequestData(KLMCertificate klmCert,
			KLMKey klmPubKey, KLMKey klmPrivKey, Date currentDate,
			boolean useRSA, boolean useCCA, KeyPair keyPair) throws KLMException {


		// Starts as the full subject name so the error trace below can show the original text. It
		// is then narrowed to the CN alone, and the other RDNs travel separately in dn.
		String subject = klmCert.getSubjectName();
		String dn = null;
		try{
			// A malformed subject string makes the X500Name constructor throw IOException. The
			// catch below reports it as CTGKM0517E after tracing the text that failed.
			X500Name subjectName= new X500Name(klmCert.getSubjectName());
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", "X500name=" + subjectName.toString());
			subject = "CN=" + subjectName.getCommonName();
			StringBuffer buf = new StringBuffer(128);
			// Every RDN except the last one goes into the DN string
			for (int idx = subjectName.size() - 2; idx >= 0; idx--) {
				// The loop walks index size-2 down to 0 and appends a comma after each appended
				// entry except index 0. With three RDNs, indexes 1 and 0 are appended in that
				// order, giving two components and one comma.
				RDN rdn = subjectName.getRDN(idx);
				String rdnStr = rdn.toString();
				// A postal code component is left out of the request DN. The skipped entry adds
				// nothing to buf, not even a separator.
				if (rdnStr.startsWith("POSTALCODE=")) {
					// skip postal code component
					debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", "Ignoring subject DN POSTALCODE/ZIPCODE component \"" + rdnStr + "\"");
				} else {
					buf.append(rdnStr);
					if (idx != 0) {
						buf.append(',');
					}
				}
			}
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", "non-subject DN string=" + buf);
			dn = buf.toString();
		}catch (IOException e){
			debug.trace("klmapi", CLASS_NAME, "getSubjectName", "Error converting subjectName " + "\""+ subject + "\" to DN", e);
			throw new KLMException("CTGKM0517E"); 
		}

		// When the subject holds only a CN the loop runs zero times and buf stays empty. The empty
		// string becomes null here so the request factory receives no extra DN components.
		if (dn != null && dn.length() == 0) {
			dn = null;
		}

		int keySize = klmPubKey.getLength();
		// Whole days from now to the certificate's deactivation date, truncated by integer
		// division. A deactivation 365.5 days ahead gives 365. The long quotient is then cast to
		// int.
		int numValidDays = (int)((klmCert.getDeactivationDate().getTime()
				- currentDate.getTime())/(NUM_MILLISECS_IN_DAY)); 
		// These request options are fixed. No short subject key id is used, and the alternative
		// names, key usages, extended key usages, iaFile and revoPwd are all passed as null.
		boolean useShortSubjectKId = false;
		List <String>subjectAltNames = null;
		List<String>kUsage = null;
		List<String>extkUsage = null;

		String iaFile = null;
		String revoPwd = null;


		// whether to sign with SHA-2 instead of SHA-1
		boolean useSHA2 = getUseSHA2Flag();
		String signAlg = null;


		debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", "Subject CN = " + subject +
				"\n Subject DN (non-CN) = " + dn + 	"\n keySize = " + keySize 
				+ "\n useRSA = " + useRSA + "\n numValidDays = " 
				+ numValidDays + "\n keyUsage = " + kUsage);


		try {

			// Generate unsigned X.509 certificate request
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", "subject is " + subject + ", dn is " +dn);
			// Holds the unsigned request transaction. Each branch below fills it with a request
			// for the matching key algorithm and provider.
			PkEeCertReqTransaction crt = null;


			// Use EC format if the public key is an EC key
			if (klmPubKey.getAlgorithm().startsWith(SPIKE_KEY_ALGO)) {
				// Generate EC certificate request
				if (useSHA2) { 
					// SHA-256 is the base digest. With scaling enabled, a 384-bit key moves to
					// SHA-384 and a 521-bit key to SHA-512, while a 256-bit key keeps SHA-256.
					// With SHA-2 off, SHA-1 is used whatever the size.
					signAlg = "SHA256withECDSA";
					if (autoScaleSignatureHashSize &&
							keySize > 256) {
						// larger keys get a larger digest
						signAlg = keySize > 384 ? "SHA512withECDSA"
								: "SHA384withECDSA";
					}


				} else {
					signAlg = "SHA1withECDSA";
				}

				// In this branch the factory generates the EC key pair itself, since no key pair
				// is passed in.
				crt = PkEeCertReqFactory.newCertRequest(keySize,
						subject, numValidDays, 
						SPIKE_KEY_ALGO, signAlg, useShortSubjectKId,
						subjectAltNames, kUsage, extkUsage, iaFile,
						revoPwd, dn);

			} else if (useCCA) {
				if (useSHA2) { 
					signAlg = "SHA256withRSA";
				} else {
					signAlg = "SHA1withRSA";
				}
				PkEeFactory.setProvider("IBMJCECCA");

				crt = PkEeCertReqFactory.newCertRequest(
						keySize, subject, numValidDays, "RSA", signAlg,
						useShortSubjectKId, subjectAltNames, kUsage,
						extkUsage, iaFile, revoPwd, dn, keyPair);
			} else {
				if (useSHA2) { 
					signAlg = "SHA256withRSA";
				} else {
					signAlg = "SHA1withRSA";
				}

				// Default RSA path. The factory generates an RSA key pair of keySize bits and
				// builds the request over it.
				crt = PkEeCertReqFactory.newCertRequest(keySize,
						subject,
						numValidDays, "RSA", signAlg,
						useShortSubjectKId, subjectAltNames,
						kUsage, extkUsage,
						iaFile, revoPwd, dn);
			}

			// The request bytes are returned to the caller. The key material the transaction now
			// holds is copied into the two KLMKey objects. newSsCert reads these materials next,
			// so these two settings must come before that call.
			byte[] pkcs10req = crt.getPKCS10CertReq();
			klmPubKey.setKeyMaterial(crt.getPublicKey());
			klmPrivKey.setKeyMaterial(crt.getPrivateKey());

			// Also builds a self-signed certificate over the same key pair so the stored entry
			// carries certificate material. It sets no serial number, and that is what later lets
			// importCertificate complete the entry with the signed certificate.
			newSsCert(klmCert, klmPubKey, klmPrivKey, useRSA, useCCA);

			return pkcs10req;

		}catch (PkException e){
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", e);
			throw new KLMException(pr.getString("CTGKM0529E") + " " + e.getLocalizedMessage(), e);
		}catch (Exception e){
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", e);
			throw new KLMException(pr.getString("CTGKM0529E") + " " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Create a self signed certificate for the given key pair and store it,
	 * its signature algorithm and its encoded length in klmCert.
	 */
	private void newSsCert(KLMCertificate klmCert, KLMKey klmPubKey, KLMKey klmPrivKey,
			boolean useRSA, boolean useCCA) throws KLMException {

		// Works from the lengths, dates and subject already set on the objects. Validity runs from
		// the certificate's activation date rather than from the current time, so the day count
		// matches the stored dates.
		int keySize = klmPubKey.getLength();
		String subjectDN = klmCert.getSubjectName();
		Date notBefore = klmCert.getActivationDate();
		int numValidDays = (int)((klmCert.getDeactivationDate().getTime()
				- notBefore.getTime())/(NUM_MILLISECS_IN_DAY));
		boolean useShortSubjectKId = false;
		List<String> subjectAltNames = null;
		List<String> kUsage = null;
		List<String> extkUsage = null;
		String provider = null;
		String signAlg = null;
		boolean useSHA2 = getUseSHA2Flag();

		// The provider depends only on useCCA and applies to both the EC and RSA branches below.
		if (useCCA) {
			provider = "IBMJCECCA";
		} else {
			provider = "IBMJCE";
		}

		debug.trace("klmapi", CLASS_NAME, "newSsCert", "keySize = " + keySize
				+ "\n subjectDN = " + subjectDN + "\n validDays = " + numValidDays
				+ "\n notBefore = " + notBefore + "\n useRSA = " + useRSA
				+ "\n kUsage = " + kUsage);

		PkSsCertificate sscert = null;
		try {
			// Uses the same algorithm selection as generateCertRequestData, so the self-signed
			// certificate's signature algorithm name equals the one chosen for the request.
			if (klmPubKey.getAlgorithm().startsWith(SPIKE_KEY_ALGO)) {
				if (useSHA2) {
					signAlg = "SHA256withECDSA";
					if (autoScaleSignatureHashSize &&
							keySize > 256) {
						// larger keys get a larger digest
						signAlg = keySize > 384 ? "SHA512withECDSA"
								: "SHA384withECDSA";
					}
				} else {
					signAlg = "SHA1withECDSA";
				}

				// The key pair is rebuilt from the KLMKey materials. These must already hold a
				// PublicKey and a PrivateKey, as set by generateCertRequestData, or the casts
				// fail.
				sscert = PkSsCertFactory.newSsCert(keySize, SPIKE_KEY_ALGO, signAlg,
						subjectDN, numValidDays, notBefore, useShortSubjectKId,
						subjectAltNames, kUsage, extkUsage, provider,
						new KeyPair((PublicKey) klmPubKey.getKeyMaterial(),
								(PrivateKey) klmPrivKey.getKeyMaterial()),
						false);
			} else {
				if (useSHA2) {
					signAlg = "SHA256withRSA";
				} else {
					signAlg = "SHA1withRSA";
				}

				sscert = PkSsCertFactory.newSsCert(keySize, "RSA", signAlg,
						subjectDN, numValidDays, notBefore, useShortSubjectKId,
						subjectAltNames, kUsage, extkUsage, provider,
						new KeyPair((PublicKey) klmPubKey.getKeyMaterial(),
								(PrivateKey) klmPrivKey.getKeyMaterial()),
						false);
			}

			// The certificate length is the byte count of the DER encoding. An encoding failure
			// becomes a KLMException that wraps the cause.
			klmCert.setCertificateMaterial(sscert.getCertificate());
			klmCert.setDigitalSignatureAlgorithm(signAlg);
			try {
				klmCert.setCertificateLength(Integer.valueOf(sscert.getCertificate().getEncoded().length));
				return;
			} catch (CertificateEncodingException e) {
				debug.trace("klmapi", CLASS_NAME, "newSsCert", e);
				throw new KLMException(e);
			}
		} catch (PkRejectionException e) {
			debug.trace("klmapi", CLASS_NAME, "newSsCert", e);
			throw new KLMException(e);
		}
	}

	private static final String[] acceptableExtUse = {"ServerAuth_Id", "ClientAuth_Id",
			"CodeSigning_Id", "EmailProtection_Id", "IPSecEndSystem_Id",
			"IPSecTunnel_Id", "IPSecUser_Id", "TimeStamping_Id"};

	/**
	 * Create a certificate from the certificate template for the application,
	 * valid from currentDate for the given number of days, with a subject
	 * built from the given name parts.
	 */
	private KLMCertificate setUpCertificateValues(String applicationName, Date currentDate, String commonName, 
			String ou, String organization, String locality,
			String state, String zipcode, String country, int validity) throws KLMException {
		
		// Only the SPIKE and SPIKEClient usages, matched case-insensitively, take the SPIKE
		// certificate template. Every other usage takes the default certificate template.
		KLMCertificateTemplate certTemplate = null;
        TemplateService templateService = ServiceFactory.getTemplateService();

        if (applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName()) ||
        		applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
        	certTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_SPIKE");
        }else{
        	certTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
        }

        //Calculate the expiration date based on the validity period in days
        Date exDate = new Date(currentDate.getTime()+(validity*24*60*60*1000L));

        // The template fill sets both the initial and activation dates to currentDate and the
        // deactivation date to exDate.
        KLMCertificate klmCert =  APIUtil.fillInWithCertTemplate(certTemplate,currentDate, currentDate, exDate);

        // The subject is rebuilt as an X500Name and stored in its string form.
        // generateCertRequestData later parses that string again to split the CN from the other
        // RDNs.
        X500Name subjectName = getSubjectName(commonName, organization, ou, locality, state, zipcode, country);
        String subjectDN = subjectName.toString();
		klmCert.setSubjectName(subjectDN); 

        return klmCert;
	}



	/**
	 * Builds one key from a template. ECDSA selects the EC defaults whatever the usage, then the
	 * SPIKE usages select the SPIKE template, and everything else uses the plain defaults.
	 * generateCertRequest calls it twice with the same currentDate, so both keys share dates and
	 * differ only in their object type.
	 */
	private KLMKey setUpKeyValues(String applicationName, KLMKeyStore keystore, Date currentDate, String keyType, boolean isPrivateKey,
			int validity, boolean useCCA, String algorithm) throws KLMException {

		TemplateService templateService = ServiceFactory.getTemplateService();
		KLMKeyTemplate keyTemplate = null;

		if (algorithm.equalsIgnoreCase("ECDSA")){
			keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_EC_KEY_METADATA_DEFAULTS");
		}else if (applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName()) ||
				applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
			keyTemplate= (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_SPIKE");
		}else{
			keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_DEFAULTS");
		}

		// Modify key template based on requests coming from z/OS
		modifyKeyTemplateForZOS(keystore, keyTemplate, useCCA);
		
        //Calculate the expiration date based on the validity period in days
        Date expirationDate = new Date(currentDate.getTime()+(validity*24*60*60*1000L));

        // The filled key has initial and activation dates of currentDate and a deactivation date
        // of the computed expiration.
        KLMKey klmKey = APIUtil.fillInWithKeyTemplate(keyTemplate,
				currentDate, currentDate,
				expirationDate);
		
		// Override defaults with api parameters.
		String alg = klmKey.getAlgorithm(); 

		if (algorithm.equalsIgnoreCase("ECDSA")){
			 klmKey.setAlgorithm(AlgorithmType.ECDSA.name());
		}else{
			klmKey.setAlgorithm(alg);
		}
		// The object type name decides public versus private. The two calls from
		// generateCertRequest differ only in this flag.
		klmKey.setType(isPrivateKey ? ObjectType.ObjectTypes.PRIVATE_KEY.name() : ObjectType.ObjectTypes.PUBLIC_KEY.name());
		return klmKey;
	}

	// Whether the key template uses the RSA algorithm
	private boolean getUseRSA(KLMKeyTemplate keyTemplate) {
		// Case-insensitive match against the RSA enum name. The template's key algorithm must be
		// non-null.
		String keyAlg = keyTemplate.getKeyAlg();
		return(keyAlg.equalsIgnoreCase(AlgorithmType.RSA.name()));
	}


	/**
	 *  Build the subject X500 name from the given name parts; parts that
	 *  are null are left out.
	 */
	private X500Name getSubjectName(String commonName, String organization, 
			String ou, String locality,
			String state, String zipcode, String country) throws KLMException {
		// Builds a comma-separated DN in the order cn, ou, o, l, s, c. For cn srv, o Org1 and
		// country US, with the rest null, it gives cn=srv,o=Org1,c=US. A comma inside a part is
		// read by the DN parser as a separator, and a parse failure becomes CTGKM0517E.
		StringBuffer sb = new StringBuffer(128);
		sb.append("cn="+commonName);
		if (ou != null) {
			sb.append(",ou="+ou);
		}
		if (organization != null) {
			sb.append(",o="+organization);
		}

		if (locality != null) {
			sb.append(",l="+locality);
		}
		if (state != null) {
			sb.append(",s="+state);
		}
		if (country != null) {
			sb.append(",c="+country);
		}
		try{

			debug.trace("klmapi", CLASS_NAME, "getSubjectName", sb.toString());
			X500Name subjectName= new X500Name(sb.toString());
			debug.trace("klmapi", CLASS_NAME, "getSubjectName", "X500name=" + subjectName.toString());
			return subjectName;
		}catch (IOException e){
			debug.trace("klmapi", CLASS_NAME, "getSubjectName", e);
			throw new KLMException("CTGKM0517E"); 
		}
	}

    /**
     * Deletes a certificate and the keys with the same alias from one keystore. It validates
     * input, checks delete permission by device type, takes locks and refuses protected aliases.
     * It then removes certificate metadata, keys, key-group entries and certificate material in
     * that order, auditing any failure.
     */
    @Override
    public void destroyCertificate(KLMUserSession user, KLMCertificate cert)
            throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "destroyCertificate(KLMCertificate) + " + cert);
        String certAlias = cert.getAlias();
        String keyStoreName = cert.getKeyStoreName();

        // Both the alias and the keystore name are required. The failure is audited before any
        // lookup or permission check.
        if (certAlias == null || keyStoreName == null) {
            KLMException ex = new KLMException("CTGKM0580E");
            auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, pr.getString("CTGKM0580E"));
            throw ex;
        }

        // From here on, the lowercased alias is used for the lookup, the protected-alias
        // comparisons, every delete and the audit records.
        certAlias = certAlias.toLowerCase();
        // lookup the certificate by alias name and keystore name
        KLMCertificate klmCert = APIUtil.getDataStore().lookupCertificateByAlias(certAlias, keyStoreName);

        APIUtil.getDataStore().getKeyStoreMeta(keyStoreName);

        // Before not-found is reported, the accessible-resource query for Certificate_Delete is
        // run through the authorization service. Its result is not used.
        if (klmCert == null) {
            debug.trace("klmapi", CLASS_NAME, "destroyCertificate", "Cannot find the certificate to be destroyed in database");
            authService.getAccessibleResources(user, KLMOperation.Certificate_Delete);
            KLMException ex = new KLMException("CTGKM0567E", new Object[]{certAlias});
            auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, pr.getString("CTGKM0567E"));
            throw ex;
        }

        List<Integer> devTypeInt = klmCert.getDeviceTypes();
        KLMDeviceType dType = new KLMDeviceType();
        // A certificate with exactly one device type is checked against that type alone. An empty
        // list falls into the loop below, which then runs zero times, so the certificate's own
        // device type is checked after it.
        if (devTypeInt.size() == 1) {
            dType.setInstanceId(devTypeInt.get(0));
            KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
            authService.checkPermission(user, KLMOperation.Certificate_Delete, dtypeObj);
        } else {
            boolean checked = false;
            for (int i = 0; i < devTypeInt.size(); i++) {
                // With several device types, the aliases list is indexed in parallel with the
                // device types, and only the entry whose alias equals the lowercased alias is
                // checked. If no alias matches, the certificate's own device type is checked.
                if (klmCert.getAliases().get(i).equals(certAlias)) {
                    dType.setInstanceId(devTypeInt.get(i));
                    KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                    authService.checkPermission(user, KLMOperation.Certificate_Delete, dtypeObj);
                    checked = true;
                    break;
                }
            }
            if (!checked) {
                dType.setInstanceId(klmCert.getDeviceType());
                authService.checkPermission(user, KLMOperation.Certificate_Delete, new KLMDeviceTypeObject(dType));
            }
        }

        // acquire locks: write lock on certificate/key object, read lock on BR, config and device.
        debug.trace("KLMLOCKS", CLASS_NAME, "destroyCertificate", "acquire locks");
        // If tryLocks throws, the try block is never entered and nothing is unlocked. Once the
        // locks are acquired, the finally below releases them in reverse order whatever happens
        // inside.
        KLMLock.tryLocks(KLMLock.backupRestoreReadLock, KLMLock.configReadLock, KLMLock.deviceReadLock, KLMLock.keyCertWriteLock);
        try {
            // Protected aliases come from the certificate's device-type properties and two
            // configuration entries. A missing entry is null, and equalsIgnoreCase with null is
            // false, so a missing entry protects nothing.
            Properties devGrpProps = APIUtil.getDataStore().getDeviceTypeAttributes(klmCert.getDeviceType());
            ConfigServiceImpl cfgSvc = new ConfigServiceImpl();

            String sysDefCertAlias = devGrpProps.getProperty("drive.default.alias1");
            String sysPartnerCertAlias = devGrpProps.getProperty("drive.default.alias2");
            String sslCertAlias = (String) cfgSvc.getConfigEntry("config.keystore.ssl.certalias");
            String spikeCertAlias = (String) cfgSvc.getConfigEntry("config.keystore.IKEV2SERVER.certalias");

            // Drive default aliases are refused with CTGKM0760E, and the configured SSL and
            // IKEV2SERVER certificate aliases with CTGKM0758E.
            if (certAlias.equalsIgnoreCase(sysDefCertAlias)
                    || certAlias.equalsIgnoreCase(sysPartnerCertAlias)) {
                throw new KLMException("CTGKM0760E", new Object[]{certAlias});
            }

            if (certAlias.equalsIgnoreCase(sslCertAlias)
                    || certAlias.equalsIgnoreCase(spikeCertAlias)) {
                throw new KLMException("CTGKM0758E", new Object[]{certAlias});
            }

            // block delete default certificate issued under rollover started scenario.
            KLMDeviceType klmDevType = APIUtil.getDataStore().lookupDeviceType(klmCert.getDeviceType());
            // Only TS3592-family certificates are checked for an active system default or partner
            // rollover. A rollover in progress blocks deletion with CTGKM1706E.
            if(klmDevType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
                ConfigServiceImpl configSvc = new ConfigServiceImpl();
                String uuid = klmCert.getUUID();
                String devName = klmDevType.getName();

                if(configSvc.isRollOver("JAG_SYSTEM_DEFAULT_ROLLOVER", uuid, devName) || configSvc.isRollOver("JAG_SYSTEM_PARTNER_ROLLOVER", uuid, devName)) {
                    throw new KLMException("CTGKM1706E", new Object[]{klmCert.getAlias()});
                }
            }

            // remove the certificate from the datastore
            try {

                debug.trace("klmapi", CLASS_NAME, "destroyCertificate",
                        "try to delete cert metadata, cert alias = " + certAlias + ", key store name = " + keyStoreName);
                // Certificate metadata is deleted first. If the certificate or its key is attached
                // to a device, the exception stops the method here, before any key or material is
                // removed.
                APIUtil.getDataStore().deleteCertificateMeta(certAlias, keyStoreName);
            } catch (CertificateAttachedToDeviceException ec) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ec);
                auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, ec.getLocalizedMessage());
                throw ec;
            } catch (KeyAttachedToDeviceException ek) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ek);
                APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", certAlias, keyStoreName, ek.getLocalizedMessage());
                throw ek;
            } catch (TklmDataStoreException te) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", te);
                auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, te.getLocalizedMessage());
                throw te;
            }

            // delete the key meta and associated materials by alias
            try {
                // Keys are found by the same alias and keystore. Their metadata is deleted once by
                // alias, and then each key's material is removed by its own UUID.
                KLMKey[] keys = APIUtil.getDataStore().lookupKeyByAlias(certAlias, keyStoreName);
                if (keys != null && keys.length > 0) {
                    debug.trace("klmapi", CLASS_NAME, "destroyCertificate",
                            "try to delete key metadata, key alias = " + certAlias + ", key store name = " + keyStoreName);
                    APIUtil.getDataStore().deleteKeyMeta(certAlias, keyStoreName);

                    DataStoreLocal dataStore = APIUtil.getDataStore();
                    for (int i = 0; i < keys.length; i++) {
                        dataStore.removeKeyMaterial(keys[i].getUUID());
                    }
                }
            } catch (KeyAttachedToDeviceException ek) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ek);
                APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", certAlias, keyStoreName, ek.getLocalizedMessage());
                throw ek;
            } catch (TklmDataStoreException te) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", te);
                auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, te.getLocalizedMessage());
                throw te;
            }

            //Remove Key Group Entries         
            try {
                // Removes the certificate from every key group it lists, using the group ids on
                // the certificate read before deletion began.
                deleteKeyGroupEntry(klmCert);  // delete the entry from the key groups if its belongs to any.

            } catch (KLMException ex) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate(KLMCertificate)", ex);
                auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, ex.getLocalizedMessage());
                throw ex;
            }

            // remove the certificate material from dstore
            try {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", "delete the certificate material from keystore");
                // Certificate material is removed last. A data store exception is rethrown as it
                // is, while any other KLMException is wrapped as CTGKM0581E before auditing.
                APIUtil.getDataStore().removeCertificateMaterial(klmCert.getUUID());
            } catch (TklmDataStoreException ex) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
                auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, ex.getLocalizedMessage());
                throw ex;
            } catch (KLMException ex) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
                ex = new KLMException("CTGKM0581E", ex);
                auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, ex.getLocalizedMessage());
                throw ex;
            }
        } finally {
            debug.trace("KLMLOCKS", CLASS_NAME, "destroyCertificate", "release locks");
            KLMLock.unlock(KLMLock.keyCertWriteLock, KLMLock.deviceReadLock, KLMLock.configReadLock, KLMLock.backupRestoreReadLock);
        }
        // Success is audited only after all four removal steps completed and the locks were
        // released.
        auditSuccess("removeKeyStoreEntry", certAlias, keyStoreName);

        debug.exit("klmapi", CLASS_NAME, "destroyCertificate(KLMCertificate) " + cert);
    }

    /**
     * Internal lookup by UUID with no permission check. A null or blank UUID is rejected with
     * CTGKM0525E, and null is returned when nothing matches. updateCertificate, updateCert and
     * recertify rely on this form.
     */
    public KLMCertificate searchCertificate(String UUID)
            throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "searchCertificate", new Object[]{UUID});
        try {
            // throw an exception if the searched credentials not passed in
            if (UUID == null || UUID.trim().length() == 0) {
                throw new KLMException("CTGKM0525E");
            }

            // Search certificate using the unique identification provided. 
            KLMCertificate cert = APIUtil.getKMIPDataStore().getCertificate(UUID, KmipEntityInterface.LOOKUP_TYPE.UUID.name());

            if (cert != null) {
                // If we find a match send the info back.
                return cert;
            } else {
                // Otherwise, report non-match
                debug.trace("klmapi", CLASS_NAME, "searchCertificate", "No matches for uuid=" + UUID);
                return cert;
            }
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificate", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificate");
        }
    }

    /**
     * Lookup by UUID with permission checks. The result may be narrowed: for a certificate shared
     * across device types, only the entries the caller may list are kept in the returned object.
     */
    @Override
    public KLMCertificate searchCertificate(KLMUserSession user, String UUID)
            throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "searchCertificate", new Object[]{UUID});
        try {
            // throw an exception if the searched credentials not passed in
            if (UUID == null || UUID.trim().length() == 0) {
                KLMException ex = new KLMException("CTGKM0525E");
                throw ex;
            }

            // Search certificate using the unique identification provided. 
            KLMCertificate cert = APIUtil.getKMIPDataStore().getCertificate(UUID, KmipEntityInterface.LOOKUP_TYPE.UUID.name());

            if (cert != null) {
                // If we find a match send the info back.
                ArrayList<KLMCertificate> list = new ArrayList<KLMCertificate>();
                list.add(cert);
                Iterator it = list.iterator();
                cert = (KLMCertificate) it.next(); //get the first one
                List<Integer> devTypeInt = cert.getDeviceTypes();
                // A certificate with no device types needs DestroyedObj_List permission, checked
                // with no resource, before it is returned.
                if ((devTypeInt == null) || devTypeInt.isEmpty()) {
                    authService.checkPermission(user, KLMOperation.DestroyedObj_List, null);
                    return cert;
                }
                if (devTypeInt.size() == 1) {
                    KLMDeviceType dType = new KLMDeviceType();
                    dType.setInstanceId(devTypeInt.get(0));
                    KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                    authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
                } else {
                    List<String> aliases = cert.getAliases();
                    List<String> keyStores = cert.getKeyStoreNames();
                    List<String> keyStoreUuids = cert.getKeyStoreUuids();
                    List<Integer> newDevTypes = new ArrayList<Integer>();
                    List<String> newAliases = new ArrayList<String>();
                    List<String> newKeyStores = new ArrayList<String>();
                    List<String> newKeyStoreUuids = new ArrayList<String>();
                    KLMAuthorizationException authEx = null;

                    for (int i = 0; i < devTypeInt.size(); i++) {
                        try{
                            Integer id = devTypeInt.get(i);
                            KLMDeviceType dType = new KLMDeviceType();
                            dType.setInstanceId(id);
                            KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                            authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
                            newDevTypes.add(id);
                            newAliases.add(aliases.get(i));
                            newKeyStores.add(keyStores.get(i));
                            newKeyStoreUuids.add(keyStoreUuids.get(i));
                        } catch (KLMAuthorizationException ae) {
                            debug.trace("klmapi", CLASS_NAME, "searchCertificate(KLMUserSession, String)", ae);
                            authEx = ae;
                        }
                    }
                    // An empty filtered list means every device type was denied, so the last
                    // authorization exception is thrown.
                    if(newDevTypes.isEmpty()) throw authEx;

                    cert.setAliases(newAliases);
                    cert.setDeviceTypes(newDevTypes);
                    cert.setKeyStoreNames(newKeyStores);
                    cert.setKeyStoreUuids(newKeyStoreUuids);
                }
            } else {
                // Otherwise, report non-match
                debug.trace("klmapi", CLASS_NAME, "searchCertificate", "No matches for uuid=" + UUID);
                // For a non-match the accessible-resource query for Certificate_List still runs,
                // and null is returned.
                authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            }
            return cert;
        } catch (KLMAuthorizationException ae) {
            throw ae;
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificate", ex);
            authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificate");
        }
    }

    /**
     * Internal method. Search for a certificate by its alias in the given
     * keystore.
     *
     * @param certAlias The alias
     * @param keystore The keystore
     * @return The certificate found, or null if there is none
     * @throws KLMException
     */
    public KLMCertificate searchCertificate(String certAlias, KLMKeyStore keystore)
            throws KLMException {
        KLMKeyStore klmStore = APIUtil.getKeyStore(APIUtil.getDataStore(), keystore);
        if (klmStore == null) {
            throw new KLMException("CTGKM0558E", new Object[]{keystore.getKeyStoreName()});
        }

        String keyStoreName = klmStore.getKeyStoreName();

        debug.entry("klmapi", CLASS_NAME, "searchCertificate", new Object[]{certAlias, keyStoreName});
        try {
            // throw an exception if the searched credentials not passed in
            if (certAlias == null || certAlias.trim().length() == 0 || keyStoreName == null || keyStoreName.trim().length() == 0) {
                throw new KLMException("CTGKM0525E");
            }

            // Search certificate using the alias and keystore name provided. 
            KLMCertificate cert = APIUtil.getDataStore().lookupCertificateByAlias(certAlias, keyStoreName);


            if (cert != null) {
                // If we find a match send the info back.
                return cert;
            } else {
                // Otherwise, report non-match
                debug.trace("klmapi", CLASS_NAME, "searchCertificate", "No matches for alias=" + certAlias + ", keyStoreName=" + keyStoreName);
            }
            return cert;
        } catch (TklmDataStoreException e) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificate", e);
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificate");
        }
    }

    /**
     * Same lookup with a permission check. The caller must be allowed Certificate_List on the
     * certificate's primary device type, read with getDeviceType rather than from the device-type
     * list.
     */
    @Override
    public KLMCertificate searchCertificate(KLMUserSession user, String certAlias, KLMKeyStore keystore)
            throws KLMException {
        KLMKeyStore klmStore = APIUtil.getKeyStore(APIUtil.getDataStore(), keystore);
        if (klmStore == null) {
            throw new KLMException("CTGKM0558E", new Object[]{keystore.getKeyStoreName()});
        }

        String keyStoreName = klmStore.getKeyStoreName();

        debug.entry("klmapi", CLASS_NAME, "searchCertificate", new Object[]{certAlias, keyStoreName});
        try {
            // throw an exception if the searched credentials not passed in
            if (certAlias == null || certAlias.trim().length() == 0 || keyStoreName == null || keyStoreName.trim().length() == 0) {
                throw new KLMException("CTGKM0525E");
            }

            // Search certificate using the alias and keystore name provided
            KLMCertificate cert = APIUtil.getDataStore().lookupCertificateByAlias(certAlias, keyStoreName);
            // A non-match runs the accessible-resource query and then returns null.
            if (cert == null) {
                // report non-match
                debug.trace("klmapi", CLASS_NAME, "searchCertificate", "No matches for alias=" + certAlias + ", keyStoreName=" + keyStoreName);
                authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            }
            if (cert != null) {
                int devTypeInt = cert.getDeviceType();
                KLMDeviceType dType = new KLMDeviceType();
                dType.setInstanceId(devTypeInt);
                KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
            }
            return cert;
        } catch (TklmDataStoreException e) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificate", e);
            authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificate");
        }
    }

    /**
     * Internal method. Search for certificate by given certificate values stored
     * in database. The criteria is specified with certificate template
     *
     * @param template The certificate values contained in a certificate
     * @return A collection of certificates found
     * @throws KLMException
     */
    public Collection<KLMCertificate> searchCertificates(KLMCertificate template)
            throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "searchCertificates");
        try {
            // Search certificate using the unique certificate object type provided. 
            List<Integer> deviceInputTypeList = template.getDeviceTypes();
            if (deviceInputTypeList != null) {
                deviceInputTypeList = APIUtil.getDeviceTypeIntList(deviceInputTypeList);
                template.setDeviceTypes(deviceInputTypeList);
            }

            Collection<KLMCertificate> result = APIUtil.getDataStore().searchCertificatesMeta(template);

            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }
            return result;
        } catch (TklmDataStoreException e) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", e);
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificates");
        }
    }

    /**
     * Either checks each requested device type or, when none are given, searches every device type
     * the caller may list. With no accessible types it returns null rather than an empty list.
     */
    @Override
    public Collection<KLMCertificate> searchCertificates(
            KLMUserSession user, KLMCertificate template) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "searchCertificates");
        try {
            // Search certificate using the unique certificate object type provided. 
            List<Integer> deviceInputTypeList = template.getDeviceTypes();
            // A null or empty device-type list means all accessible types. The empty list, when
            // present, is reused and filled; a new list is made only when the template had none.
            if ((deviceInputTypeList == null) || deviceInputTypeList.isEmpty()) {
                Collection<KLMResource> res = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
                if ((res == null) || res.isEmpty()) {
                    return null;
                }

                debug.trace("klmapi", CLASS_NAME, "searchCertificates", "accessible resources:");
                Iterator it = res.iterator();
                while (it.hasNext()) {
                    KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject) it.next();
                    KLMDeviceType dType = dTypeObj.getDeviceType();
                    debug.trace("klmapi", CLASS_NAME, "searchCertificates", dType.toString());
                    if (deviceInputTypeList == null) {
                        deviceInputTypeList = new ArrayList<Integer>();
                    }
                    deviceInputTypeList.add(dType.getInstanceId());
                }
            } else {
                // Each requested type must pass Certificate_List. Null entries are skipped, and a
                // single denial aborts the whole search.
                Iterator it = deviceInputTypeList.iterator();
                while (it.hasNext()) {
                    Integer deviceTypeId = (Integer) it.next();
                    debug.trace("klmapi", CLASS_NAME, "searchCertificates", "get device type id=" + deviceTypeId);
                    if (deviceTypeId != null) {
                        KLMDeviceType dType = new KLMDeviceType();
                        dType.setInstanceId(deviceTypeId);
                        KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                        authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
                    }
                }
            }
            // The final list is normalized and stored back in the template before searching, so
            // the caller's template ends up holding the searched types.
            deviceInputTypeList = APIUtil.getDeviceTypeIntList(deviceInputTypeList);
            template.setDeviceTypes(deviceInputTypeList);
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", "call searchCertificatesMeta with "
                    + template + ", device types in template is " + template.getDeviceTypes());

            // The second argument is passed as null. A null result becomes an empty list, so after
            // the permission step callers get a list, never null.
            Collection<KLMCertificate> result = APIUtil.getDataStore().searchCertificatesMeta(template, null);

            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }
            return result;
        } catch (TklmDataStoreException e) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", e);
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificates");
        }
    }

    /**
     * Returns collection containing all certificates matching input template as 
     * a filter.
     * 
     * @param user The {@link KLMUserSession} instance containing information 
     *        about user
     * @param template The {@link KLMCertificate} instance to be used as a filter
     * @param offset The number of items the results start from
     * @param count The number of returned results
     *        
     * @return a collection of certificates as defined by the input template,
     *         or null if the user has no accessible resources
     * 
     * @throws KLMException
     */
    @Override
    public Collection<KLMCertificate> searchCertificates(KLMUserSession user, KLMCertificate template,
            int offset, int count) throws KLMException {
        // Same permission handling as the unpaged search. The store then returns up to count
        // results starting at offset.
        debug.entry("klmapi", CLASS_NAME, "searchCertificates");
        
        try {
            
            List<Integer> deviceInputTypeList = template.getDeviceTypes();
            if (deviceInputTypeList != null && !deviceInputTypeList.isEmpty()) {
                Iterator<Integer> it = deviceInputTypeList.iterator();
                while (it.hasNext()) {
                    Integer deviceTypeId = it.next();
                    debug.trace("klmapi", CLASS_NAME, "searchCertificates",
                    "get device type id="+deviceTypeId);
                    if (deviceTypeId != null) {
                        KLMDeviceType dType = new KLMDeviceType();
                        dType.setInstanceId(deviceTypeId);
                        KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                        authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
                    }
                }
            } else {
                Collection<KLMResource> res = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
                if (res == null || res.isEmpty()) {
                    return null;
                } else {
                    debug.trace("klmapi", CLASS_NAME, "searchCertificates",
                    "accessible resources:");
                    Iterator<KLMResource> it = res.iterator();
                    while (it.hasNext()) {
                        KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject) it.next();
                        KLMDeviceType dType = dTypeObj.getDeviceType();
                        debug.trace("klmapi", CLASS_NAME, "searchCertificates", dType.toString());
                        if (deviceInputTypeList == null){
                            deviceInputTypeList = new ArrayList<Integer>();
                        }
                        deviceInputTypeList.add(dType.getInstanceId());
                    }
                }
            }
            
            deviceInputTypeList = APIUtil.getDeviceTypeIntList(deviceInputTypeList);
            
            template.setDeviceTypes(deviceInputTypeList);
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", "call searchCertificatesMeta with "
                    + template + ", device types in template is "+template.getDeviceTypes());
            // Paging is done by the store. offset and count are passed through without checks
            // here.
            Collection<KLMCertificate> result = APIUtil.getDataStore().searchCertificatesMeta(template, null,
                    offset, count);
            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }
            
            return result;
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificates");
        }
    }
    
    /**
     * Sorted, filtered and paged variant. Permission handling is the same as the other searches,
     * and the sort column, filters, needCount flag and count holder are passed to the store
     * unchanged.
     */
    @Override
    public Collection<KLMCertificate> searchCertificates(KLMUserSession user, KLMCertificate template,
            int offset, int count, String sortCol, Map<String,String> filters, boolean needCount, CountHolder cntHolder)
    throws KLMException {
        
        debug.entry("klmapi", CLASS_NAME, "searchCertificates");
        
        try {
            
            List<Integer> deviceInputTypeList = template.getDeviceTypes();
            if (deviceInputTypeList != null && !deviceInputTypeList.isEmpty()) {
                Iterator<Integer> it = deviceInputTypeList.iterator();
                while (it.hasNext()) {
                    Integer deviceTypeId = it.next();
                    debug.trace("klmapi", CLASS_NAME, "searchCertificates",
                    "get device type id="+deviceTypeId);
                    if (deviceTypeId != null) {
                        KLMDeviceType dType = new KLMDeviceType();
                        dType.setInstanceId(deviceTypeId);
                        KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                        authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
                    }
                }
            } else {
                Collection<KLMResource> res = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
                if (res == null || res.isEmpty()) {
                    return null;
                } else {
                    debug.trace("klmapi", CLASS_NAME, "searchCertificates",
                    "accessible resources:");
                    Iterator<KLMResource> it = res.iterator();
                    while (it.hasNext()) {
                        KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject) it.next();
                        KLMDeviceType dType = dTypeObj.getDeviceType();
                        debug.trace("klmapi", CLASS_NAME, "searchCertificates", dType.toString());
                        if (deviceInputTypeList == null){
                            deviceInputTypeList = new ArrayList<Integer>();
                        }
                        deviceInputTypeList.add(dType.getInstanceId());
                    }
                }
            }
            
            deviceInputTypeList = APIUtil.getDeviceTypeIntList(deviceInputTypeList);
            
            template.setDeviceTypes(deviceInputTypeList);
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", "call searchCertificatesMeta with "
                    + template + ", device types in template is "+template.getDeviceTypes());
            Collection<KLMCertificate> result = APIUtil.getDataStore().searchCertificatesMeta(template, null,
                    offset, count, sortCol, filters, needCount, cntHolder);
            
            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }
            
            return result;
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificates");
        }
        
    }

    /**
     * Changes certificate metadata and copies it onto the certificate's keys. A null attribute
     * object returns without any check. The caller needs Certificate_Update on a current device
     * type, and on the target type if a move is requested. Date, trust and move rules are checked
     * before the locked write.
     */
    @Override
    public void updateCertificate(KLMUserSession user, String uuid, KLMCertificate certAttrs) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, certAttrs)");
        if (certAttrs == null) {
            return;
        }
        
        KLMCertificate oldCert = null;
        // Uses the internal lookup, so no permission is needed yet. A lookup failure runs the
        // accessible-resource query before it is rethrown.
        try{
            oldCert = searchCertificate(uuid);
        }catch(KLMException ex){
            authService.getAccessibleResources(user,  KLMOperation.Certificate_List);
            throw ex;
        }
        
        // A missing certificate, or one in either destroyed state, cannot be updated. The failure
        // is audited with the UUID and no keystore.
        if (oldCert == null || 
                oldCert.getState() == KeyState.DESTROYED || 
                oldCert.getState() == KeyState.DESTROYED_COMPROMISED) {
            KLMException ex = new KLMException(pr.getString("CTGKM0530E"));
            auditFailure("modifyCertificateMetaData", uuid, null, ex);
            throw ex;
        }

        debug.trace("klmapi", CLASS_NAME, "updateCertificate",
                "Found a certificate in database: " + oldCert);
        
        // check if allow to operate on this certificate
        List<Integer> deviceTypeInt = oldCert.getDeviceTypes();
        // With several device types, permission on any one of them is enough. The loop stops at
        // the first granted type and rethrows the last denial only when every type is denied.
        if (deviceTypeInt.size()!=1){
            boolean hasPermission = false;
            // check whether has access any one of base family one by one
            KLMAuthorizationException authEx = null;
            for (int i=0; i<deviceTypeInt.size(); i++){
                try{
                    KLMDeviceType dType = new KLMDeviceType();
                    dType.setInstanceId(deviceTypeInt.get(i));
                    KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                    authService.checkPermission(user, KLMOperation.Certificate_Update, dtypeObj);
                }catch(KLMAuthorizationException ex){
                    authEx = ex;
                    continue;
                }
                hasPermission = true;
                break;
            }
            if (!hasPermission){
                throw authEx;
            }
            
        }else{
            KLMDeviceType dType = new KLMDeviceType();
            dType.setInstanceId(deviceTypeInt.get(0));
            KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
            authService.checkPermission(user, KLMOperation.Certificate_Update, dtypeObj);
        }
        
        // -1 means no device type change was requested. Any other value also needs update
        // permission on that target type.
        if (certAttrs.getDeviceType() != -1) {
            // check if allow to update certificate to this new base family
            debug.trace("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)", "update device type of the certificate to be "+certAttrs.getDeviceTypes());
            KLMDeviceType dType = new KLMDeviceType();
            dType.setInstanceId(certAttrs.getDeviceType());
            KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
            authService.checkPermission(user, KLMOperation.Certificate_Update, dtypeObj);
        }
        
        // Holds only the fields being changed. It is merged into the stored certificate below and
        // then passed to updateCert as the change set.
        KLMCertificate certTemplate = new KLMCertificate();
        
		// The caller's version is used when given, otherwise the stored one, so the update always
		// carries a version.
		if (certAttrs.getVersion() != -1) {
			debug.trace("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)", "get certAttrs version not -1");
			certTemplate.setVersion(certAttrs.getVersion());
		} else {
			certTemplate.setVersion(oldCert.getVersion());
		}

        if (certAttrs.getDescription() != null) {
            certTemplate.setDescription(certAttrs.getDescription());
        }

        Date currentDate = new Date();
        
        boolean compromised = false;

        int trusted = certAttrs.getTrusted();

        
        Date compromiseDate = certAttrs.getCompromiseDate();
        // A compromise date later than now is refused with CTGKM0532E. A past or present one is
        // recorded in the change set.
        if (compromiseDate != null) {
            if (compromiseDate.after(currentDate)) {
                throw new KLMException(pr.getString("CTGKM0532E"));
            }
            certTemplate.setCompromiseDate(compromiseDate);
            compromised = true;
        }else if(oldCert.getCompromiseDate()!=null){
            compromised = true;
        }

        //------
        // Do some activate, deactivate and destroy date checking
        //------
        //All 4 active, pre-active, retire and destroy dates must be in order
        //  (pre-) activation <= retirement <= destroy 
        boolean resetActivation = false;
        boolean resetRetirement = false;
        boolean resetDestroy = false;

        Date activationDate = null;
        Date expirationDate = null;
        Date retirementDate = null;
        Date destroyDate = null;

        // Activation, deactivation and destroy dates each take the caller's value when given,
        // which flags a change. Otherwise the stored value is used, only for the order check.
        activationDate = certAttrs.getActivationDate();
        if (activationDate != null) {
            certTemplate.setActivationDate(activationDate);
            resetActivation = true;
        } else {
            activationDate = oldCert.getActivationDate();
        }

        // expirationDate is the stored deactivation date. It takes part in the order check only
        // when a new deactivation date is supplied. With a stored deactivation on day 10, a new
        // one on day 20 passes, and a new one on day 5 fails.
        expirationDate = oldCert.getDeactivationDate();

        retirementDate = certAttrs.getDeactivationDate();
        if (retirementDate != null) {
            certTemplate.setDeactivationDate(retirementDate);
            resetRetirement = true;
        } else {
            retirementDate = oldCert.getDeactivationDate();
            // the stored date is then checked once, as the retirement date
            expirationDate = null;
        }

        destroyDate = certAttrs.getDestroyDate();
        if (destroyDate != null) {
            certTemplate.setDestroyDate(destroyDate);
            resetDestroy = true;
        } else {
            destroyDate = oldCert.getDestroyDate();
        }

        // The order check runs only when at least one date changed, so updates to other fields are
        // never blocked by existing dates.
        if (resetActivation || resetRetirement || resetDestroy) {
            if (!datesInOrder(activationDate, expirationDate, retirementDate,
                    destroyDate)) {
                debug.trace("klmapi", CLASS_NAME,
                        "updateCertificate(KLMUserSession, String, KLMCertificate)",
                        "dates are not in order");
                throw new KLMException(pr.getString("CTGKM0533E"));
            } else {
                debug.trace("klmapi", CLASS_NAME,
                        "updateCertificate(KLMUserSession, String, KLMCertificate)",
                        "dates are in order");
                //A date that has already passed can not be changed
                if (resetActivation){
                    // An activation date already in the past cannot be replaced. The same rule
                    // follows for deactivation and destroy dates, each with its own message and
                    // the old date appended.
                    if (oldCert.getActivationDate()!=null &&
                            oldCert.getActivationDate().before(currentDate)){
                        throw new KLMException(pr.getString("CTGKM0534E") + 
                                " " + oldCert.getActivationDate());
                    }
                }
                if (resetRetirement){
                    if (oldCert.getDeactivationDate()!=null &&
                            oldCert.getDeactivationDate().before(currentDate)){
                        throw new KLMException(pr.getString("CTGKM0535E") +
                                " " + oldCert.getDeactivationDate());
                    }
                }
                if (resetDestroy){
                    if (oldCert.getDestroyDate()!=null &&
                            oldCert.getDestroyDate().before(currentDate)){
                        throw new KLMException(pr.getString("CTGKM0536E") +
                                " " + oldCert.getDestroyDate());
                    }
                }
            }
        }

        
        
        // The notify value is copied unconditionally, so the caller's value always replaces the
        // stored one.
        certTemplate.setNotify(certAttrs.getNotify());

        
        if (certAttrs.getDeviceTypes() != null) {
            certTemplate.setDeviceTypes(certAttrs.getDeviceTypes());
        }
        
        
        // After the merge, oldCert reflects the requested changes, so the state test below reads
        // the merged state.
        oldCert.merge(certTemplate);

        int state = oldCert.getState();
        // A certificate can be marked trusted only in the ACTIVE or PREACTIVE state. Other trust
        // values are not restricted by state.
        if ((state != KeyState.ACTIVE) &&
            (state != KeyState.PREACTIVE) &&
            (trusted == KLMCertificate.TRUSTED.intValue())) {
            throw new KLMException("CTGKM0753E");
        }
        certTemplate.setTrusted(trusted);
        int devTypeSrc = oldCert.getDeviceType();
        int devTypeDst = certAttrs.getDeviceType();
        
      //LOCK: locks for the certificate only
    	debug.trace("KLMLOCKS", CLASS_NAME, "updateCertificate", "acquire locks");
    	// Backup/restore and device read locks plus the key/cert write lock guard the move check
    	// and the write. They are released in reverse order in the finally.
    	KLMLock.tryLocks(new KLMLock[]{KLMLock.backupRestoreReadLock, KLMLock.deviceReadLock, KLMLock.keyCertWriteLock});    	

		try {
	        // A move is validated only when a target type was given and differs from the current
	        // one.
	        if (devTypeDst != -1) { // check if it is moving cert
	            if (devTypeSrc == devTypeDst) { //No change
	            } else {
	            	validateCertMove(user,oldCert,devTypeDst);
	            }
	        }
	
	        try {
	        	// A write failure is audited with the certificate's alias and keystore name before
	        	// it is rethrown.
	        	updateCert(uuid, certTemplate);
	        } catch (KLMException ex) {
	            auditFailure("modifyCertificateMetaData", oldCert.getAlias(),
	                        oldCert.getKeyStoreName(), ex);
	            throw ex;
	        }
		} finally {
			debug.trace("KLMLOCKS", CLASS_NAME, "updateCertificate", "release locks");
			KLMLock.unlock(new KLMLock[]{KLMLock.keyCertWriteLock, KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock});			
		}
        
        // Success is audited only after the locks were released.
        auditSuccess("modifyCertificateMetaData", oldCert.getAlias(),
                    oldCert.getKeyStoreName());
        debug.exit("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)");
    }
    
    /**
     * Returns normally when moving the certificate to deviceTypeTarg is allowed and throws
     * otherwise. If either device type cannot be found, CTGKM0630E is thrown at the end.
     */
    private void validateCertMove(KLMUserSession user,KLMCertificate cert,int deviceTypeTarg) throws KLMException{
    	debug.entry("klmapi", CLASS_NAME, "validateCertMove");
    	int deviceType = cert.getDeviceType();
	    DataStoreLocal dataStore = APIUtil.getDataStore();
	    KLMDeviceType devTypeSrc = dataStore.lookupDeviceType(deviceType);
	    debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Source Devtype:"+(devTypeSrc != null ? devTypeSrc.getName() : null));
	    KLMDeviceType devTypeTarg = dataStore.lookupDeviceType(deviceTypeTarg);
	    debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Target Devtype:"+(devTypeTarg != null ? devTypeTarg.getName() : null));
	    int baseFamily= -1;
	    int devTypeInt = -1;
	    // Both device types must exist. Otherwise control skips to the CTGKM0630E at the end of
	    // the method.
	    if(devTypeSrc!=null && devTypeTarg!=null){
	    	baseFamily = devTypeSrc.getBaseDeviceFamily();
	    	devTypeInt = devTypeSrc.getInstanceId();
		    //Check if types are equal
	    	if (devTypeSrc.getInstanceId() == devTypeTarg.getInstanceId()) {
	    		return; //Nothing to change
	    	}
	    	//Throw exception if source is CONFLICTED
	    	if (devTypeSrc.getInstanceId() == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
	    		throw new KLMException("CTGKM1158E", new Object[] {cert.getAlias()});
	    	}
	    	//For UNKNOWN can only move to DS8K, TS3592, or SSL
	    	if (devTypeSrc.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
	    		if ((devTypeTarg.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) &&
	    				(devTypeTarg.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) &&
	    				(devTypeTarg.getInstanceId() != KLMDeviceType.DefaultDeviceType.SSL.ordinal())) {
	    			throw new KLMException("CTGKM1159E", new Object[] {
	    					KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName(),
	    					KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName(),
	    					KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName()});	    			
	    		}
	    	}
	    	//SSL : Check if source device type is SSL 
	    	if(devTypeSrc.getInstanceId()== KLMDeviceType.DefaultDeviceType.SSL.ordinal()
	    			|| devTypeSrc.getInstanceId()== KLMDeviceType.DefaultDeviceType.SSLClient.ordinal() 
	    			|| devTypeSrc.getInstanceId()== KLMDeviceType.DefaultDeviceType.SYSLOG.ordinal()
	    			|| devTypeSrc.getInstanceId()== KLMDeviceType.DefaultDeviceType.SPIKE.ordinal()
	    			|| devTypeSrc.getInstanceId()== KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal() ){
			    // Certificates in the SSL, SSLClient, SYSLOG, SPIKE or SPIKEClient types are never
			    // moved.
			    throw new KLMException("CTGKM1152E");
	    	}

		    //Check if source and destination base family are equal
		    //But don't do the check for the UNKNOWN type
		    //  (disregard the base family attribute).
		    if ((devTypeSrc.getBaseDeviceFamily() != devTypeTarg.getBaseDeviceFamily()) &&
		    		(devTypeSrc.getInstanceId() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal())){
			    // Outside UNKNOWN, source and target must share a base device family. A
			    // DS8K-family certificate therefore cannot move into the LTO family.
			    throw new KLMException("CTGKM1129E");
		    }
		    
		    // Per-family checks. The DS8K, LTO and DS5K families allow the move with nothing more
		    // to check.
		    if (baseFamily == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()){
			    //Nothing to be checked for DS8000
			    return;
		    }else if (baseFamily == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()){
		    	//Nothing to be checked here yet
		    	return;
		    } else if (baseFamily == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()){
		    	debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Validating 3592 type cert move");
		    	debug.trace("klmapi", CLASS_NAME, "validateCertMove", "DevType: "+devTypeSrc.toString());
		    	//Check if cert is currently assigned to a drive pool
			    Properties devTypeProps = devTypeSrc.getExtendedProperties();		    
			    String alias1 = null;
			    String alias2 = null;
			    
			    // When extended properties are missing both aliases stay null, so the drive
			    // default alias tests below pass.
			    if (devTypeProps!=null && !devTypeProps.isEmpty()){
				    alias1 = devTypeProps.getProperty("drive.default.alias1");
				    debug.trace("klmapi", CLASS_NAME, "validateCertMove", "drive.default.alias1:"+alias1);
				    alias2 = devTypeProps.getProperty("drive.default.alias2");
				    debug.trace("klmapi", CLASS_NAME, "validateCertMove", "drive.default.alias2:"+alias2);
			    }else{
			    	debug.trace("klmapi", CLASS_NAME, "validateCertMove", "extended properties are null");
			    }
			    // A certificate serving as the first or second drive default alias cannot move,
			    // and each case has its own message.
			    if(alias1!=null && alias1.equalsIgnoreCase(cert.getAlias())){
			    	throw new KLMException("CTGKM1125E");
			    }else if(alias2!=null && alias2.equalsIgnoreCase(cert.getAlias())){
			    	throw new KLMException("CTGKM1126E");
			    }else{
		    		//Check if cert is currently assigned to a device/drive
			    	debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Checking number of associated devices.");
			    	// countDevicesReferencingCert checks its own CountReference permission, so a
			    	// TS3592 move also needs that permission. Any device referencing the
			    	// certificate blocks the move.
			    	int count = countDevicesReferencingCert(user, cert);
				    
				    if(count>0){
				    	debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Number of associated devices: " + count);
					    throw new KLMException("CTGKM1127E");
				    }

				    //Check if cert is currently involved in a system level default and/or partner rollover operation. 
				    ConfigServiceImpl configSvc = new ConfigServiceImpl();
				    String uuid = cert.getUUID();
				    String devName = devTypeSrc.getName();
				    // A certificate involved in a system default or partner rollover cannot move
				    // either.
				    if (configSvc.isRollOver("JAG_SYSTEM_DEFAULT_ROLLOVER", uuid, devName) ||
				    		configSvc.isRollOver("JAG_SYSTEM_PARTNER_ROLLOVER", uuid, devName)) {
				    	throw new KLMException("CTGKM1706E", new Object[]{cert.getAlias()});
				    }
			    }			    
		    }else if (baseFamily == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()){
		    	return;
		    }
	    	debug.exit("klmapi", CLASS_NAME, "validateCertMove");		
	    	return;
    	}
        // Reached only when a device type lookup returned null. The message token is the target
        // lookup result, which is null when the target was the missing one.
        throw new KLMException("CTGKM0630E", new Object[]{"deviceType", devTypeTarg});
    }
    
    /**
     * Writes the change set to the certificate, then repeats it on every key stored under the
     * certificate's alias in its keystore. The certificate is re-read after the write to learn its
     * keystore name and alias.
     */
    private void updateCert(String UUID, KLMCertificate certTemplate)
            throws KLMException {
        debug.entry("klmapi", CLASS_NAME,
                "updateCertificate", new Object[]{UUID});
        // A null UUID or change set is refused with the CTGKM0541E text.
        if (UUID == null || certTemplate == null) {
            throw new KLMException(pr.getString("CTGKM0541E"));
        }
        try {
            debug.trace("klmapi", CLASS_NAME, "updateCertificate",
                            "uuid=" + UUID + ", fields to be updated:" +
                                    certTemplate);
            APIUtil.getDataStore().updateCertificateMeta(UUID, certTemplate);
            //update keys here too
            DataStoreLocal dataStore = APIUtil.getDataStore();

            Collection<KLMKey> klmKeyCol = null;

            // Uses the internal lookup with no permission checks; updateCertificate has already
            // checked permissions.
            KLMCertificate certThis = searchCertificate(UUID);
            klmKeyCol = dataStore.searchKeysInKeyStore(certThis.getKeyStoreName(), certThis.getAlias(), -1);

            //For each key (document) associated with this certificate
            Iterator<KLMKey> it = klmKeyCol.iterator();
            while (it.hasNext()) {
                KLMKey temp = it.next();
                
				//Modify the key to reflect the certificate's updated attributes
                String uuid = temp.getUUID();
				// Each key gets a fresh change set built from the certificate fields, with the
				// device type copied explicitly and the key's own version, so every key is updated
				// against its own version.
				KLMKey keyTmpl = new KLMKey();
				keyTmpl.merge(certTemplate);
				keyTmpl.setDeviceType(certTemplate.getDeviceType());
				keyTmpl.setVersion(temp.getVersion());
                dataStore.updateKeyMeta(uuid, keyTmpl);
            }
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME,
                    "updateCertificate", ex);
            throw ex;
        }
        debug.exit("klmapi", CLASS_NAME, "updateCertificate");
    }

	/**
	 * Imports a certificate file and returns the stored UUID. If the alias already names an entry
	 * without a serial number, such as one made by generateCertRequest, the certificate is filled
	 * into that entry once subject and key pair match. Otherwise a new certificate and public key
	 * entry is created.
	 */
	@Override
	public String importCertificate(KLMUserSession user, String certFile, String fileFormat,
			KLMCertificate certTemplate, KLMKeyStore certAddress, String applicationName) throws KLMException {
		
		debug.entry("klmapi",CLASS_NAME,"importCertificate");
		// Keystore label for the audit records. It stays empty when the failure happens before the
		// keystore is known.
		String keyStoreDB = "";
		// Usage validation and the import permission check happen before the try, so their
		// failures are not audited by this method.
		KLMDeviceType dType = APIUtil.validateCertUsage(applicationName);
		KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
		authService.checkPermission(user, KLMOperation.Certificate_Import, dtypeObj);
		try {
			if (certAddress == null) {
				throw new KLMException("CTGKM0523E");
			}

			// The keystore may be given by name or by UUID. The name wins when both are set, and
			// neither being set is an error.
			keyStoreDB = certAddress.getKeyStoreName();
			if (keyStoreDB == null){
				keyStoreDB = certAddress.getKeyStoreUuid();
			}
			if (keyStoreDB == null){
				throw new KLMException("CTGKM0523E"); 
			}
			
			if (certFile == null) {
				throw new KLMException("CTGKM0526E"); 
			}

			if (certTemplate == null) {
				throw new KLMException("CTGKM0522E");
			}

			String alias = certTemplate.getAlias();
			if (alias == null){
				throw new KLMException("CTGKM0515E");
			} else {
				// The alias is trimmed before validation, lookup and storing, so " a1 " and "a1"
				// name the same entry.
				alias = alias.trim();
			}
			validateAliasSlashAndSingleQuote(alias);

			KLMKeyStore keyStore = APIUtil.getKeyStore(APIUtil.getDataStore(), certAddress);
			String storeName = keyStore.getKeyStoreName();

			X509Certificate cert = null;
			KLMCertificate klmCert = null;
			KLMKey klmKey = null;
			certFile = APIUtil.getFileAbsolutePath(certFile);
			debug.trace("klmapi",CLASS_NAME, "importCertificate", "Import file absolute path is " + certFile);

			InputStream is = null;
			// if it is a PEM file
			boolean isBase64 = false;
			boolean isDer = false;
			InputStream base64is = null;
			// getBase64Data returns a decoded stream when the content is Base64 text, or null
			// otherwise. On null the file is opened again and parsed as binary DER.
			try {
				is = new FileInputStream(certFile);
				base64is = APIUtil.getBase64Data(is);
				is.close();
				if (base64is != null) {
					isBase64 = true;
					is = base64is;
				}
				else {
					// if it is a DER, no need to decode Base64
					is = new FileInputStream(certFile);
				}
			} catch (IOException ex) {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					// do nothing here
				}
				throw new KLMException("CTGKM0543E", new Object[] { ex.getLocalizedMessage() }, ex);
			}

			debug.trace("klmapi",CLASS_NAME, "importCertificate", "actual file format is " + (isBase64 ? "Base64" : (isDer ? "DER" : "PEM")) +", specified file format is " + fileFormat);
			//Check the format in pem file and if it is supported
			//Check the format in der file and if it is supported
			if (fileFormat != null) {
				if (!fileFormat.equalsIgnoreCase("Base64") && !fileFormat.equalsIgnoreCase("Der") && !fileFormat.equalsIgnoreCase("Pem")) {
					throw new KLMException("CTGKM0521E", new Object[] { fileFormat });
				}
				// Check if the imported file is actually Base64
				if ((isBase64 && (!fileFormat.equalsIgnoreCase("Base64") && !fileFormat.equalsIgnoreCase("Pem")))
						|| (!isBase64 && !fileFormat.equalsIgnoreCase("Der"))) {
					throw new KLMException("CTGKM0542E", new Object[] { fileFormat });
				}
			}

			CertificateFactory cf = null;
			// The certificate is parsed with the provider configured for the target keystore.
			Crypto crypto = new Crypto(keyStore);
			String providerName = crypto.getProviderName();

			try {
				cf = CertificateFactory.getInstance("X.509", providerName);
				cert = (X509Certificate) cf.generateCertificate(is);
				
				//if SPIKE server or client certificate, checking the curve is 521 for EC
				if(applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())||applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
					if(cert.getPublicKey().getAlgorithm().startsWith("EC")){
						//if key algorithm is EC, then the key length should be 521.
						int keysize = ((ECPublicKey)cert.getPublicKey()).getParams().getCurve().getField().getFieldSize();
						if(keysize != 521){
							String str=pr.getFormattedString("CTGKM0256E",new Object[]{Integer.valueOf(keysize)});
							throw new KLMException(str);
						}
					}else{
						// A SPIKE usage with any non-EC key is rejected outright.
						throw new InvalidAlgorithmTypeException(new Object[]{applicationName});
					}					
				}else if(dType.getBaseDeviceFamily()==KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() ||
						dType.getBaseDeviceFamily()==KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()){
							debug.trace("klmapi",CLASS_NAME, "importCertificate", "The usage is one of ds8k or 3592 families, certificate algorithm is " + cert.getPublicKey().getAlgorithm());
				  // The DS8K and TS3592 families accept RSA certificates only.
				  if(!cert.getPublicKey().getAlgorithm().equalsIgnoreCase("RSA")) {
			            throw new KLMException("CTGKM0252E", new Object[] { dType.getName() });
			          }
			     }
			}catch(InvalidAlgorithmTypeException e){
				debug.trace("klmapi",CLASS_NAME,"importCertificate","Error:Wrong algorith type for SPIKE server/client",e);
				throw e;				
			} catch (KLMException ex) {
				debug.trace("klmapi",CLASS_NAME, "importCertificate", ex);
				throw ex;
			}
			catch (Exception ex) {
				debug.trace("klmapi",CLASS_NAME, "importCertificate", "Error loading certificate data from file", ex);
				if (isBase64) {
					throw new KLMException("CTGKM0542E", new Object[] { "Base64" }, ex);
				}
				throw new KLMException("CTGKM0542E", new Object[] { "DER / PEM" }, ex);
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					// do nothing here
				}
			}
			
			debug.trace("klmapi",CLASS_NAME, "importCertificate", "Certificate to import: \n" + cert.toString());

			try {
				
				debug.trace("klmapi",CLASS_NAME, "importCertificate", "search " + alias + " in key store " + keyStore);
				// Searches the resolved keystore for the trimmed alias to decide between
				// completing an existing entry and creating a new one.
				klmCert = APIUtil.getDataStore().lookupCertificateByAlias(alias, storeName);

			} catch (TklmDataStoreException ex) {
				throw ex;
			}

			if (klmCert != null) {
				debug.trace("klmapi",CLASS_NAME, "importCertificate", "Found a matched keystore certificate, update key material with imported data. Keystore entry: " + klmCert);

				KLMKey[] klmKeyPair = null;

				// An entry that already has a serial number holds a complete certificate, so the
				// import is refused with CTGKM0540E.
				if (klmCert.getSerialNumber() != null){
					debug.trace("klmapi",CLASS_NAME, "importCertificate", "Certificate with alias " + alias + " already exists");
					throw new KLMException(pr.getFormattedString("CTGKM0540E", new Object[] { alias }));
				}

				// The stored subject and the file's subject must match under at least one of the
				// comparisons in checkMatchingCert.
				checkMatchingCert(klmCert, cert);

				debug.trace("klmapi",CLASS_NAME, "importCertificate", "Searching for asssociated keys");
				klmKeyPair = APIUtil.getDataStore().lookupKeyByAlias(alias, keyStore.getKeyStoreName());
				// Without stored keys none of the updates below run, and the method goes on to the
				// success audit with the stored entry unchanged.
				if (klmKeyPair == null) {
					debug.trace("klmapi",CLASS_NAME, "importCertificate", "Keystore entry does not have a key pair!");
				} else {

					// check key and certificate match
					if (!verifyKeyCert(klmKeyPair, cert)) {
						throw new KLMException("CTGKM0584E");
					}
					// The certificate and its keys take their activation and deactivation dates
					// from the certificate's validity period, and the keys are marked no longer
					// pending.
					Date startDate = cert.getNotBefore();
					Date expirationDate = cert.getNotAfter();

					KLMKey keyTemplate = new KLMKey();
					certTemplate.setActivationDate(startDate);
					keyTemplate.setActivationDate(startDate);

					certTemplate.setDeactivationDate(expirationDate);
					keyTemplate.setDeactivationDate(expirationDate);
					keyTemplate.setPending(false);

					// The stored version goes into the change set for the metadata update.
					certTemplate.setVersion(klmCert.getVersion());

					certTemplate.setSubjectName(cert.getSubjectX500Principal().getName());
					certTemplate.setIssuerName(cert.getIssuerX500Principal().getName());

					certTemplate.setSerialNumber(cert.getSerialNumber());

					// The hash value is a SHA-256 digest of the certificate's signature bytes, the
					// same rule used wherever certificates are created here.
					byte[] hashData = crypto.calculateHashValue(cert.getSignature(), "SHA256"); 
					certTemplate.setHashValue(hashData);
					
					// Client usages are stored as not trusted.
					if(applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())
							||applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName())){
						certTemplate.setTrusted(KLMCertificate.NOT_TRUSTED);
					}
					
					// check certificate device type
					DataStoreLocal dataStore = APIUtil.getDataStore();
					// The usage is looked up by name, and an unknown usage is CTGKM0520E. Moving
					// the entry to that device type must pass validateCertMove.
					KLMDeviceType devType = dataStore.lookupDeviceType(applicationName);
					if (devType == null) {
						throw new KLMException("CTGKM0520E", new Object[] { applicationName });
					}

					if (devType.getInstanceId() != -1) {
						validateCertMove(user, klmCert, devType.getInstanceId());
					}

					int devTypeInt = devType.getInstanceId();
					certTemplate.setDeviceType(devTypeInt);
					certTemplate.setDigitalSignatureAlgorithm(cert.getSigAlgName());
					// A usage mask derived from the certificate is set only when one could be
					// computed.
					UsageMask um = TKLMUtil.computeUsageMask(cert);
					if (um != null)
						certTemplate.setUsageMask(um);

					try {
						byte[] encodedCert = cert.getEncoded();
						certTemplate.setCertificateLength(Integer.valueOf(encodedCert.length));
						// The digest is recorded over the DER bytes for the certificate record.
						APIUtil.recordDigest(null, encodedCert, certTemplate, null, keyStore);
					} catch (CertificateEncodingException e) {
						debug.trace("klmapi",CLASS_NAME, "importCertificate", e);
						throw new KLMException(e);
					}

					// The certificate's algorithm and length fields are set from its public key.
					TKLMUtil.setCertAlgAndLength(certTemplate, cert.getPublicKey());

					debug.trace("klmapi",CLASS_NAME, "importCertificate", "update certificate meta: " + certTemplate);

					// Acquire locks to safeguard the update in the DB
					debug.trace("KLMLOCKS",CLASS_NAME, "importCertificate", "acquire locks");
					// Locks cover only the database writes: the certificate update and each key
					// update.
					KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock });

					try {
						// Certificate material is set inside the lock, just before the metadata
						// update.
						certTemplate.setCertificateMaterial(cert);
						APIUtil.getDataStore().updateCertificateMeta(klmCert.getUUID(), certTemplate);

						for (int i = 0; i < klmKeyPair.length; i++) {

							debug.trace("klmapi",CLASS_NAME, "importCertificate", "update key pair meta:  key uuid=" + klmKeyPair[i].getUUID() + ", new meta data " + keyTemplate);
							// Each key is updated with the shared change set but its own version.
							keyTemplate.setVersion(klmKeyPair[i].getVersion());
							APIUtil.getDataStore().updateKeyMeta(klmKeyPair[i].getUUID(), keyTemplate);
						}
					} finally {
						debug.trace("KLMLOCKS",CLASS_NAME, "importCertificate", "release locks");
						KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock });
					}
				}

			} else { // No matched keystore entry found

				debug.trace("klmapi",CLASS_NAME, "importCertificate", "No matched keystore certificate, this is a new certificate to import");

				// validate device type
				if (applicationName == null){
					throw new KLMException("CTGKM0514E");
				}
				KLMDeviceType devType = APIUtil.validateCertUsage(applicationName);

				// create template
				KLMCertificateTemplate certTemp = null;
				KLMKeyTemplate keyTemplate = null;
				TemplateService templateService = ServiceFactory.getTemplateService();
				// SPIKE usages use the SPIKE certificate and key templates; others use the
				// defaults.
				if(applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())||applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
					certTemp = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_SPIKE");
					keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_SPIKE");
				}else{
					certTemp = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
					keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_DEFAULTS");
				}

				//validate CCA flag first
				boolean useCCA = checkCCAFlag();
				
				modifyKeyTemplateForZOS(certAddress, keyTemplate, useCCA);

				Date currentDate = new Date();
				// The initial date is now, while activation and deactivation follow the
				// certificate's notBefore and notAfter.
				klmCert = APIUtil.fillInWithCertTemplate(certTemp, currentDate, cert.getNotBefore(), cert.getNotAfter());
				KLMKey klmPubKey = APIUtil.fillInWithKeyTemplate(keyTemplate, currentDate, cert.getNotBefore(), cert.getNotAfter());
				klmCert.setAlias(alias);
				klmPubKey.setAlias(alias);
				klmCert.setKeyStoreUuid(keyStore.getKeyStoreUuid());
				klmPubKey.setKeyStoreUuid(keyStore.getKeyStoreUuid());

				klmCert.setDeactivationDate(cert.getNotAfter());
	
				klmCert.setIssuerName(cert.getIssuerX500Principal().getName());
				klmCert.setSubjectName(cert.getSubjectX500Principal().getName());
				klmCert.setKeyStoreName(keyStore.getKeyStoreName());
				klmCert.setDeviceType(devType.getInstanceId());

				klmPubKey.setKeyStoreName(keyStore.getKeyStoreName());
				klmPubKey.setDeviceType(devType.getInstanceId());
				// The certificate hash is SHA-256 over the signature. The public key hash uses the
				// one-argument form of calculateHashValue.
				byte[] hashData = crypto.calculateHashValue(cert.getSignature(), "SHA256"); 
				klmCert.setHashValue(hashData);
				klmPubKey.setHashValue(crypto.calculateHashValue(cert.getPublicKey()) );

				klmCert.setSerialNumber(cert.getSerialNumber());
				klmCert.setCertificateMaterial(cert);
				klmCert.setDigitalSignatureAlgorithm(cert.getSigAlgName());
				UsageMask um = TKLMUtil.computeUsageMask(cert);
				if (um != null)
					klmCert.setUsageMask(um);
				byte[] encodedCert = null;
				try {
					encodedCert = cert.getEncoded();
					klmCert.setCertificateLength(Integer.valueOf(encodedCert.length));
				} catch (CertificateEncodingException e) {
					debug.trace("klmapi",CLASS_NAME, "importCertificate", e);
					throw new KLMException(e);
				}
				klmPubKey.setType(ObjectType.ObjectTypes.PUBLIC_KEY.name());
				// The JCA name EC is stored as ECDSA for both key and certificate. RSA and DSA
				// names are kept as they are.
				String tempAlg = cert.getPublicKey().getAlgorithm();
				if ("EC".equals(tempAlg)){
					tempAlg = "ECDSA";
				}
				klmPubKey.setAlgorithm(tempAlg);
				klmCert.setAlgorithm(tempAlg);
				PublicKey pubKey = cert.getPublicKey();
				klmPubKey.setKeyMaterial(pubKey);
				klmPubKey.setKeyFormat(KeyFormat.X509);

				// Digests are recorded for the public key and for the DER-encoded certificate.
				APIUtil.recordDigest(pubKey, null, klmPubKey, null, keyStore);
				APIUtil.recordDigest(null, encodedCert, klmCert, null, keyStore);

				// Assigns UUIDs and cross-links the certificate and public key. No private key is
				// involved in an import.
				linkObjects(klmCert, null, klmPubKey);
				// The recorded key length depends on the key type: the RSA modulus bit length,
				// such as 2048, the bit length of the DSA public value Y, or the EC curve field
				// size of 256, 384 or 521.
				if(pubKey instanceof RSAKey){
					BigInteger bits = ((RSAKey)pubKey).getModulus();
					int bitLen = bits.bitLength();
					debug.trace("klmapi",CLASS_NAME, "importCertificate", "Is RSA public key, bit len=" + bitLen);
					klmPubKey.setLength(bitLen);
					klmCert.setLength(Integer.valueOf(bitLen));
					
				}else if(pubKey instanceof DSAKey){
					BigInteger bits = ((DSAPublicKey)pubKey).getY();
					int bitLen = bits.bitLength();
					debug.trace("klmapi",CLASS_NAME, "importCertificate", "Is DSA public key, bit len=" + bitLen);
					klmPubKey.setLength(bitLen);
					klmCert.setLength(Integer.valueOf(bitLen));
					
				}else if (pubKey instanceof ECPublicKey){
					int keysize = ((ECPublicKey)pubKey).getParams().getCurve().getField().getFieldSize();
					debug.trace("klmapi",CLASS_NAME, "importCertificate", "Is EC public key, bit len=" + keysize);
					klmPubKey.setLength(keysize);
					klmCert.setLength(Integer.valueOf(keysize));					
				}

				APIUtil.getDataStore();
				if (devType == null) {
					throw new KLMException("CTGKM0520E", new Object[] { applicationName });
				}
				int devTypeInt = devType.getInstanceId();
				klmCert.setDeviceType(devTypeInt);				

				// Repeats the SPIKE rule that only EC keys are accepted.
				if((applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())
						|| applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()))
						&& !cert.getPublicKey().getAlgorithm().startsWith("EC")){
					throw new InvalidAlgorithmTypeException(new Object[]{applicationName});
				}
				debug.trace("klmapi",CLASS_NAME, "importCertificate", "create certificate meta data: " + klmCert);
				
				// SSLClient and SPIKEClient imports are stored as not trusted.
				if(applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName())
						||applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
					klmCert.setTrusted(KLMCertificate.NOT_TRUSTED);
				}
				debug.trace("klmapi",CLASS_NAME, "importCertificate", "create certificate meta data: " + klmCert);
				// Acquire locks to safeguard the update in the DB
				debug.trace("KLMLOCKS",CLASS_NAME, "importCertificate", "acquire locks");
				KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock });

				try {
					// Stores the certificate and public key together with no private key. A
					// duplicate alias is audited and becomes CTGKM0592E naming the alias.
					APIUtil.getKMIPDataStore().createCertificate(klmCert, null, klmPubKey);
				} catch (DuplicateKeyException ex) {
					debug.trace("klmapi",CLASS_NAME, "importCertificate", ex);
					String sname = keyStore.getKeyStoreLocation();
					if (sname == null)
						sname = keyStore.getKeyStoreName();
					auditFailure("addKeyStoreEntry", pr2.getString("alias") + ":" + alias, storeName, ex.getLocalizedMessage());
					throw new KLMException("CTGKM0592E", new Object[] { alias });
				} finally {
					debug.trace("KLMLOCKS",CLASS_NAME, "importCertificate", "release locks");
					KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock });
				}

				KLMCertificate klmCertResult = null;
				// Reads the stored entry back by alias so the returned UUID is the one the store
				// holds.
				klmCertResult = APIUtil.getDataStore().lookupCertificateByAlias(alias, storeName);
				klmCert = klmCertResult;

			}
			// Success is audited with the file path and the keystore label.
			auditSuccess("addKeyStoreEntry", certFile, keyStoreDB, pr.getString("CTGKM0504I") + alias);

			debug.trace("klmapi",CLASS_NAME, "importCertificate", "create certificate entry in database: " + klmCert);
			// A null read-back returns null instead of a UUID.
			if (klmCert == null){
				return null;
			}
			debug.trace("klmapi",CLASS_NAME, "importCertificate", "successfully imported certificate, uuid=" +klmCert.getUUID());

			return klmCert.getUUID();
		} catch (KLMException e) {
			debug.trace("klmapi",CLASS_NAME, "importCertificate", "Exception: " + e.getMessage(), e);
			auditFailure("addKeyStoreEntry", certFile, keyStoreDB, e.getLocalizedMessage());
			throw e;
		}
		finally{
			debug.exit("klmapi",CLASS_NAME,"importCertificate"); 
		}
	}

	
	///Operation 'Register' for KMIP Certificate object
	@Override
	public KLMCertificate registerCert(KLMUserSession user, X509Certificate x509Cert, Attribute[] attributes,
			Name[] nameArr, KLMKeyStore keyStore, String appName, ArrayList<Attribute> serverSuppliedAttrs) 
			throws KLMException {
		// Registers a caller-supplied X.509 certificate as a KMIP certificate object. It validates
		// attributes, compares any linked public key with the certificate's key, checks
		// KMIP_Register permission, builds the record with server-derived fields, chooses an
		// alias, applies the default policy, and stores it under the backup/restore read lock.
		String METHOD_NAME = "registerCert";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, (Object[])attributes);
		KMIPDataStoreLocal dataStore=APIUtil.getKMIPDataStore();
		KLMCertificate registeredObject = null;
        KLMCertificate klmCert = null;
        
        // The certificate and application name are required. Both failures are audited with
        // keyStore's string form, so keyStore must be non-null.
        if (x509Cert == null) {
			KLMException ex = new KLMException("CTGKM0207E");
		    APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), ex);
			throw ex;       	
        }
        
        // get application specific information
        if (appName == null) {
            KLMException ex = new KLMException("CTGKM0514E");
            APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), ex);
            throw ex;     
        }

        // get device specific information
        KLMDeviceType deviceType = APIUtil.validateSecretKeyUsage(appName);
        
        //combine (template (if any) + name (if any) + caller given attr) into one array
        //and make a set of string for it
        APIUtil.SetAndList givenStuff = util.combineTemplatesAttrs(nameArr, attributes);
        TreeSet<String> givenAttrs = givenStuff.getTreeSet();

        //figure out allowed attributes list based on Operation and ObjectType
        TreeSet<String> allowedAttrs = AttributeChecker.getAllowedAttributesList(
        		OperationType.REGISTER.ordinal(),
        		ObjectType.ObjectTypes.CERTIFICATE.ordinal());
        //compare given and the allowed and throw exception if anything diff
        KmipApiUtil.checkAllowedAttributes(allowedAttrs, givenAttrs, 
        		ObjectType.ObjectTypes.CERTIFICATE.ordinal(), user);

        //add some attribute if nothing is supplied
        //like Fresh: it gets a default one if not specified
        if (! givenAttrs.contains((Attribute.Types.FRESH_SIMULATION).getName()) ) {
            // FreshSimulation(true) is added to both the list and the name set, so the two stay
            // consistent for later processing.
            givenStuff.getList().add(new FreshSimulation(true));
            givenStuff.getSet().add((Attribute.Types.FRESH_SIMULATION).getName());
        }
        
        //time to translate array of attributes into KMIP object
        KMIPObject kmipObject = KmipApiUtil.processKmipObject(
        		ObjectType.ObjectTypes.CERTIFICATE.ordinal(),
        		givenStuff.getList().toArray(new Attribute[0])); 
        debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "starting object" + kmipObject);
        
        KmipApiUtil.setValidatedActivationDate(kmipObject); 

        Attribute name = kmipObject.getNames();
        // Names and object groups must not contain reserved characters.
        KmipApiUtil.validateReservedChars(name);
        
        Attribute objectGroup = kmipObject.getObjectGroups();
        KmipApiUtil.validateReservedChars(objectGroup);

		// Get public key from the link and compare the given
		// certificate.Throw Exception if not match. 
        String publicKeyUUID = null;
        // Only PUBLIC_KEY links matter here. If there are several, the last one seen wins.
        Link links = kmipObject.getLink();
        if(links != null ){
        	Iterator<IndexedAttributeValue> iter = links.getIterator();
        	Link.LinkValue lv;
        	while(iter.hasNext()) {
        		lv = (Link.LinkValue)iter.next().getAVI();
        		if(lv.getLinkType() == LinkType.PUBLIC_KEY) {
        			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "link to the public key");
        			publicKeyUUID = lv.getUuidString();
        		}
        	}
        }
        
    	//Compare the public key between link and the given certificate
        PublicKey publicKey = x509Cert.getPublicKey();
        
        // The key comparison runs only when the certificate has a public key and a public key link
        // was supplied.
        if (publicKey == null) {
    		debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "public key is null.");
        } else {
        	if(publicKeyUUID != null) {
        		 //Get public key from the server
        		final String existingPubUUID = publicKeyUUID;
        		KLMKey linkPublicKey = null; 
        		final KLMUserSession usr = user ;
        		// The linked key is fetched while running as the server subject; the caller's
        		// session is still passed to the key service.
        		try {
        			final Subject serverSubject = ContextManagerFactory.getInstance().getServerSubject();
					final KeyOperationService keyOpSrv = ServiceFactory.getKeyOperationService();
					linkPublicKey = (KLMKey)ContextManagerFactory.getInstance().runAsSpecified( serverSubject, new PrivilegedExceptionAction<KMIPObject>(){
						@Override
						public KMIPObject run() throws Exception{
							try {
								return keyOpSrv.getKeyWithKeyMaterial( usr, existingPubUUID );
							}catch (Exception e) {
								debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
								throw e;
							}
						}
					});
				} catch (PrivilegedActionException e) {
					e.printStackTrace();
					if (e.getException() instanceof KLMException) {
						throw (KLMException) e.getException();
					}
					throw new KLMException();
				} catch (WSSecurityException e) {
					e.printStackTrace();
					throw new KLMException();
				} 
        		if(linkPublicKey == null) {
            		debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "no link public key exist.");
        		} else { //if both exist then compare
        			// The keys match only when their encoded forms are equal byte for byte. A
        			// mismatch is a message-less KLMException.
        			byte[] key = linkPublicKey.getKeyMaterial().getEncoded();
        			byte[] key1 = publicKey.getEncoded();
        			if(!Arrays.equals(key, key1)) {
                		debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "link public key does not match with" +
                				" public key of certificate.");
                		throw new KLMException();
        			}
        		}
        	}
        }
        
        //set owner
        Object creds = null;
        // String credentials make the caller the owner. This is set before the permission check,
        // so the check sees the owner.
        if(user != null) {
            creds = user.getCreds();
        }
        if (creds instanceof String) {
            kmipObject.setOwner((String) creds);
        }

        authService.checkPermission(user, KLMOperation.KMIP_Register, new KMIPResourceObject(kmipObject));
        
        // A usage mask is required; without one the request fails with CTGKM1538E.
        UsageMask usageMask = kmipObject.getUsageMask();
        
        //re check if usage mask exist
        if (usageMask == null)
			throw new InvalidFieldException( "CTGKM1538E" );
        
        //create Server supplied information
        String da = x509Cert.getSigAlgName();
        DigitalSignatureAlgorithm digiAlg = null;
        if (da != null) {
        	digiAlg = new DigitalSignatureAlgorithm(da);
        }
        debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Digital signature algorithm: " + digiAlg);    

        byte[] material = new byte[0];
		try {
			// The DER bytes give the certificate length and the digest input.
			material = x509Cert.getEncoded();
		} catch (CertificateEncodingException e1) {
		    KLMException ex = new KLMException("CTGKM0207E");
		    APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), ex);
		    throw ex;
		}
		
        if(material == null) {
		    KLMException ex = new KLMException("CTGKM0207E");
		    APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), ex);
		    throw ex;        	
        }
        
        CertificateLength certLen = new CertificateLength(material.length);
        debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Certificate Length: " + certLen.toString());

        // The identifier pairs the issuer DN with the serial number written in decimal.
        X509CertificateIdentifier x509id = new X509CertificateIdentifier( x509Cert.getIssuerDN().getName(),
        		x509Cert.getSerialNumber().toString());
        
        //set Issuer object
        Collection<List<?>> c = null;
		try {
			c = x509Cert.getIssuerAlternativeNames();
		} catch (CertificateParsingException e1) {
		    KLMException ex = new KLMException("CTGKM0207E");
		    APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), ex);
		    throw ex;
		}

        ArrayList altNames = new ArrayList();
        Iterator i = null;
     
        // Each entry of the alternative-name collection is a two-element list of type and value.
        // The loop keeps only the last entry, so with two issuer alternative names only the second
        // is stored.
        if (c!=null)
    	    for (i = c.iterator(); i.hasNext(); ) {
    	            altNames = (ArrayList) i.next();
    	    }

        c = null; 

        String issuerDN = x509Cert.getIssuerDN().getName();
        BigInteger serialNumber = x509Cert.getSerialNumber();

        Issuer issuer = new Issuer(issuerDN, serialNumber.toString(), altNames);

        //set subject object
		try {
			c = x509Cert.getSubjectAlternativeNames();
		} catch (CertificateParsingException e1) {
		    KLMException ex = new KLMException("CTGKM0207E");
		    APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), ex);
		    throw ex;
		}

        altNames = new ArrayList();
        
        if (c!=null)
    	    for (i = c.iterator(); i.hasNext(); ) {
    	            altNames = (ArrayList) i.next();
    	    }

        String subjectDN = x509Cert.getSubjectDN().getName();

        com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject subject =
        	new com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject(subjectDN, altNames);
       
		debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "acquire backupRestoreReadLock lock");
		// Only the backup/restore read lock is held. It is taken before the try, so the finally
		// releases it only after it was acquired.
		KLMLock.backupRestoreReadLock.tryLock();

        try {
        	// A new certificate UUID is generated here rather than left to the store.
        	String uuid = UUIDFactory.getInstance().createUUID("CERTIFICATE");

            klmCert = new KLMCertificate();
            klmCert.setUUID(uuid);
            klmCert.setCertificateType(new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal())));
            klmCert.setCertificateMaterial(x509Cert);
            klmCert.setCertificateLength(Integer.valueOf(material.length));
            
            // The digest is recorded over the DER bytes, tied to the target keystore.
            APIUtil.recordDigest(null, material, klmCert, null, keyStore);
            klmCert.setDigitalSignatureAlgorithm(x509Cert.getSigAlgName());

            klmCert.setX509CertificateIdentifier(x509id);
            klmCert.setUsageMask(usageMask);
            klmCert.setIssuer(issuer);
            klmCert.setSubject(subject);
            klmCert.setSerialNumber(serialNumber);

            klmCert.setIssuerName(issuerDN);
            klmCert.setSubjectName(subjectDN);

            klmCert.setPublicKey(publicKey);
            TKLMUtil.setCertAlgAndLength(klmCert, publicKey);
            
            // The caller's policy name, possibly null, is copied first; the default may replace it
            // below.
            klmCert.setOperationPolicyName(kmipObject.getOperationPolicyName());

            if (kmipObject.getLink() != null) {
                klmCert.addLink(kmipObject.getLink());
            }

            if (kmipObject.getApplicationSpecificInformation() != null) {
                klmCert.addApplicationSpecificInformation(kmipObject.getApplicationSpecificInformation());
            }
            if (kmipObject.getContactInformation() != null) {
                klmCert.setContactInformation(kmipObject.getContactInformation());
            }

            // Every registered certificate is marked fresh.
            klmCert.setFresh(true);
            if (kmipObject.getOwner() != null)
            	klmCert.setOwner(kmipObject.getOwner());
            AttributeDate.AttributeDateValue value;
            if (kmipObject.getActivation() != null) {
            	value  = kmipObject.getActivation().getValue();
            	klmCert.setActivationDate(value.getDate());
            }
            // The deactivation date is taken only when the object also has an owner. Activation
            // has no such condition.
            if (kmipObject.getOwner() != null && kmipObject.getDeactivation() != null) {
            	value = kmipObject.getDeactivation().getValue();
            	klmCert.setDeactivationDate(value.getDate());
            }
            klmCert.setDeviceType(deviceType.getInstanceId());
            // New objects start at version 0.
            klmCert.setVersion(0);
            if (name != null) {
                klmCert.addName((Name)name);
            }
            // kmipName is null when no name was supplied. It decides both the alias choice and
            // whether the server adds a name.
            Name kmipName = klmCert.getNames();
            HashMap<String,Custom> customMap = kmipObject.getCustoms();
            if (customMap != null) {
                Iterator<Custom> iter = customMap.values().iterator();
                while (iter.hasNext()) {
                    klmCert.addCustom(iter.next());
                }
            }
            
            AlternativeName altName = kmipObject.getAlternativeNames();
            if (altName != null) {
                klmCert.addAlternativeName(altName);
            }

            KLMKeyStore ks = APIUtil.getKeyStore(APIUtil.getDataStore(), keyStore);
            // The first supplied name becomes the alias if it is free in the keystore. Otherwise
            // an alias is generated from the session.
            String alias = chooseAnCertAlias(kmipName, user, ks);
            debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "object after choose alias" + klmCert);

            klmCert.setAlias(alias);

            // used only for non-generic devices since no reliable name given by the user we used the cert alias
			if (deviceType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal() && kmipName == null) {
	        	// A non-generic device that supplied no name gets the alias as a text name,
	        	// reported back through serverSuppliedAttrs when that list is given.
	        	kmipName = new Name(new Name.NameValue(Name.NameType.TEXT, alias));
	            klmCert.addName(kmipName);
	            //Keep server supplied name
	            if (serverSuppliedAttrs != null) {
	            	serverSuppliedAttrs.add(kmipName);
	            }
			}

            debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "object after setting alias" + klmCert);
            klmCert.setKeyStoreUuid(ks.getKeyStoreUuid());

	        // set the default policy for a new certificate when no operation policy is given
            if (user != null && user instanceof KMIPUserSession) {
	            // The policy is read from the record just built, so a caller-supplied policy name
	            // is kept.
	            OperationPolicyName operationPolicyName = klmCert.getOperationPolicyName();
	            String operationPolicy = null;
	            if (operationPolicyName != null) {
	                OperationPolicyName.OperationPolicyNameValue value1 = operationPolicyName.getValue();
	                operationPolicy = value1.getValue();
	            }
                
	            // set a default policy when no operation policy name was given and the caller
	            // is a user or a device of the generic group
                creds = user.getCreds();

	            // The default policy applies only when no non-blank policy was given and the
	            // caller is either a user with string credentials or a device whose group equals
	            // the generic group, ignoring case.
	            if ((operationPolicy == null || operationPolicy.trim().length() == 0) &&
	            		(creds instanceof String ||
	            				creds instanceof DeviceMetadata &&
	            				((DeviceMetadata)creds).getDeviceGroup().equalsIgnoreCase(GENERIC_DEVICE_GROUP))
	            ) {
		            klmCert.setOperationPolicyName(new OperationPolicyName("default"));
		                
		            if (serverSuppliedAttrs != null) {
		                serverSuppliedAttrs.add(new OperationPolicyName("default"));
		            }
	            }
    		}
			

			// The object returned by the store is the method's result.
			registeredObject = dataStore.createCertificate(klmCert);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "created key with uuid= "
					+registeredObject.getUUID());
        } finally {
			debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "release backupRestoreReadLock lock");
			KLMLock.backupRestoreReadLock.unlock();	        	
        }
        return registeredObject;
	}	

	@Override
	public KLMCertificate registerCertificateAsKMTObject(KLMUserSession user, X509Certificate x509Cert, Attribute[] attrs, Name[] templateNames,
			KLMKeyStore keyStore, String applicationName, ArrayList<Attribute> serverSuppliedAttrs) throws KLMException {

		// Same flow as registerCert, except that the UUID is left null instead of generated,
		// alternative names are not copied, and the record goes to the KMT object table.
		String METHOD_NAME = "registerCertificateAsKMTObject";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, (Object[]) attrs);
		KMIPDataStoreLocal kmipStore = APIUtil.getKMIPDataStore();
		String alias = null;
		KLMDeviceType deviceType = null;
		KLMCertificate registeredObject = null;
		KLMCertificate klmCert = null;
		if (x509Cert == null) {
			KLMException ex = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), ex);
			throw ex;
		}

		if (applicationName == null) {
			KLMException ex = new KLMException("CTGKM0514E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), ex);
			throw ex;
		}
		// The usage is validated with the secret-key rules and gives the device type for the
		// record.
		deviceType = APIUtil.validateSecretKeyUsage(applicationName);
		APIUtil.SetAndList givenStuff = util.combineTemplatesAttrs(templateNames, attrs);
		TreeSet<String> givenAttrs = givenStuff.getTreeSet();
		TreeSet<String> allowedAttrs = AttributeChecker.getAllowedAttributesList(OperationType.REGISTER.ordinal(), ObjectType.ObjectTypes.CERTIFICATE.ordinal());
		KmipApiUtil.checkAllowedAttributes(allowedAttrs, givenAttrs, ObjectType.ObjectTypes.CERTIFICATE.ordinal(), user);
		// FreshSimulation defaults to true when not supplied, added to both list and name set.
		if (!givenAttrs.contains(Attribute.Types.FRESH_SIMULATION.getName())) {
			givenStuff.getList().add(new FreshSimulation(true));
			givenStuff.getSet().add(Attribute.Types.FRESH_SIMULATION.getName());
		}
		KMIPObject kmipObject = KmipApiUtil.processKmipObject(ObjectType.ObjectTypes.CERTIFICATE.ordinal(), givenStuff.getList().toArray(new Attribute[0]));
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "starting object" + kmipObject);
		KmipApiUtil.setValidatedActivationDate(kmipObject);
		Attribute name = kmipObject.getNames();
		KmipApiUtil.validateReservedChars(name);
		Attribute object_group = kmipObject.getObjectGroups();
		KmipApiUtil.validateReservedChars(object_group);
		String publicKeyUUID = null;
		Link links = kmipObject.getLink();
		if (links != null) {
			Iterator<IndexedAttributeValue> iter = links.getIterator();
			while (iter.hasNext()) {
				Link.LinkValue lv = (Link.LinkValue) iter.next().getAVI();
				if (lv.getLinkType() == LinkType.PUBLIC_KEY) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "link to the public key");
					publicKeyUUID = lv.getUuidString();
				}
			}
		}
		PublicKey publicKey = x509Cert.getPublicKey();
		if (publicKey == null) {
			debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "public key is null.");
		} else if ((publicKeyUUID != null)) {
			final String existingPubUUID = publicKeyUUID;
			final KLMUserSession usr = user;
			KLMKey linkPublicKey = null;

			Subject serverSubject;
			try {
				serverSubject = ContextManagerFactory.getInstance().getServerSubject();
				final KeyOperationService keyOpSrv = ServiceFactory.getKeyOperationService();
				linkPublicKey = (KLMKey) ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new PrivilegedExceptionAction<KMIPObject>() {
					public KMIPObject run() throws Exception {
						try {
							return keyOpSrv.getKeyWithKeyMaterial(usr, existingPubUUID);
						} catch (Exception e) {
							debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
							throw e;
						}
					}
				});
			} catch (PrivilegedActionException e) {
				// A KLMException from the key lookup is rethrown unchanged; other causes become a
				// message-less KLMException.
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
				Exception cause = e.getException();
				if (cause instanceof KLMException) {
					throw (KLMException) cause;
				}
				throw new KLMException();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
				throw new KLMException();
			}

			if (linkPublicKey == null) {
				debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "no link public key exist.");
			} else {
				byte[] key = linkPublicKey.getKeyMaterial().getEncoded();
				byte[] key1 = publicKey.getEncoded();
				if (!Arrays.equals(key, key1)) {
					debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "link public key does not match with public key of certificate.");
					throw new KLMException();
				}
			}
		}
		Object creds = null;
		if (user != null) {
			creds = user.getCreds();
		}
		if (creds instanceof String) {
			kmipObject.setOwner((String) creds);
		}
		authService.checkPermission(user, KLMOperation.KMIP_Register, new KMIPResourceObject(kmipObject));

		UsageMask usageMask = kmipObject.getUsageMask();
		if (usageMask == null) {
			throw new InvalidFieldException("CTGKM1538E");
		}

		String da = x509Cert.getSigAlgName();
		DigitalSignatureAlgorithm digiAlg = null;
		if (da != null) {
			digiAlg = new DigitalSignatureAlgorithm(da);
		}
		debug.trace("klmapi", CLASS_NAME, "registerCert", "Digital signature algorithm: " + digiAlg);
		byte[] material = new byte[0];
		try {
			material = x509Cert.getEncoded();
		} catch (CertificateEncodingException e) {
			KLMException ex = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), ex);
			throw ex;
		}
		if (material == null) {
			KLMException ex = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), ex);
			throw ex;
		}
		CertificateLength certLen = new CertificateLength(material.length);
		debug.trace("klmapi", CLASS_NAME, "registerCert", "Certificate Length: " + certLen.toString());
		X509CertificateIdentifier x509id = new X509CertificateIdentifier(x509Cert.getIssuerDN().getName(), x509Cert.getSerialNumber().toString());
		// get issuer alt name
		Collection<List<?>> c = null;
		try {
			c = x509Cert.getIssuerAlternativeNames();
		} catch (CertificateParsingException e1) {
			KLMException ex = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), ex);
			throw ex;
		}
		// Only the last alternative-name entry is kept, as in registerCert.
		ArrayList arr = new ArrayList();
		Iterator<List<?>> i = null;
		if (c != null) {
			i = c.iterator();
			while (i.hasNext()) {
				arr = (ArrayList) i.next();
			}
		}
		c = null;
		// create issuer
		String issuerDN = x509Cert.getIssuerDN().getName();
		BigInteger serialNumber = x509Cert.getSerialNumber();
		Issuer issuer = new Issuer(issuerDN, serialNumber.toString(), arr);
		try {
			c = x509Cert.getSubjectAlternativeNames();
		} catch (CertificateParsingException e1) {
			KLMException ex = new KLMException("CTGKM0207E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.toString(), ex);
			throw ex;
		}
		arr = new ArrayList();
		if (c != null) {
			i = c.iterator();
			while (i.hasNext()) {
				arr = (ArrayList) i.next();
			}
		}
		// create subject
		String subjectDN = x509Cert.getSubjectDN().getName();
		com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject subject = new com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject(
				subjectDN, arr);
		debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "acquire backupRestoreReadLock lock");
		// The lock is taken before the try and released in the finally.
		KLMLock.backupRestoreReadLock.tryLock();
		try {
			String uuid = null;
			klmCert = new KLMCertificate();
			// The UUID stays null here, unlike registerCert.
			klmCert.setUUID(uuid);

			klmCert.setCertificateType(new com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type(
					new Type.TypeValue(Type.CertificateType.X509.ordinal())));
			klmCert.setCertificateMaterial(x509Cert);
			klmCert.setCertificateLength(material.length);
			APIUtil.recordDigest(null, material, klmCert, null, keyStore);
			klmCert.setDigitalSignatureAlgorithm(x509Cert.getSigAlgName());
			klmCert.setX509CertificateIdentifier(x509id);
			klmCert.setUsageMask(usageMask);
			klmCert.setIssuer(issuer);
			klmCert.setSubject(subject);
			klmCert.setSerialNumber(serialNumber);
			klmCert.setIssuerName(issuerDN);
			klmCert.setSubjectName(subjectDN);
			klmCert.setPublicKey(publicKey);
			TKLMUtil.setCertAlgAndLength(klmCert, publicKey);
			klmCert.setOperationPolicyName(kmipObject.getOperationPolicyName());
			if (kmipObject.getLink() != null)
				klmCert.addLink(kmipObject.getLink());
			if (kmipObject.getApplicationSpecificInformation() != null)
				klmCert.addApplicationSpecificInformation(kmipObject.getApplicationSpecificInformation());
			if (kmipObject.getContactInformation() != null)
				klmCert.setContactInformation(kmipObject.getContactInformation());
			klmCert.setFresh(true);
			if (kmipObject.getOwner() != null) {
				klmCert.setOwner(kmipObject.getOwner());
			}
			if (kmipObject.getActivation() != null) {
				AttributeDate.AttributeDateValue value = kmipObject.getActivation().getValue();
				klmCert.setActivationDate(value.getDate());
			}
			// The deactivation date again requires an owner on the object.
			if (kmipObject.getOwner() != null && kmipObject.getDeactivation() != null) {
				AttributeDate.AttributeDateValue value = kmipObject.getDeactivation().getValue();
				klmCert.setDeactivationDate(value.getDate());
			}
			klmCert.setDeviceType(deviceType.getInstanceId());
			klmCert.setVersion(0);
			if (name != null) {
				klmCert.addName((Name) name);
			}
			Name kmipName = klmCert.getNames();
			HashMap<String, Custom> customMap = kmipObject.getCustoms();
			if (customMap != null) {
				Iterator<Custom> iter = customMap.values().iterator();
				while (iter.hasNext()) {
					klmCert.addCustom(iter.next());
				}
			}
			KLMKeyStore ks = APIUtil.getKeyStore(APIUtil.getDataStore(), keyStore);
			alias = chooseAnCertAlias(kmipName, user, ks);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "object after choose alias" + klmCert);
			klmCert.setAlias(alias);

			if (deviceType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal() && kmipName == null) {
				kmipName = new Name(new Name.NameValue(Name.NameType.TEXT, alias));
				klmCert.addName(kmipName);
				if (serverSuppliedAttrs != null) {
					serverSuppliedAttrs.add(kmipName);
				}
			}

			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "object after setting alias" + klmCert);

			klmCert.setKeyStoreUuid(ks.getKeyStoreUuid());
			if (user != null && user instanceof KMIPUserSession) {
				OperationPolicyName operationPolicyName = klmCert.getOperationPolicyName();
				String operationPolicy = null;
				if (operationPolicyName != null) {
					OperationPolicyName.OperationPolicyNameValue value = operationPolicyName.getValue();
					operationPolicy = value.getValue();
				}

				creds = user.getCreds();
				// Same default-policy rule as in registerCert.
				if ((operationPolicy == null || operationPolicy.trim().length() == 0) && (creds instanceof String
						|| (creds instanceof DeviceMetadata && ((DeviceMetadata) creds).getDeviceGroup().equalsIgnoreCase(GENERIC_DEVICE_GROUP)))) {
					klmCert.setOperationPolicyName(new OperationPolicyName("default"));
					if (serverSuppliedAttrs != null) {
						serverSuppliedAttrs.add(new OperationPolicyName("default"));
					}

				}
			}

			// Stored through the KMT object table variant of the KMIP store.
			registeredObject = kmipStore.createCertificateInKMTObjectTable(klmCert);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "created key with uuid= " + registeredObject.getUUID());

		} finally {
			debug.trace("KLMLOCKS", CLASS_NAME, "registerCertificateAsKMTObject", "release backupRestoreReadLock lock");

			KLMLock.backupRestoreReadLock.unlock();
		}

		return registeredObject;
	}




	/*
	 * Recertifies a certificate. With a PKCS#10 request a new certificate is
	 * built from the original key pair and linked to the old one; without one
	 * the existing certificate is updated in place.
	 */
	@Override
	public KMIPObject recertify(final String certificateUUID, int certificateRequestType,
			Integer offset, Name[] vNames,
			Attribute[] tklmAttrs, byte[] certificateRequest, ArrayList<Attribute> serverSuppliedAttrs,
			KLMUserSession usrSession) throws KLMException {
		// Recertifies the certificate with certificateUUID. With a request, a new certificate
		// object signed by the original key pair is stored, linked as the old one's replacement,
		// and the public key's certificate link is moved to it. Without one, the stored
		// certificate is rewritten in place under the same UUID.
		final String METHOD_NAME = "recertify";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, tklmAttrs);

		KLMCertificate recertifiedCertificate = null;
		X509Certificate x509Cert = null;
		KLMCertificate oldCert = null; // original certificate, set when a new one is built from a request
		try {
			KLMCertificate cert = new KLMCertificate();
			// Internal lookup with no permission check. The KMIP_Recertify check on the found
			// object follows.
			cert = searchCertificate(certificateUUID);

			authService.checkPermission(usrSession, KLMOperation.KMIP_Recertify, new KMIPResourceObject(cert));


			//GET CERT MATERIAL
			x509Cert = cert.getCertificateMaterial();

			//GET LINK BACK TO PUBLIC KEY (IF DEFINED)
			Link link = cert.getLink();
			String sPublicKeyUUID = null;
			String sPrivateKeyUUID = null;
			if (link != null) {
				for (Iterator<IndexedAttributeValue> iter = link.getIterator(); iter.hasNext();) {
					Link.LinkValue lv = (Link.LinkValue) iter.next().getAVI();

					// A REPLACEMENT_OBJECT link means the certificate was already recertified, so
					// a second recertify is refused with AuthorizationException.
					if (lv.getLinkType() == LinkType.REPLACEMENT_OBJECT) {
						//DOUBLE....RECERT ON AN ALREADY CERTED OBJECT.
						debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "bad input to recertify...object was already recertified");
						throw new AuthorizationException();

					} else if (lv.getLinkType() == LinkType.PUBLIC_KEY) {
						sPublicKeyUUID = lv.getUuidString();
						debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "publicKeyUUID available");
					}
				}
			}
			// Final copy so the privileged actions below can read the public key UUID.
			final String publicKeyUUID = sPublicKeyUUID;


			// PROCESS PKCS10 INPUT IF BUILDING NEW CERTIFICATE
			if (certificateRequest != null) {


				//1.  get original public key using publicLinkUUID...
				Subject serverSubject = ContextManagerFactory.getInstance().getServerSubject();
				final KeyOperationService keyOpSrv = ServiceFactory.getKeyOperationService();
				// The public key is fetched as the server subject with no user session.
				KLMKey originalKey = (KLMKey) ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new PrivilegedExceptionAction<KMIPObject>() {
					public KMIPObject run() throws Exception {
						try {
							return keyOpSrv.getKeyWithKeyMaterial(null,publicKeyUUID);
						} catch (Exception e) {
							debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
							throw e;
						}
					}
				});



				//1a.  get link to original private key...
				Link links = originalKey.getLink();
				if (links != null) {
					for (Iterator<IndexedAttributeValue> iter = links.getIterator(); iter.hasNext();) {
						Link.LinkValue lv = (Link.LinkValue) iter.next().getAVI();
						// The public key's PRIVATE_KEY link gives the private key UUID; the last
						// such link wins.
						if (lv.getLinkType() == LinkType.PRIVATE_KEY) {
							debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "link to the private key");
							sPrivateKeyUUID = lv.getUuidString();
						}
					}
				}
				final String privateKeyUUID = sPrivateKeyUUID;

				//2.  get original private key (as klmkey)
				KLMKey privateKey = (KLMKey) ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new PrivilegedExceptionAction<KMIPObject>() {
					public KMIPObject run() throws Exception {
						try {
							return keyOpSrv.getKeyWithKeyMaterial(null,privateKeyUUID);
						} catch (Exception e) {
							debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
							throw e;
						}
					}
				});

				
				//3.  convert key materials to private/public keys
				Key key = null;
				key = privateKey.getKeyMaterial();
				Key originalKeyMaterial = null;
				originalKeyMaterial = originalKey.getKeyMaterial();

				PrivateKey mData = null;
				PublicKey dData = null;

				try {
					// Both keys are rebuilt through KeyFactory from their encoded forms, PKCS#8
					// for the private key and X.509 for the public key, using each key's stored
					// algorithm name.
					KeyFactory kf = KeyFactory.getInstance(privateKey.getAlgorithm());
					mData = kf.generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
					//REBUILD PUBLIC KEY FROM THE ORIGINAL KEY MATERIAL
					KeyFactory origKeyFactory = KeyFactory.getInstance(originalKey.getAlgorithm());
					dData = origKeyFactory.generatePublic(new X509EncodedKeySpec(originalKeyMaterial.getEncoded()));
				} catch (NoSuchAlgorithmException algEx) {
					algEx.printStackTrace();
					throw new KLMException(algEx);
				} catch (InvalidKeySpecException e) {
					e.printStackTrace();
					throw new KLMException(e);
				}

				KeyPair kp = new KeyPair(dData, mData);

				//4.  build cert from CR
				CertificationRequest cr = null;
				CertificationRequestInfo info = null;
				boolean useShortSubjectKId = false;
				List<String> subjectAltNames = null;

				List<String> kUsage = null;
				List<String> extkUsage = null;

				try {
					// Setting oldCert marks the new-object path for all later branches.
					oldCert = cert;
					cr = new CertificationRequest(certificateRequest);
					info = cr.getCertRequestInfo();

					// From the request, only the signature algorithm name and subject are used;
					// the key pair is the stored one. Validity is 999 days from now, and the key
					// length and type come from the original public key.
					PkSsCertificate pkcsCert = PkSsCertFactory.newSsCert(
							originalKey.getLength(), originalKey.getType(),cr.getSignatureAlgorithm().getName(),
							info.getSubjectName().getName(),
							999, new Date(), false,
							subjectAltNames,kUsage,extkUsage,"IBMJCE",kp,false);

					x509Cert =  pkcsCert.getCertificate();


				} catch (IOException e) {
					e.printStackTrace();
					throw new KLMException(e);
				} catch (PkRejectionException e) {
					e.printStackTrace();
					throw new KLMException(e);
				}
			}

			// IS CERTIFICATE NON-NULL?   CHECK...
			if (x509Cert == null) {
				KLMException ex = new KLMException("CTGKM0207E");
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "bad input");
				throw ex;
			}



			APIUtil.SetAndList inputStuff = util.combineTemplatesAttrs(vNames, tklmAttrs);


			// ensure the fresh simulation attribute is present before proceeding
			TreeSet<String> inputAttrs = inputStuff.getTreeSet();
			// FreshSimulation defaults to true when absent.
			if ( !inputAttrs.contains(Attribute.Types.FRESH_SIMULATION.getName())) {
				inputStuff.getList().add(new FreshSimulation(true));
				inputStuff.getSet().add(Attribute.Types.FRESH_SIMULATION.getName());
			}

			KMIPObject kmipObject = KmipApiUtil.processKmipObject(ObjectType.ObjectTypes.CERTIFICATE.ordinal(),
					inputStuff.getList().toArray( new Attribute[0]));
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "starting object" + kmipObject);

			Object creds = null;
			if (usrSession != null) {
				creds = usrSession.getCreds();
			}
			// String credentials become the object's owner, which also decides whether
			// deactivation and owner are taken below.
			if (creds instanceof String) {
				kmipObject.setOwner((String) creds);
			}


			// GET CERTIFICATE CHARACTERISTICS
			byte[] material = new byte[0];
			try {
				material = x509Cert.getEncoded();
			} catch (CertificateEncodingException ex) {
				KLMException exception = new KLMException("CTGKM0207E");
				throw exception;
			}
			if (material == null) {
				KLMException exception = new KLMException("CTGKM0207E");
				throw exception;
			}
			CertificateLength certLen = new CertificateLength(material.length);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Certificate Length: " + certLen.toString());

			X509CertificateIdentifier x509ID = new X509CertificateIdentifier(x509Cert.getIssuerDN().getName(),
					x509Cert.getSerialNumber().toString());


			Collection<List<?>> c = null;
			try {
				c = x509Cert.getIssuerAlternativeNames();
			} catch (CertificateParsingException e) {
				KLMException exception = new KLMException("CTGKM0207E");
				throw exception;
			}

			ArrayList arr = new ArrayList();
			Iterator<List<?>> altNameIter = null;
			if (c != null) {
				for (altNameIter = c.iterator();altNameIter.hasNext();) {
					arr = (ArrayList) altNameIter.next();
					// for now just take the last one...
				}
			}
			c = null;
			String issuerDN = x509Cert.getIssuerDN().getName();
			BigInteger serialNumber = x509Cert.getSerialNumber();
			Issuer issuer = new Issuer(issuerDN, serialNumber.toString(), arr);


			String subjectDN = x509Cert.getSubjectDN().getName();
			try {
				c = x509Cert.getSubjectAlternativeNames();
				arr = new ArrayList();
				if (c != null) {
					for (altNameIter = c.iterator();altNameIter.hasNext();) {
						arr = (ArrayList) altNameIter.next();
						// for now just take the last one...
					}
				}
			} catch (CertificateParsingException e) {
				KLMException exception = new KLMException("CTGKM0207E");
				throw exception;
			}

			com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject subject =
				new com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject(subjectDN, arr);


			//klm cert...get - set
			KLMCertificate klmCert = new KLMCertificate();


			Activation activate 	= null;
			Deactivation deactivate	= null;
			// Scans for explicit Activation and Deactivation attributes; with several, the last of
			// each wins.
			Attribute[] attrs = inputStuff.thisList.toArray(new Attribute[0]);
			for (int j = 0; j < attrs.length; j++) {
				if ((Object) attrs[j] instanceof Activation) {
					activate = (Activation) (Object) attrs[j];
				} else if ((Object) attrs[j] instanceof Deactivation) {
					deactivate = (Deactivation) (Object) attrs[j];
				}
			}




			Activation origActivation = null;
			//OFFSET USAGE (START TIME CHANGE)
			if (x509Cert.getNotBefore() != null) {
				origActivation =  new Activation(x509Cert.getNotBefore());
			}

				long now = (new Date()).getTime();
				// With an offset, dates shift from the certificate's validity. If notBefore is now
				// minus 10,000 ms and the offset is 5,000, activation becomes now plus 5,000, the
				// shift is 15,000 ms, and notAfter moves 15,000 ms later.
				if (offset != null) {
					// collect activation/deactivation attributes that were
					// supplied in the same request as the offset
					String illegalAttributes = "";
					if (activate != null) {
						illegalAttributes += Attribute.Types.ACTIVATION_DATE + " ";
					}
					if (deactivate != null) {
						illegalAttributes += Attribute.Types.DEACTIVATION_DATE + " ";
					}
					// RE-CERTIFY WITH OFFSET (ORIG START TIME MUST BE PRESENT):
					//
					// Initial Date		 	= Now
					// Activation Date 		= Now + offset
					// Deactivation Date	= Old Deactivation + (New Activation - Old Activation)
					//


					if (origActivation == null) {
						// An offset with no original activation date cannot be applied and raises
						// IllegalOperationException.
						debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "bad input...recertify with offset, but original key did NOT have an ActivationDate");
						throw new IllegalOperationException();
					}

					long oldActTime = ((AttributeDate.AttributeDateValue) (Object) origActivation.getValue()).getDate().getTime();

					klmCert.setInitial(new Initial(new Date(now)));

					//figure out new time based on offset, set in new cert.
					long newActTime = now + offset.intValue();
					long deltaTime = newActTime - oldActTime;

					klmCert.setActivation(new Activation(new Date(newActTime)));


					//figure out new deactivation...Old Deactivation + shift of the activation date.
					Deactivation deactivationFromCert = null;
					if (x509Cert.getNotAfter() != null) {
						deactivationFromCert =  new Deactivation(x509Cert.getNotAfter());
					}

					// Deactivation is shifted only when the certificate has a notAfter.
					if (deactivationFromCert != null) {
						long daTime = ((AttributeDate.AttributeDateValue) (Object) deactivationFromCert.getValue()).getDate().getTime();
						long newDaTime = daTime + deltaTime;
						klmCert.setDeactivation(new Deactivation(new Date(newDaTime)));
					}
				} else {


					// NORMAL PATH: take activation and deactivation dates from the request
					if (kmipObject.getActivation() != null) {
						AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue) (Object) kmipObject.getActivation().getValue();
						klmCert.setActivationDate(value.getDate());
					}


					// Deactivation is taken only when the object has an owner.
					if (kmipObject.getOwner() != null && kmipObject.getDeactivation() != null) {
						AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue) (Object) kmipObject.getDeactivation().getValue();
						klmCert.setDeactivationDate(value.getDate());
					}
				}


			//NEW OBJECT IF NON NULL
			if (oldCert != null) {
				// A new object gets now as its initial date.
				klmCert.setInitialDate(new Date(now));
			}


			// get xlatedName
			Name name = kmipObject.getNames();

			// In place, the record keeps the original UUID so the store update targets it.
			if (oldCert == null)
				klmCert.setUUID(cert.getUUID());

			klmCert.setCertificateType(new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal())));

			klmCert.setCertificateMaterial(x509Cert);
			klmCert.setCertificateLength(material.length);
			klmCert.setDigitalSignatureAlgorithm(x509Cert.getSigAlgName());
			klmCert.setX509CertificateIdentifier(x509ID);
			klmCert.setIssuer(issuer);
			klmCert.setSubject(subject);
			klmCert.setSerialNumber(serialNumber);
			klmCert.setIssuerName(issuerDN);
			klmCert.setSubjectName(subjectDN);


			klmCert.setPublicKey(x509Cert.getPublicKey());

			HashMap<String,Custom> customMap = kmipObject.getCustoms();
			if (customMap != null)
				for (Iterator<Custom> iter = customMap.values().iterator(); iter.hasNext();)
					klmCert.addCustom(iter.next());

			AlternativeName altName = kmipObject.getAlternativeNames();
			if (altName != null)
				klmCert.addAlternativeName(altName);

			// A usage mask is required, otherwise CTGKM1538E.
			UsageMask usageMask = kmipObject.getUsageMask();
			if (usageMask == null)
				throw new InvalidFieldException("CTGKM1538E");

			klmCert.setUsageMask(usageMask);

			TKLMUtil.setCertAlgAndLength(klmCert, x509Cert.getPublicKey());

			// In place, stored contact information wins when present, otherwise the request's
			// value is used; the new object always takes the request's value. The owner follows
			// the same rule.
			if (oldCert == null && cert.getContactInformation() != null) {
				klmCert.setContactInformation(cert.getContactInformation());
			}
			else {
				klmCert.setContactInformation(kmipObject.getContactInformation());
			}

			if (oldCert == null && cert.getOwner() != null) {
				klmCert.setOwner(cert.getOwner());
			}
			else {
				klmCert.setOwner(kmipObject.getOwner());
			}


			// keep the original names when updating in place
			if (oldCert == null)
				klmCert.addName(cert.getNames());
			klmCert.addName(name);

			Name kmipName = klmCert.getNames();


			klmCert.setDigitalSignatureAlgorithm(x509Cert.getSigAlgName());
			klmCert.setLastChanged(new LastChanged(new Date(now)));
			// Version is set to 1 in both paths.
			klmCert.setVersion(1);


			//MATCH NEW CERTIFICATE WITH SAME KEYSTORE AS ORIGINAL CERTIFICATE.
			String keyStoreName = cert.getKeyStoreName();
			KLMKeyStore ks = new KLMKeyStore();
			ks.setKeyStoreName(keyStoreName);
			// The stored digest is carried over when present.
			if (cert.getDigest() != null) {
				klmCert.addDigest(cert.getDigest());
			}

			// choose an alias for the certificate
			String alias = chooseAnCertAlias(kmipName, usrSession, ks);

			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "object after choose alias" + klmCert);
			klmCert.setAlias(alias);
			klmCert.setKeyStoreName(keyStoreName);
			klmCert.setKeyStoreUuid(cert.getKeyStoreUuid());
			// With no name at all, the alias becomes the object name and is reported back through
			// serverSuppliedAttrs.
			if (kmipName == null) {
				kmipName = new Name(new Name.NameValue(Name.NameType.TEXT, alias));
				klmCert.addName(kmipName);

				if (serverSuppliedAttrs != null)
					serverSuppliedAttrs.add(kmipName);
			}




			KMIPDataStoreLocal kmipStore = APIUtil.getKMIPDataStore();

			// New-object path: link to the old object, repoint the public key, move names, store,
			// then mark the old object replaced.
			if (certificateRequest != null && oldCert != null) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "New certificate object byte array not null");
				try {
					String uuid = UUIDFactory.getInstance().createUUID("CERTIFICATE");

					// The new object gets a fresh UUID before any link refers to it.
					klmCert.setUUID(uuid);

					// link the new object with its replaced object. this should be established before the move so that the move can check for non-DBP objects.
					klmCert.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.REPLACED_OBJECT.toString(), certificateUUID)));


					// The public key link is copied onto the new object.
					if (publicKeyUUID != null) {

						klmCert.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.PUBLIC_KEY.toString(), publicKeyUUID)));
						// point the public key's certificate link at the new certificate
						KLMKey publicKey = kmipStore.getKey(publicKeyUUID, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
						if (publicKey != null) {
							Link oldLink = publicKey.getLink();
							Link newLink = null;
							if (oldLink!=null) {
								Iterator<IndexedAttributeValue> oldLinkIter = oldLink.getIterator();
								Link.LinkValue oldAttributeValue = null;
								IndexedAttributeValue iav = null;
								while (oldLinkIter.hasNext()) {
									iav = oldLinkIter.next();
									oldAttributeValue = 	(Link.LinkValue)iav.getAVI();
									// An existing CERTIFICATE link keeps its index, so
									// modifyAttribute updates that entry; without one, a new link
									// is added.
									if (oldAttributeValue.getLinkType() == LinkType.CERTIFICATE) {
										newLink = new Link(iav.getIndex(),new Link.LinkValue(LinkType.CERTIFICATE.toString(), uuid));
										break;
									}
								}
							}
							if (newLink == null)
								// the public key has no certificate link yet, add one
								newLink = (Link) kmipStore.addAttribute(KMIPObject.ATTRIBUTE_OBJECT_TYPE_PUBLIC_KEY.getObjectType(), publicKeyUUID, new Link((Integer) null, new Link.LinkValue(LinkType.CERTIFICATE.toString(), uuid)));
							else
								// modify existing link
								newLink = (Link) kmipStore.modifyAttribute(KMIPObject.ATTRIBUTE_OBJECT_TYPE_PUBLIC_KEY.getObjectType(), publicKeyUUID, newLink);

							debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Public key updated with new link");
						}
					}

					// move names from original object to replacement object
					String[][] uuidPair = { { oldCert.getUUID(), uuid } };
					// Names move from the old UUID to the new one before the new object is stored.
					kmipStore.moveNames(uuidPair);


					recertifiedCertificate = kmipStore.createCertificate(klmCert);

					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "New certificate object created uuid : " + recertifiedCertificate.getUUID());

					// After storing, the old object gets a REPLACEMENT_OBJECT link to the new one,
					// which makes a later recertify of the old certificate fail at the link check
					// above.
					Link certLink = new Link((Integer) null, new Link.LinkValue(LinkType.REPLACEMENT_OBJECT.toString(), recertifiedCertificate.getUUID()));
					Link updatedCertLink = (Link) kmipStore.addAttribute(KMIPObject.ATTRIBUTE_OBJECT_TYPE_CERTIFICATE.getObjectType(), oldCert.getUUID(), certLink);


					if (serverSuppliedAttrs != null)
						serverSuppliedAttrs.add(updatedCertLink);
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Updated old cert object registered uuid : " + certificateUUID);
				} catch (Exception e) {
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "ERROR!!! new cert object registered " + e.getMessage());
					e.printStackTrace();
					throw new KLMException(e);
				}

			}
			else {
				// In place, the stored certificate is rewritten with the rebuilt record.
				recertifiedCertificate = kmipStore.updateCertificate(klmCert);
			}


			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Certificate Updated: " + klmCert);

		} catch (KLMException e) {
			if (e instanceof KLMException) {
				throw e;
			} else if (e instanceof KLMAuthorizationException) {
				KLMAuthorizationException kae = (KLMAuthorizationException) e;
				throw new AuthorizationException(kae.getMessageID(),kae.getTokens());
			} else {
				throw new GeneralFailureException(e.getMessageID(),e.getTokens());
			}
		} catch(PrivilegedActionException pe ) {
			pe.printStackTrace();
			throw new KLMException(pe);
		} catch (WSSecurityException e) {
			e.printStackTrace();
			throw new KLMException(e);
		}
		return recertifiedCertificate;
	}
	
	@Override
	public KMIPObject certify(final String publicKeyUniqueID,
			final int certificateRequestType, final Name[] vNames,
			final Attribute[] tklmAttrs, final byte[] certificateRequest,
			final ArrayList<Attribute> serverSuppliedAttrs,
			KLMUserSession usrSession) throws KLMException {

		// Certifies a stored public key. It builds a self-signed certificate over its key pair
		// from a PKCS#10 request, stores it with a PUBLIC_KEY link, and adds a CERTIFICATE link to
		// the key, which makes a second certify of the same key fail.
		String METHOD_NAME = "certify";
		KLMCertificate certifiedObject = new KLMCertificate();

		try {
			Subject serverSubject = ContextManagerFactory.getInstance()
					.getServerSubject();
			final KeyOperationService keyOpSrv = ServiceFactory
					.getKeyOperationService();
			// The public key is read as the server subject with no user session.
			final KLMKey originalKey = (KLMKey) ContextManagerFactory
					.getInstance().runAsSpecified(serverSubject,
							new PrivilegedExceptionAction<KMIPObject>() {
								@Override
								public KMIPObject run() throws Exception {
									try {
										return keyOpSrv.getKeyWithKeyMaterial(
												null, publicKeyUniqueID);
									} catch (Exception e) {
										debug.trace("klmapi", CLASS_NAME,
												METHOD_NAME, e);
										throw e;
									}
								}
							});
			// The certificate goes into the public key's keystore; a missing keystore is
			// CTGKM0558E.
			KLMKeyStore ks = new KeyStoreServiceImpl()
					.getKeyStoreByUuid(originalKey.getKeyStoreUuid());

			if (ks == null) {
				debug.trace(
						"klmapi",
						CLASS_NAME,
						METHOD_NAME,
						"couldn't find a keystore reference in the input KLMKey");
				throw new KLMException("CTGKM0558E", new Object[] { ks });
			}

			// if the link certificate is already in there, throw exception.
			// it also retrieves the private key if the link is in there
			String privateKeyUUID = null;
			Link links = originalKey.getLink();

			// A CERTIFICATE link on the key means it was already certified, and the request is
			// refused. The PRIVATE_KEY link gives the private key UUID, with the last one winning.
			if (links != null) {
				// first scan for certificate
				Iterator<IndexedAttributeValue> iter = links.getIterator();
				while (iter.hasNext()) {
					Link.LinkValue lv = (Link.LinkValue) (iter
							.next()).getAVI();
					if (lv.getLinkType() == LinkType.CERTIFICATE) {
						debug.trace(
								"klmapi",
								CLASS_NAME,
								METHOD_NAME,
								"bad input to certified...object was already referred to in certify operation");
						throw new AuthorizationException();
					} else if (lv.getLinkType() == LinkType.PRIVATE_KEY) {
						debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
								"link to the private key");
						privateKeyUUID = lv.getUuidString();
					}
				}
			}
			final String existingPrivUUID = privateKeyUUID;
			KLMKey privateKey = (KLMKey) ContextManagerFactory.getInstance()
					.runAsSpecified(serverSubject,
							new PrivilegedExceptionAction<KMIPObject>() {
								@Override
								public KMIPObject run() throws Exception {
									try {
										return keyOpSrv.getKeyWithKeyMaterial(
												null, existingPrivUUID);
									} catch (Exception e) {
										debug.trace("klmapi", CLASS_NAME,
												METHOD_NAME, e);
										throw e;
									}
								}
							});

			// recreate a keypair
			Key privateKeyMaterial = privateKey.getKeyMaterial();
			Key publicKeyMaterial = originalKey.getKeyMaterial();
			PrivateKey prvKey = null;
			PublicKey pubKey = null;

			// Both keys are rebuilt from their encoded forms with KeyFactory for the stored
			// algorithm names.
			try {
				KeyFactory privKeyFactory = KeyFactory.getInstance(privateKey
						.getAlgorithm());
				prvKey = privKeyFactory.generatePrivate(new PKCS8EncodedKeySpec(
						privateKeyMaterial.getEncoded()));
				KeyFactory pubKeyFactory = KeyFactory.getInstance(originalKey.getAlgorithm());
				pubKey = pubKeyFactory.generatePublic(new X509EncodedKeySpec(publicKeyMaterial.getEncoded()));
			} catch (NoSuchAlgorithmException noSuchAlg) {
				noSuchAlg.printStackTrace();
				throw new KLMException(noSuchAlg);
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
				throw new KLMException(e);
			}

			KeyPair keyPair = new KeyPair(pubKey, prvKey);

			X509Certificate x509Cert = null;
			CertificationRequest certRequest = null;
			CertificationRequestInfo info = null;
			PkSsCertificate cert = null;
			boolean useShortSubjectKId = false;
			List<String> subjectAltNames = null;
			List<String> kUsage = null;
			List<String> extkUsage = null;
			long now = new Date().getTime();
			// Validity is 999 days from now. Subject and signature algorithm come from the
			// request; length and type come from the public key.
			if (certificateRequest != null) {
				try {
					certRequest = new CertificationRequest(certificateRequest);
					info = certRequest.getCertRequestInfo();
					cert = PkSsCertFactory.newSsCert(originalKey.getLength(),
							originalKey.getType(), certRequest
									.getSignatureAlgorithm().getName(), info
									.getSubjectName().getName(), 999,
							new Date(now), false,
							subjectAltNames, kUsage, extkUsage,
							"IBMJCE", keyPair,
							useShortSubjectKId);
					x509Cert = cert.getCertificate();
				} catch (IOException e) {
					e.printStackTrace();
					throw new KLMException(e);
				} catch (PkRejectionException e) {
					e.printStackTrace();
					throw new KLMException(e);
				}

			}

			APIUtil.SetAndList inputStuff = util.combineTemplatesAttrs(vNames,
					tklmAttrs);
			TreeSet<String> inputAttrs = inputStuff.getTreeSet();
			if (!inputAttrs.contains(Attribute.Types.FRESH_SIMULATION.getName())) {
				inputStuff.getList().add(new FreshSimulation(true));
				inputStuff.getSet().add(
						Attribute.Types.FRESH_SIMULATION.getName());
			}

			// The attributes are processed as a PUBLIC_KEY object, not as a certificate.
			KMIPObject kmipObject = KmipApiUtil.processKmipObject(
					ObjectType.ObjectTypes.PUBLIC_KEY.ordinal(), inputStuff.getList()
							.toArray(new Attribute[0]));
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
					"starting object" + kmipObject);

			Object creds = null;
			if (usrSession != null) {
				creds = usrSession.getCreds();
			}

			if (creds instanceof String) {
				kmipObject.setOwner((String) creds);
			}

			// Begin permission checking...
			authService.checkPermission(usrSession, KLMOperation.KMIP_Certify,
					new KMIPResourceObject(kmipObject));
			// End permission checking...

			byte[] material = null;
			try {
				// An encoding failure is audited against the keystore and reported as CTGKM0207E.
				material = x509Cert.getEncoded();
			} catch (CertificateEncodingException certEncodingEx) {
				certEncodingEx.printStackTrace();
				KLMException ex = new KLMException("CTGKM0207E");
				APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry",
						null, ks.toString(), ex);
				throw ex;
			}
			if (x509Cert.getPublicKey().equals(originalKey)) {
				KLMException ex = new KLMException("CTGKS0512E");
				APIUtil.auditKeyMgmtEventFailure(this,
						"createCertificateMetaData", null, ks.toString(), ex);
				throw ex;
			}
			Collection<List<?>> altNamesCollection = null;
			try {
				altNamesCollection = x509Cert.getIssuerAlternativeNames();
			} catch (CertificateParsingException cpe) {
				KLMException ex = new KLMException("CTGKM0207E");
				APIUtil.auditKeyMgmtEventFailure(this,
						"createCertificateMetaData", null, ks.toString(), ex);
				throw ex;
			}
			// Only the last alternative-name entry is kept.
			ArrayList<?> altNameValues = new ArrayList<Object>();
			Iterator<List<?>> altIter = null;
			if (altNamesCollection != null) {
				altIter = altNamesCollection.iterator();
				while (altIter.hasNext()) {
					altNameValues = (ArrayList<?>) ((Object) altIter.next());
				}
			}
			altNamesCollection = null;
			String issuerDN = x509Cert.getIssuerDN().getName();
			BigInteger serialNumber = x509Cert.getSerialNumber();
			Issuer issuer = new Issuer(issuerDN, serialNumber.toString(),
					altNameValues);
			String subjectDN = x509Cert.getSubjectDN().getName();
			try {
				altNamesCollection = x509Cert.getSubjectAlternativeNames();
				altNameValues = new ArrayList<Object>();
				if (altNamesCollection != null) {
					altIter = altNamesCollection.iterator();
					while (altIter.hasNext()) {
						altNameValues = (ArrayList<?>) (((Object) altIter
								.next()));
					}
				}
			} catch (CertificateParsingException e) {
				KLMException ex = new KLMException("CTGKM0207E");
				APIUtil.auditKeyMgmtEventFailure(this,
						"createCertificateMetaData", null, ks.toString(), ex);
				throw ex;
			}

			com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject subject = new com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject(
					subjectDN, altNameValues);

			// The certificate takes the public key's device type.
			int deviceType = originalKey.getDeviceType();
			Attribute name = kmipObject.getNames();

			KmipApiUtil.validateReservedChars(name);

			KLMCertificate klmCert = new KLMCertificate();
			klmCert.setCertificateMaterial(x509Cert);
			klmCert.setCertificateType(new Type(new Type.TypeValue(
					Type.CertificateType.X509.ordinal())));

			APIUtil.recordDigest(null, material, klmCert, null, ks);

			// check to see if the object has a valid usage mask
			UsageMask usageMask = kmipObject.getUsageMask();
			// A usage mask is required.
			if (usageMask == null) {
				throw new InvalidFieldException("CTGKM1538E");
			}
			klmCert.setUsageMask(usageMask);

			// The UUID is generated before storing, because the public key's new link must name
			// it.
			String uuid = UUIDFactory.getInstance().createUUID(
					"CERTIFICATE");

			klmCert.setUUID(uuid);
			klmCert.setCertificateLength(Integer.valueOf(material.length));
			klmCert.setDigitalSignatureAlgorithm(x509Cert.getSigAlgName());
			// The identifier is copied from the original key rather than derived from the
			// certificate.
			klmCert.setX509CertificateIdentifier(originalKey
					.getX509CertificateIdentifier());
			klmCert.setIssuer(issuer);
			klmCert.setSubject(subject);
			klmCert.setSerialNumber(x509Cert.getSerialNumber());
			klmCert.setIssuerName(x509Cert.getIssuerDN().getName());
			klmCert.setSubjectName(x509Cert.getSubjectDN().getName());
			klmCert.setPublicKey(pubKey);
			HashMap<String, Custom> customMap = kmipObject.getCustoms();
			if (customMap != null) {
				Iterator<Custom> iter = customMap.values().iterator();
				while (iter.hasNext()) {
					klmCert.addCustom(iter.next());
				}
			}

			TKLMUtil.setCertAlgAndLength(klmCert, pubKey);

			// let's restore as much data as we can
			klmCert.setInitialDate(new Date(now));
			klmCert.setLeaseTime(originalKey.getLeaseTime());
			if (originalKey.getApplicationSpecificInformation() != null) {
				klmCert.addApplicationSpecificInformation(originalKey
						.getApplicationSpecificInformation());
			}
			if (originalKey.getContactInformation() != null) {
				klmCert.setContactInformation(originalKey
						.getContactInformation());
			}
			// When the key has an owner, the owner recorded is the one from the request
			// attributes.
			if (originalKey.getOwner() != null) {
				klmCert.setOwner(kmipObject.getOwner());
			}
			if (kmipObject.getActivation() != null) {
				AttributeDate.AttributeDateValue value = kmipObject
						.getActivation().getValue();
				klmCert.setActivationDate(value.getDate());
			}

			if (kmipObject.getDeactivation() != null) {
				AttributeDate.AttributeDateValue value = kmipObject
						.getDeactivation().getValue();
				klmCert.setDeactivationDate(value.getDate());
			}

			klmCert.setDeviceType(deviceType);
			// manage aliasing stuff
			klmCert.setKeyStoreUuid(ks.getKeyStoreUuid());
			// The keystore name is set to the literal defaultKeyStore, while the UUID comes from
			// the key's keystore.
			klmCert.setKeyStoreName("defaultKeyStore");

			// and alias stuff. It will be updated in chooseAnCertAlias further below
			klmCert.addName(((Name) name));
			Name kmipName = klmCert.getNames();

			// The alias is taken from the first name when free, otherwise generated.
			String alias = chooseAnCertAlias(kmipName, usrSession, ks);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
					"object after choose alias" + klmCert);
			klmCert.setAlias(alias);
			klmCert.addLink(new Link((Integer) null, new Link.LinkValue(
					LinkType.PUBLIC_KEY.toString(), originalKey
							.getUUID())));

			if (kmipName == null) {
				kmipName = new Name(new Name.NameValue(
						Name.NameType.TEXT, alias));
				klmCert.addName(kmipName);
				if (serverSuppliedAttrs != null) {
					serverSuppliedAttrs.add(kmipName);
				}
			}

			// The link added to the public key names the new certificate's UUID and is returned
			// through serverSuppliedAttrs when that list is given.
			Link certLink = new Link((Integer) null, new Link.LinkValue(
					LinkType.CERTIFICATE.toString(), uuid));
			KMIPDataStoreLocal kmipStore = APIUtil.getKMIPDataStore();
			certifiedObject = kmipStore.createCertificate(klmCert);
			Link updatedCertLink = (Link) kmipStore.addAttribute(
					KMIPObject.ATTRIBUTE_OBJECT_TYPE_PUBLIC_KEY
							.getObjectType(), originalKey.getUUID(), certLink);

			if (serverSuppliedAttrs != null) {
				serverSuppliedAttrs.add(updatedCertLink);
			}

		} catch (KLMException e) {
			if (e instanceof KLMException) {
				throw e;
			} else if (e instanceof KLMAuthorizationException) {
				KLMAuthorizationException kae = (KLMAuthorizationException) e;
				throw new AuthorizationException(kae.getMessageID(),
						kae.getTokens());
			}
			throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		} catch (WSSecurityException wsSecEx) {
			wsSecEx.printStackTrace();
			throw new KLMException(wsSecEx);
		} catch (PrivilegedActionException privActionEx) {
			privActionEx.printStackTrace();
			// A KLMException raised inside a privileged action is rethrown unchanged; other causes
			// are wrapped.
			if (privActionEx.getException() instanceof KLMException) {
				throw (KLMException) privActionEx.getException();
			}
			throw new KLMException(privActionEx);
		}
		return certifiedObject;
	}

	@Override
	public String importTrustedCertificate(KLMUserSession user,
			String certFile, String fileFormat, KLMCertificate certTemplate)
			throws KLMException {
		// Adds a certificate file to the server trust store under an alias and refuses an alias
		// already present. Only the TrustStore permission is needed. The accepted declared formats
		// are Base64 and Der; Pem, which importCertificate accepts, is refused here.
		String METHOD_NAME = "importTrustedCertificate";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);

		try {
			/* Check permission first */
			TrustStore tklmTrust = new TrustStore();
			authService.checkPermission(user, KLMOperation.TrustStore,
					tklmTrust);

			if (certFile == null) {
				throw new KLMException("CTGKM0526E");
			}
			if (certTemplate == null) {
				throw new KLMException("CTGKM0522E");
			}

			String alias = certTemplate.getAlias();
			if (alias == null) {
				throw new KLMException("CTGKM0515E");
			}
			// The trimmed alias is used for the lookup, the store and the returned value.
			alias = alias.trim();

			X509Certificate cert = null;
			X509Certificate existingCert = null;
			certFile = APIUtil.getFileAbsolutePath(certFile);

			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
					"Import file absolute path is " + certFile);

			InputStream is = null;
			boolean isBase64 = false;
			boolean isDer = false;
			InputStream base64is = null;
			try {
				/*
				 * Try a Base64 decoder first, if no valid data is found, then
				 * try a DER format decoder
				 */
				is = new FileInputStream(certFile);
				base64is = APIUtil.getBase64Data(is);
				is.close();
				if (base64is != null) {
					isBase64 = true;
					is = base64is;
				} else {
					is = new FileInputStream(certFile);
				}

				/*
				 * fileFormat doesn't matter for Java call encoding/decoding. We
				 * distinguish these two types for error messaging
				 */
			} catch (IOException ex) {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
				throw new KLMException("CTGKM0543E",
						new Object[] { ex.getLocalizedMessage() }, ex);
			}

			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
					"actual file format is "
							+ (isBase64 ? "Base64" : (isDer ? "DER" : "PEM"))
							+ ", specified file format is " + fileFormat);

			// For example, declaring Base64 for a binary file, or Der for a Base64 file, fails
			// with CTGKM0542E.
			if (fileFormat != null) {
				if (!(fileFormat.equalsIgnoreCase("Base64")
						|| fileFormat.equalsIgnoreCase("Der"))) {
					throw new KLMException("CTGKM0521E",
							new Object[] { fileFormat });
				}
				if ((isBase64 && !fileFormat
						.equalsIgnoreCase("Base64"))
						|| (!isBase64 && !(fileFormat
								.equalsIgnoreCase("Der")))) {
					throw new KLMException("CTGKM0542E",
							new Object[] { fileFormat });
				}
			}

			CertificateFactory cf = null;
			try {
				// Parsed with the provider of a default Crypto, since no keystore is involved.
				cf = CertificateFactory.getInstance("X.509",
						(new Crypto()).getProviderName());
				cert = (X509Certificate) cf.generateCertificate(is);
			} catch (Exception ex) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
						"Error loading certificate data from file", ex);
				// A parse failure of Base64 input reports CTGKM0543E with the cause; binary input
				// reports CTGKM0542E for DER.
				if (isBase64) {
					throw new KLMException("CTGKM0543E",
							new Object[] { ex.getLocalizedMessage() }, ex);
				}
				throw new KLMException("CTGKM0542E", new Object[] { "DER" }, ex);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
					"Certificate to import: \n" + cert.toString());

			// try to get the certificate from the trust store
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "search " + alias
					+ " in trust store " + tklmTrust);
			// An existing entry under the alias stops the import with CTGKM0540E.
			existingCert = tklmTrust.getCertificate(alias);
			if (existingCert != null) {
				debug.trace(
						"klmapi",
						CLASS_NAME,
						METHOD_NAME,
						"Found a matched truststore certificate, do not import. Keystore entry: "
								+ existingCert);
				throw new KLMException(pr.getFormattedString("CTGKM0540E",
						new Object[] { alias }));
			}

			// No existing certificate, do a new import
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
					"No matched truststore certificate, this is a new certificate to import");
			// Writes into the trust store; the audit records name the file tklmTruststore.jceks.
			tklmTrust.setCertificate(alias, cert);
			auditSuccess("addTrustStoreEntry", certFile, "tklmTruststore.jceks",
					pr.getString("CTGKM0504I") + alias);

			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
					"create certificate entry in database: " + cert);

			if (cert == null) {
				return null;
			}
			
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
					"successfully imported trusted certificate, alias="
							+ alias);
		
			
			return alias;
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
					"Exception: " + e.getMessage(), e);
			// When the exception has no localized message, the stack trace text is audited
			// instead, so the record is never empty.
			String localisedMessage = e.getLocalizedMessage();
			if (localisedMessage == null) {
				StringWriter traceWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(traceWriter));
				localisedMessage = traceWriter.toString();
			}
			auditFailure("addTrustStoreEntry", certFile, "tklmTruststore.jceks",
					localisedMessage);
			throw e;
		} finally {
			debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		}

	}
	
	// TRUST STORE OPERATIONS
	
	@Override
	public Collection<KLMCertificate> searchTrustedCertificates(KLMUserSession user, String certAlias) throws KLMException {
		// Lists trust store entries as KLMCertificate views built in memory; nothing is written. A
		// null or blank alias lists every entry.
		final String METHOD_NAME= "searchTrustedCertificates";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		try {
			TrustStore tklmTrust = new TrustStore();
			authService.checkPermission(user, KLMOperation.TrustStore, tklmTrust);
			
			if (certAlias != null) {
				certAlias = certAlias.trim();
				if (certAlias.equals("")) certAlias = null;
			}
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Certificate to display: " + (certAlias==null ? "all" : certAlias) + "\n");
			
			Map<String, X509Certificate> trustedCerts = new HashMap<String, X509Certificate>();
			
			// try to retrieve the certificate with the specified alias from the trust store
			if (certAlias == null) {
				// retrieve all certificates from the trust store
				trustedCerts = tklmTrust.getCertificates();
			} else {
				// retrieve the specified certificate. Add the certificate to the map of certificate if it was found.
				trustedCerts = new HashMap<String, X509Certificate>(); 
				// A missing alias leaves the map empty and gives an empty list, not an error.
				X509Certificate cert = tklmTrust.getCertificate(certAlias); 
				if (cert != null) {
					trustedCerts.put(certAlias, cert);
				}
			}
			
			if (trustedCerts.isEmpty()){
				return new ArrayList<KLMCertificate>();
			}
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "successfully retrieved trusted certificate, alias=" + (certAlias==null ? "all" : certAlias) + "\n");
			
			List<KLMCertificate> klmCerts = new ArrayList<KLMCertificate>();
			for (Map.Entry<String, X509Certificate> entry : trustedCerts.entrySet()) {
				String alias = entry.getKey();
				X509Certificate cert = entry.getValue();
				KLMCertificate klmCert = new KLMCertificate();
				KLMCertificateTemplate certTemplate = null;
				TemplateService templateService = ServiceFactory.getTemplateService();
				// Each view starts from the default certificate template, then takes dates, names,
				// serial number and material from the certificate.
				certTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS"); 
				Date currentDate = new Date();
				klmCert = APIUtil.fillInWithCertTemplate(certTemplate, currentDate, cert.getNotBefore(), cert.getNotAfter());	// set notBefore, notAfter
				klmCert.setAlias(alias);
				klmCert.setActivationDate(cert.getNotBefore());
				klmCert.setDeactivationDate(cert.getNotAfter());
				klmCert.setIssuerName(cert.getIssuerX500Principal().getName());
				klmCert.setSubjectName(cert.getSubjectX500Principal().getName());
				klmCert.setSerialNumber(cert.getSerialNumber());
				klmCert.setCertificateMaterial(cert);
				// calc hash value
				byte[] hashData = new Crypto().calculateHashValue(cert.getSignature(), "SHA256");
				klmCert.setHashValue(hashData);
				klmCert.setTrusted(KLMCertificate.TRUSTED);
				klmCerts.add(klmCert);
			}
			return klmCerts;
		} finally {
			debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		}
	}

	@Override
	public void deleteTrustedCertificate(KLMUserSession user, String certAlias) throws KLMException {
		// Removes a trust store entry by trimmed alias after the TrustStore permission check. A
		// null alias is CTGKM0515E, and failures are audited the same way as imports.
		final String METHOD_NAME= "deleteTrustedCertificate";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		try {
			TrustStore tklmTrust = new TrustStore();
			authService.checkPermission(user, KLMOperation.TrustStore, tklmTrust);
			if (certAlias == null) {
				throw new KLMException("CTGKM0515E"); // no alias has been specified
			}
			certAlias = certAlias.trim();
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Certificate to delete: " + certAlias + "\n");
			
			tklmTrust.deleteCertificate(certAlias);
			auditSuccess("removeTrustStoreEntry", certAlias, "tklmTruststore.jceks");
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Exception: " + e.getMessage(),e);
			
			String localisedMessage = e.getLocalizedMessage();	
			if (localisedMessage == null) {
				StringWriter traceWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(traceWriter));
				localisedMessage = traceWriter.toString();
			}
			auditFailure("removeTrustStoreEntry", certAlias, "tklmTruststore.jceks", localisedMessage);
			throw e;
		} finally {
			debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		}
	}

	@Override
	public void exportCertificate(KLMUserSession user, String exportFileName, String exportCertFormat, String certUUID)
			throws KLMException {
		// Writes a stored certificate, found by UUID, to a new file in Base64 with BEGIN and END
		// lines or in raw DER. It refuses to overwrite files and needs Certificate_Export on at
		// least one of the certificate's device types.
		debug.entry("klmapi", CLASS_NAME, "exportCertificate");
		// Check the file name 
		if ( exportFileName== null ){
			// A null file name is audited and rejected before the path is resolved.
			KLMException ex = new KLMException("CTGKM0526E");//file name empty
			auditFailure("exportKeyStoreEntry", certUUID, null, ex);
			throw ex;
		}
		exportFileName = APIUtil.getFileAbsolutePath(exportFileName);
			
		//file already existed
		File temp = new File (exportFileName);
		// An existing file is never overwritten.
		if (temp.exists()){
			debug.trace("klmapi", CLASS_NAME, "exportCertificate", exportFileName+ " already exists");
			authService.getAccessibleResources(user, KLMOperation.Certificate_Export);
			KLMException ex = new KLMException("CTGKM0571E", new Object[]{exportFileName});
			auditFailure("exportKeyStoreEntry", certUUID, null, ex);
			throw ex;
			} 
			
		//Check whether it is in the base64 format
		boolean base64 =false;
		// The format defaults to Base64; only Base64 and der are accepted, in any letter case.
		if( exportCertFormat== null ){
			exportCertFormat = "Base64";
			base64 =true;
		}
		
		else if (exportCertFormat.equalsIgnoreCase("Base64")){
			base64 = true;
		}
		else if (exportCertFormat.equalsIgnoreCase("der")){
			base64 = false;
			
		}else{
			authService.getAccessibleResources(user, KLMOperation.Certificate_Export);
			KLMException ex = new KLMException("CTGKM0521E",new Object[]{exportCertFormat});	// requested format does not match an available format: {0} 
			auditFailure("exportKeyStoreEntry", certUUID, null, ex);
			throw ex;
			}
		
		KLMCertificate klmCert= null;
		try {
			// Lookup failures and a missing certificate both run the accessible-resource query
			// before the error is raised.
			klmCert = APIUtil.getKMIPDataStore().getCertificate(certUUID,  KmipEntityInterface.LOOKUP_TYPE.UUID.name());
		} catch (KLMException ex) {
			//certificate not found by uuid in database
			authService.getAccessibleResources(user, KLMOperation.Certificate_Export);
			throw ex;
		}
		if ( klmCert==null ){
			authService.getAccessibleResources(user, KLMOperation.Certificate_Export);
			KLMException ex = new KLMException("CTGKM0530E"); //certificate not found in database
			auditFailure("exportKeyStoreEntry", certUUID, null, ex);
			throw ex;
		}
		List<Integer> devTypeInt = klmCert.getDeviceTypes(); 
		if ((devTypeInt.size() != 1)) {
			// The certificate is associated with mutiple device types. Check permission to export a certificate 
			// until permission has been granted to one of those device types. 
			// If permission is denied, the exception for the last device type will be thrown.
			boolean hasPermission = false;
			KLMAuthorizationException authEx = null;
			for (int i=0; i < devTypeInt.size(); i++) {
				KLMDeviceType dType = new KLMDeviceType();
				dType.setInstanceId(devTypeInt.get(i));
				KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
				try {
					authService.checkPermission(user, KLMOperation.Certificate_Export, dtypeObj);
					hasPermission = true;
					break;
				} catch (KLMAuthorizationException ex) {
					authEx = ex;
					// remember exception and try the next device type
				}
			}
			if (!hasPermission) {
				throw authEx;
			}
		} else { 
			// The certificate is associated with only one device type. Check permission to export a certificate.
			KLMDeviceType dType = new KLMDeviceType();
			dType.setInstanceId(devTypeInt.get(0));
			KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.Certificate_Export, dtypeObj);
		}

		String certAlias = klmCert.getAlias();
		String storeName = klmCert.getKeyStoreName();	 
		debug.trace("klmapi", CLASS_NAME, "exportCertificate","klmcert is "+klmCert+", storeName is "+storeName +", certAlias is "+certAlias );
        
	   
		
		// Certificate material is fetched by alias alone, without the keystore name.
		X509Certificate x509Cert =	APIUtil.getDataStore().getCertificateMaterialByAlias(certAlias).getCertificateMaterial();
        if ( x509Cert == null ){
        	//entry not found in keystore
        	KLMException ex = new KLMException("CTGKM0544E");
        	auditFailure("exportKeyStoreEntry", certUUID, null, ex);
			throw ex;
        }
        byte[] encodedCert = null;
        try {
			encodedCert =  x509Cert.getEncoded();
		} catch (CertificateEncodingException ex) {
			//cannot get the encoded value of the certificate,
			debug.trace("klmapi", CLASS_NAME, "exportCertificate", ex);
			KLMException ex2 = new KLMException(pr.getString("CTGKM0545E")+ ex.getLocalizedMessage(),ex);
			auditFailure("exportKeyStoreEntry", klmCert.getAlias(), klmCert.getKeyStoreName(), ex2);
			throw ex2;
		}
		try {
			// Any write failure is reported with the CTGKM0545E text plus the cause and audited
			// with the alias and keystore.
			writeCertificate(exportFileName,encodedCert,base64);
		} catch (IOException ex) {
			//cannot print to the file
			debug.trace("klmapi", CLASS_NAME, "exportCertificate", ex);
			KLMException ex2 = new KLMException(pr.getString("CTGKM0545E")+ ex.getLocalizedMessage(),ex);
			auditFailure("exportKeyStoreEntry", klmCert.getAlias(), klmCert.getKeyStoreName(), ex2);
			throw ex2;
		} catch (Exception ex) {
			//cannot write the certificate
			debug.trace("klmapi", CLASS_NAME, "exportCertificate", ex);
			KLMException ex2 = new KLMException(pr.getString("CTGKM0545E")+ ex.getLocalizedMessage(),ex);
			auditFailure("exportKeyStoreEntry", klmCert.getAlias(), klmCert.getKeyStoreName(), ex2);
			throw ex2;
		} 
		auditSuccess("exportKeyStoreEntry", klmCert.getAlias(), klmCert.getKeyStoreName());
		debug.exit("klmapi", CLASS_NAME, "exportCertificate");
		
		
	}
	/**
	 * Base64 output is a BEGIN line ending in CRLF, the encoder's output, and an END line with no
	 * trailing line break. DER output is the raw bytes.
	 */
	private void writeCertificate(String fileName,byte[] encodedCert, boolean base64) throws IOException{
		debug.entry("klmapi", CLASS_NAME, "writeCertificate");
		if (base64){
			//the prefix        -----BEGIN CERTIFICATE-----
			FileOutputStream fos = new FileOutputStream(fileName);
			PrintStream out = new PrintStream(fos);
			BASE64Encoder encoder  = new BASE64Encoder(); 
			try {
				// The marker lines are written as ISO-8859-1 bytes, falling back to the platform
				// default if that encoding is refused.
				out.write("-----BEGIN CERTIFICATE-----\r\n".getBytes("8859_1"));
			} catch (Exception e) {//UnsupportedEncodingException
				out.write("-----BEGIN CERTIFICATE-----\r\n".getBytes());
			} 
			// encodeBuffer writes the Base64 text straight to the stream between the markers.
			encoder.encodeBuffer(encodedCert, out);
			//the suffix          -----END CERTIFICATE-----
			try {
				out.write("-----END CERTIFICATE-----".getBytes("8859_1"));
			} catch (Exception e) {//UnsupportedEncodingException
				out.write("-----END CERTIFICATE-----".getBytes());			}
		// Closing the print stream also closes the file stream under it.
		out.close();
		}else{
			//binary
			FileOutputStream fos = new FileOutputStream(fileName);
			fos.write(encodedCert);
			fos.close();
			
		}
			debug.exit("klmapi", CLASS_NAME, "writeCertificate");
	}
	
	
	// AUDIT FACILITY
    /**
     * This routine logs an audit record for a key lifecycle management service
     * action.  The record is logged for a "success".
     * 
     * @param action The API service operation being audited. This information
     *      is stored in the audit record as the requested "action".
     * @param keyInfo Key or certificate associated with the service
     *      action (if known).
     * @param keyDB Key store associated with the service action.
     */
    private void auditSuccess(String action, String keyInfo, String keyDB) {
		// Records only when audit exists and success auditing for key_management is on. A
		// recording failure is traced and does not reach the caller.
		if (audit == null) {
			// without any audit support we cannot do auditing
			return;
		}
    	try {
			if (audit.isOn("key_management", "success")) {
				MgmtKey_Event event = new MgmtKey_Event(this, action, APIUtil.getCallerId(), true,
						keyInfo, keyDB);
				audit.record(event);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + e.getMessage(),
					e);
		}
	}

    /**
     * This routine logs an audit record for a key lifecycle management service
     * action.  The record is logged for a "success".
     * 
     * @param action The API service operation being audited. This information
     *      is stored in the audit record as the requested "action".
     * @param keyInfo Key or certificate associated with the service
     *      action (if known).
     * @param keyDB Key store associated with the service action.
     * @param mesg Additional information stored in the audit message
     */
    private void auditSuccess(String action, String keyInfo, String keyDB, String mesg) {
		// Same as the three-argument form, with the extra message set on the event.
		if (audit == null) {
			// without any audit support we cannot do auditing
			return;
		}
    	try {
			if (audit.isOn("key_management", "success")) {
				MgmtKey_Event event = new MgmtKey_Event(this, action, APIUtil.getCallerId(), true,
						keyInfo, keyDB);
				event.setAuditMsg(mesg);
				audit.record(event);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + e.getMessage(),
					e);
		}
	}

    /**
     * This routine logs an audit record for a key lifecycle management service
     * action.  The record is logged for a "failure".
     * 
     * @param action The API service operation being audited. This information
     *      is stored in the audit record as the requested "action".
     * @param keyInfo Key or certificate associated with the service
     *      action (if known).
     * @param keyDB Key store associated with the service action.
     * @param e Exception thrown that caused the failure.  Message
     *      is logged in the audit record.   
     */
    private void auditFailure(String action, String keyInfo, String keyDB, Throwable e) {
        // A KLMException supplies its message ID and tokens; any other throwable supplies its
        // localized message and no tokens.
        String messageId = e instanceof KLMException ? ((KLMException)e).getMessageID() : e.getLocalizedMessage();
        Object tokens[] = e instanceof KLMException ? ((KLMException)e).getTokens() : null;
        // The target overload writes only the message ID to the event; the tokens are not
        // recorded.
        auditFailure(action, keyInfo, keyDB, messageId, tokens);
	}
   /**
    * This routine logs an audit record for a key lifecycle management service
    * action.  The record is logged for a "failure".
    * 
    * @param action The API service operation being audited. This information
    *      is stored in the audit record as the requested "action".
    * @param keyInfo Key or certificate associated with the service
    *      action (if known).
    * @param keyDB Key store associated with the service action.
    * @param messageId Message logged in the audit record.
    * @param messageArgs Message arguments.
    */
   private void auditFailure(String action, String keyInfo, String keyDB, String messageId, Object messageArgs[] ) {
       // Same recording rules as auditSuccess, but using the failure switch.
       if (audit == null) {
    	   // without any audit support we cannot do auditing
    	   return;
       }
   	try {
   		if (audit.isOn("key_management", "failure")) {
   			MgmtKey_Event event = new MgmtKey_Event(this, action, APIUtil.getCallerId(), false,
   					keyInfo, keyDB);
   			event.setAuditMsg(messageId);
   			audit.record(event);
   		}
   	} catch (KLMException e) {
   		debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + e.getMessage(),
   				e);
   	}
   }

    /**
     * This routine logs an audit record for a key lifecycle management service
     * action.  The record is logged for a "failure".
     * 
     * This method logs an unmodified message. For methods that need
     * to externalize the message, the PropertyResource.getString method
     * should be used to externalize the message and pass the message.
     * 
     * @param action The API service operation being audited. This information
     *      is stored in the audit record as the requested "action".
     * @param keyInfo Key or certificate associated with the service
     *      action (if known).
     * @param keyDB Key store associated with the service action.
     * @param message The internal KMS message
     *   A CTGKM Message ID, if available, should be included in the message
     */
    private void auditFailure(String action, String keyInfo, String keyDB, String message) {
        // The message is stored as given, without lookup in the message bundle.
        if (audit == null) {
            // without any audit support we cannot do auditing
            return;
        }
        try {
            if (audit.isOn("key_management", "failure")) {
                MgmtKey_Event event = new MgmtKey_Event(this, action, APIUtil.getCallerId(), false,
                        keyInfo, keyDB);
                event.setAuditMsg(message);
                audit.record(event);
            }
        } catch (KLMException e) {
            debug.trace("klmapi", CLASS_NAME, "auditFailure", 
                    "Error logging Audit Event: \n" + e.getMessage(),e);
        }
    }
    
    // LIFECYCLE state checking
    
    /**
     * Dates must be in this order:
     * activation date < expiration date < retirement date < destroy date
     * If one date is not specified it can be skipped.
     * 
     * @param activationDate
     * @param expirationDate
     * @param retirementDate
     * @param destroyDate
     * @return true, if dates are in order
     */
    private boolean datesInOrder(
			Date activationDate, 
			Date expirationDate, 
			Date retirementDate, 
			Date destroyDate) {
		
		// Every non-null pair must be strictly ordered, so equal dates fail. Activation on day 5
		// and destroy on day 5 give false; activation on day 5, retirement null and destroy on day
		// 6 give true.
		debug.trace("klmapi", CLASS_NAME, "datesInOrder", 
				"compare date time: " + 
				"activation date="+activationDate + 
				", expiration date=" + expirationDate +
				", retirement date="+retirementDate + 
				", destroy date="+destroyDate
				);

		if (activationDate != null) {
			if (expirationDate != null && !activationDate.before(expirationDate)) return false;
			if (retirementDate != null && !activationDate.before(retirementDate)) return false;
			if (destroyDate != null && !activationDate.before(destroyDate)) return false;
		}
		if (expirationDate != null) {
			if (retirementDate != null && !expirationDate.before(retirementDate)) return false;
			if (destroyDate != null &&!expirationDate.before(destroyDate)) return false;
		}
		if (retirementDate != null && destroyDate != null && !retirementDate.before(destroyDate)) return false;
		return true;
	}

	/**
	 * Checks whether currentDate lies after every non-null date in earlierDates
	 * and not after any non-null date in laterDates.
	 * 
	 * @param earlierDates dates before currentDate
	 * @param currentDate the current date
	 * @param laterDates dates after currentDate
	 * @return true, if currentDate lies between the given dates
	 */
	private boolean isValidState(Date[] earlierDates, Date currentDate, Date[] laterDates) {
		// currentDate must be strictly after each earlier date and not after any later date, so a
		// date equal to a later date still passes. Null arrays and null entries are skipped.
		if (earlierDates != null) {
			for (int i=0; i<earlierDates.length; i++) {
				if (earlierDates[i] != null && !currentDate.after(earlierDates[i])) return false;
			}
		}
		if (laterDates != null) {
			for (int i=0; i<laterDates.length; i++) {
				if (laterDates[i] != null && currentDate.after(laterDates[i])) return false;
			}
		}
		return true;
	}
	
	/**
	 * 
	 * @param expirationDate
	 * @param klmKey
	 * @param validityPeriod
	 * @throws KLMException Validity Period in expiration date is earlier than key activation date
	 * @throws KLMException Validity Period in expiration date is later than key deactivation date
	 * @throws KLMException Validity Period in expiration date is later than key destroy date
	 */
	private void checkExpirationDate(Date expirationDate, com.ibm.tklm.common.vobjects.KLMKey klmKey, int validityPeriod) throws KLMException {
		// Delegates to checkDate with the key's dates.
		checkDate(expirationDate, klmKey.getActivationDate(), klmKey.getDeactivationDate(), klmKey.getDestroyDate(), validityPeriod);
	}

	/**
	 * 
	 * @param expirationDate
	 * @param klmCert
	 * @param validityPeriod
	 * @throws KLMException Validity Period in expiration date is earlier than certificate activation date
	 * @throws KLMException Validity Period in expiration date is later than certificate deactivation date
	 * @throws KLMException Validity Period in expiration date is later than certificate destroy date
	 */
	private void checkExpirationDate(Date expirationDate, com.ibm.tklm.common.vobjects.KLMCertificate klmCert, int validityPeriod) throws KLMException {
		// Same check using the certificate's dates.
		checkDate(expirationDate, klmCert.getActivationDate(), klmCert.getDeactivationDate(), klmCert.getDestroyDate(), validityPeriod);
	}

	/**
	 * 
	 * @param expirationDate
	 * @param activationDate
	 * @param deactivationDate
	 * @param destroyDate
	 * @param validityPeriod
	 * @throws KLMException Validity Period in expiration date is earlier than activation date
	 * @throws KLMException Validity Period in expiration date is later than deactivation date
	 * @throws KLMException Validity Period in expiration date is later than destroy date
	 */
	private void checkDate(Date expirationDate, Date activationDate, Date deactivationDate, Date destroyDate, int validityPeriod) 
			throws KLMException {
		// Equal dates pass each test; only a strictly earlier or later expiration fails.
		// validityPeriod is used only as the message token.
		if (activationDate != null && expirationDate.before(activationDate)) {
			throw new KLMException("CTGKM0546E", new Object[]{new Integer(validityPeriod)});// Validity Period in expiration date is earlier than activation date {0} days.			
		}
		if (deactivationDate != null && expirationDate.after(deactivationDate)) {
			throw new KLMException("CTGKM0547E", new Object[]{new Integer(validityPeriod)});// Validity Period in expiration date is later than deactivation date {0} days.
		}
		if (destroyDate != null && expirationDate.after(destroyDate)) {
			throw new KLMException("CTGKM0548E", new Object[]{new Integer(validityPeriod)});// Validity Period in expiration date is later than destroy date {0} days.
		}
	}
    
    /**
     * Dumps the values of a DN to the log.
     * @param dn
     * @param text
     */
    private void dumpDN(String dn, String text) {
    	// Trace-only helper. It writes the DN in several RFC forms and per RDN, then rebuilds it
    	// from the RDNs, last to first. A parse failure is traced and otherwise ignored.
    	try {
			X500Name subjectName = new X500Name(dn);
			debug.trace("klmapi", CLASS_NAME, "dumpDN", text + " = \"" + dn + "\", X500name(..).toString=" + subjectName.toString() 
					+ "\n X500Name(..).getRFC2253Name=" + subjectName.getRFC2253Name() 
					+ "\n X500Name(..).RFC2253CanonicalName=" + subjectName.getRFC2253CanonicalName());
			
			StringBuffer buf = new StringBuffer(128);
			for( int idx = subjectName.size()-1; idx >= 0; idx-- ) {
				RDN rdn = subjectName.getRDN(idx);
				debug.trace("klmapi", CLASS_NAME, "dumpDN", "RDN[" + idx + "] = toString = " + rdn.toString()
						+ ", toRFC1779String = " + rdn.toRFC1779String()
						+ ", toRFC2253String = " + rdn.toRFC2253String()
						+ ", toRFC2253String(true) = " + rdn.toRFC2253String(true)
						+ ", toRFC2253String(false) = " + rdn.toRFC2253String(false)
						);
				buf.append(rdn.toString());
				if (idx != 0 ) {
					buf.append(',');
				}				
			}
			debug.trace("klmapi", CLASS_NAME, "dumpDN", "converted DN string="+buf 
					+ "\n X500Name(converted).getRFC2253Name=" + new X500Name(buf.toString()).getRFC2253Name()
					+ "\n X500Name(converted).RFC2253CanonicalName=" + new X500Name(buf.toString()).getRFC2253CanonicalName()
					);
		} catch (IOException e) {
    		debug.trace("klmapi", CLASS_NAME, "dumpDN", "Error converting DN string \"" + dn + "\" to DN", e);
		}
	}
    
    private void checkMatchingCert(KLMCertificate klmCert, X509Certificate cert) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "checkMatchingCert");
		// Both names are parsed first; a parse failure is CTGKM0517E.
		String subjectName = klmCert.getSubjectName();
    	String newName = cert.getSubjectX500Principal().getName();
    	dumpDN(subjectName, "KLMCertificate.getSubjectName()");
    	dumpDN(newName, "X509Certificate.getSubjectX500Principal().getName()");
    	// check subject name
		X500Name subName = null;
		X500Name subName2 = null;
		try {
			subName = new X500Name(subjectName);
			subName2 = new X500Name(newName);
		} catch (IOException ex) {
			debug.trace("klmapi", CLASS_NAME, "checkMatchingCert", ex);
			throw new KLMException("CTGKM0517E");
		}
		// the names match if any of these comparisons succeeds
		boolean comp1 = subName.equals(subName2);
		// comp2 ignores case in the toString form, so names that differ only in letter case match
		// here.
		boolean comp2 = subName.toString().equalsIgnoreCase(subName2.toString());
		String name1 = subName.getRFC2253Name();
		String name2 = subName2.getRFC2253Name();
		boolean comp3 = name1.equals(name2);
		String name3 = subName.getRFC1779Name();
		String name4 = subName2.getRFC1779Name();
		boolean comp4 = name3.equals(name4);
		debug.trace("klmapi", CLASS_NAME, "checkMatchingCert", 
				"X500Name.equals: " + comp1 + 
				"X500Name.toString.equals: " + comp2 + 
				"\nrfc2253.equals: " + comp3 + " (" + name1 + "; " + name2 + ")" +
				"\nrfc1779.equals: " + comp4 + " (" + name3 + "; " + name4 + ")"			
				);	
		// The import is refused with CTGKM0549E only when all four comparisons fail.
		if (!comp1 && !comp2 && !comp3 && !comp4) {
			debug.trace("klmapi", CLASS_NAME, "checkMatchingCert", "subject names do not match, name in cert:"+subName2.getRFC2253Name()+", name in database:"+subName.getRFC2253Name());
			throw new KLMException("CTGKM0549E");
		}
		debug.exit("klmapi", CLASS_NAME, "checkMatchingCert");
	}

	private boolean verifyKeyCert(KLMKey[] keys, X509Certificate cert)
			throws KLMException {
		// Returns true when any private key in keys pairs with the certificate's public key.
		// Public keys are skipped, so an array with no private key returns false.
		debug.entry("klmapi", CLASS_NAME, "verifyKeyCert");
		PublicKey pubKey = cert.getPublicKey();
		boolean verified = false;
		Crypto crypto = null;
		for (int i = 0; i < keys.length; i++) {
			String keyType = keys[i].getType();
			debug.trace("klmapi", CLASS_NAME,
					"verifyKeyCert", "keys[" + i + "]:" + keys[i]);
			// Private keys are recognized by a type name containing PRIVATE_KEY.
			if (keyType.contains(ObjectType.ObjectTypes.PRIVATE_KEY.name())) {
				PrivateKey privKey = null;
				try {
					KLMKeyStore klmStore = APIUtil.getDataStore()
							.getKeyStoreMeta(keys[i].getKeyStoreName());
					debug.trace("klmapi",
							CLASS_NAME, "verifyKeyCert",
							"Get the keystore meta: " + klmStore);
					crypto = new Crypto(klmStore);
					// Material is fetched by alias and private-key type, and the first result is
					// used.
					KLMKey[] privKeys = APIUtil.getDataStore()
							.getKeyMaterialByAlias(keys[i].getAlias(),
									ObjectType.ObjectTypes.PRIVATE_KEY);
					privKey = (PrivateKey) privKeys[0].getKeyMaterial();
					debug.trace("klmapi",
							CLASS_NAME, "verifyKeyCert",
							"Get the private key material from keystore");
				} catch (Exception ex) {
					debug.trace("klmapi",
							CLASS_NAME, "verifyKeyCert",
							ex);
					// Any failure loading the keystore metadata or key material is CTGKM0585E.
					throw new KLMException("CTGKM0585E", ex);
				}
				try {
					// A pairing error counts as no match, and the loop moves on.
					if (crypto.verifyKeyPair(privKey, pubKey)) {
						verified = true;
						break;
					}
				} catch (Exception ex) {
				}
			}
		}
		debug.exit("klmapi", CLASS_NAME, "verifyKeyCert");
		return verified;
	}

	private void deleteKeyGroupEntry(KLMCertificate klmCert)
			throws KLMException {
		// remove the certificate from each of its key groups
		GroupServiceImpl groupService = new GroupServiceImpl();

		// Group ids come from the certificate; a null collection means no groups, and nothing is
		// removed.
		Collection<String> groups = klmCert.getCertGroupIDs();
		debug.trace("klmapi", CLASS_NAME,
				"deleteKeyGroupEntry", "get cert group ids");
		if (groups != null) {

			for (Iterator it = groups.iterator(); it.hasNext();) {
				String groupId = (String) it.next();
				debug.trace("klmapi", CLASS_NAME,
						"deleteKeyGroupEntry", "get cert group id" + groupId);
				KLMKeyGroup keyGroup = new KLMKeyGroup();
				keyGroup.setUuid(groupId);

				// Each group is identified only by its UUID in a fresh KLMKeyGroup.
				groupService.deleteGroupEntry(klmCert, keyGroup);
			}
		} else {
			debug.trace("klmapi", CLASS_NAME,
					"deleteKeyGrouspEntry",
					"this cert does not belong to any key group");
		}
	}

	private boolean checkCCAFlag() throws KLMException {

		// Re-initializes the configuration from the file on every call, so edits take effect on
		// the next call. A missing setting means false; only true, in any letter case, enables
		// CCA.
		debug.entry("klmapi", CLASS_NAME, "checkCCAFlag");
		String configRoot = null;
		try {
			configRoot = TKLMUtil.getConfigLocation();
		} catch (Exception e) {
			throw new KLMException(e.getMessage(), e);
		}
		String configFile = TKLMUtil.CONFIG_FILE;
		String configName = configRoot + configFile;

		Config config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
		debug.trace("klmapi", CLASS_NAME, "checkCCAFlag",
				"Initializing configuration file: " + configName);
		config.init(configName);

		Object flagObj = config.get("requireHardwareProtectionForSymmetricKeys");

		if (flagObj == null) {
			debug.exit("klmapi", CLASS_NAME, "checkCCAFlag", false);
			return false;
		}

		String flag = flagObj.toString();
		if (flag.equalsIgnoreCase("true")) {
			debug.exit("klmapi", CLASS_NAME, "checkCCAFlag", true);
			return true;
		}
		debug.exit("klmapi", CLASS_NAME, "checkCCAFlag", false);
		return false;
	}

	private boolean getUseSHA2Flag() throws KLMException {

		// Also reads the file on each call. A missing setting means SHA-2 is used; any present
		// value other than true, such as false or yes, selects the SHA-1 algorithms.
		debug.entry("klmapi", CLASS_NAME, "getUseSHA2Flag");
		String configRoot = null;
		try {
			configRoot = TKLMUtil.getConfigLocation();
		} catch (Exception e) {
			throw new KLMException(e.getMessage(), e);
		}
		String configFile = TKLMUtil.CONFIG_FILE;
		String configName = configRoot + configFile;

		Config config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
		debug.trace("klmapi", CLASS_NAME, "getUseSHA2Flag",
				"Initializing configuration file: " + configName);
		config.init(configName);

		Object flagObj = config.get("requireSHA2Signatures");

		if (flagObj == null) {
			debug.exit("klmapi", CLASS_NAME, "getUseSHA2Flag", true);
			return true;
		}

		String flag = flagObj.toString();
		if (flag.equalsIgnoreCase("true")) {
			debug.exit("klmapi", CLASS_NAME, "getUseSHA2Flag", true);
			return true;
		}
		debug.exit("klmapi", CLASS_NAME, "getUseSHA2Flag", false);
		return false;
	}

	private void modifyKeyTemplateForZOS(KLMKeyStore keystore,
			KLMKeyTemplate template, boolean useCCA) throws KLMException {
		/*
		 * On z/OS, a JCERACFKS keystore, or a JCECCARACFKS keystore used
		 * without CCA, is limited to a key size of 1024.
		 */
		debug.entry("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
		// Acts only when os.version is exactly 01.09.00 and os.name is z/OS; everywhere else the
		// template is left untouched.
		String OSVersion = System.getProperty("os.version");
		String OSName = System.getProperty("os.name");
		debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS",
				"OS Version: " + OSVersion);
		debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS",
				"OS Name: " + OSName);

		// Missing OS properties, template or keystore leave the default key size.
		if (OSName == null || OSVersion == null || template == null
				|| keystore == null) {
			debug.trace("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS",
					"Using default key size.");
			debug.exit("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
			return;
		}

		if (OSVersion.equalsIgnoreCase("01.09.00")
				&& OSName.equalsIgnoreCase("z/OS")) {
			DataStoreLocal store = APIUtil.getDataStore();

			String keyStoreType = null;

			if (keystore != null) {
				debug.trace(
						"klmapi",
						CLASS_NAME,
						"modifyKeyTemplateForZOS",
						"Searching for metadata for keystore: "
								+ keystore.getKeyStoreName());
				// The keystore type is read from stored metadata by keystore name.
				KLMKeyStore klms = store.getKeyStoreMeta(keystore
						.getKeyStoreName());
				if (klms != null)
					keyStoreType = klms.getKeyStoreType();
				else
					debug.trace(
							"klmapi",
							CLASS_NAME,
							"modifyKeyTemplateForZOS",
							"Keystore metadata is null");
			} else {
				debug.trace("klmapi",
						CLASS_NAME,
						"modifyKeyTemplateForZOS", 
						"Keystore is null");
			}

			debug.trace("klmapi", CLASS_NAME,
					"modifyKeyTemplateForZOS", "useCCA: " + useCCA);
			debug.trace("klmapi", CLASS_NAME,
					"modifyKeyTemplateForZOS", "Keystore type: " + keyStoreType);

			// A JCERACFKS keystore always gets 1024; a JCECCARACFKS keystore gets 1024 only when
			// CCA is not in use.
			if (keyStoreType.equalsIgnoreCase("JCERACFKS")) {
				debug.trace("klmapi", CLASS_NAME,
						"modifyKeyTemplateForZOS",
						"Using key size of 1024 scenerio 1");
				template.setKeysize(1024);
			} else if (keyStoreType.equalsIgnoreCase("JCECCARACFKS")
					&& !useCCA) {
				// useCCA comes from the configuration flag read by checkCCAFlag
				debug.trace("klmapi", CLASS_NAME,
						"modifyKeyTemplateForZOS",
						"Using key size of 1024 scenerio 2");
				template.setKeysize(1024);
			} else {
				debug.trace("klmapi", CLASS_NAME,
						"modifyKeyTemplateForZOS",
						"Using default key size of " + template.getKeysize());
			}
			debug.exit("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
		} else {
			debug.trace("klmapi", CLASS_NAME,
					"modifyKeyTemplateForZOS",
					"Using default key size of " + template.getKeysize());
			debug.exit("klmapi", CLASS_NAME, "modifyKeyTemplateForZOS");
		}
	}

	@Override
	public byte[] generateCertRequest(KLMUserSession user, String appUsage,
			String alias, String keyStoreName, String commonName, String ou,
			String organization, String locality, String state, String zipcode,
			String country, int validity, KLMKeyStore keystore, String algorithm)
			throws KLMException {
		// The audit action starts as addKeyStoreEntry and changes to createCertificateMetaData
		// when the store write fails; the outer catch audits under whichever is current.
		String auditAction = "addKeyStoreEntry";
		try {
			// Usage validation and the CertRequest_Create permission check come first, inside the
			// try, so their failures are audited too.
			KLMDeviceType dType = APIUtil.validateCertUsage(appUsage);
			KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);

			authService.checkPermission(user,
					KLMOperation.CertRequest_Create, dtypeObj);

			// The common name must be non-blank and at most 256 characters.
			if (commonName == null || commonName.trim().length() == 0) {
				throw new KLMException("CTGKM0516E");
			}
			
			if (commonName.length() > 256) {
				throw new KLMException("CTGKM0940E");
			}
			
			if (alias == null || alias.trim().length() == 0) {
				throw new KLMException("CTGKM0515E");
			}

			if (appUsage == null) {
				throw new KLMException("CTGKM0514E");
			}

			// alias with slash and single quote char is not allowed.
			validateAliasSlashAndSingleQuote(alias);

			DataStoreLocal dataStore = APIUtil.getDataStore();
			// A base device family of 3 stores 3 as the device type; otherwise the type's instance
			// id is used.
			KLMDeviceType result = dataStore.lookupDeviceType(appUsage);
			int devTypeInt;
			if (result.getBaseDeviceFamily() == 3) {
				devTypeInt = 3;
			} else {
				devTypeInt = result.getInstanceId();
			}

			/* verify certificate validity */
			if (validity < 1) {
				throw new KLMException("CTGKM0527E",
						new Object[] { validity });
			}

			// delete the leading and trailing spaces if necessary
			alias = alias.trim();

			TemplateService templateService = ServiceFactory
					.getTemplateService();
			KLMKeyTemplate keyTemplate = null;
			// This template choice gives useRSA and the key type; setUpKeyValues repeats the same
			// choice when it fills the keys.
			if (algorithm.equalsIgnoreCase("ECDSA"))
				keyTemplate = (KLMKeyTemplate) templateService
						.getTemplate("KLM_EC_KEY_METADATA_DEFAULTS");
			else if (appUsage
					.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE
							.getDeviceTypeName())
					|| appUsage
							.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient
									.getDeviceTypeName()))
				keyTemplate = (KLMKeyTemplate) templateService
						.getTemplate("KLM_KEY_METADATA_SPIKE");
			else
				keyTemplate = (KLMKeyTemplate) templateService
						.getTemplate("KLM_KEY_METADATA_DEFAULTS");
			boolean useCCA = checkCCAFlag();
			modifyKeyTemplateForZOS(keystore, keyTemplate, useCCA);
			boolean useRSA = getUseRSA(keyTemplate);
			String keyType = keyTemplate.getKeyType();
			Date currentDate = new Date();
			// Both keys share currentDate; only their object type differs.
			KLMKey klmPubKey = setUpKeyValues(appUsage, keystore, currentDate,
					keyType, false, validity, useCCA, algorithm);

			KLMKey klmPrivKey = setUpKeyValues(appUsage, keystore, currentDate,
					keyType, true, validity, useCCA, algorithm);

			KLMCertificate klmCert = setUpCertificateValues(appUsage,
					currentDate, commonName, ou, organization, locality, state,
					zipcode, country, validity);

			// Validity is computed entirely in long here, so 365 days gives 31,536,000,000 ms.
			// This replaces the deactivation dates set from the templates.
			Date expirationDate = new Date(currentDate.getTime()
					+ (validity * 24L * 60 * 60 * 1000));
			klmCert.setDeactivationDate(expirationDate);
			klmPubKey.setDeactivationDate(expirationDate);
			klmPrivKey.setDeactivationDate(expirationDate);

			// -1 means no device type, and the template values stay.
			if (devTypeInt != -1) {
				klmPubKey.setDeviceType(devTypeInt);
				klmPrivKey.setDeviceType(devTypeInt);
				klmCert.setDeviceType(devTypeInt);
			}

			KLMKeyStore klmStore = APIUtil.getKeyStore(APIUtil.getDataStore(),
					keystore);

			Crypto crypto = new Crypto(klmStore);

			char[] pwd;
			// The keystore password is cloned so the private key holds its own copy.
			pwd = klmStore.getKeyStorePwd();
			pwd = pwd.clone();

			klmPubKey.setAlias(alias);
			klmPubKey.setKeyStoreUuid(klmStore.getKeyStoreUuid());
			klmPubKey.setKeyStoreName(klmStore.getKeyStoreName());

			klmPrivKey.setAlias(alias);
			klmPrivKey.setKeyStoreUuid(klmStore.getKeyStoreUuid());
			klmPrivKey.setKeyStoreName(klmStore.getKeyStoreName());
			klmPrivKey.setPassword(pwd);
			klmCert.setAlias(alias);
			klmCert.setKeyStoreUuid(klmStore.getKeyStoreUuid());
			klmCert.setKeyStoreName(klmStore.getKeyStoreName());

			// A default description is set only when the template gave none.
			if (klmCert.getDescription() == null)
				klmCert.setDescription("TKLM generateCertificateRequest");

			KeyPair keyPair = null;
			// With CCA, a key pair of the public key's length is generated up front and handed to
			// the request builder.
			if (useCCA) {
				keyPair = crypto.generateIBMJCECCAKeyPair(klmPubKey.getLength());
			}

			// Fills both keys' material and attaches a self-signed certificate. The hashing and
			// digest steps below need that material, so this call must come first.
			byte[] csr = generateCertRequestData(klmCert, klmPubKey,
					klmPrivKey, currentDate, useRSA, useCCA, keyPair);

			klmPubKey.setHashValue(crypto.calculateHashValue(klmPubKey
					.getKeyMaterial()));
			klmPrivKey.setHashValue(crypto.calculateHashValue(klmPrivKey
					.getKeyMaterial()));
			
			klmPubKey.setKeyFormat(KeyFormat.X509);
			klmPrivKey.setKeyFormat(KeyFormat.PKCS8);
			
			
			APIUtil.recordDigest(klmPubKey.getKeyMaterial(), null, klmPubKey,
					null, klmStore);
			APIUtil.recordDigest(klmPrivKey.getKeyMaterial(), null, klmPrivKey,
					null, klmStore);
			

			// UUIDs are assigned and the three objects cross-linked before storing.
			linkObjects(klmCert, klmPrivKey, klmPubKey);

			// set dummy hash value
			byte[] hashData = crypto.calculateHashValue(klmCert
					.getCertificateMaterial().getSignature(), "SHA256");
			klmCert.setHashValue(hashData);

			if (appUsage
					.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE
							.getDeviceTypeName())
					|| appUsage
							.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient
									.getDeviceTypeName())) {
				klmCert.setTrusted(KLMCertificate.NOT_TRUSTED);
			}
			debug.trace("KLMLOCKS", CLASS_NAME,
					"generateCertRequest", "acquire locks");
			// The locks cover only the store write; the finally releases them in reverse order.
			KLMLock.tryLocks(new KLMLock[]{
					KLMLock.backupRestoreReadLock,
					KLMLock.keyCertWriteLock});
			
			try {			
				if (appUsage
						.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient
								.getDeviceTypeName())
						|| appUsage
								.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient
										.getDeviceTypeName())) {
					klmCert.setTrusted(KLMCertificate.NOT_TRUSTED);
				}
				try {
					debug.trace(
							"klmapi",
							CLASS_NAME,
							"generateCertRequest",
							"klmcert (incomplete) ="
									+ klmCert.toString()
									+ "\n klm private key ="
									+ klmPrivKey.toString()
									+ "\n klm public key ="
									+ klmPubKey.toString());
		
					// The certificate and both keys are stored in one call, and then two success
					// audits are written.
					APIUtil.getKMIPDataStore().createCertificate(klmCert,
							klmPrivKey, klmPubKey);
					auditSuccess(auditAction, alias, keyStoreName);
					auditSuccess("createCertificateMetaData", alias, keyStoreName);
				} catch (DuplicateKeyException ex) {
					debug.trace("klmapi", CLASS_NAME,
							"generateCertRequest", ex);
					String storeName = klmStore.getKeyStoreLocation();
					if (storeName == null) {
						storeName = klmStore.getKeyStoreName();
					}
					auditFailure(auditAction, pr2.getString("alias") + ":"
							+ alias, storeName, ex.getLocalizedMessage());
					// A duplicate alias becomes CTGKM0592E after its own audit.
					throw new KLMException("CTGKM0592E", new Object[] { alias });
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME,
							"generateCertRequest", e);
					auditAction = "createCertificateMetaData";
					throw e;
				}
			}
			finally {
				debug.trace("KLMLOCKS", CLASS_NAME,
						"generateCertRequest", "release locks");
				KLMLock.unlock(new KLMLock[]{
						KLMLock.keyCertWriteLock,
						KLMLock.backupRestoreReadLock});			}
			return csr;
		} catch (KLMException e) {
			Throwable excpt = e;
			// For CTGKM0506E the wrapped cause is audited instead of the wrapper.
			if ("CTGKM0506E".equals(e.getMessageID())) {
				excpt = e.getCause();
			}
			debug.trace("klmapi", CLASS_NAME, "generateCertRequest",
					"exit with error: Audit Failure: action=" + auditAction
							+ ", alias=" + alias + ", keyStoreName="
							+ keyStoreName + ", Exception: "
							+ excpt.toString());
			auditFailure(auditAction, alias, keyStoreName, excpt);
			throw e;
		}
	}
	
	// alias with slash and single quote char is not allowed.
	private void validateAliasSlashAndSingleQuote(String alias) throws KLMException 
	{	
		// Backslash, slash and single quote are each refused with CTGKM0928E; for example, a/b and
		// o'brien both fail.
		if(alias.indexOf("\\") != -1)
		{
			throw new KLMException("CTGKM0928E");
		}
		
		if(alias.indexOf('/') != -1)
		{
			throw new KLMException("CTGKM0928E");
		}
		
		if(alias.indexOf("'") != -1)
		{
			throw new KLMException("CTGKM0928E");
		}
	}
    
    @Override
    public PkSsCertificate generateSelfSignedCertificate(KLMUserSession user,
                                                     String applicationName, String alias,
                                                     String commonName, String ou,
                                                     String organization,
                                                     String locality,
                                                     String state, String zipcode, String country,
                                                     int validity, KLMKeyStore keystore, String algorithm) throws KLMException
    {
        // Collects validation problems into one message and throws them together. It then
        // generates the key pair and certificate with the certificate library, stores the
        // certificate and both keys, and returns the generated certificate object.
        debug.entry("klmapi", CLASS_NAME, "generateSelfSignedCertificate" );
    
        StringBuffer message = new StringBuffer();
        // Each message fragment starts with a comma and a space.
        if (applicationName == null)
            message.append(", " + pr2.getString("appUsageNotSpecified"));
      
        KLMDeviceType dType  = APIUtil.validateCertUsage(applicationName);   
        
        // check permission
        KLMResource dtypeObj = null;    
        // KMIP sessions are checked against a KMIP resource with no object; other sessions against
        // the usage's device type.
        if (user instanceof KMIPUserSession) {   
        	debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", "User is kmip user");

        	dtypeObj = new KMIPResourceObject(null);
        } else {
        	dtypeObj = new KLMDeviceTypeObject(dType);
        }
        authService.checkPermission(user, KLMOperation.Certificate_Create, dtypeObj);
    
        DataStoreLocal dataStore = APIUtil.getDataStore();
        
        int devTypeInt;
        KLMDeviceType result = dataStore.lookupDeviceType(applicationName);
        // Family 3 stores 3 as the device type; otherwise the instance id is used.
        if (result.getBaseDeviceFamily() == 3)
            devTypeInt = 3;
        else
            devTypeInt = result.getInstanceId();
        
        // device family 12 is GPFS
        if (result.getBaseDeviceFamily() == 12) {
        	debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", "Found GPFS type Device");
    		//audit
    		auditFailure("addKeyStoreEntry", "Cannot generate self signed certificate for GPFS Device", "", "Cannot generate self signed certificate for GPFS Device");
        	throw new KLMException(pr.getString("CTGKM3112E") + message.toString());
        }
        if (alias == null)
            message.append(", " + pr2.getString("certAliasNotSpecified"));
        else {
            // The alias is validated and trimmed when present. The stored alias
            // and the duplicate lookup both use the trimmed value.
            validateAliasSlashAndSingleQuote(alias);
            alias = alias.trim();
        }
        
        // A blank common name and one over 256 characters are both recorded as problems.
        if (commonName == null || (commonName.trim().length() == 0))
            message.append(", " + pr2.getString("certAliasNotSpecified"));
        else if (commonName.length() > 256)
            message.append(", " + pr.getString("CTGKM0941I"));
        
        if (validity <= 0)
            message.append(", " + pr2.getString("validity") + "=" + validity);
        
        if (keystore == null)
            message.append(", key store cannot be null");    
   
        X500Name subjectName = null;

        // The subject built here includes postalCode when a zipcode is given. For cn srv, zipcode
        // 12345 and country US it is cn=srv,postalCode=12345,c=US.
        StringBuffer sb = new StringBuffer();
        sb.append("cn=" + commonName);
        if (ou != null)
            sb.append(",ou=" + ou);
        if (organization != null)
            sb.append(",o=" + organization);
        if (locality != null)
            sb.append(",l=" + locality);
        if (state != null)
            sb.append(",s=" + state);
        if (zipcode != null)
            sb.append(",postalCode=" + zipcode);
        if (country != null)
            sb.append(",c=" + country);

        try {
        	debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", ", cn=" + commonName + ", ou=" + ou + ", o=" + organization + ", locality=" + locality + ", state=" + state + ", zipcode=" + zipcode + ", country =" + country);

            // A parse failure is recorded rather than thrown, so it joins the other problems.
            subjectName = new X500Name(sb.toString());
            
        	debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", "X500name=" + sb.toString());
        } catch (IOException ex) {
        	debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", ex );

            ex.printStackTrace();
            message.append(", " + pr2.getString("invalidX500"));
        }
 
        String keyStoreName = null;
        KLMKeyStore klmStore = null;
        if (keystore != null) {
        	keyStoreName = keystore.getKeyStoreName();
        	if (keyStoreName == null) {
        		message.append(", " + pr2.getString("keyStoreNameNotSpecified"));
        	} else {
                klmStore = APIUtil.getKeyStore(APIUtil.getDataStore(), keystore);
        		// An alias already used in the keystore is recorded as a problem.
        		if (APIUtil.getDataStore().lookupCertificateByAlias(alias, keyStoreName)!= null) {
        			message.append(", " + pr2.getString("aliasExists") + ":" + alias);
        		}
        	}
        }

        if (message.length() > 0) {
            // The leading comma is removed, leaving the message starting with a space. For
            // example, ", validity=0" becomes " validity=0", appended to the CTGKM0525E text.
            if (message.charAt(0) == ',')
                message.deleteCharAt(0);
    		debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", "Invalid parameters: " + message );
    		auditFailure("addKeyStoreEntry", pr2.getString("alias") + ":" + alias, keyStoreName, pr.getString("CTGKM0525E") + message.toString());
            throw new KLMException(pr.getString("CTGKM0525E") + message.toString());
        }
        
        TemplateService templateService = ServiceFactory.getTemplateService();
        KLMCertificateTemplate certTemplate = null;
        KLMKeyTemplate keyTemplate = null;
        
        // ECDSA uses the default certificate template with the EC key defaults, and only this
        // branch applies the configured EC key size override.
        if (algorithm.equalsIgnoreCase("ECDSA")) {
        	certTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
        	keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_EC_KEY_METADATA_DEFAULTS");
        	
        	if (useThisECKeySize != -1)
            	keyTemplate.setKeysize(useThisECKeySize);
        } else if (applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())
                || applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
            certTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_SPIKE");
            keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_SPIKE");
        } else {
            certTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
            keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_DEFAULTS");
        }        

        boolean useCCA = checkCCAFlag();

        modifyKeyTemplateForZOS(keystore, keyTemplate, useCCA);
        
        Date currentDate = new Date();
        // The expiration uses int arithmetic for validity*86400 before the long multiply.
        Date exDate = new Date(currentDate.getTime() + (validity * 24 * 60 * 60 * 1000L));
        
   		KLMKey klmPubKey = APIUtil.fillInWithKeyTemplate(keyTemplate, currentDate, currentDate, exDate);
		KLMKey klmPrivKey = APIUtil.fillInWithKeyTemplate(keyTemplate, currentDate, currentDate, exDate);
		KLMCertificate klmCert = APIUtil.fillInWithCertTemplate(certTemplate, currentDate, currentDate, exDate);
		
		// Set untrusted flag if certificate is generated for SPIKE Client or SSL Client usage
		if (applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()) 
				|| applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName())) {
			klmCert.setTrusted(KLMCertificate.NOT_TRUSTED);
		}
		
        String subjectDN = subjectName.getRFC2253Name();
        
        Date notBefore = currentDate;
        boolean useShortSubjectKId = false;
        String provider = "IBMJCE";

        // The key algorithm is read for the default provider name.
        String keyAlg = keyTemplate.getKeyAlg(provider);
        int keysize = keyTemplate.getKeysize();
        
        // set algorithms and keysize for the keys
        klmPubKey.setAlgorithm(keyAlg);
        klmPrivKey.setAlgorithm(keyAlg);
        
        klmPubKey.setType(ObjectType.ObjectTypes.PUBLIC_KEY.name());
        klmPrivKey.setType(ObjectType.ObjectTypes.PRIVATE_KEY.name());
        
        klmPubKey.setLength(keysize);
        klmPrivKey.setLength(keysize);
        
        PkSsCertificate sscert = null;
        String signAlg = null;
        boolean useSHA2 = getUseSHA2Flag();
        try {         	
        	// EC: the library generates the key pair under the default provider. CCA: Crypto
        	// generates the key pair and the provider is switched. Otherwise the library generates
        	// an RSA pair.
        	if ( klmPrivKey.getAlgorithm().startsWith("EC")) {
        		if ( useSHA2 ) {
        			signAlg = "SHA256withECDSA";

            		// Same scaling rule as the request path: over 256 bits uses SHA-384, over 384
            		// bits uses SHA-512.
            		if (autoScaleSignatureHashSize && keysize > 256) {
                		if ( keysize > 384 )
                			signAlg = "SHA512withECDSA";
                		else
                			signAlg = "SHA384withECDSA";
            		}
            	} else
            		signAlg = "SHA1withECDSA";
        		
            	sscert = PkSsCertFactory.newSsCert(keysize, "EC", signAlg, subjectDN, validity,
            		notBefore, useShortSubjectKId, null, null, null, provider, null, false);
            }
            else if ( useCCA ) {
    		    if ( useSHA2 )
    		    	signAlg = "SHA256withRSA";
    		    else
    		    	signAlg = "SHA1withRSA";
            	Crypto crypto = new Crypto(klmStore);
            	KeyPair keyPair = crypto.generateIBMJCECCAKeyPair(keysize);
        		provider = "IBMJCECCA";	
            	sscert = PkSsCertFactory.newSsCert(keysize, "RSA", signAlg, subjectDN, validity, notBefore,
                	useShortSubjectKId, null, null, null, provider, keyPair, false);
            } else {
		    	if ( useSHA2 )
		    		signAlg = "SHA256withRSA";
		    	else
		    		signAlg = "SHA1withRSA";

		    	sscert = PkSsCertFactory.newSsCert(keysize, "RSA", signAlg, subjectDN, validity, notBefore,
		    		useShortSubjectKId, null, null, null, provider, null, false);
            }  
        } catch (PkRejectionException ex) {
        	debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", ex );

        	// The audit uses the keystore location when set, else its name.
        	String storeName =  klmStore.getKeyStoreLocation();
        	if (storeName == null) {
        		storeName = klmStore.getKeyStoreName();
        	}
        	auditFailure("addKeyStoreEntry", pr2.getString("alias") + ":" + alias, storeName, ex.getLocalizedMessage());
            throw new KLMException(ex);
        }

        PrivateKey privateKey = sscert.getKey();
        PublicKey publicKey = sscert.getPublicKey();
        X509Certificate cert = sscert.getCertificate(); 

        Crypto crypto = new Crypto(klmStore);
        
    	debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", "generated certificate is  " + cert.toString());
        char[] pwd = klmStore.getKeyStorePwd();

        // The certificate's notAfter becomes the deactivation date for the certificate and both
        // keys.
        Date expirationDate = cert.getNotAfter();
        
        klmPubKey.setAlias(alias);
    	klmPubKey.setKeyStoreUuid(klmStore.getKeyStoreUuid());
    	klmPubKey.setKeyStoreName(klmStore.getKeyStoreName());
    	klmPubKey.setDeactivationDate(expirationDate);
    	klmPubKey.setHashValue(crypto.calculateHashValue(publicKey));

    	klmPubKey.setKeyMaterial(publicKey);
    	klmPubKey.setKeyFormat(KeyFormat.X509);

    	klmPrivKey.setAlias(alias);
    	klmPrivKey.setKeyStoreUuid(klmStore.getKeyStoreUuid());
    	klmPrivKey.setKeyStoreName(klmStore.getKeyStoreName());
    	// The private key carries the keystore password.
    	klmPrivKey.setPassword(pwd);
    	klmPrivKey.setKeyMaterial(privateKey);
    	klmPrivKey.setDeactivationDate(expirationDate);
    	klmPrivKey.setHashValue(crypto.calculateHashValue(privateKey));
    	klmPrivKey.setKeyFormat(KeyFormat.PKCS8);

    	klmCert.setAlias(alias);
    	klmCert.setKeyStoreUuid(klmStore.getKeyStoreUuid());
    	klmCert.setDeactivationDate(expirationDate);
		// Names here come from getIssuerDN and getSubjectDN, while the import path uses the
		// X500Principal forms.
		klmCert.setIssuerName(cert.getIssuerDN().getName().toString());
		klmCert.setSubjectName( cert.getSubjectDN().getName().toString());
		klmCert.setKeyStoreName(klmStore.getKeyStoreName());
		klmCert.setSerialNumber(cert.getSerialNumber());

		klmCert.setCertificateMaterial(cert);
		klmCert.setCertificateType( new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal())) );
		klmCert.setDigitalSignatureAlgorithm(cert.getSigAlgName());
		klmCert.setAlgorithm(keyAlg);
		klmCert.setLength(Integer.valueOf(keysize));
		
		// The hash value is SHA-256 of the signature bytes.
		byte[] hashData = crypto.calculateHashValue(cert.getSignature(), "SHA256");
		klmCert.setHashValue(hashData);
		
		APIUtil.recordDigest(klmPubKey.getKeyMaterial(), null, klmPubKey, null, klmStore);
		APIUtil.recordDigest(klmPrivKey.getKeyMaterial(), null, klmPrivKey, null, klmStore);

		try {
			byte[] encodedCert = klmCert.getCertificateMaterial().getEncoded();
			klmCert.setCertificateLength(Integer.valueOf(encodedCert.length));

			APIUtil.recordDigest(null, encodedCert, klmCert, null, klmStore);
		} catch (CertificateEncodingException e) {
	    	debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", e );

			throw new KLMException(e);
		}
		
		// UUIDs are assigned and links created among the three objects.
		linkObjects(klmCert, klmPrivKey, klmPubKey);

		if (devTypeInt != -1) {
			klmPubKey.setDeviceType(devTypeInt);
			klmPrivKey.setDeviceType(devTypeInt);
			klmCert.setDeviceType(devTypeInt);			
		}
		debug.trace("KLMLOCKS", CLASS_NAME, "generateSelfSignedCertificate", "acquire locks");
		KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock});
		try {
			// Set untrusted flag if certificate is generated for SSL Client or SPIKE Client usage
			if (applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName())
					|| applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {

				klmCert.setTrusted(KLMCertificate.NOT_TRUSTED);
			}

			try {
				debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", "klmcert =" + klmCert.toString());
				debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", "klm private key =" + klmPrivKey.toString());
				debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", "klm public key =" + klmPubKey.toString());

				// A duplicate alias gives CTGKM0592E, and any other data store failure is wrapped;
				// both are audited with the store location or name.
				APIUtil.getKMIPDataStore().createCertificate(klmCert, klmPrivKey, klmPubKey);
			} catch (DuplicateKeyException ex) {
				debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", ex );

				String storeName =  klmStore.getKeyStoreLocation();
				if (storeName == null) {
					storeName = klmStore.getKeyStoreName();
				}
				auditFailure("addKeyStoreEntry", pr2.getString("alias") + ":" + alias, storeName, ex.getLocalizedMessage());
				throw new KLMException("CTGKM0592E", new Object[]{alias});
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", ex );

				String storeName =  klmStore.getKeyStoreLocation();
				if (storeName == null) {
					storeName = klmStore.getKeyStoreName();
				}
				auditFailure("addKeyStoreEntry", pr2.getString("alias") + ":" + alias, storeName, ex.getLocalizedMessage());
				throw new KLMException(ex);
			}
		} finally {
            debug.trace("KLMLOCKS", CLASS_NAME, "generateSelfSignedCertificate", "release locks");
			KLMLock.unlock(new KLMLock[] {KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock});
		}

        String storeName =  klmStore.getKeyStoreLocation();
        if (storeName == null) {
        	storeName = klmStore.getKeyStoreName();
        }
		auditSuccess("addKeyStoreEntry", 
				(pr2.getString("alias") + ":" + alias),
				storeName,
				pr.getFormattedString("CTGKM0503I", new Object[]{alias, klmStore.getKeyStoreName()}));
    	
        debug.exit("klmapi", CLASS_NAME, "generateSelfSignedCertificate");
        // Returns the library object, which includes the generated private key.
        return sscert;
    }

	@Override
	public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession user, int days, String owner, Integer notify, String deviceType) throws KLMException {
		// Lists certificates that expire within days from now, up to 1000 rows. A named device
		// type must pass Certificate_List; with none named, all accessible types are searched, and
		// null is returned when there are none.
		debug.entry("klmapi", CLASS_NAME, "getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String)" );

		Collection<String> deviceTypeCol = new ArrayList<String>();
		
		if (deviceType != null) {
			String devTypeStr = deviceType;
			
	        KLMDeviceType dType = new KLMDeviceType();
	        dType.setName(devTypeStr);
	        
	        KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
	        authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
	        
	        deviceTypeCol.add(devTypeStr);
		} else {
	        // get the allowed device types
	        Collection<KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
	        if( (resources == null) || (resources.isEmpty()) ) {
	            return null;
	        }
	        for(Iterator it = resources.iterator(); it.hasNext();) {
	            KLMDeviceTypeObject temp = (KLMDeviceTypeObject)it.next();
	            deviceTypeCol.add(temp.getDeviceType().getName());
	        }
		}
        Date startDate = new Date();
        // The end of the window is now plus days, so 30 days is 2,592,000,000 ms ahead. The start
        // passed to the store is null.
        Date endDate = new Date(startDate.getTime() + (days * 24 * 60 * 60 * 1000L));

        // Device type names are normalized before the search.
        deviceTypeCol = APIUtil.getDeviceTypeList(deviceTypeCol);
        
        String[] deviceTypes = deviceTypeCol.toArray(new String[0]);
        
    	return APIUtil.getDataStore().searchToBeExpiredCertificates(null, endDate, owner, notify, 1000, deviceTypes);
	}


    /**
     * API to get list of certificates to be expired between now to the next
     * daysofexpiry days.
     *
     * @param user: user info
     * @param daysofexpiry: number of days from current date
     * @param owner
     * @param isClone
     * @param deviceTypes
     * @return List<KLMCertificate>:
     * @throws KLMException
     */

    @Override
    public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession user, int daysofexpiry, String owner, Integer isClone,
        String deviceTypes, int offset, int numRecords, String sortCol, Map<String, String> filters, boolean needCnts ,CountHolder cntHolder)
            throws KLMException {
        // Paged, sorted and filtered variant; its permission rules match the simple form.
        debug.entry("klmapi", CLASS_NAME, "getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String, int, String, Map, boolean, CountHolder )");


        Collection<String> deviceTypeCol = new ArrayList<String>();

        // check if the caller has permission to get to be expired certificates.
        // only those certificates with device types on which the caller has
        // permission are listed.
        String devTypeStr = deviceTypes;
        if (devTypeStr != null) {
            KLMResource devTypeObj = null;
            KLMDeviceType dType = new KLMDeviceType();
            dType.setName(devTypeStr);
            devTypeObj = new KLMDeviceTypeObject(dType);
            authService.checkPermission(user, KLMOperation.Certificate_List, devTypeObj);
            deviceTypeCol.add(devTypeStr);
        } else {
            Collection<KLMResource> resources = null;
            resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            if (resources == null || resources.isEmpty()) {
                return null;
            }
            for (Iterator it = resources.iterator(); it.hasNext(); ) {
                KLMDeviceTypeObject temp = (KLMDeviceTypeObject) it.next();
                deviceTypeCol.add(temp.getDeviceType().getName());
            }
        }

        Date startDate = new Date();
        Date endDate = new Date(startDate.getTime() + (daysofexpiry * 24 * 60 * 60 * 1000L));

        deviceTypeCol = APIUtil.getDeviceTypeList(deviceTypeCol);
        String[] deviceTypesArr = deviceTypeCol.toArray(new String[0]);
        return APIUtil.getDataStore().searchToBeExpiredCertificates(null, endDate, owner, isClone,
            numRecords, deviceTypesArr,offset,sortCol,filters,needCnts,cntHolder);
    }

    @Override
    public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession user, int daysofexpiry, String owner, Integer isClone,
        String[] deviceTypes) throws KLMException {
        // Array form: every listed name must pass Certificate_List, and one denial fails the whole
        // call.
        debug.entry("klmapi", CLASS_NAME, "getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String)");

        Collection<String> deviceTypeCol = new ArrayList<String>();

        // check if the caller has permission to get to be expired certificates.
        // only those certificates with device types on which the caller has
        // permission are listed.
        if (deviceTypes != null) {
            KLMResource res = null;
            for (int i = 0; i < deviceTypes.length; i++) {
                KLMDeviceType dType = new KLMDeviceType();
                dType.setName(deviceTypes[i]);
                res = new KLMDeviceTypeObject(dType);
                authService.checkPermission(user, KLMOperation.Certificate_List, res);
                deviceTypeCol.add(deviceTypes[i]);
            }
        } else {
            Collection<KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            if (resources == null || resources.isEmpty()) {
                return null;
            }
            for (Iterator it = resources.iterator(); it.hasNext(); ) {
                KLMDeviceTypeObject temp = (KLMDeviceTypeObject) it.next();
                deviceTypeCol.add(temp.getDeviceType().getName());
            }
        }

        Date startDate = new Date();
        Date endDate = new Date(startDate.getTime() + (daysofexpiry * 24 * 60 * 60 * 1000L));
        deviceTypeCol = APIUtil.getDeviceTypeList(deviceTypeCol);
        String[] deviceTypesArr = deviceTypeCol.toArray(new String[0]);
        return APIUtil.getDataStore().searchToBeExpiredCertificates(null, endDate, owner, isClone, 1000,
            deviceTypesArr);
    }


    /**
     * API to get list of certificates to be expired between now to the next
     * daysofexpiry days.
     *
     * @param user: user info
     * @param daysofexpiry: number of days from current date
     * @param owner
     * @param isClone
     * @param deviceTypes
     * @return List<KLMCertificate>:
     * @throws KLMException
     */

    @Override
    public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession user, int daysofexpiry, String owner, Integer isClone,
        String[] deviceTypes, int offset, int numRecords, String sortCol, Map<String, String> filters,
        boolean needCnts,CountHolder cntHolder) throws KLMException {
        // Paged array form with the same per-name checks.
        debug.entry("klmapi", CLASS_NAME, "getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String)");

        Collection<String> deviceTypeCol = new ArrayList<String>();

        // check if the caller has permission to get to be expired certificates.
        // only those certificates with device types on which the caller has
        // permission are listed.
        if (deviceTypes != null) {
            KLMResource res = null;
            for (int i = 0; i < deviceTypes.length; i++) {
                KLMDeviceType dType = new KLMDeviceType();
                dType.setName(deviceTypes[i]);
                res = new KLMDeviceTypeObject(dType);
                authService.checkPermission(user, KLMOperation.Certificate_List, res);
                deviceTypeCol.add(deviceTypes[i]);
            }
        } else {
            Collection<KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            if (resources == null || resources.isEmpty()) {
                return null;
            }
            for (Iterator it = resources.iterator(); it.hasNext(); ) {
                KLMDeviceTypeObject temp = (KLMDeviceTypeObject) it.next();
                deviceTypeCol.add(temp.getDeviceType().getName());
            }
        }

        Date startDate = new Date();
        Date endDate = new Date(startDate.getTime() + (daysofexpiry * 24 * 60 * 60 * 1000L));
        deviceTypeCol = APIUtil.getDeviceTypeList(deviceTypeCol);
        String[] deviceTypesArr = deviceTypeCol.toArray(new String[0]);
        return APIUtil.getDataStore().searchToBeExpiredCertificates(null, endDate, owner, isClone, numRecords, deviceTypesArr,
            offset, sortCol, filters, needCnts,cntHolder);
    }

    /**
     ** API to search certificates Note: certificate may be sensitive
     *
     * @param user:                user info
     * @param certTemplate:        for search critera
     * @return list of certificates
     **/


    @Override
    public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession user, KLMCertificate certTemplate)
        throws KLMException {
        // Works in two modes. Without a UUID, permission is checked before searching, per
        // requested type or by expanding to all accessible types. With a UUID, the search runs
        // first, and the caller must then pass Certificate_List on every device type of the first
        // result.
        debug.entry("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");

        // check if the user has permissions to search certificates

        if (certTemplate.getUUID() == null) {
            List<Integer> devTypeList = certTemplate.getDeviceTypes();
            if (devTypeList != null && !devTypeList.isEmpty()) {
                Iterator ie = devTypeList.iterator();
                while (ie.hasNext()) {
                    KLMResource res = null;
                    KLMDeviceType dType = new KLMDeviceType();
                    dType.setInstanceId(((Integer) ie.next()).intValue());
                    res = new KLMDeviceTypeObject(dType);
                    authService.checkPermission(user, KLMOperation.Certificate_List, res);
                }
            } else {
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "device type is not set");
                Collection<KLMResource> resources = null;

                // now checked for certificate permissions
                resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "get the list of accessible device types " + resources);
                // No accessible types returns null rather than an empty list.
                if (resources == null || resources.isEmpty()) {
                    return null;
                }
                devTypeList = new ArrayList<Integer>();
                Iterator it = resources.iterator();
                while (it.hasNext()) {
                    KLMDeviceTypeObject temp = (KLMDeviceTypeObject) it.next();
                    devTypeList.add(Integer.valueOf(temp.getDeviceType().getInstanceId()));
                }
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "set device types in cert template " + devTypeList);
            }
            devTypeList = APIUtil.getDeviceTypeIntList(devTypeList);
            certTemplate.setDeviceTypes(devTypeList);
        }

        try {
            Collection<KLMCertificate> result  = APIUtil.getDataStore().searchCertificatesMetaWithPrivateKey(certTemplate, null);
            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }

            // An empty result for a UUID search requires DestroyedObj_List permission with no
            // resource.
            if (certTemplate.getUUID() != null) {
                // check if the user has permission to the device type of the certificate
                if (result != null && !result.isEmpty()) {
                    Iterator it = result.iterator();
                    KLMCertificate cer = (KLMCertificate) it.next();
                    List deviceTypeList = cer.getDeviceTypes();
                    if (deviceTypeList != null && !deviceTypeList.isEmpty()) {
                        Iterator ie = deviceTypeList.iterator();
                        while (ie.hasNext()) {
                            int devType = ((Integer) ie.next()).intValue();
                            KLMDeviceType dType = new KLMDeviceType();
                            dType.setInstanceId(devType);
                            KLMDeviceTypeObject dobj = new KLMDeviceTypeObject(dType);
                            authService.checkPermission(user, KLMOperation.Certificate_List, dobj);
                        }
                    }
                } else {
                    debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                        "this KLMCert has no device type");
                    authService.checkPermission(user, KLMOperation.DestroyedObj_List, null);
                }
            }
            return result;
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
        }
    }

    /**
     ** API to search certificates Note: certificate may be sensitive
     *
     * @param user:                user info
     * @param certTemplate:        for search critera
     * @return list of certificates
     **/


    @Override
    public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession user, KLMCertificate certTemplate,
        int offSet, int numRecords) throws KLMException {
        // Paged variant with the same two permission modes.
        debug.entry("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");

        // check if the user has permissions to search certificates

        if (certTemplate.getUUID() == null) {
            List<Integer> devTypeList = certTemplate.getDeviceTypes();
            if (devTypeList != null && !devTypeList.isEmpty()) {
                Iterator ie = devTypeList.iterator();
                while (ie.hasNext()) {
                    KLMResource res = null;
                    KLMDeviceType dType = new KLMDeviceType();
                    dType.setInstanceId(((Integer) ie.next()).intValue());
                    res = new KLMDeviceTypeObject(dType);
                    authService.checkPermission(user, KLMOperation.Certificate_List, res);
                }
            } else {
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "device type is not set");
                Collection<KLMResource> resources = null;

                // now checked for certificate permissions
                resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "get the list of accessible device types " + resources);
                if (resources == null || resources.isEmpty()) {
                    return null;
                }
                devTypeList = new ArrayList<Integer>();
                Iterator it = resources.iterator();
                while (it.hasNext()) {
                    KLMDeviceTypeObject temp = (KLMDeviceTypeObject) it.next();
                    devTypeList.add(Integer.valueOf(temp.getDeviceType().getInstanceId()));
                }
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "set device types in cert template " + devTypeList);
            }
            devTypeList = APIUtil.getDeviceTypeIntList(devTypeList);
            certTemplate.setDeviceTypes(devTypeList);
        }

        try {
            Collection<KLMCertificate> result  = APIUtil.getDataStore().searchCertificatesMetaWithPrivateKey(certTemplate, null,offSet,numRecords);
            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }

            if (certTemplate.getUUID() != null) {
                // check if the user has permission to the device type of the certificate
                if (result != null && !result.isEmpty()) {
                    Iterator it = result.iterator();
                    KLMCertificate cer = (KLMCertificate) it.next();
                    List deviceTypeList = cer.getDeviceTypes();
                    if (deviceTypeList != null && !deviceTypeList.isEmpty()) {
                        Iterator ie = deviceTypeList.iterator();
                        while (ie.hasNext()) {
                            int devType = ((Integer) ie.next()).intValue();
                            KLMDeviceType dType = new KLMDeviceType();
                            dType.setInstanceId(devType);
                            KLMDeviceTypeObject dobj = new KLMDeviceTypeObject(dType);
                            authService.checkPermission(user, KLMOperation.Certificate_List, dobj);
                        }
                    }
                } else {
                    debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                        "this KLMCert has no device type");
                    authService.checkPermission(user, KLMOperation.DestroyedObj_List, null);
                }
            }
            return result;
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
        }
    }

    /**
     ** API to search certificates Note: certificate may be sensitive
     *
     * @param user:                user info
     * @param certTemplate:        for search critera
     * @return list of certificates
     **/


    @Override
    public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession user, KLMCertificate certTemplate,
        int offSet, int numRecords, String sortCol, Map<String, String> filters,boolean needCount,CountHolder cntHolder) throws KLMException {
        // Sorted, filtered and paged variant with the same permission modes; sorting, filtering
        // and counting are passed to the store.
        debug.entry("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");

        // check if the user has permissions to search certificates

        if (certTemplate.getUUID() == null) {
            List<Integer> devTypeList = certTemplate.getDeviceTypes();
            if (devTypeList != null && !devTypeList.isEmpty()) {
                Iterator ie = devTypeList.iterator();
                while (ie.hasNext()) {
                    KLMResource res = null;
                    KLMDeviceType dType = new KLMDeviceType();
                    dType.setInstanceId(((Integer) ie.next()).intValue());
                    res = new KLMDeviceTypeObject(dType);
                    authService.checkPermission(user, KLMOperation.Certificate_List, res);
                }
            } else {
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "device type is not set");
                Collection<KLMResource> resources = null;

                // now checked for certificate permissions
                resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "get the list of accessible device types " + resources);
                if (resources == null || resources.isEmpty()) {
                    return null;
                }
                devTypeList = new ArrayList<Integer>();
                Iterator it = resources.iterator();
                while (it.hasNext()) {
                    KLMDeviceTypeObject temp = (KLMDeviceTypeObject) it.next();
                    devTypeList.add(Integer.valueOf(temp.getDeviceType().getInstanceId()));
                }
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "set device types in cert template " + devTypeList);
            }
            devTypeList = APIUtil.getDeviceTypeIntList(devTypeList);
            certTemplate.setDeviceTypes(devTypeList);
        }

        try {
            Collection<KLMCertificate> result  = APIUtil.getDataStore().searchCertificatesMetaWithPrivateKey(certTemplate, null,offSet,numRecords,sortCol,filters,needCount,cntHolder);
            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }

            if (certTemplate.getUUID() != null) {
                // check if the user has permission to the device type of the certificate
                if (result != null && !result.isEmpty()) {
                    Iterator it = result.iterator();
                    KLMCertificate cer = (KLMCertificate) it.next();
                    List deviceTypeList = cer.getDeviceTypes();
                    if (deviceTypeList != null && !deviceTypeList.isEmpty()) {
                        Iterator ie = deviceTypeList.iterator();
                        while (ie.hasNext()) {
                            int devType = ((Integer) ie.next()).intValue();
                            KLMDeviceType dType = new KLMDeviceType();
                            dType.setInstanceId(devType);
                            KLMDeviceTypeObject dobj = new KLMDeviceTypeObject(dType);
                            authService.checkPermission(user, KLMOperation.Certificate_List, dobj);
                        }
                    }
                } else {
                    debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                        "this KLMCert has no device type");
                    authService.checkPermission(user, KLMOperation.DestroyedObj_List, null);
                }
            }
            return result;
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
        }
    }


    @Override
    public Collection<KLMCertificate> searchByFilter(KLMUserSession user, TklmSearchParameters searchParams)
            throws KLMException {

        // No permission check is made; the parameters go straight to the store.
        debug.entry("klmapi", CLASS_NAME, "searchByFilter()");
        try {
            DataStoreLocal dataStore = APIUtil.getDataStore();
            Collection<KLMCertificate> result = dataStore.searchCertificatesByFilter(searchParams);

            return result;
        } catch (KLMException e) {
            debug.exit("klmapi", CLASS_NAME, "searchByFilter", "Error searching for certificates: " + e.getMessage());
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchByFilter()");
        }
    }


    @Override
    public int countDevicesReferencingCert
        (KLMUserSession user, KLMCertificate certTemplate)
        throws KLMException {

        // Requires CountReference permission with no resource, then counts devices using the
        // template's alias and device type.
        debug.entry("klmapi", CLASS_NAME, "countDevicesReferencingCert()");

        // check if the user has permissions to search devices
        authService.checkPermission(user, KLMOperation.CountReference, null);

        try {
            int result = 0;

            String certAlias = certTemplate.getAlias();
            debug.trace("klmapi", CLASS_NAME, "countDevicesReferencingCert", "certUUID: " + certAlias);

            int deviceTypeId = certTemplate.getDeviceType();
            debug.trace("klmapi", CLASS_NAME, "countDevicesReferencingCert", "devTypeID: " + deviceTypeId);


            DataStoreLocal dataStore = APIUtil.getDataStore();
            result = dataStore.countDevicesReferencingCertificate(certAlias, deviceTypeId);
            debug.trace("klmapi", CLASS_NAME, "countDevicesReferencingCert", "result from DAO: " + result);

            return result;
        } catch (KLMException e) {
            debug.exit("klmapi", CLASS_NAME, "countDevicesReferencingCert", "Error searching devices for certificates: " + e.getMessage());
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "countDevicesReferencingCert()");
        }
    }

    @Override
    public void createKeyStoreEntryMetaData(String alias, String entryType, String keyStoreName, String usage) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "createKeyStoreEntryMetaData");
    }

    /**
     * Validates the private-key usage, then returns the default key and certificate templates in
     * that order.
     */
    private KLMTemplate[] getPrivateKeyTemplates(String usage) throws KLMException {
        APIUtil.validatePrivateKeyUsage(usage);
        KLMTemplate[] templates = new KLMTemplate[2];
        TemplateService templateService = ServiceFactory.getTemplateService();
        templates[0] = (KLMKeyTemplate)templateService.getTemplate("KLM_KEY_METADATA_DEFAULTS");
        templates[1] = (KLMCertificateTemplate)templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
        return templates;
    }

	@Override
    public String addPendingClientCert(KLMUserSession user, KLMClientCertificate clientCertTemplate) throws KLMException {

		// Queues a pushed client certificate as pending and untrusted in the configured keystore.
		// Push must be enabled, the pending queue must be below its limit, and no matching pending
		// entry may exist.
		final String method = "addPendingClientCert";
		debug.entry("klmapi", CLASS_NAME, method);
		KLMDeviceType dType = APIUtil.validateCertUsage(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName());
		KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
		// Needs Config permission on the SSLClient device type.
		authService.checkPermission(user, KLMOperation.Config, dtypeObj);

		try {
			if (clientCertTemplate == null) {
				throw new KLMException("CTGKM0522E");
			}

			X509Certificate cert = null;
			KLMCertificate klmCert = null;
			KLMClientCertificate klmNewCertTemplate = new KLMClientCertificate();
			KLMCertificateTemplate certTemplate = null;
			TemplateService templateService = ServiceFactory.getTemplateService();

			cert = clientCertTemplate.getCertificate();

			String keyStoreName = null;
			String certPushEnable = "False";
			int maxPendingClientCerts = 0;
			Config config = null;
			try {

				// The configuration is initialized fresh. Any failure reading it, including a
				// non-numeric maxPendingClientCerts, is reported as a configuration error naming
				// config.keystore.name.
				config = com.ibm.tklm.common.config.Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
				config.init();

				keyStoreName = (String) config.get("config.keystore.name");


				certPushEnable = (String) config.get("enableClientCertPush");

				String maxCertsConfig = (String) config.get("maxPendingClientCerts");
				if (maxCertsConfig != null) {
	    				maxPendingClientCerts =  Integer.parseInt(maxCertsConfig);
				} else {
					// The limit defaults to 100 pending certificates when unset.
					maxPendingClientCerts = 100;
				}
			}
			catch (Exception e) {
				throw new KLMConfigException("CTGKM0602E", new Object[] {"config.keystore.name"}, e);
			}

			// Push must be set to true, in any letter case; an absent setting means disabled.
			if (certPushEnable == null || !certPushEnable.equalsIgnoreCase("true")) {
				throw new KLMException("CTGKM2300E", new Object[] {});
			}

			// reject a configured limit outside the allowed range
			if (maxPendingClientCerts <= 0 || maxPendingClientCerts > 999) {
				throw new KLMException("CTGKM2311E", new Object[] {maxPendingClientCerts});
			}

			DataStoreLocal dataStore = APIUtil.getDataStore();

			// if we've hit the max number of pending certificates, throw exception
			klmNewCertTemplate.setClientPending(true);
			Collection<KLMClientCertificate> pendingList = dataStore.searchClientCertificatesMeta(klmNewCertTemplate);

			if (pendingList != null && !pendingList.isEmpty()) {
				// With a limit of 100, once 100 certificates are pending the next one is refused.
				if (pendingList.size() >= maxPendingClientCerts) {
					throw new KLMException("CTGKM2301E", new Object[] {});
				}
			}

			KLMKeyStore klmStore = null;
			if (keyStoreName != null) {
				klmStore = APIUtil.getDataStore().getKeyStoreMeta(keyStoreName);
			} else {
				debug.trace("klmapi",CLASS_NAME,method,"Keystore is null");
			}

			if (cert == null) {
				throw new KLMException("CTGKM2302E", new Object[] {});
			}

			Date startDate = cert.getNotBefore();
			Date expirationDate = cert.getNotAfter();
			Date currentTime = new Date();

			klmNewCertTemplate.setSubjectName(cert.getSubjectX500Principal().getName());
			klmNewCertTemplate.setIssuerName(cert.getIssuerX500Principal().getName());
			klmNewCertTemplate.setSerialNumber(cert.getSerialNumber());

			byte[] hashData = new Crypto().calculateHashValue(cert.getSignature(), "SHA256");
			klmNewCertTemplate.setHashValue(hashData);
			klmNewCertTemplate.setTrusted(KLMCertificate.NOT_TRUSTED);


			KLMDeviceType devType = null;
			// A negative device type means SSLClient.
			if (clientCertTemplate.getDeviceType() < 0) {
				devType = dataStore.lookupDeviceType(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName());
			} else {
				devType = dataStore.lookupDeviceType(clientCertTemplate.getDeviceType());
			}

			if (devType == null) {
				if (clientCertTemplate.getDeviceType() < 0) {
					throw new KLMException("CTGKM0520E", new Object[] {KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName()});
				} else {
					throw new KLMException("CTGKM0520E", new Object[] {clientCertTemplate.getDeviceType()});
				}
			}

			int devTypeInt = devType.getInstanceId();
			klmNewCertTemplate.setDeviceType(devTypeInt);

			try {
				// Searched with the template built so far, which still carries the pending flag
				// plus subject, issuer, serial number, hash, trust and device type; any match is
				// CTGKM2303E.
				Collection<KLMClientCertificate> result = dataStore.searchClientCertificatesMeta(klmNewCertTemplate);
				if (result == null || result.isEmpty()) {
					// this is what we want...no matching certs for this cert that we are trying to add
					// do nothing
				}
				else {
					throw new KLMException("CTGKM2303E", new Object[] {});
				}
			}
            catch (TklmDataStoreException ex) {
            	debug.trace("klmapi", CLASS_NAME, method, ex);
                throw ex;
			}

			certTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
			// A fresh template from the defaults replaces the search template, with initial and
			// activation set to now and deactivation to the certificate's notAfter. Its fields are
			// then set again.
			klmNewCertTemplate = APIUtil.fillInWithClientCertTemplate(certTemplate, currentTime, currentTime, expirationDate);

			if (devType == null) {
				throw new KLMException("CTGKM0520E", new Object[] {KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName()});
			}

			int devTypeInt1 = devType.getInstanceId();
			klmNewCertTemplate.setDeviceType(devTypeInt1);

			klmNewCertTemplate.setSubjectName(cert.getSubjectX500Principal().getName());
			klmNewCertTemplate.setIssuerName(cert.getIssuerX500Principal().getName());
			klmNewCertTemplate.setSerialNumber(cert.getSerialNumber());

			hashData = new Crypto().calculateHashValue(cert.getSignature(), "SHA256");
			klmNewCertTemplate.setHashValue(hashData);
			klmNewCertTemplate.setTrusted(KLMCertificate.NOT_TRUSTED);
			// Keystore fields are set only if the configured keystore was found.
			if (klmStore != null) {
				klmNewCertTemplate.setKeyStoreUuid(klmStore.getKeyStoreUuid());
				klmNewCertTemplate.setKeyStoreName(klmStore.getKeyStoreName());
			}
			debug.trace("klmapi", CLASS_NAME, method, "Client Certificate to add pending: " + "\n" + cert.toString());

			// Activation and deactivation are then set to the certificate's own validity period.
			klmNewCertTemplate.setActivationDate(startDate);
			klmNewCertTemplate.setDeactivationDate(expirationDate);
			klmNewCertTemplate.setCertificateMaterial(cert);
			klmNewCertTemplate.setPendingDate(currentTime);
			klmNewCertTemplate.setDigitalSignatureAlgorithm(cert.getSigAlgName());
			UsageMask um = TKLMUtil.computeUsageMask(cert);
			if (um != null) {
				klmNewCertTemplate.setUsageMask(um);
			}

			byte[] encodedCert = null;
			try {
				encodedCert = cert.getEncoded();
				klmNewCertTemplate.setCertificateLength(Integer.valueOf(encodedCert.length));
			} catch (CertificateEncodingException e) {
				debug.trace("klmapi", CLASS_NAME, method, e);
				throw new KLMException(e);
			}

			debug.trace("KLMLOCKS", CLASS_NAME, method, "acquire locks");

			// The locks are released in the outer finally.
			KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.keyCertWriteLock});

			try {
				debug.trace("klmapi",CLASS_NAME,method,"klmcert (incomplete) ="+klmNewCertTemplate.getSubjectName());

				klmCert = APIUtil.getKMIPDataStore().createCertificate(klmNewCertTemplate);
				auditSuccess("createCertificateMetaData", cert.getSubjectX500Principal().getName(), null);
			} catch (KLMException e) {
				debug.trace("klmapi", CLASS_NAME, method, e);
				auditFailure("createCertificateMetaData", cert.getSubjectX500Principal().getName(), null, e);
				throw e;
			}
			debug.trace("klmapi", CLASS_NAME, method, "create certificate entry in database: " + klmCert);

			if (klmCert == null) {
				return null;
			}
			debug.trace("klmapi", CLASS_NAME, method, "successfully imported certificate, uuid="
			        + klmCert.getUUID());
			return klmCert.getUUID();
		}
		catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, method, "Exception: " + e.getMessage(), e);
			auditFailure("createCertificateMetaData", null, null, e);
			throw e;
		}
		finally {
			debug.exit("klmapi",CLASS_NAME,method);
			KLMLock.unlock(new KLMLock[] {KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock});
		}
	}

	/**
	 * Picks an alias that is free in the keystore: the first supplied name if unused, otherwise
	 * aliases generated from the session until one is free. Each collision is audited.
	 */
	private String chooseAnCertAlias(Name kmipName, KLMUserSession context, KLMKeyStore kks) throws KLMException {
		final String METHOD_NAME = "chooseAnCertAlias";

		String alias = null;
		DuplicateNameException firstDne = null; // just in case kmipName conflicts
		boolean inUseAlready = true;

		if (kmipName != null) {
			Iterator<IndexedAttributeValue> iter = kmipName.getIterator();
			// Only the first name value is considered.
			Name.NameValue nv = (Name.NameValue) iter.next().getAVI();

			alias = nv.getName();
			inUseAlready = (APIUtil.getDataStore().lookupCertificateByAlias(alias, kks.getKeyStoreName()) != null);

			if (inUseAlready) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "alias from Name " + alias + " in use already");
				firstDne = createDNEAndAudit(alias, kks);
				alias = null;
			}
		}

		// keep generating aliases until one is free
		while (alias == null) {
			// The helper is called repeatedly; a taken alias is audited and the loop tries again.
			alias = AliasHelper.klmUserSessionToKeyAlias(context,null);

			inUseAlready = (APIUtil.getDataStore().lookupCertificateByAlias(alias, kks.getKeyStoreName())) != null;
			if (!inUseAlready) {
				break;
			}
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "random alias " + alias + " in use already");
			DuplicateNameException thisDne = createDNEAndAudit(alias, kks);
			if (firstDne == null) {
				firstDne = thisDne;
			}
			alias = null;
		}

		if (alias == null) {
			throw new InvalidFieldException(firstDne.getMessageID(), firstDne.getTokens());
		}

		return alias;
	}

	private DuplicateNameException createDNEAndAudit(String collisionAlias, KLMKeyStore kks) {
		// Builds a duplicate-name exception naming the alias and the object type text, audits it,
		// and returns it without throwing.
		DuplicateNameException dne = new DuplicateNameException();

		dne.setObjectName(collisionAlias);
		dne.setObjectType(new KLMException("CTGKM0733I").getLocalizedMessage());
		APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", collisionAlias, kks.getKeyStoreName(), dne);
		return dne;
	}

	/**
	 * Assigns missing UUIDs and links the objects: the public and private keys point at each
	 * other, the public key points at the certificate, and the certificate points at the public
	 * key. No link joins certificate and private key, and a null private key only skips its links.
	 */
	protected void linkObjects(KLMCertificate klmCert, KLMKey klmPrivKey, KLMKey klmPubKey) throws KLMException {
		String klmCertUuid = null;
		String klmPrivKeyUuid = null;
		String klmPubKeyUuid = null;

		UUIDFactory fact = UUIDFactory.getInstance();
		klmCertUuid = klmCert.getUUID();
		if (klmCertUuid == null) {
			klmCertUuid = fact.createUUID("CERTIFICATE");
			klmCert.setUUID(klmCertUuid);
		}
		klmPubKeyUuid = klmPubKey.getUUID();
		if (klmPubKeyUuid == null) {
			klmPubKeyUuid = fact.createUUID("KEY");
			klmPubKey.setUUID(klmPubKeyUuid);
		}
		if (klmPrivKey != null) {
			klmPrivKeyUuid = klmPrivKey.getUUID();
			if (klmPrivKeyUuid == null) {
				klmPrivKeyUuid = fact.createUUID("KEY");
				klmPrivKey.setUUID(klmPrivKeyUuid);
			}

			klmPubKey.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.PRIVATE_KEY.toString(), klmPrivKeyUuid)));
			klmPrivKey.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.PUBLIC_KEY.toString(), klmPubKeyUuid)));
		}

		klmPubKey.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.CERTIFICATE.toString(), klmCertUuid)));
		klmCert.addLink(new Link((Integer) null, new Link.LinkValue(LinkType.PUBLIC_KEY.toString(), klmPubKeyUuid)));
	}
}
