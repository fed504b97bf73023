/*
 * Builds and parses a MAC response that adds an optional correlation value (tag 4325590) to the
 * key identifier and MAC data of the parent response. Parsing reads the identifier, data and
 * correlation value tags into their fields and passes any other tag to handleUnrecognized.
 * Encoding appends the correlation value after the parent's objects.
 */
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

public class KMIPv13MACResponse extends KMIPMACResponse  {

	private static Logger logger = Logger.getLogger(KMIPv13MACResponse.class.getName());

	protected KMIPDataOctetString correlationValue;

	public KMIPv13MACResponse(String keyUuid, byte[] data, byte[] aCorrelationValue)
	{
		super(keyUuid,data);
	    
		// A null correlation value leaves the field unset, so getCorrelationValue returns null and
		// nothing extra is encoded.
		if (aCorrelationValue != null)
	    {
	    	this.correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);
	    }
	}
	  
	public KMIPv13MACResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
			throws KMIPException {
			super(context, v, index, size);
			
			logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), this.isRequest()));
			KMIPDataTypeObject o;
			int tag;
			// index is a value copy, so this loop covers the same range, from index up to size,
			// that the parent constructor received; null entries are logged and skipped.
			while (index < size) {
			    o = v.get(index++);
			    if (o == null) {
			    	logger.debug(KMIPText.getParsedObjectIsNullText());
			    	continue;
			    }
			    tag = o.getTag();
			    switch (tag) {
			       case KMIP.TAG_UNIQUE_IDENTIFIER:
			           // Each field is replaced only when writeValue allows it for this tag.
			           if (writeValue(uniqueIdentifier, tag)) {
			               uniqueIdentifier = o.getDataTextString(tag);
			            }
			            break;
			            
			       case 4325570:
			           if (writeValue(dataBytes, tag)) {
			               dataBytes = o.getDataOctetString(tag);
			            }
			            break;
			            
			       case 4325590:
			           if (writeValue(correlationValue, tag)) {
			               correlationValue = o.getDataOctetString(tag);
			            }
			            break;
			            
			       default:
			           handleUnrecognized(context, o);
			    }
			}
	}
	  
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
		throws KMIPException {
		ArrayList<KMIPDataTypeObject> o = super.getKMIPDataTypeObjects();
		
		if (this.correlationValue != null)
			o.add(this.correlationValue);
		
		return o;
	}
	  
	@Override
	public int getOperation() {
		// Returns the same operation code, 35, as the MAC request class.
		return 35;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("KMIPv13MACResponse");
		sb.append(" { ");
		
		// Fields are written only when set, and the correlation value comes last.
		if (uniqueIdentifier != null)
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
		
		if (dataBytes != null)
			sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
		
		if (this.correlationValue != null)
			sb.append(Utilities.getVariableValueAsString(4325590, this.correlationValue));
		
		sb.append(" } ");
		return sb.toString();
	}
	  
	public byte[] getCorrelationValue() {
		byte[] answer = null;
		
		if (this.correlationValue != null)
			answer = this.correlationValue.getValue();
				
		return answer;
	}
}
