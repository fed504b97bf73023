/*
 * Builds a KMIP message extension by hand whose vendor structure carries one world wide name as an
 * octet string. It parses the extension into TKLMDeviceMediaInformation, encodes the parsed device
 * metadata again, and checks that the same eight bytes come out.
 */
package com.ibm.tklm.kmip.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.server.api.kmip.KMIP;

class TKLMDeviceMediaInformationTest {

	/** A world wide name read from device metadata is written back as the same bytes. */
	@Test
	void worldWideNameSurvivesDecodeAndEncode() throws Exception {
		byte[] wwn = { 0x50, 0x05, 0x07, 0x63, 0x12, 0x34, 0x56, 0x78 };
		KMIPDataStruct vendor = new KMIPDataStruct(KMIP.TAG_VENDOR_EXTENSION);
		vendor.add(new KMIPDataOctetString(TKLMDeviceMediaInformation.TAG_TKLM_DEVICE_METADATA_WORLDWIDE_NAME, wwn));
		// The vendor structure sits inside the extension next to a vendor identification and a
		// criticality indicator set to false.
		KMIPDataStruct ext = new KMIPDataStruct(KMIP.TAG_MESSAGE_EXTENSION);
		ext.add(new KMIPDataTextString(KMIP.TAG_VENDOR_IDENTIFICATION, "IBM"));
		ext.add(new KMIPDataBoolean(KMIP.TAG_CRITICALITY_INDICATOR, false));
		ext.add(vendor);

		TKLMDeviceMediaInformation dmi = new TKLMDeviceMediaInformation(new KMIPMessageExtension(new ParsingContext(), ext));
		KMIPDataStruct encoded = TKLMDeviceMediaInformation.encode(dmi.getDeviceMetadata());

		// This stays null if no element carries the world wide name tag, and assertArrayEquals
		// then fails; if several elements match, the last one is kept.
		byte[] written = null;
		for (KMIPDataTypeObject o : encoded.getValue()) {
			if (o.getTag() == TKLMDeviceMediaInformation.TAG_TKLM_DEVICE_METADATA_WORLDWIDE_NAME) {
				written = ((KMIPDataOctetString) o).getValue();
			}
		}
		assertArrayEquals(wwn, written);
	}
}
