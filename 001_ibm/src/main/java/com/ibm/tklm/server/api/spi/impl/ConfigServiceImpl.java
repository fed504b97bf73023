/*
 * Serves the key server's configuration API over three stores: global settings, per-device-type
 * attributes, and scheduled key-rollover tasks. Global settings are read from a cached Config
 * object and written through KSConfigInterface while the backup-restore read lock and config write
 * lock are held. Per-device-type attributes go through the data store under the device write lock.
 * Rollovers are task-scheduler entries whose details string holds "targetUuid&deviceType|".
 * License files are decrypted and parsed here, and pending client certificates can be listed,
 * accepted, rejected or fetched. Most session-taking methods check authorization before doing any
 * work, and config and ksConfig are static, shared by every instance once the first construction
 * succeeds.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.misc.BASE64Decoder;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ConfigMgmt_Event;
import com.ibm.tklm.common.audit.ResourceInfo;
import com.ibm.tklm.common.audit.SecurityEventHandlerSpi;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMConfigException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.ksinterface.KSConfigInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.OEMVendorProperties;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.keyserver.ekm.keystore.KeyStoreLoader;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMSchedulerTask;
import com.ibm.tklm.common.vobjects.KLMSchedulerTaskStatus;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMConfig;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TaskSchedulerService;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.ConfigServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Implementation for the Configuration API. The ConfigService is bootstrapped
 * from the Config object.
 * 
 * 
 */
@SuppressWarnings("unchecked")
public class ConfigServiceImpl extends ConfigServiceSpi
{

	/* implementation class for the Config */
	private static final String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ConfigImpl";
	/**
	 * Status code 1 from ksConfig.updateConfig or deleteConfig means the write failed. Both
	 * callers turn it into a KLMConfigException. The delete paths also treat 0 as success and 4 as
	 * a read-only property, but they write those codes as bare literals.
	 */
	final int KSCONFIG_STATUS_FAIL = 1; /* failure during processing */
	/**
	 * Status code 2 means the change was applied but takes effect only after a restart. Both
	 * updateConfig and deleteConfigEntry return true in exactly this case and false for a plain
	 * success.
	 */
	final int KSCONFIG_STATUS_RESTART_APP = 2; /*
											 * successful but needs addpliction
											 * restart
											 */
	public static final int KSCONFIG_STATUS_NO_DELETE_DEFAULT_PROP = 3; /*
													   * Failure since default
													   * prop cannot be deleted
													   */

	/*
	 * Bootstrap of configuration object. Note that requests go through Config
	 */
	private static Config config = null;

	/**
	 * Static, and set only when Config initialisation succeeds in the constructor. If it stays
	 * null, every global update or delete fails with a config exception and no write is attempted.
	 */
	private static KSConfigInterface ksConfig = null;

	private static final String CLASS_NAME = ConfigServiceImpl.class.getName();

	/**
	 * The debug sink shared by every instance. The two trace helpers below route through it on the
	 * "config" channel.
	 */
	private static KMSDebug debug = APIUtil.getDebug();

    /**
     * Can be null. auditSuccess and auditFailure then return at once, so no audit event is
     * written.
     */
    private static Audit audit = APIUtil.getAudit();
	
	/**
	 * Looked up again by each constructed instance. A failed lookup is rethrown from the
	 * constructor, so a live instance never holds a null service.
	 */
	private AuthorizationService authService;
	/**
	 * The instance data store used by the rollover, license and client-certificate methods.
	 * Several device-type methods fetch a fresh one from APIUtil instead.
	 */
	private DataStoreLocal dataStore;

	/* access to the internationalized messages */
	private static PropertyResource pr2 = new PropertyResource("i18n.admin.cli.");
	
	/**
	 * The key whose value turns certificate-date checks on. addRollOver and validateProperties
	 * enforce the checks only when the value equals "true", ignoring case.
	 */
	private static final String CERTVALIDATE = "cert.valiDATE";

	/**
	 * Default class constructor. The Config class does the real work, so this
	 * class only needs to initialize the Config object and look up the
	 * services it uses.
	 */
	public ConfigServiceImpl() throws KLMException
	{
		// Only a construction that still sees config as null initialises it. If Config.getInstance
		// throws, config stays null and the next construction retries. If init throws after
		// assignment, the half-initialised config is kept and ksConfig is not fetched. In both
		// cases the error is traced and audited but not rethrown.
		if (config == null)
		{
			try
			{
				config = Config.getInstance(CONFIG_IMPL_CLASS);
				config.init();
				// ksConfig is fetched only after init succeeds, so a failed init leaves global
				// writes unavailable.
				if (ksConfig == null)
				{
					ksConfig = KSConfigInterface.getInstance();
				}
			}
			catch (KLMException e)
			{
				trace(Level.WARNING, CLASS_NAME, "ctor Exception: " + e.getMessage(), e);
				auditFailure("register", CLASS_NAME, e);
			}
		}
		// These per-instance lookups run on every construction, whether or not the static setup
		// above happened. Their failure aborts construction.
		try
		{
			authService = ServiceFactory.getAuthorizationService();
			dataStore = APIUtil.getDataStore();
		}
		catch (KLMException ex)
		{
			debug.trace("klmapi", CLASS_NAME, "ConfigServiceImpl()", ex);
			throw ex;
		}
	}

	/**
	 * List the config values.
	 * 
	 * @return String
	 */
	@Override
	public String listConfig(KLMUserSession user) throws KLMConfigException, KLMAuthorizationException {
		// Permission is checked before any value is read, so an unauthorised caller gets an
		// authorization exception and no partial listing.
		authService.checkPermission(user, KLMOperation.Config_List, new KLMConfig());

		/*
		 * List all config entries except for password values
		 */
		StringBuffer buf = new StringBuffer(250);
		// Builds one "key=value" line per cached entry, in the order Config.list enumerates them.
		Enumeration eNum = config.list();
		while (eNum.hasMoreElements())
		{
			// The key and '=' are appended before the value lookup, so a lookup failure still
			// leaves its key in the output.
			String key = eNum.nextElement().toString();
			buf.append(key).append('=');
			try
			{
				/* config.get(key) might throw a KLMException */
				/*
				 * for now, assume the exception is because the value is
				 * encrypted incorrectly or not encrypted at all.
				 */
				Object value = config.get(key);
				/* don't return password data */
				Object valueToReturn = getNonPasswordValue(key, value);
				// Values whose key contains "password" or ".pin" are replaced by the mask string
				// before they reach the buffer.
				buf.append(valueToReturn).append('\n');
			}
			catch (KLMException e)
			{
				trace(Level.FINE, "listConfig", "got Exception getting key \"" + key + "\": " + e.getMessage());
				auditFailure("retrieve", "listConfig", e);
				// On a lookup failure the exception's localized message stands where the value
				// would have been, and the loop continues with the next key.
				buf.append(e.getLocalizedMessage());
			}
		}
		trace(Level.FINE, "listConfig", "Returning: \n" + buf);
		return buf.toString();
	}

	/**
	 * Update or add a new config entry. If the entry exists, it will be
	 * overwritten. If not, it is added.
	 * 
	 * @param String
	 *            attrType
	 * @param Object
	 *            attrValue
	 * @return boolean
	 */
	public boolean updateConfig(String attrType, Object attrValue) throws KLMConfigException
	{
		// The public two-argument form skips validateConfigParamValue. Only the session-based
		// updateConfig with a null device type asks for validation.
		return updateConfig(attrType, attrValue, false);
	}

