/*
 * Declares the attribute add, update and delete operations of policies. The UUID field is a
 * constant, always null.
 */
package com.ibm.tklm.server.api;

public interface KLMPolicy {

	public static String UUID = null;

	public void  addAttribute(String attributeName, Object attributeObject);	


	public void  updateAttribute(String attributeName, Object attributeObject);
	


	public void deleteAttribute(String attributeName);


}
