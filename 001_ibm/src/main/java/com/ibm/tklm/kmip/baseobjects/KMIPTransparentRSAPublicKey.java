/*
 * Holds an RSA public key in transparent form as two tagged big-integer items, a modulus and a
 * public exponent, and converts it to and from a KMIP structure. A key is built either from plain
 * BigInteger values or by walking a parsed structure's children by tag, and in both cases a value
 * that is absent leaves its field null. Neither constructor requires both parts, so after parsing,
 * checkParsed is what rejects a key missing either one. getKMIPDataTypeObject writes the modulus
 * and then the exponent under the key material tag.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBigInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPTransparentRSAPublicKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger
			.getLogger(KMIPTransparentRSAPublicKey.class.getName());

	private KMIPDataBigInteger modulus;
	private KMIPDataBigInteger publicExponent;

	protected KMIPTransparentRSAPublicKey() {
	}

	public KMIPTransparentRSAPublicKey(BigInteger aModulus,
			BigInteger aPublicExponent) throws KMIPException {
		// A null argument leaves its field null instead of wrapping null, so the matching getter
		// returns null for it.
		if (aModulus != null)
			modulus = new KMIPDataBigInteger(
					KMIP.TAG_MODULUS, aModulus);
		if (aPublicExponent != null)
			publicExponent = new KMIPDataBigInteger(
					KMIP.TAG_PUBLIC_EXPONENT,
					aPublicExponent);

	}

	public KMIPTransparentRSAPublicKey(ParsingContext context, KMIPDataStruct s)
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
		// Null children are logged and skipped. Any tag other than modulus or exponent goes to the
		// inherited handleUnrecognized, with the transparent RSA public key format name for its
		// message.
		while (index < size) {
			o = v.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			tag = o.getTag();
			switch (tag) {
			case KMIP.TAG_MODULUS:
				// The field is replaced only when Utilities.writeValue agrees for the current
				// value and tag, so that call decides how a repeated modulus is handled.
				if (Utilities.writeValue(modulus, tag))
					modulus = o.getDataBigInteger(tag);
				break;
			case KMIP.TAG_PUBLIC_EXPONENT:
				if (Utilities.writeValue(publicExponent, tag))
					publicExponent = o.getDataBigInteger(tag);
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
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_RSA_PUBLIC_KEY;
	}

	public Integer getCryptographicAlgorithm() {
		return KMIP.ALGORITHM_RSA;
	}

	/**
	 * Null when no modulus was supplied or parsed; otherwise the unwrapped BigInteger.
	 */
	public BigInteger getModulus() {
		if (modulus == null)
			return null;
		return modulus.getBigInteger();
	}

	public BigInteger getPublicExponent() {
		if (publicExponent == null)
			return null;
		return publicExponent.getBigInteger();
	}

	/**
	 * Both fields are passed as they are, modulus first; KMIPDataStruct.add decides what happens
	 * to a null one.
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct s = new KMIPDataStruct(
				KMIP.TAG_KEY_MATERIAL);
		s.add(modulus);
		s.add(publicExponent);
		return s;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentRSAPublicKey");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(
				KMIP.TAG_MODULUS, modulus, ""));
		sb.append(Utilities.getVariableValueAsString(
				KMIP.TAG_PUBLIC_EXPONENT, publicExponent));
		sb.append(" } ");
		return sb.toString();
	}

	/**
	 * Both parts are needed; one missing is enough to fail with an invalid field reason.
	 */
	public void checkParsed() throws KMIPException {
		
		if(modulus == null || publicExponent == null) 
			throw new KMIPException( KMIP.REASON_INVALID_FIELD, 
					KMIPText.mustAllBeSpecified("KMIPText.FIELD_MODULUS", "KMIPText.FIELD_PUBLIC_EXPONENT")); 
		
	}
	
}
