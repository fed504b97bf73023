/*
 * Wraps JCA/JCE operations for the key server: choosing a provider, generating secret keys and key
 * pairs, wrapping and unwrapping secret keys with public/private keys, hashing, encoding keys as
 * PKCS#1, PKCS#8 or X.509 bytes, and building a password-protected PKCS#12 blob. Each constructor
 * fixes providerName once: the FIPS provider when the config attribute "fips" is "ON", otherwise a
 * provider picked from the keystore type or the default one. Most later operations request their
 * algorithm from that provider by name. A nested holder lazily builds one default-constructed
 * instance so static callers can read the provider name. Most failures are traced and rethrown as
 * KLMException with a message code, while the hash helpers return null instead.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.security.pkcs12.CertBag;
import com.ibm.security.pkcs12.PKCS12PFX;
import com.ibm.security.pkcs12.SafeBag;
import com.ibm.security.pkcs12.ShroudedKeyBag;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class Crypto {
	/**
	 * Assigned only inside the constructors and never changed afterwards; the digest, cipher, key
	 * generator and signature lookups below pass it as the provider argument.
	 */
	private String providerName = null;
	private KMSDebug debug = KMSDebug.getInstance();
	private String className = Crypto.class.getName();
	/**
	 * Used by verifyKeyPair for EC keys, whose algorithm name "EC" is a key type rather than a
	 * signature algorithm, so it cannot be passed to Signature.getInstance as it is.
	 */
	private static String SHA1_ECDSA = "SHA1WithECDSA";
	
	/**
	 * Lazy holder for one shared Crypto built with the default constructor, so it always reflects
	 * the FIPS setting and never a keystore type.
	 */
	private static class CryptoSingeton {
		private Crypto crypto = null;
		private KMSDebug debug = KMSDebug.getInstance();
	    private String className = CryptoSingeton.class.getName();
	    
		public Crypto getCrypto() throws KLMException 
		{
			debug.entry("klmapi", className, "getCrypto()");
			// The instance is created on first use and reused afterwards; if the constructor
			// throws, crypto stays null and the next call tries to build it again.
			if (null == crypto) 
			{
				crypto = new Crypto();
			}
			debug.exit("klmapi", className, "getCrypto()");
			return crypto;
		}
		
		public String getStaticProviderName()
		{
			debug.entry("klmapi", className, "getStaticProviderName()");
			try{
				String result = getCrypto().getProviderName();
				debug.exit("klmapi", className, "getStaticProviderName()");
				debug.trace("klmapi", className, "getStaticProviderName() result provider is",result);
				return result;
			} catch (Exception e)
			{
				// Any failure while building the shared instance is traced and the plain "IBMJCE"
				// name is returned, so static callers always get a non-null provider name.
				debug.trace("klmapi", className, "getStaticProviderName()",e);
				debug.exit("klmapi", className, "getStaticProviderName()");
				return "IBMJCE";
			}
		}
	}
	
	/**
	 * Created when the class is initialised, but no Crypto is built until getStaticProviderName is
	 * first called.
	 */
	private static CryptoSingeton crypto = new CryptoSingeton();
	
	public static String getStaticProviderName()
	{
	    return crypto.getStaticProviderName();
	}
	
	/**
	 *  This default constructor sets a provider
	 * @throws KLMException 
	 */
	public Crypto() throws KLMException
	{
		debug.entry("klmapi", className, "Crypto()");
		// Reads the "fips" attribute; the provider is chosen only from this flag, with no keystore
		// involved.
		ConfigServiceImpl config = new ConfigServiceImpl();
		String FIPSString = null;
		try
		{
			FIPSString = (String)config.getAttributeValue("fips");
			debug.trace("klmapi", className, "Crypto(String)", "FIPSString=" + FIPSString);

		}
		catch (KLMException ex)
		{
			// A config read failure is only traced: FIPSString stays null, so the non-FIPS branch
			// below runs and the default provider is used.
			debug.trace("klmapi", className, "Crypto()", ex);
		}
		// Check if we have FIPS, if we do, setup a different provider
		if ((FIPSString != null) && (FIPSString.compareToIgnoreCase("ON") == 0)) {
			debug.trace("klmapi", className, "Crypto()", "use crypto provider " + providerName);
			providerName = "IBMJCEFIPS";
			// Registration with Security is JVM-wide and happens only when no provider by that
			// name exists yet, so building many instances adds it once.
			if (Security.getProvider(providerName) == null)
				Security.addProvider(new IBMJCEFIPS());
			Provider p = Security.getProvider(providerName);
			if (p != null)
				debug.trace("klmapi", className, "Crypto()", "FIPS version for " + providerName + " is " + p.getVersion());
		} else {
			// Any value other than "ON" (case ignored), including null, selects this provider,
			// e.g. "on" gives FIPS but "true" gives IBMJCE.
			providerName = "IBMJCE";
			debug.trace("klmapi", className, "Crypto()", "use crypto provider " + providerName);
		}
		debug.exit("klmapi", className, "Crypto()");
	}

	/**
	 * This constructor sets the provider based on the keystore type
	 * @param keyStoreName
	 */
	public Crypto(String keyStoreName) throws KLMException
	{
		debug.entry("klmapi", className, "Crypto(String)");
		ConfigServiceImpl config = new ConfigServiceImpl();
		String FIPSString = null;
		try
		{
			FIPSString = (String)config.getAttributeValue("fips");

		}
		catch (KLMException ex)
		{
			debug.trace("klmapi", className, "Crypto(KLMKeyStore)", ex);
		}
		// Check if we have FIPS, if we do, setup a different provider
		if ((FIPSString != null) && (FIPSString.compareToIgnoreCase("ON") == 0)) {
			providerName = "IBMJCEFIPS";
			if (Security.getProvider(providerName) == null)
				Security.addProvider(new IBMJCEFIPS());
			debug.trace("klmapi", className, "Crypto()", "use crypto provider " + providerName);
			Provider p = Security.getProvider(providerName);
			if (p != null)
				debug.trace("klmapi", className, "Crypto()", "FIPS version for " + providerName + " is " + p.getVersion());
		} else {
			DataStoreLocal store = null;
			try {
				// Reached only when FIPS is off; the keystore is looked up by name and its type
				// picks the provider, and any KLMException from the data store falls back to
				// IBMJCE in the catch below.
				store = APIUtil.getDataStore();
				KLMKeyStore klmStore = store.lookupKeyStore(keyStoreName);
				String keyStoreType = klmStore.getKeyStoreType();
				debug.trace("klmapi", className, "Crypto(String)", "Get key store type = " + keyStoreType);

				// Type names compare case-insensitively, so "jceccaks" and "JCECCAKS" both select
				// IBMJCECCA; unknown types get IBMJCE.
				if (keyStoreType.compareToIgnoreCase("JCE4758KS") == 0
						|| keyStoreType.compareToIgnoreCase("JCE4758RACFKS") == 0) {
					providerName = "IBMJCE4758";
					debug.trace("klmapi", className, "Crypto(String)", "use crypto provider " + providerName);
				} else if (keyStoreType.compareToIgnoreCase("JCECCAKS") == 0 || keyStoreType.compareToIgnoreCase("JCECCARACFKS") == 0) {
					providerName = "IBMJCECCA";
					debug.trace("klmapi", className, "Crypto(String)", "use crypto provider " + providerName);
				} else {
					providerName = "IBMJCE";
					debug.trace("klmapi", className, "Crypto(String)", "use crypto provider " + providerName);
				}
			}
			catch (KLMException ex)
			{
				debug.trace("klmapi", className, "Crypto(KLMKeyStore)", ex);
				providerName = "IBMJCE";
				debug.trace("klmapi", className, "Crypto(String)", "use crypto provider " + providerName);
			}
		}
		debug.exit("klmapi", className, "Crypto(String)");
	}
	
	/**
	 * This constructor sets the provider based on the keystore type
	 * @param klmStore
	 */
	public Crypto(KLMKeyStore klmStore) throws KLMException
	{
		debug.entry("klmapi", className, "Crypto(KLMKeyStore)");
		ConfigServiceImpl config = new ConfigServiceImpl();
		String FIPSString = null;
		try
		{
			FIPSString = (String)config.getAttributeValue("fips");
			debug.trace("klmapi", className, "Crypto(KLMKeyStore)", "FIPSString=" + FIPSString);


		}
		catch (KLMException ex)
		{
			debug.trace("klmapi", className, "Crypto(KLMKeyStore)", ex);
		}
		// Check if we have FIPS, if we do, setup a different provider
		if ((FIPSString != null) && (FIPSString.compareToIgnoreCase("ON") == 0)) {
			providerName = "IBMJCEFIPS";
			if (Security.getProvider(providerName) == null)
				Security.addProvider(new IBMJCEFIPS());
			debug.trace("klmapi", className, "Crypto(KLMKeyStore)", "use crypto provider " + providerName);
			Provider p = Security.getProvider(providerName);
			if (p != null)
				debug.trace("klmapi", className, "Crypto()", "FIPS version for " + providerName + " is " + p.getVersion());
		} else {
			// The keystore argument is dereferenced only on this non-FIPS path, so with FIPS on
			// its contents are ignored entirely.
			String keyStoreType = klmStore.getKeyStoreType();
			debug.trace("klmapi", className, "Crypto(KLMKeyStore)", "Get key store type = " + keyStoreType);

			if (keyStoreType.compareToIgnoreCase("JCE4758KS") == 0 || keyStoreType.compareToIgnoreCase("JCE4758RACFKS") == 0)
			{
				providerName = "IBMJCE4758";
				debug.trace("klmapi", className, "Crypto(KLMKeyStore)", "use crypto provider " + providerName);
			} else if (keyStoreType.compareToIgnoreCase("JCECCAKS") == 0 || keyStoreType.compareToIgnoreCase("JCECCARACFKS") == 0)
			{
				providerName = "IBMJCECCA";
				debug.trace("klmapi", className, "Crypto(KLMKeyStore)", "use crypto provider " + providerName);
			} else {
				providerName = "IBMJCE";
				debug.trace("klmapi", className, "Crypto(KLMKeyStore)", "use crypto provider " + providerName);
			}
		}
		debug.exit("klmapi", className, "Crypto(KLMKeyStore)");
	}
	
	/**
	 * 
	 * @return the provider name
	 */
	public String getProviderName()
	{
		return providerName;
	}

	/**
	 * Returns the 32-byte SHA256 digest of the key's encoded form from the chosen provider; any
	 * failure, including a null key or a key with no encoding, is traced and yields null rather
	 * than an exception.
	 */
	public byte[] calculateHashValue(Key key)
	{
		debug.entry("klmapi", className, "claculateHashValue");
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA256", providerName);
			byte[] encoded = key.getEncoded();
			debug.exit("klmapi", className, "claculateHashValue");
			return md.digest(encoded);
		} catch (Exception ex) {
			debug.trace("klmapi", className, "claculateHashValue", ex);
		}
		debug.exit("klmapi", className, "claculateHashValue");
		return null;
	}

	/**
	 *  This method is used to generate symmetric keys
	 *  
	 * @param keyAlgorithm
	 * @param keysize
	 * @param numOfKeys
	 * @return
	 * @throws KLMException
	 */
	public SecretKey[] generateSecretKeys(String keyAlgorithm, int keysize, int numOfKeys) throws KLMException
	{
		debug.trace("klmapi", className, "generateSecretKeys", "key alg = " + keyAlgorithm + ", keysize = " + keysize + ", num of keys = " + numOfKeys);
		// The array is built before the try block, so a negative numOfKeys throws
		// NegativeArraySizeException unwrapped, while zero returns an empty array after the
		// generator is still initialised.
		SecretKey[] secKeys = new SecretKey[numOfKeys];
		KeyGenerator keygen = null;
		try {
			// map TRIPLE_DES to the JCE algorithm name
			if (AlgorithmType.TRIPLE_DES.name().equals(keyAlgorithm))
				keyAlgorithm = "DESede";

			// The TRIPLE_DES mapping above must run first because the enum name is not a JCE
			// algorithm; the comparison is exact-case, so "triple_des" is passed through
			// unchanged.
			keygen = KeyGenerator.getInstance(keyAlgorithm, providerName);
			// A keysize of -1 means no size was given; only DES and DESede have defaults then, 56
			// and 168 bits, and every other algorithm fails.
			if (keysize != -1) { // use the keysize given by the caller
				// with hardware protection required, generate the key in the CKDS
				if ((providerName.compareToIgnoreCase("IBMJCECCA") == 0) && (checkCCAFlag() == true)) {
					// Runs only for the IBMJCECCA provider when the config flag in checkCCAFlag is
					// true; the parameter spec class is loaded by name, so it is looked up only on
					// this path, and its absence surfaces as an exception wrapped in CTGKM0597E.
					debug.trace("klmapi", className, "generateSecretKeys()", "Generate a symmetric key in the CKDS 1.");
					Class paramSpecClass = Class.forName("com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec");
					byte CKDS_TYPE = 0;
					Object args[] = { keysize, CKDS_TYPE };
					Class argsClass[] = { Integer.TYPE, Byte.TYPE };
					Constructor con = paramSpecClass.getConstructor(argsClass);
					AlgorithmParameterSpec keyspec = (AlgorithmParameterSpec) con.newInstance(args);
					keygen.init(keyspec, null);
				} else {
					keygen.init(keysize);
				}
			} else if ("DES".equalsIgnoreCase(keyAlgorithm)) {
				if ((providerName.compareToIgnoreCase("IBMJCECCA") == 0) && (checkCCAFlag() == true)) {
					debug.trace("klmapi", className, "generateSecretKeys()", "Generate a symmetric key in the CKDS 2.");
					Class paramSpecClass = Class.forName("com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec");
					byte CKDS_TYPE = 0;
					Object args[] = { 56, CKDS_TYPE };
					Class argsClass[] = { Integer.TYPE, Byte.TYPE };
					Constructor con = paramSpecClass.getConstructor(argsClass);
					AlgorithmParameterSpec keyspec = (AlgorithmParameterSpec) con.newInstance(args);
					keygen.init(keyspec, null);
				} // end if
				else {
					// Without the flag or on other providers, plain DES keys are initialised at 56
					// bits.
					keygen.init(56);
				}
			} else if ("DESede".equalsIgnoreCase(keyAlgorithm)) {
				if ((providerName.compareToIgnoreCase("IBMJCECCA") == 0) && (checkCCAFlag() == true)) {
					debug.trace("klmapi", className, "generateSecretKeys()", "Generate a symmetric key in the CKDS 3.");
					Class paramSpecClass = Class.forName("com.ibm.crypto.hdwrCCA.provider.CCAAlgorithmParameterSpec");
					byte CKDS_TYPE = 0;
					Object args[] = { 168, CKDS_TYPE };
					Class argsClass[] = { Integer.TYPE, Byte.TYPE };
					Constructor con = paramSpecClass.getConstructor(argsClass);
					AlgorithmParameterSpec keyspec = (AlgorithmParameterSpec) con.newInstance(args);
					keygen.init(keyspec, null);
				} // end if
				else {
					// For example generateSecretKeys("TRIPLE_DES", -1, 2) maps to "DESede", lands
					// here and returns two 168-bit keys.
					keygen.init(168);
				}
			} else {
				// The generic Exception is caught below and rethrown as KLMException CTGKM0597E,
				// like every other failure in this method.
				throw new Exception("Please provide -keysize for secret key generation");
			}
			// One generator, initialised once, produces all requested keys in order.
			for (int i = 0; i < numOfKeys; i++)
				secKeys[i] = keygen.generateKey();
		} catch (Exception ex) {
			debug.trace("klmapi", className, "generateSecretKeys", ex);
			throw new KLMException("CTGKM0597E", ex);
		}
		return secKeys;
	}
	
	/**
	 *  This method is used to encrypt a secret key using a public key
	 *  
	 * @param pubKey the public key
	 * @param secKey the secret key to encrypt
	 * @return the wrapped key
	 * @throws KLMException
	 */
	public byte[] encryptKey(PublicKey pubKey, SecretKey secKey) throws KLMException {
		debug.entry("klmapi", className, "encryptKey");
		byte[] cipherKey = { 0 };
		Cipher cp = null;
		// The public key's algorithm name, e.g. "RSA", is used as the cipher transformation, so
		// mode and padding are whatever the provider defaults to; decryptSecretKey must use the
		// same provider for unwrapping to match.
		String keyAlg = pubKey.getAlgorithm();
		try {
			if (providerName == null)
				cp = Cipher.getInstance(keyAlg);
			else
				cp = Cipher.getInstance(keyAlg, providerName);
			// Wrap mode hands the SecretKey object to the cipher directly instead of taking its
			// bytes through doFinal; any failure is reported as CTGKM0421E with the cause only
			// traced.
			cp.init(Cipher.WRAP_MODE, pubKey);
			cipherKey = cp.wrap(secKey);
		} catch (Exception ex) {
			debug.trace("klmapi", className, "encryptKey", ex);
			throw new KLMException("CTGKM0421E");
		}
		debug.exit("klmapi", className, "encryptKey");
		return cipherKey;
	}
	
	/**
	 *  This helper returns the encoded form of an RSA, DSA or EC private key,
	 *  which is expected to be PKCS8.
	 *  
	 * @param pk private key
	 * @return PKCS8 encoded form of the private key
	 * @throws InvalidKeyException
	 */
	public byte[] producePKCS8Bytes(PrivateKey pk) throws InvalidKeyException {
		// Only the three listed key interfaces are accepted, and their getEncoded() result is
		// returned as is; a null key fails on none of the instanceof tests and then throws
		// NullPointerException when the message is built.
		byte[] answer = null;

		if (pk instanceof RSAPrivateKey) {
			// most likely getEncoded() returns PKCS8 form, use it
			answer = ((RSAPrivateKey) pk).getEncoded();
		} else if (pk instanceof DSAPrivateKey) {
			// most likely getEncoded() returns PKCS8 form, use it
			answer = ((DSAPrivateKey) pk).getEncoded();
		} else if (pk instanceof ECPrivateKey) {
			// most likely getEncoded() returns PKCS8 form, use it
			answer = ((ECPrivateKey) pk).getEncoded();
		} else {
			// unexpected, we know nothing about this key type, bail
			throw new InvalidKeyException("unexpected key type..." + pk.getClass().getCanonicalName());
		}

		return answer;
	}

	/**
	 * 
	 * @param pk
	 * @return 
	 * @throws InvalidKeyException
	 */
	public byte[] produceX509Bytes(PublicKey pk) throws InvalidKeyException {
		// Mirrors producePKCS8Bytes for public keys, returning getEncoded() for RSA, DSA or EC
		// keys and throwing InvalidKeyException for anything else.
		byte[] answer = null;

		if (pk instanceof RSAPublicKey) {
			answer = ((RSAPublicKey) pk).getEncoded();
		} else if (pk instanceof DSAPublicKey) {
			answer = ((DSAPublicKey) pk).getEncoded();
		} else if (pk instanceof ECPublicKey) {
			answer = ((ECPublicKey) pk).getEncoded();
		} else {
			// unexpected, we know nothing about this key type, bail
			throw new InvalidKeyException("unexpected key type..." + pk.getClass().getCanonicalName());
		}

		return answer;
	}

	public byte[] producePKCS1Bytes(PrivateKey pk) throws InvalidKeyException {
		if (!(pk instanceof RSAPrivateKey)) {
			throw new InvalidKeyException("only handle RSAPrivateKey");
		}
		// Builds a DER SEQUENCE of INTEGERs by hand instead of relying on getEncoded(), which for
		// private keys gives the PKCS8 wrapping rather than the bare RSA structure.
		DerOutputStream dos = new DerOutputStream();

		DerValue vals[] = null;

		// CRT keys: version, modulus, public exponent, private exponent,
		// primes p and q, prime exponents p and q, CRT coefficient (9 DerValues)

		if (pk instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey rpk = (RSAPrivateCrtKey) pk;
			vals = new DerValue[9];
			// The version is zero, encoded as one 0x00 byte; BigInteger.toByteArray is
			// two's-complement, so a modulus whose top bit is set gains a leading zero byte and
			// stays a positive DER INTEGER.
			vals[0] = new DerValue(DerValue.tag_Integer, BigInteger.ZERO.toByteArray());
			vals[1] = new DerValue(DerValue.tag_Integer, rpk.getModulus().toByteArray());
			vals[2] = new DerValue(DerValue.tag_Integer, rpk.getPublicExponent().toByteArray());
			vals[3] = new DerValue(DerValue.tag_Integer, rpk.getPrivateExponent().toByteArray());
			vals[4] = new DerValue(DerValue.tag_Integer, rpk.getPrimeP().toByteArray());
			vals[5] = new DerValue(DerValue.tag_Integer, rpk.getPrimeQ().toByteArray());
			vals[6] = new DerValue(DerValue.tag_Integer, rpk.getPrimeExponentP().toByteArray());
			vals[7] = new DerValue(DerValue.tag_Integer, rpk.getPrimeExponentQ().toByteArray());
			vals[8] = new DerValue(DerValue.tag_Integer, rpk.getCrtCoefficient().toByteArray());
		} else {
			// Keys without CRT parts produce only version, modulus and private exponent, three
			// INTEGERs instead of nine.
			RSAPrivateKey rpk = (RSAPrivateKey) pk;
			vals = new DerValue[3];
			vals[0] = new DerValue(DerValue.tag_Integer, BigInteger.ZERO.toByteArray());
			vals[1] = new DerValue(DerValue.tag_Integer, rpk.getModulus().toByteArray());
			vals[2] = new DerValue(DerValue.tag_Integer, rpk.getPrivateExponent().toByteArray());
		}
		try {
			dos.putSequence(vals);
		} catch (IOException ioe) {
			throw new InvalidKeyException(ioe);
		}

		return dos.toByteArray();
	}

	/**
	 * Encodes the public key as SEQUENCE { modulus, publicExponent }; for exponent 65537 the
	 * second INTEGER's content is the three bytes 01 00 01.
	 */
	public byte[] producePKCS1Bytes(PublicKey pk) throws InvalidKeyException {
		if (!(pk instanceof RSAPublicKey)) {
			throw new InvalidKeyException("only handle RSAPublicKey");
		}
		DerOutputStream dos = new DerOutputStream();

		RSAPublicKey rpk = (RSAPublicKey) pk;

		DerValue vals[] = new DerValue[2];
		vals[0] = new DerValue(DerValue.tag_Integer, rpk.getModulus().toByteArray());
		vals[1] = new DerValue(DerValue.tag_Integer, rpk.getPublicExponent().toByteArray());

		try {
			dos.putSequence(vals);
		} catch (IOException ioe) {
			throw new InvalidKeyException(ioe);
		}

		return dos.toByteArray();
	}

	/**
	 * 
	 * @param privKey
	 * @param certs
	 * @param alias
	 * @param keyPass
	 * @return
	 * @throws KLMException
	 */
	public byte[] pkcs12Encode(PrivateKey privKey, X509Certificate[] certs, String alias, char[] keyPass) throws KLMException {
		debug.entry("klmapi", className, "pkcs12Encode");
		byte[] result = null;
		MessageDigest md = null;
		try {
			PKCS12PFX pfx = new PKCS12PFX();

			// localKeyID is the SHA1 hash of the first certificate's public key

			byte[] inputBytes = certs[0].getPublicKey().getEncoded();
			// Only IBMJCE and IBMJCEFIPS are accepted; the CTGKM0441E raised for other providers
			// is itself caught by the catch below, so callers see CTGKM0422E.
			if (providerName.equalsIgnoreCase("IBMJCE")) {
				md = MessageDigest.getInstance("SHA1", "IBMJCE");
			} else if (providerName.equalsIgnoreCase("IBMJCEFIPS")) {
				md = MessageDigest.getInstance("SHA1", "IBMJCEFIPS");
			} else {
				throw new KLMException("CTGKM0441E");
			}

			md.update(inputBytes);

			byte[] lKeyId = md.digest();
			String fname = alias;

			// The same localKeyID attribute goes on the key bag and on every cert bag, so the key
			// and its certificates share one ID in the resulting file.
			PKCSAttribute attr = new PKCSAttribute(PKCSOID.LOCAL_KEY_ID_OID, lKeyId);
			PKCSAttribute[] inAttrs = { attr };
			PKCSAttributes attrs = new PKCSAttributes(inAttrs);

			// create friendlyname attribute
			attrs = attrs.addAttribute(new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, fname));

			debug.trace("klmapi", className, "pkcs12Encode", "use 3key triple des");

			EncryptedPrivateKeyInfo epki = null;

			if (providerName.equalsIgnoreCase("IBMJCE")) {
				// The private key's encoding is wrapped in PrivateKeyInfo and encrypted under
				// keyPass with the named SHA and 3-key triple DES scheme before going into a
				// shrouded key bag.
				epki = new EncryptedPrivateKeyInfo(keyPass, new PrivateKeyInfo(privKey.getEncoded()), "SHA", "3KeyTripleDES", "IBMJCE");
			} else if (providerName.equalsIgnoreCase("IBMJCEFIPS")) {
				epki = new EncryptedPrivateKeyInfo(keyPass, new PrivateKeyInfo(privKey.getEncoded()), "SHA", "3KeyTripleDES", "IBMJCEFIPS");
			} else {
				throw new KLMException("CTGKM0441E");
			}

			ShroudedKeyBag skb = new ShroudedKeyBag(epki);
			SafeBag sb = new SafeBag(skb, attrs);

			SafeBag[] sba = new SafeBag[1];

			sba[0] = sb;
			// The key bag is added first as its own safe, without the extra password privacy step
			// used for the certificates.
			pfx.addSafeBags(sba);

			sba = new SafeBag[certs.length];

			// Each certificate gets a fresh attribute set carrying the same local key ID and the
			// alias as friendly name, so every cert bag is labelled like the key.
			for (int i = 0; i < certs.length; i++) {
				inAttrs = new PKCSAttribute[1];
				inAttrs[0] = attr;
				attrs = new PKCSAttributes(inAttrs);

				// create friendlyname attribute
				attrs = attrs.addAttribute(new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, fname));
				CertBag cb = new CertBag(certs[i]);
				sb = new SafeBag(cb, attrs);
				sba[i] = sb;
			}

			// The certificate bags are encrypted as a group with the named 128-bit RC4 scheme and
			// the same password as the key.
			pfx.addSafeBagsWithPasswordPrivacy(sba, "128BitRC4", keyPass);

			// The MAC is applied after both bag sets are in place and before encoding, using the
			// same password throughout.
			pfx.applyMac(keyPass);
			result = pfx.encode();
		} catch (Exception ex) {
			debug.trace("klmapi", className, "pkcs12Encode", ex);
			throw new KLMException("CTGKM0422E");
		}
		debug.exit("klmapi", className, "pkcs12Encode");
		return result;
	}

	/**
	 * This function signs a short message with the private key and verifies
	 * the signature with the public key
	 * 
	 * @param privKey
	 * @param pubKey
	 * @return true if the two keys form a key pair
	 * @throws KLMException 
	 */
	public boolean verifyKeyPair(PrivateKey privKey, PublicKey pubKey) throws KLMException {
		debug.entry("klmapi", className, "verifyKeyPair");

		String dummyText = "a dummy short text message";
		byte[] dummyData = dummyText.getBytes();
		Signature sig = null;
		boolean verified = false;
		try {
			String algorithm = pubKey.getAlgorithm();
			// For EC keys the fixed SHA1WithECDSA algorithm is used; for other keys the key's
			// algorithm name itself, e.g. "RSA" or "DSA", is passed as the signature algorithm.
			if (pubKey.getAlgorithm().equalsIgnoreCase("EC")) {
				algorithm = SHA1_ECDSA;
			}
			if (providerName == null)
				sig = Signature.getInstance(algorithm);
			else
				sig = Signature.getInstance(algorithm, providerName);
			byte[] signature = null;
			// Signs the fixed text with the private key and verifies it with the public key; a
			// false result means they do not match, while any exception becomes CTGKM0423E.
			sig.initSign(privKey);
			sig.update(dummyData);
			signature = sig.sign();
			sig.initVerify(pubKey);
			sig.update(dummyData);
			if (sig.verify(signature)) {
				debug.trace("klmapi", className, "verifyKeyCert", "find the matched private key");
				verified = true;
			}
		} catch (Exception ex) {
			debug.trace("klmapi", className, "verifyKeyPair", ex);
			throw new KLMException("CTGKM0423E");
		}
		debug.exit("klmapi", className, "verifyKeyPair");
		return verified;
	}
	/**
	 * This method decrypts a secret key using the private key of the key pair.
	 * 
	 * @param wrappedKey
	 * @param secretKeyalg
	 * @param privKey
	 * @return
	 * @throws KLMException
	 */
	public SecretKey decryptSecretKey(byte[] wrappedKey, String secretKeyalg, PrivateKey privKey) throws KLMException {
		debug.entry("klmapi", className, "decryptSecretKey");
		Cipher cp = null;
		// Inverse of encryptKey: the cipher is chosen from the private key's algorithm name and
		// the same provider, so a key wrapped by encryptKey unwraps here.
		String keyAlg = privKey.getAlgorithm();
		SecretKey secretKey = null;
		try {
			if (providerName == null)
				cp = Cipher.getInstance(keyAlg);
			else
				cp = Cipher.getInstance(keyAlg, providerName);
			cp.init(Cipher.UNWRAP_MODE, privKey);
			// secretKeyalg names the algorithm the recovered bytes are rebuilt as, e.g. "AES"; a
			// wrong password-free mismatch or bad data surfaces as CTGKM0424E.
			secretKey = (SecretKey) cp.unwrap(wrappedKey, secretKeyalg, Cipher.SECRET_KEY);
		} catch (Exception ex) {
			debug.trace("klmapi", className, "decryptSecretKey", ex);
			throw new KLMException("CTGKM0424E");
		}
		debug.exit("klmapi", className, "decryptSecretKey");
		return secretKey;
	}
	
	/**
	 * Always asks the IBMJCECCA provider for an RSA generator, regardless of providerName.
	 */
	protected KeyPair generateIBMJCECCAKeyPair(int keySize) throws KLMException {
		try {
			int PKDS_TYPE = 0;
			int KEYMANAGEMENT_TYPE = 4;
			KeyPairGenerator keyPairGen;
			debug.entry("klmapi", className, "generateIBMJCECCAKeyPair(" + keySize + ")");

			debug.trace("klmapi", className, "generateIBMJCECCAKeyPair", "Getting an instance of a KeyPairGenerator in "
					+ "IBMJCECCA");
			keyPairGen = KeyPairGenerator.getInstance("RSA", "IBMJCECCA");

			debug.trace("klmapi", className, "generateIBMJCECCAKeyPair", "Generating a PKDS key pair");
			// The RSA parameter spec class is loaded and built by reflection with keySize and the
			// two byte constants; any failure, including a missing class, is wrapped in a
			// KLMException that keeps the cause.
			Class paramSpecClass = Class.forName("com.ibm.crypto.hdwrCCA.provider.RSAKeyParameterSpec");

			Object args[] = { keySize, (byte) PKDS_TYPE, (byte) KEYMANAGEMENT_TYPE };
			Class argsClass[] = { Integer.TYPE, Byte.TYPE, Byte.TYPE };
			Constructor con = paramSpecClass.getConstructor(argsClass);
			AlgorithmParameterSpec keyspec = (AlgorithmParameterSpec) con.newInstance(args);

			keyPairGen.initialize(keyspec);

			KeyPair keyPair = keyPairGen.generateKeyPair();

			debug.exit("klmapi", className, "generateIBMJCECCAKeyPair", keyPair);
			return keyPair;
		} catch (Exception e) {
			throw new KLMException("Unable to generate IBMJCECCA key pair", e);
		}
	}
	protected KeyPair generateIBMJCEECDSAKeyPair(int keySize) throws KLMException {
		String METHOD = "generateIBMJCEECDSAKeyPair";
		try {
			KeyPairGenerator keyPairGen;
			debug.entry("klmapi", className, METHOD + keySize);

			// Always uses the IBMJCE provider for ECDSA, even when providerName is the FIPS one;
			// keySize goes straight to initialize, e.g. 256.
			keyPairGen = KeyPairGenerator.getInstance("ECDSA", "IBMJCE");
			debug.trace("klmapi", className, METHOD, "Generating ECDSA key pair");
			keyPairGen.initialize(keySize);
			KeyPair keyPair = keyPairGen.generateKeyPair();
			debug.exit("klmapi", className, METHOD, keyPair);
			return keyPair;
		} catch (Exception e) {
			throw new KLMException("Unable to generate ECDSA key pair", e);
		}
	}

	protected boolean checkCCAFlag() throws KLMException {
		debug.entry("klmapi", className, "checkCCAFlag");

		String configRoot = null;

		try {
			// A failure locating the config directory is rethrown as KLMException carrying the
			// original message and cause.
			configRoot = TKLMUtil.getConfigLocation();
		} catch (Exception e) {
			throw new KLMException(e.getMessage(), e);
		}

		String configFile = TKLMUtil.CONFIG_FILE;
		String configName = configRoot + configFile;

		Config config = Config.getInstance("com.ibm.tklm.common.config.ConfigImpl");

		debug.trace("klmapi", className, "checkCCAFlag", "Initializing configuration file: " + configName);
		// The config file is initialised again on every call, so a change to the flag is picked up
		// the next time secret keys are generated.
		config.init(configName);

		Object flagObj = config.get("requireHardwareProtectionForSymmetricKeys");
		if (flagObj == null) {
			debug.exit("klmapi", className, "checkCCAFlag", false);
			return false;
		}
		String flag = flagObj.toString();
		// Only a value whose toString is "true", case ignored, enables hardware generation; a
		// missing key or any other value returns false.
		if (flag.equalsIgnoreCase("true")) {
			debug.exit("klmapi", className, "checkCCAFlag", true);
			return true;
		} else {
			debug.exit("klmapi", className, "checkCCAFlag", false);
			return false;
		}
	}
	/**
	 *
	 * @param jceKey : JCE key object
	 * @param hashAlgName : name of a message digest algorithm supported by the provider
	 * @return
	 * @throws KLMException
	 */
	protected byte[] computeDigest(Key jceKey, String hashAlgName) throws KLMException {
		final String METHOD = "computeDigest(Key, hashAlgName)";
		debug.entry("klmapi", className, METHOD+ ": " + hashAlgName);

		MessageDigest md = null;

		try {
			// Only the digest lookup is guarded, so an unknown algorithm becomes CTGKM1543E with
			// the algorithm name as argument.
			md = MessageDigest.getInstance(hashAlgName, providerName);
		} catch (Exception e) {
			debug.trace("klmapi", className, METHOD, e);
			throw new KLMException("CTGKM1543E", new Object[]{hashAlgName});
		} 
		debug.exit("klmapi", className, METHOD);
		// This call is outside the try, so a null key or one without an encoding throws
		// NullPointerException directly.
		return md.digest(jceKey.getEncoded());
	}
	
	public byte[] calculateHashValue(byte [] data, String hashFunction) {
		String methodName = "claculateHashValue (byte[], hashFunction";
		debug.entry("klmapi", className, methodName);

		MessageDigest md = null;

		try {
			// Same as the Key variant but with a caller-chosen algorithm over raw bytes; an
			// unknown algorithm or null data is traced and returns null instead of throwing.
			md = MessageDigest.getInstance(hashFunction, providerName);
			debug.exit("klmapi", className, methodName, "Successfully calculated hash");
			return md.digest(data);
		} catch (Exception ex) {
			String msg = "Exception " + ex.toString() + " occurred while calculating the hashvalue for a key. Contact your IBM representative";
			debug.trace("klmapi", className, methodName, msg);
		}
		debug.exit("klmapi", className, methodName);
		return null;
	}

}
