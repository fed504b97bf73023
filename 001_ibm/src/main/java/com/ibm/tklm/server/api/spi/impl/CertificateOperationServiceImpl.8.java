package com.ibm.tklm.server.api.spi.impl;
import com.ibm.security.certclient.base.PkRejectionException;
import com.ibm.security.certclient.util.PkSsCertificate;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.FreshSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TrustStore;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.api.spi.impl.certclient.PkSsCertFactory;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.security.auth.Subject;

/**
 * Implements certificate creation for stored public keys and import of trusted certificates into
 * the trust store.
 */
public class CertificateOperationServiceImpl extends
		CertificateOperationServiceSpi {
	private static final String CLASS_NAME = CertificateOperationServiceImpl.class
			.getName();

	private static KMSDebug debug = APIUtil.getDebug();
	private static final APIUtil util = new APIUtil();
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");

	private AuthorizationService authService;
	
	/**
	 * Builds a certificate over the key pair reached from publicKeyUniqueID, stores it as a new
	 * object, and links it back to the public key. The public key must carry a private-key link
	 * and must not already carry a certificate link. Checked exceptions come out as KLMException
	 * or one of its KMIP subclasses.
	 */
	@Override
	public KMIPObject certify(final String publicKeyUniqueID,
			final int certificateRequestType, final Name[] vNames,
			final Attribute[] tklmAttrs, final byte[] certificateRequest,
			final ArrayList<Attribute> serverSuppliedAttrs,
			KLMUserSession usrSession) throws KLMException {

		String METHOD_NAME = "certify";
		KLMCertificate certifiedObject = new KLMCertificate();

		try {
			Subject serverSubject = ContextManagerFactory.getInstance()
					.getServerSubject();
			final KeyOperationService keyOpSrv = ServiceFactory
					.getKeyOperationService();
			// The key lookup runs as the server subject, so it does not depend on the caller's own
			// rights. The caller's permission is checked later, once the KMIP object exists.
			// Anything thrown inside run() arrives wrapped in a PrivilegedActionException and is
			// unwrapped in the last catch.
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

			if (links != null) {
				// first scan for certificate
				Iterator<IndexedAttributeValue> iter = links.getIterator();
				// Every link is scanned. A CERTIFICATE link stops the call at once. If several
				// PRIVATE_KEY links exist, the last one seen is used.
				while (iter.hasNext()) {
					Link.LinkValue lv = (Link.LinkValue) ((IndexedAttributeValue) iter
							.next()).getAVI();
					// This rejection depends on the reverse link that a successful certify adds to
					// the public key, so a key can be certified only once.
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
			// A final copy is needed because the anonymous action can only capture effectively
			// final locals.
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

			// Both keys are rebuilt from their encoded forms: the private key as PKCS#8 and the
			// public key as X.509 SubjectPublicKeyInfo. Each KeyFactory uses the algorithm
			// recorded on its own key object.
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
			// The time is read once so that the certificate start date and the stored initial date
			// are the same instant.
			long now = new Date().getTime();
			if (certificateRequest != null) {
				try {
					certRequest = new CertificationRequest(certificateRequest);
					info = certRequest.getCertRequestInfo();
					// From the request, only the signature algorithm name and the subject name are
					// used. The alternative-name, key-usage and extended-key-usage lists are
					// passed as null, and the certificate is signed with the rebuilt key pair.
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
			// A FreshSimulation(true) attribute is added unless the caller supplied one. The list
			// and the set are both updated so the name set keeps matching the attribute list.
			if (!inputAttrs.contains(Attribute.Types.FRESH_SIMULATION.getName())) {
				inputStuff.getList().add(new FreshSimulation(true));
				inputStuff.getSet().add(
						Attribute.Types.FRESH_SIMULATION.getName());
			}

			// The combined attributes are validated as for a public-key object, and the owner and
			// permission checks below use the result.
			KMIPObject kmipObject = KmipApiUtil.processKmipObject(
					ObjectType.ObjectTypes.PUBLIC_KEY.ordinal(), inputStuff.getList()
							.toArray(new Attribute[0]));
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
					"starting object" + kmipObject);

			Object creds = null;
			if (usrSession != null) {
				creds = usrSession.getCreds();
			}

			// The owner is set only when the session credentials are a String. Other credential
			// types, or a null session, leave it unset.
			if (creds instanceof String) {
				kmipObject.setOwner((String) creds);
			}

			// Begin permission checking...
			authService.checkPermission(usrSession, KLMOperation.KMIP_Certify,
					new KMIPResourceObject(kmipObject));
			// End permission checking...

			byte[] material = null;
			try {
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

			int deviceType = originalKey.getDeviceType();
			Attribute name = kmipObject.getNames();

			KmipApiUtil.validateReservedChars(name);

			KLMCertificate klmCert = new KLMCertificate();
			klmCert.setCertificateMaterial(x509Cert);
			klmCert.setCertificateType(new Type(new Type.TypeValue(
					Type.CertificateType.X509.ordinal())));

			// The digest is taken over the DER bytes obtained above, the same bytes whose length
			// is stored as the certificate length.
			APIUtil.recordDigest(null, material, klmCert, null, ks);

			// check to see if the object has a valid usage mask
			UsageMask usageMask = kmipObject.getUsageMask();
			// A usage mask is mandatory, and it comes only from the caller's attributes.
			if (usageMask == null) {
				throw new InvalidFieldException("CTGKM1538E");
			}
			klmCert.setUsageMask(usageMask);

			// The UUID is generated before storing so the public-key-to-certificate link can be
			// built from it.
			String uuid = UUIDFactory.getInstance().createUUID(
					"CERTIFICATE");

			klmCert.setUUID(uuid);
			klmCert.setCertificateLength(Integer.valueOf(material.length));
			klmCert.setDigitalSignatureAlgorithm(x509Cert.getSigAlgName());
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
			if (originalKey.getOwner() != null) {
				klmCert.setOwner(kmipObject.getOwner());
			}
			if (kmipObject.getActivation() != null) {
				AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue) kmipObject
						.getActivation().getValue();
				klmCert.setActivationDate(value.getDate());
			}

			if (kmipObject.getDeactivation() != null) {
				AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue) kmipObject
						.getDeactivation().getValue();
				klmCert.setDeactivationDate(value.getDate());
			}

			klmCert.setDeviceType(deviceType);
			// manage aliasing stuff
			klmCert.setKeyStoreUuid(ks.getKeyStoreUuid());
			klmCert.setKeyStoreName("defaultKeyStore");

			// and alias stuff. It will be updated in chooseAnCertAlias further below
			klmCert.addName(((Name) name));
			Name kmipName = klmCert.getNames();

			// The alias is derived from the name, if any. When no name was given, the alias itself
			// becomes a TEXT name and is also reported to the caller through serverSuppliedAttrs.
			String alias = chooseAnCertAlias(kmipName, usrSession, ks);
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
					"object after choose alias" + klmCert);
			klmCert.setAlias(alias);
			// This is the link from the certificate to its public key. The link from the public
			// key back to the certificate is added after creation.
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

			Link certLink = new Link((Integer) null, new Link.LinkValue(
					LinkType.CERTIFICATE.toString(), uuid));
			KMIPDataStoreLocal kmipStore = APIUtil.getKMIPDataStore();
			// Creating the certificate and adding the link to the public key are two separate
			// store calls, made in this order.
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
			if (privActionEx.getException() instanceof KLMException) {
				throw (KLMException) privActionEx.getException();
			}
			throw new KLMException(privActionEx);
		}
		return certifiedObject;
	}

	/**
	 * Imports one X.509 certificate file into the trust store under the template's alias and
	 * returns that alias. Every KLMException is audited as a failure before it is rethrown.
	 */
	@Override
	public String importTrustedCertificate(KLMUserSession user,
			String certFile, String fileFormat, KLMCertificate certTemplate)
			throws KLMException {
		String METHOD_NAME = "importTrustedCertificate";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);

		try {
			/* Check permission first */
			TrustStore tklmTrust = new TrustStore();
			// Permission is checked before any argument is validated, so an unauthorized caller
			// gets the authorization error whatever the input.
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
			// The alias is trimmed, so surrounding spaces are ignored in the duplicate check and
			// in the stored entry.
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
				// The first stream is consumed by the Base64 probe and closed. When no Base64 data
				// is found, the file is opened again so the DER parse starts from the beginning.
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

			// A null fileFormat skips both checks. Otherwise the value must be "Base64" or "Der"
			// in any letter case, and it must agree with the detected encoding: Base64 content
			// requires "Base64", and anything else requires "Der".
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
				// The certificate is parsed with the provider named by Crypto, not the platform
				// default.
				cf = CertificateFactory.getInstance("X.509",
						(new Crypto()).getProviderName());
				cert = (X509Certificate) cf.generateCertificate(is);
			} catch (Exception ex) {
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
						"Error loading certificate data from file", ex);
				// The error reported depends on the detected encoding: a read error for Base64
				// data, or a format mismatch naming DER for raw data.
				if (isBase64) {
					throw new KLMException("CTGKM0543E",
							new Object[] { ex.getLocalizedMessage() }, ex);
				}
				throw new KLMException("CTGKM0542E", new Object[] { "DER" }, ex);
			} finally {
				// The finally block closes whichever stream was chosen, whether parsing succeeded
				// or failed.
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
			// An existing entry under the same alias is never replaced. The import fails instead.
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
			tklmTrust.setCertificate(alias, cert);
			// Success is audited only after the trust store entry has been written.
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
			String localisedMessage = e.getLocalizedMessage();
			// Some messages have no localized text, so the stack trace is recorded in the audit
			// instead to keep it from being empty.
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

}
