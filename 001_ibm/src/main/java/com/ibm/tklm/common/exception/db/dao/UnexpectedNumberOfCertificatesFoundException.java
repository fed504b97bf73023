/*
 * Reports a certificate lookup whose count differs from the one expected; the thrower records both
 * counts through the setters, and getMessage turns them into an English text only when no message
 * ID was given.
 */
package com.ibm.tklm.common.exception.db.dao;

/**
 * A lookup found another number of certificates than expected.
 */
public class UnexpectedNumberOfCertificatesFoundException extends TklmDataStoreException {

	private static final long serialVersionUID = 1L;

	public UnexpectedNumberOfCertificatesFoundException() {
		super();
	}

	public UnexpectedNumberOfCertificatesFoundException(String messageID) {
		super(messageID);
	}

	public UnexpectedNumberOfCertificatesFoundException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public UnexpectedNumberOfCertificatesFoundException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public UnexpectedNumberOfCertificatesFoundException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public UnexpectedNumberOfCertificatesFoundException(Throwable cause) {
		super(cause);
	}

	/**
	 * Both counts start at 0 and are never checked against each other, so a thrower that skips a
	 * setter leaves a zero in the message.
	 */
	private int certificatesExpected;

	private int certificatesFound;

	public int getCertificatesExpected() {
		return certificatesExpected;
	}

	public void setCertificatesExpected(int certificatesExpected) {
		this.certificatesExpected = certificatesExpected;
	}

	public int getCertificatesFound() {
		return certificatesFound;
	}

	public void setCertificatesFound(int certificatesFound) {
		this.certificatesFound = certificatesFound;
	}

	@Override
	public String getMessage() {
		// Without a message ID, found 3 and expected 1 give "3 certificates found, 1 expected".
		return (getMessageID() != null) ? super.getMessage() : certificatesFound + " certificates found, "
				+ certificatesExpected + " expected";
	}

}
