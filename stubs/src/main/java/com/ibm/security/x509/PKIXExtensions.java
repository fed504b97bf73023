// Stand-in for the vendor JDK's com.ibm.security.x509.PKIXExtensions: the extended key usage purpose OIDs.
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

public final class PKIXExtensions {

	public static final ObjectIdentifier ServerAuth_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.1");
	public static final ObjectIdentifier ClientAuth_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.2");
	public static final ObjectIdentifier CodeSigning_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.3");
	public static final ObjectIdentifier EmailProtection_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.4");
	public static final ObjectIdentifier IPSecEndSystem_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.5");
	public static final ObjectIdentifier IPSecTunnel_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.6");
	public static final ObjectIdentifier IPSecUser_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.7");
	public static final ObjectIdentifier TimeStamping_Id = AlgorithmId.oid("1.3.6.1.5.5.7.3.8");

	private PKIXExtensions() {
	}
}
