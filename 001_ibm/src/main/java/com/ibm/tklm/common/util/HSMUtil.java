package com.ibm.tklm.common.util;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;

/**
 * Whether the server uses a hardware security module: it does when the configuration names a
 * PKCS#11 configuration (pkcs11.config).
 */
public class HSMUtil {

	public static final String PKCS11_CONFIG = "pkcs11.config";

	private HSMUtil() {
	}

	public static boolean isHSMEnabled() throws KLMException {
		Object value = Config.getInstance().get(PKCS11_CONFIG);
		// A value of only whitespace counts as unset; a value that is not a String is judged by
		// its toString.
		return value != null && value.toString().trim().length() > 0;
	}
}
