package com.ibm.tklm.kmip.decoder;

/**
 * Thrown when received bytes cannot be decoded into a KMIP value tree.
 */
public class DecoderException extends Exception {

	/**
	 * Fixed serial version; change it only if the serialized form of this exception changes.
	 */
	private static final long serialVersionUID = 1L;

	public DecoderException(String message) {
		super(message);
	}

	public DecoderException(String message, Throwable cause) {
		super(message, cause);
	}

}
