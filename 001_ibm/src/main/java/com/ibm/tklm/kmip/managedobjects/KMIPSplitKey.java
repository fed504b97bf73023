/*
 * Models a KMIP split key managed object: a key block plus the number of split parts, this part's
 * identifier, the threshold, the split method and an optional prime field size. An object is built
 * either from plain values through setSplitKeyVariables, or from a parsed struct through
 * setSplitKey, which checks the tag, fills each field from its tagged child and then demands the
 * mandatory fields. getKMIPDataTypeObject writes the fields back into a struct in a fixed order,
 * and toString renders them for logging.
 */
package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.datastructures.KMIPDataBigInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPSplitKey extends KMIPKey {
	private static Logger logger = Logger.getLogger(KMIPSplitKey.class.getName());

	protected KMIPDataInteger splitKeyParts;
	protected KMIPDataInteger keyPartIdentifier;
	protected KMIPDataInteger splitKeyThreshold;
	protected KMIPDataEnumeration splitKeyMethod;
	/**
	 * Stays null when no prime field size was supplied or parsed, and getPrimeFieldSize then
	 * returns null.
	 */
	protected KMIPDataBigInteger primeFieldSize; // required if splitKeyMethod is 3

	public KMIPSplitKey(int aSplitKeyParts, 
			int aKeyPartIdentifier,
			int aSplitKeyThreshold,
			int aSplitKeyMethod, 
			BigInteger aPrimeFieldSize, 
			KMIPKeyBlock aKeyBlock) {
		super(KMIP.OBJECT_TYPE_SPLIT_KEY, aKeyBlock);

		setSplitKeyVariables(aSplitKeyParts, aKeyPartIdentifier, aSplitKeyThreshold, aSplitKeyMethod,
				aPrimeFieldSize);
	}
	
	public KMIPSplitKey(
			String aUniqueIdentifier,
			int aSplitKeyParts, 
			int aKeyPartIdentifier,
			int aSplitKeyThreshold,
			int aSplitKeyMethod, 
			BigInteger aPrimeFieldSize, 
			KMIPKeyBlock aKeyBlock) {
		super(KMIP.OBJECT_TYPE_SPLIT_KEY, aUniqueIdentifier, aKeyBlock);

		setSplitKeyVariables(aSplitKeyParts, aKeyPartIdentifier, aSplitKeyThreshold, aSplitKeyMethod,
				aPrimeFieldSize);
	}

	/**
	 * Wraps each int in its tagged KMIP data type. The polynomial prime-field method without a
	 * prime field size is rejected with IllegalArgumentException, which aborts construction. Any
	 * other method still keeps a prime field size if one is supplied.
	 */
	private void setSplitKeyVariables(
			int aSplitKeyParts, 
			int aKeyPartIdentifier,
			int aSplitKeyThreshold,
			int aSplitKeyMethod, 
			BigInteger aPrimeFieldSize) {
		splitKeyParts = new KMIPDataInteger(KMIP.TAG_SPLIT_KEY_PARTS, aSplitKeyParts);
		keyPartIdentifier = new KMIPDataInteger(KMIP.TAG_KEY_PART_IDENTIFIER, aKeyPartIdentifier);
		splitKeyThreshold = new KMIPDataInteger(KMIP.TAG_SPLIT_KEY_THRESHOLD, aSplitKeyThreshold);
		splitKeyMethod = new KMIPDataEnumeration(KMIP.TAG_SPLIT_KEY_METHOD, aSplitKeyMethod);
		if (aSplitKeyMethod == KMIP.SPLIT_KEY_POLYNOMIAL_SHARING_PRIME_FIELD && aPrimeFieldSize == null) {
			throw new IllegalArgumentException(Messages.getString("KMIPSplitKey.2")); //$NON-NLS-1$
		}
		
		if (aPrimeFieldSize != null) {
			primeFieldSize = new KMIPDataBigInteger(KMIP.TAG_PRIME_FIELD_SIZE, aPrimeFieldSize);
		}		
	}

	/**
	 * Parsing constructor: only the object type goes to the superclass, and the key block and the
	 * split fields all come from the struct through setSplitKey.
	 */
	public KMIPSplitKey(ParsingContext context, KMIPDataStruct splitKey) throws KMIPException {
		super(KMIP.OBJECT_TYPE_SPLIT_KEY);

		setSplitKey(context, splitKey);
	}
	
	public KMIPSplitKey(String aUniqueIdentifier, ParsingContext context, KMIPDataStruct splitKey) throws KMIPException {
		super(KMIP.OBJECT_TYPE_SPLIT_KEY);
		// The identifier is set before parsing, and setSplitKey never changes it.
		uniqueIdentifier = aUniqueIdentifier;

		setSplitKey(context, splitKey);
	}
	
	/**
	 * Steps run in this order: tag check, empty check, a scan of every child, then the
	 * required-field check. The required check must wait for the whole scan because children can
	 * come in any order. For example, a struct whose method is polynomial prime-field but which
	 * has no prime field size child gets through the loop and fails only at the final check.
	 */
	protected void setSplitKey(ParsingContext context, KMIPDataStruct splitKey) throws KMIPException {
		if (splitKey.getTag() != KMIP.TAG_SPLIT_KEY) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPSplitKey.0")); //$NON-NLS-1$
		}

		ArrayList<KMIPDataTypeObject> values = splitKey.getValue();
		if (null == values || values.size() == 0) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_SPLIT_KEY")); //$NON-NLS-1$
		}

		int index = 0;
		int size = values.size();
		while (index < size) {
			// The index advances before the null test, so a null child is skipped instead of being
			// revisited forever.
			KMIPDataTypeObject element = values.get(index++);
			if (element == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = element.getTag();
			
			switch (tag) {
			case KMIP.TAG_KEY_BLOCK:
				// Each field is replaced only when Utilities.writeValue allows it for the current
				// value and tag. The base object parser is fetched only when a key block child is
				// actually present.
				if (Utilities.writeValue(keyBlock, tag)) {
				KMIPBaseObjectParser baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
				keyBlock = baseObjectParser.parseKeyBlock(context, element.getDataStruct(tag));
				}
				break;
			case KMIP.TAG_KEY_PART_IDENTIFIER:
				if (Utilities.writeValue(keyPartIdentifier, tag)) {
					keyPartIdentifier = element.getDataInteger(tag);
				}
				break;
			case KMIP.TAG_PRIME_FIELD_SIZE:
				if (Utilities.writeValue(primeFieldSize, tag)) {
					primeFieldSize = element.getDataBigInteger(tag);
				}
				break;
			case KMIP.TAG_SPLIT_KEY_METHOD:
				if (Utilities.writeValue(splitKeyMethod, tag)) {
					splitKeyMethod = element.getDataEnum(tag);
				}
				break;
			case KMIP.TAG_SPLIT_KEY_PARTS:
				if (Utilities.writeValue(splitKeyParts, tag)) {
					splitKeyParts = element.getDataInteger(tag);
				}
				break;
			case KMIP.TAG_SPLIT_KEY_THRESHOLD:
				if (Utilities.writeValue(splitKeyThreshold, tag)) {
					splitKeyThreshold = element.getDataInteger(tag);
				}
				break;
			// Any other tag goes to the configuration's unknown-field handling, labelled as a
			// split key field.
			default:
				KMIPConfig config = KMIPConfig.getInstance();
				config.ignoreUnknownFields(context, element, KMIPText.getFieldName("KMIPText.FIELD_SPLIT_KEY")); //$NON-NLS-1$
			}
		}
		
		// Parts, identifier, threshold, key block and method must all be set once the scan ends.
		// The prime field size is required only for the prime-field method.
		if (keyPartIdentifier == null || splitKeyParts == null || splitKeyThreshold == null || keyBlock == null || splitKeyMethod == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.mustAllBeSpecified("KMIPText.FIELD_SPLIT_KEY_PARTS", "KMIPText.FIELD_KEY_PART_IDENTIFIER", "KMIPText.FIELD_SPLIT_KEY_THRESHOLD", "KMIPText.FIELD_SPLIT_KEY", "KMIPText.FIELD_KEY_BLOCK")); //$NON-NLS-1$
		} else {
			if (splitKeyMethod.getValue() == KMIP.SPLIT_KEY_POLYNOMIAL_SHARING_PRIME_FIELD && primeFieldSize == null) {
				throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPSplitKey.3")); //$NON-NLS-1$
			}
		}
	}


	/**
	 * Each getter unboxes a field that both construction paths guarantee is set; only the prime
	 * field size may be absent.
	 */
	public int getSplitKeyParts() {
		return splitKeyParts.getValue();
	}

	public int getKeyPartIdentifier() {
		return keyPartIdentifier.getValue();
	}

	public int getSplitKeyThreshold() {
		return splitKeyThreshold.getValue();
	}

	public int getSplitKeyMethod() {
		return splitKeyMethod.getValue();
	}

	public BigInteger getPrimeFieldSize() {
		if (primeFieldSize != null) {
			return primeFieldSize.getBigInteger();
		}
		return null;
	}

	/**
	 * The struct tag comes from the object type. Children are added in this order: parts,
	 * identifier, threshold, method, prime field size, then the key block's own struct.
	 */
	@Override
	public KMIPDataStruct getKMIPDataTypeObject() throws KMIPException {
		KMIPDataStruct retVal = new KMIPDataStruct(this.getTagFromObjectType());

		retVal.add(splitKeyParts);
		retVal.add(keyPartIdentifier);
		retVal.add(splitKeyThreshold);
		retVal.add(splitKeyMethod);
		retVal.add(primeFieldSize);
		retVal.add(keyBlock.getKMIPDataTypeObject());

		return retVal;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.getString("KMIPSplitKey.1")); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_SPLIT_KEY_PARTS, splitKeyParts));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_KEY_PART_IDENTIFIER, keyPartIdentifier, ""));		 //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_SPLIT_KEY_THRESHOLD, splitKeyThreshold));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_SPLIT_KEY_METHOD, splitKeyMethod));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PRIME_FIELD_SIZE, primeFieldSize));
		String strOut = sb.toString();
		// If the key block cannot be converted and formatted, the output falls back to the key
		// block's own toString.
		try {
			strOut += Utilities.formatKMIPDataTypeObjectOutput(keyBlock
					.getKMIPDataTypeObject(), 1);
		} catch (Exception e) {
			strOut += keyBlock.toString() + " } "; //$NON-NLS-1$
		}

		return strOut;
	}
}
