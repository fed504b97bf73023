package com.ibm.tklm.common.exception;

/**
 * A read or write lock of the key manager could not be taken.
 */
public class KLMLockException extends KLMException {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructors only forward to KLMException; a cause wrapped here keeps its own message
	 * ID.
	 */
	public KLMLockException() {
		super();
	}

	public KLMLockException(String messageID) {
		super(messageID);
	}

	public KLMLockException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public KLMLockException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public KLMLockException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public KLMLockException(Throwable cause) {
		super(cause);
	}

}