   /**
     * Update or add a new config entry. If the entry exists, it will be
     * overwritten. If not, it is added.
     * 
     * @param String    attrType
     * @param Object    attrValue
     * @param validate  whether to validate the attrType and value
     * @return boolean
     */
    private boolean updateConfig(String attrType, Object attrValue, boolean validate) throws KLMConfigException {
        // Holds the code returned by ksConfig, or 1 when ksConfig is absent. The branches below
        // map it to an exception, a plain success or a restart flag.
        int status;
        trace(Level.FINE, "updateConfig", attrType + " = "
                + getNonPasswordValue(attrType, attrValue));
        // A null name or value skips everything and goes to the CTGKM0601E branch at the bottom,
        // so no lock is taken.
        if ((attrType != null) && (attrValue != null)) {
            try {
                // The value is stringified and trimmed before validation and storage. For example,
                // " 443 " is stored as "443".
                String attrValueS = attrValue.toString().trim();
                if (validate) {
                    // Validation runs before any lock is taken, so a rejected value never touches
                    // the config locks or the stored configuration.
                    validateConfigParamValue(attrType, attrValueS);
                }
            
                if (ksConfig != null) {
                    // A one-entry Properties object carries the single name/value pair to
                    // ksConfig.
                    Properties props = new Properties();
                    props.setProperty(attrType, attrValueS);
                    debug.trace("KLMLOCKS", CLASS_NAME, "updateConfig", "acquire backupRestoreReadLock, configWriteLock locks");
                    // Locks are taken in the order backup-restore read, then config write, and
                    // released in reverse order in the finally block. A failing ksConfig call
                    // therefore cannot leave them held.
                    KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.configWriteLock });
                    try {
                        status = ksConfig.updateConfig(props);
                    } finally {
                        debug.trace("KLMLOCKS", CLASS_NAME, "updateConfig", "release configWriteLock, backupRestoreReadLock locks");
                        KLMLock.unlock(new KLMLock[] { KLMLock.configWriteLock, KLMLock.backupRestoreReadLock });
                    }
                } else {
                    trace(Level.WARNING, "updateConfig", 
                            "KeyServerInterface not available, unable to update " + attrType);
                    // Without ksConfig the update is treated as failure status 1, which raises
                    // CTGKM0601E just below.
                    status = KSCONFIG_STATUS_FAIL;
                }
        
                // Status 1 throws. Status 2 only traces the restart note. Any other value, 0
                // included, falls through to the success audit.
                if (status == KSCONFIG_STATUS_FAIL) {
                    throw new KLMConfigException("CTGKM0601E", new Object[] { attrType });
                } else if (status == KSCONFIG_STATUS_RESTART_APP) {
                    trace(Level.FINE, "updateConfig",
                            "TKLM Server restart required for new setting of \"" + attrType
                            + "\" to take effect");
                }
            
                // The success audit is written for every status that did not throw, not just 0 and
                // 2.
                auditSuccess("modify", "updateConfig");
            
                /* return true if server restart is required */
                return (status == KSCONFIG_STATUS_RESTART_APP);
            } catch (KLMException e) {
                trace(Level.FINE, "updateConfig", "updateConfig failed: \n" + e.getMessage());
                auditFailure("modify", "updateConfig", e);
                // KLMConfigException instances pass through unchanged. Any other KLMException with
                // a message ID is rewrapped with the same ID and tokens. The rest become
                // CTGKM0601E naming the attribute.
                if (e instanceof KLMConfigException) {
                    throw (KLMConfigException) e;
                } else if (e.getMessageID() != null) {
                    trace(Level.WARNING, "updateConfig", "internal exception has message ID");
                    throw new KLMConfigException(e.getMessageID(), e.getTokens());
                } else {
                    throw new KLMConfigException("CTGKM0601E", new Object[] { attrType }, e);
                }
            } catch (Exception e) {
                trace(Level.FINE, "updateConfig", "updateConfig failed, Exception: \n"
                        + e.getMessage());
                auditFailure("modify", "updateConfig", e);
                throw new KLMConfigException("CTGKM0601E", new Object[] { attrType }, e);
            }
        } else {
            trace(Level.WARNING, "updateConfig",
                    "null value specified for attribute name or value: " + attrType + " = "
                            + getNonPasswordValue(attrType, attrValue));
            throw new KLMConfigException("CTGKM0601E", new Object[] { attrType });
        }
    }

	/**
	 * Delete a specific config entry. The cached copy will be automatically
	 * updated.
	 * 
	 * @param String
	 *            attrType
	 * @return boolean
	 */
	public boolean deleteConfigEntry(String attrType) throws KLMConfigException
	{
		// Deletes a global entry through ksConfig, but only after confirming that the entry
		// currently has a value in the cache.
		trace(Level.FINE, "deleteConfigEntry", attrType);
		
		Object result = null;
		try {
			// The lookup serves only as an existence test. Any exception is traced and treated the
			// same as a missing value.
			result = getAttributeValue(attrType);
		} catch(Exception ex) {
			// ignore
			trace(Level.FINE, "deleteConfigEntry", "Error: \n" + ex.getMessage(), ex);
		}
		
		// A missing or unreadable entry is rejected with CTGKM0556E before any lock is taken.
		if(result == null) {
			KLMConfigException ex = new KLMConfigException("CTGKM0556E", new Object[]{attrType}); 
			auditFailure("delete", "deleteConfigEntry", ex);
			throw ex;
		}
		
		try
		{
			int status;
			if (ksConfig != null) {
				Properties props = new Properties();
			    // Only the name matters for deletion, so the value sent is the empty string.
			    props.setProperty(attrType, "");
			    debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry", "acquire backupRestoreReadLock, configWriteLock locks");
		        // Same lock order and reverse-order release as updateConfig, so global updates and
		        // deletes share one locking protocol.
		        KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.configWriteLock });
		        try {
		            status = ksConfig.deleteConfig(props);
		        } finally {
		            debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry", "release configWriteLock, backupRestoreReadLock locks");
		            KLMLock.unlock(new KLMLock[] { KLMLock.configWriteLock, KLMLock.backupRestoreReadLock });
		        }
			} else  {
				trace(Level.WARNING, "deleteConfigEntry", 
						"KeyServerInterface not available, unable to delete " + attrType);
				status = KSCONFIG_STATUS_FAIL;
				// Without ksConfig the delete fails at once with CTGKM0603E.
				KLMConfigException ex = new KLMConfigException("CTGKM0603E", new Object[] { attrType });
				auditFailure("delete", "deleteConfigEntry", ex);
				throw ex;
			}
			
			// Status mapping: 3 is a default property (CTGKM0555E), 4 is read-only (CTGKM1308E), 1
			// is a generic failure (CTGKM0603E), 0 and 2 succeed, and any other value raises a
			// message-less config exception.
			switch (status){
				case KSCONFIG_STATUS_NO_DELETE_DEFAULT_PROP: { 
					trace(Level.WARNING, "deleteConfigEntry", "Default property cannot be deleted: " + attrType);
				    KLMConfigException ex= new KLMConfigException("CTGKM0555E", new Object[] { attrType });
				    auditFailure("delete", "deleteConfigEntry", ex);
				    throw ex;
				}
		        // The literal 4 marks a property that may be read but not removed. It reports
		        // CTGKM1308E, the same ID validateConfigParamValue uses for code 45.
		        case 4: { 
                    trace(Level.WARNING, "deleteConfigEntry", "Read-only property cannot be deleted: " + attrType);
                    KLMConfigException ex = new KLMConfigException("CTGKM1308E", new Object[] { attrType });
                    auditFailure("delete", "deleteConfigEntry", ex);
                    throw ex;
                }
				case KSCONFIG_STATUS_FAIL: { 
                    KLMConfigException ex = new KLMConfigException("CTGKM0603E", new Object[] { attrType });
                    auditFailure("delete", "deleteConfigEntry", ex);
                    throw ex;
                }
				case 0: 
				case KSCONFIG_STATUS_RESTART_APP:  {
		            auditSuccess("delete", "deleteConfigEntry");
		            // Returns true only for status 2, meaning the deletion needs a restart to take
		            // effect.
		            return (status == KSCONFIG_STATUS_RESTART_APP);
				}
				default: {
					// Being a KLMConfigException, this passes through the catch below unchanged
					// after the failure audit.
					throw new KLMConfigException("unknown status returned from ksconfiginterface");
				}
			}
		}
		catch (KLMException e) 
		{
			// Exceptions raised inside the switch also land here. KLMConfigException is rethrown
			// unchanged, other KLMExceptions keep their message ID if they have one, and otherwise
			// CTGKM0603E is used.
			trace(Level.FINE, "deleteConfigEntry", "Error: \n" + e.getMessage(), e);
			auditFailure("delete", "deleteConfigEntry", e);
			
			if(e instanceof KLMConfigException) 
			{
				throw (KLMConfigException)e;
			} 
			else if(e.getMessageID() != null) 
			{
				trace(Level.WARNING, "deleteConfigEntry", "internal exception has message ID");
				throw new KLMConfigException(e.getMessageID(), e.getTokens());
			}
			else 
			{
				throw new KLMConfigException("CTGKM0603E", new Object[] { attrType }, e);
			}
		}
	}

	/**
	 * Get an attribute value from the cache.
	 * 
	 * @param String
	 *            attrType
	 * @return Object
	 */
	public Object getAttributeValue(String attrType) throws KLMConfigException
	{
		try
		{
			// Reads only the cached Config, not the store behind ksConfig. A null value stays null
			// and any other value is returned as its toString form.
			Object value = config.get(attrType);
			trace(Level.FINE, "getAttributeValue", attrType + " = " + getNonPasswordValue(attrType, value));
			return value == null ? null : value.toString();
		}
		catch (KLMException e)
		{
			trace(Level.FINE, "getAttributeValue", "Config.get(\"" + attrType + "\") error: \n" + e.getMessage());
			auditFailure("retrieve", "getAttributeValue", e);
			// A failure with a message ID is rethrown under that ID and tokens. Without one it
			// becomes CTGKM0602E naming the attribute.
			if (e.getMessageID() != null) 
            {
                trace(Level.WARNING, "getAttributeValue(String)", "internal exception has message ID");
                throw new KLMConfigException(e.getMessageID(), e.getTokens());
            } 
            else 
            {
                throw new KLMConfigException("CTGKM0602E", new Object[] { attrType }, e);
            }
		}
	}

	/**
	 * Get the location of the audit data directory.
	 * 
	 * @return String
	 */
	@Override
	public String getAuditDataLocation() throws KLMConfigException
	{
		// This getter and the three below it always throw CTGKM0600E carrying their own method
		// name as the token, so callers get no location from this implementation.
		throw new KLMConfigException("CTGKM0600E", new Object[]
		{ "getAuditDataLocation" });
	}

	/**
	 * Get the location of the configuration data directory.
	 * 
	 * @return String
	 */
	@Override
	public String getConfigDataLocation() throws KLMConfigException
	{
		throw new KLMConfigException("CTGKM0600E", new Object[]
		{ "getConfigDataLocation" });
	}

	/**
	 * Get the location of the drive table file.
	 * 
	 * @return String
	 */
	@Override
	public String getDriveTableLocation() throws KLMConfigException
	{
		throw new KLMConfigException("CTGKM0600E", new Object[]
		{ "getDriveTableLocation" });
	}

	/**
	 * Get the location of the log configuration file.
	 * 
	 * @return String
	 */
	@Override
	public String getLogDataLocation() throws KLMConfigException
	{
		throw new KLMConfigException("CTGKM0600E", new Object[]
		{ "getLogDataLocation" });
	}

	/* helper to audit success log. Logs any exceptions. */
    private void auditSuccess(String action, String method)
    {
        // Writes an event only when auditing is present and enabled for configuration_management
        // success outcomes. The method argument becomes the event's audit message.
        if (audit == null) return;
        try
        {
            if (audit.isOn("configuration_management", "success"))
            {
                // The event records the caller ID from APIUtil and a success flag of true.
                ConfigMgmt_Event event = new ConfigMgmt_Event(this, action, APIUtil.getCallerId(), true);
                event.setAuditMsg(method);
                audit.record(event);
            }
        } 
        catch(KLMException e) 
        {
            // Audit errors are only traced, so a failing audit never changes the result of the
            // operation being audited.
            trace(Level.FINE, "auditSuccess", "Error logging Audit Event: \n" + e.getMessage(), e);
        }
    }

    /* helper to audit failure log. Logs any exceptions. */
    private void auditFailure(String action, String method, Exception excpt)
    {
        // Writes an event only when failure auditing for configuration_management is on. The
        // method argument is not recorded; the exception's message is, or null when no exception
        // is given.
        if (audit == null) return;
        try
        {
            if (audit.isOn("configuration_management", "failure"))
            {
                ConfigMgmt_Event event = new ConfigMgmt_Event(this, action, APIUtil.getCallerId(), false);
                String msg = excpt != null ? excpt.getMessage() : null;

                event.setAuditMsg(msg);
                audit.record(event);
            }
        } 
        catch(KLMException e) 
        {
            trace(Level.FINE, "auditFailure", "Error logging Audit Event: \n" + e.getMessage(), e);
        }
    }

	/**
	 * Masks a value when the name contains "password" or ".pin", ignoring case. For example,
	 * "pkcs11.pin" yields "******" while "lock.timeout" yields the real value. A null name yields
	 * "", so nothing is printed for it.
	 */
	private Object getNonPasswordValue(String attrName, Object attrValue) {
		return (attrName == null ? "" : 
			(attrName.toLowerCase().indexOf("password") == -1 && attrName.toLowerCase().indexOf(".pin") == -1) ? attrValue : "******");
	}
	
	/**
	 * Both trace overloads ignore the level argument and write on the "config" debug channel under
	 * this class name.
	 */
	private static void trace(Level level, String methodName, String msg) {
		debug.trace("config", CLASS_NAME, methodName, msg);
	}
	
	private static void trace(Level level, String methodName, String msg, Throwable t) {
		debug.trace("config", CLASS_NAME, methodName, msg, t);
	}
    
	/**
	 * Finds the scheduled task of the given type whose start time equals the effective date to the
	 * millisecond, and rebuilds a KLMKeyRollOver from it. It returns null when none matches, and a
	 * later match replaces an earlier one. Callers use it as both lookup and duplicate test.
	 */
	private KLMKeyRollOver getRollOver(String rollOverType, Date effectiveDate) throws KLMException {
		String methodName = "getRollOver(rollOverType, effectiveDate)";
		debug.entry("config",CLASS_NAME, methodName);
		debug.trace("config",CLASS_NAME, methodName, "rollOverType=" + rollOverType + ", effective date=" + effectiveDate);
		KLMKeyRollOver rollOver = null;
		TaskSchedulerService scheduler = ServiceFactory.getTaskSchedulerService();
		Collection<KLMSchedulerTaskStatus> tasks = scheduler.listTasks(rollOverType);
		if (tasks != null) {
			debug.trace("config",CLASS_NAME, methodName, "get the list of scheduled tasks");
			Iterator<KLMSchedulerTaskStatus> it = tasks.iterator();
			while (it.hasNext()) {
				KLMSchedulerTaskStatus task = it.next();
				Date startTime = task.getStartTime();
				debug.trace("config",CLASS_NAME, methodName, "task start time=" + startTime);
				// Date.equals compares millisecond values, so a task one millisecond off is not
				// treated as the same rollover.
				if(effectiveDate.equals(startTime)){
                    debug.trace("config",CLASS_NAME, methodName, "effect time equals task start time");
				    String taskDetails = task.getDetails();
                    if (rollOverType.equals(task.getTaskType())) {
                        debug.trace("config",CLASS_NAME, methodName, "task type=" + task.getTaskType());
                        rollOver = new KLMKeyRollOver();
                        rollOver.setEffectiveDate(effectiveDate);
                        // The target UUID is the details text before the first '&'. For example,
                        // "KEY-1234&LTO|" gives "KEY-1234".
                        String uuid = taskDetails.substring(0, taskDetails.indexOf('&'));
                        rollOver.setTargetUuid(uuid);
                        rollOver.setType(rollOverType);
                        rollOver.setUuid(task.getTaskId());
                        // The device type name comes from the task details, or from a default
                        // chosen by task type, and is then resolved to its numeric instance ID.
                        String deviceTypeName = getDeviceTypeName(task);
                        int deviceTypeId = getDeviceTypeId(deviceTypeName);
                        rollOver.setDeviceType(deviceTypeId);                            
                    } else {
                        debug.trace("config",CLASS_NAME, methodName, "types are not the same, task type=" + task.getTaskType());
                    }
                } else {
                    debug.trace("config",CLASS_NAME, methodName, "effective date is not equal to task start time, effect time =" + effectiveDate.getTime() + ", task start time=" + task.getStartTime().getTime());
                }
			}
		}
		debug.exit("config",CLASS_NAME, methodName, new Object[] {rollOver});
		return rollOver;
	}
	
	@Override
	public KLMKeyRollOver getRollOver(KLMUserSession user, String rollOverType, Date effectiveDate) throws KLMException, KLMAuthorizationException {
		debug.entry("config",CLASS_NAME, "getRollOver");
		debug.trace("config",CLASS_NAME, "getRollOver", "rollOverType=" + rollOverType + ", effective date=" + effectiveDate);
		authService.getAccessibleResources(user, KLMOperation.RollOver_List);
		KLMKeyRollOver rollOver = getRollOver(rollOverType, effectiveDate);
		if (rollOver == null) {
			// A missing match for type and date is reported as CTGKM3036E rather than returned as
			// null.
			throw new KLMException("CTGKM3036E");
		}
		
		String deviceTypeName = rollOver.getDeviceTypeName();
		KLMDeviceType dType = dataStore.lookupDeviceType(deviceTypeName);
		KLMResource res=(KLMResource) new KLMDeviceTypeObject(dType);
		
		// LTO rollovers need RollOverLTO_List and the two JAG types need RollOverTS3592_List. Any
		// other type passes with no further check. A null device type name gives CTGKM3027E.
		if (deviceTypeName != null) {
		    if (rollOver.getType().equalsIgnoreCase("LTO_DEFAULT_SYSTEM_ROLLOVER")) {
		        authService.checkPermission(user, KLMOperation.RollOverLTO_List, res);
		    } else if (rollOver.getType().equalsIgnoreCase("JAG_SYSTEM_DEFAULT_ROLLOVER") ||
		    	rollOver.getType().equalsIgnoreCase("JAG_SYSTEM_PARTNER_ROLLOVER")) {
		        authService.checkPermission(user, KLMOperation.RollOverTS3592_List, res);
		    }
		}
		else {
			throw new KLMException("CTGKM3027E");
		}
		debug.exit("config",CLASS_NAME, "getRollOver");
		return rollOver;
	}
	
	@Override
	public List<KLMKeyRollOver> listRollOvers(KLMUserSession user, String type) throws KLMException, KLMAuthorizationException {
		// Listing without a device type is not supported, so the call always throws.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Lists the live rollover tasks for one type and device type, keeping only those whose target
	 * still exists. Tasks whose target is gone, or whose type is not recognised, are cancelled as
	 * a side effect of listing.
	 */
	private List<KLMKeyRollOver> listRollOvers(String type, String deviceTypeName) throws KLMException {
		List<KLMKeyRollOver> list = new ArrayList<KLMKeyRollOver>();
		TaskSchedulerService scheduler = ServiceFactory.getTaskSchedulerService();
		Collection<KLMSchedulerTaskStatus> tasks = null;
		deviceTypeName = deviceTypeName.toUpperCase();
		if (deviceTypeName != null) {
			// The scheduler query joins the type, "%&" and the upper-cased device type name, for
			// example "LTO_DEFAULT_SYSTEM_ROLLOVER%&LTO".
			tasks = scheduler.listTasks(type+"%&"+deviceTypeName);
		} else {
			tasks= scheduler.listTasks(type);
		}
		
        Iterator<KLMSchedulerTaskStatus> it = tasks.iterator();
        // The target checks use freshly created certificate, group and key services for this call.
        CertificateOperationServiceImpl certService = new CertificateOperationServiceImpl();
        GroupServiceImpl groupService = new GroupServiceImpl();
        KeyOperationServiceImpl keyService = new KeyOperationServiceImpl();
        ArrayList<String> deletedIds = new ArrayList<String>();
        while (it.hasNext()) {
            KLMSchedulerTaskStatus task = it.next();
            debug.trace("config",CLASS_NAME, "listRollOvers", "get scheduler task " + task);
            // skip completed (3) and canceled (4) tasks
            if (task.getStatus() != 3
                    && task.getStatus() != 4) {
                String taskDetails = task.getDetails();
                // Same details layout as in getRollOver: the target UUID is the text before the
                // first '&'.
                String uuid = taskDetails.substring(0, taskDetails.indexOf('&'));
                String taskType = task.getTaskType();
                boolean found = false;
                // For the two JAG types the target is a certificate, which counts as present
                // unless its state is DESTROYED or DESTROYED_COMPROMISED.
                if (taskType.equalsIgnoreCase("JAG_SYSTEM_DEFAULT_ROLLOVER")
                        || taskType.equalsIgnoreCase("JAG_SYSTEM_PARTNER_ROLLOVER")) {
                    debug.trace("config",CLASS_NAME, "listRollOvers", "task type is JAG:" + taskType);
                    KLMCertificate cert = null;
                    // A failed certificate lookup is traced and treated as "not found", which
                    // queues the task for cancellation.
                    try {
                        cert = certService.searchCertificate(uuid);
                    } catch (KLMException ex) {
                        debug.trace("klmapi",CLASS_NAME, "listRollOvers", ex);
                    }
                    if (cert != null && cert.getState() != KeyState.DESTROYED
                            && cert.getState() != KeyState.DESTROYED_COMPROMISED) {
                            debug.trace("klmapi",CLASS_NAME, "listRollOvers", "found the certificate " + cert);
                            found = true;
                        }
                } else if (taskType.equalsIgnoreCase("LTO_DEFAULT_SYSTEM_ROLLOVER")) {
                    debug.trace("config",CLASS_NAME, "listRollOvers", "task type is LTO " + taskType);
                    KLMGroup keyGroup = new KLMGroup();
                    keyGroup.setUuid(uuid);
                    KLMGroup group = null;
                    try {
                        group = groupService.getGroup(keyGroup);
                    } catch (KLMException ex) {
                        debug.trace("klmapi",CLASS_NAME, "listRollOvers", ex);
                    }
                    if (group != null) {
                        debug.trace("klmapi",CLASS_NAME, "listRollOvers", "found the roll over group " + group);
                        found = true;
                    } else {
                        KLMKey key = null;
                        try {
                            key = keyService.searchKey(uuid);
                        } catch (KLMException ex) {
                            debug.trace("klmapi",CLASS_NAME, "listRollOvers",ex);
                        }
                        if (key != null && key.getState() != KeyState.DESTROYED
                                && key.getState() != KeyState.DESTROYED_COMPROMISED) {
                            found = true;
                        }
                    }
                } else {
                    // Tasks of any other type are never marked found, so they are cancelled below.
                    debug.trace("config",CLASS_NAME, "listRollOvers", "task type is not JAG or LTO " + taskType);
                }
                if (found) {
                    debug.trace("klmapi",CLASS_NAME, "listRollOvers", "found the rollover target, wrap it up");
                    KLMKeyRollOver rollOver = new KLMKeyRollOver();
                    rollOver.setEffectiveDate(task.getStartTime());
                    rollOver.setTargetUuid(uuid);
                    rollOver.setType(task.getTaskType());
                    rollOver.setUuid(task.getTaskId());
                    // The device type ID comes from the requested device type name, not from the
                    // task's details.
                    int deviceTypeId = getDeviceTypeId(deviceTypeName);
                    rollOver.setDeviceType(deviceTypeId);
                    list.add(rollOver);
                } else {
                    deletedIds.add(task.getTaskId());
                }
			}
		}
        // Cancellation runs after the loop, once every task has been inspected. Each failure is
        // traced and audited, and the remaining cancellations still run.
        if (deletedIds.size() > 0) {
            for (int i = 0; i < deletedIds.size(); i++) {
                debug.trace("klmapi",CLASS_NAME, "listRollOvers",
                        "cannot find the roll over target, cancel the task " + deletedIds.get(i));
                try {
                    scheduler.cancelTask(deletedIds.get(i), true);
                    auditSuccess("delete", "delete roll over task " + deletedIds.get(i));
                } catch (KLMException ex) {
                    debug.trace("klmapi",CLASS_NAME, "listRollOvers", ex);
                    auditFailure("delete", "delete roll over task " + deletedIds.get(i), ex);
                }
            }
        }
        // The "show" success audit is written even when some cancellations failed.
        auditSuccess("show", "listRollOvers for: " + type);
        debug.exit("config",CLASS_NAME, "listRollOvers");
		return list;
	}
	
	@Override
	public List<KLMKeyRollOver> listRollOvers(KLMUserSession user, String type, String deviceTypeName) throws KLMException {
		debug.entry("config",CLASS_NAME, "listRollOvers");
		if (deviceTypeName ==  null) {
			throw new KLMException("CTGKM3029E");
		}
		String deviceType = deviceTypeName.toUpperCase();
		KLMDeviceType dType = dataStore.lookupDeviceType(deviceType);
		if (dType == null) {
			throw new KLMException("CTGKM3020E" , new Object[] {deviceType});
		}
		KLMResource res = new KLMDeviceTypeObject(dType);
		if (dType.getBaseDeviceFamily() == BaseDeviceFamily.LTO.ordinal()) {
			authService.checkPermission(user, KLMOperation.RollOverLTO_List, res);
		} else if (dType.getBaseDeviceFamily() == BaseDeviceFamily.TS3592.ordinal()) {
			authService.checkPermission(user, KLMOperation.RollOverTS3592_List, res);
		}
		return listRollOvers(type, deviceTypeName);
	}
	
	/**
	 * This function is invoked to check if a given key uuid is among the scheduler task synched up 
	 * with a key rollover operation. If so, return true; otherwise return false.
	 */
	public boolean isRollOver(String type, String uuid, String deviceTypeName) throws KLMException {
		debug.entry("config",CLASS_NAME, "isRollOver");
		TaskSchedulerService scheduler = ServiceFactory.getTaskSchedulerService();
		Collection<KLMSchedulerTaskStatus> tasks = null;
		if (deviceTypeName != null) {
			deviceTypeName = deviceTypeName.toUpperCase();
			// The trailing "|" mirrors the details format written by addRollOver. For type
			// "LTO_DEFAULT_SYSTEM_ROLLOVER" and device "lto" the query is
			// "LTO_DEFAULT_SYSTEM_ROLLOVER%&LTO|".
			tasks = scheduler.listTasks(type + "%&" + deviceTypeName + "|");
		} else {
			tasks= scheduler.listTasks(type);
		}

		Iterator<KLMSchedulerTaskStatus> it = tasks.iterator();
		while (it.hasNext()) {
			KLMSchedulerTaskStatus task = it.next();
			// skip completed (3) and canceled (4) tasks
			if (task.getStatus() != 3 
					&& task.getStatus() != 4) {
			    String taskDetails = task.getDetails();
				String taskUuid = taskDetails.substring(0, taskDetails.indexOf('&'));
				// Returns at the first matching task, so the rest of the collection is not
				// inspected.
				if(taskUuid.equalsIgnoreCase(uuid)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Cancels the scheduler task named by the rollover's UUID after checking that the stored
	 * target matches the rollover's device family. The rollover's UUID is the task ID, not the
	 * target's UUID.
	 */
	private void deleteRollOver(KLMKeyRollOver rollOver) throws KLMException {
		String methodName = "deleteRollOver(KLMKeyRollOver)";
		debug.entry("config",CLASS_NAME, methodName, new Object[] {rollOver});
		if(rollOver.getUuid() == null) {
			throw new KLMException("CTGKM0531E");
		}
		
		TaskSchedulerService scheduler = ServiceFactory.getTaskSchedulerService();
		
		// An unknown task ID is reported as CTGKM3036E, the same ID getRollOver uses for a missing
		// rollover.
		KLMSchedulerTask task = scheduler.getTaskInfo(rollOver.getUuid());
		
        if(task == null) {
			throw new KLMException("CTGKM3036E");
		}
        String deviceTypeName = getDeviceTypeName(task);
		
        if(deviceTypeName  == null) {
        	throw new KLMException("CTGKM3029E");
        }
        debug.trace("klmapi",CLASS_NAME, methodName, "scheduler task is " + task);
        String taskDetails = task.getDetails();
        // The target UUID is always re-read from the stored task, overwriting whatever the caller
        // set.
        String uuid = taskDetails.substring(0, taskDetails.indexOf('&'));
		rollOver.setTargetUuid(uuid);
        if (deviceTypeName != null) {
		// The entity type is the UUID prefix before the first '-'. For example, "CERTIFICATE-77"
		// gives "CERTIFICATE", and only KEY, CERTIFICATE, KEYGROUP and GROUP are accepted.
		String targetEntityType = rollOver.getTargetUuid().substring(0, rollOver.getTargetUuid().indexOf("-"));
		int familyId = rollOver.getDeviceFamilyId();
		if (targetEntityType == null || (!targetEntityType.equalsIgnoreCase("KEY") && !targetEntityType.equalsIgnoreCase("CERTIFICATE") && !targetEntityType.equalsIgnoreCase("KEYGROUP") && !targetEntityType.equalsIgnoreCase("GROUP"))) {
			throw new KLMException("CTGKM0937E", new Object[] {rollOver.getTargetUuid()});
		}
		// Key and group targets require the LTO family, and certificate targets require TS3592. A
		// mismatch reports CTGKM0938E with the family name taken from the rollover object.
		if (((targetEntityType.equalsIgnoreCase("KEY") || targetEntityType.equalsIgnoreCase("KEYGROUP") || targetEntityType.equalsIgnoreCase("GROUP")) && (familyId != BaseDeviceFamily.LTO.ordinal())) ||
			targetEntityType.equalsIgnoreCase("CERTIFICATE") && (familyId != BaseDeviceFamily.TS3592.ordinal())) {
			throw new KLMException("CTGKM0938E" , new Object[] { BaseDeviceFamily.getFamilyName(familyId) });
		}
	}
		try {
			// The second argument is true here, as it is for the cancellations in listRollOvers.
			// Success and failure are both audited, and the failure is rethrown.
			scheduler.cancelTask(rollOver.getUuid(),true);
			auditSuccess("delete", "deleteRollOver: " + rollOver);
		}
		catch(KLMException ex) {
			auditFailure("delete", "deleteRollOver", ex);
			throw ex;
		}
		debug.exit("config",CLASS_NAME, "deleteRollOver");
	}

	/**
	 * Submits a new scheduler task for the rollover. First it rejects a rollover that duplicates
	 * an existing one with the same type, the same exact effective date and the same device type
	 * ID.
	 */
	private void addRollOver(KLMKeyRollOver rollOver) throws KLMException {
		String methodName = "addRollOver(KLMKeyRollOver)";
		debug.entry("config",CLASS_NAME, methodName, new Object[] {rollOver});		
		KLMKeyRollOver existingRollOver = getRollOver(rollOver.getType(), rollOver.getEffectiveDate());
		if(existingRollOver != null) {
            int deviceTypeId = getDeviceTypeId(rollOver.getDeviceTypeName());
            int existingRollOverDeviceTypeId = existingRollOver.getDeviceType();
            debug.trace("config",CLASS_NAME, methodName, "deviceTypeId=" + deviceTypeId + ", existingRollOverDeviceType=" + existingRollOverDeviceTypeId);
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
            String stringDate = s.format(rollOver.getEffectiveDate());
			// The same type and date on a different device type is allowed. Only a matching device
			// type ID raises CTGKM0432E, whose date token is formatted as yyyy-MM-dd.
			if ( deviceTypeId == existingRollOverDeviceTypeId) {
				throw new KLMException("CTGKM0432E", new Object[] {rollOver.getType(), stringDate});
			}
		}

		TaskSchedulerService scheduler = ServiceFactory.getTaskSchedulerService();
				
		KLMSchedulerTask task = new KLMSchedulerTask();
		task.setName("RollOverTask");
		// The details string "targetUuid&deviceType|" is what getRollOver, listRollOvers,
		// isRollOver and getDeviceTypeName later split on '&'.
		task.setDetails(rollOver.getTargetUuid() + "&" + rollOver.getDeviceTypeName() + "|");
		task.setStartTime(rollOver.getEffectiveDate());
		task.setTaskType(rollOver.getType());
		task.setAutoPurge(true);

		debug.trace("config",CLASS_NAME, methodName, "set task to be scheduled: " + task);
		try {
			// Submission errors are audited with this method's name and rethrown unchanged.
			scheduler.submitTask(task);
			auditSuccess("create", "addRollOver: " + rollOver);
		}
		catch(KLMException ex) {
			auditFailure("create", methodName, ex);
			throw ex;
		}
		debug.exit("config",CLASS_NAME, methodName);	
	}
	
	@Override
	public boolean merge(KLMUserSession user, byte[] otherConfig) throws KLMException, KLMAuthorizationException
	{
		authService.checkPermission(user, KLMOperation.Config, null);

		/*
		 * do some checking in debug mode, but not for normal use
		 */
		if (debug.isOn("config"))
		{
			String otherStr = null;
			try
			{
				otherStr = new String(otherConfig, "ISO8859_1");
			}
			catch (UnsupportedEncodingException e)
			{
				// ignore
			}
			trace(Level.FINE, "merge", "Merging: \n" + otherStr);
		}

		try
		{
			java.io.InputStream is = new ByteArrayInputStream(otherConfig);
			config.merge(is);
			auditSuccess("modify", "merge");
			return true;
		}
		catch (KLMException e)
		{
			trace(Level.FINE, "merge", "merge error: \n" + e.getMessage());
			auditFailure("modify", "merge", e);
			throw new KLMConfigException("CTGKM0604E", e);
		}
	}

	@Override
	public boolean override(KLMUserSession user, byte[] otherConfig) throws KLMException, KLMAuthorizationException
	{
		authService.checkPermission(user, KLMOperation.Config, null);
		/*
		 * do some checking in debug mode, but not for normal use
		 */
		if (debug.isOn("config"))
		{
			String otherStr = null;
			try
			{
				otherStr = new String(otherConfig, "ISO8859_1");
			}
			catch (UnsupportedEncodingException e)
			{
				// ignore
			}
			trace(Level.FINE, "override", "Replacing config with: \n" + otherStr);
		}

		try
		{
			java.io.InputStream is = new ByteArrayInputStream(otherConfig);
			config.load(is);
			auditSuccess("modify", "override");
			return true;
		}
		catch (KLMException e)
		{
			trace(Level.FINE, "override", "load error: \n" + e.getMessage());
			auditFailure("modify", "override", e);
			throw new KLMConfigException("CTGKM0605E", e);
		}
	}

    @Override
    public boolean updateConfig(KLMUserSession user, String attrType, Object attrValue, String deviceType) throws KLMException, KLMAuthorizationException {

        trace(Level.FINE, "updateConfig", attrType + " = "
                + getNonPasswordValue(attrType, attrValue));

        if (deviceType == null) {
            authService.checkPermission(user, KLMOperation.Config, new KLMConfig());
            return updateConfig(attrType, attrValue, true);
        } else {
            if ((attrType != null) && (attrValue != null)) {
                debug.trace("KLMLOCKS", CLASS_NAME, "updateConfig", "acquire deviceWriteLock locks");
                // The device write lock is held across the lookup, permission check, validation
                // and write. The finally block releases it on every path, including authorization
                // failures.
                KLMLock.tryLocks(new KLMLock[] { KLMLock.deviceWriteLock });
                try {
                    DataStoreLocal dataStore = APIUtil.getDataStore();
        
                    KLMDeviceType devType = dataStore.lookupDeviceType(deviceType);
                    if (devType == null) {
                        // An unknown device type name is reported as CTGKM3020E before any
                        // permission check.
                        throw new KLMException("CTGKM3020E", new Object[] { deviceType });
                    }
        
                    KLMResource dTypeObj = new KLMDeviceTypeObject(devType);
                    authService.checkPermission(user, KLMOperation.DeviceType_AttributeUpdate, dTypeObj);
        
                    int deviceTypeId = devType.getInstanceId();
        
                    // Only symmetricKeySet and the two drive.default.alias names get extra checks
                    // there. Other attribute names are stored without validation.
                    validateProperties(deviceTypeId, attrType, attrValue.toString());
        
                    int adddev = dataStore.addDeviceTypeAttribute(deviceTypeId, attrType, attrValue.toString());
                    // Returns true only when the data store reports exactly one affected row.
                    if (adddev == 1)
                        return true;
                    else
                        return false;
        
                } catch (KLMAuthorizationException e) {
                    // Authorization failures leave without a failure audit, while other
                    // KLMExceptions are audited and rethrown unchanged.
                    throw e;
        
                } catch (KLMException e) {
                    /* rethrow so it can be passed back to the client */
                    trace(Level.FINE, "updateConfig", "updateConfig failed: \n" + e.getMessage());
                    auditFailure("modify", "updateConfig", e);
                    throw e;
        
                } catch (Exception e) {
                    trace(Level.FINE, "updateConfig", "updateConfig failed, Exception: \n"
                            + e.getMessage());
                    auditFailure("modify", "updateConfig", e);
                    throw new KLMConfigException("CTGKM0601E", new Object[] { attrType }, e);
                } finally {
                    debug.trace("KLMLOCKS", CLASS_NAME, "updateConfig", "release deviceWriteLock");
                    KLMLock.unlock(new KLMLock[] { KLMLock.deviceWriteLock });
                }
        
            } else {
                trace(Level.WARNING, "updateConfig",
                        "null value specified for attribute name or value: " + attrType + " = "
                                + getNonPasswordValue(attrType, attrValue));
                throw new KLMConfigException("CTGKM0601E", new Object[] { attrType });
            }
        }
    }

    @Override
    public boolean updateConfig(KLMUserSession user, int versionNum, String attrType, Object attrValue,
            String deviceType) throws KLMException, KLMAuthorizationException {
        trace(Level.FINE, "updateConfig(KLMUserSession, int, String, Object, String)", attrType+" = "+ getNonPasswordValue(attrType, attrValue));

        if (deviceType == null) {
            throw new KLMException("CTGKM3027E");
        }
        else {
            if((attrType != null) && (attrValue != null)){
                debug.trace("KLMLOCKS", CLASS_NAME, "updateConfig(KLMUserSession, int, String, Object, String)", "acquire deviceWriteLock locks");
                KLMLock.tryLocks(new KLMLock[] { KLMLock.deviceWriteLock } );
                    try
                    {
                        DataStoreLocal dataStore = APIUtil.getDataStore();
                        
                        KLMDeviceType devType = dataStore.lookupDeviceType(deviceType);
                        
                        KLMResource dTypeObj = (KLMResource) new KLMDeviceTypeObject(devType);
                        authService.checkPermission(user, KLMOperation.DeviceType_AttributeUpdate, dTypeObj);
                                            
                        int deviceTypeId = devType.getInstanceId();
                        
                        validateProperties(deviceTypeId, attrType, attrValue.toString());
                        // The data store's result is not inspected, so a write that returns
                        // without throwing is reported as success.
                        dataStore.addDeviceTypeAttribute(deviceTypeId, versionNum, attrType, attrValue.toString());
                            return true;
                    } catch(KLMAuthorizationException e)
                    {
                        throw e;
                    
                    } catch (ConcurrentUpdateException e) 
                    {
                        // Concurrent-update failures are audited and rethrown as they are, so the
                        // caller still sees the exception's own type.
                        trace(Level.FINE, "updateConfig(KLMUserSession, int, String, Object, String)", "updateConfig failed: \n" + e.getMessage());
                        auditFailure("modify", "updateConfig", e);
                        throw e;
                        
                    } catch(KLMException e)
                    {
                        trace(Level.FINE, "updateConfig(KLMUserSession, int, String, Object, String)", "updateConfig failed: \n" + e.getMessage());
                        auditFailure("modify", "updateConfig", e);
                        throw e;
                    }
                    catch (Exception e) {
                        trace(Level.FINE, "updateConfig(KLMUserSession, int, String, Object, String)", "updateConfig failed, Exception: \n" + e.getMessage());
                        auditFailure("modify", "updateConfig(KLMUserSession, int, String, Object, String)", e);
                        throw new KLMConfigException("CTGKM0601E", new Object[]{attrType}, e);
                    }
                    finally {
                        debug.trace("KLMLOCKS", CLASS_NAME, "updateConfig(KLMUserSession, int, String, Object, String)", "release deviceWriteLock locks");
                        KLMLock.unlock(new KLMLock[] { KLMLock.deviceWriteLock });
                    }
                }
            else {
                trace(Level.WARNING, "updateConfig(KLMUserSession, int, String, Object, String)", "null value specified for attribute name or value: " + attrType + " = " + getNonPasswordValue(attrType, attrValue));
                throw new KLMConfigException("CTGKM0601E", new Object[]{attrType});
            }
        }
    }


	@Override
	public Object getAttributeValue(KLMUserSession user, String attrType, String deviceType) throws KLMException, KLMAuthorizationException {
		if (deviceType == null) {
			authService.checkPermission(user, KLMOperation.Config_List, new KLMConfig());
		
			return getAttributeValue(attrType);
			
		} else {
		
			try {
				DataStoreLocal dataStore = APIUtil.getDataStore();
			
				KLMDeviceType devType = dataStore.lookupDeviceType(deviceType);
                KLMResource dTypeObj = new KLMDeviceTypeObject(devType);
                authService.checkPermission(user, KLMOperation.DeviceType_AttributeList, dTypeObj);

				int deviceTypeId = devType.getInstanceId();
			
				Properties devTypeProps = dataStore.getDeviceTypeAttributes(deviceTypeId);
			
				// A missing attribute returns null rather than an error.
				Object value = devTypeProps.getProperty(attrType);
				return value == null ? null : value.toString();
			
			} catch(KLMAuthorizationException e)
			{
				throw e;
			} catch (KLMException e) {
				// Non-authorization errors are audited and remapped, either to their own message
				// ID or to CTGKM0602E naming the attribute.
				trace(Level.FINE, "getAttributeValue", "Config.get(\"" + attrType + "\") error: \n" + e.getMessage());
				auditFailure("retrieve", "getAttributeValue", e);
                if (e.getMessageID() != null) 
                {
                    trace(Level.WARNING, "getAttributeValue", "internal exception has message ID");
                    throw new KLMConfigException(e.getMessageID(), e.getTokens());
                } 
                else 
                {
                    throw new KLMConfigException("CTGKM0602E", new Object[] { attrType }, e);
                }
			}
		}
	}
	
	/**
	 * Alias of the unchecked global getAttributeValue, performing no authorization.
	 */
	public Object getConfigEntry(String attrType)
			throws KLMConfigException {
		
		return getAttributeValue(attrType);
	}
	
	@Override
	public Object getConfigEntry(KLMUserSession user, String attrType, String deviceType)
			throws KLMException, KLMAuthorizationException {
		
		// Delegates to the session form, so authorization and error mapping are identical.
		return getAttributeValue(user, attrType, deviceType);
	}
		
	@Override
	public Map<String, String> getConfigEntries(KLMUserSession user, String deviceType) throws KLMException, KLMAuthorizationException
	{
		debug.entry("klmapi", CLASS_NAME, "getConfigEntries(KLMUserSession, String");

		if (deviceType == null) {
			authService.checkPermission(user, KLMOperation.Config_List, new KLMConfig());
			
			// The map is sized from the Hashtable, and each value is stored as its toString form.
			Hashtable<String, Object> configTable = config.get();
			Map<String, String> attrSet = new HashMap<String, String>(configTable.size());
			
			for (String key : configTable.keySet()) {
				Object value = configTable.get(key);
				if (value != null) {
					attrSet.put(key, value.toString());
				}
			}
			
	        trace(Level.FINE, "getAttributes", "Returning " + attrSet.size() + " attributes");
	        debug.exit("klmapi", CLASS_NAME, "getConfigEntries(KLMUserSession, String");
	        return attrSet;
			
		} else {
		
			DataStoreLocal dataStore = APIUtil.getDataStore();
		
			KLMDeviceType devType = dataStore.lookupDeviceType(deviceType);
			if (devType == null) {
				// An unknown device type is rejected with CTGKM3020E before the permission check.
				throw new KLMException("CTGKM3020E", new Object[] { deviceType });
			}
	        KLMResource devTypeObj = new KLMDeviceTypeObject(devType);
	        authService.checkPermission(user, KLMOperation.DeviceType_AttributeList, devTypeObj);

			int deviceTypeId = devType.getInstanceId();
			Properties devTypeProps = dataStore.getDeviceTypeAttributes(deviceTypeId);
			
	        Map<String, String> attrSet = new HashMap<String, String>(devTypeProps.size());
	        for (Object key: devTypeProps.keySet()) {
	        	Object value = devTypeProps.get(key);
	        	if (value != null) {
	        		attrSet.put(key.toString(), value.toString());
	        	}
	        }
		
	        trace(Level.FINE, "getAttributes", "Returning " + attrSet.size() + " attributes");
	        return attrSet;
		}
	}

	@Override
	public boolean deleteConfigEntry(KLMUserSession user, String attrType, String deviceType) throws KLMException, KLMAuthorizationException {
		
		if (deviceType == null) {
			authService.checkPermission(user, KLMOperation.Config, new KLMConfig());
		
			return deleteConfigEntry(attrType);
			
		} else {
			// A null attribute name is rejected before the lock is taken.
			if(attrType == null) {
				trace(Level.WARNING, "deleteConfigEntry", "null value specified for attribute name or value: " + attrType);
				throw new KLMConfigException("CTGKM0603E", new Object[] { attrType });
			}
			
			debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry", "acquiredeviceWriteLock");
			KLMLock.tryLocks(new KLMLock[] { KLMLock.deviceWriteLock });
			try {
			
				DataStoreLocal dataStore = APIUtil.getDataStore();

				deviceType = deviceType.toUpperCase();
				
				KLMDeviceType devType = dataStore.lookupDeviceType(deviceType);
				KLMResource devTypeObj = new KLMDeviceTypeObject(devType);
				authService.checkPermission(user, KLMOperation.DeviceType_AttributeDelete, devTypeObj);
				
				int deviceTypeId = devType.getInstanceId();
			
				// The permission check runs after the lock is taken, and the finally block
				// releases the lock even when the check fails.
				int del = dataStore.removeDeviceTypeAttribute(deviceTypeId, attrType);
			
				if (del == 1) { return true; }
				else { return false; }
				
			} catch(KLMAuthorizationException e)
			{
				throw e;
			} 
			catch (KLMException e) {
				/* rethrow so it can be passed back to the client */
				trace(Level.FINE, "deleteConfigEntry", "deleteConfig failed: \n" + e.getMessage());
				auditFailure("delete", "updateConfig", e);
				// KLMConfigException passes through. Other KLMExceptions keep their message ID if
				// they have one, and otherwise become CTGKM0603E naming the attribute.
				if(e instanceof KLMConfigException) 
				{
					throw (KLMConfigException)e;
				} 
				else 
				{
					if(e.getMessageID() != null) 
					{
						trace(Level.WARNING, "deleteConfigEntry", "internal exception has message ID");
						throw new KLMConfigException(e.getMessageID(), e.getTokens());
					} 
					else 
					{
						throw new KLMConfigException("CTGKM0603E", new Object[] { attrType }, e);
					}
				}
			} catch (Exception e) {
				trace(Level.FINE, "deleteConfigEntry", "deleteConfig failed, Exception: \n" + e.getMessage());
				auditFailure("delete", "updateConfig", e);
				throw new KLMConfigException("CTGKM0603E", new Object[] { attrType }, e);
			} finally{
				debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry", "release deviceWriteLock");
				KLMLock.unlock(new KLMLock[] { KLMLock.deviceWriteLock });
			}
		}
	}
	
	    @Override
    public boolean deleteConfigEntry(KLMUserSession user, int versionNum, String attrType, String deviceType) throws KLMException, KLMAuthorizationException {
        if (deviceType == null) {
            throw new KLMException("CTGKM3027E");
        } else { 
            if(attrType == null) {
                trace(Level.WARNING, "deleteConfigEntry(KLMUserSession, int, String String)", "null value specified for attribute name or value: "+ attrType);
                throw new KLMConfigException("CTGKM0603E",
                        new Object[]{attrType});
            }
            
            debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry(KLMUserSession, int, String String)", "acquire deviceWriteLock locks");
            KLMLock.tryLocks(new KLMLock[] { KLMLock.deviceWriteLock } );
            try {               
                DataStoreLocal dataStore = APIUtil.getDataStore();
                    deviceType = deviceType.toUpperCase();
                KLMDeviceType devType = dataStore.lookupDeviceType(deviceType);
                KLMResource devTypeObj = (KLMResource) new KLMDeviceTypeObject(devType);
                authService.checkPermission(user, KLMOperation.DeviceType_AttributeDelete, devTypeObj);
                int deviceTypeId = devType.getInstanceId();         
                int del = dataStore.removeDeviceTypeAttribute(deviceTypeId, versionNum, attrType);
                if (del == 1)
                    return true;
                else 
                    return false;
            } catch (KLMAuthorizationException e) {
                throw e;
            } catch (ConcurrentUpdateException e) 
            {
                trace(Level.FINE, "deleteConfigEntry(KLMUserSession, int, String String)", "deleteConfig failed: \n" + e.getMessage());
                auditFailure("delete", "deleteConfigEntry(KLMUserSession, int, String String)", e);
                throw e;
            } catch (KLMException e) {
                trace(Level.FINE, "deleteConfigEntry(KLMUserSession, int, String String)", "deleteConfig failed: \n" + e.getMessage());
                auditFailure("delete", "deleteConfigEntry(KLMUserSession, int, String String)", e);
                if(e instanceof KLMConfigException) {
                    throw (KLMConfigException)e;
                }
                else {
                    throw new KLMConfigException("CTGKM0603E",
                            new Object[]{attrType}, e);
                }
            } catch (Exception e) {
                trace(Level.FINE, "deleteConfigEntry(KLMUserSession, int, String String)", "deleteConfig failed, Exception: \n" + e.getMessage());
                auditFailure("delete", "deleteConfigEntry(KLMUserSession, int, String String)", e);
                throw new KLMConfigException("CTGKM0603E",
                        new Object[]{attrType}, e);
            } finally {
                debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry(KLMUserSession, int, String String)", "release deviceWriteLock");
                KLMLock.unlock(new KLMLock[] { KLMLock.deviceWriteLock });
            }
        }   
    }
	
	@Override
	public void deleteRollOver(KLMUserSession user, KLMKeyRollOver rollOver) throws KLMException, KLMAuthorizationException {
		debug.entry("klmapi",CLASS_NAME, "deleteRollOver");
		TaskSchedulerService scheduler = ServiceFactory.getTaskSchedulerService();
		KLMSchedulerTask task = scheduler.getTaskInfo(rollOver.getUuid());
		if(task == null) {
			throw new KLMException("CTGKM3036E");
		}
		debug.trace("klmapi",CLASS_NAME, "deleteRollover", "get task=" + task);
        // The type is taken from the stored task, overwriting the caller's value, so permission
        // follows what is actually scheduled.
        rollOver.setType(task.getTaskType());
		String deviceTypeName = getDeviceTypeName(task);
		
		if(deviceTypeName  == null) {
			throw new KLMException("CTGKM3029E");
		}
		KLMDeviceType dType = dataStore.lookupDeviceType(deviceTypeName.toUpperCase());
		if (dType == null) {
			throw new KLMException("CTGKM3020E", new Object[] { deviceTypeName });
		}
        KLMResource res=(KLMResource) new KLMDeviceTypeObject(dType);
		// LTO rollovers need an LTO-family device type (otherwise CTGKM3035E) and the two JAG
		// types need TS3592 (otherwise CTGKM3034E). Other types get no permission check here.
		if (rollOver.getType().equalsIgnoreCase("LTO_DEFAULT_SYSTEM_ROLLOVER")) {
				if (dType.getBaseDeviceFamily() != BaseDeviceFamily.LTO.ordinal()) {
					throw new KLMException("CTGKM3035E");
				}
					authService.checkPermission(user, KLMOperation.RollOverLTO_Delete, res);
		} else if (rollOver.getType().equalsIgnoreCase("JAG_SYSTEM_PARTNER_ROLLOVER") || rollOver.getType().equalsIgnoreCase("JAG_SYSTEM_DEFAULT_ROLLOVER")) {
			if (dType.getBaseDeviceFamily() != BaseDeviceFamily.TS3592.ordinal()) {
				throw new KLMException("CTGKM3034E");
			}
				authService.checkPermission(user, KLMOperation.RollOverTS3592_Delete, res);
		}	
		
		deleteRollOver(rollOver);
		debug.exit("klmapi",CLASS_NAME, "deleteRollRover");
	}

	@Override
	public void addRollOver(KLMUserSession user, KLMKeyRollOver rollOver) throws KLMException, KLMAuthorizationException {
		debug.entry("klmapi",CLASS_NAME, "addRollOver", new Object[] {user, rollOver});
		
        String deviceType = rollOver.getDeviceTypeName();
        if(deviceType  == null) {
        	throw new KLMException("CTGKM3029E");
        }
        // The device type name is upper-cased before lookup, and the upper-cased form is used in
        // the compatibility messages below.
        deviceType = deviceType.toUpperCase();
        KLMDeviceType dType = dataStore.lookupDeviceType(deviceType);
		if (dType == null) {
			throw new KLMException("CTGKM3020E", new Object[] { deviceType });
		}
        KLMResource res=(KLMResource) new KLMDeviceTypeObject(dType);
		if (rollOver.getType().equalsIgnoreCase("LTO_DEFAULT_SYSTEM_ROLLOVER")) {
			if (dType.getBaseDeviceFamily() != BaseDeviceFamily.LTO.ordinal()) {
				throw new KLMException("CTGKM3035E");
			}
				authService.checkPermission(user, KLMOperation.RollOverLTO_Add, res);
		} else if (rollOver.getType().equalsIgnoreCase("JAG_SYSTEM_PARTNER_ROLLOVER") || rollOver.getType().equalsIgnoreCase("JAG_SYSTEM_DEFAULT_ROLLOVER")) {
			if (dType.getBaseDeviceFamily() != BaseDeviceFamily.TS3592.ordinal()) {
				throw new KLMException("CTGKM3034E");
			}
				authService.checkPermission(user, KLMOperation.RollOverTS3592_Add, res);
		}
		//acquire lock
		if (rollOver.getType().equalsIgnoreCase("LTO_DEFAULT_SYSTEM_ROLLOVER")) {
			debug.trace("KLMLOCKS", CLASS_NAME, "addRollOver", "acquire groupReadLock lock");
		    // The group read lock covers resolving the group and submitting the task, so the group
		    // cannot be modified by a group-write holder in between.
		    KLMLock.groupReadLock.tryLock();
			try {
				String targetName = rollOver.getTargetName();
				// With no target name, the caller's target UUID is scheduled as given, without
				// these checks.
				if (targetName != null) {
				    KLMGroup keyGroup = new KLMKeyGroup();
				    keyGroup.setGroupName(targetName);
				    keyGroup.setDeviceType(-1);
				    //verify the display name 
				    Collection<KLMGroup> keyGroups = APIUtil.getDataStore().searchGroups(keyGroup, false);
				    if (keyGroups == null || keyGroups.size() <= 0) {
				            throw new KLMException("CTGKM0834E", new Object[] { targetName });
				    }
				    Iterator ite = keyGroups.iterator();
				    if(ite.hasNext()) {
				            // When several groups match the name, only the first one returned is
				            // used.
				            keyGroup = (KLMGroup) ite.next();
				    }
				    int type = keyGroup.getDeviceType();
				    // Groups of UNKNOWN or CONFLICTED device type accept any device type. A group
				    // bound to another device type ID is rejected with CTGKM0847E.
				    if(type != DefaultDeviceType.UNKNOWN.ordinal() && type != DefaultDeviceType.CONFLICTED.ordinal() && dType.getInstanceId() != keyGroup.getDeviceType()) {
				            throw new KLMException("CTGKM0847E", new Object[] {targetName, deviceType});
				    }
				    int count = APIUtil.getDataStore().getKeyCountInGroup(keyGroup.getUuid(), null);
				    // A group with no keys cannot be rolled over (CTGKM0838E).
				    if (count <= 0) {
				            throw new KLMException("CTGKM0838E", new Object[] {targetName});
				    }
				    rollOver.setTargetUuid(keyGroup.getUuid());

					
				}
				addRollOver(rollOver);
		
			} finally {
				debug.trace("KLMLOCKS", CLASS_NAME, "addRollOver", "release groupReadLock lock");
				KLMLock.groupReadLock.unlock();
			}
		} else if (rollOver.getType().equalsIgnoreCase("JAG_SYSTEM_PARTNER_ROLLOVER") || rollOver.getType().equalsIgnoreCase("JAG_SYSTEM_DEFAULT_ROLLOVER")) {
			debug.trace("KLMLOCKS", CLASS_NAME, "addRollOver", "acquire keyCertWriteLock lock");
		    // The key/certificate write lock covers the certificate checks, the device-type claim
		    // on the certificate and its keys below, and the task submission.
		    KLMLock.keyCertWriteLock.tryLock();
		    try {
		        String targetName = rollOver.getTargetName();
		        if(targetName != null){
		            // The certificate alias is resolved only within the keystore named by
		            // config.keystore.name.
		            String keystoreName = (String) config.get("config.keystore.name");
		            KLMCertificate cert = APIUtil.getDataStore().lookupCertificateByAlias(targetName, keystoreName);
		            if(cert == null) {
		                throw new KLMException("CTGKM0832E", new Object[] {targetName});
		            }
		            if(cert.getState() != KeyState.ACTIVE) {
		                throw new KLMException("CTGKM0833E", new Object[] {targetName});
		            }
		            String certValidate = (String)config.get(CERTVALIDATE);
		            boolean validate = (certValidate != null && certValidate.equalsIgnoreCase("true"));
		            // The expiry check applies only when cert.valiDATE is "true". A rollover dated
		            // after the start of the certificate's deactivation day is then refused with
		            // CTGKM0251E.
		            if(validate && isRolloverAfterCertExpiration(cert.getDeactivationDate(), rollOver.getEffectiveDate())) {
		                throw new KLMException("CTGKM0251E");
		            }
		            // Same compatibility rule as for groups: UNKNOWN or CONFLICTED certificates
		            // accept any device type, and others must match (otherwise CTGKM0839E).
		            if(cert.getDeviceType() != DefaultDeviceType.UNKNOWN.ordinal() && cert.getDeviceType() != DefaultDeviceType.CONFLICTED.ordinal() && dType.getInstanceId() != cert.getDeviceType()) {
		                throw new KLMException("CTGKM0839E", new Object[] {targetName, deviceType});
		            }
		            rollOver.setTargetUuid(cert.getUUID());
		        }
		    
		        KLMCertificate klmCertificate = new KLMCertificate();		
		        klmCertificate.setUUID(rollOver.getTargetUuid());
		        Collection<KLMCertificate> klmCertificates=dataStore.searchCertificatesMeta(klmCertificate);
		        if(klmCertificates!=null && !klmCertificates.isEmpty()) {
		            klmCertificate = klmCertificates.iterator().next();
		            // A certificate of UNKNOWN device type is claimed for this rollover's device
		            // type. Every key with the same keystore and alias is then given the
		            // certificate's metadata and that device type.
		            if(klmCertificate.getDeviceType()==DefaultDeviceType.UNKNOWN.ordinal()) {
		                KLMDeviceType klmDeviceType=dataStore.lookupDeviceType(deviceType);
		                klmCertificate.setDeviceType(klmDeviceType.getInstanceId());
		                dataStore.updateCertificateMeta(klmCertificate.getUUID(), klmCertificate);
		                Collection<KLMKey> klmKeyCol=dataStore.searchKeysInKeyStore(klmCertificate.getKeyStoreName(), klmCertificate.getAlias(), -1);
		                Iterator<KLMKey> it =  klmKeyCol.iterator();
		                while(it.hasNext()) {
		                    KLMKey temp=it.next();
		                    String uuid = temp.getUUID();
		                    KLMKey keyTmpl=new KLMKey();
		                    keyTmpl.merge(klmCertificate);
		                    keyTmpl.setDeviceType(klmCertificate.getDeviceType());
		                    // Each key's current version is copied into its update template along
		                    // with the certificate's metadata.
		                    keyTmpl.setVersion(temp.getVersion());
		                    dataStore.updateKeyMeta(uuid, keyTmpl);
		                }
		            }
		        }
		    
		        addRollOver(rollOver);
		    }finally {
	    	    debug.trace("KLMLOCKS", CLASS_NAME, "addRollOver", "release keyCertWriteLock lock");
			    KLMLock.keyCertWriteLock.unlock();
			}
		}
		debug.exit("klmapi",CLASS_NAME, "addRollOver");
	}

	/**
	 * Compares the rollover date with the start of the certificate's expiry day, in the default
	 * time zone. The expiry is formatted as yyyyMMdd and parsed back, which drops the time of day.
	 * For example, an expiry at 15:30 becomes midnight of that day, so a rollover at 10:00 the
	 * same day counts as after.
	 */
	private boolean isRolloverAfterCertExpiration(Date certExpirationDate, Date rolloverDate) {
		Calendar expirationCal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			
		expirationCal.setTime(certExpirationDate);
			
		// Calendar.MONTH is zero-based, so one is added, and the padding below turns 3 into "03"
		// and 9 into "09" so the string matches yyyyMMdd.
		int month = expirationCal.get(Calendar.MONTH) + 1;
		int date = expirationCal.get(Calendar.DAY_OF_MONTH);
		
		String yearS = Integer.toString(expirationCal.get(Calendar.YEAR));
		String monthS = Integer.toString(month);
		String dateS = Integer.toString(date);
		if (month < 10 && monthS.length() == 1) {
			monthS = "0" + monthS;
		}
		if (date < 10 && dateS.length() == 1) {
			dateS = "0" + dateS;
		}
	
		String dateString = yearS + monthS + dateS;		
		Date expirationDate = null;
		try
		{
        expirationDate = formatter.parse(dateString);
		}
		catch (ParseException e) { }
		expirationCal.setTime(expirationDate);
		
		Calendar rolloverCal = Calendar.getInstance();
		rolloverCal.setTime(rolloverDate);
			
		// Calendar.after is strict, so a rollover exactly at that midnight is not after it.
		return rolloverCal.after(expirationCal);		
	}
	
	/**
	 * Takes the device type name from the task details: everything after the first '&' to the end
	 * of the string. Details without '&' fall back by task type, TS3592 for the JAG types and LTO
	 * for the LTO type. Any other type throws.
	 */
	private static String getDeviceTypeName(KLMSchedulerTaskStatus task) throws KLMException {
		String methodName = "getDeviceTypeName(KLMSchedulerTaskStatus)";
		debug.entry("klmapi",CLASS_NAME, methodName, new Object[] { task });
		String type = task.getTaskType();
		String uuidAndDeviceType = task.getDetails();
		String  deviceType = null;
		int index = uuidAndDeviceType.indexOf("&");
		if(index < 0) {
			if (type.equalsIgnoreCase("JAG_SYSTEM_PARTNER_ROLLOVER") || type.equalsIgnoreCase("JAG_SYSTEM_DEFAULT_ROLLOVER")) {
				deviceType = KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName();
			}  
			else if (type.equalsIgnoreCase("LTO_DEFAULT_SYSTEM_ROLLOVER")) {
				deviceType = KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
			}
			else {
				throw new KLMException("Unrecognized rollover type");
			}
		} else {
			deviceType = uuidAndDeviceType.substring(index+1, uuidAndDeviceType.length());
			debug.trace("klmapi",CLASS_NAME, methodName, "device type of this rollover task is " + deviceType);
		}
		debug.exit("klmapi",CLASS_NAME, methodName, deviceType);
		return deviceType;
	}	
	
	@Override
	public void importLicense(KLMUserSession user, String fileName) throws KLMException
	{
		debug.entry("klmapi",CLASS_NAME, "importLicense");
		authService.checkPermission(user, KLMOperation.License_Import, null);
		/*
		 * check if licensing is enabled
		 */
		if ( !OEMVendorProperties.isLicenseEnabled()) {
			 KLMException ex = new KLMException("CTGKM1920E");
	         APIUtil.auditResourceMgmtEventFailure2(this, "modify", new ResourceInfo(fileName, "License"), ex);
	         throw ex;
		}
		
		/*
		 * get the license file absolute path
		 */
		String licenseFileName = APIUtil.getFileAbsolutePath(fileName);
		debug.trace("klmapi",CLASS_NAME, "importLicense", "Import file absolute path is " +  licenseFileName);
     
		InputStream is = null;
		
		KLMLicenseInfo licenseInfo;
		
		 /*
         * verify if the given file is a valid file on the file system
         */
		
		try{
			File temp = new File(licenseFileName);
			if(!temp.exists()) {
				throw new KLMException("CTGKM0415E", new Object[] {fileName});
			}
        
			/*
			 * Open the license file
			 */
			is = new FileInputStream(licenseFileName);
			
			// This assignment makes licenseInfo definitely assigned for the failure audit below.
			// There it tells failures before getLicenseInfo completed from those after it.
			licenseInfo = null;
		
		} catch(IOException ex) {
			/*
			 * This means an exception happened during the processing of importing license file.
			 * Audit event log before exiting.
			 */
			try {
				// On an I/O error the stream is closed if it was opened, and close errors are
				// ignored. The failure is audited and reported as CTGKM0588E.
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				
			}
				
			APIUtil.auditResourceMgmtEventFailure2(this, "modify", new ResourceInfo(fileName, "License"), ex);
			throw new KLMException("CTGKM0588E", new Object[] { licenseFileName }, ex);
		
		}
		
		try {
			/*
			 * Parse the license file to get the plaintext data
			 */
			byte[] licensedata = parseLicenseFile(is);
			/*
			 * Verify the data following the fixed format and create the KLMLicenseInfo object
			 */
			licenseInfo = getLicenseInfo(licensedata);
		
			/*
			 * Import the license file
			 */
			dataStore.importLicense(licenseInfo);
		
			/*
			 * issue audit success
			 */
			APIUtil.auditResourceMgmtEventSuccess2(this, "modify", new ResourceInfo(licenseInfo.toString(), "License"));
		} catch(KLMException ex) {
			/*
			 * This means an exception happened during the processing of importing license file.
			 * Audit event log before exiting.
			 */
			if (licenseInfo != null) {
				// Once the license was parsed, the audit identifies it by its own text; before
				// that, by the resolved path.
				APIUtil.auditResourceMgmtEventFailure2(this, "modify", new ResourceInfo(licenseInfo.toString(), "License"), ex);
			} else {
				APIUtil.auditResourceMgmtEventFailure2(this, "modify", new ResourceInfo(licenseFileName, "License"), ex);
			}
			throw ex;
		}
		
		debug.exit("klmapi",CLASS_NAME, "importLicense");
	}
	
	@Override
	public Collection<KLMLicenseInfo> countLicense(KLMUserSession user, String deviceGroup) throws KLMException {
		debug.entry("klmapi",CLASS_NAME, "countLicense");
		authService.checkPermission(user, KLMOperation.License_Count, null);
		/*
		 * check if licensing is enabled
		 */
		if ( !OEMVendorProperties.isLicenseEnabled()) {
			 KLMException ex = new KLMException("CTGKM1920E");
	         APIUtil.auditResourceMgmtEventFailure2(this, "retrieve", new ResourceInfo(deviceGroup, "License"), ex);
	         throw ex;
		}
		// The list is assigned only if countLicense returns. A failure raised there therefore
		// audits a single event naming the group, while a failure from a later audit call audits
		// every record.
		Collection<KLMLicenseInfo> licenseList = null;
		try {		
			licenseList = dataStore.countLicense(deviceGroup);
			if ( licenseList != null && !licenseList.isEmpty()) {
				Iterator licenseIter = licenseList.iterator();
				KLMLicenseInfo licenseIn;
				while(licenseIter.hasNext()) {
					licenseIn = (KLMLicenseInfo)licenseIter.next();
					APIUtil.auditResourceMgmtEventSuccess2(this, "retrieve", new ResourceInfo(licenseIn.toString(), "License"));
				}
			} else {
				APIUtil.auditResourceMgmtEventSuccess2(this, "retrieve", new ResourceInfo(deviceGroup, "License"));
			}
		} catch (KLMException ex) {
			if ( licenseList != null && !licenseList.isEmpty()) {
				Iterator licenseIter = licenseList.iterator();
				KLMLicenseInfo licenseIn;
				while(licenseIter.hasNext()) {
					licenseIn = (KLMLicenseInfo)licenseIter.next();
					APIUtil.auditResourceMgmtEventFailure2(this, "retrieve", new ResourceInfo(licenseIn.toString(), "License"), ex);
				}
			} else {
				APIUtil.auditResourceMgmtEventFailure2(this, "retrieve", new ResourceInfo(deviceGroup, "License"), ex);
			}
			throw ex;
		}
		debug.exit("klmapi",CLASS_NAME, "countLicense");	
		return licenseList;
	}
	
	/**
	 * Resolves a device type name to its instance ID through the data store.
	 */
	private int getDeviceTypeId(String deviceTypeName) throws TklmDataStoreException {
		KLMDeviceType dType = dataStore.lookupDeviceType(deviceTypeName);  
		return dType.getInstanceId();
	}

	/*
	 * This method validates the values for config properties. The validation
	 * is done only for limited number of frequently used config properties. 
	 */
    private void validateConfigParamValue(String attributeName, String attributeValue) throws KLMConfigException, KLMException{
		debug.entry("klmapi","ConfigUpdateEntry","validateConfigParamValue");

		int attrCode;

		Integer attr = ConfigParams.paramNames.get(attributeName);
		if (attr == null) {
			attrCode = -1;
		} else {
			attrCode = attr;
		}

		// Codes with no case here fall to the default branch and are accepted as they are.
		switch (attrCode){
		case 0:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","Audit_even_outcome");
            validateSuccessFailure(attributeName, attributeValue);
            break;
            
		case 1:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","Audit_eventQueue_max");
            try{
                // Codes 1, 5, 6 and 36 accept any integer from zero up. For example, "-1" and
                // "abc" both give the code's error, and "0" passes.
                Integer max = new Integer(attributeValue);
                if (max.intValue()<0){
                    throw new KLMConfigException("CTGKM3045E");
                }
            }catch(NumberFormatException ex){
                throw new KLMConfigException("CTGKM3045E");
            }
            break;                                              
            
		case 2:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","Audit_event_types");
            validateEventTypes(attributeValue);
            break;
		case 3:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","Audit_handler_file_name");
            validateFileName(attributeValue);
            break;
		case 4:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","Audit_handler_class");
            validateAuditClass(attributeValue);
            break;
		case 5:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","Audit_handler_file_size");
            try{
                Integer size = new Integer(attributeValue);
                if (size.intValue()<0){
                    throw new KLMConfigException("CTGKM3046E");
                }
            }catch(NumberFormatException ex){
                throw new KLMConfigException("CTGKM3046E");
            }
            break;  
		case 6:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","Audit_handler_file_threadlifespan");
            try{
             Integer life = new Integer(attributeValue);
             if (life.intValue()<0){
                 throw new KLMConfigException("CTGKM3047E");
             }
            }catch(NumberFormatException ex){
                throw new KLMConfigException("CTGKM3047E");
            }
            break;
		case 7:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","Audit_handler_file_multithreads");
            // Codes 7, 9, 12, 14, 24, 25, 26, 38, 39, 44, 78 and 84 accept only "true" or "false",
            // ignoring case, each with its own message ID.
            if (!attributeValue.equalsIgnoreCase("true")  && !attributeValue.equalsIgnoreCase("false")){
                throw new KLMConfigException("CTGKM3048E");
            } 
            break;
		case 8:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","tklm_backup_dir");
            // Code 8 rejects every value.
            throw new KLMConfigException("CTGKM3049E");
		
		case 9:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","cert_valiDATE");
			if (!attributeValue.equalsIgnoreCase("true")  && !attributeValue.equalsIgnoreCase("false")){
				throw new KLMConfigException("CTGKM3050E");
			}                                                           
			break;
			
		case 10:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","config_keystore_name");
            // Code 10 rejects every value, so the keystore name cannot be changed here.
            throw new KLMConfigException("CTGKM3051E");
		
		case 11:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","config_keystore_ssl_certalias");
            // The alias is lower-cased, then must name a usable certificate of SSL device type in
            // the configured keystore.
            validateCert(attributeValue.toLowerCase(), DefaultDeviceType.SSL.ordinal());
            break;
                          
		
		case 12:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","disableDatabaseBackup");
			if (!attributeValue.equalsIgnoreCase("true")  && !attributeValue.equalsIgnoreCase("false")){
				throw new KLMConfigException("CTGKM3052E");
			}            
			break;
			
		case 13:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","fips");
			// Only "on" or "off", ignoring case.
			if (!attributeValue.equalsIgnoreCase("on")  && !attributeValue.equalsIgnoreCase("off")){
				throw new KLMConfigException("CTGKM3053E");
			}  
			break;
						
		case 14:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","requireHardwareProtectionForSymmetricKeys");
			if (!attributeValue.equalsIgnoreCase("true")  && !attributeValue.equalsIgnoreCase("false")){
				throw new KLMConfigException("CTGKM3054E");
			}
			break;		
		
		case 15:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","tklm_backup_db2_dir");
			// Code 15 rejects every value.
			throw new KLMConfigException("CTGKM3055E");
			
		
        case 16:
        	debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","tklm_encryption_pbe_algorithm");
			// Only one algorithm name is accepted, ignoring case.
			if(!attributeValue.equalsIgnoreCase("PBEWithMD5AndTripleDES")) {
				throw new KLMConfigException("CTGKM3056E");
			}
			break;
			
		case 17:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","TransportListener_ssl_ciphersuites");
			validateCipherSuite(attributeValue);
			break;
		
		case 18:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","TransportListener_ssl_clientauthentication");
			try {
				Integer ssl = new Integer(attributeValue);
				// Accepts 0, 1 or 2 only.
				if (ssl.intValue()<0 || ssl.intValue()>2){
					throw new KLMConfigException("CTGKM3057E");
				}
			} catch (NumberFormatException e) {
				throw new KLMConfigException("CTGKM3057E");
			}
			break;
			
		case 19:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","TransportListener_ssl_port");
			try{
				Integer port = new Integer(attributeValue);
				// A port must be in 1..65535 and must differ from the two other listener ports.
				// The parsed value is compared as text, so "0443" is compared as "443".
				if (port.intValue()< 1 || port.intValue()>65535){
					throw new KLMConfigException("CTGKM3058E");
				}
				String attrType = "TransportListener.tcp.port";
				Object tcpPort = config.get(attrType);
				if (tcpPort != null && port.toString().equals(tcpPort.toString())){
					throw new KLMConfigException("CTGKM3102E",new Object[] {"TransportListener.ssl.port", attrType});
				}
				attrType = "KMIPListener.ssl.port";
				Object kmipPort = config.get(attrType);
				if (kmipPort != null && port.toString().equals(kmipPort.toString())){
					throw new KLMConfigException("CTGKM3102E",new Object[] {"TransportListener.ssl.port", attrType});
				}
			}catch(NumberFormatException e){
				throw new KLMConfigException("CTGKM3058E");
			}
			break;
			
		case 20:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","TransportListener_ssl_protocols");
			// Accepts only the four protocol strings listed, ignoring case.
			if (!attributeValue.equalsIgnoreCase("SSL_TLS") && !attributeValue.equalsIgnoreCase("SSL") && !attributeValue.equalsIgnoreCase("TLS") && !attributeValue.equalsIgnoreCase("SSL_TLSv2")) {
				throw new KLMConfigException("CTGKM3059E");
			}
			break;
			
		case 21:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","TransportListener_ssl_timeout");
			try{
				Integer timeout = new Integer(attributeValue);
				// Timeouts for codes 21 and 23 must be 1..120.
				if (timeout.intValue()< 1 || timeout.intValue()>120){
					throw new KLMConfigException("CTGKM3060E");
				}
			}catch(NumberFormatException e){
				throw new KLMConfigException("CTGKM3060E");
			}
			break;
			
		case 22:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","TransportListener_tcp_port");
			try{
				Integer port = new Integer(attributeValue);
				if (port.intValue()< 1 || port.intValue()>65535){
					throw new KLMConfigException("CTGKM3061E");
				}
				String attrType = "TransportListener.ssl.port";
				Object sslPort = config.get(attrType);
				if (sslPort!= null && port.toString().equals(sslPort.toString())){
					throw new KLMConfigException("CTGKM3102E",new Object[] {"TransportListener.tcp.port", attrType});
				}
				attrType = "KMIPListener.ssl.port";
				Object kmipPort = config.get(attrType);
				if (kmipPort != null && port.toString().equals(kmipPort.toString())){
					throw new KLMConfigException("CTGKM3102E",new Object[] {"TransportListener.tcp.port", attrType});
				}
			}catch(NumberFormatException e){
				throw new KLMConfigException("CTGKM3061E");
			}
			break;
			
		case 23:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","TransportListener_tcp_timeout");
			try{
				 Integer timeout = new Integer(attributeValue);
				 if (timeout.intValue()< 1 || timeout.intValue()>120){
					throw new KLMConfigException("CTGKM3062E");
				 }
			 }catch(NumberFormatException e){
				throw new KLMConfigException("CTGKM3062E");
			 }
			break;
			
		case 24:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","stopRoundRobinKeyGrps");
			if (!attributeValue.equalsIgnoreCase("true")  && !attributeValue.equalsIgnoreCase("false")){
				throw new KLMConfigException("CTGKM3063E");
			}
			break;
			
		case 25:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","useSKIDefaultLabels");
			if (!attributeValue.equalsIgnoreCase("true")  && !attributeValue.equalsIgnoreCase("false")){
				throw new KLMConfigException("CTGKM3064E");
			}
			break;
			
		case 26:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","zOSCompatibility");
			if (!attributeValue.equalsIgnoreCase("true")  && !attributeValue.equalsIgnoreCase("false")){
				throw new KLMConfigException("CTGKM3065E");
			}
			break;
			
		case 27:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","pcache_refresh_interval");
			try{
				Integer interval = new Integer(attributeValue);
				// Strictly positive: "0" is rejected.
				if (interval.intValue()<=0){
					throw new KLMConfigException("CTGKM3066E");
				}
			}catch(NumberFormatException e){
				throw new KLMConfigException("CTGKM3066E");
			}
			break;
		
		case 28:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","debug_output_file");
			validateFileName(attributeValue);
			break;
			
		case 29:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","debug");
			String debugV = attributeValue.toLowerCase();
			// A value found whole in ConfigParams.debugValues, after lower-casing, is accepted at
			// once. Otherwise it is split on ';', or on ',' when no ';' appears after the first
			// character.
			if (ConfigParams.debugValues.get(debugV) != null) {
				break;
			}
			StringTokenizer st = null;
			if (debugV.indexOf(';')>0) {
				// The tokens are taken from the original value, not the lower-cased copy, so each
				// must match a debugValues key exactly as written.
				st = new StringTokenizer(attributeValue, ";");
			} else if (attributeValue.indexOf(',')>0) {
				st = new StringTokenizer(attributeValue, ",");
			}
			if (st != null) {
				int count = st.countTokens();
				String temp;
				while (st.hasMoreElements()) {
					temp = st.nextToken();
					debug.trace("klmapi","ConfigUpdateEntry","validateCofigParamValue","a token is " + temp);
					if (ConfigParams.debugValues.get(temp) == null) {
						throw new KLMConfigException("CTGKM3070E");
					} else if (temp.equals("none") && count > 1) {
						throw new KLMConfigException("CTGKM3070E");
					}
				}
			} else {
				// A single value that is not a known debug value, and has no separator after its
				// first character, is rejected.
				throw new KLMConfigException("CTGKM3070E");
			}
			break;
			
		case 30:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","config.keystore.IKEV2SERVER.certalias");
			// Same certificate check as code 11, but against the SPIKE device type.
			validateCert(attributeValue.toLowerCase(), DefaultDeviceType.SPIKE.ordinal());
			break;
			
		case 31:
			// Code 31 rejects every value, and writes no trace before doing so.
			throw new KLMConfigException("CTGKM3083E");
			
		case 32:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","numberOfKeys");
			try{
				Integer numKeys = new Integer(attributeValue);
				if (numKeys.intValue()<=0){
					throw new KLMConfigException("CTGKM3084E");
				}
			}catch(NumberFormatException e){
				throw new KLMConfigException("CTGKM3084E");
			}
			break;
			
		case 33:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","authorization.provider.class");
            // Rejects values made only of the digits 1 to 9. For example, "123" is refused while
            // "102" passes the check.
            if (attributeValue.matches("[1-9]+")) {
                throw new KLMConfigException("CTGKM0617E");
            }
            break;
            
		case 34:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","config.IKEV2SERVER.SATimeout");
			try
			{

				Integer saTimeOut = new Integer(attributeValue);
				// Codes 34 and 35 require a positive integer, and the error names the attribute.
				if (saTimeOut.intValue() <= 0)
				{
					throw new KLMConfigException("CTGKM0618E", new Object[]{attributeName});
				}
			} 
			catch (NumberFormatException nEx)
			{
				throw new KLMConfigException("CTGKM0618E", new Object[]{attributeName});
			}
			break;
			
		case 35:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","config.IKEV2SERVER.CCSTimeout");
			try
			{

				Integer ccsTimeOut = new Integer(attributeValue);
				if (ccsTimeOut.intValue() <= 0)
				{
					throw new KLMConfigException("CTGKM0618E", new Object[]{attributeName});
				}
			} 
			catch (NumberFormatException nEx)
			{
				throw new KLMConfigException("CTGKM0618E", new Object[]{attributeName});
			}
			break;
            
		case 36:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","lock.timeout");
			try{
				Integer lockTime = new Integer(attributeValue);
				if (lockTime.intValue()<0){
					throw new KLMConfigException("CTGKM3100E");
				}
			}catch(NumberFormatException e){
				throw new KLMConfigException("CTGKM3100E");
			}
			break;
		
		case 37:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","KMIPListener_ssl_port");
			try{
				Integer port = new Integer(attributeValue);
				if (port.intValue()< 1 || port.intValue()>65535){
					// Same port rules as codes 19 and 22, checked against both TransportListener
					// ports.
					throw new KLMConfigException("CTGKM3103E");
				}
				String attrType = "TransportListener.tcp.port";
				Object tcpPort = config.get(attrType);
				if (tcpPort != null && port.toString().equals(tcpPort.toString())){
					throw new KLMConfigException("CTGKM3102E",new Object[] {"KMIPListener.ssl.port", attrType});
				}
				attrType = "TransportListener.ssl.port";
				Object sslPort = config.get(attrType);
				if (sslPort!= null && port.toString().equals(sslPort.toString())){
					throw new KLMConfigException("CTGKM3102E",new Object[] {"KMIPListener.ssl.port", attrType});
				}
			}catch(NumberFormatException e){
				throw new KLMConfigException("CTGKM3103E");
			}
			break;
			
		case 38:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","backup.keycert.before.serving");
			if (!attributeValue.equalsIgnoreCase("true")  && !attributeValue.equalsIgnoreCase("false")){
				throw new KLMConfigException("CTGKM3104E");
			}
			break;
			
		case 39:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","enableClientCertPush");
			if (!attributeValue.equalsIgnoreCase("true")  && !attributeValue.equalsIgnoreCase("false")){
				throw new KLMConfigException("CTGKM2312E");
			}
			break;
			
		case 40:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","maxPendingClientCerts");
			try{
			    Integer max_cert = new Integer(attributeValue);
			    // Accepts 1..999 inclusive.
			    if (max_cert.intValue()<1 || max_cert.intValue()>999){
			    	throw new KLMConfigException("CTGKM2313E");		
			    }
			}catch(NumberFormatException e){
				throw new KLMConfigException("CTGKM2313E");
			}
			break;
            
		case 41:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","config.keystore.batchUpdateSize");
			try{
			    // A break inside the try leaves the switch when the value is in 0..20000.
			    // Out-of-range and unparsable values both fall through to the throw below.
			    Long batchTimer = new Long(attributeValue);
			    if (batchTimer>=0 && batchTimer<=20000){
                    break;
                }
			}catch(NumberFormatException e){}

            throw new KLMConfigException("CTGKM0525E");
		case 42:
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","config.keystore.batchUpdateTimer");
			try{
			    Long batchTimer = new Long(attributeValue);
			    // Same pattern with a range of 0..86400000. As above, a parse failure reaches the
			    // throw.
			    if (batchTimer>=0 && batchTimer<=86400000){
                    break;
                }    
			}catch(NumberFormatException e){}
			
            throw new KLMConfigException("CTGKM0525E");
		
        case 43:
                debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","KMIPListener_ssl_timeout");
                try{
                    Integer timeout = new Integer(attributeValue);
                    if (timeout.intValue()< 1 || timeout.intValue()>120){
                        // The message carries the name, the rejected value and the accepted range
                        // text.
                        throw new KLMConfigException("CTGKM0633E", new Object[] {attributeName, attributeValue, "1-120"});
                    }
                }catch(NumberFormatException e){
                    throw new KLMConfigException("CTGKM0633E", new Object[] {attributeName, attributeValue, "1-120"});
                }
                break;
			
        case 44:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","enableKeyRelease");
            if (!attributeValue.equalsIgnoreCase("true") && !attributeValue.equalsIgnoreCase("false")) {
                throw new KLMConfigException("CTGKM3110E");
            }
            break;
            
        case 45:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","release.date");
            // Code 45 always fails as a read-only property, using the same message ID as
            // deleteConfigEntry's status 4.
            throw new KLMConfigException("CTGKM1308E",
                    new Object[] {attributeName});
        
        case 46:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","pkcs11.pin");
            // Code 46 accepts any value without checking.
            break;                      // ok
        case 47:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","pkcs11.pin.obfuscated");
            // Code 47 rejects every value.
            throw new KLMConfigException("CTGKM4000E");
        case 48:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","pkcs11.config");
            String fileName = attributeValue;
            try
            {
                // The file must already exist. The CTGKM4001E thrown inside the try is caught by
                // the generic handler, traced, and replaced by an identical one.
                File file = new File(fileName);
                if (!file.exists()) {
                    debug.trace("klmapi","ConfigUpdateEntry","validateFileName","pkcs11 config file does not exist" + fileName);
                    throw new KLMConfigException("CTGKM4001E");
                }
            }catch(Exception ex)
            {
                debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue - pkcs11 config file validate", ex);
                throw new KLMConfigException("CTGKM4001E");
            }
            break;
        case 78: 
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","requireSHA2Signatures");
            if (!attributeValue.equalsIgnoreCase("true") && !attributeValue.equalsIgnoreCase("false"))
                throw new KLMConfigException("CTGKM3111E");
            break;
            
        case 83:
            debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","maximum.keycert.expiration.period.in.years");
            try{
                Integer expdate = new Integer(attributeValue);
                // Strictly positive: "0" is rejected.
                if (expdate.intValue()<=0){
                    throw new KLMConfigException("CTGKM0633E", new Object[] {attributeName, attributeValue, "positive integer"});
                }
            }catch(NumberFormatException e){
                throw new KLMConfigException("CTGKM0633E", new Object[] {attributeName, attributeValue, "positive integer"});
            }
            break;
        case 84:
                debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","autoRestartAfterRestore");
                if (!attributeValue.equalsIgnoreCase("true") && !attributeValue.equalsIgnoreCase("false")) {
                    throw new KLMConfigException("CTGKM3107E");
                }
                break;
                
		default:
			// Reached for the -1 code and for every mapped code without a case above.
			debug.trace("klmapi","ConfigUpdateEntry","validateConfigParamValue","not the one needs to be verified");

		}
		
		debug.exit("klmapi","ConfigUpdateEntry","validateConfigParamValue");
		return;
		
	}
	/*
	 * Verify that the cipher suite attribute can be supported by the system. 
	 */	
	private void validateCipherSuite(String attributeValue) throws KLMConfigException{
		debug.entry("klmapi","ConfigUpdateEntry","validateCipherSuite");
		
		KeyManager[] kms = null;
		TrustManager[] tms = null;
		
		try{
			debug.trace("klmapi","ConfigUpdateEntry","validateCipherSuite", "Loading key managers");
			KeyStoreLoader ksloader = KeyStoreLoader.getInstance();
			KeyStoreServiceImpl keyStoreService = new KeyStoreServiceImpl();
			String keystore = (String) getAttributeValue("config.keystore.name"); 
			// Without a configured keystore name the check fails with CTGKM3078E before any
			// managers are loaded.
			if(keystore == null) { throw new KLMConfigException("CTGKM3078E"); }
			KLMKeyStore store = keyStoreService.getKeyStoreByName(keystore);
			// Null key or trust managers are only traced; SSLContext.init is still attempted with
			// them.
			kms = ksloader.loadKeyManagers("TapeKS", store.getKeyStorePwd());
			if (kms != null)
			{
				debug.trace("klmapi","ConfigUpdateEntry","validateCipherSuite", "found key managers");
			}
			else
			{
				debug.trace("klmapi","ConfigUpdateEntry","validateCipherSuite", "ERROR key managers cann not be loaded");
			}

			debug.trace("klmapi","ConfigUpdateEntry","validateCipherSuite", "Loading trust managers");
			tms = ksloader.loadTrustManagers("TapeKS");
			if (tms != null)
			{
				debug.trace("klmapi","ConfigUpdateEntry","validateCipherSuite", "found trust managers");
			}
			else
			{
				debug.trace("klmapi","ConfigUpdateEntry","validateCipherSuite", "trust managers cannot be loaded");
			}
		} catch(KLMConfigException ex){
			// Config exceptions pass unchanged. Other KLMExceptions are reduced to their message
			// ID alone.
			throw ex;
		} catch(KLMException e){
			debug.trace("klmapi","ConfigUpdateEntry","init", e);
			throw new KLMConfigException(e.getMessageID());
		}			

		SSLContext context = null;
		String protocol = (String) getAttributeValue("TransportListener.ssl.protocols");

		// Only "SSL" and "TLS" are used as given. A missing or other value, such as "SSL_TLSv2",
		// becomes "SSL_TLS" for the context.
		if (protocol == null) {
			protocol = "SSL_TLS";
		} else if (!protocol.equalsIgnoreCase("SSL") &&
				!protocol.equalsIgnoreCase("TLS")) {
			protocol = "SSL_TLS";
		}

		try {
			// The context comes from the named JSSE provider. Any failure to create or initialise
			// it is reported as CTGKM3080E.
			context = SSLContext.getInstance(protocol, "IBMJSSE2");
			context.init(kms, tms, null);
		} catch (Exception ex) {
			debug.trace("klmapi","ConfigServiceImpl","validateCipherSuite", ex);
			throw new KLMConfigException("CTGKM3080E");
		}

		String[] cipherAttrValue = null;

		// "JSSE_ALL" is accepted only after the context was built, so keystore and context errors
		// are still reported for it.
		if (attributeValue.equalsIgnoreCase("JSSE_ALL")) {
			debug.exit("klmapi","ConfigUpdateEntry","validateCipherSuite");
			return;
		}

		String delim = (",");
		// Splits on ';' when one appears after the first character, and on ',' otherwise.
		if (attributeValue.indexOf(";")>0) {
			delim = ";";
		}

		StringTokenizer st = new StringTokenizer(attributeValue, delim);
		// The array is sized to the token count, so every token is checked.
		cipherAttrValue = new String[st.countTokens()];
			
		int cipherAttrFound;
		int cipherAttrCount = 0;
		while (st.hasMoreTokens()) {
			cipherAttrValue[cipherAttrCount++] = st.nextToken();
		}

		cipherAttrFound = 0;

		String[] cipher_suites = context.getSocketFactory().getDefaultCipherSuites();
		for (int i = 0; i < cipherAttrValue.length; i++) {
			boolean found = false;                               
			String cav = cipherAttrValue[i];                                
			// Names are compared in their "SSL" form. For example, "TLS_RSA_WITH_AES_128_CBC_SHA"
			// is looked up as "SSL_RSA_WITH_AES_128_CBC_SHA".
			if (cav.startsWith("TLS")) {                         
				cav = "SSL" + cav.substring(3);                      
			}                                                    
			for(int j = 0; j < cipher_suites.length && !found; j++) {
				if( cav.equalsIgnoreCase(cipher_suites[j]) ) {
					found = true;                                
					cipherAttrFound++;                                   
					debug.trace("klmapi","ConfigUpdateEntry","validateCipherSuite", "cipher suite match!");
				}                                                    
			}                                                                            
		}




		// Every requested name must have matched. One unmatched name rejects the whole list with
		// CTGKM3081E.
		if( cipherAttrFound != cipherAttrValue.length){
			debug.trace("klmapi","ConfigUpdateEntry","validateCipherSuite", "One or more cipher suites did not match");
			throw new KLMConfigException("CTGKM3081E", new Object[] {attributeValue});
		}

		debug.exit("klmapi","ConfigUpdateEntry","validateCipherSuite");
	}
	
	/*
	 * Verify the value for audit.event.outcome attribute
	 * It is a comma-separated list, acceptable values: success or failure
	 */
	private void validateSuccessFailure(String attributeName, String attributeValue) throws KLMConfigException{
		// A single "success" or "failure" is accepted. A list needs ';' or ',' after the first
		// character, and tokens are not trimmed, so "success, failure" fails on " failure".
		if (!attributeValue.equalsIgnoreCase("success") && 
				!attributeValue.equalsIgnoreCase("failure")) {
			StringTokenizer st = null;
			if (attributeValue.indexOf(';')>0) {
				st = new StringTokenizer(attributeValue, ";");
			} else if (attributeValue.indexOf(',')>0) {
				st = new StringTokenizer(attributeValue, ",");
			}
			// A value with no usable separator that is not a single valid word is rejected.
			if (st == null){
				throw new KLMConfigException("CTGKM3077E", new Object[] {attributeName});
			}

			String temp;
			while (st.hasMoreElements()) {
				temp = st.nextToken();
				debug.trace("klmapi","ConfigUpdateEntry","validateSuccessFailure","a token is " + temp);
				if ((!temp.equalsIgnoreCase("success")) &&
						!temp.equalsIgnoreCase("failure")) {

					throw new KLMConfigException("CTGKM3077E", new Object[] {attributeName});
				}
			} // end of while
		} // end of if
	}
	
	/*
	 * Verify the value for audit.event.types attribute
	 * It is a comma-separated list, acceptable values: all, none,
	 * authentication, authorization, runtime, audit_management, 
	 * configuration_management, resource_management, key_management,
	 * authorization_terminate.
	 * none cannot be combined with any other value that is in the list.
	 */
	private void validateEventTypes(String attributeValue) throws KLMConfigException{
		// The value is lower-cased and split on ';', or on ',' when no ';' appears after the first
		// character. Each token must be one of the listed event types.
		String eventTypes = attributeValue.toLowerCase();

		StringTokenizer st = null;
		if (eventTypes.indexOf(';')>0) {
			st = new StringTokenizer(eventTypes, ";");
		} else if (eventTypes.indexOf(',')>0) {
			st = new StringTokenizer(eventTypes, ",");
		}
		if (st != null) {
			int count = st.countTokens();
			String temp;
			while (st.hasMoreElements()) {
				temp = st.nextToken();
				debug.trace("klmapi","ConfigUpdateEntry","validateEventTypes","a token is " + temp);
				if (temp.equals("authentication") ||
						temp.equals("all") ||
						temp.equals("authorization") ||
						temp.equals("runtime") ||
						temp.equals("audit_management") ||
						temp.equals("configuration_management") ||
						temp.equals("resource_management") ||
						temp.equals("key_management") ||
						temp.equals("authorization_terminate")){
					/* ok */
				} else if (temp.equals("none")) {
					// "none" inside a list of two or more is rejected with the whole value as
					// token. For example, "runtime;none" fails.
					if (count > 1){ 
						throw new KLMConfigException("CTGKM3076E", new Object[] {eventTypes});
					}
				} else {
					// An unknown token is reported by itself, not with the whole list.
					throw new KLMConfigException("CTGKM3076E", new Object[] {temp});
				} 
			} 
		} else { 
			// A single value is checked against the same names, with "none" allowed on its own.
			if (eventTypes.equals("authentication") ||
					eventTypes.equals("all") ||
					eventTypes.equals("authorization") ||
					eventTypes.equals("runtime") ||
					eventTypes.equals("audit_management") ||
					eventTypes.equals("configuration_management") ||
					eventTypes.equals("resource_management") ||
					eventTypes.equals("key_management") ||
					eventTypes.equals("none") || eventTypes.equals("authorization_terminate")){
				/* ok */
			} else {
				throw new KLMConfigException("CTGKM3076E", new Object[] {eventTypes});
			} 
		}
	}
	
	/*
	 * Verify the value for audit.handler.class attribute.
	 * The class object should be of type SecurityEventHandlerSpi.
	 */
	private void validateAuditClass(String className) throws KLMConfigException{
		// Loads the class by name and creates an instance with its no-argument constructor, so
		// that constructor runs during validation. The instance must implement
		// SecurityEventHandlerSpi.
		Class classObj = null;
		Object obj = null;
		try{
			classObj = Class.forName(className);
		} catch(ClassNotFoundException ex){
			throw new KLMConfigException("CTGKM3073E", new Object[] {className});
		}

		try{
			obj = classObj.newInstance();
		} catch(InstantiationException ex) {
			throw new KLMConfigException("CTGKM3074E", new Object[] {className});
		} catch(IllegalAccessException ex){
			throw new KLMConfigException("CTGKM3074E", new Object[] {className});
		}

		if (! (obj instanceof SecurityEventHandlerSpi)) {
			throw new KLMConfigException("CTGKM3075E", new Object[] {className});
		}
	}
	
	/*
	 * Verify the file attribute value.
	 * 1 create the file if it does not exist
	 * 2 check if it is a directory
	 */
	private void validateFileName(String fileName) throws KLMConfigException{
		// Checks that a file can be created under TKLMUtil.TKLM_ROOT by creating it and deleting
		// it again if absent. It creates parent directories as needed and fails if the path is an
		// existing directory.
		debug.entry("klmapi","ConfigUpdateEntry","validateFileName");
		try {
			//if the value of the file attribute starts with slash /, remove it
			if(fileName.indexOf("/") == 0){
				// One leading '/' is stripped, so "/logs/audit.log" becomes "logs/audit.log" and
				// is then placed under the root.
				fileName =  fileName.substring(1, fileName.length());
				debug.trace("klmapi","ConfigUpdateEntry","validateFileName", "audit fileName="+fileName);
			}
			File file =new  File(fileName);
			if (!file.exists()) {
				debug.trace("klmapi","ConfigUpdateEntry","validateFileName","file does not exist" + fileName);
				// This existence check and mkdirs act on the relative path, which Java resolves
				// against the process's working directory, before the root-based path below is
				// built.
				File parent=file.getParentFile();
				if(parent != null && !parent.exists()) {
					debug.trace("klmapi","ConfigUpdateEntry","validateFileName","parent does not exist " + parent);
					parent.mkdirs();
				}
			} 
			
			// default directory is the root directory  
			String directory = file.getParent();
			fileName =  file.getName();
			File dir = null;  
			if (directory != null) {
				// For "logs/audit.log" the directory becomes TKLM_ROOT + "/logs" and the file name
				// "audit.log".
				directory = TKLMUtil.TKLM_ROOT + '/' + directory;
				dir = new File(directory);
				if ((dir.exists() == false) && (dir.mkdirs() == false)) {
					// This plain KLMException is not a KLMConfigException, so the generic handler
					// below reports it as CTGKM3069E.
					throw new KLMException("CTGKM3067E", new Object[] { dir });
				}
			} else {
				directory = TKLMUtil.TKLM_ROOT;
				dir = new File(directory);
			}
			File file2 = new File(dir, fileName);
			boolean created = false;
	     
            // An absent file is created as a probe and deleted at once. If creation returns false
            // or throws, CTGKM3068E reports the path before root resolution.
            if (file2.exists() == false) {
            	try {
                    created = file2.createNewFile();
                } catch(Exception ex)
                {
                	debug.trace("klmapi","ConfigUpdateEntry","validateFileName", ex);
                    throw new KLMConfigException("CTGKM3068E", new Object[] {file.getAbsolutePath()});
                }
	             
	            if (created == true) {
	            	boolean deleted = file2.delete();
	            	debug.trace("klmapi","ConfigUpdateEntry","validateFileName", "delete the file?" + deleted);
	            }else {
		        	throw new KLMConfigException("CTGKM3068E", new Object[] {file.getAbsolutePath()});
	            }  
	        }else if (file2.isDirectory() == true) {
	        	debug.trace("klmapi","ConfigUpdateEntry","validateFileName","config file should not be a directory.");
                throw new KLMConfigException("CTGKM3068E", new Object[] {file2.getAbsolutePath()});
            }  
	    } catch (KLMConfigException ex){
        	debug.trace("klmapi","ConfigUpdateEntry","validateFileName", ex);
        	throw ex;
        }catch (Exception ex){
		    debug.trace("klmapi","ConfigUpdateEntry","validateFileName",ex);
		    throw new KLMConfigException("CTGKM3069E");
        }
		debug.exit("klmapi","ConfigUpdateEntry","validateFileName");
	}
	
	/*
	 * Verify the alias attribute.
	 * alias must be label of an existing certificate with the given device
	 * type (or conflicted) that has not expired
	 */
	private void validateCert(String alias, int deviceType) throws KLMConfigException{
		// The certificate must exist under the alias in the configured keystore, have the required
		// device type or CONFLICTED, and not be past its deactivation date. UNKNOWN is not
		// accepted here.
		String keystoreName = null;
		CertificateOperationServiceImpl certService = null;
		try{
			certService = new CertificateOperationServiceImpl();
			keystoreName = (String) getAttributeValue("config.keystore.name");
		} catch(KLMException ex){
			// Failures while creating the service or reading the keystore name are only traced,
			// and then surface as the missing-keystore error below.
			debug.trace("klmapi","ConfigServiceImpl","validateCert", ex);
		}

		if  (keystoreName == null) { throw new KLMConfigException("CTGKM3071E");}

		KLMKeyStore keyStore = new KLMKeyStore();
		keyStore.setKeyStoreName(keystoreName);

		KLMCertificate cert = null;

		try{
			// A lookup failure is traced and treated like a missing certificate, giving
			// CTGKM0567E.
			cert = certService.searchCertificate(alias, keyStore);
		}
		catch(KLMException ex){
			debug.trace("klmapi","ConfigServiceImpl","validateCert", ex);
		}
		if (cert == null) { throw new KLMConfigException("CTGKM0567E", new Object[]{alias});}

		if (cert.getDeviceType() != DefaultDeviceType.CONFLICTED.ordinal() && cert.getDeviceType() != deviceType){
			throw new KLMConfigException("CTGKM3072E");
		}
		
		// Compares against the current time, so a certificate that expired a moment ago is
		// rejected.
		if (cert.getDeactivationDate().before(new Date())){
		    throw new KLMConfigException("CTGKM3098E");
		}
	}

	/**
	 * Checks device-type attribute values that must name existing key material. Only
	 * symmetricKeySet and drive.default.alias1/2 are checked, and any other attribute name returns
	 * without a check.
	 */
	private void validateProperties(int devType, String attrName, String attrValue) throws KLMException{
		// For symmetricKeySet the value may name a group or a key alias. At least one must exist,
		// and whichever exists must belong to this device type.
		if (attrName.equalsIgnoreCase("symmetricKeySet")){
            KLMGroup testGroup = new KLMGroup();
            testGroup.setGroupName(attrValue);
            KLMGroup outGroup = null;
            Collection<KLMGroup> tempGroup = APIUtil.getDataStore().searchGroups(testGroup, true);
            if (tempGroup != null) {
                Iterator<KLMGroup> devIter = tempGroup.iterator();
                // Only the first matching group is checked.
                outGroup = devIter.next();
            }
            KLMKey testKey = new KLMKey();
            testKey.setAlias(attrValue);
            testKey.setDeviceType(devType);
            Collection<KLMKey> testOutKey = APIUtil.getDataStore().searchKeysMeta(testKey);
            // CTGKM1107E applies only when neither a group nor a key matched.
            if (outGroup == null && testOutKey.isEmpty()) {
                throw new KLMException("CTGKM1107E", new Object[] {attrName, attrValue});
            }

            if (outGroup != null) {
                if (outGroup.getDeviceType() != devType) {
                    throw new KLMException("CTGKM1108E", new Object[] {attrName, attrValue});
                }
            }

            if (!testOutKey.isEmpty()) {
                Iterator<KLMKey> keyIter = testOutKey.iterator();
                KLMKey firstKey = keyIter.next();

                if (firstKey.getDeviceType() != devType) {
                    throw new KLMException("CTGKM1109E", new Object[] {attrName, attrValue});
                }
            }
            
            if(outGroup != null){
            	String grpUUID = outGroup.getUuid();
            	debug.trace("klmapi","ConfigServiceImpl","validateProperties", "group uuid is " + grpUUID);
            	// A matching group must contain at least one key, and at least one of its keys
            	// must be in a non-compromised state.
            	int keyNumber = APIUtil.getDataStore().getKeyCountInGroup(grpUUID, null);
            	
            	if(keyNumber < 1){
            		debug.trace("klmapi","ConfigServiceImpl","validateProperties", "no keys in key group, error:CTGKM1137E");
            		throw new KLMException("CTGKM1137E");
            	}
            	
            	Boolean isOneKeyInNonCompromisedSate = APIUtil.getDataStore().isOneKeyInNonCompromisedState(grpUUID, keyNumber);
            	if(! isOneKeyInNonCompromisedSate) {
                    throw new KLMException("CTGKM1301E",new Object[]{attrValue});       
                }
            }
		} else if (attrName.equalsIgnoreCase("drive.default.alias1")
                || attrName.equalsIgnoreCase("drive.default.alias2")) {
			
			KLMCertificate testCert = new KLMCertificate();
			debug.trace("klmapi", CLASS_NAME, "validateProperties", "Alias name: "+ attrValue);
			testCert.setAlias(attrValue);
			debug.trace("klmapi", CLASS_NAME, "validateProperties", "Device Type name: "+ devType);
			// The certificate search template carries the alias and this device type.
			testCert.setDeviceType(devType);
			List<Integer> deviceInputTypeList = testCert.getDeviceTypes();
			if(deviceInputTypeList != null) {
				// A non-null device-type list on the template is converted through APIUtil before
				// the search.
				deviceInputTypeList = APIUtil.getDeviceTypeIntList(deviceInputTypeList);
				testCert.setDeviceTypes(deviceInputTypeList);
			}

			Collection<KLMCertificate> testOutCert = APIUtil.getDataStore().searchCertificatesMeta(testCert);
			if (testOutCert.isEmpty()) {
				throw new KLMException("CTGKM1110E", new Object[] {attrValue});
			}

			if (!testOutCert.isEmpty()) {
				Iterator<KLMCertificate> keyIter = testOutCert.iterator();
				KLMCertificate firstCert = keyIter.next();

				// The first certificate found must be UNKNOWN, CONFLICTED or this device type, and
				// must not be compromised.
				if ((firstCert.getDeviceType() != DefaultDeviceType.UNKNOWN.ordinal()) && 
						(firstCert.getDeviceType() != DefaultDeviceType.CONFLICTED.ordinal()) && 
						(firstCert.getDeviceType() != devType)) {
					throw new KLMException("CTGKM1111E", new Object[] {attrName, attrValue});
				}

				if (firstCert.getState() == KeyState.COMPROMISED || firstCert.getState() == KeyState.DESTROYED_COMPROMISED) {
					throw new KLMException("CTGKM0933E", new Object [] {attrValue});
				}

				String certValidateStr = (String)getAttributeValue(CERTVALIDATE);
				boolean validate = "true".equalsIgnoreCase(certValidateStr);

				// With cert.valiDATE set to "true", the current time must fall between the
				// certificate's activation and deactivation dates.
				if ((new Date().after(firstCert.getDeactivationDate()) || new Date().before(firstCert.getActivationDate())) && validate) {
					throw new KLMException("CTGKM1145E");
				}
				
				// An UNKNOWN certificate is claimed for this device type as a side effect of
				// validation.
				if (firstCert.getDeviceType() == DefaultDeviceType.UNKNOWN.ordinal()) {
					KLMDeviceType klmDeviceType=dataStore.lookupDeviceType(devType);
                    firstCert.setDeviceType(klmDeviceType.getInstanceId());
                    APIUtil.updateCertificate(firstCert.getUUID(), firstCert);
				}
			}
		}
	} /* end validateProperties(int, String,  String) */

	/**
	 * Reads the whole license stream and decrypts it with an AES key built from the embedded
	 * Base64 constant. Each stage reports its own message ID: 1921 key decode, 1922 read, 1923
	 * invalid key, 1924 other cipher setup, 1925 decryption.
	 */
	private byte[] parseLicenseFile(InputStream is) throws KLMException{

		debug.entry("klmapi",CLASS_NAME, "parseLicenseFile");
		String dataString = "KWXbHIgttrppSza0bBDoYQ==";
		BASE64Decoder decoder = new BASE64Decoder();
		byte[] data = null;

		try {
			data = decoder.decodeBuffer(dataString);
		} catch(java.io.IOException ex) {
			debug.trace("klmapi",CLASS_NAME, "parseLicenseFile", ex);
			throw new KLMException("CTGKM1921E");
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The stream is read in 1000-byte chunks until end of stream, and the chunks are collected
        // into one ciphertext array.
        byte[] buffer = new byte[1000];
        int n;
        byte[] ciphertext = null;
        try
        {
            while ((n = is.read(buffer, 0, buffer.length)) != -1)
                bos.write(buffer,0, n);
        
            ciphertext = bos.toByteArray();
        
        } catch( java.io.IOException ex) {
            debug.trace("klmapi",CLASS_NAME, "parseLicenseFile", ex);
            throw new KLMException("CTGKM1922E");
        }

		try {
            // The caller's stream is closed here. Close errors are only traced, so a successful
            // read still proceeds to decryption.
            is.close();
            bos.close();
        } 
        catch( java.io.IOException ex) {
            debug.trace("klmapi",CLASS_NAME, "parseLicenseFile", ex);
        }

		SecretKeySpec skey = new SecretKeySpec(data, "AES");

		Cipher cipher = null;
		byte[] ptex;

		try {
			// The plain "AES" name leaves mode and padding to the provider's defaults for that
			// name.
			cipher = Cipher.getInstance("AES", Crypto.getStaticProviderName());
			cipher.init(Cipher.DECRYPT_MODE, skey);
		} catch(InvalidKeyException ex) {
			debug.trace("klmapi",CLASS_NAME, "parseLicenseFile", ex);
			throw new KLMException("CTGKM1923E");
		} catch(Exception ex){
			debug.trace("klmapi",CLASS_NAME, "parseLicenseFile", ex);
			throw new KLMException("CTGKM1924E");
		}

		try {
			ptex = cipher.doFinal(ciphertext);
		} catch(Exception ex) {
			debug.trace("klmapi",CLASS_NAME, "parseLicenseFile", ex);
			throw new KLMException("CTGKM1925E");
		}
		debug.exit("klmapi",CLASS_NAME, "parseLicenseFile");
		return ptex;
	}

	/**
	 * Parses the decrypted text as "name=value" lines, upper-casing the names, then requires TYPE,
	 * TIMESTAMP and LICENSE. A later line with the same name replaces an earlier one.
	 */
	private KLMLicenseInfo getLicenseInfo(byte[] licenseData) throws KLMException{
		debug.entry("klmapi",CLASS_NAME, "getLicenseInfo");
		ByteArrayInputStream bis = new ByteArrayInputStream(licenseData);
		// The plaintext bytes are decoded with the platform default charset.
		InputStreamReader isr = new InputStreamReader(bis);
		BufferedReader br = new BufferedReader(isr);

		HashMap licContent = new HashMap();
		KLMLicenseInfo licenseInfo = new KLMLicenseInfo();
		StringTokenizer st;
		String aLine; 

		try {
			while ((aLine = br.readLine()) != null) {
				// StringTokenizer skips empty tokens, so "LICENSE==25" still yields "LICENSE" and
				// "25". A blank line or a line without '=' raises CTGKM1926E, and text after a
				// second '=' is dropped.
				st = new StringTokenizer( aLine, "=");
				try {
					String key = (String)st.nextElement();
					String value = (String)st.nextElement();
					licContent.put(key.toUpperCase(), value);
				} catch(NoSuchElementException ex) {
					debug.trace("klmapi",CLASS_NAME, "getLicenseInfo", ex);
					throw new KLMException("CTGKM1926E");
				}
			}
		} catch(java.io.IOException ex) {
			debug.trace("klmapi",CLASS_NAME, "getLicenseInfo", ex);
			throw new KLMException("CTGKM1926E");
		}

		String value = null;
		value = (String) licContent.get("TYPE");
		if (value == null) {
			throw new KLMException("CTGKM1927E");
		} else {
			/*  
       	     * validate the license file content.  
			 */
			KLMDeviceType deviceType = validateLicenseGroup(value);
    		licenseInfo.setDeviceGroupInt(deviceType.getInstanceId());
            licenseInfo.setDeviceGroupName(deviceType.getName());
		}
		value = (String) licContent.get("TIMESTAMP");
		if (value == null) {
			throw new KLMException("CTGKM1928E");
		} else {
			Long time = null;
			try {
				// TIMESTAMP must parse as a long count of milliseconds, which becomes the creation
				// time.
				time = new Long(value);
			} catch(NumberFormatException ex) {
				debug.trace("klmapi",CLASS_NAME, "getLicenseInfo", ex);
				throw new KLMException("CTGKM1929E",  new Object[] {value});
			}
			Date date = new Date(time.longValue());
			licenseInfo.setCreationTime(date);
		}

		value = (String) licContent.get("LICENSE");
		if (value == null) {
			throw new KLMException("CTGKM1930E");
		} else {
			Integer count = null; 
			try {
				// LICENSE must parse as an integer. For example, "LICENSE=25" records 25 licenses.
				count = new Integer(value);
				licenseInfo.setNumberOfLicenses(count);

			} catch(NumberFormatException ex) {
				debug.trace("klmapi",CLASS_NAME, "getLicenseInfo", ex);
				throw new KLMException("CTGKM1931E",  new Object[] {value});
			}
		}
		debug.exit("klmapi",CLASS_NAME, "getLicenseInfo");
		return licenseInfo;
	}

	/**
	 * Resolves the name, upper-cased, as a device type (otherwise CTGKM3020E). The name, ignoring
	 * case, must also appear in the vendor's license-count device types, which must be configured
	 * (otherwise CTGKM1932E; not listed gives CTGKM1933E).
	 */
	private KLMDeviceType validateLicenseGroup(String deviceGroup) throws KLMException{
		debug.entry("klmapi",CLASS_NAME, "validateLicenseGroup");

		KLMDeviceType deviceType = null;
		deviceType = dataStore.lookupDeviceType(deviceGroup.toUpperCase());  
		if (deviceType == null) 
			throw new KLMException("CTGKM3020E" , new Object[] {deviceGroup});

		String[] deviceGroups = OEMVendorProperties.getLicenseCountDeviceTypes();

		if (deviceGroups == null) {
			throw new KLMException("CTGKM1932E");
		}

		for ( int i = 0; i < deviceGroups.length; i++) {
			if ( deviceGroup.equalsIgnoreCase(deviceGroups[i])) {
				return deviceType;
			}
		}
		debug.exit("klmapi",CLASS_NAME, "validateLicenseGroup");
		throw new KLMException("CTGKM1933E", new Object[] {deviceGroup});
	}

	@Override
	public Collection<KLMClientCertificate> listPendingClientCertificates(KLMUserSession user, String deviceGroup) throws KLMException {
	    KLMDeviceType dType = APIUtil.validateCertUsage(DefaultDeviceType.SSLClient.getDeviceTypeName());
	    KLMResource dtypeObj = (KLMResource)new KLMDeviceTypeObject(dType);
        authService.checkPermission(user, KLMOperation.Config, dtypeObj);
		Collection<KLMClientCertificate> pendingList = null;
		KLMClientCertificate klmNewCertTemplate = new KLMClientCertificate(); 
		try {
			debug.trace("klmapi",CLASS_NAME,"listPendingClientCertificates","listPendingClientCertificates");
			klmNewCertTemplate.setClientPending(true);
			pendingList = dataStore.searchClientCertificatesMeta(klmNewCertTemplate);
                        return pendingList;

		} catch(KLMException e) {
			debug.trace("klmapi",CLASS_NAME,"listPendingClientCertificates",e);
			throw e;
		}
	}
	
	@Override
	public Collection<KLMClientCertificate> listPendingClientCertificates(
			KLMUserSession user,
			String deviceGroup,
			int offset,
			int count,
			String sortCol,
			Map<String, String> filters,
			boolean needCount,
			CountHolder cntHolder)	throws KLMException
	{
		final String METHOD_NAME = "listPendingClientCertificates";
    	debug.entry("klmapi",CLASS_NAME,METHOD_NAME,
    				new Object[] {deviceGroup, offset, count, sortCol, filters});
    	
    	KLMDeviceType dType = APIUtil.validateCertUsage(DefaultDeviceType.SSLClient.getDeviceTypeName());
	    KLMResource dtypeObj = (KLMResource)new KLMDeviceTypeObject(dType);
        authService.checkPermission(user, KLMOperation.Config, dtypeObj);
		Collection<KLMClientCertificate> pendingList = null;
		KLMClientCertificate klmNewCertTemplate = new KLMClientCertificate(); 
		try {
			klmNewCertTemplate.setClientPending(true);
			debug.exit("server", CLASS_NAME, "getPendingClientCerts");
			pendingList = dataStore.searchClientCertificatesMeta(klmNewCertTemplate, offset, count, sortCol, filters, needCount, cntHolder);
			return pendingList;
			
		} catch (KLMException e) {
			debug.trace("klmapi",CLASS_NAME,METHOD_NAME,e);
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			throw e;
		}
	}	

	@Override
	public void acceptPendingClientCert(KLMUserSession user,String certUUID, String certAlias) throws KLMException{	  
		// A null device type makes the accepted certificate keep the pending record's own device
		// type.
		acceptPendingClientCert(user, certUUID, certAlias, null);	  
	}

	@Override
	public void acceptPendingClientCert(KLMUserSession user,String certUUID, String certAlias, String deviceType) throws KLMException{	  
		KLMDeviceType dType;
		if (deviceType != null) {
		    dType = APIUtil.validateCertUsage(deviceType);
		} else {
		    dType = APIUtil.validateCertUsage(DefaultDeviceType.SSLClient.getDeviceTypeName());
		}
		KLMResource dtypeObj = (KLMResource)new KLMDeviceTypeObject(dType);
        authService.checkPermission(user, KLMOperation.Config, dtypeObj);
        
		
	    // Both alias and UUID are required before any lock is taken.
	    if(certAlias == null) {
	    	throw new KLMException("CTGKM2304E",  new Object[] {certAlias});
	    }
	    if(certUUID == null) {
	    	throw new KLMException("CTGKM2305E",  new Object[] {certUUID});
	    	
	    }
    	Collection<KLMClientCertificate> pendingList = null;
    	KLMClientCertificate klmNewCertTemplate = new KLMClientCertificate(); 
    	X509Certificate cert = null;
    	boolean found = false;	
    	debug.trace("KLMLOCKS", CLASS_NAME, "generateSelfSignedCertificate", "acquire locks");
        KLMLock.tryLocks(new KLMLock[] { 
                            KLMLock.backupRestoreReadLock,
                            KLMLock.keyCertWriteLock});
    	try {
    	    debug.trace("klmapi",CLASS_NAME,"acceptPendingClientCert","acceptPendingClientCert");
    	    DataStoreLocal dataStore = APIUtil.getDataStore();
    	    KLMCertificate testCert = new KLMCertificate();
    	    testCert.setAlias(certAlias);
    	    // The alias must not already belong to any certificate that a metadata search by alias
    	    // finds (otherwise CTGKM2306E).
    	    Collection<KLMCertificate> testCertList = dataStore.searchCertificatesMeta(testCert);
    	    if (testCertList != null && !testCertList.isEmpty()) {
    	        throw new KLMException("CTGKM2306E",  new Object[] {certAlias});
    	    }
    	    klmNewCertTemplate.setClientPending(true);
    	    klmNewCertTemplate.setUUID(certUUID);
    	    
    	    // Only pending certificates with this UUID are searched; an empty result gives
    	    // CTGKM2307E.
    	    pendingList = dataStore.searchClientCertificatesMeta(klmNewCertTemplate);
    	
    	    if(pendingList == null || pendingList.isEmpty()) {
    	        throw new KLMException("CTGKM2307E",  new Object[] {certUUID});
    	    }
    	    KLMClientCertificate licenseIn;
    	    Iterator<KLMClientCertificate> pendingIter = pendingList.iterator();
    	    while(pendingIter.hasNext()) {
    	        licenseIn = pendingIter.next();
    	        if(licenseIn.getUUID().equalsIgnoreCase(certUUID)) {
    	            found = true;
                    // An expired pending certificate cannot be accepted (CTGKM2314E).
                    if(licenseIn.getDeactivationDate().before(new Date())) {
                        throw new KLMConfigException("CTGKM2314E");
                    }
    	            cert = licenseIn.getCertificate();
    	            debug.trace("klmapi",CLASS_NAME,"addPendingClientCert","X509Cert:"+ cert.toString());
    	            ((KLMCertificate)licenseIn).setCertificateMaterial(cert);
                    KLMKeyStore keyStore = null;
                    String uuid = licenseIn.getKeyStoreUuid();

                    try {
                        // The pending record names its keystore by UUID, and that keystore must
                        // exist (otherwise CTGKM0518E).
                        keyStore = APIUtil.getDataStore().lookupKeyStore(uuid);
                    }catch(KLMException ex)    {
                        debug.trace("klmapi",CLASS_NAME,"acceptPendingClientCert", ex);
                        throw ex;
                    }
        
                    if(keyStore == null){
                        throw new KLMException("CTGKM0518E");
                    }
                    // The pending record's current version is copied into the update template used
                    // for its metadata update below.
                    klmNewCertTemplate.setVersion(licenseIn.getVersion());
                    try{
                        DataStoreLocal store = APIUtil.getDataStore();
                        store.lookupCertificateByAlias(certAlias, keyStore.getKeyStoreName());
                        if(this.dataStore.lookupCertificateByAlias(certAlias, keyStore.getKeyStoreName()) != null) {
                            debug.trace("klmapi",CLASS_NAME,"acceptPendingClientCert","Keystore contains alias:"+ certAlias);
                        }
                        else
                        {
                            debug.trace("klmapi",CLASS_NAME,"acceptPendingClientCert", "Keystore does not contain alias:"+ certAlias);
                        }
                        KLMCertificate inCert = new KLMCertificate();
                        inCert.setAlias(certAlias);
                        inCert.setCertificateMaterial(cert);
                    }catch(KLMException ex)    {
                        debug.trace("klmapi",CLASS_NAME,"acceptPendingClientCert", ex);
                        String storeName = keyStore.getKeyStoreLocation();
                        if (storeName == null) {
                            storeName = keyStore.getKeyStoreName();
                        }
                        // Lookup failures are audited under the alias label. Non-KLM failures are
                        // wrapped in a KLMException.
                        auditFailure("addKeyStoreEntry",pr2.getString("alias") + ":" + certAlias,ex);
                        throw ex;
                    }
                    catch (Exception ex)
                    {
                        debug.trace("klmapi",CLASS_NAME,"acceptPendingClientCert", ex);
                        String storeName = keyStore.getKeyStoreLocation();
                        if (storeName == null) {
                            storeName = keyStore.getKeyStoreName();
                        }
                        auditFailure("addKeyStoreEntry",pr2.getString("alias") + ":" + certAlias, ex);
                        throw new KLMException(ex);
                    }
	            // The update marks the certificate trusted and no longer pending, and gives it the
	            // new alias and device type.
	            klmNewCertTemplate.setTrusted(KLMCertificate.TRUSTED);
	            klmNewCertTemplate.setClientPending(false);
	            klmNewCertTemplate.setAlias(certAlias);
	            if (deviceType == null) {
	                klmNewCertTemplate.setDeviceType(licenseIn.getDeviceType());
	            } else {
	                klmNewCertTemplate.setDeviceType(dType.getInstanceId());
	            }
	            TemplateService templateService = ServiceFactory.getTemplateService();
                    Crypto crypto = new Crypto(keyStore);
                    KLMKeyTemplate keyTemplate = null;
        
		    keyTemplate = (KLMKeyTemplate) templateService.getTemplate("KLM_KEY_METADATA_DEFAULTS");
            Date currentDate = new Date();
            // Public-key metadata starts from the KLM_KEY_METADATA_DEFAULTS template, dated now
            // and bounded by the certificate's notBefore and notAfter.
            KLMKey klmPubKey = APIUtil.fillInWithKeyTemplate(keyTemplate, currentDate, cert.getNotBefore(), cert.getNotAfter());
			
            klmPubKey.setAlias(certAlias);
            klmPubKey.setKeyStoreUuid(keyStore.getKeyStoreUuid());
            klmPubKey.setKeyStoreName(keyStore.getKeyStoreName());
			if (deviceType == null) {
            	klmPubKey.setDeviceType(licenseIn.getDeviceType());
            } else {
            	klmPubKey.setDeviceType(dType.getInstanceId());
            }
            
            klmPubKey.setHashValue(crypto.calculateHashValue(cert.getPublicKey()));    
            klmPubKey.setType(ObjectType.ObjectTypes.PUBLIC_KEY.name());
            
            String tempAlg= cert.getPublicKey().getAlgorithm();
						
            klmPubKey.setAlgorithm(tempAlg);
            
            PublicKey pubKey=cert.getPublicKey();
            // Key length comes from the key kind: RSA modulus bit length (2048 for a 2048-bit
            // modulus), DSA public value y bit length (can be a few bits below the parameter
            // size), or the EC field size (256 for a P-256 curve).
            if (pubKey instanceof RSAKey) {
                BigInteger bits=((RSAKey)pubKey).getModulus();
                int bitLen=bits.bitLength();
                debug.trace("klmapi",CLASS_NAME,"acceptPendingClientCert", "Is RSA public key, bit len="+bitLen);
                klmPubKey.setLength(bitLen);
            } else if (pubKey instanceof DSAKey) {
                BigInteger bits=((DSAPublicKey)pubKey).getY();
                int bitLen=bits.bitLength();
                debug.trace("klmapi",CLASS_NAME,"acceptPendingClientCert", "Is DSA public key, bit len="+bitLen);
                klmPubKey.setLength(bitLen);
            } else if (pubKey instanceof ECPublicKey) {
                int keysize=((ECPublicKey)pubKey).getParams().getCurve().getField().getFieldSize();
                debug.trace("klmapi",CLASS_NAME,"acceptPendingClientCert", "Is EC public key, bit len="+keysize);
                klmPubKey.setLength(keysize);
            }
	                     
            try {
	    	        debug.trace("klmapi",CLASS_NAME,"acceptPendingClientCert","klmcert (incomplete) ="+klmNewCertTemplate.getAlias());
                // The certificate metadata is updated first, then the public key is created in the
                // KMIP data store, and the success is audited under the alias.
                APIUtil.getDataStore().updateCertificateMeta(certUUID, klmNewCertTemplate);
                klmPubKey.setKeyMaterial(pubKey);
                APIUtil.getKMIPDataStore().createKey(klmPubKey);
			
            	auditSuccess("modifyCertificateMetaData",certAlias);
            }catch (KLMException e){
            	debug.trace("klmapi",CLASS_NAME,"acceptPendingClientCert",e);
              	throw e;
            }	                       
	         }	
	      }
	      // If no returned record's UUID matched, ignoring case, the call fails with CTGKM2307E.
	      if (!found){
	        throw new KLMException("CTGKM2307E",  new Object[] {certUUID});
	      } 
	    }catch(KLMException e) {
	    	auditFailure("delete",CLASS_NAME,e);
	    	debug.trace("klmapi",CLASS_NAME,"listPendingClientCertificates",e);
            throw e;
        } finally {
            debug.exit("klmapi",CLASS_NAME, "listPendingClientCertificates");
            KLMLock.unlock(new KLMLock[] {KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock});
        }
	}

	@Override
	public void rejectPendingClientCert(KLMUserSession user, String certUUID) throws KLMException{
		KLMDeviceType dType = APIUtil.validateCertUsage(DefaultDeviceType.SSLClient.getDeviceTypeName());
	    KLMResource dtypeObj = (KLMResource)new KLMDeviceTypeObject(dType);
        authService.checkPermission(user, KLMOperation.Config, dtypeObj);
	    
	    debug.trace("klmapi",CLASS_NAME,"rejectPendingClientCert","Cert UUID:" + certUUID);
	    if(certUUID == null) {
	    	debug.trace("klmapi",CLASS_NAME,"rejectPendingClientCert","certUUID is null");
	    	throw new KLMException("CTGKM2305E", new Object[0]);	    	
	    }
    	Collection<KLMClientCertificate> pendingList = null;
    	KLMClientCertificate klmNewCertTemplate = new KLMClientCertificate(); 
    	boolean found = false;
    	
    	debug.trace("KLMLOCKS", CLASS_NAME, "generateSelfSignedCertificate", "acquire locks");
        KLMLock.tryLocks(new KLMLock[] { 
                            KLMLock.backupRestoreReadLock,
                            KLMLock.keyCertWriteLock});
    	try {
    	    DataStoreLocal dataStore = APIUtil.getDataStore();
    	    klmNewCertTemplate.setClientPending(true);
    	    klmNewCertTemplate.setUUID(certUUID);    	    
    	    pendingList = dataStore.searchClientCertificatesMeta(klmNewCertTemplate);
    	    
    	    if(pendingList == null || pendingList.isEmpty()) {
    	    	throw new KLMException("CTGKM2307E",  new Object[] {certUUID});
    	    }
    	    KLMClientCertificate licenseIn;
    	    Iterator<KLMClientCertificate> pendingIter = pendingList.iterator();
    	    while(pendingIter.hasNext()) {
    	        licenseIn = pendingIter.next();
    	        if(licenseIn.getUUID().equalsIgnoreCase(certUUID)) {
    	            found = true;
    	            // Deletion is by the requested UUID, and each record that matched writes its
    	            // own success audit.
    	            dataStore.deleteCertificateMeta(certUUID);
    	            auditSuccess("deleteCertificateMetaData",certUUID);
    	        }
    	    }
    	    if (!found){
    	        throw new KLMException("CTGKM2307E",  new Object[] {certUUID});
    	    } 
    	}catch(KLMException e) {
        	auditFailure("delete",CLASS_NAME,e);
        	debug.trace("klmapi",CLASS_NAME,"rejectPendingClientCert",e);
            throw e;
        } finally {
            debug.exit("klmapi",CLASS_NAME, "listPendingClientCertificates");
            KLMLock.unlock(new KLMLock[] {KLMLock.keyCertWriteLock, KLMLock.backupRestoreReadLock});
        }
	}

	@Override
	public X509Certificate fetchClientX509Cert(KLMUserSession user, String certUUID) throws KLMException {
		KLMDeviceType dType = APIUtil.validateCertUsage(DefaultDeviceType.SSLClient.getDeviceTypeName());
	    KLMResource dtypeObj = (KLMResource)new KLMDeviceTypeObject(dType);
        authService.checkPermission(user, KLMOperation.Config, dtypeObj);
	    debug.trace("klmapi",CLASS_NAME,"fetchClientX509Cert","Cert UUID:" + certUUID);
	    if(certUUID == null) {
	    	debug.trace("klmapi",CLASS_NAME,"fetchClientX509Cert","certUUID is null");
	    	throw new KLMException("CTGKM2305E", new Object[0]);	    	
	    }
    	Collection<KLMClientCertificate> pendingList = null;
    	KLMClientCertificate klmNewCertTemplate = new KLMClientCertificate(); 
    	X509Certificate theCert =null;
    	boolean found = false;	    	
    	
    	try {
    	    klmNewCertTemplate.setClientPending(true);
    	    klmNewCertTemplate.setUUID(certUUID);    	    
    	    pendingList = dataStore.searchClientCertificatesMeta(klmNewCertTemplate);
    	
    	    if(pendingList == null || pendingList.isEmpty()) {
    	            throw new KLMException("CTGKM2307E",  new Object[] {certUUID});
    	    }
    	    KLMClientCertificate licenseIn;
    	    Iterator<KLMClientCertificate> pendingIter = pendingList.iterator();
    	    while(pendingIter.hasNext()) {
    	        licenseIn = pendingIter.next();
    	        if(licenseIn.getUUID().equalsIgnoreCase(certUUID)) {
    	            found = true;
    	            theCert = licenseIn.getCertificate();                 
    	        }
    	    }
    	    if (!found){
    	        throw new KLMException("CTGKM2307E",  new Object[] {certUUID});
    	    }
    	    return theCert;
    	}catch(KLMException e) {
        	auditFailure("retrieve",CLASS_NAME,e);
        	debug.trace("klmapi",CLASS_NAME,"fetchClientX509Cert",e);
            throw e;
        }
	}

    @Override
    public String getReplicationConfigDataLocation() throws KLMException
    {
    // This and the other replication methods below perform no work and return null or false.
    return null;
    }


    @Override
    public String listReplicationConfig(KLMUserSession user) throws KLMException
    {
        return null;
    }


    @Override
    public boolean Replicationmerge(KLMUserSession user, byte[] otherReplicationConfig) throws KLMException
    {
        return false;
    }


    @Override
    public boolean Replicationoverride(KLMUserSession user, byte[] otherReplicationConfig) throws KLMException
    {
        return false;
    }


    @Override
    public boolean updateReplicationConfig(KLMUserSession user, String attrTypes, Object attrValues, String deviceType) throws KLMException
    {
        return false;
    }


    @Override
    public boolean updateReplicationConfig(KLMUserSession user, int version, String attrTypes, Object attrValues, String deviceType) throws KLMException
    {
        return false;
    }


    @Override
    public Object getReplicationConfigEntry(KLMUserSession user, String attrType, String deviceType) throws KLMException
    {
        return null;
    }


    @Override
    public Map<String, String> getReplicationConfigEntries(KLMUserSession user, String deviceType) throws KLMException
    {
        return null;
    }


    @Override
    public boolean deleteReplicationConfigEntry(KLMUserSession user, String attrType, String deviceType) throws KLMException
    {
        return false;
    }


    @Override
    public boolean deleteReplicationConfigEntry(KLMUserSession user, int versionNum, String attrType, String deviceType) throws KLMException
    {
        return false;
    }

	/**
	 * Removes a global entry through ksConfig, with the same existence check, locks and status
	 * mapping as deleteConfigEntry. The codes are written as literals: 3 default, 4 read-only, 1
	 * failure, 0 and 2 success.
	 */
	public boolean deleteReplicationConfigEntry(String attrType) throws KLMConfigException {
		trace(Level.FINE, "deleteConfigEntry", attrType);
	
		Object result = null;
		try {
			// The existence test reads the same cached global configuration that deleteConfigEntry
			// uses.
			result = getAttributeValue(attrType);
		} catch(Exception ex) {
			// ignore
			trace(Level.FINE, "deleteConfigEntry", "Error: \n" + ex.getMessage(), ex);
		}
	
		if(result == null) {
			KLMConfigException ex = new KLMConfigException("CTGKM0556E", new Object[]{attrType}); 
			auditFailure("delete", "deleteConfigEntry", ex);
			throw ex;
		}
	
		try
		{
			int status;
			if (ksConfig != null) {
				Properties props = new Properties();
			    props.setProperty(attrType, "");
			    debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry", "acquire backupRestoreReadLock, configWriteLock locks");
		        KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.configWriteLock });
		        try {
		            status = ksConfig.deleteConfig(props);
		        } finally {
		            debug.trace("KLMLOCKS", CLASS_NAME, "deleteConfigEntry", "release configWriteLock, backupRestoreReadLock locks");
		            KLMLock.unlock(new KLMLock[] { KLMLock.configWriteLock, KLMLock.backupRestoreReadLock });
		        }
			} else  {
				trace(Level.WARNING, "deleteConfigEntry", 
						"KeyServerInterface not available, unable to delete " + attrType);
				status = KSCONFIG_STATUS_FAIL;
				KLMConfigException ex = new KLMConfigException("CTGKM0603E", new Object[] { attrType });
				auditFailure("delete", "deleteConfigEntry", ex);
				throw ex;
			}
			
			switch (status){
				case 3: { 
					trace(Level.WARNING, "deleteConfigEntry", "Default property cannot be deleted: " + attrType);
				    KLMConfigException ex= new KLMConfigException("CTGKM0555E", new Object[] { attrType });
				    auditFailure("delete", "deleteConfigEntry", ex);
				    throw ex;
				}
		        case 4: { 
                    trace(Level.WARNING, "deleteConfigEntry", "Read-only property cannot be deleted: " + attrType);
                    KLMConfigException ex = new KLMConfigException("CTGKM1308E", new Object[] { attrType });
                    auditFailure("delete", "deleteConfigEntry", ex);
                    throw ex;
                }
				case 1: { 
                    KLMConfigException ex = new KLMConfigException("CTGKM0603E", new Object[] { attrType });
                    auditFailure("delete", "deleteConfigEntry", ex);
                    throw ex;
                }
				case 0: 
				case 2:  {
		            auditSuccess("delete", "deleteConfigEntry");
		            // As in deleteConfigEntry, returns true only when status 2 signals that a
		            // restart is needed.
		            return (status == KSCONFIG_STATUS_RESTART_APP);
		        }
				default: {
					throw new KLMConfigException("unknown status returned from ksconfiginterface");
				}
			}
		}
		catch (KLMException e) 
		{
			trace(Level.FINE, "deleteConfigEntry", "Error: \n" + e.getMessage(), e);
			auditFailure("delete", "deleteConfigEntry", e);
			
			if(e instanceof KLMConfigException) 
			{
				throw (KLMConfigException)e;
			} 
			else if(e.getMessageID() != null) 
			{
				trace(Level.WARNING, "deleteConfigEntry", "internal exception has message ID");
				throw new KLMConfigException(e.getMessageID(), e.getTokens());
			}
			else 
			{
				throw new KLMConfigException("CTGKM0603E", new Object[] { attrType }, e);
			}
		}
	}
}
