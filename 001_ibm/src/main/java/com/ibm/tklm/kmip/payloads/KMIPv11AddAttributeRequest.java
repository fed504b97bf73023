package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

/**
 * Extends <code>KMIPAddAttributeRequest</code> and is used for the Add Attribute 1.1 operation.
 * See KMIPAddAttributeRequest for more details.
 */
public class KMIPv11AddAttributeRequest extends KMIPAddAttributeRequest {

  /**
   * Used to create an Add Attribute request payload.
   *
   * @param aUniqueIdentifier String for the unique identifier of the object.
   * @param aAttribute        KMIPAttribute to be added.
   */
  public KMIPv11AddAttributeRequest(String aUniqueIdentifier, KMIPAttribute aAttribute) {
    super(aUniqueIdentifier, aAttribute);
  }

  /**
   * Used to parse an Add Attribute request payload.
   *
   * @param context  ParsingContext where data for the parsing tasks resides.
   * @param objects  The ArrayList of KMIPDataTypeObjects to check and parse.
   * @param index    The current index in objects.
   * @param length   The last usable index in objects.
   * @throws KMIPException if a mandatory field is missing, if a problem reading the mandatory payload fields based on
   *                       tag order occurs, or if an unrecognized field is found and strict mode is enabled.
   */
  public KMIPv11AddAttributeRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int length)
      throws KMIPException {
    super(context, objects, index, length);
  }

  /* (non-Javadoc)
   * @see com.ibm.tklm.kmip.payloads.KMIPAddAttributeRequest#checkParsed()
   */
  @Override
  public void checkParsed() throws KMIPException {
    // A missing attribute is rejected before its index is inspected, so getIndex is never called
    // on null.
    if (attribute == null) {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Attribute is not specified");
    }
    //Add Attribute SHALL set the Index to -1 for KMIP 1.1.
    if (attribute.getIndex() != null && attribute.getIndex() == -1) {
      attribute.checkParsed();
      return;
    }
    throw new KMIPException(KMIP.REASON_INVALID_FIELD,
        "Attribute Index SHALL be set to -1 in an Add Attribute request.");
  }
}
