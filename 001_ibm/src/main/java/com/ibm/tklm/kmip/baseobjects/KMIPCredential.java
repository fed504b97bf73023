/*
 * Models a KMIP credential as a credential type enumeration plus a typed credential value, built
 * either from arguments or by parsing a decoded structure. Parsing scans the structure's children
 * and keeps the type and the raw value item. Only after the scan does it ask the configured
 * base-object parser to turn the raw value into a KMIPCredentialValue for that type.
 * getKMIPDataTypeObject encodes the pair as a credential structure inside an authentication
 * structure, and the string methods reuse that encoding. checkParsed requires both fields, and
 * checkInput reports the same check as an IllegalArgumentException.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCredential implements KMIPProtocolObject {
	private static Logger logger = Logger.getLogger(KMIPCredential.class.getName());
	
	/**
	 * Both fields can stay null after the object or structure constructors; checkParsed is what
	 * rejects that.
	 */
	protected KMIPDataEnumeration type;
	protected KMIPCredentialValue value;

	protected KMIPCredential() {
	}

	public KMIPCredential(int aType, byte[] aValue) throws KMIPException {
		this.type = new KMIPDataEnumeration(KMIP.TAG_CREDENTIAL_TYPE, aType);
		if (aValue == null) throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CREDENTIAL_VALUE"));
		// The byte array is wrapped as an octet string under the credential-value tag and held in
		// a KMIPv10CredentialDevice value.
		value = new com.ibm.tklm.kmip.baseobjects.KMIPv10CredentialDevice(KMIP.TAG_CREDENTIAL_VALUE,
				new KMIPDataOctetString(KMIP.TAG_CREDENTIAL_VALUE, aValue));
	}
	
	/**
	 * A null argument leaves that field unset instead of failing, so validation waits for
	 * checkParsed.
	 */
	public KMIPCredential(Integer aType, KMIPCredentialValue aValue) throws KMIPException {
		if (aType != null) this.type = new KMIPDataEnumeration(KMIP.TAG_CREDENTIAL_TYPE, aType);
		if (aValue != null) this.value = aValue;
	}

	public KMIPCredential(ParsingContext context, KMIPDataStruct struct) throws KMIPException {

		if (struct == null) throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_CREDENTIAL"));

		ArrayList<KMIPDataTypeObject> values = struct.getValue();
		int index = 0;
		int size = 0;
		if (values != null) size = values.size();
		
		// The value item is kept raw here because decoding it needs the credential type, which may
		// come after it among the children.
		KMIPDataTypeObject credentialValueField = null;
		while (index < size) {			
			KMIPDataTypeObject item = values.get(index++);

			// Null children are logged and skipped, so parsing carries on with the rest.
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = item.getTag();
			switch (tag) {
			case KMIP.TAG_CREDENTIAL_TYPE:
				if (Utilities.writeValue(this.type, tag)) {
					this.type = item.getDataEnum(tag);
				}
				break;

			case KMIP.TAG_CREDENTIAL_VALUE:
				if (Utilities.writeValue(this.value, tag)) {
					credentialValueField = item;
				}
				break;

			default:
				this.handleUnrecognized(context, item);
			}
		}
		// Without a type the value stays null even when a value item was present, so checkParsed
		// will later reject the credential.
		if (this.type != null && credentialValueField != null) {
			KMIPBaseObjectParser baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
			this.value = baseObjectParser.parseCredentialValue(context, credentialValueField, this.type.getValue());
		}
	}
	
	
	protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown) throws KMIPException {
		this.handleUnrecognized(context, unknown, KMIPText.getFieldName("KMIPText.FIELD_CREDENTIAL"));
		
	}
	
	/**
	 * Returns the first child tagged as a credential, and other tags before it go to
	 * handleUnrecognized. A null child ends the scan, so it reaches the exception below just as an
	 * empty structure does.
	 */
	protected KMIPDataStruct getCredentialStructure(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		if (struct == null) throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_AUTHENTICATION"));
		
		ArrayList<KMIPDataTypeObject> values = struct.getValue();
		int index = 0;
		int size = 0;
		if (values != null) size = values.size();
		
		while (index < size) {			
			KMIPDataTypeObject item = values.get(index++);

			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				break;
			}

			int tag = item.getTag();
			switch (tag) {
			case KMIP.TAG_CREDENTIAL:
				return item.getDataStruct(tag);

			default:
				this.handleUnrecognized(context, item);
			}
		}
		throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPCredential.7")); //$NON-NLS-1$
	}

	/**
	 * Needs type to be set, as checkParsed ensures; on a null type this call throws
	 * NullPointerException.
	 */
	public int getType() {
		return this.type.getValue();
	}

	public com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue getValue() {
		return this.value;
	}

	
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_CREDENTIAL);
		
		if (type != null) struct.add(this.type);
		if (value != null) struct.add(this.value.getKMIPDataTypeObject());

		// The credential is wrapped in an authentication structure, so the encoded form is
		// Authentication { Credential { type, value } }.
		return new KMIPDataStruct(KMIP.TAG_AUTHENTICATION, new KMIPDataTypeObject[] { struct });
	}


	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPAuthentication"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$

		sb.append("KMIPCredential"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CREDENTIAL_TYPE, this.type, "")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CREDENTIAL_VALUE, (this.value == null) ? null : this.value.getKMIPDataTypeObject()));
		sb.append(" } "); //$NON-NLS-1$

		sb.append(" } "); //$NON-NLS-1$

		return sb.toString();
	}

	@Override
	public String toString() {
		return toString(0);
	}
	
	public String toString(int level) {
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.error(Messages.getString("KMIPCredential.15"), e); //$NON-NLS-1$
		}
		// Reached only when formatting throws; the one-line form prints the same nesting without
		// the formatter.
		return toOnelineString();
	}

	@Override
	public void checkInput() throws IllegalArgumentException {
		try {
			checkParsed();

		} catch(KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (this.type == null) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CREDENTIAL_TYPE"));
		}
		if (this.value == null) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CREDENTIAL_VALUE"));
		}
	}

	
	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException {
		// Unknown children go to the shared configuration, and the object label names where they
		// were found.
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}

}
