/*
 * Carries the parts of a Diffie-Hellman private key, prime P, optional prime Q, base G, private
 * exponent X and optional J, each wrapped as a tagged big-integer item. One constructor wraps
 * plain BigInteger values, the other reads them out of a parsed key-material struct;
 * getKMIPDataTypeObject writes them back into a TAG_KEY_MATERIAL struct in a fixed order. Neither
 * constructor enforces the required fields: that is left to checkParsed, which demands P, G and X.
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

	public KMIPTransparentDHPrivateKey(BigInteger P, BigInteger Q, BigInteger G, BigInteger J, BigInteger X)
			throws KMIPException {
		// A null argument leaves the matching field null, so a key missing a required part can be
		// built and only fails later in checkParsed.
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
		if (X != null) {
			this.valX = new KMIPDataBigInteger(KMIP.TAG_X, X);
		}
	}

	/**
	 * 
	 * @param context
	 * @param struct
	 * @throws KMIPException
	 */
	public KMIPTransparentDHPrivateKey(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		if (struct == null) {
			// The error text names the key format type returned by getTransparentKeyType, which
			// here is a constant.
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsNull(Utilities
					.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType())));
		}
		ArrayList<KMIPDataTypeObject> values = struct.getValue();
		int index = 0;
		int size = 0;
		if (values != null) {
			size = values.size();
		}
		// Null children are logged and skipped; children may come in any order since each is
		// matched by its tag.
		while (index < size) {
			KMIPDataTypeObject item = values.get(index++);
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = item.getTag();
			switch (tag) {
			case KMIP.TAG_G:
				// A field is replaced only when Utilities.writeValue allows it for the current
				// value and this tag.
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
			case KMIP.TAG_X:
				if (Utilities.writeValue(valX, tag)) {
					valX = item.getDataBigInteger(tag);
				}
				break;
			// Any other tag is passed to the inherited handleUnrecognized along with the key
			// format name.
			default:
				handleUnrecognized(context, item, Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE,
						getTransparentKeyType()));
			}
		}
	}

	@Override
	public int getTransparentKeyType() {
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_DH_PRIVATE_KEY;
	}

	@Override
	public Integer getCryptographicAlgorithm() {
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
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_KEY_MATERIAL);
		// All five fields are handed to add even when null, in the order P, Q, G, J, X regardless
		// of the order they were parsed in; what add does with null rests with KMIPDataStruct.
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
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_P, valP, ""));
		// Q and J are printed only when present, while P, G and X are always passed on, null or
		// not.
		if (valQ != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_Q, valQ));
		}
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_G, valG));
		if (valJ != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_J, valJ));
		}
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_X, valX));
		sb.append(" } ");
		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Q and J stay optional; missing any of P, G or X raises REASON_INVALID_FIELD naming all
		// three.
		if ((valP == null) || (valG == null) || (valX == null)) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.mustAllBeSpecified("P", "G", "X"));
		}
	}
}
