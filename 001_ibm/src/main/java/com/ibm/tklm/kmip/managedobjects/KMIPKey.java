package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * A managed object made of a key block: Symmetric Key (2), Public Key (3) and Private Key (4);
 * base class of the split key and secret data objects.
 */
public class KMIPKey extends KMIPManagedObject
{

  private static Logger logger=Logger.getLogger(KMIPKey.class.getName());

  protected KMIPKeyBlock keyBlock;

  /**
   * For subclasses that set keyBlock themselves; checkParsed fails until they do.
   */
  protected KMIPKey(int aObjectType)
  {
    super(aObjectType);
  }

  public KMIPKey(int aObjectType, KMIPKeyBlock aKeyBlock)
  {
    super(aObjectType);
    this.keyBlock=aKeyBlock;
  }

  public KMIPKey(int aObjectType, String aUniqueIdentifier, KMIPKeyBlock aKeyBlock)
  {
    super(aObjectType);
    this.uniqueIdentifier=aUniqueIdentifier;
    this.keyBlock=aKeyBlock;
  }

  /**
   * Parses a Symmetric Key, Public Key or Private Key structure; the object type is taken from
   * the structure's tag.
   *
   * @param aUniqueIdentifier - the object's unique identifier (may be null)
   * @param context - the parsing context
   * @param key - the key structure
   * @throws KMIPException
   */
  public KMIPKey(String aUniqueIdentifier, ParsingContext context, KMIPDataStruct key) throws KMIPException
  {
    // The object type is not known yet; it is taken from the structure's tag below.
    super();
    this.uniqueIdentifier=aUniqueIdentifier;
    if(key==null)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,KMIPText.getErrorStructureIsNull("KMIPText.FIELD_KEY_BLOCK")); //$NON-NLS-1$
    }
    int tag=key.getTag();
    // only the three key structures are accepted here
    if(tag!=KMIP.TAG_SYMMETRIC_KEY&&tag!=KMIP.TAG_PUBLIC_KEY&&tag!=KMIP.TAG_PRIVATE_KEY)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,Messages.getString("KMIPKey.0")); //$NON-NLS-1$
    }
    // Deriving the type from the tag means the object type always matches the structure that was
    // read.
    this.objectType=Utilities.getObjectTypeFromTag(tag);

    ArrayList<KMIPDataTypeObject> v=key.getValue();
    // An empty structure gets its own message here, instead of failing later in checkParsed.
    if(v==null||v.size()==0)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_BLOCK")); //$NON-NLS-1$
    }
    int i=0;
    int size=v.size();
    while(i<size)
    {
      KMIPDataTypeObject o=v.get(i++);
      // Null entries are logged at debug level and skipped, not treated as errors.
      if(o==null)
      {
        logger.debug(KMIPText.getParsedObjectIsNullText());
        continue;
      }
      int oTag=o.getTag();
      switch(oTag)
      {
        // key block
        case(KMIP.TAG_KEY_BLOCK):
        {
          // The key block is parsed only when writeValue allows it, which decides what a repeated
          // Key Block does.
          if(Utilities.writeValue(keyBlock,oTag))
          {
            KMIPBaseObjectParser baseObjectParser=KMIPConfig.getInstance().getBaseObjectParser(context);
            keyBlock=baseObjectParser.parseKeyBlock(context,o.getDataStruct(oTag));
          }
          break;
        }
        default:
        {
          // Unknown fields are reported against the outer structure's tag, not the field's own
          // tag.
          handleUnrecognized(context,o,Utilities.getTagAsString(tag));
          break;
        }
      }
    }
    // Fails if no Key Block field was present, so a parsed key always has a key block.
    checkParsed();
  }

  /**
   * @return the key block
   */
  public KMIPKeyBlock getKeyBlock()
  {
    return keyBlock;
  }

  @Override
  public KMIPDataStruct getKMIPDataTypeObject() throws KMIPException
  {
    // Needs a key block. With none set this throws NullPointerException rather than KMIPException.
    return new KMIPDataStruct(getTagFromObjectType(),keyBlock.getKMIPDataTypeObject());
  }

  @Override
  public void checkParsed() throws KMIPException
  {
    if(keyBlock==null)
    {
      throw new KMIPException(KMIP.REASON_INVALID_FIELD,KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_BLOCK")); //$NON-NLS-1$
    }
  }

  @Override
  public String toString()
  {
    StringBuilder sb=new StringBuilder();
    sb.append(Messages.getString("KMIPKey.1")); //$NON-NLS-1$
    sb.append(" { ");
    sb.append(Utilities.intToHex(objectType));
    String strOut=sb.toString();
    try
    {
      // A null or unencodable key block throws here and falls through to the plain fallback text.
      strOut+=Utilities.formatKMIPDataTypeObjectOutput(keyBlock.getKMIPDataTypeObject(),1);
    }
    catch(Exception e)
    {
      strOut+=keyBlock+" } ";
    }
    return strOut;
  }

}
