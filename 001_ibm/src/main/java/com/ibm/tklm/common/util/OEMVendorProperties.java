package com.ibm.tklm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * The vendor properties (bundle com.ibm.tklm.common.util.vendordata): branding and whether licence
 * counting is on. Without the bundle, no vendor property is set and licensing is off.
 */
public class OEMVendorProperties {

	public static final String BUNDLE_NAME = "com.ibm.tklm.common.util.vendordata";
	public static final String LICENSE_ENABLED = "license_enabled";
	public static final String LICENSE_COUNT_DEVICE_TYPES = "license_count_device_types";

	private OEMVendorProperties() {
	}

	/**
	 * The value of a vendor property.
	 * 
	 * @throws MissingResourceException
	 *             when the bundle or the property does not exist
	 */
	public static String getPropertyValue(String key) throws MissingResourceException {
		// Looked up in the default locale. A missing bundle or key throws rather than returning
		// null.
		return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
	}

	private static String getOptional(String key) {
		try {
			return getPropertyValue(key);
		} catch (MissingResourceException e) {
			// A missing bundle or key reads as null, so callers treat the property as not set.
			return null;
		}
	}

	public static boolean isLicenseEnabled() {
		String value = getOptional(LICENSE_ENABLED);
		// Only "true", in any case and with surrounding spaces allowed, turns licensing on.
		return value != null && value.trim().equalsIgnoreCase("true");
	}

	/** The device groups whose devices are counted against licences, or null if none is named. */
	public static String[] getLicenseCountDeviceTypes() {
		String value = getOptional(LICENSE_COUNT_DEVICE_TYPES);
		if (value == null) {
			return null;
		}
		List<String> types = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(value, ",; ");
		while (st.hasMoreTokens()) {
			types.add(st.nextToken());
		}
		// A value of separators only, e.g. " ; ", gives null, the same as a missing property.
		return types.isEmpty() ? null : types.toArray(new String[types.size()]);
	}
}
