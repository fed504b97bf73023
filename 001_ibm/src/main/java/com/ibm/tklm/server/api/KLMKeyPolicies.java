/*
 * Declares key-attachment and policy add and lookup operations; every method body is empty or
 * returns null.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.vobjects.KLMKey;

public class KLMKeyPolicies {

	public void attachToKLMKey(KLMKey KLMKey) {

	}

	public void removeKLMKey(KLMKey KLMKey) {

	}

	public KLMPolicy getPolicy(int policy_type) {
			return null;
	}

	public KLMPolicy[] getPolicies() {
		return null;
	}

	public void addPolicy(KLMPolicy KLMPolicy) {

	}
	

}
