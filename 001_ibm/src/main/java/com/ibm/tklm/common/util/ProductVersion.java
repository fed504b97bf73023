package com.ibm.tklm.common.util;

import java.util.StringTokenizer;

/**
 * A product version "major.minor.mod.fix"; missing or non-numeric parts count as 0.
 */
public class ProductVersion implements Comparable<ProductVersion> {

	private final int[] parts = new int[4];

	public ProductVersion(String version) {
		if (version == null) {
			return;
		}
		StringTokenizer st = new StringTokenizer(version.trim(), ".");
		for (int i = 0; i < parts.length && st.hasMoreTokens(); i++) {
			try {
				parts[i] = Integer.parseInt(st.nextToken().trim());
			} catch (NumberFormatException e) {
				parts[i] = 0;
			}
		}
	}

	public int compareTo(ProductVersion other) {
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != other.parts[i]) {
				// The comparison is numeric, so 2.10 is above 2.9, unlike a string comparison.
				return parts[i] < other.parts[i] ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * True when both versions have the same major, minor and mod level, so they differ at most in
	 * their fix pack.
	 */
	public boolean isWithinServicePack(ProductVersion other) {
		return parts[0] == other.parts[0] && parts[1] == other.parts[1] && parts[2] == other.parts[2];
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProductVersion && compareTo((ProductVersion) o) == 0;
	}

	@Override
	public int hashCode() {
		// Built from all four parts, so versions that are equal under equals get the same hash.
		return ((parts[0] * 31 + parts[1]) * 31 + parts[2]) * 31 + parts[3];
	}

	@Override
	public String toString() {
		return parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
	}
}
