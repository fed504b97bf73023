// Stand-in for the vendor JDK's com.ibm.security.pkcs12.SafeBag: a certificate or shrouded key bag with its
// attributes (friendlyName, localKeyId), as BouncyCastle's PKCS#12 bag.
package com.ibm.security.pkcs12;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS12SafeBag;

import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;

public class SafeBag {

	private final PKCS12SafeBag bag;

	public SafeBag(CertBag bag, PKCSAttributes attrs) {
		org.bouncycastle.asn1.pkcs.CertBag cb;
		try {
			cb = new org.bouncycastle.asn1.pkcs.CertBag(PKCSObjectIdentifiers.x509Certificate,
					new DEROctetString(bag.holder().getEncoded()));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		this.bag = new PKCS12SafeBag(new org.bouncycastle.asn1.pkcs.SafeBag(PKCSObjectIdentifiers.certBag, cb, attributes(attrs)));
	}

	public SafeBag(ShroudedKeyBag bag, PKCSAttributes attrs) {
		this.bag = new PKCS12SafeBag(new org.bouncycastle.asn1.pkcs.SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,
				EncryptedPrivateKeyInfo.getInstance(bag.key().getEncoded()), attributes(attrs)));
	}

	private static ASN1Set attributes(PKCSAttributes attrs) {
		if (attrs == null || attrs.getAttributes().length == 0)
			return null;
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (PKCSAttribute a : attrs.getAttributes()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				a.encode(out);
				v.add(Attribute.getInstance(org.bouncycastle.asn1.ASN1Primitive.fromByteArray(out.toByteArray())));
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return new DERSet(v);
	}

	PKCS12SafeBag toBC() {
		return bag;
	}
}
