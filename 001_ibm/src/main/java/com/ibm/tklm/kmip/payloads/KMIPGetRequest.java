package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class represents the KMIP Get Operation request payload.
 * 
 * 
 */
public class KMIPGetRequest extends KMIPRequestPayload {

    private static Logger logger = Logger.getLogger(KMIPGetRequest.class.getName());

    /** The unique identifier */
    private KMIPDataTextString uniqueIdentifier = null;

    /** The requested key format */
    private KMIPDataEnumeration keyFormatType = null;

    /** The requested key compression type */
    private KMIPDataEnumeration keyCompressionType = null;

    /** The key wrapping specification */
    protected KMIPKeyWrappingSpecification keyWrappingSpecification = null;

    /**
     * Creates a new KMIP Get operation request payload.
     * 
     * @param uuid
     *            The unique identifier of the managed object.
     * @param aKeyFormatType
     *            The requested key format type.
     * @param aKeyCompressionType
     *            The requested key compression type.
     * @param aKeyWrappingSpecification
     *            The key wrapping specification.
     */
    public KMIPGetRequest(String uuid, Integer aKeyFormatType, Integer aKeyCompressionType,
            KMIPKeyWrappingSpecification aKeyWrappingSpecification) {
        super();
        // A null identifier is only logged, not rejected; the payload is then built without it.
        if (uuid == null) {
            logger.debug(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        } else {
            this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, uuid);
        }
        // Optional fields stay null when not given and are then left out of the encoding.
        if (aKeyFormatType != null) {
            this.keyFormatType = new KMIPDataEnumeration(KMIP.TAG_KEY_FORMAT_TYPE, aKeyFormatType);
        }
        if (aKeyCompressionType != null) {
            this.keyCompressionType = new KMIPDataEnumeration(KMIP.TAG_KEY_COMPRESSION_TYPE, aKeyCompressionType);
        }
        if (aKeyWrappingSpecification != null) {
            this.keyWrappingSpecification = aKeyWrappingSpecification;
        }
    }

    /**
     * Instantiates a new KMIP Get Operation request payload.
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
    public KMIPGetRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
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
                // Each single-valued field goes through writeValue, which decides whether a repeat
                // overwrites it.
                if (writeValue(this.uniqueIdentifier, tag)) {
                    this.uniqueIdentifier = o.getDataTextString(tag);
                }
                break;
            case KMIP.TAG_KEY_FORMAT_TYPE: // key format type
                if (writeValue(this.keyFormatType, tag)) {
                    this.keyFormatType = o.getDataEnum(tag);
                }
                break;
            case KMIP.TAG_KEY_COMPRESSION_TYPE: // key compression type
                if (writeValue(this.keyCompressionType, tag)) {
                    this.keyCompressionType = o.getDataEnum(tag);
                }
                break;
            case KMIP.TAG_KEY_WRAPPING_SPECIFICATION: // key wrapping specification
                if (writeValue(this.keyWrappingSpecification, tag)) {
                    // The base object parser is looked up only when a wrapping specification tag
                    // is present.
                    KMIPBaseObjectParser baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
                    // The struct is parsed into a wrapping specification object, stored in the
                    // protected field for subclasses.
                    this.keyWrappingSpecification = baseObjectParser.parseKeyWrappingSpecification(context, o
                            .getDataStruct(tag));
                }
                break;
            default:
                handleUnrecognized(context, o);
                break;
            }
        }
    }

    /**
     * Gets the unique identifier of the Get operation request payload.
     * 
     * @return The unique identifier of the Get operation request payload.
     */
    public String getUniqueIdentifier() {
        if (this.uniqueIdentifier == null) {
            return null;
        }
        return this.uniqueIdentifier.getValue();
    }

    /**
     * Gets the requested key format type of the Get operation request payload. This can be null when it was not
     * specified.
     * 
     * @return The requested key format type of the Get Operation request payload.
     */
    public Integer getKeyFormatType() {
        if (this.keyFormatType == null) {
            return null;
        }
        return this.keyFormatType.getValue();
    }

    /**
     * Gets the requested key compression type of the Get Operation request payload.
     * 
     * @return The requested key compression type of the Get Operation request payload.
     */
    public Integer getKeyCompressionType() {
        if (this.keyCompressionType == null) {
            return null;
        }
        return this.keyCompressionType.getValue();
    }

    /**
     * Gets the key wrapping specification of the Get Operation request payload.
     * 
     * @return The key wrapping specification of the Get Operation request payload.
     */
    public KMIPKeyWrappingSpecification getKeyWrappingSpecification() throws KMIPException {
        return this.keyWrappingSpecification;
    }

    // ======== BEGIN KMIPRequestPayload overrides =========

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
        // Encoding order is identifier, key format type, key compression type, then wrapping
        // specification, each only when set.
        ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>(1);
        if (this.uniqueIdentifier != null) {
            o.add(this.uniqueIdentifier);
        }
        if (this.keyFormatType != null) {
            o.add(this.keyFormatType);
        }
        if (this.keyCompressionType != null) {
            o.add(this.keyCompressionType);
        }
        if (this.keyWrappingSpecification != null) {
            // The wrapping specification contributes one struct object for its whole content.
            o.add(this.keyWrappingSpecification.getKMIPDataTypeObject());
        }
        return o;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#getOperation()
     */
    @Override
    public int getOperation() {
        // Get operation code
        return KMIP.OPERATION_GET;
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
        sb.append("KMIPGetRequest");
        sb.append(" { ");
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier, ""));
        // Format and compression types use the two-argument form, which is passed the field even
        // when it is null.
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_KEY_FORMAT_TYPE, this.keyFormatType));
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_KEY_COMPRESSION_TYPE, this.keyCompressionType));
        // The wrapping specification is only printed when present, as its struct is needed to
        // print it.
        if (this.keyWrappingSpecification != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_KEY_WRAPPING_SPECIFICATION,
                    this.keyWrappingSpecification.getKMIPDataTypeObject()));
        }
        sb.append(" } ");
        return sb.toString();
    }
}
