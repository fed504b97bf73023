/*
 * Version 1.1 form of the attribute. It reuses the parent's construction, validation and equality,
 * and adds debug logging and its own hash.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import org.apache.log4j.Logger;

/**
 * Implementation for a version 1.1 attribute structure
 *
 */
public class KMIPv11Attribute extends KMIPAttribute {
	
	private static Logger logger = Logger.getLogger(KMIPv11Attribute.class.getName());

	public KMIPv11Attribute(String aAttributeName, Integer aAttributeIndex, KMIPAttributeValue aAttributeValue) throws KMIPException {
		super(aAttributeName, aAttributeIndex, aAttributeValue);
		logger.debug("Parsed KMIPv11Attribute");
	}
	
	public KMIPv11Attribute(String aAttributeName, Integer aAttributeIndex, KMIPDataTypeObject aAttributeValueData) {
		super(aAttributeName, aAttributeIndex, aAttributeValueData);
		logger.debug("Parsed KMIPv11Attribute");
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.tklm.kmip.attributes.KMIPAttribute#checkParsed()
	 */
	@Override
	public void checkParsed() throws KMIPException
	{
		// Validation is entirely the parent's; only a debug trace is added after it succeeds.
		super.checkParsed();
		logger.debug("Checked parsed KMIPv11Attribute");
	}

    @Override
    public int hashCode()
    {
    	// Uses a different seed, and the index wrapper's own hash instead of its raw value; a null
    	// index adds nothing.
    	int hash = 82123431;
    	
    	hash += attributeName.hashCode();
    	
    	if (attributeIndex != null)
    		hash += attributeIndex.hashCode();
    	
    	if (attributeValue != null)
    	   hash += attributeValue.hashCode();
    	
    	return hash;
    }

}
