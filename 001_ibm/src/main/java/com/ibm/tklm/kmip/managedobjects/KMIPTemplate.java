/*
 * Models a KMIP template managed object, which holds an ordered list of attributes and an optional
 * unique identifier. Attributes come either from a caller's list, copied into a new list, or from
 * a parsed struct, where each attribute child goes through the configured attribute parser. An
 * absent or empty input leaves the list null; getAttributes then reports null and checkParsed
 * rejects the template. getKMIPDataTypeObject writes the attributes back in the same order.
 */
package com.ibm.tklm.kmip.managedobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPTemplate extends KMIPManagedObject {
	private static Logger logger = Logger.getLogger(KMIPTemplate.class.getName());

	/**
	 * Null until an attribute is added; no constructor leaves it as an empty list.
	 */
	private ArrayList<KMIPAttribute> attributes;

	public KMIPTemplate() throws KMIPException {
		super(KMIP.OBJECT_TYPE_TEMPLATE);
	}

	public KMIPTemplate(ArrayList<KMIPAttribute> aAttributes) throws KMIPException {
		super(KMIP.OBJECT_TYPE_TEMPLATE);

		// The copy keeps later changes to the caller's list out of this template. A null or empty
		// input leaves attributes null.
		if (aAttributes != null && aAttributes.size() > 0) {
			attributes = new ArrayList<KMIPAttribute>();
			attributes.addAll(aAttributes);
		}
	}

	public KMIPTemplate(String uuid, ArrayList<KMIPAttribute> aAttributes) throws KMIPException {
		super(KMIP.OBJECT_TYPE_TEMPLATE);
		uniqueIdentifier = uuid;

		if (aAttributes != null && aAttributes.size() > 0) {
			attributes = new ArrayList<KMIPAttribute>();
			attributes.addAll(aAttributes);
		}
	}

	public KMIPTemplate(ParsingContext context, KMIPDataStruct template)
			throws KMIPException {
		super(KMIP.OBJECT_TYPE_TEMPLATE);

		setTemplate(context, template);
	}

	public KMIPTemplate(String aUniqueIdentifier, ParsingContext context,
			KMIPDataStruct template) throws KMIPException {
		super(KMIP.OBJECT_TYPE_TEMPLATE);
		uniqueIdentifier = aUniqueIdentifier;

		setTemplate(context, template);
	}

	private void setTemplate(ParsingContext context,
			KMIPDataStruct template) throws KMIPException {
		// A null struct yields a template with no attributes rather than an error, and checkParsed
		// reports it later.
		if (null == template) {
			return;
		}

		if (template.getTag() != KMIP.TAG_TEMPLATE) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					Messages.getString("KMIPTemplate.2")); //$NON-NLS-1$
		}

		ArrayList<KMIPDataTypeObject> values = template.getValue();
		KMIPAttributeParser parser = null;

		int index = 0;
		// A null child list counts as empty, so a template struct with no children also parses
		// without error.
		int size = values == null ? 0 : values.size();
		while (index < size) {
			KMIPDataTypeObject element = values.get(index++);
			if (element == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = element.getTag();
			switch (tag) {
			case KMIP.TAG_ATTRIBUTE:
				// The list and the parser are created together on the first attribute, so parser
				// is set whenever parseAttribute runs.
				if (attributes == null) {
					attributes = new ArrayList<KMIPAttribute>();
					parser = KMIPConfig.getInstance().getAttributeParser(context);
				}
				attributes.add(parser.parseAttribute(context, element
						.getDataStruct(tag)));
				break;
			default:
				KMIPConfig config = KMIPConfig.getInstance();
				config.ignoreUnknownFields(context, element, KMIPText.getFieldName("KMIPText.FIELD_TEMPLATE")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Returns a new array holding the current attributes in order, or null when there are none, so
	 * callers must test for null rather than a zero length.
	 */
	public KMIPAttribute[] getAttributes() throws NullPointerException,
			KMIPException {
		if (attributes == null || attributes.size() == 0) {
			return null;
		}
		KMIPAttribute[] result = new KMIPAttribute[attributes.size()];
		for (int i = 0; i < attributes.size(); i++) {
			result[i] = attributes.get(i);
		}
		return result;
	}

	@Override
	public KMIPDataStruct getKMIPDataTypeObject() throws KMIPException {
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_TEMPLATE);

		// With no attributes the struct is written with no children.
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				struct.add(attributes.get(i).getAttributeStruct());
			}
		}
		return struct;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.getString("KMIPTemplate.4")); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$

		if (uniqueIdentifier != null) {
			sb.append(KMIPText.getFieldName("KMIPText.FIELD_UNIQUE_IDENTIFIER")); //$NON-NLS-1$
			sb.append(": "); //$NON-NLS-1$
			sb.append(uniqueIdentifier);
		}
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				// The first attribute, when no identifier was written before it, is formatted with
				// the extra empty-string argument; every later attribute uses the two-argument
				// form.
				if (i == 0 && uniqueIdentifier == null) {
					sb.append(Utilities.getVariableValueAsString(
							KMIP.TAG_ATTRIBUTE,
							attributes.get(i).getAttributeStruct(), "")); //$NON-NLS-1$
				} else {
					sb.append(Utilities
							.getVariableValueAsString(
									KMIP.TAG_ATTRIBUTE,
									attributes.get(i).getAttributeStruct()));
				}
			}
		}
		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}

	@Override
	public void checkParsed() throws KMIPException {
		// Fails when no attributes were given or parsed. Otherwise each attribute checks itself,
		// and a null entry is only logged, not rejected.
		if (attributes == null || attributes.size() == 0) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					Messages.getString("KMIPTemplate.3")); //$NON-NLS-1$
		}
		for (int i = 0; i < attributes.size(); i++) {
			KMIPAttribute attr = attributes.get(i);
			if (attr != null) {
				attr.checkParsed();
			} else {
				logger.error("Attribute is null"); //$NON-NLS-1$
			}
		}
	}

}
