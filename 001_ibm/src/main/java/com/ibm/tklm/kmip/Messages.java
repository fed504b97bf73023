package com.ibm.tklm.kmip;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class for returning text messages, or the key marked with '!' if
 * the resource can not be found.
 */
public class Messages {
	/* bundle location */
	private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.messages"; //$NON-NLS-1$
	/**
	 * Fallback bundle, used when a key is missing from the primary one.
	 */
	private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages"; //$NON-NLS-1$

	/**
	 * The resource bundles
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);
	/**
	 * Both bundles load during class initialisation; if either is missing, the class cannot be
	 * used at all.
	 */
	private static final ResourceBundle NLS_RESOURCE_BUNDLE = ResourceBundle
			.getBundle(NLS_BUNDLE_NAME);

	private Messages() {

	}

	/**
	 * Returns a message from the resource files.
	 * 
	 * @param key the resource key to get the message for
	 * @return the message for the resource id
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException ex) {
			try {
				return NLS_RESOURCE_BUNDLE.getString(key);
			} catch (MissingResourceException e) {
				// When a key is missing from both bundles, "!key!" is returned instead of
				// throwing.
				return '!' + key + '!';
			}
		}
	}

}
