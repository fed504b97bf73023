/*
 * Implements the KLMPolicy attribute methods with empty bodies, so each call has no effect and
 * stores nothing.
 */
package com.ibm.tklm.server.api;

public class KLMAccessPolicy implements KLMPolicy
{

	public void addAttribute(String attributeName, Object attributeValue) {
	}

	public void deleteAttribute(String attributeName) {
	}

	public void updateAttribute(String attributeName, Object attributeObject) { 
	}

}
