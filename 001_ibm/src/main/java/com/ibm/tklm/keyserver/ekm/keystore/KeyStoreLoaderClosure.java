/*
 * Packs a certificate service and a certificate so a certificate search can run as a privileged
 * action.
 */
package com.ibm.tklm.keyserver.ekm.keystore;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.api.CertificateOperationService;

import java.security.PrivilegedExceptionAction;

class KeyStoreLoaderClosure implements PrivilegedExceptionAction {

	final KeyStoreLoader keyStoreLoader;
	final CertificateOperationService certService;
	final KLMCertificate klmCert;

	KeyStoreLoaderClosure(KeyStoreLoader _keyStoreLoader,
			CertificateOperationService _certService, KLMCertificate _klmCert) {
		keyStoreLoader = _keyStoreLoader;
		certService = _certService;
		klmCert = _klmCert;
	}

	@Override
	public Object run() throws Exception {
		// Passes null as the first search argument and the stored certificate as the second; the
		// result and any exception go to the caller.
		return certService.searchCertificates(null, klmCert);
	}
}
