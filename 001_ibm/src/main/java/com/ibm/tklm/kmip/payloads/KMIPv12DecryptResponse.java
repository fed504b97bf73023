package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Payload of a Decrypt response, holding the key identifier and the resulting data bytes.
 */
public class KMIPv12DecryptResponse extends KMIPResponsePayload {
    private static Logger logger = Logger.getLogger(KMIPv12DecryptResponse.class.getName());

    protected KMIPDataTextString uniqueIdentifier;
    protected KMIPDataOctetString dataBytes;

    /**
     * The key identifier is optional and is left null when keyUuid is null; data is required.
     */
    public KMIPv12DecryptResponse(String keyUuid, byte[] data)
    {
        if (keyUuid != null)
        {
            uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid);
        }

        // A null data array is logged at debug level and then rethrown as a NullPointerException,
        // so no half-built response escapes.
        if (data == null) {
            RuntimeException re =  new NullPointerException("need data");
            logger.debug(re);
            throw re;
        }
        dataBytes = new KMIPDataOctetString(4325570, data);
    }

    /**
     * This is the constructor used to create an instance of this class at the receiver/server side instead of handcrafting one in the client code.
     *
     * @param context parsing context
     * @param objects The list of KMIP objects parsed and loaded by the server
     * @param index The index in the list of parsed objects where the Payload begins
     * @param size The number of KMIP objects belonging to the Payload
     */
    public KMIPv12DecryptResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException
    {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        // Walks the objects from index up to, but not including, size, so size acts as an end
        // position in the list rather than a count from index.
        for(; index < size; ++index){
            KMIPDataTypeObject object = objects.get(index);
            // Null entries in the parsed list are logged and skipped instead of failing the whole
            // payload.
            if (object == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = object.getTag();
            switch (object.getTag()) {
                case KMIP.TAG_UNIQUE_IDENTIFIER: // Unique Identifier
                    // writeValue decides, from the field's current value, whether this occurrence
                    // of the tag may be stored.
                    if (writeValue(uniqueIdentifier, tag))
                        uniqueIdentifier = object.getDataTextString(tag);
                    break;
                case 4325570: // Data
                    if (writeValue(dataBytes, tag))
                        dataBytes = object.getDataOctetString(tag);
                    break;
                // Tags this payload does not know go to handleUnrecognized, which subclasses may
                // override to accept extra fields.
                default:
                    handleUnrecognized(context, object);
                    break;
            }
        }
    }


    @SuppressWarnings("unused")
    protected KMIPv12DecryptResponse() {
    }

    /**
     * This method returns the KMIP Data for the payload
     *
     * @return KMIP Data
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException
    {
        // The identifier is always added before the data, and fields that are null are simply left
        // out of the list.
        ArrayList<KMIPDataTypeObject> dataObjects = new ArrayList<KMIPDataTypeObject>();

        // add all parameters to the list
        if (uniqueIdentifier != null)
        {
            dataObjects.add(uniqueIdentifier);
        }

        if (dataBytes != null) {
            dataObjects.add(dataBytes);
        }

        return dataObjects;
    }

    @Override
    public int getOperation()
    {
        // Shares operation code 32 with the matching request; the request or response class
        // decides which way the payload goes.
        return 32;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPv12DecryptResponse");
        sb.append(" { ");
        if (uniqueIdentifier != null)
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
        if (dataBytes != null)
            sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
        sb.append(" } ");
        return sb.toString();
    }

    public String getUniqueIdentifier() {
        if (uniqueIdentifier == null) {
            return null;
        }

        return uniqueIdentifier.getValue();
    }

    public byte[] getDataBytes() {
        if (dataBytes == null) {
            return null;
        }

        return dataBytes.getValue();
    }
}
