package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * One batch item of a KMIP message: operation, Unique Batch Item ID, result fields, asynchronous
 * correlation value, payload and message extension. It is built from a request payload, from a
 * response payload, as a failed item, or by parsing a batch item struct.
 */
public class KMIPBatchItem implements KMIPProtocolObject {

    private static Logger logger = Logger.getLogger(KMIPBatchItem.class.getName());

    /**
     * Static initializer to extract properties from the initialization of the KMIP Configuration.
     * 
     * @param props
     *            - The properties requested from the config.properties for initialization of the class.
     */
    public static void init(Properties props) throws KMIPException {
        // No properties are parsed for KMIPBatchItem.
    }

    /*
     * Batch Item fields: Operation, Unique Batch Item ID, Request/Response Payload,
     * Asynchronous Correlation Value, Result Status, Result Reason, Result Message
     * and Message Extension.
     */

    private Boolean isRequest;
    /**
     * isRequest and moreThanOneBatchItem are Boolean so that null can mean "not set". Only the
     * parsing constructor sets them. checkParsed throws when a parsed item lacks
     * moreThanOneBatchItem.
     */
    private Boolean moreThanOneBatchItem;
    private KMIPDataEnumeration operation;
    private KMIPDataOctetString uniqueMessageID;
    private KMIPDataEnumeration resultStatus;
    private KMIPDataEnumeration resultReason;
    private KMIPDataTextString resultMessage;
    private KMIPDataOctetString asynchCorrelationValue;
    private KMIPMessageExtension messageExtension;

    private KMIPPayload payload;

    /**
     * Construct a new BatchItem from a request operation payload.
     * 
     * @param reqPayload
     *            - the KMIPRequestPayload to add to the item.
     * @param aUniqueMessageID
     *            - the unique batch item ID, may be null.
     * @param aAsynchCorrelationValue
     *            - the asynchronous correlation value, may be null.
     */
    public KMIPBatchItem(KMIPRequestPayload reqPayload, byte[] aUniqueMessageID, byte[] aAsynchCorrelationValue)
            throws KMIPException {

        // The payload is required because the operation is taken from it.
        if (reqPayload == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPBatchItem.0")); //$NON-NLS-1$
        }
        payload = reqPayload;

        // The operation comes from the payload, so the item and its payload agree when the item is
        // built.
        setOperation(payload.getOperation());
        setUniqueMessageID(aUniqueMessageID);
        setAsynchronousCorrelationValue(aAsynchCorrelationValue);
    }

    protected KMIPBatchItem() {}

