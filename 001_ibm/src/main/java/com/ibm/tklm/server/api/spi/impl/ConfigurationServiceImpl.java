/*
 * Validates and applies configuration changes at two levels: global properties, read through a
 * shared Config and written through a KSConfigInterface, and per-device-type attributes kept in
 * the data store. The public update and delete methods check the caller's permission with the
 * authorization service first, then take the global path when the device type is null and the
 * device-type path otherwise. Global updates trim the value, pass it through a per-parameter
 * validator picked by a code from ConfigParams.paramNames, and then write it while holding the
 * backup/restore read lock and the config write lock. Device-type changes hold the device write
 * lock instead and validate key-group and certificate references against stored keys and
 * certificates. Config and ksConfig are static, so every instance shares them, and each change
 * records a success or failure audit event.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ConfigMgmt_Event;
import com.ibm.tklm.common.audit.SecurityEventHandlerSpi;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMConfigException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSConfigInterface;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.keyserver.ekm.keystore.KeyStoreLoader;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMConfig;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ConfigurationServiceImpl {

	private static final String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ConfigImpl";
	/**
	 * Status codes returned by ksConfig for update and delete: 1 means failure and 2 means the
	 * change takes effect only after a restart; deleteConfigEntry also handles 0 as plain success
	 * and 4 as a read-only property.
	 */
	final int KSCONFIG_STATUS_FAIL = 1;
	final int KSCONFIG_STATUS_RESTART_APP = 2;
	/**
	 * Public status code that deleteConfigEntry turns into CTGKM0555E with a warning trace, since
	 * the property may not be removed.
	 */
	public static final int KSCONFIG_STATUS_NO_DELETE_DEFAULT_PROP = 3;

	/**
	 * Shared reader of current property values, used by getAttributeValue and by the port-conflict
	 * checks; it stays null until some constructor's init call succeeds.
	 */
	private static Config config = null;
	/**
	 * Shared writer used by updateConfig and deleteConfigEntry; while it is null, an update
	 * resolves to the failure status and a delete throws CTGKM0603E.
	 */
	private static KSConfigInterface ksConfig = null;

	private final static String CLASS_NAME = ConfigServiceImpl.class.getName();
	/**
	 * Property read by validateProperties; certificate activation and deactivation dates are
	 * enforced only when its value equals "true", ignoring case.
	 */
	private final static String CERTVALIDATE = "cert.valiDATE";

	private static KMSDebug debug = APIUtil.getDebug();
	private static Audit audit = APIUtil.getAudit();
	/**
	 * Authorization service used by both public entry points for every permission check; it is set
	 * per instance in the constructor.
	 */
	private AuthorizationService authService;
	/**
	 * Data store used by validateProperties to resolve a device type id when it assigns a device
	 * type to a certificate.
	 */
	private DataStoreLocal dataStore;

	public ConfigurationServiceImpl() throws KLMException {
		// The shared Config is built only while config is still null, so normally just the first
		// constructor does the work; an init failure is traced and audited rather than thrown,
		// which leaves config null so the next constructor tries again.
		if (config == null) {
			try {
				Config cfg = Config.getInstance(CONFIG_IMPL_CLASS);
				cfg.init();
				// Assigned only after init returns, so other instances never see a Config whose
				// init failed.
				config = cfg;
				// ksConfig is fetched only on a successful init, and only if no earlier instance
				// already set it.
				if (ksConfig == null) {
					ksConfig = KSConfigInterface.getInstance();
				}
			} catch (KLMException e) {
				trace(Level.WARNING, CLASS_NAME, "ctor Exception: "
						+ e.getMessage(), e);
				auditFailure("register", CLASS_NAME, e);
			}
		}

		try {
			// A failure to obtain the authorization service is printed and construction continues
			// without it.
			try {
				authService = ServiceFactory.getAuthorizationService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Unlike the steps above, a data-store lookup failure is traced and rethrown, so the
			// constructor fails.
			dataStore = APIUtil.getDataStore();
		} catch (KLMException ex) {
			debug.trace("klmapi", CLASS_NAME,
					"ConfigServiceImpl()", ex);
			throw ex;
		}
	}

	/**
	 * Returns the current value as its toString form, or null when the property is unset; callers
	 * cast the result to String. On error the failure is audited and rethrown as a
	 * KLMConfigException that keeps the inner message ID and tokens if present, else CTGKM0602E
	 * naming the attribute.
	 */
	public Object getAttributeValue(String attrType) throws KLMConfigException {
		try {
			Object value = config.get(attrType);
			// The traced value goes through getNonPasswordValue, so password and pin values never
			// reach the trace in clear.
			trace(Level.FINE, "getAttributeValue", attrType + " = "
					+ getNonPasswordValue(attrType, value));
			return value == null ? null : value.toString();
		} catch (KLMException e) {
			trace(Level.FINE, "getAttributeValue", "Config.get(\"" + attrType
					+ "\") error: \n" + e.getMessage());

			auditFailure("retrieve", "getAttributeValue", e);

			if (e.getMessageID() != null) {
				trace(Level.WARNING, "getAttributeValue(String)",
						"internal exception has message ID");
				throw new KLMConfigException(e.getMessageID(), e.getTokens());
			}

			throw new KLMConfigException("CTGKM0602E", new Object[] { attrType },
					e);
		}
	}

	/**
	 * Validates cipher suite.
	 * 
	 * @param attributeValue
	 *            , attribute value of property
	 *            "TransportListener.ssl.ciphersuites".
	 * @throws Exception
	 */
	private void validateCipherSuite(String attributeValue) throws Exception {
		// Builds an SSL context from the configured keystore's key and trust managers, then
		// requires each listed cipher suite to be among that context's default cipher suites;
		// every rejection is thrown as a KLMConfigException.
		debug.entry("klmapi", "ConfigUpdateEntry",
				"validateCipherSuite");

		KeyManager[] kms = null;
		TrustManager[] tms = null;

		try {
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateCipherSuite", "Loading key managers");

			// Get key manager
			KeyStoreLoader ksloader = KeyStoreLoader.getInstance();
			KeyStoreServiceImpl keyStoreService = new KeyStoreServiceImpl();
			// The keystore name comes from the shared config; when it is not set the check stops
			// with CTGKM3078E before any manager is loaded.
			String keystore = (String) getAttributeValue("config.keystore.name");
			if (keystore == null) {
				throw new KLMConfigException("CTGKM3078E");
			}
			KLMKeyStore store = keyStoreService.getKeyStoreByName(keystore);
			// The store is looked up by the configured name only to get its password; the loader
			// itself is given the fixed name "TapeKS" both here and for the trust managers.
			kms = ksloader.loadKeyManagers("TapeKS", store.getKeyStorePwd());

			// Null manager arrays are only traced and not treated as errors; SSLContext.init
			// accepts null arrays, so validation continues.
			if (kms != null) {
				debug.trace("klmapi", "ConfigUpdateEntry",
						"validateCipherSuite", "found key managers");
			} else {
				debug.trace("klmapi", "ConfigUpdateEntry",
						"validateCipherSuite",
						"ERROR key managers cann not be loaded");
			}

			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateCipherSuite", "Loading trust managers");

			// Get trust manager(s)
			tms = ksloader.loadTrustManagers("TapeKS");

			if (tms != null) {
				debug.trace("klmapi", "ConfigUpdateEntry",
						"validateCipherSuite", "found trust managers");
			} else {
				debug.trace("klmapi", "ConfigUpdateEntry",
						"validateCipherSuite", "trust managers cannot be loaded");
			}
		} catch (KLMConfigException e) {
			throw e;
		} catch (KLMException e) {
			debug.trace("klmapi", "ConfigUpdateEntry",
					"init", e);
			throw new KLMConfigException(e.getMessageID());
		}

		// Get the context
		SSLContext context = null;

		// Default
		String protocol = (String) getAttributeValue("TransportListener.ssl.protocols");

		// Only "SSL" or "TLS" in any case is kept as the protocol; null or any other setting
		// becomes "SSL_TLS", so a stored "SSL_TLSv2" builds an "SSL_TLS" context here.
		if (protocol == null) {
			protocol = "SSL_TLS";
		} else {
			// Resolve protocol
			if (protocol.equalsIgnoreCase("SSL")
					|| protocol.equalsIgnoreCase("TLS")) {
				protocol = protocol;
			} else {
				protocol = "SSL_TLS";
			}
		}

		try {
			// Any failure to get or initialise the context with the named JSSE provider is traced
			// and reported as CTGKM3080E, whatever the underlying cause.
			context = SSLContext.getInstance(protocol, "IBMJSSE2");
			context.init(kms, tms, null);
		} catch (Exception ex) {
			debug.trace("klmapi", "ConfigServiceImpl",
					"validateCipherSuite", ex);
			throw new KLMConfigException("CTGKM3080E");
		}

		// Validate
		String[] cipherAttrValue = null;

		// JSSE_ALL skips the per-suite check, but only after the context has been built, so
		// keystore and provider errors still surface for it.
		if (attributeValue.equalsIgnoreCase("JSSE_ALL")) {
			debug.exit("klmapi", "ConfigUpdateEntry",
					"validateCipherSuite");
			return;
		}

		String delim = ",";

		// The delimiter is a semicolon only when one appears after the first character, otherwise
		// a comma; for example "A;B,C" yields the two tokens "A" and "B,C".
		if (attributeValue.indexOf(";") > 0) {
			delim = ";";
		}

		StringTokenizer st = new StringTokenizer(attributeValue, delim);

		// The array is sized from countTokens before any token is consumed, so it exactly fits the
		// loop below.
		cipherAttrValue = new String[st.countTokens()];

		int cipherAttrCount = 0;

		while (st.hasMoreTokens()) {
			cipherAttrValue[cipherAttrCount++] = st.nextToken();
		}

		// Default
		int cipherAttrFound = 0;

		// Get the default cipher suites
		String[] cipher_suites = context.getSocketFactory()
				.getDefaultCipherSuites();

		// Matching attribute value with cipher suites enabled
		for (int i = 0; i < cipherAttrValue.length; i++) {
			boolean found = false;
			String cav = cipherAttrValue[i];

			// Compare using the SSL prefix instead of the TLS prefix
			if (cav.startsWith("TLS")) {
				// For example "TLS_RSA_WITH_AES_128_CBC_SHA" is compared as
				// "SSL_RSA_WITH_AES_128_CBC_SHA", so an entry with a TLS prefix matches only a
				// default suite spelled with the SSL prefix.
				cav = "SSL" + cav.substring(3);
			}

			for (int j = 0; j < cipher_suites.length && !found; j++) {
				if (cav.equalsIgnoreCase(cipher_suites[j])) {
					found = true;
					cipherAttrFound++;

					debug.trace("klmapi",
							"ConfigUpdateEntry", "validateCipherSuite",
							"cipher suite match!");
				}
			}
		}

		// Not found
		if (cipherAttrFound != cipherAttrValue.length) {
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateCipherSuite",
					"One or more cipher suites did not match");
			throw new KLMConfigException("CTGKM3081E",
					new Object[] { attributeValue });
		}

		debug.exit("klmapi", "ConfigUpdateEntry",
				"validateCipherSuite");
	}

	/**
	 * Validates success failure values.
	 * 
	 * @param attributeName
	 *            , attribute name.
	 * @param attributeValue
	 *            , attribute value.
	 * @throws KLMConfigException
	 */
	private void validateSuccessFailure(String attributeName,
			String attributeValue) throws KLMConfigException {

		// Accepts "success" or "failure" alone, ignoring case, or a list of only those words
		// joined by semicolons or commas; the delimiter must appear after the first character.
		if (attributeValue.equalsIgnoreCase("success")
				|| attributeValue.equalsIgnoreCase("failure")) {
			// It is ok
		} else {
			StringTokenizer st = null;

			// Semicolons win over commas, so "success;failure,success" splits into "success" and
			// "failure,success" and is rejected.
			if (attributeValue.indexOf(';') > 0) {
				st = new StringTokenizer(attributeValue, ";");
			} else if (attributeValue.indexOf(',') > 0) {
				st = new StringTokenizer(attributeValue, ",");
			}

			if (st != null) {
				// The first token that is neither word throws CTGKM3077E naming the attribute, not
				// the value.
				while (st.hasMoreElements()) {
					String temp = st.nextToken();
					debug.trace("klmapi",
							"ConfigUpdateEntry", "validateSuccessFailure",
							"a token is " + temp);

					if (temp.equalsIgnoreCase("success")
							|| temp.equalsIgnoreCase("failure")) {
						continue;
					}

					throw new KLMConfigException("CTGKM3077E",
							new Object[] { attributeName });
				}
			} else {
				// both not found
				throw new KLMConfigException("CTGKM3077E",
						new Object[] { attributeName });
			}
		}
	}

	/**
	 * Validates event type values.
	 * 
	 * @param attributeValue
	 *            .
	 * @throws KLMConfigException
	 */
	private void validateEventTypes(String attributeValue)
			throws KLMConfigException {
		// Lowercasing first makes every comparison below case-insensitive, and the lowered value
		// is what error messages carry.
		String eventTypes = attributeValue.toLowerCase();
		StringTokenizer st = null;

		// Same delimiter rule as the success/failure check: a semicolon or comma counts only after
		// the first character.
		if (eventTypes.indexOf(';') > 0) {
			st = new StringTokenizer(eventTypes, ";");
		} else if (eventTypes.indexOf(',') > 0) {
			st = new StringTokenizer(eventTypes, ",");
		}

		if (st != null) {
			// The token count lets "none" stand only alone: "none," has one token and passes,
			// while "none,all" has two and is rejected with the whole value.
			int count = st.countTokens();

			while (st.hasMoreElements()) {
				String temp = st.nextToken();
				debug.trace("klmapi", "ConfigUpdateEntry",
						"validateEventTypes", "a token is " + temp);

				if (temp.equals("authentication") || temp.equals("all")
						|| temp.equals("authorization")
						|| temp.equals("runtime")
						|| temp.equals("audit_management")
						|| temp.equals("configuration_management")
						|| temp.equals("resource_management")
						|| temp.equals("key_management")
						|| temp.equals("authorization_terminate")) {
					continue;
				} else if (temp.equals("none")) {
					if (count > 1) {
						throw new KLMConfigException("CTGKM3076E",
								new Object[] { eventTypes });
					}
				} else {
					// Any token outside the known event types is rejected, and the message names
					// that token.
					throw new KLMConfigException("CTGKM3076E",
							new Object[] { temp });
				}
			}

		} else {
			// Without a delimiter the whole value must be exactly one known type or "none".
			if (eventTypes.equals("authentication") || eventTypes.equals("all")
					|| eventTypes.equals("authorization")
					|| eventTypes.equals("runtime")
					|| eventTypes.equals("audit_management")
					|| eventTypes.equals("configuration_management")
					|| eventTypes.equals("resource_management")
					|| eventTypes.equals("key_management")
					|| eventTypes.equals("none")
					|| eventTypes.equals("authorization_terminate")) {
				return;
			}

			throw new KLMConfigException("CTGKM3076E",
					new Object[] { eventTypes });
		}
	}

	/**
	 * Validates audit handler class.
	 * 
	 * @param className
	 *            .
	 * @throws KLMConfigException
	 */
	private void validateAuditClass(String className)
			throws KLMConfigException {
		// Loads the class by name, creates an instance through its public no-argument constructor,
		// and accepts it only if it is a SecurityEventHandlerSpi; not found, not instantiable and
		// wrong type each have their own message ID.
		Class classObj = null;
		Object obj = null;

		try {
			classObj = Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new KLMConfigException("CTGKM3073E",
					new Object[] { className });
		}

		try {
			// Creating the instance runs the class's constructor, so validation executes code from
			// the named class.
			obj = classObj.newInstance();
		} catch (InstantiationException ex) {
			throw new KLMConfigException("CTGKM3074E",
					new Object[] { className });
		} catch (IllegalAccessException ex) {
			throw new KLMConfigException("CTGKM3074E",
					new Object[] { className });
		}

		if (obj instanceof SecurityEventHandlerSpi) {
			return;
		}

		throw new KLMConfigException("CTGKM3075E", new Object[] { className });
	}

	/**
	 * Validates audit handler file name.
	 * 
	 * @param fileName
	 *            .
	 * @throws KLMConfigException
	 */
	private void validateFileName(String fileName) throws KLMConfigException {
		// Checks that a file can be created under the root directory constant: it strips one
		// leading slash, rebases the parent directory onto that root, creates missing directories,
		// and probes by creating and deleting an empty file.
		debug.entry("klmapi", "ConfigUpdateEntry",
				"validateFileName");

		try {
			// For example "/logs/audit.log" becomes "logs/audit.log", whose parent "logs" is later
			// placed under the root directory.
			if (fileName.indexOf("/") == 0) {
				fileName = fileName.substring(1);
				debug.trace("klmapi", "ConfigUpdateEntry",
						"validateFileName", "audit fileName=" + fileName);
			}
			File file = new File(fileName);

			// This existence test and the mkdirs below resolve the relative path against the
			// working directory, before any rebasing onto the root.
			if (!file.exists()) {
				debug.trace("klmapi", "ConfigUpdateEntry",
						"validateFileName", "file does not exist" + fileName);

				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					debug.trace("klmapi",
							"ConfigUpdateEntry", "validateFileName",
							"parent does not exist " + parent);
					parent.mkdirs();
				}
			}

			// With no parent component the file goes straight into the root directory; otherwise
			// the parent is rebased under it.
			String directory = file.getParent();
			fileName = file.getName();
			File dir = null;

			if (directory != null) {
				directory = TKLMUtil.TKLM_ROOT + "/" + directory;
				dir = new File(directory);

				// The KLMException thrown here is not a KLMConfigException, so the generic handler
				// below turns it into CTGKM3069E.
				if (!dir.exists() && !dir.mkdirs()) {
					// error
					throw new KLMException("CTGKM3067E", new Object[] { dir });
				}
			} else {
				directory = TKLMUtil.TKLM_ROOT;
				dir = new File(directory);
			}

			// The probe file is created only when absent and then deleted, so validation leaves no
			// new file behind; an existing regular file is accepted as is.
			File file2 = new File(dir, fileName);
			boolean created = false;
			if (!file2.exists()) {
				try {
					created = file2.createNewFile();
				} catch (Exception ex) {
					debug.trace("klmapi",
							"ConfigUpdateEntry", "validateFileName", ex);
					// Creation errors and a false result from createNewFile report the absolute
					// path of the working-directory-relative file, while the existing-directory
					// case reports the rebased file.
					throw new KLMConfigException("CTGKM3068E",
							new Object[] { file.getAbsolutePath() });
				}

				if (created) {
					// delete the empty file
					boolean deleted = file2.delete();
					debug.trace("klmapi",
							"ConfigUpdateEntry", "validateFileName",
							"delete the file?" + deleted);
				} else {
					throw new KLMConfigException("CTGKM3068E",
							new Object[] { file.getAbsolutePath() });
				}
			} else {
				if (file2.isDirectory()) {
					debug.trace("klmapi",
							"ConfigUpdateEntry", "validateFileName",
							"config file should not be a directory.");
					throw new KLMConfigException("CTGKM3068E",
							new Object[] { file2.getAbsolutePath() });
				}
			}
		} catch (KLMConfigException ex) {
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateFileName", ex);
			throw ex;
		} catch (Exception ex) {
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateFileName", ex);
			throw new KLMConfigException("CTGKM3069E");
		}

		debug.exit("klmapi", "ConfigUpdateEntry",
				"validateFileName");
	}

	/**
	 * Validates alias via system config properties.
	 * 
	 * @param alias
	 *            .
	 * @throws KLMConfigException
	 */
	private void validateCert(String alias, int deviceType)
			throws KLMConfigException {
		// Requires the alias to name a certificate in the configured keystore, of the given device
		// type unless it is CONFLICTED, and not yet deactivated.
		String keystoreName = null;
		CertificateOperationServiceImpl certService = null;

		// Lookup errors are only traced; a missing keystore name then surfaces as CTGKM3071E.
		try {
			certService = new CertificateOperationServiceImpl();
			keystoreName = (String) getAttributeValue("config.keystore.name");
		} catch (KLMException ex) {
			debug.trace("klmapi", "ConfigServiceImpl",
					"validateCert", ex);
		}

		if (keystoreName == null) {
			throw new KLMConfigException("CTGKM3071E");
		}

		KLMKeyStore keyStore = new KLMKeyStore();
		keyStore.setKeyStoreName(keystoreName);

		// check if certificate exists
		KLMCertificate cert = null;

		// A search error is treated the same as no match and ends in CTGKM0567E naming the alias.
		try {
			cert = certService.searchCertificate(alias, keyStore);
		} catch (KLMException ex) {
			debug.trace("klmapi", "ConfigServiceImpl",
					"validateCert", ex);
		}

		if (cert == null) {
			throw new KLMConfigException("CTGKM0567E", new Object[] { alias });
		}

		// device type must match unless the certificate is conflicted
		if (cert.getDeviceType() != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()
			&& cert.getDeviceType() != deviceType) {
			throw new KLMConfigException("CTGKM3072E");
		}

		// Check cert/key is now deactivated
		if (cert.getDeactivationDate().before(new Date())) {
			throw new KLMConfigException("CTGKM3098E");
		}
	}

	/**
	 * Validates properties on device type level: the symmetric key set and the
	 * default drive aliases.
	 * @param attrName
	 *            .
	 * @param attrValue
	 *            .
	 * @throws KLMException
	 */
	private void validateProperties(int devType, String attrName,
			String attrValue) throws KLMException {

		// symmetricKeySet may name either a key group or a key alias; at least one must exist,
		// each one found must belong to this device type, and a group must hold at least one key
		// that is not compromised.
		if (attrName.equalsIgnoreCase("symmetricKeySet")) {
			KLMGroup testGroup = new KLMGroup();
			testGroup.setGroupName(attrValue);
			KLMGroup outGroup = null;

			// look first in device groups
			Collection<KLMGroup> tempGroup = APIUtil.getDataStore()
					.searchGroups(testGroup, true);

			if (tempGroup != null) {
				// take the first matching group
				Iterator devIter = tempGroup.iterator();
				outGroup = (KLMGroup) devIter.next();
			}

			// Keys are searched by alias together with the target device type.
			KLMKey testKey = new KLMKey();
			testKey.setAlias(attrValue);
			testKey.setDeviceType(devType);
			Collection<KLMKey> testOutKey = APIUtil.getDataStore()
					.searchKeysMeta(testKey);

			// Neither a group nor a key with that name means CTGKM1107E with the attribute name
			// and value.
			if (outGroup == null && testOutKey.isEmpty()) {
				throw new KLMException("CTGKM1107E", new Object[] { attrName,
						attrValue });
			} else {
				if (outGroup != null) {
					// key group exists. make sure it has the correct type
					if (outGroup.getDeviceType() != devType) {
						throw new KLMException("CTGKM1108E", new Object[] {
								attrName, attrValue });
					}
				}

				// Only the first key returned is checked for device type; if it differs the result
				// is CTGKM1109E.
				if (!testOutKey.isEmpty()) {
					// name or names exist. make sure device type is correct
					Iterator keyIter = testOutKey.iterator();
					KLMKey firstKey = (KLMKey) keyIter.next();
					if (firstKey.getDeviceType() != devType) {
						throw new KLMException("CTGKM1109E", new Object[] {
								attrName, attrValue });
					}
				}
				//	verifies that key group has at least 1 key with appropriate state
				if (outGroup != null) {
					String grpUUID = outGroup.getUuid();
					debug.trace("klmapi",
							"ConfigServiceImpl", "validateProperties",
							"group uuid is " + grpUUID);
					int keyNumber = APIUtil.getDataStore()
							.getKeyCountInGroup(grpUUID, null);
					// An empty group is rejected with CTGKM1137E before the compromised-state
					// check, which receives the key count.
					if (keyNumber < 1) {					
						debug.trace("klmapi",
								"ConfigServiceImpl", "validateProperties",
								"no keys in key group, error:CTGKM1137E");						
						throw new KLMException("CTGKM1137E");
					}
					Boolean isOneKeyInNonCompromisedSate = APIUtil.getDataStore()
							.isOneKeyInNonCompromisedState(grpUUID, keyNumber);
					if (!isOneKeyInNonCompromisedSate.booleanValue()) {
						throw new KLMException("CTGKM1301E",
								new Object[] { attrValue });
					}
				}
			}
		}

		else if (attrName.equalsIgnoreCase("drive.default.alias1")
				|| attrName.equalsIgnoreCase("drive.default.alias2")) {
			KLMCertificate testCert = new KLMCertificate();
			debug.trace("klmapi", CLASS_NAME,
					"validateProperties", "Alias name: " + attrValue);
			testCert.setAlias(attrValue);
			debug.trace("klmapi", CLASS_NAME,
					"validateProperties", "Device Type name: " + devType);
			testCert.setDeviceType(devType);
			// When a device-type list is set on the search template, it is converted by
			// APIUtil.getDeviceTypeIntList before the search.
			List<Integer> deviceInputTypeList = testCert.getDeviceTypes();
			if (deviceInputTypeList != null) {
				deviceInputTypeList = APIUtil
						.getDeviceTypeIntList(deviceInputTypeList);
				testCert.setDeviceTypes(deviceInputTypeList);
			}
			Collection<KLMCertificate> testOutCert = APIUtil.getDataStore()
					.searchCertificatesMeta(testCert);
			if (testOutCert.isEmpty()) {
				throw new KLMException("CTGKM1110E",
						new Object[] { attrValue });
			} else {
				if (!testOutCert.isEmpty()) {
					// name or names exist. make sure device type is correct
					Iterator keyIter = testOutCert.iterator();
					KLMCertificate firstCert = (KLMCertificate) keyIter.next();
					// The first certificate found is checked: its type must be UNKNOWN, CONFLICTED
					// or the target device type (CTGKM1111E otherwise), and its state must not be
					// COMPROMISED or DESTROYED_COMPROMISED (CTGKM0933E).
					if (firstCert.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN
							.ordinal()
							&& firstCert.getDeviceType() != KLMDeviceType.DefaultDeviceType.CONFLICTED
									.ordinal()
							&& firstCert.getDeviceType() != devType) {
						throw new KLMException("CTGKM1111E", new Object[] {
								attrName, attrValue });
					} else if (firstCert.getState() == KeyState.COMPROMISED
							|| firstCert.getState() == KeyState.DESTROYED_COMPROMISED) {
						throw new KLMException("CTGKM0933E",
								new Object[] { attrValue });
					}
					// Check if certificate is within the validity date range
					String certValidateStr = (String) getAttributeValue(CERTVALIDATE);
					// Dates are enforced only when cert.valiDATE is "true": a certificate
					// deactivated yesterday fails with CTGKM1145E, while with "false" or an unset
					// value it is accepted.
					boolean validate = "true".equalsIgnoreCase(certValidateStr) ? true
							: false;
					if ((new Date().after(firstCert.getDeactivationDate()) || new Date()
							.before(firstCert.getActivationDate()))
							&& validate) {
						throw new KLMException("CTGKM1145E");
					}
					// An UNKNOWN certificate is assigned to this device type and saved during
					// validation, before the attribute is written, so the assignment stays even if
					// the later attribute update does not succeed.
					if (firstCert.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN
							.ordinal()) {
						// Assign device type to certificate because device
						// type is still unknown
						KLMDeviceType klmDeviceType = dataStore
								.lookupDeviceType(devType);
						firstCert.setDeviceType(klmDeviceType.getInstanceId());
						APIUtil.updateCertificate(firstCert.getUUID(),
								firstCert);
					}
				}
			}
		}
	}
	
	/**
	 * Sends the message to the debug tracer under the "config" component and this class's name.
	 */
	private static void trace(Level level, String methodName, String msg) {
		debug.trace("config", CLASS_NAME,
				methodName, msg);
	}

	private static void trace(Level level, String methodName, String msg,
			Throwable t) {
		debug.trace("config", CLASS_NAME,
				methodName, msg, t);
	}

	/**
	 * Records a configuration_management success event only when auditing exists and that outcome
	 * is enabled; recording errors are only traced, so they never fail the configuration change.
	 */
	private void auditSuccess(String action, String method) {

		if (audit == null)
			return;

		try {
			if (audit.isOn("configuration_management",
					"success")) {
				ConfigMgmt_Event event = new ConfigMgmt_Event(this, action,
						APIUtil.getCallerId(), true);
				event.setAuditMsg(method);
				audit.record(event);
			}
		} catch (KLMException e) {
			trace(Level.FINE, "auditSuccess", "Error logging Audit Event: \n"
					+ e.getMessage(), e);
		}
	}

	/**
	 * Same as auditSuccess for failures; the event message is the exception's message, or null
	 * when no exception is given.
	 */
	private void auditFailure(String action, String method, Exception excpt) {

		if (audit == null)
			return;

		try {
			if (audit.isOn("configuration_management",
					"failure")) {
				ConfigMgmt_Event event = new ConfigMgmt_Event(this, action,
						APIUtil.getCallerId(), false);
				String msg = (excpt != null) ? excpt.getMessage() : null;
				event.setAuditMsg(msg);
				audit.record(event);
			}
		} catch (KLMException e) {
			trace(Level.FINE, "auditFailure", "Error logging Audit Event: \n"
					+ e.getMessage(), e);
		}

	}

	/**
	 * Masks the value when the name contains "password" or ".pin", ignoring case: "pkcs11.pin"
	 * yields "******", "lock.timeout" yields its value, and a null name yields "".
	 */
	private Object getNonPasswordValue(String attrName, Object attrValue) {
		return attrName == null ? "" : (
				(attrName.toLowerCase().indexOf("password") == -1 && attrName
						.toLowerCase().indexOf(".pin") == -1) ? attrValue
						: "******");
	}

	/**
	 * Validates the value of private properties property.
	 * 
	 * @param attributeName
	 *            , name of private property to by checked.
	 * @param attributeValue
	 *            , value of private property to be checked.
	 * @exception KLMConfigException.
	 * @exception Exception.
	 */
	private void validateConfigParamValue(String attributeName,
			String attributeValue) throws Exception {
		debug.entry("klmapi", "ConfigUpdateEntry",
				"validateConfigParamValue");
		// Names absent from ConfigParams.paramNames get code -1, which falls to the default
		// branch, so an unmapped parameter is accepted without any check.
		Integer attrCode = ConfigParams.paramNames.get(attributeName);
		if (attrCode == null)
			attrCode = -1;
		switch (attrCode) {
		case 0:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "Audit_even_outcome");
			validateSuccessFailure(attributeName, attributeValue);
			break;
		// Must parse as an integer of zero or more: "0" passes, while "-1" and "abc" both give
		// CTGKM3045E; the file-size and thread-lifespan branches below follow the same pattern
		// with their own IDs.
		case 1:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "Audit_eventQueue_max");
			try {
				Integer max = new Integer(attributeValue);
				if (max.intValue() < 0) {
					throw new KLMConfigException("CTGKM3045E");
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM3045E");
			}
			break;
		case 2:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "Audit_event_types");
			validateEventTypes(attributeValue);
			break;
		case 3:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "Audit_handler_file_name");
			// The audit handler file name goes through the full create-and-delete probe under the
			// root directory.
			validateFileName(attributeValue);
			break;
		case 4:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "Audit_handler_class");
			validateAuditClass(attributeValue);
			break;
		case 5:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "Audit_handler_file_size");
			try {
				Integer size = new Integer(attributeValue);
				if (size.intValue() < 0) {
					throw new KLMConfigException("CTGKM3046E");
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM3046E");
			}
			break;
		case 6:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue",
					"Audit_handler_file_threadlifespan");
			try {
				Integer life = new Integer(attributeValue);
				if (life.intValue() < 0) {
					throw new KLMConfigException("CTGKM3047E");
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM3047E");
			}
			break;
		case 7:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "Audit_handler_file_multithreads");
			if (!attributeValue.equalsIgnoreCase("true")
					&& !attributeValue.equalsIgnoreCase("false")) {
				throw new KLMConfigException("CTGKM3048E");
			}
			break;

		// This branch rejects every value, so this parameter cannot be changed through the
		// validated update path.
		case 8:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "tklm_backup_dir");
			throw new KLMConfigException("CTGKM3049E");

		case 9:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "cert_valiDATE");
			if (!attributeValue.equalsIgnoreCase("true")
					&& !attributeValue.equalsIgnoreCase("false")) {
				throw new KLMConfigException("CTGKM3050E");
			}
			break;
		case 10:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "config_keystore_name");
			// Every value is rejected here; the keystore name cannot be changed through validated
			// updates.
			throw new KLMConfigException("CTGKM3051E");

		// The alias is lowercased and must name a certificate whose device type is SSL or
		// CONFLICTED.
		case 11:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue",
					"config_keystore_ssl_certalias");
			validateCert(attributeValue.toLowerCase(),
					KLMDeviceType.DefaultDeviceType.SSL.ordinal());
			break;
		case 12:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "disableDatabaseBackup");
			if (!attributeValue.equalsIgnoreCase("true")
					&& !attributeValue.equalsIgnoreCase("false")) {
				throw new KLMConfigException("CTGKM3052E");
			}
			break;
		case 13:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "fips");
			// Only "on" or "off" is accepted, in any case; the value is also written to standard
			// output.
			if (!attributeValue.equalsIgnoreCase("on")
					&& !attributeValue.equalsIgnoreCase("off")) {
				throw new KLMConfigException("CTGKM3053E");
			}
			System.out.println("Value is :" + attributeValue);
			break;
		case 14:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue",
					"requireHardwareProtectionForSymmetricKeys");
			if (!attributeValue.equalsIgnoreCase("true")
					&& !attributeValue.equalsIgnoreCase("false")) {
				throw new KLMConfigException("CTGKM3054E");
			}
			break;
		case 15:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "tklm_backup_db2_dir");
			// As with the other backup directory branch, every value is rejected.
			throw new KLMConfigException("CTGKM3055E");

		case 16:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue",
					"tklm_encryption_pbe_algorithm");
			// Only the single algorithm name "PBEWithMD5AndTripleDES", in any case, is accepted.
			if (!attributeValue.equalsIgnoreCase("PBEWithMD5AndTripleDES")) {
				throw new KLMConfigException("CTGKM3056E");
			}
			break;

		case 17:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue",
					"TransportListener_ssl_ciphersuites");
			// Cipher suite lists are checked against a live SSL context built from the configured
			// keystore.
			validateCipherSuite(attributeValue);
			break;
		case 18:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue",
					"TransportListener_ssl_clientauthentication");
			// Client authentication must be an integer from 0 to 2 inclusive; "3" or "yes" gives
			// CTGKM3057E.
			try {
				Integer ssl = new Integer(attributeValue);
				if (ssl.intValue() < 0 || ssl.intValue() > 2) {
					throw new KLMConfigException("CTGKM3057E");
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM3057E");
			}
			break;
		case 19:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "TransportListener_ssl_port");
			try {
				// Parsing normalises the value before the conflict checks: "0443" becomes 443 and
				// is compared as "443" with the stored TCP and KMIP ports, so a leading zero does
				// not hide a clash.
				Integer port = new Integer(attributeValue);
				// Error if out of range.
				if (port.intValue() < 1 || port.intValue() > 65535) {
					throw new KLMConfigException("CTGKM3058E");
				}
				// Check that the port number doesn't match any of the other
				// services.
				String attrType = "TransportListener.tcp.port";
				Object tcpPort = config.get(attrType);

				if ((tcpPort != null) && (port.toString().equals(tcpPort.toString()))) {
					throw new KLMConfigException("CTGKM3102E", new Object[] {"TransportListener.ssl.port", attrType});
				}

				attrType = "KMIPListener.ssl.port";
				Object kmipPort = config.get(attrType);

				if ((kmipPort != null) && (port.toString().equals(kmipPort.toString()))) {
					throw new KLMConfigException("CTGKM3102E", new Object[] {"TransportListener.ssl.port", attrType});
				}

			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM3058E");
			}

			break;
		case 20:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue",
					"TransportListener_ssl_protocols");
			// Exactly four protocol names are accepted, ignoring case: SSL_TLS, SSL, TLS and
			// SSL_TLSv2.
			if (!attributeValue.equalsIgnoreCase("SSL_TLS")
					&& !attributeValue.equalsIgnoreCase("SSL")
					&& !attributeValue.equalsIgnoreCase("TLS")
					&& !attributeValue.equalsIgnoreCase("SSL_TLSv2")) {
				throw new KLMConfigException("CTGKM3059E");
			}
			break;
		case 21:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "TransportListener_ssl_timeout");
			try {
				// The timeout must be from 1 to 120 inclusive: "0" and "121" fail with CTGKM3060E.
				Integer timeout = new Integer(attributeValue);
				// Allowed range is 1-120
				if (timeout.intValue() < 1 || timeout.intValue() > 120) {
					throw new KLMConfigException("CTGKM3060E");
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM3060E");
			}
			break;
		case 22:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "TransportListener_tcp_port");
			try {
				// TCP port: 1 to 65535, and it must differ from both the stored SSL port and the
				// stored KMIP SSL port, or CTGKM3102E names both properties.
				Integer port = new Integer(attributeValue);
				// Error if out of range.
				if (port < 1 || port > 65535) {
					throw new KLMConfigException("CTGKM3061E");
				}

				// Check that the port number doesn't match any of the other
				// services.
				String attrType = "TransportListener.ssl.port";
				Object sslPort = config.get(attrType);

				if ((sslPort != null) && (port.toString().equals(sslPort.toString()))) {
					throw new KLMConfigException("CTGKM3102E", new Object[] {"TransportListener.tcp.port", attrType});
				}

				attrType = "KMIPListener.ssl.port";
				Object kmipPort = config.get(attrType);

				if ((kmipPort != null) && (port.toString().equals(kmipPort.toString()))) {
					throw new KLMConfigException("CTGKM3102E", new Object[] {"TransportListener.tcp.port", attrType});
				}

			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM3061E");
			}
			break;
		case 23:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "TransportListener_tcp_timeout");
			try {
				Integer timeout = new Integer(attributeValue);

				if (timeout.intValue() < 1 || timeout.intValue() > 120) {
					throw new KLMConfigException("CTGKM3062E");
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM3062E");
			}
			break;
		case 24:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "stopRoundRobinKeyGrps");
			if (!attributeValue.equalsIgnoreCase("true")
					&& !attributeValue.equalsIgnoreCase("false")) {
				throw new KLMConfigException("CTGKM3063E");
			}
			break;
		case 25:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "useSKIDefaultLabels");
			if (!attributeValue.equalsIgnoreCase("true")
					&& !attributeValue.equalsIgnoreCase("false")) {
				throw new KLMConfigException("CTGKM3064E");
			}
			break;
		case 26:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "zOSCompatibility");
			if (!attributeValue.equalsIgnoreCase("true")
					&& !attributeValue.equalsIgnoreCase("false")) {
				throw new KLMConfigException("CTGKM3065E");
			}
			break;
		case 27:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "pcache_refresh_interval");
			try {
				// The refresh interval must be strictly positive, so "0" is rejected here, unlike
				// the limits that allow zero.
				Integer interval = new Integer(attributeValue);

				if (interval.intValue() <= 0) {
					throw new KLMConfigException("CTGKM3066E");
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM3066E");
			}
			break;
		case 28:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "debug_output_file");
			// The debug output file gets the same probe as the audit handler file.
			validateFileName(attributeValue);
			break;
		case 29:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "debug");
			// A lowercased value listed in ConfigParams.debugValues is accepted whole; otherwise
			// the value must be a semicolon- or comma-delimited list of listed tokens.
			String debugV = attributeValue.toLowerCase();

			if (ConfigParams.debugValues.get(debugV) != null) {
				break;
			}

			StringTokenizer st = null;

			if (debugV.indexOf(';') > 0) {
				st = new StringTokenizer(attributeValue, ";");
			} else if (attributeValue.indexOf(',') > 0) {
				st = new StringTokenizer(attributeValue, ",");
			}

			if (st != null) {
				int count = st.countTokens();

				while (st.hasMoreElements()) {
					String temp = st.nextToken();
					debug.trace("klmapi",
							"ConfigUpdateEntry", "validateCofigParamValue",
							"a token is " + temp);

					// An unknown token and "none" combined with other tokens both give CTGKM3070E.
					if (ConfigParams.debugValues.get(temp) == null) {
						throw new KLMConfigException("CTGKM3070E");
					}

					if (temp.equals("none")) {
						if (count > 1) {
							throw new KLMConfigException("CTGKM3070E");
						}
					}
				}
			} else {
				// both not found.
				throw new KLMConfigException("CTGKM3070E");
			}
			break;
		case 30:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue",
					"config.keystore.IKEV2SERVER.certalias");
			// The alias is lowercased and must name a certificate whose device type is SPIKE or
			// CONFLICTED.
			validateCert(attributeValue.toLowerCase(),
					KLMDeviceType.DefaultDeviceType.SPIKE.ordinal());
			break;
		// This branch rejects every value with CTGKM3083E, without a trace.
		case 31:			
        		throw new KLMConfigException("CTGKM3083E");			
		case 32:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "numberOfKeys");
			try {
				// The key count must be a strictly positive integer.
				Integer numKeys = new Integer(attributeValue);
				if (numKeys.intValue() <= 0) {
					throw new KLMConfigException("CTGKM3084E");
				}
			}

			catch (NumberFormatException ex) {

				throw new KLMConfigException("CTGKM3084E");
			}

			break;
		case 33:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue",
					"authorization.provider.class");
			// Rejects values made only of the digits 1 to 9: "123" fails, while "10" and any class
			// name pass.
			if (attributeValue.matches("[1-9]+")) {
				throw new KLMConfigException("CTGKM0617E");
			}
			break;
		case 34:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "config.IKEV2SERVER.SATimeout");
			// Both IKEv2 timeouts must be strictly positive, and their message carries the
			// attribute name.
			try {
				Integer saTimeOut = new Integer(attributeValue);
				if (saTimeOut.intValue() <= 0) {
					throw new KLMConfigException("CTGKM0618E",
							new Object[] { attributeName });
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM0618E",
						new Object[] { attributeName });
			}
			break;
		case 35:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "config.IKEV2SERVER.CCSTimeout");
			try {
				Integer ccsTimeOut = new Integer(attributeValue);
				if (ccsTimeOut.intValue() <= 0) {
					throw new KLMConfigException("CTGKM0618E",
							new Object[] { attributeName });
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM0618E",
						new Object[] { attributeName });
			}
			
			break;
		case 36:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "lock.timeout");
			try {
				// The lock timeout may be zero or positive.
				Integer lockTime = new Integer(attributeValue);
				if (lockTime.intValue() < 0) {
					throw new KLMConfigException("CTGKM3100E");
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM3100E");
			}

			break;
		case 37:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "KMIPListener_ssl_port");
			try {
				// KMIP SSL port: 1 to 65535, and it must differ from the stored TCP port and the
				// stored transport SSL port.
				Integer port = new Integer(attributeValue);
				// Error if out of range.
				if (port.intValue() < 1 || port.intValue() > 65535) {
					throw new KLMConfigException("CTGKM3103E");
				}

				// Check that the port number doesn't match any of the other
				// services.
				String attrType = "TransportListener.tcp.port";
				Object tcpPort = config.get(attrType);

				if ((tcpPort != null) && (port.toString().equals(tcpPort.toString()))) {
					throw new KLMConfigException("CTGKM3102E", new Object[] {"KMIPListener.ssl.port", attrType});
				}

				attrType = "TransportListener.ssl.port";
				Object sslPort = config.get(attrType);

				if ((sslPort != null) && (port.toString().equals(sslPort.toString()))) {
					throw new KLMConfigException("CTGKM3102E", new Object[] {"KMIPListener.ssl.port", attrType});
				}

			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM3103E");
			}

			break;
		case 38:
			debug.trace("klmapi", "ConfigUpdateEntry",
			"validateConfigParamValue", "backup.keycert.before.serving");			
			if (!attributeValue.equalsIgnoreCase("true")
					&& !attributeValue.equalsIgnoreCase("false")) {
				throw new KLMConfigException("CTGKM3104E");
			}
			break;
		case 39:
			debug.trace("klmapi", "ConfigUpdateEntry",
			"validateConfigParamValue", "enableClientCertPush");			
			if (!attributeValue.equalsIgnoreCase("true")
					&& !attributeValue.equalsIgnoreCase("false")) {
				throw new KLMConfigException("CTGKM2312E");
			}
			break;
			
		case 40:
			debug.trace("klmapi", "ConfigUpdateEntry",
				"validateConfigParamValue", "maxPendingClientCerts");
			try {
				// The pending certificate limit must be from 1 to 999 inclusive.
				Integer max_cert = new Integer(attributeValue);
					if (max_cert.intValue() < 1 ||max_cert.intValue() > 999) {
						throw new KLMConfigException("CTGKM2313E");
					}
			} catch (NumberFormatException ex) {
						throw new KLMConfigException("CTGKM2313E");
			}
			break;		
		case 41:
				debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "config.keystore.batchUpdateSize");
				try {
					// Parsed as a long; the batch update size must be from 0 to 20000 inclusive.
					Long batchTimer = new Long(attributeValue);
					if (batchTimer < 0 ||
							batchTimer > 20000) {
						throw new KLMConfigException("CTGKM0525E");
					}
				} catch (NumberFormatException ex) {
						throw new KLMConfigException("CTGKM0525E");
				}
			break;
		case 42:
			debug.trace("klmapi", "ConfigUpdateEntry",
				"validateConfigParamValue", "config.keystore.batchUpdateTimer");			
			try {
				// The batch update timer must be from 0 to 86400000 inclusive; both batch settings
				// share message ID CTGKM0525E.
				Long batchTimer = new Long(attributeValue);
				if (batchTimer < 0 ||
						batchTimer > 86400000) {
					throw new KLMConfigException("CTGKM0525E");
				}
			} catch (NumberFormatException ex) {
					throw new KLMConfigException("CTGKM0525E");
			}				
		break;		
		case 43:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "KMIPListener_ssl_timeout");
			try {
				Integer timeout = new Integer(attributeValue);
				if (timeout.intValue() < 1 || timeout.intValue() > 120) {
					// The range text "1-120" is passed as a message token beside the attribute
					// name and value.
					throw new KLMConfigException("CTGKM0633E", new Object[]{attributeName, attributeValue, "1-120"});
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM0633E", new Object[]{attributeName, attributeValue, "1-120"});
			}
			break;
		case 44:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "enableKeyRelease");
			if (!attributeValue.equalsIgnoreCase("true")
					&& !attributeValue.equalsIgnoreCase("false")) {
				throw new KLMConfigException("CTGKM3110E");
			}
			break;
				
		// Every value is rejected with CTGKM1308E naming the attribute, the same ID
		// deleteConfigEntry uses for a read-only property.
		case 45:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "release.date");
			throw new KLMConfigException("CTGKM1308E",
					new Object[]{attributeName});
		// Any value is accepted for this parameter without a check.
		case 46:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "pkcs11.pin");
			break;
			
			// Every value is rejected with CTGKM4000E.
			case 47:
				debug.trace("klmapi", "ConfigUpdateEntry",
						"validateConfigParamValue", "pkcs11.pin.obfuscated");
				throw new KLMConfigException("CTGKM4000E");
		case 48:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "pkcs11.config");
			// Unlike the audit and debug files, this path is checked as given, with no slash
			// stripping or rebasing, and it only has to exist.
			String fileName = attributeValue;
			try {
				File file = new File(fileName);

				if (!file.exists()) {
					debug.trace("klmapi",
							"ConfigUpdateEntry", "validateFileName",
							"pkcs11 config file does not exist" + fileName);
					throw new KLMConfigException("CTGKM4001E");
				}
			} catch (Exception ex) {
				debug.trace("klmapi", "ConfigUpdateEntry",
						"validateConfigParamValue - pkcs11 config file validate", ex);
				throw new KLMConfigException("CTGKM4001E");
			}
			break;

		case 78:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "requireSHA2Signatures");
			if (!attributeValue.equalsIgnoreCase("true")
					&& !attributeValue.equalsIgnoreCase("false")) {
				throw new KLMConfigException("CTGKM3111E");
			}
			break;
			
		// The expiration period must be a strictly positive integer; the message carries "positive
		// integer" as its range token.
		case 83:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "maximum.keycert.expiration.period.in.years");
			try {
				Integer expdate = new Integer(attributeValue);
				if (expdate.intValue() <= 0) {
					throw new KLMConfigException("CTGKM0633E", new Object[]{attributeName, attributeValue, "positive integer"});
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM0633E", new Object[]{attributeName, attributeValue, "positive integer"});
			}
			break;
			
		case 84:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "autoRestartAfterRestore");
			if (!attributeValue.equalsIgnoreCase("true")
					&& !attributeValue.equalsIgnoreCase("false")) {
				throw new KLMConfigException("CTGKM3107E");
			}
			break;
			
		// Mapped codes without a branch also land here and are accepted unchecked.
		default:
			debug.trace("klmapi", "ConfigUpdateEntry",
					"validateConfigParamValue", "not the one needs to be verified");
			break;
		}

		debug.exit("klmapi", "ConfigUpdateEntry",
				"validateConfigParamValue");
	}

	/**
	 * Writes one global property and returns true when ksConfig reports that a restart is needed.
	 * Null input, validation errors, a missing ksConfig and a failure status all end in a
	 * KLMConfigException, and each failure is audited.
	 */
	private boolean updateConfig(String attrType, Object attrValue, boolean validate) throws KLMConfigException {
		trace(Level.FINE, "updateConfig", attrType + " = " + getNonPasswordValue(attrType, attrValue));

		if (attrType == null || attrValue == null) {
			trace(Level.WARNING, "updateConfig","null value specified for attribute name or value: " + attrType + " = " + getNonPasswordValue(attrType, attrValue));
			throw new KLMConfigException("CTGKM0601E",new Object[] { attrType });
		}

		try {
			int status;
			// The trimmed text is both validated and stored, so "  true " is saved as "true".
			String attrValueS = attrValue.toString().trim();
			
			// validate new value first if needed
            if (validate) {
                // Validation runs before any lock is taken, so a rejected value never blocks
                // backup, restore or other configuration writes.
                validateConfigParamValue(attrType, attrValueS); // may throw exception
            }

            // Acquire the backup/restore read lock and the config write lock together.
			if (ksConfig != null) {
				// A single-entry Properties carries the change, so each call updates exactly one
				// property.
				Properties props = new Properties();
				props.setProperty(attrType,attrValueS);

				debug.trace("KLMLOCKS", CLASS_NAME, "updateConfig", "acquire backupRestoreReadLock, configWriteLock locks");
				// Both locks are taken together and released in reverse order in the finally
				// block, so an exception from the update never leaves them held.
				KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.configWriteLock});

				try {
					status = ksConfig.updateConfiguration(props);
				} finally { 
					debug.trace("KLMLOCKS", CLASS_NAME, "updateConfig", "release configWriteLock, backupRestoreReadLock locks");
					KLMLock.unlock(new KLMLock[] {KLMLock.configWriteLock, KLMLock.backupRestoreReadLock});
				}
			} else {
				trace(Level.WARNING, "updateConfig", "KeyServerInterface not available, unable to update " + attrType);
				// Without ksConfig the status is set to failure, so the check below throws
				// CTGKM0601E and the catch audits it.
				status = KSCONFIG_STATUS_FAIL;
			}

			// Status 1 throws, status 2 returns true after a trace, and any other status counts as
			// success and returns false.
			if (status == KSCONFIG_STATUS_FAIL) {
				throw new KLMConfigException("CTGKM0601E", new Object[] {attrType});
			} 

			if (status == KSCONFIG_STATUS_RESTART_APP) {
				trace(Level.FINE, "updateConfig",
						"TKLM Server restart required for new setting of \"" + attrType + "\" to take effect");
			}
			auditSuccess("modify", "updateConfig");
			return status == KSCONFIG_STATUS_RESTART_APP;
		
		} catch (KLMException e) {
			trace(Level.FINE, "updateConfig", "updateConfig failed: \n"+ e.getMessage());
			auditFailure("modify", "updateConfig", e);
			if (e instanceof KLMConfigException) {
				throw (KLMConfigException) e;
			}

			if (e.getMessageID() != null) {
				trace(Level.WARNING, "updateConfig",
						"internal exception has message ID");
				throw new KLMConfigException(e.getMessageID(), e.getTokens());
			}

			throw new KLMConfigException("CTGKM0601E",
					new Object[] { attrType }, e);
		} catch (Exception e) {
			trace(Level.FINE, "updateConfig",
					"updateConfig failed, Exception: \n" + e.getMessage());
			auditFailure("modify", "updateConfig", e);
			throw new KLMConfigException("CTGKM0601E",
					new Object[] { attrType }, e);
		}
	}

	public boolean updateConfig(KLMUserSession user, String attrType,
			Object attrValue, String deviceType) throws KLMException,
			KLMAuthorizationException {
		trace(Level.FINE, "updateConfig", attrType + " = "
				+ getNonPasswordValue(attrType, attrValue));

		// With no device type the caller needs the global Config permission, and the update is
		// always validated.
		if (deviceType == null) {
			authService.checkPermission(user, KLMOperation.Config,
					new KLMConfig());
			return updateConfig(attrType, attrValue, true);
		} else {
			// Null checks come before the lock, so bad input never takes the device write lock.
			if (attrType == null || attrValue == null) {
				trace(Level.WARNING, "updateConfig",
						"null value specified for attribute name or value: "
								+ attrType + " = "
								+ getNonPasswordValue(attrType, attrValue));
				throw new KLMConfigException("CTGKM0601E",
						new Object[] { attrType });
			}

			debug.trace("KLMLOCKS", CLASS_NAME,
					"updateConfig", "acquire deviceWriteLock locks");
			// The device write lock covers the lookup, permission check, validation and write; it
			// is released in the finally block on every path.
			KLMLock.tryLocks(new KLMLock[] { KLMLock.deviceWriteLock });

			try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				// The device type name is used as given, and the permission is checked against
				// that resolved device type while the lock is held.
				KLMDeviceType devType = dataStore.lookupDeviceType(deviceType);
				KLMResource dTypeObj = new KLMDeviceTypeObject(devType);
				authService.checkPermission(user,
						KLMOperation.DeviceType_AttributeUpdate, dTypeObj);

				int deviceTypeId = devType.getInstanceId();
				validateProperties(deviceTypeId, attrType, attrValue.toString());
				int adddev = dataStore.addDeviceTypeAttribute(deviceTypeId,
						attrType, attrValue.toString());
				// Returns true only when the data store reports exactly one attribute row added.
				if (adddev != 1) {
					return false;
				} else {
					return true;
				}
			} catch (KLMAuthorizationException e) {
				throw e;
			} catch (KLMException e) {
				trace(Level.FINE, "updateConfig",
						"updateConfig failed: \n" + e.getMessage());
				auditFailure("modify", "updateConfig", e);
				throw e;
			} catch (Exception e) {
				trace(Level.FINE, "updateConfig",
						"updateConfig failed, Exception: \n" + e.getMessage());
				auditFailure("modify", "updateConfig", e);
				throw new KLMConfigException("CTGKM0601E",
						new Object[] { attrType }, e);
			} finally {
				debug.trace("KLMLOCKS", CLASS_NAME,
						"updateConfig", "release deviceWriteLock");
				KLMLock.unlock(new KLMLock[] { KLMLock.deviceWriteLock });
			}
		}
	}

	/**
	 * Deletes one global property, returning true when a restart is needed; a property that does
	 * not exist or cannot be read gives CTGKM0556E.
	 */
	public boolean deleteConfigEntry(String attrType)
			throws KLMConfigException {

		trace(Level.FINE, "deleteConfigEntry", attrType);

		Object result = null;
		// A lookup failure is only traced and then treated like an absent value; getAttributeValue
		// has already audited that failure.
		try {
			result = getAttributeValue(attrType);
		} catch (Exception ex) {
			trace(Level.FINE, "deleteConfigEntry",
					"Error: \n" + ex.getMessage(), ex);
		}
		if (result == null) {
			KLMConfigException ex = new KLMConfigException("CTGKM0556E",
					new Object[] { attrType });
			auditFailure("delete", "deleteConfigEntry", ex);
			throw ex;
		}

		try {
			int status;

			if (ksConfig == null) {
				trace(Level.WARNING, "deleteConfigEntry",
						"KeyServerInterface not available, unable to delete "
								+ attrType);
				status = KSCONFIG_STATUS_FAIL;
				KLMConfigException ex = new KLMConfigException(
						"CTGKM0603E", new Object[] { attrType });
				auditFailure("delete", "deleteConfigEntry", ex);
				throw ex;
			}

			Properties props = new Properties();
			// Deletion passes the name with an empty value, again as a single-entry Properties.
			props.setProperty(attrType, "");

			debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry", "acquire backupRestoreReadLock, configWriteLock locks");
			// The same lock pair as updateConfig, released in the finally block even if
			// deleteConfiguration throws.
			KLMLock.tryLocks(new KLMLock[] {KLMLock.backupRestoreReadLock, KLMLock.configWriteLock});
			try {
				status = ksConfig.deleteConfiguration(props);
			} finally {
				debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry", "release configWriteLock, backupRestoreReadLock locks");
				KLMLock.unlock(new KLMLock[] {KLMLock.configWriteLock, KLMLock.backupRestoreReadLock});
			}
			boolean restartNeeded;
			// Status 0 and 2 succeed with restart flags false and true; 1, 3 and 4 map to
			// CTGKM0603E, CTGKM0555E and CTGKM1308E; any other status throws an exception carrying
			// plain text.
			switch (status) {
			case KSCONFIG_STATUS_FAIL:
				KLMConfigException ex = new KLMConfigException(
					"CTGKM0603E", new Object[] { attrType });
				auditFailure("delete", "deleteConfigEntry", ex);
				throw ex;
			case KSCONFIG_STATUS_RESTART_APP:
				auditSuccess("delete", "deleteConfigEntry");
				restartNeeded = true;
				break;
			case 0:
				auditSuccess("delete", "deleteConfigEntry");
				restartNeeded = false;
				break;
			case KSCONFIG_STATUS_NO_DELETE_DEFAULT_PROP:
				trace(Level.WARNING, "deleteConfigEntry",
						"Default property cannot be deleted: " + attrType);
				ex = new KLMConfigException("CTGKM0555E",
						new Object[] { attrType });
				auditFailure("delete", "deleteConfigEntry", ex);
				throw ex;
			case 4:
				trace(Level.WARNING, "deleteConfigEntry",
						"Read-only property cannot be deleted: " + attrType);
				ex = new KLMConfigException(
						"CTGKM1308E", new Object[]{attrType});
				auditFailure("delete", "deleteConfigEntry", ex);
				throw ex;
			default:
				throw new KLMConfigException("unknown status returned from ksconfiginterface"
					);
			}
			return restartNeeded;
		} catch (KLMException e) {
			trace(Level.FINE, "deleteConfigEntry",
					"Error: \n" + e.getMessage(), e);
			auditFailure("delete", "deleteConfigEntry", e);
			if (e instanceof KLMConfigException) {
				throw (KLMConfigException) e;
			}

			if (e.getMessageID() != null) {
				trace(Level.WARNING, "deleteConfigEntry",
						"internal exception has message ID");
				throw new KLMConfigException(e.getMessageID(), e.getTokens());
			}

			throw new KLMConfigException("CTGKM0603E",
					new Object[] { attrType }, e);
		}
	}

	public boolean deleteConfigEntry(KLMUserSession user, String attrType,
			String deviceType) throws KLMException, KLMAuthorizationException {

		// With no device type the caller needs the global Config permission, and the global delete
		// runs.
		if (deviceType == null) {
			authService.checkPermission(user, KLMOperation.Config,
					new KLMConfig());
			return deleteConfigEntry(attrType);

		} else {

			// Only the attribute name is checked for null, and before the lock is taken.
			if (attrType == null) {
				trace(Level.WARNING, "deleteConfigEntry",
						"null value specified for attribute name or value: "
								+ attrType);
				throw new KLMConfigException("CTGKM0603E",
						new Object[] { attrType });
			}

			debug.trace("KLMLOCKS", CLASS_NAME,
					"deleteConfigEntry", "acquiredeviceWriteLock");
			KLMLock.tryLocks(new KLMLock[] { KLMLock.deviceWriteLock });

			try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
				// The device type name is uppercased before the lookup, so the match here does not
				// depend on letter case.
				deviceType = deviceType.toUpperCase();
				KLMDeviceType devType = dataStore.lookupDeviceType(deviceType);
				KLMResource devTypeObj = new KLMDeviceTypeObject(devType);
				authService.checkPermission(user,
						KLMOperation.DeviceType_AttributeDelete, devTypeObj);

				int deviceTypeId = devType.getInstanceId();
				// Returns true only when exactly one attribute row was removed.
				int del = dataStore.removeDeviceTypeAttribute(deviceTypeId,
						attrType);
				if (del != 1) {
					return false;
				} else {
					return true;
				}

			} catch (KLMAuthorizationException e) {

				throw e;

			} catch (KLMException e) {
				trace(Level.FINE, "deleteConfigEntry",
						"deleteConfig failed: \n" + e.getMessage());
				// Failures are audited with the action "delete" and the method label
				// "updateConfig".
				auditFailure("delete", "updateConfig", e);
				if (e instanceof KLMConfigException) {
					throw (KLMConfigException) e;
				}

				if (e.getMessageID() != null) {
					trace(Level.WARNING, "deleteConfigEntry",
							"internal exception has message ID");
					throw new KLMConfigException(e.getMessageID(), e.getTokens());
				}

				throw new KLMConfigException("CTGKM0603E",
						new Object[] { attrType }, e);

			} catch (Exception e) {
				trace(Level.FINE, "deleteConfigEntry",
						"deleteConfig failed, Exception: \n" + e.getMessage());
				auditFailure("delete", "updateConfig", e);
				throw new KLMConfigException("CTGKM0603E",
						new Object[] { attrType }, e);

			} finally {
				debug.trace("KLMLOCKS", CLASS_NAME,
						"deleteConfigEntry", "release deviceWriteLock");
				// The device write lock is released in the finally block whether the delete
				// succeeds, returns false or throws.
				KLMLock.unlock(new KLMLock[] { KLMLock.deviceWriteLock });
			}
		}
	}
}
