package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Key Wrapping Data Structure specifies information about the wrapping of a key object
 * <p>
 * The wrapping_method specifies the method used to wrap the key.
 * The encryption_key_information provides information about the key with the Unique Identifier value equal to the Unique Identifier field
 * within the encryption_key_information structure, and the mac_signature_key_information provides information about the key with the Unique Identifier value equal to
 * the Unique Identifier field within the mac_signature_key_information structure.
 * <ul>
 * Structure:
 * <li>Wrapping Method, Enumeration
 * <li>Encryption Key Information, Structure
 * 	<ul>
 * 	<li>Unique Identifier, Text String
 * 	<li>Cryptographic Parameters, Structure
 * 	</ul>
 * <li>MAC/Signature Key Information, Structure
 * 	<ul>
 * 	<li>Unique Identifier, Text String
 * 	<li>Cryptographic Parameters, Structure
 * 	</ul>
 * <li>MAC/Signature, byte array
 * <li>IV/Counter/Nonce, byte array
 * </ul>
 */
public class KMIPKeyWrappingData {

	private static Logger logger = Logger.getLogger(KMIPKeyWrappingData.class.getName());

	/**
	 * Wrapping method
	 */
	private KMIPDataEnumeration wrappingMethod;
	
	/**
	 * Unique Identifier of the Encryption Key
	 */
	private KMIPDataTextString encryptionKeyID;
	
	/**
	 * Cryptographic Parameters of the Encryption Key
	 */
	private CryptographicParameters encryptionKeyCryptoParameters;
		
	/**
	 * Unique Identifier of the MAC/Signature Key
	 */
	private KMIPDataTextString macSignatureKeyID;

	/**
	 * Cryptographic Parameters of the MAC/Signature Key
	 */
	private CryptographicParameters macSignatureKeyCryptoParameters;
	
	/**
	 * MAC/Signature of the Wrapped Key
	 */
	private KMIPDataOctetString macSignature;
	
	/**
	 * Octets representing the bytes of IV for Counter Mode, Counter for Counter Mode, or Nonce for GCM Mode
	 */
	private KMIPDataOctetString ivCounterNonce;

	/**
	 * Leaves every field null; only code that can call a protected constructor can use it, and
	 * getWrappingMethod would throw on such an instance until wrappingMethod is set.
	 */
	protected KMIPKeyWrappingData() {
		super();
	}
		
	/**
	 * Constructor that takes values for the Key Wrapping Data structure
	 * @param aWrappingMethod
	 * @param aEncryptionKeyIdentification
	 * @param aEncryptionKeyCryptoParameters
	 * @param aMacKeyIdentification
	 * @param aMacSignatureKeyCryptoParameters
	 * @param macSign
	 * @param aIvCounterNonce
	 */
	public KMIPKeyWrappingData(
			int									aWrappingMethod,
			String								aEncryptionKeyIdentification,
			CryptographicParameters				aEncryptionKeyCryptoParameters,
			String								aMacKeyIdentification,
			CryptographicParameters				aMacSignatureKeyCryptoParameters,
			byte []								macSign,
			byte []								aIvCounterNonce
	) {
		super();
	
		// The wrapping method is always set here, so instances built by this constructor can
		// always be serialized and getWrappingMethod never meets a null field.
		this.wrappingMethod = new KMIPDataEnumeration(KMIP.TAG_WRAPPING_METHOD, aWrappingMethod);
		
		// A key information entry is only written when its Unique Identifier is set, so
		// Cryptographic Parameters without an identifier are refused here rather than silently
		// dropped later by getKMIPDataTypeObject.
		if (aEncryptionKeyIdentification != null) {
			this.encryptionKeyID = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aEncryptionKeyIdentification);
		} else if (aEncryptionKeyCryptoParameters != null) {
			throw new IllegalArgumentException("Unique Identifier of the Encryption Key must be specified if the Cryptographic Parameters of the Encryption Key is specified");
		}
		this.encryptionKeyCryptoParameters = aEncryptionKeyCryptoParameters;
		
