/*
 * Holds the payload of a Register response: a unique identifier and an optional template attribute
 * that wraps a list of attributes. One constructor builds it from Java values for sending. The
 * other fills the same two fields by scanning parsed tagged objects. After parsing, checkParsed
 * requires the identifier. getKMIPDataTypeObjects turns whichever fields are set back into tagged
 * objects for encoding. Absent fields stay null, and the getters then return null instead of empty
 * values.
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

public class KMIPRegisterResponse extends KMIPResponsePayload {

    // Static used to initialize the logger.
    private static Logger logger = Logger.getLogger(KMIPRegisterResponse.class.getName());

    // Protocol Object.
    private KMIPTemplateAttribute templateAttribute; // optional
    private KMIPDataTextString uniqueIdentifier; // required

    /**
     * Used to construct a Register Response Payload.
     */
    public KMIPRegisterResponse(String aUniqueIdentifier, ArrayList<KMIPAttribute> attributes) throws KMIPException {
        // A null identifier leaves the field null. The payload then encodes without it, and
        // checkParsed would reject it.
        if (aUniqueIdentifier != null)
            uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIdentifier);

        // An empty list is treated like null: no template attribute is created, so getAttributes
        // returns null rather than an empty array, and nothing is encoded for it.
        if (attributes != null && attributes.size() > 0) {
            templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE, null, attributes);
        }
    }

    /**
     * Used to parse a Register Response Payload.
     */
    public KMIPRegisterResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException {

        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));
        // Reads entries from index up to size, exclusive; for example, index 2 and size 5 read
        // entries 2, 3 and 4. The index parameter is a local copy, so the caller's position is not
        // advanced. Tags may arrive in any order.
        while (index < size) {
            KMIPDataTypeObject object = objects.get(index++);

            // Null entries are logged and skipped instead of failing the whole parse.
            if (object == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }

            int tag = object.getTag();

            switch (tag) {

            case KMIP.TAG_UNIQUE_IDENTIFIER:
                // The field is assigned only when writeValue, given the current value and the tag,
                // returns true, so what happens to a second identifier depends on that check.
                if (writeValue(uniqueIdentifier, tag))
                    uniqueIdentifier = object.getDataTextString(tag);
                break;

            case KMIP.TAG_TEMPLATE_ATTRIBUTE:
                if (writeValue(templateAttribute, tag)) {
                    // The nested structure is parsed by KMIPTemplateAttribute with the same
                    // parsing context.
                    templateAttribute = new KMIPTemplateAttribute(context, object.getDataStruct(tag));

                }
                break;

            default:
                // Unknown Object
                handleUnrecognized(context, object);
                break;
            }
        }
    }

    /**
     * Only the identifier is mandatory; a payload without a template attribute passes.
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
        // The identifier is always emitted before the template attribute, whatever order they were
        // parsed in.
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
        return KMIP.OPERATION_REGISTER;
    }

    public String toOnelineString() {
        StringBuilder oneline = new StringBuilder();
        oneline.append("KMIPRegisterResponse");
        oneline.append(" { ");
        oneline.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier));
        // The template attribute adds its own one-line form only when present; the identifier is
        // appended even when null.
        if (templateAttribute != null) {
            oneline.append(templateAttribute.toOnelineString());
        }
        oneline.append(" } ");
        return oneline.toString();
    }
}
