/*
 * Carries a request to change one attribute of an object: an optional identifier string and a
 * single KMIPAttribute. The parsing constructor fills both fields from tagged objects and asks
 * KMIPConfig for an attribute parser only when an attribute must be parsed. checkParsed then
 * requires the attribute and validates it with Utilities.checkAttributes for this operation and
 * direction. getKMIPDataTypeObjects writes the identifier and the attribute's structure, leaving
 * out null fields.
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
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPModifyAttributeRequest extends KMIPRequestPayload {
    private static Logger logger =
        Logger.getLogger(KMIPModifyAttributeRequest.class
            .getName());

    private KMIPDataTextString uniqueIdentifier;
    private KMIPAttribute attribute;

    /**
     * Neither argument is checked here. A null identifier is omitted, and a null attribute is
     * stored as it is; checkParsed is where a missing attribute raises an exception.
     */
    public KMIPModifyAttributeRequest(String aUniqueIdentifier, KMIPAttribute aAttribute) {
        if(aUniqueIdentifier != null) {
            this.uniqueIdentifier = new KMIPDataTextString(
                KMIP.TAG_UNIQUE_IDENTIFIER,
                aUniqueIdentifier);
        }
        this.attribute = aAttribute;
    }

    /**
     * Walks v from index to size, skipping null items, storing each known tag only when writeValue
     * allows it, and handing other tags to handleUnrecognized.
     */
    public KMIPModifyAttributeRequest(ParsingContext context,
        ArrayList<KMIPDataTypeObject> v, int index, int size)
        throws KMIPException {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(),
            isRequest()));

        // Created lazily, so a payload without an attribute tag never asks KMIPConfig for a
        // parser. Once made, it is reused within this loop.
        KMIPAttributeParser attributeParser = null;
        while (index < size) 
        {
            KMIPDataTypeObject o = v.get(index++);
            if (o == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = o.getTag();
            switch (tag) 
            {
            case KMIP.TAG_UNIQUE_IDENTIFIER: // unique identifier
                if (writeValue(this.uniqueIdentifier, tag)) {
                    this.uniqueIdentifier = o.getDataTextString(tag);
                }
                break;
            case KMIP.TAG_ATTRIBUTE: // attribute
                if (writeValue(this.attribute, tag)) {
                    if(attributeParser == null) {
                        attributeParser = KMIPConfig.getInstance().getAttributeParser(context);
                    }
                    // The attribute arrives as a structure and becomes a KMIPAttribute through the
                    // parser configured for this context.
                    this.attribute = attributeParser.parseAttribute(context, o.getDataStruct(tag));
                }
                break;
            default:
                handleUnrecognized(context, o);
            }
        }
    }

    @Override
    public void checkParsed() throws KMIPException {
        if (this.attribute == null) {
            throw new KMIPException(
                KMIP.REASON_INVALID_FIELD,
                KMIPText
                    .getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE"));
        }

        Utilities.checkAttributes(getOperation(), isRequest(), this.attribute);
    }
    
    public String getUniqueIdentifier() {
        if(this.uniqueIdentifier == null) {
            return null;
        }
        return this.uniqueIdentifier.getValue();
    }

    /**
     * Returns the stored field as it is, which can be null.
     */
    public KMIPAttribute getAttribute() throws KMIPException {
        return this.attribute;
    }

    @Override
    public int getOperation() {
        return KMIP.OPERATION_MODIFY_ATTRIBUTE;
    }

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
        ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>();
        
        if(this.uniqueIdentifier != null) {
            a.add(this.uniqueIdentifier);
        }
        if (this.attribute != null) {
            a.add(this.attribute.getAttributeStruct());
        }
        return a;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPModifyAttributeRequest");
        sb.append(" { ");
        sb.append(Utilities.getVariableValueAsString(
            KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier, ""));
        if (this.attribute != null) {
            sb.append(Utilities
                .getVariableValueAsString(KMIP.TAG_ATTRIBUTE,
                    this.attribute.getAttributeStruct()));
        }
        sb.append(" } ");
        return sb.toString();
    }
}
