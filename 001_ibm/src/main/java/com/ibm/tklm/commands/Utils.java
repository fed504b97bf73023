package com.ibm.tklm.commands;

import com.ibm.tklm.common.exception.KLMException;

/**
 * Checks of command and request parameters.
 */
public class Utils {

	/** The longest alias accepted, counted without surrounding spaces. */
	public static final int MAX_ALIAS_LENGTH = 256;

	private Utils() {
	}

	/** True when the value is null or only spaces. */
	public static boolean isEmptyOrNull(String value) {
		// trim drops every character up to U+0020, so tabs and line breaks also count as empty.
		return value == null || value.trim().length() == 0;
	}

	public static void checkAliasLength(String alias) throws KLMException {
		// A null alias passes. The limit is on the trimmed length, so 256 characters plus
		// surrounding spaces pass and 257 do not.
		if (alias != null && alias.trim().length() > MAX_ALIAS_LENGTH) {
			throw new KLMException("CTGKS0072E", new Object[] { alias });
		}
	}
}
