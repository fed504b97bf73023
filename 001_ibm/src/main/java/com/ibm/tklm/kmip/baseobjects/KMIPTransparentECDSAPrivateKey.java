/*
 * Holds an ECDSA private key as two KMIP big-integer items: a recommended curve and the private
 * value D. The fields are filled either from constructor arguments or from the tagged children of
 * a key-material structure. It parses like the ECDH private key, but its format type and algorithm
 * are the ECDSA constants. checkParsed requires both fields, and getKMIPDataTypeObject writes the
 * curve before D.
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

public class KMIPTransparentECDSAPrivateKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger.getLogger(KMIPTransparentECDSAPrivateKey.class.getName());

	private KMIPDataBigInteger recommendedCurve;
	private KMIPDataBigInteger valD;

	/**
	 * Null arguments are accepted and leave their fields null until checkParsed rejects the key.
	 */
	public KMIPTransparentECDSAPrivateKey(BigInteger aRecommendedCurve, BigInteger D)
	 	throws KMIPException {

		if(aRecommendedCurve != null) recommendedCurve = new KMIPDataBigInteger(KMIP.TAG_RECOMMENDED_CURVE, aRecommendedCurve);
		if(D != null) valD = new KMIPDataBigInteger(KMIP.TAG_D, D);
	}

	public KMIPTransparentECDSAPrivateKey(ParsingContext context, KMIPDataStruct s)
		throws KMIPException {

		// getTransparentKeyType returns a constant, so it can label the error before any field
		// exists.
		if(s == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
				KMIPText.getErrorStructureIsNull(
					Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType())));
		}

		ArrayList<KMIPDataTypeObject> v = s.getValue();

		int index = 0;
		int size = 0;

		// If the child list is null, size stays 0 and both fields remain null.
		if(v != null) size = v.size();
		while(index < size) {
			KMIPDataTypeObject o = v.get(index++);
			// A null child is logged at debug level and skipped.
			if(o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();
			switch(tag) {
			case KMIP.TAG_RECOMMENDED_CURVE:
				// Utilities.writeValue is consulted with the current value, so it decides whether
				// a second curve tag may replace the first.
				if(Utilities.writeValue(recommendedCurve, tag))
					recommendedCurve = o.getDataBigInteger(tag);
				break;
			case KMIP.TAG_D:
				if(Utilities.writeValue(valD, tag))
					valD = o.getDataBigInteger(tag);
				break;
			// Tags other than the curve or D are passed on to handleUnrecognized along with the
			// context and this format's name.
			default:
				handleUnrecognized(context, o, Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType()));
				break;
			}
		}
	}

	// Transparent ECDSA private key format type
	@Override
	public int getTransparentKeyType() {
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECDSA_PRIVATE_KEY;
	} 

	// ECDSA algorithm
	@Override
	public Integer getCryptographicAlgorithm() {
		return KMIP.ALGORITHM_ECDSA;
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
		// Each call builds a fresh structure tagged as key material, with the curve ahead of D.
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_KEY_MATERIAL);
		s.add(recommendedCurve);
		s.add(valD);
		return s;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentECDSAPrivateKey");
		sb.append(" { ");
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_RECOMMENDED_CURVE, recommendedCurve, ""));
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_D, valD));	
		sb.append(" } ");
		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Throws REASON_INVALID_FIELD if either the curve or D is missing.
		if(recommendedCurve == null || valD == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
				KMIPText.mustAllBeSpecified("KMIPText.FIELD_RECOMMENDED_CURVE", "D"));
	}

}
