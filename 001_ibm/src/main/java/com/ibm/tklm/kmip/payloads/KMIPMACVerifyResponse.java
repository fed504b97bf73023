/*
 * Holds the answer to a MAC check: an optional key identifier and a validity indicator held as an
 * enumeration. Instances come from the value constructor or from the parsing constructor over a
 * list of tagged objects. getKMIPDataTypeObjects and toOnelineString walk the same two fields in
 * the same order, skipping whichever is null.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPMACVerifyResponse extends KMIPResponsePayload {

    private static Logger logger = Logger.getLogger(KMIPMACVerifyResponse.class.getName());
    protected KMIPDataTextString uniqueIdentifier; // optional
    protected KMIPDataEnumeration validityIndicator;

    /**
     * Nothing here checks validity before it is wrapped as an enumeration under the validity
     * indicator tag. A null keyUuid leaves the identifier out.
     */
    public KMIPMACVerifyResponse(String keyUuid, int validity) {
        if (keyUuid != null) {
            uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid);
        }
        this.validityIndicator = new KMIPDataEnumeration(KMIP.TAG_VALIDITY_INDICATOR, validity);
    }

    /**
     * Scans v from index up to size, logging and skipping null items. The two known tags are
     * stored only when writeValue allows it for the field's current value; anything else is passed
     * to handleUnrecognized.
     */
    public KMIPMACVerifyResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException {
        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        while (index < size) {
            KMIPDataTypeObject o = v.get(index++);
            if (o == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }
            int tag = o.getTag();
            switch (tag) {
            case KMIP.TAG_UNIQUE_IDENTIFIER: // unique identifier
                if (writeValue(this.uniqueIdentifier, tag)) {
                    this.uniqueIdentifier = o.getDataTextString(tag);
                }
                break;
            case KMIP.TAG_VALIDITY_INDICATOR: // validity indicator
                if (writeValue(this.validityIndicator, tag)) {
                    // Read through getDataEnum, so the item under this tag is taken as an
                    // enumeration.
                    this.validityIndicator = o.getDataEnum(tag);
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
        ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();
        if(uniqueIdentifier != null) {
            o.add(this.uniqueIdentifier);
        }
        if (validityIndicator != null) {
            o.add(validityIndicator);
        }

        return o;
    }

    
    /*
     * GETTERS 
     */
	public KMIPDataEnumeration getValidityIndicator() {
        // Returns the wrapped enumeration, not an int, and null if a parsed payload had no
        // indicator tag.
        return this.validityIndicator;
    }

    @Override
    public int getOperation() {
        // Same code that KMIPMACVerifyRequest.getOperation returns.
        return 36;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPMACVerifyResponse");
        sb.append(" { ");

        if(uniqueIdentifier != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier));
        }
        if (validityIndicator != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_VALIDITY_INDICATOR, this.validityIndicator));
        }

        sb.append(" } ");
        return sb.toString();
    }

}
