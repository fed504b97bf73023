/*
 * Two seed input kinds, each holding a string equal to its own constant name.
 */
package com.ibm.tklm.server.api;

public enum INPUTSEEDTYPE
{
	MAC("MAC"),
	TIMESTAMP("TIMESTAMP");

	private String inputType;
	
	INPUTSEEDTYPE(final String inputType)
	{
		this.inputType = inputType;
	}
	
	public String getInputType ()
	{
		return inputType;
	}
}
