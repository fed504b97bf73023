package com.ibm.tklm.common.vobjects;

/**
 * Key and certificate states. The values are the KMIP state values (the StateType ordinals), with
 * UNKNOWN for an object without a state and LIMITED_ACTIVE for a deactivated one.
 */
public class KeyState {

	public static final int UNKNOWN = 0;
	public static final int PREACTIVE = 1;
	public static final int ACTIVE = 2;
	public static final int LIMITED_ACTIVE = 3;
	public static final int COMPROMISED = 4;
	public static final int DESTROYED = 5;
	public static final int DESTROYED_COMPROMISED = 6;

	/**
	 * Indexed by state value, so entries must stay in the order of the constants. LIMITED_ACTIVE
	 * is named "deactivated" here.
	 */
	private static final String[] NAMES = { "unknown", "preactive", "active", "deactivated", "compromised",
			"destroyed", "destroyed_compromised" };

	/**
	 * Returns the name of a state, or null for a value that is no state.
	 */
	static String getName(int state) {
		return (state >= 0 && state < NAMES.length) ? NAMES[state] : null;
	}

	/**
	 * Returns the state with this name (ignoring case, '-' and ' ' read as '_'; "pre-active" and
	 * "limited_active" are accepted too), or -1 for an unknown name.
	 */
	static int getState(String name) {
		if (name == null) {
			return -1;
		}
		// Example: " Pre-Active " becomes "pre_active" and returns PREACTIVE.
		String n = name.trim().toLowerCase().replace('-', '_').replace(' ', '_');
		if (n.equals("pre_active")) {
			return PREACTIVE;
		}
		if (n.equals("limited_active")) {
			return LIMITED_ACTIVE;
		}
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(n)) {
				return i;
			}
		}
		return -1;
	}
}
