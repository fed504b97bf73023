/*
 * Converts a DeviceMetadata object to and from one KMIPDataStruct extension record. encode writes
 * a version integer followed by six text strings in a fixed order. parse reads a struct back and
 * requires exactly that shape: the outer tag, seven fields, and in each position the expected tag
 * and data type, with version 1. Any mismatch raises the unchecked ParsingException. Both methods
 * depend on the same field order, so a change to the layout has to be made in encode and parse
 * together.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;

import java.util.ArrayList;

/**
 * Extension:
 * 
 *  DeviceMetadata (0x00540001)
 *             Version (0x00540002) Integer
                  1 (this version) 
 *             DeviceSerialNumber (0x00540003) Text String
 *             DeviceGroup (0x00540004) Text String
 *             DeviceText (0x00540005) Text String
 *             MachineID (0x00540006) Text String
 *             MediaID (0x00540007) Text String
 *             WorldWideName (0x00540008) Text String
 *
 */
public class DeviceMetadataExtension {

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private DeviceMetadataExtension() {}

    /**
     * Unchecked, so parse failures reach callers without a throws clause; the message names the
     * check that failed.
     */
    public static class ParsingException extends RuntimeException {

	private static final long serialVersionUID = 6638392439082397978L;

	public ParsingException(String msg) {
	  super(msg);
	}

	}

    /**
     * Written into every encoded record; parse checks the incoming version separately against the
     * literal 1.
     */
    private final static int version = 1;
    /**
     * One version field plus six string fields; parse rejects any other size.
     */
    private final static int FIELDCOUNT = 7;

	private final static int DEVICE_METADATA_TAG = 0x00540001;
    private final static int DEVICE_METADATA_VERSION_TAG = 0x00540002;
    private final static int DEVICE_METADATA_SERIAL_NUMBER_TAG = 0x00540003;
    private final static int DEVICE_METADATA_DEVICE_GROUP_TAG = 0x00540004;
    private final static int DEVICE_METADATA_DEVICE_TEXT_TAG = 0x00540005;
    private final static int DEVICE_METADATA_MACHINE_ID_TAG = 0x00540006;
    private final static int DEVICE_METADATA_MEDIA_ID_TAG = 0x00540007;
    private final static int DEVICE_METADATA_WORLDWIDE_NAME_TAG = 0x00540008;
    
    public static KMIPDataStruct encode(DeviceMetadata dm){
        // The fields are added in the same order that parse checks them by position.
        KMIPDataStruct answer = new KMIPDataStruct(DEVICE_METADATA_TAG);
        answer.add(new KMIPDataInteger(DEVICE_METADATA_VERSION_TAG,version));
        // dm must not be null, since each line dereferences it.
        answer.add(new KMIPDataTextString(DEVICE_METADATA_SERIAL_NUMBER_TAG, dm.getDeviceSerialNumber()));
        answer.add(new KMIPDataTextString(DEVICE_METADATA_DEVICE_GROUP_TAG, dm.getDeviceGroup()));
        answer.add(new KMIPDataTextString(DEVICE_METADATA_DEVICE_TEXT_TAG, dm.getDeviceText()));
        answer.add(new KMIPDataTextString(DEVICE_METADATA_MACHINE_ID_TAG, dm.getMachineID()));
        answer.add(new KMIPDataTextString(DEVICE_METADATA_MEDIA_ID_TAG, dm.getMediaID()));
        answer.add(new KMIPDataTextString(DEVICE_METADATA_WORLDWIDE_NAME_TAG, dm.getWorldWideName()));
        return answer;      
    }
    
    /**
     * Validates strictly by position and fills a new DeviceMetadata only from the six string
     * fields.
     */
    public static DeviceMetadata parse (KMIPDataStruct struct){
        DeviceMetadata dm = new DeviceMetadata();
        // The outer tag is checked before the contents are inspected.
        if (struct.getTag() != DEVICE_METADATA_TAG ) throw new ParsingException("invalid tag for DeviceMetadata");
        ArrayList<KMIPDataTypeObject> fields = struct.getValue();
        // A null list and a wrong size are both rejected before indexing, so fields.get(i) below
        // stays in range for i from 0 to 6.
        if (fields == null || fields.size() != FIELDCOUNT ) throw new ParsingException("invalid field count");
        
        // The index i selects both the tag expected at that position and the setter that receives
        // the value, so reordered fields fail even when their tags are valid.
        for (int i = 0 ; i < FIELDCOUNT ; i++){
          KMIPDataTypeObject field = fields.get(i);
          switch (i) {
          case 0: {
              if (field.getTag() != DEVICE_METADATA_VERSION_TAG) throw new ParsingException("incorrect tag at offset "+i);
              if (!(field instanceof KMIPDataInteger)) throw new ParsingException("no version number");
              // The version is only checked; nothing from it is stored in dm.
              int val = ((KMIPDataInteger)field).getValue();
              if (val != 1 ) throw new ParsingException("unsupported version number");
              
              break;
          }
          case 1:
              if (field.getTag() != DEVICE_METADATA_SERIAL_NUMBER_TAG) throw new ParsingException("incorrect tag at offset "+i);
              if (!(field instanceof KMIPDataTextString)) throw new ParsingException("expected String, didn't get it");
              // Each string field is checked first for its tag and then for its type, and only
              // then cast and stored.
              dm.setDeviceSerialNumber(((KMIPDataTextString)field).getValueAsString());
            break;
          case 2:
              if (field.getTag() != DEVICE_METADATA_DEVICE_GROUP_TAG) throw new ParsingException("incorrect tag at offset "+i);
              if (!(field instanceof KMIPDataTextString)) throw new ParsingException("expected String, didn't get it");
              dm.setDeviceGroup(((KMIPDataTextString)field).getValueAsString());
            break;
          case 3:
              if (field.getTag() != DEVICE_METADATA_DEVICE_TEXT_TAG) throw new ParsingException("incorrect tag at offset "+i);
              if (!(field instanceof KMIPDataTextString)) throw new ParsingException("expected String, didn't get it");
              dm.setDeviceText(((KMIPDataTextString)field).getValueAsString());
            break;
          case 4:
              if (field.getTag() != DEVICE_METADATA_MACHINE_ID_TAG) throw new ParsingException("incorrect tag at offset "+i);
              if (!(field instanceof KMIPDataTextString)) throw new ParsingException("expected String, didn't get it");
              dm.setMachineID(((KMIPDataTextString)field).getValueAsString());
            break;
          case 5:
              if (field.getTag() != DEVICE_METADATA_MEDIA_ID_TAG) throw new ParsingException("incorrect tag at offset "+i);
              if (!(field instanceof KMIPDataTextString)) throw new ParsingException("expected String, didn't get it");
              dm.setMediaID(((KMIPDataTextString)field).getValueAsString());
            break;
          case 6:
              if (field.getTag() != DEVICE_METADATA_WORLDWIDE_NAME_TAG) throw new ParsingException("incorrect tag at offset "+i);
              if (!(field instanceof KMIPDataTextString)) throw new ParsingException("expected String, didn't get it");
              dm.setWorldWideName(((KMIPDataTextString)field).getValueAsString());
            break;
          }
        }
        
      // Returned only after all seven positions have passed their checks.
      return dm;
    }

}
