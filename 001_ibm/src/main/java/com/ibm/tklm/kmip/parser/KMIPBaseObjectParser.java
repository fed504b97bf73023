/*
 * Parses KMIP base objects from decoded structures. parseAuthentication finds the Credential child
 * of an Authentication structure and passes it to parseCredential. parseCredentialValue picks a
 * credential value class from the numeric credential type. The remaining methods each wrap a
 * structure in its matching base object class, whose constructor reads it with the given context.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialUsernamePassword;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.baseobjects.KMIPv10CredentialDevice;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPBaseObjectParser {

	private static Logger logger = Logger.getLogger(KMIPBaseObjectParser.class.getName());

	/**
	 * A null structure is rejected at once. A structure with no children, or with no Credential
	 * child, ends in the final exception. If several Credential children occur, the last one read
	 * is used.
	 */
	public KMIPCredential parseAuthentication(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		if (s == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_AUTHENTICATION"));
		}
		
		ArrayList<KMIPDataTypeObject> v = s.getValue();
		
		int index = 0;
		int size = 0;
		if(v!=null){
			size = v.size();
		}
		KMIPDataStruct credentialStruct = null;

		while (index < size) {

			KMIPDataTypeObject o = v.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				// A null child stops the scan, so children after it are not examined.
				break;
			}

			int tag = o.getTag();
			switch (tag) {
				case KMIP.TAG_CREDENTIAL: // Credential
					credentialStruct = o.getDataStruct(tag);
					break;
					
				default:
					// Tags other than Credential go to the shared configuration's unknown-field
					// handling.
					KMIPConfig config = KMIPConfig.getInstance();
					config.ignoreUnknownFields(context, o, KMIPText.getFieldName("KMIPText.FIELD_AUTHENTICATION"));
					break;
			}
		}

		if (credentialStruct != null) {
			return parseCredential(context, credentialStruct);
		}
		
		throw new KMIPException(KMIP.REASON_INVALID_FIELD, "No Credential structure found inside Authentication structure"); //$NON-NLS-1$
		
	}

	public KMIPCredential parseCredential(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		return new KMIPCredential(context, s);
	}

	/**
	 * Maps the credential type to a value class. The username-password constant gives
	 * KMIPCredentialUsernamePassword, and the three device values give KMIPv10CredentialDevice.
	 * Any other type raises an invalid-field exception that shows the type in hex.
	 */
	public KMIPCredentialValue parseCredentialValue(ParsingContext context, KMIPDataTypeObject s, int credentialType) throws KMIPException {
		if (KMIP.CREDENTIAL_USERNAME_PASSWORD == credentialType) {

			return new KMIPCredentialUsernamePassword(context, s);
			
		} else if (5505025 == credentialType ||
				KMIP.CREDENTIAL_TKLMv2_DEVICE_CRED == credentialType ||
				0 == credentialType) {
			// Device credentials, including the KMIP 1.0 form and an unset type
			return new KMIPv10CredentialDevice(context, s);
		} else {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format("Credential Type not supported: {0}",  //$NON-NLS-1$
					Utilities.intToHex(credentialType)));													 
		}
	}
	
	public KMIPKeyBlock parseKeyBlock(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		return new KMIPKeyBlock(context, s);
	}

	public KMIPKeyWrappingSpecification parseKeyWrappingSpecification(ParsingContext context, KMIPDataStruct s) throws KMIPException  {
		return new KMIPKeyWrappingSpecification(context, s);
	}

	public KMIPKeyWrappingData parseKeyWrappingData(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		return new KMIPKeyWrappingData(context, s);
	}

	public KMIPMessageExtension parseMessageExtension(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		return new KMIPMessageExtension(context, s);
	}

}
