/*
 * Models an encrypt request payload extending the v1.2 one with a correlation value and init and
 * final indicators. The value constructor wraps caller data into tagged objects. The parsing
 * constructor dispatches each decoded item by its tag, so the order of items in the input list
 * does not matter. The output order, by contrast, is fixed by getKMIPDataTypeObjects: parent items
 * first, then the added ones. The request and its response both report operation 31.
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

public class KMIPv13EncryptRequest extends KMIPv12EncryptRequest {

  private static Logger logger = Logger.getLogger(KMIPv13EncryptRequest.class.getName());

  protected KMIPDataOctetString correlationValue;
  protected KMIPDataBoolean initIndicator;
  protected KMIPDataBoolean finalIndicator;

  /**
   * The correlation value is optional and skipped when null. The two indicators are always created
   * from their primitive arguments, so a request built this way always serializes both, even when
   * they are false.
   */
  public KMIPv13EncryptRequest(String keyUuid, CryptographicParametersv12 aCParams, byte[] data, byte[] ivCounterNonce,
      byte[] aCorrelationValue, boolean anInitIndicator, boolean anFinalIndicator) {
    super(keyUuid, aCParams, data, ivCounterNonce);
    if (aCorrelationValue != null) {
      correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);
    }
    initIndicator = new KMIPDataBoolean(4325591, anInitIndicator);
    finalIndicator = new KMIPDataBoolean(4325592, anFinalIndicator);
  }

  /**
   * The parent's no-argument constructor runs implicitly, leaving fields empty before the loop.
   * Incrementing the index parameter only affects this loop, not the caller's copy.
   */
  public KMIPv13EncryptRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException {
    logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(), isRequest()));
    while (index < size) {
      KMIPDataTypeObject o = v.get(index++);
      // A null entry is logged and skipped, so holes in the list do not abort parsing.
      if (o == null) {
        logger.debug(KMIPText.getParsedObjectIsNullText());
        continue;
      }
      int tag = o.getTag();
      switch (tag) {
        case KMIP.TAG_UNIQUE_IDENTIFIER: {
          // A field is set only when writeValue accepts it for the current value and tag. The same
          // guard covers every case below, including a second occurrence of a tag already seen.
          if (writeValue(uniqueIdentifier, tag))
            uniqueIdentifier = o.getDataTextString(tag);
          break;
        }
        case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS: {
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
        // Unknown tags go to handleUnrecognized, so a subclass can pick up fields this switch does
        // not list.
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
    // The added items are appended after whatever the parent returns. For example, a built request
    // with a correlation value yields the parent's items plus three more, and one without yields
    // the parent's items plus two.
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
    return 31;
  }

  @Override
  public String toOnelineString() {
    StringBuilder sb = new StringBuilder();
    sb.append("KMIPv13EncryptRequest");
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
    // When the item was never set, as after parsing input without it, false is returned instead of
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
