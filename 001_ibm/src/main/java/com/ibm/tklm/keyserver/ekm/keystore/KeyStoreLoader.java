/*
 * Loads, caches and saves the Java KeyStore objects and the SSL key and trust managers that the
 * key server uses, resolving each keystore through KeyMgrImpl records keyed by UUID. A single
 * instance is created through getInstance, but all caches are static, so every caller shares them.
 * loadKeyStoreByName is the one path that actually reads a keystore and fills the caches.
 * loadTrustStore, loadKeyStore and reloadKeyStore feed into it, and storeKeyStore and
 * getKeyStoreObj rely on what it cached, so a keystore must be loaded before it can be stored or
 * reloaded.
 */
package com.ibm.tklm.keyserver.ekm.keystore;

import com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl;
import com.ibm.jsse2.IBMJSSEProvider2;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.ResourceMgmt_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.KeyStoreLoaderInterface;
import com.ibm.tklm.common.keystore.TKLMKMIPTrustManager;
import com.ibm.tklm.common.keystore.TKLMKeyManager;
import com.ibm.tklm.common.keystore.TKLMTrustManager;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.keyserver.ekm.km.KeyMgrImpl;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.Security;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.security.auth.Subject;

/**
 * This class implements KeyStoreLoaderInterface and encapsulates the KeyManager 
 * creation process outside the scope of the primary program. 
 */
public class KeyStoreLoader implements KeyStoreLoaderInterface {

	/**
	 * Shared instance returned by getInstance; cleared by removeAll so the next getInstance call
	 * with arguments builds a new one.
	 */
	private static KeyStoreLoader instance = null;

	// Hashtables holding the loaded keystores, and the key and trust managers used to authenticate peers
	private static Hashtable ksMap = new Hashtable (3);
	/**
	 * Loaded KeyStore objects keyed by the name passed to loadKeyStoreByName, while ksMap keys the
	 * same objects by keystore UUID.
	 */
	private static Hashtable ksMapName = new Hashtable (3);
	/**
	 * Trust manager arrays keyed by keystore name, filled by loadKeyManagers and
	 * loadTrustManagers; each array holds exactly one manager, which setKeyStoreProps relies on.
	 */
	private static Hashtable	tmList	= new Hashtable( 2 );
	/**
	 * Key manager arrays keyed by keystore name; an entry here makes loadKeyManagers return early.
	 */
	private static Hashtable	kmList	= new Hashtable( 1 );

	/**
	 * Set only by the private constructor; methods called before getInstance(config, dbg) has run
	 * find these null.
	 */
	private static Config config = null;
	private static KMSDebug	dbg = null;
	private static Audit audit = Audit.getInstance();
	/**
	 * Reassigned from KeyMgrImpl.getInstance() at the start of each lookup rather than held from
	 * construction.
	 */
	static KeyMgrImpl kmgrImpl = null;

	// Hash table mapping keystore UUIDs to their KLMKeyStore
	private static Map klmKSMap = new Hashtable();

	/**
	 * These constants and the strings array are filled by decode in the static block below, so
	 * they are ready before any method runs.
	 */
	public static final String ADMIN_KEYSTORE;
	public static final String LISTENER_KEYSTORE;
	static final String ADMIN_KS_NAME;
	static final String ADMIN_KS_TYPE;
	static final String ADMIN_KS_PASSWORD;
	static final String ADMIN_TS_NAME;
	static final String ADMIN_TS_TYPE;
	static final String TRANSPORT_KS_NAME;
	static final String TRANSPORT_KS_TYPE;
	static final String TRANSPORT_KS_PASSWORD;
	static final String TRANSPORT_TS_NAME;
	static final String TRANSPORT_TS_TYPE;
	static final String TAPE_KS_PROVIDER;
	static final String TAPE_KS_TYPE;
	static final String TAPE_KS_FILE;
	static final String TAPE_KS_PASSWORD;
	
	/**
	 * Texts used by position throughout the class for trace names, messages, property keys and
	 * type checks; reordering entries changes which text every use gets.
	 */
	private static final String strings[];

	static {
		// The static block calls decode for every constant; decode is static and uses no other
		// fields, so initialisation order within the block does not matter.
		TAPE_KS_TYPE = decode("");
		TRANSPORT_KS_NAME = decode("");
		TRANSPORT_KS_TYPE = decode("");
		TRANSPORT_KS_PASSWORD = decode("");
		ADMIN_TS_TYPE = decode("");
		TAPE_KS_PROVIDER = decode("");
		LISTENER_KEYSTORE = decode("");
		TAPE_KS_PASSWORD = decode("");
		ADMIN_KEYSTORE = decode("");
		ADMIN_KS_NAME = decode("");
		ADMIN_TS_NAME = decode("");
		TRANSPORT_TS_NAME = decode("");
		TRANSPORT_TS_TYPE = decode("");
		ADMIN_KS_PASSWORD = decode("");
		TAPE_KS_FILE = decode("");
		ADMIN_KS_TYPE = decode("");
		strings = new String[] {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
		};
	}

