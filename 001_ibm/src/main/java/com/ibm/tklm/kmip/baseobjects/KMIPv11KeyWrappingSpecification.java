/*
 * Extends the base Key Wrapping Specification with an optional encoding option enumeration under
 * tag 4325539. The value constructor passes every other field to the base class and wraps the
 * option only when it is given. Parsing relies on the base constructor, with parseUnrecognized
 * picking out the option's tag. getKMIPDataTypeObject appends the option after the base
 * structure's children, while toString builds its text from scratch instead of extending the base
 * text.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Key Wrapping Specification that additionally carries the Encoding Option field.
 */
public class KMIPv11KeyWrappingSpecification extends KMIPKeyWrappingSpecification {
    private static Logger logger = Logger.getLogger(KMIPv11KeyWrappingSpecification.class.getName());

    /**
     * Null when no encoding option was given or parsed; getKMIPDataTypeObject and toString then
     * leave it out.
     */
    protected KMIPDataEnumeration encodingOption;

    public KMIPv11KeyWrappingSpecification(
            int aWrappingMethod, 
            String aEncryptionKeyUniqueIdentifier,
            CryptographicParameters aEncryptionKeyCryptoParameters,
            String aMacSignKeyUniqueIdentifier,
            CryptographicParameters aMacSignatureKeyCryptoParameters,
            Integer aEncodingOption,
            String ... aAttributeNames) {
        // The attribute names reach the base constructor as the trailing varargs array; the option
        // is not passed up and is kept only in this class.
        super(
                aWrappingMethod,
                aEncryptionKeyUniqueIdentifier,
                aEncryptionKeyCryptoParameters,
                aMacSignKeyUniqueIdentifier,
                aMacSignatureKeyCryptoParameters,
                aAttributeNames
             );
        
        if (aEncodingOption != null)
            encodingOption = new KMIPDataEnumeration(4325539, aEncodingOption);

    }

    public KMIPv11KeyWrappingSpecification(ParsingContext context, KMIPDataStruct struct) 
            throws KMIPException {
        super(context, struct);
    }
    
    /**
     * Elements with tag 4325539 set the option if Utilities.writeValue allows it for the field's
     * current value. Every other tag is only logged at debug level and then dropped, so no
     * exception is raised for it here.
     */
    protected void parseUnrecognized(ParsingContext context, KMIPDataTypeObject o) throws KMIPException {
        int tag = o.getTag();
        switch (tag) {
            case 4325539: if (Utilities.writeValue(encodingOption, tag)) encodingOption = o.getDataEnum(tag); break;
            default: logger.debug(MessageFormat.format(Messages.getString("KMIPKeyWrappingSpecification.4"), o.toString()));
        }
    }    

    public Integer getEncodingOption() {
        if (encodingOption == null)
            return null;
        return encodingOption.getValue();
    }

    public KMIPDataStruct getKMIPDataTypeObject() {
        KMIPDataStruct s = super.getKMIPDataTypeObject();
        if (encodingOption != null)
            s.add(encodingOption);
        return s;
    }
    
    /**
     * The text lists the wrapping method, the encryption key identifier, the MAC/signature key
     * identifier, each attribute name in list order and then the option. The cryptographic
     * parameters of either key are not printed.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(KMIPv11KeyWrappingSpecification.class.getSimpleName());

        sb.append(" { ");
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_WRAPPING_METHOD, wrappingMethod, ""));
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ENCRYPTION_KEY_INFORMATION, encryptionKeyUniqueIdentifier));
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_MAC_SIGNATURE_KEY_INFORMATION, macSignKeyUniqueIdentifier));
        // A null attribute-name list adds no attribute entries instead of failing.
        if (attributeNames != null) {
            for (int i=0; i<attributeNames.size(); i++) { 
                sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE_NAME, attributeNames.get(i)));
            }
        }
        if (encodingOption != null)
            sb.append(Utilities.getVariableValueAsString(4325539, encodingOption));
    
        sb.append(" } ");
    
        return sb.toString();
    }
}
