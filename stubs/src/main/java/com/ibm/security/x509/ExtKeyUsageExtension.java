// Stand-in for the vendor JDK's com.ibm.security.x509.ExtKeyUsageExtension: extended key usage purposes.
package com.ibm.security.x509;

import java.io.IOException;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;

import com.ibm.security.util.ObjectIdentifier;

public class ExtKeyUsageExtension extends Extension {

	public ExtKeyUsageExtension(Vector<ObjectIdentifier> oids) throws IOException {
		KeyPurposeId[] ids = new KeyPurposeId[oids.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = KeyPurposeId.getInstance(new ASN1ObjectIdentifier(oids.get(i).toString()));
		setValue("2.5.29.37", false, new ExtendedKeyUsage(ids));
	}
}
