/*
 * Resolves, checks and assembles the key material served to clients. It keeps the configuration,
 * audit, debug and server-parameter handles in static fields, which init sets through the
 * synchronized getInstance. getNextKey asks KeyMgrImpl for successive keys of a group, looks each
 * one up in the data store, accepts the first whose material passes validateKey and builds the
 * result with getKeyElement. getKey tries that group path first. Failing that, it resolves its
 * argument as an alias, an X.509-extension SKI or a SHA-1 public-key SKI, then compares the device
 * type stored on the matching certificate or key with the type resolved from the client address.
 * It then builds a KLMKeyElement with a hex identifier taken from the parts that parseName
 * returns. Messages and property names come from a string table decoded once when the class loads.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.security.keystoreski.SKIDefinition;
import com.ibm.security.keystoreski.SKIDefinitionFactory;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.keyserver.ekm.ServerParameters;
import com.ibm.tklm.keyserver.ekm.km.KeyMgrImpl;
import com.ibm.tklm.keyserver.ekm.logic.KeyIdCodec;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.Crypto;
import com.ibm.tklm.server.api.spi.impl.GroupServiceImpl;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;

/**
 * Singleton used to look up and validate the keys served from key groups and
 * the key store.
 **/
public class KeyGroupManager
{

    /**
     * String table; each entry is XOR-encoded with a five-value rolling key.
     */
    private static final String[] STRINGS;

    static {
        // Entries are decoded by position, so every STRINGS[n] reference below depends on this
        // order; inserting or reordering entries shifts the meaning of each index.
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // The decoded copy has the same length as the encoded table, so an index valid in one is
        // valid in the other.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        // The table is published only after every entry is decoded. This block must stay above the
        // static field initializers that read STRINGS, such as ksName, because static initializers
        // run in source order.
        STRINGS = decoded;
    }

    /**
     * XORs each character with a mask chosen by its position modulo 5, so the mask sequence
     * repeats every five characters. For example, positions 2 and 7 both use 41. Applying the same
     * mask twice restores a character, and an empty input gives an empty result.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // Position 0 uses 27, 1 uses 12, 2 uses 41, 3 uses 91 and 4 uses 2; a sixth character,
            // at position 5, starts the cycle again with 27.
            switch (index % 5) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 12;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 91;
                    break;
                default:
                    mask = 2;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded strings share one canonical instance from the JVM string
        // pool.
        return new String(chars).intern();
    }

    /**
     * Instance of our Crypto helper class
     */
    private static Crypto cryptoHelper = null;

    /**
     * Static instance of the KeyMgr implementation
     */
    private static KeyMgrImpl keyMgrImpl = null;

    /**
     * Singleton instance of the manager
     */
    private static KeyGroupManager instance;

    /**
     * KeyGroupDatabase name
     */
    private static String ksName = STRINGS[7];

    /**
     * KLM configuration object
     */
    private static Config DTconf = null;

    /**
     * KLM audit object
     */
    private static Audit DTaudit = null;

    /**
     * KLM debug object
     */
    private static KMSDebug debug = null;

    /**
     * KMS startup params
     */
    private static ServerParameters sparams;

    /**
     * X509 extension SKI Definition
     */
    private static final SKIDefinition skiDefX509 = SKIDefinitionFactory
            .newX509ExtensionSKIDefinition();

    /**
     * SHA-1 pub key SKI Definition
     */
    private static final SKIDefinition skiDefSha1 = SKIDefinitionFactory
            .newSHA1PublicKeySKIDefinition();

    /**
     * Separator between the parts of a multi-part key alias
     */
    public static final char COMPLEX_SEPARATOR_STR = ':';

    private static String className = KeyGroupManager.class.getName();

    /**
     * TKLM Properties Resource Bundle
     */
    private PropertyResource tpr = new PropertyResource(STRINGS[63]);

    ////////////////////////////////////////////////////////////
    // External Methods of KeyGroupManager:
    ////////////////////////////////////////////////////////////

    /**
     * Get an instance of the KeyGroupManager that can be shared across an
     * application.
     * 
     * @param conf
     *            configuration
     * @param audit
     *            audit
     * @return Instance of the KeyGroupManager
     */
    public static synchronized KeyGroupManager getInstance(Config conf,
            Audit audit, ServerParameters sparams)
            throws KLMException
    {
        // Only the first call builds the manager. Later calls return the existing instance and
        // ignore their arguments, so refresh is the way to replace configuration or audit
        // afterwards. Synchronization stops two concurrent first calls from building two
        // instances.
        if (instance != null) {
            return instance;
        } else {
            // If the constructor throws, instance stays null and the next call tries again.
            instance = new KeyGroupManager(conf, audit, sparams);
            return instance;
        } // end if

    } // end getInstance

    /**
     * In order to create a correctly configured KeyGroupManager, one needs to
     * pass in a KLM Config object. One needs to pass in a Audit object as well.
     * 
     * @param conf
     *            configuration
     * @param audit
     *            audit
     */
    private KeyGroupManager(Config conf, Audit audit, ServerParameters sparams)
            throws KLMException
    {
        // All setup is done by init, so a KLMException from it leaves getInstance without an
        // instance.
        init(conf, audit, sparams);

    } // end KeyGroupManager

