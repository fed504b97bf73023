package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;

/**
 * Abstract base class for all KMIPManagedObjects
 */
public abstract class KMIPManagedObject implements KMIPProtocolObject
{
  /**
   * A KMIP object type enumeration value in the range 1 to 8; anything else makes
   * getTagFromObjectType throw.
   */
  protected int objectType;
  // Unique Identifier - used in KMIP operations.
  protected String uniqueIdentifier;

  /**
   * Leaves objectType at 0, for which getTagFromObjectType throws.
   */
  protected KMIPManagedObject()
  {
    // no-op
  }

  protected KMIPManagedObject(int aObjectType)
  {
    this.objectType=aObjectType;
  }

  /**
   *
   * @return the objectType
   */
  public int getObjectType()
  {
    return this.objectType;
  }
  
  /**
   *
   * @return the Unique Identifier for this Managed Object.
   */
  public String getUniqueIdentifier()
  {
    return uniqueIdentifier;
  }
  
  /**
   * Sets the Unique Identifier for this Managed Object.
   *
   * @param aUniqueIdentifier
   */
  public void setUniqueIdentifier(String aUniqueIdentifier)
  {
    this.uniqueIdentifier=aUniqueIdentifier;
  }

  /* (non-Javadoc)
   * @see com.ibm.tklm.kmip.KMIPProtocolObject#getKMIPDataTypeObject()
   */
  public abstract KMIPDataStruct getKMIPDataTypeObject() throws KMIPException;

  /*
   * Map the enumeration-based object type into an integer tag value.
   */
  public int getTagFromObjectType() throws KMIPException
  {
    // Each case must match the structure tag the subclass writes in getKMIPDataTypeObject; for
    // example secret data, type 7, maps to 4325509.
    switch(objectType)
    {
      // certificate
      case(KMIP.OBJECT_TYPE_CERTIFICATE):
      {
        return KMIP.TAG_CERTIFICATE;
      }
      // symmetric key
      case(KMIP.OBJECT_TYPE_SYMMETRIC_KEY):
      {
        return KMIP.TAG_SYMMETRIC_KEY;
      }
      // public key
      case(KMIP.OBJECT_TYPE_PUBLIC_KEY):
      {
        return KMIP.TAG_PUBLIC_KEY;
      }
      // private key
      case(KMIP.OBJECT_TYPE_PRIVATE_KEY):
      {
        return KMIP.TAG_PRIVATE_KEY;
      }
      // split key
      case(KMIP.OBJECT_TYPE_SPLIT_KEY):
      {
        return KMIP.TAG_SPLIT_KEY;
      }
      // template
      case(KMIP.OBJECT_TYPE_TEMPLATE):
      {
        return KMIP.TAG_TEMPLATE;
      }
      // secret data
      case(KMIP.OBJECT_TYPE_SECRET_DATA):
      {
        return KMIP.TAG_SECRET_DATA;
      }
      // opaque object
      case(KMIP.OBJECT_TYPE_OPAQUE_OBJECT):
      {
        return KMIP.TAG_OPAQUE_OBJECT;
      }
      default:
      {
        throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,MessageFormat.format(Messages.getString("KMIPManagedObject.0"),Utilities.intToHex(objectType))); //$NON-NLS-1$
      }
    }
  }

  /**
   * Perform input validation
   *
   * @throws java.lang.IllegalArgumentException
   */
  @Override
  public void checkInput() throws IllegalArgumentException
  {
    try
    {
      this.checkParsed();
    }
    catch(KMIPException e)
    {
      // The KMIP result reason is lost here; only the message text is carried into the unchecked
      // exception.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Handle unrecognized KMIP objects as specified by the KMIP configuration.
   *
   * @param context - the parsing context
   * @param unknown - the unrecognized Object
   * @param object - String description of the object containing the unrecognized object
   * @throws KMIPException
   */
  @Override
  public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException
  {
    KMIPConfig config=KMIPConfig.getInstance();
    // Unknown fields are ignored or rejected according to the shared configuration, not per
    // object.
    config.ignoreUnknownFields(context,unknown,object);
  }

}
