/*
 * Looks up message text by key, first in the payloads bundle and then in the shared NLS bundle.
 */
package com.ibm.tklm.kmip.payloads;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
		
	private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.payloads.messages";
	private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages";

	/**
	 * Both bundles load during class initialization, so a missing bundle makes the whole class
	 * fail to initialize instead of failing a single lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	private static final ResourceBundle NLS_RESOURCE_BUNDLE = ResourceBundle.getBundle(NLS_BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// fall back to the NLS bundle
		}
		try {
			return NLS_RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A key missing from both bundles yields the key wrapped in exclamation marks, such as
			// "!foo!", instead of an exception.
			return '!' + key + '!';
		}
	}

}
