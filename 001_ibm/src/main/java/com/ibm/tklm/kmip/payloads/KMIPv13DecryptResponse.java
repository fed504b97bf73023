/*
 * Models the decrypt response payload: the v1.2 parent's identifier and data plus an optional
 * correlation value. It is either built from values when sending or parsed from a list of tagged
 * items when receiving. getKMIPDataTypeObjects appends the correlation value after the parent's
 * items only when one is set.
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

public class KMIPv13DecryptResponse extends KMIPv12DecryptResponse {

  private static Logger logger = Logger.getLogger(KMIPv13DecryptResponse.class.getName());

  protected KMIPDataOctetString correlationValue;

  /**
   * Passing null for the correlation value leaves the field unset. It is then neither serialized
   * nor printed, and getCorrelationValue returns null.
   */
  public KMIPv13DecryptResponse(String keyUuid, byte[] data, byte[] aCorrelationValue) {
    super(keyUuid, data);
    if (aCorrelationValue != null) {
      correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);
    }
  }

  public KMIPv13DecryptResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
      throws KMIPException {
    // Only the identifier, data and correlation tags are accepted here. Null entries are logged
    // and skipped, and every other tag is handed to handleUnrecognized.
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
        case 4325590: {
          // As with the other fields, the value is stored only if writeValue allows it given what
          // the field already holds.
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
    // The parent builds the list first, so the correlation value, when present, is always the last
    // item written.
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
    return 32;
  }

  @Override
  public String toOnelineString() {
    StringBuilder sb = new StringBuilder();
    sb.append("KMIPv13DecryptResponse");
    sb.append(" { ");
    if (uniqueIdentifier != null)
      sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
    if (dataBytes != null)
      sb.append(Utilities.getVariableValueAsString(4325570, dataBytes));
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
