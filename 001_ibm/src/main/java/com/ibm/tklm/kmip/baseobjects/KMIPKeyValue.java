/*
 * Holds a KMIP key value: the key material as an octet string or a structure, plus optional
 * attributes. It is built either from given material or by parsing a range of items, in which case
 * a structured material is further parsed into transparent key material using the format and
 * compression types the caller passes in. getKeyLength derives a bit length from octet-string
 * material only. getKMIPDataTypeObject serializes the material followed by each attribute.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Class KeyValue.
 * 
 */
public class KMIPKeyValue implements KMIPProtocolObject {

	private static Logger logger = Logger.getLogger(KMIPKeyValue.class
			.getName());

	private KMIPDataTypeObject keyMaterial;

	private KMIPTransparentKeyMaterial transparentKeyMaterial;

	/**
	 * Set only by the parsing constructor; the material-based constructors leave it at 0.
	 */
	private int keyFormatType;

	private Integer keyCompressionType;

	private ArrayList<KMIPAttribute> attributes;

	public KMIPKeyValue(KMIPDataTypeObject aKeyMaterial,
			KMIPAttribute... aAttributes) throws KMIPException {
		setValues(aKeyMaterial, aAttributes);
	}

	/**
	 * Only the material's data object is kept. transparentKeyMaterial stays null in this path, so
	 * getTransparentKeyMaterial returns null for values built here.
	 */
	public KMIPKeyValue(KMIPTransparentKeyMaterial aKeyMaterial,
			KMIPAttribute... aAttributes) throws KMIPException {

		setValues(aKeyMaterial.getKMIPDataTypeObject(), aAttributes);

	}

	private void setValues(KMIPDataTypeObject aKeyMaterial,
			KMIPAttribute... aAttributes) throws KMIPException {
		this.keyMaterial = aKeyMaterial;
		// key material is always stored under the key material tag
		if (this.keyMaterial != null
				&& keyMaterial.getTag() != KMIP.TAG_KEY_MATERIAL) {
			// A wrong tag is logged as an error, and the passed object itself is retagged in
			// place, so the caller's instance changes too.
			logger.error(MessageFormat.format(
					Messages.getString("KMIPKeyValue.1"), //$NON-NLS-1$
					Integer.valueOf(keyMaterial.getTag())));
			keyMaterial.setTag(KMIP.TAG_KEY_MATERIAL);
		}
		// With no attributes the list stays null, so getAttributes returns null rather than an
		// empty array.
		if (aAttributes != null && aAttributes.length > 0) {
			attributes = new ArrayList<KMIPAttribute>(aAttributes.length);
			for (int i = 0; i < aAttributes.length; i++) {
				attributes.add(aAttributes[i]);
			}
		}
	}

	/**
	 * Reads items from index up to, but not including, size, so size is an end position, not a
	 * count.
	 */
	public KMIPKeyValue(ParsingContext context,
			ArrayList<KMIPDataTypeObject> items, int index, int size,
			int aKeyFormatType, Integer aKeyCompressionType)
			throws KMIPException {

		logger.debug(Messages.getString("KMIPKeyValue.3"));  //$NON-NLS-1$

		// Created in the same branch as the attribute list, so it is non-null whenever the list
		// is.
		KMIPAttributeParser attributeParser = null;

		while (index < size) {
			KMIPDataTypeObject item = items.get(index++);
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = item.getTag();

			switch (tag) {

			case KMIP.TAG_KEY_MATERIAL:
				if (Utilities.writeValue(keyMaterial, tag)) {
					keyMaterial = item;

				}
				break;
			case KMIP.TAG_ATTRIBUTE:
				if (attributes == null) {
					attributes = new ArrayList<KMIPAttribute>();
					attributeParser = KMIPConfig.getInstance().getAttributeParser(context);
				}

				attributes.add(attributeParser.parseAttribute(context, item
						.getDataStruct(tag)));

				break;
			default:
				// handleUnrecognized is empty in this class, so unknown fields are dropped without
				// any logging.
				handleUnrecognized(context, item,
						KMIPText.getFieldName("KMIPText.FIELD_KEY_VALUE"));
				break;
			}
		}
		// Assigned after the loop, and needed by the transparent material parse just below.
		this.keyFormatType = aKeyFormatType;
		this.keyCompressionType = aKeyCompressionType;

		// structured key material is transparent key material
		if (this.keyMaterial != null && this.keyMaterial.getType() == KMIPDataTypeObject.TYPE_STRUCTURE) {
			transparentKeyMaterial = KMIPTransparentKeyMaterial.parse(context,
					(KMIPDataStruct) this.keyMaterial, this.keyFormatType,
					this.keyCompressionType);
		}
	}


	public KMIPDataTypeObject getkeyMaterial() {
		return this.keyMaterial;
	}

	// may return a null value
	public KMIPTransparentKeyMaterial getTransparentKeyMaterial()
			throws KMIPException {
		return this.transparentKeyMaterial;
	}

	public KMIPAttribute[] getAttributes() throws KMIPException {
		if (this.attributes == null) {
			return null;
		}
		KMIPAttribute[] result = new KMIPAttribute[attributes.size()];
		for (int i = 0; i < this.attributes.size(); i++) {
			result[i] = this.attributes.get(i);
		}
		return result;
	}

	public Integer getKeyLength() {
		// Converts bytes to bits, so 32 bytes give 256. Structured material or a null byte array
		// gives null.
		if (this.keyMaterial != null
				&& this.keyMaterial.getType() == KMIPDataTypeObject.TYPE_OCTET_STRING) {
			byte[] keyMat = ((KMIPDataOctetString) this.keyMaterial).getValue();
			if (keyMat != null) {
				return keyMat.length * 8;
			}
		}
		return null;
	}

	public KMIPDataStruct getKMIPDataTypeObject() {
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_KEY_VALUE);

		// The material comes first, then each attribute structure in insertion order.
		struct.add(this.keyMaterial);

		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				struct.add(attributes.get(i).getAttributeStruct());
			}
		}
		return struct;
	}

	@Override
	public void checkInput() throws IllegalArgumentException {
	}

	@Override
	public void checkParsed() throws KMIPException {
		if (keyMaterial == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_KEY_MATERIAL"));
		}

	}

	@Override
	public void handleUnrecognized(ParsingContext context,
			KMIPDataTypeObject unknown, String object) throws KMIPException {
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPKeyValue"); //$NON-NLS-1$
		sb.append(" { "); //$NON-NLS-1$
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_KEY_MATERIAL,
				this.keyMaterial, ""));
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ATTRIBUTE, attributes.get(i).getAttributeStruct()));
			}
		}

		sb.append(" } "); //$NON-NLS-1$
		return sb.toString();
	}
	
	@Override
	public String toString(){
		return toString(0);
	}
	
	public String toString(int level){
		// On any exception while serializing or formatting, logs the error and falls back to
		// toOnelineString.
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.error(Messages.getString("KMIPKeyValue.10"), e); //$NON-NLS-1$
			return this.toOnelineString();
		}
	}
}
