/*
 * Adds 1.1 base objects to the base-object parser: device credentials, key wrapping specification
 * and data, and extension information. Key wrapping switches to the 1.1 classes only when the
 * context version compares at or above 1.1, otherwise the superclass handles it. Credential and
 * extension parsing carry no version check.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.baseobjects.KMIPv11CredentialDevice;
import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPv11KeyWrappingSpecification;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import org.apache.log4j.Logger;

public class KMIPv11BaseObjectParser extends KMIPBaseObjectParser {
	private static Logger logger = Logger.getLogger(KMIPv11BaseObjectParser.class.getName());

	private final static KMIPProtocolVersion protocolVersionv11 = new KMIPProtocolVersion(Integer.valueOf(1), Integer.valueOf(1));

	public KMIPv11BaseObjectParser() {
		super();
	}
	
	/**
	 * Credential type 2 maps to the device credential for every context version because no gate is
	 * applied; every other type goes to the superclass.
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
		if (useThisParserVersion(context)) {
			return new KMIPv11KeyWrappingSpecification(context, s);
		} else {
			return super.parseKeyWrappingSpecification(context, s);
		}
	}
	
	@Override
	public KMIPKeyWrappingData parseKeyWrappingData(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		if (useThisParserVersion(context)) {
			return new KMIPv11KeyWrappingData(context, s);
		} else {
			return super.parseKeyWrappingData(context, s);
		}
	}
	
	/**
	 * Not an override, so callers must hold this subclass type to reach it; it builds the
	 * extension information without consulting the context version.
	 */
	public KMIPv11ExtensionInformation parseExtensionInformation(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		return new KMIPv11ExtensionInformation(context, s);
	}

	/**
	 * Same rule as the attribute parser's gate: a null context gives false and the superclass
	 * path, otherwise the version must compare at or above the 1.1 constant.
	 */
	private boolean useThisParserVersion(ParsingContext context) {
		boolean answer = false;
		if (context != null) {
			KMIPProtocolVersion contextVersion = context.getVersion();
			answer = (contextVersion.compareTo(protocolVersionv11) >= 0);
		}
		return answer;
	}
}
