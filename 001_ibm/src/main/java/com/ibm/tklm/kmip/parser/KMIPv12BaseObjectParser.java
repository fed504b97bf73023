/*
 * Extends the 1.1 base-object parser for 1.2 and adds parsing of the 1.2 authentication structure.
 * Key wrapping specification and data still use the 1.1 classes, but the choice is now made by
 * KMIPConfig's version gate. A rejected context falls to the 1.1 parser, which applies its own
 * at-or-above-1.1 check before reaching the base.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPv12Authentication;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.baseobjects.KMIPv11CredentialDevice;
import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingSpecification;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

public class KMIPv12BaseObjectParser extends KMIPv11BaseObjectParser {
	public KMIPv12BaseObjectParser() {
		super();
	}
	
	/**
	 * Credential type 2 maps to the 1.1 device credential for any context, as in the superclass;
	 * other types are passed up the chain.
	 */
	@Override
	public KMIPCredentialValue parseCredentialValue(ParsingContext context, KMIPDataTypeObject s, int credentialType) throws KMIPException {
		// credential type 2 = device
		if (2 == credentialType) {
			return new KMIPv11CredentialDevice(context, s);
		} else {
			return super.parseCredentialValue(context, s, credentialType);
		}
	}
	
	@Override
	public KMIPKeyWrappingSpecification parseKeyWrappingSpecification(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		// When KMIPConfig rejects the context, the 1.1 parser still builds the 1.1 class if its
		// own comparison passes, so both gates must fail before the base class is used; the same
		// holds for key wrapping data below.
		if (KMIPConfig.getInstance().useThisParserVersion(context)) {
			return new KMIPv11KeyWrappingSpecification(context, s);
		} else {
			return super.parseKeyWrappingSpecification(context, s);
		}
	}
	
	@Override
	public KMIPKeyWrappingData parseKeyWrappingData(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		if (KMIPConfig.getInstance().useThisParserVersion(context)) {
			return new KMIPv11KeyWrappingData(context, s);
		} else {
			return super.parseKeyWrappingData(context, s);
		}
	}
	
	/**
	 * Now an override of the 1.1 method, with the same unconditional construction.
	 */
	@Override
	public KMIPv11ExtensionInformation parseExtensionInformation(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		return new KMIPv11ExtensionInformation(context, s);
	}
	
	/**
	 * New at this layer; it passes context and structure straight to the constructor with no
	 * version check.
	 */
	public KMIPv12Authentication parseAuthenticationv12(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		return new KMIPv12Authentication(context, s);
	}
}
