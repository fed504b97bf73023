/*
 * Carries a notification about one object: its identifier and a list of attributes that may hold
 * several entries. The value constructor validates the given array with Utilities.checkAttributes,
 * turns a KMIPException into an IllegalArgumentException, and copies the non-null entries. The
 * parsing constructor appends one parsed attribute for each attribute tag it meets. checkParsed
 * requires the identifier and a list, then checks each attribute. The list stays null until the
 * first attribute arrives, and getAttributes, the writers and checkParsed all test for that null.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPNotifyRequest extends KMIPRequestPayload 
{
    private static Logger logger = Logger.getLogger(KMIPNotifyRequest.class.getName());

    private KMIPDataTextString uniqueIdentifier;
    private ArrayList<KMIPAttribute> attributes;

    /**
     * A null or empty array leaves the list null. The whole array is validated before null entries
     * are dropped; for example, {a, null, b} is checked as given and stored as [a, b].
     */
    public KMIPNotifyRequest(String aUniqueIdentifier, KMIPAttribute[] aAttributes)
    {
        if(aUniqueIdentifier != null) 
        {
            this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
        }
        if((aAttributes != null) && (aAttributes.length > 0))
        {
            try
            {
                Utilities.checkAttributes(getOperation(), isRequest(), aAttributes);
            }
            catch (KMIPException e)
            {
                // Rethrown unchecked so the constructor needs no throws clause; the message keeps
                // the original exception text.
                throw new IllegalArgumentException(MessageFormat.format("Error in KMIP Attribute object: {0}", e.getMessage()));
            }

            this.attributes = new ArrayList<KMIPAttribute>(aAttributes.length);
            for(int i = 0; i < aAttributes.length; i++)
            {
                if(aAttributes[i] != null)
                {
                    this.attributes.add(aAttributes[i]);
                }
            }
        }
    }

    public KMIPNotifyRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException 
    {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

        // Stays null until the first attribute tag, where it is created together with the list.
        KMIPAttributeParser attributeParser = null;
        while (index < size) 
        {
            KMIPDataTypeObject o = v.get(index++);
            if (o == null) 
            {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = o.getTag();
            switch (tag) 
            {
            case KMIP.TAG_UNIQUE_IDENTIFIER: // unique identifier
                if (writeValue(this.uniqueIdentifier, tag)) 
                {
                    this.uniqueIdentifier = o.getDataTextString(tag);
                }
                break;
            // Unlike the single-value tags, attributes skip writeValue, so every occurrence is
            // parsed and appended in input order.
            case KMIP.TAG_ATTRIBUTE: // attribute, may repeat
                if(this.attributes == null)
                {
                    this.attributes = new ArrayList<KMIPAttribute>();
                    attributeParser = KMIPConfig.getInstance().getAttributeParser(context);
                }
                this.attributes.add(attributeParser.parseAttribute(context, o.getDataStruct(tag)));
                break;
            default:
                handleUnrecognized(context, o);
            }
        }
    }

    @Override
    public void checkParsed() throws KMIPException 
    {
        // Only a null list is rejected, and with a plain message rather than field error text. An
        // empty list, as built from an array holding only nulls, passes, and the loop then checks
        // nothing.
        if(this.uniqueIdentifier == null)
        {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        }
        if (this.attributes == null) 
        {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, "No Attributes specified");
        }

        for(int i = 0; i < this.attributes.size(); i++)
        {
            Utilities.checkAttributes(getOperation(), isRequest(), this.attributes.get(i));
        }
    }
    
    public String getUniqueIdentifier() 
    {
        if(this.uniqueIdentifier == null) 
        {
            return null;
        }

        return this.uniqueIdentifier.getValue();
    }
    
    /**
     * Copies the list into a new array in the same order. Both a null and an empty list give null
     * rather than an empty array.
     */
    public KMIPAttribute[] getAttributes() throws KMIPException 
    {
        if(this.attributes == null || this.attributes.size() == 0)
        {
            return null;
        }

        int size = this.attributes.size();
        KMIPAttribute[] a = new KMIPAttribute[size];
        for (int i = 0; i < size; ++i) 
        {
            a[i] = this.attributes.get(i);
        }
        return a;
    }

    @Override
    public int getOperation() 
    {
        return KMIP.OPERATION_NOTIFY;
    }

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
    {
        // Identifier first, then one attribute structure per list entry in list order, so parsed
        // attributes are written back in the order they were read.
        ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>();
        
        if(this.uniqueIdentifier != null) 
        {
            a.add(this.uniqueIdentifier);
        }
        if (this.attributes != null) 
        {
            for(int i = 0; i < this.attributes.size(); i++)
            {
                a.add(this.attributes.get(i).getAttributeStruct());
            }
        }
        return a;
    }

    @Override
    public String toOnelineString() 
    {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPNotifyRequest");
        sb.append(" { ");
        // The identifier is passed even when null, with an empty string as the third argument;
        // then one entry is appended per attribute.
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier, ""));
        if (this.attributes != null) 
        {
            for(int i = 0; i < this.attributes.size(); i++)
            {
                sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, this.attributes.get(i).getAttributeStruct()));
            }
        }
        sb.append(" } ");
        
        return sb.toString();
    }

}
