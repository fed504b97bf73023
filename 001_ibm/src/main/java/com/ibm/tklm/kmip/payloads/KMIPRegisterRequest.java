/*
 * Models the request payload of the register operation: an object type, a template attribute and
 * the managed object to be stored. During parsing, the loop collects the object type and template
 * attribute but only sets aside the raw structure of the managed object. After the loop, that
 * structure goes to the configured managed-object parser together with the object type, so the two
 * items may arrive in either order. checkParsed then enforces presence rules and runs the managed
 * object's own check. getKMIPDataTypeObjects returns type, template attribute and managed object
 * in that order.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPTemplateAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.parser.KMIPManagedObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPRegisterRequest extends KMIPRequestPayload {

    private static Logger logger = Logger
            .getLogger(KMIPRegisterRequest.class.getName());

    // request
    private KMIPDataEnumeration objectType;

    private KMIPTemplateAttribute templateAttribute;

    /**
     * Stays null until a constructor sets it. The parsing constructor fills it only after all
     * items have been read.
     */
    private KMIPManagedObject managedObject = null;

    /**
     * @param aCryptoObjectType
     * @param templates
     * @param attributes
     * @param co
     */
    public KMIPRegisterRequest(Integer aCryptoObjectType,
            Name[] templates, KMIPAttribute[] attributes,
            KMIPManagedObject co) {

        if (aCryptoObjectType != null) {
            objectType = new KMIPDataEnumeration(KMIP.TAG_OBJECT_TYPE,
                    aCryptoObjectType);
        }

        // Unlike the optional fields, the template attribute is always created here, even when
        // both arrays are null. A payload built this way therefore never fails the null-template
        // check.
        templateAttribute = new KMIPTemplateAttribute(
                KMIP.TAG_TEMPLATE_ATTRIBUTE, templates, attributes);

        managedObject = co;
    }

    /**
     * Creates a Register Request object from the given values.
     * 
     * @param context
     * @param values
     * @param index
     * @param length
     */
    public KMIPRegisterRequest(ParsingContext context,
            ArrayList<KMIPDataTypeObject> values, int index, int length)
            throws KMIPException {

        logger.debug(KMIPText.getPayloadParsingLogText(getOperation(), isRequest()));

        // Holds the raw managed-object structure found in the loop until the object type is known.
        KMIPDataStruct managedObjectStruct = null;

        while (index < length) {
            KMIPDataTypeObject item = values.get(index++);

            if (item == null) {
                logger.debug(KMIPText.getParsedObjectIsNullText());
                continue;
            }

            int objTag = item.getTag();

            switch (objTag) {
            // object type
            case KMIP.TAG_OBJECT_TYPE: {
                // Fields are replaced only when the inherited writeValue check returns true for
                // the current value and tag.
                if (writeValue(objectType, objTag)) {
                    objectType = item.getDataEnum(objTag);
                }
                break;
            }
            // template attribute
            case KMIP.TAG_TEMPLATE_ATTRIBUTE: {
                if (writeValue(templateAttribute, objTag)) {
                    templateAttribute = new KMIPTemplateAttribute(context,
                            item.getDataStruct(objTag));
                }
                break;
            }
            // managed object tags; parsed after the loop once the object type is known
            case KMIP.TAG_CERTIFICATE:
            case KMIP.TAG_OPAQUE_OBJECT:
            case KMIP.TAG_PRIVATE_KEY:
            case KMIP.TAG_PUBLIC_KEY:
            case KMIP.TAG_SECRET_DATA:
            case KMIP.TAG_SPLIT_KEY:
            case KMIP.TAG_SYMMETRIC_KEY:
            case KMIP.TAG_TEMPLATE:
            	// managedObject is still null throughout the loop, so this check sees the same
            	// null value for every managed-object item. It is given a message key where the
            	// other cases pass the tag.
            	if (writeValue(managedObject,
                        Messages.getString("KMIPRegisterRequest.5"))) { //$NON-NLS-1$
                    managedObjectStruct = item.getDataStruct(objTag);
                }
            	break;
            default: {
                // Tags that are neither payload fields nor managed-object kinds go to the
                // inherited handler for unrecognised items.
                handleUnrecognized(context, item);
                break;
            }
            }
        }
        // Parsing is deferred to this point so the object type is available whichever order the
        // items came in. The parser comes from the shared KMIPConfig instance for this context.
        if (managedObjectStruct != null) {

            KMIPManagedObjectParser managedObjectParser = KMIPConfig
                    .getInstance().getManagedObjectParser(context);
            managedObject = managedObjectParser
                    .parseManagedObject(context, objectType.getValue(), null,
                            managedObjectStruct);
        }
    }

    /**
     * Verifies that all required fields have been set; throws an error
     * otherwise
     * 
     * @throws KMIPException
     */
    @Override
    public void checkParsed() throws KMIPException {

        // Checks run in a fixed order. If both template attribute and managed object are missing,
        // an IllegalArgumentException is raised instead of a KMIPException. Otherwise a missing
        // template attribute, then a missing object type, raises a KMIPException with the
        // invalid-field reason.
        if (templateAttribute == null && managedObject == null) {
            throw new IllegalArgumentException(
                    Messages.getString("KMIPRegisterRequest.0")); //$NON-NLS-1$
        }

        if (templateAttribute == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
                    .getErrorFieldIsNull("KMIPText.FIELD_TEMPLATE_ATTRIBUTE")); //$NON-NLS-1$
        }

        if (objectType == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
                    .getErrorFieldIsNull("KMIPText.FIELD_OBJECT_TYPE")); //$NON-NLS-1$
        }

        KMIPAttribute[] attributes = templateAttribute.getAttributes();

        // With a template attribute present, the request still needs at least one of template
        // names, attributes or a managed object.
        if (templateAttribute.getTemplateNames() == null
                && attributes == null && managedObject == null) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD,
                    Messages.getString("KMIPRegisterRequest.7")); //$NON-NLS-1$
        }

        // Attributes are validated against the register operation and request direction, and then
        // the managed object's own check runs last.
        Utilities.checkAttributes(getOperation(), isRequest(), attributes);

        if (managedObject != null) {
            managedObject.checkParsed();
        }
    }

    public Integer getObjectType() {
        if (objectType == null) {
            return null;
        }
        return objectType.getValue();
    }

    public Name[] getTemplateNames() throws KMIPException {
        if (templateAttribute == null) {
            return null;
        }
        return templateAttribute.getTemplateNames();
    }

    public KMIPAttribute[] getAttributes() throws KMIPException {
        if (templateAttribute == null) {
            return null;
        }
        return templateAttribute
                .getAttributes();
    }

    /**
     * Returns the stored object itself, or null if none was given or parsed.
     */
    public KMIPManagedObject getManagedObject() throws KMIPException {
        return managedObject;
    }

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects()
            throws KMIPException {

        ArrayList<KMIPDataTypeObject> list = new ArrayList<KMIPDataTypeObject>();

        if (objectType != null) {
            list.add(objectType);
        }

        if (templateAttribute != null) {
            list.add(templateAttribute.getKMIPDataTypeObject());
        }

        if (managedObject != null) {
            list.add(managedObject.getKMIPDataTypeObject());
        }

        return list;
    }

    @Override
    public int getOperation() {
        return KMIP.OPERATION_REGISTER;
    }

    @Override
    public String toOnelineString() {

        StringBuilder sb = new StringBuilder();

        sb.append("KMIPRegisterRequest");
        sb.append(" { ");

        sb.append(Utilities.getVariableValueAsString(KMIP.TAG_OBJECT_TYPE,
                objectType, ""));

        if (templateAttribute != null) {
            sb.append(templateAttribute
                    .toOnelineString());
        }

        if (managedObject != null) {
            // A KMIPException while resolving the managed object's tag or data is logged and
            // replaced by fixed placeholder text. The exception is not propagated, and the closing
            // brace is still appended.
            try {
                int tag = managedObject.getTagFromObjectType();
                sb.append(Utilities.getVariableValueAsString(tag,
                        managedObject.getKMIPDataTypeObject()));
            } catch (KMIPException kmipEx) {
                logger.error(MessageFormat.format("Error: {0}", kmipEx.getMessage())); //$NON-NLS-1$
                sb.append("{ Error getting String representation of Managed Object }");
            }

        }

        sb.append(" } ");

        return sb.toString();
    }

}
