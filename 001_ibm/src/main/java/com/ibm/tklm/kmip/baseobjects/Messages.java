/*
 * Looks up display text by key, first in this package's bundle and then in a shared localized
 * bundle. Both bundles load at class initialization, so a missing bundle fails class loading.
 */
package com.ibm.tklm.kmip.baseobjects;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	
	private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.baseobjects.messages";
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
				// A key found in neither bundle comes back wrapped instead of throwing: "abc"
				// yields "!abc!".
				return '!' + key + '!';
			}
		}
	}
}
