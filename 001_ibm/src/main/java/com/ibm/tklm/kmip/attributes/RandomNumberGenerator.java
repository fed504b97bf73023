/*
 * Represents a random-number-generator attribute made of a required RNG algorithm and seven
 * optional settings, each held as a tagged KMIP value. Values come in through the constructor
 * taking plain Java values, or through the parsing constructor, which reads a structure entry by
 * entry and routes each tag to its field. getKMIPData writes the fields back in a fixed order
 * inside a TAG_ATTRIBUTE_VALUE structure. The numeric tags 4325594 to 4325597 appear in the
 * constructor, the parser switch and toOnelineString, so a change to one must be made in all
 * three. checkAllFields requires only the RNG algorithm.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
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
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Random Number Generator attribute: the RNG algorithm together with its
 * optional parameters (cryptographic algorithm and length, hashing algorithm,
 * DRBG algorithm, recommended curve, FIPS 186 variation and prediction
 * resistance).
 */
public class RandomNumberGenerator extends KMIPAttributeValue {

	private static Logger logger = Logger.getLogger(RandomNumberGenerator.class.getName());

	/**
	 * Every field is null until set, and each getter returns null for an unset field rather than a
	 * default.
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
	 * RandomNumberGenerator constructor
	 * 
	 * @param aCryptographicAlgorithm
	 * @param aCryptographicLength
	 */
	public RandomNumberGenerator(Integer aRngAlgorithm, Integer aCryptographicAlgorithm, Integer aCryptographicLength, Integer aHashingAlgorithm,
			Integer aDrbgAlgorithm, Integer aRecommendedCurve, Integer aFips186Variation, Boolean aPredictionResistance) {
		// Each argument is wrapped only when it is non-null, so passing null for any setting
		// leaves that field unset.
		if (aRngAlgorithm != null) {
			rngAlgorithm = new KMIPDataEnumeration(4325594, aRngAlgorithm);
		}
		if (aCryptographicAlgorithm != null) {
			cryptographicAlgorithm = new KMIPDataEnumeration(KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM, aCryptographicAlgorithm);
		}
		if (aCryptographicLength != null) {
			// Cryptographic length is the one numeric setting, stored as a KMIP integer rather
			// than an enumeration.
			cryptographicLength = new KMIPDataInteger(KMIP.TAG_CRYPTOGRAPHIC_LENGTH, aCryptographicLength);
		}

		if (aHashingAlgorithm != null) {
			hashingAlgorithm = new KMIPDataEnumeration(KMIP.TAG_HASHING_ALGORITHM, aHashingAlgorithm);
		}

		if (aDrbgAlgorithm != null) {
			drbgAlgorithm = new KMIPDataEnumeration(4325595, aDrbgAlgorithm);
		}

		if (aRecommendedCurve != null) {
			recommendedCurve = new KMIPDataEnumeration(KMIP.TAG_RECOMMENDED_CURVE, aRecommendedCurve);
		}

		if (aFips186Variation != null) {
			fips186Variation = new KMIPDataEnumeration(4325596, aFips186Variation);
		}

		if (aPredictionResistance != null) {
			predictionResistance = new KMIPDataBoolean(4325597, aPredictionResistance);
		}

	}

