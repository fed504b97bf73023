/*
 * Models a hash request extending the v1.2 hash payload with an optional correlation value and
 * optional init and final indicators. Unlike the encrypt and decrypt payloads, parsing is left to
 * the parent constructor. The three added tags are read in the overridden handleUnrecognized, so
 * they are stored only if the parent parser routes tags it does not know through that method.
 * checkParsed then requires cryptographic parameters and lets data be missing only when the final
 * indicator is true. Getters return null for any added field that is absent.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPv13HashRequest extends KMIPv12HashRequest {

  private static Logger logger = Logger.getLogger(KMIPv13HashRequest.class.getName());

  protected KMIPDataOctetString correlationValue;
  protected KMIPDataBoolean initIndicator;
  protected KMIPDataBoolean finalIndicator;

  /**
   * Boxed Boolean parameters let a caller omit either indicator by passing null, and only non-null
   * arguments produce items. A request built with all three added arguments null therefore
   * serializes exactly the parent's items.
   */
  public KMIPv13HashRequest(CryptographicParametersv12 aCryptographicParameters, byte[] aData, byte[] aCorrelationValue,
          Boolean aInitIndicator, Boolean aFinalIndicator) {
    super(aCryptographicParameters, aData);
    if (aCorrelationValue != null)
      correlationValue = new KMIPDataOctetString(4325590, aCorrelationValue);

    if (aInitIndicator != null)
      initIndicator = new KMIPDataBoolean(4325591, aInitIndicator);

    if (aFinalIndicator != null)
      finalIndicator = new KMIPDataBoolean(4325592, aFinalIndicator);
  }

  public KMIPv13HashRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> v, int index, int size)
          throws KMIPException {
    super(context, v, index, size);
  }

  @Override
  public void checkParsed() throws KMIPException {
    if (cParams == null) {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,
              "Cryptographic Parameters not specified");
    }

    // Data may be absent only on the closing call. For example, dataBytes null with finalIndicator
    // true passes, while dataBytes null with the indicator absent or false throws an invalid-field
    // error.
    if (dataBytes == null && (finalIndicator == null || !finalIndicator.getValue())) {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,
              "Data not specified and Final Indicator is not True");
    }
  }

  /**
   * Get the Correlation Value
   */
  public byte[] getCorrelationValue() {

    if (this.correlationValue == null)
      return null;

    return this.correlationValue.getValue();
  }

  /**
   * Get the InitIndicator
   */
  public Boolean getInitIndicator() {
    // Returns null rather than false when the item is absent, so callers can tell an omitted
    // indicator from an explicit false.
    if (this.initIndicator == null)
      return null;

    return this.initIndicator.getValue();
  }

  /**
   * Get the Final Indicator
   */
  public Boolean getFinalIndicator() {
    if (this.finalIndicator == null)
      return null;

    return this.finalIndicator.getValue();
  }

  /**
   * Return the list of objects that can be written to wire
   */
  @Override
  public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
    // The added items follow the parent's list, in the order correlation value, init, final. Any
    // of them left unset is skipped.
    ArrayList<KMIPDataTypeObject> o = super.getKMIPDataTypeObjects();
    if (correlationValue != null)
      o.add(correlationValue);
    if (initIndicator != null)
      o.add(initIndicator);
    if (finalIndicator != null)
      o.add(finalIndicator);
    return o;
  }

  @Override
  public String toOnelineString() {
    StringBuilder sb = new StringBuilder();
    sb.append("KMIPv13HashRequest");
    sb.append(" { ");
    if (cParams != null)
      sb.append(cParams.toOnelineString());
    // These four fields are passed even when null, whereas cParams is appended only when set.
    sb.append(Utilities.getVariableValueAsString(4325570, this.dataBytes));
    sb.append(Utilities.getVariableValueAsString(4325590, this.correlationValue));
    sb.append(Utilities.getVariableValueAsString(4325591, this.initIndicator));
    sb.append(Utilities.getVariableValueAsString(4325592, this.finalIndicator));
    sb.append(" } ");

    return sb.toString();
  }

  @Override
  protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject o) throws KMIPException {
    logger.debug("Parsing KMIP v1.3 Hash request fields");
    int tag = o.getTag();
    switch (tag) {
      // Each added tag is stored when writeValue allows it. Any other tag continues to the
      // parent's handleUnrecognized, so the parent's own handling of unknown tags still applies.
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
      default: {
        super.handleUnrecognized(context, o);
        break;
      }
    }

  }
}
