/*
 * Reports that a key group has no key left to serve; all constructors forward to KLMException
 * unchanged.
 */
package com.ibm.tklm.common.exception;

/**
 * A key group holds no key that can be served next.
 */
public class NoKeyToServeException extends KLMException {

	private static final long serialVersionUID = 1L;

	public NoKeyToServeException() {
		super();
	}

	/**
	 * messageID may be a bundle key or plain text; a string that is not a key is shown as it is.
	 */
	public NoKeyToServeException(String messageID) {
		super(messageID);
	}

	public NoKeyToServeException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public NoKeyToServeException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public NoKeyToServeException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public NoKeyToServeException(Throwable cause) {
		super(cause);
	}

}
