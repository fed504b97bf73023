package com.ibm.tklm.server.api.spi.impl;
import com.ibm.security.certclient.base.PkRejectionException;
import com.ibm.security.certclient.util.PkSsCertificate;
import com.ibm.security.x509.X500Name;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.api.spi.impl.certclient.PkSsCertFactory;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {
    private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();
    private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
    private static PropertyResource pr2 = new PropertyResource("i18n.admin.cli.");
    private AuthorizationService authService;
    private boolean autoScaleSignatureHashSize = false;
    private int useThisECKeySize = -1;
    
    @Override
    public PkSsCertificate generateSelfSignedCertificate(KLMUserSession user,
                                                     String applicationName, String alias,
                                                     String commonName, String ou,
                                                     String organization,
                                                     String locality,
                                                     String state, String zipcode, String country,
                                                     int validity, KLMKeyStore keystore, String algorithm) throws KLMException
    {
        debug.entry("klmapi", CLASS_NAME, "generateSelfSignedCertificate" );
    
        StringBuffer message = new StringBuffer();
        if (applicationName == null)
            message.append(", " + pr2.getString("appUsageNotSpecified"));
      
        KLMDeviceType dType  = APIUtil.validateCertUsage(applicationName);   
        
        // check permission
        KLMResource dtypeObj = null;    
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
        // Devices whose base family is 3 are stored under type 3 rather than their own instance
        // id; every other type uses its instance id. The result is applied to all three stored
        // objects only when it is not -1.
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
       
        // The alias is validated and trimmed even when null was just reported. The stored alias
        // and the duplicate lookup both use the trimmed value.
        validateAliasSlashAndSingleQuote(alias);
        alias = alias.trim();
        
        if (commonName == null || (commonName.trim().length() == 0))
            message.append(", " + pr2.getString("certAliasNotSpecified"));
        else if (commonName.length() > 256)
            message.append(", " + pr.getString("CTGKM0941I"));
        
        if (validity <= 0)
            message.append(", " + pr2.getString("validity") + "=" + validity);
        
        if (keystore == null)
            message.append(", key store cannot be null");    
   
        X500Name subjectName = null;

        StringBuffer sb = new StringBuffer();
        // The DN is built as "cn=..." followed by only the non-null parts, in this order. For
        // example, cn=a with c=US gives "cn=a,c=US". Values are appended as given, so a comma or
        // equals sign inside a value changes how X500Name parses the name.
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
        		// Alias uniqueness is checked here without the key/cert lock, so a concurrent
        		// insert can still get past it; the DuplicateKeyException path at store time
        		// covers that case.
        		if (APIUtil.getDataStore().lookupCertificateByAlias(alias, keyStoreName)!= null) {
        			message.append(", " + pr2.getString("aliasExists") + ":" + alias);
        		}
        	}
        }

        // All parameter problems are collected first and reported together in one audit entry and
        // one exception. Each one is prefixed with ", ", so only the leading comma is stripped.
        if (message.length() > 0) {
            if (message.charAt(0) == ',')
                message.deleteCharAt(0);
    		debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", "Invalid parameters: " + message );
    		auditFailure("addKeyStoreEntry", pr2.getString("alias") + ":" + alias, keyStoreName, pr.getString("CTGKM0525E") + message.toString());
            throw new KLMException(pr.getString("CTGKM0525E") + message.toString());
        }
        
        TemplateService templateService = ServiceFactory.getTemplateService();
        KLMCertificateTemplate certTemplate = null;
        KLMKeyTemplate keyTemplate = null;
        
        // The ECDSA algorithm takes priority over the SPIKE usage templates. A configured EC key
        // size, when it is not -1, overrides the EC template's default size.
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

        // May change the key template based on the key store and the CCA flag. It runs before
        // keyAlg and keysize are read, so those values reflect the change.
        modifyKeyTemplateForZOS(keystore, keyTemplate, useCCA);
        
        Date currentDate = new Date();
        // Validity is in days: 365 days gives 365 * 86,400,000 = 31,536,000,000 ms. The 1000L
        // literal makes the last multiply long, but validity * 24 * 60 * 60 is computed in int
        // first, so validity above 24855 overflows before the widening.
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
        	// The EC branch is chosen by the template's key algorithm, not by the algorithm
        	// argument. With autoscaling on, the digest follows the key size: up to 256 gives
        	// SHA256, up to 384 gives SHA384, and larger sizes give SHA512. Without SHA2, EC keys
        	// are signed with SHA1withECDSA.
        	if ( klmPrivKey.getAlgorithm().startsWith("EC")) {
        		if ( useSHA2 ) {
        			signAlg = "SHA256withECDSA";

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
            	// For CCA, the key pair is generated up front and passed in, and the provider
            	// becomes IBMJCECCA. The RSA key algorithm stored on the key objects was taken
            	// from the IBMJCE provider earlier.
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

        	// klmStore is non-null here because a null key store or key store name was already
        	// rejected in the validation block.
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

        // All three stored objects are deactivated at the certificate's notAfter date rather than
        // at the template-computed exDate.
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
    	klmPrivKey.setPassword(pwd);
    	klmPrivKey.setKeyMaterial(privateKey);
    	klmPrivKey.setDeactivationDate(expirationDate);
    	klmPrivKey.setHashValue(crypto.calculateHashValue(privateKey));
    	klmPrivKey.setKeyFormat(KeyFormat.PKCS8);

    	klmCert.setAlias(alias);
    	klmCert.setKeyStoreUuid(klmStore.getKeyStoreUuid());
    	klmCert.setDeactivationDate(expirationDate);
		klmCert.setIssuerName(cert.getIssuerDN().getName().toString());
		klmCert.setSubjectName( cert.getSubjectDN().getName().toString());
		klmCert.setKeyStoreName(klmStore.getKeyStoreName());
		klmCert.setSerialNumber(cert.getSerialNumber());

		klmCert.setCertificateMaterial(cert);
		klmCert.setCertificateType( new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal())) );
		klmCert.setDigitalSignatureAlgorithm(cert.getSigAlgName());
		klmCert.setAlgorithm(keyAlg);
		klmCert.setLength(Integer.valueOf(keysize));
		
		// The certificate's stored hash is SHA256 over its signature bytes, not over the whole
		// encoded certificate.
		byte[] hashData = crypto.calculateHashValue(cert.getSignature(), "SHA256");
		klmCert.setHashValue(hashData);
		
		APIUtil.recordDigest(klmPubKey.getKeyMaterial(), null, klmPubKey, null, klmStore);
		APIUtil.recordDigest(klmPrivKey.getKeyMaterial(), null, klmPrivKey, null, klmStore);

		try {
			// The encoded form supplies both the stored certificate length and the digest input.
			byte[] encodedCert = klmCert.getCertificateMaterial().getEncoded();
			klmCert.setCertificateLength(Integer.valueOf(encodedCert.length));

			APIUtil.recordDigest(null, encodedCert, klmCert, null, klmStore);
		} catch (CertificateEncodingException e) {
	    	debug.trace("klmapi", CLASS_NAME, "generateSelfSignedCertificate", e );

			throw new KLMException(e);
		}
		
		// Links are made before the device type is set and before storing, so the stored objects
		// refer to each other.
		linkObjects(klmCert, klmPrivKey, klmPubKey);

		if (devTypeInt != -1) {
			klmPubKey.setDeviceType(devTypeInt);
			klmPrivKey.setDeviceType(devTypeInt);
			klmCert.setDeviceType(devTypeInt);			
		}
		debug.trace("KLMLOCKS", CLASS_NAME, "generateSelfSignedCertificate", "acquire locks");
		// Locks are taken backup/restore read first, then key/cert write, and released in reverse
		// order in the finally block. Holding the backup/restore read lock keeps a backup or
		// restore from running while the certificate and its key pair are stored.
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

				// Certificate, private key and public key are stored in one call, so a duplicate
				// alias or store failure leaves none of the three written by this method.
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

        // The audit entries name the key store by its location when one exists, and by its name
        // otherwise.
        String storeName =  klmStore.getKeyStoreLocation();
        if (storeName == null) {
        	storeName = klmStore.getKeyStoreName();
        }
		auditSuccess("addKeyStoreEntry", 
				(pr2.getString("alias") + ":" + alias),
				storeName,
				pr.getFormattedString("CTGKM0503I", new Object[]{alias, klmStore.getKeyStoreName()}));
    	
        debug.exit("klmapi", CLASS_NAME, "generateSelfSignedCertificate");
        return sscert;
    }

	@Override
	public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession user, int days, String owner, Integer notify, String deviceType) throws KLMException {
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
	        // Returns null, not an empty list, when the user may list certificates for no device
	        // type.
	        if( (resources == null) || (resources.isEmpty()) ) {
	            return null;
	        }
	        for(Iterator it = resources.iterator(); it.hasNext();) {
	            // Every accessible resource for Certificate_List is cast to KLMDeviceTypeObject,
	            // so any other resource type fails here with a ClassCastException.
	            KLMDeviceTypeObject temp = (KLMDeviceTypeObject)it.next();
	            deviceTypeCol.add(temp.getDeviceType().getName());
	        }
		}
        Date startDate = new Date();
        // Same day-to-millisecond conversion as certificate generation: 30 days adds 2,592,000,000
        // ms. The int product days * 86400 overflows for days above 24855, and a negative days
        // gives an end date in the past.
        Date endDate = new Date(startDate.getTime() + (days * 24 * 60 * 60 * 1000L));

        // The requested or permitted type names are expanded into the full list that is searched.
        deviceTypeCol = APIUtil.getDeviceTypeList(deviceTypeCol);
        
        String[] deviceTypes = deviceTypeCol.toArray(new String[0]);
        
    	// The start bound is null, so certificates that have already expired are included. Results
    	// are capped at 1000.
    	return APIUtil.getDataStore().searchToBeExpiredCertificates(null, endDate, owner, notify, 1000, deviceTypes);
	}
}
