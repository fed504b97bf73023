/*
 * Holds the optional members of one RNG parameters structure as tagged KMIP data objects, built
 * either from plain Java values or by walking the children of a parsed structure. Both
 * constructors tag each member with the same constant or number used by the parse switch,
 * getKMIPDataTypeObject and toOnelineString, so members built from values carry the tags the
 * parser accepts. Getters unwrap each member to a Java value or null. getKMIPDataTypeObject
 * re-wraps the members under the structure tag, and toString falls back to toOnelineString if
 * formatting throws. checkParsed, and checkInput through it, reject an object whose RNG algorithm
 * member is unset.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class KMIPv13RngParameters implements KMIPProtocolObject
{
	/**
	 * Used for debug notes on null children and for errors when formatted output fails.
	 */
	private static Logger logger = Logger.getLogger(KMIPv13RngParameters.class.getName());

	/**
	 * Each member stays null when absent, and null is how the getters, checkParsed and the output
	 * methods recognize an unset member.
	 */
	protected KMIPDataEnumeration rngAlgorithm;
	protected KMIPDataEnumeration cryptographicAlgorithm;
	protected KMIPDataInteger cryptographicLength;
	protected KMIPDataEnumeration hashingAlgorithm;
	protected KMIPDataEnumeration drbgAlgorithm;
	protected KMIPDataEnumeration recommendedCurve;
	protected KMIPDataEnumeration fips186Variation;
	protected KMIPDataBoolean predictionResistance;
	
	/**
	 * Wraps only the non-null arguments, so any argument passed as null leaves its member unset;
	 * no range or consistency check is made on the integer values here.
	 */
	public KMIPv13RngParameters(Integer aRngAlgorithm, Integer aCryptographicAlgorithm, Integer aCryptographicLength,
			Integer aHashingAlgorithm, Integer aDrbgAlgorithm, Integer aRecommendedCurve, Integer aFips186Variation,
			Boolean aPredictionResistance)
	{
		if (aRngAlgorithm != null)
			rngAlgorithm = new KMIPDataEnumeration(4325594, aRngAlgorithm);
		if(aCryptographicAlgorithm != null)
		    cryptographicAlgorithm = new KMIPDataEnumeration(KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM, aCryptographicAlgorithm);
		if(aCryptographicLength != null)
		    cryptographicLength = new KMIPDataInteger(KMIP.TAG_CRYPTOGRAPHIC_LENGTH, aCryptographicLength);
		if(aHashingAlgorithm != null)
		    hashingAlgorithm = new KMIPDataEnumeration(KMIP.TAG_HASHING_ALGORITHM, aHashingAlgorithm);
		if(aDrbgAlgorithm != null)
		    drbgAlgorithm = new KMIPDataEnumeration(4325595, aDrbgAlgorithm);
		if(aRecommendedCurve != null)
		    recommendedCurve = new KMIPDataEnumeration(KMIP.TAG_RECOMMENDED_CURVE, aRecommendedCurve);
		if(aFips186Variation != null)
		    fips186Variation = new KMIPDataEnumeration(4325596, aFips186Variation);
		if(aPredictionResistance != null)
		    predictionResistance = new KMIPDataBoolean(4325597, aPredictionResistance);
	}
	
	/**
	 * Null input or a non-structure type throws INVALID_FIELD before any member is set; otherwise
	 * the children are scanned once, in order.
	 */
	public KMIPv13RngParameters(ParsingContext context, KMIPDataTypeObject profile) throws KMIPException
	{
		if (profile == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorStructureIsNull("Profile Information"));
		}

		// type 1 is a structure
		if (profile.getType() != KMIPDataTypeObject.TYPE_STRUCTURE)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					("Profile Information is not of type structure"));

		KMIPDataStruct struct = (KMIPDataStruct) profile;
		ArrayList<KMIPDataTypeObject> items = struct.getValue();

		// When the structure has a null child list, size stays 0 and the loop never runs, leaving
		// every member null without error.
		int index = 0, size = 0;
		if (items != null)
			size = items.size();

		while (index < size) {
			KMIPDataTypeObject item = items.get(index++);
			// A null child is logged at debug level and skipped instead of failing the parse.
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = item.getTag();
			switch (tag) {
			case 4325594: // RNG Algorithm
				// A child is stored only when Utilities.writeValue, given the member's current
				// value and the tag, returns true; every known tag goes through the same guard.
				if (Utilities.writeValue(rngAlgorithm, tag))
					rngAlgorithm = item.getDataEnum(tag);
				break;
			case KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM: // Cryptographic Algorithm
				if (Utilities.writeValue(cryptographicAlgorithm, tag))
					cryptographicAlgorithm = item.getDataEnum(tag);
				break;
			case KMIP.TAG_CRYPTOGRAPHIC_LENGTH: // Cryptographic Length
				if (Utilities.writeValue(cryptographicLength, tag))
					cryptographicLength = item.getDataInteger(tag);
				break;
			case KMIP.TAG_HASHING_ALGORITHM: // Hashing Algorithm
				if (Utilities.writeValue(hashingAlgorithm, tag))
					hashingAlgorithm = item.getDataEnum(tag);
				break;
			case 4325595: // DRBG Algorithm
				if (Utilities.writeValue(drbgAlgorithm, tag))
					drbgAlgorithm = item.getDataEnum(tag);
				break;
			case KMIP.TAG_RECOMMENDED_CURVE: // Recommended Curve
				if (Utilities.writeValue(recommendedCurve, tag))
					recommendedCurve = item.getDataEnum(tag);
				break;
			case 4325596: // FIPS186 Variation
				if (Utilities.writeValue(fips186Variation, tag))
					fips186Variation = item.getDataEnum(tag);
				break;
			case 4325597: // Prediction Resistance
				if (Utilities.writeValue(predictionResistance, tag))
					predictionResistance = item.getDataBoolean(tag);
				break;
			// Any tag not listed here goes to handleUnrecognized, which passes it on to the shared
			// KMIPConfig instance.
			default:
				handleUnrecognized(context, item);
				break;
			}
		}
	}

	/**
	 * Each getter returns null for an unset member instead of throwing, so callers must check for
	 * null.
	 */
	public Integer getRngAlgorithm() {
		if(rngAlgorithm != null)
			return rngAlgorithm.getValue();
		return null;
	}

	public Integer getCryptographicAlgorithm() {
		if(cryptographicAlgorithm != null)
			return cryptographicAlgorithm.getValue();
		return null;
	}

	public Integer getCryptographicLength() {
		if(cryptographicLength != null)
			return cryptographicLength.getValue();
		return null;
	}

	public Integer getHashingAlgorithm() {
		if(hashingAlgorithm != null)
			return hashingAlgorithm.getValue();
		return null;
	}

	public Integer getDrbgAlgorithm() {
		if(drbgAlgorithm != null)
			return drbgAlgorithm.getValue();
		return null;
	}

	public Integer getRecommendedCurve() {
		if(recommendedCurve != null)
			return recommendedCurve.getValue();
		return null;
	}

	public Integer getFips186Variation() {
		if(fips186Variation != null)
			return fips186Variation.getValue();
		return null;
	}

	public Boolean getPredictionResistance() {
		if(predictionResistance != null)
			return predictionResistance.getValue();
		return null;
	}

	/**
	 * Builds a new structure on every call and passes all eight members to add in a fixed order,
	 * including unset ones as null.
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject()
	{
		// RNG Parameters structure
		KMIPDataStruct s = new KMIPDataStruct(4325593);
		s.add(rngAlgorithm);
		s.add(cryptographicAlgorithm);
		s.add(cryptographicLength);
		s.add(hashingAlgorithm);
		s.add(drbgAlgorithm);
		s.add(recommendedCurve);
		s.add(fips186Variation);
		s.add(predictionResistance);
		return s;
	}

	/**
	 * Reads the fields directly without calling getKMIPDataTypeObject, which is why toString(int)
	 * can use it as its fallback.
	 */
	public String toOnelineString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPv13RngParameters");

		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325594, rngAlgorithm));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM, cryptographicAlgorithm));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_LENGTH, cryptographicLength));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_HASHING_ALGORITHM, hashingAlgorithm));
		sb.append(Utilities.getVariableValueAsString(4325595, drbgAlgorithm));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_RECOMMENDED_CURVE, recommendedCurve));
		sb.append(Utilities.getVariableValueAsString(4325596, fips186Variation));
		sb.append(Utilities.getVariableValueAsString(4325597, predictionResistance));
		sb.append(" } ");

		return sb.toString();
	}

	public String toString()
	{
		return toString(0);
	}

	public String toString(int level)
	{
		// Any exception from building or formatting the structure is logged, and the one-line form
		// is returned instead, so formatting failures do not reach the caller.
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.error("Error in KMIPv13ProfileInformation.toString()", e);
			return toOnelineString();
		}
	}

	@Override
	public void checkParsed() throws KMIPException
	{
		// RNG algorithm is the only required member; every other member may stay null.
		if (rngAlgorithm == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "RNG Algorithm is not specified");
	}

	/**
	 * Supplies the label used when an unknown child of this structure is reported.
	 */
	protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown) throws KMIPException
	{
		handleUnrecognized(context, unknown, "RNG Parameters");
	}

	@Override
	public void checkInput() throws IllegalArgumentException
	{
		// Turns the parse-time KMIPException into an IllegalArgumentException that keeps only its
		// message.
		try {
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object)
			throws KMIPException
	{
		// Unknown children are never stored in this object; KMIPConfig.ignoreUnknownFields
		// receives the context, the item and the label and decides what happens.
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);

	}
}
