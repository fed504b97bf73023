/*
 * Builds and parses a MAC request payload that adds a correlation value (tag 4325590) and two
 * boolean indicators (tags 4325591 and 4325592) to the key identifier, cryptographic parameters
 * and data of the parent request. The building constructor always creates both indicators, so they
 * are always encoded when a request is built that way, while the correlation value is encoded only
 * when given. The parsing constructor reads each known tag into its field and hands unknown tags
 * to handleUnrecognized. The indicator getters report false for an absent indicator.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPv13MACRequest extends KMIPMACRequest {

	private static Logger logger = Logger.getLogger(KMIPv13MACRequest.class.getName());

	protected KMIPDataOctetString correlationValue;
	protected KMIPDataBoolean initIndicator;
	protected KMIPDataBoolean finalIndicator;

	public KMIPv13MACRequest(
			String keyUuid, 
			CryptographicParametersv12 aCParams,
			byte[] data,
		    byte[] aCorrelationValue,
		    boolean anInitIndicator, boolean anFinalIndicator)
	{
		super(keyUuid,aCParams, data);
		
		if (aCorrelationValue != null)
	    {
	    	this.correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);
	    }
		
		this.initIndicator = new KMIPDataBoolean(4325591, anInitIndicator);
		this.finalIndicator = new KMIPDataBoolean(4325592, anFinalIndicator);
		
	}
	  
	public KMIPv13MACRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
					throws KMIPException {
					super(context, v, index, size);
					logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), this.isRequest()));
					KMIPDataTypeObject o;
					int tag;
					// index is a value copy, so this loop walks the same range, from index up to
					// size, that the parent constructor was given.
					while (index < size) {
					    o = v.get(index++);
					    // Null entries in the list are logged and skipped rather than failing the
					    // parse.
					    if (o == null) {
					    	logger.debug(KMIPText.getParsedObjectIsNullText());
					    	continue;
					    }
					    tag = o.getTag();
					    switch (tag) {
					       case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS:
					          // Each case stores the object only when writeValue allows it for
					          // this tag; cryptographic parameters are rebuilt as a
					          // CryptographicParametersv12 from the parsed structure.
					          if (writeValue(cParams, tag)) {
					             cParams = new CryptographicParametersv12(context, o.getDataStruct(tag));
					          }
					          break;

					       case KMIP.TAG_UNIQUE_IDENTIFIER:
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
					            
					       case 4325591:
					           if (writeValue(initIndicator, tag)) {
					               initIndicator  = o.getDataBoolean(tag);
					            }
					            break;
					            
					       case 4325592:
					           if (writeValue(finalIndicator, tag)) {
					               finalIndicator  = o.getDataBoolean(tag);
					            }
					            break;
					            
					       default:
					           // Any tag not listed above is passed to handleUnrecognized with the
					           // same context.
					           handleUnrecognized(context, o);
					    }
					}
	}
	  
	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
		throws KMIPException {
		// The three added fields follow all parent objects, in the order correlation value, init
		// indicator, final indicator.
		ArrayList<KMIPDataTypeObject> o = super.getKMIPDataTypeObjects();
		
		if (this.correlationValue != null)
			o.add(this.correlationValue);
		
		if (this.initIndicator != null)
			o.add(this.initIndicator);
		
		if (this.finalIndicator != null)
			o.add(this.finalIndicator);
		
		return o;
	}
	  
	@Override
	public int getOperation() {
		// Returns the same operation code, 35, as the matching MAC response class.
		return 35;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("KMIPv13MACRequest");
		sb.append(" { ");
		// Only fields that are set are written, so a request with no fields set shows just the
		// braces.
		if (uniqueIdentifier != null)
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));

		if (cParams != null)
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS, cParams.getKMIPData()));
		
		if (dataBytes != null)
			sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
		
		if (this.correlationValue != null)
			sb.append(Utilities.getVariableValueAsString(4325590, this.correlationValue));
		
		if (this.initIndicator != null)
			sb.append(Utilities.getVariableValueAsString(4325591, this.initIndicator));
		
		if (this.finalIndicator != null)
			sb.append(Utilities.getVariableValueAsString(4325592, this.finalIndicator));
		
		sb.append(" } ");
		return sb.toString();
	}
	  
	public byte[] getCorrelationValue() {
		byte[] answer = null;
		
		if (this.correlationValue != null)
			answer = this.correlationValue.getValue();
				
		return answer;
	}
	  
	public boolean getInitIndicator() {
		// Defaults to false when the indicator is absent, so a missing indicator and an explicit
		// false look the same to callers.
		boolean answer = false;
		
		if (this.initIndicator != null)
			answer = this.initIndicator.getValue();
				
		return answer;
	}
	  
	public boolean getFinalIndicator() {
		boolean answer = false;
		
		if (this.finalIndicator != null)
			answer = this.finalIndicator.getValue();
				
		return answer;
	}
}