	public RandomNumberGenerator(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		logger.debug(Messages.getString("RandomNumberGenerator.0")); //$NON-NLS-1$
		// Unlike Name and KeyValuePresent, this constructor does not keep the incoming structure
		// tag; getKMIPData always uses TAG_ATTRIBUTE_VALUE.
		ArrayList<KMIPDataTypeObject> v = s.getValue();
		int size = 0;

		if (v != null && (size = v.size()) > 0) {
			// An empty or null list leaves every field null, which checkAllFields then rejects
			// because the RNG algorithm is missing.
			int index = 0;

			while (index < size) {
				KMIPDataTypeObject o = v.get(index++);

				if (o == null) {
					// Null entries are logged and skipped.
					logger.debug(KMIPText.getParsedObjectIsNullText());
				} else {
					int tag = o.getTag();
					switch (tag) {
						case 4325594:
							// Each case stores the value only when Utilities.writeValue returns
							// true for the current field and tag, so how a repeated tag is handled
							// depends on that helper.
							if (Utilities.writeValue(rngAlgorithm, tag)) {
								rngAlgorithm = o.getDataEnum(tag);
							}
							break;
						case KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM:
							if (Utilities.writeValue(cryptographicAlgorithm, tag)) {
								cryptographicAlgorithm = o.getDataEnum(tag);
							}
							break;
						case KMIP.TAG_CRYPTOGRAPHIC_LENGTH:
							if (Utilities.writeValue(cryptographicLength, tag)) {
								// Read with getDataInteger to match the integer wrapper used by
								// the value constructor.
								cryptographicLength = o.getDataInteger(tag);
							}
							break;
						case KMIP.TAG_HASHING_ALGORITHM:
							if (Utilities.writeValue(hashingAlgorithm, tag)) {
								hashingAlgorithm = o.getDataEnum(tag);
							}
							break;
						case 4325595:
							if (Utilities.writeValue(drbgAlgorithm, tag)) {
								drbgAlgorithm = o.getDataEnum(tag);
							}
							break;
						case KMIP.TAG_RECOMMENDED_CURVE:
							if (Utilities.writeValue(recommendedCurve, tag)) {
								recommendedCurve = o.getDataEnum(tag);
							}
							break;
						case 4325596:
							if (Utilities.writeValue(fips186Variation, tag)) {
								fips186Variation = o.getDataEnum(tag);
							}
							break;
						case 4325597:
							if (Utilities.writeValue(predictionResistance, tag)) {
								// Prediction resistance is the only Boolean setting, so it is read
								// with getDataBoolean.
								predictionResistance = o.getDataBoolean(tag);
							}
							break;
						default:
							// Any tag not matched above goes to the inherited three-argument
							// handler, with 4325598 given as the parent tag.
							this.handleUnrecognized(context, 4325598, o);
					}
				}
			}
		}
	}

	/**
	 * Each getter unwraps its field and returns null when the setting was never supplied.
	 */
	public Integer getRngAlgorithm() {
		if (rngAlgorithm != null)
			return rngAlgorithm.getValue();
		else
			return null;
	}

	/**
	 * @return cryptoGraphic Algorithm
	 */
	public Integer getCryptographicAlgorithm() {
		if (this.cryptographicAlgorithm != null)
			return this.cryptographicAlgorithm.getValue();
		else
			return null;
	}

	/**
	 * @return cryptoGraphicLength
	 */
	public Integer getCryptographicLength() {
		if (this.cryptographicLength != null)
			return this.cryptographicLength.getValue();
		else
			return null;
	}

	public Integer getHashingAlgorithm() {
		if (hashingAlgorithm != null)
			return hashingAlgorithm.getValue();
		else
			return null;
	}

	public Integer getDrbgAlgorithm() {
		if (drbgAlgorithm != null)
			return drbgAlgorithm.getValue();
		else
			return null;
	}

	public Integer getRecommendedCurve() {
		if (recommendedCurve != null)
			return recommendedCurve.getValue();
		else
			return null;
	}

	public Integer getFips186Variation() {
		if (fips186Variation != null)
			return fips186Variation.getValue();
		else
			return null;
	}

	public Boolean getPredictionResistance() {
		if (predictionResistance != null)
			return predictionResistance.getValue();
		else
			return null;
	}

