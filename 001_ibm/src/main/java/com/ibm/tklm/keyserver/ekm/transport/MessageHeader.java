package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.exception.KLMException;

/**
 * This class takes care of the processing and creation of message headers
 * sent and received on the transport.
 */
public class MessageHeader {
    /** The size of a message header */
    public static final int HEADER_SIZE = 5;

    /** The major type for Tape Drive/Library messages */
    public static final short TAPE_DRIVE_MAJOR_TYPE = 1;
    public static final short TAPE_DRIVE_MINOR_TYPE_SPIKE = 1;
    /** The major type for Administration messages */
    public static final short ADMIN_MAJOR_TYPE = 16;
    public static final short CLI_MAJOR_TYPE = 17;
    public static final short CLI_MINOR_TYPE = 1;
    public static final short ADMIN_MINOR_TYPE_CONFIG_MERGE = 1;
    public static final short ADMIN_MINOR_TYPE_CONFIG_REWRITE = 2;
    public static final short ADMIN_MINOR_TYPE_DRIVETABLE_MERGE = 3;
    public static final short ADMIN_MINOR_TYPE_DRIVETABLE_REWRITE = 4;
    public static final short ADMIN_MINOR_TYPE_EKMID_REQUEST = 5;
    public static final short ADMIN_MINOR_TYPE_EKMID_RESPONSE = 6;

    public static final byte FIRST_VERSION = 1;

    private byte version;
    private short majorType;
    private short minorType;


    /**
     * This constructor creates a new header.
     *
     * @param version The version of the message
     * @param majorType The major type of the message
     * @param minorType The minor type of the message
     */

    public MessageHeader(byte version, short majorType, short minorType) 
    {
        this.version = version;
        this.majorType = majorType;
        this.minorType = minorType;
    }


    /**
     * This constructor takes a message and decodes the header into a
     * MessageHeader object.
     *
     * @param msg The message to decode
     *
     * @throws KLMException if the message is missing fields
     */
      public MessageHeader(byte[] msg) throws KLMException {
        if (msg.length < HEADER_SIZE)
            throw new KLMException(STRINGS[5]);

        this.version = msg[0];

        if(this.version != FIRST_VERSION)
           throw new KLMException(STRINGS[6]);
        int major;
        major = ((msg[1] & 0xFF) << 8) | (msg[2] & 0xFF);

        if(major !=  TAPE_DRIVE_MAJOR_TYPE &&
                major != ADMIN_MAJOR_TYPE &&
                major != CLI_MAJOR_TYPE )
            throw new KLMException(STRINGS[6]);
        this.majorType = (short)major;
        
        this.minorType = (short)(((msg[3] & 0xFF) << 8) | (msg[4] & 0xFF));
    }
    
    /**
     * Return the version of the message in this object.
     *
     * @return The version as a byte
     */
    public byte getVersion() 
    {
        return version;
    }

    /**
     * Return the major type of the message in this object.
     *
     * @return The major type as a short
     */

    public short getMajorType() 
    {
        return majorType;
    }

    /**
     * Return the minor type of the message in this object.
     *
     * @return The minor type as a short
     */
    public short getMinorType()
    {
        return minorType;
    }



    /**
     * Return a byte array representation of this header.
     *
     * @return The byte array representation of the header
     */

    public byte[] getHeader()
    {
        byte[] header = new byte[HEADER_SIZE];
        header[0] = version;
        header[1] = (byte)(getMajorType() >>> 8 & 0xFF);
        header[2] = (byte)(getMajorType() & 0xFF);
        header[3] = (byte)(getMinorType() >>> 8 & 0xFF);
        header[4] = (byte)(getMinorType() & 0xFF);

        return(header);
    }

    public static String typeToString(short major) 
    {
        switch (major) 
        {
            case 1:
                return(STRINGS[2]);
            case 2:
                return(STRINGS[1]);
            case 3:
                return(STRINGS[0]);
            case 4:
                return(STRINGS[4]);
            default:
                return(STRINGS[3]);
        }
    }
    private static final String[] STRINGS;

    // Decodes the obfuscated message strings
    static { 
        String[] encoded = { "", "", "", "", "", "", "" };
        String[] s = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 5) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 57;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 41;
                    break;
                default:
                    mask = 50;
                    break;
                }
                chars[k] = (char)(chars[k] ^ mask);
            }
            s[n] = new String(chars).intern();
        }
        STRINGS = s;
    } 
}
