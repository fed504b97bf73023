/*
 * Holds the payload of a Rekey response: the unique identifier plus an optional template attribute
 * with the new object's attributes. One constructor builds it from Java values for sending. The
 * other fills it from parsed tagged objects, accepting the two tags in either order and passing
 * others to handleUnrecognized. checkParsed requires the identifier. getKMIPDataTypeObjects emits
 * the identifier first, then the template attribute when present. Getters return null for absent
 * fields.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPRekeyResponse extends KMIPResponsePayload {

    // Static used to initialize the logger.
    private static Logger logger = Logger.getLogger(KMIPRekeyResponse.class.getName());

    // Protocol Object.
    private KMIPTemplateAttribute templateAttribute; // optional structure, containing attributes of the new object
    private KMIPDataTextString uniqueIdentifier; // required

    /**
     * Used to construct a Rekey Response Payload.
     */
    public KMIPRekeyResponse(String aUniqueIdentifier, ArrayList<KMIPAttribute> aAttributes) throws KMIPException {
        // A null identifier leaves the field null. The constructed payload then encodes without
        // it, and checkParsed would reject it.
        if (aUniqueIdentifier != null) {
            this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);
        }

        // An empty attribute list is treated like null: no template attribute is built, and
        // getAttributes returns null.
        if (aAttributes != null && aAttributes.size() > 0) {
            templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE, null, aAttributes);
        }
    }

    /**
     * Used to parse a Rekey Response Payload.
     */
    public KMIPRekeyResponse(
            ParsingContext context,
            ArrayList<KMIPDataTypeObject> objects,
            int index,
            int size) throws KMIPException {

        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

        // Reads entries from index up to size, exclusive, on a local copy of index; for example,
        // index 1 and size 3 read entries 1 and 2.
        while (index < size) {

            KMIPDataTypeObject object = objects.get(index++);

            // A null entry is logged and skipped, so parsing continues with the next one.
            if (object == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }

            int tag = object.getTag();

            switch (tag) {

            case KMIP.TAG_TEMPLATE_ATTRIBUTE:
                // The template attribute is assigned only when writeValue, given the current
                // value, returns true. The nested struct is then parsed with the same context.
                if (writeValue(templateAttribute, tag)) {
                    templateAttribute = new KMIPTemplateAttribute(context, object.getDataStruct(tag));
                }
                break;

            case KMIP.TAG_UNIQUE_IDENTIFIER:
                // The same writeValue guard decides whether a later identifier replaces an earlier
                // one.
                if (writeValue(uniqueIdentifier, tag))
                    uniqueIdentifier = object.getDataTextString(tag);
                break;

            default: {
                // Unknown tags are passed to handleUnrecognized with the context instead of being
                // stored.
                handleUnrecognized(context, object);
                break;
            }
            }
        }
    }

    /**
     * Only the identifier is required; the attributes stay optional.
     */
    public void checkParsed() throws KMIPException {
        if (uniqueIdentifier == null)
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_UNIQUE_IDENTIFIER"));
    }

    /**
     * Get Unique Identifier.
     */
    public String getUniqueIdentifier() {
        if (uniqueIdentifier == null)
            return null;

        return uniqueIdentifier.getValue();
    }

    /**
     * Get Attributes.
     */
    public KMIPAttribute[] getAttributes() throws KMIPException {
        if (templateAttribute == null)
            return null;

        return templateAttribute.getAttributes();
    }

    /*
     * Get a collection of KMIPDataTypeObject that go inside this payload. This method is mostly used to
     * encode the object for sending on the wire.
     */
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {

        ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();
        // The output order is fixed, identifier then template attribute, independent of parse
        // order.
        if (uniqueIdentifier != null)
            objects.add(uniqueIdentifier);
        if (templateAttribute != null)
            objects.add(templateAttribute.getKMIPDataTypeObject());

        return objects;
    }

    /**
     * Get Operation.
     */
    public int getOperation() {
        return KMIP.OPERATION_RE_KEY;
    }

    public String toOnelineString() {
        StringBuilder oneline = new StringBuilder();
        oneline.append("KMIPRekeyResponse");
        oneline.append(" { ");
        oneline.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
        // Attributes appear in the one-line text only when present, through the template
        // attribute's own one-line form.
        if (templateAttribute != null) {
            oneline.append(templateAttribute.toOnelineString());
        }
        oneline.append(" } ");
        return oneline.toString();
    }
}