	/*
	 * Decodes an obfuscated string literal by XOR with a repeating five-value key
	 */
	private static String decode(String encoded) {
		// Works on a copy of the characters, so the argument string is unchanged.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five characters. For example, index 7 gives 7 % 5 = 2, so it
			// uses the third value, and index 10 wraps back to the first.
			switch (i % 5) {
				case 0:
					key = 104;
					break;
				case 1:
					key = 90;
					break;
				case 2:
					key = 72;
					break;
				case 3:
					key = 80;
					break;
				default:
					key = 53;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the canonical pooled instance, so equal decoded texts share one
		// String.
		return new String(chars).intern();
	}

	/*
	 * Called by getInstance()
	 */
	private KeyStoreLoader(Config config, KMSDebug dbg) {
		// The constructor writes static fields, so the config and debug objects it receives serve
		// every instance.
		KeyStoreLoader.config = config;
		KeyStoreLoader.dbg 	= dbg;
	}
	
	public KeyStoreLoader() throws KLMException {
		// getInstance is static. Called through this, it sets up or reuses the shared instance and
		// its static config and debug, but this newly constructed object is not the one stored in
		// instance.
		this.getInstance(TKLMUtil.getConfig(), TKLMUtil.getDebug());
	}
	
	/**
	 * Both arguments are checked before the existing instance is returned, so null arguments throw
	 * even after the instance exists. Later calls with other arguments do not replace config or
	 * dbg.
	 */
	public static synchronized KeyStoreLoader getInstance(Config config, KMSDebug dbg) throws KLMException {

		if (config==null) {
			throw new KLMException (strings[50]);
		}
		if (dbg==null) {
			throw new KLMException (strings[50]);
		}
		if (instance!=null) {
			return instance;
		}
		instance = new KeyStoreLoader(config,dbg);
		return instance;
	}
	/**
	 * Returns null instead of creating an instance when none exists yet, because it has no config
	 * to build one with.
	 */
	public static synchronized KeyStoreLoader getInstance() throws KLMException {
		if (instance!=null) {
			return instance;
		}
		return null;
	}

	/**
	 * Builds one key manager for the SSL certificate whose alias comes from config, plus a
	 * matching trust manager, and caches both under keyStoreName. It returns null when no alias is
	 * configured, and throws KLMException when no certificate is found for the alias or
	 * construction fails.
	 */
	public KeyManager[] loadKeyManagers(String keyStoreName, char[] password) throws KLMException {

		String methodName = strings[44];
		dbg.entry( strings[8], strings[7], methodName);
		try {
			// A cache hit returns the same array on every call, ignoring the password given this
			// time.
			KeyManager[] kmf = (KeyManager[])kmList.get(keyStoreName);
			if(kmf!=null){
				dbg.trace(  strings[8], strings[7], methodName, strings[43]+keyStoreName);
				return kmf;
			}
			// A missing alias is not an error here; callers get null and must handle having no key
			// managers.
			String alias = (String) config.get(strings[42]);
			dbg.trace(  strings[8], strings[7], methodName, strings[41]+alias);
			if (alias == null) {
				dbg.trace(  strings[8], strings[7], methodName, strings[40]);
				return null;
			}

			CertificateOperationService certOperationService = ServiceFactory.getCertOperationService();
			KLMCertificate cert = new KLMCertificate();
			cert.setAlias(alias);
			cert.setDeviceType(KLMDeviceType.DefaultDeviceType.SSL.ordinal());

			// Get the server subject
			final Subject subject = ContextManagerFactory.getInstance ().getServerSubject();
			
			Collection certificates = null;
			// The certificate lookup runs as the server subject through the closure, so it uses
			// server credentials rather than those of the calling thread.
			certificates = (Collection)ContextManagerFactory.getInstance().runAsSpecified(subject, new KeyStoreLoaderClosure(this, certOperationService, cert));			

			// A null or empty result both mean the alias has no certificate, reported with the
			// alias as the message argument.
			if (certificates == null || certificates.isEmpty()) {
				dbg.trace(  strings[8], strings[7], methodName, strings[39]+alias );
				throw new KLMException(strings[38],new Object[]{alias});
			}
						
			dbg.trace(  strings[8], strings[7], methodName, strings[37]+keyStoreName);
			try {
				// Registers the JSSE provider each time a new key manager is built;
				// java.security.Security ignores an add when a provider of the same name is
				// already installed.
				Security.addProvider(new IBMJSSEProvider2());

				// Key manager and trust manager are stored under the same name, so a later
				// loadTrustManagers for that name finds this trust manager instead of making a new
				// one.
				kmf =  new TKLMKeyManager[] { new TKLMKeyManager(null, password,alias) };
				kmList.put(keyStoreName, kmf);

				TKLMTrustManager[] trustManager = new TKLMTrustManager[] { new TKLMTrustManager(null) };
				tmList.put(keyStoreName, trustManager);

				return kmf;

			} catch (Exception e) {
				dbg.trace(  strings[8], strings[7], methodName, e);
				// Keeps the localized message when there is one, and always keeps the original
				// exception as the cause.
				String errorMsg = e.getLocalizedMessage();
				if (errorMsg == null) {
					throw (KLMException)new KLMException().initCause(e);
				} else {
					throw (KLMException)new KLMException(errorMsg).initCause(e);
				}
			}
		} catch (Exception e) {
			// Any exception from the body, including the KLMExceptions thrown above, ends here and
			// is wrapped once more in a new KLMException.
			e.printStackTrace();
			dbg.trace(  strings[8], strings[7], methodName, e);
			throw new KLMException(e);
		}
	}

	/**
	 * Returns the TrustManagers stored in tmList under that name, or creates and stores new ones 
	 */
	public TrustManager[] loadTrustManagers( String targetKeyStore ) throws KLMException {

		// Cached arrays from loadKeyManagers or earlier calls here are returned as they are, under
		// the same name.
		Object obj = tmList.get( targetKeyStore );
		if ( obj!=null ) {
			dbg.trace(  strings[8], strings[7], strings[33], strings[0]+targetKeyStore);
			if ( obj instanceof TKLMTrustManager[] ) {
				dbg.trace(  strings[8], strings[7], strings[32], strings[31]);
			}
			if ( obj instanceof TKLMKMIPTrustManager[] ) {
				dbg.trace(  strings[8], strings[7], strings[32], strings[36]);
			}
			// The returned type depends only on the name compared with strings[35]; the instanceof
			// checks above only write trace lines.
			if ( targetKeyStore.equals( strings[35] ) ) {
				return (TKLMKMIPTrustManager[])obj;
			} else {
				return (TKLMTrustManager[])obj;
			}
		}
		
		dbg.trace(  strings[8], strings[7], strings[33], strings[19]+targetKeyStore);

		// The name strings[35] gets the KMIP trust manager and every other name gets the general
		// one; either way the new array is cached under the name.
		if ( targetKeyStore.equals( strings[35] ) ) {
			// No TrustManager of this name is stored yet, so create a new instance
			try {
				TKLMKMIPTrustManager[] trustManager = new TKLMKMIPTrustManager[] {	new TKLMKMIPTrustManager(null) };
				tmList.put(targetKeyStore, trustManager);
				dbg.trace(  strings[8], strings[7], strings[33], strings[34]);
				return trustManager;
			} catch (Exception e) {
				dbg.trace(  strings[8], strings[7], strings[33], e );
				throw (KLMException)new KLMException().initCause(e);
			}
		} else {
			try {
				TKLMTrustManager[] trustManager = new TKLMTrustManager[] {	new TKLMTrustManager(null) };
				tmList.put(targetKeyStore, trustManager);
				return trustManager;
			} catch (Exception e) {
				dbg.trace(  strings[8], strings[7], strings[33], e );
				throw (KLMException)new KLMException().initCause(e);
			}
		}
	}

	/**
	 * Returns the truststore for the named keystore.
	 */	
	public KeyStore loadTrustStore( String truststoreName ) throws KLMException {
		KeyStore trustStore = null;
		String fileName = null;
		String trustStoreType = null;

		// Maps a logical truststore name, compared without case, to a config property naming the
		// store. Both the strings[13] and strings[35] names use the tape property, the admin and
		// listener names use their own, and any other name throws.
		if (truststoreName.equalsIgnoreCase(strings[13]) || (truststoreName.equalsIgnoreCase(strings[35]))) {
			fileName = TAPE_KS_FILE;
			trustStoreType = TAPE_KS_TYPE;
		}
		else if (truststoreName.equalsIgnoreCase(ADMIN_KEYSTORE))
			return loadTrustStore(ADMIN_TS_NAME, ADMIN_TS_TYPE);
		else if (truststoreName.equalsIgnoreCase(LISTENER_KEYSTORE))
			return loadTrustStore(TRANSPORT_TS_NAME, TRANSPORT_TS_TYPE);
		else 
			throw new KLMException(strings[12]);

		return loadTrustStore(fileName, trustStoreType);
	}

	/**
	 * Returns the truststore configured under the given property, loading it if it is not cached.
	 */
	private KeyStore loadTrustStore( String fileName, String trustStoreType ) throws KLMException {

		// Resolves the property to a keystore location, fetches its record, and returns the cached
		// KeyStore when one is loaded, otherwise loads it with the record's password.
		KLMKeyStore klmTrustStore = null;
		String methodName = strings[9];
		dbg.entry( strings[8], strings[7], strings[9], new Object[]{fileName} );

		String tsLocation = null;
		String tsPassword = null;

		// Null means neither the property nor its shortened form is configured.
		tsLocation = initProp(fileName);

		if (tsLocation == null) { 
			throw new KLMException( strings[6] );
		}

		String name = null; 
		try {
			// A missing record and a lookup failure both surface as a new KLMException wrapping
			// the first one.
			kmgrImpl = KeyMgrImpl.getInstance();
			klmTrustStore = kmgrImpl.getKLMKeyStore(tsLocation);
			if (klmTrustStore == null) {
				throw new KLMException( strings[5] );
			}
		} catch (KLMException ke) {
			dbg.trace(  strings[8], strings[7], strings[9], ke);
			throw new KLMException(ke);
		}
		
		// Retrieve the cached KLMKeyStore by its UUID, else the stored record to load it with
		KLMKeyStore klmKS = (KLMKeyStore) klmKSMap.get( klmTrustStore.getKeyStoreUuid() );
		// A record cached by loadKeyStoreByName carries the password last used to load it; the
		// stored record is used only when nothing is cached.
		if ( klmKS == null ) {
			klmKS = klmTrustStore;
		}

		String tsType = klmKS.getKeyStoreType();

		// The cache is keyed by UUID, so different names that resolve to the same record share one
		// KeyStore.
		Object obj = ksMap.get(klmTrustStore.getKeyStoreUuid());
		if (obj != null) {
			// A cached KeyStore of the strings[3] type, the type loadHWKeyStore requests, is never
			// returned from here; this path throws for it instead.
			if (tsType.equalsIgnoreCase( strings[3])) {
				throw new KLMException(strings[2]);
			}
			dbg.trace(  strings[8], strings[7], strings[9], strings[0]+tsLocation+strings[1]);
			return (KeyStore) obj;
		} 

		// Passing false means a KeyStore cached by an earlier load is returned instead of being
		// read again.
		return loadKeyStoreByName(tsLocation, klmKS.getKeyStorePwd(), false);		
	}

	public KeyStore loadKeyStore( String targetKeyStore, char[] sPasswdAry, boolean isReload ) throws KLMException {

		String methodName = strings[14];

		// Only the strings[13] name is accepted, compared without case; its location comes from
		// the tape keystore property and every other name throws.
		if (targetKeyStore.equalsIgnoreCase(strings[13])) {
			String tsLocation = null;
			tsLocation = initProp(TAPE_KS_FILE);
			dbg.trace(  strings[8], strings[7], strings[14], tsLocation);

			if (tsLocation == null) { 
				throw new KLMException( strings[11] );
			}
			// isReload is passed through, so true forces a fresh read even when a KeyStore is
			// already cached.
			return loadKeyStoreByName(tsLocation, sPasswdAry, isReload);
		} else {
			throw new KLMException( strings[12] );
		}
	}

	private KeyStore loadHWKeyStore( String configFile, char[] password ) throws KLMException {

		KeyStore ks = null;
		String tokenPassword = null;

		// Security.getProviders returns null when no installed provider matches the filter, so the
		// PKCS#11 provider is built and added at most once while a matching one stays installed.
		if (Security.getProviders(strings[49]) == null) {
			Class pkcs11impl = null;
			try {
				// The class is loaded by name only to find its preferences node; a failure to load
				// it becomes a KLMException carrying the exception text.
				pkcs11impl = Class.forName(strings[48]);
			} catch (Exception e) {
				throw new KLMException(e.toString());
			}
			// The provider constructor reads the config file and token password from this user
			// preferences node, so both must be set before it runs.
			Preferences pref = Preferences.userNodeForPackage(pkcs11impl);
			pref.put( strings[47], configFile);
			pref.put( strings[46], new String(password));
			IBMPKCS11Impl pkcsProvider = null;
			try {
				pkcsProvider = new IBMPKCS11Impl();
			} finally {
				// Runs in finally so the password entry is removed from the preferences store even
				// when the provider constructor throws.
				try {
					pref.remove(strings[47]);
					pref.remove(strings[46]);
				} catch (Exception e) {
					dbg.trace(  strings[8], strings[7], strings[45], e);
				}
			}
			// Added only after the constructor succeeded; if it threw, the exception propagates
			// past this line and no provider is added.
			Security.addProvider(pkcsProvider);
		}
		try {
			ks = KeyStore.getInstance(strings[3]);
			// A null stream loads from the token itself, using the password as the PIN; any
			// failure is rethrown as a KLMException with the exception text.
			ks.load(null, password);
		} catch (Exception e) {
			throw new KLMException(e.toString());
		}

		return ks;
	}

	private String initProp( String property ) {

		// A KLMException from the config lookup is swallowed and treated as not found.
		String value = null;
		try {
			value = (String)config.get(property);
		} catch (KLMException ke) {}
		
		//
		// Retry with the property name's prefix stripped
		//
		if (value == null) {
			try { 
				// The retry uses a shortened property name; a failure here is also swallowed, so
				// the method returns null rather than throwing.
				String strippedPrefix = property.substring( property.indexOf( "" )+1 );
				value = (String)config.get(strippedPrefix);
			} catch (KLMException ke) {}
		} 
		return value;
	}


	public void removeAll() {

		// Clears the name caches, the UUID-keyed KeyStore cache and the instance, but not
		// klmKSMap. A later load of the same keystore finds its record but no KeyStore, so it
		// reads the keystore again.
		kmList.clear();
		tmList.clear();
		ksMap.clear();
		ksMapName.clear();
		instance = null;
	}


	/**
	 * Get the canonical path given a File
	 */
	static String getCanonicalPath(final File file) throws Exception {
		// The lookup runs inside AccessController.doPrivileged, so it is checked against this
		// class's permissions, not those of the code calling it.
		return ((String) AccessController.doPrivileged (new KeyStoreLoaderClosure2(file)));
	}

	/**
	 * Open a stream for a URL
	 */
	static InputStream openStream(final URL url) throws Exception {
		// Opened under doPrivileged for the same reason as getCanonicalPath; the caller owns the
		// returned stream.
		return ((InputStream) AccessController.doPrivileged (new KeyStoreLoaderClosure3(url)));		
	}	

	/**
	 * Check if the file exists
	 */	
	static boolean fileExists(final File file) {
		// The closure's result is unboxed from a Boolean, so it must not return null.
		return (((Boolean) AccessController.doPrivileged (new KeyStoreLoaderClosure4(file))).booleanValue 
				());		
	}

	/**
	 * Reads the keystore named by targetKeyStore in the way its record's type requires, audits the
	 * outcome, and caches the record and KeyStore. For a name "A" whose record has UUID u, success
	 * leaves klmKSMap[u] as the record, ksMap[u] as the KeyStore and ksMapName["A"] as the same
	 * KeyStore.
	 */
	private KeyStore loadKeyStoreByName(String targetKeyStore, char[] sPasswdAry, boolean isReload) throws KLMException {

		String methodName = strings[18];
		InputStream tsStream = null;
		KLMKeyStore klmKeyStore = null;
		KeyStore keystore = null;

		try {
			kmgrImpl = KeyMgrImpl.getInstance();
			klmKeyStore = kmgrImpl.getKLMKeyStore( targetKeyStore );
			if (klmKeyStore == null) {
				throw new KLMException( strings[5] );
			}
		} catch (KLMException ke) {
			dbg.trace(  strings[8], strings[7], strings[18], ke);
			throw new KLMException(ke);
		} 

		String keystoreUUID = klmKeyStore.getKeyStoreUuid();
		KLMKeyStore kstore = (KLMKeyStore) klmKSMap.get( keystoreUUID );
 		String tsType = klmKeyStore.getKeyStoreType(); 
 		
 		// The cached KeyStore is returned only when the record has been cached, a KeyStore exists
 		// for the UUID and isReload is false; otherwise control falls through to a full load.
 		if (kstore!=null) {
			KeyStore _tmpks = null;
 			_tmpks = (KeyStore) ksMap.get(keystoreUUID);
 			
 			if (isReload || _tmpks==null) { //else load the keystore
 			} else {
 				dbg.trace( strings[8], strings[7], strings[18], strings[0]+targetKeyStore);
 				return _tmpks;
 			}
 		}

		String tsName = klmKeyStore.getKeyStoreLocation(); 

		try {
			dbg.trace( strings[8], strings[7], strings[18], strings[19]+tsName);
			// For the strings[3] type the record's location is passed as the PKCS#11 config file,
			// not as a keystore path.
			if (tsType.equalsIgnoreCase( strings[3])) {
				keystore = loadHWKeyStore( tsName, sPasswdAry );
			} else if (tsType.equalsIgnoreCase(strings[21]) || tsType.equalsIgnoreCase( strings[23])){
				Class streamClass = null;
				// Both stream types are read through a class loaded by name, whose constructor
				// takes the user ID, location and password.
				if (tsType.equalsIgnoreCase( strings[21])) {
					streamClass = Class.forName(strings[25]);
				} else {
					streamClass = Class.forName(strings[27]);
				}
				// The argument order must match the constructor's parameter types, String, String
				// and char[], or getConstructor throws NoSuchMethodException.
				Object[] streamArgs = new Object[]{klmKeyStore.getUserId(), tsName, sPasswdAry};
				Class[] streamArgsType = new Class[]{String.class, String.class, char[].class};
				Constructor streamCtor = streamClass.getConstructor(streamArgsType);
				tsStream = (InputStream)streamCtor.newInstance(streamArgs); 
				keystore = KeyStore.getInstance(tsType);
				keystore.load(tsStream, sPasswdAry);
			} else {
				// Any other type is read from a URL, or from a file path when the location is not
				// a valid URL.
				keystore = KeyStore.getInstance( tsType );
				URL tsURL = null;
				try {
					tsURL = new URL(tsName);
				} catch (MalformedURLException e) {
					File tsFile = new File(tsName);
					// The single | evaluates both checks; a missing file or one that cannot be
					// written is rejected before loading, with a failure audit event when auditing
					// is on.
					if ((!fileExists(tsFile)) | (!tsFile.canWrite()) ) {
						try {
							if (audit.isOn(strings[29], strings[30])) {
								ResourceMgmt_Event event = new ResourceMgmt_Event(this, 
										strings[15], tsName, strings[16],  false); 
								String errorMessage = e.getMessage();
								if (errorMessage != null) {
									event.setAuditMsg(errorMessage);
								}
								audit.record(event);
							}
						} catch (KLMException ke) {
							//failure of audit record is not immediately critical
							dbg.trace(  strings[8], strings[7], strings[18], ke);
						}
						dbg.trace( strings[8], strings[7], strings[18], strings[17] + tsName);
						throw new KLMException( strings[20], new Object[]{tsName} );
					}
					// The file is turned into a URL by adding the strings[22] prefix to its
					// canonical path, so both branches load through openStream.
					String urlString = strings[22] + getCanonicalPath(tsFile);
					tsURL = new URL (urlString);
				}
				
				tsStream = openStream(tsURL);
				keystore.load(tsStream, sPasswdAry);
			}
		} catch (Exception e) {
			// Every load failure, including the KLMException thrown for an unusable file, reaches
			// this catch and records a failure audit event when auditing is on, then is rethrown
			// with its message and cause.
			try {
				if (audit.isOn(strings[29], strings[30])) {
					ResourceMgmt_Event event = new ResourceMgmt_Event(this, 
							strings[15], tsName, strings[16],  false); 
					String errorMessage = e.getMessage();
					if (errorMessage != null) {
						event.setAuditMsg(errorMessage);
					}
					audit.record(event);
				}
			} catch (KLMException ke) {
				//failure of audit record is not immediately critical
				dbg.trace( strings[8], strings[7], strings[18], ke);
			}
			dbg.trace( strings[8], strings[7], strings[18], e);
			// Nothing is cached on failure, so an earlier cached KeyStore for this UUID stays in
			// place.
			throw (KLMException)new KLMException(e.getMessage()).initCause(e);
		}

		try {
			// An error while recording audit events is traced and never stops the load.
			if (audit.isOn(strings[29], strings[24])) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this, 
						strings[15], tsName, strings[16],  true); 
				audit.record(event);
			}
		} catch (KLMException ke) {
			//failure of audit record is not immediately critical
			dbg.trace( strings[8], strings[7], strings[18], ke);
		} 

