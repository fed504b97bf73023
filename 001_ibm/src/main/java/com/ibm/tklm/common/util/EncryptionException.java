/*
 * Carries either a message ID or the underlying security or I/O exception through KLMException to
 * whoever called the EncryptionManager.
 */
package com.ibm.tklm.common.util;

import com.ibm.tklm.common.exception.KLMException;

/**
 * Encrypting or decrypting with the EncryptionManager failed.
 */
public class EncryptionException extends KLMException {

	private static final long serialVersionUID = 4270329566011736614L;

	public EncryptionException(String messageID) {
		super(messageID);
	}

	public EncryptionException(Throwable cause) {
		super(cause);
	}
}
