// Stand-in for the vendor JDK's com.ibm.security.x509.X509CertInfo: the to-be-signed fields of a certificate.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

public class X509CertInfo {

	public static final String VERSION = "version";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String ALGORITHM_ID = "algorithmID";
	public static final String ISSUER = "issuer";
	public static final String VALIDITY = "validity";
	public static final String SUBJECT = "subject";
	public static final String KEY = "key";
	public static final String EXTENSIONS = "extensions";

	private final Map<String, Object> values = new HashMap<String, Object>();

	public X509CertInfo() {
	}

	public void set(String name, Object value) throws CertificateException, IOException {
		Class<?> want;
		if (VERSION.equals(name))
			want = CertificateVersion.class;
		else if (SERIAL_NUMBER.equals(name))
			want = CertificateSerialNumber.class;
		else if (ALGORITHM_ID.equals(name))
			want = CertificateAlgorithmId.class;
		else if (ISSUER.equals(name) || SUBJECT.equals(name))
			want = X500Name.class;
		else if (VALIDITY.equals(name))
			want = CertificateValidity.class;
		else if (KEY.equals(name))
			want = CertificateX509Key.class;
		else if (EXTENSIONS.equals(name))
			want = CertificateExtensions.class;
		else
			throw new CertificateException("attribute name not recognized: " + name);
		if (!want.isInstance(value))
			throw new CertificateException(name + " must be a " + want.getSimpleName());
		values.put(name, value);
	}

	/**
	 * In this stub this lookup is package-private and gives null for an unknown name, while the
	 * vendor class has a public get that throws CertificateException for an unknown name.
	 */
	Object get(String name) {
		return values.get(name);
	}
}
