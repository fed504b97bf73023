/*
 * Represents a certificate subject attribute: a subject distinguished name plus zero or more
 * subject alternative names, each a tagged text string. The direct constructor takes the name and
 * varargs alternatives; the parsing constructor walks a structure's children, setting the
 * distinguished name through Utilities.writeValue and appending each alternative name, while
 * unknown children go to handleUnrecognized under the Certificate Subject tag. checkAllFields
 * insists only on the distinguished name. getKMIPData, toOnelineString, equals and hashCode all
 * treat the alternative names as an ordered list following the distinguished name.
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
 * Certificate Subject attribute: the subject distinguished name and any
 * number of subject alternative names.
 */
public class CertificateSubject extends KMIPAttributeValue
{
    private static Logger logger = Logger.getLogger(CertificateSubject.class.getName());

    private KMIPDataTextString subjectDN; // subjectDistinguishedName
    /**
     * Either null or non-empty: both constructors create it only when there is at least one
     * alternative name.
     */
    private ArrayList<KMIPDataTextString> subjectANs; // subjectAlternativeNames

    /**
     * Calling with only a subject passes an empty varargs array, so subjectANs stays null; each
     * name given, including a null entry, is wrapped in order.
     */
    public CertificateSubject(String aSubject, String... aSubjectAltName) throws KMIPException
    {
        if (aSubject != null) {
            this.subjectDN = new KMIPDataTextString(KMIP.TAG_CERTIFICATE_SUBJECT_DISTINGUISHED_NAME, aSubject);
        }
        if (aSubjectAltName != null && aSubjectAltName.length > 0) {
            this.subjectANs = new ArrayList<KMIPDataTextString>(aSubjectAltName.length);
            for (int i = 0; i < aSubjectAltName.length; i++) {
                KMIPDataTextString altName;
                altName = new KMIPDataTextString(KMIP.TAG_CERTIFICATE_SUBJECT_ALTERNATIVE_NAME, aSubjectAltName[i]);
                this.subjectANs.add(altName);
            }
        }
    }

    public CertificateSubject(ParsingContext context, KMIPDataStruct s) throws KMIPException
    {
        logger.debug(Messages.getString("CertificateSubject.0")); //$NON-NLS-1$

        ArrayList<KMIPDataTypeObject> v = s.getValue();
        int size, tag;
        // With no children both fields stay null, and checkAllFields will reject the result.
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
                case KMIP.TAG_CERTIFICATE_SUBJECT_ALTERNATIVE_NAME: // subject alternative name
                    // Created on the first alternative-name child; every repeat is appended, so
                    // duplicates and arrival order are kept.
                    if (this.subjectANs == null) {
                        this.subjectANs = new ArrayList<KMIPDataTextString>();
                    }
                    altName = o.getDataTextString(tag);
                    this.subjectANs.add(altName);
                    break;
                case KMIP.TAG_CERTIFICATE_SUBJECT_DISTINGUISHED_NAME: // subject distinguished name
                    // Whether a repeated distinguished-name child replaces the first is decided by
                    // Utilities.writeValue from the current field and tag.
                    if (Utilities.writeValue(this.subjectDN, tag)) {
                        this.subjectDN = o.getDataTextString(tag);
                    }
                    break;
                default:
                    handleUnrecognized(context, KMIP.TAG_CERTIFICATE_SUBJECT, o);
                }
            }
        }
    }

    @Override
    public void checkAllFields() throws KMIPException    
    {
        // Alternative names are optional; a subject with only its distinguished name passes.
        if (this.subjectDN == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD,
                    KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CERTIFICATE_SUBJECT_DN"));            
        }
    }
    
    public String getCertificateSubjectDistinguishedName()
    {
        if (this.subjectDN != null)
            return this.subjectDN.getValue();
        return null;
    }

    public String[] getCertificateSubjectAlternativeNames()
    {
        // Returns null rather than an empty array when there are no alternative names.
        if (this.subjectANs == null || this.subjectANs.size() == 0)
            return null;

        String altNames[] = new String[this.subjectANs.size()];
        for (int i = 0; i < this.subjectANs.size(); i++) {
            altNames[i] = this.subjectANs.get(i).getValue();
        }
        return altNames;
    }

    @Override
    public KMIPDataTypeObject getKMIPData()
    {
        // wrapped in an Attribute Value structure
        KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
        // The distinguished name goes first, then each alternative name in stored order.
        s.add(this.subjectDN);
        if (this.subjectANs != null && this.subjectANs.size() > 0) {
            for (int i = 0; i < this.subjectANs.size(); i++) {
                s.add(this.subjectANs.get(i));
            }
        }
        return s;
    }

    @Override
    public int hashCode()
    {
        // Adds the name's hash and the list's order-sensitive hash to a fixed base; e.g. a name
        // hash of 9 with no list gives 42900.
        int hash = 42891;

        if (this.subjectDN != null)
            hash += this.subjectDN.hashCode();
        if (this.subjectANs != null)
            hash += this.subjectANs.hashCode();

        return hash;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null) {
            return false;
        }

        if (o instanceof CertificateSubject) {
            CertificateSubject c = (CertificateSubject) o;

            if (!Utilities.equals(subjectDN, c.subjectDN)) {
                return false;
            }

            // The whole list is handed to Utilities.equals, so how order and null lists compare
            // rests on that helper.
            return Utilities.equals(this.subjectANs, c.subjectANs);
        } else {
            return false;
        }
    }

    @Override
    public String toOnelineString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE_SUBJECT_DISTINGUISHED_NAME, this.subjectDN, "")); //$NON-NLS-1$
        // Each alternative name is formatted without the extra third argument that the
        // distinguished name gets.
        if (this.subjectANs != null) {
            for (int i = 0; i < this.subjectANs.size(); i++) {
                sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE_SUBJECT_ALTERNATIVE_NAME, this.subjectANs.get(i)));
            }
        }
        return sb.toString();
    }
}
