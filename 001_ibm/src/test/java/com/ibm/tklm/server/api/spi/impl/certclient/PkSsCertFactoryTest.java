/*
 * Builds a self-signed certificate and two certificate requests with the factory classes. It then
 * re-parses them with the platform CertificateFactory and with BouncyCastle, checking that the
 * signatures verify and the names come out in the expected form.
 */
package com.ibm.tklm.server.api.spi.impl.certclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import com.ibm.crypto.provider.IBMJCE;
import com.ibm.security.certclient.PkEeCertReqTransaction;
import com.ibm.tklm.server.api.spi.impl.certclient.util.PkEeCertReqFactory;

class PkSsCertFactoryTest {

	@Test
	void selfSignedCertificateAndRequestParse() throws Exception {
		IBMJCE.install();
		// The call uses a 2048-bit RSA key signed with SHA256withRSA and 30 as the validity
		// argument; the alt-name list has a null entry before the host name, and the test passes
		// only if that null is tolerated.
		X509Certificate cert = PkSsCertFactory.newSsCert(2048, "RSA", "SHA256withRSA", "CN=host1, O=Example, S=State, C=US",
				30, null, false, Arrays.asList(null, "host1.example.com"), Arrays.asList("digital_signature"),
				Arrays.asList("ServerAuth_Id"), null, null, false).getCertificate();
		// Re-parsing from the encoded bytes checks the DER form, not just the object the factory
		// returned.
		X509Certificate parsed = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
		// Verifying with its own public key shows the certificate is self-signed.
		parsed.verify(parsed.getPublicKey());
		// The input wrote the state as S, while the RFC 2253 name from getName shows ST and drops
		// the spaces after commas.
		assertEquals("CN=host1,O=Example,ST=State,C=US", parsed.getSubjectX500Principal().getName());
		assertEquals(parsed.getSubjectX500Principal(), parsed.getIssuerX500Principal());

		// The last argument adds subject parts; the resulting subject reads
		// C=US,O=Example,CN=client1, with the added parts in reversed order ahead of the common
		// name.
		PkEeCertReqTransaction tx = PkEeCertReqFactory.newCertRequest(2048, "CN=client1", 365, "RSA", "SHA256withRSA", false,
				null, null, null, null, null, "O=Example, C=US");
		JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(tx.getPKCS10CertReq());
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())));
		assertEquals("C=US,O=Example,CN=client1", csr.getSubject().toString());
		// The transaction's public key must be the very key the request carries.
		assertTrue(Arrays.equals(tx.getPublicKey().getEncoded(), csr.getPublicKey().getEncoded()));
	}

	@Test
	void requestWithOnlyACommonNameParses() throws Exception {
		IBMJCE.install();
		// With null for the added subject parts, the subject is the common name alone.
		PkEeCertReqTransaction tx = PkEeCertReqFactory.newCertRequest(2048, "CN=client2", 365, "RSA", "SHA256withRSA", false,
				null, null, null, null, null, null);
		JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(tx.getPKCS10CertReq());
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())));
		assertEquals("CN=client2", csr.getSubject().toString());
	}
}
