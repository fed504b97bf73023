/*
 * Holds a KMIP template-attribute structure: a tag chosen by the caller or read from the parsed
 * struct, an optional list of Name template names and an optional list of KMIPAttribute values.
 * Instances are built directly from arrays or lists, which flow through the addTemplateName and
 * addAttribute methods, or by parsing a KMIPDataStruct with the configured attribute parser.
 * getKMIPDataTypeObject turns the two lists back into a struct under the same tag, and toString
 * renders that struct, falling back to a one-line form. Both lists start null and are created only
 * when the first element arrives.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPTemplateAttribute implements KMIPProtocolObject {

	private static Logger logger = Logger.getLogger(KMIPTemplateAttribute.class.getName());

	/**
	 * Outer tag of the structure; it is written as the struct tag on output and selects the label
	 * in getTemplateAttributeString.
	 */
	private int tag;

	private ArrayList<Name> templateNames;

	private ArrayList<KMIPAttribute> attributes;

	/**
	 * 
	 * @param aTag parent tag value.
	 * @param aTemplateNames array of Name elements.
	 * @param aAttributes array of KMIPAttribute.
	 */
	public KMIPTemplateAttribute(int aTag, Name[] aTemplateNames, KMIPAttribute[] aAttributes) {
		tag = aTag;
		addTemplateName(aTemplateNames);
		addAttribute(aAttributes);
	}

	public KMIPTemplateAttribute(int aTag, ArrayList<Name> aTemplateNames, ArrayList<KMIPAttribute> aAttributes) throws KMIPException {
		tag = aTag;
		addTemplateName(aTemplateNames);
		addAttribute(aAttributes);
	}

	/**
	 * 
	 * @param context
	 * @param struct
	 * @throws KMIPException
	 */
	public KMIPTemplateAttribute(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		if (struct == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
					.getErrorStructureIsNull("KMIPText.FIELD_TEMPLATE_ATTRIBUTE"));
		}
		// Keep the incoming tag so the same kind of template attribute is written back out by
		// getKMIPDataTypeObject.
		tag = struct.getTag();
		ArrayList<KMIPDataTypeObject> values = struct.getValue();
		int index = 0;
		int size = 0;
		if (values != null) {
			size = values.size();
		}
		KMIPAttributeParser attributeParser = null;
		while (index < size) {
			KMIPDataTypeObject item = values.get(index++);
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			switch (item.getTag()) {
			case KMIP.TAG_ATTRIBUTE:
				// The attribute parser is fetched once, together with the list, and reused for
				// every later attribute item.
				if (attributes == null) {
					attributes = new ArrayList<KMIPAttribute>();
					attributeParser = KMIPConfig.getInstance().getAttributeParser(context);
				}
				KMIPAttribute attr = attributeParser.parseAttribute(context, item.getDataStruct(tag));
				attributes.add(attr);
				break;
			case KMIP.TAG_NAME:
				if (templateNames == null) {
					templateNames = new ArrayList<Name>();
				}
				// Unlike attributes, a parser is fetched again for every Name item, and the result
				// of parsing the value as "Name" is cast to Name.
				KMIPAttributeParser parser = KMIPConfig.getInstance().getAttributeParser(context);
				Name nameValue = (Name) parser.parseAttributeValue(context, "Name", item.getDataStruct(tag));
				templateNames.add(nameValue);
				break;
			// Unknown child tags go to handleUnrecognized, which hands them to
			// KMIPConfig.ignoreUnknownFields.
			default:
				handleUnrecognized(context, item, KMIPText.getFieldName("KMIPText.FIELD_TEMPLATE_ATTRIBUTE"));
			}
		}
	}

	/**
	 * 
	 * @param aTemplateNames
	 */
	public void addTemplateName(ArrayList<Name> aTemplateNames) {
		// Each element is passed on singly to the varargs overload, so nulls are skipped and tags
		// are set there.
		if ((aTemplateNames != null) && (aTemplateNames.size() > 0)) {
			for (int i=0; i<aTemplateNames.size(); i++) {
				addTemplateName(aTemplateNames.get(i));
			}
		}
	}

	/**
	 * 
	 * @param aTemplateNames
	 */
	public void addTemplateName(Name... aTemplateNames) {
		// A null or empty argument leaves templateNames untouched, possibly still null.
		if ((aTemplateNames != null) && (aTemplateNames.length > 0)) {
			if (templateNames == null) {
				templateNames = new ArrayList<Name>(aTemplateNames.length);
			}
			for (int i=0; i<aTemplateNames.length; i++) {
				if (aTemplateNames[i] != null) {
					Name name = aTemplateNames[i];
					// Sets the tag on the caller's own Name object, so it serializes under
					// TAG_NAME whatever tag it had before.
					name.setTag(KMIP.TAG_NAME);
					templateNames.add(name);
				}
			}
		}
	}

	public void addAttribute(ArrayList<KMIPAttribute> aAttributes) throws KMIPException {
		// Delegates element by element to the varargs overload, which drops null entries.
		if ((aAttributes != null) && (aAttributes.size() > 0)) {
			for (int i=0; i<aAttributes.size(); i++) {
				addAttribute(aAttributes.get(i));
			}
		}
	}

	/**
	 * 
	 * @param aAttributes
	 */
	public void addAttribute(KMIPAttribute... aAttributes) {
		if ((aAttributes != null) && (aAttributes.length > 0)) {
			if (attributes == null) {
				attributes = new ArrayList<KMIPAttribute>(aAttributes.length);
			}
			for (int i=0; i<aAttributes.length; i++) {
				if (aAttributes[i] != null) {
					attributes.add(aAttributes[i]);
				}
			}
		}
	}

	public Name[] getTemplateNames() throws KMIPException {
		// Returns null rather than an empty array when no names are held, so callers must check
		// for null.
		if ((templateNames == null) || (templateNames.size() == 0)) {
			return null;
		}
		Name[] names = new Name[templateNames.size()];
		for (int i=0; i<names.length; i++) {
			names[i] = templateNames.get(i);
		}
		return names;
	}

	public KMIPAttribute[] getAttributes() throws KMIPException {
		// Same null rule as getTemplateNames; the array holds the same attribute objects, not
		// copies of them.
		if ((attributes == null) || (attributes.size() == 0)) {
			return null;
		}
		KMIPAttribute[] attrs = new KMIPAttribute[attributes.size()];
		for (int i=0; i<attrs.length; i++) {
			attrs[i] = attributes.get(i);
		}
		return attrs;
	}

	public KMIPDataStruct getKMIPDataTypeObject() {
		KMIPDataStruct struct = new KMIPDataStruct(tag);
		// Names are always written before attributes, so input that interleaved Name and Attribute
		// items comes back regrouped.
		if (templateNames != null) {
			for (int i=0; i<templateNames.size(); i++) {
				struct.add(templateNames.get(i).getKMIPData());
			}
		}
		if (attributes != null) {
			for (int i=0; i<attributes.size(); i++) {
				struct.add(attributes.get(i).getAttributeStruct());
			}
		}
		return struct;
	}

	private String getTemplateAttributeString(int tag) {
		switch (tag) {
		case KMIP.TAG_COMMON_TEMPLATE_ATTRIBUTE:
			return Messages.getString("KMIPTemplateAttribute.3");
		case KMIP.TAG_PRIVATE_KEY_TEMPLATE_ATTRIBUTE:
			return Messages.getString("KMIPTemplateAttribute.4");
		case KMIP.TAG_PUBLIC_KEY_TEMPLATE_ATTRIBUTE:
			return Messages.getString("KMIPTemplateAttribute.5");
		case KMIP.TAG_TEMPLATE_ATTRIBUTE:
			return Messages.getString("KMIPTemplateAttribute.2");
		default:
			// Any other tag is reported by its hex value inside the formatted message.
			return MessageFormat.format(Messages.getString("KMIPTemplateAttribute.6"), Utilities.intToHex(tag));
		}
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPTemplateAttribute");
		sb.append(" (");
		sb.append(getTemplateAttributeString(tag));
		sb.append(")");
		sb.append(" { ");
		if (templateNames != null) {
			for (int i=0; i<templateNames.size(); i++) {
				if ( i == 0) {
					sb.append(Utilities.getVariableValueAsString(
							KMIP.TAG_NAME, templateNames.get(i).getKMIPData(), ""));
				} else {
					sb.append(Utilities.getVariableValueAsString(
							KMIP.TAG_NAME, templateNames.get(i).getKMIPData()));
				}
			}
		}
		if (attributes != null) {
			for (int i=0; i<attributes.size(); i++) {
				// Only the very first entry printed uses the form with the trailing empty string;
				// because this test checks templateNames for null rather than for empty, an empty
				// but non-null name list means no entry uses that form.
				if ((templateNames == null) && (i == 0)) {
					sb.append(Utilities.getVariableValueAsString(
							KMIP.TAG_ATTRIBUTE, attributes.get(i).getAttributeStruct(), ""));
				} else {
					sb.append(Utilities.getVariableValueAsString(
							KMIP.TAG_ATTRIBUTE, attributes.get(i).getAttributeStruct()));
				}
			}
		}
		sb.append(" } ");
		return sb.toString();
	}

	/**
	 * @return formatted string with appropriate new line characters.
	 */
	public String toString(int level) {
		try {
			// Any exception from formatting is logged at debug level and the one-line form is
			// returned instead, so toString does not throw from here.
			return Utilities.formatKMIPDataTypeObjectOutput(this.getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.debug(Messages.getString("KMIPTemplateAttribute.14"), e);
			return toOnelineString();
		}
	}

	@Override
	public String toString() {
		return toString(0);
	}

	@Override
	public void checkInput() throws IllegalArgumentException {
		
	}

	@Override
	public void checkParsed() throws KMIPException {

	}
	
	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) 
			throws KMIPException
	{
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}
}
