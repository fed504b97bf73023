/*
 * Models the Decrypt request payload (operation 32): the data bytes plus an optional key
 * identifier, cryptographic parameters and IV/counter/nonce. The building constructor requires
 * data and wraps each supplied value in a tagged element. The parsing constructor assigns tagged
 * elements from a list to the same fields, rebuilding cryptographic parameters from their struct.
 * getKMIPDataTypeObjects emits only the fields that are set, in the order identifier, parameters,
 * data, nonce, and the getters unwrap them back to Java types.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/*
 * Request Payload
 *     Data (Byte String) – Required
 *     Unique Identifier (Text String) – Optional
 *     Cryptographic Parameters – Optional
 *     IV/Counter/Nonce (Byte String) – Optional
 */

public class KMIPDecryptRequest extends KMIPRequestPayload {

    private static Logger logger = Logger.getLogger(com.ibm.tklm.kmip.payloads.KMIPDecryptRequest.class.getName());

    protected KMIPDataTextString uniqueIdentifier; // optional
    /**
     * Held as the parameter object itself, not a tagged element; getKMIPData converts it when
     * encoding or logging.
     */
    protected CryptographicParameters cParams; // optional
    /**
     * Tagged 4325570, the tag the parser's data case matches; the building constructor always sets
     * it, but parsing can leave it null.
     */
    protected KMIPDataOctetString dataBytes;
    protected KMIPDataOctetString ivCounterNonceBytes;

    public KMIPDecryptRequest(String keyUuid, CryptographicParameters aCParams, byte[] data, byte[] ivCounterNonce) {
        if (keyUuid != null) {
            uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid);
        }
        // Assigning only on non-null has the same effect as a plain assignment, because the field
        // starts null.
        if (aCParams != null) {
            cParams = aCParams;
        }
        // Data is the only argument that must be present: a null array is logged at debug level
        // and thrown as a NullPointerException before dataBytes is set, though the identifier and
        // parameters may already be assigned.
        if (data == null) {
            RuntimeException re = new java.lang.NullPointerException("need data");
            logger.debug(re);
            throw re;
        }
        // Using the same numeric tag as the parser's data case lets a built request's data be read
        // back into dataBytes.
        dataBytes = new KMIPDataOctetString(4325570, data);
        if (ivCounterNonce != null)
            ivCounterNonceBytes = new KMIPDataOctetString(KMIP.TAG_IV_COUNTER_NONCE, ivCounterNonce);
    }

    /**
     * Reads dataObjects from index up to size, skipping null entries after a debug log. Each known
     * tag is stored only when writeValue accepts it given the current field, and other tags go to
     * handleUnrecognized.
     */
    public KMIPDecryptRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> dataObjects, int index, int size)
            throws KMIPException {

        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        while (index < size) {
            KMIPDataTypeObject o = dataObjects.get(index++);
            if (null == o) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = o.getTag();
            switch (tag) {
                case KMIP.TAG_UNIQUE_IDENTIFIER: // unique identifier
                    if (writeValue(uniqueIdentifier, tag)) {
                        uniqueIdentifier = o.getDataTextString(tag);
                    }
                    break;
                case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS: // cryptographic parameters
                    if (writeValue(cParams, tag)) {
                        // The struct is parsed into a new CryptographicParameters using the same
                        // context.
                        cParams = new CryptographicParameters(context, o.getDataStruct(tag));
                    }
                    break;
                case 4325570: // data
                    if (writeValue(dataBytes, tag)) {
                        dataBytes = o.getDataOctetString(tag);
                    }
                    break;
                case KMIP.TAG_IV_COUNTER_NONCE: // IV / counter / nonce
                    if (writeValue(ivCounterNonceBytes, tag)) {
                        ivCounterNonceBytes = o.getDataOctetString(tag);
                    }
                    break;
                default:
                    handleUnrecognized(context, o);
                    break;
            }
        }

    }

    /**
     * Elements are added only when set; the list is empty only for a parsed request that contained
     * none of the four.
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {

        ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();
        if (uniqueIdentifier != null) {
            o.add(uniqueIdentifier);
        }
        if (cParams != null) {
            o.add(cParams.getKMIPData());
        }
        if (dataBytes != null) {
            o.add(dataBytes);
        }

        if (ivCounterNonceBytes != null) {
            o.add(ivCounterNonceBytes);
        }
        return o;
    }

    @Override
    public int getOperation() {

        return 32; // Decrypt
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();

        sb.append("KMIPDecryptRequest");
        sb.append(" { ");

        // Each field is rendered with the two-argument form of getVariableValueAsString, and only
        // when present.
        if (uniqueIdentifier != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
        }
        if (cParams != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS, cParams.getKMIPData()));
        }
        if (dataBytes != null) {
            sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
        }
        if (ivCounterNonceBytes != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_IV_COUNTER_NONCE, ivCounterNonceBytes));
        }

        sb.append(" } ");

        return sb.toString();
    }

    /**
     * Get method for the Unique Identifier
     * 
     * @return String
     */
    public String getUniqueIdentifier() {
        if (uniqueIdentifier == null) {
            return null;
        }
        return uniqueIdentifier.getValue();
    }

    /**
     * Get method for the Crypto Parameters
     * 
     * @return CryptographicParameters object
     */
    public CryptographicParameters getCryptographicParameters() {
        return cParams;
    }

    /**
     * Get method for retrieving the actual data
     * 
     * @return byte[]
     */
    public byte[] getDataBytes() {
        // Returns null when no data element was built or parsed; otherwise whatever the
        // octet-string wrapper's getValue returns.
        byte [] answer = null;
        if (dataBytes != null) {
        	answer = dataBytes.getValue();
        }
        return answer;
    }

    /**
     * Get method for retrieving the initialization vector, counter, or nonce 
     * 
     * @return byte[]
     */
    public byte[] getIvCounterNonce() {
        // Returns null when no IV/counter/nonce was supplied or parsed.
        byte [] answer = null;
        if (ivCounterNonceBytes != null) {
        	answer = ivCounterNonceBytes.getValue();
        }
        return answer;
    }

}
