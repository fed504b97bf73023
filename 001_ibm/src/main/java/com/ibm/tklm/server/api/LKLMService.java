package com.ibm.tklm.server.api;

/**
 * The LKLMService class contains the methods needed to manage the different Local KLM Servers seen by a 
 * TKLM server.
 * 
 */
public abstract class LKLMService implements KLMService {
	/**
	 * Returns a String, presumably an identifier, which the lookup and delete-by-ID methods below
	 * take as input.
	 */
	public abstract String registerNewLKLM(LKLM pNewLklm);
	public abstract void updateLKLM(LKLM pOldLklm, LKLM pNewLklm);
	public abstract LKLM searchLKLM(String pLklmID);
	public abstract void deleteLKLM(String pLklmID);
	/**
	 * Overloaded with the ID form, so a null argument to deleteLKLM is ambiguous at compile time
	 * without a cast.
	 */
	public abstract void deleteLKLM (LKLM plklm);
	public abstract int getLKLMStatus(LKLM pLklm);
}
