/*
 * Tests certificate generation, update and search against one key store that this and other test
 * classes share through serverKeyStore. Each test sets the caller subject first and clears it
 * afterwards, and builds its alias from the current millisecond time so repeated runs do not
 * collide in the store. One test updates a self-signed certificate's description and trust, then
 * finds it in the private-key search for its own device type only. Another shows that a second
 * certificate request under a used alias is refused while the first keeps its subject. The third
 * sets a destroy date one day past the stored deactivation date.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.Collection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerImpl;
import com.ibm.ws.security.registry.FileRegistry;

/**
 * A self-signed certificate is created for a device group, found by the group's search
 * updated, with its subject and private key, and kept out of another group.
 */
class CertificateOperationServiceImplTest {

	/**
	 * Shared set-up: it fixes the configuration root, installs the JCE provider and obtains the
	 * server instance. It registers a jceks key store file under the config root only when no key
	 * store is listed yet, so repeated calls reuse the store. The returned object carries only the
	 * store name.
	 */
	static KLMKeyStore serverKeyStore() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		com.ibm.crypto.provider.IBMJCE.install();
		ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
		KeyStoreService kss = ServiceFactory.getKeyStoreService();
		if (kss.listKeyStores(null).isEmpty()) {
			File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
			kss.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
		}
		KLMKeyStore keyStore = new KLMKeyStore();
		keyStore.setKeyStoreName("defaultKeyStore");
		return keyStore;
	}

	@BeforeEach
	void login() {
		ContextManagerImpl.setCallerSubject(FileRegistry.createSubject("SKLMAdmin"));
	}

	@AfterEach
	void logout() {
		ContextManagerImpl.setCallerSubject(null);
	}

	@Test
	void selfSignedCertificateIsUpdatedAndListedInItsGroup() throws Exception {
		KLMKeyStore keyStore = serverKeyStore();
		CertificateOperationService service = ServiceFactory.getCertOperationService();
		String alias = "c" + System.currentTimeMillis();
		service.generateSelfSignedCertificate(null, "3592", alias, "drive cert", "Tape", "Acme", null, null, null, "US", 365,
				keyStore, "RSA");

		KLMCertificate created = service.searchCertificate(null, alias, keyStore);
		KLMCertificate changes = new KLMCertificate();
		changes.setDescription("default");
		// Only description and trust are set on the change object; the checks below confirm both
		// were applied while the subject stayed as generated.
		changes.setTrusted(KLMCertificate.TRUSTED);
		service.updateCertificate(null, created.getUUID(), changes);

		KLMCertificate template = new KLMCertificate();
		// The search template holds only the device type's instance ID, found by looking the type
		// up by name.
		template.setDeviceType(ServiceFactory.getDeviceService().lookupDeviceType(null, "3592").getInstanceId());
		KLMCertificate found = null;
		// Keeps the last result whose alias matches; found stays null if none does.
		for (KLMCertificate c : service.searchCertificatesWithPrivateKey(null, template)) {
			found = alias.equals(c.getAlias()) ? c : found;
		}
		assertEquals("Tape", found.getSubjectNameComponents().get("ou"));
		assertEquals("Acme", found.getSubjectNameComponents().get("o"));
		// getHasPrivateKey returns a list, and only its first element is compared with
		// HAS_PRIVATE_KEY.
		assertEquals(KLMCertificate.HAS_PRIVATE_KEY, found.getHasPrivateKey().get(0).intValue());
		assertEquals("default", found.getDescription());
		assertEquals(KLMCertificate.TRUSTED.intValue(), found.getTrusted());

		KLMCertificate other = new KLMCertificate();
		// A search under a different device type must not return the new certificate; a null
		// result is treated as an empty one.
		other.setDeviceType(ServiceFactory.getDeviceService().lookupDeviceType(null, "SSLSERVER").getInstanceId());
		Collection<KLMCertificate> ssl = service.searchCertificatesWithPrivateKey(null, other);
		for (KLMCertificate c : ssl == null ? java.util.Collections.<KLMCertificate>emptyList() : ssl) {
			assertFalse(alias.equals(c.getAlias()));
		}
	}

	@Test
	void certificateRequestUnderAUsedAliasIsRefused() throws Exception {
		KLMKeyStore keyStore = serverKeyStore();
		CertificateOperationService service = ServiceFactory.getCertOperationService();
		String alias = "r" + System.currentTimeMillis();
		service.generateCertRequest(null, "3592", alias, "defaultKeyStore", "one", null, null, null, null, null, null, 365,
				keyStore, "RSA");
		// The second request reuses the alias with a different common name and must throw with the
		// expected message ID.
		KLMException e = assertThrows(KLMException.class, () -> service.generateCertRequest(null, "3592", alias,
				"defaultKeyStore", "two", null, null, null, null, null, null, 365, keyStore, "RSA"));
		assertEquals("CTGKM0592E", e.getMessageID());
		// The stored entry still has the first request's common name, so the refused request
		// changed nothing.
		assertEquals("one", service.searchCertificate(null, alias, keyStore).getSubjectNameComponents().get("cn"));
	}

	/** A later destroy date is set on a certificate that keeps its stored expiry. */
	@Test
	void destroyDateIsSetAfterStoredExpiry() throws Exception {
		KLMKeyStore keyStore = serverKeyStore();
		CertificateOperationService service = ServiceFactory.getCertOperationService();
		String alias = "d" + System.currentTimeMillis();
		service.generateSelfSignedCertificate(null, "3592", alias, "drive cert", null, null, null, null, null, null, 365,
				keyStore, "RSA");
		KLMCertificate created = service.searchCertificate(null, alias, keyStore);
		KLMCertificate changes = new KLMCertificate();
		// One day is 86,400,000 ms, so the destroy date falls exactly one day after the
		// deactivation date read back from the store.
		java.util.Date destroy = new java.util.Date(created.getDeactivationDate().getTime() + 86400000L);
		changes.setDestroyDate(destroy);
		service.updateCertificate(null, created.getUUID(), changes);
		// Compares whole seconds by dividing both times by 1000, so any sub-second part is dropped
		// first; for example 12,345,678 ms gives 12,345.
		assertEquals(destroy.getTime() / 1000, service.searchCertificate(null, alias, keyStore).getDestroyDate().getTime() / 1000);
	}
}
