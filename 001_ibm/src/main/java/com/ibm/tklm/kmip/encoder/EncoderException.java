package com.ibm.tklm.kmip.encoder;

/**
 * Thrown when a KMIP value tree cannot be encoded.
 */
public class EncoderException extends Exception {

	/**
	 * Fixed serial version; change it only if the serialized form of this exception changes.
	 */
	private static final long serialVersionUID = 1L;

	public EncoderException(String message) {
		super(message);
	}

	public EncoderException(String message, Throwable cause) {
		super(message, cause);
	}

}
