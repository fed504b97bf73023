/*
 * Runs a certificate search against a template certificate as a PrivilegedExceptionAction. The
 * template and service are fixed at construction, and run returns whatever searchCertificates
 * yields.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.api.CertificateOperationService;

import java.security.PrivilegedExceptionAction;

/**
 * The certificates matching the template.
 */
class SearchCertificatesAction implements PrivilegedExceptionAction {

	final KeyGroupManager keyGroupManager;
	final CertificateOperationService certService;
	final KLMCertificate klmCert;

	SearchCertificatesAction(KeyGroupManager _keyGroupManager, CertificateOperationService _certService, KLMCertificate _klmCert) {
		keyGroupManager = _keyGroupManager;
		certService = _certService;
		klmCert = _klmCert;
	}

	@Override
	public Object run() throws Exception {
		// The template object itself is passed, so changing its fields before run executes changes
		// what is searched.
		return certService.searchCertificates(null, klmCert);
	}
}
