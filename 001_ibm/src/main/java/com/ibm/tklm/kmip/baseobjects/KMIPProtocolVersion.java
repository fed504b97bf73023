package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Orders versions by major number first, then minor; equals and hashCode use both fields together.
 */
public class KMIPProtocolVersion implements Comparable<KMIPProtocolVersion>, KMIPProtocolObject {

	private static Logger logger = Logger.getLogger(com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion.class.getName());

	/**
	 * Major (R)
	 * <p>
	 * This field contains the major version number of the KMIP specification that the client or server
	 * supports.
	 * Minor (R)
	 * <p>
	 * This field contains the minor version number of the KMIP specification that the client or server
	 * supports.
	 */
	private KMIPDataInteger major;

	private KMIPDataInteger minor;

	/**
	 * 
	 * @param aMajor major version number.
	 * @param aMinor minor version number.
	 */
	public KMIPProtocolVersion(Integer aMajor, Integer aMinor) {
		// A null argument leaves the field unset, so a version built here can lack either number
		// until checkParsed or checkInput is called.
		if (aMajor != null) {
			major = new KMIPDataInteger(KMIP.TAG_PROTOCOL_VERSION_MAJOR, aMajor);
		}
		if (aMinor != null) {
			minor = new KMIPDataInteger(KMIP.TAG_PROTOCOL_VERSION_MINOR, aMinor);
		}
	}

	/**
	 * 
	 * @param context parsing context.
	 * @param struct structure holding the major and minor fields.
	 * @throws KMIPException if the structure or one of the fields is missing.
	 */
	public KMIPProtocolVersion(ParsingContext context, KMIPDataStruct struct) throws KMIPException {
		// A missing structure is reported with code 7; a missing major or minor field is reported
		// with code 4.
		if (struct == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText
					.getErrorStructureIsNull("KMIPText.FIELD_PROTOCOL_VERSION"));
		}
		ArrayList<KMIPDataTypeObject> values = struct.getValue();
		int index = 0;
		int size = 0;
		if (values != null ){
			size = values.size();
		}
		while (index < size) {
			KMIPDataTypeObject item = values.get(index++);
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = item.getTag();
			switch (tag) {
			case KMIP.TAG_PROTOCOL_VERSION_MAJOR:
				// Utilities.writeValue decides whether a repeated tag may overwrite a value
				// already read, so the first or the last occurrence can win depending on that
				// rule.
				if (Utilities.writeValue(major, tag)) {
					major = item.getDataInteger(tag);
				}
				break;
			case KMIP.TAG_PROTOCOL_VERSION_MINOR:
				if (Utilities.writeValue(minor, tag)) {
					minor = item.getDataInteger(tag);
				}
				break;
			// Unknown tags are passed to the configured handler, which may ignore them or throw,
			// depending on KMIPConfig.
			default:
				handleUnrecognized(context, item, KMIPText.getFieldName("KMIPText.FIELD_PROTOCOL_VERSION"));
			}
		}
		// Both fields are required after parsing, so a parsed instance always has a major and a
		// minor number.
		if (major == null) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_PROTOCOL_VERSION_MAJOR"));
		}
		if (minor == null) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_PROTOCOL_VERSION_MINOR"));
		}
	}

	/**
	 * 
	 * @return major value of the protocol version.
	 */
	public Integer getMajor() {
		if (major == null) {
			return null;
		}
		return major.getValue();
	}

	/**
	 * 
	 * @return minor value of the protocol version.
	 */
	public Integer getMinor() {
		if (minor == null) {
			return null;
		}
		return minor.getValue();
	}

	/**
	 * Major and minor objects go inside the Protocol Version (0x420069) structure.
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		// The structure is written with the major number before the minor number; a null field is
		// left out instead of being written empty.
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_PROTOCOL_VERSION);
		if (major != null) {
			struct.add(major);
		}
		if (minor != null) {
			struct.add(minor);
		}
		return struct;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPProtocolVersion");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PROTOCOL_VERSION_MAJOR, major, ""));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PROTOCOL_VERSION_MINOR, minor));
		sb.append(" } ");
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException if either field is unset, so call this only on fully
		// populated versions.
		return 5305643 + major.hashCode() + minor.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof KMIPProtocolVersion) {
			KMIPProtocolVersion p = (KMIPProtocolVersion) o;
			// Like hashCode, this dereferences major and minor without a null check.
			if (major.equals(p.major)) {
				return minor.equals(p.minor);
			}
			return false;
		}
		return false;
	}

	/**
	 * @param o
	 * @return 1 if greater than o, -1 if less than o, 0 if same.
	 */
	public int compareTo(KMIPProtocolVersion o) {
		if (o == null) {
			throw new NullPointerException("Protocol version to compare against is null");
		}
		// The getters unbox Integer values, so a null major or minor on either side throws
		// NullPointerException.
		if (this.getMajor() > o.getMajor()) {
			return 1;
		} else if (this.getMajor() < o.getMajor()) {
			return -1;
		} else {
			if (this.getMinor() > o.getMinor()) {
				return 1;
			} else if (this.getMinor() < o.getMinor()) {
				return -1;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Reports the same missing-field checks as checkParsed, but as an unchecked
	 * IllegalArgumentException for callers building outgoing requests.
	 */
	@Override
	public void checkInput() throws IllegalArgumentException
	{
		try{
			checkParsed();
		}catch(KMIPException e){
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	@Override
	public void checkParsed() throws KMIPException
	{
		if(major == null){			
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_PROTOCOL_VERSION_MAJOR"));
		}
		if(minor == null){			
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_PROTOCOL_VERSION_MINOR"));
		}
	}
	
	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) 
			throws KMIPException
	{
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}
}
