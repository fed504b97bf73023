/*
 * Result of a modify-attribute call: it pairs an object's unique identifier with one
 * KMIPAttribute. Both are set in the constructor and only read afterwards.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.attributes.KMIPAttribute;

public class ModifyAttributeResponse {

	private String uniqueIdentifier;
	private KMIPAttribute attribute;

	public ModifyAttributeResponse (String aUniqueIdentifier, KMIPAttribute aAttribute)
	{
		uniqueIdentifier = aUniqueIdentifier;
		attribute = aAttribute;
	}

	public String getUniqueIdentifier()
	{
		return uniqueIdentifier;
	}

	public KMIPAttribute getAttribute()
	{
		return attribute;
	}
}
