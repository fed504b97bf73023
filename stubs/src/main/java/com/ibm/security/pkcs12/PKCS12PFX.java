// Stand-in for the vendor JDK's com.ibm.security.pkcs12.PKCS12PFX: a PKCS#12 PFX with plain and
// password-encrypted safes and an HMAC-SHA1 integrity MAC, built with BouncyCastle.
package com.ibm.security.pkcs12;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class PKCS12PFX {

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private final PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
	private char[] macPassword;

	public PKCS12PFX() {
	}

	/** Adds an unencrypted safe holding the bags. */
	public void addSafeBags(SafeBag[] bags) throws Exception {
		for (PKCS12SafeBag b : toBC(bags))
			builder.addData(b);
	}

	/** Adds a safe encrypted with the password (pbeAlg e.g. "128BitRC4": PBE with SHA-1 and that cipher). */
	public void addSafeBagsWithPasswordPrivacy(SafeBag[] bags, String pbeAlg, char[] password) throws Exception {
		builder.addEncryptedData(new JcePKCSPBEOutputEncryptorBuilder(Pbe.scheme(pbeAlg)).setProvider(BC).build(password),
				toBC(bags));
	}

	public void applyMac(char[] password) throws Exception {
		macPassword = password.clone();
	}

	public byte[] encode() throws Exception {
		if (macPassword == null)
			return builder.build(null, null).getEncoded();
		return builder.build(new JcePKCS12MacCalculatorBuilder().setProvider(BC), macPassword).getEncoded();
	}

	private static PKCS12SafeBag[] toBC(SafeBag[] bags) {
		PKCS12SafeBag[] out = new PKCS12SafeBag[bags.length];
		for (int i = 0; i < bags.length; i++)
			out[i] = bags[i].toBC();
		return out;
	}

	private static final class Pbe {
		static org.bouncycastle.asn1.ASN1ObjectIdentifier scheme(String cipherAlg) throws java.security.NoSuchAlgorithmException {
			String c = cipherAlg == null ? "" : cipherAlg.toUpperCase();
			switch (c) {
			case "128BITRC4": return org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC4;
			case "40BITRC4": return org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC4;
			case "3KEYTRIPLEDES": case "TRIPLEDES": return org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;
			case "2KEYTRIPLEDES": return org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.pbeWithSHAAnd2_KeyTripleDES_CBC;
			case "128BITRC2": return org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC;
			case "40BITRC2": return org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC;
			default: throw new java.security.NoSuchAlgorithmException("unsupported PBE cipher " + cipherAlg);
			}
		}
	}
}
