/*
 * Exposes a role accessor that returns null on every call.
 */
package com.ibm.tklm.server.api;

public class KLMRole {

	public String getRole() {
		return null;
	}

}
