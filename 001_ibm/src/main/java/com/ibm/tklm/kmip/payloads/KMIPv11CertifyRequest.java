package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import java.util.ArrayList;

/**
 * Implementation of the Certify request payload. This extends the
 * KMIPCertifyRequest class.
 */
public class KMIPv11CertifyRequest extends KMIPCertifyRequest {

  /**
   * Used to create a Certify request payload.
   *
   * @param aUniqueIdentifier     String for unique identifier of existing certificate.
   * @param aCertificateRequestType Integer for the certificate request type, see KMIPEnumerations.CertificateRequestType class
   *                              for values.
   * @param aCertificateRequest   byte[] for the certificate request information.
   * @param aTemplates            Name[] for any template names used.
   * @param aAttributes           KMIPAttribute[] attributes to be used.
   */
  public KMIPv11CertifyRequest(String aUniqueIdentifier, Integer aCertificateRequestType, byte[] aCertificateRequest,
      Name[] aTemplates, KMIPAttribute[] aAttributes) {
    super(aUniqueIdentifier, aCertificateRequestType, aCertificateRequest, aTemplates, aAttributes);
  }

  /**
   * Used to parse a Certify request payload.
   *
   * @param context  ParsingContext where data for the parsing tasks resides.
   * @param objects  The ArrayList of KMIPDataTypeObjects to check and parse.
   * @param index    The current index in objects.
   * @param length   The last usable index in objects.
   * @throws KMIPException if an unrecognized field is found and strict mode is enabled.
   */
  public KMIPv11CertifyRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int length)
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
    // A request without a template attribute, or with one holding no attributes, passes with no
    // checks at all.
    if (templateAttribute != null) {
      KMIPAttribute[] attributes = templateAttribute.getAttributes();
      if (attributes != null) {
        // The attribute checks use this payload's operation and request flag, so the same
        // attributes may be judged differently in other operations.
        Utilities.checkAttributes(getOperation(), isRequest(), attributes);
      }
    }
  }
}
