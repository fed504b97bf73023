/*
 * Manages key-store records for the server API. Each public method that takes a session first
 * checks the caller's permission through the authorization service, then hands off to a private or
 * session-free overload that does the work. Adding a store validates the request, opens or creates
 * the physical store (a file for JCEKS-style types, a RACF key ring for the two RACF types), saves
 * its metadata in the data store and records its name in the configuration. Rename, password
 * change and removal keep the data store, the key store and that configuration entry in step, and
 * each outcome is written to the audit log. The permitted store types are fixed once per class
 * load from the operating-system name.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.MgmtKey_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMConfig;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.KeyStoreServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Each instance captures the caller id and looks up its collaborators when it is built, so the
 * audit identity used by addKeyStore is the one current at construction, not at call time.
 */
public class KeyStoreServiceImpl extends KeyStoreServiceSpi{

    /**
     * Configuration key naming the active key store. It is written on add, rewritten on rename
     * only when it still names the old store, and deleted on removal.
     */
    public static final String ATTRIBUTE_KEYSTORE_NAME = "config.keystore.name";
    /**
     * Message id thrown by every operation this class does not provide, with the method name as
     * its single argument.
     */
    private static final String EXCPT_METHOD_NOT_IMPLEMENTED = "CTGKM0600E";
    /**
     * Key-store access layer. Only the password change goes through it; the other operations work
     * on the metadata held in the data store.
     */
    private KSKeyStoreInterface ks;
    /**
     * Data store for key-store metadata. Records are looked up by name or by uuid, and they are
     * updated by uuid.
     */
    private DataStoreLocal store = null;
    private KMSDebug debug = APIUtil.getDebug();
    private static String className = "com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl";
    /**
     * Message bundle used to turn CTGKM message ids into text for exceptions and audit messages.
     */
    private PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
    /**
     * Second bundle, used here only for the keyStoreName label placed in audit event text.
     */
    private PropertyResource pr2 = new PropertyResource("i18n.admin.cli.");
    private Audit audit = APIUtil.getAudit();
    /**
     * Caller id taken once at construction. The audit events raised directly in the private
     * addKeyStore use this value, because that method has no session parameter.
     */
    private String user = APIUtil.getCallerId();
    private AuthorizationService authService;

    /**
     * Resolves the key-store interface, the data store and the authorization service up front. A
     * failure to obtain the authorization service is traced and rethrown, so no instance exists
     * without one.
     */
    public KeyStoreServiceImpl() throws KLMException{
        ks = KSKeyStoreInterface.getInstance();
        store = APIUtil.getDataStore();
        try {
            authService = ServiceFactory.getAuthorizationService();
        } catch (KLMException e) {
            debug.trace("klmapi", className, "ConfigServiceImpl()", e);
            throw e;
        }
    }

    @Override
    public KLMKeyStore addKeyStore(KLMUserSession user, String location,
            String type, char[] pwd) throws KLMException {
        debug.entry("klmapi", className, "addKeyStore");
        // The permission check runs before any validation or file access. The store is then added
        // under the fixed name defaultKeyStore with a null user id.
        authService.checkPermission(user, KLMOperation.Keystore, new KLMConfig());
        KLMKeyStore store = addKeyStore(location, type, pwd, "defaultKeyStore", null);
        debug.exit("klmapi", className, "addKeyStore");
        return store;
    }

