/*
 * Holds a KMIP digest attribute value made of a hashing algorithm enumeration and the digest
 * bytes. Either constructor may leave a field null. checkAllFields is where both become required:
 * it throws a KMIPException with an invalid-field reason for the first one missing. getKMIPData
 * packs the two fields into an attribute value struct, and equals and hashCode work on the wrapped
 * data objects.
 */
package com.ibm.tklm.kmip.attributes;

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

/*
 * STRUCTURE: Digest
 * 
 * REQUIRED: Hashing Algorithm 	Enumeration. Hashing algorithm.
 * REQUIRED: Digest Value 		Byte String. Digest bytes.
 */

public class Digest extends KMIPAttributeValue {
	
	private static Logger logger=Logger.getLogger(Digest.class.getName());
	protected KMIPDataEnumeration hashingAlgorithm;
	protected KMIPDataOctetString digestValue;
	
	/**
	 * Null arguments leave their fields null and nothing is checked here, so checkAllFields must
	 * be called to enforce that both are present.
	 */
	public Digest(Integer aHashingAlgorithm, byte[] aDigestValue) throws KMIPException{
		if(aHashingAlgorithm!=null){
			hashingAlgorithm=new KMIPDataEnumeration(KMIP.TAG_HASHING_ALGORITHM,aHashingAlgorithm);
		}
		if(aDigestValue!=null){
			digestValue=new KMIPDataOctetString(KMIP.TAG_DIGEST_VALUE,aDigestValue);
		}		
	}
	
	public Digest(ParsingContext context, KMIPDataStruct s) throws KMIPException{
		logger.debug(Messages.getString("Digest.0")); //$NON-NLS-1$
		KMIPDataTypeObject o=null;
		int size=0;
		int index=0;
		int tag;
		ArrayList<KMIPDataTypeObject> v=s.getValue();
		
		// Null children are skipped with a debug log; unmatched tags go to handleUnrecognized
		// under the digest tag.
		if(v!=null && (size=v.size())>0){
			while(index<size){
				o=v.get(index++);
				if(o==null){										
					logger.debug(KMIPText.getParsedObjectIsNullText());										
					continue;
				}
				tag=o.getTag();
				switch(tag){
				case KMIP.TAG_HASHING_ALGORITHM:
					if(Utilities.writeValue(hashingAlgorithm, tag)){
						hashingAlgorithm=o.getDataEnum(tag);
					}
					break;
				case KMIP.TAG_DIGEST_VALUE:
					if(Utilities.writeValue(digestValue, tag)){
						digestValue=o.getDataOctetString(tag);
					}
					break;
				default:
					handleUnrecognized(context, KMIP.TAG_DIGEST, o);
					break;
				}
			}			
		}		
	}
	
	public void checkAllFields() throws KMIPException {
		// The hashing algorithm is checked first, so when both fields are missing the error names
		// the hashing algorithm.
		if(hashingAlgorithm==null){
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_HASHING_ALGORITHM")); //$NON-NLS-1$
		}
		if(digestValue==null){
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_DIGEST_VALUE")); //$NON-NLS-1$
		}
	}
	
	public Integer getHashingAlgorithm(){
		if(hashingAlgorithm!=null){
			return hashingAlgorithm.getValue();
		}
		return null;
	}
	
	/**
	 * Returns whatever the octet string wrapper's getValue gives, or null when no digest was set.
	 */
	public byte[] getDigestValue(){
		if(digestValue!=null){
			return digestValue.getValue();
		}
		return null;
	}
	
	public KMIPDataTypeObject getKMIPData(){
		// Hashing algorithm comes before digest value, under the attribute value tag.
		return new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE,hashingAlgorithm,digestValue);
	}
	
	public int hashCode(){
		int hash=312987;
		if(hashingAlgorithm!=null){
			hash+=hashingAlgorithm.hashCode();
		}
		if(digestValue!=null){
			hash+=digestValue.hashCode();
		}
		return hash;
	}
	
	public boolean equals(Object o){
		if(o==null){
			return false;
		}
		if(o instanceof Digest){
			Digest d=(Digest)o;
			// The wrapper objects are compared through Utilities.equals rather than unwrapped
			// values, so byte equality rests on how those helpers compare octet strings.
			if(!Utilities.equals(hashingAlgorithm, d.hashingAlgorithm)){
				return false;
			}
			if(!Utilities.equals(digestValue, d.digestValue)){
				return false;
			}
			return true;
		}
		return false;
	}

	public String toOnelineString() {
		StringBuilder sb=new StringBuilder();
		
		// Only the two fields are printed here, with no leading dash, label or braces.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_HASHING_ALGORITHM, hashingAlgorithm,"")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_DIGEST_VALUE, digestValue));
		
		return sb.toString();
	}
}
