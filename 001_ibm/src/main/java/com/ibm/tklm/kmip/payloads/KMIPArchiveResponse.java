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
 * Response payload for the archive operation. Unlike the request, the identifier is required here,
 * and checkParsed enforces that.
 */
public class KMIPArchiveResponse extends KMIPResponsePayload {

    private static Logger logger = Logger.getLogger(KMIPArchiveResponse.class.getName());

    // Archive
    //
    // The response contains the unique identifier of the object.
    //
    // Response Payload
    //
    // +-------------------+--------+----------+-----------------------------------------------------------------------------------+
    // | Object             REQ/OPT  Encoding   Description                                                                         |
    // +-------------------+--------+----------+-----------------------------------------------------------------------------------+
    // | Unique Identifier  REQ      Text String The unique identifier of the Managed Object that was archived.                    |
    // +-------------------+--------+----------+-----------------------------------------------------------------------------------+

    protected KMIPDataTextString uniqueIdentifier;

    /**
     * Contruct a new KMIP Archive Response payload for the
     * object with the provided unique identifier.
     * 
     * @param aUniqueIdentifier - the unique identifier of the archived object, may be null.
     * 
     */
    public KMIPArchiveResponse(String aUniqueIdentifier) throws KMIPException {
        // Null is accepted so the payload can still be built. checkParsed is what rejects a
        // missing identifier.
        if (aUniqueIdentifier != null) {
            uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
        }
    }

    /**
     * Parses entries from values[idx] up to valuesSize, exclusive. Null entries are skipped and
     * unknown tags go to handleUnrecognized.
     */
    public KMIPArchiveResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> values, int idx, int valuesSize)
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
                case KMIP.TAG_UNIQUE_IDENTIFIER:
                    // The parsed value is stored only when writeValue allows it, which governs a
                    // repeated identifier tag.
                    if (writeValue(uniqueIdentifier, tag)) {
                        uniqueIdentifier = val.getDataTextString(tag);
                    }
                    break;
                default:
                    handleUnrecognized(context, val);
                    break;
            }
        }
    }

    /**
     * Runs after parsing. Error code 7 is raised when the required identifier never arrived.
     */
    @Override
    public void checkParsed() throws KMIPException {
        if (uniqueIdentifier == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
                    .getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
        }
    }

    /**
     * Fetch the value of the unique identifier of the managed object
     * that was archived.
     * 
     * @return The value of the unique identifier of the archived object, or null if none set.
     */
    public String getUniqueIdentifier() {
        if (uniqueIdentifier == null) {
            return null;
        }
        return uniqueIdentifier.getValue();
    }

    @Override
    public int getOperation() {
        return KMIP.OPERATION_ARCHIVE;
    }

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
        // Returns an empty list when the identifier is unset, so encoding does not fail on its
        // own; checkParsed is the place that reports it.
        ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>();
        if (uniqueIdentifier != null) {
            list.add(uniqueIdentifier);
        }
        return list;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPArchiveResponse");
        sb.append(" { ");
        // The empty default keeps the one-line text well formed when the identifier is null.
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
        sb.append(" } ");
        return sb.toString();
    }

}
