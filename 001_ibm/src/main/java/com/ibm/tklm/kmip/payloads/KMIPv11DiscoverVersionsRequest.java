package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The Discover Versions request payload is defined in the KMIP specification.
 * <p>
 * Structure:
 *
 * <pre>
 * OPTIONAL:
 *    Protocol Version
 * </pre>
 */
public class KMIPv11DiscoverVersionsRequest extends KMIPRequestPayload {
  private static Logger logger = Logger.getLogger(KMIPv11DiscoverVersionsRequest.class.getName());
  //Optional, Multiplicity 0 or more
  protected ArrayList<KMIPProtocolVersion> protocolVersions;

  /**
   * Used to create a Discover Versions request payload.
   *
   * @param aProtocolVersions instances of KMIPProtocolVersion.
   */
  public KMIPv11DiscoverVersionsRequest(KMIPProtocolVersion... aProtocolVersions) {
    // A null or empty argument leaves protocolVersions null, not an empty list, so callers of the
    // getter must handle null.
    if (aProtocolVersions != null && aProtocolVersions.length > 0) {
      protocolVersions = new ArrayList<KMIPProtocolVersion>(aProtocolVersions.length);
      for (int k = 0; k < aProtocolVersions.length; k++) {
        protocolVersions.add(aProtocolVersions[k]);
      }
    }
  }

  /**
   * Used to create a Discover Versions request payload.
   *
   * @param aProtocolVersions The ArrayList of KMIPProtocolVersion to use.
   */
  public KMIPv11DiscoverVersionsRequest(ArrayList<KMIPProtocolVersion> aProtocolVersions) {
    // The given list's elements are copied into a new list; later changes to the caller's list do
    // not affect this payload.
    if (aProtocolVersions != null && aProtocolVersions.size() > 0) {
      protocolVersions = new ArrayList<KMIPProtocolVersion>(aProtocolVersions.size());
      protocolVersions.addAll(aProtocolVersions);
    }
  }

  /**
   * Used to parse a Discover Versions request payload.
   *
   * @param context  ParsingContext where data for the parsing tasks resides.
   * @param objects  The ArrayList of KMIPDataTypeObjects to check and parse.
   * @param index    The current index in objects.
   * @param length   The last usable index in objects.
   * @throws KMIPException if a mandatory field is missing, if a problem reading the mandatory payload fields based on
   *                       tag order occurs, or if an unrecognized field is found and strict mode is enabled.
   */
  public KMIPv11DiscoverVersionsRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index,
      int length) throws KMIPException {
    logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
    KMIPDataTypeObject object = null;
    int k = index;
    // Objects from index up to, but not including, length are read; null entries are skipped with
    // a debug log.
    while (k < length) {
      object = objects.get(k++);
      if (object == null) {
        logger.debug(KMIPText.getParsedObjectIsNullText());
        continue;
      }
      int tag = object.getTag();
      switch (tag) {
      case KMIP.TAG_PROTOCOL_VERSION: {
        // The list is created lazily, so a payload with no Protocol Version fields keeps
        // protocolVersions null.
        if (protocolVersions == null) {
          protocolVersions = new ArrayList<KMIPProtocolVersion>();
        }
        KMIPProtocolVersion pv = new KMIPProtocolVersion(context, object.getDataStruct(tag));
        // Each version is validated as soon as it is read, so one malformed entry aborts the whole
        // parse.
        pv.checkParsed();
        // Order of arrival is kept and duplicates are not removed.
        protocolVersions.add(pv);
        break;
      }
      default:
        handleUnrecognized(context, object);
        break;
      }
    }
  }

  /**
   * @return The ArrayList of KMIPProtocolVersion.
   */
  public ArrayList<KMIPProtocolVersion> getProtocolVersions() {
    return protocolVersions;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#getKMIPDataTypeObjects()
   */
  @Override
  public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
    // An absent list yields an empty result, not null.
    ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>(1);
    if (protocolVersions != null) {
      for (int k = 0; k < protocolVersions.size(); k++) {
        result.add(protocolVersions.get(k).getKMIPDataTypeObject());
      }
    }
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#getOperation()
   */
  @Override
  public int getOperation() {
    return 30;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPRequestPayload#toOnelineString()
   */
  @Override
  public String toOnelineString() {
    StringBuilder sb = new StringBuilder();
    sb.append("KMIPDiscoverVersionsRequest");
    sb.append(" { ");
    if (protocolVersions != null) {
      for (int k = 0; k < protocolVersions.size(); k++) {
        // Only the first entry gets the empty third argument, so separators are placed between
        // later entries only.
        if (k == 0) {
          sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PROTOCOL_VERSION,
              protocolVersions.get(k).getKMIPDataTypeObject(), ""));
        } else {
          sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PROTOCOL_VERSION,
              protocolVersions.get(k).getKMIPDataTypeObject()));
        }
      }
    }
    sb.append(" } ");
    return sb.toString();
  }
}
