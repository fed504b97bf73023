/*
 * Carries the reply to an attribute change: the identifier of the object and a single attribute.
 * It is built from values, or parsed from tagged objects the same way as
 * KMIPModifyAttributeRequest. Unlike that request, its checkParsed demands both the identifier and
 * the attribute before validating the attribute for this operation and direction.
 * getKMIPDataTypeObjects writes the identifier, then the attribute structure, each only if set.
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

public class KMIPModifyAttributeResponse extends KMIPResponsePayload {
    private static Logger logger =
        Logger.getLogger(KMIPModifyAttributeRequest.class
            .getName());

    private KMIPDataTextString uniqueIdentifier;
    private KMIPAttribute attribute;

    /**
     * Null arguments leave their fields null, so such a response fails checkParsed on its first
     * missing field.
     */
    public KMIPModifyAttributeResponse(String aUniqueIdentifier, KMIPAttribute aAttribute) throws KMIPException {
        if(aUniqueIdentifier != null) {
            this.uniqueIdentifier = new KMIPDataTextString(
                KMIP.TAG_UNIQUE_IDENTIFIER,
                aUniqueIdentifier);
        }
        if(aAttribute != null) {
            this.attribute = aAttribute;
        }
    }

    /**
     * Walks v from index to size, skipping null items, storing each known tag only when writeValue
     * allows it, and sending other tags to handleUnrecognized.
     */
    public KMIPModifyAttributeResponse(ParsingContext context,
        ArrayList<KMIPDataTypeObject> v, int index, int size)
        throws KMIPException {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(),
            isRequest()));

        // Made on first need and then reused, so a reply without an attribute tag never requests a
        // parser from KMIPConfig.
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
                    // The attribute structure is turned into a KMIPAttribute by the parser for
                    // this context.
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
        if (this.uniqueIdentifier == null) {
            throw new KMIPException(
                KMIP.REASON_INVALID_FIELD,
                KMIPText
                    .getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        }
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
     * Returns the stored field, which is null if no attribute was given or parsed.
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
        sb.append("KMIPModifyAttributeResponse");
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
