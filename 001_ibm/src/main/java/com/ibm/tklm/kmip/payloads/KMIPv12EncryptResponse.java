/*
 * Carries the result of an encryption as tagged KMIP values: an optional key identifier, the Data
 * bytes and an optional IV/counter/nonce. The three fields are filled in one of two ways: by the
 * caller-side constructor from plain Java values, or by the parsing constructor from a list of
 * decoded objects. getKMIPDataTypeObjects turns the fields back into a list for encoding, and
 * toOnelineString renders them for logging. The getters unwrap the stored values and return null
 * for any field that is absent.
 */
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

public class KMIPv12EncryptResponse extends KMIPResponsePayload {
    private static Logger logger = Logger.getLogger(KMIPv12EncryptResponse.class.getName());

    protected KMIPDataTextString uniqueIdentifier;
    protected KMIPDataOctetString dataBytes;
    protected KMIPDataOctetString ivCounterNonceBytes;

    /**
     * Caller-side constructor. keyUuid and ivCounterNonce may be null and are then left out of the
     * payload, but data is required.
     */
    public KMIPv12EncryptResponse(String keyUuid, byte[] data, byte[] ivCounterNonce)
    {
        if (keyUuid != null)
        {
            uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid);
        }

        // A null data array is logged at debug level and thrown as a NullPointerException before
        // any Data value is built, so this constructor never produces a payload without data.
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
    public KMIPv12EncryptResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException
    {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        // index is advanced in place and size works as an exclusive end position rather than a
        // count from index; for example, index 3 with size 5 reads only entries 3 and 4.
        for(; index < size; ++index){
            KMIPDataTypeObject object = objects.get(index);
            // Null entries in the parsed list are logged and skipped instead of failing the parse.
            if (object == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = object.getTag();
            switch (object.getTag()) {
                case KMIP.TAG_UNIQUE_IDENTIFIER: // Unique Identifier
                    // Each field is assigned only when writeValue, given the field's current value
                    // and the tag, returns true.
                    if (writeValue(uniqueIdentifier, tag))
                        uniqueIdentifier = object.getDataTextString(tag);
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
                    // Any tag other than these three is passed, with the parsing context, to
                    // handleUnrecognized.
                    handleUnrecognized(context, object);
                    break;
            }
        }
    }


    @SuppressWarnings("unused")
    protected KMIPv12EncryptResponse() {
    }

    /**
     * This method returns the KMIP Data for the payload
     *
     * @return KMIP Data
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException
    {
        // Values are added in a fixed order: identifier, then data, then IV/counter/nonce. Unset
        // fields are skipped, so a payload parsed with none of the three tags yields an empty
        // list.
        ArrayList<KMIPDataTypeObject> dataObjects = new ArrayList<KMIPDataTypeObject>();

        // add all parameters to the list
        if (uniqueIdentifier != null)
        {
            dataObjects.add(uniqueIdentifier);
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
        // Returns the same operation code as KMIPv12EncryptRequest.getOperation, which pairs this
        // response with that request.
        return 31;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPv12EncryptResponse");
        sb.append(" { ");
        // Fields are printed in the same order that getKMIPDataTypeObjects uses, and unset ones
        // are left out.
        if (uniqueIdentifier != null)
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
        if (dataBytes != null)
            sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
        if (ivCounterNonceBytes != null)
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_IV_COUNTER_NONCE, ivCounterNonceBytes));
        sb.append(" } ");
        return sb.toString();
    }

    /**
     * Each getter returns null when its field was never set, for example when the parsed list had
     * no entry with that tag.
     */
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


    public byte[] getIvCounterNonceBytes() {
        if (ivCounterNonceBytes == null) {
            return null;
        }

        return ivCounterNonceBytes.getValue();
    }
}
