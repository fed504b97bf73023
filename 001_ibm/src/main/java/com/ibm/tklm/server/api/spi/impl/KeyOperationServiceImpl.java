/*
 * Most public operations share one path: validate the arguments, resolve the device type and key
 * store through APIUtil, check the caller's permission with the authorization service, take the
 * key write locks, call the DataStoreLocal or KMIPDataStoreLocal, audit the outcome through
 * APIUtil, and release the locks in finally. Batch generation and secret key import record the
 * outcome of each alias in a KeyOpStatus instead of failing as a whole. searchKey(String) is the
 * shared lookup by UUID that the update, delete, count and rekey paths start from; it fills alias,
 * key store and device type from the key store relations. The KMIP create, register and derive
 * paths build the key from the client's attributes and store it through storeNewKey under only the
 * backup/restore read lock, while rekey and derive map KLMException into KMIP exceptions.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.InvalidKeyGroupNameException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.exception.kmip.OperationNotSupportedException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyGroupGenStatus;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.AliasHelper;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.db.dao.KeyStoreRelation;
import com.ibm.tklm.server.db.dao.jdbc.AliasFactory;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.tklm.server.db.vobjects.TklmKeyStoreRelation;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric key operations of the server: generation (single, range, count, key group), search
 * and listing, update, delete and destroy, export and import of secret and private keys, and the
 * KMIP create, register, rekey and derive operations. Metadata and key material go through the
 * data stores; every operation is checked against the caller's permissions for the key's device
 * type.
 */
public class KeyOperationServiceImpl extends KeyOperationServiceSpi {

	/**
	 * Class tag for the debug traces of every method here.
	 */
	private static final String CLASS_NAME = KeyOperationServiceImpl.class.getName();

	private static KMSDebug debug = APIUtil.getDebug();

	/**
	 * One shared APIUtil instance, used for its non-static combineTemplatesAttrs.
	 */
	private static final APIUtil util = new APIUtil();

	/**
	 * Symmetric keys served to storage devices are AES-256 keys.
	 */
	private static final String SECRET_KEY_ALGO = "AES";

	/**
	 * Default length in bits; a key template with an algorithm and a positive size overrides it,
	 * and KMIP Create uses the requested length when it is positive.
	 */
	private static final int SECRET_KEY_SIZE = 256;

	/**
	 * Key data lines of an exported secret key file: alias=base64(key wrapped with the public key).
	 * The algorithm of each key goes under "alias.algorithm".
	 */
	private static final String EXPORT_ALGORITHM_SUFFIX = ".algorithm";

	/**
	 * Property holding the wrapping alias in an export file; importSecretKey uses it as the
	 * default unwrapping alias and skips it when collecting key aliases.
	 */
	private static final String EXPORT_WRAPPING_ALIAS = "wrappingKeyAlias";

	/**
	 * KMIP derivation methods.
	 */
	private static final int DERIVE_PBKDF2 = 1;

	/**
	 * derivekey compares the client's derivation method number with these three values; null
	 * counts as 0, and 0 or any other unlisted value is refused with
	 * OperationNotSupportedException.
	 */
	private static final int DERIVE_HASH = 2;

	private static final int DERIVE_HMAC = 3;

	/**
	 * Set once in the constructor and used for every permission and accessible-resource query.
	 */
	private AuthorizationService authService;

	/**
	 * Any failure to obtain the authorization service is traced and wrapped in a KLMException, so
	 * no instance exists without one.
	 */
	public KeyOperationServiceImpl() throws KLMException {
		try {
			authService = ServiceFactory.getAuthorizationService();
		} catch (Exception e) {
			debug.trace("klmapi", CLASS_NAME, "init", e);
			throw new KLMException(e);
		}
	}

	/**
	 * Both getters delegate to APIUtil, which each call here uses to reach the data stores.
	 */
	private static DataStoreLocal getDataStore() throws KLMException {
		return APIUtil.getDataStore();
	}

	private static KMIPDataStoreLocal getKMIPDataStore() throws KLMException {
		return APIUtil.getKMIPDataStore();
	}

	/**
	 * Builds an authorization resource that carries only the device type's instance id, with no
	 * name; a key without a device type passes its negative id through unchanged.
	 */
	private static KLMResource deviceTypeResource(int devTypeInt) {
		KLMDeviceType dType = new KLMDeviceType();
		dType.setInstanceId(devTypeInt);
		return new KLMDeviceTypeObject(dType);
	}

	/**
	 * Permission is always judged by the key's device type, not by the key itself.
	 */
	private void checkKeyPermission(KLMUserSession user, KLMOperation op, KLMKey key) throws KLMAuthorizationException {
		authService.checkPermission(user, op, deviceTypeResource(key.getDeviceType()));
	}

	/**
	 * The names of the device types the caller may list keys of, with CONFLICTED and UNKNOWN added
	 * for the families that share them. Null when the caller may list none.
	 */
	private String[] getAccessibleDeviceTypeNames(KLMUserSession user, KLMOperation op) throws KLMException {
		// The caller's resources for the operation are turned into device type names; resources
		// that are not device types are skipped.
		Collection<KLMResource> resources = authService.getAccessibleResources(user, op);
		if (resources == null || resources.isEmpty()) {
			return null;
		}
		Collection<String> names = new ArrayList<String>();
		for (KLMResource res : resources) {
			if (res instanceof KLMDeviceTypeObject) {
				KLMDeviceType dt = ((KLMDeviceTypeObject) res).getDeviceType();
				String name = dt.getName();
				if (name == null) {
					// A resource built from an id alone, as deviceTypeResource makes, has no name,
					// so the name is read from the stored device type.
					KLMDeviceType stored = getDataStore().lookupDeviceType(dt.getInstanceId());
					name = stored == null ? null : stored.getName();
				}
				// Each name is added once, so two resources for the same device type give one
				// entry.
				if (name != null && !names.contains(name)) {
					names.add(name);
				}
			}
		}
		names = APIUtil.getDeviceTypeList(names);
		return names.toArray(new String[names.size()]);
	}

	/**
	 * The device type names to narrow a listing to: the one named, after a permission check, or
	 * all the caller may list (null when none).
	 */
	private String[] getDeviceTypeNames(KLMUserSession user, String deviceTypeName) throws KLMException {
		// A blank or null name falls through to every device type the caller may list.
		if (deviceTypeName != null && deviceTypeName.trim().length() > 0) {
			KLMDeviceType devType = getDataStore().lookupDeviceType(deviceTypeName);
			if (devType == null) {
				// An unknown device type name fails with CTGKM0406E before any permission check.
				throw new KLMException("CTGKM0406E");
			}
			// Naming a device type needs Key_List permission on it; a refusal throws instead of
			// returning null.
			authService.checkPermission(user, KLMOperation.Key_List, new KLMDeviceTypeObject(devType));
			Collection<String> names = new ArrayList<String>();
			names.add(devType.getName());
			names = APIUtil.getDeviceTypeList(names);
			return names.toArray(new String[names.size()]);
		}
		return getAccessibleDeviceTypeNames(user, KLMOperation.Key_List);
	}

