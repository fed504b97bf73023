/*
 * Resolves message keys for this package by looking first in its own bundle and then in the shared
 * NLS bundle. If neither has the key, it returns the key wrapped in exclamation marks, so a
 * missing text never throws.
 */
package com.ibm.tklm.kmip.managedobjects;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.managedobjects.messages"; //$NON-NLS-1$
	private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages"; //$NON-NLS-1$

	/**
	 * Both bundles load during class initialization, so a missing bundle makes the class fail to
	 * initialize.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	private static final ResourceBundle NLS_RESOURCE_BUNDLE = ResourceBundle.getBundle(NLS_BUNDLE_NAME);
	  
	private Messages() {}

	public static String getString(final String key) {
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
