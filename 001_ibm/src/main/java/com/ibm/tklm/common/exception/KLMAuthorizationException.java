package com.ibm.tklm.common.exception;

/**
 * The caller is not allowed to do the operation (message ID and arguments as in KLMException).
 */
public class KLMAuthorizationException extends KLMException {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructors add no state; the caller supplies the message ID and arguments that
	 * describe the refused operation.
	 */
	public KLMAuthorizationException() {
		super();
	}

	public KLMAuthorizationException(String messageID) {
		super(messageID);
	}

	public KLMAuthorizationException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public KLMAuthorizationException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public KLMAuthorizationException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public KLMAuthorizationException(Throwable cause) {
		super(cause);
	}

}
