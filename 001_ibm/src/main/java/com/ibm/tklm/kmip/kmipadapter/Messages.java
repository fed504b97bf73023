/*
 * Looks up texts by key in two resource bundles that are loaded once, when the class initialises.
 */
package com.ibm.tklm.kmip.kmipadapter;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.kmipadapter.messages"; //$NON-NLS-1$
	private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);
	private static final ResourceBundle NLS_RESOURCE_BUNDLE = ResourceBundle
			.getBundle(NLS_BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Tries the kmipadapter bundle first and then the NLS bundle; a key found in neither comes
	 * back wrapped in exclamation marks, such as !KMIPDispatcher.99!, instead of throwing.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException ex) {
			try {
				return NLS_RESOURCE_BUNDLE.getString(key);
			}catch(MissingResourceException e) {
				return '!' + key + '!';
			}
		}
	}
}
