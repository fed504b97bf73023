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

/**
 * Transparent DH Private Key (S)
	This is a structure that is contained in the Key Material structure, and
	used to represent a DH Private Key when the Key Format Type in the
	Key Block is Transparent DH Private Key. It contains the following
	objects and attributes:
	• Prime (P) (R)
	• Prime Q (O)
	• Base (G) (R)
	• Private Exponent (X) (R)
	• J (O)
 * 
 *
 */
public class KMIPTransparentDHPrivateKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger.getLogger(com.ibm.tklm.kmip.baseobjects.KMIPTransparentDHPrivateKey.class
			.getName());

	private KMIPDataBigInteger valP;

	private KMIPDataBigInteger valQ;

	private KMIPDataBigInteger valG;

	private KMIPDataBigInteger valJ;

	private KMIPDataBigInteger valX;

	/**
	 * Null arguments are simply left unset; the required P, G and X are enforced only by
	 * checkParsed, not here.
	 */
	public KMIPTransparentDHPrivateKey(BigInteger P, BigInteger Q, BigInteger G, BigInteger J, BigInteger X)
			throws KMIPException {
		if (P != null) {
			this.valP = new KMIPDataBigInteger(4325470, P);
		}
		if (Q != null) {
			this.valQ = new KMIPDataBigInteger(4325489, Q);
		}
		if (G != null) {
			this.valG = new KMIPDataBigInteger(4325431, G);
		}
		if (J != null) {
			this.valJ = new KMIPDataBigInteger(4325438, J);
		}
		if (X != null) {
			this.valX = new KMIPDataBigInteger(4325535, X);
		}
	}

	/**
	 * 
	 * @param context
	 * @param struct
	 * @throws KMIPException
	 */
	public KMIPTransparentDHPrivateKey(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		// getTransparentKeyType is called before any field is set, which works because it returns
		// a constant.
		if (struct == null) {
			throw new KMIPException(7, KMIPText.getErrorStructureIsNull(Utilities
					.getEnumerationAsString(4325442, getTransparentKeyType())));
		}
		ArrayList<KMIPDataTypeObject> values = struct.getValue();
		int index = 0;
		int size = 0;
		if (values != null) {
			size = values.size();
		}
		while (index < size) {
			KMIPDataTypeObject item = values.get(index++);
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = item.getTag();
			// Fields may arrive in any order; each tag fills its own field, and
			// Utilities.writeValue governs what a duplicate tag does.
			switch (tag) {
			case 4325431:
				if (Utilities.writeValue(valG, tag)) {
					valG = item.getDataBigInteger(tag);
				}
				break;
			case 4325438:
				if (Utilities.writeValue(valJ, tag)) {
					valJ = item.getDataBigInteger(tag);
				}
				break;
			case 4325470:
				if (Utilities.writeValue(valP, tag)) {
					valP = item.getDataBigInteger(tag);
				}
				break;
			case 4325489:
				if (Utilities.writeValue(valQ, tag)) {
					valQ = item.getDataBigInteger(tag);
				}
				break;
			case 4325535:
				if (Utilities.writeValue(valX, tag)) {
					valX = item.getDataBigInteger(tag);
				}
				break;
			default:
				handleUnrecognized(context, item, Utilities.getEnumerationAsString(4325442,
						getTransparentKeyType()));
			}
		}
	}

	/**
	 * Identifies this material as the DH private key type; the public key class returns 13
	 * instead.
	 */
	@Override
	public int getTransparentKeyType() {
		return 12;
	}

	/**
	 * Shares the same algorithm value as KMIPTransparentDHPublicKey.
	 */
	@Override
	public Integer getCryptographicAlgorithm() {
		return 13;
	}

	/**
	 * 
	 * @return Prime (P) (R) value.
	 */
	public BigInteger getP() {
		if (valP == null) {
			return null;
		}
		return valP.getBigInteger();
	}

	/**
	 * 
	 * @return prime Q (O) value.
	 */
	public BigInteger getQ() {
		if (valQ == null) {
			return null;
		}
		return valQ.getBigInteger();
	}

	/**
	 * 
	 * @return Base (G) (R) value.
	 */
	public BigInteger getG() {
		if (valG == null) {
			return null;
		}
		return valG.getBigInteger();
	}

	/**
	 * 
	 * @return J (O) value.
	 */
	public BigInteger getJ() {
		if (valJ == null) {
			return null;
		}
		return valJ.getBigInteger();
	}

	/**
	 * 
	 * @return Private Exponent (X) value.
	 */
	public BigInteger getX() {
		if (valX == null) {
			return null;
		}
		return valX.getBigInteger();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		// All five fields are added unconditionally, including null optional Q and J, so
		// struct.add decides how nulls are handled.
		KMIPDataStruct struct = new KMIPDataStruct(4325443);
		struct.add(valP);
		struct.add(valQ);
		struct.add(valG);
		struct.add(valJ);
		struct.add(valX);
		return struct;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentDHPrivateKey");
		sb.append(" { ");
		// The optional Q and J are printed only when present, while P, G and X are always printed,
		// even when null.
		sb.append(Utilities.getVariableValueAsString(4325470, valP, ""));
		if (valQ != null) {
			sb.append(Utilities.getVariableValueAsString(4325489, valQ));
		}
		sb.append(Utilities.getVariableValueAsString(4325431, valG));
		if (valJ != null) {
			sb.append(Utilities.getVariableValueAsString(4325438, valJ));
		}
		sb.append(Utilities.getVariableValueAsString(4325535, valX));
		sb.append(" } ");
		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Only P, G and X are required; Q and J may stay null.
		if ((valP == null) || (valG == null) || (valX == null)) {
			throw new KMIPException(7, KMIPText.mustAllBeSpecified("P", "G", "X"));
		}
	}
}
