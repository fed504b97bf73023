package com.ibm.tklm.common.exception;

/**
 * No device with the given serial number is known.
 */
public class DeviceNotFoundException extends KLMException {

	private static final long serialVersionUID = 1L;

	public DeviceNotFoundException() {
		super();
	}

	/**
	 * A message ID given here replaces MESSAGE_ID. The no-argument constructor leaves no message
	 * ID, so getMessage gives null.
	 */
	public DeviceNotFoundException(String messageID) {
		super(messageID);
	}

	public DeviceNotFoundException(String messageID, Object[] tokens) {
		super(messageID, tokens);
	}

	public DeviceNotFoundException(String messageID, Throwable cause) {
		super(messageID, cause);
	}

	public DeviceNotFoundException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, tokens, cause);
	}

	public DeviceNotFoundException(Throwable cause) {
		super(cause);
	}

	/** The message of this exception; its argument is the device serial number */
	public static final String MESSAGE_ID = "CTGKM0226E";

	/**
	 * @param tokens the device serial number
	 */
	public DeviceNotFoundException(Object[] tokens) {
		// The tokens become the message arguments; the serial number is expected as the first one.
		super(MESSAGE_ID, tokens);
	}

}
