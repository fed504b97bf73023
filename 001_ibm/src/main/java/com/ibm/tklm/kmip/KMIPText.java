package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;

/**
 * Texts shared by the message parts: field names (keys "KMIPText.FIELD_...") and the error and
 * log texts built from them. An argument that is not a "KMIPText." key is used as it is.
 */
public class KMIPText {

	private static final String KEY_PREFIX = "KMIPText."; //$NON-NLS-1$

	private KMIPText() {
	}

	/**
	 * Returns the display name of a field key, or the argument itself when it is not a key.
	 */
	public static String getFieldName(String key) {
		// Only prefixed keys are looked up in the messages. Null or a literal name is returned
		// unchanged, so callers may pass plain names.
		if (key != null && key.startsWith(KEY_PREFIX)) {
			return Messages.getString(key);
		}
		return key;
	}

	public static String getErrorFieldIsNull(String key) {
		return MessageFormat.format(Messages.getString("KMIPText.ERROR_FIELD_IS_NULL"), getFieldName(key)); //$NON-NLS-1$
	}

	public static String getErrorStructureIsNull(String key) {
		return MessageFormat.format(Messages.getString("KMIPText.ERROR_STRUCTURE_IS_NULL"), getFieldName(key)); //$NON-NLS-1$
	}

	public static String getErrorStructureIsEmpty(String key) {
		return MessageFormat.format(Messages.getString("KMIPText.ERROR_STRUCTURE_IS_EMPTY"), getFieldName(key)); //$NON-NLS-1$
	}

	public static String mustBeSpecified(String key) {
		return MessageFormat.format(Messages.getString("KMIPText.MUST_BE_SPECIFIED"), getFieldName(key)); //$NON-NLS-1$
	}

	/**
	 * The fields are listed comma separated in the order given.
	 */
	public static String mustAllBeSpecified(String... keys) {
		StringBuilder sb = new StringBuilder();
		// Example: two keys whose names are A and B give "A, B" as the single argument of the
		// message.
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				sb.append(", "); //$NON-NLS-1$
			}
			sb.append(getFieldName(keys[i]));
		}
		return MessageFormat.format(Messages.getString("KMIPText.MUST_ALL_BE_SPECIFIED"), sb.toString()); //$NON-NLS-1$
	}

	public static String getParsedObjectIsNullText() {
		return Messages.getString("KMIPText.PARSED_OBJECT_IS_NULL"); //$NON-NLS-1$
	}

	/**
	 * Debug text logged when a payload parser starts; the operation is shown by its enumeration
	 * name (tag 0x42005C), or in hex when it has none.
	 */
	public static String getPayloadParsingLogText(Integer operation, boolean isRequest) {
		String opName = null;
		// A null operation leaves opName null, which MessageFormat writes as the text null.
		if (operation != null) {
			opName = Utilities.getEnumerationAsString(KMIP.TAG_OPERATION, operation.intValue());
			if (opName == null) {
				// An operation code with no enumeration name is still logged, in hex.
				opName = Utilities.intToHex(operation.intValue());
			}
		}
		String key = isRequest ? "KMIPText.PARSING_REQUEST_PAYLOAD" : "KMIPText.PARSING_RESPONSE_PAYLOAD"; //$NON-NLS-1$ //$NON-NLS-2$
		return MessageFormat.format(Messages.getString(key), opName);
	}

}
