/*
 * Looks up message text by key, first in the transport bundle and then in the NLS bundle, and
 * returns the key wrapped in exclamation marks when neither has it. Both bundles load with the
 * class, so a missing bundle fails class initialization.
 */
package com.ibm.tklm.kmip.transport;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.transport.messages"; //$NON-NLS-1$
	private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages"; //$NON-NLS-1$
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	private static final ResourceBundle NLS_RESOURCE_BUNDLE = ResourceBundle.getBundle(NLS_BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException ex) {
			// try with nls
		}
		try {
			return NLS_RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
