package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The Validate response payload is defined in the KMIP specification.
 * <p>
 * Structure:
 *
 * <pre>
 * REQUIRED:
 *    Validity Indicator
 * </pre>
 */
public class KMIPValidateResponse extends KMIPResponsePayload {
  private static Logger logger = Logger.getLogger(KMIPValidateResponse.class.getName());

  private KMIPDataEnumeration validityIndicator; //Validity Indicator

  /**
   * Used to create a Validate response payload.
   *
   * @param aValidityIndicator Integer for the validity indicator enumeration value.
   * @throws KMIPException Takes no action.
   */
  public KMIPValidateResponse(Integer aValidityIndicator) throws KMIPException {
    validityIndicator = new KMIPDataEnumeration(KMIP.TAG_VALIDITY_INDICATOR, aValidityIndicator);
  }

  /**
   * Used to parse a Validate response payload.
   *
   * @param context  ParsingContext where data for the parsing tasks resides.
   * @param objects  The ArrayList of KMIPDataTypeObjects to check and parse.
   * @param index    The current index in objects.
   * @param length   The last usable index in objects.
   * @throws KMIPException if a mandatory field is missing, if a problem reading the mandatory payload fields based on
   *                       tag order occurs, or if an unrecognized field is found and strict mode is enabled.
   */
  public KMIPValidateResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int length)
      throws KMIPException {
    // Parsing walks objects from index up to, but not including, length; null entries are logged
    // and skipped rather than failing the parse.
    logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
    KMIPDataTypeObject object = null;
    int k = index;
    while (k < length) {
      object = objects.get(k++);
      if (object == null) {
        logger.debug(KMIPText.getParsedObjectIsNullText());
        continue;
      }
      int tag = object.getTag();
      switch (tag) {
      // Any tag other than the validity indicator goes to handleUnrecognized, which may reject it
      // depending on the parsing context.
      default:
        handleUnrecognized(context, object);
        break;
      case KMIP.TAG_VALIDITY_INDICATOR:
        // writeValue decides whether this occurrence may be stored given the value already held;
        // the field is replaced only when it returns true.
        if (writeValue(validityIndicator, tag)) {
          validityIndicator = object.getDataEnum(tag);
        }
        break;
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPResponsePayload#checkParsed()
   */
  @Override
  public void checkParsed() throws KMIPException {
    // The parsing constructor can finish without seeing the indicator, so its presence is enforced
    // here rather than during parsing.
    if (validityIndicator == null) {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,
          KMIPText.getErrorFieldIsNull("KMIPText.FIELD_VALIDITY_INDICATOR"));
    }
  }

  /**
   * @return Integer for the Validity Indicator enumeration.
   */
  public Integer getValidityIndicator() {
    // Returns null when the indicator was never parsed, instead of throwing.
    if (validityIndicator == null) {
      return null;
    }
    return validityIndicator.getValue();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPResponsePayload#getKMIPDataTypeObjects()
   */
  @Override
  public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
    // At most one element is ever added, and the list stays empty when the indicator is absent.
    ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>(1); //required only
    if (validityIndicator != null) {
      result.add(validityIndicator);
    }
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPResponsePayload#getOperation()
   */
  @Override
  public int getOperation() {
    return KMIP.OPERATION_VALIDATE;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPResponsePayload#toOnelineString()
   */
  @Override
  public String toOnelineString() {
    StringBuilder sb = new StringBuilder();
    sb.append("KMIPValidateResponse");
    sb.append(" { ");
    // The empty third argument is passed for the first field inside the braces, matching the other
    // payloads' first entries.
    sb.append(Utilities.getVariableValueAsString(KMIP.TAG_VALIDITY_INDICATOR, validityIndicator, ""));
    sb.append(" } ");
    return sb.toString();
  }
}
