/*
 * Result of a rekey call. It holds the unique identifier and the list of changed attributes, both
 * set once in the constructor and stored without copying.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.attributes.KMIPAttribute;

import java.util.ArrayList;

public class RekeyResponse {

	private String uniqueIdentifier;
	private ArrayList<KMIPAttribute> changedAttributes;

	public RekeyResponse(String aUniqueIdentifier,
			ArrayList<KMIPAttribute> aChangedAttributes) {
		uniqueIdentifier = aUniqueIdentifier;
		changedAttributes = aChangedAttributes;
	}

	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	public ArrayList<KMIPAttribute> getChangedAttributes() {
		return changedAttributes;
	}
}
