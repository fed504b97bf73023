package com.ibm.tklm.common.exception.kmip;

import com.ibm.tklm.common.exception.KLMException;

/**
 * Base of the exceptions that the KMIP service answers with a KMIP result reason (see the subclasses); carries a message ID and its arguments like KLMException. Not the KMIP engine's com.ibm.tklm.kmip.KMIPException, which carries the reason itself.
 */
public class KMIPException extends com.ibm.tklm.common.exception.KLMException {

	/**
	 * Every constructor hands its arguments to the matching KLMException constructor. This class
	 * adds no state, so the subclass type alone tells which KMIP result reason applies.
	 */
	private static final long serialVersionUID = 1L;

	public KMIPException() {
		super();
	}

	public KMIPException(String messageID) {
		super(messageID);
	}

	public KMIPException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public KMIPException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public KMIPException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public KMIPException(Throwable cause) {
		super(cause);
	}

}
