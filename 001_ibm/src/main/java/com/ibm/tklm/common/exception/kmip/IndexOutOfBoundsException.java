/*
 * Reports an attribute index outside the valid range; it is unrelated to
 * java.lang.IndexOutOfBoundsException, and within this package the simple name means this class,
 * so catching the JDK one needs its qualified name.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * An attribute index is out of range (KMIP Index Out Of Bounds).
 */
public class IndexOutOfBoundsException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public IndexOutOfBoundsException() {
		super();
	}

	public IndexOutOfBoundsException(String messageID) {
		super(messageID);
	}

	public IndexOutOfBoundsException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public IndexOutOfBoundsException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public IndexOutOfBoundsException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public IndexOutOfBoundsException(Throwable cause) {
		super(cause);
	}

}
