package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * A class representing a KMIP Certificate object.
 */
public class KMIPCertificate extends KMIPManagedObject
{
  
  private static Logger logger=Logger.getLogger(KMIPCertificate.class.getName());

  private KMIPDataEnumeration certificateType;
  private KMIPDataOctetString certificateValue;
  
  /**
   * 
   * @param type  Input value of certificate type.
   * @param value Input value of certificate value.
   *          
   * @throws KMIPException
   */
  public KMIPCertificate(int type, byte[] value) throws KMIPException
  {
    super(KMIP.OBJECT_TYPE_CERTIFICATE);
    if(value==null)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_VALUE")); //$NON-NLS-1$
    }
    certificateType=new KMIPDataEnumeration(KMIP.TAG_CERTIFICATE_TYPE,type);
    certificateValue=new KMIPDataOctetString(KMIP.TAG_CERTIFICATE_VALUE,value);
  }
  
  /**
   * Constructs a {@link com.ibm.tklm.kmip.managedobjects.KMIPCertificate} instance from an {@link java.security.cert.X509Certificate} instance
   * @param certificate the {@link java.security.cert.X509Certificate} instance
   * @throws IllegalArgumentException
   * @throws InvalidAlgorithmParameterException
   * @throws CertificateEncodingException
   */
  public KMIPCertificate(X509Certificate certificate) throws IllegalArgumentException, InvalidAlgorithmParameterException, CertificateEncodingException
  {
    super(KMIP.OBJECT_TYPE_CERTIFICATE);
    // A null certificate leaves both fields null; checkParsed will then reject the object.
    if(certificate!=null)
    {
      certificateType=new KMIPDataEnumeration(KMIP.TAG_CERTIFICATE_TYPE,KMIP.CERTIFICATE_TYPE_X509);
      // The DER encoding is stored, so getCertificateValue returns bytes that must be decoded to
      // recover an X509Certificate.
      certificateValue=new KMIPDataOctetString(KMIP.TAG_CERTIFICATE_VALUE,certificate.getEncoded());
    }  
  }

  /**
   * Constructor used to parse an incoming KMIPDataStruct into a KMIPCertificate object.
   *
   * @param context - the parsing context
   * @param certificate KMIP Data Type Object Structure containing the Certificate as a tagged field structure.
   * @throws com.ibm.tklm.kmip.KMIPException
   */
  public KMIPCertificate(ParsingContext context, KMIPDataStruct certificate) throws KMIPException
  {
    super(KMIP.OBJECT_TYPE_CERTIFICATE);
    parse(context, certificate);
  }

  /**
   * Constructor used to parse an incoming KMIPDataStruct into a KMIPCertificate object.
   *
   * @param aUniqueIdentifier
   * @param context - the parsing context
   * @param certificate KMIP Data Type Object Structure containing the Certificate as a tagged field structure.
   * @throws com.ibm.tklm.kmip.KMIPException
   */
  public KMIPCertificate(String aUniqueIdentifier,ParsingContext context, KMIPDataStruct certificate) throws KMIPException
  {
    super(KMIP.OBJECT_TYPE_CERTIFICATE);
    this.uniqueIdentifier=aUniqueIdentifier;
    parse(context, certificate);
  }
  
  /**
   * Fields can be set only by recognized tags; a structure with no type or value tag parses
   * without error and is caught only by checkParsed.
   */
  protected void parse(ParsingContext context, KMIPDataStruct certificate) throws KMIPException
  {
    // Check that the incoming structure carries the certificate tag.
    if(certificate.getTag()!=KMIP.TAG_CERTIFICATE)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,Messages.getString("KMIPCertificate.4")); //$NON-NLS-1$
    }

    // Process the KMIPDataStruct
    ArrayList<KMIPDataTypeObject> v=certificate.getValue();
    // An empty structure is rejected, although a structure holding only null or unknown entries
    // still passes.
    if(v==null||v.size()==0)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_CERTIFICATE")); //$NON-NLS-1$
    }

    KMIPDataTypeObject o;
    int tag;
    int i=0;
    int size=v.size();
    while(i<size)
    {
      o=v.get(i++);
      if(o==null)
      {
        logger.debug(KMIPText.getParsedObjectIsNullText());
        // Null entries are skipped rather than rejected, so one bad slot does not fail the whole
        // certificate.
        continue;
      }
      tag=o.getTag();
      
      switch(tag)
      {
        // writeValue decides whether a repeated tag may overwrite the value already read.
        case(KMIP.TAG_CERTIFICATE_TYPE):{if(Utilities.writeValue(certificateType,tag)){certificateType=o.getDataEnum(tag);} break;}
        case(KMIP.TAG_CERTIFICATE_VALUE):{if(Utilities.writeValue(certificateValue,tag)){certificateValue=o.getDataOctetString(tag);} break;}
        default:
        {
          // Unrecognized field.
          handleUnrecognized(context, o, KMIPText.getFieldName("KMIPText.FIELD_CERTIFICATE")); //$NON-NLS-1$
          break;
        }
      }
    }
  }

  /**
   *
   * @return the certificateType
   */
  public Integer getCertificateType()
  {
    if(certificateType==null)
    {
      return null;
    }
    return certificateType.getValue();
  }
  
  /**
   *
   * @return certificateValue (must be de-serialized)
   */
  public byte[] getCertificateValue()
  {
    if(certificateValue==null)
    {
      return null;
    }
    return certificateValue.getValue();
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.tklm.kmip.managedobjects.KMIPManagedObject#getKMIPDataTypeObject()
   */
  @Override
  public KMIPDataStruct getKMIPDataTypeObject()
  {
    // Certificate tag 4325395, the same value getTagFromObjectType returns for object type 1.
    KMIPDataStruct s=new KMIPDataStruct(KMIP.TAG_CERTIFICATE);
    s.add(certificateType);
    s.add(certificateValue);
    return s;
  }

  @Override
  public String toString()
  {
    StringBuilder sb=new StringBuilder();
    sb.append(Messages.getString("KMIPCertificate.5"));
    sb.append(" { ");
    sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE_TYPE,certificateType,""));
    sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE_VALUE,certificateValue));
    sb.append(" } ");
    return sb.toString();
  }

  /* (non-Javadoc)
   * @see com.ibm.tklm.kmip.managedobjects.KMIPManagedObject#checkParsed()
   */
  @Override
  public void checkParsed() throws KMIPException
  {
    // Type is checked before value, so when both are missing only the type error is reported.
    if (certificateType==null)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_TYPE")); //$NON-NLS-1$
    }
    
    if (certificateValue==null)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_VALUE")); //$NON-NLS-1$
    }

  }

}
