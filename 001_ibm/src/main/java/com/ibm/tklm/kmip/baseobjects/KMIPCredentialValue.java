/*
 * Abstract base for credential values that shares how unknown fields are handled. Its checkInput
 * reruns checkParsed and turns a KMIPException into an IllegalArgumentException with the same
 * message.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

public abstract class KMIPCredentialValue implements KMIPProtocolObject {

	abstract public KMIPDataTypeObject getKMIPDataTypeObject();

	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException {
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}

	/**
	 * Labels unknown children as part of the credential value before passing them to the shared
	 * configuration.
	 */
	protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown) throws KMIPException {
		this.handleUnrecognized(context, unknown, KMIPText.getFieldName("KMIPText.FIELD_CREDENTIAL_VALUE"));
	}

	@Override
	public void checkInput() throws IllegalArgumentException {
		try {
			checkParsed();

		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