    /**
     * Initialize the KeyGroupManager with a valid Config and Audit
     * 
     * @param conf
     *            configuration
     * @param audit
     *            audit
     */
    public void init(Config conf, Audit audit, ServerParameters sparams)
            throws KLMException
    {

        String methodName = STRINGS[13];

        // Configuration and audit are required because validateKey reads DTconf and
        // writeAuditFailEvent reads DTaudit. sparams is stored without a check, and getNextKey
        // later reads the key-store password from it.
        if (conf == null || audit == null) {
            throw new KLMException(STRINGS[14]);
        }

        // conf passed through will be reference to DTconf being used for
        // property accesses
        // audit passed through will be reference to DTaudit
        DTconf = conf;
        // These fields are static, so calling init again on the instance replaces the handles used
        // by every caller.
        DTaudit = audit;

        // debug must be set before any trace or exit call below.
        debug = KMSDebug.getInstance();

        KeyGroupManager.sparams = sparams;

        try {
            // Any failure to get the KeyMgrImpl singleton is printed and wrapped in a
            // KLMException; the trace is written only on success.
            keyMgrImpl = KeyMgrImpl.getInstance();
            debug.trace(STRINGS[5], className, methodName, STRINGS[12]);

        } catch (Exception e) {
            e.printStackTrace();
            throw new KLMException(e);
        } // end try-catch

        // The exit trace is reached only when init succeeds.
        debug.exit(STRINGS[5], className, methodName);
    } // end init

    private void loadDefaultKeyStore() throws KLMException
    {
        return;
    }

    public KeyStore getDefaultKeyStore() throws KLMException
    {
        return null;
    }

