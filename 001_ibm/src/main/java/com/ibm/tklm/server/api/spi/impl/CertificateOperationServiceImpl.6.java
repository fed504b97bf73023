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
 * Handles certificate operations for the key server; the method here registers an X.509
 * certificate as a KMIP certificate object.
 */
public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {

	private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();
	private static final APIUtil util = new APIUtil();

	private AuthorizationService authService;

	private static final String GENERIC_DEVICE_GROUP = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();

	/**
	 * Validates the attributes and any linked public key, checks permission, and then stores a new
	 * certificate object. Attributes that the server adds itself are appended to
	 * serverSuppliedAttrs when that list is not null.
	 */
	@Override
	public KLMCertificate registerCertificateAsKMTObject(KLMUserSession user, X509Certificate x509Cert, Attribute[] attrs, Name[] templateNames,
			KLMKeyStore keyStore, String applicationName, ArrayList<Attribute> serverSuppliedAttrs) throws KLMException {

		String METHOD_NAME = "registerCertificateAsKMTObject";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME, (Object[]) attrs);
		KMIPDataStoreLocal kmipStore = APIUtil.getKMIPDataStore();
		String alias = null;
		KLMDeviceType deviceType = null;
		KLMCertificate registeredObject = null;
		KLMCertificate klmCert = null;
		// A null certificate or application name is audited as an addKeyStoreEntry failure before
		// it is thrown, as are the encoding and parsing failures below.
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
		deviceType = APIUtil.validateSecretKeyUsage(applicationName);
		APIUtil.SetAndList givenStuff = util.combineTemplatesAttrs(templateNames, attrs);
		TreeSet<String> givenAttrs = givenStuff.getTreeSet();
		TreeSet<String> allowedAttrs = AttributeChecker.getAllowedAttributesList(OperationType.REGISTER.ordinal(), ObjectType.ObjectTypes.CERTIFICATE.ordinal());
		KmipApiUtil.checkAllowedAttributes(allowedAttrs, givenAttrs, ObjectType.ObjectTypes.CERTIFICATE.ordinal(), user);
		// Adds FreshSimulation(true) only when the caller did not give one, keeping both the
		// attribute list and the name set in step so later processing sees the same attributes.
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
		// Scans every Link value; if several have type PUBLIC_KEY, the last one read is the one
		// checked against the certificate.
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
				// The linked public key is read under the server subject rather than the caller's
				// identity, but the caller's session is still passed to getKeyWithKeyMaterial.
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
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
				// PrivilegedActionException only wraps checked failures from run(); a KLMException
				// is rethrown as is so its message code reaches the caller, and any other cause
				// becomes a plain KLMException.
				Exception cause = e.getException();
				if (cause instanceof KLMException) {
					throw (KLMException) cause;
				}
				throw new KLMException();
			} catch (WSSecurityException e) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, e);
				throw new KLMException();
			}

			// A null lookup result only leaves a trace and is not treated as an error.
			if (linkPublicKey == null) {
				debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "no link public key exist.");
			} else {
				byte[] key = linkPublicKey.getKeyMaterial().getEncoded();
				byte[] key1 = publicKey.getEncoded();
				// Compares the encoded bytes of the linked key with the certificate's public key,
				// so a PUBLIC_KEY link to a different key fails the registration before anything
				// is stored.
				if (!Arrays.equals(key, key1)) {
					debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "link public key does not match with public key of certificate.");
					throw new KLMException();
				}
			}
		}
		// String credentials become the object's owner before the permission check, so the check
		// is made against an object that already carries its owner.
		Object creds = null;
		if (user != null) {
			creds = user.getCreds();
		}
		if (creds instanceof String) {
			kmipObject.setOwner((String) creds);
		}
		// The permission check comes after all request validation but before any certificate field
		// is parsed or stored.
		authService.checkPermission(user, KLMOperation.KMIP_Register, new KMIPResourceObject(kmipObject));

		UsageMask usageMask = kmipObject.getUsageMask();
		// A cryptographic usage mask is required for a certificate; a request without one is
		// rejected with an invalid-field error.
		if (usageMask == null) {
			throw new InvalidFieldException("CTGKM1538E");
		}

		String da = x509Cert.getSigAlgName();
		DigitalSignatureAlgorithm digiAlg = null;
		if (da != null) {
			digiAlg = new DigitalSignatureAlgorithm(da);
		}
		debug.trace("klmapi", CLASS_NAME, "registerCert", "Digital signature algorithm: " + digiAlg);
		// Starts as an empty array so material is never unset after the try block.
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
		// Length is the byte count of the DER encoding; a 1,024-byte encoding gives
		// CertificateLength(1024), the same value stored on the certificate below.
		CertificateLength certLen = new CertificateLength(material.length);
		debug.trace("klmapi", CLASS_NAME, "registerCert", "Certificate Length: " + certLen.toString());
		// Identifier is the issuer DN with the serial number in decimal text, so serial 255 is
		// stored as "255".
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
		// Takes the backup/restore read lock before building and storing the certificate, so
		// registration runs under that lock; it is released in the finally block below.
		debug.trace("KLMLOCKS", CLASS_NAME, "registerCert", "acquire backupRestoreReadLock lock");
		KLMLock.backupRestoreReadLock.tryLock();
		try {
			String uuid = null;
			klmCert = new KLMCertificate();
			// The UUID is left null here; the identifier of the stored object is read back from
			// the value that createCertificateInKMTObjectTable returns.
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
				AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue) kmipObject.getActivation().getValue();
				klmCert.setActivationDate(value.getDate());
			}
			if (kmipObject.getOwner() != null && kmipObject.getDeactivation() != null) {
				AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue) kmipObject.getDeactivation().getValue();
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
			// The alias is chosen from the certificate's name, if one was set, after any request
			// name was added above.
			alias = chooseAnCertAlias(kmipName, user, ks);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "object after choose alias" + klmCert);
			klmCert.setAlias(alias);

			// For device families other than GENERIC, an unnamed certificate gets a text name
			// equal to its alias, and this name is reported back as server supplied.
			if (deviceType.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal() && kmipName == null) {
				kmipName = new Name(new Name.NameValue(Name.NameType.TEXT, alias));
				klmCert.addName(kmipName);
				if (serverSuppliedAttrs != null) {
					serverSuppliedAttrs.add(kmipName);
				}
			}

			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "object after setting alias" + klmCert);

			klmCert.setKeyStoreUuid(ks.getKeyStoreUuid());
			// Only KMIP sessions get the "default" operation policy, and only when no non-blank
			// policy was given and the caller is identified by a string or belongs to the generic
			// device group.
			if (user != null && user instanceof KMIPUserSession) {
				OperationPolicyName operationPolicyName = klmCert.getOperationPolicyName();
				String operationPolicy = null;
				if (operationPolicyName != null) {
					OperationPolicyName.OperationPolicyNameValue value = (OperationPolicyName.OperationPolicyNameValue) operationPolicyName.getValue();
					operationPolicy = value.getValue();
				}

				creds = user.getCreds();
				if ((operationPolicy == null || operationPolicy.trim().length() == 0) && (creds instanceof String
						|| (creds instanceof DeviceMetadata && ((DeviceMetadata) creds).getDeviceGroup().equalsIgnoreCase(GENERIC_DEVICE_GROUP)))) {
					klmCert.setOperationPolicyName(new OperationPolicyName("default"));
					if (serverSuppliedAttrs != null) {
						serverSuppliedAttrs.add(new OperationPolicyName("default"));
					}

				}
			}

			// The returned object, not klmCert, is what the caller receives.
			registeredObject = kmipStore.createCertificateInKMTObjectTable(klmCert);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "created key with uuid= " + registeredObject.getUUID());

		} finally {
			debug.trace("KLMLOCKS", CLASS_NAME, "registerCertificateAsKMTObject", "release backupRestoreReadLock lock");

			// Unlocked in finally so that a failure while building or storing the certificate
			// still releases the lock.
			KLMLock.backupRestoreReadLock.unlock();
		}

		return registeredObject;
	}
}
