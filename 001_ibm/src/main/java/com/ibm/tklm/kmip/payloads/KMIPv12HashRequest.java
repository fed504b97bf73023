package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Payload of a Hash request: optional cryptographic parameters and the required data to hash.
 */
public class KMIPv12HashRequest extends KMIPRequestPayload {
    private static Logger logger = Logger.getLogger(KMIPv12HashRequest.class.getName());

    /**
     * A list of one or more values that are used by cryptographic algorithms. -- tag 4325419
     */
    protected CryptographicParametersv12 cParams;

    /**
     * A sequence of bytes containing the data to be hashed. -- tag 4325570
     */
    protected KMIPDataOctetString dataBytes;


    /**
     * This is a constructor to automate build out of object model.
     * 
     * @param aCParams OPTIONAL - The CryptographicParameters object.
     * @param data REQUIRED - Plain data.
     */
    public KMIPv12HashRequest(CryptographicParametersv12 aCParams, byte[] data)
    {
        // A null aCParams leaves the parameters out of the encoded request.
        if (aCParams != null) {
            cParams = aCParams;
        }

        // Data is required, so null is logged and thrown as a NullPointerException.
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
    public KMIPv12HashRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException
    {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        // The loop treats size as an end position in objects; null entries are logged and skipped.
        for(; index < size; ++index){
            KMIPDataTypeObject object = objects.get(index);
            if (object == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = object.getTag();
            switch (object.getTag()) {
                case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS: // Cryptographic Parameters
                    if (writeValue(cParams, tag))
                        cParams = new CryptographicParametersv12(context, object.getDataStruct(tag));
                    break;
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
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
    {
        ArrayList<KMIPDataTypeObject> dataObjects = new ArrayList<KMIPDataTypeObject>();

        // add all parameters to the list
        if (cParams != null) {
            dataObjects.add(cParams.getKMIPData());
        }

        if (dataBytes != null) {
            dataObjects.add(dataBytes);
        }

        return dataObjects;
    }

    @Override
    public int getOperation()
    {
        // Hash requests and responses both use operation code 39.
        return 39;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        // The label omits the "v12" that appears in the class name.
        sb.append("KMIPHashRequest");
        sb.append(" { ");
        if (cParams != null)
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS, cParams.getKMIPData()));
        if (dataBytes != null)
            sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
        sb.append(" } ");
        return sb.toString();
    }

    public CryptographicParametersv12 getCryptographicParameters() {
        return cParams;
    }

    public byte[] getDataBytes() {
        byte[] answer = null;
        if (dataBytes != null) {
            answer = dataBytes.getValue();
        }
        return answer;
    }
}
