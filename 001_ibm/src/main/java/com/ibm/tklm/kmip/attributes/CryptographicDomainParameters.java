/*
 * Holds the optional Q length integer and recommended curve enumeration of a KMIP cryptographic
 * domain parameters attribute value. Values come either as plain Integers through the first
 * constructor or from the children of a parsed KMIPDataStruct, where unknown tags go to the
 * handleUnrecognized hook. getKMIPData turns the fields back into a struct, and the getters unwrap
 * them, returning null for any field that was never set. Equality and hashing depend only on these
 * two fields.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CryptographicDomainParameters extends KMIPAttributeValue {
	
	private static Logger logger=Logger.getLogger(CryptographicDomainParameters.class.getName());
	private KMIPDataInteger qLength;
	private KMIPDataEnumeration recommendedCurve;
	
	/**
	 * A null argument leaves its field null, so the matching getter reports null rather than a
	 * default number.
	 */
	public CryptographicDomainParameters(Integer aQLength, Integer aRecommendedCurve){
		if(aQLength!=null){
			qLength=new KMIPDataInteger(KMIP.TAG_QLENGTH, aQLength);
		}
		if(aRecommendedCurve!=null){
			recommendedCurve=new KMIPDataEnumeration(KMIP.TAG_RECOMMENDED_CURVE, aRecommendedCurve);
		}
	}
	
	public CryptographicDomainParameters(ParsingContext context, KMIPDataStruct s) throws KMIPException{
		logger.debug(Messages.getString("CryptographicDomainParameters.0")); //$NON-NLS-1$
		KMIPDataTypeObject o=null;
		int size=0;
		int index=0;
		int tag;
		ArrayList<KMIPDataTypeObject> v=s.getValue();
		
		// Children are visited in order; a null or empty child list leaves both fields null.
		if(v!=null && (size=v.size())>0){
			while(index<size){
				o=v.get(index++);
				if(o==null){										
					logger.debug(KMIPText.getParsedObjectIsNullText());										
					continue;
				}
				tag=o.getTag();
				switch(tag){
				case KMIP.TAG_QLENGTH:
					// The current field is passed to Utilities.writeValue, and this child is
					// stored only when that returns true, so how a repeated Q length tag is
					// treated is decided there.
					if(Utilities.writeValue(qLength, tag)){
						qLength=o.getDataInteger(tag);
					}
					break;
				case KMIP.TAG_RECOMMENDED_CURVE:
					if(Utilities.writeValue(recommendedCurve, tag)){
						recommendedCurve=o.getDataEnum(tag);
					}
					break;
				default:
					// Any other tag goes to the overridable handleUnrecognized hook with this
					// attribute's own tag, so what happens to it is decided in that hook.
					handleUnrecognized(context, KMIP.TAG_CRYPTOGRAPHIC_DOMAIN_PARAMETERS, o);
					break;
				}
			}			
		}
	}
	
	/**
	 * Any combination is accepted, including both fields absent.
	 */
	public void checkAllFields() throws KMIPException {
		//no fields are manadatory
	}
	
	public Integer getQLength(){
		if(qLength!=null){
			return qLength.getValue();
		}
		return null;
	}
	
	public Integer getRecommendedCurve(){
		if(recommendedCurve!=null){
			return recommendedCurve.getValue();
		}
		return null;
	}
	
	public KMIPDataStruct getKMIPData(){
		// The struct is tagged as a generic attribute value rather than with the domain parameters
		// tag, and lists Q length before recommended curve.
		KMIPDataStruct s=new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
		s.add(qLength);
		s.add(recommendedCurve);
		return s;
	}
	
	public int hashCode(){
		// The seed plus the hash of each field that is set; with only a Q length, for example, the
		// result is 7543127 plus that field's hash, wrapping on int overflow.
		int hash=7543127;
		if(qLength!=null){
			hash+=qLength.hashCode();
		}
		if(recommendedCurve!=null){
			hash+=recommendedCurve.hashCode();
		}
		return hash;
	}
	
	public boolean equals(Object o){
		if(o==null){
			return false;
		}
		if(o instanceof CryptographicDomainParameters){
			CryptographicDomainParameters c=(CryptographicDomainParameters)o;
			// Fields are compared by their unwrapped Integer values, and a field absent on one
			// side matches only an absent field on the other.
			if(qLength==null){
				if(c.getQLength()!=null){
					return false;
				}
			}else{
				if(!getQLength().equals(c.getQLength())){
					return false;
				}
			}
			if(recommendedCurve==null){
				if(c.getRecommendedCurve()!=null){
					return false;
				}
			}else{
				if(!getRecommendedCurve().equals(c.getRecommendedCurve())){
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public String toOnelineString() {
		StringBuilder sb=new StringBuilder();
		sb.append(" - "); //$NON-NLS-1$
		sb.append(Messages.getString("CryptographicDomainParameters.1")); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_QLENGTH, qLength, "")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_RECOMMENDED_CURVE, recommendedCurve));
		sb.append(" } "); //$NON-NLS-1$
		
		return sb.toString();
	}

}
