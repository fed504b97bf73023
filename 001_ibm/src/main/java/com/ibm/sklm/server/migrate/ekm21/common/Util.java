package com.ibm.sklm.server.migrate.ekm21.common;

/**
 * Small helpers of the tape-key migration backup.
 */
public class Util {

	public static boolean isWindows() {
		String osName = System.getProperty("os.name");
		// Case-insensitive prefix test; an unset os.name counts as not Windows.
		return osName != null && osName.toLowerCase().startsWith("windows");
	}
}
