package com.ibm.tklm.common.exception;

import java.util.Locale;

import com.ibm.tklm.common.nls.PropertyResource;

/**
 * Base exception of the key manager. It carries a message ID of the message bundle
 * com.ibm.tklm.messages (e.g. CTGKM0435E) and the {n} arguments of that message; its text is
 * read from the bundle in the wanted locale. A string that is not a bundle key is kept as the
 * text itself.
 */
public class KLMException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The bundle the message IDs belong to */
	public static final String MESSAGES = "com.ibm.tklm.messages.";

	private String messageID;

	private Object[] tokens;

	/**
	 * -1 means there is no error code. Only the (int, int, String) constructor sets the two codes.
	 */
	private int errorCode = -1;

	private int reasonCode = 0;

	/**
	 * When this is false, getMessage returns the text unchanged and skips the bundle lookup.
	 */
	private boolean isMessageID = true;

	/**
	 * With no message ID, getMessage falls back to Throwable's message, which is null here.
	 */
	public KLMException() {
		super();
	}

	/**
	 * @param messageID a message ID of the bundle, or a text
	 */
	public KLMException(String messageID) {
		super(messageID);
		this.messageID = messageID;
	}

	public KLMException(String messageID, Object[] tokens) {
		super(messageID);
		this.messageID = messageID;
		this.tokens = tokens;
	}

	public KLMException(String messageID, Throwable cause) {
		super(messageID, cause);
		this.messageID = messageID;
	}

	public KLMException(String messageID, Object[] tokens, Throwable cause) {
		super(messageID, cause);
		this.messageID = messageID;
		this.tokens = tokens;
	}

	/**
	 * @param message a message ID of the bundle, or when isMessageID is false a text that is given
	 *            back as it is, even if it equals a bundle key
	 * @param isMessageID whether message is a message ID
	 */
	public KLMException(String message, boolean isMessageID) {
		super(message);
		this.messageID = message;
		this.isMessageID = isMessageID;
	}

	/**
	 * Wraps a cause; a KLMException cause gives its message ID and arguments to this one.
	 */
	public KLMException(Throwable cause) {
		super(cause);
		// A KLMException cause passes on its ID and tokens, so both exceptions give the same text.
		// For any other cause, its localized message becomes the ID and is shown as it is when it
		// is not a bundle key.
		if (cause instanceof KLMException) {
			this.messageID = ((KLMException) cause).getMessageID();
			this.tokens = ((KLMException) cause).getTokens();
		} else if (cause != null) {
			this.messageID = cause.getLocalizedMessage();
		}
	}

	/**
	 * @param errorCode the error code (-1 when none)
	 * @param reasonCode the reason code
	 * @param message the text
	 */
	public KLMException(int errorCode, int reasonCode, String message) {
		super(message);
		// isMessageID stays true, so this text is still looked up as a bundle key first.
		this.messageID = message;
		this.errorCode = errorCode;
		this.reasonCode = reasonCode;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	/**
	 * @return the {n} arguments of the message
	 */
	public Object[] getTokens() {
		return tokens;
	}

	public void setTokens(Object[] tokens) {
		this.tokens = tokens;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	/**
	 * The text of the message in the default locale.
	 */
	@Override
	public String getMessage() {
		return getMessage(Locale.getDefault());
	}

	@Override
	public String getLocalizedMessage() {
		// Throwable.toString calls this, so printed exceptions show the bundle text.
		return getMessage();
	}

	/**
	 * The text of the message in the given locale, its arguments filled in. Without a message ID
	 * the text of the cause is given.
	 */
	public String getMessage(Locale locale) {
		if (messageID == null) {
			return super.getMessage();
		}
		if (!isMessageID) {
			return messageID;
		}
		PropertyResource pr = new PropertyResource(locale, MESSAGES);
		// An unknown key is returned without its arguments; the tokens are dropped.
		if (!pr.containsKey(messageID)) {
			return messageID;
		}
		return pr.getFormattedString(messageID, tokens);
	}

	public String getLocalizedMessage(Locale locale) {
		return getMessage(locale);
	}
}
