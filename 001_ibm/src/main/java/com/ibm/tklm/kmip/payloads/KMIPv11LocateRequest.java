package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Implementation of the Locate request payload.
 * This extends the KMIPLocateRequest class.
 */
public class KMIPv11LocateRequest extends KMIPLocateRequest {
  private static Logger logger = Logger.getLogger(KMIPv11LocateRequest.class.getName());
  protected KMIPDataEnumeration objectGroupMember;

  /**
   * Used to create a Locate request payload.
   *
   * @param aMaximumItems      Integer for maximum size of response payload.
   * @param aStorageStatusMask Integer for bitmask describing type of storage, see KMIPEnumerations.StorageStatusMasks field.
   * @param aObjectGroupMember Integer for the object group members. See KMIPEnumerations.ObjectGroupMember class for values.
   * @param aAttributes        KMIPAttribute[] for attributes used to locate objects. These can be copy, get or core type, see
   *                           KMIPTag class for types supported.
   */
  public KMIPv11LocateRequest(Integer aMaximumItems, Integer aStorageStatusMask, Integer aObjectGroupMember,
      KMIPAttribute[] aAttributes) {
    super(aMaximumItems, aStorageStatusMask, aAttributes);
    // A null group member leaves the field unset, so it is omitted from the encoded payload.
    if (aObjectGroupMember != null) {
      objectGroupMember = new KMIPDataEnumeration(4325548, aObjectGroupMember);
    }

  }

  /**
   * Used to parse a Locate request payload.
   *
   * @param context  ParsingContext where data for the parsing tasks resides.
   * @param objects  The ArrayList of KMIPDataTypeObjects to check and parse.
   * @param index    The current index in objects.
   * @param length   The last usable index in objects.
   * @throws KMIPException if a mandatory field is missing, if a problem reading the mandatory payload fields based on
   *                       tag order occurs, or if an unrecognized field is found and strict mode is enabled.
   */
  public KMIPv11LocateRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index,
      int length) throws KMIPException {
    super(context, objects, index, length);
  }

  /**
   * @return Integer for the Object Group Member field.
   */
  public Integer getObjectGroupMember() {
    if (objectGroupMember == null) {
      return null;
    }
    return objectGroupMember.getValue();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#getKMIPDataTypeObjects()
   */
  @Override
  public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
    // The encoding order is maximum items, storage status mask, object group member, then
    // attributes; absent fields are skipped.
    ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();
    if (maximumItems != null) {
      result.add(maximumItems);
    }
    if (storageStatusMask != null) {
      result.add(storageStatusMask);
    }
    if (objectGroupMember != null) {
      result.add(objectGroupMember);
    }
    if (attributes != null) {
      for (int k = 0; k < attributes.length; k++) {
        result.add(attributes[k].getAttributeStruct());
      }
    }
    return result;
  }

  /* (non-Javadoc)
   * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#toOnelineString()
   */
  @Override
  public String toOnelineString() {
    StringBuilder sb = new StringBuilder();
    sb.append("KMIPLocateRequest");
    sb.append(" { ");
    if (maximumItems != null) {
      sb.append(Utilities.getVariableValueAsString(KMIP.TAG_MAXIMUM_ITEMS, maximumItems, ""));
    }
    if (storageStatusMask != null) {
      // The empty third argument goes to whichever field is printed first, so each field checks
      // whether all earlier fields were absent.
      if (maximumItems == null) {
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_STORAGE_STATUS_MASK, storageStatusMask, ""));
      } else {
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_STORAGE_STATUS_MASK, storageStatusMask));
      }
    }
    if (objectGroupMember != null) {
      if (maximumItems == null && storageStatusMask == null) {
        sb.append(Utilities.getVariableValueAsString(4325548, objectGroupMember, ""));
      } else {
        sb.append(Utilities.getVariableValueAsString(4325548, objectGroupMember));
      }
    }
    if (attributes == null) {
      sb.append(" ");
      sb.append("No Attributes");
    } else {
      for (int k = 0; k < attributes.length; k++) {
        try {
          // This checks only maximumItems, not the mask or group member, so the first attribute
          // may get the empty argument even after other fields were printed.
          if (k == 0 && maximumItems == null) {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, attributes[k].getAttributeStruct(), ""));
          } else {
            sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, attributes[k].getAttributeStruct()));
          }
        } catch (Exception e) {
          sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, null));
        }
      }
    }
    sb.append(" } ");
    return sb.toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.tklm.kmip.payloads.KMIPLocateRequest#handleUnrecognized(com.ibm.tklm.kmip.parser.ParsingContext,
   * com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject)
   */
  @Override
  protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject object) throws KMIPException {
    logger.debug("Parsing KMIP v1.1 Locate fields");
    int tag = object.getTag();
    switch (tag) {
    default:
      super.handleUnrecognized(context, object);
      break;
    // The Object Group Member tag is new in this version and is claimed here; all other tags go to
    // the base handler.
    case 4325548:
      if (writeValue(objectGroupMember, tag)) {
        objectGroupMember = object.getDataEnum(tag);
      }
      break;
    }
  }
}
