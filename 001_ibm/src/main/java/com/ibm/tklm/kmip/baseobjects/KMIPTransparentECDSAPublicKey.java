/*
 * Holds an ECDSA public key in KMIP transparent form: a recommended curve and a Q string, each
 * kept as a tagged KMIP data object. A key is built either from raw values or by walking a parsed
 * Key Material structure, where children are matched by tag and any other tag goes to
 * handleUnrecognized. getKMIPDataTypeObject turns the fields back into a Key Material structure.
 * Neither constructor rejects a missing field; checkParsed is the step that fails unless both are
 * present.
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

public class KMIPTransparentECDSAPublicKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger.getLogger(KMIPTransparentECDSAPublicKey.class.getName());

	private KMIPDataBigInteger recommendedCurve = null;
	private KMIPDataOctetString valQString = null;

	/**
	 * Either argument may be null, which leaves that field unset; an incomplete key built this way
	 * is only caught later by checkParsed.
	 */
	public KMIPTransparentECDSAPublicKey(BigInteger aRecommendedCurve, byte[] QString) throws KMIPException {
		if (aRecommendedCurve != null)
			recommendedCurve = new KMIPDataBigInteger(KMIP.TAG_RECOMMENDED_CURVE, aRecommendedCurve);
		if (QString != null)
			valQString = new KMIPDataOctetString(KMIP.TAG_Q_STRING, QString);
	}

	/**
	 * Reads the struct's children once, in order; a null child list gives an empty key rather than
	 * an error. For a repeated tag, Utilities.writeValue decides from the current field whether
	 * the later value replaces it.
	 */
	public KMIPTransparentECDSAPublicKey(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		if (s == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
					.getErrorStructureIsNull(Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType())));
		}

		int tag;
		ArrayList<KMIPDataTypeObject> v = s.getValue();
		int index = 0;
		int size = 0;

		if (v != null) {
			size = v.size();
		}
		while (index < size) {
			KMIPDataTypeObject o = v.get(index++);
			// A null child is logged at debug level and skipped, not treated as an error.
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			tag = o.getTag();
			switch (tag) {
			case KMIP.TAG_RECOMMENDED_CURVE:
				if (Utilities.writeValue(recommendedCurve, tag)) {
					recommendedCurve = o.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_Q_STRING:
				if (Utilities.writeValue(valQString, tag)) {
					valQString = o.getDataOctetString(tag);
				}
				break;
			default:
				// The key format type name is passed along so the unknown-field handling can say
				// which key type the stray tag came from.
				handleUnrecognized(context, o, Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType()));
				break;
			}
		}
	}

	@Override
	public int getTransparentKeyType() {
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECDSA_PUBLIC_KEY;
	}

	@Override
	public Integer getCryptographicAlgorithm() {
		return KMIP.ALGORITHM_ECDSA;
	}

	public BigInteger getRecommendedCurve() {
		if (recommendedCurve == null)
			return null;
		return recommendedCurve.getBigInteger();
	}

	public byte[] getQString() {
		if (valQString == null)
			return null;
		return valQString.getValue();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {

		// Children are added in a fixed order, curve then Q string; a field that was never set is
		// passed to add as null.
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_KEY_MATERIAL);

		s.add(recommendedCurve);
		s.add(valQString);

		return s;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPTransparentECDSAPublicKey");
		sb.append(" {");
		sb.append(" ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_RECOMMENDED_CURVE, this.recommendedCurve, ""));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_Q_STRING, this.valQString));
		sb.append(" }");
		sb.append(" ");

		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Both fields are required; one missing one is enough to fail with REASON_INVALID_FIELD.
		if ((recommendedCurve == null) || (valQString == null)) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.mustAllBeSpecified("KMIPText.FIELD_RECOMMENDED_CURVE", "QString"));
		}

	}
}
