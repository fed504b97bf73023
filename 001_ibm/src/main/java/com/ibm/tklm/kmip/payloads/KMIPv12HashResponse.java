package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Payload of a Hash response, holding only the data bytes.
 */
public class KMIPv12HashResponse extends KMIPResponsePayload {
    private static Logger logger = Logger.getLogger(KMIPv12HashResponse.class.getName());

    protected KMIPDataOctetString dataBytes;

    public KMIPv12HashResponse(byte[] data)
    {
        // Data is required; null is logged and thrown as a NullPointerException.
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
    public KMIPv12HashResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException
    {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        // size is treated as an end position in objects, and null entries are skipped after a
        // debug log.
        for(; index < size; ++index){
            KMIPDataTypeObject object = objects.get(index);
            if (object == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = object.getTag();
            switch (object.getTag()) {
                case 4325570: // Data
                    if (writeValue(dataBytes, tag))
                        dataBytes = object.getDataOctetString(tag);
                    break;
                default:
                    handleUnrecognized(context, object);
                    break;
            }
        }
    }

    /**
     * This method returns the KMIP Data for the payload
     * 
     * @return KMIP Data
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException
    {
        ArrayList<KMIPDataTypeObject> dataObjects = new ArrayList<KMIPDataTypeObject>();

        // add all parameters to the list
        if (dataBytes != null) {
            dataObjects.add(dataBytes);
        }

        return dataObjects;
    }

    @Override
    public int getOperation()
    {
        return 39;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPHashResponse");
        sb.append(" { ");
        if (dataBytes != null)
            sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
        sb.append(" } ");
        return sb.toString();
    }

    public byte[] getData() {
        byte[] answer = null;
        if (dataBytes != null) {
            answer = dataBytes.getValue();
        }
        return answer;
    }

    /**
     * A null argument is ignored and keeps the current data, so setData cannot clear the field.
     */
    public void setData(byte[] aData) {
        if (aData != null) {
            dataBytes = new KMIPDataOctetString(4325570, aData);
        }
    }
}
