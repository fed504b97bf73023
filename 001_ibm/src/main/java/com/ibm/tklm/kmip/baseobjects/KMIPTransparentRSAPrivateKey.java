/*
 * Holds an RSA private key in KMIP transparent form: the modulus, private and public exponents,
 * the primes P and Q, their prime exponents and the CRT coefficient, each as an optional tagged
 * big integer. Values come in through setFields, from the value constructor or a subclass, or
 * through the parsing constructor, which matches children of a Key Material structure by tag.
 * getKMIPDataTypeObject writes all eight fields back in one fixed order. checkParsed accepts a
 * partial key as long as the modulus plus one of three private-part groups is present.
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

public class KMIPTransparentRSAPrivateKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger.getLogger(KMIPTransparentRSAPrivateKey.class.getName());

	/**
	 * Builds a key with every field unset, so a subclass can fill it afterwards through setFields.
	 */
	protected KMIPTransparentRSAPrivateKey() {
	}

	/**
	 * All eight fields start null; a null field means the value was never supplied, which toString
	 * and checkParsed rely on.
	 */
	private KMIPDataBigInteger modulus = null;
	private KMIPDataBigInteger privateExponent = null;
	private KMIPDataBigInteger publicExponent = null;
	private KMIPDataBigInteger valP = null;
	private KMIPDataBigInteger valQ = null;
	private KMIPDataBigInteger primeExponentP = null;
	private KMIPDataBigInteger primeExponentQ = null;
	private KMIPDataBigInteger CRTCoefficient = null;

	/**
	 * Null values are left unset. The key only passes checkParsed if the modulus is given together
	 * with the private exponent, with both P and Q, or with both prime exponents.
	 */
	public KMIPTransparentRSAPrivateKey(BigInteger aModulus, BigInteger aPrivateExponent, BigInteger aPublicExponent,
			BigInteger P,	BigInteger Q,BigInteger aPrimeExponentP, BigInteger aPrimeExponentQ, BigInteger aCRTCoefficient)
					throws KMIPException {
		setFields(aModulus, aPrivateExponent, aPublicExponent, P, Q, aPrimeExponentP, aPrimeExponentQ, aCRTCoefficient);
	}

	/**
	 * A null struct throws REASON_INVALID_FIELD; otherwise each child is matched by tag against
	 * the eight RSA fields. A null child list simply leaves every field null. For a tag seen
	 * twice, Utilities.writeValue, given the current field, decides whether the later value
	 * replaces it.
	 */
	public KMIPTransparentRSAPrivateKey(ParsingContext context, KMIPDataStruct s) throws KMIPException {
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
			// Null children are skipped after a debug log line rather than aborting the parse.
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			tag = o.getTag();
			switch (tag) {
			case KMIP.TAG_MODULUS:
				if (Utilities.writeValue(modulus, tag)) {
					modulus = o.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_PRIVATE_EXPONENT:
				if (Utilities.writeValue(privateExponent, tag)) {
					privateExponent = o.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_PUBLIC_EXPONENT:
				if (Utilities.writeValue(publicExponent, tag)) {
					publicExponent = o.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_P:
				if (Utilities.writeValue(valP, tag)) {
					valP = o.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_Q:
				if (Utilities.writeValue(valQ, tag)) {
					valQ = o.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_PRIME_EXPONENT_P:
				if (Utilities.writeValue(primeExponentP, tag)) {
					primeExponentP = o.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_PRIME_EXPONENT_Q:
				if (Utilities.writeValue(primeExponentQ, tag)) {
					primeExponentQ = o.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_CRT_COEFFICIENT:
				if (Utilities.writeValue(CRTCoefficient, tag)) {
					CRTCoefficient = o.getDataBigInteger(tag);
				}
				break;
			default:
				// Unknown tags are handed to handleUnrecognized with this key type's name for
				// context.
				handleUnrecognized(context, o, Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType()));
				break;
			}
		}
	}

	/**
	 * Only non-null arguments are written, so a null never clears a field; calling setFields twice
	 * merges the values, the second call winning only for the arguments it actually supplies.
	 */
	protected void setFields(BigInteger aModulus, BigInteger aPrivateExponent, BigInteger aPublicExponent, BigInteger P,
			BigInteger Q,BigInteger aPrimeExponentP, BigInteger aPrimeExponentQ, BigInteger aCRTCoefficient)
					throws KMIPException {
		if (aModulus != null) modulus = new KMIPDataBigInteger(KMIP.TAG_MODULUS,aModulus);
		if (aPrivateExponent != null) privateExponent = new KMIPDataBigInteger(KMIP.TAG_PRIVATE_EXPONENT, aPrivateExponent);
		if (aPublicExponent != null) publicExponent = new KMIPDataBigInteger(KMIP.TAG_PUBLIC_EXPONENT, aPublicExponent);
		if (P != null) valP = new KMIPDataBigInteger(KMIP.TAG_P, P);
		if (Q != null) valQ = new KMIPDataBigInteger(KMIP.TAG_Q, Q);
		if (aPrimeExponentP != null) primeExponentP = new KMIPDataBigInteger(KMIP.TAG_PRIME_EXPONENT_P, aPrimeExponentP);
		if (aPrimeExponentQ != null) primeExponentQ = new KMIPDataBigInteger(KMIP.TAG_PRIME_EXPONENT_Q, aPrimeExponentQ);
		if (aCRTCoefficient != null) CRTCoefficient = new KMIPDataBigInteger(KMIP.TAG_CRT_COEFFICIENT, aCRTCoefficient);
	}

	@Override
	public int getTransparentKeyType() {
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_RSA_PRIVATE_KEY;
	}

	@Override
	public Integer getCryptographicAlgorithm() {
		return KMIP.ALGORITHM_RSA;
	}

	public BigInteger getModulus() {
		if (modulus == null)
			return null;
		return modulus.getBigInteger();
	}

	public BigInteger getPrivateExponent() {
		if (privateExponent == null)
			return null;
		return privateExponent.getBigInteger();
	}

	public BigInteger getPublicExponent() {
		if (publicExponent == null)
			return null;
		return publicExponent.getBigInteger();
	}

	public BigInteger getP() {
		if (valP == null)
			return null;
		return valP.getBigInteger();
	}

	public BigInteger getQ() {
		if (valQ == null)
			return null;
		return valQ.getBigInteger();
	}

	public BigInteger getPrimeExponentP() {
		if (primeExponentP == null)
			return null;
		return primeExponentP.getBigInteger();
	}

	public BigInteger getPrimeExponentQ() {
		if (primeExponentQ == null)
			return null;
		return primeExponentQ.getBigInteger();
	}

	public BigInteger getCRTCoefficient() {
		if (CRTCoefficient == null)
			return null;
		return CRTCoefficient.getBigInteger();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {

		// Fields are emitted in a fixed order, modulus first and CRT coefficient last; unset
		// fields are passed to add as null.
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_KEY_MATERIAL);

		s.add(modulus);
		s.add(privateExponent);
		s.add(publicExponent);
		s.add(valP);
		s.add(valQ);
		s.add(primeExponentP);
		s.add(primeExponentQ);
		s.add(CRTCoefficient);

		return s;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPTransparentRSAPrivateKey");
		sb.append(" {");
		sb.append(" ");
		// The modulus is always written, even when unset, while the other fields below are only
		// appended when present, so absent parts leave no trace in the text.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_MODULUS, this.modulus, ""));
		if (privateExponent != null) sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PRIVATE_EXPONENT, this.privateExponent));
		if (publicExponent != null) sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PUBLIC_EXPONENT, this.publicExponent));
		if (valP != null) sb.append(Utilities.getVariableValueAsString(KMIP.TAG_P, this.valP));
		if (valQ != null) sb.append(Utilities.getVariableValueAsString(KMIP.TAG_Q, this.valQ));
		if (primeExponentP != null) sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PRIME_EXPONENT_P, this.primeExponentP));
		if (primeExponentQ != null) sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PRIME_EXPONENT_Q, this.primeExponentQ));
		if (CRTCoefficient != null) sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRT_COEFFICIENT, this.CRTCoefficient));

		sb.append(" }");
		sb.append(" ");

		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// A missing modulus fails with REASON_INVALID_FIELD, before any of the other fields are
		// looked at.
		if (modulus == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.mustBeSpecified("KMIPText.FIELD_MODULUS"));
		}
		// With no private exponent, the key still passes if both P and Q are set, or failing that
		// both prime exponents are set. For example, modulus with P and Q passes; modulus with P
		// and only the Q prime exponent fails with REASON_INVALID_MESSAGE.
		if (privateExponent == null) {
			if ((valP == null) || (valQ == null)) {
				if (primeExponentP == null || primeExponentQ == null) {
					throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, Messages.getString("KMIPTransparentRSAPrivateKey.1"));
				}
			}
		}
	}

}
