/*
 * Contract for producing a long seed value; producing it may fail with KLMException.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;

public interface ISeedGeneration
{
	public long generateSeed() throws KLMException;
}
