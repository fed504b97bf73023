package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.vobjects.KeyState;

/**
 * Constants the console and the REST resources compare key and certificate values with.
 */
public class KLMConstants {

	/**
	 * Each constant takes the KeyState value of the same name, so comparisons here match KeyState.
	 */
	public static final int KeyState_PREACTIVE = KeyState.PREACTIVE;

	public static final int KeyState_ACTIVE = KeyState.ACTIVE;

	public static final int KeyState_LIMITED_ACTIVE = KeyState.LIMITED_ACTIVE;

	public static final int KeyState_COMPROMISED = KeyState.COMPROMISED;

}
