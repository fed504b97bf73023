// Stand-in for the vendor JDK's FIPS JCE provider "IBMJCEFIPS": the same services and algorithm names as the
// IBMJCE stand-in (JDK providers and BouncyCastle; SecureRandom SHA2DRBG/HASHDRBG = the JDK's Hash_DRBG),
// under this name. It is not a FIPS-validated module.
package com.ibm.crypto.fips.provider;

import com.ibm.crypto.provider.AliasProvider;
import com.ibm.crypto.provider.IBMJCE;

public final class IBMJCEFIPS extends AliasProvider {

	private static final long serialVersionUID = 1L;

	public IBMJCEFIPS() {
		super("IBMJCEFIPS", "1.8", "FIPS JCE provider (stand-in over the JDK providers and BouncyCastle)", true);
		IBMJCE.fillJce(this);
	}
}