		// Same rule as for the encryption key: MAC/Signature Cryptographic Parameters are only
		// accepted together with a MAC/Signature key identifier.
		if (aMacKeyIdentification != null) {
			this.macSignatureKeyID = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aMacKeyIdentification);
		} else if (aMacSignatureKeyCryptoParameters != null) {
			throw new IllegalArgumentException("Unique Identifier of the MAC/Signature Key must be specified if the Cryptographic Parameters of the MAC/Signature Key is specified");
		}
		this.macSignatureKeyCryptoParameters = aMacSignatureKeyCryptoParameters;
		
		// Null byte arrays leave the octet-string fields null, and getMACSignature and
		// getIVCounterNonce then return null.
		if (macSign != null) {
			this.macSignature = new KMIPDataOctetString(KMIP.TAG_MAC_SIGNATURE, macSign);
		}
		if (aIvCounterNonce != null) {
			this.ivCounterNonce = new KMIPDataOctetString(KMIP.TAG_IV_COUNTER_NONCE, aIvCounterNonce);
		}
	}
	/**
	 * Constructor that takes the Key Wrapping Data structure
	 * @param context
	 * @param struct
	 * @throws KMIPException
	 */
	public KMIPKeyWrappingData(
			ParsingContext 				context, 
			KMIPDataStruct 				struct)
		throws 	KMIPException
	{
		
		// Null struct, wrong tag and empty structure all fail with the same code 7, before any
		// field is read.
		if (struct == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_KEY_WRAPPING_DATA")); 
		}
		if (struct.getTag() != KMIP.TAG_KEY_WRAPPING_DATA) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Tag is not Key Wrapping Data");
		}
		ArrayList<KMIPDataTypeObject> values = struct.getValue();
		if ((values == null) || (values.size() == 0)) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_WRAPPING_DATA"));
		}
		
		int index = 0;
		int size = values.size();
		
		logger.debug(Messages.getString("KMIPKeyWrappingData.3"));
		
		boolean encKeyInfoSpecified = false;
		boolean macKeyInfoSpecified = false;
		
		// Entries are read in wire order; null entries are skipped, and unknown tags go to
		// handleUnrecognized rather than failing here.
		while (index < size) {
			KMIPDataTypeObject o = values.get(index++);
			
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
		    	continue;
			}

			int tag = o.getTag();
			
			switch (tag) {
				case KMIP.TAG_WRAPPING_METHOD :

					// Utilities.writeValue decides from the current field value whether a repeated
					// tag may overwrite an earlier one, so duplicate handling lives there and not
					// in this switch.
					if (Utilities.writeValue(this.wrappingMethod, tag)) {
						this.wrappingMethod = o.getDataEnum(tag);
					}
					break;
					
				case KMIP.TAG_ENCRYPTION_KEY_INFORMATION :
					// Parse Key Information: Unique Identifier, and Cryptographic Parameters.
					
					if (Utilities.writeValue(this.encryptionKeyID, tag)) {
						// Identifier and Cryptographic Parameters are both taken from the same Key
						// Information structure, so a second accepted occurrence replaces both
						// together.
						KMIPDataStruct encryptionKeyInfo = o.getDataStruct(tag);
						this.encryptionKeyID = getUniqueIdentifier(encryptionKeyInfo);
						this.encryptionKeyCryptoParameters = getCryptographicParameters(context, encryptionKeyInfo);
					}
					// Set even when writeValue refused the write, so the identifier check after
					// the loop still runs for every Key Information entry seen.
					encKeyInfoSpecified = true;
					
					break;
					
				case KMIP.TAG_MAC_SIGNATURE :
					
					if (Utilities.writeValue(macSignature, tag)) {
						this.macSignature = o.getDataOctetString(tag);
					}
					break;
					
				case KMIP.TAG_MAC_SIGNATURE_KEY_INFORMATION :
					// Parse Key Information: Unique Identifier, and Cryptographic Parameters.
					
					if (Utilities.writeValue(macSignatureKeyID, tag)) {
						KMIPDataStruct macSignatureKeyInfo = o.getDataStruct(tag);
						this.macSignatureKeyID = getUniqueIdentifier(macSignatureKeyInfo);
						this.macSignatureKeyCryptoParameters = getCryptographicParameters(context, macSignatureKeyInfo);
					}
					macKeyInfoSpecified = true;
					
					break;
					
				case KMIP.TAG_IV_COUNTER_NONCE :
					
					if (Utilities.writeValue(ivCounterNonce, tag)) {
						this.ivCounterNonce = o.getDataOctetString(tag);
					}
					break;
					
				default :
					handleUnrecognized (context, o);
					break;
			}
		}
		
		// Wrapping Method is the only mandatory field; everything else may be absent.
		if (this.wrappingMethod == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD, 
						KMIPText.getErrorFieldIsNull("KMIPText.FIELD_WRAPPING_METHOD"));
		}
		
		// A Key Information structure that was present but held no text-string Unique Identifier
		// is refused, which matches the rule the value constructor enforces.
		if (encKeyInfoSpecified 
				&& this.encryptionKeyID == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull(Messages.getString("KMIPKeyWrappingData.14")));
		}
		if (macKeyInfoSpecified 
				&& this.macSignatureKeyID == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull( Messages.getString("KMIPKeyWrappingData.15")));
		}
		
		
	}
	
    /**
     * Returns the first child with the Unique Identifier tag and type 7; later matches are
     * ignored, and null is returned when the structure is empty or has no match.
     */
    private KMIPDataTextString getUniqueIdentifier(
    		KMIPDataStruct info
    ) {
    	
    	if (info == null) {
    		return null;
    	}
    	
		ArrayList<KMIPDataTypeObject> values = info.getValue();
		
		if ((values != null) && (values.size() > 0)) {
			
			for (int i = 0; i < values.size(); i++) {
				KMIPDataTypeObject o = values.get(i);
				// The type check guards the cast below against a child with the right tag but
				// another data type.
				if (o.getTag() == KMIP.TAG_UNIQUE_IDENTIFIER
						&& o.getType() == KMIPDataTypeObject.TYPE_TEXT_STRING) {
					return (KMIPDataTextString)o;
				}
			}
		}
    	
    	return null;
    }
	
	/**
	 * Retrieves Cryptographic Parameters from the Key Information data structure
	 * @param context
	 * @param info
	 * @return
	 * @throws KMIPException
	 */
    private CryptographicParameters getCryptographicParameters(
    		ParsingContext context,
    		KMIPDataStruct info
    ) throws KMIPException {
    	
    	if (info == null) {
    		return null;
    	}
    	
		ArrayList<KMIPDataTypeObject> values = info.getValue();
		
		if ((values != null) && (values.size() > 0)) {
			
			for (int i = 0; i < values.size(); i++) {
				KMIPDataTypeObject o = values.get(i);
				// Only a child with the Cryptographic Parameters tag and type 1 is parsed, so the
				// cast to KMIPDataStruct matches the type check; the first match wins.
				if (o.getTag() == KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS 
						&& o.getType() == KMIPDataTypeObject.TYPE_STRUCTURE) {
					return new CryptographicParameters(context, (KMIPDataStruct)o);
				}
			}
		}
    	
    	return null;
    }

    /**
     * Returns Wrapping Method
     */
    public int getWrappingMethod() {
    	// Throws NullPointerException on an instance made by the no-argument constructor, because
    	// wrappingMethod is then null.
    	return wrappingMethod.getValue();
    }
    	
	/**
	 * Returns Key Information: Encryption Key, Unique Identifier
	 */
	public String getEncryptionKeyUniqueIdentifier() {

		if (encryptionKeyID == null) {
			return null; 
		}
		
		return encryptionKeyID.getValue();
	}
	
	/**
	 * Returns Key Information: Encryption Key, Crypto Parameters
	 */
	public CryptographicParameters getEncryptionKeyCryptographicParameters() {
		return encryptionKeyCryptoParameters;
	}
	
	/**
	 * Returns Key Information: MAC/Signature Key, Unique Identifier
	 */
	public String getMacSignatureKeyUniqueIdentifier() {
		
		if (macSignatureKeyID == null) {
			return null;
		}
		return macSignatureKeyID.getValue();
	}
	/**
	 * Returns Key Information: MAC/Signature Key, Crypto Parameters
	 */
	public CryptographicParameters getMacSignatureKeyCryptographicParameters() {
		return macSignatureKeyCryptoParameters;
	}
	/**
	 * Stores MAC/Signature of the Wrapped Key
	 */
	public void setMACSignature(byte [] aMacSignature) {
		if (aMacSignature == null) {
			macSignature = null;
		} else {
			macSignature = new KMIPDataOctetString(KMIP.TAG_MAC_SIGNATURE, aMacSignature);
		}
	}

	/**
	 * Returns MAC/Signature of the Wrapped Key
	 */	
	public byte [] getMACSignature() {
		if (macSignature == null) {
			return null;
		}
		return macSignature.getValue();
	}
	
	/**
	 * Stores IV/Counter/Nonce information
	 */
	public void setIVCounterNonce(byte[] aIvCounterNonce) {
		if (aIvCounterNonce == null) {
			this.ivCounterNonce = null;
		} else {
			this.ivCounterNonce = new KMIPDataOctetString(KMIP.TAG_IV_COUNTER_NONCE, aIvCounterNonce);
		}
	}

	/**
	 * Returns IV/Counter/Nonce information
	 */
	public byte[] getIVCounterNonce() {
		if (ivCounterNonce == null) {
			return null;
		}
		
		return ivCounterNonce.getValue();
	}
	
	/**
	 * Builds the Key Wrapping Data structure
	 */
	public KMIPDataStruct getKMIPDataTypeObject() {
		// Output order is fixed: Wrapping Method, Encryption Key Information, MAC/Signature Key
		// Information, MAC/Signature, IV/Counter/Nonce.
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_KEY_WRAPPING_DATA);
		
		struct.add(this.wrappingMethod);
		
		// Key Information is written only when its identifier is set; parameters held without an
		// identifier are not written.
		if (this.encryptionKeyID != null) {
			if (this.encryptionKeyCryptoParameters != null) {
				KMIPDataStruct encryptionKeyCryptoParams = this.encryptionKeyCryptoParameters.getKMIPData();
				// getKMIPData builds the parameters struct, and it is retagged as Cryptographic
				// Parameters so the nested entry matches what getCryptographicParameters looks for
				// when parsing.
				encryptionKeyCryptoParams.setTag(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS);
				struct.add(new KMIPDataStruct(
						KMIP.TAG_ENCRYPTION_KEY_INFORMATION, 
						this.encryptionKeyID, 
						encryptionKeyCryptoParams)
				);
			} else {
				struct.add(new KMIPDataStruct(
						KMIP.TAG_ENCRYPTION_KEY_INFORMATION, new KMIPDataTypeObject[] {this.encryptionKeyID}));
			}
		}
	
		if (this.macSignatureKeyID != null) {
			if (this.macSignatureKeyCryptoParameters != null) {
				KMIPDataStruct macSignatureKeyCryptoParams = this.macSignatureKeyCryptoParameters.getKMIPData();
				macSignatureKeyCryptoParams.setTag(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS);
				struct.add(new KMIPDataStruct(KMIP.TAG_MAC_SIGNATURE_KEY_INFORMATION, this.macSignatureKeyID, macSignatureKeyCryptoParams));
			} else {
				struct.add(new KMIPDataStruct(KMIP.TAG_MAC_SIGNATURE_KEY_INFORMATION, new KMIPDataTypeObject[] {this.macSignatureKeyID}));
			}
		}
		
		// These two may be null; KMIPDataStruct.add is then handed a null entry, and the parser
		// skips null entries when reading.
		struct.add(this.macSignature);
		
		struct.add(this.ivCounterNonce);
		
		return struct;
	}
	
    /**
     * Default handler for all unknown or optional fields found in the parsing context.
     * 
     * Passes the field to the configuration's handling of unknown fields.
     * 
     * @param context
     * @param o
     * @throws KMIPException
     */
    protected void handleUnrecognized (
    		ParsingContext context, 
    		KMIPDataTypeObject o
    ) throws KMIPException {
    	
    	KMIPConfig config = KMIPConfig.getInstance();
    	// Whether an unknown field is ignored or raises KMIPException is decided by the shared
    	// configuration, not by this class.
    	config.ignoreUnknownFields(
    			context, 
    			o, 
    			KMIPText.getFieldName("KMIPText.FIELD_KEY_WRAPPING_DATA")
    	);
     }
    
    @Override
	public String toString() {
		
    	StringBuilder sb = new StringBuilder();
    	
		sb.append("KMIPKeyWrappingData");
		sb.append(" { ");
		// Only the wrapping method and the MAC/Signature key identifier are passed the extra
		// empty-string argument; the other fields use the two-argument form.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_WRAPPING_METHOD, wrappingMethod, ""));
		
		if (encryptionKeyID != null) {
			sb.append(Messages.getString("KMIPKeyWrappingData.9"));
			sb.append(" { ");
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, encryptionKeyID));
			if (encryptionKeyCryptoParameters != null) {
				sb.append(encryptionKeyCryptoParameters.toOnelineString());
			}
			sb.append(" } ");
		}
		
		if (macSignatureKeyID != null) {
			sb.append(Messages.getString("KMIPKeyWrappingData.12"));
			sb.append(" { ");
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, macSignatureKeyID, ""));
			if (macSignatureKeyCryptoParameters != null) {
				sb.append(macSignatureKeyCryptoParameters.toOnelineString());
			}
			sb.append(" } ");
		}
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_MAC_SIGNATURE, macSignature));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_IV_COUNTER_NONCE, ivCounterNonce));
		
		sb.append(" } ");
		
    	return sb.toString();
    }
}
