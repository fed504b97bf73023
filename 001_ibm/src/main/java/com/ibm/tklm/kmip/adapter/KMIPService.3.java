package com.ibm.tklm.kmip.adapter;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.OpaqueObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentKeyMaterial;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentSymmetricKey;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingSpecification;
import com.ibm.tklm.kmip.managedobjects.KMIPCertificate;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.managedobjects.KMIPOpaqueObject;
import com.ibm.tklm.kmip.managedobjects.KMIPSecretData;
import com.ibm.tklm.kmip.managedobjects.KMIPTemplate;
import com.ibm.tklm.kmip.util.KMIPCrypto;
import com.ibm.tklm.kmip.util.Utilities;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.crypto.SecretKey;

public class KMIPService implements KMIPv11ServiceInterface {
	private static String CLASS_NAME = KMIPService.class.getName(); //$NON-NLS-1$

	protected static KMSDebug debug = KMSDebug.getInstance();

	private static PropertyResource tpr;

	private static KMIPCrypto crypto;

	protected static com.ibm.tklm.server.api.KMIPService service = null;

	protected KMIPManagedObject getKMIPRepresentation(KMIPObject kmipobject,
			String id, Integer requestedKeyFormatType,
			KMIPSessionContext context, KMIPMessageExtension extension)
			throws KMIPException {
		String METHOD = "getKMIPRepresentation"; //$NON-NLS-1$

		int objectType = AdapterUtilities.getCryptographicObjectType(kmipobject
				.getObjectType());
		switch (objectType) {
		// A certificate that has no encoding is rejected with the same generic code 256 as any
		// other failure in this branch.
		case 1: // certificate
			KLMCertificate c = (KLMCertificate) kmipobject;
			try {
				byte[] certEncoded = c.getCertificateMaterial().getEncoded();
				if (certEncoded == null) {
					debug.trace("kmipserver", CLASS_NAME, METHOD,
							"Error:No encoding included with certificate"); //$NON-NLS-1$
					throw new KMIPException(256,
							tpr.getString("CTGKM1520E"));
				}

				int certType = 1;
				KMIPCertificate cert = new KMIPCertificate(certType, certEncoded);
			
				cert.setUniqueIdentifier(id);
				return cert;
			} catch (Exception e) {
				debug.trace("kmipserver", CLASS_NAME, METHOD, e);
				handleException(e);
				throw new KMIPException(256,
						tpr.getString("CTGKM1520E"));
			}
		case 8: // opaque object
			OpaqueObject opaqueObj = (OpaqueObject) kmipobject;
			return new KMIPOpaqueObject(opaqueObj.getUUID(),
					opaqueObj.getOpaqueDataType(), opaqueObj.getOpaqueData());
		case 4: // private key
		case 3: // public key
		case 2: // symmetric key
			KLMKey k = (KLMKey) kmipobject;

			Key key = k.getKeyMaterial();
			byte[] keyEncoded = null;

			if (key != null) {
				keyEncoded = key.getEncoded();
			}

			// A key whose encoding is null is treated as having no material, so the class checks
			// below skip it and it ends up with the raw or opaque format.
			if (keyEncoded == null) {
				key = null;
			}

			KeyFormat kf = k.getKeyFormat();
			int dbKeyFormat = 1; // raw by default

			if (key instanceof PrivateKey) {
				dbKeyFormat = 4;
			} else if (key instanceof PublicKey) {
				dbKeyFormat = 5;
			} else {
				// A non-null key of an unexpected class is only traced. It still falls through to
				// the raw or opaque handling instead of being rejected.
				if (key != null && !(key instanceof SecretKey)) {
					debug.trace("kmipserver", CLASS_NAME, METHOD,
							"Unexpected key class = " + key.getClass().getName()); //$NON-NLS-1$
				} 
				if (kf != null && kf == KeyFormat.OPAQUE) {
					dbKeyFormat = 2;
				}
			}
			debug.trace("kmipserver", CLASS_NAME, METHOD,
					"DB key format = " + dbKeyFormat); //$NON-NLS-1$

			if (kf == null) {
				debug.trace("kmipserver", CLASS_NAME, METHOD,
						"No key format was registered for this key"); //$NON-NLS-1$

				// A missing stored format falls back to the format inferred from the key class, so
				// KeyFormat's declaration order must line up with these numeric codes (1 raw, 2
				// opaque, 4 and 5 for private and public keys).
				kf = KeyFormat.values()[dbKeyFormat];
			}
			debug.trace("kmipserver", CLASS_NAME, METHOD,
					"Key format = " + kf.toString()); //$NON-NLS-1$

			String algo = ((Algorithm.AlgorithmValue) k.getAlgorithm2().getValue()).getValue();
			int ca = AdapterUtilities.getCryptographicAlgorithm(algo);

			if (requestedKeyFormatType == null) {
				// With no requested format, the registered or inferred key format is used. That
				// value can still differ from dbKeyFormat when the registered format is not the
				// one inferred from the key class.
				requestedKeyFormatType = kf.ordinal();
			}
			// Integer is compared with int here, so the request is unboxed and compared by value.
			// When it matches the stored format, the encoded bytes are returned unchanged.
			// Otherwise only the conversions listed below are supported, and any other pair fails
			// with code 16.
			if (requestedKeyFormatType != dbKeyFormat) {
				if (dbKeyFormat == 1
						&& requestedKeyFormatType == 7) {

					// Raw material requested as format 7 is wrapped in a transparent symmetric
					// key, and the algorithm and length are copied from the stored key.
					KMIPKeyBlock keyBlock = new KMIPKeyBlock(
							new KMIPTransparentSymmetricKey(keyEncoded),
							Integer.valueOf(ca),
							Integer.valueOf(((Length.LengthValue) k.getLength2().getValue()).getValue()),
							new KMIPAttribute[0]);
					return new KMIPKey(objectType, k.getUUID(), keyBlock);
				} else if (dbKeyFormat == 7
						&& requestedKeyFormatType == 1) {
					// This is the reverse case, where the raw bytes are extracted from a stored
					// transparent symmetric key.
					KMIPTransparentSymmetricKey ktsk = new KMIPTransparentSymmetricKey(
							keyEncoded);
					keyEncoded = ktsk.getKey();

					KMIPKeyBlock keyBlock = new KMIPKeyBlock(
							requestedKeyFormatType, keyEncoded,

							Integer.valueOf(ca),

							Integer.valueOf(((Length.LengthValue) k.getLength2().getValue()).getValue()),

							new KMIPAttribute[0]);

					return new KMIPKey(objectType,

							k.getUUID(),

							keyBlock);
				} else if (dbKeyFormat == 3
						&& requestedKeyFormatType == 5) { // PKCS#1 to X.509

					try {
						byte[] transformedBytes = crypto
								.produceX509Bytes(keyEncoded);
						// Converted public key blocks always carry algorithm code 4 and object
						// type 3, whatever algorithm the stored key has.
						KMIPKeyBlock publicKeyBlock = new KMIPKeyBlock(
								5,

								transformedBytes,

								Integer.valueOf(4),

								Integer.valueOf(((Length.LengthValue) k.getLength2().getValue()).getValue()),

								new KMIPAttribute[0]);
						return new KMIPKey(3,
								k.getUUID(), publicKeyBlock);
					} catch (InvalidKeyException ike) {
						debug.trace("kmipserver", CLASS_NAME,
								METHOD, ike);
						String requestedType = KeyFormat.values()[requestedKeyFormatType]
								.toString();
						throw new KMIPException(16,
								"Can not convert to " + requestedType + " format");
					}
				} else if (dbKeyFormat == 5
						&& requestedKeyFormatType == 3) { // X.509 to PKCS#1

					try {
						byte[] transformedBytes = crypto
								.producePKCS1Bytes(keyEncoded);

						KMIPKeyBlock publicKeyBlock = new KMIPKeyBlock(
								3,

								transformedBytes,

								Integer.valueOf(4),

								Integer.valueOf(((Length.LengthValue) k.getLength2().getValue()).getValue()),

								new KMIPAttribute[0]);

						return new KMIPKey(3,

								k.getUUID(),

								publicKeyBlock);
					} catch (InvalidKeyException ike) {
						debug.trace("kmipserver", CLASS_NAME,
								METHOD, ike);

						String requestedType = KeyFormat.values()[requestedKeyFormatType]
								.toString();

						throw new KMIPException(16,
								"Can not convert to " + requestedType + " format");
					}
				} else if (dbKeyFormat == 3
						&& requestedKeyFormatType == 4) { // PKCS#1 to PKCS#8

					try {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "attempting key transformation");

						byte[] transformedBytes = crypto
								.producePKCS8Bytes(keyEncoded);

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "survived key transformation");

						KMIPKeyBlock privateKeyBlock = new KMIPKeyBlock(
								4,

								transformedBytes,

								Integer.valueOf(4),

								Integer.valueOf(((Length.LengthValue) k.getLength2().getValue()).getValue()),

								new KMIPAttribute[0]);

						// The result is returned as object type 4 even though it started as format
						// 3. The caller's objectType is not used here.
						return new KMIPKey(4,

								k.getUUID(),

								privateKeyBlock);

					} catch (InvalidKeyException ike) {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, ike);

						String requestedType = KeyFormat.values()[requestedKeyFormatType]
								.toString();

						throw new KMIPException(16,
								"Can not convert to " + requestedType + " format");
					}

				} else if (dbKeyFormat == 4
						&& requestedKeyFormatType == 3) { // PKCS#8 to PKCS#1

					try {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "attempting key transformation");

						byte[] transformedBytes = crypto
								.producePKCS1Bytes(keyEncoded);

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "survived key transformation");

