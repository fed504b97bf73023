// Stand-in for the vendor JDK's com.ibm.security.pkcs9.PKCS9: names of PKCS#9 attributes.
package com.ibm.security.pkcs9;

import java.util.HashMap;
import java.util.Map;

import com.ibm.security.util.ObjectIdentifier;

public final class PKCS9 {

	private static final Map<String, String> NAMES = new HashMap<String, String>();
	static {
		NAMES.put("1.2.840.113549.1.9.1", "EmailAddress");
		NAMES.put("1.2.840.113549.1.9.2", "UnstructuredName");
		NAMES.put("1.2.840.113549.1.9.3", "ContentType");
		NAMES.put("1.2.840.113549.1.9.4", "MessageDigest");
		NAMES.put("1.2.840.113549.1.9.5", "SigningTime");
		NAMES.put("1.2.840.113549.1.9.6", "Countersignature");
		NAMES.put("1.2.840.113549.1.9.7", "ChallengePassword");
		NAMES.put("1.2.840.113549.1.9.8", "UnstructuredAddress");
		NAMES.put("1.2.840.113549.1.9.14", "ExtensionRequest");
		NAMES.put("1.2.840.113549.1.9.15", "SMIMECapability");
		NAMES.put("1.2.840.113549.1.9.20", "FriendlyName");
		NAMES.put("1.2.840.113549.1.9.21", "LocalKeyId");
	}

	private PKCS9() {
	}

	/** The attribute's name, or null when it is not a known PKCS#9 attribute. */
	public static String getName(ObjectIdentifier oid) {
		return oid == null ? null : NAMES.get(oid.toString());
	}
}
