/*
 * Looks up message text for a key in the stub's own bundle first, then in the shared NLS bundle.
 */
package com.ibm.tklm.kmip.stub;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages  {
    private static final String BUNDLE_NAME = "com.ibm.tklm.kmip.stub.messages"; //$NON-NLS-1$
	private static final String NLS_BUNDLE_NAME = "com.ibm.tklm.kmip.msg.nls.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);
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
				// If neither bundle has the key, the key wrapped in exclamation marks is returned
				// instead of an exception, so a missing key KMIPStub.4 shows up as !KMIPStub.4!.
				return '!' + key + '!';
			}
        }
    }
}
