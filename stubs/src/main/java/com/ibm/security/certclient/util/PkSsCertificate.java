// Stand-in for the vendor JDK's com.ibm.security.certclient.util.PkSsCertificate: a self-signed certificate made by the client.
package com.ibm.security.certclient.util;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public interface PkSsCertificate {
	X509Certificate getCertificate();

	PrivateKey getKey();

	PublicKey getPublicKey();
}
