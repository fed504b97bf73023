/*
 * A backup policy whose attribute add, delete and update methods are empty, so each call does
 * nothing.
 */
package com.ibm.tklm.server.api;

public class KLMBackupPolicy implements KLMPolicy
{
	 public KLMBackupPolicy() {
	 }

	public void addAttribute(String attributeName, Object attributeValue) {
	}

	public void deleteAttribute(String attributeName) {
	}

	public void updateAttribute(String attributeName, Object attributeObject) { 
	}
}
