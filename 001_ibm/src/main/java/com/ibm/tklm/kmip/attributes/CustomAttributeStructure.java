/*
 * Wraps an arbitrary parsed KMIP value as a custom attribute through Primitive, adding value-based
 * equality and hashing and no mandatory fields; the parsing context is accepted but not used.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

import org.apache.log4j.Logger;

public class CustomAttributeStructure extends Primitive{
	
	private static Logger logger=Logger.getLogger(CustomAttributeStructure.class.getName());
	
	public CustomAttributeStructure(ParsingContext context, KMIPDataTypeObject aCustomValue){
		super(aCustomValue);
		logger.debug("Creating new CustomAttributeStructure"); //$NON-NLS-1$
	}

	public void checkAllFields() throws KMIPException{
		//no fields are mandatory
	}
	
	public int hashCode(){
		int hash=39755437;
		
		if(value!=null){
			// With a value set, the hash is 13 × 39755437 + value.hashCode(), that is 516820681
			// plus the value's hash, wrapping on int overflow.
			hash=13*hash+value.hashCode();
		}
		
		return hash;
	}
	
	public boolean equals(Object o){
		if(o==null){
			return false;
		}
		if(o instanceof CustomAttributeStructure){
			Object otherValue=((CustomAttributeStructure)o).value;
			return value==null ? otherValue==null : value.equals(otherValue);
		}
		return false;
	}
}
