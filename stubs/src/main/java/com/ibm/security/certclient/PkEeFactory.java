// Stand-in for the vendor JDK's com.ibm.security.certclient.PkEeFactory: base of the end-entity request
// factories; holds the process-wide provider name and CA name.
package com.ibm.security.certclient;

public abstract class PkEeFactory {

	private static volatile String provider = "IBMJCE";

	/** CA name, CA port and the key store a finished request's key and certificate go to; none configured. */
	protected static String caDn = null;
	protected static int caPort = 0;
	protected static String keyStoreType = "JCEKS";
	protected static String keystoreFilename = null;
	protected static char[] keystorePwd = null;

	protected PkEeFactory() {
	}

	public static String getProvider() {
		return provider;
	}

	public static void setProvider(String p) {
		provider = p;
	}

	/** The configured CA distinguished name, or null. */
	public static String getCaDn() {
		return caDn;
	}

	protected static String getCA_DN() {
		return caDn;
	}
}
