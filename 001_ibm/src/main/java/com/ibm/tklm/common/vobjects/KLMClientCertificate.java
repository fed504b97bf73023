/*
 * Extends the certificate value object with a pending flag and the date it became pending.
 * getCertificate returns the same X509 material the base class holds.
 */
package com.ibm.tklm.common.vobjects;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A client certificate waiting for the administrator's trust decision (pending trust).
 */
public class KLMClientCertificate extends KLMCertificate {

	private static final long serialVersionUID = -4129707254624480716L;

	/**
	 * False until setClientPending is called; isPending reports it.
	 */
	private boolean clientPending = false;
	/**
	 * Null until set; setClientPending does not fill it in.
	 */
	private Date pendingDate = null;

	public X509Certificate getCertificate() {
		return getCertificateMaterial();
	}

	public boolean isPending() {
		return clientPending;
	}

	public void setClientPending(boolean clientPending) {
		this.clientPending = clientPending;
	}

	public Date getPendingDate() {
		return pendingDate;
	}

	public void setPendingDate(Date pendingDate) {
		this.pendingDate = pendingDate;
	}
}
