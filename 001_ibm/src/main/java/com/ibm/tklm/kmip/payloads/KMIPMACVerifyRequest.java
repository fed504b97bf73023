/*
 * Holds a request to check a MAC over some data. It carries an optional key identifier, optional
 * cryptographic parameters, the data bytes and the MAC bytes. One constructor builds it from Java
 * values and the other from a parsed list of tagged objects. getKMIPDataTypeObjects turns the set
 * fields back into tagged objects in a fixed order, and toOnelineString renders the same fields
 * for logs. A field stays null when absent, and both writers skip null fields.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPMACVerifyRequest extends KMIPRequestPayload {

    private static Logger logger = Logger.getLogger(KMIPMACVerifyRequest.class.getName());
    protected KMIPDataTextString uniqueIdentifier; // optional
    protected CryptographicParametersv12 cParams; // optional
    protected KMIPDataOctetString dataBytes; //required
    /**
     * Left null when no MAC bytes are given or parsed; the writers then end with the data field.
     */
    protected KMIPDataOctetString macBytes;


    /**
     * A null keyUuid, aCParams or macData leaves its field null, so it is left out of the encoded
     * payload. A null data array is logged at debug level and then thrown as a
     * NullPointerException, so an instance built here always carries data.
     */
    public KMIPMACVerifyRequest(String keyUuid, CryptographicParametersv12 aCParams, byte[] data, byte[] macData) {
        if(keyUuid != null) {
            uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, keyUuid);
        }
        if (aCParams != null) {
            cParams = aCParams;
        }
        if (data == null) {
            RuntimeException re = new NullPointerException("need data");
            logger.debug(re);
            throw re;
        }
        // This tag must equal the one the parsing constructor switches on for data, or data
        // written by getKMIPDataTypeObjects and read back would go to handleUnrecognized.
        this.dataBytes = new KMIPDataOctetString(4325570, data);
        if (macData != null) {
            macBytes = new KMIPDataOctetString(4325574, macData);
        }
    }

    /**
     * Reads items v[index] up to v[size-1]; index is a local int copy, so the caller's position
     * does not move. Null entries are logged and skipped. A known tag is stored only when
     * writeValue, given the field's current value and the tag, allows it; any other tag goes to
     * handleUnrecognized with the context.
     */
    public KMIPMACVerifyRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException {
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
            case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS: // cryptographic parameters
                if (writeValue(this.cParams, tag)) {
                    // The parameters arrive as a structure and are rebuilt as a
                    // CryptographicParametersv12 with the same parsing context, not stored as the
                    // raw object.
                    this.cParams = new CryptographicParametersv12(context, o.getDataStruct(tag));
                }
                break;
            case 4325570: // data
                if (writeValue(this.dataBytes, tag)) {
                    this.dataBytes = o.getDataOctetString(tag);
                }
                break;
            case 4325574: // MAC data
                if (writeValue(this.macBytes, tag)) {
                    this.macBytes = o.getDataOctetString(tag);
                }
                break;
            default:
                handleUnrecognized(context, o);
                break;
            }
        }
    }

    /**
     * Output order is identifier, parameters, data, MAC. The parameters are added as the result of
     * getKMIPData, not as the CryptographicParametersv12 object itself.
     */
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
        ArrayList<KMIPDataTypeObject> o = new ArrayList<KMIPDataTypeObject>();
        if(uniqueIdentifier != null) {
            o.add(uniqueIdentifier);
        }
        if (cParams != null) {
            o.add(cParams.getKMIPData());
        }
        if (dataBytes != null) {
            o.add(dataBytes);
        }
        if (macBytes != null) {
            o.add(macBytes);
        }

        return o;
    }

    @Override
    public int getOperation() {
        // Same code that KMIPMACVerifyResponse.getOperation returns.
        return 36;
    }

    @Override
    public String toOnelineString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KMIPMACVerifyRequest");
        sb.append(" { ");

        if(uniqueIdentifier != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier));
        }
        if (cParams != null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS, cParams.getKMIPData()));
        }
        if (dataBytes != null) {
            sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
        }
        if (macBytes != null) {
            sb.append(Utilities.getVariableValueAsString(4325574, macBytes));
        }
        sb.append(" } ");
        return sb.toString();
    }

    /*
     * GETTERS 
     */
	public String getUniqueIdentifier() { 
        // Gives the plain string value, or null when no identifier was supplied or parsed.
        if(this.uniqueIdentifier == null) {
            return null;
        }
        return this.uniqueIdentifier.getValue();
    }

    public CryptographicParametersv12 getCryptographicParameters() {
        return this.cParams;
    }

    /**
     * Null only when a parsed payload had no data tag, because the value constructor rejects null
     * data.
     */
    public byte[] getDataBytes() {
    	byte[] answer = null;
    	if(this.dataBytes != null) {
    		answer = this.dataBytes.getValue();
    	}
        return answer;
    }

    /**
     * Null when no MAC bytes were supplied or parsed.
     */
    public byte[] getMACBytes() {
    	byte[] answer = null;
    	if(this.macBytes != null) {
    		answer = this.macBytes.getValue();
    	}
        return answer;
    }


}
