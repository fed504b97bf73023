/*
 * Static helpers for the key-manager service layer: they obtain data-store beans, check inputs
 * against device-type families and keystore rules, record audit events, and decide whether a
 * device may be served keys. A debug tracer, an audit recorder and a config object are held in
 * static fields and loaded lazily by getDebug, getAudit and getConfig; the audit helpers return
 * silently while the audit recorder is null. getKeyServingStatus drives the device path: it reads
 * a device type's acceptance property, then consults or updates the device, pending and
 * machine-identity services through getPendingDevice, fetchMachineID, createMachineAffinity and
 * hasMachineAffinites. The rekey helpers split the work: rekeyMerge copies non-date attributes,
 * rekeyFilterAndFind and merge collect the allowed date attributes, and the setDeltaRekey
 * overloads set the new key's dates. Other helpers pick unused aliases, record digests and key
 * formats, and locate PEM-style armored text in a stream.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.AuditOutcomeType;
import com.ibm.tklm.common.audit.MgmtKey_Event;
import com.ibm.tklm.common.audit.ResourceInfo;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.audit.UserInfo;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.DeviceNotFoundException;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.KLMTemplateException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.kmip.IllegalOperationException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.InvalidMessageException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.kmip.keys.OpaqueSecretKey;
import com.ibm.tklm.common.kmip.keys.RawSecretKey;
import com.ibm.tklm.common.kmip.keys.SecretDataSecretKey;
import com.ibm.tklm.common.kmip.keys.TransparentSecretKey;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.PendingAutoService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.AliasHelper;
import com.ibm.tklm.server.db.ejb.DataStoreBeanUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.DataStoreLocalHome;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreBeanUtil;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocalHome;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.auth.WSSubject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.Key;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.SecretKey;
import javax.ejb.CreateException;
import javax.naming.NamingException;
import javax.security.auth.Subject;

/**
 * All members except combineTemplatesAttrs are static, so the debug, audit and config fields below
 * are shared by every caller in the process and some methods reassign debug while running.
 */
public class APIUtil {
	private static KMSDebug debug = KMSDebug.getInstance();
	/**
	 * Runs getAudit during class initialization, which also loads the config through getConfig; if
	 * the audit instance cannot be obtained, the field stays null and every audit helper becomes a
	 * no-op.
	 */
	private static Audit audit = getAudit();
	private static Config config = null;

	private static String CLASS_NAME = "com.ibm.tklm.server.api.spi.impl.APIUtil";
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");

	/**
	 * Device-type property that selects how unknown devices are handled; its value is compared
	 * against DEV_MANUAL_ACCEPT, DEV_ACCEPT_ALL and DEV_PENDING in getKeyServingStatus.
	 */
	private static final String DEV_AutoPendAutoDisc = "device.AutoPendingAutoDiscovery";
	/**
	 * Device-type property read only for DS5K-family devices; a null value or "false" turns
	 * machine affinity off in getKeyServingStatus.
	 */
	private static final String DS5K_MACHINEAFF = "device.enableMachineAffinity";
	
	/**
	 * Property values for DEV_AutoPendAutoDisc; a missing property is treated the same as
	 * DEV_MANUAL_ACCEPT, and any value other than these three makes getKeyServingStatus return
	 * RET_DEV_EXCEPTION.
	 */
	public static final String DEV_MANUAL_ACCEPT = "0";
	public static final String DEV_ACCEPT_ALL = "1";
	public static final String DEV_PENDING = "2";

	/**
	 * Return codes of getKeyServingStatus; callers compare against these ints, so their values
	 * must stay stable.
	 */
	public static final int RET_DEV_OK = 0;
	public static final int RET_DEV_NOT_OK = 1;
	public static final int RET_DEV_EXCEPTION = 2;
	public static final int RET_DEV_INVALID_DSN = 3;
	public static final int RET_DEV_INVALID_TYPE = 4;
	
	/**
	 * Attribute type names passed to DeviceService.addDevice, in the order used by the
	 * deviceAttributeTypes array in getKeyServingStatus.
	 */
	public static final String PENDING_AUTO = "autoPending";
	public static final String DEVICE_WWN = "WorldWideName";
	public static final String DEVICE_TEXT = "DeviceText";
	
	public static final String RSA_ALGO = "RSA";

	/**
	 * Each call asks the home interface for a new local data-store bean; naming, creation and
	 * data-store failures are all rethrown as KLMTemplateException with the original as cause, so
	 * callers only handle KLMException.
	 */
	public static DataStoreLocal getDataStore() throws KLMException {
		try {
			DataStoreLocalHome dsHome = DataStoreBeanUtil.getLocalHome();
			return dsHome.create();
		} catch (NamingException e) {
			debug.trace(CLASS_NAME, "getDataStore", "Exception: " + e.toString(), e);
			throw new KLMTemplateException(e);
		} catch (CreateException e) {
			debug.trace(CLASS_NAME, "getDataStore", "Exception: " + e.toString(), e);
			throw new KLMTemplateException(e);
		} catch (TklmDataStoreException e) {
			debug.trace(CLASS_NAME, "getDataStore", "Exception: " + e.toString(), e);
			throw new KLMTemplateException(e);
		}
	}

	/**
	 * Same pattern as getDataStore but for the KMIP data store, and it wraps any Exception, not
	 * just the three specific types.
	 */
	public static KMIPDataStoreLocal getKMIPDataStore() throws KLMException {
		try {
			KMIPDataStoreLocalHome dsHome = KMIPDataStoreBeanUtil.getLocalHome();
			return dsHome.create();
		} catch (Exception e) {
			debug.trace(CLASS_NAME, "getDataStore", "Exception: " + e.toString(), e);
			throw new KLMTemplateException(e);
		}
	}

	/**
	 * The prefix must be exactly three letters a-z in either case: "AbC" passes, "abcd" fails the
	 * length check with CTGKM0425E, and "ab1" fails the letter check with CTGKM0401E. The length
	 * check runs first, so a four-character non-letter prefix reports the length error.
	 */
	public static void validateKeyAliasPrefix(String keyPrefix) throws KLMException {
		if (keyPrefix.length() != 3) {
			throw new KLMException("CTGKM0425E");
		}
		if (!isAlphabetic(keyPrefix)) {
			throw new KLMException("CTGKM0401E", new Object[]{keyPrefix});
		}
	}

