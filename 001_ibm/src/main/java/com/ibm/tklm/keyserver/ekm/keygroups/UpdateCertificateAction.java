/*
 * Applies a certificate object's fields to the stored certificate it names, as a
 * PrivilegedExceptionAction. run reads the UUID from that same object and passes both to
 * updateCertificate.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.api.CertificateOperationService;

import java.security.PrivilegedExceptionAction;

/**
 * Writes the changes (the device type) to the certificate with the template's UUID.
 */
class UpdateCertificateAction implements PrivilegedExceptionAction {

	final KeyGroupManager keyGroupManager;
	final CertificateOperationService certService;
	final KLMCertificate klmCert;

	UpdateCertificateAction(KeyGroupManager _keyGroupManager, CertificateOperationService _certService, KLMCertificate _klmCert) {
		keyGroupManager = _keyGroupManager;
		certService = _certService;
		klmCert = _klmCert;
	}

	@Override
	public Object run() throws Exception {
		// One object serves as both the lookup key and the changes, so its UUID must already be
		// set when run executes.
		certService.updateCertificate(null, klmCert.getUUID(), klmCert);
		// The null return only marks completion; failures surface as exceptions.
		return null;
	}
}
