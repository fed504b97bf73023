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
 * The Discover Versions response payload is defined in the KMIP specification.
 * <p>
 * Structure:
 *
 * <pre>
 * OPTIONAL:
 *    Protocol Version
 * </pre>
 */
public class KMIPv11DiscoverVersionsResponse extends KMIPResponsePayload {
  private static Logger logger = Logger.getLogger(KMIPv11DiscoverVersionsResponse.class.getName());

  //Optional, Multiplicity 0 or more
  protected ArrayList<KMIPProtocolVersion> protocolVersions;

  /**
   * Used to create a Discover Versions response payload.
   *
   * @param aProtocolVersions instances of KMIPProtocolVersion.
   */
  public KMIPv11DiscoverVersionsResponse(KMIPProtocolVersion... aProtocolVersions) {
    // A null or empty argument leaves protocolVersions null rather than an empty list.
    if (aProtocolVersions != null && aProtocolVersions.length > 0) {
      protocolVersions = new ArrayList<KMIPProtocolVersion>(aProtocolVersions.length);
      for (int k = 0; k < aProtocolVersions.length; k++) {
        protocolVersions.add(aProtocolVersions[k]);
      }
    }
  }

  /**
   * Used to create a Discover Versions response payload.
   *
   * @param aProtocolVersions The ArrayList of KMIPProtocolVersion to use.
   */
  public KMIPv11DiscoverVersionsResponse(ArrayList<KMIPProtocolVersion> aProtocolVersions) {
    // Elements are copied into a new list, so the caller's list can change afterwards without
    // affecting this payload.
    if (aProtocolVersions != null && aProtocolVersions.size() > 0) {
      protocolVersions = new ArrayList<KMIPProtocolVersion>(aProtocolVersions.size());
      protocolVersions.addAll(aProtocolVersions);
    }
  }

  /**
   * Used to parse a Discover Versions response payload.
   *
   * @param context  ParsingContext where data for the parsing tasks resides.
   * @param objects  The ArrayList of KMIPDataTypeObjects to check and parse.
   * @param index    The current index in objects.
   * @param length   The last usable index in objects.
   * @throws KMIPException if a mandatory field is missing, if a problem reading the mandatory payload fields based on
   *                       tag order occurs, or if an unrecognized field is found and strict mode is enabled.
   */
  public KMIPv11DiscoverVersionsResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index,
      int length) throws KMIPException {
    logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
    KMIPDataTypeObject object = null;
    int k = index;
    // Reads objects from index up to, but not including, length; null entries are logged and
    // skipped.
    while (k < length) {
      object = objects.get(k++);
      if (object == null) {
        logger.debug(KMIPText.getParsedObjectIsNullText());
        continue;
      }
      int tag = object.getTag();
      switch (tag) {
      case KMIP.TAG_PROTOCOL_VERSION: {
        // Created on the first Protocol Version only; a response without any keeps
        // protocolVersions null.
        if (protocolVersions == null) {
          protocolVersions = new ArrayList<KMIPProtocolVersion>();
        }
        KMIPProtocolVersion pv = new KMIPProtocolVersion(context, object.getDataStruct(tag));
        // Each version is checked when read, so a single bad entry fails the whole response parse.
        pv.checkParsed();
        // Entries are kept in arrival order and repeats are kept.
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
   * @see com.ibm.tklm.kmip.payloads.KMIPResponsePayload#getOperation()
   */
  @Override
  public int getOperation() {
    return 30;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.tklm.kmip.payloads.KMIPResponsePayload#getKMIPDataTypeObjects()
   */
  @Override
  public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
    // Returns an empty list, never null, when no versions are held.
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
   * @see com.ibm.tklm.kmip.payloads.KMIPResponsePayload#toOnelineString()
   */
  @Override
  public String toOnelineString() {
    StringBuilder sb = new StringBuilder();
    sb.append("KMIPDiscoverVersionsResponse");
    sb.append(" { ");
    if (protocolVersions != null) {
      for (int k = 0; k < protocolVersions.size(); k++) {
        // The first entry is formatted with the empty third argument and later entries without it,
        // matching the request's layout.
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
