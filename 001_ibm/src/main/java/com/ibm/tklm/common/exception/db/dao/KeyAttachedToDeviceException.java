/*
 * Signals that a key change is refused because devices still reference the key; the six
 * constructors pass their arguments unchanged to TklmDataStoreException, and the thrower may
 * attach the devices concerned.
 */
package com.ibm.tklm.common.exception.db.dao;

import java.util.Collection;

import com.ibm.tklm.common.vobjects.KLMDevice;

/**
 * The key cannot be deleted or changed while devices use it.
 */
public class KeyAttachedToDeviceException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	private Collection<KLMDevice> devicesAttached;

	public KeyAttachedToDeviceException() {
		super();
	}

	public KeyAttachedToDeviceException(String messageID) {
		super(messageID);
	}

	public KeyAttachedToDeviceException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public KeyAttachedToDeviceException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public KeyAttachedToDeviceException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public KeyAttachedToDeviceException(Throwable cause) {
		super(cause);
	}

	/**
	 * Stores the reference as given, without copying it, so later changes to the caller's
	 * collection show through; null is accepted.
	 */
	public void setDevicesAttached(Collection<KLMDevice> devicesAttached) {
		this.devicesAttached = devicesAttached;
	}

}
