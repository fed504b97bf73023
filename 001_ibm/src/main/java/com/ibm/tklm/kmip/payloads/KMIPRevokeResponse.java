/*
 * Carries a Revoke response whose only field is the unique identifier. It is built from a string
 * or parsed from tagged objects; during parsing, any other tag goes to handleUnrecognized.
 * checkParsed requires the identifier. getKMIPDataTypeObjects returns a list with the identifier,
 * or an empty list when it is absent.
 */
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

public class KMIPRevokeResponse extends KMIPResponsePayload {

    // Static used to initialize the logger.
    private static Logger logger = Logger.getLogger(KMIPRevokeResponse.class.getName());

    // Protocol Object.
    private KMIPDataTextString uniqueIdentifier; // required

    /**
     * Used to construct a Revoke Response Payload.
     */
    public KMIPRevokeResponse(String aUniqueIdentifier) throws KMIPException {
        // A null argument leaves the field null. The payload then encodes as an empty list, and
        // checkParsed would reject it.
        if (aUniqueIdentifier != null)
            this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
    }

    /**
     * Used to parse a Revoke Response Payload.
     */
    public KMIPRevokeResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        // Reads entries from index up to size, exclusive, on a local copy of index; for example,
        // index 0 and size 2 read two entries. Null entries are logged and skipped.
        while (index < size) {
            KMIPDataTypeObject object = objects.get(index++);
            if (object == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = object.getTag();

            switch (tag) {
            case KMIP.TAG_UNIQUE_IDENTIFIER:
                // The identifier is assigned only when writeValue, given the current value,
                // returns true. That check decides what happens to a repeated identifier tag.
                if (writeValue(this.uniqueIdentifier, tag))
                    this.uniqueIdentifier = object.getDataTextString(tag);
                break;

            default:
                // Unknown Object
                handleUnrecognized(context, object);
                break;
            }
        }
    }

    /**
     * The identifier is the one required field, so a missing one fails with REASON_INVALID_FIELD.
     */
    public void checkParsed() throws KMIPException {
        if (uniqueIdentifier == null)
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
    }

    /**
     * Get Unique Identifier.
     */
    public String getUniqueIdentifier() {
        if (uniqueIdentifier == null)
            return null;

        return uniqueIdentifier.getValue();
    }

    /**
     * Get Operation.
     */
    public int getOperation() {
        return KMIP.OPERATION_REVOKE;
    }

    /*
     * Get a collection of KMIPDataTypeObject that go inside this payload. This method is mostly used to
     * encode the object for sending on the wire.
     */
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {

        ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();
        // The list is empty when no identifier is set.
        if (uniqueIdentifier != null)
            objects.add(uniqueIdentifier);

        return objects;
    }

    public String toOnelineString() {
        StringBuilder oneline = new StringBuilder();
        oneline.append("KMIPRevokeResponse");
        oneline.append(" { ");
        oneline.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
        oneline.append(" } ");
        return oneline.toString();
    }
}