	@Override
	public KMIPDataTypeObject getKMIPData() {
		// Fields are added in constructor-parameter order, whether or not each one was set.
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
		s.add(this.rngAlgorithm);
		s.add(this.cryptographicAlgorithm);
		s.add(this.cryptographicLength);

		s.add(this.hashingAlgorithm);
		s.add(this.drbgAlgorithm);
		s.add(this.recommendedCurve);
		s.add(this.fips186Variation);
		s.add(this.predictionResistance);
		return s;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		// The label is a literal, unlike the other attributes, which take theirs from KMIPText.
		sb.append("Random Number Generator");
		sb.append(" { "); //$NON-NLS-1$
		// Each setting is appended through Utilities.getVariableValueAsString with the same tag
		// used when it was stored.
		sb.append(Utilities.getVariableValueAsString(4325594, rngAlgorithm));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM, cryptographicAlgorithm));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_LENGTH, cryptographicLength));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_HASHING_ALGORITHM, hashingAlgorithm));
		sb.append(Utilities.getVariableValueAsString(4325595, drbgAlgorithm));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_RECOMMENDED_CURVE, recommendedCurve));
		sb.append(Utilities.getVariableValueAsString(4325596, fips186Variation));
		sb.append(Utilities.getVariableValueAsString(4325597, predictionResistance));
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}

	@Override
	public String toString() {
		return toString(0);
	}

	@Override
	public String toString(int level) {
		try {
			// Any exception from formatting is logged and replaced by the one-line form.
			return Utilities.formatKMIPDataTypeObjectOutput(getKMIPData(), level);
		} catch (Exception e) {
			logger.error("Error in KMIPv13ProfileInformation.toString()", e); //$NON-NLS-1$
			return this.toOnelineString();
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean answer = false;
		// All eight fields must match, each compared null-safely through Utilities.equals.
		// hashCode is built from the same eight field values, so equal instances hash alike.
		if (o != null && o instanceof RandomNumberGenerator) {
			RandomNumberGenerator r = (RandomNumberGenerator) o;
			answer = Utilities.equals(rngAlgorithm, r.rngAlgorithm) && Utilities.equals(cryptographicAlgorithm, r.cryptographicAlgorithm)
					&& Utilities.equals(cryptographicLength, r.cryptographicLength) && Utilities.equals(drbgAlgorithm, r.drbgAlgorithm)
					&& Utilities.equals(fips186Variation, r.fips186Variation) && Utilities.equals(hashingAlgorithm, r.hashingAlgorithm)
					&& Utilities.equals(predictionResistance, r.predictionResistance) && Utilities.equals(recommendedCurve, r.recommendedCurve);
		}
		// False for null or for any other class, including other attribute types.
		return answer;
	}

	@Override
	public int hashCode() {
		// Hashes the unwrapped Java values from the getters rather than the KMIP wrappers. For
		// example, a generator with only the RNG algorithm set hashes the same as Objects.hash of
		// that value followed by seven nulls.
		return Objects.hash(getRngAlgorithm(), getCryptographicAlgorithm(), getCryptographicLength(), getHashingAlgorithm(),
				getDrbgAlgorithm(), getRecommendedCurve(), getFips186Variation(), getPredictionResistance());
	}

	/**
	 * @param context
	 * @param unknown
	 * @throws KMIPException
	 */
	protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown) throws KMIPException {
		// Supplies the fixed label Random Number Generator, so callers need pass only the context
		// and the unknown object.
		handleUnrecognized(context, unknown, "Random Number Generator");
	}

	@Override
	public void checkAllFields() throws KMIPException {
		// Only the RNG algorithm is mandatory; the other seven settings may stay null.
		if (this.rngAlgorithm == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("RNG_Algorithm")); //$NON-NLS-1$
		}

	}

	@Override
	public void checkInput() throws IllegalArgumentException {
		try {
			// Turns the KMIPException from checkParsed into an IllegalArgumentException that
			// carries only its message; the original exception is not attached as a cause.
			this.checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException {
		// Leaves the decision on an unknown field to the shared KMIPConfig instance, which
		// receives the parsing context, the field and this attribute's label.
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}

}
