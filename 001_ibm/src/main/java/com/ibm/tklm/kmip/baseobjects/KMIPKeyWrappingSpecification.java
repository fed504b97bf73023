package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Key Wrapping Specification Structure specifies a wrapping specification for a key object
 * <p>
 * The Encryption Key Information specifies the Unique Identifier for the encryption key and optionally its
 * Cryptographic Parameters. The MAC Signature Key Information specifies the Unique Identifier for the
 * MAC/signature key and optionally its Cryptographic Parameters.
 * <p>
 * Structure:
 * <ul> 
 * <li>Wrapping Method, Enumeration
 * <li>Encryption Key Information, Structure
 * 	<ul>
 * 	<li> Unique Identifier, Text String
 * 	<li> Cryptographic Parameters, Structure
 * 	</ul>
 * <li>MAC/Signature Key Information, Structure
 * 	<ul>
 * 	<li> Unique Identifier, Text String
 * 	<li> Cryptographic Parameters, Structure
 * 	</ul>
 * <li> Attribute names, Text String Array
 * </ul>
 */
public class KMIPKeyWrappingSpecification {

	private static Logger logger = Logger.getLogger(KMIPKeyWrappingSpecification.class.getName());


	/**
	 * Wrapping method
	 */
	protected KMIPDataEnumeration wrappingMethod;
	
	/**
	 * Unique Identifier of the Encryption Key
	 */
	protected KMIPDataTextString encryptionKeyUniqueIdentifier;
	
	/**
	 * Cryptographic Parameters of the Encryption Key
	 */
	protected CryptographicParameters encryptionKeyCryptoParameters;
		
	/**
	 * Unique Identifier of the MAC/Signature Key
	 */
	protected KMIPDataTextString macSignKeyUniqueIdentifier;

	/**
	 * Cryptographic Parameters of the MAC/Signature Key
	 */
	protected CryptographicParameters macSignatureKeyCryptoParameters;
	
	/**
	 * List of attributes that should be wrapped
	 */
	protected ArrayList<KMIPDataTextString> attributeNames;
	
	/**
	 * Constructor that takes values for the Key Wrapping Specification structure
	 * @param aWrappingMethod
	 * @param aEncryptionKeyUniqueIdentifier
	 * @param aEncryptionKeyCryptoParameters
	 * @param aMacSignKeyUniqueIdentifier
	 * @param aMacSignatureKeyCryptoParameters
	 * @param aAttributeNames
	 */
	public KMIPKeyWrappingSpecification(
			int									aWrappingMethod,
			String								aEncryptionKeyUniqueIdentifier,
			CryptographicParameters				aEncryptionKeyCryptoParameters,
			String								aMacSignKeyUniqueIdentifier,
			CryptographicParameters				aMacSignatureKeyCryptoParameters,
			String...							aAttributeNames
	) {
		super();
	
		this.wrappingMethod = new KMIPDataEnumeration(KMIP.TAG_WRAPPING_METHOD, aWrappingMethod);
		
		if (aEncryptionKeyUniqueIdentifier != null) {
			this.encryptionKeyUniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aEncryptionKeyUniqueIdentifier);
		} else if (aEncryptionKeyCryptoParameters != null) {
			throw new IllegalArgumentException(com.ibm.tklm.kmip.Messages.getString("KMIPKeyWrappingSpecification.0"));
		}
		this.encryptionKeyCryptoParameters = aEncryptionKeyCryptoParameters;
		
