/*
 * An archival policy whose attribute add, delete and update methods have empty bodies, so calls
 * change nothing.
 */
package com.ibm.tklm.server.api;

public class KLMArchivalPolicy implements KLMPolicy
{

	public KLMArchivalPolicy() {
	}

	public void addAttribute(String attributeName, Object attributeValue) {
	}

	public void deleteAttribute(String attributeName) {
	}

	public void updateAttribute(String attributeName, Object attributeObject) { 
	}
}
