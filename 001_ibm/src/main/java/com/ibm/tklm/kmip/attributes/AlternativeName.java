/*
 * Holds an alternative name attribute as a text value plus an enumerated type, built either
 * directly from Java values or by walking the children of a parsed KMIP structure. Parsed children
 * are matched by tag: the two known tags fill the fields and anything else goes to the inherited
 * handleUnrecognized. Neither constructor insists on both fields, so checkAllFields is the step
 * that rejects a missing one. getKMIPData writes the fields back out under structureTag, which the
 * parsing constructor copies from its input and setTag may change, so a parsed value is written
 * back under the tag it arrived with.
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

public class AlternativeName extends KMIPAttributeValue {
    
    private static Logger logger = Logger.getLogger(AlternativeName.class.getName());
  
    /**
     * Both fields stay null when the matching constructor argument or child is absent; the getters
     * then return null rather than throwing.
     */
    protected KMIPDataTextString alternativeNameValue;
    protected KMIPDataEnumeration alternativeNameType;
    
    // Attribute Value tag unless overridden by the parsed structure or setTag
    protected int structureTag = KMIP.TAG_ATTRIBUTE_VALUE;

    /**
     * A null argument leaves its field null, so AlternativeName(null, 1) builds an object that
     * checkAllFields later rejects for the missing value.
     */
    public AlternativeName(String aAlternativeNameValue, Integer aAlternativeNameType)
    {
        if (aAlternativeNameValue != null) {
            this.alternativeNameValue = new KMIPDataTextString(4325568, aAlternativeNameValue);
        }
        if (aAlternativeNameType != null) {
            this.alternativeNameType = new KMIPDataEnumeration(4325569, aAlternativeNameType);
        }        
    }
    public AlternativeName(ParsingContext context, KMIPDataStruct s) throws KMIPException
    {
        logger.debug("Parsing Alternative Name attribute");
        
        // Recording the incoming tag here means getKMIPData echoes it; a struct parsed under some
        // other tag is written back under that same tag, not under Attribute Value.
        structureTag = s.getTag();
        ArrayList<KMIPDataTypeObject> v = s.getValue();
        int size;
        if( v!= null && (size=v.size()) > 0) 
        {
            int tag;
            KMIPDataTypeObject o;
            int index=0;
            while(index < size)
            {
               o = v.get(index++);
               // Null children are logged and skipped rather than failing the parse.
               if( o == null)
               {
                   logger.debug(KMIPText.getParsedObjectIsNullText());
                   continue;
               }
               tag = o.getTag();
               switch(tag)
               {
               case 4325568: // Alternative Name Value
                   // There is no guard before assignment, so if a tag repeats the last occurrence
                   // wins.
                   alternativeNameValue = o.getDataTextString(tag);
                   break;
               case 4325569: // Alternative Name Type
                   alternativeNameType = o.getDataEnum(tag);
                   break;

               default:
                   this.handleUnrecognized(context, 4325567, o);                                   
               }
            }
        }
    }
   
    @Override
    public void checkAllFields() throws KMIPException    
    {
        if (alternativeNameValue == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Alternative Name Value is not specified");            
        }
        if (alternativeNameType == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Alternative Name Type is not specified");            
        }

    }
    public void setTag(int tag) {
        // A tag outside the two expected ones is still stored; the warning only records it in the
        // log.
        if (tag != KMIP.TAG_ATTRIBUTE_VALUE && tag != 4325567) {
            logger.warn(MessageFormat.format("Setting Alternative Name tag to: {0} ({1})", Utilities.getTagAsString(tag), Utilities.intToHex(tag)));
        }
        this.structureTag = tag;
    }    
    
    public String getAlternativeName()
    {
        if (alternativeNameValue != null)
            return alternativeNameValue.getValue();
        return null;
    }    
    
    public Integer getAlternativeNameType()
    {
        if (alternativeNameType != null)
            return alternativeNameType.getValue();
        return null;
    }    
    
    @Override
    public KMIPDataStruct getKMIPData()
    {
        return new KMIPDataStruct(structureTag, alternativeNameValue, alternativeNameType);
    }
    
    @Override
    public String toOnelineString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" - ").append(KMIPText.getFieldName("KMIPText.FIELD_NAME")).append(" { ");
        sb.append(Utilities.getVariableValueAsString(4325568, alternativeNameValue, ""));  
        sb.append(Utilities.getVariableValueAsString(4325569,alternativeNameType));
        sb.append(" } ");
        return sb.toString();

    }
    
    @Override
    public int hashCode()
    {
        // Field hashes are summed, so structureTag plays no part; e.g. with only the value present
        // and its hash 10, the result is 2349841.
        int hash = 2349831;
        if (this.alternativeNameValue != null)
            hash += this.alternativeNameValue.hashCode();
        if (this.alternativeNameType != null)
            hash += this.alternativeNameType.hashCode();

        return hash;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null) {
            return false;
        }

        // structureTag is not compared, so two names with the same value and type are equal even
        // if one will be written under a different tag, which keeps equals consistent with
        // hashCode.
        if (o instanceof AlternativeName) {
            AlternativeName n = (AlternativeName) o;

            if (!Utilities.equals(alternativeNameValue, n.alternativeNameValue)) {
                return false;
            }
            if (!Utilities.equals(alternativeNameType, n.alternativeNameType)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }
}
