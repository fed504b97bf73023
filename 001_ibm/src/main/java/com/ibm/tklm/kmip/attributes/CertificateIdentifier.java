/*
 * Represents a certificate identifier attribute made of an issuer and a serial number, each held
 * as a tagged text string. It is filled either from two strings or by scanning a parsed
 * structure's children by tag, where unknown children go to handleUnrecognized under the
 * Certificate Identifier tag. checkAllFields requires the issuer only, so the serial number may
 * stay null. getKMIPData adds both fields to a new Attribute Value structure in issuer-then-serial
 * order, and equals and hashCode use the same two fields.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Certificate Identifier attribute: an issuer and a serial number used to
 * identify a certificate.
 */
public class CertificateIdentifier extends KMIPAttributeValue
{
    private static Logger logger = Logger.getLogger(CertificateIdentifier.class.getName());

    /**
     * Either field is null when its source argument or child was missing.
     */
    private KMIPDataTextString issuer;
    private KMIPDataTextString serialNumber;

    /**
     * Builds the strings without checks; a null issuer is caught only later by checkAllFields.
     */
    public CertificateIdentifier(String aIssuer, String aSerialNumber) throws KMIPException
    {
        if (aIssuer != null) {
            this.issuer = new KMIPDataTextString(KMIP.TAG_ISSUER, aIssuer);
        }

        if (aSerialNumber != null) {
            this.serialNumber = new KMIPDataTextString(KMIP.TAG_SERIAL_NUMBER, aSerialNumber);
        }
    }

    public CertificateIdentifier(ParsingContext context, KMIPDataStruct s) throws KMIPException
    {
        logger.debug(Messages.getString("CertificateIdentifier.0")); //$NON-NLS-1$

        ArrayList<KMIPDataTypeObject> v = s.getValue();
        int size, tag;
        // An empty or null child list leaves both fields null without error.
        if (v != null && (size = v.size()) > 0) {
            KMIPDataTypeObject o;
            int index = 0;
            while (index < size) {
                o = v.get(index++);
                if (o == null) {
                    logger.debug(KMIPText.getParsedObjectIsNullText());
                    continue;
                }
                tag = o.getTag();
                switch (tag) {
                case KMIP.TAG_ISSUER: // issuer
                    // Utilities.writeValue decides, from the current field and tag, whether a
                    // later issuer child may replace an earlier one.
                    if (Utilities.writeValue(this.issuer, tag)) {
                        this.issuer = o.getDataTextString(tag);
                    }
                    break;
                case KMIP.TAG_SERIAL_NUMBER: // serial number
                    if (Utilities.writeValue(this.serialNumber, tag)) {
                        this.serialNumber = o.getDataTextString(tag);
                    }
                    break;
                default:
                    handleUnrecognized(context, KMIP.TAG_CERTIFICATE_IDENTIFIER, o);
                }
            }
        }
    }
    
    @Override
    public void checkAllFields() throws KMIPException    
    {
        // The serial number is not checked, so an identifier carrying only an issuer is accepted.
        if (this.issuer == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD,
                    KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_ISSUER"));            
        }
    }

    public String getIssuer()
    {
        if (this.issuer != null)
            return this.issuer.getValue();
        return null;
    }

    public String getSerialNumber()
    {
        if (this.serialNumber != null)
            return this.serialNumber.getValue();
        return null;
    }

    @Override
    public KMIPDataTypeObject getKMIPData()
    {
        // wrapped in an Attribute Value structure
        KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
        // Fields are passed to add even when null, so how an absent serial number appears in the
        // output rests on KMIPDataStruct.add.
        s.add(this.issuer);
        s.add(this.serialNumber);
        return s;
    }

    @Override
    public int hashCode()
    {
        // Sum of the present fields' hashes on a fixed base; e.g. an issuer hash of 7 and no
        // serial number gives 5428924.
        int hash = 5428917;

        if (this.issuer != null)
            hash += this.issuer.hashCode();
        if (this.serialNumber != null)
            hash += this.serialNumber.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null) {
            return false;
        }

        if (o instanceof CertificateIdentifier) {
            CertificateIdentifier c = (CertificateIdentifier) o;

            if (!Utilities.equals(issuer, c.issuer)) {
                return false;
            }

            if (!Utilities.equals(serialNumber, c.serialNumber)) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toOnelineString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ISSUER, this.issuer, "")); //$NON-NLS-1$
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_SERIAL_NUMBER, this.serialNumber));
        return sb.toString();
    }
}
