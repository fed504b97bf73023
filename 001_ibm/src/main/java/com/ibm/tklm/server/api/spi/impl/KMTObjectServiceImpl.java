/*
 * Creates batches of key-management objects for one client: symmetric keys, key pairs and
 * self-signed certificates. Keys are created through the KMIP service from attribute arrays built
 * from the caller's algorithm, length and usage strings. Each key is then stored as a KMTObject
 * under the KMIP UUID, with a relation row linking it to the client. Certificates are generated by
 * the certificate service and registered through registerCertAsKMTObject, and this class adds only
 * their client relation. All methods share the services fetched once by the constructor.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.security.certclient.util.PkSsCertificate;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.common.vobjects.KMTObjectToClient;
import com.ibm.tklm.common.vobjects.KMTObjectTypeEnum;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.KMTObjectServiceSpi;
import com.ibm.tklm.server.db.dao.jdbc.AliasFactory;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.vobjects.KMTObjectToClientRelation;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class KMTObjectServiceImpl implements KMTObjectServiceSpi {

	private static final String CLASS_NAME = KMTObjectServiceImpl.class.getName();

	private static KMSDebug debug = APIUtil.getDebug();

	private static Audit audit = APIUtil.getAudit();

	private static final APIUtil util = new APIUtil();

	private KMIPService kmipService = null;

	private ClientService clientService = null;

	private CertificateOperationService certificateService = null;

	/**
	 * Any KLMException from ServiceFactory propagates, so no instance exists without its KMIP and
	 * certificate services.
	 */
	public KMTObjectServiceImpl() throws KLMException {
		this.kmipService = ServiceFactory.getKMIPService();
		this.certificateService = ServiceFactory.getCertOperationService();
		this.clientService = new ClientService();
	}

	@Override
	public void addSymmetricKeyKMTObject(String clientName, int numberOfObjects, String algoType, String keyLength, String prefixName, String cryptoUsageMask) throws KLMException {
		String methodName = "addSymmetricKeyKMTObject";
		debug.entry("kmipobjectbrowser", CLASS_NAME, methodName);

		// The argument is used as a client UUID on a search template. The first search result, if
		// any, replaces the template and the loop stops after it. If the search finds nothing, the
		// template built from the argument stays in use.
		KLMClient client = new KLMClient();
		client.setUuid(clientName);
		Collection<KLMClient> clients = this.clientService.searchClient(client);
		Iterator itr = clients.iterator();
		while (itr.hasNext()) {
			client = (KLMClient) itr.next();
			break;
		}

		clientName = client.getName();
		String clientUUID = client.getUuid();
		// The loop reads objectNames[i] for every i below numberOfObjects, so it relies on
		// AliasFactory returning at least that many names.
		String[] objectNames = AliasFactory.getInstance().composeAliasesForPrefix(
				prefixName, numberOfObjects);
		String objectName = null;
		KMIPObject klmKey = null;
		DataStoreLocal dataStore = APIUtil.getDataStore();

		// Each pass creates one key through KMIP, then stores a KMTObject with the KMIP UUID, then
		// its client relation. An exception stops the loop, and keys from earlier passes are not
		// removed here.
		for (int i = 0; i < numberOfObjects; i++) {
			objectName = objectNames[i];
			Attribute[] attributes = createAttributeArray(objectName, algoType, keyLength, prefixName, cryptoUsageMask);
			klmKey = this.kmipService.create(null, attributes, null, null);
			debug.trace("kmipobjectbrowser", CLASS_NAME, methodName, "SymmetricKey Created Number : " + i + "\t UUID : " + klmKey.getUUID());
			KMTObject kmtObject = createSymmetricKeyKMTObjectInstance(klmKey, objectName);
			dataStore.addKMTObject(kmtObject);
			KMTObjectToClientRelation relObj = createObjectToClientRelationObject(clientUUID, kmtObject.getUuid());
			dataStore.addKMTObjectToClientRelation(relObj);

			debug.trace("kmipobjectbrowser", CLASS_NAME, methodName, "SymmetricKey Added in DB for Key Count: " + i);
		}
		debug.exit("kmipobjectbrowser", CLASS_NAME, methodName);
	}

	@Override
	public void addCertificateKMTObject(KLMUserSession userSession, String clientName, int numberOfObjects, String algoType, String prefixName, String cryptoUsageMask)
			throws KLMException {
		String methodName = "addCertificateKMTObject";
		debug.entry("kmipobjectbrowser", CLASS_NAME, methodName);

		// Rejects anything other than RSA or ECDSA before any certificate is generated.
		this.validateAlgorithm(algoType);

		KLMKeyStore keyStore = new KLMKeyStore();
		keyStore.setKeyStoreName("defaultKeyStore");

		String type = null;
		String alias = null;
		String cn = prefixName;
		String usage = "GENERIC";
		int validity = 1095;
		String ou = null;
		String o = null;
		String locality = null;
		String state = null;
		String algorithm = algoType;
		String country = null;
		String keyStoreName = "defaultKeyStore";
		byte[] cert = null;
		X509Certificate xCert = null;
		KMIPObject kmipCert = null;
		// the certificate is registered with the usage mask the caller chose (registration needs one)
		Attribute[] attrs = { new UsageMask(new UsageMask.UsageMaskValue(calculateCryptoUsageMask(cryptoUsageMask))) };

		DataStoreLocal dataStore = APIUtil.getDataStore();
		PkSsCertificate sscert = null;
		// Counting starts at 1, and the name is built from the clientName argument as given, not
		// from a searched client. For example, client "c1", prefix "p" and 3 objects give c1_p_1,
		// c1_p_2 and c1_p_3, each used as both common name and alias.
		for (int i = 1; i <= numberOfObjects; i++) {
			cn = clientName + "_" + prefixName + "_" + i;
			alias = clientName + "_" + prefixName + "_" + i;
			try {
				// Any failure is wrapped in a KLMException, which aborts the remaining iterations.
				sscert = certificateService.generateSelfSignedCertificate(userSession, usage, alias, cn, ou, o, locality, state, null, country, validity, keyStore, algorithm);
			} catch (Exception e) {
				throw new KLMException(e);
			}
			debug.trace("kmipobjectbrowser", CLASS_NAME, methodName, "Certificate bytes created");
			try {
				xCert = sscert.getCertificate();
				debug.trace("kmipobjectbrowser", CLASS_NAME, methodName, "X509 Certificate created by bytes");
			} catch (Exception e) {
				throw new KLMException(e);
			}
			try {
				Object payload = xCert;
				// The certificate object itself is passed as the payload together with the shared
				// usage-mask attribute. The returned KMIP object supplies the UUID for the
				// relation.
				kmipCert = this.kmipService.registerCertAsKMTObject(ObjectType.ObjectTypes.CERTIFICATE, null, attrs, payload, -1, null, null, userSession);
				// This relation receives clientName as passed by the caller, while the key methods
				// pass the searched client's UUID.
				KMTObjectToClientRelation relObj = createObjectToClientRelationObject(clientName, kmipCert.getUUID());
				dataStore.addKMTObjectToClientRelation(relObj);
				debug.trace("kmipobjectbrowser", CLASS_NAME, methodName, "Certificate Added in DB for Key Count: " + i);
			} catch (Exception e) {
				throw new KLMException(e);
			}

		}
	}

	@Override
	public void addKeyPairKMTObject(KLMUserSession userSession, String clientName, int numberOfObjects, String algoType, String prefixName, String cryptoUsageMask)
			throws KLMException {
		String methodName = "addKeyPairKMTObject";
		debug.entry("kmipobjectbrowser", CLASS_NAME, methodName);
		KLMClient client = new KLMClient();
		client.setUuid(clientName);
		Collection<KLMClient> clients = this.clientService.searchClient(client);
		Iterator itr = clients.iterator();
		while (itr.hasNext()) {
			client = (KLMClient) itr.next();
			break;
		}

		clientName = client.getName();
		String clientUUID = client.getUuid();
		String keyLength = null;

		// The comparison is case-sensitive. Only RSA and DSA get a length, and any other algorithm
		// leaves keyLength null, so createAttributeArray adds no Length attribute.
		if (algoType.equals("RSA")) {
			keyLength = "2048";
		} else if (algoType.equals("DSA")) {
			keyLength = "1024";
		}
		// Two names are needed per pair, one for the private key and one for the public key.
		// numberOfObjects is doubled below so the loop bound matches the name count.
		String[] objectNames = AliasFactory.getInstance().composeAliasesForPrefix(prefixName, numberOfObjects * 2);
		String objectName = null;
		KLMKey[] keys = null;
		DataStoreLocal dataStore = APIUtil.getDataStore();
		numberOfObjects = numberOfObjects * 2;
		// Every pass advances i twice, once in the name lookup and once in the loop header, so
		// pair k uses names 2k and 2k+1. For example, with 2 requested pairs there are 4 names:
		// the first pass uses names 0 and 1, the second uses names 2 and 3, and then i reaches 4
		// and the loop ends.
		for (int i = 0; i < numberOfObjects; i++) {
			// Private Key
			String privateKeyName = objectNames[i++];
			String publicKeyName = objectNames[i];
			Name privateKeyNameVal = new Name(new Name.NameValue(Name.NameType.TEXT, privateKeyName));
			Attribute[] privateArrtributeArray = { privateKeyNameVal };
			Name publicKeyNameVal = new Name(new Name.NameValue(Name.NameType.TEXT, publicKeyName));
			Attribute[] publicArrtributeArray = { publicKeyNameVal };
			Attribute[] attributes = createAttributeArray(algoType, keyLength, cryptoUsageMask);
			// The shared attributes carry algorithm, length and usage mask, and each key gets its
			// own Name attribute. The result is read as private key at index 0 and public key at
			// index 1.
			keys = this.kmipService.createKeyPair(null, attributes, null, privateArrtributeArray, null, publicArrtributeArray, null, null, userSession);
			KMTObject kmtObject = createKeyKMTObjectInstance(keys[0], privateKeyName, KMTObjectTypeEnum.PRIVATEKEY.getType());
			dataStore.addKMTObject(kmtObject);
			KMTObjectToClientRelation relObj = createObjectToClientRelationObject(clientUUID, kmtObject.getUuid());
			dataStore.addKMTObjectToClientRelation(relObj);

			// Public Key
			KMTObject kmtObject2 = createKeyKMTObjectInstance(keys[1], publicKeyName, KMTObjectTypeEnum.PUBLICKEY.getType());
			dataStore.addKMTObject(kmtObject2);
			relObj = createObjectToClientRelationObject(clientUUID, kmtObject2.getUuid());
			dataStore.addKMTObjectToClientRelation(relObj);
			// i here is the odd index of the pass's public-key name, not the pair number.
			debug.trace("kmipobjectbrowser", CLASS_NAME, methodName, "SymmetricKey Added in DB for Key Count: " + i);
		}
		debug.exit("kmipobjectbrowser", CLASS_NAME, methodName);
	}

	/**
	 * The first argument is stored as the relation's client UUID, whatever value the caller
	 * passes.
	 */
	private KMTObjectToClientRelation createObjectToClientRelationObject(String clientName, String uuid) {
		KMTObjectToClientRelation relObj = new KMTObjectToClientRelation();
		relObj.setClientUUID(clientName);
		relObj.setKmtObjectUUID(uuid);
		return relObj;
	}

	/**
	 * Maps the algorithm string to a numeric code. Matching is case-sensitive, and an unmatched
	 * string leaves -1. The array holds algorithm, then length if one is given, then usage mask,
	 * then name. A non-numeric keyLength makes Integer.parseInt throw NumberFormatException.
	 */
	private Attribute[] createAttributeArray(String name, String algoType, String keyLength, String prefixName, String cryptoUsageMask) {
		Attribute[] arrtributeArray = null;
		int algoTypeVal = -1;

		if (algoType.equals("AES")) {
			algoTypeVal = 3;
		} else if (algoType.equals("3DES")) {
			algoTypeVal = 2;
		} else if (algoType.equals("RSA")) {
			algoTypeVal = 4;
		} else if (algoType.equals("ECDSA")) {
			algoTypeVal = 6;
		} else if (algoType.equals("DSA")) {
			algoTypeVal = 5;
		}
		Algorithm alogAttr = new Algorithm(new Algorithm.AlgorithmValue(algoTypeVal));

		int umVal = calculateCryptoUsageMask(cryptoUsageMask);
		UsageMask um = new UsageMask(new UsageMask.UsageMaskValue(umVal));

		Name objectName = new Name(new Name.NameValue(Name.NameType.TEXT, name));

		if (keyLength != null) {

			int keyLengthVal = Integer.parseInt(keyLength);
			Length length = new Length(keyLengthVal);

			arrtributeArray = new Attribute[] { alogAttr, length, um, objectName };
		} else {
			arrtributeArray = new Attribute[] { alogAttr, um, objectName };
		}

		return arrtributeArray;
	}

	/**
	 * Builds the same algorithm, length and usage-mask attributes without a Name. The key-pair
	 * path uses it because each key of the pair gets its own name attribute.
	 */
	private Attribute[] createAttributeArray(String algoType, String keyLength, String cryptoUsageMask) {
		Attribute[] arrtributeArray = null;
		int algoTypeVal = -1;

		if (algoType.equals("AES")) {
			algoTypeVal = 3;
		} else if (algoType.equals("3DES")) {
			algoTypeVal = 2;
		} else if (algoType.equals("RSA")) {
			algoTypeVal = 4;
		} else if (algoType.equals("ECDSA")) {
			algoTypeVal = 6;
		} else if (algoType.equals("DSA")) {
			algoTypeVal = 5;

		}
		Algorithm alogAttr = new Algorithm(new Algorithm.AlgorithmValue(algoTypeVal));

		int umVal = calculateCryptoUsageMask(cryptoUsageMask);
		UsageMask um = new UsageMask(new UsageMask.UsageMaskValue(umVal));

		if (keyLength != null) {

			int keyLengthVal = Integer.parseInt(keyLength);
			Length length = new Length(keyLengthVal);

			arrtributeArray = new Attribute[] { alogAttr, length, um };
		} else {
			arrtributeArray = new Attribute[] { alogAttr, um };
		}

		return arrtributeArray;
	}

	/**
	 * Each single usage is a distinct bit, and each combined value is the sum of its two parts:
	 * Encrypt_Decrypt 12 is 4+8, Sign_Verify 3 is 1+2, and Wrap_Unwrap 48 is 16+32. Matching is
	 * case-sensitive, and an unrecognised string gives -1.
	 */
	private int calculateCryptoUsageMask(String cryptoUsageMask) {
		int result = -1;
		if (cryptoUsageMask.equals("Encrypt")) {
			result = 4;
		} else if (cryptoUsageMask.equals("Decrypt")) {
			result = 8;
		} else if (cryptoUsageMask.equals("Encrypt_Decrypt")) {
			result = 12;
		} else if (cryptoUsageMask.equals("Sign")) {
			result = 1;
		} else if (cryptoUsageMask.equals("Sign_Verify")) {
			result = 3;
		} else if (cryptoUsageMask.equals("Verify")) {
			result = 2;
		} else if (cryptoUsageMask.equals("Wrap")) {
			result = 16;
		} else if (cryptoUsageMask.equals("Unwrap")) {
			result = 32;
		} else if (cryptoUsageMask.equals("Wrap_Unwrap")) {
			result = 48;
		}
		return result;
	}

	/**
	 * The check ignores case, so "rsa" passes here. The algorithm string is later passed unchanged
	 * to certificate generation.
	 */
	private void validateAlgorithm(String algorithm) throws KLMException {
		if (!algorithm.equalsIgnoreCase("RSA") && !algorithm.equalsIgnoreCase("ECDSA")) {

			throw new KLMException("CTGKM1539E", new Object[] { algorithm });
		}

	}

	/**
	 * The KMTObject reuses the KMIP UUID, which links the stored row, the KMIP object and the
	 * relation row by one identifier.
	 */
	private KMTObject createSymmetricKeyKMTObjectInstance(KMIPObject kmipObject, String objectName) {
		KMTObject object = new KMTObject();
		object.setUuid(kmipObject.getUUID());
		object.setType(KMTObjectTypeEnum.SYMMETRICKEY.getType());
		object.setTypeTable("KMT_KEY");
		object.setName(objectName);
		return object;
	}

	/**
	 * Same as the symmetric variant except the caller supplies the type. The key-pair path passes
	 * PRIVATEKEY or PUBLICKEY here.
	 */
	private KMTObject createKeyKMTObjectInstance(KMIPObject kmipObject, String keyName, int type) {
		KMTObject object = new KMTObject();
		object.setUuid(kmipObject.getUUID());
		object.setType(type);
		object.setTypeTable("KMT_KEY");
		object.setName(keyName);
		return object;
	}

	/**
	 * Certificate rows use table KMT_CERT and get no name.
	 */
	private KMTObject createCertificateKMTObjectInstance(KMIPObject kmipObject) {
		KMTObject object = new KMTObject();
		object.setUuid(kmipObject.getUUID());
		object.setType(KMTObjectTypeEnum.CERTIFICATE.getType());
		object.setTypeTable("KMT_CERT");
		return object;
	}

	/**
	 * Counts objects related to client_uuid whose type matches and whose name contains both
	 * clientName and prefixName as substrings. Because it is a substring test, prefix "p" also
	 * matches names built from prefix "pp". An empty list returns 0 before any name is examined.
	 */
	private int getObjectCountWithPrefixNameForTheClient(String client_uuid, String clientName, String prefixName, KMTObjectTypeEnum objectType) throws KLMException {
		String methodName = "getObjectCountWithPrefixNameForTheClient";
		debug.entry("kmipobjectbrowser", CLASS_NAME, methodName);
		int counter = 0;
		KMTObjectToClient kmtObjectToClient = APIUtil.getDataStore().getAllKMTObjectsToAClient(client_uuid);
		@SuppressWarnings("unchecked")
		List<KMTObject> kmtObjects = kmtObjectToClient.getAllObjectsToAClient();
		if (kmtObjects.size() == 0) {
			debug.trace("kmipobjectbrowser", CLASS_NAME, methodName, "KMTObject Size is zero");
			return counter;
		} else {
			debug.trace("kmipobjectbrowser", CLASS_NAME, methodName, "Found KMTObjects for same client");
		}
		String objectName = null;
		for (KMTObject kmtObject : kmtObjects) {
			objectName = kmtObject.getName();
			debug.trace("kmipobjectbrowser", CLASS_NAME, methodName, "Object Name is : " + objectName);
			if (objectName.contains(clientName) && objectName.contains(prefixName) && kmtObject.getType() == objectType.getType()) {
				debug.trace("kmipobjectbrowser", CLASS_NAME, methodName, "Found KMTObjects for same client with same prefix");
				counter++;
			}
		}

		return counter;
	}

}
