// Stand-in for the vendor JDK's com.ibm.security.x509.BasicConstraintsExtension (critical when ca is true;
// pathLen -1 means no limit).
package com.ibm.security.x509;

import java.io.IOException;

import org.bouncycastle.asn1.x509.BasicConstraints;

public class BasicConstraintsExtension extends Extension {

	public BasicConstraintsExtension(boolean ca, int pathLen) throws IOException {
		BasicConstraints bc = (ca && pathLen >= 0) ? new BasicConstraints(pathLen) : new BasicConstraints(ca);
		setValue("2.5.29.19", ca, bc);
	}
}
