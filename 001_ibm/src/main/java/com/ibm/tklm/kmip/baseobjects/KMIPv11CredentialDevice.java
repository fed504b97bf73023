/*
 * Represents a device credential made of up to six optional text fields, a serial number, a
 * password and four identifiers, each held as a tagged text string. It is built from plain
 * strings, skipping nulls, or by walking a parsed structure and assigning each child by its tag.
 * Output is a credential value structure with the fields in a fixed order. Equality compares all
 * six fields by string value, and a field missing on both sides counts as equal. checkParsed
 * demands nothing, so an instance with no fields at all is accepted.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPv11CredentialDevice extends KMIPCredentialValue {

	private static Logger logger = Logger
			.getLogger(KMIPv11CredentialDevice.class.getName());
	
	protected KMIPDataTextString serialNumber;
	protected KMIPDataTextString password;
	protected KMIPDataTextString deviceIdentifier;
	protected KMIPDataTextString networkIdentifier;
	protected KMIPDataTextString machineIdentifier;
	protected KMIPDataTextString mediaIdentifier;

	/**
	 * Each non-null argument is wrapped with the same numeric tag the parser switches on, so built
	 * values and parsed values read back through the same getters.
	 */
	public KMIPv11CredentialDevice(String aSerialNumber, String aPassword,
			String aDeviceIdentifier, String aNetworkIdentifier, String aMachineIdentifier, String aMediaIdentifier) {
		if (aSerialNumber != null)
			serialNumber = new KMIPDataTextString(
					4325552, aSerialNumber);
		if (aPassword != null)
			password = new KMIPDataTextString(
					KMIP.TAG_PASSWORD, aPassword);
		if (aDeviceIdentifier != null)
			deviceIdentifier = new KMIPDataTextString(
					4325538, aDeviceIdentifier);
		if (aNetworkIdentifier != null)
			networkIdentifier = new KMIPDataTextString(
					4325547, aNetworkIdentifier);
		if (aMachineIdentifier != null)
			machineIdentifier = new KMIPDataTextString(
					4325545, aMachineIdentifier);
		if (aMediaIdentifier != null)
			mediaIdentifier = new KMIPDataTextString(
					4325546, aMediaIdentifier);
	}

	public KMIPv11CredentialDevice(ParsingContext context, KMIPDataTypeObject c) throws KMIPException {

		if (c == null) {
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorStructureIsNull("KMIPText.FIELD_CREDENTIAL_VALUE"));
		}

		// Unlike KMIPv10CredentialDevice, which takes an octet string, this form requires a
		// structure, and any other type is rejected before the cast.
		if (c.getType() != KMIPDataTypeObject.TYPE_STRUCTURE)
			throw new KMIPException(
					KMIP.REASON_INVALID_FIELD,
					"Device Credential is not of type structure");
		
		KMIPDataStruct s = (KMIPDataStruct)c;
		
		ArrayList<KMIPDataTypeObject> v = s.getValue();
		int size = 0;
		int index = 0;
		KMIPDataTypeObject o;
		int tag;
		if (v != null)
			size = v.size();
		// Null children are logged and skipped. An unknown tag goes to the inherited
		// handleUnrecognized without a format name. A repeated known tag replaces its field only
		// if Utilities.writeValue allows it.
		while (index < size) {
			o = v.get(index++);
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			tag = o.getTag();
			switch (tag) {
			// Each case assigns the child to the field whose tag matches, reading it as a text
			// string through getDataTextString.
			case 4325552:
				if (Utilities.writeValue(serialNumber, tag))
					serialNumber = o.getDataTextString(tag);
				break;
			case KMIP.TAG_PASSWORD:
				if (Utilities.writeValue(password, tag))
					password = o.getDataTextString(tag);
				break;
			case 4325538:
				if (Utilities.writeValue(deviceIdentifier, tag))
					deviceIdentifier = o.getDataTextString(tag);
				break;
			case 4325547:
				if (Utilities.writeValue(networkIdentifier, tag))
					networkIdentifier = o.getDataTextString(tag);
				break;
			case 4325545:
				if (Utilities.writeValue(machineIdentifier, tag))
					machineIdentifier = o.getDataTextString(tag);
				break;
			case 4325546:
				if (Utilities.writeValue(mediaIdentifier, tag))
					mediaIdentifier = o.getDataTextString(tag);
				break;
			default:
				handleUnrecognized(context, o);
			}
		}
		
	}

	/**
	 * Each getter returns null for an unset field; otherwise it returns the wrapped text.
	 */
	public String getSerialNumber() {
		if (serialNumber == null)
			return null;
		return serialNumber.getValue();
	}

	public String getPassword() {
		if (password != null)
			return password.getValue();
		return null;
	}

	public String getDeviceIdentifier() {
		if (deviceIdentifier == null)
			return null;
		return deviceIdentifier.getValue();
	}

	public String getNetworkIdentifier() {
		if (networkIdentifier == null)
			return null;
		return networkIdentifier.getValue();
	}

	public String getMachineIdentifier() {
		if (machineIdentifier == null)
			return null;
		return machineIdentifier.getValue();
	}

	public String getMediaIdentifier() {
		if (mediaIdentifier == null)
			return null;
		return mediaIdentifier.getValue();
	}

	/**
	 * Adds all six fields in a fixed order: serial number, password, then the device, network,
	 * machine and media identifiers. Unset fields are passed as null, and KMIPDataStruct.add
	 * handles them.
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct s = new KMIPDataStruct(
				KMIP.TAG_CREDENTIAL_VALUE);
		s.add(serialNumber);
		s.add(password);
		s.add(deviceIdentifier);
		s.add(networkIdentifier);
		s.add(machineIdentifier);
		s.add(mediaIdentifier);
		return s;
	}

	/**
	 * Compares by string value, not by object: both null, or both wrapping null, is equal; only
	 * one null is unequal.
	 */
	protected boolean equals(KMIPDataTextString o, KMIPDataTextString a) {
		if (o == null)
			if (a == null)
				return true;
			else
				return false;
		if (a == null)
			return false;
		String oS = o.getValue();
		String aS = a.getValue();
		if (oS == null)
			if (aS == null)
				return true;
			else
				return false;
		return oS.equals(aS);
	}

	/**
	 * A match needs the other object to be a KMIPv11CredentialDevice whose six fields agree
	 * pairwise through the helper above. The first mismatch returns false; for example, equal
	 * serial numbers with passwords "a" and null give false.
	 */
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o instanceof KMIPv11CredentialDevice) {
			KMIPv11CredentialDevice c = (KMIPv11CredentialDevice) o;
			if (!equals(serialNumber, c.serialNumber))
				return false;
			if (!equals(password, c.password))
				return false;
			if (!equals(deviceIdentifier, c.deviceIdentifier))
				return false;
			if (!equals(networkIdentifier, c.networkIdentifier))
				return false;
			if (!equals(machineIdentifier, c.machineIdentifier))
				return false;
			if (!equals(mediaIdentifier, c.mediaIdentifier))
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Only the serial number call passes the extra empty-string argument; the text around each
	 * field comes from Utilities.getVariableValueAsString.
	 */
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPv11CredentialDevice");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(
				4325552,
				serialNumber, ""));
		sb.append(Utilities.getVariableValueAsString(
				KMIP.TAG_PASSWORD, password));
		sb.append(Utilities.getVariableValueAsString(
				4325538, deviceIdentifier));
		sb.append(Utilities.getVariableValueAsString(
				4325547, networkIdentifier));
		sb.append(Utilities.getVariableValueAsString(
				4325545, machineIdentifier));
		sb.append(Utilities.getVariableValueAsString(
				4325546, mediaIdentifier));
		sb.append(" } ");
		return sb.toString();
	}
	
	public String toString() {
		return toString(0);
	}

	/**
	 * Prefers the indented form of getKMIPDataTypeObject; any exception is logged and the one-line
	 * form is returned.
	 */
	public String toString(int level) {
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(
					getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.error(Messages.getString("KMIPCredentialUsernamePassword.2"), //$NON-NLS-1$
					e);
		}
		return toOnelineString();
	}

	public void checkParsed() throws KMIPException {
		
		// no required fields
		
	}
	
}
