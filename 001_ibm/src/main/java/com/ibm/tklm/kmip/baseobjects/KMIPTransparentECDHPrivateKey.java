/*
 * Holds an ECDH private key as two KMIP big-integer items: the recommended curve and the private
 * value D. Both come either from constructor arguments or from the tagged children of a
 * key-material structure. checkParsed rejects the object unless both are present.
 * getKMIPDataTypeObject emits the curve first and D second.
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

public class KMIPTransparentECDHPrivateKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger.getLogger(KMIPTransparentECDHPrivateKey.class.getName());

	/**
	 * Stored as a big integer, so getRecommendedCurve returns a BigInteger rather than an
	 * enumeration value.
	 */
	private KMIPDataBigInteger recommendedCurve;
	private KMIPDataBigInteger valD;

	/**
	 * Either argument may be null, which leaves its field unset until checkParsed rejects the
	 * object.
	 */
	public KMIPTransparentECDHPrivateKey(BigInteger aRecommendedCurve, BigInteger D)
	 	throws KMIPException {

		if(aRecommendedCurve != null) recommendedCurve = new KMIPDataBigInteger(KMIP.TAG_RECOMMENDED_CURVE, aRecommendedCurve);
		if(D != null) valD = new KMIPDataBigInteger(KMIP.TAG_D, D);
	}

	public KMIPTransparentECDHPrivateKey(ParsingContext context, KMIPDataStruct s)
		throws KMIPException {

		// getTransparentKeyType is a constant, so it is usable here before the fields are read.
		if(s == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
				KMIPText.getErrorStructureIsNull(
					Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType())));
		}

		ArrayList<KMIPDataTypeObject> v = s.getValue();

		int index = 0;
		int size = 0;

		// A null child list means size 0, so no fields are read.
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
				// The curve is taken only when Utilities.writeValue accepts it for the current
				// value, which governs what a repeated tag does.
				if(Utilities.writeValue(recommendedCurve, tag))
					recommendedCurve = o.getDataBigInteger(tag);
				break;
			case KMIP.TAG_D:
				if(Utilities.writeValue(valD, tag))
					valD = o.getDataBigInteger(tag);
				break;
			// Tags other than the curve or D go to handleUnrecognized with the context and this
			// format's name.
			default:
				handleUnrecognized(context, o, Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType()));
				break;
			}
		}
	}

	// Transparent ECDH private key format type
	@Override
	public int getTransparentKeyType() {
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECDH_PRIVATE_KEY;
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
	
	public BigInteger getD() {
		if(valD == null) return null;
		return valD.getBigInteger();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		// Each call builds a fresh key-material structure, with the curve before D.
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_KEY_MATERIAL);
		s.add(recommendedCurve);
		s.add(valD);
		return s;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentECDHPrivateKey");
		sb.append(" { ");
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_RECOMMENDED_CURVE, recommendedCurve, ""));
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_D, valD));
		sb.append(" } ");
		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Throws REASON_INVALID_FIELD when either the curve or D is missing.
		if(recommendedCurve == null || valD == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
				KMIPText.mustAllBeSpecified("KMIPText.FIELD_RECOMMENDED_CURVE", "D"));
	}

}
