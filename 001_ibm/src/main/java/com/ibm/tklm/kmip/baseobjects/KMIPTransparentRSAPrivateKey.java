package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBigInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPTransparentRSAPrivateKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger.getLogger(KMIPTransparentRSAPrivateKey.class.getName());

	/**
	 * Lets subclasses build an empty instance and fill it later through setFields.
	 */
	protected KMIPTransparentRSAPrivateKey() {
	}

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
	 * Parses tagged fields in any order. A null structure throws; null entries are logged and
	 * skipped; an empty list gives a key that fails checkParsed on the missing modulus.
	 */
	public KMIPTransparentRSAPrivateKey(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		if (s == null) {
			throw new KMIPException(7, KMIPText
					.getErrorStructureIsNull(Utilities.getEnumerationAsString(4325442, getTransparentKeyType())));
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
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			tag = o.getTag();
			switch (tag) {
			case 4325458:
				// Utilities.writeValue decides whether a repeated tag may replace an earlier
				// value; every case below follows the same rule.
				if (Utilities.writeValue(modulus, tag)) {
					modulus = o.getDataBigInteger(tag);
				}
				break;
			case 4325475:
				if (Utilities.writeValue(privateExponent, tag)) {
					privateExponent = o.getDataBigInteger(tag);
				}
				break;
			case 4325484:
				if (Utilities.writeValue(publicExponent, tag)) {
					publicExponent = o.getDataBigInteger(tag);
				}
				break;
			case 4325470:
				if (Utilities.writeValue(valP, tag)) {
					valP = o.getDataBigInteger(tag);
				}
				break;
			case 4325489:
				if (Utilities.writeValue(valQ, tag)) {
					valQ = o.getDataBigInteger(tag);
				}
				break;
			case 4325472:
				if (Utilities.writeValue(primeExponentP, tag)) {
					primeExponentP = o.getDataBigInteger(tag);
				}
				break;
			case 4325473:
				if (Utilities.writeValue(primeExponentQ, tag)) {
					primeExponentQ = o.getDataBigInteger(tag);
				}
				break;
			case 4325415:
				if (Utilities.writeValue(CRTCoefficient, tag)) {
					CRTCoefficient = o.getDataBigInteger(tag);
				}
				break;
			default:
				// Tags outside the eight RSA fields are passed to the configured unknown-field
				// policy.
				handleUnrecognized(context, o, Utilities.getEnumerationAsString(4325442, getTransparentKeyType()));
				break;
			}
		}
	}

	/**
	 * Sets only the non-null arguments and keeps the existing value for each null one, so calling
	 * this again merges values rather than clearing them.
	 */
	protected void setFields(BigInteger aModulus, BigInteger aPrivateExponent, BigInteger aPublicExponent, BigInteger P,
			BigInteger Q,BigInteger aPrimeExponentP, BigInteger aPrimeExponentQ, BigInteger aCRTCoefficient)
					throws KMIPException {
		if (aModulus != null) modulus = new KMIPDataBigInteger(4325458,aModulus);
		if (aPrivateExponent != null) privateExponent = new KMIPDataBigInteger(4325475, aPrivateExponent);
		if (aPublicExponent != null) publicExponent = new KMIPDataBigInteger(4325484, aPublicExponent);
		if (P != null) valP = new KMIPDataBigInteger(4325470, P);
		if (Q != null) valQ = new KMIPDataBigInteger(4325489, Q);
		if (aPrimeExponentP != null) primeExponentP = new KMIPDataBigInteger(4325472, aPrimeExponentP);
		if (aPrimeExponentQ != null) primeExponentQ = new KMIPDataBigInteger(4325473, aPrimeExponentQ);
		if (aCRTCoefficient != null) CRTCoefficient = new KMIPDataBigInteger(4325415, aCRTCoefficient);
	}

	@Override
	public int getTransparentKeyType() {
		// Must match case 10 in KMIPTransparentKeyMaterial.parse.
		return 10;
	}

	@Override
	public Integer getCryptographicAlgorithm() {
		return 4;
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

		// Each field is added whether set or null, in a fixed order that decides the encoded field
		// order.
		KMIPDataStruct s = new KMIPDataStruct(4325443);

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
		// The modulus is always passed, with an empty default; the other fields are appended only
		// when set.
		sb.append(Utilities.getVariableValueAsString(4325458, this.modulus, ""));
		// The private components are printed whenever they are set, so this string holds secret
		// key values.
		if (privateExponent != null) sb.append(Utilities.getVariableValueAsString(4325475, this.privateExponent));
		if (publicExponent != null) sb.append(Utilities.getVariableValueAsString(4325484, this.publicExponent));
		if (valP != null) sb.append(Utilities.getVariableValueAsString(4325470, this.valP));
		if (valQ != null) sb.append(Utilities.getVariableValueAsString(4325489, this.valQ));
		if (primeExponentP != null) sb.append(Utilities.getVariableValueAsString(4325472, this.primeExponentP));
		if (primeExponentQ != null) sb.append(Utilities.getVariableValueAsString(4325473, this.primeExponentQ));
		if (CRTCoefficient != null) sb.append(Utilities.getVariableValueAsString(4325415, this.CRTCoefficient));

		sb.append(" }");
		sb.append(" ");

		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// The modulus is required in every case, with error code 7.
		if (modulus == null) {
			throw new KMIPException(7, KMIPText.mustBeSpecified("KMIPText.FIELD_MODULUS"));
		}
		// With no private exponent, the key still passes if both P and Q are set or both prime
		// exponents are set. For example, modulus plus P and Q passes, but modulus plus P and only
		// the P prime exponent throws code 4.
		if (privateExponent == null) {
			if ((valP == null) || (valQ == null)) {
				if (primeExponentP == null || primeExponentQ == null) {
					throw new KMIPException(4, Messages.getString("KMIPTransparentRSAPrivateKey.1"));
				}
			}
		}
	}

}
