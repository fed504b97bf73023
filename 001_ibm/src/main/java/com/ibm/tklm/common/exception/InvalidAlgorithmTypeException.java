package com.ibm.tklm.common.exception;

/**
 * The certificate's key algorithm is not one the usage (device type) allows.
 */
public class InvalidAlgorithmTypeException extends KLMException {

	private static final long serialVersionUID = 1L;

	public InvalidAlgorithmTypeException() {
		super();
	}

	/**
	 * Any message ID can be given here; only the tokens constructor below ties the exception to
	 * MESSAGE_ID and the usage name.
	 */
	public InvalidAlgorithmTypeException(String messageID) {
		super(messageID);
	}

	public InvalidAlgorithmTypeException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public InvalidAlgorithmTypeException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public InvalidAlgorithmTypeException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public InvalidAlgorithmTypeException(Throwable cause) {
		super(cause);
	}

	/** The message of this exception; its argument is the usage (device type) name */
	public static final String MESSAGE_ID = "CTGKM0260E";

	/**
	 * @param tokens the usage (device type) name
	 */
	public InvalidAlgorithmTypeException(Object[] tokens) {
		// The tokens fill the message's arguments; the usage name goes first.
		super(MESSAGE_ID, tokens);
	}

}
