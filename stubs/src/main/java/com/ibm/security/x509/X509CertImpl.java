// Stand-in for the vendor JDK's com.ibm.security.x509.X509CertImpl: built from an X509CertInfo and signed with
// BouncyCastle's certificate builder; once signed it answers every X509Certificate method through the JDK's
// own parse of the result.
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509CertImpl extends X509Certificate {

	private static final long serialVersionUID = 1L;

	private final transient X509CertInfo info;
	private X509Certificate signed;

	public X509CertImpl(X509CertInfo info, String provider) throws CertificateParsingException, CertificateEncodingException {
		if (info == null)
			throw new CertificateParsingException("no certificate info");
		this.info = info;
	}

	/**
	 * Signs the certificate with the key and signature algorithm (e.g. "SHA256withRSA"); the provider, when
	 * given, must be registered.
	 */
	public void sign(PrivateKey key, String sigAlg, String provider) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		if (info == null)
			throw new CertificateException("no certificate info to sign");
		Provider prov = null;
		if (provider != null && provider.length() > 0) {
			prov = Security.getProvider(provider);
			if (prov == null)
				throw new NoSuchProviderException("no such provider: " + provider);
		}
		try {
			AlgorithmId.get(sigAlg);
		} catch (NoSuchAlgorithmException e) {
			throw new NoSuchAlgorithmException("unknown signature algorithm " + sigAlg, e);
		}
		CertificateVersion version = (CertificateVersion) info.get(X509CertInfo.VERSION);
		CertificateSerialNumber serial = (CertificateSerialNumber) info.get(X509CertInfo.SERIAL_NUMBER);
		X500Name issuer = (X500Name) info.get(X509CertInfo.ISSUER);
		X500Name subject = (X500Name) info.get(X509CertInfo.SUBJECT);
		CertificateValidity validity = (CertificateValidity) info.get(X509CertInfo.VALIDITY);
		CertificateX509Key pub = (CertificateX509Key) info.get(X509CertInfo.KEY);
		CertificateExtensions exts = (CertificateExtensions) info.get(X509CertInfo.EXTENSIONS);
		if (serial == null || issuer == null || subject == null || validity == null || pub == null)
			throw new CertificateException("incomplete certificate info");
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(pub.get().getEncoded());
		try {
			JcaContentSignerBuilder sb = new JcaContentSignerBuilder(sigAlg);
			if (prov != null)
				sb.setProvider(prov);
			ContentSigner signer = sb.build(key);
			X509CertificateHolder holder;
			if (version != null && version.get() == 0) {
				holder = new X509v1CertificateBuilder(issuer.toBC(), serial.get(), validity.getNotBefore(),
						validity.getNotAfter(), subject.toBC(), spki).build(signer);
			} else {
				X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuer.toBC(), serial.get(),
						validity.getNotBefore(), validity.getNotAfter(), subject.toBC(), spki);
				if (exts != null && !exts.isEmpty()) {
					org.bouncycastle.asn1.x509.Extensions all = exts.toBC();
					for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : all.getExtensionOIDs())
						b.addExtension(all.getExtension(oid));
				}
				holder = b.build(signer);
			}
			// A second call to sign signs again and replaces the earlier result, whereas the
			// vendor class refuses to sign a certificate that is already signed.
			signed = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(holder.getEncoded()));
		} catch (OperatorCreationException e) {
			Throwable c = e.getCause();
			if (c instanceof InvalidKeyException)
				throw (InvalidKeyException) c;
			if (c instanceof NoSuchAlgorithmException)
				throw (NoSuchAlgorithmException) c;
			throw new SignatureException(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new NoSuchAlgorithmException(e.getMessage(), e);
		} catch (IOException e) {
			throw new CertificateEncodingException(e.getMessage(), e);
		}
	}

	/**
	 * Each X509Certificate getter and verify method goes through this check, so it throws
	 * IllegalStateException until sign has run. The vendor class instead reads an unsigned
	 * certificate's fields from its X509CertInfo.
	 */
	private X509Certificate cert() {
		if (signed == null)
			throw new IllegalStateException("certificate not signed yet");
		return signed;
	}

	/** "x509.info.extensions.SubjectKeyIdentifier" gives that extension, or null when absent. */
	public Object get(String name) throws CertificateParsingException {
		// Only names ending in SubjectKeyIdentifier are answered, read from the signed
		// certificate, and an absent extension gives null. The vendor class takes any x509.info
		// attribute from its X509CertInfo and throws when the named extension is absent.
		if (name != null && name.endsWith("SubjectKeyIdentifier")) {
			byte[] v = cert().getExtensionValue("2.5.29.14");
			if (v == null)
				return null;
			try {
				byte[] inner = ASN1OctetString.getInstance(v).getOctets();
				return new SubjectKeyIdentifierExtension(SubjectKeyIdentifier.getInstance(inner).getKeyIdentifier());
			} catch (IOException | IllegalArgumentException e) {
				throw new CertificateParsingException(e);
			}
		}
		throw new CertificateParsingException("attribute not supported: " + name);
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert().checkValidity();
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert().checkValidity(date);
	}

	@Override
	public int getVersion() {
		return cert().getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return cert().getSerialNumber();
	}

	@Override
	public Principal getIssuerDN() {
		return new X500Name(cert().getIssuerX500Principal().getEncoded());
	}

	@Override
	public Principal getSubjectDN() {
		return new X500Name(cert().getSubjectX500Principal().getEncoded());
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return cert().getIssuerX500Principal();
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return cert().getSubjectX500Principal();
	}

	@Override
	public Date getNotBefore() {
		return cert().getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return cert().getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert().getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return cert().getSignature();
	}

	@Override
	public String getSigAlgName() {
		return cert().getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return cert().getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return cert().getSigAlgParams();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return cert().getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return cert().getSubjectUniqueID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return cert().getKeyUsage();
	}

	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		return cert().getExtendedKeyUsage();
	}

	@Override
	public int getBasicConstraints() {
		return cert().getBasicConstraints();
	}

	@Override
	public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
		return cert().getSubjectAlternativeNames();
	}

	@Override
	public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
		return cert().getIssuerAlternativeNames();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return cert().getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		cert().verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert().verify(key, sigProvider);
	}

	@Override
	public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, SignatureException {
		cert().verify(key, sigProvider);
	}

	@Override
	public String toString() {
		return signed == null ? "unsigned X.509 certificate" : signed.toString();
	}

	@Override
	public PublicKey getPublicKey() {
		return cert().getPublicKey();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return cert().hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return cert().getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return cert().getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return cert().getExtensionValue(oid);
	}
}
