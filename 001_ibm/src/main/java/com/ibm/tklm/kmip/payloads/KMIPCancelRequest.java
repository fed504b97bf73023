package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Request to cancel an outstanding asynchronous operation. The correlation value is required, but
 * that is enforced in checkParsed, not in the constructor.
 */
public class KMIPCancelRequest extends KMIPRequestPayload {

    private static Logger logger = Logger.getLogger(KMIPCancelRequest.class.getName());

    // Cancel
    //
    // This request is used to request that the server cancel an outstanding asynchronous operation,
    // identified by its asynchronous correlation value.
    //
    // Request Payload
    //
    // +---------------------------+--------+----------+-----------------------------------------+
    // | Object                     REQ/OPT  Encoding   Description                               |
    // +---------------------------+--------+----------+-----------------------------------------+
    // | Asynchronous Correlation   REQ      Byte String Unique identifying value of the operation |
    // | Value                                           to be cancelled.                          |
    // +---------------------------+--------+----------+-----------------------------------------+

    private KMIPDataOctetString asynchCorrelationValue;

    /**
     * Create a new cancel request for an outstanding asynchronous
     * operation.
     * 
     * @param aAsynchCorrelationValue
     *            - unique identifying value of the operation to be cancelled.
     */
    public KMIPCancelRequest(byte[] aAsynchCorrelationValue) {
        // A null value leaves the field unset. The encoded payload is then empty and checkParsed
        // rejects it.
        if (aAsynchCorrelationValue != null) {
            asynchCorrelationValue = new KMIPDataOctetString(KMIP.TAG_ASYNCHRONOUS_CORRELATION_VALUE,
                    aAsynchCorrelationValue);
        }
    }

    /**
     * Parses entries from values[idx] up to valuesSize, exclusive. idx is a local copy, null
     * entries are skipped, and unknown tags go to handleUnrecognized.
     */
    public KMIPCancelRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> values, int idx, int valuesSize)
            throws KMIPException {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        while (idx < valuesSize) {
            KMIPDataTypeObject val = values.get(idx++);
            if (val == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }

            int tag = val.getTag();
            switch (tag) {
                case KMIP.TAG_ASYNCHRONOUS_CORRELATION_VALUE:

                    // The parsed value is stored only when writeValue allows it, which governs a
                    // repeated correlation tag.
                    if (writeValue(asynchCorrelationValue, tag)) {
                        asynchCorrelationValue = val.getDataOctetString(tag);
                    }

                    break;
                default:
                    handleUnrecognized(context, val);
                    break;
            }
        }
    }

    @Override
    public void checkParsed() throws KMIPException {
        // Error code 7 is raised when the required correlation value is missing.
        if (asynchCorrelationValue == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
                    .getErrorFieldIsNull("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE"));
        }

        // Logged as hex only after the null check above, so getValue is never called on a null
        // field.
        logger.debug(KMIPText.getFieldName("KMIPText.FIELD_ASYNCHRONOUS_CORRELATION_VALUE") + ": "
                + Utilities.byteArrayToHexString(asynchCorrelationValue.getValue()));
    }

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
        // A capacity of 1 matches the single field. When the value is unset, the list is returned
        // empty.
        ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>(1);
        if (asynchCorrelationValue != null) {
            list.add(asynchCorrelationValue);
        }
        return list;
    }

    /**
     * Fetch the asynchronous correlation value of the operation.
     * 
     * @return A byte[] representing the asynchronous correlation value
     *         to use for the cancellation request, or null if none set.
     */
    public byte[] getAsynchronousCorrelationValue() {
        if (asynchCorrelationValue == null) {
            return null;
        }
        return asynchCorrelationValue.getValue();
    }

    @Override
    public int getOperation() {
        // This fixed value is the operation recorded in the batch item built from this payload.
        return KMIP.OPERATION_CANCEL;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPCancelRequest");
        sb.append(" { ");
        // The empty default keeps the one-line text well formed when the value is null.
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ASYNCHRONOUS_CORRELATION_VALUE,
                asynchCorrelationValue, ""));
        sb.append(" } ");
        return sb.toString();
    }

}
