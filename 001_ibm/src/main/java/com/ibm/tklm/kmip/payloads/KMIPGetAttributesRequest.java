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
 * This class represents the request payload object for the Get Attributes operation.
 * 
 * 
 */
public class KMIPGetAttributesRequest extends KMIPRequestPayload {

    private static Logger logger = Logger.getLogger(KMIPGetAttributesRequest.class.getName());

    private KMIPDataTextString uniqueIdentifier = null;

    /** One or more attribute names */
    protected ArrayList<KMIPDataTextString> attributeNames = null;

    /**
     * Creates the default request payload object for the Get Attributes Operation.
     */
    protected KMIPGetAttributesRequest() {
        // Only for subclasses, which fill attributeNames themselves through the protected field.
        super();
    }

    /**
     * Creates a new KMIP Get Attributes Operation request payload.
     * 
     * @param aUniqueIdentifier
     *            The unique identifier of the managed object.
     * @param aAttributeNames
     *            One or more attribute names.
     */
    public KMIPGetAttributesRequest(String aUniqueIdentifier, String... aAttributeNames) {
        super();
        if (aUniqueIdentifier != null) {
            this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
        }
        // A null or empty varargs array leaves attributeNames null, which getAttributeNames
        // reports as null rather than an empty list.
        if (aAttributeNames != null && aAttributeNames.length > 0) {
            this.attributeNames = new ArrayList<KMIPDataTextString>(aAttributeNames.length);
            for (int i = 0; i < aAttributeNames.length; i++) {
                // Unlike the list response, null names are not filtered here; they are wrapped as
                // they are.
                this.attributeNames.add(new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_NAME, aAttributeNames[i]));
            }
        }
    }

    /**
     * Creates a new KMIP Get Attributes request payload from the array of KMIP data type objects.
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
     *             If the request payload cannot be parsed.
     */
    public KMIPGetAttributesRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
            throws KMIPException {
        super();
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
                // Created lazily on the first name tag; every occurrence is appended, without
                // writeValue.
                if (this.attributeNames == null) {
                    this.attributeNames = new ArrayList<KMIPDataTextString>();
                }
                this.attributeNames.add(o.getDataTextString(tag));
                break;
            default:
                handleUnrecognized(context, o);
                break;
            }
        }
    }

    /**
     * Returns the unique identifier of the Get Attributes operation request payload.
     * 
     * @return the unique identifier of the Get Attributes operation request payload.
     */
    public String getUniqueIdentifier() {
        if (this.uniqueIdentifier == null) {
            return null;
        }
        return this.uniqueIdentifier.getValue();
    }

    /**
     * Returns a list of the attribute names.
     * 
     * @return a list of the attribute names.
     */
    public ArrayList<String> getAttributeNames() {
        // Null means no names were given; an empty list is only returned when every stored value
        // was null.
        if (this.attributeNames == null) {
            return null;
        }
        int size = this.attributeNames.size();
        ArrayList<String> names = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) {
            // Null values are dropped, so the returned list can be shorter than the stored one.
            String name = this.attributeNames.get(i).getValue();
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    // ======== BEGIN KMIPRequestPayload overrides =========

    /*
     * Get the associated operation with the Get Attributes request payload object.
     * 
     * @return the Get Attributes operation code
     * 
     * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#getOperation()
     */
    @Override
    public int getOperation() {
        // Get Attributes operation code, shared with its response.
        return KMIP.OPERATION_GET_ATTRIBUTES;
    }

    /*
     * Gets all the KMIP data type (struct) objects for this request payload.
     * 
     * @return The KMIP data type (struct) objects for the request payload.
     * 
     * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#getKMIPDataTypeObjects()
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
        // Identifier first, then names in stored order; both may be absent, giving an empty list.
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

    // ======== END KMIPRequestPayload overrides =========

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.tklm.kmip.payloads.KMIPPayload#toOnelineString()
     */
    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPGetAttributesRequest");
        sb.append(" { ");
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier, ""));
        if (this.attributeNames != null) {
            for (int i = 0; i < this.attributeNames.size(); i++) {
                sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE_NAME, this.attributeNames.get(i)));
            }
        }
        sb.append(" } ");
        return sb.toString();
    }

}
