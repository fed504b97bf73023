/*
 * Holds an ECMQV public key in KMIP transparent form: a recommended curve and a Q string held as
 * tagged data objects. The fields are protected, so subclasses can use them directly. The key is
 * filled either from raw values or by scanning a parsed Key Material structure, with unknown tags
 * sent to handleUnrecognized. getKMIPDataTypeObject emits the two fields as a Key Material
 * structure, and checkParsed is the only place that demands both be present.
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

/**
 * ECMQV Public Key
 *
 */
public class KMIPTransparentECMQVPublicKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger.getLogger(KMIPTransparentECMQVPublicKey.class.getName());

	protected KMIPDataBigInteger recommendedCurve = null;
	protected KMIPDataOctetString valQString = null;

	/**
	 * A null curve or Q string leaves that field unset instead of failing; checkParsed reports it
	 * later.
	 */
	public KMIPTransparentECMQVPublicKey(BigInteger aRecommendedCurve, byte[] QString) throws KMIPException {
		if (aRecommendedCurve != null)
			recommendedCurve = new KMIPDataBigInteger(KMIP.TAG_RECOMMENDED_CURVE, aRecommendedCurve);
		if (QString != null)
			valQString = new KMIPDataOctetString(KMIP.TAG_Q_STRING, QString);
	}

	/**
	 * A null struct is rejected with REASON_INVALID_FIELD; a null child list leaves size at zero,
	 * so the loop never runs and the key stays empty. When a tag appears twice,
	 * Utilities.writeValue, given the field already held, decides whether the second value wins.
	 */
	public KMIPTransparentECMQVPublicKey(ParsingContext context, KMIPDataStruct s) throws KMIPException {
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
			// Null children are logged and skipped so the rest of the list is still read.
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
				// Anything that is neither curve nor Q string goes to handleUnrecognized, labelled
				// with this key type's name.
				handleUnrecognized(context, o, Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType()));
				break;
			}
		}
	}

	@Override
	public int getTransparentKeyType() {
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECMQV_PUBLIC_KEY;
	}

	@Override
	public Integer getCryptographicAlgorithm() {
		return KMIP.ALGORITHM_ECMQV;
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

		// The output order is fixed, curve then Q string, whatever order the input had; a missing
		// field is passed to add as null.
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_KEY_MATERIAL);

		s.add(recommendedCurve);
		s.add(valQString);

		return s;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPTransparentECMQVPublicKey");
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
		// The key is rejected with REASON_INVALID_FIELD unless the curve and the Q string were
		// both supplied.
		if ((recommendedCurve == null) || (valQString == null)) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.mustAllBeSpecified("KMIPText.FIELD_RECOMMENDED_CURVE", "QString"));
		}

	}
}
