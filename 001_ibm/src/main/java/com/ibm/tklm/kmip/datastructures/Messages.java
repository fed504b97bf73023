/*
 * Looks up message text by key, first in this package's bundle and then in the shared NLS bundle.
 * Both bundles load when the class initializes.
 */
package com.ibm.tklm.kmip.datastructures;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.datastructures.messages";
	private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages";
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	private static final ResourceBundle NLS_RESOURCE_BUNDLE = ResourceBundle.getBundle(NLS_BUNDLE_NAME);

	private Messages() {
		// default constructor
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException ex) {
			try {
				return NLS_RESOURCE_BUNDLE.getString(key);
			} catch (MissingResourceException e) {
				// A key found in neither bundle comes back wrapped in exclamation marks, so "X"
				// yields "!X!" instead of throwing.
				return '!' + key + '!';
			}
		}
	}
}
