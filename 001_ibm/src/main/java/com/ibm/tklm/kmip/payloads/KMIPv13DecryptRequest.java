/*
 * Models a decrypt request payload that adds a correlation value and init and final indicator
 * booleans to the fields inherited from the v1.2 parent. An instance comes from one of two
 * constructors. The value constructor wraps raw Java values in tagged data objects. The parsing
 * constructor walks a decoded list of tagged items and fills the field matching each tag.
 * getKMIPDataTypeObjects then emits the parent's items followed by the added ones, and the getters
 * unwrap them to plain values, with defaults when absent. Both this class and its response
 * counterpart report operation 32.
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

public class KMIPv13DecryptRequest extends KMIPv12DecryptRequest {

  private static Logger logger = Logger.getLogger(KMIPv13DecryptRequest.class.getName());

  protected KMIPDataOctetString correlationValue;
  protected KMIPDataBoolean initIndicator;
  protected KMIPDataBoolean finalIndicator;

  /**
   * A null correlation value leaves that field unset, so it is never serialized. Both indicators
   * are always wrapped because primitive booleans cannot be absent, so a request built here always
   * carries init and final items.
   */
  public KMIPv13DecryptRequest(String keyUuid, CryptographicParametersv12 aCParams, byte[] data, byte[] ivCounterNonce,
      byte[] aCorrelationValue, boolean anInitIndicator, boolean anFinalIndicator) {
    super(keyUuid, aCParams, data, ivCounterNonce);
    if (aCorrelationValue != null) {
      correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);
    }
    initIndicator = new KMIPDataBoolean(4325591, anInitIndicator);
    finalIndicator = new KMIPDataBoolean(4325592, anFinalIndicator);
  }

  /**
   * There is no explicit super call, so the parent's no-argument constructor runs and every field
   * starts empty until a matching tag is met. index is a local copy: advancing it does not move
   * the caller's position, and items from index to size minus one are read.
   */
  public KMIPv13DecryptRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException {
    logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(), isRequest()));
    while (index < size) {
      KMIPDataTypeObject o = v.get(index++);
      // Null slots are logged and skipped instead of failing the parse.
      if (o == null) {
        logger.debug(KMIPText.getParsedObjectIsNullText());
        continue;
      }
      int tag = o.getTag();
      switch (tag) {
        case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS: {
          // Each case assigns only when writeValue accepts the field's current content for this
          // tag. A repeated tag is therefore judged while the field still holds the earlier item.
          if (writeValue(cParams, tag))
            cParams = new CryptographicParametersv12(context, o.getDataStruct(tag));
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
        case KMIP.TAG_UNIQUE_IDENTIFIER: {
          if (writeValue(uniqueIdentifier, tag))
            uniqueIdentifier = o.getDataTextString(tag);
          break;
        }
        case 4325590: {
          if (writeValue(correlationValue, tag))
            correlationValue = o.getDataOctetString(tag);
          break;
        }
        case 4325591: {
          if (writeValue(initIndicator, tag))
            initIndicator = o.getDataBoolean(tag);
          break;
        }
        case 4325592: {
          if (writeValue(finalIndicator, tag))
            finalIndicator = o.getDataBoolean(tag);
          break;
        }
        // Any tag not listed above is passed to handleUnrecognized, which subclasses may override
        // to accept further fields.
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
    // The added items are appended after the parent's list, so they follow the parent's fields in
    // the order correlation value, init, final. A parsed request that lacked any of them simply
    // omits it.
    ArrayList<KMIPDataTypeObject> o = super.getKMIPDataTypeObjects();
    if (correlationValue != null)
      o.add(correlationValue);
    if (initIndicator != null)
      o.add(initIndicator);
    if (finalIndicator != null)
      o.add(finalIndicator);
    return o;
  }

  /**
   * Get the message's Operation
   */
  @Override
  public int getOperation() {
    return 32;
  }

  @Override
  public String toOnelineString() {
    StringBuilder sb = new StringBuilder();
    sb.append("KMIPv13DecryptRequest");
    sb.append(" { ");
    if (uniqueIdentifier != null)
      sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
    if (cParams != null)
      sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS, cParams.getKMIPData()));
    if (dataBytes != null)
      sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
    if (ivCounterNonceBytes != null)
      sb.append(Utilities.getVariableValueAsString(KMIP.TAG_IV_COUNTER_NONCE, ivCounterNonceBytes));
    if (correlationValue != null)
      sb.append(Utilities.getVariableValueAsString(4325590, correlationValue));
    if (initIndicator != null)
      sb.append(Utilities.getVariableValueAsString(4325591, initIndicator));
    if (finalIndicator != null)
      sb.append(Utilities.getVariableValueAsString(4325592, finalIndicator));
    sb.append(" } ");
    return sb.toString();
  }

  public byte[] getCorrelationValue() {
    byte[] answer = null;
    if (correlationValue != null)
      answer = correlationValue.getValue();
    return answer;
  }

  public boolean getInitIndicator() {
    // An absent indicator, as after parsing a request without that tag, reads as false rather than
    // null.
    boolean answer = false;
    if (initIndicator != null)
      answer = initIndicator.getValue();
    return answer;
  }

  public boolean getFinalIndicator() {
    boolean answer = false;
    if (finalIndicator != null)
      answer = finalIndicator.getValue();
    return answer;
  }
}
