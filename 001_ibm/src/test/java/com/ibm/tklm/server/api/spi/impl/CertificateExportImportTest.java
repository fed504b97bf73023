/*
 * Round-trips a self-signed certificate through a base64 export file. The certificate is generated
 * under one device type in the shared key store, written to the temp directory, and destroyed. It
 * is then imported under a new alias into a different device type. The caller subject is set
 * before each test and cleared after it. The assertions confirm that the imported copy keeps the
 * subject common name and takes the device type given on import.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerImpl;
import com.ibm.ws.security.registry.FileRegistry;

/**
 * A certificate exported to a base64 file is imported again, into another device group,
 * after the original is deleted.
 */
class CertificateExportImportTest {

	@BeforeEach
	void login() {
		ContextManagerImpl.setCallerSubject(FileRegistry.createSubject("SKLMAdmin"));
	}

	@AfterEach
	void logout() {
		ContextManagerImpl.setCallerSubject(null);
	}

	@Test
	void exportedCertificateIsImported() throws Exception {
		KLMKeyStore keyStore = CertificateOperationServiceImplTest.serverKeyStore();
		CertificateOperationService service = ServiceFactory.getCertOperationService();
		// The current millisecond time keeps the alias unused across runs in the shared,
		// persistent key store.
		String alias = "e" + System.currentTimeMillis();
		service.generateSelfSignedCertificate(null, "3592", alias, "exported", null, "Acme", null, null, null, null, 30,
				keyStore, "RSA");
		KLMCertificate cert = service.searchCertificate(null, alias, keyStore);

		File file = new File(System.getProperty("java.io.tmpdir"), alias + ".cer");
		service.exportCertificate(null, file.getAbsolutePath(), "base64", cert.getUUID());
		// A base64 export is expected to start with the PEM certificate header line.
		assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("-----BEGIN CERTIFICATE-----"));
		service.destroyCertificate(null, cert);

		KLMCertificate imported = new KLMCertificate();
		// The i suffix makes the imported alias differ from the alias of the destroyed original.
		imported.setAlias(alias + "i");
		service.importCertificate(null, file.getAbsolutePath(), "base64", imported, keyStore, "DS8000");
		KLMCertificate found = service.searchCertificate(null, alias + "i", keyStore);
		assertEquals("exported", found.getSubjectNameComponents().get("cn"));
		assertEquals(ServiceFactory.getDeviceService().lookupDeviceType(null, "DS8000").getInstanceId(), found.getDeviceType());
	}
}
