/*
 * Creates and rekeys public/private key pairs for a key manager that takes KMIP-style attributes.
 * createKeyPair builds both halves from shared and per-half template names and attributes,
 * resolves optional key groups, validates and authorizes each half, generates material with a JCE
 * KeyPairGenerator, links the halves to each other and stores them in one datastore call. rekey
 * loads the existing private key and its linked public key as the server subject, checks the
 * caller's permission, refuses keys already replaced, and builds successors copied from the
 * originals with filtered overrides and shifted dates. It then generates fresh material and passes
 * originals and successors to the datastore together under the backup/restore read lock. Both
 * paths share findAlgorithm and findKeyLength, which force the two halves to agree.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.IllegalCharacterException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.InvalidKeyGroupNameException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyPair;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.FreshSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link.LinkValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RNGSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.KeyPairOperationServiceSpi;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.security.auth.Subject;

public class KeyPairOperationServiceImpl extends KeyPairOperationServiceSpi
{

	/**
	 * Used by rekey to check the caller's KMIP_RekeyKeyPair permission on the private key it
	 * loaded.
	 */
	protected AuthorizationService authzService = null;

	/**
	 * Datastore that persists the new pair in createKeyPair and the four-key rekey in rekey.
	 */
	protected KMIPDataStoreLocal kds;

	/**
	 * Fetches existing keys with their material inside the server-subject actions in rekey.
	 */
	protected KeyOperationService keyService;

	/**
	 * Identity under which rekey reads the existing keys; the caller's own permission is checked
	 * separately once the private key is loaded.
	 */
	protected Subject serverSubject;

	/**
	 * Per-instance helper whose combineTemplatesAttrs turns template names and attribute arrays
	 * into one attribute list.
	 */
	protected APIUtil util = new APIUtil();

	/**
	 * Used by both validate methods for the per-half permission check, after the device type has
	 * been stamped on the key.
	 */
	private AuthorizationService authService = null;

	/**
	 * Resolves every collaborator up front, so a failure to get the server subject or
	 * authorization service surfaces as a KLMException from construction rather than
	 * mid-operation.
	 */
	public KeyPairOperationServiceImpl() throws KLMException
	{
		keyService = ServiceFactory.getKeyOperationService();
		kds = APIUtil.getKMIPDataStore();
		authzService = ServiceFactory.getAuthorizationService();
		// Double-checked lazy set-up of the static keystore interface, locked on the class so
		// concurrent constructors create it once and all instances share it.
		if (ksksi == null)
		{
			synchronized (KeyPairOperationServiceImpl.class)
			{
				if (ksksi == null)
				{
					ksksi = KSKeyStoreInterface.getInstance();
				}
			}
		}
		try
		{
			serverSubject = ContextManagerFactory.getInstance().getServerSubject();
			authService = ServiceFactory.getAuthorizationService();
		}
		catch (Exception e)
		{
			// The cause is traced and wrapped, so callers see only KLMException.
			debug.trace("klmapi", className, "init", e);
			throw new KLMException(e);
		}

	}

	private static String className = KeyPairOperationServiceImpl.class.getName();

	private static KMSDebug debug = APIUtil.getDebug();

	/**
	 * Created by the first getCrypto call from whatever keystore that call passes; later calls
	 * reuse it regardless of their keystore argument.
	 */
	private static Crypto crypto;

	/**
	 * Shared by all instances; assigned at most once, by the first constructor that finds it null.
	 */
	private static KSKeyStoreInterface ksksi;

	// UnSpec and Default Constants for RNG
	private static final String RNG_DEFAULT = "QgDZAQAAADBCANoFAAAABAAAAAMAAAAAQgA4BQAAAAQAAAAGAAAAAEIA2wUAAAAEAAAAAwAAAAA=";

	/**
	 * Attached as the RNGSimulation custom attribute to both halves in createKeyPair and to both
	 * successors in rekey.
	 */
	private static final String RNG_UNSPEC = "QgDZAQAAABBCANoFAAAABAAAAAEAAAAA";

	/**
	 * Order matters below: attributes are assembled, then validated and authorized, then material
	 * is generated, and only then are UUIDs, aliases, links and dates set before one datastore
	 * call stores both halves.
	 */
	@Override
	public KLMKeyPair createKeyPair(KLMUserSession user, String applicationName, KLMKeyStore ks, Name[] commonTemplateNames,
			Attribute[] commonAttributes, Name[] privateTemplateNames, Attribute[] privateAttributes, Name[] publicTemplateNames,
			Attribute[] publicAttributes, ArrayList<Attribute> serverSuppliedAttrsPrivate, ArrayList<Attribute> serverSuppliedAttrsPublic)
			throws KLMException
	{
		final String methodName = "createKeyPair(KLMUserSession, String, KLMKeyStore, Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList<Attribute>, ArrayList<Attribute>)";
		debug.entry("klmapi", className, methodName);
		// A missing application name is audited as a failed keystore entry and rejected; the audit
		// reads ks's name, so ks must be non-null even on this path.
		if (applicationName == null)
		{
			KLMException ex = new KLMException("CTGKM0514E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, ks.getKeyStoreName(), ex);
			throw ex;
		}
		// Both halves start from the same combined common list, so any attribute given only in
		// common ends up on the private and the public key alike.
		APIUtil.SetAndList commons = util.combineTemplatesAttrs(commonTemplateNames, commonAttributes);
		KLMKey newPrivateKLMKey = (KLMKey) KmipApiUtil.processKmipObject(ObjectTypes.PRIVATE_KEY.ordinal(),
				commons.getList().toArray(new Attribute[0]));
		KLMKey newPublicKLMKey = (KLMKey) KmipApiUtil.processKmipObject(ObjectTypes.PUBLIC_KEY.ordinal(),
				commons.getList().toArray(new Attribute[0]));
		debug.trace("klmapi", className, methodName, "private before merge\n" + newPrivateKLMKey.toString());
		debug.trace("klmapi", className, methodName, "public before merge\n" + newPublicKLMKey.toString());
		// Per-half attributes are merged over the common ones only when present, so an empty
		// private or public list leaves that half exactly as built from commons.
		APIUtil.SetAndList privates = util.combineTemplatesAttrs(privateTemplateNames, privateAttributes);
		if (privates.thisList.size() > 0)
		{
			newPrivateKLMKey.merge(privates.thisList.toArray(new Attribute[0]));
		}
		APIUtil.SetAndList publics = util.combineTemplatesAttrs(publicTemplateNames, publicAttributes);
		if (publics.thisList.size() > 0)
		{
			newPublicKLMKey.merge(publics.thisList.toArray(new Attribute[0]));
		}
		debug.trace("klmapi", className, methodName, "private after merge\n" + newPrivateKLMKey.toString());
		debug.trace("klmapi", className, methodName, "public after merge\n" + newPublicKLMKey.toString());

		KLMDeviceType deviceType = null;

		// The device type derived from the application name is stamped onto each half during
		// validation, before its permission check.
		deviceType = APIUtil.validateSecretKeyUsage(applicationName);

		// get the key group
		if (newPrivateKLMKey.getCustoms() != null)
		{
			Attribute[] customs = newPrivateKLMKey.getCustoms().values().toArray(new Attribute[0]);
			if (customs != null)
			{
				String uuidS = getKeyGroupUuid(customs, user);
				if (uuidS != null)
				{
					ArrayList<String> glist = new ArrayList<String>(1);
					glist.add(uuidS);
					newPrivateKLMKey.setKeyGroupIDs(glist);
				}
			}
		}
		// Resolved separately from the private half, so the two halves may end up in different key
		// groups if their custom attributes differ.
		if (newPublicKLMKey.getCustoms() != null)
		{
			Attribute[] customs = newPublicKLMKey.getCustoms().values().toArray(new Attribute[0]);
			if (customs != null)
			{
				String uuidS = getKeyGroupUuid(customs, user);
				if (uuidS != null)
				{
					ArrayList<String> glist = new ArrayList<String>(1);
					glist.add(uuidS);
					newPublicKLMKey.setKeyGroupIDs(glist);
				}
			}
		}

		// Each half is checked for allowed attributes, reserved characters, permission and a usage
		// mask; either failing aborts before any key material is generated.
		validateKeyPairPart(newPrivateKLMKey, OperationType.CREATE_KEY_PAIR.ordinal(), -1, user, deviceType, serverSuppliedAttrsPrivate);
		validateKeyPairPart(newPublicKLMKey, OperationType.CREATE_KEY_PAIR.ordinal(), -1, user, deviceType, serverSuppliedAttrsPublic);
		// RNG and Fresh are transported as CUSTOM attributes.
		// Always Fresh
		newPrivateKLMKey.addCustom(new FreshSimulation(true));
		newPublicKLMKey.addCustom(new FreshSimulation(true));
		newPrivateKLMKey.addCustom(new RNGSimulation(RNG_UNSPEC));
		newPublicKLMKey.addCustom(new RNGSimulation(RNG_UNSPEC));

		// Both helpers demand agreement between the halves; with nothing specified the pair is RSA
		// at 2048 bits, and if only the public half says 3072 the pair is 3072.
		String alg = findAlgorithm(newPrivateKLMKey, newPublicKLMKey);
		Integer keyLength = findKeyLength(newPrivateKLMKey, newPublicKLMKey);

		KeyPairGenerator kpg = null;

		String providerS = "IBMJCE";

		try
		{
			// The provider is requested by name; an unknown algorithm or provider, or a size the
			// generator rejects, becomes GeneralFailureException.
			kpg = KeyPairGenerator.getInstance(alg, providerS);
			kpg.initialize(keyLength);
		}
		catch (Exception e)
		{
			throw new GeneralFailureException(e);
		}

		KeyPair kp = null;

		try
		{
			kp = kpg.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new GeneralFailureException(e);
		}

		PrivateKey privKey = kp.getPrivate();
		PublicKey pubKey = kp.getPublic();

		// PKCS8 and X509 are the standard encodings for JCA private and public keys respectively,
		// matching the material each half now holds.
		newPrivateKLMKey.setKeyMaterial(privKey);
		newPrivateKLMKey.setKeyFormat(KeyFormat.PKCS8);

		// Called with the request's server-supplied list for this half, so that list is passed
		// along with the new key to this digest step.
		APIUtil.recordDigest(privKey, null, newPrivateKLMKey, serverSuppliedAttrsPrivate, ks);

		newPublicKLMKey.setKeyMaterial(pubKey);
		newPublicKLMKey.setKeyFormat(KeyFormat.X509);

		APIUtil.recordDigest(pubKey, null, newPublicKLMKey, serverSuppliedAttrsPublic, ks);

		KLMKeyPair answer = null;

		UUIDFactory uuidF = UUIDFactory.getInstance();
		// Both UUIDs are allocated before linking because each half's link must name the other's
		// UUID.
		String newPrivateKeyUuid = uuidF.createUUID("KEY");
		String newPublicKeyUuid = uuidF.createUUID("KEY");

		newPrivateKLMKey.setUUID(newPrivateKeyUuid);
		newPublicKLMKey.setUUID(newPublicKeyUuid);

		// Check validity of and populate Names
		newPrivateKLMKey.setAlias(APIUtil.chooseAnAlias(newPrivateKLMKey.getNames(), user, ks));
		debug.trace("klmapi", className, methodName, "Private Key Alias is : " + newPrivateKLMKey.getAlias());

		newPublicKLMKey.setAlias(APIUtil.chooseAnAlias(newPublicKLMKey.getNames(), user, ks));
		debug.trace("klmapi", className, methodName, "Public Key Alias is : " + newPublicKLMKey.getAlias());

		newPrivateKLMKey.setVersion(0);
		newPublicKLMKey.setVersion(0);

		// Cross-links make each half findable from the other; rekey later follows the private
		// key's PUBLIC_KEY link to locate its partner.
		newPrivateKLMKey.addLink(new Link(LinkType.PUBLIC_KEY.toString(), newPublicKeyUuid));
		newPublicKLMKey.addLink(new Link(LinkType.PRIVATE_KEY.toString(), newPrivateKeyUuid));
		newPrivateKLMKey.setKeyStoreUuid(ks.getKeyStoreUuid());
		newPublicKLMKey.setKeyStoreUuid(ks.getKeyStoreUuid());
		// One Date instance is used for all four date attributes so both halves record the same
		// creation moment.
		Date now = new Date();
		newPrivateKLMKey.setInitial(new Initial(now));
		newPublicKLMKey.setInitial(new Initial(now));
		newPrivateKLMKey.setOriginalCreation(new OriginalCreation(now));
		newPublicKLMKey.setOriginalCreation(new OriginalCreation(now));

		try
		{
			final int PRIVATE_KEY_INDEX = 0;
			final int PUBLIC_KEY_INDEX = 1;

			// The datastore returns keys in the same slots, so the two index constants are reused
			// to read the stored private and public keys back.
			KLMKey[] inputKeys = new KLMKey[2];
			inputKeys[PRIVATE_KEY_INDEX] = newPrivateKLMKey;
			inputKeys[PUBLIC_KEY_INDEX] = newPublicKLMKey;

			// Both halves go to the datastore in one call; any exception there is traced, audited
			// as a failed entry and rethrown as GeneralFailureException.
			KLMKey[] outputKeys = kds.createKeys(inputKeys);
			// One success audit per half, using the aliases of the stored keys.
			APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry", outputKeys[PRIVATE_KEY_INDEX].getAlias(), ks.getKeyStoreName());
			APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry", outputKeys[PUBLIC_KEY_INDEX].getAlias(), ks.getKeyStoreName());
			debug.trace("klmapi", className, methodName, "successfully created keypair");
			answer = new KLMKeyPair();
			answer.setPrivateKLMKey(outputKeys[PRIVATE_KEY_INDEX]);
			answer.setPublicKLMKey(outputKeys[PUBLIC_KEY_INDEX]);
		}
		catch (Exception e)
		{
			debug.trace("klmapi", className, methodName, e);
			GeneralFailureException e1 = new GeneralFailureException(e);
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, ks.getKeyStoreName(), e);
			throw e1;
		}

		debug.exit("klmapi", className, methodName);

		return answer;
	}

	/**
	 * Returns the bit length to generate. Two positive lengths that differ throw
	 * InvalidFieldException, for example 2048 against 4096; otherwise the private length wins,
	 * then a positive public length, then 2048. Example: private 0 and public 3072 gives 3072.
	 */
	private Integer findKeyLength(KLMKey privateObj, KLMKey publicObj) throws KMIPException
	{

		int defaultSize = 2048;
		int size = 0;
		int privSize = privateObj.getLength();
		int pubSize = publicObj.getLength();

		if (privSize > 0 && pubSize > 0 && privSize != pubSize)
		{
			throw new InvalidFieldException();
		}

		if (privSize != 0)
		{
			size = privSize;
		}
		else if (pubSize > 0)
		{
			size = pubSize;
		}
		else
		{
			size = defaultSize;
		}

		return size;
	}

	/**
	 * A null algorithm means unspecified. Two specified algorithms must match exactly, with a
	 * case-sensitive comparison, so "RSA" against "rsa" throws InvalidFieldException; otherwise
	 * private wins, then public, then RSA.
	 */
	private String findAlgorithm(KLMKey privateObj, KLMKey publicObj) throws KMIPException
	{

		String defaultAlg = "RSA";
		String answer = null;
		String privAlg = privateObj.getAlgorithm();
		String pubAlg = publicObj.getAlgorithm();

		if (privAlg != null && pubAlg != null && !privAlg.equals(pubAlg))
		{
			throw new InvalidFieldException();
		}

		if (privAlg != null)
		{
			answer = privAlg;
		}
		else if (pubAlg != null)
		{
			answer = pubAlg;
		}
		else
		{
			answer = defaultAlg;
		}

		return answer;
	}

	/**
	 * Collects the names of all attributes set on the object.
	 */

	private TreeSet<String> getAllAttributes(KMIPObject kmipObject)
	{
		// The keys of the attribute map are copied into a sorted set, which is the form
		// checkAllowedAttributes takes alongside the allowed set.
		Map<String, Attribute> attrMap = kmipObject.getAttributeMap();
		TreeSet<String> treeAttrNames = new TreeSet<String>();

		treeAttrNames.addAll(attrMap.keySet());

		return treeAttrNames;

	}

	/**
	 * Lazily creates the shared Crypto with double-checked locking on the runtime class; the
	 * keystore argument matters only on the first call.
	 */
	private Crypto getCrypto(KLMKeyStore kks) throws KLMException
	{
		if (crypto == null)
		{
			synchronized (this.getClass())
			{
				if (crypto == null)
				{
					crypto = new Crypto(kks);
				}
			}
		}
		return crypto;
	}

	/**
	 * Returns null when the attributes name no key group. Otherwise it looks the group up by name,
	 * type KEY and the device type of the caller's device group, or -1 when that device type is
	 * not found, and throws InvalidKeyGroupNameException if no such group exists. The session must
	 * be a KMIPUserSession whose credentials are DeviceMetadata.
	 */
	private String getKeyGroupUuid(Attribute[] attrs, KLMUserSession context) throws KLMException
	{
		final String methodName = "getKeyGroupUuid";
		String keyGroupName = null;
		String theKeyGroupUuid = null;
		keyGroupName = KmipApiUtil.getKeyGroupName(attrs, (KMIPUserSession) context);
		debug.trace("klmapi", className, methodName, "KeygroupName= " + keyGroupName);
		if (keyGroupName != null)
		{
			KLMKeyGroup klmGrp = new KLMKeyGroup();
			klmGrp.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
			klmGrp.setGroupName(keyGroupName);
			int devTypeInt = -1;
			DeviceService devService = ServiceFactory.getDeviceService();
			// The device type narrows the lookup, so the same group name under a different device
			// type is not found.
			KLMDeviceType devType = devService.lookupDeviceType(context, ((DeviceMetadata) context.getCreds()).getDeviceGroup());
			if (null != devType)
			{
				devTypeInt = devType.getInstanceId();
				klmGrp.setDeviceType(devTypeInt);
			}
			else
				klmGrp.setDeviceType(-1);
			GroupService grpService = ServiceFactory.getGroupService();
			KLMKeyGroup theKeyGroup = (KLMKeyGroup) grpService.getGroup(context, klmGrp);
			if (theKeyGroup == null)
				throw new InvalidKeyGroupNameException(keyGroupName);
			else
				theKeyGroupUuid = theKeyGroup.getUuid();
		}
		return theKeyGroupUuid;
	}

	/**
	 * Shared create-time validation for each half of a new pair; the object is checked as a whole,
	 * so every attribute it carries must be allowed for the operation and object type.
	 */
	private void validateKeyPairPart(KMIPObject kmipObject, int operation, int offset, KLMUserSession context, KLMDeviceType devType,
			ArrayList<Attribute> changedAddedAttrs) throws IllegalCharacterException, KLMException
	{
		//
		// public and private have identical validation
		//

		ObjectTypes objectType = kmipObject.getObjectType().getObjectType();

		// The allowed set depends on both the operation and the object type, so private and public
		// halves are checked against their own lists.
		TreeSet<String> allowed = AttributeChecker.getAllowedAttributesList(operation, objectType.ordinal());

		KmipApiUtil.checkAllowedAttributes(allowed, this.getAllAttributes(kmipObject), operation, context);
		Attribute name = kmipObject.getNames();
		// Names and object groups are both screened for reserved characters, and a failure throws
		// before ownership or permission are touched.
		KmipApiUtil.validateReservedChars(name);

		Attribute objectGroup = kmipObject.getObjectGroups();
		KmipApiUtil.validateReservedChars(objectGroup);

		// String credentials name the owner of the object
		Object creds = null;
		// A null session leaves creds null, so no owner is set; only String credentials become the
		// owner.
		if (context != null)
		{
			creds = context.getCreds();
		}

		if (creds instanceof String)
		{
			kmipObject.setOwner((String) creds);
		}

		// Only OperationType.CREATE maps to KMIP_Create; any other value, including the
		// CREATE_KEY_PAIR that createKeyPair passes, is checked as KMIP_Register.
		KLMOperation op = operation == OperationType.CREATE.ordinal() ? KLMOperation.KMIP_Create : KLMOperation.KMIP_Register;
		// devType must be non-null for key objects, since its instance ID is read here.
		if ((objectType == ObjectTypes.PRIVATE_KEY) || (objectType == ObjectTypes.PUBLIC_KEY) || (objectType == ObjectTypes.SYMMETRIC_KEY))
		{
			((KLMKey) kmipObject).setDeviceType(devType.getInstanceId());
		}
		// The permission check sees the key with owner and device type already set.
		authService.checkPermission(context, op, new KMIPResourceObject(kmipObject));
		// REQUIRED Check for UsageMask
		if ((objectType == ObjectTypes.PRIVATE_KEY) || (objectType == ObjectTypes.PUBLIC_KEY) || (objectType == ObjectTypes.SYMMETRIC_KEY))
		{
			// Every key must carry a usage mask; a missing one fails with InvalidFieldException
			// CTGKM1538E.
			UsageMask usageMask = kmipObject.getUsageMask();
			if (usageMask == null)
			{
				throw new InvalidFieldException("CTGKM1538E");
			}
		}
	}

	/**
	 * Unlike validateKeyPairPart, checks only the names of the incoming attributes rather than
	 * everything on the object, and always authorizes as KMIP_RekeyKeyPair.
	 */
	private void validateRekeyKeyPairPart(KMIPObject kmipObject, Attribute[] incomingAttrs, int operation, int offset,
			KLMUserSession context, KLMDeviceType devType, ArrayList<Attribute> changedAddedAttrs) throws IllegalCharacterException,
			KLMException
	{
		//
		// public and private have *nearly* identical validation
		//
		// protect against null
		//

		ObjectTypes objectType = kmipObject.getObjectType().getObjectType();

		// With no incoming attributes the allowed-attribute check is skipped entirely; an offset
		// other than -1 switches to the fixed rekey-with-offset allowed set.
		if ((incomingAttrs != null) && (incomingAttrs.length > 0))
		{
			TreeSet<String> allowed = (offset == -1) ? AttributeChecker.getAllowedAttributesList(operation, objectType.ordinal())
					: AttributeChecker.attributesRekeyKeyPairWithOffset;

			TreeSet<String> given = new TreeSet<String>();
			for (Attribute attr : incomingAttrs)
			{
				given.add(attr.getAttributeName());
			}
			KmipApiUtil.checkAllowedAttributes(allowed, given, operation, context);
		}
		Attribute name = kmipObject.getNames();
		KmipApiUtil.validateReservedChars(name);

		Attribute objectGroup = kmipObject.getObjectGroups();
		KmipApiUtil.validateReservedChars(objectGroup);

		// String credentials name the owner of the object
		Object creds = null;
		if (context != null)
		{
			creds = context.getCreds();
		}

		if (creds instanceof String)
		{
			kmipObject.setOwner((String) creds);
		}

		KLMOperation op = KLMOperation.KMIP_RekeyKeyPair;
		// Only private and public keys get a device type here, so devType may be null only for
		// other object types.
		if ((objectType == ObjectTypes.PRIVATE_KEY) || (objectType == ObjectTypes.PUBLIC_KEY))
		{
			((KLMKey) kmipObject).setDeviceType(devType.getInstanceId());
		}
		authService.checkPermission(context, op, new KMIPResourceObject(kmipObject));
		// REQUIRED Check for UsageMask
		if ((objectType == ObjectTypes.PRIVATE_KEY) || (objectType == ObjectTypes.PUBLIC_KEY) || (objectType == ObjectTypes.SYMMETRIC_KEY))
		{
			UsageMask usageMask = kmipObject.getUsageMask();
			if (usageMask == null)
			{
				throw new InvalidFieldException("CTGKM1538E");
			}
		}
	}

	/**
	 * Replaces an existing pair: the private key's UUID identifies the pair, and its partner is
	 * found through its PUBLIC_KEY link. The new pair copies the originals, takes filtered
	 * overrides and dates derived from the originals, and receives fresh material; the datastore
	 * stores all four keys in one reKey call.
	 */
	@Override
	public KLMKeyPair rekey(KLMUserSession context, String applicationName, final KLMKey privateKey, final KLMKey publicKey, Integer offset,
			Name[] commonTemplateNames, Attribute[] commonAttrs, Name[] privateKeyTemplateNames, Attribute[] privateKeyAttrs,
			Name[] publicKeyTemplateNames, Attribute[] publicKeyAttrs, ArrayList<Attribute> serverSuppliedAttrsPrivate,
			ArrayList<Attribute> serverSuppliedAttrsPublic, boolean returnRefreshedKLMKeys) throws KLMException
	{
		final String methodName = "rekey";
		final String longName = "rekey(KLMUserSession, String, KLMKey, KLMKey, Integer,Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], "
				+ "ArrayList<Attribute>,ArrayList<Attribute>, boolean)";
		KLMOperation op = KLMOperation.KMIP_RekeyKeyPair;
		KLMKey originalPrivateKey = null;
		KLMKey originalPublicKey = null;
		String existingPrivateKeyUuid = null;
		String existingPublicKeyUuid = null;
		KLMKeyPair response = null;
		debug.entry("klmapi", className, longName);

		// A missing private key or UUID is reported as ItemNotFoundException before any lookup
		// happens.
		if ((privateKey == null) || (privateKey.getUUID() == null))
		{
			debug.trace("klmapi", className, methodName, "private key UUID missing");
			throw new ItemNotFoundException();
		}

		KLMDeviceType deviceType = null;

		deviceType = APIUtil.validateSecretKeyUsage(applicationName);

		//
		// we will override context with
		// the serverSubject in this code...
		//

		existingPrivateKeyUuid = privateKey.getUUID();

		final String fExistingPrivateKeyUUID = existingPrivateKeyUuid;

		try
		{
			// The fetch runs as the server subject with a null session; exceptions inside it
			// arrive wrapped in PrivilegedActionException and are unpacked by the catch block
			// below.
			KMIPObject kmipObject = (KLMKey) ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
					new PrivilegedExceptionAction<KMIPObject>()
					{
						@Override
						public KMIPObject run() throws Exception
						{
							try
							{
								return (KMIPObject) (keyService.getKeyWithKeyMaterial(null, fExistingPrivateKeyUUID));
							}
							catch (Exception e)
							{
								debug.trace("klmapi", className, methodName, e);
								throw e;
							}
						}
					});

			ObjectType.ObjectTypes objectType = kmipObject.getObjectType().getObjectType();

			// A UUID that names anything other than a private key is refused as an authorization
			// failure.
			if (objectType != ObjectType.ObjectTypes.PRIVATE_KEY)
			{
				debug.trace("klmapi", className, methodName, "bad input to rekeyKeyPair...object isn't a PRIVATE_KEY");
				throw new AuthorizationException();
			}

			// Permission is checked against the caller's own session only after the server-subject
			// read, so a caller without rights fails here with the key never leaving this method.
			authzService.checkPermission(context, op, new KMIPResourceObject(kmipObject));

			originalPrivateKey = (KLMKey) kmipObject;

			Link link = originalPrivateKey.getLink();
			if (link != null)
			{
				// The first PUBLIC_KEY link wins; a private key without one cannot be rekeyed as a
				// pair and is refused.
				Iterator<IndexedAttributeValue> iter = link.getIterator();
				while (iter.hasNext())
				{
					LinkValue lv = (LinkValue) iter.next().getAVI();
					if (lv.getLinkType().equals(LinkType.PUBLIC_KEY))
					{
						existingPublicKeyUuid = lv.getUuidString();
						break;
					}
				}
			}
			if (existingPublicKeyUuid == null)
			{
				debug.trace("klmapi", className, methodName, "bad input to rekeyKeyPair...no PUBLIC_KEY link found");
				throw new AuthorizationException();
			}

			final String fExistingPublicKeyUUID = existingPublicKeyUuid;

			// The partner is read the same way and must really be a public key, otherwise the
			// request is refused as an authorization failure.
			KMIPObject kmipPublicObject = (KLMKey) ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
					new PrivilegedExceptionAction<KMIPObject>()
					{
						@Override
						public KMIPObject run() throws Exception
						{
							try
							{
								return (KMIPObject) (keyService.getKeyWithKeyMaterial(null, fExistingPublicKeyUUID));
							}
							catch (Exception e)
							{
								debug.trace("klmapi", className, methodName, e);
								throw e;
							}
						}
					});

			objectType = kmipPublicObject.getObjectType().getObjectType();

			if (objectType != ObjectType.ObjectTypes.PUBLIC_KEY)
			{
				debug.trace("klmapi", className, methodName, "bad input to rekeyKeyPair...object isn't a PUBLIC_KEY");
				throw new AuthorizationException();
			}

			originalPublicKey = (KLMKey) kmipPublicObject;
		}
		catch (java.security.PrivilegedActionException pae)
		{
			// ObjectDoesNotExistException becomes ItemNotFoundException carrying the private key
			// UUID; KMIP exceptions pass through; other KLM exceptions keep their message ID and
			// tokens inside GeneralFailureException; anything else is wrapped as is.
			Exception e = pae.getException();
			if (e instanceof ObjectDoesNotExistException)
			{
				throw new ItemNotFoundException("CTGKM3040E", new Object[]
				{ fExistingPrivateKeyUUID });
			}
			else
				if (e instanceof KLMAuthorizationException)
				{
					KLMAuthorizationException kae = (KLMAuthorizationException) e;
					throw new AuthorizationException(kae.getMessageID(), kae.getTokens());
				}
				else
					if (e instanceof KMIPException)
					{
						throw (KMIPException) e;
					}
					else
						if (e instanceof KLMException)
						{
							KLMException klme = (KLMException) e;
							throw new GeneralFailureException(klme.getMessageID(), klme.getTokens());
						}
						else
						{
							throw new GeneralFailureException(e);
						}
		}
		catch (KLMAuthorizationException kae)
		{
			throw new AuthorizationException(kae.getMessageID(), kae.getTokens());
		}

		//
		// next see if there are links in either of the objects
		// to indicate that the key was already rekeyed
		//

		Link links = originalPrivateKey.getLink();

		// A REPLACEMENT_OBJECT link marks a key that has already been rekeyed, so a second rekey
		// of either half is refused.
		if (links != null)
		{
			Iterator<IndexedAttributeValue> iter = links.getIterator();

			while (iter.hasNext())
			{
				LinkValue lv = (LinkValue) iter.next().getAVI();

				if (lv.getLinkType() == LinkType.REPLACEMENT_OBJECT)
				{
					debug.trace("klmapi", className, methodName, "bad input to rekey...private key was already rekeyed");
					throw new AuthorizationException();
				}
			}
		}

		links = originalPublicKey.getLink();

		if (links != null)
		{
			Iterator<IndexedAttributeValue> iter = links.getIterator();

			while (iter.hasNext())
			{
				LinkValue lv = (LinkValue) iter.next().getAVI();

				if (lv.getLinkType() == LinkType.REPLACEMENT_OBJECT)
				{
					debug.trace("klmapi", className, methodName, "bad input to rekey...public key was already rekeyed");
					throw new AuthorizationException();
				}
			}
		}

		debug.trace("klmapi", className, methodName, "Passed Link check");

		//
		// get the associated keystore
		//

		KLMKeyStore ks = new KeyStoreServiceImpl().getKeyStoreByUuid(originalPrivateKey.getKeyStoreUuid());

		if (ks == null)
		{
			debug.trace("klmapi", className, methodName, "couldn't find a keystore reference in the input private key");
			throw new KLMException("CTGKM0558E", new Object[]
			{ ks });
		}

		// Allocate the Ids for the new keypair

		UUIDFactory uuidF = UUIDFactory.getInstance();
		// Allocated before the link objects are built, because each new half links to the other's
		// new UUID.
		String newPrivateKeyUuid = uuidF.createUUID("KEY");
		String newPublicKeyUuid = uuidF.createUUID("KEY");

		// filter the common, private and public attributes allowed for rekey

		APIUtil.SetAndList commons = util.combineTemplatesAttrs(commonTemplateNames, commonAttrs);

		APIUtil.OkRekeyAttrs commonOkAttrs = new APIUtil.OkRekeyAttrs();
		if (commons.thisList.size() > 0)
		{
			commonOkAttrs = APIUtil.rekeyFilterAndFind(offset, commons.thisList.toArray(new Attribute[0]));
		}

		APIUtil.OkRekeyAttrs privateOkAttrs = new APIUtil.OkRekeyAttrs();
		APIUtil.SetAndList privates = util.combineTemplatesAttrs(privateKeyTemplateNames, privateKeyAttrs);
		if (privates.thisList.size() > 0)
		{
			privateOkAttrs = APIUtil.rekeyFilterAndFind(offset, privates.thisList.toArray(new Attribute[0]));
		}

		APIUtil.OkRekeyAttrs publicOkAttrs = new APIUtil.OkRekeyAttrs();
		APIUtil.SetAndList publics = util.combineTemplatesAttrs(publicKeyTemplateNames, publicKeyAttrs);
		if (publics.thisList.size() > 0)
		{
			publicOkAttrs = APIUtil.rekeyFilterAndFind(offset, publics.thisList.toArray(new Attribute[0]));
		}

		//
		// now we have to add back the commons to the private and public
		//

		APIUtil.OkRekeyAttrs mergedPrivateOkAttrs = APIUtil.merge(privateOkAttrs, commonOkAttrs);
		APIUtil.OkRekeyAttrs mergedPublicOkAttrs = APIUtil.merge(publicOkAttrs, commonOkAttrs);

		//
		// build the new key objects using the originals as defaults

		KLMKey newPrivateKLMKey = new KLMKey();
		APIUtil.rekeyMerge(newPrivateKLMKey, originalPrivateKey);
		newPrivateKLMKey.setUUID(newPrivateKeyUuid);
		newPrivateKLMKey.setVersion(0);

		KLMKey newPublicKLMKey = new KLMKey();
		APIUtil.rekeyMerge(newPublicKLMKey, originalPublicKey);
		newPublicKLMKey.setUUID(newPublicKeyUuid);
		newPublicKLMKey.setVersion(0);

		// set the dates of the new keys relative to the originals,
		// from the supplied attributes or from the offset

		if (offset == null)
		{
			APIUtil.setDeltaRekey(originalPrivateKey, newPrivateKLMKey, mergedPrivateOkAttrs);
			APIUtil.setDeltaRekey(originalPublicKey, newPublicKLMKey, mergedPublicOkAttrs);
		}
		else
		{

			long now = (new java.util.Date()).getTime();

			APIUtil.setDeltaRekey(originalPrivateKey, newPrivateKLMKey, now, offset);
			APIUtil.setDeltaRekey(originalPublicKey, newPublicKLMKey, now, offset);
		}

		// link the new keys to each other

		Link newPrivateKLMKeyLink = new Link();
		Link newPublicKLMKeyLink = new Link();

		newPrivateKLMKeyLink.addEntry(new IndexedAttributeValue(null, (new Link.LinkValue(LinkType.PUBLIC_KEY.toString(), newPublicKeyUuid))));

		newPublicKLMKeyLink.addEntry(new IndexedAttributeValue(null, new Link.LinkValue(LinkType.PRIVATE_KEY.toString(), newPrivateKeyUuid)));

		newPrivateKLMKey.addLink(newPrivateKLMKeyLink);
		newPublicKLMKey.addLink(newPublicKLMKeyLink);

		//
		// Rekeyed keys get new key material

		String alg = findAlgorithm(newPrivateKLMKey, newPublicKLMKey);
		Integer keyLength = findKeyLength(newPrivateKLMKey, newPublicKLMKey);

		KeyPairGenerator kpg = null;

		String providerS = "IBMJCE";

		try
		{
			kpg = KeyPairGenerator.getInstance(alg, providerS);
			kpg.initialize(keyLength);
		}
		catch (Exception e)
		{
			throw new GeneralFailureException(e);
		}

		KeyPair kp = null;

		try
		{
			kp = kpg.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new GeneralFailureException(e);
		}

		PrivateKey privKey = kp.getPrivate();
		PublicKey pubKey = kp.getPublic();

		newPrivateKLMKey.setKeyMaterial(privKey);
		newPrivateKLMKey.setKeyFormat(KeyFormat.PKCS8);

		APIUtil.recordDigest(privKey, null, newPrivateKLMKey, serverSuppliedAttrsPrivate, ks);

		newPublicKLMKey.setKeyMaterial(pubKey);
		newPublicKLMKey.setKeyFormat(KeyFormat.X509);

		APIUtil.recordDigest(pubKey, null, newPublicKLMKey, serverSuppliedAttrsPublic, ks);

		// Set after the date shifting above, so both successors record the same current time for
		// these two attributes.
		Date now = new Date();
		newPrivateKLMKey.setInitial(new Initial(now));
		newPublicKLMKey.setInitial(new Initial(now));
		newPrivateKLMKey.setOriginalCreation(new OriginalCreation(now));
		newPublicKLMKey.setOriginalCreation(new OriginalCreation(now));

		newPrivateKLMKey.addCustom(new RNGSimulation(RNG_UNSPEC));
		newPublicKLMKey.addCustom(new RNGSimulation(RNG_UNSPEC));

		debug.trace("KLMLOCKS", className, methodName, "acquire backupRestoreReadLock lock");
		// Held across alias selection and the datastore rekey and released in the finally block,
		// so a failure in between still releases it.
		KLMLock.backupRestoreReadLock.tryLock();
		try
		{
			// Aliases are chosen with no names, so caller-supplied names do not feed the
			// successors' aliases.
			newPrivateKLMKey.setAlias(APIUtil.chooseAnAlias(null, context, ks));
			newPublicKLMKey.setAlias(APIUtil.chooseAnAlias(null, context, ks));

			newPrivateKLMKey.setKeyStoreUuid(ks.getKeyStoreUuid());
			newPublicKLMKey.setKeyStoreUuid(ks.getKeyStoreUuid());

			KLMKey[] rekeyed = null;

			try
			{
				// Array order is original private, new private, original public, new public; the
				// refreshed results are read back from slots 1 and 3 in the same order.
				rekeyed = kds.reKey(new KLMKey[]
				{ originalPrivateKey, newPrivateKLMKey, originalPublicKey, newPublicKLMKey }, returnRefreshedKLMKeys);
			}
			catch (KLMException e)
			{
				debug.trace("klmapi", className, methodName, e);
				GeneralFailureException e1 = new GeneralFailureException(e);
				// A datastore failure is audited and rethrown as GeneralFailureException, and the
				// finally block still releases the lock.
				APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, ks.getKeyStoreName(), e);
				throw e1;
			}

			response = new KLMKeyPair();
			// When refreshed keys are requested the datastore's returned copies replace the
			// in-memory successors, so the response and audit use the stored state.
			if (returnRefreshedKLMKeys)
			{
				newPrivateKLMKey = rekeyed[1];
				newPublicKLMKey = rekeyed[3];
			}
			response.setPrivateKLMKey(newPrivateKLMKey);
			response.setPublicKLMKey(newPublicKLMKey);

			APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry", newPrivateKLMKey.getAlias(), ks.getKeyStoreName());
			APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry", newPublicKLMKey.getAlias(), ks.getKeyStoreName());
		}
		finally
		{
			debug.trace("KLMLOCKS", className, methodName, "release backupRestoreReadLock lock");
			KLMLock.backupRestoreReadLock.unlock();
		}
		debug.exit("klmapi", className, methodName, "New private UUID = " + newPrivateKLMKey.getUUID() + ", new public UUID = "
				+ newPublicKLMKey.getUUID());

		return response;
	}

}
