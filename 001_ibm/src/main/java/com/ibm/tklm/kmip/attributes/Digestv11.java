/*
 * Extends Digest with an optional key format type enumeration. The value constructor sets that
 * field directly, and parsing fills it through the handleUnrecognized override, which receives
 * fields the parent leaves unhandled. getKMIPData appends the field to the parent's structure, and
 * checkAllFields requires only the hashing algorithm.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

public class Digestv11 extends Digest {
    
	/**
	 * @return the keyFormatType
	 */
	public Integer getKeyFormatType() {
		// Unwraps the enumeration, so callers get null when no key format type was given or
		// parsed.
		if (keyFormatType == null)
			return null;
		else
			return keyFormatType.getValue();
	}
	protected KMIPDataEnumeration keyFormatType;
	
    /**
     * Digest attribute with an optional key format type
     * 
     * @param aKeyFormatType
     * @throws KMIPException 
     */
    public Digestv11(Integer aHashingAlgorithm, byte[] aDigestValue, Integer aKeyFormatType) throws KMIPException {
        super(aHashingAlgorithm, aDigestValue);
        // A null key format type leaves the field unset, so getKMIPData later omits it.
        if (aKeyFormatType != null)
        	keyFormatType = new KMIPDataEnumeration(KMIP.TAG_KEY_FORMAT_TYPE, aKeyFormatType);
    }
    
    public Digestv11(ParsingContext context, KMIPDataStruct s) throws KMIPException
    {
    	super(context, s);
    }
 
    @Override
    public void checkAllFields() throws KMIPException
    {
    	if (hashingAlgorithm == null)
    		throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HASHING_ALGORITHM"));
    }
    
	@Override
	protected void handleUnrecognized(ParsingContext context, int attributeTag, KMIPDataTypeObject unknown)
			throws KMIPException {
		int tag = unknown.getTag();
		switch(tag) {
			case KMIP.TAG_KEY_FORMAT_TYPE:
				// The key format type is stored only when Utilities.writeValue permits it for the
				// current value and tag. Every other tag goes to the parent's handling.
				if (Utilities.writeValue(keyFormatType, tag))
					keyFormatType = unknown.getDataEnum(tag);
				break;
			default:
				super.handleUnrecognized(context, attributeTag, unknown);
				break;
        }	
	}

    /**
     * DIGEST
     * 
     * @return
     */
    public KMIPDataTypeObject getKMIPData() {
    	// Casts the parent's result to a structure so the optional field can be appended after the
    	// parent's fields.
    	KMIPDataStruct s = (KMIPDataStruct)super.getKMIPData();
        if(keyFormatType != null)
        	s.add(keyFormatType);
        
        return s;
    } 

}