    /**
     * Creates or opens the physical key store and records it. Checks run in a fixed order: an
     * existing store, a missing password for non-RACF types, a null name, an over-long name, then
     * password and type validation. Each failure is audited when failure auditing is on, then
     * thrown. Only after every check passes does the method touch a crypto provider, the file
     * system or a key ring, so a request rejected by these checks creates nothing.
     */
    private KLMKeyStore addKeyStore(String location,
            String type, char[] pwd, String name, String userId) throws KLMException {
        debug.entry("klmapi", className, "addKeyStore(" + location + ", " + type + ", ******, " + name + ", " + userId + ")");
        // Only one key store may be registered. If the data store lists any store at all, the add
        // is refused with CTGKM0500E, whatever name or location is requested.
        if(!listKeyStores().isEmpty()) {
            if (audit.isOn("key_management", "failure")) {
                MgmtKey_Event event = new MgmtKey_Event(this, "createKeyStore", user,
                false, pr2.getString("keyStoreName")+":"+name, location);
                event.setAuditMsg(pr.getString("CTGKM0500E"));
                audit.record(event);
            }
           throw new KLMException(pr.getString("CTGKM0500E"));
        }
        // A null type defaults to jceks. The lower-cased copy selects the branch below, while the
        // original spelling is what the file branch passes to KeyStore.getInstance and what the
        // metadata keeps.
        if(type == null)
            type = "jceks";
        String typelowercase = type.toLowerCase();
        KeyStore kstemp = null;
        // An empty or null password is allowed only when the lower-cased type contains racf,
        // because both RACF branches replace the password with a fixed value. For example,
        // JCERACFKS with an empty password passes here, while JCEKS with one gets CTGKM0501E.
        if(pwd==null || pwd.length==0) {
            if (!(typelowercase.contains("racf")))
                {
                    if (audit.isOn("key_management", "failure")) {
                       MgmtKey_Event event = new MgmtKey_Event(this, "createKeyStore", user,
                       false, pr2.getString("keyStoreName")+":"+name, location);
                       event.setAuditMsg(pr.getString("CTGKM0501E"));
                       audit.record(event);
                    }
                      throw new KLMException(pr.getString("CTGKM0501E"));
                }
        }
        // A null name is checked before trimming, because trim would otherwise fail. The audit
        // text then shows the literal null.
        if(name==null) {
            if (audit.isOn("key_management", "failure")) {
                MgmtKey_Event event = new MgmtKey_Event(this, "createKeyStore", user,
                false, pr2.getString("keyStoreName")+":"+name, location);
                event.setAuditMsg(pr.getString("CTGKM0502E"));
                audit.record(event);
            }
           throw new KLMException(pr.getString("CTGKM0502E"));
        }

        // check the store name length, it should be 64 characters or fewer
        name = name.trim();
        debug.trace("klmapi", className, "addKeyStore", "trim keystore name, name=" + name);
        // The limit applies after trimming. For example, a 66-character name with one leading and
        // one trailing space passes as 64 characters, and the trimmed form is what gets stored.
        if(name.length() > 64)
        	throw new KLMException("CTGKM0528E");

        
        // validate keystore passwords during creation
        if(pwd != null)
        	APIUtil.validateKeyStorePassword(pwd);
        
        //validate type and parameters for different key stores
        APIUtil.validateKeyStoreType(type, location, userId);

        try {
            KLMKeyStore store= this.store.getKeyStoreMeta(name) ;
            if(store != null) {
                if (audit.isOn("key_management", "failure")) {
                    MgmtKey_Event event = new MgmtKey_Event(this, "createKeyStore", user,
                    false, pr2.getString("keyStoreName")+":"+name, location);
                    event.setAuditMsg(pr.getString("CTGKM0503E"));
                    audit.record(event);
                  }
                 throw new KLMException(pr.getString("CTGKM0503E"));
            }
        } catch(Exception ex) {
        // any error from the lookup is ignored, keep going
        }
        // Local result object. It shadows the ks field for the rest of this method, so the
        // key-store interface is not used during an add.
        KLMKeyStore ks = null;

        // RACF type key stores use the fixed password "password" and a key ring of the given user
        if (typelowercase.equals("jceccaracfks"))
        {
            
            // racfLocation is built only for the trace. The RACF stream constructors below receive
            // userId and location as separate arguments, together with the fixed password.
            kstemp = null;
            pwd = "password".toCharArray();
            String racfLocation = "safkeyringhw://" + userId + "/" + location;
            debug.trace("klmapi", className, "addKeyStore", "RACF type key store location=" + racfLocation);
            InputStream racfIn;
            try
            {
                // Needs both the JCECCARACFKS type and the IBMJCECCA provider. A missing provider
                // gives CTGKM0572E; any other failure to get the instance gives CTGKM0573E.
                kstemp = KeyStore.getInstance("JCECCARACFKS", "IBMJCECCA");
                racfIn = null;
            }
            catch (NoSuchProviderException ex)
            {
                debug.trace("klmapi", className, "addKeyStore", ex);
                throw new KLMException(pr.getString("CTGKM0572E"));
            }
            catch (Exception ex)
            {
                debug.trace("klmapi", className, "addKeyStore", ex);
                throw new KLMException(pr.getString("CTGKM0573E"));
            }

            try
            {
                // The RACF stream classes are reached through reflection, so this class has no
                // compile-time tie to the provider classes. Opening an input stream on the ring is
                // the test of whether the ring already exists; any failure moves to the creation
                // path.
                Class c = Class.forName("com.ibm.crypto.hdwrCCA.provider.RACFInputStream");
                Class[] argsClass = new Class[] { String.class, String.class, pwd.getClass() };

                Constructor con = c.getConstructor(argsClass);

                Object[] args = new Object[] { userId, location, pwd };
                racfIn = (InputStream) con.newInstance(args);
            }
            catch (Exception ex)
            {
                debug.trace("klmapi", className, "addKeyStore", ex);
                debug.trace("klmapi", className, "addKeyStore", "Try to create a RACF key ring");

                try
                {
                    // Creation path: an empty key store is initialised with a null stream and
                    // written through RACFOutputStream, which makes the ring. An input stream is
                    // then opened on the new ring. Any failure here ends the add with CTGKM0574E
                    // followed by the cause text.
                    Class c = Class.forName("com.ibm.crypto.hdwrCCA.provider.RACFOutputStream");
                    Class[] argsClass = new Class[] { String.class, String.class, pwd.getClass() };

                    Constructor con = c.getConstructor(argsClass);

                    Object[] args = new Object[] { userId, location, pwd };
                    OutputStream os = (OutputStream) con.newInstance(args);

                    kstemp.load(null, pwd);
                    kstemp.store(os, pwd);

                    c = Class.forName("com.ibm.crypto.hdwrCCA.provider.RACFInputStream");
                    argsClass = new Class[] { String.class, String.class, pwd.getClass() };

                    con = c.getConstructor(argsClass);

                    args = new Object[] { userId, location, pwd };
                    racfIn = (InputStream) con.newInstance(args);

                    debug.trace("klmapi", className, "addKeyStore", "RACF keyring created.");
                }
                catch (Exception ex2)
                {
                    debug.trace("klmapi", className, "addKeyStore", ex2);
                    throw new KLMException(pr.getString("CTGKM0574E") + ex2.getLocalizedMessage());
                }
            }
            try
            {
                // Runs for an existing ring and for one created just above. The store is loaded
                // from the ring stream with the fixed password, and a failure reports CTGKM0575E
                // with the cause text.
                kstemp.load(racfIn, pwd);
                debug.trace("klmapi", className, "addKeyStore", "JCECCARACFKS keystore loaded.");
            }
            catch (Exception ex)
            {
                debug.trace("klmapi", className, "addKeyStore", ex);
                throw new KLMException(pr.getString("CTGKM0575E") + ex.getLocalizedMessage());
            }
            
        }
        else if (typelowercase.equals("jceracfks"))
        {
            // Software RACF variant. It follows the same flow as the branch above, but uses the
            // JCERACFKS type, the IBMJCE provider, the com.ibm.crypto.provider stream classes and
            // its own message ids CTGKM0576E to CTGKM0579E.
            kstemp = null;
            pwd = "password".toCharArray();
            String racfLocation = "safkeyring://" + userId + "/" + location;
            debug.trace("klmapi", className, "addKeyStore", "RACF type key store location=" + racfLocation);
            InputStream racfIn;
            try
            {
                kstemp = KeyStore.getInstance("JCERACFKS", "IBMJCE");
                racfIn = null;
            }
            catch (NoSuchProviderException ex)
            {
                debug.trace("klmapi", className, "addKeyStore", ex);
                throw new KLMException(pr.getString("CTGKM0576E"));
            }
            catch (Exception ex)
            {
                debug.trace("klmapi", className, "addKeyStore", ex);
                throw new KLMException(pr.getString("CTGKM0577E"));
            }

            try
            {
                // Same existence probe as the hardware branch: if the ring cannot be opened, the
                // catch creates it and then reopens it.
                Class c = Class.forName("com.ibm.crypto.provider.RACFInputStream");
                Class[] argsClass = new Class[] { String.class, String.class, pwd.getClass() };

                Constructor con = c.getConstructor(argsClass);

                Object[] args = new Object[] { userId, location, pwd };
                racfIn = (InputStream) con.newInstance(args);
            }
            catch (Exception ex)
            {
                debug.trace("klmapi", className, "addKeyStore", ex);
                debug.trace("klmapi", className, "addKeyStore", "Try to create a RACF key ring");

                try
                {
                    Class c = Class.forName("com.ibm.crypto.provider.RACFOutputStream");
                    Class[] argsClass = new Class[] { String.class, String.class, pwd.getClass() };

                    Constructor con = c.getConstructor(argsClass);

                    Object[] args = new Object[] { userId, location, pwd };
                    OutputStream os = (OutputStream) con.newInstance(args);

                    kstemp.load(null, pwd);
                    kstemp.store(os, pwd);

                    c = Class.forName("com.ibm.crypto.provider.RACFInputStream");
                    argsClass = new Class[] { String.class, String.class, pwd.getClass() };

                    con = c.getConstructor(argsClass);

                    args = new Object[] { userId, location, pwd };
                    racfIn = (InputStream) con.newInstance(args);

                    debug.trace("klmapi", className, "addKeyStore", "RACF keyring created.");
                }
                catch (Exception ex2)
                {
                    debug.trace("klmapi", className, "addKeyStore", ex2);
                    throw new KLMException(pr.getString("CTGKM0578E") + ex2.getLocalizedMessage());
                }
            }
            try
            {
                // The store is loaded with the fixed password for an existing or newly created
                // ring. A failure reports CTGKM0579E with the cause text.
                kstemp.load(racfIn, pwd);
                debug.trace("klmapi", className, "addKeyStore", "JCERACFKS keystore loaded.");
            }
            catch (Exception ex)
            {
                debug.trace("klmapi", className, "addKeyStore", ex);
                throw new KLMException(pr.getString("CTGKM0579E") + ex.getLocalizedMessage());
            }
        }
        else
        {
            // If not a RACF type, use the file based key stores
            kstemp = null;
            String providerName = null;

            // Only jceccaks is routed to the CCA provider. jceks and any other file-based type go
            // to IBMJCE.
            if (typelowercase.equals("jceccaks"))
            {
                providerName = "IBMJCECCA";
            }
            else
            {
                providerName = "IBMJCE";
            }

            try
            {
                kstemp = KeyStore.getInstance(type, providerName);
            }
            catch (NoSuchProviderException ex)
            {
                debug.trace("klmapi", className, "addKeyStore", ex);
                throw new KLMException("CTGKM0551E", new Object[]
                    {
                        "JCECCAKS"
                    });
            }
            catch (Exception ex)
            {
                debug.trace("klmapi", className, "addKeyStore", ex);
                throw new KLMException("CTGKM0552E", new Object[]
                    {
                        "JCECCAKS"
                    });
            }

            // in case the key store location is relative path, turn it into absolute path
            // relative to TKLM root folder
            File file = new File(location);
            // For example, a location of keys/ks.jceks becomes TKLM_ROOT/keys/ks.jceks. That
            // absolute path is what is created or opened and what the metadata keeps.
            if (!file.isAbsolute())
            {
                String tklmHome = TKLMUtil.TKLM_ROOT;
                debug.trace("klmapi", className, "addKeyStore", "file is not absolute, we base it on tklm home directory, which is " + tklmHome);
                File temp = new File(tklmHome, location);
                location = temp.getAbsolutePath();
                debug.trace("klmapi", className, "addKeyStore", "will create keystore file at " + location);
                file = new File(location);
            }

            // A missing file means a new empty store is made there. An existing file is instead
            // opened only to prove that the password and format match.
            if (!file.exists())
            {
                String tklmHome = TKLMUtil.TKLM_ROOT;
                File tklmKeyStore = new File(tklmHome, "tklmKeystore.jceks");
                String tklmKeyStoreLocation = tklmKeyStore.getAbsolutePath();
                debug.trace("klmapi", className, "addKeyStore", "tklm internal keystore is " + tklmKeyStoreLocation);
                // The server's internal keystore file may not be registered as a new store. The
                // comparison ignores case, so the same path with different letter case is refused
                // as well.
                if (tklmKeyStoreLocation.equalsIgnoreCase(file.getAbsolutePath()))
                {
                    // the location should not be tklmKeystore.jceks
                    throw new KLMException("CTGKM3044E", new Object[]
                        {
                            file.getAbsoluteFile()
                        });
                }
                debug.trace("klmapi", className, "addKeyStore", "file does not exist");
                debug.trace("klmapi", className, "addKeyStore", location + ", does not exist, create a new key store");
                try
                {
                    // Loading with a null stream gives an empty store, which is written to the new
                    // file and then read back, so the file is known to open with the password. Any
                    // failure is audited and reported as CTGKM0504E with the cause text.
                    kstemp.load(null, pwd);
                    OutputStream fos = null;

                    fos = new FileOutputStream(location);

                    kstemp.store(fos, pwd);

                    // reload the newly created keystore
                    FileInputStream fis = new FileInputStream(location);
                    kstemp.load(fis, pwd);
                }
                catch (Exception ex)
                {
                    debug.trace("klmapi", className, "addKeyStore", ex);
                    if (audit.isOn("key_management", "failure")) {
                        MgmtKey_Event event = new MgmtKey_Event(this, "createKeyStore", user,
                        false, pr2.getString("keyStoreName")+":"+name, location);
                        event.setAuditMsg(pr.getString("CTGKM0504E")+" "+ex.getLocalizedMessage());
                        audit.record(event);
                    }
                    throw new KLMException(pr.getString("CTGKM0504E")+" "+ex.getLocalizedMessage());
                }
            }
            else
            {
                debug.trace("klmapi", className, "addKeyStore", "found " + location);
                try
                {
                    // Uses the platform's default provider for the lower-cased type, not the
                    // provider chosen above. The loaded store is discarded, and a load failure
                    // becomes CTGKM0505E with the cause text.
                    KeyStore tmpks = KeyStore.getInstance(typelowercase);
                    tmpks.load(new FileInputStream(location), pwd);
                }
                catch (Exception ex)
                {
                    debug.trace("klmapi", className, "addKeyStore", ex);
                    if (audit.isOn("key_management", "failure")) {
                        MgmtKey_Event event = new MgmtKey_Event(this, "createKeyStore", user,
                        false, pr2.getString("keyStoreName")+":"+name, location);
                        event.setAuditMsg(pr.getString("CTGKM0505E")+": "+ex.getLocalizedMessage());
                        audit.record(event);
                    }
                    throw new KLMException(pr.getString("CTGKM0505E")+": "+ex.getLocalizedMessage());
                }
            }
        }
        
        // For RACF types, pwd now holds the fixed password, so that value, not the caller's, is
        // what the record keeps. The first constructor argument is left null.
        ks = new KLMKeyStore(
                 null,
                 location,
                 pwd,
                 type,
                 name,
                 userId
                 );
        // The metadata record is written before the configuration entry, so the entry only ever
        // names a store already saved. A KLMException from either step is audited and rethrown
        // unchanged.
        try {
            this.store.createKeyStoreMeta( ks);

            // update keystore name in config
            this.updateKeyStoreConfigSetting(name);
        } catch(KLMException ex) {
        	debug.trace("klmapi", className, "addKeyStore", ex);
            if (audit.isOn("key_management", "failure")) {
                MgmtKey_Event event = new MgmtKey_Event(this, "createKeyStore", user,
                false, pr2.getString("keyStoreName")+": "+name, location);
                event.setAuditMsg(ex.getLocalizedMessage());
                audit.record(event);
            }
            throw ex;
        }
        debug.exit("klmapi", className, "addKeyStore");
        
        // A success audit is recorded only after both writes have completed. Its message is
        // CTGKM0500I followed by the name.
        if (audit.isOn("key_management", "success")) {
            MgmtKey_Event event = new MgmtKey_Event(this, "createKeyStore", user,
            true, pr2.getString("keyStoreName")+": "+name, location);
            event.setAuditMsg(pr.getString("CTGKM0500I")+name);
            audit.record(event);
        }
          
        return ks;

    }

