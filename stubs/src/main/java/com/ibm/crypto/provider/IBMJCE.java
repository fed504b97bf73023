// Stand-in for the vendor JDK's JCE provider "IBMJCE": the JDK's providers (SUN, SunRsaSign, SunEC, SunJCE)
// and BouncyCastle under that name, with the vendor's algorithm names (SecureRandom SHA2DRBG/HASHDRBG,
// KeyPairGenerator/KeyFactory ECDSA, MessageDigest SHA256 ...). Its key pair generators return X509Key public
// keys. install() registers the vendor provider stand-ins; the program's start calls it.
package com.ibm.crypto.provider;

import java.security.Provider;
import java.security.Security;

public final class IBMJCE extends AliasProvider {

	private static final long serialVersionUID = 1L;

	public IBMJCE() {
		this("IBMJCE", "JCE provider (stand-in over the JDK providers and BouncyCastle)");
	}

	IBMJCE(String name, String info) {
		super(name, "1.8", info, true);
		fillJce(this);
	}

	/** The JCE services and vendor aliases, shared with the IBMJCEFIPS stand-in. */
	public static void fillJce(AliasProvider p) {
		Provider sun = jdk("SUN");
		Provider sunEC = jdk("SunEC");
		p.copyServices(sun, null);
		p.copyServices(jdk("SunRsaSign"), null);
		p.copyServices(sunEC, null);
		p.copyServices(jdk("SunJCE"), null);
		// Without a DRBG service in SUN, SHA2DRBG, HASHDRBG and IBMSecureRandom fall back to
		// SHA1PRNG, a SHA-1 generator, unlike the vendor's SHA-2 DRBG.
		String drbg = (sun != null && sun.getService("SecureRandom", "DRBG") != null) ? "DRBG" : "SHA1PRNG";
		p.alias("SecureRandom", "SHA2DRBG", sun, drbg);
		p.alias("SecureRandom", "HASHDRBG", sun, drbg);
		p.alias("SecureRandom", "IBMSecureRandom", sun, drbg);
		p.alias("KeyPairGenerator", "ECDSA", sunEC, "EC");
		p.alias("KeyFactory", "ECDSA", sunEC, "EC");
		p.alias("MessageDigest", "SHA224", sun, "SHA-224");
		p.alias("MessageDigest", "SHA256", sun, "SHA-256");
		p.alias("MessageDigest", "SHA384", sun, "SHA-384");
		p.alias("MessageDigest", "SHA512", sun, "SHA-512");
		p.alias("MessageDigest", "SHA2", sun, "SHA-256");
		p.alias("MessageDigest", "SHA3", sun, "SHA-384");
		p.alias("MessageDigest", "SHA5", sun, "SHA-512");
		p.copyServices(bc(), null);
	}

	/**
	 * Registers the stand-ins for the vendor providers IBMJCE, IBMJCEFIPS and IBMJSSE2 (each unless already
	 * registered), after the JDK's own providers. Call once at start-up.
	 */
	public static synchronized void install() {
		if (Security.getProvider("IBMJCE") == null)
			Security.addProvider(new IBMJCE());
		if (Security.getProvider("IBMJCEFIPS") == null)
			Security.addProvider(new com.ibm.crypto.fips.provider.IBMJCEFIPS());
		if (Security.getProvider("IBMJSSE2") == null)
			Security.addProvider(new com.ibm.jsse2.IBMJSSEProvider2());
	}
}
