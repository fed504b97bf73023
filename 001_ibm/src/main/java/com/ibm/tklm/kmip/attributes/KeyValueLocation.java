/*
 * Holds a key value location as a text value and a type enumeration, built from plain values or
 * parsed from a structure, and encodes both back into one structure. The structure's tag is kept
 * in structureTag: it defaults to the attribute-value tag, is copied from a parsed structure and
 * can be changed through setTag, so getKMIPData re-encodes under the tag the data arrived with.
 * checkAllFields requires both fields, while equals and hashCode look only at the two fields and
 * ignore the tag.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KeyValueLocation extends KMIPAttributeValue {

	private static Logger logger = Logger.getLogger(KeyValueLocation.class.getName());

	protected KMIPDataTextString keyValueLocationValue;
	protected KMIPDataEnumeration keyValueLocationType;
	/**
	 * Outer tag used by getKMIPData; parsing and setTag overwrite this default.
	 */
	protected int structureTag = KMIP.TAG_ATTRIBUTE_VALUE;
	
    /**
     * Creates a KeyValueLocation from its value and type
     * 
     * @param aKeyValueLocationValue
     * @param aKeyValueLocationType	
     */
    public KeyValueLocation(String aKeyValueLocationValue, Integer aKeyValueLocationType)
    {
        // A null argument leaves the matching field unset, so checkAllFields rejects the object
        // until both fields are given.
        if (aKeyValueLocationValue != null)
        	keyValueLocationValue = new KMIPDataTextString(4325561, aKeyValueLocationValue);
        
        if (aKeyValueLocationType != null)
        	keyValueLocationType = new KMIPDataEnumeration(4325562, aKeyValueLocationType);
    }
    
	
    public KeyValueLocation(ParsingContext context, KMIPDataStruct s) throws KMIPException
    {      
        logger.debug("Parsing Key Value Location attribute");

        // keep the tag the structure was encoded with
        structureTag = s.getTag();
        
        // Parse the internal fields	
        ArrayList<KMIPDataTypeObject> v = s.getValue();
        int size;
        // An absent or empty field list leaves both fields null.
        if ((v != null) && ((size = v.size()) > 0)) {
			int index = 0;
        	while(index < size) {
                KMIPDataTypeObject o = v.get(index++);
				if (o == null) {
                    logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}

                	int tag = o.getTag();
                	switch(tag) {
				// Fields tagged 4325561 and 4325562 fill the value and the type. A repeated tag
				// replaces the earlier field, and any other tag is reported under the attribute
				// tag 4325560.
				case 4325561:
					keyValueLocationValue = o.getDataTextString(tag);
					break;
				case 4325562:
						keyValueLocationType = o.getDataEnum(tag);
					break;
				default:
					handleUnrecognized(context, 4325560, o);
					break;
                	}
            	}
         }

    } 

    /**
     * Throws an error on missing required fields
     * 
     * @throws KMIPException
     */
    @Override
    public void checkAllFields() throws KMIPException
    {
    	if (keyValueLocationValue == null) {
        	throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_VALUE_LOCATION"));
    	}
    	if (keyValueLocationType == null) {
        	throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_VALUE_LOCATION_TYPE"));
    	}
    }

    /**
     * Need to record the structureTag of the original  
     * @param tag
     */
    public void setTag(int tag)
    {
    	// Tags other than the attribute-value tag and 4325560 are logged as a warning but still
    	// stored.
    	if ((tag != KMIP.TAG_ATTRIBUTE_VALUE) && (tag != 4325560)) {
    		logger.warn(MessageFormat.format("Setting Key Value Location tag to: {0} ({1})", Utilities.getTagAsString(tag), Utilities.intToHex(tag)));
    	}
    	
    	this.structureTag = tag;
    }
    
    public String getKeyValueLocationValue()
    {
    	// Returns the unwrapped text, or null when no value was set or parsed; the type getter
    	// below does the same for the enumeration.
    	if (keyValueLocationValue != null)
            return keyValueLocationValue.getValue();
    	
    	return null;
    }
    
    public Integer getKeyValueLocationType()
    {
    	if (keyValueLocationType != null)
            return keyValueLocationType.getValue();
    	
    	return null;
    }
    
    /**
     * KEY VALUE LOCATION
     * 
     * @return
     */
    public KMIPDataStruct getKMIPData() {

    	// Passes the value and then the type to the structure, under the recorded tag.
    	return new KMIPDataStruct(structureTag, keyValueLocationValue, keyValueLocationType);
    }

    /**
     * Returns a one-line String version of this object suitable
     * for the two and three column output
     */
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append(" - ");
        sb.append(KMIPText.getFieldName("KMIPText.FIELD_KEY_VALUE_LOCATION"));
        sb.append(" { ");
        sb.append(Utilities.getVariableValueAsString(4325561, keyValueLocationValue, ""));
        sb.append(Utilities.getVariableValueAsString(4325562, keyValueLocationType));
        sb.append(" } ");
        
        return sb.toString();
    }

    @Override
    public int hashCode()
    {
    	// Adds each present field's hash to a fixed seed. Like equals, it ignores structureTag.
    	int hash = 1543831;
    	
    	if (keyValueLocationValue != null)
    	   hash += keyValueLocationValue.hashCode();
    	
    	
    	if (this.keyValueLocationType != null)
    	   hash += keyValueLocationType.hashCode();
    	
    	return hash;
    }

    @Override
    public boolean equals(Object o)
    {
    	if (o == null)
    		return false;
    	
    	if (o instanceof KeyValueLocation) {
    		KeyValueLocation n = (KeyValueLocation)o;

    		// Equal only when both the value and the type match under Utilities.equals; an object
    		// of any other class gives false.
    		if (!Utilities.equals(this.keyValueLocationValue, n.keyValueLocationValue)) {
    			return false;
    		} else {
    			if (Utilities.equals(this.keyValueLocationType, n.keyValueLocationType))
    				return true;
    		}
    		
    	} // end if (o instanceof KeyValueLocation)	
    		
    	return false;
    }
}
