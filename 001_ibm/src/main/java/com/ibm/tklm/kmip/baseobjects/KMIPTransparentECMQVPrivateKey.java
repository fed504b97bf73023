/*
 * Holds an ECMQV private key in KMIP transparent form: a recommended curve and the private value
 * D, each kept as a tagged big-integer data object. The fields are protected, so subclasses can
 * read and set them directly. A key comes from raw values or from a parsed Key Material structure
 * whose children are matched by tag. getKMIPDataTypeObject writes the same two fields back out,
 * and checkParsed refuses the key unless both are set.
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

/**
 * EC MQV Private Key
 *
 */
public class KMIPTransparentECMQVPrivateKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger.getLogger(KMIPTransparentECMQVPrivateKey.class.getName());

	protected KMIPDataBigInteger recommendedCurve = null;
	protected KMIPDataBigInteger valD = null;

	/**
	 * Null arguments leave the matching field unset; no check happens here, so completeness is
	 * only enforced by checkParsed.
	 */
	public KMIPTransparentECMQVPrivateKey(BigInteger aRecommendedCurve, BigInteger D) throws KMIPException {
		if (aRecommendedCurve != null)
			recommendedCurve = new KMIPDataBigInteger(KMIP.TAG_RECOMMENDED_CURVE, aRecommendedCurve);
		if (D != null)
			valD = new KMIPDataBigInteger(KMIP.TAG_D, D);
	}

	/**
	 * A null struct throws at once, while a struct with no children yields a key with both fields
	 * null. Each child is routed by tag; Utilities.writeValue, given the current field, decides
	 * whether a repeated tag may overwrite it.
	 */
	public KMIPTransparentECMQVPrivateKey(ParsingContext context, KMIPDataStruct s) throws KMIPException {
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
			// Null entries in the child list are skipped after a debug log line.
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
			case KMIP.TAG_D:
				if (Utilities.writeValue(valD, tag)) {
					valD = o.getDataBigInteger(tag);
				}
				break;
			default:
				// Tags other than curve and D are passed to handleUnrecognized together with this
				// key type's name.
				handleUnrecognized(context, o, Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType()));
				break;
			}
		}
	}

	@Override
	public int getTransparentKeyType() {
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECMQV_PRIVATE_KEY;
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

	public BigInteger getD() {
		if (valD == null)
			return null;
		return valD.getBigInteger();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {

		// Curve is written before D; an unset field is handed to add as null.
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_KEY_MATERIAL);

		s.add(recommendedCurve);
		s.add(valD);

		return s;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPTransparentECMQVPrivateKey");
		sb.append(" {");
		sb.append(" ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_RECOMMENDED_CURVE, this.recommendedCurve, ""));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_D, this.valD));
		sb.append(" }");
		sb.append(" ");

		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Fails with REASON_INVALID_FIELD if either the curve or D is missing.
		if ((recommendedCurve == null) || (valD == null)) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.mustAllBeSpecified("KMIPText.FIELD_RECOMMENDED_CURVE", "D"));
		}

	}
}
