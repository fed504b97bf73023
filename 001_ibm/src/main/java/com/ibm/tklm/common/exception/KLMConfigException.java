/*
 * Reports a missing or invalid configuration property; its constructors forward to KLMException,
 * so the text comes from the message bundle when the ID is a bundle key and is the ID itself
 * otherwise.
 */
package com.ibm.tklm.common.exception;

/**
 * A configuration property is missing or has a value that is not valid.
 */
public class KLMConfigException extends KLMException {

	private static final long serialVersionUID = 1L;

	public KLMConfigException() {
		super();
	}

	public KLMConfigException(String messageID) {
		super(messageID);
	}

	public KLMConfigException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public KLMConfigException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public KLMConfigException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public KLMConfigException(Throwable cause) {
		super(cause);
	}

}
