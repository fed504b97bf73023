/*
 * Looks up localized messages in a resource bundle that is loaded once, when the class
 * initializes. A missing key comes back wrapped in exclamation marks instead of throwing, so key X
 * gives "!X!".
 */
package com.ibm.tklm.kmip.adapter;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages"; //$NON-NLS-1$

	private static final ResourceBundle NLS_RESOURCE_BUNDLE = ResourceBundle.getBundle(NLS_BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return NLS_RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
