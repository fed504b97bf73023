/*
 * Resolves message text by key, trying the proxy bundle first and the shared NLS bundle second;
 * both bundles load once, when the class initialises.
 */
package com.ibm.tklm.kmip.proxy;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.proxy.messages"; //$NON-NLS-1$
	private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages";  //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME);
	private static final ResourceBundle NLS_RESOURCE_BUNDLE = ResourceBundle.getBundle( NLS_BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException ex) {
			try {
				return NLS_RESOURCE_BUNDLE.getString(key);
			} catch (MissingResourceException e) {
				// A key missing from both bundles is returned marked instead of throwing: key abc
				// yields !abc!.
				return '!' + key + '!';
			}
		}
	}
}
