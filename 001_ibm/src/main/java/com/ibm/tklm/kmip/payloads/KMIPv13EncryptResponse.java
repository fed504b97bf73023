/*
 * Models the encrypt response payload: the v1.2 parent's identifier, data and IV/counter/nonce,
 * plus an optional correlation value. It is constructed either from raw values or by parsing a
 * list of tagged items. getKMIPDataTypeObjects serializes the correlation value after the parent's
 * items, and toOnelineString prints whichever of the four fields are set.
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

public class KMIPv13EncryptResponse extends KMIPv12EncryptResponse {

  private static Logger logger = Logger.getLogger(KMIPv13EncryptResponse.class.getName());

  protected KMIPDataOctetString correlationValue;

  /**
   * The IV/counter/nonce goes to the parent. A null correlation value leaves the field unset, so
   * nothing extra is written and getCorrelationValue returns null.
   */
  public KMIPv13EncryptResponse(String keyUuid, byte[] data, byte[] ivCounterNonce, byte[] aCorrelationValue) {
    super(keyUuid, data, ivCounterNonce);
    if (aCorrelationValue != null) {
      correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);
    }
  }

  /**
   * Items from index up to size are dispatched by tag. Null entries are logged and skipped, and
   * any tag outside the four handled here is passed to handleUnrecognized.
   */
  public KMIPv13EncryptResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
      throws KMIPException {
    logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(), isRequest()));
    while (index < size) {
      KMIPDataTypeObject o = v.get(index++);
      if (o == null) {
        logger.debug(KMIPText.getParsedObjectIsNullText());
        continue;
      }
      int tag = o.getTag();
      switch (tag) {
        case KMIP.TAG_UNIQUE_IDENTIFIER: {
          if (writeValue(uniqueIdentifier, tag))
            uniqueIdentifier = o.getDataTextString(tag);
          break;
        }
        case 4325570: {
          if (writeValue(dataBytes, tag))
            dataBytes = o.getDataOctetString(tag);
          break;
        }
        case KMIP.TAG_IV_COUNTER_NONCE: {
          if (writeValue(ivCounterNonceBytes, tag))
            ivCounterNonceBytes = o.getDataOctetString(tag);
          break;
        }
        case 4325590: {
          // Assignment happens only when writeValue accepts it for the field's current value, the
          // same rule used for every field in this loop.
          if (writeValue(correlationValue, tag))
            correlationValue = o.getDataOctetString(tag);
          break;
        }
        default: {
          handleUnrecognized(context, o);
          break;
        }
      }
    }
  }

  /**
   * Return the list of objects that can be written to wire
   */
  @Override
  public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
    // The correlation value, if set, is added last, after every item the parent produced.
    ArrayList<KMIPDataTypeObject> o = super.getKMIPDataTypeObjects();
    if (correlationValue != null)
      o.add(correlationValue);
    return o;
  }

  /**
   * Get the message's Operation
   */
  @Override
  public int getOperation() {
    return 31;
  }

  @Override
  public String toOnelineString() {
    StringBuilder sb = new StringBuilder();
    sb.append("KMIPv13EncryptResponse");
    sb.append(" { ");
    if (uniqueIdentifier != null)
      sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
    if (dataBytes != null)
      sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
    if (ivCounterNonceBytes != null)
      sb.append(Utilities.getVariableValueAsString(KMIP.TAG_IV_COUNTER_NONCE, ivCounterNonceBytes));
    if (correlationValue != null)
      sb.append(Utilities.getVariableValueAsString(4325590, correlationValue));
    sb.append(" } ");
    return sb.toString();
  }

  public byte[] getCorrelationValue() {
    byte[] answer = null;
    if (correlationValue != null)
      answer = correlationValue.getValue();
    return answer;
  }
}
