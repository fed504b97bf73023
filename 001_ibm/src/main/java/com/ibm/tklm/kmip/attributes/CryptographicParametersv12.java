package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import org.apache.log4j.Logger;

/**
 * Adds a digital signature algorithm, a cryptographic algorithm and a random IV flag to the base
 * parameters. The first is read through the handleUnrecognized hook during base parsing; the other
 * two, which the base reads itself, are taken over from its fields.
 */
public class CryptographicParametersv12 extends CryptographicParameters {
	
	private static Logger logger=Logger.getLogger(CryptographicParametersv12.class.getName());
	protected KMIPDataEnumeration digitalSignatureAlgorithm;
	protected KMIPDataEnumeration cryptographicAlgorithm;
	protected KMIPDataBoolean randomIV;
	
	public CryptographicParametersv12(Integer aBlockCipherMode, Integer aPaddingMethod,
			Integer aHashingAlgorithm, Integer aKeyRoleType){
		
		super(aBlockCipherMode,aPaddingMethod,aHashingAlgorithm,aKeyRoleType);		
	}
	
	/**
	 * Parsing happens in the base constructor. Tags the base does not know reach the override
	 * below before this class's constructor body runs. The algorithm and IV flag that the base
	 * read are then taken over into this class's fields.
	 */
	public CryptographicParametersv12(ParsingContext context, KMIPDataStruct s) throws KMIPException{
		super(context, s);
		cryptographicAlgorithm=cryptoAlgorithm;
		randomIV=ivFlag;
	}

	/**
	 * Called from the base constructor, before this class's fields could be initialised. Giving
	 * these fields initialisers would overwrite the values stored here. The base switch already
	 * consumes tags 4325416 and 4325573 into cryptoAlgorithm and ivFlag, so during that parse
	 * these two cases are not reached; the constructor copies them over. Tags unknown here fall
	 * back to the base handling.
	 */
	@Override
	protected void handleUnrecognized(ParsingContext context, int attributeTag,
			KMIPDataTypeObject unknown) throws KMIPException {
		logger.debug("Parsing KMIPv12CryptographicParameters field"); //$NON-NLS-1$
		int tag=unknown.getTag();
		
		switch(tag){				
		case 4325550:
			if(Utilities.writeValue(digitalSignatureAlgorithm, tag)){
				digitalSignatureAlgorithm=unknown.getDataEnum(tag);
			}			
			break;
		case KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM:
			if(Utilities.writeValue(cryptographicAlgorithm, tag)){
				cryptographicAlgorithm=unknown.getDataEnum(tag);
			}			
			break;
		case 4325573:
			if(Utilities.writeValue(randomIV, tag)){
				randomIV=unknown.getDataBoolean(tag);
			}			
			break;
		default:
			super.handleUnrecognized(context, attributeTag, unknown);
			break;				
		}		
	}
	
	/**
	 * All fields are optional.
	 */
	public void checkAllFields() throws KMIPException {
		//no fields are manadatory
	}
	
	public Integer getDigitalSignatureAlgorithm(){
		if(digitalSignatureAlgorithm!=null){
			return digitalSignatureAlgorithm.getValue();
		}
		return null;
	}
	
	public Integer getCryptographicAlgorithm(){
		if(cryptographicAlgorithm!=null){
			return cryptographicAlgorithm.getValue();
		}
		return null;
	}
	
	/**
	 * Returns null when unset, unlike the base getIvFlag, which returns false.
	 */
	public Boolean getRandomIV(){
		if(randomIV!=null){
			return randomIV.getValue();
		}
		return null;
	}
	
	/**
	 * Uses the struct tag 4325419. It writes the three v12 fields in place of the base ivFlag and
	 * cryptoAlgorithm, so those two base fields never appear in this output.
	 */
	public KMIPDataStruct getKMIPData(){
		KMIPDataStruct s=new KMIPDataStruct(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS);
		s.add(blockCipherMode);
		s.add(paddingMethod);
		s.add(hashingAlgorithm);
		s.add(keyRoleType);
		s.add(digitalSignatureAlgorithm);
		s.add(cryptographicAlgorithm);
		s.add(randomIV);		
		return s;
	}

	/**
	 * Extends the base hash with the three v12 fields, so equal base fields with differing v12
	 * fields usually hash differently.
	 */
	public int hashCode(){
		int hash=super.hashCode();
		if(digitalSignatureAlgorithm!=null){
			hash+=digitalSignatureAlgorithm.hashCode();
		}
		if(cryptographicAlgorithm!=null){
			hash+=cryptographicAlgorithm.hashCode();
		}
		if(randomIV!=null){
			hash+=randomIV.hashCode();
		}
		return hash;
	}
	
	/**
	 * Checks the v12 fields first, then delegates to the base comparison for the shared fields.
	 */
	public boolean equals(Object o){
		if(o==null){
			return false;
		}
		if(o instanceof CryptographicParametersv12){
			CryptographicParametersv12 c=(CryptographicParametersv12)o;
			
			if(digitalSignatureAlgorithm==null){
				if(c.getDigitalSignatureAlgorithm()!=null){
					return false;
				}				
			}else{
				if(!getDigitalSignatureAlgorithm().equals(c.getDigitalSignatureAlgorithm())){
					return false;
				}
			}
			
			if(cryptographicAlgorithm==null){
				if(c.getCryptographicAlgorithm()!=null){
					return false;
				}				
			}else{
				if(!getCryptographicAlgorithm().equals(c.getCryptographicAlgorithm())){
					return false;
				}
			}
			
			if(randomIV==null){
				if(c.getRandomIV()!=null){
					return false;
				}				
			}else{
				if(!getRandomIV().equals(c.getRandomIV())){
					return false;
				}
			}
			return super.equals(o);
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
		sb.append(Utilities.getVariableValueAsString(4325550, digitalSignatureAlgorithm));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM, cryptographicAlgorithm));
		sb.append(Utilities.getVariableValueAsString(4325573, randomIV));
		sb.append(" } "); //$NON-NLS-1$
		
		return sb.toString();
	}

}