    /**
     * Validate whether a group exists or not.
     * 
     * @param groupName
     * @return <code>true</code> if the group exists and has keys assigned, otherwise <code>false</code>
     */
    public boolean validateGroup(String groupName, char[] password, String groupType)
            throws KLMException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        String methodName = STRINGS[16];
        debug.entry(STRINGS[5], className, methodName);
        // Returns true only when the group exists for this name and type and also has keys; a
        // missing group gives false.
        if (keyMgrImpl.keyGroupExists(groupName, groupType)) {
            return keyMgrImpl.keyGroupHasKeys(groupName, groupType);
        }
        debug.exit(STRINGS[5], className, methodName, STRINGS[15]);
        return false;
    }

    /**
     * Validate a Key.
     * 
     * @param key
     * @return <code>true</code> if the key is valid, otherwise <code>false</code>
     */
    public boolean validateKey(Key key) throws Exception
    {
        // Accepts only a non-null SecretKey, then applies one of three tests chosen by the
        // configured key-store type and the key's class. A rejection caused by missing or wrongly
        // sized material is written to the audit log.
        String methodName = STRINGS[50];
        byte[] encodedKey = null;
        debug.entry(STRINGS[5], className, methodName);

        try {
            // A null key is traced and rejected before any other check.
            if (key == null) {
                debug.trace(STRINGS[5], className, methodName, STRINGS[31]);
                return false;
            }

            // Private and public keys fail here, before the configuration is read.
            if (!(key instanceof SecretKey)) {
                return false;
            } // end if

            String keyAlgorithm = key.getAlgorithm();

            debug.trace(STRINGS[5], className, methodName, STRINGS[34] + keyAlgorithm);

            // The key-store type comes from the configuration and falls back to STRINGS[39] when
            // that entry is unset.
            String keyStore = (String) DTconf.get(STRINGS[37]);
            if (keyStore == null) {
                keyStore = STRINGS[39];
            }

            debug.trace(STRINGS[5], className, methodName, STRINGS[41] + keyStore);

            // For this store type, the compare ignores case and the result depends only on the
            // algorithm name matching one of two entries; no length or encoding check follows.
            if (keyStore.equalsIgnoreCase(STRINGS[43])) {
                debug.trace(STRINGS[5], className, methodName, STRINGS[45]);
                if (keyAlgorithm.equals(STRINGS[47]) || keyAlgorithm.equals(STRINGS[49])) {
                    debug.trace(STRINGS[5], className, methodName, STRINGS[30]);
                    return true;
                } else {
                    debug.trace(STRINGS[5], className, methodName, STRINGS[33]);
		    return false;
                } // end if

            } // end if
            else {
                try {
                    // The class is loaded by name, so a missing class is only traced and the code
                    // falls through to the encoding checks below. Any key that is an instance of
                    // that class is accepted without reading its bytes.
                    if (Class.forName(STRINGS[36]).isInstance(key)) {
                        debug.trace(STRINGS[5], className, methodName, STRINGS[38]);
                        debug.trace(STRINGS[5], className, methodName, STRINGS[40] + key.getFormat());
                        return true;
                    } // end if

                } catch (ClassNotFoundException e) {
                    debug.trace(STRINGS[5], className, methodName, e);
                } catch (Exception e) {
                    debug.trace(STRINGS[5], className, methodName, e);
                } // end try-catch

            } // end try-catch-else

            // Only this algorithm has its encoding fetched; for any other algorithm, encodedKey
            // stays null and the method ends in the failed-audit branch below.
            if (keyAlgorithm.equals(STRINGS[42])) {
                encodedKey = key.getEncoded();
            } // end if

            if (encodedKey == null) {
                // PKCS11Key instances get their own formatted audit message, because a hardware
                // key can return no encoding.
                if (key instanceof PKCS11Key) {
                    writeAuditFailEvent(tpr.getFormattedString(STRINGS[44], new Object[] { STRINGS[46] }));
                } else {
                    writeAuditFailEvent(tpr.getString(STRINGS[48]));
                } // end if

                return false;
            }

            // The encoding must be exactly 32 bytes. For example, a 16-byte key is traced, audited
            // with the length 16 and rejected.
            if (encodedKey.length != 32) {
                debug.trace(STRINGS[5], className, methodName, tpr.getString(STRINGS[32]));
                writeAuditFailEvent(tpr.getFormattedString(STRINGS[35], new Object[] { encodedKey.length }));
                return false;
            } // end if

            debug.trace(STRINGS[5], className, methodName, STRINGS[29]);

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        } // end try-catch

        return false;
    } // end validateKey

    /**
     * Entry point to obtain the current key from a group of keys in the ExtendedKeyStore KeyStore.
     * 
     * @param groupName
     * @return reference to a KLMMatKey object with the next key selected from the group of keys within the ExtendedKeyStore KeyStore, otherwise <code>null</code>
     * @throws NoKeyToServeException
     */
    public KLMKeyElement getNextKey(String groupName, char[] password, String groupType) throws NoKeyToServeException,
            KLMException
    {
        // Rotates through the group's keys until one passes validateKey, then returns that key's
        // element; a null result means no usable key.
        String methodName = STRINGS[25];
        debug.entry(STRINGS[5], className, methodName, new Object[] { groupName });

        boolean validateKey;
        try {
            // defaultKeyStore returns true, so this return is not taken.
            if (!defaultKeyStore()) {

                return null;
            }
            // A null group name skips every lookup and ends in the exit trace with a null result.
            if (groupName != null) {

                String nextKeyAlias = groupName;
                boolean nextKeyFound = false;

                // Groups are found by name together with type, so the same name under another type
                // is a different group.
                KLMKeyGroup group = keyMgrImpl.getKeyGroup(groupName, groupType);

                if (group != null) {

                    debug.trace(STRINGS[5], className, methodName,
                            STRINGS[24] + nextKeyAlias);

                    // A group with no keys is traced and gives null rather than an exception.
                    if (!keyMgrImpl.hasKeys(group)) {
                        debug.trace(STRINGS[5], className, methodName,
                                STRINGS[23] + nextKeyAlias);
                        return null;
                    } else {
                        debug.trace(STRINGS[5], className, methodName,
                                STRINGS[22] + nextKeyAlias);
                    } // end if

                    // The size of the key ID list bounds the retry loop below, so an empty or null
                    // list returns before any attempt.
                    List<String> keyIDStringList = group.getKeyIDs();
                    if (keyIDStringList == null || keyIDStringList.size() == 0) {
                        debug.trace(STRINGS[5], className, methodName,
                                STRINGS[21] + nextKeyAlias);
                        return null;
                    } // end if

                    // Each pass asks KeyMgrImpl for the next key in the group's rotation. For
                    // example, a group with three key IDs gets at most three attempts, even if no
                    // key passes validation.
                    int attemptCount = 0;

                    KLMKey currentKey = null;
                    do {
                        // A null result still counts as an attempt, because attemptCount is
                        // increased after the null check.
                        currentKey = keyMgrImpl.getNextKey(groupName, groupType);
                        if (currentKey != null) {
                            debug.trace(STRINGS[5], className, methodName, STRINGS[20] + currentKey.getAlias());

                            // One alias can match several stored entries. Each entry's type
                            // selects the object type used to fetch its material, and only the
                            // first material entry of that type is checked.
                            KLMKey[] key = APIUtil.getDataStore().lookupKeyByAlias(currentKey.getAlias(), ksName);
                            if (key != null) {
                                for (int ii = 0; ii < key.length; ii++) {

                                    ObjectType type = new ObjectType(new ObjectType.ObjectTypeValue(key[ii].getType()));
                                    ObjectTypes kt = type.getObjectType();

                                    KLMKey keyToServe = APIUtil.getDataStore()
                                            .getKeyMaterialByAlias(currentKey.getAlias(), kt)[0];

                                    // validateKey reports failures as false and never throws, so a
                                    // bad entry moves the loop on to the next one.
                                    validateKey = validateKey(keyToServe.getKeyMaterial());

                                    if (validateKey) {
                                        // The first valid entry wins; break leaves the inner loop,
                                        // and nextKeyFound ends the outer one.
                                        nextKeyAlias = currentKey.getAlias();
                                        nextKeyFound = true;
                                        break;
                                    }
                                } // end for

                            } // end if

                        } // end if
                        // Increased whether or not the attempt produced a key, which keeps the
                        // loop finite.
                        attemptCount++;
                    } while (!nextKeyFound && attemptCount < keyIDStringList.size());

                    // The exhausted case is reported with the same message as a group without
                    // keys.
                    if (!nextKeyFound) {
                        debug.trace(STRINGS[5], className, methodName,
                                STRINGS[23] + nextKeyAlias);
                        return null;
                    }

                    debug.trace(STRINGS[5], className, methodName,
                            STRINGS[19] + nextKeyAlias);

                    // The element is built from the accepted alias with the server's key-store
                    // password; groupName is passed on for the SKI fallback in getKeyElement.
                    return getKeyElement(nextKeyAlias, sparams.getKeyStorePassword(),
                            groupName);

                } // end if
                else {
                    debug.trace(STRINGS[5], className, methodName, STRINGS[18]);
                } // end if

            } // end if

            debug.exit(STRINGS[5], className, methodName);

            return null;

        } // end try
        catch (com.ibm.tklm.common.exception.NoKeyToServeException e) {
            // NoKeyToServeException is rethrown unchanged so callers can tell refusal apart from
            // failure.
            debug.trace(STRINGS[5], className, methodName,
                    STRINGS[17] + e);
            throw e;
        } catch (Exception e) {
            // Any other exception becomes a KLMException that carries only its message.
            debug.trace(STRINGS[5], className, methodName, e);
            throw new KLMException(e.getMessage());
        } // end try-catch-finally

    } // end getNextKey

    private boolean defaultKeyStore() throws KLMException
    {

        return true;
    }

    /**
     * Entry point to obtain a key from the ExtendedKeyStore KeyStore using the supplied alias.
     * 
     * @param alias
     * @return reference to a KLMMatKey object with the key using the supplied alias, otherwise <code>null</code>
     * @throws NoKeyToServeException 
     */
    public KLMKeyElement getKey(String alias, char[] password, String clientIPAddress)
            throws KLMException, KeyStoreException, NoSuchAlgorithmException,
             UnrecoverableKeyException, NoKeyToServeException, Exception
    {
        // Delegates with no device, so the DS5K access check in the full overload is skipped.
        return this.getKey(alias, password, clientIPAddress, null);
    }

    public KLMKeyElement getKey(String alias, char[] password, String clientIPAddress,
            KLMDevice device) throws KLMException, KeyStoreException,
             NoSuchAlgorithmException, UnrecoverableKeyException,
            NoKeyToServeException, Exception
    {
        // Returns the key element for an alias or SKI, refusing with NoKeyToServeException when
        // the stored device type does not fit the client, and returning null when no key exists
        // under the resolved ID.
        final String methodName = STRINGS[71];
        try {
            debug.entry(STRINGS[5], className, methodName, new Object[] { alias,
                    clientIPAddress });

            if (!defaultKeyStore()) {
                return null;
            }

            try {
                // The alias is tried first as a group name; a found key is returned at once.
                KLMKeyElement keyInfo = getNextKey(alias, password, clientIPAddress);

                if (keyInfo != null)
                    return keyInfo;
            } catch (NoKeyToServeException e) {
                // A refusal from the group path ends the request, while other failures are only
                // traced so the lookup by alias can still run.
                throw e;
            } catch (Exception e) {
                debug.trace(STRINGS[5], className, methodName, e);
            }

            // keyID starts as the caller's string and is replaced when that string turns out to be
            // an SKI.
            String keyID = alias;

            // check for presence of key in KeyStore database by alias
            boolean keyExists = APIUtil.getDataStore().lookupKeyByAlias(alias,
                    ksName) != null;

            // The X.509-extension SKI is tried first; the SHA-1 public-key SKI is tried only if
            // that fails, with the X.509 field cleared so the second probe carries only the SHA-1
            // value.
            if (!keyExists) {
                // check for presence of key in KeyStore database by SKI
                KLMKey key = new KLMKey();
                key.setX509ExtSKI(alias);
                keyID = APIUtil.getDataStore().getAliasBySKI(key);
                if (keyID == null) {
                    key.setX509ExtSKI(null);
                    key.setSha1PubKeySKI(alias);
                    keyID = APIUtil.getDataStore().getAliasBySKI(key);
                }
            }

            // When neither SKI lookup resolves, the original string is used again so the later
            // lookups still have an ID.
            if (keyID == null) {
                debug.trace(STRINGS[5], className, methodName,
                        STRINGS[74] + alias + STRINGS[77]);
                keyID = alias;
            }

            // Lookup the certificate by alias
            KLMCertificate kmCert = new KLMCertificate();

            // Certificates matching keyID are searched under the server subject, and that search
            // runs as the server identity.
            CertificateOperationService certService = ServiceFactory
                    .getCertOperationService();
            kmCert.setAlias(keyID);
            Subject subject = ContextManagerFactory.getInstance()
                    .getServerSubject();
            Collection<KLMCertificate> certCollection = (Collection<KLMCertificate>) ContextManagerFactory
                    .getInstance().runAsSpecified(subject,
                    new SearchCertificatesAction(this,
                            certService, kmCert));
            DeviceService deviceService = ServiceFactory.getDeviceService();

            // When certificates match, they decide the device-type check and keys are not
            // searched; keys are searched only when no certificate matches.
            if (certCollection != null && certCollection.size() != 0) {

                Iterator<KLMCertificate> it1 = certCollection.iterator();

                while (it1.hasNext()) {

                    int deviceType;

                    kmCert = it1.next();
                    deviceType = kmCert.getDeviceType();

                    debug.trace(STRINGS[5], className, methodName, STRINGS[80]
                            + kmCert.getAlias() + STRINGS[83]
                            + deviceType);

                    // The client's device type is resolved from the client address alone, with
                    // null passed as the first argument.
                    KLMDeviceType resolvedDeviceType = deviceService
                            .lookupDeviceType(null, clientIPAddress);

                    // A certificate with no stored type takes the resolved type. The update is
                    // sent as a separate object carrying only the UUID and the new type, and the
                    // local copy is changed too so the check below sees the new value.
                    if (deviceType == KLMDeviceType.DefaultDeviceType.UNKNOWN
                            .ordinal() && resolvedDeviceType != null) {

                        KLMCertificate kmc = new KLMCertificate();
                        kmc.setUUID(kmCert.getUUID());
                        kmc
                                .setDeviceType(resolvedDeviceType
                                        .getInstanceId());

                        kmCert
                                .setDeviceType(resolvedDeviceType
                                        .getInstanceId());

                        ContextManagerFactory
                                .getInstance()
                                .runAsSpecified(subject,
                                        new UpdateCertificateAction(this, certService, kmc));

                        deviceType = kmCert.getDeviceType();
                    }
                    // Refuses only when a type was resolved, the stored type is not CONFLICTED and
                    // the two differ. For example, a stored type of 3 against a resolved type of 5
                    // throws; a type that was just filled in above always matches.
                    if (resolvedDeviceType != null
                            && deviceType != KLMDeviceType.DefaultDeviceType.CONFLICTED
                                    .ordinal()
                            && deviceType != resolvedDeviceType.getInstanceId()) {
                        throw new NoKeyToServeException(STRINGS[86]);
                    }
                    // Only the first matching certificate is checked.
                    break; // only the first entry is checked
                }
            } // end if
            else {

                // Key path: this runs only when no certificate matches keyID, and it uses the same
                // unknown-type update and mismatch rule as the certificate path.
                KLMKey kmKey = new KLMKey();
                KeyOperationService keyService = ServiceFactory
                        .getKeyOperationService();

                kmKey.setAlias(keyID);
                Collection<KLMKey> keyCollection = (Collection<KLMKey>) ContextManagerFactory
                        .getInstance().runAsSpecified(subject,
                        new SearchKeysAction(this, keyService, kmKey));

                if (keyCollection != null && keyCollection.size() != 0) {

                    Iterator<KLMKey> it1 = keyCollection.iterator();

                    while (it1.hasNext()) {

                        int deviceType;

                        kmKey = it1.next();
                        deviceType = kmKey.getDeviceType();

                        debug.trace(STRINGS[5], className, methodName, STRINGS[64]
                                + kmKey.getAlias() + STRINGS[83]
                                + deviceType);

                        KLMDeviceType resolvedDeviceType = deviceService
                                .lookupDeviceType(null, clientIPAddress);

                        if (deviceType == KLMDeviceType.DefaultDeviceType.UNKNOWN
                                .ordinal() && resolvedDeviceType != null) {

                            KLMKey kmc = new KLMKey();
                            kmc.setUUID(kmKey.getUUID());
                            kmc
                                    .setDeviceType(resolvedDeviceType
                                            .getInstanceId());

                            kmKey
                                    .setDeviceType(resolvedDeviceType
                                            .getInstanceId());

                            ContextManagerFactory
                                    .getInstance()
                                    .runAsSpecified(subject,
                                            new UpdateKeyAction(this,
                                                    keyService, kmc));

                            deviceType = kmKey.getDeviceType();
                        }
                        // For devices in the DS5K base family, group-membership and WWN checks run
                        // before the type comparison, and only when the caller supplied a device.
                        if (resolvedDeviceType != null && resolvedDeviceType.getBaseDeviceFamily() == KLMDeviceType.DefaultDeviceType.DS5K
                                .ordinal() && device != null) {
                            checkDS5KKeyAccess(device, kmKey);
                        }
                        if (resolvedDeviceType != null
                                && deviceType != KLMDeviceType.DefaultDeviceType.CONFLICTED
                                        .ordinal()
                                && deviceType != resolvedDeviceType
                                        .getInstanceId()) {
                            throw new NoKeyToServeException(STRINGS[86]);
                        }
                        // Only the first matching key is checked.
                        break; // only the first entry is checked
                    }
                }
            }
            debug
                    .trace(STRINGS[5], className, methodName,
                            STRINGS[66]
                                    + keyID);

            Key keyMaterial = null;

            KLMKey kmKey = null;

            // Private-key material is preferred; symmetric material is looked up only if no
            // private key exists under keyID, and the first entry is used.
            KLMKey[] keys = APIUtil.getDataStore().getKeyMaterialByAlias(
                    keyID, ObjectTypes.PRIVATE_KEY);

            if (keys == null) {
                keys = APIUtil.getDataStore().getKeyMaterialByAlias(keyID,
                        ObjectTypes.SYMMETRIC_KEY);
            }
            if (keys != null) {
                keyMaterial = keys[0].getKeyMaterial();
            }

            // The SKI fallbacks use the caller's original string, not keyID, because the string
            // may itself be an SKI.
            if (keyMaterial == null) {
                debug.trace(STRINGS[5], className, methodName,
                        STRINGS[68]);
                //check for keyMaterial in db by X509ExtSKI = alias passed in
                KLMKey key = new KLMKey();
                key.setX509ExtSKI(alias);
                kmKey = APIUtil.getDataStore().getKeyMaterialBySKI(key);
                if (kmKey != null) {
                    keyMaterial = kmKey.getKeyMaterial();
                }
            }
            // Reached only if the X.509-extension SKI lookup also found no material.
            if (keyMaterial == null) {
                debug.trace(STRINGS[5], className, methodName,
                        STRINGS[70]);
                //check for keyMaterial in db by Sha1PubKeySKI = alias passed in
                KLMKey key = new KLMKey();
                key.setSha1PubKeySKI(alias);
                kmKey = APIUtil.getDataStore().getKeyMaterialBySKI(key);
                if (kmKey != null) {
                    keyMaterial = kmKey.getKeyMaterial();
                }
            }

            // check for presence of key in KeyStore database by alias
            keyExists = APIUtil.getDataStore().lookupKeyByAlias(keyID, ksName) != null;

            // if the key exists in the KeyStore database (we got an alias)
            // then lookup material using alias
            boolean keyHasMaterial = true;

            // keyExists is recomputed for the resolved keyID; if nothing is stored under it, the
            // method traces and returns null.
            if (keyExists) {

                // search for a cert with the alias
                debug.trace(STRINGS[5], className, methodName,
                        STRINGS[73]);

                X509Certificate cert = null;
                KLMCertificate kmCertificate = APIUtil.getDataStore()
                        .getCertificateMaterialByAlias(keyID);

                // The certificate, if any, goes into the returned element; without one, cert stays
                // null.
                if (kmCertificate != null) {
                    cert = kmCertificate
                            .getCertificateMaterial();
                }

                java.security.cert.Certificate[] certs = null;

                try {
                    KLMCertificate matCert = APIUtil.getDataStore()
                            .lookupCertificateByAlias(keyID, ksName);
                    KLMKey[] hmKeyMaterial = APIUtil.getDataStore()
                            .getKeyMaterialByAlias(keyID,
                                    ObjectTypes.PRIVATE_KEY);

                    // A certificate stored without private-key material marks the entry as having
                    // no usable material, which suppresses the five-part hex-ID extraction below.
                    if (matCert != null && hmKeyMaterial == null) {

                        debug.trace(STRINGS[5], className, methodName,
                                STRINGS[76]);
                        keyHasMaterial = false;
                    }
                    else {

                        // look for a Mat Key
                        boolean hmObjectExists = APIUtil.getDataStore()
                                .lookupKeyByAlias(keyID, ksName) != null;
                        // Looks again for private, then symmetric, material and clears
                        // keyHasMaterial when the key's algorithm matches one of two table
                        // entries.
                        if (hmObjectExists) {

                            try {

                                hmKeyMaterial = APIUtil.getDataStore()
                                        .getKeyMaterialByAlias(keyID,
                                                ObjectTypes.PRIVATE_KEY);

                                if (hmKeyMaterial == null) {
                                    hmKeyMaterial = APIUtil.getDataStore()
                                            .getKeyMaterialByAlias(keyID,
                                                    ObjectTypes.SYMMETRIC_KEY);
                                }

                                if (hmKeyMaterial != null) {
                                    Key aKey = hmKeyMaterial[0]
                                            .getKeyMaterial();

                                    if ((aKey.getAlgorithm() == STRINGS[79])
                                            || (aKey.getAlgorithm() == STRINGS[82])) {
                                        debug.trace(STRINGS[5], className, methodName,
                                                STRINGS[85]);
                                        keyHasMaterial = false;
                                    } // end if
                                } // end if
                            } catch (Exception e) {
                                // Failures here are traced with their message and rethrown as
                                // KeyStoreException, which the outer catch turns into a
                                // KLMException.
                                debug.trace(STRINGS[5], className, methodName, e
                                        .getMessage());
                                throw new KeyStoreException(e.getMessage());
                            } // end try-catch
                        } // end if
                    } // end if else
                } catch (Exception e) {
                    debug.trace(STRINGS[5], className, methodName, e);
                    throw new KLMException(e.getMessage());
                } // end try-catch

                // The initial date is read from the first entry stored under keyID.
                Date initialDate = APIUtil.getDataStore()
                        .lookupKeyByAlias(keyID, ksName)[0].getInitialDate();

                String hexID = "";
                String splitAliasParts[] = parseName(keyID);

                // Five-part aliases whose second and fourth parts match two table entries,
                // ignoring case, take their hex ID from the fifth part. Exactly 24 characters are
                // upper-cased, more than 24 are cut to the first 24, and 21 or at most 12 are
                // decoded by KeyIdCodec and hex-encoded. Lengths 13 to 20, 22 and 23 are rejected.
                if (splitAliasParts.length == 5 && keyHasMaterial == true) {
                    if (splitAliasParts[1].equalsIgnoreCase(STRINGS[65])
                            && splitAliasParts[3].equalsIgnoreCase(STRINGS[67])) {
                        try {

                            if (splitAliasParts[4].length() == 24) {
                                hexID = splitAliasParts[4].toUpperCase();
                            } else if (splitAliasParts[4].length() > 24) {
                                hexID = splitAliasParts[4].substring(0, 24)
                                        .toUpperCase();
                            } else if (splitAliasParts[4].length() == 21
                                    || splitAliasParts[4].length() <= 12) {
                                byte[] ski = KeyIdCodec.aliasToKeyID(splitAliasParts[4]);
                                String hexSKI = TKLMUtil.byteArrayToHexString(ski);
                                if (hexSKI != null) {
                                    hexID = hexSKI.toUpperCase();
                                }
                            } else {
                                // This exception is caught just below and rethrown as a
                                // KeyStoreException with the same message.
                                throw new KeyStoreException(STRINGS[69]);
                            } // end if
                        } catch (Exception e) {
                            debug.trace(STRINGS[5], className, STRINGS[72], e
                                    .getMessage());
                            throw new KeyStoreException(e.getMessage());
                        } // end try-catch
                    } // end if
                } // end if

                else {

                    // Other aliases take the hex ID from the first part, decoded by KeyIdCodec,
                    // when material exists and that part has 21 characters, or when it has at most
                    // 12; otherwise hexID stays empty.
                    if ((keyHasMaterial == true
                            && splitAliasParts[0].length() == 21 || splitAliasParts[0].length() <= 12)) {
                        byte[] ski = KeyIdCodec.aliasToKeyID(splitAliasParts[0]);
                        String hexSKI = TKLMUtil.byteArrayToHexString(ski);
                        hexID = (hexSKI);
                    } // end if
                } // end if

                // The element records the caller's string as its alias and the resolved keyID
                // separately, so a lookup by SKI still reports the real alias.
                KLMKeyElement rc = new KLMKeyElement(null, cert, certs, alias,
                        false, keyMaterial, false, true, initialDate, keyID,
                        hexID);

                debug.exit(STRINGS[5], className, STRINGS[75]
                        + keyID + STRINGS[78]
                        + hexID);

                return rc;

            } // end if
            else {

                debug.trace(STRINGS[5], className, methodName,
                        STRINGS[81]
                                + keyID + STRINGS[84]);

                debug.exit(STRINGS[5], className, methodName);

                return null;

            } // end if-else
        } // end try
        catch (Exception e) {
            debug.trace(STRINGS[5], className, methodName, e);
            throw e;
        } // end try-catch-finally
    } // end getKey

    /**
     * Lookup a particular key within a KeyStore database.
     * 
     * @param alias
     * @return reference to a KLMKeyElement object with the attributes of the key for the supplied alias, otherwise <code>null</code>
     */
    private KLMKeyElement getKeyElement(String alias, char[] password,
            String groupName) throws KLMException
    {
        // Builds the element for one alias in a group: derives a hex ID from the alias, then looks
        // up the certificate, the key material and the initial date.
        String methodName = STRINGS[3];

        debug.entry(STRINGS[5], className, methodName,
                new Object[] { alias });

        if (!defaultKeyStore()) {
            return null;
        }

        String hexID = "";
        byte[] id;

        // Empty segments are dropped by parseName, so the five-part test counts only non-empty
        // parts.
        String splitAliasParts[] = parseName(alias);

        // A fifth part of 24 or more characters gives its first 24, upper-cased. For example, a
        // 30-character part keeps characters 0 to 23.
        if (splitAliasParts.length == 5
                && splitAliasParts[4].length() >= 24) {
            hexID = splitAliasParts[4].substring(0, 24).toUpperCase();
        }
        else if (splitAliasParts.length == 5
                && splitAliasParts[4].length() == 21) {
            byte[] decodeID = KeyIdCodec.aliasToKeyID(splitAliasParts[4]
                    .toUpperCase());
            hexID = TKLMUtil.byteArrayToHexString(decodeID);
        } // end if-else
        else {

            // Any other shape is decoded from the whole alias.
            id = KeyIdCodec.aliasToKeyID(alias);
            hexID = TKLMUtil.byteArrayToHexString(id);

        } // end if

        debug.trace(STRINGS[5], className, methodName, STRINGS[1]
                + hexID);
        // lookup the key material
        // check to see if alias references existing key
        KLMKeyElement rc = null;
        try {
            // Nothing stored under the alias gives null, with an exit trace.
            KLMKey[] key = APIUtil.getDataStore().lookupKeyByAlias(alias,
                    ksName);
            if (key == null) {
                debug.trace(STRINGS[5], className, methodName, STRINGS[2] + alias);
                debug.exit(STRINGS[5], className, methodName);
                return null;
            } else {
                debug.trace(STRINGS[5], className, methodName, STRINGS[0]);

                // get the certificate stored under the alias, if any
                X509Certificate cert = null;
                KLMCertificate kmCert = APIUtil.getDataStore()
                        .getCertificateMaterialByAlias(alias);
                if (kmCert != null) {
                    cert = kmCert.getCertificateMaterial();
                }

                java.security.cert.Certificate[] certs = null;

                // get the key bytes for any Key object

                Key keyMaterial = null;
                KLMKey[] keys = null;

                try {
                    // Private-key material is preferred over symmetric, and the first entry is
                    // used.
                    keys = APIUtil.getDataStore().getKeyMaterialByAlias(alias,
                            ObjectTypes.PRIVATE_KEY);

                    if (keys == null) {
                        keys = APIUtil.getDataStore()
                                .getKeyMaterialByAlias(alias,
                                        ObjectTypes.SYMMETRIC_KEY);
                    }
                    if (keys != null) {
                        keyMaterial = keys[0].getKeyMaterial();
                    }

                    debug.trace(STRINGS[5], className, methodName, STRINGS[6]
                            + alias);

                    // check for presence of key in KeyStore database by SKI
                    if (keyMaterial == null) {

                        KLMKey key1 = new KLMKey();
                        key1.setX509ExtSKI(groupName);
                        KLMKey importKey = APIUtil.getDataStore()
                                .getKeyMaterialBySKI(key1);
                        if (importKey != null) {
                            keyMaterial = importKey.getKeyMaterial();
                        }
                    }
                    if (keyMaterial == null) {
                        KLMKey key2 = new KLMKey();
                        key2.setSha1PubKeySKI(groupName);
                        // The X.509 field is cleared so the second probe matches on the SHA-1
                        // value alone.
                        key2.setX509ExtSKI(null);
                        KLMKey importKey = APIUtil.getDataStore()
                                .getKeyMaterialBySKI(key2);
                        if (importKey != null) {
                            keyMaterial = importKey.getKeyMaterial();
                        }
                    }

                } catch (Exception e) {
                    // Any failure in the material lookup becomes a KLMException with a fixed
                    // message, without the original cause.
                    throw new KLMException(STRINGS[4]);
                }

                // need the initialDate from the Key Manager
                Date initialDate = APIUtil.getDataStore().lookupKeyByAlias(
                        alias, ksName)[0].getInitialDate();

                // keyID is left empty here, while getKey fills it with the resolved ID.
                rc = new KLMKeyElement(null, cert, certs, alias, false,
                        keyMaterial, false, true, initialDate, "", hexID);

            } // end if-else
        } catch (Exception e) {
            // Failures from the lookups outside the inner try are wrapped with their cause.
            throw new KLMException(e);
        }
        debug.exit(STRINGS[5], className, methodName);

        return rc;

    } // end getKeyElement

    /**
     * Refresh this KeyGroupManager with new configuration and audit objects
     * 
     * @param conf
     *            configuration
     * @param audit
     *            audit
     */
    public void refresh(Config conf, Audit audit) throws KLMException
    {
        debug.entry(STRINGS[5], className, STRINGS[87]);

        // A null argument keeps the current value, so a caller can replace just one of the two
        // handles.
        if (conf != null)
            DTconf = conf;

        if (audit != null)
            DTaudit = audit;

        // The debug handle is fetched again so later traces use the current KMSDebug instance.
        debug = KMSDebug.getInstance();

        debug.exit(STRINGS[5], className, STRINGS[87]);
    }

    /**
     * Obtain a hash value given a supplied byte array
     * 
     * @param algorithm
     * @param bytes
     * @param offset
     * @param length
     * @return byte array containing hashed value
     */
    public byte[] hash(String algorithm, byte[] bytes, int offset, int length)
            throws KLMException
    {
        debug.entry(STRINGS[5], className, STRINGS[11]);
        byte[] resp = null;
        MessageDigest md = null;

        try {
            // The Crypto helper's provider is tried first; if that fails for any reason, the
            // default provider lookup is used.
            md = MessageDigest.getInstance(algorithm, Crypto
                    .getStaticProviderName());
        } catch (Exception e) {
            debug.trace(STRINGS[10], className, STRINGS[11],
                    STRINGS[9]
                            + e.getMessage());
            try {
                md = MessageDigest.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e1) {
                debug.exit(STRINGS[10], className, STRINGS[11],
                        STRINGS[8]
                                + e1.getMessage());
                throw new KLMException(e);
            }
        }

        // Hashes only length bytes starting at offset. For example, offset 4 with length 16 on a
        // 32-byte array hashes bytes 4 to 19.
        md.update(bytes, offset, length);

        resp = md.digest();
        debug.exit(STRINGS[5], className, STRINGS[11]);
        return resp;
    } // end hash

    /**
     * Translates slash escaped names and locators into String[] describing the
     * various components of the multi part name.
     * 
     * @param name
     *            the name to translate.
     * @return the part array that represents the name.
     */

    protected static String[] parseName(String name)
    {

        // Splits on ':' and treats a backslash right before a colon as an escape. res is rewritten
        // in place, so the name must be non-null.
        String res = name;

        Vector partsVec = new Vector();
        int prev = 0;
        int i = 0;

        while (i < res.length()) {
            char nextChar = res.charAt(i);

            // For example, "a\:b:c" gives ["a:b", "c"]. The backslash is removed and i is not
            // increased, so the character after the kept colon is examined next and that colon is
            // not used as a separator.
            if (nextChar == COMPLEX_SEPARATOR_STR) {
                // if this separator is escaped
                if ((i > 0) && res.charAt(i - 1) == '\\') {

                    // unescape this slash
                    res = res.substring(0, (i - 1)) + res.substring(i, res.length());
                    continue;

                } // end if

                // Empty segments are dropped, so "a::b" gives ["a", "b"] and leading or trailing
                // colons add no parts; callers' part counts see only non-empty segments.
                if (prev < i) {
                    partsVec.addElement(res.substring(prev, i));
                } // end if

                prev = i + 1;

            } // end if

            i++;

        } // end while

        // make sure to capture last part of name
        if ((i == res.length()) && (prev < i)) {
            partsVec.addElement(res.substring(prev, i));
        } // end if

        String[] parts = new String[partsVec.size()];

        partsVec.copyInto(parts);

        return parts;

    } // end parseName

    void writeAuditFailEvent(String msg)
    {
        try {

            // A null message is logged as an empty string rather than being passed to the event.
            if (msg == null) {
                msg = "";
            }

            // The event is recorded only when auditing is on for this pair of categories.
            if (DTaudit.isOn(STRINGS[28], STRINGS[27])) {

                Runtime_Event eventToLog = new Runtime_Event(this, STRINGS[26], msg, false);
                DTaudit.record(eventToLog);

            } // end if

        } catch (KLMException e) {
            // audit failures are ignored
        } // end try-catch

    } // end writeAuditFailEvent

    public void updateLastKeyServed(String groupName, String client,
            int lastKeyID) throws KLMException
    {

        // Delegates to KeyMgrImpl, adding the key-store database name used by every lookup in this
        // class.
        keyMgrImpl.updateLastKeyServed(groupName, client, lastKeyID, ksName);
    }

    private void checkDS5KKeyAccess(KLMDevice device, KLMKey kmKey) throws KLMException, Exception
    {
        // The stored device entry is found by the serial number of the device that was presented,
        // and read under the server subject.
        String id = device.getSerialNumber();

        DeviceService deviceService = ServiceFactory.getDeviceService();
        Subject subject = ContextManagerFactory.getInstance().getServerSubject();
        KLMDevice d = (KLMDevice) ContextManagerFactory.getInstance().runAsSpecified(subject,
                new GetDeviceEntryAction(this, deviceService, id));

        int deviceTypeId = d.getDeviceType();

        // The attributes of the stored device's type decide which of the checks below apply; with
        // no attributes, both property values stay null.
        Properties properties = (Properties) ContextManagerFactory.getInstance().runAsSpecified(subject,
                new GetDeviceTypeAttributesAction(this, deviceService, deviceTypeId));

        String property = null;
        String propertyId = STRINGS[56];
        if (properties != null) { 
            property = properties.getProperty(propertyId);
        }
        debug.trace(STRINGS[5], className, STRINGS[55], STRINGS[54] + property);

        // Group membership is enforced unless the first property equals STRINGS[39] exactly. For
        // example, an absent attribute leaves property null, so the check runs.
        if (!(property != null && (STRINGS[39]).equals(property))) {

            String deviceGroupName = d.getSymAlias();
            String entryID = kmKey.getUUID();

            GroupServiceImpl groupService = new GroupServiceImpl();
            KLMGroup group = new KLMGroup();
            group.setGroupName(deviceGroupName);
            group.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());

            // The key group is named by the stored device's sym alias. A missing group refuses the
            // key, and so does a key whose UUID is not a member of it.
            KLMGroup kmGroup = groupService.getGroup(group);

            if (kmGroup != null) {
                if (!groupService.memberExists(entryID, kmGroup.getUuid())) {
                    debug
                            .trace(STRINGS[5], className, STRINGS[55],
                                    STRINGS[53] + id + STRINGS[52]
                                            + kmKey.getAlias());
                    throw new com.ibm.tklm.common.exception.NoKeyToServeException(
                            STRINGS[53] + id + STRINGS[52]
                                    + kmKey.getAlias());
                }

                String propertyGC = STRINGS[61];
                property = null;
                if (properties != null) { 
                    property  = properties.getProperty(propertyGC);
                }
                debug.trace(STRINGS[5], className, STRINGS[55], STRINGS[60] + property);
                // When the second property matches STRINGS[43] ignoring case, the WWN of the
                // presented device must match the stored device; otherwise the key is refused.
                if (STRINGS[43].equalsIgnoreCase(property)) {
                    String wwn = device.getWwn();
                    Boolean bool = (Boolean) ContextManagerFactory.getInstance().runAsSpecified(subject,
                            new MatchWwnAction(this, d, wwn));

                    debug.trace(STRINGS[59], className, STRINGS[55], STRINGS[58] + bool);
                    // The action's result is unboxed here, so it must return a non-null Boolean.
                    if (!bool.booleanValue()) {
                        debug.trace(STRINGS[5], className, STRINGS[55], STRINGS[53] + id
                                + STRINGS[57] + wwn);
                        throw new com.ibm.tklm.common.exception.NoKeyToServeException(
                                STRINGS[53] + id + STRINGS[57] + wwn);
                    }
                }
            } else {
                debug.trace(STRINGS[5], className, STRINGS[55], STRINGS[51] + deviceGroupName + STRINGS[62]);
                // A device whose sym alias names no key group cannot receive any key through this
                // path.
                throw new com.ibm.tklm.common.exception.NoKeyToServeException(
                        STRINGS[51] + deviceGroupName + STRINGS[62]);
            }
        }
    }

}
