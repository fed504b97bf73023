package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

/**
 * Implementation of the Query request payload.
 *
 * Inherits from KMIPQueryRequest.
 */
public class KMIPv11QueryRequest extends KMIPQueryRequest {
  //Sets the values for Extension List or Extension Map.
  protected boolean extensionList;
  /**
   * These two flags are plain booleans, not objects, so checkParsed tests them with negation
   * rather than null checks.
   */
  protected boolean extensionMap;

  /**
   * Default constructor.
   */
  protected KMIPv11QueryRequest() {
    super();
  }

  /**
   * Used to create a Query request payload.
   *
   * @param aQueryOperations             At least one operation function must be specified.
   * @param aQueryObjects                At least one operation function must be specified.
   * @param aQueryServerInformation      At least one operation function must be specified.
   * @param aQueryApplicationNamespaces  At least one operation function must be specified.
   * @param aExtensionList               At least one operation function must be specified.
   * @param aExtensionMap                At least one operation function must be specified.
   */
  public KMIPv11QueryRequest(boolean aQueryOperations, boolean aQueryObjects, boolean aQueryServerInformation,
      boolean aQueryApplicationNamespaces, boolean aExtensionList, boolean aExtensionMap) {
    super();
    // At least one flag must be true; all false throws IllegalArgumentException, and no field is
    // assigned in that case.
    if (aQueryOperations || aQueryObjects || aQueryServerInformation || aQueryApplicationNamespaces || aExtensionList
        || aExtensionMap) {
      this.queryOperations = aQueryOperations;
      this.queryObjects = aQueryObjects;
      this.queryServerInformation = aQueryServerInformation;
      this.queryApplicationNamespaces = aQueryApplicationNamespaces;
      this.extensionList = aExtensionList;
      this.extensionMap = aExtensionMap;
      return;
    }
    throw new IllegalArgumentException("At least one Query function must be specified");
  }

  /**
   * Used to parse a Query request payload.
   *
   * @param context  ParsingContext where data for the parsing tasks resides.
   * @param objects  The ArrayList of KMIPDataTypeObjects to check and parse.
   * @param index    The current index in objects.
   * @param length   The last usable index in objects.
   * @throws KMIPException if a mandatory field is missing, if a problem reading the mandatory payload fields based on
   *                       tag order occurs, or if an unrecognized field is found and strict mode is enabled.
   */
  public KMIPv11QueryRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int length)
      throws KMIPException {
    super(context, objects, index, length);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#checkParsed()
   */
  @Override
  public void checkParsed() throws KMIPException {
    // The base query fields count as absent when null, and the extension flags count as absent
    // when false; an empty query raises error code 4.
    if (queryOperations == null && queryObjects == null && queryServerInformation == null
        && queryApplicationNamespaces == null && !extensionList && !extensionMap) {
      throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "No Query functions specified");
    }
  }

  /**
   * @return boolean indicating whether Extension List should be queried.
   */
  public boolean queryExtensionList() {
    return extensionList;
  }

  /**
   * @return boolean indicating whether Extension Map should be queried.
   */
  public boolean queryExtensionMap() {
    return extensionMap;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPQueryRequest#getKMIPDataTypeObjects()
   */
  @Override
  public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
    // The extension functions are added after the base class's functions, enumeration 5 for the
    // list and 6 for the map.
    ArrayList<KMIPDataTypeObject> result = super.getKMIPDataTypeObjects();
    if (extensionList) {
      result.add(new KMIPDataEnumeration(KMIP.TAG_QUERY_FUNCTION, 5));
    }
    if (extensionMap) {
      result.add(new KMIPDataEnumeration(KMIP.TAG_QUERY_FUNCTION, 6));
    }
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPQueryRequest#handleUnrecognized(com.ibm.tklm.kmip.parser.ParsingContext,
   * com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject)
   */
  @Override
  protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject object) throws KMIPException {
    int tag = object.getTag();
    switch (tag) {
    default:
      super.handleUnrecognized(context, object);
      break;
    case KMIP.TAG_QUERY_FUNCTION:
      // Query function values other than 5 and 6 go back to the base handler, which the base class
      // may then handle itself.
      int function = object.getDataEnum(tag).getValue();
      switch (function) {
      default:
        super.handleUnrecognized(context, object);
        break;
      case 5:
        // Boolean.TRUE when already set and null otherwise, so writeValue can judge a repeated
        // function the same way as a repeated field.
        if (writeValue(extensionList ? Boolean.TRUE : null, tag)) {
          extensionList = true;
        }
        break;
      case 6:
        if (writeValue(extensionMap ? Boolean.TRUE : null, tag)) {
          extensionMap = true;
        }
        break;
      }
    }
  }
}
