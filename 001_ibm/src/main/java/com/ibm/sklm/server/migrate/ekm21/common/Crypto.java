/*
 * Chooses a JCE provider name from the FIPS mode and the keystore type, then uses that name to
 * compute digests; a static helper reports key sizes in bits. FIPS mode "on" takes precedence over
 * the keystore type and also registers the FIPS provider with the JVM.
 */
package com.ibm.sklm.server.migrate.ekm21.common;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.keymanager.KeyManagerException;

import java.security.Key;
import java.security.MessageDigest;
import java.security.Security;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;

public class Crypto  {

    private String providerName = null;

    /**
     * 
     * @param aKeyStoreType
     *            the keystore type in use, based on the job configuration
     * @param aFipsMode
     *            the fips mode : values "on" or "off"
     */
    public Crypto(String aKeyStoreType, String aFipsMode) throws KeyManagerException {

		// A null FIPS mode counts as off, and the comparison ignores case, so On and ON both
		// match.
		if ((aFipsMode != null) && (aFipsMode.compareToIgnoreCase("ON") == 0)) {
		    providerName = "IBMJCEFIPS";
		    Security.addProvider(new IBMJCEFIPS());

		} else if ((aKeyStoreType.compareToIgnoreCase("JCE4758KS") == 0)
			|| (aKeyStoreType.compareToIgnoreCase("JCE4758RACFKS") == 0)) {
		    // Each pair of hardware keystore types maps to its own provider name; any other type
		    // falls back to the default provider.
		    providerName = "IBMJCE4758";

		} else if ((aKeyStoreType.compareToIgnoreCase("JCECCAKS") == 0)
			|| (aKeyStoreType.compareToIgnoreCase("JCECCARACFKS") == 0)) {
		    providerName = "IBMJCECCA";

		} else{
		    providerName = "IBMJCE";
		}
	}

    /**
     * @return provider Name
     */
    public String getProviderName() {
		return providerName;
    }

    public byte[] calculateHashValue(byte[] dataBytes, String algorithm) {
		byte[] resultInBytes = null;

		try {
			// Looking up the digest by provider name fails if that provider is not registered;
			// this and any other exception yield null, so callers must check the result.
			resultInBytes = MessageDigest.getInstance(algorithm, providerName).digest(dataBytes);
		} catch (Exception e) {
			resultInBytes = null;
		}

		return resultInBytes;
    }

    public static int keySize(Key key) {
		int size = 0;

		// RSA keys report their modulus bits (e.g. 2048), EC public keys the curve field size
		// (e.g. 256), and unrecognised key types 0.
		if (key instanceof RSAKey) {
		    size = ((RSAKey) key).getModulus().bitLength();
		} else if (key instanceof DSAKey) {
		    size = ((DSAPublicKey) key).getY().bitLength();
		} else if (key instanceof ECPublicKey) {
		    size = ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
		}
		return size;
	}
}
