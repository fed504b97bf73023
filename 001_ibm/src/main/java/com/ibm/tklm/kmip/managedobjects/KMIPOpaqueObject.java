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
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * A class representing a KMIP Opaque Object.
 */
public class KMIPOpaqueObject extends KMIPManagedObject
{
  /**
   * Used only to warn about empty values and log skipped null entries.
   */
  private static Logger logger=Logger.getLogger(KMIPOpaqueObject.class.getName());

  private KMIPDataEnumeration dataType;
  private KMIPDataOctetString dataValue;
  
  /**
   * Constructor.
   *
   * @param aDataType integer value of the data type.
   * @param aDataValue the data value in byte[] format.
   * @throws com.ibm.tklm.kmip.KMIPException
   */
  public KMIPOpaqueObject(Integer aDataType, byte[] aDataValue) throws KMIPException
  {
    super(KMIP.OBJECT_TYPE_OPAQUE_OBJECT);
    
    if(aDataType!=null)
    {
      dataType=new KMIPDataEnumeration(KMIP.TAG_OPAQUE_DATA_TYPE,aDataType);
    }
    // Null or empty data is only warned about; the object is still built and checkParsed will
    // accept it.
    if(aDataValue==null||aDataValue.length==0)
    {
      logger.warn(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OPAQUE_DATA_VALUE")); //$NON-NLS-1$
    }
    // The data value field is always set, even for null input, so checkParsed cannot detect a
    // missing value through this constructor.
    dataValue=new KMIPDataOctetString(KMIP.TAG_OPAQUE_DATA_VALUE,aDataValue);
  }
  
  /**
   * Creates a KMIP opaque object managed object
   *
   * @param uuid
   * @param aDataType Integer representing the opaque data type
   * @param aDataValue byte[] representing opaque data value
   * @throws KMIPException
   */
  public KMIPOpaqueObject(String uuid, Integer aDataType, byte[] aDataValue) throws KMIPException
  {
    super(KMIP.OBJECT_TYPE_OPAQUE_OBJECT);
    
    // Set directly because the base class constructor takes only the object type.
    this.uniqueIdentifier=uuid;
    
    if(aDataType!=null)
    {
      dataType=new KMIPDataEnumeration(KMIP.TAG_OPAQUE_DATA_TYPE,aDataType);
    }
    if(aDataValue==null||aDataValue.length==0)
    {
      logger.warn(KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OPAQUE_DATA_VALUE")); //$NON-NLS-1$
    }
    dataValue=new KMIPDataOctetString(KMIP.TAG_OPAQUE_DATA_VALUE,aDataValue);
  }

  /**
   * Constructor used to parse an incoming KMIPDataStruct into a KMIPOpaqueObject object.
   *
   * @param context the parsing context.
   * @param opaqueObject - KMIP Data Type Object Structure containing an opaque object as a tagged field structure.
   * @throws com.ibm.tklm.kmip.KMIPException
   */
  public KMIPOpaqueObject(ParsingContext context, KMIPDataStruct opaqueObject) throws KMIPException
  {
    super(KMIP.OBJECT_TYPE_OPAQUE_OBJECT);
    setOpaqueObject(context, opaqueObject);
  }

  /**
   * Constructor used to parse an incoming KMIPDataStruct into a KMIPOpaqueObject object.
   *
   * @param aUniqueIdentifier
   * @param context the parsing context.
   * @param opaqueObject - KMIP Data Type Object Structure containing an opaque object as a tagged field structure.
   * @throws com.ibm.tklm.kmip.KMIPException
   */
  public KMIPOpaqueObject(String aUniqueIdentifier, ParsingContext context, KMIPDataStruct opaqueObject) throws KMIPException
  {
    super(KMIP.OBJECT_TYPE_OPAQUE_OBJECT);

    this.uniqueIdentifier=aUniqueIdentifier;

    setOpaqueObject(context, opaqueObject);
  }

  /**
   * Unlike the certificate parser, an empty or null field list is accepted here and leaves both
   * members null until checkParsed.
   */
  protected void setOpaqueObject(ParsingContext context, KMIPDataStruct opaqueObject) throws KMIPException
  {
    // If the opaqueObject structure is null, return with the datatype and datavalue members both null.
    if(opaqueObject==null)
    {
      return;
    }

    if(opaqueObject.getTag()!=KMIP.TAG_OPAQUE_OBJECT)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,Messages.getString("KMIPOpaqueObject.0")); //$NON-NLS-1$
    }

    ArrayList<KMIPDataTypeObject> v=opaqueObject.getValue();
    int i=0;
    // A null field list is treated as empty rather than raising an error.
    int size=v==null?0:v.size();

    KMIPDataTypeObject o;
    int tag;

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
        // writeValue decides whether a duplicate tag may replace the value already read.
        case(KMIP.TAG_OPAQUE_DATA_TYPE):{if(Utilities.writeValue(dataType,tag)){dataType=o.getDataEnum(tag);} break;}
        case(KMIP.TAG_OPAQUE_DATA_VALUE):{if(Utilities.writeValue(dataValue,tag)){dataValue=o.getDataOctetString(tag);} break;}
        default:
        {
          // Unrecognized field.
          handleUnrecognized(context, o, KMIPText.getFieldName("KMIPText.FIELD_OPAQUE_OBJECT")); //$NON-NLS-1$
          break;
        }
      }
    }
  }

  /**
   *
   * @return the dataType
   */
  public Integer getOpaqueDataType()
  {
    if(dataType==null)
    {
      return null;
    }
    return dataType.getValue();
  }
  
  /**
   *
   * @return dataValue
   */
  public byte[] getOpaqueDataValue()
  {
    if(dataValue==null)
    {
      return null;
    }
    return dataValue.getValue();
  }

  /*
   * (non-Javadoc)
   * @see com.ibm.tklm.kmip.managedobjects.KMIPManagedObject#getKMIPDataTypeObject()
   */
  @Override
  public KMIPDataStruct getKMIPDataTypeObject()
  {
    // Null members are passed straight to the structure; call checkParsed first if both are
    // required on output.
    return new KMIPDataStruct(KMIP.TAG_OPAQUE_OBJECT, dataType, dataValue);
  }

  @Override
  public String toString()
  {
    StringBuilder sb=new StringBuilder();
    sb.append(Messages.getString("KMIPOpaqueObject.1"));
    sb.append(" { ");
    sb.append(Utilities.getVariableValueAsString(KMIP.TAG_OPAQUE_DATA_TYPE,dataType,""));
    sb.append(Utilities.getVariableValueAsString(KMIP.TAG_OPAQUE_DATA_VALUE,dataValue));
    sb.append(" } ");
    return sb.toString();
  }

  /* (non-Javadoc)
   * @see com.ibm.tklm.kmip.managedobjects.KMIPManagedObject#checkParsed()
   */
  @Override
  public void checkParsed() throws KMIPException
  {
    // A null data type is possible whenever the constructor got a null Integer, so this is the
    // only place it is caught.
    if(dataType==null)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OPAQUE_DATA_TYPE")); //$NON-NLS-1$
    }

    if(dataValue==null)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_OPAQUE_DATA_VALUE")); //$NON-NLS-1$
    }
  }

}
