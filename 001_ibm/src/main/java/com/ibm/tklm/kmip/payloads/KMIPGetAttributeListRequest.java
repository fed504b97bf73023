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
 * This class represents the KMIP Get Attribute List Operation request payload.
 * 
 * 
 */
public class KMIPGetAttributeListRequest extends KMIPRequestPayload {

    private static Logger logger = Logger.getLogger(KMIPGetAttributeListRequest.class.getName());

    /** The unique identifier */
    private KMIPDataTextString uniqueIdentifier = null;

    /**
     * Creates a new Get Attribute List Operation request payload.
     * 
     * @param aUniqueIdentifier
     *            The unique identifier of the managed object.
     */
    public KMIPGetAttributeListRequest(String aUniqueIdentifier) {
        super();
        if (aUniqueIdentifier != null) {
            // A null identifier leaves the field unset, so the payload then encodes no items at
            // all.
            this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
        }
    }

    /**
     * Creates a new Get Attribute List Operation request payload from the array of KMIP data type objects.
     * 
     * @param context
     *            The parsing context.
     * @param v
     *            The ArrayList<KMIPDataTypeObject> containing the data type object for the request payload.
     * @param index
     *            The index in the array list of the first data type object for the request payload.
     * @param size
     *            The number of data type objects for the request payload.
     * 
     * @throws KMIPException
     *             If the payload cannot be parsed.
     */
    public KMIPGetAttributeListRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
            throws KMIPException {
        // The parsing constructor has no explicit super() call; the implicit no-argument super
        // constructor still runs first.
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        // Parsing
        while (index < size) {
            // Index advances before the null check, so a null entry is skipped rather than looped
            // on forever; size is an end index into v, not a count from index.
            KMIPDataTypeObject o = v.get(index++);
            if (o == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = o.getTag();
            switch (tag) {
            case KMIP.TAG_UNIQUE_IDENTIFIER: // unique identifier
                // writeValue decides whether a repeated unique identifier may replace the one
                // already held; when it returns false the first value stays.
                if (writeValue(this.uniqueIdentifier, tag)) {
                    this.uniqueIdentifier = o.getDataTextString(tag);
                }
                break;
            default:
                // Any other tag goes to handleUnrecognized, which receives the parsing context.
                handleUnrecognized(context, o);
                break;
            }
        }

    }

    /**
     * Gets the unique identifier of the Get Attribute List Operation request payload.
     * 
     * @return The unique identifier of the Get Attribute List Operation request payload.
     */
    public String getUniqueIdentifier() {
        // Returns null rather than an empty string when no identifier was given or parsed.
        if (this.uniqueIdentifier == null) {
            return null;
        }
        return this.uniqueIdentifier.getValue();
    }

    // ======== BEGIN KMIPRequestPayload overrides =========

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#getOperation()
     */
    @Override
    public int getOperation() {
        // Get Attribute List operation code
        return KMIP.OPERATION_GET_ATTRIBUTE_LIST;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#getKMIPDataTypeObjects()
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
        // At most one item is ever added, hence the capacity of 1; an unset identifier yields an
        // empty list.
        ArrayList<KMIPDataTypeObject> a = new ArrayList<KMIPDataTypeObject>(1);
        if (this.uniqueIdentifier != null) {
            a.add(this.uniqueIdentifier);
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
        sb.append("KMIPGetAttributeListRequest");
        sb.append(" { ");
        // The empty-string argument is passed for an unset identifier, unlike the two-argument
        // form used for other fields.
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier, ""));
        sb.append(" } ");
        return sb.toString();
    }

}
