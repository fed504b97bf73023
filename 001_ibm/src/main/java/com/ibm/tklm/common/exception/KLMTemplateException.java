/*
 * Reports that a template class named in the configuration could not be loaded or created; it adds
 * nothing to KLMException, whose constructors it forwards to.
 */
package com.ibm.tklm.common.exception;

/**
 * A template (class named in the configuration) could not be loaded or created.
 */
public class KLMTemplateException extends KLMException {

	private static final long serialVersionUID = 1L;

	public KLMTemplateException() {
		super();
	}

	public KLMTemplateException(String messageID) {
		super(messageID);
	}

	public KLMTemplateException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public KLMTemplateException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public KLMTemplateException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	/**
	 * Wrapping a loading failure keeps that cause's localized message as the text.
	 */
	public KLMTemplateException(Throwable cause) {
		super(cause);
	}

}