						// The deduced key is built only for the trace message. Any failure here is
						// ignored so that it cannot abort a conversion that already succeeded.
						try {

							debug.trace(
									"kmipserver",
									CLASS_NAME,
									METHOD,
									"Key after xform looks like\n"
											+ crypto.deduceKey(transformedBytes)
													.toString());
						} catch (Exception e) {
							// no-op
						}

						// The block is labelled with format 3 (the requested format), while the
						// returned object type stays 4.
						KMIPKeyBlock privateKeyBlock = new KMIPKeyBlock(
								3,

								transformedBytes,

								Integer.valueOf(4),

								Integer.valueOf(((Length.LengthValue) k.getLength2().getValue()).getValue()),

								new KMIPAttribute[0]);

						return new KMIPKey(4,

								k.getUUID(),

								privateKeyBlock);
					} catch (InvalidKeyException ike) {
						debug.trace("kmipserver", CLASS_NAME,
								METHOD, ike);

						String requestedType = KeyFormat.values()[requestedKeyFormatType]
								.toString();

						throw new KMIPException(16,
								"Can not convert to " + requestedType + " format");

					}

				} else if (((dbKeyFormat == 4) || (dbKeyFormat == 3))
						&& requestedKeyFormatType == 10) { // transparent private key
					try {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "attempting key transformation");

						KMIPTransparentKeyMaterial transformedBytes = crypto
								.produceTransparentKey(keyEncoded);

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "survived key transformation");

						// A null format type is passed because the transparent material object
						// carries its own structure.
						KMIPKeyBlock privateKeyBlock = new KMIPKeyBlock(
								null, transformedBytes,

								Integer.valueOf(4),

								Integer.valueOf(((Length.LengthValue) k.getLength2().getValue()).getValue()),

								new KMIPAttribute[0]);

						return new KMIPKey(4,

								k.getUUID(),

								privateKeyBlock);

					} catch (InvalidKeyException ike) {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, ike);

						String requestedType = KeyFormat.values()[requestedKeyFormatType]
								.toString();

						throw new KMIPException(16,
								"Can not convert to " + requestedType + " format");
					}

				} else if (((dbKeyFormat == 5) || (dbKeyFormat == 3))
						&& requestedKeyFormatType == 11) { // transparent public key
					try {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "attempting key transformation");

						KMIPTransparentKeyMaterial transformedBytes = crypto
								.produceTransparentKey(keyEncoded);

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, "survived key transformation");

						KMIPKeyBlock publicKeyBlock = new KMIPKeyBlock(
								null, transformedBytes,

								Integer.valueOf(4),

								Integer.valueOf(((Length.LengthValue) k.getLength2().getValue()).getValue()),

								new KMIPAttribute[0]);

						return new KMIPKey(3,

								k.getUUID(),

								publicKeyBlock);

					} catch (InvalidKeyException ike) {

						debug.trace("kmipserver", CLASS_NAME,
								METHOD, ike);

						String requestedType = KeyFormat.values()[requestedKeyFormatType]
								.toString();

						throw new KMIPException(16,
								"Can not convert to " + requestedType + " format");
					}

				} else {

					String requestedType = KeyFormat.values()[requestedKeyFormatType]
							.toString();

					throw new KMIPException(16,
							"Can not convert to " + requestedType + " format");

				}

			} else {

				KMIPKeyBlock keyBlock = new KMIPKeyBlock(
						requestedKeyFormatType, keyEncoded,

						Integer.valueOf(ca),

						Integer.valueOf(((Length.LengthValue) k.getLength2().getValue()).getValue()),

						new KMIPAttribute[0]);

				return new KMIPKey(objectType, k.getUUID(), keyBlock);
			}
		case 6: // template
			String otString = Utilities.getObjectTypeAsString(objectType);
			String uuid = kmipobject.getUUID();

			// A template without a UUID cannot be rebuilt, so it fails with the generic code 256.
			if (uuid == null) {

				debug.trace("kmipserver", CLASS_NAME, METHOD,
						"Error: " + otString + " does not have a UUID"); //$NON-NLS-1$

				throw new KMIPException(256,
						tpr.getString("CTGKM1520E"));
			}

			// tklm to kmip
			ArrayList<Attribute> klmattr = this.getObjectAttributes(kmipobject);
			ArrayList<KMIPAttribute> kmipattr = AttributeUtilities
					.convertToKMIPAttributes(klmattr, true,
							getVersion(context));

			KMIPTemplate template = new KMIPTemplate(uuid, kmipattr);

			return template;
		case 7: // secret data
			SecretData secretData = (SecretData) kmipobject;
			int secretDataType = secretData.getType();

			byte[] secretDataEncoded = null;
			if (secretData.getKeyMaterial() != null) {
				secretDataEncoded = secretData.getKeyMaterial().getEncoded();
			}

			// a one-time pad is returned without its material
			String cryptoAlgo = getCryptographicAlgorithmForSecretData(kmipobject);

			// The one-time pad name is matched case-insensitively. Its material is left out of the
			// returned block.
			if (cryptoAlgo.equalsIgnoreCase("OneTimePad")) { //$NON-NLS-1$
				secretDataEncoded = null;
			}

			// Secret data always uses format 2 with no algorithm or length, whatever the stored
			// format is.
			KMIPKeyBlock secretBlock = new KMIPKeyBlock(2,
					secretDataEncoded, null, null, new KMIPAttribute[0]);

			return new KMIPSecretData(secretData.getUUID(), secretDataType,
					secretBlock);

		// Any object type not handled above is reported with code 8.
		default:
			throw new KMIPException(8,
					tpr.getString("CTGKM1507E"));
		}

	}

	protected KMIPManagedObject getWrapped(String id,
			KMIPKeyWrappingSpecification spec, KMIPSessionContext session,
			KMIPMessageExtension ext) throws KMIPException {

		KMIPObject o = null;

		KLMUserSession usrSession = null;
		try {
			// A not-found result (code 1) thrown inside this try is caught below and resurfaces as
			// code 256.
			usrSession = this.fillInKMIPUserSession(session);
			o = service.get(id, usrSession);

			if (o == null) {
				throw new KMIPException(1,
						tpr.getString("CTGKM1511E"));
			}
		} catch (Exception e) {
			debug.trace("kmipserver", CLASS_NAME, "get", e);
			handleException(e);
			throw new KMIPException(256,
					tpr.getString("CTGKM1520E"));
		}

		// The object is converted with no requested format, so its registered format is wrapped
		// unchanged.
		KMIPManagedObject objectToWrap = getKMIPRepresentation(o, id, null, session,
				ext);
		Integer encodingOption = null;

		// The encoding option is only available from a v1.1 specification; for older specs it
		// stays null.
		if (spec instanceof KMIPv11KeyWrappingSpecification) {
			encodingOption = ((KMIPv11KeyWrappingSpecification) spec)
					.getEncodingOption();
		}

		String encryptionUniqueIdentifier = spec
				.getEncryptionKeyUniqueIdentifier();
		String macSignUniqueIdentifier = spec.getMacSignKeyUniqueIdentifier();
		CryptographicParameters encryptionCryptoParams = spec
				.getEncryptionKeyCryptographicParameters();
		CryptographicParameters macSignCryptoParams = spec
				.getMacSignatureKeyCryptographicParameters();

		// Validate the encryption and MAC/signature keys for key wrapping type.
		KMIPObject encryptionLKey = null;

		if (encryptionUniqueIdentifier != null) {

			try {
				encryptionLKey = service.get(encryptionUniqueIdentifier,
						usrSession);
			} catch (KLMException e) {
				debug.trace("kmipserver", CLASS_NAME, "get", e);
				handleException(e);
				throw new KMIPException(256,
						tpr.getString("CTGKM1520E"));
			}

			if (encryptionLKey == null) {
				throw new KMIPException(1,
						MessageFormat.format(
								"Encryption Key not found (Unique Identifier: {0})",
								encryptionUniqueIdentifier));
			}

			// Each referenced key's parameters are checked against the request, and the result
			// replaces the requested parameters in the wrapping data.
			encryptionCryptoParams = AdapterUtilities.checkCryptoParameters(session,
					encryptionCryptoParams, encryptionLKey.getParameters());
		}

		KMIPObject macSignLKey = null;

		if (macSignUniqueIdentifier != null) {

			try {
				macSignLKey = service.get(macSignUniqueIdentifier, usrSession);
			} catch (KLMException e) {
				debug.trace("kmipserver", CLASS_NAME, "get", e);
				handleException(e);
				throw new KMIPException(256,
						tpr.getString("CTGKM1520E"));
			}

			if (macSignLKey == null) {
				throw new KMIPException(1,
						MessageFormat.format(
								"MAC/signature Key not found (Unique Identifier: {0})",
								macSignUniqueIdentifier));
			}

			macSignCryptoParams = AdapterUtilities.checkCryptoParameters(session,
					macSignCryptoParams, macSignLKey.getParameters());
		}

		// The two trailing nulls are left unset here, and only the encoding option is passed on.
		KMIPKeyWrappingData data = new KMIPv11KeyWrappingData(
				spec.getWrappingMethod(), encryptionUniqueIdentifier,
				encryptionCryptoParams, macSignUniqueIdentifier,
				macSignCryptoParams, null, null, encodingOption);

		KMIPAttribute[] attributes = null;
		String[] attributeNames = spec.getAttributeNames();
		// Attributes are looked up only when names were requested. If nothing comes back, the
		// attribute array stays null instead of being empty.
		if (attributeNames != null) {
			ArrayList<KMIPAttribute> allAttributes = new ArrayList<KMIPAttribute>();

			ArrayList<String> attrNames = new ArrayList<String>();

			for (int i = 0; i < attributeNames.length; i++) {
				attrNames.add(attributeNames[i]);
			}

			try {
				ArrayList<KMIPAttribute> attr = AttributeUtilities
						.convertToKMIPAttributes(service.getAttributes(
								id, attrNames, usrSession), true,
								getVersion(session));
				if (attr != null && attr.size() > 0) {
					allAttributes.addAll(attr);
				}
				if (allAttributes.size() > 0) {
					attributes = new KMIPAttribute[allAttributes.size()];
					for (int i = 0; i < allAttributes.size(); i++) {
						attributes[i] = allAttributes.get(i);
					}
				}
			} catch (KLMException e) {
				debug.trace("kmipserver", CLASS_NAME,
						"getAttributes", e);
				handleException(e);
				throw new KMIPException(256,
						tpr.getString("CTGKM1520E"));
			}
		}

		// The wrapping and MAC/signature keys are resolved from the identifiers in the wrapping
		// data, which were validated above.
		KMIPKey encryptionKey = getEncryptionKey(data, session, ext);
		KMIPKey macSignatureKey = getMACSignatureKey(data, session, ext);

		KMIPManagedObject wrappedObject;
		try {
			wrappedObject = crypto.wrap(objectToWrap, encryptionKey,
					macSignatureKey, data, attributes);
		} catch (Exception e) {
			// Protocol exceptions from wrapping keep their own codes. Any other failure is
			// reported as code 10 with the cause attached.
			if (e instanceof KMIPException)
				throw (KMIPException) e;
			e.printStackTrace();
			throw new KMIPException(10,
					"Error wrapping object: " + e.getMessage(), e);
		}
		return wrappedObject;
	}
}
