/*
 * Base of the KMIP operation payloads, giving subclasses shared validation, duplicate-field
 * handling, unknown-tag handling and text rendering. Subclass parsing constructors call writeValue
 * before storing each field and call handleUnrecognized for tags they do not know. checkParsed is
 * the hook for field rules, and toString renders whatever getKMIPDataTypeObjects returns.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class KMIPPayload implements KMIPProtocolObject {
	private static Logger logger = Logger

	.getLogger(KMIPPayload.class.getName());
	protected ArrayList<KMIPMessageExtension> messageExtension;

	/**
	 * Turns the checked KMIPException from checkParsed into an unchecked IllegalArgumentException
	 * carrying the same message.
	 */
	public void checkInput() throws IllegalArgumentException {
		try {
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public void checkParsed() throws KMIPException {
	}

	public abstract boolean isRequest();

	public abstract ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException;

	public abstract int getOperation();

	/**
	 * The tag is turned into a readable name only when there is an old value to report, so the
	 * common first-write case skips the lookup.
	 */
	protected static boolean writeValue(Object old, int tag) throws KMIPException {
		if (old == null)
			return true;

		String name = Utilities.getTagAsString(tag);
		return writeValue(old, name);
	}

	/**
	 * Returns true when the caller may store the new value. When a value already exists, strict
	 * parsing throws; forgiving parsing logs an error and returns the overwrite setting, so false
	 * keeps the first value.
	 */
	protected static boolean writeValue(Object old, String name) throws KMIPException {
		if (old == null)
			return true;
		if (!KMIPMessage.isForgivingParse()) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					MessageFormat.format(Messages.getString("KMIPPayload.5"), name));
		}

		if (KMIPMessage.isOverwriteOldValue()) {
			logger.error(MessageFormat.format(Messages.getString("KMIPPayload.6"), name));
		} else
			logger.error(MessageFormat.format(Messages.getString("KMIPPayload.7"), name));

		return KMIPMessage.isOverwriteOldValue();
	}

	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object)
			throws KMIPException {
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}

	/**
	 * Labels the unknown field with the operation name followed by "request" or "response" before
	 * handing it to the shared config.
	 */
	protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown) throws KMIPException {
		String type = "request";
		if (!isRequest()) {
			type = "response";
		}

		String operation = Utilities.getEnumerationAsString(KMIP.TAG_OPERATION, getOperation());

		handleUnrecognized(context, unknown, MessageFormat.format("{0} {1}", new Object[] { operation, type }));
	}

	public String toString() {
		return toString(0);
	}

	/**
	 * A null or empty object list gives an empty string; if building the list or formatting
	 * throws, the one-line form is returned instead.
	 */
	public String toString(int level) {
		try {
			ArrayList<KMIPDataTypeObject> objects = getKMIPDataTypeObjects();
			if ((objects == null) || (objects.size() <= 0)) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < objects.size(); i++) {
				sb.append(Utilities.formatKMIPDataTypeObjectOutput(objects.get(i), level));
			}
			return sb.toString();
		} catch (Exception e) {
			return toOnelineString();
		}
	}

	public abstract String toOnelineString();
}
