/*
 * Holds a DSA private key as four KMIP big-integer items, P, Q, G and X. They are either wrapped
 * from BigInteger arguments or read from a decoded key-material structure, whose children are
 * routed into the fields by tag. Neither constructor requires all four values, so checkParsed must
 * run afterwards to reject an incomplete key. getKMIPDataTypeObject turns the fields back into a
 * key-material structure, and the getters unwrap them to BigInteger or null.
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

public class KMIPTransparentDSAPrivateKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger.getLogger(KMIPTransparentDSAPrivateKey.class.getName());

	/**
	 * Each value stays null until it is supplied. These fields are protected, unlike those of the
	 * sibling key classes, so subclasses can read them directly.
	 */
	protected KMIPDataBigInteger valP;
	protected KMIPDataBigInteger valQ;
	protected KMIPDataBigInteger valG;
	protected KMIPDataBigInteger valX;

	/**
	 * A null argument leaves its field null instead of failing. For example, (p, q, g, null)
	 * builds without error but fails later in checkParsed.
	 */
	public KMIPTransparentDSAPrivateKey(BigInteger P, BigInteger Q,  BigInteger G, BigInteger X) 
		throws KMIPException {
		if(P != null) valP = new KMIPDataBigInteger(KMIP.TAG_P, P);
		if(Q != null) valQ = new KMIPDataBigInteger(KMIP.TAG_Q, Q);
		if(G != null) valG = new KMIPDataBigInteger(KMIP.TAG_G, G);
		if(X != null) valX = new KMIPDataBigInteger(KMIP.TAG_X, X);

	}
	
	public KMIPTransparentDSAPrivateKey(ParsingContext context, KMIPDataStruct s)
		throws KMIPException {

		// getTransparentKeyType returns a constant, so it can be called here before any field is
		// set. It names the key format in the error text.
		if(s == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
				KMIPText.getErrorStructureIsNull(
					Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType())));
		}

		ArrayList<KMIPDataTypeObject> v = s.getValue();

		int index = 0;
		int size = 0;

		// If the child list is null, size stays 0, the loop never runs and all four fields stay
		// null.
		if(v != null) size = v.size();
		while(index < size) {
			// Null children are logged at debug level and skipped, so one empty slot does not stop
			// the parse.
			KMIPDataTypeObject o = v.get(index++);
			if(o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();
			switch(tag) {
			case KMIP.TAG_P:
				// The field is assigned only when Utilities.writeValue accepts it for the current
				// value and tag; that call decides what happens when P appears twice.
				if(Utilities.writeValue(valP, tag))
					valP = o.getDataBigInteger(tag);
				break;
			case KMIP.TAG_Q:
				if(Utilities.writeValue(valQ, tag))
					valQ = o.getDataBigInteger(tag);
				break;
			case KMIP.TAG_G:
				if(Utilities.writeValue(valG, tag))
					valG = o.getDataBigInteger(tag);
				break;
			case KMIP.TAG_X:
				if(Utilities.writeValue(valX, tag))
					valX = o.getDataBigInteger(tag);
				break;
			// Any tag other than P, Q, G or X goes to the inherited handleUnrecognized, together
			// with the parsing context and the name of this key format.
			default:
				handleUnrecognized(context, o, Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType()));
				break;

			}
		}
	}

	// Transparent DSA private key format type
	@Override
	public int getTransparentKeyType() {
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_DSA_PRIVATE_KEY;
	} 

	// DSA algorithm
	@Override
	public Integer getCryptographicAlgorithm() {
		return KMIP.ALGORITHM_DSA;
	}

	public BigInteger getP() {
		if(valP == null) return null;
		return valP.getBigInteger();
	}

	public BigInteger getQ() {
		if(valQ == null) return null;
		return valQ.getBigInteger();
	}

	public BigInteger getG() {
		if(valG == null) return null;
		return valG.getBigInteger();
	}

	public BigInteger getX() {
		if(valX == null) return null;
		return valX.getBigInteger();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		// A new structure is built on each call, with the children in the fixed order P, Q, G, X
		// whatever order they were parsed in.
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_KEY_MATERIAL);
		s.add(valP);
		s.add(valQ);
		s.add(valG);
		s.add(valX);
		return s;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentDSAPrivateKey");
		sb.append(" { ");
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_P, valP, ""));
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_Q, valQ));	
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_G, valG));	
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_X, valX));	
		sb.append(" } ");
		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Throws REASON_INVALID_FIELD if any one of the four values is missing, whichever
		// constructor created the object.
		if(valP == null || valQ == null || valG == null || valX == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
				KMIPText.mustAllBeSpecified("P", "Q", "G", "X"));
	}

}
