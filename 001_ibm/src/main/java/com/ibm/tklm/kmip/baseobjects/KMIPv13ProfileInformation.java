/*
 * Holds one profile entry, a profile name enumeration with an optional server URI and port, and
 * converts it to and from a KMIP structure with tag 4325611. The value constructor wraps only
 * non-null arguments. The parsing constructor walks the children of a structure, storing the three
 * known tags and handing any others to KMIPConfig. checkParsed makes the profile name mandatory
 * and checkInput reports that check as an IllegalArgumentException. toString formats the structure
 * from getKMIPDataTypeObject and falls back to the one-line form if that fails.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPv13ProfileInformation implements KMIPProtocolObject {
	private static Logger logger = Logger.getLogger(KMIPv13ProfileInformation.class.getName());

	protected KMIPDataEnumeration profileName;
	protected KMIPDataTextString serverURI;
	protected KMIPDataInteger serverPort;

	/**
	 * No argument is required here; a profile built without a name is rejected only when
	 * checkParsed or checkInput is called.
	 */
	public KMIPv13ProfileInformation(Integer aProfileName, String aServerURI, Integer aServerPort) {
		if (aProfileName != null)
			profileName = new KMIPDataEnumeration(4325612, aProfileName);
		if (aServerURI != null) 
			serverURI = new KMIPDataTextString(4325613, aServerURI);		
		if (aServerPort != null) 
			serverPort = new KMIPDataInteger(4325614, aServerPort);		
	}

	/**
	 * Fields start null. Only tags 4325612 (name), 4325613 (URI) and 4325614 (port) are stored,
	 * each only when Utilities.writeValue allows it for the field's current value.
	 */
	public KMIPv13ProfileInformation(ParsingContext context, KMIPDataTypeObject c) throws KMIPException {

		// A null or non-structure input fails with REASON_INVALID_FIELD; a null child list counts
		// as empty, and null children are logged and skipped.
		if (c == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsNull("Profile Information"));
		}
		if (c.getType() != KMIPDataTypeObject.TYPE_STRUCTURE) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Profile Information is not of type structure");
		}

		KMIPDataStruct s = (KMIPDataStruct) c;
		ArrayList<KMIPDataTypeObject> v = s.getValue();
		int index = 0;
		int size = 0;
		KMIPDataTypeObject o;
		if (v != null)
			size = v.size();
		while (index < size) {
			o = v.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();
			switch (tag) {
			case 4325612: 
				if (Utilities.writeValue(profileName, tag)) {
					profileName = o.getDataEnum(tag);
				}
				break;
			case 4325613: 
				if (Utilities.writeValue(serverURI, tag)) {
					serverURI = o.getDataTextString(tag);
				}
				break;						
			case 4325614: 
				if (Utilities.writeValue(serverPort, tag)) {
					serverPort = o.getDataInteger(tag);
				}
				break;
			default: 
				// Any other tag goes to KMIPConfig.ignoreUnknownFields with the label Profile
				// Information, and whatever that throws propagates out of this constructor.
				handleUnrecognized(context, o);
			}
		}

	}

	public Integer getProfileName() {
		if (profileName != null)
			return profileName.getValue();
		return null;
	}

	public String getServerURI() {
		if (serverURI != null)
			return serverURI.getValue();
		return null;
	}	
	public Integer getServerPort() {
		if (serverPort != null)
			return serverPort.getValue();
		return null;
	}	
	
	/**
	 * Children go in as name, URI, port, and each is passed to add even when it is null.
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		
		KMIPDataStruct s = new KMIPDataStruct(4325611);
		s.add(profileName);
		s.add(serverURI);
		s.add(serverPort);

		return s;

	}

	/**
	 * Two absent octet strings count as equal, one absent and one present as unequal; otherwise
	 * the bytes are compared by Utilities.compareByteArray.
	 */
	protected boolean equals(KMIPDataOctetString o, KMIPDataOctetString a) {
		if (o == null)
			return a == null;
		if (a == null)
			return false;
		return Utilities.compareByteArray(o.getValue(), a.getValue());
	}

	protected boolean equals(KMIPDataEnumeration o, KMIPDataEnumeration a) {
		if (o == null)
			return a == null;
		if (a == null)
			return false;

		return o.getValue() == a.getValue();
	}

	/**
	 * Only fields that are non-null on this side are compared. Example: if a holds name 5 alone
	 * and b holds name 5 plus port 8000, a.equals(b) is true because a's null port is never
	 * checked. b.equals(a) instead compares b's port with null, so its outcome rests on that
	 * wrapper's equals.
	 */
	public boolean equals(Object o) {
		if (o == null)
			return false;
		boolean eq = false;
		if (o instanceof KMIPv13ProfileInformation) {
			KMIPv13ProfileInformation c = (KMIPv13ProfileInformation) o;
			if (profileName != null) {
				if (!profileName.equals(c.profileName))
					return false;
			}
			if (serverURI != null) {
				if (!serverURI.equals(c.serverURI))
					return false;
			}
			if (serverPort != null) {
				if (! serverPort.equals(c.serverPort))
					return false;
			}			
			eq = true;
		}
		return eq;

	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();

		sb.append(KMIPv13ProfileInformation.class.getSimpleName());
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325612,profileName));
		sb.append(Utilities.getVariableValueAsString(4325613, serverURI));
		sb.append(Utilities.getVariableValueAsString(4325614, serverPort));
		sb.append(" } ");

		return sb.toString();
	}

	public String toString() {
		return toString(0);
	}

	/**
	 * The level goes to Utilities.formatKMIPDataTypeObjectOutput with the structure from
	 * getKMIPDataTypeObject; any exception is logged and the one-line text is returned instead.
	 */
	public String toString(int level) {
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(
					this.getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.error("Error in KMIPv13ProfileInformation.toString()", e);
			return this.toOnelineString();
		}
	}

	public void checkParsed() throws KMIPException {
		// The profile name is the one required field; URI and port may be absent.
		if (profileName == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Profile Name is not specified");
		}

	}

	protected void handleUnrecognized(ParsingContext context,
			KMIPDataTypeObject unknown) throws KMIPException {
		this.handleUnrecognized(context, unknown, "Profile Information");
	}

	public void checkInput() throws IllegalArgumentException {
		// KMIP exceptions from the check are reported as IllegalArgumentException
		try {
			// The one failure checkParsed can raise here is a missing profile name, which reaches
			// the caller as an IllegalArgumentException with the same message.
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Every unrecognized element goes to the shared KMIPConfig instance with the object label; no
	 * field of this object is changed.
	 */
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException {
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}
}
