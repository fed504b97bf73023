/*
 * Result of a rekey-key-pair call that reuses the create-key-pair response layout. It passes the
 * private and public identifiers and their changed-attribute lists straight to the parent
 * constructor.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.kmip.attributes.KMIPAttribute;

import java.util.ArrayList;

public class RekeyKeyPairResponse extends CreateKeyPairResponse {
	public RekeyKeyPairResponse(
		String privateKeyUniqueIdentifier
	,	String publicKeyUniqueIdentifier
	,	ArrayList<KMIPAttribute> privateChangedAttributes
	,	ArrayList<KMIPAttribute> publicChangedAttributes
	)
	{
		super(
			privateKeyUniqueIdentifier
		,	publicKeyUniqueIdentifier
		,	privateChangedAttributes
		,	publicChangedAttributes
		);
	}
}
