package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPCredential;

/**
 * State shared by the dispatcher, adapter and service while one request message is processed:
 * the request header, the client identification and the ID placeholder carried from one batch
 * item to the next. A new instance is made (public no-argument constructor) for each message.
 */
public class KMIPSessionContext {

	protected KMIPMessage message;
	protected KMIPHeader header;
	protected KMIPClientIdentification clientIdentification;
	protected String placeholder;

	public KMIPSessionContext() {
	}

	public void init(KMIPMessage aMessage, KMIPClientIdentification aClientIdentification) {
		message = aMessage;
		header = (aMessage == null) ? null : aMessage.getHeader();
		clientIdentification = aClientIdentification;
		// The placeholder is cleared so that an ID from an earlier message never carries into this
		// one.
		placeholder = null;
	}

	public KMIPHeader getHeader() {
		return header;
	}

	public KMIPClientIdentification getClientIdentification() {
		return clientIdentification;
	}

	/**
	 * The header's Batch Error Continuation Option, or the header default (2, stop) when absent.
	 */
	public int getBatchErrorContinuation() {
		// Without a header the class default applies; a header lacking the option supplies its own
		// default.
		if (header == null) {
			return KMIPHeader.DEFAULT_BATCH_ERROR_CONTINUATION;
		}
		Integer option = header.getBatchErrorContinuationOption();
		if (option == null) {
			return header.getDefaultBatchErrorContinuationOption();
		}
		return option.intValue();
	}

	/**
	 * True when the request header sets the Asynchronous Indicator.
	 */
	public boolean clientSupportsAsynchronous() {
		return header != null && header.isAsynchronous();
	}

	/**
	 * The batch items are processed one after the other, so the ID placeholder can be used
	 * unless the client explicitly allowed unordered processing (Batch Order Option false).
	 */
	public boolean canUsePlaceholder() {
		// No header counts as ordered processing. Only an explicit false disables the placeholder.
		if (header == null) {
			return true;
		}
		Boolean order = header.getBatchOrderOption();
		return order == null || order.booleanValue();
	}

	public void setPlaceholder(String aPlaceholder) {
		placeholder = aPlaceholder;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	/**
	 * The credential of the request header's Authentication, or null.
	 */
	public KMIPCredential getCredential() {
		if (header == null) {
			return null;
		}
		return header.getAuthenticationCredential();
	}

}
