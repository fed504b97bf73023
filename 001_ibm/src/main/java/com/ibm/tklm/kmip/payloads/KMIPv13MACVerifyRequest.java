/*
 * Carries the MAC Verify request payload, adding a correlation value, an init indicator and a
 * final indicator to the fields the superclass holds. The first constructor builds a request from
 * values. The second rebuilds one from a decoded item list by sorting each item into a field by
 * its tag. getKMIPDataTypeObjects works the other way, appending the added fields after the
 * superclass's items, and toOnelineString prints every non-null field on one line for logging. The
 * getters report absent fields as null or false.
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

public class KMIPv13MACVerifyRequest extends KMIPMACVerifyRequest {
	private static Logger logger = Logger.getLogger(KMIPv13MACVerifyRequest.class.getName());

	// Correlation Value (tag=0x4200D6)
    protected KMIPDataOctetString correlationValue;
	
	// Init Indicator (tag=0x4200D7)
    protected KMIPDataBoolean initIndicator;
    
	// Final Indicator (tag=0x4200D8)
    protected KMIPDataBoolean finalIndicator;
    
	public KMIPv13MACVerifyRequest(String keyUuid, CryptographicParametersv12 aCParams, byte[] data,
			byte[] macData, final byte [] aCorrelationValue, 
			final boolean anInitIndicator, final boolean anFinalIndicator)
	{
		super(keyUuid, aCParams, data, macData);
		
		// The correlation value is optional and stays null when not given, so it is then neither
		// encoded nor printed.
		if (aCorrelationValue != null) {
			correlationValue = new KMIPDataOctetString(4325590,aCorrelationValue);
		}
		
		// Both indicators are always created here, so a request built from values always encodes
		// them, even when they are false.
		initIndicator = new KMIPDataBoolean(4325591,anInitIndicator);
		finalIndicator = new KMIPDataBoolean(4325592,anFinalIndicator);
	}

    public KMIPv13MACVerifyRequest(ParsingContext context,
            ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException
    {
		// The superclass receives the same list and bounds; index is a local copy, so this loop
		// walks from the same start without moving the caller's position.
		super(context, v, index, size);
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		while (index < size) {
			final KMIPDataTypeObject o = v.get(index++);
			// A null item is logged and skipped instead of ending the parse.
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			final int tag = o.getTag();
			switch (tag) {
			  case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS:
			      // Each field is set only when writeValue, given the field's current value and
			      // the tag, returns true; whatever happens on a repeated tag is decided there.
			      if (writeValue(this.cParams, tag)) {
			          this.cParams = new CryptographicParametersv12(context, o.getDataStruct(tag));
			      }
			      break;

			  case KMIP.TAG_UNIQUE_IDENTIFIER:
			      if (writeValue(this.uniqueIdentifier, tag)) {
			          this.uniqueIdentifier = o.getDataTextString(tag);
			      }
			      break;

			  // 4325570 is the tag read into dataBytes and 4325574 the one read into macBytes,
			  // matching the tags toOnelineString prints them under.
			  case 4325570:
			      if (writeValue(this.dataBytes, tag)) {
			          this.dataBytes = o.getDataOctetString(tag);
			      }
			      break;

			  case 4325574:
			      if (writeValue(this.macBytes, tag)) {
			          this.macBytes = o.getDataOctetString(tag);
			      }
			      break;

			  case 4325590:
			      if (writeValue(this.correlationValue, tag)) {
			          this.correlationValue = o.getDataOctetString(tag);
			      }
			      break;

			  case 4325591:
			      if (writeValue(this.initIndicator, tag)) {
			          this.initIndicator = o.getDataBoolean(tag);
			      }
			      break;

			  case 4325592:
			      if (writeValue(this.finalIndicator, tag)) {
			          this.finalIndicator = o.getDataBoolean(tag);
			      }
			      break;
				  
			  default:
				  // Any tag not listed above goes to handleUnrecognized, which subclasses may
				  // override to accept more tags.
				  handleUnrecognized(context, o);
			}
		}
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException
	{
		// The added fields come after the superclass's items, always in the order correlation
		// value, init indicator, final indicator; a parsed request that lacked one of them simply
		// leaves it out.
		final ArrayList<KMIPDataTypeObject> o = super.getKMIPDataTypeObjects();
		
		if (this.correlationValue != null) {
			o.add(this.correlationValue);
		}
		if (this.initIndicator != null) {
			o.add(this.initIndicator);
		}
		if (this.finalIndicator != null) {
			o.add(this.finalIndicator);
		}

		return o;
	}

	// MAC Verify operation
	@Override
	public int getOperation() { return 36; }

	@Override
	public String toOnelineString() {
		final StringBuilder sb = new StringBuilder();

		sb.append("KMIPv13MACVerifyRequest").append(" { ");

		if (this.uniqueIdentifier != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier));
		}

		if (this.cParams != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS, this.cParams.getKMIPData()));
		}

		if (this.dataBytes != null) {
			sb.append(Utilities.getVariableValueAsString(4325570, this.dataBytes));
		}

		if (this.macBytes != null) {
			sb.append(Utilities.getVariableValueAsString(4325574, this.macBytes));
		}

		if (this.correlationValue != null) {
			sb.append(Utilities.getVariableValueAsString(4325590, this.correlationValue));
		}

		if (this.initIndicator != null) {
			sb.append(Utilities.getVariableValueAsString(4325591, this.initIndicator));
		}

		if (this.finalIndicator != null) {
			sb.append(Utilities.getVariableValueAsString(4325592, this.finalIndicator));
		}

		sb.append(" } ");

		return sb.toString();
	}
	
	/**
	 * Returns null when no correlation value was given or parsed.
	 */
	public byte[] getCorrelationValue() {
		byte []answer = null;
		if(this.correlationValue != null) {
			answer = correlationValue.getValue();
		}
		return answer;
	}

	/**
	 * An indicator missing from a parsed request reads as false, the same as one sent explicitly
	 * as false.
	 */
	public boolean getInitIndicator() {
		boolean answer = false;
		if(this.initIndicator != null) {
			answer = initIndicator.getValue();
		}
		return answer;
	}
	
	public boolean getFinalIndicator() {
		boolean answer = false;
		if(this.finalIndicator != null) {
			answer = finalIndicator.getValue();
		}
		return answer;
	}
}
