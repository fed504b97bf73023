package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

/**
 * Implementation of the Delete Attribute request payload. This extends the
 * KMIPDeleteAttributeRequest class.
 */
public class KMIPv11DeleteAttributeRequest extends KMIPDeleteAttributeRequest {

  /**
   * Used to create a Delete Attribute request payload.
   *
   * @param aUniqueIdentifier  String for unique identifier of object.
   * @param aAttributeName     String for name of an attribute to be deleted.
   * @param aAttributeIndex  Integer for the attribute index.
   */
  public KMIPv11DeleteAttributeRequest(String aUniqueIdentifier, String aAttributeName, Integer aAttributeIndex) {
    super(aUniqueIdentifier, aAttributeName, aAttributeIndex);
  }

  /**
   * Used to parse a Delete Attribute request payload.
   *
   * @param context  ParsingContext where data for the parsing tasks resides.
   * @param objects   The ArrayList of KMIPDataTypeObjects to check and parse.
   * @param index     The current index in objects.
   * @param length    The last usable index in objects.
   * @throws KMIPException if a mandatory field is missing, if a problem reading the mandatory payload fields based on
   *                          tag order occurs, or if an unrecognized field is found and strict mode is enabled.
   */
  public KMIPv11DeleteAttributeRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int length)
      throws KMIPException {
    super(context, objects, index, length);
  }

  /* (non-Javadoc)
   * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#checkParsed()
   */
  @Override
  public void checkParsed() throws KMIPException {
    // The base class checks run first; this version then also requires the attribute index, which
    // the base class leaves optional.
    super.checkParsed();
    if (attributeIndex == null) {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,
          KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_INDEX"));
    }
  }
}
