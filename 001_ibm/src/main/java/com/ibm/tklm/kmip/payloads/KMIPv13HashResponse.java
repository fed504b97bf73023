/*
 * Represents a Hash response payload that carries a correlation value alongside the hash data
 * handled by the parent class. The correlation value is stored as an octet-string object under tag
 * 4325590 and is appended after the parent's objects when encoding. During parsing,
 * handleUnrecognized fills it in for that tag and passes every other tag up to the parent.
 * checkParsed accepts a payload that has the data, the correlation value, or both.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The Hash response
 * @see KMIPHashResponse
 */
public class KMIPv13HashResponse extends KMIPv12HashResponse {

	private static Logger logger = Logger.getLogger(KMIPv13HashResponse.class.getName());

	protected KMIPDataOctetString correlationValue;

	public KMIPv13HashResponse(byte[] aData, byte[] aCorrelationValue) throws KMIPException {
        super(aData);
        // A null correlation value leaves the field unset, so nothing extra is encoded for it.
        if (aCorrelationValue != null) {
        	this.correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);
        }
	}
	
    public KMIPv13HashResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
       throws KMIPException {

       super(context, v, index, size);
       
	}

    public void checkParsed() throws KMIPException {
        // Only the case with both fields absent is rejected; a payload with just a correlation
        // value and no data passes.
        if (dataBytes == null && correlationValue == null) {
           throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Neither Data nor Correlation Value is specified");
        }
    }

    
    /**
     * The Correlation value
     */
    public void setCorrelationValue(byte[] aCorrelationValue) {
    	// Passing null clears the field, which also removes it from the getKMIPDataTypeObjects
    	// output.
    	if (aCorrelationValue == null) {
    		this.correlationValue = null;
    	} else {
    		this.correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);
    	}
	}


    /**
    * The Correlation value
    *
    * @returns a byte array
    */
    public byte[] getCorrelationValue() {
        if (correlationValue == null) {
            return null;
        }
        return correlationValue.getValue();
    }


    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
        throws KMIPException
    {
		ArrayList<KMIPDataTypeObject> o = super.getKMIPDataTypeObjects();
		// Added last, after all objects the parent returns, so the correlation value follows the
		// data in the encoded order.
		if (correlationValue != null) {
			o.add(correlationValue);
		}
		return o;
    }


    public String toOnelineString() {
               StringBuilder sb = new StringBuilder();

               sb.append("KMIPv13HashResponse");
               sb.append(" { ");
               sb.append(Utilities.getVariableValueAsString(4325570, this.dataBytes));
               sb.append(Utilities.getVariableValueAsString(4325590, this.correlationValue));
               sb.append(" } ");
               return sb.toString();
     }


    protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject o)
       throws KMIPException {

       logger.debug("Parsing KMIP v1.3 Hash request fields");

       int tag = o.getTag();

       switch (tag) {

            case 4325590:
               // writeValue checks the current field for this tag; only when it returns true is
               // the field replaced with the parsed octet string.
               if (writeValue(correlationValue, tag)) {
                  correlationValue = o.getDataOctetString(tag);
               }
	       break;

               default:
              super.handleUnrecognized(context, o);
       }
     }
}
