/*
 * Holds a symmetric key in transparent form as a single tagged octet string and converts it to and
 * from a key material structure. It is built from raw bytes or by scanning a parsed structure for
 * the key tag. checkParsed then rejects it, with an invalid message reason, when no key was found.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPTransparentSymmetricKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger
			.getLogger(KMIPTransparentSymmetricKey.class.getName());

	private KMIPDataOctetString key;

	/**
	 * A null array leaves the key unset, which checkParsed later reports.
	 */
	public KMIPTransparentSymmetricKey(byte[] aKey) throws KMIPException {
		if (aKey != null)
			key = new KMIPDataOctetString(
					KMIP.TAG_KEY, aKey);
	}

	public KMIPTransparentSymmetricKey(ParsingContext context, KMIPDataStruct s)
			throws KMIPException {
		if (s == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorStructureIsNull(Utilities
							.getEnumerationAsString(
									KMIP.TAG_KEY_FORMAT_TYPE,
									getTransparentKeyType())));
		}

		ArrayList<KMIPDataTypeObject> v = s.getValue();
		int size = 0;
		int index = 0;
		KMIPDataTypeObject o;
		int tag;
		if (v != null)
			size = v.size();
		// Null children are logged and skipped, and any tag other than the key goes to the
		// inherited handleUnrecognized. A second key item replaces the first only if
		// Utilities.writeValue allows it.
		while (index < size) {
			o = v.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			tag = o.getTag();
			switch (tag) {
			case KMIP.TAG_KEY:
				if (Utilities.writeValue(key, tag))
					key = o.getDataOctetString(tag);
				break;

			default:
				handleUnrecognized(context, o, Utilities
						.getEnumerationAsString(
								KMIP.TAG_KEY_FORMAT_TYPE,
								getTransparentKeyType()));
			}
		}
	}

	public int getTransparentKeyType() {
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_SYMMETRIC_KEY;
	}

	/**
	 * The class holds no algorithm value, so it returns null; the RSA key class returns RSA
	 * instead.
	 */
	public Integer getCryptographicAlgorithm() {
		return null;
	}

	/**
	 * Null when no key item is held; otherwise the bytes from the octet string.
	 */
	public byte[] getKey() {
		if (key == null)
			return null;
		return key.getValue();
	}

	/**
	 * Wraps the single key item in a one-element array under the key material tag.
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		return new KMIPDataStruct(KMIP.TAG_KEY_MATERIAL,
				new KMIPDataTypeObject[] { key });
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentSymmetricKey");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(
				KMIP.TAG_KEY, key, ""));
		sb.append(" } ");
		return sb.toString();
	}
	
	public void checkParsed() throws KMIPException {
		
		if(key == null) 
			throw new KMIPException( KMIP.REASON_INVALID_MESSAGE, "Key not specified");
		
	}
}
