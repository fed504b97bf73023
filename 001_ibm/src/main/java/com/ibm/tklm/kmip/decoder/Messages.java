/*
 * Resolves decoder message keys against a package bundle, then against the shared NLS bundle, with
 * both loaded once at class initialization.
 */
package com.ibm.tklm.kmip.decoder;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.decoder.messages";
	private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	private static final ResourceBundle NLS_RESOURCE_BUNDLE = ResourceBundle.getBundle(NLS_BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException ex) {
			try {
				return NLS_RESOURCE_BUNDLE.getString(key);
			} catch (MissingResourceException e) {
				// When neither bundle has the key, the marked key "!key!" is returned rather than
				// an exception.
				return '!' + key + '!';
			}
		}
	}
}