		if (aMacSignKeyUniqueIdentifier != null) {
			this.macSignKeyUniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aMacSignKeyUniqueIdentifier);
		} else if (aMacSignatureKeyCryptoParameters != null) {
			throw new IllegalArgumentException(com.ibm.tklm.kmip.Messages.getString("KMIPKeyWrappingSpecification.5"));
		}
		
		// Rebuilds the same value already assigned above; the result is unchanged.
		this.wrappingMethod = new KMIPDataEnumeration(KMIP.TAG_WRAPPING_METHOD, aWrappingMethod);
		
		this.macSignatureKeyCryptoParameters = aMacSignatureKeyCryptoParameters;
		// A null or empty name list leaves attributeNames null, so getAttributeNames returns null
		// rather than an empty array and no names are written.
		if ((aAttributeNames != null) && (aAttributeNames.length > 0)) {
			this.attributeNames = new ArrayList<KMIPDataTextString>(aAttributeNames.length);
			for (int i = 0; i < aAttributeNames.length; i++) {
				this.attributeNames.add(new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_NAME, aAttributeNames[i]));
			}
		}
	}
	/**
	 * Constructor that takes the Key Wrapping Specification structure
	 * @param context
	 * @param struct
	 * @throws KMIPException
	 */
	public KMIPKeyWrappingSpecification(
			ParsingContext 				context, 
			KMIPDataStruct 				struct)
		throws 	KMIPException
	{
		
		if (struct == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_KEY_WRAPPING_SPECIFICATION"));
		}
		if (struct.getTag() != KMIP.TAG_KEY_WRAPPING_SPECIFICATION) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Tag is not Key Wrapping Specification");
		}
		ArrayList<KMIPDataTypeObject> values = struct.getValue();
		if ((values == null) || (values.size() == 0)) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_WRAPPING_SPECIFICATION"));
		}
		
		int index = 0;
		int size = values.size();
		
		logger.debug(com.ibm.tklm.kmip.Messages.getString("KMIPKeyWrappingSpecification.3"));
		
		boolean encKeyInfoSpecified = false;
		boolean macKeyInfoSpecified = false;
		
		while (index < size) {
			KMIPDataTypeObject o = values.get(index++);
			
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
		    	continue;
			}

			int tag = o.getTag();
			
			switch (tag) {
				case KMIP.TAG_WRAPPING_METHOD :

					if (Utilities.writeValue(this.wrappingMethod, tag)) {
						this.wrappingMethod = o.getDataEnum(tag);
					}
					break;
					
				case KMIP.TAG_ENCRYPTION_KEY_INFORMATION :
					// Parse Key Information: Unique Identifier, and Cryptographic Parameters.
					
					if (Utilities.writeValue(this.encryptionKeyUniqueIdentifier, tag)) {
						KMIPDataStruct encryptionKeyInfo = o.getDataStruct(tag);
						this.encryptionKeyUniqueIdentifier = getUniqueIdentifier(encryptionKeyInfo);
						this.encryptionKeyCryptoParameters = getCryptographicParameters(context, encryptionKeyInfo);
					}
					// Set even when writeValue refused the write, so the identifier check after
					// the loop covers every Key Information entry seen.
					encKeyInfoSpecified = true;
					
					break;
					
				case KMIP.TAG_MAC_SIGNATURE_KEY_INFORMATION :
					// Parse Key Information: Unique Identifier, and Cryptographic Parameters.
					
					if (Utilities.writeValue(this.macSignKeyUniqueIdentifier, tag)) {
						KMIPDataStruct macSignatureKeyInfo = o.getDataStruct(tag);
						this.macSignKeyUniqueIdentifier = getUniqueIdentifier(macSignatureKeyInfo);
						this.macSignatureKeyCryptoParameters = getCryptographicParameters(context, macSignatureKeyInfo);
					}
					macKeyInfoSpecified = true;
					
					break;
					
				// Attribute names repeat: each occurrence is appended in wire order, with no
				// duplicate check, unlike the single-valued fields guarded by writeValue.
				case KMIP.TAG_ATTRIBUTE_NAME :
					
					if (this.attributeNames == null) {
						this.attributeNames = new ArrayList<KMIPDataTextString>();
					}
					this.attributeNames.add(o.getDataTextString(tag));
					break;
					
				default :
					// Unlike KMIPKeyWrappingData, unknown fields are only logged and never
					// rejected here; subclasses can override this method to accept more tags.
					parseUnrecognized (context, o);
					break;
			}
		}
		
		if (this.wrappingMethod == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD, 
						KMIPText.getErrorFieldIsNull("KMIPText.FIELD_WRAPPING_METHOD"));
		}
		
		// A Key Information structure without a text-string Unique Identifier is refused, the same
		// rule the value constructor enforces.
		if (encKeyInfoSpecified 
				&& this.encryptionKeyUniqueIdentifier == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("Unique Identifier in Encryption Key Information"));
		}
		if (macKeyInfoSpecified 
				&& this.macSignKeyUniqueIdentifier == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("Unique Identifier in MAC/Signature Key Information"));
		}		
	}
	
	/**
	 * Logs fields that are not recognized; subclasses may override to parse them
	 * @param context
	 * @param o
	 */
    protected void parseUnrecognized(ParsingContext context, KMIPDataTypeObject o) throws KMIPException {
    	logger.debug(MessageFormat.format(com.ibm.tklm.kmip.Messages.getString("KMIPKeyWrappingSpecification.4"), o.toString()));
    }
    
    /**
     * Retrieves Unique Identifier from Key Information
     * @param info
     * @return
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
				// Only the first text-string child with the Unique Identifier tag is taken; the
				// type check guards the cast below.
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
    protected CryptographicParameters getCryptographicParameters(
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
				// Protected so subclasses can reuse it; only the first struct-typed Cryptographic
				// Parameters child is parsed.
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
    	return wrappingMethod.getValue();
    }
    	
	/**
	 * Returns Key Information: Encryption Key, Unique Identifier
	 */
	public String getEncryptionKeyUniqueIdentifier() {

		if (encryptionKeyUniqueIdentifier == null) {
			return null; 
		}
		
		return encryptionKeyUniqueIdentifier.getValue();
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
	public String getMacSignKeyUniqueIdentifier() {
		
		if (macSignKeyUniqueIdentifier == null) {
			return null;
		}
		return macSignKeyUniqueIdentifier.getValue();
	}
	/**
	 * Returns Key Information: MAC/Signature Key, Crypto Parameters
	 */
	public CryptographicParameters getMacSignatureKeyCryptographicParameters() {
		return macSignatureKeyCryptoParameters;
	}
	/**
	 * Returns List of attributes to be wrapped
	 */
	public String[] getAttributeNames() {
		
		// An empty list and a null list both give null, so callers need only check for null.
		if (attributeNames == null || attributeNames.size() == 0) {
			return null;
		}
		
		String [] names = new String[attributeNames.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = attributeNames.get(i).getValue();
		}
		return names;
	}
	
	/**
	 * Builds the Key Wrapping Specification structure
	 */
	public KMIPDataStruct getKMIPDataTypeObject() {
		KMIPDataStruct struct = new KMIPDataStruct(
				KMIP.TAG_KEY_WRAPPING_SPECIFICATION);
		
		struct.add(this.wrappingMethod);
		
		if (this.encryptionKeyUniqueIdentifier != null) {
			// Key Information is emitted only when an identifier exists; the parameters are nested
			// inside it, retagged so a parse of this output reads them back.
			KMIPDataStruct keyInfo = new KMIPDataStruct(KMIP.TAG_ENCRYPTION_KEY_INFORMATION);
			keyInfo.add(encryptionKeyUniqueIdentifier);
			if (encryptionKeyCryptoParameters != null) {
				KMIPDataStruct cryptoStruct = encryptionKeyCryptoParameters.getKMIPData();
				cryptoStruct.setTag(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS);
				keyInfo.add(cryptoStruct);
			}
			struct.add(keyInfo);
		}
	
		if (this.macSignKeyUniqueIdentifier != null) {
			KMIPDataStruct keyInfo = new KMIPDataStruct(KMIP.TAG_MAC_SIGNATURE_KEY_INFORMATION);
			keyInfo.add(macSignKeyUniqueIdentifier);
			if (macSignatureKeyCryptoParameters != null) {
				KMIPDataStruct cryptoStruct = macSignatureKeyCryptoParameters.getKMIPData();
				cryptoStruct.setTag(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS);
				keyInfo.add(cryptoStruct);
			}
			struct.add(keyInfo);
		}

		// Passes attributeNames even when it is null, which happens when no names were given.
		struct.addAll(attributeNames);
		
		return struct;
	}
	
    @Override
	public String toString() {
		
    	StringBuilder sb = new StringBuilder();
    	
		sb.append("KMIPKeyWrappingSpecification");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_WRAPPING_METHOD, wrappingMethod, ""));
		
		// The key information is printed by identifier only; Cryptographic Parameters are left out
		// of this text, unlike in KMIPKeyWrappingData.
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ENCRYPTION_KEY_INFORMATION, encryptionKeyUniqueIdentifier));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_MAC_SIGNATURE_KEY_INFORMATION, macSignKeyUniqueIdentifier));
		
		if (attributeNames != null) {
			for (int i = 0; i < attributeNames.size(); i++) {
				sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE_NAME, attributeNames.get(i)));
			}
		}
		
		sb.append(" } ");
		
    	return sb.toString();
    }
}
