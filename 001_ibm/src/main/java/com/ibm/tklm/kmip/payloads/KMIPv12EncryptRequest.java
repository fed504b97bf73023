package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Payload of an Encrypt request: an optional key identifier, optional cryptographic parameters,
 * the required data and an optional IV/counter/nonce.
 */
public class KMIPv12EncryptRequest extends KMIPRequestPayload {
    private static Logger logger = Logger.getLogger(KMIPv12EncryptRequest.class.getName());

    /**
     * An identifier of the key to be used to perform the encrypt operation. -- tag 4325524
     */
    protected KMIPDataTextString uniqueIdentifier;

    /**
     * A list of one or more values that are used by cryptographic algorithms. -- tag 4325419
     */
    protected CryptographicParametersv12 cParams;

    /**
     * A sequence of bytes containing the data to be encrypted. -- tag 4325570
     */
    protected KMIPDataOctetString dataBytes;


    /**
     * A sequence of bytes containing the IVCounterNonce. -- tag 4325437
     */
    protected KMIPDataOctetString ivCounterNonceBytes;


    protected KMIPv12EncryptRequest() {
    }

    /**
     * This is a constructor to automate build out of object model.
     * 
     * @param keyUuid OPTIONAL - The UUID of the symmetric key that holds the key material for encryption.
     * @param aCParams OPTIONAL - The CryptographicParameters object.
     * @param data REQUIRED - Plain data.
     * @param ivCounterNonce OPTIONAL - Initialization Vector / Counter / Nonce if applicable.
     */
    public KMIPv12EncryptRequest(String keyUuid, CryptographicParametersv12 aCParams, byte[] data, byte[] ivCounterNonce)
    {
        // Each optional argument that is null leaves its field null, so that field is never
        // serialized.
        if (keyUuid != null) {
            uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid);
        }

        if (aCParams != null) {
            cParams = aCParams;
        }

        // Data is the only required argument; passing null throws a NullPointerException before
        // any data field is set.
        if (data == null) {
            RuntimeException re =  new NullPointerException("need data");
            logger.debug(re);
            throw re;
        }
        dataBytes = new KMIPDataOctetString(4325570, data);
        if (ivCounterNonce != null) {
            ivCounterNonceBytes = new KMIPDataOctetString(KMIP.TAG_IV_COUNTER_NONCE, ivCounterNonce);
        }
    }

    /**
     * This is the constructor used to create an instance of this class at the receiver/server side instead of handcrafting one in the client code.
     * 
     * @param context parsing context
     * @param objects The list of KMIP objects parsed and loaded by the server
     * @param index The index in the list of parsed objects where the Payload begins
     * @param size The number of KMIP objects belonging to the Payload
     */
    public KMIPv12EncryptRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException
    {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        // As in the other payloads, size is treated as the end position in objects and not as a
        // count starting at index.
        for(; index < size; ++index){
            KMIPDataTypeObject object = objects.get(index);
            if (object == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = object.getTag();
            switch (object.getTag()) {
                case KMIP.TAG_UNIQUE_IDENTIFIER: // Unique Identifier
                    if (writeValue(uniqueIdentifier, tag))
                        uniqueIdentifier = object.getDataTextString(tag);
                    break;
                case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS: // Cryptographic Parameters
                    // The cryptographic parameters arrive as a nested structure and are rebuilt
                    // with the same parsing context.
                    if (writeValue(cParams, tag))
                        cParams = new CryptographicParametersv12(context, object.getDataStruct(tag));
                    break;
                case 4325570: // Data
                    if (writeValue(dataBytes, tag))
                        dataBytes = object.getDataOctetString(tag);
                    break;
                case KMIP.TAG_IV_COUNTER_NONCE: // IV/Counter/Nonce
                    if (writeValue(ivCounterNonceBytes, tag))
                        ivCounterNonceBytes = object.getDataOctetString(tag);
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
        // Output order is identifier, parameters, data, then IV/counter/nonce, and
        // getKMIPDataTypeObjects leaves out any field that is null.
        ArrayList<KMIPDataTypeObject> dataObjects = new ArrayList<KMIPDataTypeObject>();

        // add all parameters to the list
        if (uniqueIdentifier != null) {
            dataObjects.add(uniqueIdentifier);
        }

        if (cParams != null) {
            // Only the KMIP form produced by getKMIPData is added to the list, not the parameters
            // object itself.
            dataObjects.add(cParams.getKMIPData());
        }

        if (dataBytes != null) {
            dataObjects.add(dataBytes);
        }

        if (ivCounterNonceBytes != null) {
            dataObjects.add(ivCounterNonceBytes);
        }

        return dataObjects;
    }

    @Override
    public int getOperation()
    {
        // Operation code 31 is shared with KMIPv12EncryptResponse.
        return 31;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPv12EncryptRequest");
        sb.append(" { ");
        if (uniqueIdentifier != null)
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
        if (cParams != null)
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS, cParams.getKMIPData()));
        if (dataBytes != null)
            sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
        if (ivCounterNonceBytes != null)
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_IV_COUNTER_NONCE, ivCounterNonceBytes));
        sb.append(" } ");
        return sb.toString();
    }

    public String getUniqueIdentifier() {
        if (uniqueIdentifier == null) {
            return null;
        }
        return uniqueIdentifier.getValue();
    }

    public CryptographicParametersv12 getCryptographicParameters() {
        return cParams;
    }

    /**
     * Returns null when no Data field was set or parsed.
     */
    public byte[] getDataBytes() {
        byte[] answer = null;
        if (dataBytes != null) {
            answer = dataBytes.getValue();
        }
        return answer;
    }

    public byte[] getIvCounterNonce() {
        byte[] answer = null;
        if (ivCounterNonceBytes != null) {
            answer = ivCounterNonceBytes.getValue();
        }
        return answer;
    }
}
