// Stand-in for the vendor JDK's com.ibm.security.certclient.base.PkConstants.
package com.ibm.security.certclient.base;

import java.math.BigInteger;

public interface PkConstants {
	/** X.509 v3, in the zero-based encoding. */
	Integer CERT_VERSION_3 = Integer.valueOf(2);

	BigInteger BIG_ONE = BigInteger.ONE;
}
