/*
 * Represents one attribute as a name, an optional index and an optional value, and converts it to
 * a tagged structure for encoding and to readable text. A value is either a KMIPAttributeValue
 * subclass or a raw data object wrapped in Primitive, and the typed getValueData accessors unwrap
 * a Primitive and check its data type. Equality and ordering key on the name and index, and both
 * count a missing index as zero. checkParsed requires a name and then hands value validation to
 * the value's checkAllFields; checkInput turns that failure into an IllegalArgumentException.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class KMIPAttribute implements Comparable<KMIPAttribute>, KMIPProtocolObject {
	
	private static Logger logger = Logger.getLogger(KMIPAttribute.class.getName());

	/**
	 * Name, index and value are all optional at construction; only checkParsed enforces that the
	 * name is present.
	 */
	protected KMIPDataTextString attributeName;
    protected KMIPDataInteger attributeIndex;
    protected KMIPAttributeValue attributeValue;
    
    /**
     * Create a custom attribute. A null value is only logged, since it is
     * allowed in a Notify request.
     * 
     * @param aAttributeName
     * @param aAttributeIndex
     * @param aAttributeValue
     * @throws KMIPException
     */
    public KMIPAttribute(String aAttributeName, Integer aAttributeIndex, KMIPAttributeValue aAttributeValue) throws KMIPException {
    	// Each non-null argument is wrapped in a data object under its own tag, so a null name or
    	// index leaves the field null rather than holding an empty wrapper.
    	if (aAttributeName != null)
    		attributeName = new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_NAME, aAttributeName);
    	
    	if (aAttributeIndex != null)
    		attributeIndex = new KMIPDataInteger( KMIP.TAG_ATTRIBUTE_INDEX, aAttributeIndex);
		
    	// A null value is not rejected here: it is logged at debug level and stored, so later code
    	// must allow attributeValue to be null.
    	if (aAttributeValue == null) {
    		logger.debug(MessageFormat.format("Warning, {0}"+ " - only allowed in Notify request", KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_VALUE")));
    	}
    	attributeValue = aAttributeValue;
	}

    /**
     * Use this constructor if you want to directly supply a KMIPDataTypeObject for the variable value
     * @param aAttributeName
     * @param aAttributeIndex
     * @param aAttributeValueData
     */
	public KMIPAttribute(String aAttributeName, Integer aAttributeIndex, KMIPDataTypeObject aAttributeValueData) {

    	if (aAttributeName != null)
    		attributeName = new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_NAME, aAttributeName);
    	
    	if (aAttributeIndex != null)
    		attributeIndex = new KMIPDataInteger( KMIP.TAG_ATTRIBUTE_INDEX, aAttributeIndex);
		
    	if (aAttributeValueData == null) {
    		logger.debug(MessageFormat.format("Warning, {0}"+ " - only allowed in Notify request", KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_VALUE")));
    	} else {
    		// Raw data is wrapped in Primitive, which getPrimitiveKMIPDataTypeObject later
    		// requires before the typed accessors can read it.
    		attributeValue = new Primitive(aAttributeValueData);
    	}

	}

	/* (non-Javadoc)
	 * @see com.ibm.tklm.kmip.KMIPProtocolObject#checkParsed()
	 */
	@Override
	public void checkParsed() throws KMIPException
	{
		if (attributeName == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_ATTRIBUTE_NAME"));
		// Value validation runs only when a value exists, matching the constructors that accept a
		// null value.
		if (attributeValue != null)
			this.attributeValue.checkAllFields();
	}

	public void setIndex(Integer aIndex)
    {
        // Passing null removes the index, which equals and compareTo then treat as index zero.
        if(aIndex == null) {
        	attributeIndex = null;
        } else {
        	attributeIndex = new KMIPDataInteger( KMIP.TAG_ATTRIBUTE_INDEX, aIndex);
        }
    }

    public Integer getIndex()
    {
    	if (attributeIndex == null)
    		return null;
    	
        return attributeIndex.getValue();
    }

    public String getName()
    {
        // Assumes a name is set; the constructors accept a null name, and only checkParsed rejects
        // it.
        return attributeName.getValue();
    }

    public KMIPAttributeValue getValue()
    {
        return attributeValue;
    }

    /**
     * ATTRIBUTE
     * 
     * @return
     */
    public KMIPDataStruct getAttributeStruct()
    {
    	// Fields are added in name, index, value order. The value is skipped when null and
    	// otherwise encoded through its own getKMIPData.
    	KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_ATTRIBUTE);
    	s.add(attributeName);
        s.add(attributeIndex);
        if(attributeValue != null)
			s.add(attributeValue.getKMIPData());

        return s;
    }

   
    /**
     * Returns a one-line String version of the Attribute object suitable
     * for the two and three column output
     */
    public String toOnelineString() {
        final StringBuilder sb = new StringBuilder();
        // Builds text of the form Attribute { Name: n - Index: i - Value: v }, leaving out the
        // index and value parts when they are absent.
        sb.append(KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE"));
        sb.append(" { ");
        sb.append(KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_NAME"));
        sb.append(": ");
        sb.append(attributeName);
        
        if (attributeIndex != null) {
            sb.append(" - ");
        	sb.append(KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_INDEX"));
            sb.append(": ");
            sb.append(attributeIndex);
        }
        
        if (attributeValue != null) {
            sb.append(" - ");
            sb.append(KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_VALUE"));
            sb.append(": ");    		
    		sb.append(attributeValue.toString());
            // For the cryptographic usage mask, the value is also shown as hex, followed by the
            // text from Utilities.getUsage in parentheses when that text is not null. This path
            // needs the value to be a Primitive holding an integer.
            if ("Cryptographic Usage Mask".equals(attributeName.getValue())) {
            	int usage = ((KMIPDataInteger)((Primitive)attributeValue).getKMIPData()).getValue();
            	sb.append(Utilities.intToHex(usage));
            	String s = Utilities.getUsage(usage);
            	if (s != null) {
            		sb.append(" (");
            		sb.append(s);
            		sb.append(")");
            	}
            }

        }
        
        sb.append(" } ");
        return sb.toString();
    }
    
    @Override
    public String toString() {
    	return toString(0);
    }
    
    public String toString( int level)
    {
    	// Any exception from the structured formatting is logged, and the one-line form is
    	// returned instead.
    	try {
    		return Utilities.formatKMIPDataTypeObjectOutput(getAttributeStruct(), level);
    	} catch (Exception e) {
    		logger.error(Messages.getString("KMIPAttribute.12"), e); //$NON-NLS-1$
    		return toOnelineString();
    	}
    }
    
    @Override
    public int hashCode()
    {
    	// Sums a fixed seed, the name wrapper's hash, the raw index value and the value's hash. A
    	// missing index adds nothing, so index null and index zero hash the same, as equals
    	// requires.
    	int hash = 82123;
    	
    	hash += attributeName.hashCode();
    	
    	if (attributeIndex != null)
    		hash += attributeIndex.getValue();
    	
    	if (attributeValue != null)
    	   hash += attributeValue.hashCode();
    	
    	return hash;
    }
    
    /**
     * 
     * @param o -- The object to compare this one with
     * @return  -- true if the specified object is equal to this one 
     */
    @Override
    public boolean equals(Object o)
    {
    	if (o == null)
    		return false;
    	
    	if (o instanceof KMIPAttribute) {
    		KMIPAttribute a = (KMIPAttribute)o;

    	    // Names are compared as strings, and two null names count as equal.
    	    if (attributeName == null) {
  	            if (a.getName() != null)
  	                return false;
    	    } else {
    		    if (!attributeName.getValue().equals(a.getName()))
    			    return false;
    	    }
    	
    	    // A missing index counts as zero, so an attribute with no index equals one with index
    	    // 0 when the name and value also match.
    	    int thisIndex = 0;
    	    int thatIndex = 0;
    	    if (attributeIndex != null)
    	    	thisIndex = attributeIndex.getValue();
    	    if (a.attributeIndex != null)
    	    	thatIndex = a.attributeIndex.getValue();
    	    if (thisIndex != thatIndex)
    	    	return false;
    	
    	    // The value decides the result: both values must be null, or equal under the value's
    	    // own equals.
    	    if (attributeValue == null)
    		    return (a.getValue() == null);
    	    else
    		    return attributeValue.equals(a.getValue());
    	} // end if (o instanceof KMIPAttribute
    	
    	return false;
    }

    
    /**
     * We can use this method if we expect a specific type of variant to be returned,
     * since we'll throw an exception if the value isn't a primitive
     * 
     * @return
     * @throws KMIPException
     */
    private KMIPDataTypeObject getPrimitiveKMIPDataTypeObject() throws KMIPException
    {
    	// Only a Primitive holds a raw data object; any other value type gets a KMIPException with
    	// an invalid-field reason.
    	if (attributeValue instanceof Primitive)
    		return ((Primitive)attributeValue).getKMIPData();
    	
    	// else
    	throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(Messages.getString("KMIPAttribute.1"), KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_VALUE")));
    }
    
    /**
     * When we expect a specific type of variant to be returned
     * 
     * @param type
     * @return
     */
    private String getErrorString( byte type)
    {
    	// The message names the attribute when it is known, and always names the expected type.
    	if (attributeName == null)
    		return MessageFormat.format(Messages.getString("KMIPAttribute.13"), KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_VALUE"), Utilities.getTypeAsString(type));
    	else
    		return MessageFormat.format(Messages.getString("KMIPAttribute.14"), KMIPText.getFieldName("KMIPText.FIELD_ATTRIBUTE_VALUE"), attributeName.getValue(), Utilities.getTypeAsString(type)); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * When the attribute value is expected to be a KMIPDataBoolean,
     * call this routine. 
     * 
     * @return
     * @throws KMIPException
     */
    public KMIPDataBoolean getValueDataBoolean() throws KMIPException
    {
    	// A missing value yields null rather than an exception, while a value of the wrong kind
    	// throws. Each typed accessor below follows the same pattern for its own type.
    	if (attributeValue == null)
    		return null;

    	KMIPDataTypeObject o = getPrimitiveKMIPDataTypeObject();
    	if (o instanceof KMIPDataBoolean)
    		return (KMIPDataBoolean)o;
    	else
    		throw new KMIPException(KMIP.REASON_INVALID_FIELD, getErrorString(KMIPDataTypeObject.TYPE_BOOLEAN));
    }
    
    public KMIPDataDateTime getValueDataDateTime() throws KMIPException
    {
    	if (attributeValue == null)
    		return null;

    	KMIPDataTypeObject o = getPrimitiveKMIPDataTypeObject();
    	if (o instanceof KMIPDataDateTime)
    		return (KMIPDataDateTime)o;
    	else
    		throw new KMIPException(KMIP.REASON_INVALID_FIELD, getErrorString(KMIPDataTypeObject.TYPE_DATE_TIME));

    }
    
    public KMIPDataInteger getValueDataInteger() throws KMIPException
    {
    	if (attributeValue == null)
    		return null;
    	
    	KMIPDataTypeObject o = getPrimitiveKMIPDataTypeObject();
    	if (o instanceof KMIPDataInteger)
    		return (KMIPDataInteger)o;
    	else
    		throw new KMIPException(KMIP.REASON_INVALID_FIELD, getErrorString(KMIPDataTypeObject.TYPE_INTEGER));
    }
    
    public KMIPDataInterval getValueDataInterval() throws KMIPException
    {
    	if (attributeValue == null)
    		return null;

    	KMIPDataTypeObject o = getPrimitiveKMIPDataTypeObject();
    	if (o instanceof KMIPDataInterval)
    		return (KMIPDataInterval)o;
    	else
    		throw new KMIPException(KMIP.REASON_INVALID_FIELD, getErrorString(KMIPDataTypeObject.TYPE_INTERVAL));
    }
    
    public KMIPDataEnumeration getValueDataEnumeration() throws KMIPException
    {
    	if (attributeValue == null)
    		return null;

    	KMIPDataTypeObject o = getPrimitiveKMIPDataTypeObject();
    	if (o instanceof KMIPDataEnumeration)
    		return (KMIPDataEnumeration)o;
    	else
    		throw new KMIPException(KMIP.REASON_INVALID_FIELD, getErrorString(KMIPDataTypeObject.TYPE_ENUMERATION));
    }
    
    public KMIPDataTextString getValueDataTextString() throws KMIPException
    {
    	if (attributeValue == null)
    		return null;

    	KMIPDataTypeObject o = getPrimitiveKMIPDataTypeObject();
    	if (o instanceof KMIPDataTextString)
    		return (KMIPDataTextString)o;
    	else
    		throw new KMIPException(KMIP.REASON_INVALID_FIELD, getErrorString(KMIPDataTypeObject.TYPE_TEXT_STRING));
    }

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(KMIPAttribute o) {
		// A null argument throws NullPointerException, as the Comparable contract expects.
		if (o == null)
			throw new NullPointerException(Messages.getString("KMIPAttribute.15")); //$NON-NLS-1$

		// Orders by name first, in string order, then by index. For example, equal names with
		// indexes null and 1 compare as 0 against 1 and give a negative result.
		int name = attributeName.getValue().compareTo(o.attributeName.getValue());
		
		if (name != 0)
			return name; 
		
		// else
		
		Integer i1 = getIndex();
		Integer i2 = o.getIndex();
		
		if (i1 == null)
			i1 = Integer.valueOf(0);
		
		if (i2 == null)
			i2 = Integer.valueOf(0);
		
	    return i1.compareTo(i2);
	}

	/* (non-Javadoc)
	 * @see com.ibm.tklm.kmip.KMIPProtocolObject#checkInput()
	 */
	@Override
	public void checkInput() throws IllegalArgumentException {
		// Rethrows a checked KMIPException as an IllegalArgumentException, keeping only its
		// message.
		try
		{
			checkParsed();
		}
		catch(KMIPException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.tklm.kmip.KMIPProtocolObject#handleUnrecognized(com.ibm.tklm.kmip.parser.ParsingContext, com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject, java.lang.String)
	 */
	@Override
	public void handleUnrecognized(ParsingContext context,
			KMIPDataTypeObject unknown, String object) throws KMIPException {
		
		// Unknown fields are handed to the shared KMIPConfig instance, whose ignoreUnknownFields
		// decides how to treat them.
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}
}
