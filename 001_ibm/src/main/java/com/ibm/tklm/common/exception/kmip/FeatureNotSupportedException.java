/*
 * Thrown for a request feature the server lacks; its six constructors mirror those of
 * KMIPException and forward unchanged, so a message ID, its arguments and a cause can be combined
 * as needed.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * The request uses a feature the server does not support (KMIP Feature Not Supported).
 */
public class FeatureNotSupportedException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public FeatureNotSupportedException() {
		super();
	}

	public FeatureNotSupportedException(String messageID) {
		super(messageID);
	}

	public FeatureNotSupportedException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public FeatureNotSupportedException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public FeatureNotSupportedException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public FeatureNotSupportedException(Throwable cause) {
		super(cause);
	}

}
