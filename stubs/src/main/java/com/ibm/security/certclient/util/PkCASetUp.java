// Stand-in for the vendor JDK's com.ibm.security.certclient.util.PkCASetUp: key identifiers per RFC 5280 4.2.1.2.
package com.ibm.security.certclient.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public final class PkCASetUp {

	private PkCASetUp() {
	}

	/**
	 * Long form: the SHA-1 of the subjectPublicKey BIT STRING value (20 bytes). Short form: 8 bytes, the type
	 * field 0100 followed by the low 60 bits of that hash.
	 */
	public static byte[] computeKID(PublicKey key, boolean shortForm) throws NoSuchAlgorithmException {
		byte[] bits = SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes();
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(bits);
		if (!shortForm)
			return sha1;
		byte[] kid = new byte[8];
		System.arraycopy(sha1, sha1.length - 8, kid, 0, 8);
		kid[0] = (byte) ((kid[0] & 0x0f) | 0x40);
		return kid;
	}
}
