/*
 * Looks up message texts by key, first in the attributes bundle and then in the shared NLS bundle.
 * When neither bundle holds the key, it returns the key wrapped in exclamation marks, so a missing
 * text shows up in output instead of throwing.
 */
package com.ibm.tklm.kmip.attributes;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.attributes.messages"; //$NON-NLS-1$

	private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages"; //$NON-NLS-1$

	private final static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private final static ResourceBundle NLS_RESOURCE_BUNDLE = ResourceBundle.getBundle(NLS_BUNDLE_NAME);

	private Messages() {
		// Cannot be instantiated
	}

	public static String getString(String key) {
		try {

			return RESOURCE_BUNDLE.getString(key);

		} catch (MissingResourceException ex) {

			try {

				return NLS_RESOURCE_BUNDLE.getString(key);
			} catch (MissingResourceException e) {
				return '!' + key + '!';
			}

		}
	}

}