	/**
	 * The four key write locks, taken in this order by every key write here; keyWriteUnlocks gives
	 * the same locks in reverse order so they are released last-in, first-out.
	 */
	private static KLMLock[] keyWriteLocks() {
		return new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.configReadLock, KLMLock.deviceReadLock, KLMLock.keyCertWriteLock };
	}

	private static KLMLock[] keyWriteUnlocks() {
		return new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.deviceReadLock, KLMLock.configReadLock, KLMLock.backupRestoreReadLock };
	}

	/*
	 * ------------------------------------------------------------ key generation
	 */

	@Override
	public KeyOpStatus generateKey(KLMUserSession user, String applicationName, KLMTemplate template, KLMKeyStore keyStore)
			throws KLMException {
		// The single alias comes from the default prefix, and the template is used only when it is
		// a KLMKeyTemplate; any other template type generates with the default algorithm and size.
		debug.entry("klmapi", CLASS_NAME, "generateKey(KLMUserSession, String, KLMTemplate, KLMKeyStore)");
		String[] aliases = AliasFactory.getInstance().composeAliasesForPrefix(AliasHelper.DEFAULT_PREFIX, 1);
		KeyOpStatus status = generateSecretKeys(user, applicationName, null, aliases, keyStore,
				(template instanceof KLMKeyTemplate) ? (KLMKeyTemplate) template : null);
		debug.exit("klmapi", CLASS_NAME, "generateKey(KLMUserSession, String, KLMTemplate, KLMKeyStore)");
		return status;
	}

	/**
	 * Generates the keys of an alias range such as "abc000-abc00f" (hexadecimal counters), or the
	 * one key named by an alias.
	 */
	@Override
	public KeyOpStatus generateKey(KLMUserSession user, String applicationName, String keyGroupID, String aliasRange,
			KLMKeyStore keyStore) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "generateKey", new Object[] { applicationName, keyGroupID, aliasRange });
		// A null or blank range fails with CTGKM0407E before anything else is checked.
		if (aliasRange == null || aliasRange.trim().length() == 0) {
			throw new KLMException("CTGKM0407E");
		}
		// Passing 1 means a three-letter prefix alone yields one alias, and any other non-range
		// text is one literal alias.
		String[] aliases = composeAliases(aliasRange.trim(), 1);
		KeyOpStatus status = generateSecretKeys(user, applicationName, keyGroupID, aliases, keyStore, null);
		debug.exit("klmapi", CLASS_NAME, "generateKey");
		return status;
	}

	@Override
	public KeyOpStatus generateKeys(KLMUserSession user, String applicationName, String keyGroupID, String aliasPrefix,
			int nKeys, KLMKeyStore keyStore) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "generateKeys", new Object[] { applicationName, keyGroupID, aliasPrefix, nKeys });
		if (aliasPrefix == null || aliasPrefix.trim().length() == 0) {
			throw new KLMException("CTGKM0407E");
		}
		// Zero or a negative count fails with CTGKM0404E.
		if (nKeys <= 0) {
			throw new KLMException("CTGKM0404E");
		}
		String[] aliases = composeAliases(aliasPrefix.trim(), nKeys);
		KeyOpStatus status = generateSecretKeys(user, applicationName, keyGroupID, aliases, keyStore, null);
		debug.exit("klmapi", CLASS_NAME, "generateKeys");
		return status;
	}

	/**
	 * A range "pppSTART-pppEND" (or "pppSTART-END") gives one alias per counter; a three-letter
	 * prefix gives nKeys aliases from the prefix's counter; any other text is one literal alias.
	 */
	private String[] composeAliases(String alias, int nKeys) throws KLMException {
		// Example "abc000-abc00f": the dash is at index 6, so first is "abc000" and last is
		// "abc00f"; the prefix is "abc", last loses its repeated prefix to become "00f", start
		// parses to 0 and end to 15, and sixteen aliases are composed. "abc000-00f" gives the same
		// result.
		AliasFactory factory = AliasFactory.getInstance();
		int dash = alias.indexOf('-');
		// A dash at index 0 is not a range, so "-abc" is taken as a literal alias.
		if (dash > 0) {
			String first = alias.substring(0, dash);
			String last = alias.substring(dash + 1);
			// The first bound needs the three-letter prefix plus at least one counter digit;
			// "abc-abf" fails with CTGKM0430E.
			if (first.length() < 4) {
				throw new KLMException("CTGKM0430E");
			}
			String prefix = first.substring(0, 3);
			APIUtil.validateKeyAliasPrefix(prefix);
			if (last.length() > 3 && last.substring(0, 3).equalsIgnoreCase(prefix)) {
				last = last.substring(3);
			}
			long start = parseCounter(first.substring(3));
			long end = parseCounter(last);
			// A descending range such as "abc00f-abc000" fails with CTGKM0402E.
			if (end < start) {
				throw new KLMException("CTGKM0402E");
			}
			return factory.composeAliasesForPrefixRange(prefix, start, end);
		}
		// Exactly three characters are a prefix: "abc" with nKeys 5 gives five aliases from the
		// factory's counter for that prefix.
		if (alias.length() == 3) {
			APIUtil.validateKeyAliasPrefix(alias);
			return factory.composeAliasesForPrefix(alias, nKeys);
		}
		if (nKeys != 1) {
			APIUtil.validateKeyAliasPrefix(alias);
		}
		// A literal alias is lowercased, so "MyKey" is stored as "mykey".
		return new String[] { alias.toLowerCase() };
	}

	/**
	 * The counter of an alias range bound: hexadecimal, and for a full alias the last nine digits.
	 */
	private static long parseCounter(String s) throws KLMException {
		// Only the last nine characters are read: "00000000001f" becomes "00000001f", which is 31.
		// Nine hexadecimal digits always fit in a long.
		if (s.length() > 9) {
			s = s.substring(s.length() - 9);
		}
		try {
			// Non-hex text and the empty string both raise NumberFormatException, reported as
			// CTGKM0402E.
			return Long.parseLong(s, 16);
		} catch (NumberFormatException e) {
			throw new KLMException("CTGKM0402E");
		}
	}

	/**
	 * Finds a key group by UUID or, failing that, by name.
	 */
	private KLMGroup findKeyGroup(String keyGroupID) throws KLMException {
		// A UUID lookup is tried first, so a group whose name happens to equal another group's
		// UUID is never found by its name.
		DataStoreLocal ds = getDataStore();
		KLMGroup group = ds.lookupGroup(keyGroupID);
		if (group == null) {
			KLMKeyGroup template = new KLMKeyGroup();
			template.setGroupName(keyGroupID);
			template.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
			template.setDeviceType(-1);
			// A name search may match several groups; the first one returned is used.
			Collection<KLMGroup> groups = ds.searchGroups(template, false);
			if (groups != null && !groups.isEmpty()) {
				group = groups.iterator().next();
			}
		}
		// A group found by UUID that is not a key group is rejected like a missing one, with
		// CTGKM0409E naming the input.
		if (group == null || group.getType() != KLMGroup.GROUP_TYPE.KEY.getGroupType()) {
			throw new KLMException("CTGKM0409E", new Object[] { keyGroupID });
		}
		return group;
	}

	/**
	 * Generates one secret key per alias into the key store (and key group), one data store call
	 * per key, so the status lists the successful, duplicated and failed aliases.
	 */
	private KeyOpStatus generateSecretKeys(KLMUserSession user, String applicationName, String keyGroupID, String[] aliases,
			KLMKeyStore keyStore, KLMKeyTemplate keyTemplate) throws KLMException {
		final String methodName = "generateSecretKeys";
		// The application name must be given; validateSecretKeyUsage then turns it into the device
		// type the keys belong to.
		if (applicationName == null) {
			throw new KLMException("CTGKM0514E");
		}
		KLMDeviceType deviceType = APIUtil.validateSecretKeyUsage(applicationName);
		// Key_Create is checked on the key's device type before the key store or group is
		// resolved.
		authService.checkPermission(user, KLMOperation.Key_Create, new KLMDeviceTypeObject(deviceType));

		DataStoreLocal ds = getDataStore();
		KLMKeyStore klmStore = APIUtil.getKeyStore(ds, keyStore);
		KeyOpStatus status = new KeyOpStatus();

		KLMGroup group = null;
		if (keyGroupID != null && keyGroupID.trim().length() > 0) {
			group = findKeyGroup(keyGroupID);
			// A group tied to a positive device type must match the key's device type; a group
			// with 0 or a negative device type accepts keys of any type.
			if (group.getDeviceType() > 0 && group.getDeviceType() != deviceType.getInstanceId()) {
				throw new KLMException("CTGKM1129E");
			}
			// Adding to the group needs a second permission, Group_AddEntry, on the group's own
			// device type.
			authService.checkPermission(user, KLMOperation.Group_AddEntry, deviceTypeResource(group.getDeviceType()));
		}

		String algorithm = SECRET_KEY_ALGO;
		int keySize = SECRET_KEY_SIZE;
		// The template overrides the defaults only when it has both an algorithm and a positive
		// size; an algorithm alone is ignored.
		if (keyTemplate != null && keyTemplate.getKeyAlg() != null && keyTemplate.getKeysize() > 0) {
			algorithm = keyTemplate.getKeyAlg();
			keySize = keyTemplate.getKeysize();
		}

		debug.trace("KLMLOCKS", CLASS_NAME, methodName, "acquire locks");
		// Duplicate checks and inserts all run under the locks, so another writer cannot take an
		// alias between the check and the insert.
		KLMLock.tryLocks(keyWriteLocks());
		try {
			List<String> freeAliases = new ArrayList<String>();
			for (String alias : aliases) {
				// Aliases already present in the key store go to the duplicated list and are not
				// generated.
				if (APIUtil.getExistingAlias(ds, klmStore, alias) != null) {
					debug.trace("klmapi", CLASS_NAME, methodName, "alias in use already: " + alias);
					status.getDuplicatedAliasList().add(alias);
				} else {
					freeAliases.add(alias);
				}
			}
			// When every alias is a duplicate, nothing is generated; the return still passes
			// through the finally block that releases the locks.
			if (freeAliases.isEmpty()) {
				return status;
			}

			SecretKey[] secretKeys = null;
			try {
				// Material for all free aliases is generated in one batch; if that fails, every
				// free alias is marked failed with a single wrapped CTGKM0597E exception and a
				// failure audit that has no alias.
				secretKeys = APIUtil.doGenBatchSecretKey(freeAliases.size(), algorithm, keySize, klmStore);
			} catch (KLMException e) {
				debug.trace("klmapi", CLASS_NAME, methodName, e);
				status.getFailedAliasList().addAll(freeAliases);
				status.getExceptions().add(new KLMException("CTGKM0597E", e));
				APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, klmStore.getKeyStoreName(), e);
				return status;
			}

			KMIPDataStoreLocal kds = getKMIPDataStore();
			UUIDFactory uuidF = UUIDFactory.getInstance();
			Date now = new Date();
			// Index i pairs each free alias with the secret key generated at the same position in
			// the batch.
			for (int i = 0; i < freeAliases.size(); i++) {
				String alias = freeAliases.get(i);
				try {
					KLMKey key = newSymmetricKey(secretKeys[i], algorithm, keySize, klmStore, deviceType, now);
					key.setUUID(uuidF.createUUID("KEY"));
					key.setAlias(alias);
					if (group != null) {
						ArrayList<String> glist = new ArrayList<String>(1);
						glist.add(group.getUuid());
						key.setKeyGroupIDs(glist);
					}
					// One createKeys call per key, so a failing insert marks only that alias
					// failed and the loop goes on with the next.
					kds.createKeys(new KLMKey[] { key });
					status.getSuccessfulAliasList().add(alias);
					APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry", alias, klmStore.getKeyStoreName());
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, methodName, e);
					status.getFailedAliasList().add(alias);
					status.getExceptions().add(e);
					APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", alias, klmStore.getKeyStoreName(), e);
				}
			}
		} finally {
			debug.trace("KLMLOCKS", CLASS_NAME, methodName, "release locks");
			KLMLock.unlock(keyWriteUnlocks());
		}
		debug.trace("klmapi", CLASS_NAME, methodName, status.toString());
		return status;
	}

	/**
	 * A new active symmetric key holding the given material.
	 */
	private KLMKey newSymmetricKey(SecretKey secretKey, String algorithm, int keySize, KLMKeyStore klmStore,
			KLMDeviceType deviceType, Date now) throws KLMException {
		// The key starts as an empty KMIP symmetric key object built from no attributes; every
		// field it needs is then set explicitly.
		KLMKey key = (KLMKey) KmipApiUtil.processKmipObject(ObjectTypes.SYMMETRIC_KEY.ordinal(), new Attribute[0]);
		key.setType(ObjectTypes.SYMMETRIC_KEY.name());
		key.setKeyMaterial(secretKey);
		key.setKeyFormat(KeyFormat.RAW);
		key.setAlgorithm(algorithm);
		key.setLength(keySize);
		key.setState(KeyState.ACTIVE);
		key.setInitial(new Initial(now));
		key.setOriginalCreation(new OriginalCreation(now));
		key.setActivationDate(now);
		key.setDeviceType(deviceType.getInstanceId());
		key.setKeyStoreUuid(klmStore.getKeyStoreUuid());
		key.setKeyStoreName(klmStore.getKeyStoreName());
		key.setVersion(0);
		// The usage mask combines only encrypt and decrypt.
		key.setUsageMask(new UsageMask(UsageSet.CRYPTO_USAGE_ENCRYPT | UsageSet.CRYPTO_USAGE_DECRYPT));
		// The digest of the material is recorded on the key before it is stored.
		APIUtil.recordDigest(secretKey, null, key, null, klmStore);
		return key;
	}

	@Override
	public KeyGroupGenStatus generateKeyGroup(KLMUserSession user, String applicationName, String groupName, String aliasPrefix,
			int nKeys, String keyStoreName) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "generateKeyGroup", new Object[] { applicationName, groupName, aliasPrefix, nKeys });
		// The application name, group name and count are checked before the group is created; a
		// name longer than 64 characters fails with CTGKM0427E.
		if (applicationName == null) {
			throw new KLMException("CTGKM0514E");
		}
		if (groupName == null || groupName.trim().length() == 0) {
			throw new KLMException("CTGKM0405E");
		}
		if (groupName.length() > 64) {
			throw new KLMException("CTGKM0427E", new Object[] { groupName });
		}
		if (nKeys <= 0) {
			throw new KLMException("CTGKM0404E");
		}
		KLMDeviceType deviceType = APIUtil.validateSecretKeyUsage(applicationName);

		KLMKeyGroup group = new KLMKeyGroup();
		group.setGroupName(groupName);
		group.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
		group.setDeviceType(deviceType.getInstanceId());
		// The group is created first, then read back by name and type to learn its UUID, which
		// generateKeys needs to place the keys in it.
		ServiceFactory.getGroupService().createGroup(user, group);

		KLMKeyGroup template = new KLMKeyGroup();
		template.setGroupName(groupName);
		template.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
		KLMKeyGroup created = (KLMKeyGroup) ServiceFactory.getGroupService().getGroup(user, template);
		if (created == null) {
			throw new KLMException("CTGKM0559E");
		}

		KLMKeyStore keyStore = new KLMKeyStore();
		keyStore.setKeyStoreName(keyStoreName);
		// A key store given by name only; generateKeys resolves it through APIUtil.getKeyStore.
		KeyOpStatus status = generateKeys(user, applicationName, created.getUuid(), aliasPrefix, nKeys, keyStore);

		// The group is read again after the keys are added so the result shows its state after
		// generation, falling back to the copy read earlier when the lookup returns null.
		KLMKeyGroup result = (KLMKeyGroup) getDataStore().lookupGroup(created.getUuid());
		debug.exit("klmapi", CLASS_NAME, "generateKeyGroup");
		return new KeyGroupGenStatus(result != null ? result : created, status);
	}

	/*
	 * ------------------------------------------------------------ delete and destroy
	 */

	/**
	 * Removes the key's row and its attributes.
	 */
	@Override
	public void deleteKey(KLMUserSession user, String uuid) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "deleteKey", new Object[] { uuid });
		// A null or blank UUID fails with CTGKM0525E; an unknown UUID fails with CTGKM0245E.
		if (uuid == null || uuid.trim().length() == 0) {
			throw new KLMException("CTGKM0525E");
		}
		KLMKey key = searchKey(uuid);
		if (key == null) {
			authService.getAccessibleResources(user, KLMOperation.Key_Delete);
			throw new KLMException("CTGKM0245E");
		}
		deletKey(user, key);
		debug.exit("klmapi", CLASS_NAME, "deleteKey");
	}

	@Override
	public void deletKey(KLMUserSession user, KLMKey key) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "deletKey", new Object[] { key });
		// The permission check runs before the locks are taken, so a refused caller never holds
		// them.
		checkKeyPermission(user, KLMOperation.Key_Delete, key);
		KLMLock.tryLocks(keyWriteLocks());
		try {
			// Removes the row by UUID; only a TklmDataStoreException is audited as a failure
			// before being rethrown, while other exceptions pass through without an audit.
			getDataStore().deleteKeyMeta(key.getUUID());
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, "deletKey", e);
			APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", key.getAlias(), key.getKeyStoreName(), e);
			throw e;
		} finally {
			KLMLock.unlock(keyWriteUnlocks());
		}
		APIUtil.auditKeyMgmtEventSuccess(this, "removeKeyStoreEntry", key.getAlias(), key.getKeyStoreName());
		debug.exit("klmapi", CLASS_NAME, "deletKey");
	}

	@Override
	public void destroyKey(KLMUserSession user, String keyName) throws KLMException {
		// Destroying by name means the alias in the default key store.
		KLMKey key = new KLMKey();
		key.setAlias(keyName);
		key.setKeyStoreName(getDefaultKeyStoreName());
		destroyKey(user, key);
	}

	private static String getDefaultKeyStoreName() throws KLMException {
		// The default is the first key store returned by the data store; a server with none fails
		// with CTGKM0523E.
		KLMKeyStore[] stores = getDataStore().searchAllKeyStoreMeta();
		if (stores == null || stores.length == 0) {
			throw new KLMException("CTGKM0523E");
		}
		return stores[0].getKeyStoreName();
	}

	/**
	 * Destroys the key named by UUID, or by alias and key store: its key store entry goes, the row
	 * keeps a destroy date and the key material is emptied. Keys still used by a device, and the
	 * default keys of a device family, are refused.
	 */
	@Override
	public void destroyKey(KLMUserSession user, KLMKey keyTemplate) throws KLMException {
		final String methodName = "destroyKey(KLMUserSession, KLMKey)";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { keyTemplate });
		// A null template fails with CTGKM0525E, and a template with neither UUID nor alias fails
		// the same way.
		if (keyTemplate == null) {
			throw new KLMException("CTGKM0525E");
		}
		DataStoreLocal ds = getDataStore();
		KLMKey[] keys = null;
		String keyStoreName = keyTemplate.getKeyStoreName();
		// A UUID takes precedence over an alias; the key's own store name is used when the
		// template names none.
		if (keyTemplate.getUUID() != null) {
			KLMKey key = searchKey(keyTemplate.getUUID());
			if (key != null) {
				keys = new KLMKey[] { key };
				if (keyStoreName == null) {
					keyStoreName = key.getKeyStoreName();
				}
			}
		} else if (keyTemplate.getAlias() != null) {
			if (keyStoreName == null) {
				keyStoreName = getDefaultKeyStoreName();
			}
			// An alias lookup is lowercased and may return several keys, all of which are
			// destroyed.
			keys = ds.lookupKeyByAlias(keyTemplate.getAlias().toLowerCase(), keyStoreName);
		} else {
			throw new KLMException("CTGKM0525E");
		}
		String keyInfo = keyTemplate.getAlias() != null ? keyTemplate.getAlias() : keyTemplate.getUUID();
		// Nothing found is audited as a failure with CTGKM0587E, naming the alias or UUID and the
		// key store.
		if (keys == null || keys.length == 0) {
			authService.getAccessibleResources(user, KLMOperation.Key_Delete);
			KLMException ex = new KLMException("CTGKM0587E", new Object[] { keyInfo, keyStoreName });
			APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", keyInfo, keyStoreName, ex);
			throw ex;
		}
		// Every key must pass Key_Delete before any lock is taken, so one refusal leaves all the
		// keys untouched.
		for (KLMKey key : keys) {
			checkKeyPermission(user, KLMOperation.Key_Delete, key);
		}

		debug.trace("KLMLOCKS", CLASS_NAME, methodName, "acquire locks");
		KLMLock.tryLocks(keyWriteLocks());
		try {
			// All keys are checked against their device type's two default aliases before any is
			// deleted, so one default key (CTGKM0434E) stops the whole batch with nothing changed.
			for (KLMKey key : keys) {
				KLMDeviceType devType = key.getDeviceType() < 0 ? null : ds.lookupDeviceType(key.getDeviceType());
				if (devType != null) {
					Properties props = ds.getDeviceTypeAttributes(devType.getInstanceId());
					String alias = key.getAlias();
					if (props != null && alias != null
							&& (alias.equalsIgnoreCase(props.getProperty("drive.default.alias1"))
									|| alias.equalsIgnoreCase(props.getProperty("drive.default.alias2")))) {
						throw new KLMException("CTGKM0434E", new Object[] { alias });
					}
				}
			}
			for (KLMKey key : keys) {
				String alias = key.getAlias();
				// A key's own store name wins; the store name from the template or the default
				// store fills in when the key has none.
				String storeName = key.getKeyStoreName() != null ? key.getKeyStoreName() : keyStoreName;
				try {
					// With alias and store the entry is deleted by name; otherwise by UUID with
					// the flag set to true.
					if (alias != null && storeName != null) {
						ds.deleteKeyMeta(alias, storeName);
					} else {
						ds.deleteKeyMeta(key.getUUID(), true);
					}
					// The material is removed separately from the metadata, so the row outlives
					// the key bytes.
					ds.removeKeyMaterial(key.getUUID());
					// the destroyed key leaves its key groups, as a destroyed certificate does
					for (String groupId : key.getKeyGroupIDs()) {
						ArrayList<String> members = new ArrayList<String>(1);
						members.add(key.getUUID());
						ds.removeGroupMembers(members, groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType());
					}
				} catch (TklmDataStoreException e) {
					debug.trace("klmapi", CLASS_NAME, methodName, e);
					APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", alias, storeName, e);
					throw e;
				}
				APIUtil.auditKeyMgmtEventSuccess(this, "removeKeyStoreEntry", alias, storeName);
			}
		} finally {
			debug.trace("KLMLOCKS", CLASS_NAME, methodName, "release locks");
			KLMLock.unlock(keyWriteUnlocks());
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
	}

	/*
	 * ------------------------------------------------------------ search
	 */

	/**
	 * Lookup by UUID without a permission check; null when there is none.
	 */
	public KLMKey searchKey(String uuid) throws KLMException {
		// A key group never served yet has no last active member: no key, as its callers expect.
		if (uuid == null) {
			return null;
		}
		// A blank, but not null, UUID is an error (CTGKM0525E).
		if (uuid.trim().length() == 0) {
			throw new KLMException("CTGKM0525E");
		}
		KLMKey key = null;
		try {
			// The KMIP store is asked first; its not-found exception means no key, and null is
			// returned without a metadata search.
			key = getKMIPDataStore().getKey(uuid, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
		} catch (ObjectDoesNotExistException e) {
			debug.trace("klmapi", CLASS_NAME, "searchKey", "No key with uuid=" + uuid);
			return null;
		}
		// When the KMIP store returns null instead of throwing, the metadata is searched by UUID
		// and the first match taken.
		if (key == null) {
			KLMKey template = new KLMKey();
			template.setUUID(uuid);
			Collection<KLMKey> meta = getDataStore().searchKeysMeta(template);
			key = (meta == null || meta.isEmpty()) ? null : meta.iterator().next();
		}
		if (key == null) {
			return null;
		}
		// The found key is completed from its key store entries before it is returned.
		fillKeyStoreEntry(key);
		return key;
	}

	/**
	 * The key rows hold the attributes; the alias, key store and device type of a key are its key
	 * store entries. Fills them in where the key lacks them.
	 */
	private static void fillKeyStoreEntry(KLMKey key) throws KLMException {
		String uuid = key.getUUID();
		// The relation table is read only when the alias, key store UUID or device type is
		// missing; a key already carrying all three skips that query.
		if (uuid != null && (key.getAlias() == null || key.getKeyStoreUuid() == null || key.getDeviceType() < 0)) {
			TklmKeyStoreRelation[] entries = new KeyStoreRelation().lookupKeyId(uuid);
			if (entries != null && entries.length > 0 && entries[0] != null) {
				List<String> aliases = new ArrayList<String>();
				for (TklmKeyStoreRelation entry : entries) {
					if (entry != null) {
						aliases.add(entry.getAlias());
					}
				}
				// Every alias of the key is listed, while the first entry supplies the missing
				// single alias, key store and device type.
				key.setAliases(aliases);
				if (key.getAlias() == null) {
					key.setAlias(entries[0].getAlias());
				}
				if (key.getKeyStoreUuid() == null) {
					key.setKeyStoreUuid(entries[0].getKeyStoreId());
				}
				if (key.getDeviceType() < 0) {
					key.setDeviceType(entries[0].getDeviceType());
				}
			}
		}
		// The store name is resolved from the store UUID even when the relations were not read.
		if (key.getKeyStoreName() == null && key.getKeyStoreUuid() != null) {
			KLMKeyStore store = getDataStore().lookupKeyStore(key.getKeyStoreUuid());
			if (store != null) {
				key.setKeyStoreName(store.getKeyStoreName());
			}
		}
	}

	/**
	 * Fills each key in place and returns the same list; null lists and null elements are passed
	 * over.
	 */
	private static List<KLMKey> fillKeyStoreEntries(List<KLMKey> keys) throws KLMException {
		if (keys != null) {
			for (KLMKey key : keys) {
				if (key != null) {
					fillKeyStoreEntry(key);
				}
			}
		}
		return keys;
	}

	@Override
	public KLMKey searchKey(KLMUserSession user, String uuid) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "searchKey", new Object[] { uuid });
		try {
			KLMKey key = searchKey(uuid);
			// No match returns null rather than throwing.
			if (key == null) {
				debug.trace("klmapi", CLASS_NAME, "searchKey", "No matches for uuid=" + uuid);
				authService.getAccessibleResources(user, KLMOperation.Key_List);
				return null;
			}
			// A key with no device type is checked against DestroyedObj_List with no resource,
			// instead of Key_List on a device type.
			if (key.getDeviceType() < 0) {
				authService.checkPermission(user, KLMOperation.DestroyedObj_List, null);
			} else {
				checkKeyPermission(user, KLMOperation.Key_List, key);
			}
			return key;
		} finally {
			// The exit trace runs even when the permission check throws.
			debug.exit("klmapi", CLASS_NAME, "searchKey");
		}
	}

	@Override
	public Collection searchKeys(KLMUserSession user, String alias, KLMKeyStore keystore) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "searchKeys(KLMUserSession, String, KLMKeyStore)", new Object[] { alias });
		DataStoreLocal ds = getDataStore();
		// The key store is resolved before the alias is checked.
		KLMKeyStore klmStore = APIUtil.getKeyStore(ds, keystore);
		if (alias == null || alias.trim().length() == 0) {
			throw new KLMException("CTGKM0525E");
		}
		// The alias is matched exactly after lowercasing, with no wildcards; each match must pass
		// Key_List or the whole call throws.
		KLMKey[] keys = ds.lookupKeyByAlias(alias.toLowerCase(), klmStore.getKeyStoreName());
		List<KLMKey> result = new ArrayList<KLMKey>();
		if (keys == null || keys.length == 0) {
			authService.getAccessibleResources(user, KLMOperation.Key_List);
		} else {
			for (KLMKey key : keys) {
				checkKeyPermission(user, KLMOperation.Key_List, key);
				result.add(key);
			}
		}
		debug.exit("klmapi", CLASS_NAME, "searchKeys(KLMUserSession, String, KLMKeyStore)");
		return result;
	}

	/**
	 * The set fields of the template are the criteria. A template without a device type is
	 * narrowed to the device types the caller may list.
	 */
	@Override
	public Collection searchKeys(KLMUserSession user, KLMKey template) throws KLMException {
		// -1 for both offset and count means no paging.
		return searchKeys(user, template, -1, -1);
	}

	@Override
	public Collection searchKeys(KLMUserSession user, KLMKey template, int offset, int count) throws KLMException {
		final String methodName = "searchKeys(KLMUserSession, KLMKey, int, int)";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { template, offset, count });
		if (template == null) {
			throw new KLMException("CTGKM0525E");
		}
		DataStoreLocal ds = getDataStore();
		String[] deviceTypeNames = null;
		// A template with a device type needs Key_List on that type; one without is narrowed to
		// the accessible types, and a caller with none gets an empty list.
		if (template.getDeviceType() >= 0) {
			checkKeyPermission(user, KLMOperation.Key_List, template);
		} else {
			deviceTypeNames = getAccessibleDeviceTypeNames(user, KLMOperation.Key_List);
			if (deviceTypeNames == null) {
				return new ArrayList<KLMKey>(0);
			}
		}
		if (template.getAlias() != null) {
			// The alias is lowercased in place, which changes the caller's template.
			template.setAlias(template.getAlias().toLowerCase());
		}
		Collection<KLMKey> result;
		// Paging applies only when both values are positive, so offset 0 with count 10 returns
		// every match.
		if (offset > 0 && count > 0) {
			result = ds.searchKeysMeta(template, deviceTypeNames, offset, count);
		} else {
			result = ds.searchKeysMeta(template, deviceTypeNames);
		}
		if (result == null) {
			result = new ArrayList<KLMKey>(0);
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
		return result;
	}

	/**
	 * The criteria string is an alias; '*' and '?' are wildcards.
	 */
	@Override
	public Collection searchKeys(KLMUserSession user, String searchCriteria) throws KLMException {
		KLMKey template = new KLMKey();
		if (searchCriteria != null && searchCriteria.trim().length() > 0) {
			// Shell-style wildcards become SQL ones: "ab*?" becomes "ab%_"; lowercasing happens
			// later in searchKeys.
			template.setAlias(searchCriteria.trim().replace('*', '%').replace('?', '_'));
		}
		return searchKeys(user, template);
	}

	@Override
	public KLMKey getKeyWithKeyMaterial(KLMUserSession user, String uuid) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getKeyWithKeyMaterial", new Object[] { uuid });
		// Goes through the permission-checked search, so reading material needs Key_List on the
		// key's device type.
		KLMKey key = searchKey(user, uuid);
		if (key == null) {
			throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuid });
		}
		// Material is fetched by alias and object type only when the key came back without it; a
		// key without an object type is treated as symmetric.
		if (key.getKeyMaterial() == null && key.getAlias() != null) {
			ObjectTypes type = ObjectTypes.SYMMETRIC_KEY;
			if (key.getObjectType() != null) {
				type = key.getObjectType().getObjectType();
			}
			KLMKey[] withMaterial = getDataStore().getKeyMaterialByAlias(key.getAlias(), type);
			if (withMaterial != null) {
				for (KLMKey k : withMaterial) {
					// The match with the same UUID is used, or the only result; with two results
					// and no UUID match the material stays null.
					if (uuid.equals(k.getUUID()) || withMaterial.length == 1) {
						key.setKeyMaterial(k.getKeyMaterial());
						break;
					}
				}
			}
		}
		debug.exit("klmapi", CLASS_NAME, "getKeyWithKeyMaterial");
		return key;
	}

	/*
	 * ------------------------------------------------------------ group and store listings
	 */

	private KLMGroup checkGroupForListing(KLMUserSession user, String groupUuid) throws KLMException {
		// A null UUID fails with CTGKM0531E; an unknown group fails with CTGKM0562E naming it.
		if (groupUuid == null) {
			throw new KLMException("CTGKM0531E");
		}
		KLMGroup group = getDataStore().lookupGroup(groupUuid);
		if (group == null) {
			authService.getAccessibleResources(user, KLMOperation.Key_List);
			throw new KLMException("CTGKM0562E", new Object[] { groupUuid });
		}
		// Listing a group's keys needs Key_List on the group's device type.
		authService.checkPermission(user, KLMOperation.Key_List, deviceTypeResource(group.getDeviceType()));
		return group;
	}

	@Override
	public int getKeyCountInGroup(KLMUserSession user, String groupUuid, String aliasFilter) throws KLMException {
		checkGroupForListing(user, groupUuid);
		return getDataStore().getKeyCountInGroup(groupUuid, aliasFilter);
	}

	@Override
	public List getKeysInGroup(KLMUserSession user, String groupUuid, String aliasFilter, int numOfKeys) throws KLMException {
		checkGroupForListing(user, groupUuid);
		// The keys of a group are completed with their key store entries before being returned;
		// the paged overload does the same.
		return fillKeyStoreEntries(getDataStore().searchKeysInGroup(groupUuid, aliasFilter, numOfKeys));
	}

	@Override
	public List getKeysInGroup(KLMUserSession user, String groupUuid, String aliasFilter, int offset, int numOfKeys,
			boolean needCount, CountHolder countHolder) throws KLMException {
		checkGroupForListing(user, groupUuid);
		return fillKeyStoreEntries(getDataStore().searchKeysInGroup(groupUuid, aliasFilter, offset, numOfKeys, needCount, countHolder));
	}

	private static int[] states(Integer state) {
		// Null or negative means no state filter: null gives null and 5 gives {5}.
		if (state == null || state.intValue() < 0) {
			return null;
		}
		return new int[] { state.intValue() };
	}

	private static String[] keyTypes(String keyType) {
		// Null or blank means no type filter.
		if (keyType == null || keyType.trim().length() == 0) {
			return null;
		}
		// the callers name the kinds "secretkey" / "privatekey"; KMT_KEY.TYPE holds the object type
		if ("secretkey".equalsIgnoreCase(keyType)) {
			keyType = ObjectTypes.SYMMETRIC_KEY.name();
		} else if ("privatekey".equalsIgnoreCase(keyType)) {
			keyType = ObjectTypes.PRIVATE_KEY.name();
		}
		return new String[] { keyType };
	}

	/**
	 * Resolves a key store given only by name through the same APIUtil lookup the other methods
	 * use.
	 */
	private KLMKeyStore storeByName(String keyStoreName) throws KLMException {
		KLMKeyStore template = new KLMKeyStore();
		template.setKeyStoreName(keyStoreName);
		return APIUtil.getKeyStore(getDataStore(), template);
	}

	@Override
	public int getKeyCountInStore(KLMUserSession user, String keyStoreName, String keyType, Integer state, String aliasPrefix,
			String deviceType) throws KLMException {
		KLMKeyStore store = storeByName(keyStoreName);
		String[] names = getDeviceTypeNames(user, deviceType);
		// No accessible device types gives a count of 0 without a data store query.
		if (names == null) {
			return 0;
		}
		return getDataStore().getKeyCountInKeyStore(store.getKeyStoreName(), aliasPrefix, states(state), keyTypes(keyType), names);
	}

	@Override
	public List getKeysInStore(KLMUserSession user, String keyStoreName, String keyType, Integer state, String aliasPrefix,
			int numOfKeys, String deviceType) throws KLMException {
		KLMKeyStore store = storeByName(keyStoreName);
		String[] names = getDeviceTypeNames(user, deviceType);
		// No accessible device types gives an empty list; the overloads below differ only in
		// paging and sorting arguments.
		if (names == null) {
			return new ArrayList<KLMKey>(0);
		}
		return getDataStore().searchKeysInKeyStoreUsingAliasPattern(store.getKeyStoreName(), aliasPrefix, states(state),
				keyTypes(keyType), numOfKeys, names);
	}

	@Override
	public List getKeysInStore(KLMUserSession user, String keyStoreName, String keyType, Integer state, String aliasPrefix,
			int offset, int numOfKeys, String deviceType) throws KLMException {
		KLMKeyStore store = storeByName(keyStoreName);
		String[] names = getDeviceTypeNames(user, deviceType);
		if (names == null) {
			return new ArrayList<KLMKey>(0);
		}
		return getDataStore().searchKeysInKeyStoreUsingAliasPattern(store.getKeyStoreName(), aliasPrefix, states(state),
				keyTypes(keyType), offset, numOfKeys, names);
	}

	@Override
	public List getKeysInStore(KLMUserSession user, String keyStoreName, String keyType, Integer state, String aliasPrefix,
			int offset, int numOfKeys, String deviceType, String sortBy, boolean needCount, CountHolder countHolder)
			throws KLMException {
		KLMKeyStore store = storeByName(keyStoreName);
		String[] names = getDeviceTypeNames(user, deviceType);
		if (names == null) {
			return new ArrayList<KLMKey>(0);
		}
		return getDataStore().searchKeysInKeyStoreUsingAliasPattern(store.getKeyStoreName(), aliasPrefix, states(state),
				keyTypes(keyType), offset, numOfKeys, names, sortBy, needCount, countHolder);
	}

	@Override
	public int countDevicesReferencingKey(KLMUserSession user, KLMKey keyTemplate) throws KLMException {
		KLMKey key = keyTemplate;
		// A template holding a UUID but lacking alias or device type is replaced by the stored
		// key; a template without a UUID is used as given.
		if (keyTemplate.getUUID() != null && (keyTemplate.getAlias() == null || keyTemplate.getDeviceType() < 0)) {
			key = searchKey(keyTemplate.getUUID());
			if (key == null) {
				throw new KLMException("CTGKM0245E");
			}
		}
		authService.checkPermission(user, KLMOperation.CountReference, deviceTypeResource(key.getDeviceType()));
		// Devices are counted by the key's alias together with its device type.
		return getDataStore().countDevicesReferencingKey(key.getAlias(), key.getDeviceType());
	}

	/*
	 * ------------------------------------------------------------ update
	 */

	/**
	 * Writes the set fields of the changes to the key; key group IDs move the key into those
	 * groups, and a new device type needs update permission on both device types.
	 */
	@Override
	public void updateKey(KLMUserSession user, String uuid, KLMKey changes) throws KLMException {
		final String methodName = "updateKey";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { uuid, changes });
		// A null UUID or null changes fail with CTGKM0525E.
		if (uuid == null || changes == null) {
			throw new KLMException("CTGKM0525E");
		}
		DataStoreLocal ds = getDataStore();
		KLMKey current = searchKey(uuid);
		if (current == null) {
			authService.getAccessibleResources(user, KLMOperation.Key_Update);
			throw new KLMException("CTGKM0245E");
		}
		checkKeyPermission(user, KLMOperation.Key_Update, current);
		// Moving a key to another device type needs Key_Update on the new type as well as the
		// current one.
		if (changes.getDeviceType() >= 0 && changes.getDeviceType() != current.getDeviceType()) {
			checkKeyPermission(user, KLMOperation.Key_Update, changes);
		}
		// A null group list leaves memberships alone; an empty list removes the key from every
		// group.
		Collection<String> groupIds = changes.getKeyGroupIDs();
		KLMLock.tryLocks(keyWriteLocks());
		try {
			if (groupIds != null) {
				// the key leaves the key groups that are not in the new list
				for (String groupId : current.getKeyGroupIDs()) {
					// Groups missing from the new list are left first.
					if (!groupIds.contains(groupId)) {
						ArrayList<String> members = new ArrayList<String>(1);
						members.add(uuid);
						ds.removeGroupMembers(members, groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType());
					}
				}
				for (String groupId : groupIds) {
					KLMGroup group = ds.lookupGroup(groupId);
					// An unknown group id fails with CTGKM0562E after the removals above have
					// already run.
					if (group == null) {
						throw new KLMException("CTGKM0562E", new Object[] { groupId });
					}
					// Existing memberships are kept, so listing a group twice adds the key only
					// once.
					if (!ds.memberExists(uuid, groupId)) {
						ArrayList<String> members = new ArrayList<String>(1);
						members.add(uuid);
						ds.addGroupMembers(members, groupId, KLMGroup.MEMBER_TYPE.KEY.getMemberType());
					}
				}
				// Cleared once membership is handled here, so updateKeyMeta gets only the other
				// changes; this changes the caller's object.
				changes.setKeyGroupIDs(null);
			}
			// A negative version means none given, so the current version is passed with the
			// update.
			if (changes.getVersion() < 0) {
				changes.setVersion(current.getVersion());
			}
			ds.updateKeyMeta(uuid, changes);
		} catch (TklmDataStoreException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			APIUtil.auditKeyMgmtEventFailure(this, "updateKeyStoreEntry", current.getAlias(), current.getKeyStoreName(), e);
			throw e;
		} finally {
			KLMLock.unlock(keyWriteUnlocks());
		}
		APIUtil.auditKeyMgmtEventSuccess(this, "updateKeyStoreEntry", current.getAlias(), current.getKeyStoreName());
		debug.exit("klmapi", CLASS_NAME, methodName);
	}

	/**
	 * Takes a key the server holds without a usage into use: the device type (and other set
	 * fields) of the second key are written to the first.
	 */
	@Override
	public void adoptKey(KLMUserSession user, KLMKey adoptedKey, KLMKey klmKey) throws KLMException {
		// Without a second key, the adopted key's own fields are written back to it.
		KLMKey changes = klmKey != null ? klmKey : adoptedKey;
		updateKey(user, adoptedKey.getUUID(), changes);
	}

	/**
	 * Makes the pending keys (received but not yet released) available for serving.
	 */
	@Override
	public void releaseKeys(KLMUserSession user) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "releaseKeys");
		KLMKey template = new KLMKey();
		template.setPending(true);
		// The search is not narrowed to the caller's device types; every pending key must pass
		// Key_Release before any is changed, so one refusal releases none.
		Collection<KLMKey> pending = getDataStore().searchKeysMeta(template);
		if (pending != null) {
			for (KLMKey key : pending) {
				authService.checkPermission(user, KLMOperation.Key_Release, deviceTypeResource(key.getDeviceType()));
			}
			KLMLock.tryLocks(keyWriteLocks());
			try {
				for (KLMKey key : pending) {
					KLMKey changes = new KLMKey();
					changes.setPending(false);
					// Each update carries the key's current version and only the pending flag.
					changes.setVersion(key.getVersion());
					getDataStore().updateKeyMeta(key.getUUID(), changes);
					APIUtil.auditKeyMgmtEventSuccess(this, "updateKeyStoreEntry", key.getAlias(), key.getKeyStoreName());
				}
			} finally {
				KLMLock.unlock(keyWriteUnlocks());
			}
		}
		debug.exit("klmapi", CLASS_NAME, "releaseKeys");
	}

	/*
	 * ------------------------------------------------------------ export and import
	 */

	/**
	 * The public key of the certificate (or public key) stored under the alias.
	 */
	private PublicKey getWrappingPublicKey(String wrappingAlias) throws KLMException {
		DataStoreLocal ds = getDataStore();
		// A certificate under the alias is preferred; a public key stored under the alias is used
		// only when there is none.
		KLMCertificate cert = ds.getCertificateMaterialByAlias(wrappingAlias);
		if (cert != null && cert.getCertificateMaterial() != null) {
			return cert.getCertificateMaterial().getPublicKey();
		}
		KLMKey[] pubKeys = ds.getKeyMaterialByAlias(wrappingAlias, ObjectTypes.PUBLIC_KEY);
		if (pubKeys != null && pubKeys.length > 0 && pubKeys[0].getKeyMaterial() instanceof PublicKey) {
			return (PublicKey) pubKeys[0].getKeyMaterial();
		}
		throw new KLMException("CTGKM0933E", new Object[] { wrappingAlias });
	}

	/**
	 * The first private key returned under the alias is used; none fails with CTGKM0412E.
	 */
	private PrivateKey getPrivateKey(String alias) throws KLMException {
		KLMKey[] keys = getDataStore().getKeyMaterialByAlias(alias, ObjectTypes.PRIVATE_KEY);
		if (keys != null && keys.length > 0 && keys[0].getKeyMaterial() instanceof PrivateKey) {
			return (PrivateKey) keys[0].getKeyMaterial();
		}
		throw new KLMException("CTGKM0412E", new Object[] { alias });
	}

	/**
	 * Writes the secret keys of an alias or alias range, each wrapped with the public key stored
	 * under wrappingAlias, to the file.
	 */
	@Override
	public void exportSecretKey(KLMUserSession user, String aliases, String wrappingAlias, KLMKeyStore keyStore, String fileName)
			throws KLMException {
		final String methodName = "exportSecretKey";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { aliases, wrappingAlias, fileName });
		// The aliases, wrapping alias and file name are all required.
		if (aliases == null || wrappingAlias == null || fileName == null) {
			throw new KLMException("CTGKM0525E");
		}
		DataStoreLocal ds = getDataStore();
		KLMKeyStore klmStore = APIUtil.getKeyStore(ds, keyStore);
		String[] names;
		// Range example "abc000-abc00f": every symmetric key matching "abc%" in the store is read,
		// and those whose counter lies between 0 and 15 are exported.
		if (aliases.indexOf('-') > 0) {
			String first = aliases.substring(0, aliases.indexOf('-'));
			String last = aliases.substring(aliases.indexOf('-') + 1);
			String prefix = first.substring(0, 3).toLowerCase();
			if (last.length() > 3 && last.substring(0, 3).equalsIgnoreCase(prefix)) {
				last = last.substring(3);
			}
			List<String> list = new ArrayList<String>();
			// Integer.MAX_VALUE and no device type names read every matching key before the
			// counter filter.
			for (KLMKey k : ds.searchKeysInKeyStoreUsingAliasPattern(klmStore.getKeyStoreName(), prefix + "%", null,
					new String[] { ObjectTypes.SYMMETRIC_KEY.name() }, Integer.MAX_VALUE, null)) {
				String a = k.getAlias();
				long c = parseCounter(a.substring(3));
				if (c >= parseCounter(first.substring(3)) && c <= parseCounter(last)) {
					list.add(a);
				}
			}
			names = list.toArray(new String[list.size()]);
		} else {
			names = new String[] { aliases.toLowerCase() };
		}
		// The wrapping key is resolved once, before any key is read.
		PublicKey wrappingKey = getWrappingPublicKey(wrappingAlias);
		Crypto crypto = new Crypto(klmStore);
		Properties out = new Properties();
		out.setProperty(EXPORT_WRAPPING_ALIAS, wrappingAlias);
		// A missing alias, a refused Key_Export or missing material throws before the file is
		// opened, so no partial file is written.
		for (String alias : names) {
			KLMKey key = APIUtil.getExistingSecretKeyAlias(ds, klmStore, alias);
			if (key == null) {
				throw new KLMException("CTGKM0411E", new Object[] { alias });
			}
			checkKeyPermission(user, KLMOperation.Key_Export, key);
			KLMKey[] material = ds.getKeyMaterialByAlias(alias, ObjectTypes.SYMMETRIC_KEY);
			if (material == null || material.length == 0 || !(material[0].getKeyMaterial() instanceof SecretKey)) {
				throw new KLMException("CTGKM0934E", new Object[] { alias });
			}
			SecretKey secretKey = (SecretKey) material[0].getKeyMaterial();
			byte[] wrapped = crypto.encryptKey(wrappingKey, secretKey);
			// The wrapped bytes are stored in Base64, and the key's algorithm under the alias plus
			// ".algorithm".
			out.setProperty(alias, Base64.getEncoder().encodeToString(wrapped));
			out.setProperty(alias + EXPORT_ALGORITHM_SUFFIX, secretKey.getAlgorithm());
		}
		// Properties.store writes the whole file at once, after every key has been wrapped.
		try (OutputStream os = new FileOutputStream(APIUtil.getFileAbsolutePath(fileName))) {
			out.store(os, null);
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			KLMException ex = new KLMException("CTGKM0571E", new Object[] { fileName });
			APIUtil.auditKeyMgmtEventFailure(this, "exportKey", aliases, klmStore.getKeyStoreName(), ex);
			throw ex;
		}
		APIUtil.auditKeyMgmtEventSuccess(this, "exportKey", aliases, klmStore.getKeyStoreName());
		debug.exit("klmapi", CLASS_NAME, methodName);
	}

	/**
	 * Writes the private key and its certificate chain as a PKCS#12 file protected by the password.
	 */
	@Override
	public void exportPrivateKey(KLMUserSession user, String alias, KLMKeyStore keyStore, String fileName, String password)
			throws KLMException {
		final String methodName = "exportPrivateKey";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { alias, fileName });
		if (alias == null || fileName == null || password == null) {
			throw new KLMException("CTGKM0525E");
		}
		DataStoreLocal ds = getDataStore();
		KLMKeyStore klmStore = APIUtil.getKeyStore(ds, keyStore);
		// The alias must name a private key in the given store; otherwise CTGKM0412E.
		if (APIUtil.getExistingPrivateKeyAlias(ds, klmStore, alias) == null) {
			throw new KLMException("CTGKM0412E", new Object[] { alias });
		}
		KLMKey[] keys = ds.lookupKeyByAlias(alias.toLowerCase(), klmStore.getKeyStoreName());
		// Every key under the alias must pass AsymKey_ImportExport on its device type.
		for (KLMKey k : keys) {
			authService.checkPermission(user, KLMOperation.AsymKey_ImportExport, deviceTypeResource(k.getDeviceType()));
		}
		PrivateKey privKey = getPrivateKey(alias.toLowerCase());
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		// The certificate stored under the same alias is the only chain element; without it the
		// export fails with CTGKM0544E.
		KLMCertificate own = ds.getCertificateMaterialByAlias(alias.toLowerCase());
		if (own == null || own.getCertificateMaterial() == null) {
			throw new KLMException("CTGKM0544E");
		}
		certs.add(own.getCertificateMaterial());
		// The PKCS#12 entry is named by the alias as given, not lowercased.
		byte[] p12 = new Crypto(klmStore).pkcs12Encode(privKey, certs.toArray(new X509Certificate[certs.size()]), alias,
				password.toCharArray());
		try (OutputStream os = new FileOutputStream(APIUtil.getFileAbsolutePath(fileName))) {
			os.write(p12);
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			KLMException ex = new KLMException("CTGKM0571E", new Object[] { fileName });
			APIUtil.auditKeyMgmtEventFailure(this, "exportKey", alias, klmStore.getKeyStoreName(), ex);
			throw ex;
		}
		APIUtil.auditKeyMgmtEventSuccess(this, "exportKey", alias, klmStore.getKeyStoreName());
		debug.exit("klmapi", CLASS_NAME, methodName);
	}

	/**
	 * Copies the key stored under certAlias in the source key store (with its material) into the
	 * target key store, under the alias of keyObj when it has one.
	 */
	@Override
	public void importKey(KLMUserSession user, KLMKeyStore sourceKeystore, KLMKeyStore targetKeyStore, String certAlias, KLMKey keyObj)
			throws KLMException {
		DataStoreLocal ds = getDataStore();
		KLMKeyStore source = APIUtil.getKeyStore(ds, sourceKeystore);
		KLMKeyStore target = APIUtil.getKeyStore(ds, targetKeyStore);
		// All keys under the alias in the source store are copied; none found fails with
		// CTGKM0587E.
		KLMKey[] keys = ds.lookupKeyByAlias(certAlias.toLowerCase(), source.getKeyStoreName());
		if (keys == null || keys.length == 0) {
			throw new KLMException("CTGKM0587E", new Object[] { certAlias, source.getKeyStoreName() });
		}
		String newAlias = (keyObj != null && keyObj.getAlias() != null) ? keyObj.getAlias().toLowerCase() : certAlias.toLowerCase();
		// The target alias must be free in the target store, or CTGKM0540E is thrown before any
		// copy.
		if (APIUtil.getExistingAlias(ds, target, newAlias) != null) {
			throw new KLMException("CTGKM0540E", new Object[] { newAlias });
		}
		for (KLMKey k : keys) {
			authService.checkPermission(user, KLMOperation.Key_Import, deviceTypeResource(k.getDeviceType()));
		}
		KLMLock.tryLocks(keyWriteLocks());
		try {
			for (KLMKey k : keys) {
				// Reading the material goes through the permission-checked search, so Key_List on
				// the source key's device type is needed too.
				KLMKey full = getKeyWithKeyMaterial(user, k.getUUID());
				// The copy gets a new UUID and version 0 and takes the device type of keyObj when
				// it has one.
				full.setUUID(UUIDFactory.getInstance().createUUID("KEY"));
				full.setAlias(newAlias);
				full.setKeyStoreUuid(target.getKeyStoreUuid());
				full.setKeyStoreName(target.getKeyStoreName());
				if (keyObj != null && keyObj.getDeviceType() >= 0) {
					full.setDeviceType(keyObj.getDeviceType());
				}
				full.setVersion(0);
				getKMIPDataStore().createKey(full);
				APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry", newAlias, target.getKeyStoreName());
			}
		} finally {
			KLMLock.unlock(keyWriteUnlocks());
		}
	}

	/**
	 * Imports the private key of a PKCS#12 file (the entry named p12Alias, or the first key entry)
	 * with its certificate, under targetAlias, for the usage.
	 */
	@Override
	public void importPrivateKey(KLMUserSession user, KLMKeyStore targetKeyStore, String fileName, char[] keyPassword,
			String targetAlias, String usage) throws KLMException {
		final String methodName = "importPrivateKey";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { fileName, targetAlias, usage });
		if (fileName == null || keyPassword == null || targetAlias == null) {
			throw new KLMException("CTGKM0525E");
		}
		// The usage names the device type, and AsymKey_ImportExport is checked on it before the
		// file is read.
		KLMDeviceType devType = APIUtil.validatePrivateKeyUsage(usage);
		authService.checkPermission(user, KLMOperation.AsymKey_ImportExport, new KLMDeviceTypeObject(devType));
		DataStoreLocal ds = getDataStore();
		KLMKeyStore klmStore = APIUtil.getKeyStore(ds, targetKeyStore);
		String alias = targetAlias.toLowerCase();
		// An alias already used in the target store fails with CTGKM0540E before the file is
		// opened.
		if (APIUtil.getExistingAlias(ds, klmStore, alias) != null) {
			throw new KLMException("CTGKM0540E", new Object[] { alias });
		}
		PrivateKey privKey = null;
		X509Certificate cert = null;
		try (InputStream is = new FileInputStream(APIUtil.getFileAbsolutePath(fileName))) {
			KeyStore p12 = KeyStore.getInstance("PKCS12");
			p12.load(is, keyPassword);
			Enumeration<String> entries = p12.aliases();
			// The first key entry whose key is a private key is used, in the order the PKCS12
			// store lists its aliases.
			while (entries.hasMoreElements()) {
				String entry = entries.nextElement();
				if (p12.isKeyEntry(entry)) {
					Key k = p12.getKey(entry, keyPassword);
					if (k instanceof PrivateKey) {
						privKey = (PrivateKey) k;
						Certificate c = p12.getCertificate(entry);
						if (c instanceof X509Certificate) {
							cert = (X509Certificate) c;
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			KLMException ex = new KLMException("CTGKM0585E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", alias, klmStore.getKeyStoreName(), ex);
			throw ex;
		}
		// A file without a private key, or whose certificate is not X.509, fails with CTGKM0585E
		// without an audit.
		if (privKey == null || cert == null) {
			throw new KLMException("CTGKM0585E");
		}
		Date now = new Date();
		KLMCertificate klmCert = (KLMCertificate) KmipApiUtil.processKmipObject(ObjectTypes.CERTIFICATE.ordinal(), new Attribute[0]);
		klmCert.setUUID(UUIDFactory.getInstance().createUUID("CERT"));
		klmCert.setAlias(alias);
		klmCert.setCertificateMaterial(cert);
		klmCert.setState(KeyState.ACTIVE);
		klmCert.setInitial(new Initial(now));
		// The certificate's activation and deactivation dates come from its validity period.
		klmCert.setActivationDate(cert.getNotBefore());
		klmCert.setDeactivationDate(cert.getNotAfter());
		klmCert.setDeviceType(devType.getInstanceId());
		klmCert.setKeyStoreUuid(klmStore.getKeyStoreUuid());
		klmCert.setKeyStoreName(klmStore.getKeyStoreName());
		klmCert.setVersion(0);
		KLMKey key = (KLMKey) KmipApiUtil.processKmipObject(ObjectTypes.PRIVATE_KEY.ordinal(), new Attribute[0]);
		key.setType(ObjectTypes.PRIVATE_KEY.name());
		key.setUUID(UUIDFactory.getInstance().createUUID("KEY"));
		key.setAlias(alias);
		key.setKeyMaterial(privKey);
		key.setKeyFormat(KeyFormat.PKCS8);
		key.setAlgorithm(privKey.getAlgorithm());
		key.setState(KeyState.ACTIVE);
		key.setInitial(new Initial(now));
		key.setActivationDate(now);
		key.setDeviceType(devType.getInstanceId());
		key.setKeyStoreUuid(klmStore.getKeyStoreUuid());
		key.setKeyStoreName(klmStore.getKeyStoreName());
		key.setVersion(0);
		APIUtil.recordDigest(privKey, null, key, null, klmStore);
		KLMLock.tryLocks(keyWriteLocks());
		try {
			// The certificate is stored before the key, both under the same alias and inside the
			// write locks.
			getKMIPDataStore().createCertificate(klmCert);
			getKMIPDataStore().createKey(key);
		} finally {
			KLMLock.unlock(keyWriteUnlocks());
		}
		debug.trace("klmapi", CLASS_NAME, methodName, "imported private key " + alias + " with certificate " + klmCert.getUUID());
		APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry", alias, klmStore.getKeyStoreName());
		debug.exit("klmapi", CLASS_NAME, methodName);
	}

	/**
	 * Imports the secret keys of a file written by exportSecretKey, unwrapping them with the
	 * private key stored under wrappingAlias (by default the one named in the file). With
	 * oldAlias only that key is imported, under newAlias when given.
	 */
	@Override
	public KeyOpStatus importSecretKey(KLMUserSession user, KLMKeyStore targetKeyStore, String wrappingAlias, String fileName,
			String oldAlias, String newAlias, String usage) throws KLMException {
		final String methodName = "importSecretKey";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { wrappingAlias, fileName, oldAlias, newAlias, usage });
		if (fileName == null) {
			throw new KLMException("CTGKM0525E");
		}
		if (usage == null) {
			// The usage must be given; it names the device type and is checked with Key_Import.
			throw new KLMException("CTGKM0514E");
		}
		KLMDeviceType devType = APIUtil.validateSecretKeyUsage(usage);
		authService.checkPermission(user, KLMOperation.Key_Import, new KLMDeviceTypeObject(devType));
		DataStoreLocal ds = getDataStore();
		KLMKeyStore klmStore = APIUtil.getKeyStore(ds, targetKeyStore);
		Properties in = new Properties();
		try (InputStream is = new FileInputStream(APIUtil.getFileAbsolutePath(fileName))) {
			// A file that cannot be read fails with CTGKM2914E.
			in.load(is);
		} catch (IOException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			throw new KLMException("CTGKM2914E");
		}
		// Without a given wrapping alias, the one recorded in the file is used.
		if (wrappingAlias == null) {
			wrappingAlias = in.getProperty(EXPORT_WRAPPING_ALIAS);
		}
		PrivateKey privKey = getPrivateKey(wrappingAlias.toLowerCase());
		Crypto crypto = new Crypto(klmStore);
		KeyOpStatus status = new KeyOpStatus();
		// Sorted, so keys are imported in alias order.
		TreeSet<String> aliases = new TreeSet<String>();
		for (String name : in.stringPropertyNames()) {
			// Every property except the wrapping alias and the ".algorithm" lines names a key.
			if (!name.equals(EXPORT_WRAPPING_ALIAS) && !name.endsWith(EXPORT_ALGORITHM_SUFFIX)) {
				aliases.add(name);
			}
		}
		if (oldAlias != null) {
			// The old alias is lowercased and must be one of the file's keys; otherwise
			// CTGKM2914E.
			if (!aliases.contains(oldAlias.toLowerCase())) {
				throw new KLMException("CTGKM2914E");
			}
			aliases.clear();
			aliases.add(oldAlias.toLowerCase());
		}
		Date now = new Date();
		KLMLock.tryLocks(keyWriteLocks());
		try {
			for (String alias : aliases) {
				// The new alias applies only together with an old alias; a full import keeps the
				// file's aliases.
				String target = (oldAlias != null && newAlias != null) ? newAlias.toLowerCase() : alias;
				// An alias already in the target store is listed as duplicated and skipped, not
				// overwritten.
				if (APIUtil.getExistingAlias(ds, klmStore, target) != null) {
					status.getDuplicatedAliasList().add(target);
					continue;
				}
				try {
					// A key without an ".algorithm" line is read as AES.
					String alg = in.getProperty(alias + EXPORT_ALGORITHM_SUFFIX, SECRET_KEY_ALGO);
					SecretKey secretKey = crypto.decryptSecretKey(Base64.getDecoder().decode(in.getProperty(alias)), alg, privKey);
					// The length is taken from the unwrapped key: 32 bytes gives 256 bits.
					KLMKey key = newSymmetricKey(secretKey, alg, secretKey.getEncoded().length * 8, klmStore, devType, now);
					key.setUUID(UUIDFactory.getInstance().createUUID("KEY"));
					key.setAlias(target);
					getKMIPDataStore().createKey(key);
					status.getSuccessfulAliasList().add(target);
					APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry", target, klmStore.getKeyStoreName());
				} catch (KLMException e) {
					debug.trace("klmapi", CLASS_NAME, methodName, e);
					status.getFailedAliasList().add(target);
					status.getExceptions().add(e);
					APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", target, klmStore.getKeyStoreName(), e);
				}
			}
		} finally {
			KLMLock.unlock(keyWriteUnlocks());
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
		return status;
	}

	/*
	 * ------------------------------------------------------------ KMIP
	 */

	/**
	 * Checks a new KMIP key: only allowed attributes, no reserved characters in names or groups,
	 * the owner from string credentials, the device type, the caller's permission and a usage mask.
	 */
	private void validateNewKey(KMIPObject kmipObject, List<Attribute> incomingAttrs, int operation, KLMUserSession context,
			KLMDeviceType devType, KLMOperation op) throws KLMException {
		ObjectTypes objectType = kmipObject.getObjectType().getObjectType();
		// Allowed attributes are checked only when attributes are given, against the list for this
		// operation and object type.
		if (incomingAttrs != null && !incomingAttrs.isEmpty()) {
			TreeSet<String> allowed = AttributeChecker.getAllowedAttributesList(operation, objectType.ordinal());
			TreeSet<String> given = new TreeSet<String>();
			for (Attribute attr : incomingAttrs) {
				given.add(attr.getAttributeName());
			}
			KmipApiUtil.checkAllowedAttributes(allowed, given, operation, context);
		}
		KmipApiUtil.validateReservedChars(kmipObject.getNames());
		KmipApiUtil.validateReservedChars(kmipObject.getObjectGroups());
		// Only string credentials set the owner; other credential types leave it unchanged.
		Object creds = context == null ? null : context.getCreds();
		if (creds instanceof String) {
			kmipObject.setOwner((String) creds);
		}
		// The device type is set before the permission check so the check sees it on the resource.
		if (kmipObject instanceof KLMKey) {
			((KLMKey) kmipObject).setDeviceType(devType.getInstanceId());
		}
		authService.checkPermission(context, op, new KMIPResourceObject(kmipObject));
		// A key must carry a usage mask; secret data is exempt.
		if (kmipObject instanceof KLMKey && kmipObject.getUsageMask() == null) {
			throw new InvalidFieldException("CTGKM1538E");
		}
	}

	private static String jceAlgorithm(String kmipAlgorithm) {
		// Null gives "AES"; "TRIPLE_DES" and "3DES" give "DESede".
		if (kmipAlgorithm == null) {
			return SECRET_KEY_ALGO;
		}
		if (kmipAlgorithm.equalsIgnoreCase("TRIPLE_DES") || kmipAlgorithm.equalsIgnoreCase("3DES")) {
			return "DESede";
		}
		// "HMAC_SHA256" gives "HmacSHA256", and "HMAC_SHA_256" also gives "HmacSHA256" because
		// underscores after the prefix are dropped; other names pass through unchanged.
		if (kmipAlgorithm.startsWith("HMAC_")) {
			return "Hmac" + kmipAlgorithm.substring(5).replace("_", "");
		}
		return kmipAlgorithm;
	}

	/**
	 * Stores a new KMIP key: UUID, alias from its Name (or a generated one), key store, dates,
	 * then the data store (with its key group).
	 */
	private KLMKey storeNewKey(KLMKey key, KLMUserSession user, KLMKeyStore ks, String methodName) throws KLMException {
		key.setUUID(UUIDFactory.getInstance().createUUID("KEY"));
		key.setVersion(0);
		key.setKeyStoreUuid(ks.getKeyStoreUuid());
		key.setKeyStoreName(ks.getKeyStoreName());
		Date now = new Date();
		key.setInitial(new Initial(now));
		// An original-creation date already on the key is kept; the initial date is always the
		// current time.
		if (key.getOriginalCreation() == null) {
			key.setOriginalCreation(new OriginalCreation(now));
		}
		debug.trace("KLMLOCKS", CLASS_NAME, methodName, "acquire backupRestoreReadLock lock");
		// Only the backup/restore read lock is taken here, not the four key write locks.
		KLMLock.backupRestoreReadLock.tryLock();
		try {
			// The alias is chosen inside the lock from the key's names, or generated when there
			// are none.
			key.setAlias(APIUtil.chooseAnAlias(key.getNames(), user, ks));
			KLMKey[] created = getKMIPDataStore().createKeys(new KLMKey[] { key });
			APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry", created[0].getAlias(), ks.getKeyStoreName());
			return created[0];
		} catch (KMIPException e) {
			throw e;
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, ks.getKeyStoreName(), e);
			throw new GeneralFailureException(e);
		} finally {
			debug.trace("KLMLOCKS", CLASS_NAME, methodName, "release backupRestoreReadLock lock");
			KLMLock.backupRestoreReadLock.unlock();
		}
	}

	private void setKeyGroup(KLMKey key, KLMUserSession user) throws KLMException {
		// A key without custom attributes keeps its groups as they are.
		if (key.getCustoms() == null || key.getCustoms().isEmpty()) {
			return;
		}
		Attribute[] customs = key.getCustoms().values().toArray(new Attribute[0]);
		String groupName = KmipApiUtil.getKeyGroupName(customs, (KMIPUserSession) user);
		if (groupName != null) {
			KLMGroup group;
			try {
				// An unknown group name becomes an InvalidKeyGroupNameException for the KMIP
				// client.
				group = findKeyGroup(groupName);
			} catch (KLMException e) {
				throw new InvalidKeyGroupNameException(groupName);
			}
			ArrayList<String> glist = new ArrayList<String>(1);
			glist.add(group.getUuid());
			key.setKeyGroupIDs(glist);
		}
	}

	/**
	 * KMIP Create of a symmetric key from the template names and attributes.
	 */
	@Override
	public KLMKey create(KLMUserSession user, Attribute[] attributes, Name[] names, KLMKeyStore keyStore, String applicationName,
			ArrayList<Attribute> extensions) throws KLMException {
		final String methodName = "create";
		debug.entry("klmapi", CLASS_NAME, methodName);
		// A missing application name is audited as a failure before CTGKM0514E is thrown.
		if (applicationName == null) {
			KLMException ex = new KLMException("CTGKM0514E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.getKeyStoreName(), ex);
			throw ex;
		}
		APIUtil.SetAndList given = util.combineTemplatesAttrs(names, attributes);
		KLMKey key = (KLMKey) KmipApiUtil.processKmipObject(ObjectTypes.SYMMETRIC_KEY.ordinal(),
				given.getList().toArray(new Attribute[0]));
		KLMDeviceType deviceType = APIUtil.validateSecretKeyUsage(applicationName);
		// Key groups come from custom attributes only for KMIP sessions, since setKeyGroup casts
		// to KMIPUserSession.
		if (user instanceof KMIPUserSession) {
			setKeyGroup(key, user);
		}
		validateNewKey(key, given.getList(), OperationType.CREATE.ordinal(), user, deviceType, KLMOperation.KMIP_Create);

		// A key without a length is generated at 256 bits, and that length is then recorded on it.
		String alg = jceAlgorithm(key.getAlgorithm());
		int length = key.getLength() > 0 ? key.getLength() : SECRET_KEY_SIZE;
		SecretKey secretKey;
		try {
			// Any generation failure becomes a GeneralFailureException.
			secretKey = APIUtil.doGenBatchSecretKey(1, alg, length, keyStore)[0];
		} catch (Exception e) {
			throw new GeneralFailureException(e);
		}
		key.setType(ObjectTypes.SYMMETRIC_KEY.name());
		key.setKeyMaterial(secretKey);
		key.setKeyFormat(KeyFormat.RAW);
		if (key.getAlgorithm() == null) {
			key.setAlgorithm(SECRET_KEY_ALGO);
		}
		if (key.getLength() <= 0) {
			key.setLength(length);
		}
		APIUtil.recordDigest(secretKey, null, key, extensions, keyStore);
		KLMKey created = storeNewKey(key, user, keyStore, methodName);
		debug.exit("klmapi", CLASS_NAME, methodName);
		return created;
	}

	/**
	 * KMIP Register of a symmetric, private or public key with the client's key material.
	 */
	@Override
	public KLMKey register(KLMUserSession user, ObjectType.ObjectTypes objectType, Key keyMaterial, int keyFormat, Attribute[] attributes,
			Name[] names, KLMKeyStore keyStore, String applicationName, ArrayList<Attribute> extensions, byte[] digestableBytes)
			throws KLMException {
		final String methodName = "register";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { objectType });
		if (applicationName == null) {
			KLMException ex = new KLMException("CTGKM0514E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null, keyStore.getKeyStoreName(), ex);
			throw ex;
		}
		// Register needs the client's key material; null fails with InvalidFieldException.
		if (keyMaterial == null) {
			throw new InvalidFieldException();
		}
		APIUtil.SetAndList given = util.combineTemplatesAttrs(names, attributes);
		KLMKey key = (KLMKey) KmipApiUtil.processKmipObject(objectType.ordinal(), given.getList().toArray(new Attribute[0]));
		KLMDeviceType deviceType = APIUtil.validateSecretKeyUsage(applicationName);
		if (user instanceof KMIPUserSession) {
			setKeyGroup(key, user);
		}
		validateNewKey(key, given.getList(), OperationType.REGISTER.ordinal(), user, deviceType, KLMOperation.KMIP_Register);
		key.setType(objectType.name());
		key.setKeyMaterial(keyMaterial);
		// A format number from 1 to the last KeyFormat ordinal is used directly; 0 or out of range
		// derives the format from the material.
		if (keyFormat > 0 && keyFormat < KeyFormat.values().length) {
			key.setKeyFormat(KeyFormat.values()[keyFormat]);
		} else {
			APIUtil.recordFormat(keyMaterial, key);
		}
		if (key.getAlgorithm() == null && keyMaterial.getAlgorithm() != null) {
			key.setAlgorithm(keyMaterial.getAlgorithm());
		}
		// Only a symmetric key gets its length from the encoded material: 16 bytes gives 128 bits.
		if (key.getLength() <= 0 && objectType == ObjectTypes.SYMMETRIC_KEY && keyMaterial.getEncoded() != null) {
			key.setLength(keyMaterial.getEncoded().length * 8);
		}
		APIUtil.recordDigest(keyMaterial, digestableBytes, key, extensions, keyStore);
		KLMKey created = storeNewKey(key, user, keyStore, methodName);
		debug.exit("klmapi", CLASS_NAME, methodName);
		return created;
	}

	/**
	 * KMIP Register of secret data.
	 */
	@Override
	public SecretData registerSecretData(KLMUserSession user, byte[] secret, Attribute[] attributes, Name[] names, KLMKeyStore keyStore,
			String applicationName, Integer secretDataType, ArrayList<Attribute> extensions) throws KLMException {
		final String methodName = "registerSecretData";
		debug.entry("klmapi", CLASS_NAME, methodName);
		if (secret == null) {
			throw new InvalidFieldException();
		}
		APIUtil.SetAndList given = util.combineTemplatesAttrs(names, attributes);
		SecretData data = (SecretData) KmipApiUtil.processKmipObject(ObjectTypes.SECRET_DATA.ordinal(),
				given.getList().toArray(new Attribute[0]));
		// Without an application name the generic device type is used.
		KLMDeviceType deviceType = APIUtil.validateSecretKeyUsage(applicationName == null
				? KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName() : applicationName);
		validateNewKey(data, given.getList(), OperationType.REGISTER.ordinal(), user, deviceType, KLMOperation.KMIP_Register);
		Date now = new Date();
		data.setInitial(new Initial(now));
		data.setUUID(UUIDFactory.getInstance().createUUID("K_SEC_DATA"));
		// The secret data type defaults to PASSWORD; a number outside the SecretData.Type ordinals
		// fails with InvalidFieldException.
		int type = secretDataType == null ? SecretData.Type.PASSWORD.ordinal() : secretDataType.intValue();
		if (type < 0 || type >= SecretData.Type.values().length) {
			throw new InvalidFieldException();
		}
		data.setKeyPassword(secret, SecretData.Type.values()[type]);
		APIUtil.recordDigest(null, secret, data, extensions, keyStore);
		// The alias is chosen before the secret data is stored.
		data.setAlias(APIUtil.chooseAnAlias(data.getNames(), user, keyStore));
		SecretData created = getKMIPDataStore().registerSecretData(data);
		APIUtil.auditKeyMgmtEventSuccess(this, "registerSecretData", data.getUUID(), keyStore.getKeyStoreName());
		debug.exit("klmapi", CLASS_NAME, methodName);
		return created;
	}

	/**
	 * KMIP Rekey of a symmetric key: a new key of the same algorithm and length, its dates moved
	 * by the offset or set by the attributes, replacing the current one. Returns the current and
	 * the new key.
	 */
	@Override
	public KLMKey[] rekey(KLMUserSession user, KLMKey current, Integer offset, Name[] names, Attribute[] attributes,
			ArrayList<Attribute> extensions, boolean onlyCreate) throws KMIPException {
		final String methodName = "rekey";
		debug.entry("klmapi", CLASS_NAME, methodName);
		try {
			if (current == null || current.getUUID() == null) {
				throw new ItemNotFoundException();
			}
			// The current key is read with its material and no session, then checked with
			// KMIP_Rekey on the KMIP resource.
			KLMKey original = getKeyWithKeyMaterial(null, current.getUUID());
			// Only symmetric keys are rekeyed; anything else is refused with
			// AuthorizationException.
			if (original.getObjectType() == null || original.getObjectType().getObjectType() != ObjectTypes.SYMMETRIC_KEY) {
				throw new AuthorizationException();
			}
			authService.checkPermission(user, KLMOperation.KMIP_Rekey, new KMIPResourceObject(original));
			KLMKeyStore ks = new KeyStoreServiceImpl().getKeyStoreByUuid(original.getKeyStoreUuid());
			if (ks == null) {
				throw new KLMException("CTGKM0558E", new Object[] { original.getKeyStoreUuid() });
			}
			APIUtil.SetAndList given = util.combineTemplatesAttrs(names, attributes);
			APIUtil.OkRekeyAttrs okAttrs = new APIUtil.OkRekeyAttrs();
			// With no attributes the default OkRekeyAttrs is used.
			if (given.getList().size() > 0) {
				okAttrs = APIUtil.rekeyFilterAndFind(offset, given.getList().toArray(new Attribute[0]));
			}
			KLMKey newKey = new KLMKey();
			APIUtil.rekeyMerge(newKey, original);
			newKey.setUUID(UUIDFactory.getInstance().createUUID("KEY"));
			newKey.setVersion(0);
			// Without an offset the new dates come from the accepted attributes; with one they are
			// set from the current time plus the offset.
			if (offset == null) {
				APIUtil.setDeltaRekey(original, newKey, okAttrs);
			} else {
				APIUtil.setDeltaRekey(original, newKey, new Date().getTime(), offset);
			}
			String alg = jceAlgorithm(original.getAlgorithm());
			// The new key keeps the old algorithm and length, defaulting to 256 bits.
			int length = original.getLength() > 0 ? original.getLength() : SECRET_KEY_SIZE;
			SecretKey secretKey = APIUtil.doGenBatchSecretKey(1, alg, length, ks)[0];
			newKey.setType(ObjectTypes.SYMMETRIC_KEY.name());
			newKey.setKeyMaterial(secretKey);
			newKey.setKeyFormat(KeyFormat.RAW);
			APIUtil.recordDigest(secretKey, null, newKey, extensions, ks);
			Date now = new Date();
			newKey.setInitial(new Initial(now));
			newKey.setOriginalCreation(new OriginalCreation(now));
			newKey.setKeyStoreUuid(ks.getKeyStoreUuid());
			newKey.setDeviceType(original.getDeviceType());
			// The new key takes over the device type and key groups of the old key.
			newKey.setKeyGroupIDs(original.getKeyGroupIDs());

			KLMKey[] result;
			debug.trace("KLMLOCKS", CLASS_NAME, methodName, "acquire backupRestoreReadLock lock");
			KLMLock.backupRestoreReadLock.tryLock();
			try {
				// The new key always gets a generated alias, since no names are passed.
				newKey.setAlias(APIUtil.chooseAnAlias(null, user, ks));
				result = getKMIPDataStore().reKey(new KLMKey[] { original, newKey }, true);
				APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry", newKey.getAlias(), ks.getKeyStoreName());
			} finally {
				debug.trace("KLMLOCKS", CLASS_NAME, methodName, "release backupRestoreReadLock lock");
				KLMLock.backupRestoreReadLock.unlock();
			}
			// When the data store returns fewer than two keys, the old and new keys built here are
			// returned.
			if (result == null || result.length < 2) {
				result = new KLMKey[] { original, newKey };
			}
			fillKeyStoreEntries(Arrays.asList(result));
			debug.exit("klmapi", CLASS_NAME, methodName, "new UUID = " + result[1].getUUID());
			return result;
		} catch (KMIPException e) {
			throw e;
		} catch (KLMAuthorizationException e) {
			throw new AuthorizationException(e.getMessageID(), e.getTokens());
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}
	}

	/**
	 * KMIP DeriveKey of a symmetric key from a symmetric key or secret data: PBKDF2 (salt and
	 * iteration count), hash, or HMAC keyed by the source over the derivation data.
	 */
	@Override
	public KLMKey derivekey(KLMUserSession user, ObjectType.ObjectTypes objectType, KMIPObject source, Integer derivationMethod,
			Name[] names, Attribute[] attributes, ArrayList<Attribute> extensions, byte[] derivationData, byte[] initializationVector,
			int iteration, byte[] salt, Parameters params, String applicationName, KLMKeyStore keyStore) throws KMIPException {
		final String methodName = "derivekey";
		debug.entry("klmapi", CLASS_NAME, methodName, new Object[] { objectType, derivationMethod });
		try {
			if (source == null) {
				throw new ItemNotFoundException();
			}
			// Only symmetric keys can be derived.
			if (objectType != ObjectTypes.SYMMETRIC_KEY) {
				throw new InvalidFieldException();
			}
			APIUtil.SetAndList given = util.combineTemplatesAttrs(names, attributes);
			KLMKey key = (KLMKey) KmipApiUtil.processKmipObject(ObjectTypes.SYMMETRIC_KEY.ordinal(),
					given.getList().toArray(new Attribute[0]));
			KLMDeviceType deviceType = APIUtil.validateSecretKeyUsage(applicationName == null
					? KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName() : applicationName);
			validateNewKey(key, given.getList(), OperationType.DERIVE_KEY.ordinal(), user, deviceType, KLMOperation.KMIP_Create);
			// The length in bits is required, since it sets how many derived bytes are kept.
			int length = key.getLength();
			if (length <= 0) {
				throw new InvalidFieldException();
			}
			byte[] sourceBytes;
			// Secret data gives its password bytes, and a key gives its encoded material; anything
			// else fails.
			if (source instanceof SecretData) {
				sourceBytes = ((SecretData) source).getKeyPasswordAsBytes();
			} else if (source instanceof KLMKey && ((KLMKey) source).getKeyMaterial() != null) {
				sourceBytes = ((KLMKey) source).getKeyMaterial().getEncoded();
			} else {
				throw new InvalidFieldException();
			}
			String prf = "SHA256";
			byte[] derived;
			int method = derivationMethod == null ? 0 : derivationMethod.intValue();
			if (method == DERIVE_PBKDF2) {
				// The source bytes are read as a UTF-8 password; an iteration count of 0 or less
				// becomes 1.
				char[] password = new String(sourceBytes, "UTF-8").toCharArray();
				SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmac" + prf);
				derived = f.generateSecret(new PBEKeySpec(password, salt, iteration > 0 ? iteration : 1, length)).getEncoded();
			} else if (method == DERIVE_HASH) {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.update(sourceBytes);
				if (derivationData != null) {
					md.update(derivationData);
				}
				derived = md.digest();
			} else if (method == DERIVE_HMAC) {
				Mac mac = Mac.getInstance("Hmac" + prf);
				mac.init(new SecretKeySpec(sourceBytes, "Hmac" + prf));
				derived = mac.doFinal(derivationData == null ? new byte[0] : derivationData);
			} else {
				throw new OperationNotSupportedException();
			}
			// The leading length/8 bytes become the key: 128 bits keeps 16 bytes, while 512 bits
			// from a 32-byte hash fails with InvalidFieldException.
			int nBytes = length / 8;
			if (derived.length < nBytes) {
				throw new InvalidFieldException();
			}
			byte[] keyBytes = new byte[nBytes];
			System.arraycopy(derived, 0, keyBytes, 0, nBytes);
			String alg = jceAlgorithm(key.getAlgorithm());
			SecretKey secretKey = new SecretKeySpec(keyBytes, alg);
			key.setType(ObjectTypes.SYMMETRIC_KEY.name());
			key.setKeyMaterial(secretKey);
			key.setKeyFormat(KeyFormat.RAW);
			if (key.getAlgorithm() == null) {
				key.setAlgorithm(SECRET_KEY_ALGO);
			}
			APIUtil.recordDigest(secretKey, null, key, extensions, keyStore);
			KLMKey created = storeNewKey(key, user, keyStore, methodName);
			debug.exit("klmapi", CLASS_NAME, methodName);
			return created;
		} catch (KMIPException e) {
			throw e;
		} catch (KLMAuthorizationException e) {
			throw new AuthorizationException(e.getMessageID(), e.getTokens());
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		} catch (Exception e) {
			debug.trace("klmapi", CLASS_NAME, methodName, e);
			throw new GeneralFailureException(e);
		}
	}
}
