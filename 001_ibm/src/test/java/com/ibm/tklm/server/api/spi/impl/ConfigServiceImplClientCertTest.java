/*
 * Simulates a client presenting a certificate the server does not hold. A self-signed certificate
 * is generated in the shared key store, exported to a base64 file and destroyed, then read back
 * with the standard X.509 certificate factory. The parsed certificate is added as pending, found
 * in the pending list by the returned UUID, and accepted under a new alias. Client certificate
 * push is switched on in the config first, and the caller subject is set before each test and
 * cleared after it.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerImpl;
import com.ibm.ws.security.registry.FileRegistry;

/**
 * A client's certificate pushed as pending (as the KMIP listener does for an unknown
 * client) is listed as pending and, once accepted under an alias, is a trusted client certificate.
 */
class ConfigServiceImplClientCertTest {

	@BeforeEach
	void login() {
		ContextManagerImpl.setCallerSubject(FileRegistry.createSubject("SKLMAdmin"));
	}

	@AfterEach
	void logout() {
		ContextManagerImpl.setCallerSubject(null);
	}

	@Test
	void pendingClientCertificateIsAccepted() throws Exception {
		KLMKeyStore keyStore = CertificateOperationServiceImplTest.serverKeyStore();
		CertificateOperationService certs = ServiceFactory.getCertOperationService();
		ConfigService config = ServiceFactory.getConfigService();
		// Push stays enabled after this test, since nothing here sets it back.
		config.updateConfig(null, "enableClientCertPush", "true", null);

		// a client's certificate: made here, then taken out of the server again
		String alias = "p" + System.currentTimeMillis();
		certs.generateSelfSignedCertificate(null, "3592", alias, "kmip client", null, "Acme", null, null, null, null, 30,
				keyStore, "RSA");
		KLMCertificate made = certs.searchCertificate(null, alias, keyStore);
		File file = new File(System.getProperty("java.io.tmpdir"), alias + ".cer");
		certs.exportCertificate(null, file.getAbsolutePath(), "base64", made.getUUID());
		certs.destroyCertificate(null, made);
		X509Certificate x509;
		try (FileInputStream in = new FileInputStream(file)) {
			x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}

		KLMClientCertificate presented = new KLMClientCertificate();
		presented.setCertificateMaterial(x509);
		String uuid = certs.addPendingClientCert(null, presented);
		boolean listed = false;
		for (KLMClientCertificate c : config.listPendingClientCertificates(null, null)) {
			// Each comparison is OR-ed in, so listed ends true if any pending entry has the
			// returned UUID.
			listed |= uuid.equals(c.getUUID());
		}
		assertTrue(listed);

		config.acceptPendingClientCert(null, uuid, alias + "c");
		KLMCertificate accepted = certs.searchCertificate(null, alias + "c", keyStore);
		// The accepted certificate keeps the UUID it was given when added as pending.
		assertEquals(uuid, accepted.getUUID());
		assertEquals(KLMCertificate.TRUSTED.intValue(), accepted.getTrusted());
		// The device type ID stored on the certificate is resolved back to a name, to check that
		// it was filed under the client certificate type.
		assertEquals("SSLCLIENT", ServiceFactory.getDeviceService().lookupDeviceType(null, accepted.getDeviceType()).getName());
	}
}
