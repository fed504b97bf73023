package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class represents the KMIP Get Attribute List Operation response payload.
 * 
 * 
 */
public class KMIPGetAttributeListResponse extends KMIPResponsePayload {

    private static Logger logger = Logger.getLogger(KMIPGetAttributeListResponse.class.getName());

    /** The unique identifier */
    private KMIPDataTextString uniqueIdentifier = null;

    /** One or more Attribute Names. */
    private ArrayList<KMIPDataTextString> attributeNames = null;

    /**
     * Creates a new KMIP Get Attribute List response payload.
     * 
     * @param aUniqueIdentifier
     *            the unique identifier of the managed object.
     * @param aAttributeNames
     *            One or more attribute names.
     * @throws KMIPException
     *             If the payload is invalid.
     */
    public KMIPGetAttributeListResponse(String aUniqueIdentifier, ArrayList<String> aAttributeNames)
            throws KMIPException {
        super();
        if (aUniqueIdentifier != null) {
            this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
        }
        // An empty or null name list leaves attributeNames null, and null entries are dropped, so
        // checkParsed would reject a payload built with no usable names.
        if (aAttributeNames != null && aAttributeNames.size() > 0) {
            int size = aAttributeNames.size();
            this.attributeNames = new ArrayList<KMIPDataTextString>(size);
            for (int i = 0; i < size; i++) {
                String attributeName = aAttributeNames.get(i);
                if (attributeName != null) {
                    // Names are wrapped one by one in list order; encoding keeps that order after
                    // the identifier.
                    this.attributeNames.add(new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_NAME, attributeName));
                }
            }
        }
    }

    /**
     * Creates a new KMIP Get Attribute List response payload from the KMIP data type objects.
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
    public KMIPGetAttributeListResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
            throws KMIPException {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        // Parsing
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
            case KMIP.TAG_ATTRIBUTE_NAME: // attribute name
                // The list is created lazily on the first name tag, so null means no name was
                // parsed; repeated names are all kept, duplicates included.
                if (this.attributeNames == null) {
                    this.attributeNames = new ArrayList<KMIPDataTextString>();
                }
                // Unlike the identifier, names are appended without writeValue, so every
                // occurrence counts.
                this.attributeNames.add(o.getDataTextString(tag));
                break;
            default:
                handleUnrecognized(context, o);
                break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.tklm.kmip.payloads.KMIPPayload#checkParsed()
     */
    @Override
    public void checkParsed() throws KMIPException {
        // Check required fields
        if (this.uniqueIdentifier == null) {
            // Error code 7 is raised for a missing identifier; a response is only valid with the
            // identifier and at least one name.
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
                    .getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        }
        // An empty list is treated the same as an absent one.
        if (this.attributeNames == null || this.attributeNames.size() == 0) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD,
                    Messages.getString("KMIPGetAttributeListResponse.0")); //$NON-NLS-1$
        }
    }

    /**
     * Gets the unique identifier of the Get Attribute List Operation response payload.
     * 
     * @return The unique identifier of the Get Attribute List Operation response payload.
     */
    public String getUniqueIdentifier() {
        if (this.uniqueIdentifier == null) {
            return null;
        }
        return this.uniqueIdentifier.getValue();
    }

    /**
     * Returns the Attribute Names of the Get Attribute List Operation response payload.
     * 
     * @return the Attribute Names of the Get Attribute List Operation response payload.
     */
    public String[] getAttributeNames() {
        // Returns null, not an empty array, when there are no names; callers must check for null.
        if (this.attributeNames == null || this.attributeNames.size() == 0) {
            return null;
        }
        String[] values = new String[this.attributeNames.size()];
        for (int i = 0; i < this.attributeNames.size(); i++) {
            // A null entry leaves a null slot in the array, so its length always matches the list
            // size.
            if (this.attributeNames.get(i) != null) {
                values[i] = this.attributeNames.get(i).getValue();
            }
        }
        return values;
    }

    // ======== BEGIN KMIPResponsePayload overrides =========

    /*
     * Gets the operation code for this response.
     * 
     * @see com.ibm.tklm.kmip.payloads.KMIPResponsePayload#getOperation()
     */
    @Override
    public int getOperation() {
        // Get Attribute List operation code
        return KMIP.OPERATION_GET_ATTRIBUTE_LIST;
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
        // Identifier goes first, then names in stored order, matching the parsing order.
        ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>();
        if (this.uniqueIdentifier != null) {
            a.add(this.uniqueIdentifier);
        }
        if (this.attributeNames != null) {
            for (int i = 0; i < this.attributeNames.size(); i++) {
                a.add(this.attributeNames.get(i));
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
        sb.append("KMIPGetAttributeListResponse");
        sb.append(" { ");
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier, ""));
        if (this.attributeNames != null) {
            for (int i = 0; i < this.attributeNames.size(); i++) {
                // Each name is appended with the two-argument form, with no default text for an
                // unset value.
                sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE_NAME, this.attributeNames.get(i)));
            }
        }
        sb.append(" } ");
        return sb.toString();
    }

}
