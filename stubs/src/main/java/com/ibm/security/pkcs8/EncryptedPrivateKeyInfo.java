// Stand-in for the vendor JDK's com.ibm.security.pkcs8.EncryptedPrivateKeyInfo: a PKCS#8 key encrypted with a
// PKCS#12 password-based scheme (digest "SHA" with cipher "128BitRC4", "40BitRC4", "3KeyTripleDES",
// "2KeyTripleDES", "128BitRC2" or "40BitRC2"), done by BouncyCastle.
package com.ibm.security.pkcs8;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class EncryptedPrivateKeyInfo {

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private final byte[] encoded;

	/** The provider name is not needed: the encryption is done by BouncyCastle. */
	public EncryptedPrivateKeyInfo(char[] password, PrivateKeyInfo pki, String digestAlg, String cipherAlg, String provider)
			throws Exception {
		ASN1ObjectIdentifier scheme = pbeScheme(digestAlg, cipherAlg);
		encoded = new PKCS8EncryptedPrivateKeyInfoBuilder(pki.toBC())
				.build(new JcePKCSPBEOutputEncryptorBuilder(scheme).setProvider(BC).build(password)).getEncoded();
	}

	static ASN1ObjectIdentifier pbeScheme(String digestAlg, String cipherAlg) throws NoSuchAlgorithmException {
		String d = digestAlg == null ? "" : digestAlg.replace("-", "").toUpperCase();
		if (!d.equals("SHA") && !d.equals("SHA1"))
			throw new NoSuchAlgorithmException("unsupported PBE digest " + digestAlg);
		String c = cipherAlg == null ? "" : cipherAlg.toUpperCase();
		switch (c) {
		case "128BITRC4": return PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC4;
		case "40BITRC4": return PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC4;
		case "3KEYTRIPLEDES": case "TRIPLEDES": return PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;
		case "2KEYTRIPLEDES": return PKCSObjectIdentifiers.pbeWithSHAAnd2_KeyTripleDES_CBC;
		case "128BITRC2": return PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC;
		case "40BITRC2": return PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC;
		default: throw new NoSuchAlgorithmException("unsupported PBE cipher " + cipherAlg);
		}
	}

	/** The DER of the EncryptedPrivateKeyInfo. */
	public byte[] getEncoded() {
		return encoded.clone();
	}
}
