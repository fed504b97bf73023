// Stand-in for the vendor JDK's com.ibm.security.keystoreski.SKIDefinitionFactory: subject key identifiers as
// upper-case hex, either the SHA-1 of the subjectPublicKey bits or the certificate's own 2.5.29.14 extension.
package com.ibm.security.keystoreski;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Hex;

public final class SKIDefinitionFactory {

	private SKIDefinitionFactory() {
	}

	public static SKIDefinition newSHA1PublicKeySKIDefinition() {
		return new SKIDefinition() {
			public String getSubjectKeyIdentifier(X509Certificate cert) {
				if (cert == null)
					return null;
				byte[] bits = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
				try {
					return hex(MessageDigest.getInstance("SHA-1").digest(bits));
				} catch (NoSuchAlgorithmException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	public static SKIDefinition newX509ExtensionSKIDefinition() {
		return new SKIDefinition() {
			public String getSubjectKeyIdentifier(X509Certificate cert) {
				byte[] ext = (cert == null) ? null : cert.getExtensionValue("2.5.29.14");
				if (ext == null)
					return null;
				return hex(SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getKeyIdentifier());
			}
		};
	}

	private static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}
}
