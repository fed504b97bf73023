/*
 * Reports that a certificate cannot be deleted or changed while devices use it, and can carry
 * those devices so the caller can name them.
 */
package com.ibm.tklm.common.exception.db.dao;

import java.util.Collection;
import com.ibm.tklm.common.vobjects.KLMDevice;

/**
 * The certificate cannot be deleted or changed while devices use it.
 */
public class CertificateAttachedToDeviceException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public CertificateAttachedToDeviceException() {
		super();
	}

	public CertificateAttachedToDeviceException(String messageID) {
		super(messageID);
	}

	public CertificateAttachedToDeviceException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public CertificateAttachedToDeviceException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public CertificateAttachedToDeviceException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public CertificateAttachedToDeviceException(Throwable cause) {
		super(cause);
	}

	/**
	 * No constructor fills it; the setter stores the caller's collection reference without
	 * copying, and the getter hands back that same collection, so it is null until set.
	 */
	private Collection<KLMDevice> devicesAttached;

	public Collection<KLMDevice> getDevicesAttached() {
		return devicesAttached;
	}

	public void setDevicesAttached(Collection<KLMDevice> devicesAttached) {
		this.devicesAttached = devicesAttached;
	}

}
