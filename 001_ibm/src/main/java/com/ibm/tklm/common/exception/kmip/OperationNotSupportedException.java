/*
 * Raised for an operation the server does not implement; it adds nothing to KMIPException beyond
 * its type, and it is distinct from FeatureNotSupportedException, which covers request features
 * rather than whole operations.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * The operation is not supported (KMIP Operation Not Supported).
 */
public class OperationNotSupportedException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public OperationNotSupportedException() {
		super();
	}

	public OperationNotSupportedException(String messageID) {
		super(messageID);
	}

	public OperationNotSupportedException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public OperationNotSupportedException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public OperationNotSupportedException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public OperationNotSupportedException(Throwable cause) {
		super(cause);
	}

}
