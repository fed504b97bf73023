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

public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {

	private static final String EXCPT_INTERNAL_DB_ERROR = "CTGKM0506E";

    private static final String EXCPT_INVALID_PARAMETERS    = "CTGKM0525E"; 

    private static final String CLASS_NAME =  CertificateOperationServiceImpl.class.getName();


    private static KMSDebug debug = APIUtil.getDebug();
    private static Audit audit = APIUtil.getAudit();
	private static final APIUtil util = new APIUtil();
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
    private static PropertyResource pr2 = new PropertyResource("i18n.admin.cli.");

	private static final String beginCert = "-----BEGIN CERTIFICATE-----";
	private static final String endCert = "-----END CERTIFICATE-----";


	private static final String SPIKE_KEY_ALGO = "EC";
	/**
	 * 86,400,000 milliseconds. The product fits in an int.
	 */
	private static final long NUM_MILLISECS_IN_DAY = 1000*60*60*24;

	private AuthorizationService authService;
	private Config config;

	// whether EC signatures use a larger SHA-2 digest for EC keys larger than 256 bits
	private boolean autoScaleSignatureHashSize = false;

	// EC key size configured through "useThisECKeySize", or -1 if not set
	private int useThisECKeySize = -1;
	private static final String GENERIC_DEVICE_GROUP = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();


	public CertificateOperationServiceImpl() throws KLMException {
		authService = ServiceFactory.getAuthorizationService();
		config = Config.getInstance();
		
		// Use larger ECDSA digest sizes for larger EC keys
		Object obj = config.get("autoScaleSignatureHash");
		// Only a String equal to "true", ignoring case, turns scaling on; any other value or type
		// leaves it off.
		if (obj != null && obj instanceof String &&
				"true".equalsIgnoreCase((String)obj)) {
			autoScaleSignatureHashSize = true;
		}
		
		// Use this specified Key Size for all EC key generation scenarios
		obj = config.get("useThisECKeySize");
		if (obj != null && obj instanceof String) {
			Integer tempI = null;
			try {
				tempI = Integer.parseInt((String)obj);
				// Any parsed size is rounded up to a standard curve size: 100 gives 256, 300 gives
				// 384, and 400 or more gives 521. A value that does not parse leaves the field at
				// -1.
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


		String subject = klmCert.getSubjectName();
		String dn = null;
		try{
			X500Name subjectName= new X500Name(klmCert.getSubjectName());
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", "X500name=" + subjectName.toString());
			// Only the common name goes into the request subject; the other components travel
			// separately in dn.
			subject = "CN=" + subjectName.getCommonName();
			StringBuffer buf = new StringBuffer(128);
			// Every RDN except the last one goes into the DN string
			for (int idx = subjectName.size() - 2; idx >= 0; idx--) {
				RDN rdn = subjectName.getRDN(idx);
				String rdnStr = rdn.toString();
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
			// The parse failure is reported under the message code CTGKM0517E, and the trace
			// records the subject string that could not be converted.
			debug.trace("klmapi", CLASS_NAME, "getSubjectName", "Error converting subjectName " + "\""+ subject + "\" to DN", e);
			throw new KLMException("CTGKM0517E"); 
		}

		// An empty DN, for example when the name had only a CN, is passed to the request factory
		// as null rather than as an empty string.
		if (dn != null && dn.length() == 0) {
			dn = null;
		}

		int keySize = klmPubKey.getLength();
		// Integer division truncates partial days. A deactivation 36 hours after currentDate gives
		// 1 valid day, and one under 24 hours gives 0.
		int numValidDays = (int)((klmCert.getDeactivationDate().getTime()
				- currentDate.getTime())/(NUM_MILLISECS_IN_DAY)); 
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
			PkEeCertReqTransaction crt = null;


			// Use EC format if the public key is an EC key
			if (klmPubKey.getAlgorithm().startsWith(SPIKE_KEY_ALGO)) {
				// Generate EC certificate request
				if (useSHA2) { 
					signAlg = "SHA256withECDSA";
					// With auto scaling on, a 256 bit key keeps SHA256, a 384 bit key gets SHA384,
					// and a 521 bit key gets SHA512.
					if (autoScaleSignatureHashSize &&
							keySize > 256) {
						// larger keys get a larger digest
						signAlg = keySize > 384 ? "SHA512withECDSA"
								: "SHA384withECDSA";
					}


				} else {
					signAlg = "SHA1withECDSA";
				}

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
				// The provider is set on the factory before the request is built, so the CCA
				// request is generated under IBMJCECCA.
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

				crt = PkEeCertReqFactory.newCertRequest(keySize,
						subject,
						numValidDays, "RSA", signAlg,
						useShortSubjectKId, subjectAltNames,
						kUsage, extkUsage,
						iaFile, revoPwd, dn);
			}

			byte[] pkcs10req = crt.getPKCS10CertReq();
			// The generated key material must be stored before newSsCert runs, because newSsCert
			// builds its KeyPair from these two keys.
			klmPubKey.setKeyMaterial(crt.getPublicKey());
			klmPrivKey.setKeyMaterial(crt.getPrivateKey());

			// The self signed certificate takes its notBefore from the certificate's activation
			// date, not from currentDate, so its day count can differ from the request's.
			newSsCert(klmCert, klmPubKey, klmPrivKey, useRSA, useCCA);

			return pkcs10req;

		}catch (PkException e){
			debug.trace("klmapi", CLASS_NAME, "generateCertRequestData", e);
			// PkException and all other exceptions are wrapped the same way, with the CTGKM0529E
			// text followed by the cause's message.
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

		// The self signed certificate is created under the same provider family as the request:
		// IBMJCECCA for CCA, otherwise IBMJCE.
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
			// The signature algorithm is chosen by the same rules as in generateCertRequestData,
			// so the request and the self signed certificate agree.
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

			klmCert.setCertificateMaterial(sscert.getCertificate());
			klmCert.setDigitalSignatureAlgorithm(signAlg);
			try {
				// Records the length in bytes of the certificate's encoded form; an encoding
				// failure is rethrown as a KLMException.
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
		
		KLMCertificateTemplate certTemplate = null;
        TemplateService templateService = ServiceFactory.getTemplateService();

        // SPIKE and SPIKEClient applications, matched ignoring case, use the SPIKE certificate
        // template; every other application uses the default template.
        if (applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName()) ||
        		applicationName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())){
        	certTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_SPIKE");
        }else{
        	certTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
        }

        //Calculate the expiration date based on the validity period in days
        Date exDate = new Date(currentDate.getTime()+(validity*24*60*60*1000L));

        // Activation and the date passed alongside it are both currentDate, so the certificate is
        // valid from the moment of creation.
        KLMCertificate klmCert =  APIUtil.fillInWithCertTemplate(certTemplate,currentDate, currentDate, exDate);

        // The zipcode argument is passed through, but getSubjectName never adds it to the name.
        X500Name subjectName = getSubjectName(commonName, organization, ou, locality, state, zipcode, country);
        String subjectDN = subjectName.toString();
		klmCert.setSubjectName(subjectDN); 

        return klmCert;
	}



	private KLMKey setUpKeyValues(String applicationName, KLMKeyStore keystore, Date currentDate, String keyType, boolean isPrivateKey,
			int validity, boolean useCCA, String algorithm) throws KLMException {

		TemplateService templateService = ServiceFactory.getTemplateService();
		KLMKeyTemplate keyTemplate = null;

		// An ECDSA request takes the EC key template whatever the application is, so the SPIKE
		// check applies only to non-EC keys.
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
		// The same template serves both halves of the pair; only the object type separates the
		// private key from the public key.
		klmKey.setType(isPrivateKey ? ObjectType.ObjectTypes.PRIVATE_KEY.name() : ObjectType.ObjectTypes.PUBLIC_KEY.name());
		return klmKey;
	}

	// Whether the key template uses the RSA algorithm
	private boolean getUseRSA(KLMKeyTemplate keyTemplate) {
		// The comparison ignores case, so "rsa" and "RSA" both count as RSA.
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
		StringBuffer sb = new StringBuffer(128);
		// Components are appended in the order cn, ou, o, l, s, c. A null part is skipped, but a
		// null commonName is still written as the text "null".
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
}
