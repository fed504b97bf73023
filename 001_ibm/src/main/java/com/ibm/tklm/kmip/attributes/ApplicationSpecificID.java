/*
 * Models the application-specific information attribute: a required application name and an
 * optional identifier, each a tagged text string. Objects come either from two Java strings or
 * from a parsed structure whose children are dispatched by tag, with unknown children handed to
 * the inherited handleUnrecognized under the Application Specific Information tag. checkAllFields
 * demands only the name, and getKMIPData emits both fields inside an Attribute Value structure.
 * Two getter pairs return the same values under the name/identifier and namespace/data wordings.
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
 * Application Specific Information attribute: an application name (namespace)
 * and an application identifier (data).
 */
public class ApplicationSpecificID extends KMIPAttributeValue
{
    private static Logger logger = Logger.getLogger(ApplicationSpecificID.class.getName());

    /**
     * Null until supplied; the getters and toOnelineString accept that state.
     */
    private KMIPDataTextString applicationName;
    private KMIPDataTextString applicationIdentifier;

    public ApplicationSpecificID(String aApplicationName, String aApplicationIdentifier)
    {
        if (aApplicationName != null) {
            this.applicationName = new KMIPDataTextString(KMIP.TAG_APPLICATION_NAMESPACE, aApplicationName);
        }
        if (aApplicationIdentifier != null) {
            this.applicationIdentifier = new KMIPDataTextString(KMIP.TAG_APPLICATION_DATA, aApplicationIdentifier);
        }
    }

    /**
     * Nothing is validated here; a struct with no namespace child parses without error and fails
     * only when checkAllFields runs.
     */
    public ApplicationSpecificID(ParsingContext context, KMIPDataStruct s) throws KMIPException
    {
        logger.debug(Messages.getString("ApplicationSpecificID.0")); //$NON-NLS-1$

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
                switch (tag) {
                case KMIP.TAG_APPLICATION_NAMESPACE: // application namespace
                    // Assignment is gated by Utilities.writeValue on the field's current value and
                    // tag, so what happens when the namespace tag repeats depends on that helper
                    // rather than on this loop.
                    if (Utilities.writeValue(this.applicationName, tag)) {
                        this.applicationName = o.getDataTextString(tag);
                    }
                    break;
                case KMIP.TAG_APPLICATION_DATA: // application data
                    if (Utilities.writeValue(this.applicationIdentifier, tag)) {
                        this.applicationIdentifier = o.getDataTextString(tag);
                    }
                    break;
                default:
                    handleUnrecognized(context, KMIP.TAG_APPLICATION_SPECIFIC_INFORMATION, o);
                }
            }
        }
    }
    
    @Override
    public void checkAllFields() throws KMIPException    
    {
        // Only the name is required; an attribute with a null identifier passes.
        if (this.applicationName == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD,
                    KMIPText.getErrorFieldIsNull("KMIPText.FIELD_APPLICATION_NAME"));            
        }
    }

    public String getApplicationName()
    {
        if (this.applicationName != null)
            return this.applicationName.getValue();
        return null;
    }


    /**
     * Returns the same value as getApplicationName, under the namespace wording of its tag.
     */
    public String getApplicationNamespace()
    {
        return getApplicationName();
    }

    public String getApplicationIdentifier()
    {
        if (this.applicationIdentifier != null)
            return this.applicationIdentifier.getValue();
        return null;
    }

    public String getApplicationData()
    {
        return getApplicationIdentifier();
    }

    @Override
    public KMIPDataTypeObject getKMIPData()
    {
        // wrapped in an Attribute Value structure
        return new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE, this.applicationName, this.applicationIdentifier);
    }

    @Override
    public int hashCode()
    {
        // Each present field folds in as 31 * hash + fieldHash, so field order matters; e.g. with
        // only a name whose hash is 5, 31 * 397567 + 5 = 12324582, and an absent field simply
        // skips its step.
        int hash = 397567;

        if (this.applicationName != null)
            hash = 31 * hash + this.applicationName.hashCode();
        if (this.applicationIdentifier != null)
            hash = 31 * hash + this.applicationIdentifier.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null) {
            return false;
        }

        if (o instanceof ApplicationSpecificID) {
            ApplicationSpecificID a = (ApplicationSpecificID) o;

            // Fields are compared one by one and the first mismatch returns false; how nulls
            // compare rests on Utilities.equals.
            if (!Utilities.equals(applicationName, a.applicationName)) {
                return false;
            }
            if (!Utilities.equals(applicationIdentifier, a.applicationIdentifier)) {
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
        // Each value is passed with its tag so the helper can label it; only the first call passes
        // the extra third argument.
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_APPLICATION_NAMESPACE, this.applicationName, "")); //$NON-NLS-1$
        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_APPLICATION_DATA, this.applicationIdentifier));
        return sb.toString();
    }
}
