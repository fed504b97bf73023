/*
 * Requires each resource to be serializable and to report a display name.
 */
package com.ibm.tklm.server.api;

import java.io.Serializable;

public interface KLMResource extends Serializable {
	
	public String getResourceName();
	
}