		// The password is stored on the record before caching, so loadTrustStore can later reload
		// the keystore using the cached record.
		klmKeyStore.setKeyStorePwd( sPasswdAry );
		klmKSMap.put( klmKeyStore.getKeyStoreUuid(), klmKeyStore );

		// add the keystore to the maps
		ksMap.put(klmKeyStore.getKeyStoreUuid(), keystore);
        // Keyed by the name as given, so a later lookup with a different spelling of the same
        // keystore misses this map and falls back to the UUID map.
        ksMapName.put(targetKeyStore, keystore);

		dbg.trace( strings[8], strings[7], strings[18], strings[26] + ksMap );
		dbg.trace( strings[8], strings[7], strings[18], strings[28] + klmKSMap );

		return keystore;
	}

	/**
	 * Returns the loaded KeyStore for the given name.
	 */	
	public KeyStore getKeyStoreObj( String targetKeyStore ) throws Exception {

		KLMKeyStore klmKeyStore = null;
		Object keystoreMap = null;
		KeyStore keyStore = null;

		// The name cache is checked first; when it misses, the keystore's record is looked up and
		// the UUID cache is tried.
		if ( ksMapName.containsKey( targetKeyStore ) ) {
			dbg.trace( strings[8], strings[7], strings[57], strings[59]+targetKeyStore);
			keyStore =  (KeyStore) ksMapName.get(targetKeyStore);
			return keyStore;
		} else {
			// A name with no record throws instead of returning null.
			kmgrImpl = KeyMgrImpl.getInstance();
			klmKeyStore = kmgrImpl.getKLMKeyStore( targetKeyStore );
			if (klmKeyStore == null) {
				throw new KLMException( strings[5] );
			}
		}
		
		if ( klmKeyStore != null ) {
			dbg.trace( strings[8], strings[7], strings[57], strings[58]+klmKeyStore.getKeyStoreUuid());
			// Null here means the record exists but has not been loaded.
			keystoreMap = ksMap.get( klmKeyStore.getKeyStoreUuid() );
			if ( keystoreMap != null && keystoreMap instanceof KeyStore ) {
				keyStore = (KeyStore) keystoreMap;
				return keyStore;
			}
		} 
		return null;	
	}

	public KLMKeyStore getKLMKeyStore( String targetKeyStore ) throws Exception {

		KLMKeyStore klmKeyStore = null;
		KLMKeyStore kstore = null;

		// Returns the cached record, holding the password used to load it, or null when the
		// keystore exists but is not loaded; a name with no record throws.
		kmgrImpl = KeyMgrImpl.getInstance();
		klmKeyStore = kmgrImpl.getKLMKeyStore( targetKeyStore );
		if (klmKeyStore == null) {
			throw new KLMException( strings[5] );
		} 

		kstore = (KLMKeyStore) klmKSMap.get( klmKeyStore.getKeyStoreUuid() ); 

 		return kstore;	
	}   

    /**
     * reloads the keystore into memory
     */
    public void reloadKeyStore(String targetKeyStore, char[] ksPasswd) throws KLMException   
    {
    	KLMKeyStore klmKS = null;
    	
        // The keystore must both have a record and be cached in klmKSMap, so only a keystore
        // loaded earlier can be reloaded.
        klmKS = KeyMgrImpl.getInstance().getKLMKeyStore( targetKeyStore );
    	if (klmKS == null) {
    		throw new KLMException( strings[5] );
    	} 

    	KLMKeyStore kstore = (KLMKeyStore) klmKSMap.get( klmKS.getKeyStoreUuid() ); 
 		if (kstore == null) {
    		throw new KLMException( strings[5] );
    	} 
    	
    	// Passing true makes loadKeyStoreByName read the keystore again and replace its cached
    	// entries.
    	this.loadKeyStoreByName(targetKeyStore, ksPasswd, true);
    }    

    /**
     * Stores the KeyStore specified by fileName.
     * 
     * @param fileName
     *            Name of the key store.
     * @throws KLMException
     *             If the store failed to be saved or is not
     *             currently in memory.
     */
	private void storeKeyStoreByName(String fileName, char[] ksPasswd) throws KLMException	{

		// Writes the cached KeyStore back to its location, using the cached record's type and
		// location, so the keystore must have been loaded first.
		String methodName = strings[56];
		KLMKeyStore klmKS = null;
		KeyStore _tmpKS = null;

		try {
			kmgrImpl = KeyMgrImpl.getInstance();
			klmKS = kmgrImpl.getKLMKeyStore(fileName);
			if (klmKS == null) {
				throw new KLMException( strings[5] );
			}
		} catch (KLMException ke) {
			dbg.trace( strings[8], strings[7], strings[56], ke);
			throw new KLMException(ke);
		}

		// Both the cached record and the cached KeyStore are needed; when either is missing, the
		// message names the keystore and its UUID.
		KLMKeyStore kstore = (KLMKeyStore) klmKSMap.get( klmKS.getKeyStoreUuid() ); 
		_tmpKS = (KeyStore) ksMap.get(klmKS.getKeyStoreUuid());    	
		if (kstore == null || _tmpKS == null) {
			throw new KLMException( strings[55] + fileName + strings[54] + klmKS.getKeyStoreUuid() );
		} 
		
        String type = kstore.getKeyStoreType();
        String location = kstore.getKeyStoreLocation();

		try {
			dbg.trace( strings[8], strings[7], strings[56], strings[19]+ location);
			// The strings[3] type cannot be written through this path and always throws.
			if (type.equalsIgnoreCase( strings[3])) {
				throw new KLMException( strings[53] );
			} else if (type.equalsIgnoreCase( strings[21]) || type.equalsIgnoreCase( strings[23])){
				// The stream types write through a class loaded by name, built with the same three
				// arguments as on load.
				Class streamClass = null;
				if (type.equalsIgnoreCase( strings[21])) {
					streamClass = Class.forName(strings[52]);
				} else {
					streamClass = Class.forName(strings[51]);
				}
				Object[] streamArgs = new Object[]{kstore.getUserId(), location, ksPasswd};
				Class[] streamArgsType = new Class[]{String.class, String.class, char[].class};
				Constructor streamCtor = streamClass.getConstructor(streamArgsType);
				// The stream is closed only after store succeeds.
				OutputStream tsStream = (OutputStream)streamCtor.newInstance(streamArgs); 
				_tmpKS.store(tsStream, ksPasswd);
				tsStream.close();
			} else {
				try {
					// Only an existing file that can be written is saved; otherwise a failure
					// audit event is recorded when auditing is on, and the method throws.
					File tsFile = new File(location);
					if ((!fileExists(tsFile)) | (!tsFile.canWrite()) ) {
						try {
							if (audit.isOn(strings[29], strings[30])) {
								ResourceMgmt_Event event = new ResourceMgmt_Event(this, 
										strings[15], location, strings[16],  false); 
								audit.record(event);
							}
						} catch (KLMException ke) {
							//failure of audit record is not immediately critical
							dbg.trace( strings[8], strings[7], methodName, ke);
						}
						dbg.trace( strings[8], strings[7], methodName, strings[17] + location);
						throw new KLMException( strings[20], new Object[]{location} );
					}
					// FileOutputStream truncates the file before store writes the new contents.
					FileOutputStream tsFOS = new FileOutputStream(tsFile);
					_tmpKS.store(tsFOS, ksPasswd);
					tsFOS.close();
				} catch (Exception e) {
					// Any failure in the file branch is wrapped here, then reaches the outer
					// catch, which records a failure audit event.
					dbg.trace( strings[8], strings[7], strings[56], strings[17] + location);
					throw new KLMException(e);
				} 
			}
		} catch (Exception e) {
			try {
				if (audit.isOn(strings[29], strings[30])) {
					ResourceMgmt_Event event = new ResourceMgmt_Event(this, 
							strings[15], location, strings[16],  false); 
					String errorMessage = e.getMessage();
					if (errorMessage != null) {
						event.setAuditMsg(errorMessage);
					}
					audit.record(event);
				}
			} catch (KLMException ke) {
				//failure of audit record is not immediately critical
				dbg.trace( strings[8], strings[7], strings[56], ke);
			}
			dbg.trace( strings[8], strings[7], strings[56], e);
			// dbg.exit is reached only on success; failures leave the method here.
			throw (KLMException)new KLMException(e.getMessage()).initCause(e);
		}

		try {
			if (audit.isOn(strings[29], strings[24])) {
				ResourceMgmt_Event event = new ResourceMgmt_Event(this, 
						strings[15], location, strings[16],  true); 
				audit.record(event);
			}
		} catch (KLMException ke) {
			//failure of audit record is not immediately critical
			dbg.trace( strings[8], strings[7], strings[56], ke);
		}  
		dbg.exit( strings[8], strings[7], strings[56]);
	}

    /**
     * Stores the KeyStore specified by fileName.
     * 
     * @param fileName
     *            Name of the key store.
     * @throws KLMException
     */
    public void storeKeyStore( String fileName, char[] ksPasswd ) throws KLMException   {
    	// Goes to storeKeyStoreByName, so a keystore that was never loaded throws instead of being
    	// saved.
    	storeKeyStoreByName( fileName, ksPasswd );
	}

	public void setKeyStoreProps(Properties props) {


		// Nothing is applied unless the strings[10] property is present in props.
		if ( props.getProperty(strings[10] ) != null ) {
			Enumeration e1 = kmList.elements();
			while ( e1.hasMoreElements() ) {
				TKLMKeyManager[] km = (TKLMKeyManager[])e1.nextElement();
				// Only the first element of each array is updated; arrays built in this class
				// always hold one manager.
				km[0].setSSLConfig(props);
			}

			e1 = tmList.elements();

			while ( e1.hasMoreElements() ) {
				TKLMTrustManager[] tm = (TKLMTrustManager[])e1.nextElement();
				// Every cached trust manager array is cast to TKLMTrustManager[], including those
				// stored by loadTrustManagers under the strings[35] name.
				tm[0].setSSLConfig(props);
			}
		}

	}
}
