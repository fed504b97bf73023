/*
 * Carries the parts of a Diffie-Hellman public key, prime P, optional prime Q, base G, public
 * exponent Y and optional J, each wrapped as a tagged big-integer item. Values arrive either as
 * plain BigIntegers or by reading a parsed key-material struct, and getKMIPDataTypeObject writes
 * them back into a TAG_KEY_MATERIAL struct in a fixed order. The required parts are not checked
 * while building: checkParsed must be called to insist on P, G and Y.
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
 * Transparent DH Public Key (S)
	This is a structure that is contained in the Key Material structure, and
	used to represent a DH Public Key when the Key Format Type in the
	Key Block is Transparent DH Public Key. It contains the following
	objects and attributes:
	• Prime (P) (R)
	• Prime Q (O)
	• Base (G) (R)
	• Public Exponent (Y) (R)
	• J (O)
 * 
 *
 */
public class KMIPTransparentDHPublicKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger.getLogger(com.ibm.tklm.kmip.baseobjects.KMIPTransparentDHPublicKey.class
			.getName());

	private KMIPDataBigInteger valP;

	private KMIPDataBigInteger valQ;

	private KMIPDataBigInteger valG;

	private KMIPDataBigInteger valJ;

	private KMIPDataBigInteger valY;

	public KMIPTransparentDHPublicKey(BigInteger P, BigInteger Q, BigInteger G, BigInteger J, BigInteger Y)
			throws KMIPException {
		// A null argument simply leaves that field null; nothing here rejects a key lacking P, G
		// or Y.
		if (P != null) {
			this.valP = new KMIPDataBigInteger(KMIP.TAG_P, P);
		}
		if (Q != null) {
			this.valQ = new KMIPDataBigInteger(KMIP.TAG_Q, Q);
		}
		if (G != null) {
			this.valG = new KMIPDataBigInteger(KMIP.TAG_G, G);
		}
		if (J != null) {
			this.valJ = new KMIPDataBigInteger(KMIP.TAG_J, J);
		}
		if (Y != null) {
			this.valY = new KMIPDataBigInteger(KMIP.TAG_Y, Y);
		}
	}

	/**
	 * 
	 * @param context
	 * @param struct
	 * @throws KMIPException
	 */
	public KMIPTransparentDHPublicKey(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		if (struct == null) {
			// The message names the key format from getTransparentKeyType, a constant for this
			// class.
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsNull(Utilities
					.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType())));
		}
		ArrayList<KMIPDataTypeObject> values = struct.getValue();
		int index = 0;
		int size = 0;
		if (values != null) {
			size = values.size();
		}
		// Null children are logged at debug level and skipped; the rest are matched by tag, so
		// their order does not matter.
		while (index < size) {
			KMIPDataTypeObject item = values.get(index++);
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = item.getTag();
			switch (tag) {
			case KMIP.TAG_G:
				// The field is set only when Utilities.writeValue permits it for the value already
				// held and this tag.
				if (Utilities.writeValue(valG, tag)) {
					valG = item.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_J:
				if (Utilities.writeValue(valJ, tag)) {
					valJ = item.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_P:
				if (Utilities.writeValue(valP, tag)) {
					valP = item.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_Q:
				if (Utilities.writeValue(valQ, tag)) {
					valQ = item.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_Y:
				if (Utilities.writeValue(valY, tag)) {
					valY = item.getDataBigInteger(tag);
				}
				break;
			// Unrecognized tags go to the inherited handleUnrecognized, labelled with the key
			// format name.
			default:
				handleUnrecognized(context, item, Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE,
						getTransparentKeyType()));
			}
		}
	}

	@Override
	public int getTransparentKeyType() {
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_DH_PUBLIC_KEY;
	}

	@Override
	public Integer getCryptographicAlgorithm()  {
		return KMIP.ALGORITHM_DH;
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
	 * @return Public Exponent (Y) value.
	 */
	public BigInteger getY() {
		if (valY == null) {
			return null;
		}
		return valY.getBigInteger();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_KEY_MATERIAL);
		// Every field is passed to add even if null, always in the order P, Q, G, J, Y whatever
		// the parsed order was; the handling of null is up to KMIPDataStruct.
		struct.add(valP);
		struct.add(valQ);
		struct.add(valG);
		struct.add(valJ);
		struct.add(valY);
		return struct;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentDHPublicKey");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_P, valP, ""));
		// Only Q and J are skipped when absent; P, G and Y are always passed to the formatter,
		// even when null.
		if (valQ != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_Q, valQ));
		}
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_G, valG));
		if (valJ != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_J, valJ));
		}
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_Y, valY));
		sb.append(" } ");
		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Q and J may be missing; lacking any of P, G or Y raises REASON_INVALID_FIELD that names
		// all three.
		if ((valP == null) || (valG == null) || (valY == null)) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.mustAllBeSpecified("P", "G", "Y"));
		}
	}
}
