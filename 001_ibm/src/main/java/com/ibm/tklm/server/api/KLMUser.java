/*
 * Implements Principal, but its getters return null and its setters discard their argument.
 */
package com.ibm.tklm.server.api;

import java.security.Principal;

public class KLMUser implements Principal {

	public String getName() {
		return null;
	}
	
	public String getUserId() {
		return null;
	}
	public void setUserId(String val) {
		
	}
	
	public void setName(String val) {
		
	}

}
