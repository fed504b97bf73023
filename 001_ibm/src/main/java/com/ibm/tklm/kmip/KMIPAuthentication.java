/*
 * Wraps the credential of a KMIP message's authentication part and converts it in both directions.
 * The parsing constructor walks the child items of a decoded structure, keeps the credential
 * sub-structure and hands it to the base object parser supplied by the shared KMIPConfig.
 * getKMIPDataTypeObject rebuilds an authentication structure from the held credential. Fields it
 * does not know go through handleUnrecognized to the configured unknown-field policy. checkParsed
 * and checkInput reject an object whose credential is still null after construction.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPAuthentication implements KMIPProtocolObject {

	private static Logger logger = Logger.getLogger(KMIPAuthentication.class.getName());

	/**
	 * Null after the no-argument constructor, and also after parsing when no credential tag
	 * appeared; checkParsed is what reports that case.
	 */
	protected KMIPCredential credential;
	
	protected KMIPAuthentication() {
	}
	
	public KMIPAuthentication(KMIPCredential aCredential) {
		credential = aCredential;
	}
	
	/**
	 * A null structure fails at once, but a null or empty child list is accepted and simply yields
	 * no credential, leaving the missing-field error to checkParsed.
	 */
	public KMIPAuthentication(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		if (s == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
					.getErrorStructureIsNull("KMIPText.FIELD_CREDENTIAL"));
		}
		ArrayList<KMIPDataTypeObject> values = s.getValue();
		int index = 0;
		int size = 0;
		if (values != null) {
			size = values.size();
		}
		// mandatory field
		KMIPDataStruct credentialStruct = null;
		
		while(index < size) {
			KMIPDataTypeObject item = values.get(index++);
			// Null children are skipped with a debug log instead of failing the whole parse.
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = item.getTag();
			// mandatory field
			switch (tag) {
				case KMIP.TAG_CREDENTIAL: // credential tag
					// The credential structure is stored only when Utilities.writeValue returns
					// true for the value held so far and this tag; a repeated credential item
					// meets the same test.
					if (Utilities.writeValue(credentialStruct, tag)) {
						credentialStruct = item.getDataStruct(tag);
					}
					break;
				// Any other tag goes to handleUnrecognized, which may throw and abort the
				// constructor, depending on the versions held in the context.
				default:
					handleUnrecognized(context, item);
					break;
			}
		}
		// parse sub-structures
		// mandatory field
		if (credentialStruct != null) {
			// The sub-structure is converted only after the loop, with a parser fetched from the
			// shared config and the same context passed on for version-specific parsing.
			KMIPBaseObjectParser baseObjectParser = KMIPConfig.getInstance()
				.getBaseObjectParser(context);
			credential = baseObjectParser.parseCredential(context, credentialStruct);
		}
	}

	/**
	 * Supplies this structure's field name, so errors and logs say where the unknown field was
	 * found.
	 */
	protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown)  throws KMIPException {
		handleUnrecognized(context, unknown, KMIPText.getFieldName("KMIPText.FIELD_AUTHENTICATION"));
	}
	
	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException {		
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}
	
	public KMIPCredential getCredential() {
		return credential;
	}

	/**
	 * Returns null rather than an empty structure when no credential is set, so an encoder gets
	 * nothing to write for this part.
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		if (credential == null) {
			return null;
		}

		// authentication tag
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_AUTHENTICATION);

		// write mandatory parameter
		s.add(credential.getKMIPDataTypeObject());
		
		return s;
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPAuthentication");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CREDENTIAL, credential
				.getKMIPDataTypeObject(), ""));
		sb.append(" } ");
		return sb.toString();
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * If formatting throws, the exception is logged and the one-line form is returned instead.
	 */
	public String toString(int level) {
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.error("Error in KMIPv12Authentication.toString()", e);
		}

		return toOnelineString();
	}


	/**
	 * @see com.ibm.tklm.kmip.KMIPProtocolObject#checkInput()
	 */
	@Override
	public void checkInput() throws IllegalArgumentException {
		// Turns the checked KMIPException into an unchecked IllegalArgumentException, keeping only
		// its message.
		try {
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * @see com.ibm.tklm.kmip.KMIPProtocolObject#checkParsed()
	 */
	@Override
	public void checkParsed() throws KMIPException {

		// The credential is the only mandatory field, so this single check is the whole
		// validation.
		if (credential == null) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, KMIPText
					.getErrorFieldIsNull("KMIPText.FIELD_CREDENTIAL"));
		}
	}
}
