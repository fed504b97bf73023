package com.ibm.tklm.server.api;

/**
 * The LKLM interface contains currently no methods.
 * Provider implementors can add methods for the management of various LKLMs
 * 
 */
public interface LKLM {
	
}
