package com.ibm.sklm.server.migrate.v2v.common;

import java.io.File;

/**
 * Small helpers of the migration tools.
 */
public class Util {

	public static boolean isWindows() {
		String osName = System.getProperty("os.name");
		// A missing os.name counts as not Windows. The match ignores case, e.g. "Windows Server"
		// matches.
		return osName != null && osName.toLowerCase().startsWith("windows");
	}

	/**
	 * Turns a path into the '/' form, without a trailing separator, e.g. "C:\tip\" gives
	 * "C:/tip". A null path stays null.
	 */
	public static String formatPath(String path) {
		if (path == null) {
			return null;
		}
		// Both separators become '/', so a Windows path comes out the same on any platform.
		String formatted = path.trim().replace(File.separatorChar, '/').replace('\\', '/');
		// length > 1 keeps a lone "/" instead of emptying it; "C:/" still becomes "C:".
		while (formatted.length() > 1 && formatted.endsWith("/")) {
			formatted = formatted.substring(0, formatted.length() - 1);
		}
		return formatted;
	}
}
