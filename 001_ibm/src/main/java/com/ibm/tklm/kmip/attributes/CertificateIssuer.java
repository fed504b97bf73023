/*
 * Represents a certificate issuer attribute: an issuer distinguished name, a serial number and a
 * list of alternative names, all tagged text strings. Both constructors fill the same fields; the
 * parser dispatches children by tag, appends every alternative-name child in arrival order and
 * passes unknown children to handleUnrecognized under the Certificate Issuer tag. checkAllFields
 * requires only the distinguished name. getKMIPData, toOnelineString, equals and hashCode all walk
 * the same three fields, using the list in its stored order.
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
 * Certificate Issuer attribute: the issuer distinguished name, an optional
 * serial number and any number of issuer alternative names.
 */
public class CertificateIssuer extends KMIPAttributeValue
{
    private static Logger logger = Logger.getLogger(CertificateIssuer.class.getName());

    private KMIPDataTextString issuerDN; // issuerDistinguishedName
    private KMIPDataTextString serialNumber;
    /**
     * Null when no alternative names were given; neither constructor leaves it as an empty list.
     */
    private ArrayList<KMIPDataTextString> issuerANs; // issuerAlternativeNames

    /**
     * Varargs means a call without alternative names passes an empty array, leaving issuerANs
     * null; e.g. CertificateIssuer("CN=a", "12") keeps the distinguished name but leaves
     * serialNumber null.
     */
    public CertificateIssuer(String aIssuerDN, String aSerialNumber, String... aIssuerAltName) throws KMIPException
    {
        if (aIssuerDN != null) {
            this.issuerDN = new KMIPDataTextString(KMIP.TAG_CERTIFICATE_ISSUER_DISTINGUISHED_NAME, aIssuerDN);
        }

        if (aIssuerAltName != null && aIssuerAltName.length > 0) {
            this.issuerANs = new ArrayList<KMIPDataTextString>(aIssuerAltName.length);
            for (int i = 0; i < aIssuerAltName.length; i++) {
                KMIPDataTextString altName;
                // Names are wrapped in argument order, so a list index matches the argument
                // position.
                altName = new KMIPDataTextString(KMIP.TAG_CERTIFICATE_ISSUER_ALTERNATIVE_NAME, aIssuerAltName[i]);
                this.issuerANs.add(altName);
            }
            // the serial number is only kept together with alternative names
            if (aSerialNumber != null) {
                this.serialNumber = new KMIPDataTextString(4325551, aSerialNumber);
            }
        }
    }

    public CertificateIssuer(ParsingContext context, KMIPDataStruct s) throws KMIPException
    {
        logger.debug(Messages.getString("CertificateIssuer.0")); //$NON-NLS-1$

        ArrayList<KMIPDataTypeObject> v = s.getValue();
        int size, tag;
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
                KMIPDataTextString altName;
                switch (tag) {
                case KMIP.TAG_CERTIFICATE_ISSUER_ALTERNATIVE_NAME: // issuer alternative name
                    // The list is created on the first alternative-name child and, unlike the
                    // single-valued fields, each repeat is appended, so duplicates are kept.
                    if (this.issuerANs == null) {
                        this.issuerANs = new ArrayList<KMIPDataTextString>();
                    }
                    altName = o.getDataTextString(tag);
                    this.issuerANs.add(altName);
                    break;
                case KMIP.TAG_CERTIFICATE_ISSUER_DISTINGUISHED_NAME: // issuer distinguished name
                    // Single-valued fields go through Utilities.writeValue, which decides from the
                    // current value whether a repeated tag replaces it.
                    if (Utilities.writeValue(this.issuerDN, tag)) {
                        this.issuerDN = o.getDataTextString(tag);
                    }
                    break;
                // The same literal tag is used for the serial number in the direct constructor and
                // toOnelineString, so the three must change together.
                case 4325551: // serial number
                    if (Utilities.writeValue(this.serialNumber, tag)) {
                        this.serialNumber = o.getDataTextString(tag);
                    }
                    break;
                default:
                    handleUnrecognized(context, KMIP.TAG_CERTIFICATE_ISSUER, o);
                }
            }
        }
    }
    
    @Override
    public void checkAllFields() throws KMIPException    
    {
        // Only the distinguished name is required; a missing serial number or missing alternative
        // names pass.
        if (this.issuerDN == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD,
                    KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_ISSUER_DN"));            
        }
    }

    public String getCertificateIssuerDistinguishedName()
    {
        if (this.issuerDN != null)
            return this.issuerDN.getValue();
        return null;
    }

    public String getCertificateSerialNumber()
    {
        if (this.serialNumber != null)
            return this.serialNumber.getValue();
        return null;
    }

    public String[] getCertificateIssuerAlternativeNames()
    {
        // An empty list and an absent one both yield null, never an empty array, so callers must
        // check for null.
        if (this.issuerANs == null || this.issuerANs.size() == 0)
            return null;

        String altNames[] = new String[this.issuerANs.size()];
        for (int i = 0; i < this.issuerANs.size(); i++) {
            altNames[i] = this.issuerANs.get(i).getValue();
        }
        return altNames;
    }

    @Override
    public KMIPDataTypeObject getKMIPData()
    {
        // wrapped in an Attribute Value structure
        KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
        s.add(this.issuerDN);
        // The serial number is passed to add even when null; how add treats that rests on
        // KMIPDataStruct.
        s.add(this.serialNumber);
        // Alternative names follow the name and serial number in stored order, so parsing and
        // writing back keeps their sequence.
        if (this.issuerANs != null && this.issuerANs.size() > 0) {
            for (int i = 0; i < this.issuerANs.size(); i++) {
                s.add(this.issuerANs.get(i));
            }
        }
        return s;
    }

    @Override
    public int hashCode()
    {
        int hash = 1242891;

        if (this.issuerDN != null)
            hash += this.issuerDN.hashCode();
        if (this.serialNumber != null)
            hash += this.serialNumber.hashCode();
        // An ArrayList hash depends on element order, so the same names in another order usually
        // hash differently; the result is added to the other field hashes.
        if (this.issuerANs != null)
            hash += this.issuerANs.hashCode();

        return hash;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null) {
            return false;
        }

        if (o instanceof CertificateIssuer) {
            CertificateIssuer c = (CertificateIssuer) o;

            if (!Utilities.equals(issuerDN, c.issuerDN)) {
                return false;
            }
            if (!Utilities.equals(serialNumber, c.serialNumber)) {
                return false;
            }

            return Utilities.equals(this.issuerANs, c.issuerANs);
        } else {
            return false;
        }
    }

    @Override
    public String toOnelineString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE_ISSUER_DISTINGUISHED_NAME, this.issuerDN, "")); //$NON-NLS-1$
        sb.append(Utilities.getVariableValueAsString(4325551, this.serialNumber, ""));
        if (this.issuerANs != null) {
            for (int i = 0; i < this.issuerANs.size(); i++) {
                sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE_ISSUER_ALTERNATIVE_NAME, this.issuerANs.get(i)));
            }
        }
        return sb.toString();
    }
}
