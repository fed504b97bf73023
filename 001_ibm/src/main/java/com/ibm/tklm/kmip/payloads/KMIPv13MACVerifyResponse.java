/*
 * Carries the MAC Verify response payload, adding an optional correlation value to the unique
 * identifier and validity indicator that the superclass holds. One constructor builds a response
 * from values, and the other rebuilds it from a decoded item list by tag. getKMIPDataTypeObjects
 * appends the correlation value after the superclass's items when it is present, and
 * toOnelineString prints the non-null fields for logging.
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

public class KMIPv13MACVerifyResponse extends KMIPMACVerifyResponse {
	private static Logger logger = Logger.getLogger(KMIPv13MACVerifyResponse.class.getName());

	// Correlation Value (tag=0x4200D6)
    protected KMIPDataOctetString correlationValue;

    public KMIPv13MACVerifyResponse(final String keyUuid, final int validity, final byte [] aCorrelationValue)
    {
        // The key id and validity go to the superclass unchanged; a null correlation value leaves
        // the field null.
        super(keyUuid, validity);
		if (aCorrelationValue != null) {
			correlationValue = new KMIPDataOctetString(4325590,aCorrelationValue);
		}
    }

    public KMIPv13MACVerifyResponse(ParsingContext context,
            ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException
    {
		super(context, v, index, size);
		logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
		// This uses the same per-item dispatch as the request: null items are skipped, each known
		// tag is written only when writeValue allows it given the current value, and any other tag
		// falls to handleUnrecognized.
		while (index < size) {
			final KMIPDataTypeObject o = v.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			final int tag = o.getTag();
			switch (tag) {
			  case KMIP.TAG_UNIQUE_IDENTIFIER:
				  if (writeValue(this.uniqueIdentifier, tag))
					  this.uniqueIdentifier = o.getDataTextString(tag);
				  break;

			  case KMIP.TAG_VALIDITY_INDICATOR:
				  if (writeValue(this.validityIndicator, tag))
					  this.validityIndicator = o.getDataEnum(tag);
				  break;

			  case 4325590:
			      if (writeValue(this.correlationValue, tag)) {
			          this.correlationValue = o.getDataOctetString(tag);
			      }
			      break;

			  default:
				  handleUnrecognized(context, o);
			}
		}
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
			throws KMIPException
	{
		final ArrayList<KMIPDataTypeObject> o = super.getKMIPDataTypeObjects();
		
		// The superclass's items come first, with the correlation value last when present.
		if (this.correlationValue != null) {
			o.add(this.correlationValue);
		}

		return o;
	}

	// MAC Verify operation
	@Override
	public int getOperation() { return 36; }

	@Override
	public String toOnelineString() {
		final StringBuilder sb = new StringBuilder();

		sb.append("KMIPv13MACVerifyResponse").append(" { ");

		if (this.uniqueIdentifier != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, this.uniqueIdentifier));
		}

		if (this.validityIndicator != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_VALIDITY_INDICATOR, this.validityIndicator));
		}

		if (this.correlationValue != null) {
			sb.append(Utilities.getVariableValueAsString(4325590, this.correlationValue));
		}

		sb.append(" } ");

		return sb.toString();
	}

	/**
	 * Returns null when no correlation value was supplied or parsed.
	 */
	public byte[] getCorrelationValue() {
		byte []answer = null;
		if(this.correlationValue != null) {
			answer = correlationValue.getValue();
		}
		return answer;
	}
}
