package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * A class representing a KMIP Secret Data object.
 */
public class KMIPSecretData extends KMIPKey
{

  private static Logger logger=Logger.getLogger(KMIPSecretData.class.getName());

  private KMIPDataEnumeration secretDataType;

  /**
   * Secret data processing constructor.
   *
   * @param aSecretDataType
   * @param aKeyBlock
   */
  public KMIPSecretData(int aSecretDataType, KMIPKeyBlock aKeyBlock)
  {
    super(KMIP.OBJECT_TYPE_SECRET_DATA,aKeyBlock);
    // The key block must be non-null and use the opaque key format, type 2, or construction fails
    // with an unchecked exception.
    int type=aKeyBlock.getKeyFormatType();
    if(type!=KMIP.KEY_FORMAT_TYPE_OPAQUE)
    {
      String stype=Utilities.getKeyFormatTypeAsString(type);
      // The message key string is passed as the format pattern itself, not looked up through
      // Messages.
      throw new IllegalArgumentException(MessageFormat.format("KMIPSecretData.100",stype,Utilities.intToHex(type))); //$NON-NLS-1$
    }
    setSecretDataType(aSecretDataType);
  }

  /**
   * Secret data processing constructor.
   *
   * @param aSecretDataType
   * @param aSecretDataValue
   * @param attributes
   */
  public KMIPSecretData(int aSecretDataType, byte[] aSecretDataValue, KMIPAttribute... attributes)
  {
    super(KMIP.OBJECT_TYPE_SECRET_DATA);
    setSecretDataType(aSecretDataType);
    try
    {
      // Wraps the raw bytes in a key block using opaque format type 2, the same format the first
      // constructor requires.
      this.keyBlock=new KMIPKeyBlock(KMIP.KEY_FORMAT_TYPE_OPAQUE,aSecretDataValue,null,null,attributes);
    }
    catch(KMIPException e)
    {
      // The KMIPException cause is dropped; only a generic message reaches the caller.
      throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPManagedObject.4"),"secret  data.")); //$NON-NLS-1$
    }
  }

  /**
   * Secret data managed object processing constructor.
   *
   * @param aUniqueIdentifier
   * @param aSecretDataType
   * @param aKeyBlock
   */
  public KMIPSecretData(String aUniqueIdentifier, int aSecretDataType, KMIPKeyBlock aKeyBlock)
  {
    // Unlike the first constructor, the key block format type is not checked here.
    super(KMIP.OBJECT_TYPE_SECRET_DATA, aUniqueIdentifier, aKeyBlock);
    setSecretDataType(aSecretDataType);
  }
  
  /*
   * Sets the Secret Data type.
   */
  private void setSecretDataType(int aSecretDataType)
  {
    this.secretDataType=new KMIPDataEnumeration(KMIP.TAG_SECRET_DATA_TYPE,aSecretDataType);
  }

  /**
   * Constructor used to parse an incoming KMIPDataStruct into a KMIPSecretData object.
   *
   * @param context - the parsing context
   * @param secretData - KMIP Data Type Object Structure containing a secret data as a tagged field structure.
   * @throws com.ibm.tklm.kmip.KMIPException
   */
  public KMIPSecretData(ParsingContext context, KMIPDataStruct secretData) throws KMIPException
  {
    super(KMIP.OBJECT_TYPE_SECRET_DATA);
    setSecretData(context,secretData);
  }

  /**
   * Constructor used to parse an incoming KMIPDataStruct into a KMIPSecretData object.
   *
   * @param aUniqueIdentifier
   * @param context - the parsing context
   * @param secretData - KMIP Data Type Object Structure containing a secret data as a tagged field structure.
   * @throws com.ibm.tklm.kmip.KMIPException
   */
  public KMIPSecretData(String aUniqueIdentifier,ParsingContext context, KMIPDataStruct secretData) throws KMIPException
  {
    super(KMIP.OBJECT_TYPE_SECRET_DATA);
    this.uniqueIdentifier=aUniqueIdentifier;
    setSecretData(context,secretData);
  }  
  
  /**
   * Parse the incoming KMIPDataStruct into the member values.
   *
   * @param context - the parsing context
   * @param secretData - KMIP Data Type Object Structure containing a secret data as a tagged field structure.
   * @throws com.ibm.tklm.kmip.KMIPException
   */
  protected void setSecretData(ParsingContext context, KMIPDataStruct secretData) throws KMIPException
  {
    // Check that the incoming structure carries the secret data tag.
    if(secretData.getTag()!=KMIP.TAG_SECRET_DATA)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,Messages.getString("KMIPSecretData.0")); //$NON-NLS-1$
    }

    // Process the KMIPDataStruct
    ArrayList<KMIPDataTypeObject> v=secretData.getValue();
    if(v==null||v.size()==0)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_SECRET_DATA")); //$NON-NLS-1$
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
        continue;
      }
      tag=o.getTag();

      switch(tag)
      {
        // key block
        case(KMIP.TAG_KEY_BLOCK):
        {
          // A repeated key block tag replaces the earlier block only when writeValue allows it.
          if(Utilities.writeValue(keyBlock,tag))
          {
            KMIPDataStruct keyBlockStruct=o.getDataStruct(tag);
            keyBlock=new KMIPKeyBlock(context,keyBlockStruct);
          }
          break;
        }
        // secret data type
        case(KMIP.TAG_SECRET_DATA_TYPE):
        {
          if(Utilities.writeValue(secretDataType,tag))
          {
            secretDataType=o.getDataEnum(tag);
          }
          break;
        }
        default:
        {
          // Unrecognized field.
          KMIPConfig config=KMIPConfig.getInstance();
          config.ignoreUnknownFields(context,o,KMIPText.getFieldName("KMIPText.FIELD_SECRET_DATA")); //$NON-NLS-1$
          break;
        }
      }
    }

    // Both required fields are checked right after parsing, so a parsed object is complete before
    // any getter runs.
    if(secretDataType==null)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_SECRET_DATA_TYPE")); //$NON-NLS-1$
    }

    if(keyBlock==null)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_BLOCK")); //$NON-NLS-1$
    }
  }

  /**
   *
   * @return the secretDataType
   */
  public int getSecretDataType()
  {
    // Throws NullPointerException if the type was never set; the parsing path always sets it.
    return secretDataType.getValue();
  }

  /* (non-Javadoc)
   * @see com.ibm.tklm.kmip.managedobjects.KMIPKey#getKMIPDataTypeObject()
   */
  @Override
  public KMIPDataStruct getKMIPDataTypeObject() throws KMIPException
  {
    // Propagates KMIPException if objectType has no known tag.
    return new KMIPDataStruct(getTagFromObjectType(), secretDataType, keyBlock.getKMIPDataTypeObject());
  }

  /* (non-Javadoc)
   * @see com.ibm.tklm.kmip.managedobjects.KMIPKey#toString()
   */
  @Override
  public String toString()
  {
    StringBuilder sb=new StringBuilder();
    sb.append(Messages.getString("KMIPSecretData.1"));
    sb.append(" { ");
    sb.append(Utilities.getVariableValueAsString(KMIP.TAG_SECRET_DATA_TYPE,secretDataType,""));
    String strOut=sb.toString();

    try
    {
      strOut+=Utilities.formatKMIPDataTypeObjectOutput(keyBlock.getKMIPDataTypeObject(),1);
    }
    catch(Exception e)
    {
      // If the key block cannot be formatted, its plain toString is used instead so logging never
      // fails.
      strOut+=keyBlock.toString()+" } ";
    }
    return strOut;
  }

}
