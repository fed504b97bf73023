/*
 * Extends the base Key Wrapping Data object with one optional enumeration under tag 4325539, the
 * encoding option, and carries it through construction, parsing, encoding and printing. On each
 * path the base class does its work first and this class then adds the one field. The value
 * constructor wraps it, the parsing hook catches its tag, getKMIPDataTypeObject appends it to the
 * base structure and toString splices it into the base text.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import org.apache.log4j.Logger;

/** 
 * Key Wrapping Data that additionally carries the Encoding Option field.
 */
public class KMIPv11KeyWrappingData extends KMIPKeyWrappingData {
    private static Logger logger = Logger.getLogger(KMIPv11KeyWrappingData.class
            .getName());

    /**
     * Null means the option is absent, and it is then left out of both the encoded structure and
     * the text form. The field has no initializer, so a value stored by handleUnrecognized while
     * the super constructor is still running is not reset once that constructor returns.
     */
    protected KMIPDataEnumeration encodingOption;

    public KMIPv11KeyWrappingData(
            int aWrappingMethod, 
            String aEncryptionKeyIdentification,
            CryptographicParameters aEncryptionKeyCryptoParameters,
            String aMacKeyIdentification,
            CryptographicParameters aMacSignatureKeyCryptoParameters,
            byte[] macSign,
            byte[] aIvCounterNonce,
            Integer aEncodingOption) {
        super(
                aWrappingMethod, 
                aEncryptionKeyIdentification, 
                aEncryptionKeyCryptoParameters, 
                aMacKeyIdentification, 
                aMacSignatureKeyCryptoParameters, 
                macSign, 
                aIvCounterNonce);

        // A null argument leaves the field null rather than wrapping a null value, so
        // getEncodingOption returns null and nothing extra is encoded.
        if (aEncodingOption != null)
            encodingOption = new KMIPDataEnumeration(4325539, aEncodingOption);
    }
    
    public KMIPv11KeyWrappingData(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
    	// All element handling is left to the base constructor; the encoding option is taken only
    	// if its element reaches the handleUnrecognized override below.
    	super(context, struct);
        logger.debug("Parsing KMIPv11KeyWrappingData");
    }

    public Integer getEncodingOption() {
        if (encodingOption == null)
            return null;
        return encodingOption.getValue();
    }

    public KMIPDataStruct getKMIPDataTypeObject() {
        // The option goes after every child the base structure already holds, so when present it
        // is the last child.
        KMIPDataStruct s = super.getKMIPDataTypeObject();
        if (encodingOption != null)
            s.add(encodingOption);
        return s;
    }
    
    public String toString() {
        String superString = super.toString();
        // drop the closing " } " of the base text so the encoding option can be appended
        StringBuilder sb = new StringBuilder(superString.substring(0, superString.length() - 3) );
        // With no option, the three trimmed characters are put straight back, so the result equals
        // the base text.
        if (encodingOption != null)
            sb.append(Utilities.getVariableValueAsString(4325539, encodingOption, ""));
        sb.append(" } ");
        return sb.toString();
    }
    
    protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject o) throws KMIPException {
        int tag = o.getTag();
        switch (tag) {
            // Tag 4325539 is stored only when Utilities.writeValue allows it for the field's
            // current value; any other tag is left to the base class's handling.
            case 4325539: if (Utilities.writeValue(encodingOption, tag)) encodingOption = o.getDataEnum(tag); break;
            default: super.handleUnrecognized(context, o);
        }
    }
}