    /**
     * Same as the four-argument form, but with a caller-chosen name and user id. The user id is
     * what both RACF branches pass as the key ring owner.
     */
    @Override
    public KLMKeyStore addKeyStore(KLMUserSession user, String location,
            String type, char[] pwd, String name, String userId)
            throws KLMException {
        debug.entry("klmapi", className, "addKeyStore(KLMUserSession, String, String, char[], String, String)");
        authService.checkPermission(user, KLMOperation.Keystore, new KLMConfig());
        KLMKeyStore store = addKeyStore(location, type, pwd, name, userId);
        debug.exit("klmapi", className, "addKeyStore(KLMUserSession, String, String, char[], String, String)");
        return store;
    }
    
    /**
     * Builds a fresh ConfigServiceImpl for each call and sets the active-store entry to the given
     * name. Exceptions from the config service pass straight up to addKeyStore's audit handling.
     */
    private void updateKeyStoreConfigSetting(String keyStoreName) throws KLMException{
	    ConfigServiceImpl configSvc = new ConfigServiceImpl();
	    configSvc.updateConfig(ATTRIBUTE_KEYSTORE_NAME, keyStoreName);
    }

    

    /**
     * Not provided here. It always throws CTGKM0600E with the method name, and no permission check
     * is made.
     */
    @Override
    public KLMKeyStore generateKeyStore(KLMUserSession user, String URL,
            String type, char[] pwd) throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[]  {"generateKeyStore"});
    }

    /**
     * Not provided. It always throws CTGKM0600E naming generateKeyStore.
     */
    @Override
    public KLMKeyStore generateKeyStore(KLMUserSession user, String URL,
            String type, char[] pwd, String name) throws KLMException {
    	throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[]  {"generateKeyStore"});
    }	
    /**
     * Session-free listing, also used by addKeyStore to enforce the single-store rule. A null
     * array from the data store yields an empty ArrayList. Otherwise the result is an
     * Arrays.asList view, which is fixed-size, so callers must not add or remove elements.
     */
    public Collection<KLMKeyStore> listKeyStores() throws KLMException {
        debug.entry("klmapi", className, "listKeyStores");
        APIUtil.getCallerId();
        try {
            Collection<KLMKeyStore> result = new ArrayList<KLMKeyStore>();
            KLMKeyStore[] storeList = store.searchAllKeyStoreMeta();
            if(storeList != null)
                result = Arrays.asList(storeList);
            return result;
        } catch (KLMException ex) {
            debug.trace("klmapi", className, "listKeyStores", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", className, "listKeyStores");
        }
    }

    /**
     * Checks the Keystore permission, then returns the full records as the data store supplies
     * them.
     */
    @Override
    public Collection<KLMKeyStore> listKeyStores(KLMUserSession user)
            throws KLMException {
        debug.entry("klmapi", className, "listKeyStores");
        authService.checkPermission(user, KLMOperation.Keystore, new KLMConfig());
        Collection<KLMKeyStore> stores = listKeyStores();
        debug.exit("klmapi", className, "listKeyStores");
        return stores;
    }

    /**
     * Needs only the Keystore_List permission, unlike the other reads here. It therefore returns
     * new objects carrying just the name and type of each stored record; no other field is copied.
     */
    @Override
    public Collection<KLMKeyStore> getKeyStoresInfo(KLMUserSession user)
            throws KLMException {
        debug.entry("klmapi", className, "getKeyStoreInfo");
        authService.checkPermission(user, KLMOperation.Keystore_List, new KLMConfig());
        Collection<KLMKeyStore> col = this.listKeyStores();
        ArrayList<KLMKeyStore> result = new ArrayList();
        for (Iterator it =col.iterator();it.hasNext();) {
            KLMKeyStore temp = (KLMKeyStore)it.next();
            KLMKeyStore temp2 = new KLMKeyStore();
            temp2.setKeyStoreName(temp.getKeyStoreName());
            temp2.setKeyStoreType(temp.getKeyStoreType());
            result.add(temp2);
            debug.trace("klmapi", className, "getKeyStoreInfo", "get a keystore info" + temp2);
        }
        debug.exit("klmapi", className, "getKeyStoreInfo");
        return result;

    }
    
    /**
     * Passes the data store's result through unchanged. The other methods in this class treat that
     * result as null when no store has the name. Lookup errors are traced and rethrown.
     */
    public KLMKeyStore getKeyStoreByName(String name) throws KLMException {
        KLMKeyStore ks = null;
        debug.entry("klmapi", className, "getKeyStoreByName");
        APIUtil.getCallerId();
        
        try {
            ks= this.store.getKeyStoreMeta(name);
        } catch (KLMException ex) {
            debug.trace("klmapi", className, "getKeyStoreByName", ex);
            throw ex;
        }
        debug.exit("klmapi", className, "getKeyStoreByName");
        return ks;
    }

    @Override
    public KLMKeyStore getKeyStoreByName(KLMUserSession user, String name)
            throws KLMException {
        debug.entry("klmapi", className, "getKeyStoreByName");
        authService.checkPermission(user, KLMOperation.Keystore, new KLMConfig());
        KLMKeyStore store = getKeyStoreByName(name);
        debug.exit("klmapi", className, "getKeyStoreByName");
        return store;
    }

    /**
     * Makes no try block here, so a lookup failure propagates straight to the caller without a
     * trace entry.
     */
    public KLMKeyStore getKeyStoreByUuid(String uuid) throws KLMException {
        debug.entry("klmapi", className, "getKeyStoreByUuid");
        APIUtil.getCallerId();
        KLMKeyStore result = null;
        result = this.store.lookupKeyStore(uuid);
        debug.exit("klmapi", className, "getKeyStoreByUuid");
        return result;
    }

    /**
     * Checks the Keystore permission, then performs the uuid lookup above.
     */
    @Override
    public KLMKeyStore getKeyStoreByUuid(KLMUserSession user, String uuid)
            throws KLMException {
        debug.entry("klmapi", className, "getKeyStoreByUuid");
        authService.checkPermission(user, KLMOperation.Keystore, new KLMConfig());
        KLMKeyStore store = getKeyStoreByUuid(uuid);
        debug.exit("klmapi", className, "getKeyStoreByUuid");
        return store;
    }

    /**
     * Not provided. It always throws CTGKM0600E naming deleteKeyStore; removal goes through
     * removeKeyStore instead.
     */
    @Override
    public boolean deleteKeyStore(KLMUserSession user, KLMKeyStore keystore)
            throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[]  {"deleteKeyStore"});
    }

    /**
     * Not provided. It always throws CTGKM0600E naming refreshKeyStore.
     */
    @Override
    public void refreshKeyStore(KLMUserSession user, KLMKeyStore keystore)
            throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[]  {"refreshKeyStore"});
    }

    /**
     * Not provided. It always throws CTGKM0600E naming saveKeyStore.
     */
    @Override
    public void saveKeyStore(KLMUserSession user, KLMKeyStore keystore)
            throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[]  {"saveKeyStore"});
    }

    /**
     * Renames in three stages: confirm that the old name exists and the new one is free, update
     * the stored name by uuid, then repoint the configuration entry if it named the old store. If
     * the configuration stage fails, the stored name is set back to oldName. A failure of that
     * rollback is only traced, and the caller gets CTGKM0581E either way. Every failure path is
     * audited as modifyKeyStoreMetaData with oldName.
     */
    private void renameKeyStore(String oldName, String newName) throws KLMException{
        debug.entry("klmapi", className, "renameKeystore");
    	APIUtil.getCallerId();
        KLMKeyStore klmKeyStore = null;
        debug.trace("klmapi", className, "renameKeystore", "get keystore meta with old name" + oldName);
        try {
             klmKeyStore = store.getKeyStoreMeta(oldName);	
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", className, "renameKeyStore", ex);
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreMetaData", null, oldName, ex);
        	throw ex;
        }
        // A missing old store gives CTGKM0558E with the old name as its argument.
        if(klmKeyStore == null) {
            KLMException ex = new KLMException("CTGKM0558E", new Object[]{oldName});
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreMetaData", null, oldName, ex);
            throw ex;
        }
        // check the store name length, it should be 64 characters or fewer
        if(newName.length() > 64)
        	throw new KLMException("CTGKM0528E");
        
        // The uuid, not the name, keys both the update and the rollback, so it remains valid once
        // the name has changed.
        String uuid = klmKeyStore.getKeyStoreUuid();
        debug.trace("klmapi", className, "renameKeystore", "old keystore is " + klmKeyStore);
     	KLMKeyStore temp = null;
     	try {
             debug.trace("klmapi", className, "renameKeyStore", "check if new keystore name is in database: " + newName);
        	 temp = store.getKeyStoreMeta(newName);	
     	} catch (TklmDataStoreException ex) {
            debug.trace("klmapi", className, "renameKeyStore", ex);
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreMetaData", null, oldName, ex);
    		throw ex;
     	}
     	 debug.trace("klmapi", className, "renameKeystore", "keystore get keystore meta");
     	// A store already called newName blocks the rename with CTGKM0503E. Renaming a store to
     	// its own current name is refused the same way, since this lookup finds the store itself.
     	if(temp != null){
            KLMException ex = new KLMException("CTGKM0503E");
            debug.trace("klmapi", className, "renameKeyStore", ex);
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreMetaData", null, oldName, ex);
    		throw ex;
     	}
    	debug.trace("klmapi", className, "renameKeystore", "store.getKeyStoreMeta(newName) return null");
    	// The template carries only the version read above and the new name.
    	KLMKeyStore keyStoreTemplate = new KLMKeyStore();
    	keyStoreTemplate.setVersion(klmKeyStore.getVersion());
    	keyStoreTemplate.setKeyStoreName(newName);
        
    	debug.trace("klmapi", className,  "renameKeyStore", "calling store API to update keystore meta data, template is " + klmKeyStore);
    	try {
        	store.updateKeyStoreMeta(uuid, keyStoreTemplate);
	    } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", className, "renameKeyStore", ex);
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreMetaData", null, oldName, ex);
    		throw ex;
	    }
        
        try {
            ConfigServiceImpl configService = new ConfigServiceImpl();
            String configksname = (String)configService.getAttributeValue(ATTRIBUTE_KEYSTORE_NAME);
            // A missing entry, or one naming a different store, is left unchanged. Only an exact,
            // case-sensitive match with oldName is rewritten.
            if(configksname != null){
                    debug.trace("klmapi", className, "renameKeyStore", "find " + ATTRIBUTE_KEYSTORE_NAME +"=" + configksname);
                    if(configksname.equals(oldName)) {
                            debug.trace("klmapi", className, "renameKeyStore", "update " + ATTRIBUTE_KEYSTORE_NAME + " to be " + newName);
                            configService.updateConfig(ATTRIBUTE_KEYSTORE_NAME, newName);
                    }
            }
        } catch (KLMException ex) {
            debug.trace("klmapi", className, "renameKeyStore", ex);
            try {
                // change back name in data store
                debug.trace("klmapi", className, "renameKeyStore", "change name back to old name");
                // The rollback reuses the same template with the old name put back. Its own
                // failure is swallowed, so the configuration error is the one reported.
                keyStoreTemplate.setKeyStoreName(oldName);
                store.updateKeyStoreMeta(uuid, keyStoreTemplate);
            } catch (TklmDataStoreException ex2) {
                debug.trace("klmapi", className, "renameKeyStore", ex2);
            }
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreMetaData", null, oldName, ex);
            throw new KLMException("CTGKM0581E", ex);
        }
        // A success audit is recorded only after both the data store and the configuration are
        // consistent with newName.
        APIUtil.auditKeyMgmtEventSuccess(this, "modifyKeyStoreMetaData", newName, oldName);

        debug.exit("klmapi", className, "renameKeystore");
    }
    
    /**
     * Checks the Keystore permission, then runs the private rename.
     */
    @Override
    public void renameKeyStore(KLMUserSession user, String oldName, String newName)
            throws KLMException {
    	debug.entry("klmapi", className, "renameKeyStore");
    	authService.checkPermission(user, KLMOperation.Keystore, new KLMConfig());
        renameKeyStore(oldName, newName);
    	debug.exit("klmapi", className, "renameKeyStore");
    }
    
    /**
     * Wraps the name in an otherwise empty KLMKeyStore, so the shared overload takes its by-name
     * path.
     */
    private void changePassword(String keyStore, char[] oldPwd, char[] newPwd) throws KLMException{
        KLMKeyStore klmStore = new KLMKeyStore();
	klmStore.setKeyStoreName(keyStore);
    	changePassword(klmStore, oldPwd, newPwd);
    }

    /**
     * Checks the Keystore permission, then changes the password of the store with the given name.
     */
    @Override
    public void changePassword(KLMUserSession user, String keyStore,
            char[] oldPwd, char[] newPwd) throws KLMException {
        debug.entry("klmapi", className, "changePassword");
        authService.checkPermission(user, KLMOperation.Keystore, new KLMConfig());
        changePassword(keyStore, oldPwd, newPwd);
        debug.exit("klmapi", className, "changePassword");
    }
    
    /**
     * Resolves the store by name when one is set, otherwise by uuid. It fails with CTGKM0524E when
     * neither is given and CTGKM0558E when the lookup finds nothing. The key store is changed
     * first and the stored password second. Only then is newPwd overwritten with spaces, so the
     * caller's array is blanked only on success.
     */
    private void changePassword(KLMKeyStore keyStore, char[] oldPwd,
            char[] newPwd) throws KLMException {
    	
    	debug.entry("klmapi", className, "changePassword");
        
    	// A null argument is thrown without an audit record, unlike every other failure in this
    	// method.
    	if(keyStore == null)
    		throw new KLMException("CTGKM0502E");
    	
        String storeName = keyStore.getKeyStoreName();
        KLMKeyStore klmStore = null;
        if(storeName == null) {
        	String uuid = null;
	    	uuid = keyStore.getKeyStoreUuid();
	    	if(uuid == null) {
                    KLMException ex = new KLMException("CTGKM0524E");
		    APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), ex);
		    throw ex;
	    	}
	    	klmStore = null;
	    	try {
	    		klmStore = store.lookupKeyStore(uuid);				
	   		} catch (TklmDataStoreException ex) {
                    debug.trace("klmapi", className, "changePassword", ex);
                    APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), ex);
                    throw ex;
                }
	   		if(klmStore == null){
                    KLMException ex = new KLMException("CTGKM0558E", new Object[]{uuid});
		        APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), ex);
		    	throw ex;
		    }
        } else {
        	klmStore = null;
        	try {
	    	    klmStore = store.getKeyStoreMeta(storeName);	
            } catch (TklmDataStoreException ex) {
                debug.trace("klmapi", className, "changePassword", ex);
                APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), ex);
                throw ex;
            }
	    	if(klmStore == null) {
                    KLMException ex = new KLMException("CTGKM0558E", new Object[]{storeName});
		        APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), ex);
		        throw ex;
	    	}
        }
            
        // step1 change key store password
        debug.trace("klmapi", className, "changePassword", "Calling ksinterface to change password");
        try {
        	// Uses the name from the stored record, which also makes the uuid path work. Any
        	// exception, checked or not, is wrapped as CTGKM0581E and audited.
        	ks.changePassword(klmStore.getKeyStoreName(), oldPwd, newPwd);
        } catch(Exception ex) {
            debug.trace("klmapi", className, "changePassword", ex);
            KLMException ex2 = new KLMException("CTGKM0581E", ex);
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), ex2);
            throw ex2;
        }
            
        // step2 change the password stored in the data store
        try {
            // The template holds the version read above and the new password. If this write fails,
            // step 1 is not undone here.
            KLMKeyStore storeTemplate = new KLMKeyStore();
            storeTemplate.setVersion(klmStore.getVersion());
            storeTemplate.setKeyStorePwd(newPwd);
            debug.trace("klmapi", className,  "changePassword", "Calling store API to change password, template is " + storeTemplate);
            store.updateKeyStoreMeta(klmStore.getKeyStoreUuid(), storeTemplate);
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", className, "changePassword", ex);
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), ex);
            throw ex;
        }
        // step3 clean up newPwd
        for(int i = 0; i < newPwd.length; i++)
            newPwd[i] = ' ';

        // A success audit is recorded after both steps, using the argument's string form as the
        // target.
        APIUtil.auditKeyMgmtEventSuccess(this, "modifyKeyStorePassword", null, keyStore.toString());

        debug.exit("klmapi", className, "changePassword");
    }

    @Override
    public void changePassword(KLMUserSession user, KLMKeyStore keyStore,
            char[] oldPwd, char[] newPwd) throws KLMException {
        // does nothing
    }
    

    /**
     * Not provided. It always throws CTGKM0600E naming importKeyStore.
     */
    @Override
    public void importKeyStore(KLMUserSession user, String URL, String type,
            char[] pwd) throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] {"importKeyStore"});
    }

    /**
     * Not provided. It always throws CTGKM0600E naming importKeyStore.
     */
    @Override
    public void importKeyStore(KLMUserSession user, String URL, String type,
            char[] pwd, String name) throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] {"importKeyStore"});
    }
    
    /**
     * Deletes the store's metadata record, drops the active-store configuration entry, then
     * deletes every key group. It returns the configuration service's answer on whether a restart
     * is required, or false when no entry existed. Any KLMException raised along the way is
     * audited as a deleteKeyStore failure and rethrown.
     */
    private boolean removeKeyStore(KLMKeyStore klmStore) throws KLMException {
        
        debug.entry("klmapi", className, "removeKeyStore");
        try {
             // A null argument gives CTGKM0523E and a store without a name gives CTGKM0518E. Both
             // go through the failure audit in the outer catch.
             if(klmStore == null)
                throw new KLMException("CTGKM0523E");
            
             String storeName = klmStore.getKeyStoreName();
             KLMKeyStore result = null;
                
             if(storeName == null) {
                 throw new KLMException("CTGKM0518E");
             } 
             // The full record is fetched through APIUtil, and its stored name, not the caller's,
             // is the one deleted.
             result = APIUtil.getKeyStore(store, klmStore);
             storeName = result.getKeyStoreName();
             
             // keys belonging to the keystore are left in the database
             debug.trace("klmapi", className, "removeKeyStore", "calling DataStore API to remove keystore info from DB");
             try {
        	 store.deleteKeyStoreMeta(storeName);				
             } catch (TklmDataStoreException ex) {
                 debug.trace("klmapi", className, "removeKeyStore", ex);
                 throw ex;
             }

             debug.trace("klmapi", className, "deleteKeyStore", "Deleting the keystore entry in the configuration file");
             ConfigServiceImpl configSvc = new ConfigServiceImpl();
             boolean restartRequired = false;
             // The entry is removed whatever store it names. The restart flag comes only from this
             // deletion.
             if (configSvc.getConfigEntry(ATTRIBUTE_KEYSTORE_NAME) != null)
             {
                 restartRequired = configSvc.deleteConfigEntry(ATTRIBUTE_KEYSTORE_NAME);
             }

             // Cleanup key groups: all key groups are deleted together with the key store.
             GroupServiceImpl groupSvc = new GroupServiceImpl();
             // A failure for one group is traced and skipped, so the remaining groups are still
             // tried and the removal still ends as a success.
             Collection groups = groupSvc.getGroups(KLMGroup.GROUP_TYPE.KEY.getGroupType());
             if(groups != null)
             {
               Iterator it = groups.iterator();
               while(it.hasNext())
               {
                 try 
                 {
                   String uuid = ((KLMGroup)it.next()).getUuid();
                   debug.trace("klmapi", className, "removeKeyStore", "delete key group" + uuid);
                   groupSvc.deleteGroup(uuid); 
                 } 
                 catch (KLMException ex) 
                 {
                   debug.trace("klmapi", className, "removeKeyStore", ex);
                 }
               }
             }

            APIUtil.auditKeyMgmtEventSuccess(this, "deleteKeyStore", null, storeName);
             return restartRequired;
         } catch (KLMException e) {
            APIUtil.auditKeyMgmtEventFailure(this, "deleteKeyStore", null, klmStore == null ? null : klmStore.toString(), e);
            throw e;
         } finally{
            debug.exit("klmapi", className, "removeKeyStore");
         }

    }
    
    /**
     * Checks the Keystore permission first. The locks are taken before the try, so if tryLocks
     * throws, nothing is released. Once held, they are released in reverse order in the finally
     * block, even when the removal throws.
     */
    @Override
    public boolean removeKeyStore(KLMUserSession user, KLMKeyStore klmStore)throws KLMException {
    	
    	debug.entry("klmapi", className, "removeKeyStore(KLMUserSession, KLMKeyStore");
        authService.checkPermission(user, KLMOperation.Keystore, new KLMConfig());

        // hold the backup/restore read lock and the config, group and key write locks while removing
        KLMLock.tryLocks(new KLMLock[] {
            KLMLock.backupRestoreReadLock,
            KLMLock.configWriteLock,
            KLMLock.groupWriteLock,
            KLMLock.keyCertWriteLock
            });
        boolean result = false;
        try
        {
            result = removeKeyStore(klmStore);
        } finally
        {
            KLMLock.unlock(new KLMLock[] {
                    KLMLock.keyCertWriteLock,
                    KLMLock.groupWriteLock,
                    KLMLock.configWriteLock, 
                    KLMLock.backupRestoreReadLock
                    });
        }
    	debug.exit("klmapi", className, "removeKeyStore(KLMUserSession, KLMKeyStore");
    	return result;
    }
    
    /**
     * Maps each permitted store type, in lower case, to the attributes it needs: location or
     * userid. It is filled once in the static block and then only read.
     */
    private static final Map<String,Set<String>> validTypes = new HashMap<String,Set<String>>(7);

    static
    {
        // On z/OS the map holds four types; anywhere else it holds only jceks. For example, an
        // os.name of Linux yields just jceks.
        final String osName = System.getProperty("os.name");
        final boolean isPlatformzOS = osName.startsWith("z/OS");
        final boolean isPlatformOs400 = osName.toLowerCase().startsWith("i5");

        // One set instance is shared by every type that needs a location, and another by both RACF
        // types.
        final Set<String> locationRequired = new HashSet<String>(1);
        locationRequired.add("location");
        validTypes.put("jceks", locationRequired);

        // Allow cca and racf key store types only on zOS as well as non-iSeries.
        if (!isPlatformOs400 && isPlatformzOS)
        {
            final Set<String> useridRequired = new HashSet<String>(1);
            useridRequired.add("userid");

            validTypes.put("jceccaks", locationRequired);
            validTypes.put("jceccaracfks", useridRequired);
            validTypes.put("jceracfks", useridRequired);
        }
    }
    
    /**
     * Makes no permission check. It returns a fresh HashSet copy, so callers can change it without
     * touching the static map.
     */
    @Override
    public Set<String> getValidKeyStoreTypes(KLMUserSession user)
    {
        debug.entry("klmapi", className, "getValidKeyStoreTypes");
        final Set<String> nonSerializableSet = validTypes.keySet();
        
        // the key set view is not serializable, so it is copied into a HashSet
        final Set<String> serializableSet = new HashSet<String>(nonSerializableSet.size());
        serializableSet.addAll(nonSerializableSet);
        
        debug.exit("klmapi", className, "getValidKeyStoreTypes");
        return serializableSet;
    }
    
    /**
     * Matching is exact and case-sensitive against lower-case keys, so JCEKS is refused with
     * CTGKM0512E while jceks passes. A location counts as missing when it is blank after trimming
     * (CTGKM0510E). A user id is only checked for null or empty (CTGKM0511E), so a single space
     * passes.
     */
    @Override
    public void validateKeyStoreType(KLMUserSession user, String type, String location, String userId) throws KLMException
    {
        debug.entry("klmapi", className, "validateKeyStoreType");
        authService.checkPermission(user, KLMOperation.Keystore, new KLMConfig());
        if (!validTypes.containsKey(type))
        {
            throw new KLMException("CTGKM0512E", new Object[]{type});
        }
        
        Set<String> requiredAttr = validTypes.get(type);
        
        boolean isLocationRequired = requiredAttr.contains("location");
        boolean isUseridRequired = requiredAttr.contains("userid");
        
        if (isLocationRequired)
        {
            if ((location == null) || (location.trim().length() == 0))
            {
                throw new KLMException("CTGKM0510E");
            }
        }
        if (isUseridRequired)
        {
            
            if ((userId == null) || (userId.length() == 0))
            {
                throw new KLMException("CTGKM0511E");
            }
        }
        debug.exit("klmapi", className, "validateKeyStoreType");
    }
    



    /**
     * Sets the key size of the template to 1024 for RACF type key stores on z/OS 1.9.
     * 
     * @param keystore
     *               The keystore
     * @param template
     *               The key template to modify
     * 
     * @param useCCA
     *            Flags whether CCA is used for JCECCARACFKS key stores.
     * @throws KLMException
     */

    private void modifyKeyTemplateForZOS(KLMKeyStore keystore, KLMKeyTemplate template, boolean useCCA) throws KLMException
    {
        debug.entry("klmapi", className, "modifyKeyTemplateForZOS");

        String OSVersion = System.getProperty("os.version");
        String OSName = System.getProperty("os.name");

        debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "OS Version: " + OSVersion);
        debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "OS Name: " + OSName);

        // Nothing is changed unless all four values are present. Even then, the template is
        // touched only when os.version equals 01.09.00 and os.name equals z/OS, both ignoring
        // case.
        if ((OSName != null) && (OSVersion != null) && (template != null) && (keystore != null))
        {
            if (OSVersion.equalsIgnoreCase("01.09.00") && OSName.equalsIgnoreCase("z/OS"))
            {
                DataStoreLocal store = APIUtil.getDataStore();
                String keyStoreType = null;
                if (keystore != null)
                {
                    debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Searching for metadata for keystore: " + keystore.getKeyStoreName());
                    // The type comes from the stored record found by name, not from the passed
                    // object. A missing record leaves the type null, which matches neither case
                    // below, so the key size stays as it was.
                    KLMKeyStore klms = store.getKeyStoreMeta(keystore.getKeyStoreName());
                    if (klms != null)
                    {
                        keyStoreType = klms.getKeyStoreType();
                    }
                    else
                    {
                        debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Keystore metadata is null");
                    }
                }
                else
                {
                    debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Keystore is null");
                }
                debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "useCCA: " + useCCA);
                debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Keystore type: " + keyStoreType);

                // JCERACFKS always gets a key size of 1024. JCECCARACFKS gets 1024 only when
                // useCCA is false. Any other type keeps the template's current key size.
                if ("JCERACFKS".equalsIgnoreCase(keyStoreType))
                {
                    debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Using key size of 1024 scenerio 1");
                    template.setKeysize(1024);
                }
                else if ("JCECCARACFKS".equalsIgnoreCase(keyStoreType) && !useCCA)
                {
                    debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Using key size of 1024 scenerio 2");
                    template.setKeysize(1024);
                }
                else
                {
                    debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Using default key size of " + template.getKeysize());
                }
                debug.exit("klmapi", className, "modifyKeyTemplateForZOS");
            }
            else {
                debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Using default key size of " + template.getKeysize());
                debug.exit("klmapi", className, "modifyKeyTemplateForZOS");
            }
        }
        else {
            debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Using default key size.");
            debug.exit("klmapi", className, "modifyKeyTemplateForZOS");
        }
    }

}
