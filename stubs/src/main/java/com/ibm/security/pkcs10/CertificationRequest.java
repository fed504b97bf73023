// Stand-in for the vendor JDK's com.ibm.security.pkcs10.CertificationRequest: a signed PKCS#10 request,
// built and parsed with BouncyCastle.
package com.ibm.security.pkcs10;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.x509.X500Name;

public class CertificationRequest {

	private final PKCS10CertificationRequest req;
	private CertificationRequestInfo info;

	/** Signs the request info with the key and signature algorithm (e.g. "SHA256withRSA"). */
	public CertificationRequest(CertificationRequestInfo info, PrivateKey key, String sigAlg, String provider)
			throws NoSuchAlgorithmException, PKCSException, IOException, CertificateException {
		this.info = info;
		org.bouncycastle.asn1.x500.X500Name subject = org.bouncycastle.asn1.x500.X500Name
				.getInstance(info.getSubjectName().asX500Principal().getEncoded());
		SubjectPublicKeyInfo spki;
		try {
			spki = SubjectPublicKeyInfo.getInstance(info.getSubjectPublicKeyInfo().getEncoded());
		} catch (java.security.InvalidKeyException | IllegalArgumentException e) {
			throw new PKCSException("bad public key", e);
		}
		PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(subject, spki);
		if (info.getAttributes() != null) {
			for (PKCSAttribute a : info.getAttributes().getAttributes()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				a.encode(out);
				Attribute attr = Attribute.getInstance(org.bouncycastle.asn1.ASN1Primitive.fromByteArray(out.toByteArray()));
				b.addAttribute(attr.getAttrType(), attr.getAttrValues().toArray());
			}
		}
		JcaContentSignerBuilder sb;
		try {
			sb = new JcaContentSignerBuilder(sigAlg);
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException("unknown signature algorithm " + sigAlg, e);
		}
		if (provider != null && provider.length() > 0) {
			Provider p = Security.getProvider(provider);
			if (p == null)
				throw new PKCSException("no such provider: " + provider);
			sb.setProvider(p);
		}
		try {
			req = b.build(sb.build(key));
		} catch (OperatorCreationException e) {
			if (e.getCause() instanceof NoSuchAlgorithmException)
				throw (NoSuchAlgorithmException) e.getCause();
			throw new PKCSException(e.getMessage(), e);
		}
	}

	/** Parses the DER of a request. */
	public CertificationRequest(byte[] der) throws IOException {
		try {
			req = new PKCS10CertificationRequest(der);
		} catch (RuntimeException e) {
			throw new IOException("bad PKCS#10 request", e);
		}
	}

	public byte[] encode() {
		try {
			return req.toASN1Structure().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public CertificationRequestInfo getCertRequestInfo() {
		if (info == null) {
			try {
				Attribute[] in = req.getAttributes();
				PKCSAttribute[] out = new PKCSAttribute[in.length];
				for (int i = 0; i < in.length; i++) {
					ObjectIdentifier oid = new ObjectIdentifier(in[i].getAttrType().getId());
					ASN1Encodable v = in[i].getAttrValues().getObjectAt(0);
					Object value = v;
					if (in[i].getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
						value = new CertificateExtensions(new DerInputStream(v.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
					out[i] = new PKCSAttribute(oid, value);
				}
				info = new CertificationRequestInfo(new X500Name(new javax.security.auth.x500.X500Principal(
						req.getSubject().getEncoded(ASN1Encoding.DER)).getName()),
						new JcaPKCS10CertificationRequest(req).getPublicKey(),
						out.length == 0 ? null : new PKCSAttributes(out), null);
			} catch (Exception e) {
				throw new IllegalStateException("cannot read request info", e);
			}
		}
		return info;
	}

	/** The algorithm the request is signed with. */
	public AlgorithmId getSignatureAlgorithm() {
		try {
			return new AlgorithmId(new ObjectIdentifier(req.getSignatureAlgorithm().getAlgorithm().getId()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Checks the request's signature with its own public key. */
	public boolean verify() throws Exception {
		return req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(new JcaPKCS10CertificationRequest(req).getPublicKey()));
	}
}
