/*
 * Carries the single integer field of a response payload for operation code 38, wrapped as a
 * KMIPDataInteger under tag 4325572. One constructor wraps a count supplied by the caller, ready
 * for encoding. The other rebuilds the field by scanning a slice of already-decoded items. After
 * that, getKMIPDataTypeObjects yields the field back for encoding, and getDataBytes reads it as a
 * plain int.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPRNGSeedResponse extends KMIPResponsePayload {

    private static Logger logger = Logger.getLogger(KMIPRNGSeedResponse.class.getName());

    //response
    protected KMIPDataInteger dataLength;

    /**
     * @param dataBytes
     */    
    
    public KMIPRNGSeedResponse(int dataBytes){
    	// The value is wrapped as given, with no range check, so a zero or negative count is
    	// encoded unchanged.
    	dataLength = new KMIPDataInteger(
                4325572, dataBytes);
    }
    
    /**
     * Creates a Response object from the given values.
     * 
     * @param context
     * @param values
     * @param index
     * @param length
     * @throws KMIPException
     */
    public KMIPRNGSeedResponse(ParsingContext context,
            ArrayList<KMIPDataTypeObject> values, int index, int length)
            throws KMIPException {

        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

        // Items are read from index up to, but not including, length. Length must not exceed
        // values.size(), or ArrayList.get throws IndexOutOfBoundsException.
        while (index < length) {
            KMIPDataTypeObject item = values.get(index++);

            if (item == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }

            int objTag = item.getTag();
            switch (objTag) {
            // data length
            case 4325572: {
                // The inherited writeValue check decides whether this item replaces whatever
                // dataLength already holds.
                if (writeValue(dataLength, objTag)) {
                    dataLength = item.getDataInteger(objTag);
                }
                break;
            }
             default: {
                // Items with any other tag go to the inherited handler, together with the parsing
                // context.
                handleUnrecognized(context, item);
                break;
            }
            }
        }

    }

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
            throws KMIPException {

        ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>();

        // An unset field yields an empty list rather than a null entry.
        if (dataLength != null) {
            list.add(dataLength);
        }
        
        return list;
    }

    @Override
    public int getOperation() {
        return 38;
    }

    @Override
    public String toOnelineString() {

        StringBuilder sb = new StringBuilder();

        sb.append("KMIPRNGSeedResponse");
        sb.append(" { ");


        if (dataLength != null) {
            sb.append(Utilities.getVariableValueAsString(
                    4325572, dataLength));
        }
        sb.append(" } ");

        return sb.toString();
    }

    /**
     * @return the data length, or -1 if it is not set
     */
    public int getDataBytes() {
        // -1 marks the unset case. For example, a payload parsed from items with no matching tag
        // returns -1, while one built with 16 returns 16.
        int answer = -1;
        if (dataLength != null) {
           	answer = dataLength.getValue();
        }
        return answer;
    }
}
