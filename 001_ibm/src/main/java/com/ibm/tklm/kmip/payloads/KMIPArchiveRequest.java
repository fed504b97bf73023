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
 * Request payload for the archive operation. Its single field is optional, so there is no
 * checkParsed rule here and an empty payload is valid.
 */
public class KMIPArchiveRequest extends KMIPRequestPayload {

    private static Logger logger = Logger.getLogger(KMIPArchiveRequest.class.getName());

    // Archive
    //
    // This request is used to specify that an object is to be archived.
    //
    // Request Payload
    //
    // +-------------------+--------+----------+---------------------------------------+
    // | Object             REQ/OPT  Encoding   Description                             |
    // +-------------------+--------+----------+---------------------------------------+
    // | Unique Identifier  OPT      Text String Identifier of object being archived    |
    // +-------------------+--------+----------+---------------------------------------+

    private KMIPDataTextString uniqueIdentifier;

    /**
     * Contruct a new KMIP Archive Request payload for the
     * object with the provided unique identifier.
     * 
     * @param aUniqueIdentifier - the unique identifier of the object to archive, may be null.
     * 
     */
    public KMIPArchiveRequest(String aUniqueIdentifier) {
        // A null identifier leaves the field unset. The encoded payload is then empty and
        // getUniqueIdentifier returns null.
        if (aUniqueIdentifier != null) {
            uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
        }
    }

    /**
     * Parses entries from values[idx] up to valuesSize, exclusive. idx is a local copy, so the
     * caller's index does not move.
     */
    public KMIPArchiveRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> values, int idx, int valuesSize)
            throws KMIPException {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        while (idx < valuesSize) {
            KMIPDataTypeObject val = values.get(idx++);
            // Null entries are logged and skipped rather than failing the parse.
            if (val == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }

            int tag = val.getTag();
            switch (tag) {
                case KMIP.TAG_UNIQUE_IDENTIFIER:
                    // The parsed value is stored only when writeValue allows it for the current
                    // field state. This is where a repeated identifier tag is handled.
                    if (writeValue(uniqueIdentifier, tag)) {
                        uniqueIdentifier = val.getDataTextString(tag);
                    }
                    break;
                default:
                    // Any other tag is passed to handleUnrecognized together with the parsing
                    // context.
                    handleUnrecognized(context, val);
                    break;
            }
        }
    }

    /**
     * Fetch the value of the unique identifier being archived.
     * 
     * @return The value of the unique identifier of the 
     *         archived object, or null if none set.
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
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
        // A capacity of 1 matches the single optional field. When the identifier is unset, the
        // list is returned empty.
        ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>(1);
        if (uniqueIdentifier != null) {
            list.add(uniqueIdentifier);
        }
        return list;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPArchiveRequest");
        sb.append(" { ");
        // The empty default keeps the one-line text well formed when the identifier is null.
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
        sb.append(" } ");
        return sb.toString();
    }

}
