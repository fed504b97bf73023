/*
 * A KLMResource whose getResourceName always returns the fixed string "KLMConfig".
 */
package com.ibm.tklm.server.api;

public class KLMConfig implements KLMResource
{
	public String getResourceName() {
		return "KLMConfig";
	}
}
