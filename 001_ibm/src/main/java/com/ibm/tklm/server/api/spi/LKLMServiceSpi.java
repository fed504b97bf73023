package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.server.api.KLMService;
import com.ibm.tklm.server.api.LKLM;

/**
 * Registers, updates, finds and deletes LKLM entries; no method declares a checked exception.
 */
public abstract class LKLMServiceSpi implements KLMService {

	/**
	 * Returns a String for the new registration.
	 */
	public abstract String  registerNewLKLM(LKLM lklm);
    /**
     * The first argument selects the entry and the second holds the new values.
     */
    public abstract void 	updateLKLM(LKLM searchCriteriaObj, LKLM toObj);
    public abstract LKLM	searchLKLM(String klmName);
    
    /*
     * deleteLKLM - two implementation one with lklm name 
     * and second with lklm object     
     */
    
    public abstract void    deleteLKLM(String lklmName);
    /**
     * Same deletion as the name-based overload, keyed by object.
     */
    public abstract void    deleteLKLM(LKLM lklm);
    
    /**
     * Returns the status as a plain int code.
     */
    public abstract int getLKLMStatus(LKLM lklm);
}
