/*
 * Holds a DSA public key as four KMIP big-integer items: the domain values P, Q and G plus the
 * public value Y. Values come either from BigInteger arguments or from a parsed key-material
 * structure, whose children are matched by tag. Construction accepts missing values, and
 * checkParsed is the step that rejects them. getKMIPDataTypeObject writes the four fields back out
 * in the order P, Q, G, Y.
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

public class KMIPTransparentDSAPublicKey extends KMIPTransparentKeyMaterial {

	private static Logger logger = Logger.getLogger(KMIPTransparentDSAPublicKey.class.getName());

	private KMIPDataBigInteger valP;
	private KMIPDataBigInteger valQ;
	private KMIPDataBigInteger valG;
	private KMIPDataBigInteger valY;

	/**
	 * Null arguments are allowed and leave their fields null; only checkParsed reports the gap.
	 */
	public KMIPTransparentDSAPublicKey(BigInteger P, BigInteger Q,  BigInteger G, BigInteger Y) 
		throws KMIPException {

		if(P != null) valP = new KMIPDataBigInteger(KMIP.TAG_P, P);
		if(Q != null) valQ = new KMIPDataBigInteger(KMIP.TAG_Q, Q);
		if(G != null) valG = new KMIPDataBigInteger(KMIP.TAG_G, G);
		if(Y != null) valY = new KMIPDataBigInteger(KMIP.TAG_Y, Y);

	}

	public KMIPTransparentDSAPublicKey(ParsingContext context, KMIPDataStruct s)
		throws KMIPException {

		// The error message takes its format name from getTransparentKeyType, which returns a
		// constant and does not depend on any field.
		if(s == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
				KMIPText.getErrorStructureIsNull(
					Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType())));
		}

		ArrayList<KMIPDataTypeObject> v = s.getValue();

		int index = 0;
		int size = 0;

		// A null child list gives a size of 0 and an empty loop, which leaves every field null.
		if(v != null) size = v.size();
		while(index < size) {
			KMIPDataTypeObject o = v.get(index++);
			// A null child is logged and skipped instead of aborting the parse.
			if(o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();
			switch(tag) {
			case KMIP.TAG_P:
				// Utilities.writeValue is given the current value and the tag, and its answer
				// decides whether a repeated tag may replace a value already read.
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
			case KMIP.TAG_Y:
				if(Utilities.writeValue(valY, tag))
					valY = o.getDataBigInteger(tag);
				break;
			// Tags outside P, Q, G and Y are handed to handleUnrecognized with the context and
			// this format's name.
			default:
				handleUnrecognized(context, o, Utilities.getEnumerationAsString(KMIP.TAG_KEY_FORMAT_TYPE, getTransparentKeyType()));
				break;

			}
		}
	}

	// Transparent DSA public key format type
	@Override
	public int getTransparentKeyType() {
		return KMIP.KEY_FORMAT_TYPE_TRANSPARENT_DSA_PUBLIC_KEY;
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

	public BigInteger getY() {
		if(valY == null) return null;
		return valY.getBigInteger();
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		// The structure is rebuilt on every call and tagged as key material, with the children
		// ordered P, Q, G, Y.
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_KEY_MATERIAL);
		s.add(valP);
		s.add(valQ);
		s.add(valG);
		s.add(valY);
		return s;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTransparentDSAPublicKey");
		sb.append(" { ");
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_P, valP, ""));
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_Q, valQ));	
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_G, valG));	
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_Y, valY));	
		sb.append(" } ");
		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Throws REASON_INVALID_FIELD unless P, Q, G and Y are all present.
		if(valP == null || valQ == null || valG == null || valY == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
				KMIPText.mustAllBeSpecified("P", "Q", "G", "Y"));
	}

}
