/*
 * Carries a Rekey request with three optional parts: a unique identifier, an offset held as an
 * interval, and a template attribute that groups template names and attributes. The payload is
 * built either from Java values or by scanning parsed tagged objects. After parsing, checkParsed
 * validates any attributes against this operation and the request direction.
 * getKMIPDataTypeObjects emits the fields that are set, in a fixed order, for encoding. Every
 * getter returns null when its field is absent.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataInterval;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPRekeyRequest extends KMIPRequestPayload {

    // Static used to initialize the logger.
    private static Logger logger = Logger.getLogger(KMIPRekeyRequest.class.getName());

    // Protocol Object.
    private KMIPDataTextString uniqueIdentifier; // optional
    /**
     * Stored as an interval data object; getOffset unwraps it back to an Integer, or returns null
     * when absent.
     */
    private KMIPDataInterval offset; // optional
    private KMIPTemplateAttribute templateAttribute; // optional

    /**
     * Used to construct a Rekey Request Payload.
     */
    public KMIPRekeyRequest(String uniqueIdentifier, Integer offset, Name[] aTemplates, KMIPAttribute[] aAttributes) {
        // Null arguments leave their fields null, so they are left out of the encoded payload.
        if (uniqueIdentifier != null)
            this.uniqueIdentifier = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier);

        if (offset != null)
            this.offset = new KMIPDataInterval(KMIP.TAG_OFFSET, offset);

        // The template attribute is created when either array is non-null, even if the other is
        // null or both are empty. An empty array therefore still produces a template attribute
        // structure in getKMIPDataTypeObjects.
        if (aTemplates != null || aAttributes != null)
            templateAttribute = new KMIPTemplateAttribute(KMIP.TAG_TEMPLATE_ATTRIBUTE, aTemplates, aAttributes);
    }

    /**
     * Used to parse a Rekey Request Payload.
     */
    public KMIPRekeyRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException {

        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

        // Scans entries index through size - 1 in any order; for example, index 0 and size 3 read
        // three entries. The caller's index is unchanged.
        while (index < size) {

            KMIPDataTypeObject object = objects.get(index++);

            // Null entries are logged and skipped.
            if (object == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }

            int tag = object.getTag();

            switch (tag) {

            case KMIP.TAG_UNIQUE_IDENTIFIER:
                // Each field is assigned only when writeValue, given its current value, returns
                // true; the same guard is applied to all three tags.
                if (writeValue(this.uniqueIdentifier, tag))
                    this.uniqueIdentifier = object.getDataTextString(tag);
                break;

            case KMIP.TAG_OFFSET:
                if (writeValue(this.offset, tag))
                    this.offset = object.getDataInterval(tag);
                break;

            case KMIP.TAG_TEMPLATE_ATTRIBUTE:
                if (writeValue(templateAttribute, tag)) {
                    // The nested structure is parsed by KMIPTemplateAttribute using the shared
                    // context, which yields both template names and attributes.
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
     * No field is mandatory here. The only check runs on the attributes, and only when a template
     * attribute is present: Utilities.checkAttributes receives the Rekey operation code and the
     * request flag.
     */
    public void checkParsed() throws KMIPException {
        if (templateAttribute != null)
            Utilities.checkAttributes(getOperation(), isRequest(), templateAttribute.getAttributes());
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
     * Get Offset.
     */
    public Integer getOffset() {
        if (offset == null)
            return null;

        return offset.getValue();
    }

    /**
     * Get Template Names.
     */
    public Name[] getTemplateNames() throws KMIPException {
        // Returns null when no template attribute exists, and otherwise the names it holds.
        if (this.templateAttribute == null)
            return null;

        return this.templateAttribute.getTemplateNames();
    }

    /**
     * Get Attributes.
     */
    public KMIPAttribute[] getAttributes() throws KMIPException {
        if (this.templateAttribute == null)
            return null;

        return this.templateAttribute.getAttributes();
    }

    /*
     * Get a collection of KMIPDataTypeObject that go inside this payload. This method is mostly used to
     * encode the object for sending on the wire.
     */
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {

        ArrayList<KMIPDataTypeObject> objects = new ArrayList<KMIPDataTypeObject>();

        // Fields are emitted in a fixed order: identifier, offset, template attribute. Any field
        // that is not set is skipped.
        if (uniqueIdentifier != null)
            objects.add(uniqueIdentifier);

        if (offset != null)
            objects.add(offset);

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
        oneline.append("KMIPRekeyRequest");
        oneline.append(" { ");
        oneline.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIdentifier, ""));
        oneline.append(Utilities.getVariableValueAsString(KMIP.TAG_OFFSET, offset));
        // Here the template attribute is rendered from its encoded data object rather than from
        // its own one-line form, as the response classes do.
        if (templateAttribute != null) {
            oneline.append(Utilities.getVariableValueAsString(KMIP.TAG_TEMPLATE_ATTRIBUTE,
                    templateAttribute.getKMIPDataTypeObject()));
        }
        oneline.append(" } ");
        return oneline.toString();
    }
}
