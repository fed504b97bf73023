// Stand-in for the vendor JDK's com.ibm.security.pkcsutil.PKCSOID: PKCS#9 attribute OIDs.
package com.ibm.security.pkcsutil;

import java.io.IOException;

import com.ibm.security.util.ObjectIdentifier;

public final class PKCSOID {

	public static final ObjectIdentifier EXTENSION_REQUEST_OID = oid("1.2.840.113549.1.9.14");
	public static final ObjectIdentifier FRIENDLY_NAME_OID = oid("1.2.840.113549.1.9.20");
	public static final ObjectIdentifier LOCAL_KEY_ID_OID = oid("1.2.840.113549.1.9.21");

	private PKCSOID() {
	}

	private static ObjectIdentifier oid(String s) {
		try {
			return new ObjectIdentifier(s);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
