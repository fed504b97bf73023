/*
 * Holds one extension information entry: a required name text string plus an optional integer tag
 * and integer type, each under its own numeric tag. Parsing checks the structure's own tag,
 * refuses a structure with no children, assigns children by tag, passes unknown ones to
 * KMIPConfig, and finally requires a name. Unlike the other classes here, it extends nothing and
 * defines its own handleUnrecognized. Setters replace the wrapped items directly, and
 * getKMIPDataTypeObject writes name, tag and type in that order under the structure tag 4325540.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPv11ExtensionInformation {

	
	private static Logger logger = Logger
			.getLogger(KMIPv11ExtensionInformation.class.getName());

	protected KMIPDataTextString extensionName;
	protected KMIPDataInteger extensionTag;
	protected KMIPDataInteger extensionType;

	/**
	 * The name is wrapped whatever the argument is; only the tag and type are skipped when null.
	 */
	public KMIPv11ExtensionInformation(String aExtensionName, Integer aExtensionTag, Integer aExtensionType) throws KMIPException {
			extensionName = new KMIPDataTextString(4325541, aExtensionName);
			if (aExtensionTag != null)
				extensionTag = new KMIPDataInteger(4325542, aExtensionTag);
			if (aExtensionType != null)
				extensionType = new KMIPDataInteger(4325543, aExtensionType);
	}

	public KMIPv11ExtensionInformation(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		if (struct == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorStructureIsNull("KMIPText.FIELD_KEY_WRAPPING_DATA"));
		}
		// A structure with any other tag is rejected, with that tag shown in hex in the message.
		if (struct.getTag() != 4325540)
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					MessageFormat
							.format("The Extension Information tag is incorrect: {0}",
									Utilities.intToHex(struct.getTag())));
		
		ArrayList<KMIPDataTypeObject> v = struct.getValue();
		int size = 0;
		int index = 0;
		KMIPDataTypeObject o;
		int tag;
		if (v != null)
			size = v.size();
		// A null or empty child list fails here, before the loop and the name check below are
		// reached.
		if (size == 0)
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_KEY_WRAPPING_DATA"));
		logger.debug("Parsing a KMIPExtensionInformation structure");
		while (index < size) {
			o = v.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			tag = o.getTag();
			// A repeated child replaces its field only when Utilities.writeValue allows it for the
			// current value and tag.
			switch (tag) {
			case 4325541:
				if (Utilities.writeValue(extensionName, tag))
					extensionName = o.getDataTextString(tag);
				break;
			case 4325542:
				if (Utilities.writeValue(extensionTag, tag))
					extensionTag = o.getDataInteger(tag);
				break;
			case 4325543:
				if (Utilities.writeValue(extensionType, tag))
					extensionType = o.getDataInteger(tag);
				break;
			default:
				handleUnrecognized(context, o);
			}
		}
		// The name is checked after the loop, so it may appear at any position among the children;
		// the tag and type stay optional.
		if ( extensionName == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorFieldIsNull("Extension Name"));

		}
	}
	
	public KMIPDataTextString getExtensionName()  {
		return extensionName;
	}

	public void setExtensionName(KMIPDataTextString extensionName) {
		this.extensionName = extensionName;
	}
	
	public KMIPDataInteger getExtensionTag()  {
		return extensionTag;
	}

	public void setExtensionTag(KMIPDataInteger extensionTag) {
		this.extensionTag = extensionTag;
	}
	
	public KMIPDataInteger getExtensionType()  {
		return extensionType;
	}

	public void setExtensionType(KMIPDataInteger extensionType) {
		this.extensionType = extensionType;
	}
	
	
	/**
	 * Returns the concrete KMIPDataStruct type; null fields are passed to add as they are.
	 */
	public KMIPDataStruct getKMIPDataTypeObject() {
		KMIPDataStruct s = new KMIPDataStruct(4325540);
		
		s.add(extensionName);
		s.add(extensionTag);
		s.add(extensionType);
		return s;
	}
	
	/**
	 * Leaves the handling of an unknown child to the shared KMIPConfig instance, passing the
	 * context and the label Extension Information.
	 */
	protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject o) throws KMIPException {	
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, o, "Extension Information");
	}

}
