/*
 * Implements the policy interface's three attribute operations, but every body is empty, so calls
 * change nothing.
 */
package com.ibm.tklm.server.api;

public class KLMLifeCyclePolicy implements KLMPolicy {

	public void addAttribute(String attributeName, Object attributeValue) {

	}

	public void deleteAttribute(String attributeName) {

	}

	public void updateAttribute(String attributeName, Object attributeObject) {

	}



}
