package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Implementation of the Get Attributes request payload. This extends the
 * KMIPGetAttributesRequest class.
 */
public class KMIPv11GetAttributesRequest extends KMIPGetAttributesRequest {

  /**
   * Used to parse a Get Attributes request payload.
   *
   * @param context  ParsingContext where data for the parsing tasks resides.
   * @param objects  The ArrayList of KMIPDataTypeObjects to check and parse.
   * @param index    The current index in objects.
   * @param length   The last usable index in objects.
   * @throws KMIPException if an unrecognized field is found and strict mode is enabled.
   */
  public KMIPv11GetAttributesRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int length)
      throws KMIPException {
    super(context, objects, index, length);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPGetAttributesRequest#checkParsed()
   */
  @Override
  public void checkParsed() throws KMIPException {
    // With zero or one name there can be no repeat, so the set is built only for two or more.
    if (attributeNames != null && attributeNames.size() > 1) {
      HashSet<String> names = new HashSet<String>();
      for (int i = 0; i < attributeNames.size(); i++) {
        // HashSet.add returns false for a name already seen; the first repeated name is reported,
        // for example "x" in [x, y, x].
        if (!names.add(attributeNames.get(i).getValue())) {
          throw new KMIPException(KMIP.REASON_INVALID_FIELD,
              MessageFormat.format("Attribute Name specified more than once: {0}", attributeNames.get(i).getValue()));
        }
      }
    }
  }
}
