/*
 * Holds a single Boolean attribute value, built either from a plain boolean or by scanning a
 * parsed structure for its attribute-value field, and encodes it back as a Boolean under the
 * attribute-value tag. Fields with other tags are passed on with the literal tag 4325544 as the
 * enclosing attribute. checkAllFields rejects an instance whose value was never set.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Fresh extends KMIPAttributeValue {
    
	private static Logger logger
	= Logger.getLogger(Fresh.class.getName());

	
	/**
	 * Null only after parsing a structure that has no attribute-value field; checkAllFields
	 * reports that case.
	 */
	private Boolean value;

    public Fresh(boolean avalue)
    {
    	value = avalue;
    }
    
    public Fresh(ParsingContext context, KMIPDataStruct s) throws KMIPException
    {
    	
        logger.debug("Entering Fresh() constructor");

    	// Parse the internal fields	
        ArrayList<KMIPDataTypeObject> v = s.getValue();
        int size;
        // A null or empty field list leaves value null, which checkAllFields then rejects.
        if ((v != null) && ((size = v.size()) > 0)) {
			int index = 0;
        	while(index < size) {
                KMIPDataTypeObject o = v.get(index++);
				// Null entries are logged and skipped; index was already advanced, so the loop
				// still ends.
				if (o == null) {
                    logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}

                int tag = o.getTag();
                switch(tag) {
				case KMIP.TAG_ATTRIBUTE_VALUE:
					// The Boolean is taken only when Utilities.writeValue allows it for the
					// current value and tag.
					if (Utilities.writeValue(value, tag))
						value = o.getDataBoolean(tag).getValue();
					break;
				default:
					handleUnrecognized(context, 4325544, o);
					break;
                }
            }
        }

    }

    @Override
    public void checkAllFields() throws KMIPException
    {
    	if (value == null) {
        	throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_FRESH"));
    	}
    }
    
    @Override
    public boolean equals(Object o)
    {
    	boolean answer = false;
    	
    	if ((o != null) && (o instanceof Fresh))
    	{
    		Fresh freshO = (Fresh) o;
    		
    		if (this.value == freshO.value)
    		{
    			answer = true;
    		}
    	}

    	return answer;
    }

	public KMIPDataTypeObject getKMIPData() {

	    return new KMIPDataBoolean(KMIP.TAG_ATTRIBUTE_VALUE, value);
	}
	
    /**
     * Returns a one-line String version of the Fresh object suitable
     * for the two and three column output
     */
    @Override
    public String toOnelineString() {
        final StringBuilder sb = new StringBuilder();
        
        sb.append(" - ");
        sb.append(KMIPText.getFieldName("KMIPText.FIELD_FRESH"));
        sb.append(" { ");
        // The same literal tag 4325544 names the attribute in the formatted text, and the stored
        // value is rewrapped as a Boolean field for formatting.
        sb.append(Utilities.getVariableValueAsString(4325544, new KMIPDataBoolean(KMIP.TAG_ATTRIBUTE_VALUE, value.booleanValue()), ""));
        sb.append(" } ");
        
        return sb.toString();
    }
}
