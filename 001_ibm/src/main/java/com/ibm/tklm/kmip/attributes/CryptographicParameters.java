/*
 * Models a KMIP cryptographic parameters attribute value with six optional fields: block cipher
 * mode, padding method, hashing algorithm, key role type, an IV flag kept under tag 4325573, and a
 * cryptographic algorithm. The chained constructors each add fields on top of the previous one.
 * The parsing constructor fills fields from the children of a struct and routes other tags to the
 * handleUnrecognized hook, which CryptographicParametersv12 overrides to read extra tags during
 * this same loop. The fields are protected so that subclass can reuse them after parsing.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CryptographicParameters extends KMIPAttributeValue {
	
	private static Logger logger=Logger.getLogger(CryptographicParameters.class.getName());
	protected KMIPDataEnumeration blockCipherMode;
	protected KMIPDataEnumeration paddingMethod;
	protected KMIPDataEnumeration hashingAlgorithm;
	protected KMIPDataEnumeration keyRoleType;
	protected KMIPDataBoolean ivFlag;
	protected KMIPDataEnumeration cryptoAlgorithm;	
	
	/**
	 * Each null argument leaves its field null; this constructor sets neither the IV flag nor the
	 * cryptographic algorithm, so getIvFlag reports false and getCryptoAlgoithm null.
	 */
	public CryptographicParameters(Integer aBlockCipherMode, Integer aPaddingMethod,
			Integer aHashingAlgorithm, Integer aKeyRoleType){
		if(aBlockCipherMode!=null){
			blockCipherMode=new KMIPDataEnumeration(KMIP.TAG_BLOCK_CIPHER_MODE,aBlockCipherMode);
		}
		if(aPaddingMethod!=null){
			paddingMethod=new KMIPDataEnumeration(KMIP.TAG_PADDING_METHOD,aPaddingMethod);
		}
		if(aHashingAlgorithm!=null){
			hashingAlgorithm=new KMIPDataEnumeration(KMIP.TAG_HASHING_ALGORITHM,aHashingAlgorithm);
		}
		if(aKeyRoleType!=null){
			keyRoleType=new KMIPDataEnumeration(KMIP.TAG_KEY_ROLE_TYPE,aKeyRoleType);
		}		
	}

	/**
	 * Delegates the four enumerations, then wraps aIvFlag, so an explicit false is held as a flag
	 * object.
	 */
	public CryptographicParameters(Integer aBlockCipherMode, Integer aPaddingMethod,
			Integer aHashingAlgorithm, Integer aKeyRoleType, boolean aIvFlag){
		
		this(aBlockCipherMode,aPaddingMethod,aHashingAlgorithm,
				aKeyRoleType);
		if(String.valueOf(ivFlag)!=null){
			// The flag is stored under the same numeric tag the parsing switch and toOnelineString
			// use for it.
			ivFlag=new KMIPDataBoolean(4325573,aIvFlag);
		}		
	}
	
	/**
	 * Builds on the five-argument form, so the IV flag is set here too, and adds the cryptographic
	 * algorithm only when it is non-null.
	 */
	public CryptographicParameters(Integer aBlockCipherMode, Integer aPaddingMethod,
			Integer aHashingAlgorithm, Integer aKeyRoleType, boolean aIvFlag, Integer aCryptoAlgorithm){
		
		this(aBlockCipherMode,aPaddingMethod,aHashingAlgorithm,
				aKeyRoleType,aIvFlag);
		if(aCryptoAlgorithm!=null){
			cryptoAlgorithm=new KMIPDataEnumeration(KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM,aCryptoAlgorithm);
		}
	}
	
	public CryptographicParameters(ParsingContext context, KMIPDataStruct s) throws KMIPException{
		logger.debug(Messages.getString("CryptographicParameters.0")); //$NON-NLS-1$
		KMIPDataTypeObject o=null;
		int size=0;
		int index=0;
		int tag;
		ArrayList<KMIPDataTypeObject> v=s.getValue();
		
		// Null children are logged and skipped; a null or empty child list leaves all six fields
		// null.
		if(v!=null && (size=v.size())>0){
			while(index<size){
				o=v.get(index++);
				if(o==null){										
					logger.debug(KMIPText.getParsedObjectIsNullText());										
					continue;
				}
				tag=o.getTag();
				switch(tag){
				case KMIP.TAG_BLOCK_CIPHER_MODE:
					// As in each case below, the existing field is handed to Utilities.writeValue
					// and the child is stored only when it returns true.
					if(Utilities.writeValue(blockCipherMode, tag)){
						blockCipherMode=o.getDataEnum(tag);
					}
					break;
				case KMIP.TAG_PADDING_METHOD:
					if(Utilities.writeValue(paddingMethod, tag)){
						paddingMethod=o.getDataEnum(tag);
					}
					break;
				case KMIP.TAG_HASHING_ALGORITHM:
					if(Utilities.writeValue(hashingAlgorithm, tag)){
						hashingAlgorithm=o.getDataEnum(tag);
					}
					break;
				case KMIP.TAG_KEY_ROLE_TYPE:
					if(Utilities.writeValue(keyRoleType, tag)){
						keyRoleType=o.getDataEnum(tag);
					}
					break;
				// The IV flag is matched by its numeric tag and read as a boolean, unlike the
				// enumeration cases around it.
				case 4325573:
					if(Utilities.writeValue(ivFlag, tag)){
						ivFlag=o.getDataBoolean(tag);
					}
					break;
				case KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM:
					if(Utilities.writeValue(cryptoAlgorithm, tag)){
						cryptoAlgorithm=o.getDataEnum(tag);
					}
					break;
				default:
					// handleUnrecognized runs inside this constructor, so a subclass override
					// executes before that subclass's own constructor body and field initialisers.
					handleUnrecognized(context, KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS, o);
					break;
				}
			}			
		}
	}
	
	public void checkAllFields() throws KMIPException {
		//no fields are manadatory
	}
	
	public Integer getBlockCipherMode(){
		if(blockCipherMode!=null){
			return blockCipherMode.getValue();
		}
		return null;
	}
	
	public Integer getPaddingMethod(){
		if(paddingMethod!=null){
			return paddingMethod.getValue();
		}
		return null;
	}
	
	public Integer getHashingAlgorithm(){
		if(hashingAlgorithm!=null){
			return hashingAlgorithm.getValue();
		}
		return null;
	}
	
	public Integer getKeyRoleType(){
		if(keyRoleType!=null){
			return keyRoleType.getValue();
		}
		return null;		
	}
	
	/**
	 * This getter returns a primitive, so an absent flag and an explicit false both read as false.
	 */
	public boolean getIvFlag(){
		if(ivFlag!=null){
			return ivFlag.getValue();
		}
		return false;
	}
	
	/**
	 * Returns null when no cryptographic algorithm was given or parsed.
	 */
	public Integer getCryptoAlgoithm(){
		if(cryptoAlgorithm!=null){
			return cryptoAlgorithm.getValue();
		}
		return null;
		
	}
	
	/**
	 * Children are added in field declaration order under the attribute value tag; absent fields
	 * are passed to add as null.
	 */
	public KMIPDataStruct getKMIPData(){
		KMIPDataStruct s=new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
		s.add(blockCipherMode);
		s.add(paddingMethod);
		s.add(hashingAlgorithm);
		s.add(keyRoleType);
		s.add(ivFlag);
		s.add(cryptoAlgorithm);
		return s;
	}
	
	public int hashCode(){
		// Additive hash: the seed plus the hash of each field that is set.
		int hash=497547;
		if(blockCipherMode!=null){
			hash+=blockCipherMode.hashCode();
		}
		if(paddingMethod!=null){
			hash+=paddingMethod.hashCode();
		}
		if(hashingAlgorithm!=null){
			hash+=hashingAlgorithm.hashCode();
		}
		if(keyRoleType!=null){
			hash+=keyRoleType.hashCode();
		}
		if(ivFlag!=null){
			hash+=ivFlag.hashCode();
		}
		if(cryptoAlgorithm!=null){
			hash+=cryptoAlgorithm.hashCode();
		}
		return hash;
	}
	
	public boolean equals(Object o){
		if(o==null){
			return false;
		}
		// Enumerations are compared by unwrapped Integer value; a field missing on one side
		// matches only a missing field on the other.
		if(o instanceof CryptographicParameters){
			CryptographicParameters c=(CryptographicParameters)o;
			if(blockCipherMode==null){
				if(c.getBlockCipherMode()!=null){
					return false;
				}				
			}else{
				if(!getBlockCipherMode().equals(c.getBlockCipherMode())){
					return false;
				}
			}
			if(paddingMethod==null){
				if(c.getPaddingMethod()!=null){
					return false;
				}
			}else{
				if(!getPaddingMethod().equals(c.getPaddingMethod())){
					return false;
				}
			}
			if(keyRoleType==null){
				if(c.getKeyRoleType()!=null){
					return false;
				}
			}else{
				if(!getKeyRoleType().equals(c.getKeyRoleType())){
					return false;
				}
			}
			// Because getIvFlag maps an absent flag to false, an instance without a flag equals
			// one whose flag is explicitly false.
			if(ivFlag==null){
				if(c.getIvFlag()){
					return false;
				}
			}else{
				if(ivFlag.getValue()!=c.getIvFlag()){
					return false;
				}
			}			
			if(cryptoAlgorithm==null){
				if(c.getCryptoAlgoithm()!=null){
					return false;
				}
			}else{
				if(!getCryptoAlgoithm().equals(c.getCryptoAlgoithm())){
					return false;
				}
			}
			// The hashing algorithm is checked last, and its comparison becomes the result once
			// every earlier field has matched.
			if(hashingAlgorithm==null){
				return (c.getHashingAlgorithm()==null?true:false);
			}else{
				return (getHashingAlgorithm().equals(c.getHashingAlgorithm()));
			}
		}
		return false;
	}

	public String toOnelineString() {
		StringBuilder sb=new StringBuilder();
		sb.append(" - "); //$NON-NLS-1$
		sb.append(Messages.getString("CryptographicParameters.2")); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_BLOCK_CIPHER_MODE, blockCipherMode, "")); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PADDING_METHOD, paddingMethod));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_HASHING_ALGORITHM, hashingAlgorithm));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_KEY_ROLE_TYPE, keyRoleType));
		// The IV flag is printed under the same numeric tag the parser reads it from.
		sb.append(Utilities.getVariableValueAsString(4325573, ivFlag));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM, cryptoAlgorithm));
		sb.append(" } "); //$NON-NLS-1$
		
		return sb.toString();
	}

}
