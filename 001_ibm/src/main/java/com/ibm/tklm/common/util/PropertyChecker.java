package com.ibm.tklm.common.util;

import com.ibm.tklm.common.config.Config;

/**
 * Switches of the server configuration that many places test. A configuration that cannot be read
 * counts as both switches off.
 */
public class PropertyChecker {

	/** true: the server only serves reads (KMIP and REST refuse changes). */
	public static final String SYSTEM_READ_ONLY = "system.readonly";

	/** true: traces of KMIP messages show secret fields (key material) too. */
	public static final String DISPLAY_SECRET_TAGS = "debug.display.secret.tags";

	private PropertyChecker() {
	}

	public static boolean isSystemReadOnly() {
		return isTrue(SYSTEM_READ_ONLY);
	}

	public static boolean shouldDisplaySecretTags() {
		return isTrue(DISPLAY_SECRET_TAGS);
	}

	/**
	 * Returns false for a missing key, for any value other than "true" (case and surrounding
	 * spaces ignored), and when the configuration cannot be read.
	 */
	private static boolean isTrue(String key) {
		try {
			Object value = Config.getInstance().get(key);
			return value != null && value.toString().trim().equalsIgnoreCase("true");
		} catch (Exception e) {
			return false;
		}
	}
}
