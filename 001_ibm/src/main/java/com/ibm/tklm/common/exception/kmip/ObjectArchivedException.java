/*
 * Signals an operation on an archived object; all six constructors forward to KMIPException, and
 * as getMessage is not overridden, its text is the one KMIPException builds.
 */
package com.ibm.tklm.common.exception.kmip;

/**
 * The object is archived (KMIP Object Archived).
 */
public class ObjectArchivedException extends KMIPException {

	private static final long serialVersionUID = 1L;

	public ObjectArchivedException() {
		super();
	}

	public ObjectArchivedException(String messageID) {
		super(messageID);
	}

	public ObjectArchivedException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public ObjectArchivedException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public ObjectArchivedException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public ObjectArchivedException(Throwable cause) {
		super(cause);
	}

}
