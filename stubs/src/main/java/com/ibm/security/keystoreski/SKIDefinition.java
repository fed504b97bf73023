// Stand-in for the vendor JDK's com.ibm.security.keystoreski.SKIDefinition: one way of naming a certificate's key.
package com.ibm.security.keystoreski;

import java.security.cert.X509Certificate;

public interface SKIDefinition {
	/** The identifier as upper-case hex, or null when this definition gives none for the certificate. */
	String getSubjectKeyIdentifier(X509Certificate cert);
}
