/*
 * Looks up message text by key, first in the encoder bundle and then in the shared NLS bundle,
 * both loaded once when the class is initialized.
 */
package com.ibm.tklm.kmip.encoder;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages
 * 
 * 
 * Messages - used by NLS message retrieval
 * 
 * 
 *
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.encoder.messages"; //$NON-NLS-1$

    private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
	    .getBundle(BUNDLE_NAME);

    private static final ResourceBundle NLS_RESOURCE_BUNDLE = ResourceBundle
	    .getBundle(NLS_BUNDLE_NAME);

    private Messages() {
    }

    /**
     * A key found in neither bundle is returned wrapped in '!', e.g. "X" gives "!X!", instead of
     * throwing.
     */
    public static String getString(String key) {
	try {
	    return RESOURCE_BUNDLE.getString(key);
	} catch (MissingResourceException ex) {
	    // let's try the other one
	}

	try {
	    return NLS_RESOURCE_BUNDLE.getString(key);
	} catch (MissingResourceException e) {
	    return '!' + key + '!';
	}
    }
}