    /**
     * Construct a new BatchItem from a response payload.
     * 
     * @param origOperation
     * @param aUniqueMessageID
     * @param responsePayload
     */
    public KMIPBatchItem(int origOperation, byte[] aUniqueMessageID, KMIPResponsePayload responsePayload)
            throws KMIPException {
        if (aUniqueMessageID != null) {
            uniqueMessageID = new KMIPDataOctetString(KMIP.TAG_UNIQUE_BATCH_ITEM_ID, aUniqueMessageID);
        }
        // Captured before setOperation because, for a poll, the operation is replaced further down
        // by the operation of the polled response.
        boolean requestOperationWasPoll = (origOperation == KMIP.OPERATION_POLL);

        // Set the operation from the inbound request payload back into the outbound response payload.
        setOperation(origOperation);

        // Only operations 28 and 27 may answer without a payload, and they get status 0. Any other
        // operation with no payload throws error 256.
        if (responsePayload == null) {
            // Only these operations may have a response without a payload.
            if ((origOperation == KMIP.OPERATION_PUT)
                    || (origOperation == KMIP.OPERATION_NOTIFY)) {
                setResultStatus(KMIP.STATUS_SUCCESS);
            } else {
                throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, Messages.getString("KMIPBatchItem.1")); //$NON-NLS-1$
            }
        } else {

            // Error responses contribute only status, reason and message. payload stays null, so
            // no payload struct is encoded for them.
            if (responsePayload instanceof KMIPErrorResponse) {
                // Handle errors.
                KMIPErrorResponse error = (KMIPErrorResponse) responsePayload;
                setResultStatus(error.getResultStatus());
                setResultReason(error.getResultReason());
                setResultMessage(error.getResultMessage());

            } else if (responsePayload instanceof KMIPPendingResponse) {
                // Handle pending/asynchronous response.
                KMIPPendingResponse pending = (KMIPPendingResponse) responsePayload;
                // A pending response gets status 2 and carries its correlation value. checkParsed
                // requires that value for status 2. payload stays null here as well.
                setResultStatus(KMIP.STATUS_OPERATION_PENDING);
                setAsynchronousCorrelationValue(pending.getAsynchronousCorrelationValue());

            } else {
                // Handle all successfully parsed responses.

                if (requestOperationWasPoll) {
                    // Operation from poll request is the retrieved operation from the poll response.
                    logger.debug(MessageFormat.format(Messages.getString("KMIPBatchItem.2"), //$NON-NLS-1$
                            Utilities.intToHex(responsePayload.getOperation())));
                    setOperation(responsePayload.getOperation());
                }

                // Status
                int status = responsePayload.getResultStatus();
                resultStatus = new KMIPDataEnumeration(KMIP.TAG_RESULT_STATUS, status);

                // Reason
                if (status == KMIP.STATUS_OPERATION_FAILED) {
                    Integer reason = responsePayload.getResultReason();
                    if (reason == null) {
                        logger.debug(MessageFormat.format(Messages.getString("KMIPBatchItem.3"), //$NON-NLS-1$
                                responsePayload.toString()));
                        throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, Messages.getString("KMIPBatchItem.4")); //$NON-NLS-1$
                    }
                    setResultReason(reason);
                }

                // Result Message
                if ((status != KMIP.STATUS_OPERATION_PENDING) && 
                    (status != 
                KMIP.STATUS_SUCCESS)) {
                    // A result message is copied only for statuses other than 2 and 0. A null
                    // message is skipped.
                    String message = responsePayload.getResultMessage();
                    if (message != null) {
                        logger.debug(MessageFormat.format(Messages.getString("KMIPBatchItem.26"), //$NON-NLS-1$
                                message));
                        setResultMessage(message);
                    }
                }

                // The payload is attached only on this success path.
                payload = responsePayload;
            }
        }
    }

    /**
     * Create a new failed Batch item
     * 
     * @param origOperation
     * @param aUniqueMessageID
     * @param aResultReason
     * @param aResultMessage
     */
    public KMIPBatchItem(Integer origOperation, byte[] aUniqueMessageID, int aResultReason, String aResultMessage) {
        // Builds a failed item: the status is always 1 with the given reason. A null operation is
        // allowed, which checkParsed accepts only for a response with status 1.
        if (origOperation != null) {
            operation = new KMIPDataEnumeration(KMIP.TAG_OPERATION, origOperation);
        }

        if (aUniqueMessageID != null) {
            uniqueMessageID = new KMIPDataOctetString(KMIP.TAG_UNIQUE_BATCH_ITEM_ID, aUniqueMessageID);
        }

        resultStatus = new KMIPDataEnumeration(KMIP.TAG_RESULT_STATUS, KMIP.STATUS_OPERATION_FAILED);
        resultReason = new KMIPDataEnumeration(KMIP.TAG_RESULT_REASON, aResultReason);
        if (aResultMessage != null) {
            resultMessage = new KMIPDataTextString(KMIP.TAG_RESULT_MESSAGE, aResultMessage);
        }
    }

    public KMIPBatchItem(ParsingContext context, boolean moreThanOneBatchItem, KMIPDataTypeObject visited)
            throws KMIPException {
        // The visited object must carry the batch item tag and type 1, which is a struct. Anything
        // else is rejected with error 7 before the cast below.
        if (visited.getTag() != KMIP.TAG_BATCH_ITEM) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPBatchItem.5")); //$NON-NLS-1$
        }
        if (visited.getType() != KMIPDataTypeObject.TYPE_STRUCTURE) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPBatchItem.6")); //$NON-NLS-1$
        }

        KMIPDataStruct visitedStruct = (KMIPDataStruct) visited;
        ArrayList<KMIPDataTypeObject> values = visitedStruct.getValue();
        if (values == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPBatchItem.7")); //$NON-NLS-1$
        }

        int idx = 0;
        int valuesSize = values.size();
        KMIPDataTypeObject val;
        KMIPDataStruct payloadStruct = null;
        // The direction comes from the context, so every item of one message shares the message's
        // request or response type.
        isRequest = context.getIsRequest();
        this.moreThanOneBatchItem = moreThanOneBatchItem;

        while (idx < valuesSize) {
            val = values.get(idx++);
            if (val != null) {
                int tag = val.getTag();
                switch (tag) {
                    case KMIP.TAG_OPERATION:
                        // Each field is stored only when Utilities.writeValue allows it for the
                        // current state. This is where repeated tags are handled.
                        if (Utilities.writeValue(operation, tag)) {
                            operation = val.getDataEnum(tag);
                        }
                        break;
                    case KMIP.TAG_REQUEST_PAYLOAD:
                    // Both payload tags fill the same slot. The payload is only held here and is
                    // parsed after the loop.
                    case KMIP.TAG_RESPONSE_PAYLOAD:
                        if (Utilities.writeValue(payloadStruct, tag)) {
                            payloadStruct = val.getDataStruct(tag);
                        }
                        break;
                    case KMIP.TAG_MESSAGE_EXTENSION:
                        if (Utilities.writeValue(messageExtension, tag)) {
                            messageExtension = new KMIPMessageExtension(context, val.getDataStruct(tag));
                        }
                        break;
                    case KMIP.TAG_UNIQUE_BATCH_ITEM_ID:
                        if (Utilities.writeValue(uniqueMessageID, tag)) {
                            uniqueMessageID = val.getDataOctetString(tag);
                        }
                        break;
                    case KMIP.TAG_RESULT_STATUS:
                        if (Utilities.writeValue(resultStatus, tag)) {
                            resultStatus = val.getDataEnum(tag);
                        }
                        break;
                    case KMIP.TAG_RESULT_REASON:
                        if (Utilities.writeValue(resultReason, tag)) {
                            resultReason = val.getDataEnum(tag);
                        }
                        break;
                    case KMIP.TAG_RESULT_MESSAGE:
                        if (Utilities.writeValue(resultMessage, tag)) {
                            resultMessage = val.getDataTextString(tag);
                        }
                        break;
                    case KMIP.TAG_ASYNCHRONOUS_CORRELATION_VALUE:
                        if (Utilities.writeValue(asynchCorrelationValue, tag)) {
                            asynchCorrelationValue = val.getDataOctetString(tag);
                        }
                        break;
                    default:
                        handleUnrecognized(context, val, KMIPText.getFieldName("KMIPText.FIELD_BATCH_ITEM")); //$NON-NLS-1$
                }
            } else {
                // A null entry is logged as an error, but parsing goes on.
                logger.error(Messages.getString("KMIPBatchItem.8"));
            }
        }

        // The payload is parsed only after the loop, once both the operation and the payload
        // struct are known. The parser is chosen by the operation value, so the fields may arrive
        // in any order.
        if ((payloadStruct != null) && (operation != null)) {
            ArrayList<KMIPDataTypeObject> payloadArray = null;

            if (payloadStruct != null) {
                payloadArray = payloadStruct.getValue();
            }
            payload = KMIPConfig.getInstance(context.getVersion()).getPayloadParser(context).parsePayload(context,
                    operation.getValue(), payloadArray, 0, ((payloadArray == null) ? 0 : payloadArray.size()));

        } else if (operation == null || !operation.equals(new KMIPDataEnumeration(KMIP.TAG_OPERATION, 
                KMIP.OPERATION_PUT))) {
            // No payload could be parsed for an operation that is expected to have one, just a warning.
            logger.warn(Messages.getString("KMIPBatchItem.14")); //$NON-NLS-1$

        }
    }

    /**
     * Set the operation for the batch item.
     * 
     * @param aOperation
     *            - The operation for the batch item.
     */
    protected void setOperation(int aOperation) {
        // Replaces any previous operation. The response constructor relies on this when it
        // overwrites the operation for a poll.
        operation = new KMIPDataEnumeration(KMIP.TAG_OPERATION, aOperation);
    }

    /**
     * Set the result status for the batch item.
     * 
     * @param aResultStatus
     *            - The result status for the batch item.
     */
    protected void setResultStatus(int aResultStatus) {
        resultStatus = new KMIPDataEnumeration(KMIP.TAG_RESULT_STATUS, aResultStatus);
    }

    /**
     * Set the result reason for the batch item.
     * 
     * @param aResultReason
     *            - The result reason for the batch item.
     */
    protected void setResultReason(Integer aResultReason) {
        if (aResultReason != null) {
            resultReason = new KMIPDataEnumeration(KMIP.TAG_RESULT_REASON, aResultReason);
        }
    }

    /**
     * Set the result message for the batch item.
     * 
     * @param aResultMessage
     *            - The result message for the batch item.
     */
    protected void setResultMessage(String aResultMessage) {
        if (aResultMessage != null) {
            resultMessage = new KMIPDataTextString(KMIP.TAG_RESULT_MESSAGE, aResultMessage);
        }
    }

    /**
     * Set the asynchronous correlation value for the batch item.
     * 
     * @param aAsynchCorrelationValue
     *            - The asynchronous correlation value for the batch item.
     */
    protected void setAsynchronousCorrelationValue(byte[] aAsynchCorrelationValue) {
        if (aAsynchCorrelationValue != null) {
            asynchCorrelationValue = new KMIPDataOctetString(KMIP.TAG_ASYNCHRONOUS_CORRELATION_VALUE,
                    aAsynchCorrelationValue);
        }
    }

    public void setOperation(KMIPDataEnumeration aOperation) {
        operation = aOperation;
    }

    public Integer getOperation() {
        if (operation == null) {
            return null;
        }
        return operation.getValue();
    }

    public void setUniqueMessageID(byte[] aUniqueMessageID) {
        // Null clears the ID instead of leaving an earlier value in place.
        if (aUniqueMessageID == null) {
            uniqueMessageID = null;
        } else {
            uniqueMessageID = new KMIPDataOctetString(KMIP.TAG_UNIQUE_BATCH_ITEM_ID, aUniqueMessageID);
        }
    }

    public byte[] getUniqueMessageID() {
        if (uniqueMessageID == null) {
            return null;
        }
        return uniqueMessageID.getValue();
    }

    /**
     * The flag set by parsing takes precedence. Otherwise the payload class decides. An item with
     * neither, such as a failed item, throws error 4.
     */
    public boolean isRequest() throws KMIPException {

        // if an inbound message is known to be a request or response,
        // all batch items are known to be that type
        if (isRequest != null) {
            return isRequest.booleanValue();
        }

        if (payload != null) {
            if (payload instanceof KMIPRequestPayload) {
                return true;
            }
            if (payload instanceof KMIPResponsePayload) {
                return false;
            }
        }

        // unable to determine if message is request or response
        throw new KMIPException(KMIP.REASON_INVALID_MESSAGE,
                "Unable to determine if message is request or response!");
    }

    public boolean isAsynchronous() {
        return (asynchCorrelationValue != null);
    }

    public KMIPPayload getPayload() {
        return payload;
    }

    public Integer getResultStatus() {
        if (resultStatus == null) {
            return null;
        }
        return resultStatus.getValue();
    }

    public Integer getResultReason() {
        if (resultReason == null) {
            return null;
        }
        return resultReason.getValue();
    }

    public String getResultMessage() {
        if (resultMessage != null) {
            return resultMessage.getValue();
        }
        return null;
    }

    public byte[] getAsynchCorrelationValue() {
        if (asynchCorrelationValue != null) {
            return asynchCorrelationValue.getValue();
        }
        return null;
    }

    public void addMessageExtension(KMIPMessageExtension ext) {
        messageExtension = ext;
    }

    public KMIPMessageExtension getMessageExtension() {
        return messageExtension;
    }

    public KMIPDataStruct getKMIPDataTypeObject() throws KMIPException {
        // Fields are added in a fixed order: operation, ID, status, reason, message and
        // correlation value, then the payload, then the extension.
        KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_BATCH_ITEM);
        struct.add(operation);
        struct.add(uniqueMessageID);
        struct.add(resultStatus);
        struct.add(resultReason);
        struct.add(resultMessage);
        struct.add(asynchCorrelationValue);
        // The payload is always a struct.
        if (payload != null) {
            // The payload tag is chosen from the payload class, so a request and a response are
            // encoded under different tags.
            if (payload instanceof KMIPRequestPayload) {
                struct
                        .add(new KMIPDataStruct(KMIP.TAG_REQUEST_PAYLOAD, payload.getKMIPDataTypeObjects()));
            } else {
                struct.add(new KMIPDataStruct(KMIP.TAG_RESPONSE_PAYLOAD, payload
                        .getKMIPDataTypeObjects()));
            }
        }
        if (messageExtension != null) {
            struct.add(messageExtension.getKMIPDataTypeObject());
        }

        return struct;
    }

    /**
     * Create the kmip batch item(s) from one or more kmip request payloads.
     * 
     * @param payloads
     *            - The kmip payload(s) to use for creating the batch item(s).
     * 
     * @return The ArrayList<KMIPBatchItem> created from the payload(s) provided.
     */
    public static ArrayList<KMIPBatchItem> createBody(KMIPRequestPayload... payloads) {
        try {
            int batchCount = payloads.length;
            ArrayList<KMIPBatchItem> body = new ArrayList<KMIPBatchItem>(batchCount);
            // With more than one payload, each item gets a random ID, because checkParsed then
            // requires one. A single item gets none. An empty argument list fails on payloads[0].
            if (batchCount > 1) {
                for (int idx = 0; idx < batchCount; idx++) {
                    body.add(new KMIPBatchItem(payloads[idx], KMIPMessage.getRandomID(), null));
                }
            } else {
                body.add(new KMIPBatchItem(payloads[0], null, null));
            }
            return body;
        } catch (KMIPException e) {
            // Turns the checked exception into an unchecked one so callers of this factory need no
            // try block.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Falls back to the one-line form if building or formatting the struct fails.
     */
    public String toString(int level) {
        try {
            return Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), level);
        } catch (Exception e) {
            logger.error(Messages.getString("KMIPBatchItem.20"), e); //$NON-NLS-1$
            return toOnelineString();
        }
    }

    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPBatchItem"); //$NON-NLS-1$
        sb.append(" { "); //$NON-NLS-1$
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_OPERATION, operation, "")); //$NON-NLS-1$
        if (uniqueMessageID != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_BATCH_ITEM_ID, uniqueMessageID));
        }
        if (resultStatus != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_RESULT_STATUS, resultStatus));
        }
        if (resultReason != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_RESULT_REASON, resultReason));
        }
        if (resultMessage != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_RESULT_MESSAGE, resultMessage));
        }
        if (asynchCorrelationValue != null) {
            sb
                    .append(Utilities.getVariableValueAsString(KMIP.TAG_ASYNCHRONOUS_CORRELATION_VALUE,
                            asynchCorrelationValue));
        }
        if (payload != null) {
            sb.append(payload.toOnelineString());
        }
        if (messageExtension != null) {
            sb.append(messageExtension.toOnelineString());
        }
        sb.append(" } "); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Runs the same rules as checkParsed but reports a failure as an unchecked
     * IllegalArgumentException.
     */
    @Override
    public void checkInput() throws IllegalArgumentException {
        try {
            checkParsed();
        } catch (KMIPException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public void checkParsed() throws KMIPException {
        // The batch count must be known for a parsed item. A locally built item leaves it to its
        // message, which gives each item an ID once it holds more than one.
        if (moreThanOneBatchItem == null && isRequest != null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Batch Count not defined");
        }
        // The operation may only be missing from a failed response.
        if (getOperation() == null) {
            // A missing operation is accepted only on a response whose status is 1. isRequest may
            // itself throw error 4.
            if ((isRequest() == true)
                    || (getResultStatus() == null)
                    || (getResultStatus().intValue() != 
                            1)) {
                throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages
                        .getString("KMIPBatchItem.9"));
            }
        }
        // Each batch item must carry a Unique Batch Item ID when there is more than one.
        if (Boolean.TRUE.equals(moreThanOneBatchItem)) {
            if (getUniqueMessageID() == null) {
                throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPBatchItem.10"));
            }
        }
        if ((isRequest() == false)) {
            // A response must have a Result Status.
            if (getResultStatus() == null) {
                throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPBatchItem.11")); //$NON-NLS-1$
            }
            // Status 2 needs a correlation value. Any other non-zero status needs a reason. Status
            // 0 needs neither.
            if (getResultStatus().intValue() == KMIP.STATUS_OPERATION_PENDING) {
                if (getAsynchCorrelationValue() == null) {
                    throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPBatchItem.12")); //$NON-NLS-1$
                }
            }
            else if (getResultStatus().intValue() != KMIP.STATUS_SUCCESS) {
                if (getResultReason() == null) {
                    throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPBatchItem.13")); //$NON-NLS-1$                    
                }
            }
        }

        if (payload != null) {
            // The payload's own rules run last, after the item-level checks pass.
            payload.checkParsed();
        }

    }

    /**
     * Handles a field that is not recognized while parsing the batch item
     * by passing it to the KMIP configuration.
     * 
     * @param unknown
     *            - the unknown KMIPDataTypeObject object to be handled.
     * @throws KMIPException
     *             - thrown if there is a problem handling the unrecognized object.
     */
    @Override
    public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object)
            throws KMIPException {
        KMIPConfig config = KMIPConfig.getInstance();
        // The field name passed on is always the batch item's, whatever object is given.
        config.ignoreUnknownFields(context, unknown, KMIPText.getFieldName("KMIPText.FIELD_BATCH_ITEM")); //$NON-NLS-1$
    }

}
