/*
 * Reads device metadata (serial number, device group, texts, machine and media IDs, world wide
 * name) from a KMIP message extension or credential into a DeviceMetadata, and writes a
 * DeviceMetadata back out as a tagged structure. Each constructor picks a parse path and stores
 * the result in devMetadata, which getDeviceMetadata returns. The extension path and the
 * octet-string credential path both end in parseDMIStruct. A Device credential is mapped field by
 * field instead, and a Username and Password credential produces nothing. The static encode
 * methods do the reverse, using the same tags that parseDMIStruct matches on.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialUsernamePassword;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue;
import com.ibm.tklm.kmip.baseobjects.KMIPv11CredentialDevice;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class TKLMDeviceMediaInformation {
	private static Logger logger = 
			Logger.getLogger(TKLMDeviceMediaInformation.class.getName());

	
	/**
	 * The tags below name the enclosing structure and each element. The trailing comments give the
	 * TTLV type that parseDMIStruct reads and encode writes for each tag.
	 */
	public static final int TAG_TKLM_DEVICE_METADATA				= 0x00540001; /* Structure */
	public static final int TAG_TKLM_DEVICE_METADATA_VERSION		= 0x00540002; /* Integer */
	public static final int TAG_TKLM_DEVICE_METADATA_SERIAL_NUMBER	= 0x00540003; /* Text String */
	public static final int TAG_TKLM_DEVICE_METADATA_DEVICE_GROUP		= 0x00540004; /* Text String */
	public static final int TAG_TKLM_DEVICE_METADATA_DEVICE_TEXT	= 0x00540005; /* Text String */
	public static final int TAG_TKLM_DEVICE_METADATA_MACHINE_ID		= 0x00540006; /* Text String */
	public static final int TAG_TKLM_DEVICE_METADATA_MEDIA_ID		= 0x00540007; /* Text String */
	public static final int TAG_TKLM_DEVICE_METADATA_WORLDWIDE_NAME	= 0x00540008; /* Byte String */
	public static final int TAG_TKLM_DEVICE_METADATA_MACHINE_TEXT	= 0x00540009; /* Text String */

	public static final String IBM_TKLM_VENDOR_IDENTIFICATION = "IBM";
	
	/**
	 * Written as the version element of every structure built by encode.
	 */
	private static final int version = 1;
	
	//  signal whether there be a separate tag for the TKLM Device Metadata	
	public static final Integer TKLM_CREDENTIAL_TAG = null;
	
	/**
	 * Stays null when no parse path runs to completion, for example a non-IBM extension, an
	 * unexpected credential datatype, a failed decode or a Username and Password credential. Each
	 * successful parse replaces it with a new object.
	 */
	protected DeviceMetadata devMetadata = null;
	
	/**
	 * reads TKLM device metadata from an extension
	 * @param messageExtension the extension to parse	
	 * @throws KMIPException if a critical extension is not from the expected vendor or cannot be parsed
	 */ 
	public TKLMDeviceMediaInformation(
			KMIPMessageExtension messageExtension) throws KMIPException {
		logger.debug("Parsing TKLM Device Media Information from the Message Extension field");
	
		// Criticality and vendor together decide the outcome. A critical extension from another
		// vendor is rejected with an exception. A non-critical one is logged and skipped, leaving
		// devMetadata null. An IBM extension is parsed whether or not it is critical.
		boolean isCritical  = messageExtension.getCriticalityIndicator();
		boolean isIBMTKLM = IBM_TKLM_VENDOR_IDENTIFICATION.equals(messageExtension.getVendorIdentification());
		if (isCritical && !isIBMTKLM){
			throw new KMIPException (KMIP.REASON_FEATURE_NOT_SUPPORTED,"Critical Message Extension not supported");
		}
		
		if (!isIBMTKLM) {
			logger.error("Message Extension is not for TKLM");
		}
		else {
			KMIPDataStruct dmiStruct = messageExtension.getVendorExtension();
			// isCritical is passed on so that a missing vendor structure throws only for a
			// critical extension and is just logged otherwise.
			parseDMIStruct(dmiStruct, isCritical, false);
		}
		
	}
	
	/**
	 * reads TKLM device metadata from a Credential<br>
	 * 
	 * The prestandard form is an octet string holding a TTLV-encoded structure.<br>
	 * The KMIP1.1 form is a structure, read as a Device credential
	 * or as a Username and Password credential (which is ignored).
	 * 	
	 * @param credential the credential to parse	
	 * @throws KMIPException if the credential could not be parsed
	 */ 
	public TKLMDeviceMediaInformation(KMIPCredential credential) throws KMIPException{
		logger.debug("Parsing TKLM Device Media Information from the Credential field");
		
		int credType = credential.getType();
		
		// TKLM_CREDENTIAL_TAG is null, so this test is false and the credential is always parsed,
		// whatever its type.
		if(TKLM_CREDENTIAL_TAG != null && TKLM_CREDENTIAL_TAG != credType){
			logger.error(MessageFormat.format("Credential type not TKLM DMI " +
					"expected type (received {0}, expected {1})",
					Utilities.intToHex(credType), Utilities.intToHex(TKLM_CREDENTIAL_TAG)));
		}
		else {
			KMIPCredentialValue value = credential.getValue();
			
			KMIPDataTypeObject valueObject = value.getKMIPDataTypeObject();
			
			// The value's datatype is checked before the credential type. For example, an
			// octet-string value takes the prestandard path even when the credential type is
			// Device or Username and Password.
			int type = valueObject.getType();
			if (type == KMIPDataTypeObject.TYPE_OCTET_STRING)
				// prestandard: octet string
				parsePrestandardDevice(value, valueObject, type);
			
			else if (type == KMIPDataTypeObject.TYPE_STRUCTURE) {
				// Only structure values reach this switch. Any credential type other than the two
				// cases is logged, and devMetadata stays null.
				switch (credType) {
				case KMIP.CREDENTIAL_USERNAME_PASSWORD:
					parseUsername(value, valueObject, type);
					break;
				case 0x00000002: // Device
					parseV11Device(value, valueObject, type);
					break;
				
				default: 
					logger.error(MessageFormat.format("Credential tag not expected " +
							"tag (received {0}, expected {1} or {2})",
							Utilities.intToHex(credType), Utilities.intToHex(8),
							Utilities.intToHex(1)));
				}
			}
			else {
				// Datatypes other than octet string and structure are logged, not thrown, so the
				// constructor finishes with no metadata.
				logger.error(MessageFormat.format("Credential datatype not TKLM DMI " +
						"expected datatype (received {0}, expected {1} or {2})",
						Utilities.intToHex(type), Utilities.intToHex(KMIPDataTypeObject.TYPE_OCTET_STRING),
						Utilities.intToHex(KMIPDataTypeObject.TYPE_STRUCTURE)));
			}
		}
	}
	
	
	private void parsePrestandardDevice(KMIPCredentialValue value, KMIPDataTypeObject valueObject, int type) throws KMIPException {
		// The cast holds because the caller takes this path only when the value's datatype is
		// octet string.
		byte[] credVal = ((KMIPDataOctetString) valueObject).getValue();
		// Null or empty bytes are logged and the method returns before any decoding, leaving
		// devMetadata null.
		if(credVal == null || credVal.length == 0){
			logger.error("Credential value is null");
			return;
		}
		
		logger.debug("Cred value read:"+Utilities.byteArrayToHexString(credVal));
			
		KMIPDataTypeObject decoded = null;
		TTLVDecoder decoder = new TTLVDecoder();

		// A decode failure is logged and swallowed. decoded stays null and no metadata is produced.
		try{
			decoded = decoder.decode(new ByteArrayInputStream(credVal));
		}catch (Exception e){
			logger.error("Error decoding Credential value (maybe it is not TTLV?)",e);
		}
			
		if(decoded != null){
			// The decoded bytes must form a structure. Any other TTLV type is logged by its type
			// name and gives no metadata.
			if(decoded instanceof KMIPDataStruct){
				KMIPDataStruct dmiStruct = (KMIPDataStruct)decoded;		
				// Passing false for isCritical means a credential never throws from
				// parseDMIStruct, and the log message names it as a credential.
				parseDMIStruct(dmiStruct, false, true);
			}else{
				logger.error(MessageFormat.format("TTLV-encoded credential value is not of type Struct (type: {0})", Utilities.getTypeAsString(decoded.getType())));
			}	
		}		
	}

	/**
	 * Maps the fields of a KMIP 1.1 Device credential onto DeviceMetadata. The device identifier
	 * becomes the device group and the network identifier becomes the world wide name.
	 */
	private void parseV11Device(KMIPCredentialValue value, KMIPDataTypeObject valueObject, int type) throws KMIPException {
		// should be in a structure
		if (valueObject.getType() != KMIPDataTypeObject.TYPE_STRUCTURE) {
			logger.error(MessageFormat.format("Credential datatype not TKLM DMI " +
					"expected datatype (received {0}, expected {1} or {2})",
					Utilities.intToHex(valueObject.getType()), Utilities.intToHex(KMIPDataTypeObject.TYPE_OCTET_STRING),
					Utilities.intToHex(KMIPDataTypeObject.TYPE_STRUCTURE)));
			// Returning here leaves devMetadata as it was, because the new DeviceMetadata is
			// created only after this check.
			return;
		}
			
		// Building this object parses valueObject, and any KMIPException it raises propagates to the
		// caller.
		KMIPv11CredentialDevice v11cd = new KMIPv11CredentialDevice(null, valueObject);
		
		// convert to DeviceMetadata
		devMetadata = new DeviceMetadata();
		
		// Each field is copied only when the credential supplies it. Absent fields keep whatever a
		// new DeviceMetadata holds, and device text and machine text are never set on this path.
		String work = v11cd.getDeviceIdentifier(); // device group
		if (work != null)
			devMetadata.setDeviceGroup(work);
		
		work = v11cd.getSerialNumber();
		if (work != null)
			devMetadata.setDeviceSerialNumber(work);
		
		work = v11cd.getMachineIdentifier();
		if (work != null)
			devMetadata.setMachineID(work);
		
		work = v11cd.getNetworkIdentifier();
		if (work != null)
			devMetadata.setWorldWideName(work);
		
		work = v11cd.getMediaIdentifier();
		if (work != null)
			devMetadata.setMediaID(work);		
	}

	/**
	 * Building the credential object still validates the structure, so a malformed value throws
	 * KMIPException. A well-formed one is logged, and devMetadata stays null.
	 */
	private void parseUsername(KMIPCredentialValue value, KMIPDataTypeObject valueObject, int type) throws KMIPException{
		// parsed, but the values are not used
		new KMIPCredentialUsernamePassword(null, valueObject);
		
		logger.error("UsernamePassword Credential ignored");
	}
	
	private void parseDMIStruct(KMIPDataStruct dmiStruct, boolean isCritical,
			boolean isCredential) throws KMIPException {
		
		String errorMsg = null;
		// A new DeviceMetadata is created before the null check, so a null structure still leaves
		// an empty, non-null object behind.
		devMetadata = new DeviceMetadata();
		
		String type = "Credential";
		if(!isCredential){
			type = "Message Extension";
		}

		// A null structure is the only case that sets errorMsg. Unrecognised or null elements are
		// logged and skipped, even in a critical extension.
		if (dmiStruct == null) {
			errorMsg = "DMI structure is null";
		} else {
			ArrayList<KMIPDataTypeObject> values = dmiStruct.getValue();
			int index = 0;
			int size = values.size();
			// Elements are read in order. Each recognised tag is stored only when
			// Utilities.writeValue accepts the field's current value. This decides whether a
			// repeated tag replaces the first value.
			while (index<size) {
				KMIPDataTypeObject element = values.get(index++);
				if (element == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				int tag = element.getTag();
				logger.error("tag= " + tag);
				switch (tag) {
					// The version element is read past without checking its value.
					case TAG_TKLM_DEVICE_METADATA_VERSION:
						// TODO: handle version differences
						break;
						
					case TAG_TKLM_DEVICE_METADATA_SERIAL_NUMBER:
						if (Utilities.writeValue(devMetadata.getDeviceSerialNumber(), tag)) {
							devMetadata.setDeviceSerialNumber(element.getDataTextString(tag).getValue());
						}
						break;			
					case TAG_TKLM_DEVICE_METADATA_DEVICE_GROUP:
						// The device group is also replaced when its current value is GENERIC,
						// ignoring case. A later group element can therefore override that
						// placeholder.
						if (Utilities.writeValue(devMetadata.getDeviceGroup(), tag)||devMetadata.getDeviceGroup().equalsIgnoreCase("GENERIC")) {
							devMetadata.setDeviceGroup(element.getDataTextString(tag).getValue());
						}
						break;			
					case TAG_TKLM_DEVICE_METADATA_DEVICE_TEXT:
						if (Utilities.writeValue(devMetadata.getDeviceText(), tag)) {
							devMetadata.setDeviceText(element.getDataTextString(tag).getValue());
						}
						break;			
					case TAG_TKLM_DEVICE_METADATA_MACHINE_ID:
						if (Utilities.writeValue(devMetadata.getMachineID(), tag)) {
							devMetadata.setMachineID(element.getDataTextString(tag).getValue());
						}
						break;			
					case TAG_TKLM_DEVICE_METADATA_MEDIA_ID:
						if (Utilities.writeValue(devMetadata.getMediaID(), tag)) {
							devMetadata.setMediaID(element.getDataTextString(tag).getValue());
						}
						break;			
					case TAG_TKLM_DEVICE_METADATA_WORLDWIDE_NAME:
						if (Utilities.writeValue(devMetadata.getWorldWideName(), tag)) {
							// The octet-string world wide name is stored as hex text. encode turns
							// that text back into bytes.
							devMetadata.setWorldWideName(
									Utilities.byteArrayToHexString(element.getDataOctetString(tag).getValue()));
						}
						break;			
					case TAG_TKLM_DEVICE_METADATA_MACHINE_TEXT:
						if (Utilities.writeValue(devMetadata.getMachineText(), tag)) {
							devMetadata.setMachineText(element.getDataTextString(tag).getValue());
						}
						break;			
					
					default: 
						logger.error(MessageFormat.format("Unrecognized object when parsing DMI: {0}", element.toString()));
				}
			}
		}
		if (errorMsg != null) {
			// The exception uses the same reason code as a rejected critical extension from
			// another vendor. A non-critical source is only logged, with type telling the two
			// sources apart.
			if (isCritical) {
				throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED, 
						MessageFormat.format("Could not understand critical Message Extension: {0}",errorMsg));
			}
			logger.error(MessageFormat.format("Error parsing {0}: {1}",type, errorMsg));
		}
	}
	
	/**
	 * Returns null when no parse path produced metadata. The returned object is the one held by
	 * this instance.
	 */
	public DeviceMetadata getDeviceMetadata()
	{
		return devMetadata;
	}
	
	public static KMIPDataStruct encodeWithVersion(DeviceMetadata dm)
	{
		return encode(dm, version);
	}
	
	public static KMIPDataStruct encode(DeviceMetadata dm)
	{
		// Both public overloads go through the private builder. The version element it writes
		// comes from the class constant.
		return encode(dm, 0);
	}
	
	/**
	 * Fields that are null are left out. The elements present appear in a fixed order: version,
	 * serial number, group, device text, machine ID, media ID, world wide name, machine text.
	 */
	private static KMIPDataStruct encode(DeviceMetadata dm, int thisVersion)
	{
		KMIPDataStruct answer = new KMIPDataStruct(
				TAG_TKLM_DEVICE_METADATA);

		answer.add(new KMIPDataInteger(TAG_TKLM_DEVICE_METADATA_VERSION, version));
		
		if (dm.getDeviceSerialNumber() != null) 
			answer.add(new KMIPDataTextString(
					TAG_TKLM_DEVICE_METADATA_SERIAL_NUMBER, dm.getDeviceSerialNumber()));
		
		if (dm.getDeviceGroup() != null) 
			answer.add(new KMIPDataTextString(
					TAG_TKLM_DEVICE_METADATA_DEVICE_GROUP, dm.getDeviceGroup()));
		
		if (dm.getDeviceText() != null) 
			answer.add(new KMIPDataTextString(
					TAG_TKLM_DEVICE_METADATA_DEVICE_TEXT, dm.getDeviceText()));
		
		if (dm.getMachineID() != null) 
			answer.add(new KMIPDataTextString(
					TAG_TKLM_DEVICE_METADATA_MACHINE_ID, dm.getMachineID()));
		
		if (dm.getMediaID() != null) 
			answer.add(new KMIPDataTextString(
					TAG_TKLM_DEVICE_METADATA_MEDIA_ID, dm.getMediaID()));
		
		// The world wide name is kept as hex text, so the bytes it stands for are written. A name
		// that is not hex text is written as its bytes in the platform default charset.
		if (dm.getWorldWideName() != null) {
			try {
				answer.add(new KMIPDataOctetString(
						TAG_TKLM_DEVICE_METADATA_WORLDWIDE_NAME, Utilities.hexStringToByteArray(dm.getWorldWideName())));
			} catch (Exception e) {
				// Fallback for a world wide name that hexStringToByteArray rejects. The text's own
				// bytes are stored instead, so decoding it again yields their hex form rather than
				// the original text.
				answer.add(new KMIPDataOctetString(
						TAG_TKLM_DEVICE_METADATA_WORLDWIDE_NAME, dm.getWorldWideName().getBytes()));
			}
		}
		
		if (dm.getMachineText() != null) 
			answer.add(new KMIPDataTextString(
					TAG_TKLM_DEVICE_METADATA_MACHINE_TEXT, dm.getMachineText()));	
		
		return answer;
	}

}
