package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.FreshSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;
import java.math.BigInteger;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.security.auth.Subject;

/**
 * Implementation of the certificate operation service. Registering an X.509 certificate
 * checks the inputs, builds the KMIP object and its attributes, and stores the resulting
 * certificate record.
 */
public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {

    private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
	
	private static KMSDebug debug = APIUtil.getDebug();
	
    private static final APIUtil util = new APIUtil();

    private AuthorizationService authService;
    
    private static final String GENERIC_DEVICE_GROUP = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();

	
	///Operation 'Register' for KMIP Certificate object
	@Override
	public KLMCertificate registerCert(KLMUserSession user, X509Certificate x509Cert, Attribute[] attributes,
			Name[] nameArr, KLMKeyStore keyStore, String appName, ArrayList<Attribute> serverSuppliedAttrs) 
			throws KLMException {
		String METHOD_NAME = "registerCert";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, (Object[])attributes);
		KMIPDataStoreLocal dataStore=APIUtil.getKMIPDataStore();
		KLMCertificate registeredObject = null;
        KLMCertificate klmCert = null;
        
        // A missing certificate is audited against the key store before the exception is thrown,
        // so keyStore must be non-null here.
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
            givenStuff.getList().add(new FreshSimulation(true));
            givenStuff.getSet().add((Attribute.Types.FRESH_SIMULATION).getName());
        }
        
        //time to translate array of attributes into KMIP object
        KMIPObject kmipObject = KmipApiUtil.processKmipObject(
        		ObjectType.ObjectTypes.CERTIFICATE.ordinal(),
        		givenStuff.getList().toArray(new Attribute[0])); 
        debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "starting object" + kmipObject);
        
        // This must run on the built object and before the activation date is copied into the
        // certificate record further down.
        KmipApiUtil.setValidatedActivationDate(kmipObject); 

        // Names and object groups are checked for reserved characters before any lookup or
        // storage, so a bad value fails early.
        Attribute name = kmipObject.getNames();
        KmipApiUtil.validateReservedChars(name);
        
        Attribute objectGroup = kmipObject.getObjectGroups();
        KmipApiUtil.validateReservedChars(objectGroup);

		// Get public key from the link and compare the given
		// certificate.Throw Exception if not match. 
        String publicKeyUUID = null;
        Link links = kmipObject.getLink();
        if(links != null ){
        	Iterator<IndexedAttributeValue> iter = links.getIterator();
        	Link.LinkValue lv;
        	while(iter.hasNext()) {
        		lv = (Link.LinkValue)iter.next().getAVI();
        		// If several PUBLIC_KEY links are given, the loop keeps overwriting the UUID, so
        		// the last one in iteration order is the one compared.
        		if(lv.getLinkType() == LinkType.PUBLIC_KEY) {
        			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "link to the public key");
        			publicKeyUUID = lv.getUuidString();
        		}
        	}
        }
        
    	//Compare the public key between link and the given certificate
        PublicKey publicKey = x509Cert.getPublicKey();
        
        // The comparison runs only when the certificate yields a public key and a PUBLIC_KEY link
        // was supplied. Otherwise registration goes on without it.
        if (publicKey == null) {
    		debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "public key is null.");
        } else {
        	if(publicKeyUUID != null) {
        		 //Get public key from the server
        		final String existingPubUUID = publicKeyUUID;
        		KLMKey linkPublicKey = null; 
        		final KLMUserSession usr = user ;
        		try {
        			final Subject serverSubject = ContextManagerFactory.getInstance().getServerSubject();
					final KeyOperationService keyOpSrv = ServiceFactory.getKeyOperationService();
					// The linked key is read under the server subject rather than the caller's
					// identity. The caller's own rights should not decide whether the match check
					// can run. A KLMException thrown inside the action comes back wrapped in a
					// PrivilegedActionException. It is unwrapped below so the caller sees the
					// original error.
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
					// Only a wrapped KLMException keeps its own message. Any other cause, and any
					// WSSecurityException, becomes a bare KLMException.
					if (e.getException() instanceof KLMException) {
						throw (KLMException) e.getException();
					}
					throw new KLMException();
				} catch (WSSecurityException e) {
					e.printStackTrace();
					throw new KLMException();
				} 
        		// A lookup that returns no key is only traced. The certificate is still registered
        		// with the link as given.
        		if(linkPublicKey == null) {
            		debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "no link public key exist.");
        		} else { //if both exist then compare
        			byte[] key = linkPublicKey.getKeyMaterial().getEncoded();
        			byte[] key1 = publicKey.getEncoded();
        			// The keys are compared by their encoded bytes, so both must use the same
        			// encoding to match. A mismatch stops registration before the permission check
        			// and before anything is stored.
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
        if(user != null) {
            creds = user.getCreds();
        }
        // The owner is set only for String credentials. Other credential types, such as
        // DeviceMetadata, leave the owner unset, which also decides whether the deactivation date
        // is copied later.
        if (creds instanceof String) {
            kmipObject.setOwner((String) creds);
        }

        // The permission check comes after the owner is set, so the resource object passed in
        // carries that owner.
        authService.checkPermission(user, KLMOperation.KMIP_Register, new KMIPResourceObject(kmipObject));
        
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

        // Starting from an empty array keeps material non-null if encoding succeeds. An encoding
        // failure is audited and thrown instead.
        byte[] material = new byte[0];
		try {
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
        
        // The length is the size of the DER encoding, for example 1200 for a 1200-byte
        // certificate. The same value is stored on the record below.
        CertificateLength certLen = new CertificateLength(material.length);
        debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Certificate Length: " + certLen.toString());

        // The identifier pairs the issuer DN with the serial number in decimal, for example serial
        // 255 becomes "255".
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
     
        // The loop keeps the last entry it sees. With no alternative names, the list stays empty
        // rather than null.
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
		// The backup/restore read lock is held while the UUID is made and the record is stored,
		// and it is always released in the finally block. Moving work out of this block takes it
		// outside the lock.
		KLMLock.backupRestoreReadLock.tryLock();

        try {
        	String uuid = UUIDFactory.getInstance().createUUID("CERTIFICATE");

            klmCert = new KLMCertificate();
            klmCert.setUUID(uuid);
            klmCert.setCertificateType(new Type(new Type.TypeValue(Type.CertificateType.X509.ordinal())));
            klmCert.setCertificateMaterial(x509Cert);
            klmCert.setCertificateLength(Integer.valueOf(material.length));
            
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

            if (kmipObject.getLink() != null) {
                klmCert.addLink(kmipObject.getLink());
            }

            if (kmipObject.getApplicationSpecificInformation() != null) {
                klmCert.addApplicationSpecificInformation(kmipObject.getApplicationSpecificInformation());
            }
            if (kmipObject.getContactInformation() != null) {
                klmCert.setContactInformation(kmipObject.getContactInformation());
            }

            klmCert.setFresh(true);
            if (kmipObject.getOwner() != null)
            	klmCert.setOwner(kmipObject.getOwner());
            AttributeDate.AttributeDateValue value;
            if (kmipObject.getActivation() != null) {
            	value  = (AttributeDate.AttributeDateValue) kmipObject.getActivation().getValue();
            	klmCert.setActivationDate(value.getDate());
            }
            if (kmipObject.getOwner() != null && kmipObject.getDeactivation() != null) {
            	value = (AttributeDate.AttributeDateValue) kmipObject.getDeactivation().getValue();
            	klmCert.setDeactivationDate(value.getDate());
            }
            klmCert.setDeviceType(deviceType.getInstanceId());
            klmCert.setVersion(0);
            if (name != null) {
                klmCert.addName((Name)name);
            }
            // The names captured here are only the ones the caller supplied. This decides both the
            // alias choice and whether a server name is added below.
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
            // The alias depends on the caller's name and the resolved key store, so it must be
            // chosen after names are added and before the record is stored.
            String alias = chooseAnCertAlias(kmipName, user, ks);
            debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "object after choose alias" + klmCert);

            klmCert.setAlias(alias);

            // used only for non-generic devices since no reliable name given by the user we used the cert alias
			if (deviceType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal() && kmipName == null) {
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
	            OperationPolicyName operationPolicyName = klmCert.getOperationPolicyName();
	            String operationPolicy = null;
	            if (operationPolicyName != null) {
	                OperationPolicyName.OperationPolicyNameValue value1 = (OperationPolicyName.OperationPolicyNameValue)operationPolicyName.getValue();
	                operationPolicy = value1.getValue();
	            }
                
	            // set a default policy when no operation policy name was given and the caller
	            // is a user or a device of the generic group
                creds = user.getCreds();

	            // The "default" policy applies only when no policy name, or a blank one, was
	            // given. The caller must also be a user with String credentials or a device in the
	            // generic group. Other devices keep an empty policy.
	            if ((operationPolicy == null || operationPolicy.trim().length() == 0) &&
	            		(creds instanceof String ||
	            				creds instanceof DeviceMetadata &&
	            				((DeviceMetadata)creds).getDeviceGroup().equalsIgnoreCase(GENERIC_DEVICE_GROUP))
	            ) {
		            klmCert.setOperationPolicyName(new OperationPolicyName("default"));
		                
		            if (serverSuppliedAttrs != null) {
		                // The default policy is reported back as a server supplied attribute so
		                // the caller can return it.
		                serverSuppliedAttrs.add(new OperationPolicyName("default"));
		            }
	            }
    		}
			

			// This is the only place the record is persisted. Every earlier failure leaves nothing
			// stored.
			registeredObject = dataStore.createCertificate(klmCert);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "created key with uuid= "
					+registeredObject.getUUID());
        } finally {
			debug.trace("KLMLOCKS", CLASS_NAME, METHOD_NAME, "release backupRestoreReadLock lock");
			KLMLock.backupRestoreReadLock.unlock();	        	
        }
        return registeredObject;
	}	
}