	/**
	 * Each character is lowercased and must fall in 'a'..'z', so accented letters and digits fail;
	 * an empty string returns true because the loop never runs.
	 */
	public static boolean isAlphabetic(String name) {
		for (int i = 0; i < name.length(); i++) {
			char c = name.toLowerCase().charAt(i);
			if (c < 'a' || c > 'z') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks up the device type by name and accepts it for certificate storage only when its base
	 * family ordinal is TS3592, DS8K, INTERNAL, GENERIC or MANY_DEVICES_TO_MANY_KEYS; an unknown
	 * name and a disallowed family both raise CTGKM0520E with the name as token.
	 */
	public static KLMDeviceType validateCertUsage(String appName) throws KLMException {
		DataStoreLocal dataStore = getDataStore();

		KLMDeviceType result = dataStore.lookupDeviceType(appName);

		if (result == null) {
			throw new KLMException("CTGKM0520E", new Object[]{appName});
		}

		// Note we use the appName (which actually is the device type) to decide whether this can store cert
		if (result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()) {
			throw new KLMException("CTGKM0520E", new Object[]{appName});
		}

		return result;
	}

	/**
	 * Same check as validateCertUsage but LTO is also allowed, and nothing is returned; only the
	 * exception signals rejection.
	 */
	public static void validateKeyUsage(String appName) throws KLMException {
		DataStoreLocal dataStore = getDataStore();

		KLMDeviceType result = dataStore.lookupDeviceType(appName);

		if (result == null) {
			throw new KLMException("CTGKM0520E", new Object[]{appName});
		}
		// Note we use the appName (which actually is the device type) to decide whether this can store key
		if (result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.LTO.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS8K.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()) {
			throw new KLMException("CTGKM0520E", new Object[]{appName});
		}
	}

	/**
	 * Allows the same five families as validateCertUsage (LTO is not among them) and returns the
	 * looked-up device type on success.
	 */
	public static KLMDeviceType validatePrivateKeyUsage(String appName) throws KLMException {
		DataStoreLocal dataStore = getDataStore();
		KLMDeviceType result = dataStore.lookupDeviceType(appName);

		if (result == null) {
			throw new KLMException("CTGKM0520E", new Object[]{appName});
		}

		// Note we use the appName (which actually is the device type) to decide whether this can store Private keys
		if (result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.TS3592.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()
				&& result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()
				&& result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()) {
			throw new KLMException("CTGKM0520E", new Object[]{appName});
		}

		return result;
	}

	/**
	 * Secret keys use a different family set: LTO, GENERIC, DS5K and MANY_DEVICES_TO_MANY_KEYS;
	 * TS3592, DS8K and INTERNAL are rejected here even though they pass the certificate check.
	 */
	public static KLMDeviceType validateSecretKeyUsage(String appName) throws KLMException {
		DataStoreLocal dataStore = getDataStore();

		KLMDeviceType result = dataStore.lookupDeviceType(appName);

		if (result == null) {
			throw new KLMException("CTGKM0520E", new Object[]{appName});
		}

		// Note we use the appName (which actually is the device type) to decide whether this can store secret key
		if (result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.LTO.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()
				&& result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal() && result.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()) {
			throw new KLMException("CTGKM0520E", new Object[]{appName});
		}

		return result;
	}

	/**
	 * A five-character password fails with CTGKM0509E and six characters pass; content and
	 * character classes are not checked.
	 */
	public static void validateKeyStorePassword(char[] password) throws KLMException {
		// only the password length is validated
		if (password.length < 6)
			throw new KLMException(pr.getString("CTGKM0509E"));
	}

	/**
	 * Type names are compared case-insensitively; any listed type requires a non-empty location
	 * (CTGKM0510E), and a type outside the list fails with CTGKM0512E carrying the type as token.
	 */
	public static void validateKeyStoreType(String type, String location, String userId) throws KLMException {
		if (type.equalsIgnoreCase("jks") || type.equalsIgnoreCase("jceks") || type.equalsIgnoreCase("pkcs12") || type.equalsIgnoreCase("jceccaks") || type.equalsIgnoreCase("jceccaracfks") || type.equalsIgnoreCase("jceracfks") || type.equalsIgnoreCase("ibmjceccai5osks")) {
			if (location == null || location.length() == 0)
				throw new KLMException(pr.getString("CTGKM0510E"));
		} else if (type.equalsIgnoreCase("jceccaracfks") || type.equalsIgnoreCase("jceracfks")) {
			if (userId == null || userId.length() == 0)
				throw new KLMException(pr.getString("CTGKM0511E"));
		} else {
			throw new KLMException("CTGKM0512E", new Object[]{type});
		}
	}

	/**
	 * Runs inside AccessController.doPrivileged so the subject lookups use this class's
	 * permissions rather than the caller's stack.
	 */
	public static String getCallerId() throws KLMException {
		String user = (String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					// The caller subject is tried first; all of its principal names are
					// concatenated with no separator, so principals "a" and "b" yield "ab".
					Subject subject = WSSubject.getCallerSubject();
					if (subject != null) {
						Set principals = subject.getPrincipals();
						if (principals != null) {
							StringBuffer sb = new StringBuffer();
							Iterator it = principals.iterator();
							while (it.hasNext()) {
								sb.append(((Principal) it.next()).getName());
							}
							// Refreshes the static debug field through getDebug in case it was not
							// yet initialized before tracing.
							debug = APIUtil.getDebug();
							debug.trace("klmapi", CLASS_NAME, "getCallerId", "get the user name from Subject: " + sb.toString());
							return sb.toString();
						} else {
							// A subject with a null principal set gives a null caller id, which
							// audit events receive as the user.
							return null;
						}
					} else {
						// no caller subject, fall back to the run-as subject
						debug.trace("klmapi", CLASS_NAME, "getCallerId", "getCallerSubject is null");
						// Without a caller subject, the run-as subject's principals are used
						// instead, concatenated the same way; if that is also absent, null is
						// returned.
						subject = WSSubject.getRunAsSubject();
						if (subject == null) {
							debug.trace("klmapi", CLASS_NAME, "getCallerId", "getRunAsSubject is null");
							return null;
						} else {
							Set principals = subject.getPrincipals();
							if (principals == null) {
								return null;
							} else {
								StringBuffer sb = new StringBuffer();
								Iterator it = principals.iterator();
								while (it.hasNext()) {
									debug.trace("klmapi", CLASS_NAME, "getCallerId", "get the runas user name from Subject: " + sb.toString());
									sb.append(((Principal) it.next()).getName());
								}
								debug = APIUtil.getDebug();
								debug.trace("klmapi", CLASS_NAME, "getCallerId", "get the runas user name total from Subject: " + sb.toString());
								return sb.toString();
							}
						}
					}
				} catch (WSSecurityException wse) {
					debug = APIUtil.getDebug();
					debug.trace("klmapi", CLASS_NAME, "getCallerId", wse);
					return null;
				}
			}
		});
		return user;
	}

	/**
	 * Lazily creates the tracer: loads the config first so the tracer can be initialized from it;
	 * init failures are ignored and the uninitialized instance is still returned.
	 */
	public static KMSDebug getDebug() {
		if (debug == null) {
			getConfig();
			debug = KMSDebug.getInstance();
			if (config != null) {
				try {
					debug.init(config);
				} catch (Exception ex) {
				}
			} else {
				System.out.println("APIUtil.getDebug, config null!");
			}
		}
		return debug;
	}

	/**
	 * Lazily creates the audit recorder and initializes it from the config; init failures are
	 * ignored, so a non-null audit may exist without a successful init.
	 */
	public static Audit getAudit() {
		if (audit == null) {
			getConfig();
			audit = Audit.getInstance();
			if (audit != null) {
				try {
					audit.init(config);
				} catch (Exception ex) {
				}
			} else {
				System.out.println("APIUtil.getAudit, audit null");
			}
		}
		return audit;
	}
	
    /**
     * Loads the config implementation by class name once; if getInstance succeeds but init throws,
     * config keeps the instance, and if getInstance throws, config stays null and later calls
     * retry.
     */
    private static void getConfig() {
        if (config == null) {
            try {
		           config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");
				config.init();
		        } catch (Exception ex) { }
		 }
    }

	/**
	 * Maps an int to the StateType constant with that ordinal; for example state 1 gives
	 * StateType.values()[1].name(), while -1 or any value at or past the constant count gives
	 * "UNDEFINED".
	 */
	public static String getState(int state) {
		if ((state >= 0) && (state < StateType.values().length)) {
			return StateType.values()[state].name();
		}
		return "UNDEFINED";
	}

	/**
	 * Records a key-management success event only when auditing is on for key_management/success;
	 * the event carries the caller id from getCallerId. Audit errors are traced and swallowed so
	 * the key operation itself is not affected.
	 */
	public static void auditKeyMgmtEventSuccess(Object source, String action, String keyInfo, String keyDB) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("key_management", "success")) {
				MgmtKey_Event event = new MgmtKey_Event(source, action, getCallerId(), true, keyInfo, keyDB);
				audit.record(event);
			}
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + ke.getMessage(), ke);
		}
	}

	/**
	 * Same as the four-argument form but attaches mesg as the event's audit message.
	 */
	public static void auditKeyMgmtEventSuccess(Object source, String action, String keyInfo, String keyDB, String mesg) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("key_management", "success")) {
				MgmtKey_Event event = new MgmtKey_Event(source, action, getCallerId(), true, keyInfo, keyDB);
				event.setAuditMsg(mesg);
				audit.record(event);
			}
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + ke.getMessage(), ke);
		}
	}

	/**
	 * Extracts the message ID and tokens from a KLMException; for any other Throwable the
	 * localized message is used as the ID and tokens are null, then delegates to the messageId
	 * overload.
	 */
	public static void auditKeyMgmtEventFailure(Object source, String action, String keyInfo, String keyDB, Throwable e) {
		String messageId = e instanceof KLMException ? ((KLMException) e).getMessageID() : e.getLocalizedMessage();

		Object[] tokens = e instanceof KLMException ? ((KLMException) e).getTokens() : null;

		auditKeyMgmtEventFailure(source, action, keyInfo, keyDB, messageId, tokens);
	}

	/**
	 * Records a failure event gated on key_management/failure, with messageId set as the audit
	 * message.
	 */
	public static void auditKeyMgmtEventFailure(Object source, String action, String keyInfo, String keyDB, String messageId, Object[] messageArgs) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("key_management", "failure")) {
				MgmtKey_Event event = new MgmtKey_Event(source, action, getCallerId(), false, keyInfo, keyDB);
				event.setAuditMsg(messageId);
				audit.record(event);
			}
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + ke.getMessage(), ke);
		}
	}

	/**
	 * Same as the messageId overload, but the caller passes a ready message text.
	 */
	public static void auditKeyMgmtEventFailure(Object source, String action, String keyInfo, String keyDB, String message) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("key_management", "failure")) {
				MgmtKey_Event event = new MgmtKey_Event(source, action, getCallerId(), false, keyInfo, keyDB);
				event.setAuditMsg(message);
				audit.record(event);
			}
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + ke.getMessage(), ke);
		}
	}

	/**
	 * Wraps deviceInfo in a ResourceInfo of kind "application" and records a resource-management
	 * success event when resource_management/success auditing is on.
	 */
	public static void auditResourceMgmtEventSuccess(Object source, String action, String deviceInfo) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("resource_management", "success")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(source, action, new ResourceInfo(deviceInfo, "application"), new UserInfo(getCallerId()), new AuditOutcomeType(true));
				audit.record(event);
			}
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + ke.getMessage(), ke);
		}
	}

	/**
	 * Variant that takes a caller-built ResourceInfo instead of wrapping a device string.
	 */
	public static void auditResourceMgmtEventSuccess2(Object source, String action, ResourceInfo resInfo) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("resource_management", "success")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(source, action, resInfo, new UserInfo(getCallerId()), new AuditOutcomeType(true));
				audit.record(event);
			}
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + ke.getMessage(), ke);
		}
	}

	/**
	 * This success variant with a message is gated on the key_management/success switch and
	 * attaches mesg to the event.
	 */
	public static void auditResourceMgmtEventSuccess(Object source, String action, String deviceInfo, String mesg) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("key_management", "success")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(source, action, new ResourceInfo(deviceInfo, "application"), new UserInfo(getCallerId()), new AuditOutcomeType(true));
				event.setAuditMsg(mesg);
				audit.record(event);
			}
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + ke.getMessage(), ke);
		}
	}

	/**
	 * Converts the Throwable to a message ID and tokens as in the key-management failure overload,
	 * then delegates.
	 */
	public static void auditResourceMgmtEventFailure(Object source, String action, String deviceInfo, Throwable e) {
		String messageId = e instanceof KLMException ? ((KLMException) e).getMessageID() : e.getLocalizedMessage();
		Object[] tokens = e instanceof KLMException ? ((KLMException) e).getTokens() : null;
		auditResourceMgmtEventFailure(source, action, deviceInfo, messageId, tokens);
	}

	/**
	 * Same conversion for the ResourceInfo-based failure variant.
	 */
	public static void auditResourceMgmtEventFailure2(Object source, String action, ResourceInfo resInfo, Throwable e) {
		String messageId = e instanceof KLMException ? ((KLMException) e).getMessageID() : e.getLocalizedMessage();
		Object[] tokens = e instanceof KLMException ? ((KLMException) e).getTokens() : null;
		auditResourceMgmtEventFailure2(source, action, resInfo, messageId, tokens);
	}

	/**
	 * Gated on the key_management/failure switch; records a resource-management failure event with
	 * messageId as the audit message.
	 */
	public static void auditResourceMgmtEventFailure(Object source, String action, String deviceInfo, String messageId, Object[] messageArgs) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("key_management", "failure")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(source, action, new ResourceInfo(deviceInfo, "application"), new UserInfo(getCallerId()), new AuditOutcomeType(false));
				event.setAuditMsg(messageId);
				audit.record(event);
			}
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + ke.getMessage(), ke);
		}
	}

	/**
	 * ResourceInfo-based counterpart of the previous method, with the same key_management/failure
	 * gate.
	 */
	public static void auditResourceMgmtEventFailure2(Object source, String action, ResourceInfo resInfo, String messageId, Object[] messageArgs) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("key_management", "failure")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(source, action, resInfo, new UserInfo(getCallerId()), new AuditOutcomeType(false));
				event.setAuditMsg(messageId);
				audit.record(event);
			}
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + ke.getMessage(), ke);
		}
	}

	/**
	 * This failure variant with a ready message is gated on resource_management/failure.
	 */
	public static void auditResourceMgmtEventFailure(Object source, String action, String deviceInfo, String message) {
		if (audit == null) {
			return;
		}
		try {
			if (audit.isOn("resource_management", "failure")) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(source, action, new ResourceInfo(deviceInfo, "application"), new UserInfo(getCallerId()), new AuditOutcomeType(false));
				event.setAuditMsg(message);
				audit.record(event);
			}
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + ke.getMessage(), ke);
		}
	}

	/**
	 * Resolves a keystore from a template that carries a name or a UUID; data-store errors are
	 * traced and rethrown unchanged.
	 */
	public static KLMKeyStore getKeyStore(DataStoreLocal store, KLMKeyStore storeTemplate) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getKeyStore");
		KLMKeyStore klmStore = null;
		// Lookup by name takes precedence over lookup by UUID. A template with neither a name
		// nor a UUID is rejected.
		if (storeTemplate.getKeyStoreName() != null) {
			try {
				klmStore = store.getKeyStoreMeta(storeTemplate.getKeyStoreName());
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", CLASS_NAME, "generateKey", ex);
				throw ex;
			}
		} else if (storeTemplate.getKeyStoreUuid() != null) {
			try {
				klmStore = store.lookupKeyStore(storeTemplate.getKeyStoreUuid());
			} catch (TklmDataStoreException ex) {
				debug.trace("klmapi", CLASS_NAME, "getKeyStore", ex);
				throw ex;
			}
		}
		// Reached only after neither lookup ran, so a template with no name and no UUID fails with
		// CTGKM0502E.
		if (storeTemplate.getKeyStoreName() == null && storeTemplate.getKeyStoreUuid() == null) {
			throw new KLMException("CTGKM0502E");
		}
		// A lookup that found nothing fails with CTGKM0558E; the token is the template's name,
		// which is null when the lookup was by UUID.
		if (klmStore == null) {
			throw new KLMException("CTGKM0558E", new Object[]{storeTemplate.getKeyStoreName()});
		}
		debug.exit("klmapi", CLASS_NAME, "getKeyStore");
		return klmStore;
	}

	/**
	 * Returns the alias if it is used by a certificate or by at least one key in the given
	 * keystore, otherwise null; both lookups always run.
	 */
	public static String getExistingAlias(DataStoreLocal dataStore, KLMKeyStore klmStore, String alias) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getExistingAlias");
		try {
			KLMCertificate cert = dataStore.lookupCertificateByAlias(alias, klmStore.getKeyStoreName());
			KLMKey[] keys = dataStore.lookupKeyByAlias(alias, klmStore.getKeyStoreName());
			if (cert == null && (keys == null || keys.length == 0)) {
				debug.exit("klmapi", CLASS_NAME, "getExistingAlias");
				return null;
			} else {
				debug.exit("klmapi", CLASS_NAME, "getExistingAlias");
				return alias;
			}
		} catch (TklmDataStoreException ex) {
			debug.trace("klmapi", CLASS_NAME, "getExistingAlias", ex);
			throw ex;
		}
	}

	/**
	 * Returns the alias only if some key under it has a type string containing the PRIVATE_KEY
	 * name; no key at all gives null, while keys of other types only raise CTGKM0412E.
	 */
	public static String getExistingPrivateKeyAlias(DataStoreLocal dataStore, KLMKeyStore klmStore, String alias) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getExistingPrivateKeyAlias");
		try {
			KLMKey[] keys = dataStore.lookupKeyByAlias(alias, klmStore.getKeyStoreName());
			if (keys == null || keys.length == 0) {
				debug.exit("klmapi", CLASS_NAME, "getExistingPrivateKeyAlias");
				return null;
			} else {
				for (int i = 0; i < keys.length; i++) {
					if (keys[i].getType().contains(ObjectType.ObjectTypes.PRIVATE_KEY.name())) {
						debug.exit("klmapi", CLASS_NAME, "getExistingPrivateKeyAlias");
						return alias;
					}
				}
				debug.trace("klmapi", CLASS_NAME, "getExistingPrivateKeyAlias", "did not found the alias to be private key " + alias);
				throw new KLMException("CTGKM0412E", new Object[]{alias});
			}
		} catch (TklmDataStoreException ex) {
			debug.trace("klmapi", CLASS_NAME, "getExistingPrivateKeyAlias", ex);
			throw ex;
		}
	}

	/**
	 * Returns the first key under the alias whose type contains neither the PRIVATE_KEY nor the
	 * PUBLIC_KEY name; no keys gives null, and only asymmetric keys raise CTGKM0411E.
	 */
	public static KLMKey getExistingSecretKeyAlias(DataStoreLocal dataStore, KLMKeyStore klmStore, String alias) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "getExistingSecretKeyAlias");
		try {
			KLMKey[] keys = dataStore.lookupKeyByAlias(alias, klmStore.getKeyStoreName());
			if (keys == null || keys.length == 0) {
				debug.exit("klmapi", CLASS_NAME, "getExistingSecretKeyAlias");
				return null;
			} else {
				for (int i = 0; i < keys.length; i++) {
					if (!keys[i].getType().contains(ObjectType.ObjectTypes.PRIVATE_KEY.name()) && !keys[i].getType().contains(ObjectType.ObjectTypes.PUBLIC_KEY.name())) {
						debug.exit("klmapi", CLASS_NAME, "getExistingSecretKeyAlias");
						return keys[i];
					}
				}
				debug.trace("klmapi", CLASS_NAME, "getExistingSecretKeyAlias", "did not found the alias to be secret key " + alias);
				throw new KLMException("CTGKM0411E", new Object[]{alias});
			}
		} catch (TklmDataStoreException ex) {
			debug.trace("klmapi", CLASS_NAME, "getExistingSecretKeyAlias", ex);
			throw ex;
		}
	}

	/**
	 * Checks aliases in array order and returns the first one in use; an empty array or no hit
	 * gives null.
	 */
	public static String getExistingAlias(DataStoreLocal dataStore, KLMKeyStore klmStore, String[] aliases) throws KLMException {
		for (int i = 0; i < aliases.length; i++) {
			String existingAlias = getExistingAlias(dataStore, klmStore, aliases[i]);
			if (existingAlias != null) {
				return existingAlias;
			}
		}
		return null;
	}

	/**
	 * Reads the whole stream into memory and returns true if the bytes "-----BEGIN" occur
	 * anywhere, with no newline needed before them; the stream is fully consumed either way.
	 */
	public static boolean isBase64(InputStream is) {
		try {
			byte[] totalBytes = getTotalBytes(new BufferedInputStream(is));

			// ISO8859_1 maps each character to one byte, so the marker can be compared byte by
			// byte with the raw input.
			final byte[] headerText = "-----BEGIN".getBytes("ISO8859_1");

			// The bound totalBytes.length - headerText.length keeps idx + idx2 inside the buffer;
			// input shorter than the 10-byte marker skips the loop and returns false.
			for (int idx = 0; idx <= totalBytes.length - headerText.length; idx++) {
				boolean match = true;
				for (int idx2 = 0; idx2 < headerText.length; idx2++) {
					if (totalBytes[idx + idx2] != headerText[idx2]) {
						match = false;
						break;
					}
				}
				if (match == true)
					return true;
			}
			return false;
		} catch (IOException ex) {
			debug.trace("klmapi", CLASS_NAME, "isBase64", ex);
		}
		debug.trace("klmapi", CLASS_NAME, "isBase64", "Cannot determine encoding format");
		return false;
	}

	/**
	 * Returns a stream over the armored block only: from a "-----BEGIN" at offset 0 or right after
	 * a newline, through the newline that ends the first "-----END" line found after it; null if
	 * either marker is missing or reading fails.
	 */
	public static InputStream getBase64Data(InputStream is) {
		try {
			byte[] totalBytes = getTotalBytes(new BufferedInputStream(is));

			final byte[] headerText = "-----BEGIN".getBytes("ISO8859_1");
			int headerStartIndex = -1;
			if (isMatch(totalBytes, headerText, 0) == true) {
				headerStartIndex = 0;
			} else {
				// Later headers must follow a newline byte (10), so a marker embedded mid-line is
				// ignored; for "ab\n-----BEGIN X" the header starts at offset 3.
				for (int idx = 1; idx <= totalBytes.length - headerText.length; idx++) {
					if ((totalBytes[idx - 1] == (byte) 10) && (isMatch(totalBytes, headerText, idx) == true)) {
						headerStartIndex = idx;
						break;
					}
				}
			}
			if (headerStartIndex != -1) {
				final byte[] trailerText = "-----END".getBytes("ISO8859_1");
				// The trailer search starts after the header text and also requires the trailer to
				// begin a line.
				for (int idx = headerStartIndex + headerText.length; idx <= totalBytes.length - trailerText.length; idx++) {
					if ((totalBytes[idx - 1] == (byte) 10) && (isMatch(totalBytes, trailerText, idx) == true)) {
						/**
						 * Return the data from the header and length until the next newline char (0x0A) after this trailer
						 */
						int trailerEndIdx = totalBytes.length - 1;
						// If no newline follows the trailer, the block runs to the last byte of
						// the buffer.
						for (int endIdx = idx + trailerText.length; endIdx < totalBytes.length; endIdx++) {
							if (totalBytes[endIdx] == (byte) 10) {
								trailerEndIdx = endIdx;
								break;
							}
						}
						// Length counts both ends inclusively: header at 3 and newline at 40 give
						// 40 - 3 + 1 = 38 bytes.
						int base64Len = trailerEndIdx - headerStartIndex + 1;
						debug.trace("klmapi", CLASS_NAME, "getBase64Data", " Returning data from offset " + headerStartIndex + ", length " + base64Len);
						return new ByteArrayInputStream(totalBytes, headerStartIndex, base64Len);
					}

				}
				debug.trace("klmapi", CLASS_NAME, "getBase64Data", "Base64 trailer text not found \"-----END\"");
			} else {
				debug.trace("klmapi", CLASS_NAME, "getBase64Data", "Base64 header text not found \"-----BEGIN\"");
			}
		} catch (IOException ex) {
			debug.trace("klmapi", CLASS_NAME, "getBase64Data", ex);
		}
		debug.trace("klmapi", CLASS_NAME, "getBase64Data", "Cannot determine encoding format");
		return null;

	}

	/**
	 * isMatch
	 * 
	 * Determine if the byte array matchBuf appears in buf, starting at index startIdx of buf. i.e., buf.subbuf(startIdx, startIdx + matchBuf.length)) would match matchBuf.
	 * 
	 * @param buf
	 * @param matchBuf
	 * @param startIdx
	 * @return true if matches
	 */
	private static boolean isMatch(byte[] buf, byte[] matchBuf, int startIdx) {
		// Returns false when fewer than matchBuf.length bytes remain from startIdx, so the byte
		// loop never reads past the buffer.
		if (buf.length - startIdx < matchBuf.length)
			return false;
		for (int idx = 0; idx < matchBuf.length; idx++) {
			if (buf[startIdx + idx] != matchBuf[idx])
				return false;
		}
		return true;
	}

	/**
	 * Drains the stream in 8192-byte reads into a growing in-memory buffer and returns all bytes;
	 * the stream is left at end of data and is not closed here.
	 */
	private static byte[] getTotalBytes(InputStream is) throws IOException {
		final byte readBuf[] = new byte[8192];

		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		baos.reset();
		int n;
		while ((n = is.read(readBuf, 0, readBuf.length)) != -1) {
			baos.write(readBuf, 0, n);
		}
		return baos.toByteArray();
	}

	/**
	 * Relative names are resolved against TKLMUtil.TKLM_ROOT, so "keys/a.jks" becomes the absolute
	 * path of that file under the root; absolute names are returned unchanged.
	 */
	public static String getFileAbsolutePath(String fileName) {
		String fileLocation = null;
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			String tklmHome = TKLMUtil.TKLM_ROOT;
			debug.trace("klmapi", CLASS_NAME, "getFileAbsolutePath", "file is not absolute, we base it on tklm home directory, which is " + tklmHome);
			File temp = new File(tklmHome, fileName);
			fileLocation = temp.getAbsolutePath();
			debug.trace("klmapi", CLASS_NAME, "getFileAbsolutePath", "file absolute path is " + fileLocation);
		} else {
			fileLocation = fileName;
		}
		return fileLocation;
	}

	/**
	 * Builds a new key from the template's algorithm and size and the given dates; the activation
	 * date is startDate and the deactivation date is expirationDate.
	 */
	public static KLMKey fillInWithKeyTemplate(KLMKeyTemplate keyTemplate, Date currentDate, Date startDate, Date expirationDate) {
		KLMKey result = new KLMKey();

		int keyRetirementDays = keyTemplate.getRetirementDays();

		Date keyActivationDate = null;
		Date keyRetirementDate = null;

		keyActivationDate = startDate;

		if (keyRetirementDays > 0) {
			// The day count times 24*60*60 is int arithmetic before the 1000L widens it to long,
			// so 30 days add 2,592,000,000 ms; the retirement date only appears in the trace
			// below.
			keyRetirementDate = new Date(expirationDate.getTime() + keyRetirementDays * 24 * 60 * 60 * 1000L);
		}

		// State is chosen from the dates: a start after now gives PREACTIVE; otherwise an
		// expiration after now gives ACTIVE; otherwise LIMITED_ACTIVE. A start equal to now is not
		// after it, so such a key is ACTIVE when it expires later.
		if (startDate.after(currentDate)) {
			result.setState(KeyState.PREACTIVE);
		}
		else if (expirationDate.after(currentDate)) {
			result.setState(KeyState.ACTIVE);
		} else {
			result.setState(KeyState.LIMITED_ACTIVE);
		}

		result.setActivationDate(keyActivationDate);
		result.setInitialDate(currentDate);

		result.setDeactivationDate(expirationDate);

		String algorithm = keyTemplate.getKeyAlg();
		int keysize = keyTemplate.getKeysize();

		result.setAlgorithm(algorithm);
		result.setLength(keysize);

		debug.trace("klmapi", CLASS_NAME, "fillInWithKeyTemplate", "current date=" + currentDate + ", activation date = " + keyActivationDate + ", retirement date = " + keyRetirementDate);

		return result;
	}

	/**
	 * Same date and state rules as fillInWithKeyTemplate, producing a certificate; no algorithm or
	 * size is set here.
	 */
	public static KLMCertificate fillInWithCertTemplate(KLMCertificateTemplate certTemplate, Date currentDate, Date startDate, Date expirationDate) {
		KLMCertificate result = new KLMCertificate();

		int certRetirementDays = certTemplate.getRetirementDays();

		Date certActivationDate = null;
		Date certRetirementDate = null;

		certActivationDate = startDate;

		if (certRetirementDays > 0) {
			certRetirementDate = new Date(expirationDate.getTime() + certRetirementDays * 24 * 60 * 60 * 1000L);
		}

		if (startDate.after(currentDate)) {
			result.setState(KeyState.PREACTIVE);
		}
		else if (expirationDate.after(currentDate)) {
			result.setState(KeyState.ACTIVE);
		} else {
			result.setState(KeyState.LIMITED_ACTIVE);
		}

		result.setActivationDate(certActivationDate);
		result.setInitialDate(currentDate);

		result.setDeactivationDate(expirationDate);

		debug.trace("klmapi", CLASS_NAME, "fillInWithCertTemplate", "current date=" + currentDate + ", activation date = " + certActivationDate + ", retirement date = " + certRetirementDate);

		return result;
	}

	/**
	 * Same as fillInWithCertTemplate but produces a client certificate object.
	 */
	public static KLMClientCertificate fillInWithClientCertTemplate(KLMCertificateTemplate certTemplate, Date currentDate, Date startDate, Date expirationDate) {
		KLMClientCertificate result = new KLMClientCertificate();

		int certRetirementDays = certTemplate.getRetirementDays();

		Date certActivationDate = null;
		Date certRetirementDate = null;

		certActivationDate = startDate;

		if (certRetirementDays > 0) {
			certRetirementDate = new Date(expirationDate.getTime() + certRetirementDays * 24 * 60 * 60 * 1000L);
		}

		if (startDate.after(currentDate)) {
			result.setState(KeyState.PREACTIVE);
		}
		else if (expirationDate.after(currentDate)) {
			result.setState(KeyState.ACTIVE);
		} else {
			result.setState(KeyState.LIMITED_ACTIVE);
		}

		result.setActivationDate(certActivationDate);
		result.setInitialDate(currentDate);

		result.setDeactivationDate(expirationDate);

		debug.trace("klmapi", CLASS_NAME, "fillInWithCertTemplate", "current date=" + currentDate + ", activation date = " + certActivationDate + ", retirement date = " + certRetirementDate);

		return result;
	}

	/**
	 * getKeyServingStatus
	 * 
	 * @param context
	 * @param resource
	 * @param devType
	 * @return status is 0=ok, 1=not ok (unknown or pending), 2=error, 4=invalid device type
	 */
	public static int getKeyServingStatus(KLMUserSession context, Object resource, String devType, String deviceSerialNumber, String wwn, String deviceText, String machineID, String machineText) {

		// Reassigns the shared static debug field to the singleton before tracing.
		final String METHOD = "getKeyServingStatus";
		debug = KMSDebug.getInstance();

		//Checking if device type belongs to GPFS_DEV_FAMILY
		try {
			debug.trace("logic", CLASS_NAME, METHOD, "Determining if deviceType - " + devType + " belongs to GPFS family");
			DeviceService thisDevService = ServiceFactory.getDeviceService();
			KLMDeviceType thisDevTypeObj = thisDevService.lookupDeviceType(context, devType);
			if (thisDevTypeObj.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal()) {
				debug.trace("logic", CLASS_NAME, METHOD, "deviceType - " + devType + " belongs to GPFS family. Returning DEV_OK...");
				return RET_DEV_OK;
			}
		} catch (KLMException e1) {
			e1.printStackTrace();
			debug.trace("logic", CLASS_NAME, METHOD, "Exception Caught while determining if devtype belongs to GPFS group:" + e1.getMessage());
			return RET_DEV_EXCEPTION;
		}

		int result = RET_DEV_NOT_OK;
		// A missing serial number or device type means the device cannot be identified, so it is
		// refused with RET_DEV_NOT_OK and nothing is audited.
		if (deviceSerialNumber == null || devType == null) {

			return result;
		}

		debug.trace("logic", CLASS_NAME, METHOD, "Device Type String =" + devType + "Device DSN=" + deviceSerialNumber + " wwn=" + wwn);

		// Parallel arrays passed to addDevice: index 0 is the WWN, 1 the device text, 2 the
		// auto-pending flag, which starts false and is set true only in pending mode.
		String[] deviceAttributeTypes = {DEVICE_WWN, DEVICE_TEXT, PENDING_AUTO};
		Object[] attrValues = {wwn, deviceText, false};
		
		deviceSerialNumber.getBytes();

		int basedevTypeInt = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
		int devTypeInt = KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal();
		boolean devicePending = false;
		boolean isAcceptAll = false;
		boolean isReady = false;
		try {
			DeviceService devService = ServiceFactory.getDeviceService();
			PendingAutoService pendingService = ServiceFactory.getPendingAutoService();
			MachineIdentityService machService = ServiceFactory.getMachineIdentityService();
			KLMDevice dte = null;
			
			// A DeviceNotFoundException just marks a new device (dte stays null); any other lookup
			// error ends with RET_DEV_EXCEPTION.
			try {
				dte = (KLMDevice) devService.getDeviceEntry(context, deviceSerialNumber);
			} catch (DeviceNotFoundException e) {
				debug.trace("logic", CLASS_NAME, METHOD, "Seems like we have a New device: proceeding with this exception: " + e);
				dte = null;
			} catch (Exception e) {
				debug.trace("logic", CLASS_NAME, METHOD, e);
				return RET_DEV_EXCEPTION;
			}
			KLMDevice pendDev = null;

			KLMDeviceType devTypeObj = devService.lookupDeviceType(context, devType);

			devTypeInt = devTypeObj.getInstanceId();
			basedevTypeInt = devTypeObj.getBaseDeviceFamily();

			debug.trace("logic", CLASS_NAME, METHOD, "Base DeviceType=" + basedevTypeInt);

			// The acceptance mode comes from the device type's properties; the instance id, not
			// the family, selects which properties are read.
			String ACCEPTStr = getDeviceTypeProperty(context, DEV_AutoPendAutoDisc, devTypeInt);

			// Manual mode: only a known, non-pending device is served; otherwise a runtime failure
			// event with the serial number and WWN is written and RET_DEV_NOT_OK returned.
			if (ACCEPTStr == null || ACCEPTStr.equalsIgnoreCase(DEV_MANUAL_ACCEPT)) {

				// only known, accepted devices are served
				if (dte == null || dte.isPending()) {
					debug.trace("logic", CLASS_NAME, METHOD, "Drive NOT found");
					String message = pr.getFormattedString("CTGKS0039E", new Object[] {deviceSerialNumber, wwn});
					TKLMUtil.writeAuditRuntimeFailEvent(resource, message, null);
					return RET_DEV_NOT_OK;
				} else if (dte != null && !dte.isPending()) {
					result = RET_DEV_OK;
				} else {
					result = RET_DEV_NOT_OK;
				}

			} else if (ACCEPTStr != null && ACCEPTStr.equalsIgnoreCase(DEV_ACCEPT_ALL)) {
				// A device found in the pending list here gets accepted

				debug.trace("logic", CLASS_NAME, METHOD, "ACCEPT_ALL is set");
				isAcceptAll = true;
				// Accept-all mode: an unknown device that is on the pending list is accepted, and
				// one that is not is added as a regular device; either way the result is
				// RET_DEV_OK.
				if (dte == null) {
					// Accept the device if it is pending, otherwise add it
					debug.trace("logic", CLASS_NAME, METHOD, "searching pending list");
					KLMDevice dev = getPendingDevice(context, deviceSerialNumber, devType);
					if (dev != null) {
						if (dev.isPending()) {
							pendingService.acceptPendingDevice(context, dev.getDeviceUuid(), null, null);
						}
						result = RET_DEV_OK;
					} else {
						devService.addDevice(context, deviceSerialNumber, devType, deviceAttributeTypes, attrValues);
					}
					// Re-reads the device entry so the DS5K block below sees the now-registered
					// device instead of null.
					dte = (KLMDevice) devService.getDeviceEntry(context, deviceSerialNumber);
					String message = pr.getFormattedString("CTGKS0007I", new Object[] {deviceSerialNumber, wwn});
					TKLMUtil.writeAuditRuntimeSuccessEvent(resource, message);
				}
				result = RET_DEV_OK;
			} else if (ACCEPTStr != null && ACCEPTStr.equalsIgnoreCase(DEV_PENDING)) {
				debug.trace("logic", CLASS_NAME, METHOD, "DEVICE PENDING is set");
				devicePending = true; 
				if (dte != null) {
					debug.trace("logic", CLASS_NAME, METHOD, "KNOWN DEVICE");
					// Check pending status
					if (dte.isPending()) {
						result = RET_DEV_NOT_OK;
					} else {
						result = RET_DEV_OK;
					}
				} else {
					// search pending device based on DSN
					pendDev = getPendingDevice(context, deviceSerialNumber, devType);
					if (pendDev == null) {
						debug.trace("logic", CLASS_NAME, METHOD, "Device not in pending list, addint to pending list");
						// Marks the new device as auto-pending before adding it, then looks it up
						// again to confirm it reached the pending list.
						attrValues[2] = true;
						devService.addDevice(context, deviceSerialNumber, devType, deviceAttributeTypes, attrValues);

						pendDev = getPendingDevice(context, deviceSerialNumber, devType);
						if (pendDev != null) {
							// The drive just got added to the pending list, so log the message and fail.
							String message = pr.getString("CTGKS0011I") + " Drive Serial Number:" + deviceSerialNumber + " WWN: " + wwn;
							debug.trace("logic", CLASS_NAME, METHOD, "Drive in pending. Will not process Message");
							TKLMUtil.writeAuditRuntimeFailEvent(resource, message, null);
						}

					}
					// RET_DEV_EXCEPTION if the device is still missing from the pending list after
					// the add, otherwise RET_DEV_NOT_OK until an administrator accepts it.
					if (pendDev == null) {
						debug.trace("logic", CLASS_NAME, METHOD, "Error:Device could not be added to pending list");
						result = RET_DEV_EXCEPTION;
					} else {
						result = RET_DEV_NOT_OK;
					}

				}
			} else {
				// Any other property value is treated as unusable: a failure event is written and
				// RET_DEV_EXCEPTION returned.
				String message = pr.getString("CTGKS0011I") + " Drive Serial Number:" + deviceSerialNumber + " WWN: " + wwn;
				debug.trace("logic", CLASS_NAME, METHOD, "Unable to get ACCEPT string property for this device:assuming false");
				TKLMUtil.writeAuditRuntimeFailEvent(resource, message, null);
				return RET_DEV_EXCEPTION;
			}
			// For DS5K devices the machine affinity rules below can override the result chosen by
			// the acceptance mode.
			if (basedevTypeInt == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
				try {
					String MACHAffinty = getDeviceTypeProperty(context, DS5K_MACHINEAFF, devTypeInt);
					debug.trace("logic", CLASS_NAME, METHOD, DS5K_MACHINEAFF + ":" + MACHAffinty + "  " + " MachineID: " + machineID);
					// A DS5K request without a machine id cannot be matched to a machine, so it
					// fails with RET_DEV_EXCEPTION.
					if (machineID == null) {
						debug.trace("logic", CLASS_NAME, METHOD, "Error:machine Id null");
						return RET_DEV_EXCEPTION;
					}
					// Machines are looked up under the DS5K default type name; an unknown machine
					// is registered and then fetched again so mid refers to the stored record.
					KLMMachineIdentifier mid = fetchMachineID(context, machineID, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());
					if (mid == null) {
						debug.trace("logic", CLASS_NAME, METHOD, "Creating the machine ID");
						machService.addMachine(context, machineID, machineText, devType);
						mid = fetchMachineID(context, machineID, KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName());
					}

					// Affinity off: any known device is served whether or not it is linked to this
					// machine, and no link is created; an unknown device is refused.
					if (MACHAffinty == null || MACHAffinty.equalsIgnoreCase("false")) {
						debug.trace("logic", CLASS_NAME, METHOD, "Machine Affinity is turned off for dev type:" + devTypeInt);
						if (dte != null) {
							boolean isRelated = machService.isMachineAffinity(context, dte.getDeviceUuid(), mid.getMachineID(), machineText);
							debug.trace("logic", CLASS_NAME, METHOD, "Machine Affinity related:" + isRelated);
							if (!isRelated) {
								debug.trace("logic", CLASS_NAME, METHOD, "MA OFF:will not create machine affinity:");
							}
							isReady = true; 
							result = RET_DEV_OK;
						} else {
							debug.trace("logic", CLASS_NAME, METHOD, "MA OFF:unknown device");
							isReady = false; 
							result = RET_DEV_NOT_OK;
						}
					} else {
						// Affinity on: a known device that is not linked gets a link unless the
						// mode is manual; it is served if it was already linked, or in accept-all
						// mode, otherwise refused until the new link is approved.
						debug.trace("logic", CLASS_NAME, METHOD, "Machine Affinity is turned ON for dev type:" + devTypeInt);
						if (dte != null) {
							boolean isRelated = machService.isMachineAffinity(context, dte.getDeviceUuid(), mid.getMachineID(), machineText);
							debug.trace("logic", CLASS_NAME, METHOD, "Machine Affinity related:" + isRelated);
							if (!isRelated) {
								if (ACCEPTStr != null && !ACCEPTStr.equalsIgnoreCase(DEV_MANUAL_ACCEPT)) {
									debug.trace("logic", CLASS_NAME, METHOD, "Creating machine affinity :devicePending=" + devicePending);
									// devicePending is true only in pending mode, so the new link
									// is created as pending there and as active in accept-all
									// mode.
									createMachineAffinity(context, dte.getDeviceUuid(), mid.getMachineID(), machineText, devicePending);
								}
							}
							if (isRelated || (isAcceptAll)) {
								isReady = true; 
								result = RET_DEV_OK;
							} else {
								isReady = false; 
								result = RET_DEV_NOT_OK;
							}
						} else {
							// Affinity on with an unknown device: if it is on the pending list,
							// one pending link is created unless the serial number already has a
							// pending link; the request is refused either way.
							if (pendDev == null) {
								debug.trace("logic", CLASS_NAME, METHOD, "no pending device found:not creating machine affinity:");
								isReady = false; 
								result = RET_DEV_NOT_OK;
							} else {
								if (hasMachineAffinites(context, deviceSerialNumber) == false) {
									debug.trace("logic", CLASS_NAME, METHOD, "pending device found: creating machine affinity as pending:");
									createMachineAffinity(context, pendDev.getDeviceUuid(), mid.getMachineID(), machineText, devicePending);
								} else {
									debug.trace("logic", CLASS_NAME, METHOD, "Pending Device cannot create another affintity:" + deviceSerialNumber);
								}

								isReady = false;
								result = RET_DEV_NOT_OK;
							}
						}
					}
				} catch (KLMException exc) {
					exc.printStackTrace();
					debug.trace("logic", CLASS_NAME, METHOD, "Exception Caught:" + exc.getMessage());
					return RET_DEV_EXCEPTION;
				}
			}

		} catch (KLMAuthorizationException ae) {
			// An authorization error with ID CTGKM3020E is reported as an invalid device type and
			// audited; other KLMExceptions are audited and give RET_DEV_EXCEPTION.
			if (ae.getMessageID().equalsIgnoreCase("CTGKM3020E")) {
				debug.trace("logic", CLASS_NAME, METHOD, ae);
				TKLMUtil.writeAuditRuntimeFailEvent(resource, "CTGKS0040E", ae);
				return RET_DEV_INVALID_TYPE;
			}
		} catch (KLMException exc) {
			debug.trace("logic", CLASS_NAME, METHOD, exc);
			TKLMUtil.writeAuditRuntimeFailEvent(resource, "CTGKS0040E", exc);
			return RET_DEV_EXCEPTION;
		}

		debug.exit("logic", CLASS_NAME, METHOD, result);
		return result;
	}


	/**
	 * Returns false when every byte is zero, including for an empty array where the loop never
	 * runs; any non-zero byte makes it true, for example {0, 1}.
	 */
	public static boolean isDSNValid(byte[] dsn) {
		boolean allZeros = true;
		for (int i = 0; i < dsn.length; i++) {
			if (dsn[i] != 0) {
				allZeros = false;
				break;
			}
		}

		if (allZeros) {
			return false;
		}

		return true;
	}

	/**
	 * Reads one property from the device type's attribute set by its int id; returns null if the
	 * type has no properties or the key is absent. The session is not used.
	 */
	public static String getDeviceTypeProperty(KLMUserSession context, String property, int devType) throws KLMException {
		// Return the property String
		DataStoreLocal dataStore = getDataStore();
		Properties devProps = dataStore.getDeviceTypeAttributes(devType);
		String prop = null;
		if (devProps != null) {
			prop = devProps.getProperty(property);
		}
		return prop;
	}

	/**
	 * Lists the pending devices of the given type and returns the first whose serial number
	 * matches case-insensitively, or null; a null serial number raises CTGKM1401E.
	 */
	public static KLMDevice getPendingDevice(KLMUserSession context, String deviceSN, String deviceType) throws KLMException {
		final String methodName = "getPendingDevice(String deviceSN, String deviceType)"; //$NON-NLS-1$
		debug = KMSDebug.getInstance();
		debug.entry("server", CLASS_NAME, methodName, new Object[] {deviceSN, deviceType});

		ServiceFactory.getDeviceService();
		PendingAutoService pendingService = ServiceFactory.getPendingAutoService();
		Collection<KLMMachineIdentifier> midCol = null;

		if (deviceSN == null) {
			debug.exit("server", CLASS_NAME, methodName, "devcieSN is null");
			throw new KLMException("CTGKM1401E");
		}

		// fetch all devices from the pending list
		Collection<KLMDevice> pendList = pendingService.listPendingDevices(context, deviceType);
		if (pendList == null || pendList.isEmpty() == true) {
			return null;
		} else {
			debug.trace("server", CLASS_NAME, methodName, "found pending devices");
			Iterator pendIter = pendList.iterator();
			while (pendIter.hasNext()) {
				KLMDevice test = (KLMDevice) pendIter.next();
				if (test.getSerialNumber().equalsIgnoreCase(deviceSN)) {
					return test;
				} else {
					continue;
				}
			}
		}

		return null;
	}

	/**
	 * Lists machines registered for the device type and returns the first whose id matches
	 * case-insensitively, or null; a null machine id raises CTGKM0014E under the message ID
	 * CTGKS0014E.
	 */
	public static KLMMachineIdentifier fetchMachineID(KLMUserSession context, String machineID, String deviceType) throws KLMException {
		final String methodName = "fetchMachineID(String machineID, String deviceType)"; //$NON-NLS-1$
		debug = KMSDebug.getInstance();

		try {

			ServiceFactory.getMachineIdentityService();
			debug.entry("server", CLASS_NAME, methodName, new Object[] {machineID, deviceType});

			Collection<KLMMachineIdentifier> midCol = null;
			// Thrown inside the try, so the catch below traces it before rethrowing.
			if (machineID == null) {
				debug.exit("server", CLASS_NAME, methodName, "Mahcine ID is null");
				throw new KLMException("CTGKS0014E");
			}

			midCol = getDataStore().listMachines(deviceType);
			if (midCol == null || midCol.isEmpty() == true) {
				debug.exit("server", methodName, CLASS_NAME, "null");
				return null;
			} else {
				Iterator midIter = midCol.iterator();
				while (midIter.hasNext()) {
					KLMMachineIdentifier mid = (KLMMachineIdentifier) midIter.next();
					debug.trace("server", CLASS_NAME, methodName, "Machine ID in fetch:" + mid.getMachineID() + ":" + machineID);
					if (mid.getMachineID().equalsIgnoreCase(machineID)) {
						debug.trace("server", CLASS_NAME, methodName, "Machine ID in fetch found:" + mid.getMachineID() + ":" + machineID);
						return mid;
					}
				}
			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, methodName, e);
			throw e;
		}
		debug.exit("server", methodName, CLASS_NAME, "null");
		return null;
	}

	/**
	 * Links a device to a machine only when the machine service reports no existing link, so
	 * repeated calls do not add duplicates; autoPending decides whether the link starts as
	 * pending.
	 */
	public static void createMachineAffinity(KLMUserSession context, String deviceUUID, String machineID, String machineText, boolean autoPending) throws KLMException {
		debug = KMSDebug.getInstance();
		final String methodName = "createMachineAffinity";
		MachineIdentityService machService = ServiceFactory.getMachineIdentityService();

		debug.entry("server", CLASS_NAME, methodName);
		Collection<KLMMachineIdentifier> midCol = null;
		// The device UUID is required and at least one of machine id and machine text must be
		// given, otherwise CTGKM1401E.
		if (deviceUUID == null || (machineID == null && machineText == null)) {
			debug.exit("server", CLASS_NAME, methodName, "parameters are null");
			throw new KLMException("CTGKM1401E");
		}
		debug.trace("server", CLASS_NAME, methodName, machineID);
		boolean relation = machService.isMachineAffinity(context, deviceUUID, machineID, machineText);
		if (relation == false) {
			machService.addDevice(context, deviceUUID, machineID, machineText, autoPending, true);
		}
	}

	/**
	 * Answers whether any pending device-machine link exists for this serial number; a null serial
	 * number raises CTGKM1401E.
	 */
	public static boolean hasMachineAffinites(KLMUserSession context, String deviceSN) throws KLMException {
		final String methodName = "hasMachineAffinites(String deviceSN)"; //$NON-NLS-1$
		debug = KMSDebug.getInstance();
		debug.entry("server", CLASS_NAME, methodName);
		Collection<KLMMachineIdentifier> midCol = null;

		if (deviceSN == null) {
			debug.exit("server", CLASS_NAME, methodName, "options are null");
			throw new KLMException("CTGKM1401E");
		}

		ServiceFactory.getPendingAutoService();
		debug.trace("server", CLASS_NAME, methodName, deviceSN);

		DataStoreLocal dataStore = getDataStore();
		Collection<KLMMachineDevice> pendList = new ArrayList<KLMMachineDevice>(0);
		Collection<KLMMachineDevice> mechDevList = null;

		// Collects pending device-machine links, giving each a compound id
		// "deviceUuid#machineUuid" so links of one device to two machines stay distinct.
		mechDevList = dataStore.listPendingMachineDevices();

		if (mechDevList != null && !mechDevList.isEmpty()) {
			Iterator mechDevIter = mechDevList.iterator();
			while (mechDevIter.hasNext()) {
				KLMMachineDevice mechDevIn = (KLMMachineDevice) mechDevIter.next();
				if (mechDevIn.isPending()) {
					KLMDevice dev = mechDevIn.getDevice();
					KLMMachineIdentifier mechDev = mechDevIn.getMachineID();
					String devUUID = dev.getDeviceUuid();
					String mechDevUUID = mechDev.getUuid();
					String UUID = devUUID + "#" + mechDevUUID;
					mechDevIn.setMachineDeviceUuid(UUID);
					pendList.add(mechDevIn);
				}
			}
		}

		// Searches pending devices by serial number; this template object is the search filter.
		KLMDevice device = new KLMDevice();
		device.setPending(true);
		device.setSerialNumber(deviceSN);
		Collection<KLMDevice> devList = null;
		devList = dataStore.searchDevicesMeta(device);

		if (devList != null && !devList.isEmpty()) {
			Iterator devIter = devList.iterator();
			while (devIter.hasNext()) {
				KLMDevice devIn = (KLMDevice) devIter.next();
				KLMMachineDevice machDev = new KLMMachineDevice();
				// Adds a pending device with no link yet, using its own UUID as the entry id, so
				// each device appears at least once in pendList.
				if (devIn.isPending()) {
					boolean found = false;
					// skip devices that already have an entry in the list - this is possible if one device has
					// two machine affinities
					Iterator mechIter = pendList.iterator();
					while (mechIter.hasNext()) {
						KLMMachineDevice testMachDev = (KLMMachineDevice) mechIter.next();
						if (testMachDev.getDevice() != null && testMachDev.getDevice().getDeviceUuid().equalsIgnoreCase(devIn.getDeviceUuid())) {
							// found an entry for the same device in the list
							found = true;
						}
					}

					if (found == false) {
						machDev.setDevice(devIn);
						machDev.setMachineDeviceUuid(devIn.getDeviceUuid());
						machDev.setPendingDate(devIn.getPendingDate());
						pendList.add(machDev);
					}
				}
			}
		}

		debug.trace("klmapi", CLASS_NAME, methodName, "searchAllDevices found " + pendList.size() + " devices");

		if (pendList == null || pendList.isEmpty() == true) {
			return false;
		} else {
			Iterator pendIter = pendList.iterator();
			while (pendIter.hasNext()) {
				KLMMachineDevice test = (KLMMachineDevice) pendIter.next();
				KLMDevice testDev = test.getDevice();
				KLMMachineIdentifier testID = test.getMachineID();
				// Entries without a device or a machine identifier are skipped, so the answer
				// depends only on entries that name both.
				if (testDev == null || testID == null) {
					continue;
				}

				if (testDev.getSerialNumber().equalsIgnoreCase(deviceSN)) {
					return true;
				} else {
					continue;
				}
			}
		}

		return false;
	}

	/**
	 * Updates the certificate's metadata, then copies the certificate's fields onto every key
	 * found under the same alias in the same keystore; UUID or cert null raises CTGKM0541E.
	 */
	public static void updateCertificate(String UUID, KLMCertificate cert) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "updateCertificate", new Object[] {UUID});
		if (UUID == null || cert == null) {
			throw new KLMException(pr.getString("CTGKM0541E"));
		}
		try {
			debug.trace("klmapi", CLASS_NAME, "updateCertificate", "uuid=" + UUID + ", fields to be updated:" + cert);
			getDataStore().updateCertificateMeta(UUID, cert);

			DataStoreLocal dataStore = getDataStore();
			Collection<KLMKey> klmKeyCol = dataStore.searchKeysInKeyStore(cert.getKeyStoreName(), cert.getAlias(), -1);
			Iterator<KLMKey> it = klmKeyCol.iterator();
			while (it.hasNext()) {
				KLMKey temp = it.next();
				String uuid = temp.getUUID();
				// A fresh key object merged from the certificate is used as the update, with the
				// certificate's device type and the stored key's version; the version is
				// presumably used by updateKeyMeta for concurrency checks, so it must come from
				// the stored key.
				KLMKey key = new KLMKey();
				key.merge(cert);

				key.setDeviceType(cert.getDeviceType());
				key.setVersion(temp.getVersion());

				dataStore.updateKeyMeta(uuid, key);
			}
		} catch (TklmDataStoreException ex) {
			debug.trace("klmapi", CLASS_NAME, "updateCertificate", ex);
			throw ex;
		}
		debug.exit("klmapi", CLASS_NAME, "updateCertificate");
	}

	/**
	 * Adds the CONFLICTED and UNKNOWN type names to the given collection when a DS8K or SSL name,
	 * or a name whose family is TS3592, is found; the same collection is changed and returned.
	 * Null input returns null.
	 */
	public static Collection<String> getDeviceTypeList(Collection<String> deviceTypeList) throws KLMException {
		if (deviceTypeList != null) {
			Iterator ite = deviceTypeList.iterator();
			while (ite.hasNext()) {
				String deviceTypeName = (String) ite.next();
				/*
				 * For DS8K, SSL and TS3592-family device types the CONFLICTED and UNKNOWN
				 * device types are added to the list as well.
				 */

				if (KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equalsIgnoreCase(deviceTypeName) || KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName().equalsIgnoreCase(deviceTypeName)) {
					deviceTypeList.add(KLMDeviceType.DefaultDeviceType.CONFLICTED.getDeviceTypeName());
					deviceTypeList.add(KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName());
					// Returns right after adding, so the iterator is never advanced over the
					// changed collection and the extra names are added only once.
					return deviceTypeList;
				}
				KLMDeviceType devType = APIUtil.getDataStore().lookupDeviceType(deviceTypeName);
				if (devType != null && KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName().equalsIgnoreCase(devType.getBaseDeviceFamilyName())) {
					deviceTypeList.add(KLMDeviceType.DefaultDeviceType.CONFLICTED.getDeviceTypeName());
					deviceTypeList.add(KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName());
					return deviceTypeList;
				}
			}
		}
		return deviceTypeList;
	}

	/**
	 * Same rule as getDeviceTypeList but on device type ordinals, looking types up by int id.
	 */
	public static List<Integer> getDeviceTypeIntList(List<Integer> deviceTypeIntList) throws KLMException {
		if (deviceTypeIntList != null) {
			Iterator ite = deviceTypeIntList.iterator();
			while (ite.hasNext()) {
				Integer deviceTypeInt = (Integer) ite.next();
				/*
				 * For DS8K, SSL and TS3592-family device types the CONFLICTED and UNKNOWN
				 * device types are added to the list as well.
				 */

				if (KLMDeviceType.DefaultDeviceType.DS8K.ordinal() == deviceTypeInt.intValue() || KLMDeviceType.DefaultDeviceType.SSL.ordinal() == deviceTypeInt.intValue()) {
					deviceTypeIntList.add(KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal());
					deviceTypeIntList.add(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
					return deviceTypeIntList;
				}
				KLMDeviceType devType = APIUtil.getDataStore().lookupDeviceType(deviceTypeInt.intValue());
				if (devType != null && KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName().equalsIgnoreCase(devType.getBaseDeviceFamilyName())) {
					deviceTypeIntList.add(KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal());
					deviceTypeIntList.add(KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal());
					return deviceTypeIntList;
				}
			}
		}
		return deviceTypeIntList;
	}

	/**
	 * Sleeps for the number of seconds in the config key "sleep.time": "5" sleeps 5000 ms; a
	 * missing, unparsable or negative value becomes 0, which returns at once. Interruptions are
	 * traced and ignored.
	 */
	public static void putToSleep() {
		debug.entry("KLMLOCKS", CLASS_NAME, "putToSleep");

		// get timeout value from config file
		long timeout = 0;
		if (config == null) {
			debug.trace("KLMLOCKS", CLASS_NAME, "putToSleep", "getConfig");
			getConfig();
		}
		if (config != null) {
			String timeoutStr = null;
			try {
				timeoutStr = (String) config.get("sleep.time");
			} catch (KLMException ex) {
				debug.trace("KLMLOCKS", CLASS_NAME, "putToSleep", ex);
			}
			if (timeoutStr != null) {
				debug.trace("KLMLOCKS", CLASS_NAME, "putToSleep", "sleep.time value is " + timeout + " seconds");
				try {
					timeout = Long.parseLong(timeoutStr);
				} catch (NumberFormatException ex) {
					debug.trace("KLMLOCKS", CLASS_NAME, "putToSleep()", ex);
					timeout = 0;
				}
				if (timeout < 0) {
					timeout = 0;
				}
			}
		}
		try {
			debug.trace("KLMLOCKS", CLASS_NAME, "putToSleep", "call sleep");
			Thread.sleep(timeout * 1000);
			debug.trace("KLMLOCKS", CLASS_NAME, "putToSleep", "wake up");
		} catch (Exception ex) {
			debug.trace("KLMLOCKS", CLASS_NAME, "putToSleep", ex);
		}
		debug.exit("KLMLOCKS", CLASS_NAME, "putToSleep");
	}
 
	/**
	 * Copies the non-date attributes of the key being rekeyed onto the new key: usage, algorithm,
	 * length, type, custom and grouping attributes, owner, device types, password, fresh flag and
	 * keystore membership. Dates are left to setDeltaRekey.
	 */
	public static void rekeyMerge(KLMKey newKey, KLMKey originalKey) {
		newKey.setUsageMask(originalKey.getUsageMask());
		newKey.setAlgorithm(originalKey.getAlgorithm());
		newKey.setLength(originalKey.getLength());
		
		newKey.setObjectType(originalKey.getObjectType());
		
		ApplicationSpecificInformation asi = originalKey.getApplicationSpecificInformation();
		if (asi != null) {
			newKey.addApplicationSpecificInformation(asi);          // may be null
		}

		// Custom attributes are copied one by one so that the three simulation attributes named
		// below can be left out of the new key.
		HashMap<String, Custom> customMap = originalKey.getCustoms();
		if (customMap != null) {                                   // may be null
			Iterator<Custom> iter =  customMap.values().iterator();
			
			while (iter.hasNext()) {
				Custom nextC = iter.next();
				String nextCName = nextC.getAttributeName();
				                              // Strip out SIMs for FRESH and RNG and KEY LOCATION
				if (!((Attribute.Types.FRESH_SIMULATION.getName().equals(nextCName)) ||
					  (Attribute.Types.RNG_SIMULATION.getName().equals(nextCName)) ||
					  (Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName().equals(nextCName)))) {
					newKey.addCustom(nextC);
				}
			}
		}
		
		AlternativeName altName = originalKey.getAlternativeNames();
		if (altName != null) {
			newKey.addAlternativeName(altName);             // may be null
		}

		ObjectGroup og = originalKey.getObjectGroups();
		if (og != null) {                          // may be null
			newKey.addObjectGroup(og);
		}

		Parameters parms = originalKey.getParameters();
		if (parms != null) {                            // may be null
			newKey.addParameters(parms);                          
		}

		UsageLimits ul = originalKey.getUsageLimits();
		if (ul != null) {								// may be null
			newKey.setUsageLimits(ul);
		}

		newKey.setOwner(originalKey.getOwner());
		
		Collection<String> kgids = originalKey.getKeyGroupIDs();
		if (kgids != null) {
			newKey.setKeyGroupIDs(kgids);
		}
		
		newKey.setDeviceTypes(originalKey.getDeviceTypes());
		// NOTE: the name is not merged
		newKey.setPassword(originalKey.getPassword());
		newKey.setFresh(originalKey.getFreshYesNo());
		newKey.setKeyStoreNames(originalKey.getKeyStoreNames());
		newKey.setKeyStoreUuids(originalKey.getKeyStoreUuids());
		
		return;
	}	
		
	/**
	 * Sorts the rekey request's attributes into an OkRekeyAttrs; only the four date types are
	 * allowed. If an attribute type appears twice, the later one replaces the earlier, and an
	 * empty array gives an empty result.
	 */
	public static OkRekeyAttrs rekeyFilterAndFind(Integer offset, Attribute [] attrs) throws KLMException {
		final String METHOD_NAME = "rekeyFilterAndFind";
		OkRekeyAttrs response = new OkRekeyAttrs();
		
		//
		// Malformed cases:
		//     Activation+OFFSET                 BAD
		//     IF OFFSET THEN 
		//		  [Activation|Deactivation|ProcessStart|ProtectStop] then BAD
		//     any other attribute               BAD
		//
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i] instanceof Activation) {
				if (offset != null) {
					debug.trace("klmapi",CLASS_NAME, METHOD_NAME, "bad input...rekey with offset AND these attributes..." + attrs[i]);
					throw new InvalidMessageException();
				}
				response.addActivation((Activation)attrs[i]);
			} else if (attrs[i] instanceof Deactivation) {
				if (offset != null) {
					debug.trace("klmapi",CLASS_NAME, METHOD_NAME, "bad input...rekey with offset AND these attributes..." + attrs[i]);
					throw new InvalidMessageException();
				}
				response.addDeactivation((Deactivation)attrs[i]);
			} else if (attrs[i] instanceof ProcessStart) {
				if (offset != null) {
					debug.trace("klmapi",CLASS_NAME, METHOD_NAME, "bad input...rekey with offset AND these attributes..." + attrs[i]);
					throw new InvalidMessageException();
				}
				response.addProcessStart((ProcessStart)attrs[i]);
			} else if (attrs[i] instanceof ProtectStop) {
				if (offset != null) {
					debug.trace("klmapi",CLASS_NAME, METHOD_NAME, "bad input...rekey with offset AND these attributes..." + attrs[i]);
					throw new InvalidMessageException();
				}
				response.addProtectStop((ProtectStop)attrs[i]);
			} else {
				debug.trace("klmapi",CLASS_NAME, METHOD_NAME, "bad input...rekey with this illegal attribute..." + attrs[i].getAttributeName());
				throw new InvalidFieldException();
			}
		}
		return response;
	}

	
	/**
	 * Builds a new holder that takes each date from mostSpecific when set, else from moreGeneral;
	 * a date missing from both stays null, and neither input is changed.
	 */
	public static OkRekeyAttrs merge(OkRekeyAttrs mostSpecific, OkRekeyAttrs moreGeneral) {
		OkRekeyAttrs response = new OkRekeyAttrs();
		Activation      activate   = mostSpecific.getActivation();
		if (activate == null)   activate      = moreGeneral.getActivation();
		Deactivation    deactivate = mostSpecific.getDectivation();
		if (deactivate == null) deactivate    = moreGeneral.getDectivation();
		ProcessStart    processStart = mostSpecific.getProcessStart();
		if (processStart == null) processStart = moreGeneral.getProcessStart();
		ProtectStop     protectStop = mostSpecific.getProtectStop();
		if (protectStop == null) protectStop  = moreGeneral.getProtectStop();
		
		response.addActivation(activate);
		response.addDeactivation(deactivate);
		response.addProcessStart(processStart);
		response.addProtectStop(protectStop);
		
		return response;
	}

	/**
	 * Holder for at most one of each rekey date attribute; the adders are package-private, so only
	 * classes in this package fill it, and each add replaces the previous value.
	 */
	public static class OkRekeyAttrs {
		private Activation   activation;
		private Deactivation deactivation;
		private ProcessStart processStart;
		private ProtectStop  protectStop;

		
		void addActivation(Activation aActivation) {
			activation = aActivation;
		}
		
		void addDeactivation(Deactivation aDeactivation) {
			deactivation = aDeactivation;
		}
	
		void addProcessStart(ProcessStart aProcessStart) {
			processStart = aProcessStart;
		}
		
		void addProtectStop(ProtectStop aProtectStop) {
			protectStop = aProtectStop;
		}
		
		public Activation getActivation() {
			return activation;
		}
		
		/**
		 * Returns the deactivation attribute; callers use this spelling of the name.
		 */
		public Deactivation getDectivation() {
			return deactivation;
		}
		
		public ProcessStart getProcessStart() {
			return processStart;
		}
		
		public ProtectStop getProtectStop() {
			return protectStop;
		}	
	}
	
	/**
	 * Rekey with an offset: the new activation is now + offset, and the other dates move by the
	 * same delta as activation. For example oldAct 1000, now 5000, offset 200 give newAct 5200 and
	 * delta 4200, so a deactivation at 9000 becomes 13200 (all in ms since the epoch).
	 */
	public static void setDeltaRekey(KLMKey originalKey, KLMKey newKey, long now, long offset) throws KLMException {
		//
		//      Original Key       New Key
		//      ------------	   -------------
		//      Initial          ->   Initial           (REKEY_TS - Now)
		//      Original         ->   Original          (REKEY_TS - Now)
		//      Activation       ->   Activation        (Now + offset)
		//		DeActivation     ->   DeActivation      (Now + offset + CurrentDelta)
		//		ProcessStart     ->   ProcessStart      (Now + offset + CurrentDelta)
		//		ProtectStop      ->   ProtectStop       (Now + offset + CurrentDelta)
		//
		
		Activation originalActivation = originalKey.getActivation();
		// Without an original activation date there is no base for the delta, so the rekey is
		// refused with IllegalOperationException.
		if (originalActivation == null) {
			debug.trace("klmapi", CLASS_NAME, "setDeltaRekey", "bad input...rekey with offset, but original key did NOT have an ActivationDate");
			throw new IllegalOperationException();
		}
		long oldActTime = originalActivation.getValue().getDate().getTime();
		
		newKey.setInitial(new Initial(new Date(now)));
		newKey.setOriginalCreation(new OriginalCreation(new Date(now)));
		
		//
		// the other dates are shifted by the same delta as the activation date
		//
		long newActTime = now + offset;
		long deltaTime = newActTime - oldActTime;
		
		newKey.setActivation(new Activation(new Date(newActTime)));
		
		ProcessStart ps1 = originalKey.getProcessStart();
		// Dates the original key lacks stay unset on the new key rather than being derived from
		// the activation.
		if (ps1 != null) {
			long psTime = ps1.getValue().getDate().getTime();
			newKey.setProcessStart(new ProcessStart(new Date(psTime + deltaTime)));
		}
		
		ProtectStop pstop1 = originalKey.getProtectStop();
		if (pstop1 != null) {
			long psTime = pstop1.getValue().getDate().getTime();
			newKey.setProtectStop(new ProtectStop(new Date(psTime + deltaTime)));
		}
		
		Deactivation deact1 = originalKey.getDeactivation();
		if (deact1 != null) {
			
			long daTime = deact1.getValue().getDate().getTime();
			newKey.setDeactivation(new Deactivation(new Date(daTime + deltaTime)));
		}	
		return;
	}

	/**
	 * Each of the four dates is taken from attrs if present, else from the original key; a date
	 * missing from both is set to null on the new key.
	 */
	public static void setDeltaRekey(KLMKey originalKey, KLMKey newKey, OkRekeyAttrs attrs) throws KLMException {
		//
		// Dates given in attrs win; otherwise the original key's dates are kept.
		//
		
		Activation      activate    = attrs.getActivation();
		if (activate == null) activate = originalKey.getActivation();
		newKey.setActivation(activate);
		
		Deactivation    deactivate  = attrs.getDectivation();
		if (deactivate == null) deactivate = originalKey.getDeactivation();
		newKey.setDeactivation(deactivate);
		
		ProcessStart    pStart      = attrs.getProcessStart();
		if (pStart == null) pStart = originalKey.getProcessStart();
		newKey.setProcessStart(pStart);
		
		ProtectStop     pStop       = attrs.getProtectStop();
		if (pStop == null) pStop = originalKey.getProtectStop();
		newKey.setProtectStop(pStop);
		
		return;
	}

	/**
	 * Instance method, unlike the rest of the class. Loads each named template, merging later
	 * templates into the first; a missing template raises ItemNotFoundException CTGKM1503E, and
	 * other load errors are traced and end in the same exception. Template attributes pass through
	 * a filter before the caller's attrs are merged on top.
	 */
	public SetAndList combineTemplatesAttrs(Name[] templateNames, Attribute[] attrs) throws ItemNotFoundException, TklmDataStoreException {
		final String methodName = "combineTemplatesAttrs(Name[], Attribute[])";
		TreeSet<String> givenAttrs = new TreeSet<String>();
		ArrayList<Attribute> list = new ArrayList<Attribute>();
		KMIPObject kmipObject = null;
		if (templateNames != null) {
			for (int i = 0; i < templateNames.length; i++) {
				KMIPObject tempKmipObject = null;
				try {
					tempKmipObject = getKMIPDataStore().getTemplate(templateNames[i]);
					debug.trace("klmapi", CLASS_NAME, methodName, "template looks like " + tempKmipObject);
				} catch (ObjectDoesNotExistException odnee) {
					throw new ItemNotFoundException("CTGKM1503E", new Object[] {templateNames[i]});
				} catch (KLMException ke) {
					debug.trace("klmapi", CLASS_NAME, methodName, ke);
				}
				if (tempKmipObject == null) {
					throw new ItemNotFoundException("CTGKM1503E", new Object[] {templateNames[i]});
				}
				if (kmipObject != null) {
					kmipObject.merge(tempKmipObject);
				} else {
					kmipObject = tempKmipObject;
				}
			}
		}

		// take over the template attributes, except those the server sets itself
		KMIPObject kmipObject2 = new KMIPObject();
		if (kmipObject != null) {
			Set<Map.Entry<String, Attribute>> attrSet = kmipObject.getAttributeMap().entrySet();
			Iterator<Map.Entry<String, Attribute>> ite = attrSet.iterator();
			while (ite.hasNext()) {
				Attribute attr = ite.next().getValue();
				// Server-managed attributes, including Name, are dropped from the templates so a
				// template cannot set the new object's identity, state or dates.
				if (!attr.getAttributeName().equals(Attribute.Types.UNIQUE_IDENTIFIER.getName())
						&& !attr.getAttributeName().equals(Attribute.Types.NAME.getName())
						&& !attr.getAttributeName().equals(Attribute.Types.OBJECT_TYPE.getName())
						&& !attr.getAttributeName().equals(Attribute.Types.STATE.getName())
						&& !attr.getAttributeName().equals(Attribute.Types.INITIAL_DATE.getName())
						&& !attr.getAttributeName().equals(Attribute.Types.ORIGINAL_CREATION_DATE.getName())
						&& !attr.getAttributeName().equals(Attribute.Types.ARCHIVE_DATE.getName())
						&& !attr.getAttributeName().equals(Attribute.Types.KEY_VALUE_LOCATION.getName())
						&& !attr.getAttributeName().equals(Attribute.Types.LAST_CHANGED_DATE.getName())) {
					kmipObject2.merge(new Attribute[] {attr});
				}
			}
		}
		debug.trace("klmapi", CLASS_NAME, methodName, "merged templates to " + kmipObject2);
		if (attrs != null) {
			kmipObject2.merge(attrs);
		}
		debug.trace("klmapi", CLASS_NAME, methodName, "merged templates and attributes to " + kmipObject2);
		Set<Map.Entry<String, Attribute>> attrSet = kmipObject2.getAttributeMap().entrySet();
		Iterator<Map.Entry<String, Attribute>> ite = attrSet.iterator();
		while (ite.hasNext()) {
			Attribute attr = ite.next().getValue();
			// The final filter does not exclude Name, so a Name given in attrs reaches the result
			// while one from a template was already removed above.
			if (!attr.getAttributeName().equals(Attribute.Types.UNIQUE_IDENTIFIER.getName())
					&& !attr.getAttributeName().equals(Attribute.Types.OBJECT_TYPE.getName())
					&& !attr.getAttributeName().equals(Attribute.Types.STATE.getName())
					&& !attr.getAttributeName().equals(Attribute.Types.INITIAL_DATE.getName())
					&& !attr.getAttributeName().equals(Attribute.Types.ORIGINAL_CREATION_DATE.getName())
					&& !attr.getAttributeName().equals(Attribute.Types.ARCHIVE_DATE.getName())
					&& !attr.getAttributeName().equals(Attribute.Types.KEY_VALUE_LOCATION.getName())
					&& !attr.getAttributeName().equals(Attribute.Types.LAST_CHANGED_DATE.getName())) {
				givenAttrs.add(attr.getAttributeName());
				list.add(attr);
			}
		}
		// Returns the kept attribute names as a sorted set together with the attributes in map
		// iteration order.
		return new SetAndList(givenAttrs, list);
	}

	/**
	 * Pairs the sorted attribute-name set with the attribute list; the constructor copies both
	 * inputs into its own collections, and getSet and getTreeSet return the same tree.
	 */
	static class SetAndList {
		TreeSet<String> thisTree = new TreeSet<String>();
		List<Attribute> thisList;

		SetAndList(Set<String> tree, List<Attribute> list) {
			thisTree.addAll(tree);
			thisList = new ArrayList<Attribute>();
			thisList.addAll(list);
		}

		Set<String> getSet() {
			return thisTree;
		}

		TreeSet<String> getTreeSet() {
			return thisTree;
		}

		List<Attribute> getList() {
			return thisList;
		}
	}

	/**
	 * Uses the first value of the KMIP Name as alias if no key in the keystore has it; otherwise
	 * audits the clash and generates aliases from the session until one is free, auditing each
	 * clash.
	 */
	public static String chooseAnAlias(Name kmipName, KLMUserSession context, KLMKeyStore kks) throws KLMException {
		final String methodName = "chooseAnAlias";
		String alias = null;
		DuplicateNameException firstDne = null;
		boolean inUseAlready = true;
		if (kmipName != null) {
			Iterator<IndexedAttributeValue> iter = kmipName.getIterator();
			Name.NameValue nv = (Name.NameValue) iter.next().getAVI();
			alias = nv.getName();
			KLMKey[] arrKlmKey = getDataStore().lookupKeyByAlias(alias, kks.getKeyStoreName());
			if (arrKlmKey != null && arrKlmKey.length > 0) {
				inUseAlready = true;
			} else {
				inUseAlready = false;
			}
			if (inUseAlready) {
				debug.trace("klmapi", CLASS_NAME, methodName, "alias from Name " + alias + " in use already");
				// The clash is audited but not thrown; the first DuplicateNameException is kept
				// for the error raised after the loop.
				firstDne = createDNEAndAudit(APIUtil.class, alias, kks);
				alias = null;
			}
		}
		// generate aliases until one is not in use yet
		while (alias == null) {
			alias = AliasHelper.klmUserSessionToKeyAlias(context, null);
			KLMKey[] arrKlmKey = getDataStore().lookupKeyByAlias(alias, kks.getKeyStoreName());
			if (arrKlmKey != null && arrKlmKey.length > 0) {
				inUseAlready = true;
			} else {
				inUseAlready = false;
			}
			if (!inUseAlready) {
				break;
			}
			debug.trace("klmapi", CLASS_NAME, methodName, "random alias " + alias + " in use already");
			DuplicateNameException thisDne = createDNEAndAudit(APIUtil.class, alias, kks);
			if (firstDne == null) {
				firstDne = thisDne;
			}
			alias = null;
		}
		if (alias == null) {
			throw new InvalidFieldException(firstDne.getMessageID(), firstDne.getTokens());
		}
		return alias;
	}

	/**
	 * Builds a duplicate-name exception with the alias as object name and the localized CTGKM0733I
	 * text as object type, records it as a key-management failure of action "addKeyStoreEntry",
	 * and returns it without throwing.
	 */
	public static DuplicateNameException createDNEAndAudit(Object caller, String collisionAlias, KLMKeyStore kks) {
		DuplicateNameException dne = new DuplicateNameException();
		dne.setObjectName(collisionAlias);
		dne.setObjectType(new KLMException("CTGKM0733I").getLocalizedMessage());
		auditKeyMgmtEventFailure(caller, "addKeyStoreEntry", collisionAlias, kks.getKeyStoreName(), dne);
		return dne;
	}

	/**
	 * Delegates to Crypto bound to the keystore to generate numberOfKeys secret keys of the given
	 * algorithm and size.
	 */
	public static SecretKey[] doGenBatchSecretKey(int numberOfKeys, String keyAlgName, int keysize, KLMKeyStore klmStore) throws KLMException {
		Crypto crypto = new Crypto(klmStore);
		return crypto.generateSecretKeys(keyAlgName, keysize, numberOfKeys);
	}

	/**
	 * Computes a SHA-256 digest and adds it to the object, plus a second Digest instance to
	 * serverSuppliedAttrs when that list is given.
	 */
	public static void recordDigest(Key jceKey, byte[] digestableBytes, KMIPObject kObj, ArrayList<Attribute> serverSuppliedAttrs, KLMKeyStore ks) throws KLMException {
		// when raw bytes are given, those are digested instead of the key
		Object digestSource = jceKey;
		if (digestableBytes != null) {
			digestSource = new RawSecretKey(digestableBytes);
		}
		byte[] digestBytes = new Crypto(ks).computeDigest((Key) digestSource, HashAlgorithmType.SHA256.name());
		// Fills in a missing key format before it is stored in the digest: SECRET_DATA objects
		// become OPAQUE; KLMKey objects with a JCE key become PKCS8 for private keys, X509 for
		// public keys and RAW otherwise.
		if (kObj.getKeyFormat() == null && kObj.getObjectType() != null) {
			if (kObj.getObjectType().getObjectType() == ObjectType.ObjectTypes.SECRET_DATA) {
				kObj.setKeyFormat(KeyFormat.OPAQUE);
			} else if (kObj instanceof KLMKey && jceKey != null) {
				if (jceKey instanceof PrivateKey) {
					kObj.setKeyFormat(KeyFormat.PKCS8);
				} else if (jceKey instanceof PublicKey) {
					kObj.setKeyFormat(KeyFormat.X509);
				} else {
					kObj.setKeyFormat(KeyFormat.RAW);
				}
			}
		}
		KeyFormat kf = kObj.getKeyFormat();
		// Objects that still have no format are recorded with UNUSED; the digest stores the
		// format's ordinal.
		if (kf == null) {
			kf = KeyFormat.UNUSED;
		}
		Digest digest = new Digest(HashAlgorithmType.SHA256.name(), digestBytes, kf.ordinal());
		kObj.addDigest(digest);
		if (serverSuppliedAttrs != null) {
			serverSuppliedAttrs.add(new Digest(HashAlgorithmType.SHA256.name(), digestBytes, kf.ordinal()));
		}
	}

	/**
	 * Sets the key format only for secret keys it recognizes; any other key leaves vKey's existing
	 * format untouched.
	 */
	public static void recordFormat(Key jceKey, KLMKey vKey) throws KLMException {
		KeyFormat format = KeyFormat.UNUSED;
		if (jceKey instanceof SecretKey) {
			// The specific key classes are tested before the RAW format string, so an opaque or
			// secret-data key is tagged OPAQUE even if its getFormat returns "RAW".
			if (jceKey instanceof OpaqueSecretKey) {
				format = KeyFormat.OPAQUE;
			} else if (jceKey instanceof SecretDataSecretKey) {
				format = KeyFormat.OPAQUE;
			} else if (jceKey instanceof TransparentSecretKey) {
				format = KeyFormat.TRANSPARENT_SYMMETRIC;
			} else if ("RAW".equalsIgnoreCase(jceKey.getFormat())) {
				format = KeyFormat.RAW;
			}
		}
		if (format != KeyFormat.UNUSED) {
			vKey.setKeyFormat(format);
		}
	}
}
