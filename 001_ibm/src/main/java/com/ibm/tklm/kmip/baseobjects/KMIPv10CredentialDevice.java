/*
 * Wraps a device credential value that is a single octet string, checks its type when the object
 * is built, and re-tags it as the credential value on output. Each constructor ends in the same
 * null and type checks, so the stored item is always a non-null octet string. The byte-array
 * constructor first wraps the bytes with tag 0. Equality compares only that octet string, and
 * checkParsed requires nothing.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import org.apache.log4j.Logger;

public class KMIPv10CredentialDevice extends KMIPCredentialValue {

	private static Logger logger = Logger
			.getLogger(KMIPv10CredentialDevice.class.getName());
	
	protected KMIPDataOctetString kdos;
	
	/**
	 * After the null and type checks, c itself is stored; the tag argument plays no part in the
	 * result.
	 */
	public KMIPv10CredentialDevice(int tag, KMIPDataTypeObject c) throws KMIPException {
		
		if (c == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorStructureIsNull("KMIPText.FIELD_CREDENTIAL_VALUE"));
		}
		
		if (c.getType() != KMIPDataTypeObject.TYPE_OCTET_STRING)
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					"Device Credential is not of type octet string");
		
		kdos = (KMIPDataOctetString)c;
		
	}

	public KMIPv10CredentialDevice(ParsingContext context, KMIPDataTypeObject c) throws KMIPException {

		if (c == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorStructureIsNull("KMIPText.FIELD_CREDENTIAL_VALUE"));
		}
		
		if (c.getType() != KMIPDataTypeObject.TYPE_OCTET_STRING)
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					"Device Credential is not of type octet string");
		
		this.kdos = (KMIPDataOctetString)c;
		
	}

	/**
	 * Casting up sends this through the general constructor's null and type checks.
	 */
	public KMIPv10CredentialDevice(ParsingContext context, KMIPDataOctetString c) throws KMIPException {

		this(context, (KMIPDataTypeObject)c);
		
	}

	/**
	 * The bytes get tag 0 here; getKMIPDataTypeObject supplies the credential value tag when
	 * output is built.
	 */
	public KMIPv10CredentialDevice(ParsingContext context, byte[] ttlvEncodedStruct) throws KMIPException {

		this(context, new KMIPDataOctetString(0, ttlvEncodedStruct));
		
	}


	/**
	 * Builds a fresh octet string with the credential value tag from kdos's bytes, so the stored
	 * item's own tag never reaches the output.
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		return new KMIPDataOctetString(KMIP.TAG_CREDENTIAL_VALUE, kdos.getValue());
	}

	/**
	 * Null-safe text comparison: two nulls, or two null values, are equal; a single null is
	 * unequal; otherwise String.equals decides.
	 */
	protected boolean equals(KMIPDataTextString o, KMIPDataTextString a) {
		if (o == null)
			if (a == null)
				return true;
			else
				return false;
		if (a == null)
			return false;
		String oS = o.getValue();
		String aS = a.getValue();
		if (oS == null)
			if (aS == null)
				return true;
			else
				return false;
		return oS.equals(aS);
	}

	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o instanceof KMIPv10CredentialDevice) {
			KMIPv10CredentialDevice c = (KMIPv10CredentialDevice) o;

			// Equality rests on the octet string's own equals, and an object of any other type
			// never matches.
			if (!kdos.equals(c.kdos)) return false;

			return true;

		}
		return false;
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPv10CredentialDevice");
		sb.append(" { ");
		sb.append(kdos.getValueAsString());
		sb.append(" } ");
		return sb.toString();
	}

	public String toString() {
		return toString(0);
	}

	/**
	 * Formats the output structure at the given indent level. If formatting throws, the error is
	 * logged and the one-line form is returned instead.
	 */
	public String toString(int level) {
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(
					getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.error(Messages.getString("KMIPCredentialUsernamePassword.2"), //$NON-NLS-1$
					e);
		}
		return toOnelineString();
	}

	public void checkParsed() throws KMIPException {
		
		// no required fields
		
	}
	
}
