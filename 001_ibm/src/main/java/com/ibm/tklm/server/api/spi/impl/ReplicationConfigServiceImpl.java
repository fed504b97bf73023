/*
 * Serves reads, updates and deletes of replication configuration entries for callers, and answers
 * the general configuration, rollover, license and client-certificate operations inherited from
 * ConfigServiceSpi by throwing, or for license counting by returning null. The constructor loads
 * two configuration objects into static fields shared by every instance: the replication
 * configuration, which holds the managed data, and the general server configuration, which is only
 * consulted to cross-check new values. Entry points that take a user session check a permission
 * first and then call a session-less overload that reads or writes the replication configuration.
 * Writes pass through validateConfigParamValue and then run under the backup/restore read lock and
 * the configuration write lock. Every outcome is written to the debug trace and reported to two
 * audit streams.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMConfigException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMConfig;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ReplicationServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.ConfigServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplicationConfigServiceImpl extends ConfigServiceSpi {
	/**
	 * Implementation class name given to ReplicationConfig.getInstance to build the replication
	 * configuration object.
	 */
	private static final String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ReplicationConfigImpl";
	/**
	 * Implementation class name given to Config.getInstance to build the general server
	 * configuration used for cross-checks.
	 */
	private static final String TKLM_CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ConfigImpl";
	/**
	 * Status codes compared with what config.replace and config.delete return: 0 means applied, 1
	 * means failed, and 2 means applied but the server must restart for the value to take effect.
	 */
	final int CONFIG_STATUS_SUCCEED = 0;
	final int CONFIG_STATUS_FAIL = 1;
	final int CONFIG_STATUS_RESTART_APP = 2;

	/**
	 * Shared by all instances and set by the first constructor call that obtains it; while it is
	 * null, reads throw CTGKM0602E and updates fail with CTGKM0601E.
	 */
	private static ReplicationConfig config = null;

	/**
	 * Shared general server configuration, read only during validation to find port collisions,
	 * the keystore name and the key release switch.
	 */
	private static Config tklmconfig = null;

	private static final String CLASS_NAME = ReplicationConfigServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();
	/**
	 * One collector for the whole class; each outcome is reported through two methods, a general
	 * config-management audit and a replication-specific one.
	 */
	private static ReplicationAuditCollector auditObject = new ReplicationAuditCollector();

	/**
	 * Looked up in the constructor and used by every session-taking entry point before it touches
	 * the configuration.
	 */
	private AuthorizationService authService;

	private DataStoreLocal dataStore;

	private static PropertyResource pr2 = new PropertyResource("i18n.admin.cli.");

	private static final String CERTVALIDATE = "cert.valiDATE";

	/**
	 * Loads the shared configuration objects only when they are still null, so the first
	 * successful construction fills them and later instances reuse them. A construction that fails
	 * leaves them null, and the next construction tries again. Failures are traced and audited but
	 * never thrown, so construction always completes.
	 */
	public ReplicationConfigServiceImpl() {
		debug.entry("replication", CLASS_NAME, "ReplicationConfigServiceImpl()");
		if (config == null) {
			try {
				// getInstance may return null when no replication configuration file exists, and
				// in that case init is skipped and the field stays null.
				config = ReplicationConfig.getInstance(CONFIG_IMPL_CLASS);
				if (config == null) {
					debug.trace("replication", CLASS_NAME, "ReplicationConfigServiceImpl()",
							"Replication config file doesn't exist.");
				} else {
					// init runs once, here, before any other method reads or writes through this
					// object.
					config.init();
				}
			} catch (KLMException e) {
				debug.trace("replication", CLASS_NAME, "ReplicationConfigServiceImpl()",
						"ctor Exception: " + e.getMessage(), e);
				auditObject.auditFailure_ConfigMng(this, "register", "ReplicationConfigServiceImpl(). ", CLASS_NAME,
						e);
				auditObject.auditFailure_Replication_ConfigMng(this, "register",
						"ReplicationConfigServiceImpl(). ", CLASS_NAME, e);

			}
		}

		debug.trace("replication", CLASS_NAME, "ReplicationConfigServiceImpl()",
				" Getting the TKLM config file which is used to validation of the replication config parameters.");
		// Same lazy, retry-on-next-construction pattern as the replication configuration, applied
		// to the general server configuration.
		if (tklmconfig == null) {
			try {
				tklmconfig = Config.getInstance(TKLM_CONFIG_IMPL_CLASS);
				if (tklmconfig == null) {
					debug.trace("replication", CLASS_NAME, "ReplicationConfigServiceImpl()",
							"TKLM config file doesn't exist.");
				} else {
					// Initialised before validation reads the port, keystore and key release
					// settings from it.
					tklmconfig.init();
				}

			} catch (KLMException e) {
				debug.trace("replication", CLASS_NAME, "ReplicationConfigServiceImpl()",
						"Exception : " + e.getMessage(), e);
				auditObject.auditFailure_ConfigMng(this, "register", "ReplicationConfigServiceImpl(). ", CLASS_NAME,
						e);
				auditObject.auditFailure_Replication_ConfigMng(this, "register",
						"ReplicationConfigServiceImpl(). ", CLASS_NAME, e);

			}
		}

		// Failures here are only traced, so construction finishes even when the authorization
		// service or data store lookup throws.
		try {
			authService = ReplicationServiceFactory.getAuthorizationService();
			dataStore = APIUtil.getDataStore();
		} catch (KLMException ex) {
			debug.trace("replication", CLASS_NAME, "ReplicationConfigServiceImpl()", ex);
		}

		debug.exit("replication", CLASS_NAME, "ReplicationConfigServiceImpl()");
	}

	/**
	 * Builds a text listing of every replication entry as key=value lines, for example keys "a"
	 * and "b" with values 1 and 2 give "a=1\nb=2\n". Values of keys that contain "password" appear
	 * as asterisks. A key whose value cannot be read is audited as a failure, and its error text
	 * takes the place of the value while the listing goes on.
	 */
	@Override
	public String listReplicationConfig(KLMUserSession user) throws KLMConfigException, KLMAuthorizationException {
		debug.entry("replication", CLASS_NAME, "listReplicationConfig()");

		// Permission is checked before the configuration null check, so an unauthorised caller
		// gets an authorization error even when no configuration is loaded.
		authService.checkPermission(user, KLMOperation.Config_List, new KLMConfig());

		if (config == null) {
			throw new KLMConfigException("CTGKM0602E", new Object[] { "listReplicationConfig" });
		}
		StringBuffer buf = new StringBuffer(250);
		// Enumerates the key names currently held by the configuration object; each is then read
		// back individually with config.get.
		Enumeration eNum = config.list();
		while (eNum.hasMoreElements()) {
			String key = eNum.nextElement().toString();
			buf.append(key).append('=');
			try {
				Object value = config.get(key);
				// Masks the value of any key whose name contains "password" in any letter case
				// before it enters the returned text and the trace.
				Object valueToReturn = getNonPasswordValue(key, value);
				buf.append(valueToReturn).append('\n');
			} catch (KLMException e) {
				debug.trace("replication", CLASS_NAME, "listReplicationConfig",
						"got Exception getting key \"" + key + "\": " + e.getMessage());
				auditObject.auditFailure_ConfigMng(this, "retrieve", "ReplicationConfigServiceImpl(). ",
						"listReplicationConfig", e);
				auditObject.auditFailure_Replication_ConfigMng(this, "retrieve", "ReplicationConfigServiceImpl(). ",
						"listReplicationConfig", e);
				buf.append(e.getLocalizedMessage());
			}
		}

		debug.trace("replication", CLASS_NAME, "listReplicationConfig", "Returning: \n" + buf);
		// Success is audited once for the whole listing, even when some individual keys failed and
		// were audited separately.
		auditObject.auditSuccess_ConfigMng(this, "show", "ReplicationConfigServiceImpl(). ", "listRplicationConfig");
		auditObject.auditSuccess_Replication_ConfigMng(this, "show", "ReplicationConfigServiceImpl(). ",
				"listRplicationConfig");
		debug.exit("replication", CLASS_NAME, "listReplicationConfig()");
		return buf.toString();
	}

	/**
	 * Session-less public entry point that always validates the value first; it performs no
	 * permission check of its own.
	 */
	public boolean updateReplicationConfig(String attrType, Object attrValue) throws KLMConfigException {
		return updateReplicationConfig(attrType, attrValue, true);
	}

	/**
	 * This method update the config value for a key. The validate parameter is
	 * used to control if perform any validation on the attrType type
	 * 
	 * @param attrType
	 * @param attrValue
	 * @param validate
	 * @return true, if restart is required for the new setting to take effect
	 * @throws KLMConfigException
	 */
	private boolean updateReplicationConfig(String attrType, Object attrValue, boolean validate)
			throws KLMConfigException {
		debug.entry("replication", CLASS_NAME, "updateReplicationConfig()");

		// Rejects a null name or value before any validation or locking; the trace masks the value
		// when the name mentions a password.
		if (attrType == null || attrValue == null) {
			debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
					"null value specified for attribute name or value: " + attrType + " = "
							+ getNonPasswordValue(attrType, attrValue));
			throw new KLMConfigException("CTGKM0601E", new Object[] { attrType });
		}
		int status = CONFIG_STATUS_SUCCEED;
		try {
			// The value is converted with toString and trimmed, so " 8080 " is validated and
			// stored as "8080".
			String attrValueS = attrValue.toString().trim();
			if (validate) {
				// Validation runs before the file check and the locks, so a value that is rejected
				// never causes the default file to be created or the locks to be taken.
				validateConfigParamValue(attrType, attrValueS);
			}
			if (config != null) {
				// verify the replication config file exists
				ReplicationConfigValidator validator = new ReplicationConfigValidator();
				// When the file is missing, a default one is created and loaded into the
				// configuration object, then synced, so the replace below works on a freshly
				// loaded file.
				if (ReplicationConfigValidator.existsConfigFile() == false) {
					debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
							"Replication config file does not exist. It will be created.");
					ReplicationConfigValidator.createDefaultReplicationConfigFile();
					debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
							"Replication config file has been created.");
					File file = new File(TKLMUtil.getReplicationConfigFile());
					config.load(file);
					config.sync();
					debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
							"Loaded the replication config file.");
				}
				Properties props = new Properties();
				// now start altering the configuration file
				debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
						"acquire backupRestoreReadLock, configWriteLock locks");
				// Locks are taken in the order backup/restore read lock then configuration write
				// lock. Acquisition sits outside the try, so a failed acquisition does not reach
				// the unlock call.
				KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.configWriteLock });
				try {
					// replace returns one of the status codes above, and sync writes the change
					// out while both locks are still held.
					status = config.replace(attrType, attrValueS);
					config.sync();
				} finally {
					debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
							"release configWriteLock, backupRestoreReadLock locks");
					// Releases in the reverse order of acquisition, and runs even if replace or
					// sync throws.
					KLMLock.unlock(new KLMLock[] { KLMLock.configWriteLock, KLMLock.backupRestoreReadLock });
				}
			} else {
				debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
						"KeyServerInterface not available, unable to update " + attrType);
				status = CONFIG_STATUS_FAIL;
			}
			// A failed status becomes CTGKM0601E, which the KLMException handler below catches,
			// audits as a failure and rethrows unchanged.
			if (status == CONFIG_STATUS_FAIL) {
				throw new KLMConfigException("CTGKM0601E", new Object[] { attrType });
			} else if (status == CONFIG_STATUS_RESTART_APP) {
				debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
						"TKLM Server restart required for new setting of \"" + attrType + "\" to take effect");
			}

			auditObject.auditSuccess_ConfigMng(this, "modify", "ReplicationConfigServiceImpl(). ",
					"updateReplicationConfig");
			auditObject.auditSuccess_Replication_ConfigMng(this, "modify", "ReplicationConfigServiceImpl(). ",
					"updateReplicationConfig");
			debug.exit("replication", CLASS_NAME, "updateReplicationConfig()");
			// Returns true only for the restart status. For example, a replace that returns 2 is
			// still saved and audited as a success, but the caller is told a restart is needed.
			return (status == CONFIG_STATUS_RESTART_APP);
		} catch (KLMException e) {
			debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
					"updateConfig failed: \n" + e.getMessage());
			auditObject.auditFailure_ConfigMng(this, "modify", "ReplicationConfigServiceImpl().", "updateConfig", e);
			auditObject.auditFailure_Replication_ConfigMng(this, "modify", "ReplicationConfigServiceImpl().",
					"updateConfig", e);
			debug.exit("replication", CLASS_NAME, "updateReplicationConfig()");
			if (e instanceof KLMConfigException) {
				throw (KLMConfigException) e;
			} else if (e.getMessageID() != null) {
				debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
						"internal exception has message ID");
				throw new KLMConfigException(e.getMessageID(), e.getTokens());
			} else {
				throw new KLMConfigException("CTGKM0601E", new Object[] { attrType }, e);
			}
		} catch (Exception e) {
			debug.trace("replication", CLASS_NAME, "updateReplicationConfig",
					"updateConfig failed, Exception: \n" + e.getMessage());
			auditObject.auditFailure_ConfigMng(this, "modify", "ReplicationConfigServiceImpl(). ", "updateConfig", e);
			auditObject.auditFailure_Replication_ConfigMng(this, "modify", "ReplicationConfigServiceImpl(). ",
					"updateConfig", e);
			debug.exit("replication", CLASS_NAME, "updateReplicationConfig()");
			throw new KLMConfigException("CTGKM0601E", new Object[] { attrType }, e);
		}
	}

	/**
	 * This method update replication config entry after checking the user's
	 * config permission.
	 * 
	 * @param user
	 *            the user session
	 * @param attrType
	 *            attribute name
	 * @param attrValue
	 *            attribute value
	 * @param deviceType
	 *            ignored for replication config
	 * @return true, if restart of tklm required after this event
	 */
	@Override
	public boolean updateReplicationConfig(KLMUserSession user, String attrType, Object attrValue, String deviceType)
			throws KLMException, KLMAuthorizationException {
		// The device type argument is overwritten and never read, because replication entries are
		// not kept per device type.
		debug.entry("replication", CLASS_NAME, "updateReplicationConfig");

		deviceType = null; // this is replication config parameter

		// Writes need the Config permission, while the read methods here check Config_List.
		authService.checkPermission(user, KLMOperation.Config, new KLMConfig());

		debug.exit("replication", CLASS_NAME, "updateReplicationConfig");
		return updateReplicationConfig(attrType, attrValue, true);
	}

	/**
	 * Version-specific updates are not supported for replication config.
	 */
	@Override
	public boolean updateReplicationConfig(KLMUserSession user, int versionNum, String attrType, Object attrValue,
			String deviceType) throws KLMException, KLMAuthorizationException {
		// Versioned updates are not offered: every call throws CTGKM3027E without a permission
		// check and without touching the configuration.
		debug.entry("replication", CLASS_NAME,
				"updateReplicationConfig(KLMUserSession user, int versionNum, String attrType, Object attrValue, String deviceType)");
		deviceType = null; // this is replication config parameter

		debug.exit("replication", CLASS_NAME,
				"updateReplicationConfig(KLMUserSession user, int versionNum, String attrType, Object attrValue, String deviceType)");
		throw new KLMException("CTGKM3027E");// not supported for replication
	}

	/**
	 * Deletes a replication config entry.
	 */
	public boolean deleteReplicationConfigEntry(String attrType) throws KLMConfigException {
		// Deletes one entry, and only if it currently has a value. The return value is true when
		// the configuration reports that a restart is needed.
		debug.entry("replication", CLASS_NAME, "deleteReplicationConfigEntry");
		Object result = null;
		try {
			// Any failure to read the entry, including a configuration that is not loaded, is only
			// traced and leaves result null.
			result = getAttributeValue(attrType);
		} catch (Exception ex) {
			debug.trace("replication", "deleteReplicationConfigEntry", "Error: \n" + ex.getMessage(), ex);
		}

		// if the result does not exist, fail with a KLMConfigException
		if (result == null) {
			KLMConfigException ex = new KLMConfigException("CTGKM0556E", new Object[] { attrType });
			auditObject.auditFailure_ConfigMng(this, "delete", "ReplicationConfigServiceImpl().", "deleteConfigEntry",
					ex);
			auditObject.auditFailure_Replication_ConfigMng(this, "delete", "ReplicationConfigServiceImpl(). ",
					"deleteConfigEntry", ex);
			debug.exit("replication", CLASS_NAME, "deleteReplicationConfigEntry");
			throw ex;
		}
		int status = CONFIG_STATUS_SUCCEED;
		try {
			if (config != null) {
				Properties props = new Properties();
				props.setProperty(attrType, "");
				debug.trace("replication", CLASS_NAME, "ReplicationConfigServiceImpl",
						"acquire backupRestoreReadLock, configWriteLock locks");
				// Same lock order as updates: backup/restore read lock first, then configuration
				// write lock, released in reverse order in the finally block.
				KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.configWriteLock });
				try {
					// delete returns a status code, and sync persists the removal while the locks
					// are held.
					status = config.delete(attrType);
					config.sync();
				} finally {
					debug.trace("replication", CLASS_NAME, "ReplicationConfigServiceImpl",
							"release configWriteLock, backupRestoreReadLock locks");
					KLMLock.unlock(new KLMLock[] { KLMLock.configWriteLock, KLMLock.backupRestoreReadLock });
				}
			} else {
				debug.trace("replication", CLASS_NAME, "deleteReplicationConfigEntry",
						"KeyServerInterface not available, unable to delete " + attrType);
				status = CONFIG_STATUS_FAIL;
				KLMConfigException ex2 = new KLMConfigException("CTGKM0603E", new Object[] { attrType });
				debug.exit("replication", CLASS_NAME, "deleteReplicationConfigEntry");
				auditObject.auditFailure_ConfigMng(this, "delete", "ReplicationConfigServiceImpl(). ",
						"deleteConfigEntry", ex2);
				auditObject.auditFailure_Replication_ConfigMng(this, "delete", "ReplicationConfigServiceImpl(). ",
						"deleteConfigEntry", ex2);
				throw ex2;
			}

			auditObject.auditSuccess_ConfigMng(this, "delete", "ReplicationConfigServiceImpl(). ", "deleteConfigEntry");
			auditObject.auditSuccess_Replication_ConfigMng(this, "delete", "ReplicationConfigServiceImpl(). ",
					"deleteConfigEntry");
			debug.exit("replication", CLASS_NAME, "deleteReplicationConfigEntry");
			// Unlike update, a failed status from delete is not turned into an exception; only the
			// restart status changes the result, to true.
			return (status == CONFIG_STATUS_RESTART_APP);
		} catch (KLMException e) {
			debug.trace("replication", CLASS_NAME, "deleteReplicationConfigEntry", "Error: \n" + e.getMessage(), e);
			auditObject.auditFailure_ConfigMng(this, "delete", "ReplicationConfigServiceImpl(). ", "deleteConfigEntry",
					e);
			auditObject.auditFailure_Replication_ConfigMng(this, "delete", "ReplicationConfigServiceImpl(). ",
					"deleteConfigEntry", e);

			debug.exit("replication", CLASS_NAME, "deleteReplicationConfigEntry");
			if (e instanceof KLMConfigException) {
				throw (KLMConfigException) e;
			} else if (e.getMessageID() != null) {
				debug.trace("replication", CLASS_NAME, "deleteReplicationConfigEntry",
						"internal exception has message ID");
				throw new KLMConfigException(e.getMessageID(), e.getTokens());
			} else {
				throw new KLMConfigException("CTGKM0603E", new Object[] { attrType }, e);
			}
		}
	}

	/**
	 * Deletion needs the Config permission; the device type is discarded before the shared
	 * session-less delete runs.
	 */
	@Override
	public boolean deleteReplicationConfigEntry(KLMUserSession user, String attrType, String deviceType)
			throws KLMException, KLMAuthorizationException {
		debug.entry("replication", CLASS_NAME,
				"deleteReplicationConfigEntry(KLMUserSession user, String attrType, String deviceType)");

		deviceType = null;// this is replication config parameter

		authService.checkPermission(user, KLMOperation.Config, new KLMConfig());

		debug.exit("replication", CLASS_NAME,
				"deleteReplicationConfigEntry(KLMUserSession user, String attrType, String deviceType)");

		return deleteReplicationConfigEntry(attrType);
	}

	/**
	 * Versioned deletes always throw CTGKM3027E and perform no permission check.
	 */
	@Override
	public boolean deleteReplicationConfigEntry(KLMUserSession user, int versionNum, String attrType, String deviceType)
			throws KLMException {
		debug.entry("replication", CLASS_NAME,
				"deleteReplicationConfigEntry(KLMUserSession user,int versionNum, String attrType, String deviceType)");

		deviceType = null; // this is replication config parameter

		debug.exit("replication", CLASS_NAME,
				"deleteReplicationConfigEntry(KLMUserSession user,int versionNum, String attrType, String deviceType)");
		throw new KLMException("CTGKM3027E");
	}

	/**
	 * Returns the value for the given attribute. Returns null if the given
	 * attribute is not defined.
	 */
	public Object getAttributeValue(String attrType) throws KLMConfigException {
		// Reads one entry and returns its string form, or null when it has no value. Throws
		// CTGKM0602E when the configuration is not loaded.
		debug.entry("replication", CLASS_NAME, "getAttributeValue");

		if (config == null) {
			throw new KLMConfigException("CTGKM0602E", new Object[] { attrType });
		}
		try {
			Object value = config.get(attrType);
			debug.trace("replication", CLASS_NAME, "getAttributeValue",
					attrType + " = " + getNonPasswordValue(attrType, value));
			debug.exit("replication", CLASS_NAME, "getAttributeValue");
			// Converts the stored object with toString, so an Integer 5 comes back as the String
			// "5".
			return (value == null ? null : (Object) value.toString());
		} catch (KLMException e) {
			debug.trace("replication", CLASS_NAME, "getAttributeValue",
					"Config.get(\"" + attrType + "\") error: \n" + e.getMessage());
			auditObject.auditFailure_ConfigMng(this, "retrieve", "ReplicationConfigServiceImpl(). ",
					"getAttributeValue", e);
			auditObject.auditFailure_Replication_ConfigMng(this, "retrieve", "ReplicationConfigServiceImpl(). ",
					"getAttributeValue", e);
			// A read failure keeps the inner message ID and tokens when it has one; otherwise it
			// becomes CTGKM0602E wrapping the cause.
			if (e.getMessageID() != null) {
				debug.trace("replication", CLASS_NAME, "getAttributeValue", "internal exception has message ID");
				debug.exit("replication", CLASS_NAME, "getAttributeValue");
				throw new KLMConfigException(e.getMessageID(), e.getTokens());
			} else {
				debug.exit("replication", CLASS_NAME, "getAttributeValue");
				throw new KLMConfigException("CTGKM0602E", new Object[] { attrType }, e);
			}

		}

	}

	/**
	 * Returns the value for the given attribute. Returns null if the given
	 * attribute is not defined.
	 */
	@Override
	public Object getAttributeValue(KLMUserSession user, String attrType, String deviceType) throws KLMException,
			KLMAuthorizationException {
		// Reading one entry needs the Config_List permission; the device type is discarded.
		debug.entry("replication", CLASS_NAME, "getAttributeValue(KLMUserSession user, String attrType, String deviceType)");

		deviceType = null; // this is replication config parameter

		authService.checkPermission(user, KLMOperation.Config_List, new KLMConfig());

		debug.exit("replication", CLASS_NAME,
				"getAttributeValue(KLMUserSession user, String attrType, String deviceType)");
		return getAttributeValue(attrType);
	}

	/**
	 * Returns the NON password value of a configuration parameter
	 * 
	 * @param attrName
	 * @param attrValue
	 * @return Object
	 */
	private Object getNonPasswordValue(String attrName, Object attrValue) {
		// Masks values by name. For example, "backup.EncryptionPassword" gives "******", while
		// "restore.ListenPort" gives its value unchanged. A null name gives an empty string
		// whatever the value.
		debug.entry("replication", "ReplicationConfigServiceImpl", "getNonPasswordValue");
		debug.exit("replication", "ReplicationConfigServiceImpl", "getNonPasswordValue");
		// indexOf on the lower-cased name makes the test case-insensitive and matches "password"
		// anywhere in the key.
		return (attrName == null ? ""
				: (attrName.toLowerCase().indexOf("password") == -1 ? attrValue : "******"));
	}

	@Override
	public Object getReplicationConfigEntry(KLMUserSession user, String attrType, String deviceType)
			throws KLMException, KLMAuthorizationException {
		// Delegates to getAttributeValue with the session, so the Config_List permission check
		// happens there.
		debug.entry("replication", CLASS_NAME, "getReplicationConfigEntry)");

		debug.exit("replication", CLASS_NAME, "getReplicationConfigEntry)");

		return getAttributeValue(user, attrType, deviceType);
	}

	/**
	 * Session-less read with no permission check; it returns the same value as getAttributeValue.
	 */
	public Object getReplicationConfigEntry(String attrType) throws KLMConfigException {
		debug.entry("replication", CLASS_NAME, "getReplicationConfigEntry)");

		debug.exit("replication", CLASS_NAME, "getReplicationConfigEntry)");

		return getAttributeValue(attrType);
	}

	/**
	 * Gets the replication config entries. Attributes that have null value
	 * are filtered
	 */
	@Override
	public Map<String, String> getReplicationConfigEntries(KLMUserSession user, String deviceType)
			throws KLMException, KLMAuthorizationException {
		// Returns a map from every key to the string form of its value, leaving out keys whose
		// value is null.
		debug.entry("replication", CLASS_NAME, "getReplicationConfigEntries(KLMUserSession user, String deviceType)");

		deviceType = null; // this is replication config parameter

		authService.checkPermission(user, KLMOperation.Config_List, new KLMConfig());

		{
			if (config == null) {
				throw new KLMConfigException("CTGKM0602E", new Object[] { "getReplicationConfigEntries" });
			}
			// Takes the whole table from the configuration in one call; the returned map is a
			// separate HashMap sized to that table.
			Hashtable<String, Object> configTable = config.get();
			Map<String, String> attrSet = new HashMap<String, String>(configTable.size());
			for (String key : configTable.keySet()) {
				Object value = configTable.get(key);
				// Entries with null values are left out, and the rest are stored as strings
				// through toString.
				if (value != null) {
					attrSet.put(key, value.toString());
				}
			}
			debug.trace("replication", CLASS_NAME, "getReplicationConfigEntries", "Returning " + attrSet.size() + " attributes");
			auditObject.auditSuccess_ConfigMng(this, "retrieve", "ReplicationConfigServiceImpl(). ", "getAttributes");
			auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "ReplicationConfigServiceImpl(). ", "getAttributes");
			debug.exit("replication", CLASS_NAME, "getReplicationConfigEntries(KLMUserSession, String");
			return attrSet;
		}
	}

	/**
	 * Verify the values of a configuration parameter
	 * 
	 * @param attributeName
	 * @param attributeValue
	 * @throws KLMConfigException
	 */
	private void validateConfigParamValue(String attributeName, String attributeValue) throws KLMConfigException,
			KLMException {
		debug.entry("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue");

		// The parameter name is mapped to a numeric code by ConfigParams.paramNames. A name
		// missing from that map becomes -1 and reaches the default branch, so it is accepted
		// without any check.
		Integer attrCode = ConfigParams.paramNames.get(attributeName);
		if (attrCode == null) {
			attrCode = -1;
		}
		switch (attrCode) {
		case 49:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue", //
					"replication.MaxLogFileSize");
			try {
				// The code traced as replication.MaxLogFileSize accepts integers from 100 to
				// 500000 inclusive. For example, "99" or "abc" both raise CTGKM2103E, because a
				// parse failure is mapped to the same message.
				Integer size = new Integer(attributeValue);
				if (size.intValue() < 100 || size.intValue() > 500000) {
					throw new KLMConfigException("CTGKM2103E");
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM2103E");
			}
			break;
		case 50:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue", //
					"replication.MaxLogFileNum");
			try {
				// Accepts 2 through 100 inclusive; out-of-range and non-numeric values both raise
				// CTGKM2104E.
				Integer num = new Integer(attributeValue);
				if (num.intValue() < 2 || num.intValue() > 100) {
					throw new KLMConfigException("CTGKM2104E");
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM2104E");
			}
			break;
		case 51:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue", //
					"replication.MaxBackupNum");
			try {
				// Accepts 2 through 10 inclusive; out-of-range and non-numeric values both raise
				// CTGKM2105E.
				Integer num = new Integer(attributeValue);
				if (num.intValue() < 2 || num.intValue() > 10) {
					throw new KLMConfigException("CTGKM2105E");
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM2105E");
			}
			break;
		case 52:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"replication.MasterListenPort");
			try {
				// check if it's between 1 and 65535
				int port = Integer.parseInt(attributeValue);
				if (port < 1 || port > 65535) {
					throw new KLMConfigException("CTGKM2106E");
				} else {
					// check if the port is same as any other port (from the
					// config file)
					String attrType = "TransportListener.tcp.port";
					// Keys that are not set are skipped. A stored value that is not numeric makes
					// parseInt throw, and the catch below then reports CTGKM2106E as if the new
					// value were bad.
					String tcpPortString = (String) tklmconfig.get(attrType);
					if (tcpPortString != null) {
						int tcpPort = Integer.parseInt(tcpPortString);
						if (port == tcpPort) {
							throw new KLMConfigException("CTGKM2107E", new Object[] {
									"replication.MasterListenPort", attrType });
						}
					}

					attrType = "TransportListener.ssl.port";
					String sslPortString = (String) tklmconfig.get(attrType);
					if (sslPortString != null) {
						int sslPort = Integer.parseInt(sslPortString);
						if (port == sslPort) {
							throw new KLMConfigException("CTGKM2107E", new Object[] {
									"replication.MasterListenPort", attrType });
						}
					}

					// check restore listen port from the replication config
					attrType = "restore.ListenPort";
					String restorePortString = (String) config.get(attrType);
					if (restorePortString != null) {
						int restorePort = Integer.parseInt(restorePortString);
						if (port == restorePort) {
							throw new KLMConfigException("CTGKM2107E", new Object[] {
									"replication.MasterListenPort", attrType });
						}
					}

					// check KMIP plugin port
					attrType = "KMIPListener.ssl.port";
					String kmipPortString = (String) tklmconfig.get(attrType);
					if (kmipPortString != null) {
						int kmipPort = Integer.parseInt(kmipPortString);
						if (port == kmipPort) {
							throw new KLMConfigException("CTGKM2107E", new Object[] {
									"replication.MasterListenPort", attrType });
						}
					}

					// check the backup ClientPorts
					String[] backup_ClientPort = new String[] { "backup.ClientPort1",
							"backup.ClientPort2", "backup.ClientPort3", "backup.ClientPort4",
							"backup.ClientPort5", "backup.ClientPort6", "backup.ClientPort7",
							"backup.ClientPort8", "backup.ClientPort9", "backup.ClientPort10",
							"backup.ClientPort11", "backup.ClientPort12", "backup.ClientPort13",
							"backup.ClientPort14", "backup.ClientPort15", "backup.ClientPort16",
							"backup.ClientPort17", "backup.ClientPort18", "backup.ClientPort19",
							"backup.ClientPort20", "backup.ClientPort21", "backup.ClientPort22",
							"backup.ClientPort23", "backup.ClientPort24", "backup.ClientPort25" };
					// Checks all 25 client port keys in order; unset keys are skipped.
					for (int i = 0; i < backup_ClientPort.length; i++) {
						attrType = backup_ClientPort[i];
						String clientPortString = (String) config.get(attrType);
						if (clientPortString != null) {
							int clientPort = Integer.parseInt(clientPortString);
							if (port == clientPort) {
								throw new KLMConfigException("CTGKM2107E", new Object[] {
										"replication.MasterListenPort", attrType });
							}
						}
					}
				}

			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM2106E");
			}

			break;
		case 53:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.CheckFrequency");
			try {
				// The code traced as backup.CheckFrequency is rejected with CTGKM2109E whenever a
				// daily backup start time is set, meaning it is non-null and not empty. Otherwise
				// the value must be an integer of at least 1.
				String startBackupTime = (String) config
						.get("backup.DailyStartReplicationBackupTime");

				if (startBackupTime == null || startBackupTime.equalsIgnoreCase("")) {
					Integer backupFrequency = new Integer(attributeValue);
					if (backupFrequency.intValue() < 1) {
						throw new KLMConfigException("CTGKM2108E");
					}
				} else {
					throw new KLMConfigException("CTGKM2109E");
					// throw exception if startBackup time is set.
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM2108E");
			}
			break;

		case 54:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.DailyStartReplicationBackupTime");

			// The first test allows only digits and colons. The pattern then requires H:MM or
			// HH:MM with hours 0 to 23 and minutes 00 to 59. For example, "7:30" and "23:59" pass,
			// "24:00" and "07:5" fail, and an empty string passes the first test but fails the
			// second.
			if (!attributeValue.matches("[:0-9]*")) { // accept letters 0-9 and
														// ':' only
				throw new KLMConfigException("CTGKM2110E");
			} else {
				// regex to check 24 hours time format
				String TIME24HOURS_PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
				Pattern pattern = Pattern.compile(TIME24HOURS_PATTERN);
				Matcher matcher = pattern.matcher(attributeValue);

				if (!matcher.matches()) {
					throw new KLMConfigException("CTGKM2110E");
				}
			}
			break;
		case 55:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.SerializeRestores");
			// Accepts "true" or "false" in any letter case; anything else raises CTGKM2111E.
			if (!(attributeValue.equalsIgnoreCase("true")
					|| attributeValue.equalsIgnoreCase("false"))) {
				throw new KLMConfigException("CTGKM2111E");
			}
			break;
		case 56:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.BackupDescriptionText");

			// The description text may be at most 100 characters, counted as Java chars.
			if (attributeValue.length() > 100) {
				throw new KLMConfigException("CTGKM2112E");
			}

			break;
		case 57:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ReleaseKeys");

			String tklmattrType = "enableKeyRelease";
			// The code traced as backup.ReleaseKeys needs enableKeyRelease set to "true" in the
			// server configuration; otherwise CTGKM2114E is raised whatever the value. Once
			// enabled, only BACKUP, RESTORE or OFF in any letter case are accepted.
			String enablekeyrelease = (String) tklmconfig.get(tklmattrType);

			if (enablekeyrelease == null || !enablekeyrelease.equalsIgnoreCase("true")) {
				throw new KLMConfigException("CTGKM2114E");
			} else if (!attributeValue.equalsIgnoreCase("BACKUP")
					&& !attributeValue.equalsIgnoreCase("RESTORE")
					&& !attributeValue.equalsIgnoreCase("OFF")) {
				throw new KLMConfigException("CTGKM2113E");
			}
			break;

		case 58:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"restore.ListenPort");
			try {
				// check if it's between 1 and 65535
				int port = Integer.parseInt(attributeValue);
				if (port < 1 || port > 65535) {
					throw new KLMConfigException("CTGKM2115E");
				} else {
					// check if the port is same as any other port (from the
					// config file)
					String attrType = "TransportListener.tcp.port";
					String tcpPortString = (String) tklmconfig.get(attrType);
					if (tcpPortString != null) {
						int tcpPort = Integer.parseInt(tcpPortString);
						if (port == tcpPort) {
							throw new KLMConfigException("CTGKM2116E", new Object[] {
									"restore.ListenPort", attrType });
						}
					}

					// check ssl port from the tklm config
					attrType = "TransportListener.ssl.port";
					String sslPortString = (String) tklmconfig.get(attrType);
					if (sslPortString != null) {
						int sslPort = Integer.parseInt(sslPortString);
						if (port == sslPort) {
							throw new KLMConfigException("CTGKM2116E", new Object[] {
									"restore.ListenPort", attrType });
						}
					}

					// check backup listen port from the replication config
					attrType = "replication.MasterListenPort";
					String backupPortString = (String) config.get(attrType);
					if (backupPortString != null) {
						int backupPort = Integer.parseInt(backupPortString);
						if (port == backupPort) {
							throw new KLMConfigException("CTGKM2116E", new Object[] {
									"restore.ListenPort", attrType });
						}
					}

					// check KMIP plugin port
					attrType = "KMIPListener.ssl.port";
					String kmipPortString = (String) tklmconfig.get(attrType);
					if (kmipPortString != null) {
						int kmipPort = Integer.parseInt(kmipPortString);
						if (port == kmipPort) {
							throw new KLMConfigException("CTGKM2116E", new Object[] {
									"restore.ListenPort", attrType });
						}
					}

					// check the backup ClientPorts
					String[] backup_ClientPort = new String[] { "backup.ClientPort1",
							"backup.ClientPort2", "backup.ClientPort3", "backup.ClientPort4",
							"backup.ClientPort5", "backup.ClientPort6", "backup.ClientPort7",
							"backup.ClientPort8", "backup.ClientPort9", "backup.ClientPort10",
							"backup.ClientPort11", "backup.ClientPort12", "backup.ClientPort13",
							"backup.ClientPort14", "backup.ClientPort15", "backup.ClientPort16",
							"backup.ClientPort17", "backup.ClientPort18", "backup.ClientPort19",
							"backup.ClientPort20", "backup.ClientPort21", "backup.ClientPort22",
							"backup.ClientPort23", "backup.ClientPort24", "backup.ClientPort25" };
					// Same pass over backup.ClientPort1 to backup.ClientPort25; the first key
					// holding the same port stops validation.
					for (int i = 0; i < backup_ClientPort.length; i++) {
						attrType = backup_ClientPort[i];
						String clientPortString = (String) config.get(attrType);
						if (clientPortString != null) {
							int clientPort = Integer.parseInt(clientPortString);
							if (port == clientPort) {
								throw new KLMConfigException("CTGKM2116E", new Object[] {
										"restore.ListenPort", attrType });
							}
						}
					}

				}

			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM2115E");
			}
			break;

		case 59:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"restore.DailyStartReplicationRestoreTime");

			// Same two-stage 24-hour H:MM or HH:MM check as the daily backup start time, reported
			// with CTGKM2117E.
			if (!attributeValue.matches("[:0-9]*")) { // accept letters 0-9 and
														// ':' only
				throw new KLMConfigException("CTGKM2117E");
			} else {
				// regex to check 24 hours time format
				String TIME24HOURS_PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
				Pattern pattern = Pattern.compile(TIME24HOURS_PATTERN);
				Matcher matcher = pattern.matcher(attributeValue);

				if (!matcher.matches()) {
					throw new KLMConfigException("CTGKM2117E");
				}
			}
			break;

		case 60:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"restore.NumAttemptRetryFailedRestore ");
			try {
				// Accepts 0, 1 or 2; negative, larger and non-numeric values all raise CTGKM2118E.
				Integer num = new Integer(attributeValue);
				if (num.intValue() < 0 || num.intValue() > 2) {
					throw new KLMConfigException("CTGKM2118E");
				}
			} catch (NumberFormatException ex) {
				throw new KLMConfigException("CTGKM2118E");
			}
			break;

		case 61:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"restore.RevertToPeviousBackupOnFailure");
			// Accepts "true" or "false" in any letter case; anything else raises CTGKM2119E.
			if (!(attributeValue.equalsIgnoreCase("true") || attributeValue.equalsIgnoreCase("false"))) {
				throw new KLMConfigException("CTGKM2119E");
			}
			break;

		case 62:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.TLSCertAlias");
			// The alias is lower-cased before lookup and must name a certificate usable for the
			// SSL device type.
			validateCert(attributeValue.toLowerCase(), KLMDeviceType.DefaultDeviceType.SSL.ordinal());
			break;

		case 63:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort1");
			// Each client port code, here and in the cases down to 103, only checks that the value
			// is an integer from 1 to 65535. Unlike the two listen ports, a client port is not
			// compared with other ports.
			validateClientPorts(attributeValue);
			break;

		case 64:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort2");
			validateClientPorts(attributeValue);
			break;

		case 65:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort3");
			validateClientPorts(attributeValue);
			break;

		case 66:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort4");
			validateClientPorts(attributeValue);
			break;

		case 67:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort5");
			validateClientPorts(attributeValue);
			break;

		case 68:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort6");
			validateClientPorts(attributeValue);
			break;

		case 69:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort7");
			validateClientPorts(attributeValue);
			break;

		case 70:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort8");
			validateClientPorts(attributeValue);
			break;

		case 71:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort9");
			validateClientPorts(attributeValue);
			break;

		case 72:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort10");
			validateClientPorts(attributeValue);
			break;

		// The codes from 89 to 103 cover the client ports numbered 11 to 25 and share the same
		// range-only check.
		case 89:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort11");
			validateClientPorts(attributeValue);
			break;

		case 90:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort12");
			validateClientPorts(attributeValue);
			break;

		case 91:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort13");
			validateClientPorts(attributeValue);
			break;

		case 92:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort14");
			validateClientPorts(attributeValue);
			break;

		case 93:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort15");
			validateClientPorts(attributeValue);
			break;

		case 94:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort16");
			validateClientPorts(attributeValue);
			break;

		case 95:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort17");
			validateClientPorts(attributeValue);
			break;

		case 96:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort18");
			validateClientPorts(attributeValue);
			break;

		case 97:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort19");
			validateClientPorts(attributeValue);
			break;

		case 98:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort20");
			validateClientPorts(attributeValue);
			break;

		case 99:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort21");
			validateClientPorts(attributeValue);
			break;

		case 100:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort22");
			validateClientPorts(attributeValue);
			break;

		case 101:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort23");
			validateClientPorts(attributeValue);
			break;

		case 102:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort24");
			validateClientPorts(attributeValue);
			break;

		case 103:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.ClientPort25");
			validateClientPorts(attributeValue);
			break;

		case 73:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"backup.EncryptionPassword");

			// The value must be under 175 bytes in the platform's default encoding and longer than
			// 6 characters. For example, "abcdefg" passes, while "abcdef" raises CTGKM2122E.
			if ((!(attributeValue.getBytes().length < 175)) || (!(attributeValue.length() > 6))
					|| (!(attributeValue != null))) {
				throw new KLMConfigException("CTGKM2122E");
			}
			break;

		case 74:
			debug.trace("replication", "ConfigUpdateEntry", "validateConfigParamValue",
					"replication.role");
			// Accepts "clone" or "master" in any letter case; anything else raises CTGKM2100E.
			if (!(attributeValue.equalsIgnoreCase("clone") || attributeValue
					.equalsIgnoreCase("master"))) {
				throw new KLMConfigException("CTGKM2100E");
			}
			break;

		case 75:
			debug.trace("replication", "ConfigUpdateEntry", "validateConfigParamValue",
					"replication.BackupDestDir");
			// The value must name a directory that already exists; a missing path or a regular
			// file raises CTGKM2101E.
			if (attributeValue != null) {
				File dirFile = new File(attributeValue);
				if (dirFile.isDirectory() == false) {
					throw new KLMConfigException("CTGKM2101E");
				}
			} else {
				throw new KLMConfigException("CTGKM2101E");
			}
			break;

		case 76:
			debug.trace("replication", "ConfigUpdateEntry", "validateConfigParamValue",
					"Replication.auditLogName");
			// Audit log names are checked by test-creating the file under the server root, in
			// validateFileName.
			validateFileName(attributeValue);

			break;

		case 80:
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue",
					"restore.TipadminPassword");

			// An empty or blank value is accepted without further checks. Otherwise it must be
			// under 20 bytes and longer than 6 characters, so "abcdefg" passes, while a
			// six-character value or one of 20 bytes raises CTGKM2125E.
			if ((attributeValue != null) && (attributeValue.trim().length() > 0)) {
				if (attributeValue.getBytes().length >= 20 || attributeValue.length() <= 6) {
					throw new KLMConfigException("CTGKM2125E");
				}
			}
			break;

		case 81:
			debug.trace("replication", "ConfigUpdateEntry", "validateConfigParamValue",
					"restore.ObfuscatedTipadminPassword");

			// This parameter can never be set through this path: every value is rejected with
			// CTGKM2126E.
			throw new KLMConfigException("CTGKM2126E");

		case 82:
			debug.trace("replication", "ConfigUpdateEntry", "validateConfigParamValue",
					"lastSuccessfulReplicationDate");

			// Also refused for every value, with CTGKM2244E naming the attribute.
			throw new KLMConfigException("CTGKM2244E", new Object[] { attributeName });

		default:
			// Codes not listed above, including -1 for unknown names, are stored without any
			// check.
			debug.trace("replication", "ConfigUpdateEntry", "validateConfigParamValue",
					"parameter does not need to be verified");
			break;
		}
		debug.exit("replication", "ReplicationConfigServiceImpl", "validateConfigParamValue");
	}

	/**
	 * Checks that an audit log file name can be created under the server root. One leading slash
	 * is removed, the directory part is resolved under TKLM_ROOT and created if needed, and the
	 * file is created and then deleted as a probe. For example, "/logs/audit.log" is probed as
	 * TKLM_ROOT + "/logs/audit.log".
	 */
	private void validateFileName(String fileName) throws KLMConfigException {
		debug.entry("replication", "ReplicationConfigServiceImp", "validateFileName");
		try {
			// Only a single leading slash is removed, so an absolute-looking name is treated as
			// relative to the server root.
			if (fileName.indexOf("/") == 0) {
				fileName = fileName.substring(1);
				debug.trace("replication", "ReplicationConfigServiceImp", "validateFileName",
						"audit fileName=" + fileName);
			}
			File file = new File(fileName);
			if (!file.exists()) {
				debug.trace("replication", "ReplicationConfigServiceImp", "validateFileName",
						"file does not exist" + fileName);
				// When the path as given does not exist, its parent is created with mkdirs; a
				// relative java.io.File path resolves against the process working directory.
				File parent = file.getParentFile();
				if ((parent != null) && (!parent.exists())) {
					debug.trace("replication", "ReplicationConfigServiceImp", "validateFileName",
							"parent does not exist " + parent);
					parent.mkdirs();
				}
			}
			String directory = file.getParent();
			fileName = file.getName();

			File dir = null;
			if (directory != null) {
				// A relative directory part is placed under TKLM_ROOT; a bare file name uses
				// TKLM_ROOT itself.
				directory = TKLMUtil.TKLM_ROOT + "/" + directory;
				dir = new File(directory);
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						// This plain KLMException is not a KLMConfigException, so the generic
						// handler below turns it into CTGKM3069E.
						throw new KLMException("CTGKM3067E", new Object[] { dir });
					}
				}
			} else {
				directory = TKLMUtil.TKLM_ROOT;
				dir = new File(directory);
			}

			File file2 = new File(dir, fileName);

			boolean created = false;
			// A file that did not exist is created and then removed again. A file that already
			// exists is accepted untouched unless it is a directory.
			if (!file2.exists()) {
				try {
					created = file2.createNewFile();
				} catch (Exception ex) {
					debug.trace("replication", "ReplicationConfigServiceImp", "validateFileName", ex);
					throw new KLMConfigException("CTGKM3068E", new Object[] { file.getAbsolutePath() });
				}
				if (!created) {
					throw new KLMConfigException("CTGKM3068E", new Object[] { file.getAbsolutePath() });
				} else {
					boolean deleted = file2.delete();
					debug.trace("replication", "ReplicationConfigServiceImp", "validateFileName",
							"delete the file?" + deleted);
				}
			} else if (file2.isDirectory()) {
				debug.trace("replication", "ReplicationConfigServiceImp", "validateFileName",
						"config file should not be a directory.");
				throw new KLMConfigException("CTGKM3068E", new Object[] { file2.getAbsolutePath() });
			}
		} catch (KLMConfigException ex) {
			debug.trace("replication", "ReplicationConfigServiceImp", "validateFileName", ex);
			throw ex;
		} catch (Exception ex) {
			debug.trace("replication", "ReplicationConfigServiceImp", "validateFileName", ex);
			throw new KLMConfigException("CTGKM3069E");
		}
		debug.exit("replication", "ReplicationConfigServiceImp", "validateFileName");
	}

	/**
	 * Checks that a TLS certificate alias is usable. The keystore name comes from the server
	 * configuration, the certificate is looked up there, and its device type and deactivation date
	 * are checked.
	 */
	private void validateCert(String alias, int deviceType) throws KLMConfigException {
		debug.entry("replication", "ReplicationConfigServiceImp", "validateCert");
		String keystoreName = null;
		CertificateOperationServiceImpl certService = null;
		try {
			certService = new CertificateOperationServiceImpl();

			keystoreName = (String) tklmconfig.get("config.keystore.name");
		} catch (KLMException ex) {
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateCert", ex);
		}
		// A failed read and an unset keystore name both end here as CTGKM3071E.
		if (keystoreName == null) {
			throw new KLMConfigException("CTGKM3071E");
		}
		KLMKeyStore keyStore = new KLMKeyStore();
		keyStore.setKeyStoreName(keystoreName);

		KLMCertificate cert = null;
		try {
			// Lookup errors are only traced; a missing certificate is then reported as CTGKM0567E
			// naming the alias.
			cert = certService.searchCertificate(alias, keyStore);
		} catch (KLMException ex) {
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateCert", ex);
		}

		if (cert == null) {
			throw new KLMConfigException("CTGKM0567E", new Object[] { alias });
		}

		// A certificate marked CONFLICTED passes the device type test whatever type was requested;
		// any other type must equal the requested one.
		if (cert.getDeviceType() != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
			if (cert.getDeviceType() != deviceType) {
				throw new KLMConfigException("CTGKM3072E");
			}
		}

		// A certificate whose deactivation date is already in the past is rejected with
		// CTGKM3098E.
		if (cert.getDeactivationDate().before(new Date())) {
			throw new KLMConfigException("CTGKM3098E");
		}
		debug.exit("replication", "ReplicationConfigServiceImp", "validateCert");
	}

	// validate the backup.CLientPort
	// check the port number is digit only, and it's in the valid range (between
	// 1 and 65535)
	private static void validateClientPorts(String portNo) throws KLMConfigException {
		debug.entry("replication", "ReplicationConfigServiceImp", "validateClientPorts");
		try {
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateClientPorts",
					"Get the backup.Clientport from the config file: " + portNo);

			// Leading zeros parse normally, so "0080" is accepted as port 80; signs, spaces and
			// letters raise CTGKM2120E.
			int port = Integer.parseInt(portNo);

			// check it's between 1 and 65,535
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateClientPorts",
					"Checking the port number is digit only: " + port);

			if (port < 1 || port > 65535) {
				throw new KLMConfigException("CTGKM2120E");
			}

		} catch (NumberFormatException ex) {
			debug.trace("replication", "ReplicationConfigServiceImpl", "validateClientPorts",
					"The backup.ClientPort is not a valid port number. The exception is:  " + ex);
			throw new KLMConfigException("CTGKM2120E");
		}
		debug.exit("replication", "ReplicationConfigServiceImp", "validateClientPorts");
	}

	/**
	 * General configuration listing is refused here; replication entries are listed by
	 * listReplicationConfig.
	 */
	@Override
	public String listConfig(KLMUserSession user) throws KLMConfigException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "listConfig" });
	}

	/**
	 * The location getters below all refuse with CTGKM0600E, passing the method name as the
	 * message token.
	 */
	@Override
	public String getAuditDataLocation() throws KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getAuditDataLocation" });
	}

	public String getReplicationAuditDataLocation() throws KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getReplicationAuditDataLocation" });
	}

	@Override
	public String getConfigDataLocation() throws KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getConfigDataLocation" });
	}

	@Override
	public String getReplicationConfigDataLocation() throws KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getConfigDataLocation" });
	}

	@Override
	public String getDriveTableLocation() throws KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getDriveTableLocation" });
	}

	@Override
	public String getLogDataLocation() throws KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getLogDataLocation" });
	}

	/**
	 * The private rollover, license and validation helpers from here on do nothing but throw
	 * CTGKM0600E.
	 */
	private KLMKeyRollOver getRollOver(final String deviceTypeName, Date nextRolloverDate) 
			throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getRollOver" });
	}

	@Override
	public KLMKeyRollOver getRollOver(KLMUserSession user, final String deviceTypeName, Date nextRolloverDate)
			throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getRollOver" });
	}

	@Override
	public List<KLMKeyRollOver> listRollOvers(KLMUserSession user, String deviceTypeName) throws KLMException,
			KLMAuthorizationException {
		// Unlike its neighbours, this overload throws the unchecked UnsupportedOperationException
		// rather than a KLMConfigException.
		throw new UnsupportedOperationException();
	}

	private List<KLMKeyRollOver> listRollOvers(final String deviceTypeName, final String deviceClass)
			throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "listRollOvers" });
	}

	@Override
	public List<KLMKeyRollOver> listRollOvers(KLMUserSession user, String deviceTypeName, String deviceClass)
			throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "listRollOvers" });
	}

	public boolean isRollOver(final String deviceTypeName, final String deviceClass, final String uuid)
			throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "isRollOver" });
	}

	private void deleteRollOver(KLMKeyRollOver rollOver) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "deleteRollOver" });
	}

	private void addRollOver(KLMKeyRollOver rollover) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "addRollOver" });
	}

	/**
	 * Merging and overriding configuration content are refused, for both the general and the
	 * replication variants.
	 */
	@Override
	public boolean merge(KLMUserSession user, byte[] otherConfig) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "merge(KLMUserSession user, byte[] otherConfig)" });
	}

	@Override
	public boolean Replicationmerge(KLMUserSession user, byte[] otherConfig) throws KLMException,
			KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "Replicationmerge(KLMUserSession user, byte[] otherConfig)" });
	}

	@Override
	public boolean override(KLMUserSession user, byte[] otherConfig) throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "override(KLMUserSession user, byte[] otherConfig)" });
	}

	@Override
	public boolean Replicationoverride(KLMUserSession user, byte[] otherConfig) throws KLMException,
			KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "Replicationoverride(KLMUserSession user, byte[] otherConfig" });
	}

	@Override
	public boolean updateConfig(KLMUserSession user, String attrType, Object attrValue, String deviceType)
			throws KLMException, KLMAuthorizationException {
		// General configuration updates are refused; replication entries are changed through
		// updateReplicationConfig.
		throw new KLMConfigException("CTGKM0600E", new Object[] { "updateConfig" });
	}

	/**
	 * Reads, listings and deletions of general configuration entries are refused with CTGKM0600E.
	 */
	public Object getConfigEntry(String attrType) throws KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getConfigEntry" });
	}

	@Override
	public Object getConfigEntry(KLMUserSession user, String attrType, String deviceClass) throws KLMException,
			KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getConfigEntry" });
	}

	@Override
	public Map<String, String> getConfigEntries(KLMUserSession user, String deviceClass) throws KLMException,
			KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getConfigEntries" });
	}

	@Override
	public boolean deleteConfigEntry(KLMUserSession user, String attrType, String deviceClass) throws KLMException,
			KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "deleteConfigEntry" });
	}

	@Override
	public boolean deleteConfigEntry(KLMUserSession user, int versionNum, String attrType, String deviceClass)
			throws KLMException, KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "deleteConfigEntry" });
	}

	@Override
	public void deleteRollOver(KLMUserSession user, KLMKeyRollOver rollOver) throws KLMException,
			KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "addRollOver" });
	}

	@Override
	public void addRollOver(KLMUserSession user, KLMKeyRollOver rollOver) throws KLMException,
			KLMAuthorizationException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "addRollOver" });
	}

	private boolean isRolloverAfterCertExpiration(Date certExpirationDate, Date rolloverDate)
			throws KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "isRolloverAfterCertExpiration" });

	}

	private static String getDeviceTypeName(final KLMSchedulerTaskStatus task) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getDeviceTypeName" });
	}

	@Override
	public void importLicense(KLMUserSession user, String licenseFilePath) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "importLicense" });
	}

	@Override
	public Collection<KLMLicenseInfo> countLicense(KLMUserSession user, String deviceGroup) throws KLMException {
		// License counting returns null instead of throwing, so callers must handle a null
		// collection.
		return null;
	}

	private int getDeviceTypeId(String deviceGroup) throws TklmDataStoreException, KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getDeviceTypeId" });
	}

	private void validateCipherSuite(String cipherSuite) throws KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "validateCipherSuite" });
	}

	private void validateSuccessFailure(String attributeName, String attributeValue) throws KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "validateSuccessFailure" });

	}

	private void validateEventTypes(String eventTypes) throws KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "validateEventTypes" });
	}

	private void validateAuditClass(String className) throws KLMConfigException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "validateAuditClass" });
	}

	private byte[] parseLicenseFile(InputStream fis) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "parseLicenseFile" });
	}

	private KLMLicenseInfo getLicenseInfo(byte[] licenseData) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "getLicenseInfo" });
	}

	private KLMDeviceType validateLicenseGroup(String deviceGroup) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "validateLicenseGroup" });
	}

	/**
	 * The pending client certificate operations below all refuse with CTGKM0600E and do not check
	 * the session.
	 */
	@Override
	public Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession user, String deviceType)
			throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "ollection<KLMClientCertificate>" });
	}

	@Override
	public void acceptPendingClientCert(KLMUserSession user, String certUUID, String deviceType) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "acceptPendingClientCert" });
	}

	@Override
	public void acceptPendingClientCert(KLMUserSession user, String certUUID, String deviceType, String deviceGroup)
			throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "acceptPendingClientCert" });
	}

	@Override
	public void rejectPendingClientCert(KLMUserSession user, String certUUID) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "rejectPendingClientCert" });
	}

	@Override
	public X509Certificate fetchClientX509Cert(KLMUserSession user, String keyID) throws KLMException {
		throw new KLMConfigException("CTGKM0600E", new Object[] { "fetchClientX509Cert" });
	}

	@Override
	public boolean updateConfig(KLMUserSession user, int version, String attrType, Object attrValue, String deviceType)
			throws KLMException, KLMAuthorizationException {
		// Versioned general configuration updates are refused in the same way as unversioned ones.
		throw new KLMConfigException("CTGKM0600E", new Object[] { "updateConfig" });
	}

	@Override
	public Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession user, String deviceGroup,
			int offset, int count, String sortOrder, final Map<String, String> filters, boolean countOnly,
			CountHolder pendingCertCount) throws KLMException {
		// The paged and filtered listing of pending client certificates is refused before any of
		// its arguments are used.
		throw new KLMConfigException("CTGKM0600E", new Object[] { "listPendingClientCertificates" });
	}
}
