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

/**
 * <p>
 * This class represents the Get Attributes Operation response payload.
 * 
 * 
 */
public class KMIPGetAttributesResponse extends KMIPResponsePayload {

    private static Logger logger = Logger.getLogger(KMIPGetAttributesResponse.class.getName());

    private KMIPDataTextString uniqueIdentifier = null;

    /** One or more attributes of the managed object. */
    private ArrayList<KMIPAttribute> attributes = null;

    /**
     * Creates a new KMIP Get Attributes response payload.
     * 
     * @param aUniqueIdentifier
     *            The unique identifier of the managed object.
     * @param aAttributes
     *            One or more attributes of the managed object.
     * @throws KMIPException
     *             If the payload is invalid.
     */
    public KMIPGetAttributesResponse(String aUniqueIdentifier, ArrayList<KMIPAttribute> aAttributes)
            throws KMIPException {
        super();
        if (aUniqueIdentifier != null) {
            this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
        }
        // The list is copied element by element, so later changes to the caller's list do not
        // affect this payload; an empty list leaves attributes null.
        if (aAttributes != null && aAttributes.size() > 0) {
            int size = aAttributes.size();
            this.attributes = new ArrayList<KMIPAttribute>(size);
            for (int i = 0; i < size; i++) {
                // Null entries are kept, and checkParsed skips them.
                this.attributes.add(aAttributes.get(i));
            }
        }
    }

    /**
     * Creates a new KMIP Get Attributes response payload from the KMIP data type objects.
     * 
     * @param context
     *            The parsing context.
     * @param v
     *            A vector containing the KMIP data type objects of the payload.
     * @param index
     *            The starting index in the vector of the payload data type objects.
     * @param size
     *            The number of data type objects contributing to the payload.
     * @throws KMIPException
     *             If the response payload cannot be parsed.
     */
    public KMIPGetAttributesResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
            throws KMIPException {
        super();
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        // Parsing
        KMIPAttributeParser attributeParser = null;
        while (index < size) {
            KMIPDataTypeObject o = v.get(index++);
            if (o == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = o.getTag();
            switch (tag) {
            case KMIP.TAG_UNIQUE_IDENTIFIER: // unique identifier
                if (writeValue(this.uniqueIdentifier, tag)) {
                    this.uniqueIdentifier = o.getDataTextString(tag);
                }
                break;
            case KMIP.TAG_ATTRIBUTE: // attribute
                // The parser is only fetched alongside the first list creation; since both start
                // null, the parser is always set before parseAttribute runs.
                if (this.attributes == null) {
                    this.attributes = new ArrayList<KMIPAttribute>();
                    if (attributeParser == null) {
                        attributeParser = KMIPConfig.getInstance().getAttributeParser(context);
                    }
                }
                // Each attribute struct is parsed with the same context; repeated attributes are
                // all kept.
                this.attributes.add(attributeParser.parseAttribute(context, o.getDataStruct(tag)));
                break;
            default:
                handleUnrecognized(context, o);
                break;
            }
        }

    }

    /*
     * @see com.ibm.tklm.kmip.payloads.KMIPPayload#checkParsed()
     */
    @Override
    public void checkParsed() throws KMIPException {
        // Check required fields
        if (this.uniqueIdentifier == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
                    .getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        }

        // Unlike the list response, no attributes at all is accepted; only the identifier is
        // required.
        if (this.attributes != null) {
            for (int i = 0; i < this.attributes.size(); i++) {
                KMIPAttribute attr = this.attributes.get(i);
                if (attr != null) {
                    // Each stored attribute validates itself; any exception it throws stops the
                    // check.
                    attr.checkParsed();
                }
            }
        }
    }

    /**
     * Returns the unique identifier of the Get Attributes operation response payload.
     * 
     * @return the unique identifier of the Get Attributes operation response payload.
     */
    public String getUniqueIdentifier() {
        if (this.uniqueIdentifier == null) {
            return null;
        }
        return this.uniqueIdentifier.getValue();
    }

    /**
     * Returns an array list of the KMIP attributes for the Get Attributes operation response payload.
     * 
     * @return list of the KMIP attributes for the Get Attributes operation response payload.
     */
    public ArrayList<KMIPAttribute> getAttributes() throws KMIPException {
        // Returns the internal list itself, so changes by the caller change this payload.
        return this.attributes;
    }

    /**
     * Returns an array of the KMIP attributes for the Get Attributes operation response payload.
     * 
     * @return array of the KMIP attributes for the Get Attributes operation response payload.
     */
    public KMIPAttribute[] getAttributesArray() throws KMIPException {
        // Null when no attributes were set; otherwise a new array in list order.
        if (this.attributes == null) {
            return null;
        }
        KMIPAttribute[] a = new KMIPAttribute[this.attributes.size()];
        for (int i = 0; i < this.attributes.size(); i++) {
            a[i] = this.attributes.get(i);
        }
        return a;
    }

    // ======== BEGIN KMIPResponsePayload overrides =========

    /*
     * Gets the operation code for this response.
     * 
     * @see com.ibm.tklm.kmip.payloads.KMIPResponsePayload#getOperation()
     */
    @Override
    public int getOperation() {
        // Get Attributes operation code
        return KMIP.OPERATION_GET_ATTRIBUTES;
    }

    /*
     * Gets all the KMIP data type (struct) objects for this response payload.
     * 
     * @return The KMIP data type (struct) objects for the response payload.
     * 
     * @see com.ibm.tklm.kmip.payloads.KMIPResponsePayload#getKMIPDataTypeObjects()
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
        ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>();
        if (this.uniqueIdentifier != null) {
            a.add(this.uniqueIdentifier);
        }
        if (this.attributes != null) {
            for (int i = 0; i < this.attributes.size(); i++) {
                // Each attribute is encoded through its own struct, in list order after the
                // identifier.
                a.add(this.attributes.get(i).getAttributeStruct());
            }
        }
        return a;
    }

    // ======== END KMIPResponsePayload overrides =========

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.tklm.kmip.payloads.KMIPPayload#toOnelineString()
     */
    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPGetAttributesResponse");
        sb.append(" { ");
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier, ""));
        if (this.attributes != null) {
            for (int i = 0; i < this.attributes.size(); i++) {
                // Uses the attribute tag with each attribute's struct.
                sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, this.attributes.get(i)
                        .getAttributeStruct()));
            }
        }
        sb.append(" } ");
        return sb.toString();
    }

}
