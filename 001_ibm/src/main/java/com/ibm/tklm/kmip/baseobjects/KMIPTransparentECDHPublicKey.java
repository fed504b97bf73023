/*
 * Holds an ECDH public key as a recommended curve, stored as a big integer, and a public point Q,
 * stored as an octet string. The values come either from constructor arguments or from a parsed
 * key-material structure, whose children are dispatched by tag. Because Q is octet data rather
 * than a big integer, parsing reads it with getDataOctetString. checkParsed requires both values,
 * and getKMIPDataTypeObject writes the curve first and then Q.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBigInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPTransparentECDHPublicKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger.getLogger(KMIPTransparentECDHPublicKey.class.getName());

	private KMIPDataBigInteger recommendedCurve;
	/**
	 * This is the only field in these key classes that holds an octet string instead of a big
	 * integer.
	 */
	private KMIPDataOctetString valQString;

	/**
	 * A null curve or byte array leaves the matching field null; nothing here checks the array's
	 * length or content.
	 */
	public KMIPTransparentECDHPublicKey(BigInteger aRecommendedCurve, byte [] QString)
		throws KMIPException {

		if(aRecommendedCurve != null)  recommendedCurve = new KMIPDataBigInteger(KMIP.TAG_RECOMMENDED_CURVE, aRecommendedCurve);
		if(QString != null) valQString = new KMIPDataOctetString(KMIP.TAG_Q_STRING, QString);
	}

	public KMIPTransparentECDHPublicKey(ParsingContext context, KMIPDataStruct s)
		throws KMIPException {

		// The format name in the error comes from a constant-returning method, so it is valid
		// before the fields are set.
		if(s == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
				KMIPText.getErrorStructureIsNull(
					Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType())));
		}

		ArrayList<KMIPDataTypeObject> v = s.getValue();

		int index = 0;
		int size = 0;

		// With a null child list the size stays 0 and both fields remain null.
		if(v != null) size = v.size();
		while(index < size) {
			KMIPDataTypeObject o = v.get(index++);
			if(o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();
			switch(tag) {
			case KMIP.TAG_RECOMMENDED_CURVE:
				if(Utilities.writeValue(recommendedCurve, tag))
					recommendedCurve = o.getDataBigInteger(tag);
				break;
			case KMIP.TAG_Q_STRING:
				// TAG_Q_STRING is read as an octet string, so its accessor differs from the one
				// used for the curve; the field is set only when Utilities.writeValue accepts it.
				if(Utilities.writeValue(valQString, tag))
					valQString = o.getDataOctetString(tag);
				break;
			// Any other tag is passed to handleUnrecognized together with the context and the
			// format name.
			default:
				handleUnrecognized(context, o, Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType()));
				break;
			}
		}
	}

	// Transparent ECDH public key format type
	@Override
	public int getTransparentKeyType() {
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECDH_PUBLIC_KEY;
	}

	// ECDH algorithm
	@Override
	public Integer getCryptographicAlgorithm() {
		return KMIP.ALGORITHM_ECDH;
	}

	public BigInteger getRecommendedCurve() {
		if(recommendedCurve == null) return null;
		return recommendedCurve.getBigInteger();
	}

	/**
	 * Returns the array held by the octet-string item, or null if Q was never set.
	 */
	public byte [] getQString() {
		if(valQString == null) return null;
		return valQString.getValue();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		// A new key-material structure is built on each call, with the curve first and the Q
		// string second.
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_KEY_MATERIAL);
		s.add(recommendedCurve);
		s.add(valQString);
		return s;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentECDHPublicKey");
		sb.append(" { ");
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_RECOMMENDED_CURVE, recommendedCurve, ""));
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_Q_STRING, valQString));
		sb.append(" } ");
		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Throws REASON_INVALID_FIELD unless both the curve and the Q string are present.
		if(recommendedCurve == null || valQString == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
				KMIPText.mustAllBeSpecified("KMIPText.FIELD_RECOMMENDED_CURVE", "QString"));
	}

}
