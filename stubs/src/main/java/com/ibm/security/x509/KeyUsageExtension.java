// Stand-in for the vendor JDK's com.ibm.security.x509.KeyUsageExtension: the key usage bits (X.509 order,
// 0 = digitalSignature ... 8 = decipherOnly), encoded through BouncyCastle.
package com.ibm.security.x509;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.KeyUsage;

public class KeyUsageExtension extends Extension {

	public static final String DIGITAL_SIGNATURE = "digital_signature";
	public static final String NON_REPUDIATION = "non_repudiation";
	public static final String KEY_ENCIPHERMENT = "key_encipherment";
	public static final String DATA_ENCIPHERMENT = "data_encipherment";
	public static final String KEY_AGREEMENT = "key_agreement";
	public static final String KEY_CERTSIGN = "key_certsign";
	public static final String CRL_SIGN = "crl_sign";
	public static final String ENCIPHER_ONLY = "encipher_only";
	public static final String DECIPHER_ONLY = "decipher_only";

	private static final String[] NAMES = { DIGITAL_SIGNATURE, NON_REPUDIATION, KEY_ENCIPHERMENT, DATA_ENCIPHERMENT,
			KEY_AGREEMENT, KEY_CERTSIGN, CRL_SIGN, ENCIPHER_ONLY, DECIPHER_ONLY };

	private final boolean[] bits = new boolean[9];

	public KeyUsageExtension() throws IOException {
		encodeThis();
	}

	public KeyUsageExtension(boolean[] bits) throws IOException {
		System.arraycopy(bits, 0, this.bits, 0, Math.min(bits.length, 9));
		encodeThis();
	}

	/** Sets the named usage (one of the constants) to the Boolean value. */
	public void set(String name, Object value) throws IOException {
		if (!(value instanceof Boolean))
			throw new IOException("attribute must be of type Boolean");
		int i = Arrays.asList(NAMES).indexOf(name == null ? null : name.toLowerCase());
		if (i < 0)
			throw new IOException("unknown key usage " + name);
		bits[i] = ((Boolean) value).booleanValue();
		encodeThis();
	}

	public boolean[] getBits() {
		return bits.clone();
	}

	private void encodeThis() throws IOException {
		int usage = 0;
		for (int i = 0; i < 8; i++)
			if (bits[i])
				usage |= 1 << (7 - i);
		if (bits[8])
			usage |= KeyUsage.decipherOnly;
		setValue("2.5.29.15", true, new KeyUsage(usage));
	}
}
