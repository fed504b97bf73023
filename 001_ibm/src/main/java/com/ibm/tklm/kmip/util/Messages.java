/*
 * Looks up message text by key, first in the util bundle and then in the NLS bundle; both bundles
 * load once when the class initializes, so a missing bundle makes class loading fail.
 */
package com.ibm.tklm.kmip.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.util.messages"; //$NON-NLS-1$
	private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages";
	
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);
	private static final ResourceBundle NLS_RESOURCE_BUNDLE = ResourceBundle
			.getBundle(NLS_BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException ex) {
			try {
				return NLS_RESOURCE_BUNDLE.getString(key);
			} catch (MissingResourceException e) {
				// When neither bundle has the key, the key is returned between exclamation marks
				// instead of throwing, so "abc" gives "!abc!".
				return '!' + key + '!';
			}
		}
	}

}
