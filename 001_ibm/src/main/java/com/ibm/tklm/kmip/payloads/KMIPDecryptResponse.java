/*
 * Models the Decrypt response payload (operation 32): the decrypted data bytes and an optional key
 * identifier. When built from Java values, data is mandatory and null raises NullPointerException.
 * When parsed from a tagged list, each element with a known tag is assigned once writeValue allows
 * it, and other elements go to handleUnrecognized. getKMIPDataTypeObjects and toOnelineString emit
 * only the fields that are set, identifier first.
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

public class KMIPDecryptResponse extends KMIPResponsePayload {

    private static Logger logger = Logger.getLogger(com.ibm.tklm.kmip.payloads.KMIPDecryptResponse.class.getName());

    protected KMIPDataTextString uniqueIdentifier;
    /**
     * The parsing constructor can leave this null when the input lacks a data element;
     * getKMIPDataTypeObjects then omits it.
     */
    protected KMIPDataOctetString dataBytes; // required


    // Normal minimum details
    public KMIPDecryptResponse(String keyUuid, byte[] data) {
        if (keyUuid != null) {
            uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid);
        }
        // The check runs after the identifier is wrapped, so the exception is raised with
        // dataBytes still unset; it is logged at debug level before being thrown.
        if (data == null) {
            RuntimeException re = new java.lang.NullPointerException("need data");
            logger.debug(re);
            throw re;
        }
        // Uses the same data tag as the parser's data case and as the Decrypt request.
        dataBytes = new KMIPDataOctetString(4325570, data);
    }

    /**
     * index is a local copy advanced through the list up to size; null entries are logged and
     * skipped.
     */
    public KMIPDecryptResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> dataObjects, int index, int size) throws KMIPException {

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
                case 4325570: // data
                    if (writeValue(dataBytes, tag)) {
                        dataBytes = o.getDataOctetString(tag);
                    }
                    break;
                default:
                    handleUnrecognized(context, o);
                    break;
            }
        }

    }

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {

        // An empty list results only for a parsed response with neither element.
        ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();
        if (uniqueIdentifier != null) {
            o.add(uniqueIdentifier);
        }
        if (dataBytes != null) {
            o.add(dataBytes);
        }
        return o;
    }

    @Override
    public int getOperation() {

        // Returns 32, the same operation code the matching request reports.
        return 32;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();

        sb.append("KMIPDecryptResponse");
        sb.append(" { ");

        if (uniqueIdentifier != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
        }
        if (dataBytes != null) {
            sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
        }
        sb.append(" } ");

        return sb.toString();
    }


}
