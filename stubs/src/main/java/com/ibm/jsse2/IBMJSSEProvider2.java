// Stand-in for the vendor JDK's JSSE provider "IBMJSSE2": the JDK's SunJSSE under that name, with the vendor's
// names SSLContext SSL_TLS / SSL_TLSv2 (= TLS, see ProtocolNamesSSLContext), KeyManagerFactory IbmX509
// (= SunX509), TrustManagerFactory IbmX509 / IbmPKIX (= SunX509 / PKIX).
package com.ibm.jsse2;

import java.security.Provider;
import java.security.Security;

import com.ibm.crypto.provider.AliasProvider;

public final class IBMJSSEProvider2 extends AliasProvider {

	private static final long serialVersionUID = 1L;

	public IBMJSSEProvider2() {
		super("IBMJSSE2", "1.8", "JSSE provider (stand-in over SunJSSE)", false);
		Provider jsse = Security.getProvider("SunJSSE");
		copyServices(jsse, null);
		for (String name : ProtocolNamesSSLContext.VENDOR_NAMES)
			putService(new Service(this, "SSLContext", name, ProtocolNamesSSLContext.class.getName(), null, null));
		alias("KeyManagerFactory", "IbmX509", jsse, "SunX509");
		alias("TrustManagerFactory", "IbmX509", jsse, "SunX509");
		alias("TrustManagerFactory", "IbmPKIX", jsse, "PKIX");
	}
}
