/*
 * An audit policy whose attribute add, delete and update methods are empty, so calls have no
 * effect.
 */
package com.ibm.tklm.server.api;

public class KLMAuditPolicy implements KLMPolicy
{
	public KLMAuditPolicy() {
	}


	public void addAttribute(String attributeName, Object attributeValue) {
	}

	public void deleteAttribute(String attributeName) {
	}

	public void updateAttribute(String attributeName, Object attributeObject) { 
	}

}
