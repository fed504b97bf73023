package com.ibm.tklm.kmip.util;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.DecoderException;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPCheckResponse;
import com.ibm.tklm.kmip.payloads.KMIPErrorResponse;
import com.ibm.tklm.kmip.payloads.KMIPPayload;
import com.ibm.tklm.kmip.payloads.KMIPPendingResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.proxy.KMIPAttributeContainerRequest;
import com.ibm.tklm.kmip.proxy.KMIPProxyException;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Utilities {

    // log4j
    private static Logger logger = Logger.getLogger( Utilities.class.getName() );

    private static boolean initLog = false;

    private static final String HEX = "0123456789ABCDEF";
    
    private static final String LOWERHEX = "0123456789abcdef";

    private static final String INDENT_INCREMENT = "  ";
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String NAME_SEPARATOR = "+";

    private static final int MAX_NUMBER_DIGITS = 8;

    public static final String V10BASE    = "tagsenums";
    public static final String FILETYPE   = "properties";
    public static final String V11ADD     = "tagsenums" + "_v11";
    public static final String V12ADD     = "tagsenums" + "_v12";
    public static final String V13ADD     = "tagsenums" + "_v13";
    public static final String V14ADD     = "tagsenums" + "_v14";

    public static final String [] FILES_SUPPORTED = new String[] {
        V10BASE + "." + FILETYPE,
        V11ADD + "." + FILETYPE,
        V12ADD + "." + FILETYPE,
        V13ADD + "." + FILETYPE,
        V14ADD + "." + FILETYPE
    };

    public static final String ALGORITHM_DES            = "DES";
    public static final String ALGORITHM_DESede         = "DESede";
    public static final String ALGORITHM_3DES           = "3DES";
    public static final String ALGORITHM_AES            = "AES";
    public static final String ALGORITHM_RSA            = "RSA";
    public static final String ALGORITHM_DSA            = "DSA";
    public static final String ALGORITHM_HMACSHA1       = "HMACSHA1";
    public static final String ALGORITHM_HMACSHA2       = "HMACSHA2";
    public static final String ALGORITHM_HMACSHA224     = "HMACSHA224";
    public static final String ALGORITHM_HMACSHA256     = "HMACSHA256";
    public static final String ALGORITHM_HMACSHA384     = "HMACSHA384";
    public static final String ALGORITHM_HMACSHA5       = "HMACSHA5";
    public static final String ALGORITHM_HMACSHA512     = "HMACSHA512";
    public static final String ALGORITHM_HMACMD5        = "HMACMD5";
    public static final String ALGORITHM_DH             = "DH";
    public static final String ALGORITHM_ECDSA          = "ECDSA";
    public static final String ALGORITHM_ECDH           = "ECDH";
    public static final String ALGORITHM_ECMQV          = "ECMQV";

    public static final String FORMAT_RAW               = "RAW";
    public static final String FORMAT_PKCS1             = "PKCS1";
    public static final String FORMAT_PKCS_1            = "PKCS#1";
    public static final String FORMAT_PKCS8             = "PKCS8";
    public static final String FORMAT_PKCS_8            = "PKCS#8";
    public static final String FORMAT_X509              = "X.509";

    // for debugging purposes
    private static boolean pocFileError = false;

    // this can be static because it is read only
    protected static Properties tagEnumsMap;
    protected static Properties compressedTagEnumsMap;
    protected static HashMap<String, Integer> mapTagNameToTag;
    protected static HashMap<String, Integer> mapMaskNameToMaskValue;
    protected static HashMap<String, Integer> mapNameToIntValue;
    protected static HashMap<String, Long>    mapNameToLongValue;

    static final char BLANK_CHAR = ' ';
    static final char UNDERSCORE_CHAR = '_';
    static final int INVALID_INT = -1;

    // forces loading of the tag/enumeration tables when the class is initialized
    protected static Utilities utilities = getInstance();

    private static class LazyHolder {
        private static Utilities INSTANCE = new Utilities();
    }

    public static Utilities getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Loads the tag/enumeration property files and builds the lookup maps
     * from compressed names to tag, mask and enumeration values.
     */
    private Utilities() {
        final String TAG = "TAG";
        final String[] MASKS = { "CRYPTOGRAPHICUSAGEMASK", "STORAGESTATUSMASK" };
        try {
            tagEnumsMap = new Properties();
            compressedTagEnumsMap = new Properties();
            for (int i = 0; i < FILES_SUPPORTED.length; i++) {
                InputStream is = getClass().getResourceAsStream(FILES_SUPPORTED[i]);
                tagEnumsMap.load(is);
                is.close();
            }
            mapTagNameToTag = new HashMap<String, Integer>();
            mapMaskNameToMaskValue = new HashMap<String, Integer>();
            mapNameToIntValue = new HashMap<String, Integer>();
            mapNameToLongValue = new HashMap<String, Long>();
            Iterator<Object> key = tagEnumsMap.keySet().iterator();
            while (key.hasNext()) {
                String stringKey = (String) key.next();
                // Every entry is also stored in the compressed map, keyed by its original property
                // key, before the key is classified. getEnumerationAsString relies on this and
                // looks up enum names in this map.
                compressedTagEnumsMap.put(stringKey, parseSteps1Through6(tagEnumsMap.getProperty(stringKey)).toString());

                // tag entries: name maps to the tag value
                int index = stringKey.lastIndexOf(TAG);
                if (index != -1) {
                    Integer tagInt = null;
                    String rest = stringKey.substring(index + TAG.length());
                    try {
                        // A key that ends in "TAG" with nothing after it yields no tag value. It
                        // still reaches the continue below, so it never falls through to the mask
                        // or enumeration handling.
                        if (rest.length() > 0) {
                            tagInt = Integer.valueOf(rest, 16);
                        }
                    } catch (NumberFormatException nfe) {
                    }
                    if (tagInt != null) {
                        String origValue = tagEnumsMap.getProperty(stringKey);
                        mapTagNameToTag.put(parseSteps1Through6(origValue).toString(), tagInt);
                    }
                    // Tag entries stop here. Even a key with an unparseable suffix never falls
                    // into the mask or enumeration branches.
                    continue;
                }

                // mask entries: name maps to the mask value
                boolean foundIt = false;
                // The loop does not break, so a key that matches both mask names is registered
                // twice. The second put wins if both compressed names collide.
                for (int i = 0; i < MASKS.length; i++) {
                    index = stringKey.lastIndexOf(MASKS[i]);
                    if (index != -1) {
                        Integer maskInt = null;
                        String rest = stringKey.substring(index + MASKS[i].length());
                        try {
                            if (rest.length() > 0) {
                                maskInt = Integer.valueOf(rest, 16);
                            }
                        } catch (NumberFormatException nfe) {
                        }
                        if (maskInt != null) {
                            String origValue = tagEnumsMap.getProperty(stringKey);
                            mapMaskNameToMaskValue.put(parseSteps1Through6(origValue).toString(), maskInt);
                            foundIt = true;
                        }
                    }
                }

                // everything else: category followed by an 8 digit hex value
                if (!foundIt) {
                    int split = stringKey.length();
                    if (split > MAX_NUMBER_DIGITS) {
                        split -= MAX_NUMBER_DIGITS;
                        String category = stringKey.substring(0, split);
                        String rest = stringKey.substring(split);
                        if (rest.length() > 0) {
                            Long valueL = null;
                            Integer valueI = null;
                            try {
                                // Eight hex digits above 7FFFFFFF overflow Integer.valueOf and
                                // fall back to Long. Such values are stored only in the long map,
                                // so int lookups for them return null.
                                valueI = Integer.valueOf(rest, 16);
                            } catch (NumberFormatException nfe) {
                                try {
                                    valueL = Long.valueOf(rest, 16);
                                } catch (NumberFormatException nfe2) {
                                    logger.debug("could not parse..." + rest + "...as a number, " + nfe2.getMessage());
                                    nfe2.printStackTrace();
                                }
                            }
                            String origValue = tagEnumsMap.getProperty(stringKey);
                            String keyPart1 = parseSteps1Through6(origValue).toString();
                            // Each value is registered twice: once under "name+CATEGORY" and once
                            // under "name+ATTRIBUTEVALUE". A lookup can therefore use either the
                            // real category or the generic attribute-value type.
                            String keyS1 = keyPart1 + NAME_SEPARATOR + category.toUpperCase();
                            String keyS2 = keyPart1 + NAME_SEPARATOR + "ATTRIBUTEVALUE";
                            // If both parses failed, nothing is stored, but the failure has
                            // already been logged above.
                            if (valueI != null) {
                                mapNameToIntValue.put(keyS1, valueI);
                                mapNameToIntValue.put(keyS2, valueI);
                            }
                            else if (valueL != null) {
                                mapNameToLongValue.put(keyS1, valueL);
                                mapNameToLongValue.put(keyS2, valueL);
                            }
                        }
                        else {
                            logger.debug("seemingly corrupted entry, starts with..." + stringKey);
                        }
                    }
                    else {
                        logger.debug("seemingly corrupted entry, starts with..." + stringKey);
                    }
                }
            }
        } catch (IOException ioe) {
            // A missing or unreadable resource file makes class initialization fail. Every later
            // use of Utilities then fails as well. A null stream from getResourceAsStream shows up
            // here as a NullPointerException, not as an IOException.
            RuntimeException re = new RuntimeException(ioe.fillInStackTrace());
            logger.error("Error initializing Utilities class", ioe);
            throw re;
        }
    }

    public Integer getTagValueFromTagName(String tagName) { return mapTagNameToTag.get(tagName); }
    public static Integer sGetTagValueFromTagName(String tagName) { return mapTagNameToTag.get(tagName); }
    public Integer getMaskValueFromMaskName(String maskName) { return mapMaskNameToMaskValue.get(maskName); }
    public static Integer sGetMaskValueFromMaskName(String maskName) { return mapMaskNameToMaskValue.get(maskName); }

    /**
     * This instance variant appends the type as given. The static sGet variants upper-case it
     * first, so the two can disagree for mixed-case types. Stored keys always carry an upper-case
     * category.
     */
    public Integer getIntValueFromName(String name, String type) { 
        String searchKey = name;
        if (type != null) {
            searchKey += NAME_SEPARATOR + type;
        }
        return mapNameToIntValue.get(searchKey); 
    }
    public Long getLongValueFromName(String name, String type) { 
        String searchKey = name;
        if (type != null) {
            searchKey += NAME_SEPARATOR + type;
        }
        return mapNameToLongValue.get(searchKey); 
    }
    public static Integer sGetIntValueFromName(String name, String type) { 
        String searchKey = name;
        if (type != null) {
            searchKey += NAME_SEPARATOR + type.toUpperCase();
        }
        return mapNameToIntValue.get(searchKey); 
    }
    public static Long sGetLongValueFromName(String name, String type) { 
        String searchKey = name;
        if (type != null) {
            searchKey += NAME_SEPARATOR + type.toUpperCase();
        }
        return mapNameToLongValue.get(searchKey); 
    }
    /**
     * The long map is checked first. A name is stored in only one of the two maps, so the order
     * matters only if the maps overlap.
     */
    public static Number sGetValueFromName(String name, String type) { 
        String searchKey = name;
        Number number = null;
        if (type != null) {
            searchKey += NAME_SEPARATOR + type.toUpperCase();
        }
        number = mapNameToLongValue.get(searchKey); 
        if (number == null) {
            number = mapNameToIntValue.get(searchKey);
        }
        return number;
    }
    
    /**
     * Checks if the string is null or empty.
     * 
     * @param str
     * @return true if null or empty
     */
    public static boolean isEmpty( String str ) {
        return str == null || "".equals( str );
    }

    /**
     * Configures logging.
     * @param aProps properties for log4j
     */
    public static synchronized void configLogging( Properties aProps ) {
        // Only the first call configures log4j. Later calls with different properties are ignored.
        if ( !initLog ) {
            PropertyConfigurator.configure( aProps );
            initLog = true;
        }
    }


    /**
     * Utility method to check for existence of file.
     * Note that this will not create a file!
     * 
     * @param fileName name of file to be checked, can be either full or part
     * @return true if file exists
     * @throws SecurityException
     */
    public static boolean fileExists( String fileName ) throws SecurityException {
        if ( fileName == null ) {
            logger.error( Messages.getString( "Utilities.473" ) );
            return false;
        }
        File file = new File(fileName);
        if (file.exists()) {
            return true;
        }
        // This is a fallback for relative names that File did not resolve. It retries against
        // user.dir explicitly.
        String workingDir = System.getProperty("user.dir");
        String separator = System.getProperty("file.separator");
        if (workingDir == null || separator == null) {
            logger.error( Messages.getString( "Utilities.477" ) );
            return false;
        }
        String fullName = workingDir + separator + fileName;
        logger.debug( MessageFormat.format( Messages.getString( "Utilities.476" ), fullName ) );
        file = new File(fullName);
        return file.exists();
    }


    /**
     * Two nulls compare equal. Otherwise the result depends on s1.equals, so asymmetric equals
     * implementations give asymmetric results here.
     */
    public static boolean equals( Object s1, Object s2 ) {
        if ( s1 != null) {
            return s1.equals(s2);
        }
        else if (s2 == null) { return true; }
        return false;
    }


    static public boolean compareByteArray( byte[] b1, byte[] b2 ) {
        if ( b1 == null && b2 == null ) {
            return true;
        }
        else if ( b1 == null || b2 == null ) {
            return false;
        }
        else if ( b1.length != b2.length ) {
            return false;
        }

        for ( int i = 0; i < b1.length; i++ ) {
            if ( b1[i] != b2[i] ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts array of bytes to a string. Each byte is displayed as
     * two upper-case hex characters, without separators.
     * @param b array of bytes
     * @return string represenation
     */
    public static String byteArrayToHexString( byte [] b ) {
        if (b == null) {
            return null;
        }
        return byteArrayToHexString( b, 0, b.length );
    }

    /**
     * Converts partial array of bytes to a string. Each byte is displayed
     * as two upper-case hex characters, without separators.
     * @param b array of bytes
     * @param offset offset into the array 
     * @param len length of the portion of the array to convert
     * @return string represenation
     */
    public static String byteArrayToHexString( byte [] b, int offset, int len ) {
        return byteArrayToHexString(b, offset, len, false);
    }
    
    /**
     * Converts array of bytes to a string. Each byte is displayed as
     * two lower-case hex characters, without separators.
     * @param b array of bytes
     * @return string represenation
     */
    public static String byteArrayToLowerHexString( byte [] b ) {
        return byteArrayToHexString(b, 0,  b.length, true);
    }
    
    /**
     * Converts partial array of bytes to a string. Each byte is displayed
     * as two hex characters, without separators.
     * @param b array of bytes
     * @param offset offset into the array 
     * @param len length of the portion of the array to convert
     * @param useLowercase true if the alphabetic digits/character need to be in lower-case, false if upper-case is sufficient
     * @return string represenation
     */
    public static String byteArrayToHexString( byte [] b, int offset, int len, boolean useLowercase ) {
        if (b == null) {
            return null;
        }
        String CONVERTER = HEX;
        if (useLowercase) {
            CONVERTER = LOWERHEX;
        }
        StringBuilder buf = new StringBuilder();

        // A len that runs past the end of the array is clamped to the remaining bytes. A negative
        // offset or len is not clamped.
        int maxLen = b.length - offset;

        if ( len > maxLen ) {
            len = maxLen;
        }

        char first, second;
        for ( int i = offset; i < offset + len; i++ ) {
            // since the src is signed, and the table *isnt*, remap it
            // out of the signed space and into the correct set of values.
            int j = b[ i ] & 0xFF;

            first = CONVERTER.charAt( (j / 16) );
            second = CONVERTER.charAt( (j % 16) );

            buf.append( first );
            buf.append( second );
        }

        return buf.toString();
    }
    
    /**
     * Converts the input hex String to a byte array. Hex digits may be in upper-case as well as lower-case.
     * @param hexString input String
     * @return returned byte array
     */
    public static byte[] hexStringToByteArray(String hexString) {
        return hexStringToByteArray(hexString, false); 
    }

    /**
     * Converts the input hex String to a byte array. Hex digits are expected to be in upper-case or
     * is strictlyUpperCase is set to false then digits can be in lower-case as well.
     * @param hexString input String
     * @param strictlyUpperCase must the hex digits in the input hexString just be upper-case (0-9 plus A-F).
     *      If set to false the input hexString can contain a-f (lower-case).
     * @return returned byte array
     */
    public static byte[] hexStringToByteArray(String hexString, boolean strictlyUpperCase) {
        byte[] byteArray;
        // A null input returns an empty array, not null. This is unlike byteArrayToHexString,
        // which maps null to null.
        if (hexString == null) {
            byteArray = new byte[0];
        }
        else {
            // An odd length is rejected before any character is examined.
            if((hexString.length()%2)!=0) {
                throw new IllegalArgumentException(MessageFormat.format("Length of input is not a multiple of 2: {0}", hexString.length()));
            }
            byteArray = new byte[hexString.length()/2];
            int hexStringPos = 0;
            int byteArrayPos = 0;
            int highOrder;
            int lowOrder;
            while(hexStringPos < hexString.length()) {
                highOrder = HEX.indexOf(hexString.charAt(hexStringPos));
                if (highOrder == -1 && (!strictlyUpperCase)) {
                    highOrder = LOWERHEX.indexOf(hexString.charAt(hexStringPos));
                }
                lowOrder =  HEX.indexOf(hexString.charAt(hexStringPos+1));
                if (lowOrder == -1 && (!strictlyUpperCase)) {
                    lowOrder = LOWERHEX.indexOf(hexString.charAt(hexStringPos+1));
                }
                if(highOrder == -1 || lowOrder == -1) {
                    throw new IllegalArgumentException(MessageFormat.format("Non-hex character in input: {0}", hexString));
                }
                // For example, "A5" gives highOrder 10 and lowOrder 5, so (10 << 4) | 5 = 165,
                // stored as byte -91.
                int finalByte = (highOrder << 4) | lowOrder;
                byteArray[byteArrayPos] = Integer.valueOf(finalByte).byteValue();
                hexStringPos += 2;
                byteArrayPos++;
            }
        }
        return byteArray;
    }

    /**
     * Convenience method to convert the byte into hex representation.
     * @param b value to convert
     * @return converted string, includes "0x" prefix
     */
    public static String byteToHex(byte b) {
        return numberToHex(b, 1, true);
    }
    /**
     * Convenience method to convert the short into hex representation.
     * @param s value to convert
     * @return converted string, includes "0x" prefix
     */
    public static String shortToHex(short s) {
        return numberToHex(s, 2, true);
    }
    /**
     * Convenience method to convert the int into hex representation.
     * @param i value to convert
     * @return converted string, includes "0x" prefix
     */
    public static String intToHex(int i) {
        return numberToHex(i, 4, true);
    }
    /**
     * Convenience method to convert the long.
     * @param l value to convert
     * @return converted string, includes "0x" prefix
     */
    public static String longToHex(long l) {
        return numberToHex(l, 8, true);
    }

    /**
     * Converts the given number to its upper-case hex representation, padded with leading zeros.
     * @param i number to convert
     * @param numChars number of least significant bytes to convert (two hex digits each)
     * @param prepend0x prepend "0x" ahead of converted digits?
     * @return the converted number as hex digits
     */
    public static String numberToHex(long i, int numChars, boolean prepend0x) {
        return numberToHex(i, numChars, prepend0x, false);
    }
    /**
     * Convenience method to convert the byte into hex representation.
     * @param b value to convert
     * @return converted string, includes "0x" prefix
     */
    public static String byteToLowerHex(byte b) {
        return numberToHex(b, 1, true, true);
    }
    /**
     * Convenience method to convert the short into hex representation.
     * @param s value to convert
     * @return converted string, includes "0x" prefix
     */
    public static String shortToLowerHex(short s) {
        return numberToHex(s, 2, true, true);
    }
    /**
     * Convenience method to convert the int into hex representation.
     * @param i value to convert
     * @return converted string, includes "0x" prefix
     */
    public static String intToLowerHex(int i) {
        return numberToHex(i, 4, true, true);
    }
    /**
     * Convenience method to convert the long.
     * @param l value to convert
     * @return converted string, includes "0x" prefix
     */
    public static String longToLowerHex(long l) {
        return numberToHex(l, 8, true, true);
    }
    /**
     * Converts the given number to its hex representation, padded with leading zeros.
     * @param i number to convert
     * @param numChars number of least significant bytes to convert (two hex digits each)
     * @param prepend0x prepend "0x" ahead of converted digits?
     * @param lowercase should the converted number be in lowercase (as opposed to default uppercase) ?
     * @return the converted number as hex digits
     */
    public static String numberToHex(long i, int numChars, boolean prepend0x, boolean lowercase) {
        String ret = "";
        String CONVERTER = HEX;
        if (lowercase) {
            CONVERTER = LOWERHEX;
        }
        
        // Each pass emits the lowest remaining byte and prepends it, so the output is big-endian.
        // With numChars 3, the value 0x42000A gives "42000A". Bytes above numChars are silently
        // dropped.
        for(;numChars>0;numChars--)
        {
            char first;
            char second;

            // The cast happens before the mask, but & 0xFF keeps only the low 8 bits either way.
            // The arithmetic shift on line 600 only affects bytes that are never emitted when
            // numChars is at most 8.
            int j = (int) i & 0xFF;

            first = CONVERTER.charAt( (j / 16) );
            second = CONVERTER.charAt( (j % 16) );
            ret = first+""+second+ret;
            i = i >> 8;
        }
        if (prepend0x) {
            return "0x"+ret;
        }
        else {
            return ret;
        }
    }

    /**
     * checks if 2 tags do match, even if extension bit is set!
     *
     * @param tag tag to check
     * @param extensionTag extension tag
     * @param extensionMask extension mask
     * @return true if tag is extension tag
     */
    public static boolean isExtension( int tag, int extensionTag, int extensionMask ) {
        // The tag is ANDed with the mask and compared to extensionTag. With mask 0xF0000000 and
        // extensionTag 0x80000000, any value whose top nibble is 8 counts as an extension.
        int cleared = tag & extensionMask;
        if ( cleared == extensionTag ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get KMIP Date long value.  This is the number of seconds since the epoch.
     * @param year four digits
     * @param month 1-12
     * @param day 1-31
     * @param hour 0-24
     * @param minute 0-59
     * @param second 0-59
     * @param zone time zone accepted by the SimpleDateFormat "Z" pattern, e.g. -0700
     * @return returns the long date value.
     * @throws Exception if a date parameter is not in range.
     */
    public static long getKMIPDateLong(int year, int month, int day,
            int hour, int minute, int second, String zone) throws Exception {
        String yearS = ""+year;
        // The year must print as exactly 4 digits, so negative years and years after 9999 are
        // rejected.
        if (yearS.length() != 4) {
            throw new Exception(Messages.getString("Utilities.11"));
        }
        if (month < 1 || month > 12) {
            throw new Exception(Messages.getString("Utilities.12"));
        }
        String monthS = ""+month;
        if (month < 10) {
            monthS = "0"+monthS;
        }
        // Only 1..31 is checked here. Day 31 in a shorter month is left to the lenient parser,
        // which rolls it into the next month.
        if (day < 1 || day > 31) {
            throw new Exception(Messages.getString("Utilities.15"));
        }
        String dayS = ""+day;
        if (day < 10) {
            dayS = "0"+dayS;
        }
        // Hour 24 passes this check. SimpleDateFormat is lenient by default, so it rolls over into
        // the next day.
        if (hour < 0 || hour > 24) {
            throw new Exception(Messages.getString("Utilities.18"));
        }
        String hourS = ""+hour;
        if (hour < 10) {
            hourS = "0"+hourS;
        }
        if (minute < 0 || minute > 59) {
            throw new Exception(Messages.getString("Utilities.21"));
        }
        String minuteS = ""+minute;
        if (minute < 10) {
            minuteS = "0"+minuteS;
        }
        if (second < 0 || second > 59) {
            throw new Exception(Messages.getString("Utilities.24"));
        }
        String secondS = ""+second;
        if (second < 10) {
            secondS = "0"+secondS;
        }
        String wholeString = yearS+monthS+dayS+hourS+minuteS+secondS+zone;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssZ");
        // The zone is appended unvalidated. A bad zone string makes parse throw ParseException.
        // Milliseconds are truncated to seconds.
        return df.parse(wholeString).getTime()/1000;
    }

    /**
     * Returns date in hexadecimal form of KMIP DateTime, containing also
     * human-readable time in parenthesis
     *
     * @param date seconds since the epoch
     * @return hex value followed by the readable date
     */
    public static String getKMIPDateAsString( long date) {
        StringBuilder sb = new StringBuilder();
        sb.append( Utilities.longToHex( date ) );
        sb.append( "(" );
        // The value is seconds, so it is scaled back to milliseconds for Date. The Date is printed
        // in the JVM default time zone.
        sb.append( new Date( date * 1000 ) );
        sb.append(")");
        return sb.toString();
    }


    public static String getVariableValueAsString( String varName, KMIPDataTypeObject s ) {
        return getVariableValueAsString( varName, s, " - " );
    }
    public static String getVariableValueAsString( int tag, KMIPDataTypeObject s ) {
        return getVariableValueAsString( tag, s, " - " );

    }
    public static String getVariableValueAsString( int tag, KMIPDataTypeObject s, String separator ) {
        return getVariableValueAsString( Utilities.getTagAsString( tag ), s, separator );
    }

    public static String getVariableValueAsString( String varName, KMIPDataTypeObject s, String separator ) {
        StringBuilder sb = new StringBuilder();
        sb.append( separator );
        sb.append( varName );
        sb.append(": ");
        if ( s == null ) {
            sb.append("null");
        } else {
            sb.append( s.toString() );
        }
        return sb.toString();
    }

    /**
     * 
     * Validates specified object type against specified extension tag.
     *
     * @param objectType CRYPTOGRAPHIC Enumeration values are:
     *  0x00000001 Certificate
     *  0x00000002 Symmetric Key
     *  0x00000003 Public Key
     *  0x00000004 Private Key
     *  0x00000005 Split Key
     *  0x00000006 Template
     *  0x00000007 Secret Data
     *  0x00000008 Opaque Object
     *  0x8XXXXXXX Extensions
     *
     * @param objectTag integer object tag value
     *
     * @return true if matching, otherwise false
     */
    public static boolean checkCryptographicObjectType( int objectType, int objectTag) {
        switch (objectType) {
        case KMIP.OBJECT_TYPE_CERTIFICATE:
            return KMIP.TAG_CERTIFICATE == objectTag;
        case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
            return KMIP.TAG_SYMMETRIC_KEY == objectTag;
        case KMIP.OBJECT_TYPE_PUBLIC_KEY:
            return KMIP.TAG_PUBLIC_KEY == objectTag;
        case KMIP.OBJECT_TYPE_PRIVATE_KEY:
            return KMIP.TAG_PRIVATE_KEY == objectTag;
        case KMIP.OBJECT_TYPE_SPLIT_KEY:
            return KMIP.TAG_SPLIT_KEY == objectTag;
        case KMIP.OBJECT_TYPE_TEMPLATE:
            return KMIP.TAG_TEMPLATE == objectTag;
        case KMIP.OBJECT_TYPE_SECRET_DATA:
            return KMIP.TAG_SECRET_DATA == objectTag;
        case KMIP.OBJECT_TYPE_OPAQUE_OBJECT:
            return KMIP.TAG_OPAQUE_OBJECT == objectTag;
        default:
            // Values with the top nibble 8 are vendor extensions, and they are accepted for any
            // object tag.
            if (isExtension(objectType, KMIP.OBJECT_TYPE_EXTENSIONS, KMIP.OBJECT_TYPE_EXTENSIONS_MASK)) {
                logger.debug( MessageFormat.format( Messages.getString("Utilities.34"), intToHex(objectType) ) );
                return true;
            } else {
                logger.error( MessageFormat.format( Messages.getString("Utilities.35"), intToHex(objectType),intToHex(objectTag ) ) );
                return false;
            }
        }
    }

    public static void checkAttributes( int operation, boolean isRequest, ArrayList<KMIPAttribute> attributes ) throws KMIPException {
        if (attributes != null && attributes.size() > 0) {
            for (int i=0; i < attributes.size(); i++ ) {
                // Each attribute is passed as a single vararg. A null element is then skipped by
                // the varargs overload.
                Utilities.checkAttributes( operation, isRequest, attributes.get(i)); // just check 1 at time
            }
        }
    }

    /**
     * Checks that the specified attributes carry values and are parsed.
     *
     * @param operation the operation the attributes belong to
     * @param isRequest true if the attributes are part of a request
     * @param attributes list of attributes
     * @throws KMIPException if an attribute has no value
     */
    public static void checkAttributes( int operation, boolean isRequest, KMIPAttribute... attributes ) throws KMIPException {
        if (attributes != null && attributes.length > 0) {
            KMIPAttributeValue value = null;
            for (int i=0; i < attributes.length; i++ ) {
                if (attributes[i] != null) {
                    value = attributes[i].getValue();
                    if (value != null) {
                        attributes[i].checkParsed();
                    }
                    // a request for operation 0x0000001b may carry attributes without a value
                    else if (!isRequest || KMIP.OPERATION_NOTIFY != operation) {
                        throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("Utilities.537"));
                    }
                }
            }
        }
    }

    public static String getErrorReason(int reason) {
        switch (reason) {
        case KMIP.REASON_ITEM_NOT_FOUND:
            return Messages.getString("Utilities.43");
        case KMIP.REASON_RESPONSE_TOO_LARGE:
            return Messages.getString("Utilities.48");
        case KMIP.REASON_AUTHENTICATION_NOT_SUCCESSFUL:
            return Messages.getString("Utilities.36");
        case KMIP.REASON_INVALID_MESSAGE:
            return Messages.getString("Utilities.42");
        case KMIP.REASON_OPERATION_NOT_SUPPORTED:
            return Messages.getString("Utilities.46");
        case KMIP.REASON_MISSING_DATA:
            return Messages.getString("Utilities.44");
        case KMIP.REASON_INVALID_FIELD:
            return Messages.getString("Utilities.41");
        case KMIP.REASON_FEATURE_NOT_SUPPORTED:
            return Messages.getString("Utilities.38");
        case KMIP.REASON_OPERATION_CANCELLED:
            return Messages.getString("Utilities.45");
        case KMIP.REASON_CRYPTOGRAPHIC_FAILURE:
            return Messages.getString("Utilities.37");
        case KMIP.REASON_ILLEGAL_OPERATION:
            return Messages.getString("Utilities.40");
        case KMIP.REASON_PERMISSION_DENIED:
            return Messages.getString("Utilities.47");
        case KMIP.REASON_OBJECT_ARCHIVED:
            return Messages.getString("Utilities.478");
        case KMIP.REASON_INDEX_OUT_OF_BOUNDS:
            return Messages.getString("Utilities.479");
        case KMIP.REASON_GENERAL_FAILURE:
            return Messages.getString("Utilities.39");
        default:
            return MessageFormat.format( Messages.getString("Utilities.49"), intToHex(reason) );
        }
    }

    public static boolean writeValue(Object old, int tag) throws KMIPException {
        // A null old value means nothing was set before, so the new value can always be written.
        if (old == null) {
            return true;
        }
        String name = getTagAsString( tag );
        return writeValue(old, name);
    }

    public static boolean writeValue(Object old, String name )
            throws KMIPException {
        if (old == null) {
            return true;
        }
        // Strict parsing rejects a second occurrence of a field outright. Only forgiving parsing
        // reaches the overwrite decision below.
        if (!KMIPMessage.isForgivingParse()) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(Messages.getString("Utilities.50"), name));
        }

        // forgiving here boolean value determines which
        // of the two if statements to enter
        boolean isOverwriteOldValue = KMIPMessage.isOverwriteOldValue();

        if (isOverwriteOldValue) {
            logger.error(MessageFormat.format(Messages.getString("Utilities.51"), name));
        } else {
            logger.error(MessageFormat.format(Messages.getString("Utilities.52"), name));
        }
        return isOverwriteOldValue;
    }



    /**
     * Formats output for KMIPDataTypeObject hierarchy. Child display
     * is indented from the parent by 2 spaces per level.
     *
     * @param o KMIPDataTypeObject or subclasses
     * @param level levels to indent
     * @return formatted string
     */
    public static String formatKMIPDataTypeObjectOutput( KMIPDataTypeObject o, int level ) {
        if ( o == null ) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String indent = "";
        // A negative level is treated as 0, so output is never indented to the left.
        if ( level < 0 ) {
            level = 0;
        }
        for ( int i = 0; i < level; i++ ) {
            indent = indent + INDENT_INCREMENT;
        }
        sb.append( LINE_SEPARATOR );
        sb.append( indent );
        if ( o instanceof KMIPDataStruct ) {
            ArrayList<KMIPDataTypeObject> children = ((KMIPDataStruct)o).getValue();
            sb.append( toStringKMIPDataTypeObjectFormat( o.getTag(), o.getType() ) );
            if (children != null && children.size() > 0 ) {
                // Structures with tag 0x420008 get attribute-aware formatting. Their children are
                // passed at the parent's level, and that method adds 1 itself.
                if ( o.getTag() == KMIP.TAG_ATTRIBUTE ) {
                    sb.append( formatKMIPDataTypeObjectAttributeOutput( children, level ) );
                } else {
                    for ( int i = 0; i < children.size(); i++ ) {
                        sb.append( formatKMIPDataTypeObjectOutput( children.get( i ), level + 1 ) );
                    }
                }
            } else {
                // An empty or missing child list prints "null" after the header, so the reader can
                // tell it apart from a structure with children.
                sb.append("null");
            }
        } else {
            sb.append( o.toString() );
        }
        return sb.toString();
    }

    /**
     * Formats output for Attribute KMIPDataTypeObject hierarchy. A special formatting
     * is applied to Enumeration and Integer values which are known to correspond to
     * a particular enumerated attribute name; attribute value will be shown symbolically
     * in addition to its numeric form:
     * 
     *   Value: 0x00000004 (Decrypt)
     *      
     * Child display is indented from the parent by 2 spaces per level.
     *
     * @param a list of KMIPDataTypeObject or subclasses
     * @param level levels to indent
     * @return formatted string
     */
    private static String formatKMIPDataTypeObjectAttributeOutput( ArrayList<KMIPDataTypeObject> a, int level ) {
        StringBuilder sb = new StringBuilder();
        String attributeName = null;
        KMIPDataTypeObject child = null;
        for (int i = 0; i < a.size(); i++) {
            child =a.get(i);
            byte itemType = child.getType();
            int childTag = child.getTag();
            // The tag 0x42000A text child records the attribute name. Following 0x42000B values
            // are interpreted against that name, so children must appear in name-then-value order.
            if (childTag == KMIP.TAG_ATTRIBUTE_NAME &&
                    itemType == KMIPDataTypeObject.TYPE_TEXT_STRING &&
                    child instanceof KMIPDataTextString) {
                attributeName = ((KMIPDataTextString) child).getValue();
                sb.append(formatKMIPDataTypeObjectOutput(child, level + 1));
            }
            else if (childTag == KMIP.TAG_ATTRIBUTE_VALUE && attributeName != null) {
                Integer enumValue = null;
                if (itemType == KMIPDataTypeObject.TYPE_ENUMERATION &&
                    child instanceof KMIPDataEnumeration) {
                    enumValue = ((KMIPDataEnumeration) child).getValue();
                }
                else if (itemType == KMIPDataTypeObject.TYPE_INTEGER &&
                        child instanceof KMIPDataInteger &&
                        attributeName.equals("Cryptographic Usage Mask")) {
                    enumValue = ((KMIPDataInteger) child).getValue();
                }
                if (enumValue != null) {
                    // show special formatting treatment (show enum string along with hex form)
                    sb.append(toStringKMIPDataTypeObjectFormat(KMIP.TAG_ATTRIBUTE_VALUE, itemType, level + 1));
                    sb.append(Utilities.intToHex(enumValue));
                    String enumString = getAttributeEnumerationAsString(enumValue, attributeName);
                    if (enumString != null) {
                        sb.append(" (");
                        sb.append(enumString);
                        sb.append(")");
                    }
                }
                else {
                    sb.append(formatKMIPDataTypeObjectOutput(child, level + 1));
                }
            }
            else {
                sb.append(formatKMIPDataTypeObjectOutput(child, level + 1));
            }
        }
        return sb.toString();
    }

    public static String toStringKMIPDataTypeObjectFormat( int tag, byte type  ) {
        StringBuilder sb = new StringBuilder();
        sb.append( Messages.getString("Utilities.60"));
        sb.append(": ");
        sb.append( getTagAsStringAndHex( tag ) );
        sb.append( ", ");
        sb.append( Messages.getString("Utilities.63"));
        sb.append(": ");
        sb.append( getTypeAsString( type ) );
        sb.append(", ");
        sb.append( Messages.getString("Utilities.66"));
        sb.append(": ");
        return sb.toString();
    }

    public static String toStringKMIPDataTypeObjectFormat( int tag, byte type, int level ) {
        StringBuilder sb = new StringBuilder();
        sb.append( LINE_SEPARATOR );
        if ( level >= 0 ) {
            for ( int i = 0; i < level; i++ ) {
                sb.append( INDENT_INCREMENT );
            }
        }
        sb.append( toStringKMIPDataTypeObjectFormat( tag, type ) );
        return sb.toString();
    }

    /**
     * Enumeration and Mask objects are shown with their name and
     * hex value; other objects are shown with their plain value.
     * @param obj object to get string representation for
     * @return string value of obj
     */
    public static String getFormattedValue(KMIPDataTypeObject obj) {
        if ( obj == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int value, tag = obj.getTag();
        boolean isEnumeration = obj instanceof KMIPDataEnumeration;
        // A value is treated as symbolic if it is an enumeration, or if a BITMASK entry exists for
        // its 3-byte tag.
        if ( !isEnumeration && tagEnumsMap.getProperty(MessageFormat.format("BITMASK{0}",numberToHex(tag,3,false))) == null) {
            // not a mask, just a plain old value
            String valueAsString =  obj.getValueAsString();
            sb.append( valueAsString );
        } else {
            // here we must assume that obj is an Enumeration 
            //or an Integer which is a Mask / or other bit sensitive
            if (isEnumeration) {
                value = ((KMIPDataEnumeration) obj).getValue();
            }
            else {
                if (obj instanceof KMIPDataInteger) {
                    value = ((KMIPDataInteger) obj).getValue();
                }
                else {
                    logger.error(MessageFormat.format("Bitmask value is not of type Enumeration of Integer: {0}", Utilities.getTypeAsString(obj.getType())));
                    // A bitmask tag carried by something other than an integer or enumeration
                    // returns null, not an empty string.
                    return null;
                }
            }
            String enumString =  Utilities.getEnumerationAsString( tag, value );
            String enumHexValue =  Utilities.intToHex( value );
            sb.append( enumHexValue );
            if ( enumString != null ) {
                sb.append( " (" );
                sb.append( enumString );
                sb.append( ")");
            }
        }
        return sb.toString();
    }

    /**
     * Get enumeration value as string.
     * @param tag the enum tag
     * @param enumValue the enum value
     * @return a string with the name of the enum
     */
    public static String getEnumerationAsString( int tag, int enumValue ) {
        // 0x42000B is a generic value tag whose meaning depends on the attribute. It has no
        // enumeration of its own, so callers get null and must resolve through
        // getAttributeEnumerationAsString.
        if (KMIP.TAG_ATTRIBUTE_VALUE == tag) {
            return null;
        }
        String tagHex = numberToHex(tag,3,false);
        String tagString = MessageFormat.format("ENUMTAG{0}", tagHex);
        String enumValueAsString = null;
        // MessageFormat.format never returns null, so this branch is never taken.
        if(tagString == null) {
            String tagAsString = Utilities.getTagAsString(tag);
            enumValueAsString =  MessageFormat.format("Unknown Enumeration: {0} (0x{1})",tagAsString,tagHex);
        } else {
            enumValueAsString = tagEnumsMap.getProperty(tagString);
            String enumHex = numberToHex(enumValue,4,false);
            if(enumValueAsString!=null) {
                // The ENUMTAG entry gives the enum's display name. The compressed map is then
                // keyed by the original entry key formed from that name plus the 8 hex digits of
                // the value.
                enumValueAsString = compressedTagEnumsMap.getProperty(MessageFormat.format("{0}{1}",enumValueAsString,enumHex));
            }

            if(enumValueAsString == null) {
                String bitmaskTag = MessageFormat.format("BITMASK{0}", tagHex);
                String bitmaskEnum = tagEnumsMap.getProperty(bitmaskTag);
                if(bitmaskEnum != null && Integer.bitCount(enumValue) > 1) {
                    // Values that are not found as enumerations are tried as bit combinations if
                    // the tag is declared a bitmask and more than one bit is set.
                    enumValueAsString = getBitmaskValue(tag, enumValue);
                }
                if(enumValueAsString == null) {
                    String extString = "";
                    String tagAsString = getTagAsString(tag);
                    // The top bit marks the value as a vendor extension, and only the message text
                    // is changed. The result is never null from this point on.
                    if((0x80000000 & enumValue) != 0) {
                        extString = "Vendor Extension ";
                    }

                    enumValueAsString = MessageFormat.format("{0}{1} enumeration value unknown: 0x{2}", extString, tagAsString, enumHex);
                }
            }
        }
        return enumValueAsString;
    }

    /**
     * Get name of enumeration value as string, where it informs about an attribute configuration.
     * @param enumValue caller determined value for attribute retrieval
     * @param attributeName attribute name
     * @return a string with the name of the enumeration value of a specific attribute
     */
    public static String getAttributeEnumerationAsString(int enumValue, String attributeName) {
        if (attributeName == null) {
            logger.debug("Attribute Name is null");
            return null;
        }
        String answer = "enumeration value unknown";
        String attributeTag = null;
        Integer tag = null;
        // Spaces are removed and the name upper-cased to form the lookup key. For example,
        // "Cryptographic Usage Mask" becomes ATTRIBUTECRYPTOGRAPHICUSAGEMASK.
        String formattedName = attributeName.replace(" ", "").toUpperCase();
        attributeTag = tagEnumsMap.getProperty(MessageFormat.format("ATTRIBUTE{0}", formattedName));
        if (attributeTag == null) {
            logger.error(MessageFormat.format("Tag unknown for Attribute Name: {0} ({1})", attributeName, formattedName));
            return answer;
        }
        try {
            tag = Integer.parseInt(attributeTag, 16);
        } catch (NumberFormatException nfe) {
            logger.error(MessageFormat.format("Invalid tag value: {0}", attributeTag));
            return answer;
        }
        String tempAnswer = Utilities.getEnumerationAsString(tag.intValue(), enumValue);
        if (tempAnswer != null) {
            answer = tempAnswer;
        }
        return answer;
    }

    /**
     * This is for a KMIPMessage with only 1 batch item.
     * This checks the Result Status. If SUCCESS, then
     * it returns the response payload.
     * 
     * @param msg must have 1 batch item and that batch item must have a Response Payload of the operation type requested.
     * @param targetOperation the Operation Type expected.
     * @return the Response Payload; if not SUCCESS, an exception is thrown.
     * @throws KMIPCheckException 
     * @throws KMIPPendingException 
     */
    public static KMIPResponsePayload getSingleBatchItemPayload( KMIPMessage msg, int targetOperation ) 
            throws KMIPCheckException, KMIPPendingException, KMIPProxyException {
        
        KMIPResponsePayload payload = checkSingleBatchItemPayload( msg, targetOperation);
        // The shared checker returns null on success without a payload. This entry point turns
        // that into an error.
        if (payload == null) {
            throw new KMIPProxyException( KMIPProxyException.PARAMETERS_NULL, Messages.getString("Utilities.72"), msg);
        }
        
        return payload;
    }
    
    public static boolean isStatusOfSingleBatchItemSuccess(int targetOperation, KMIPMessage msg) 
                throws KMIPProxyException, KMIPPendingException, KMIPCheckException {
        boolean result = true;
        // A result of false is never returned. Any failure surfaces as an exception from the
        // checker.
        checkSingleBatchItemPayload(msg, targetOperation);
        return result;  
    }
    
    /**
     * This checks the Result Status. If SUCCESS, then
     * it returns the response payload.
     * 
     * @param msg must have 1 batch item and that batch item must have a Response Payload of the operation type requested.
     * @param targetOperation the Operation Type expected.
     * @return the Response Payload (may be null); if not SUCCESS, an exception is thrown.
     * @throws KMIPPendingException 
     * @throws KMIPCheckException 
     */
    private static KMIPResponsePayload checkSingleBatchItemPayload( KMIPMessage msg, int targetOperation ) throws KMIPPendingException, KMIPCheckException, KMIPProxyException {
        
        if (msg == null) {
            throw new KMIPProxyException(KMIPProxyException.PARAMETERS_NULL, Messages.getString("Utilities.73"));
        }
        try {
            // isRequest may throw, and that is wrapped with code 4.
            if (msg.isRequest()) {
                throw new KMIPProxyException(KMIPProxyException.INVALID_PARAMETERS, MessageFormat.format(Messages.getString("Utilities.74"), msg)); 
            }
        }
        catch (KMIPException e) {
            throw new KMIPProxyException(KMIPProxyException.KMIP_EXCEPTION, e.getMessage(), msg, e); 
        }

        KMIPResponsePayload payload = null;
        ArrayList<KMIPBatchItem> bis = msg.getBatchItems();
        
        if (bis == null || bis.size() <= 0) {
            throw new KMIPProxyException(KMIPProxyException.INVALID_PARAMETERS, Messages.getString("Utilities.78"), msg); 
        }
        else if (bis.size() > 1) {
            throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE, Messages.getString("Utilities.75"), msg); 
        }
        
        // This method is for only 1 operation per message.
        // So the ONLY batch item is the target
        
        KMIPBatchItem bi =  bis.get(0);
        Integer resultStatus = bi.getResultStatus();
        KMIPException ke = null;
        
        if (resultStatus == null) {
            throw new KMIPProxyException(KMIPProxyException.INVALID_PARAMETERS, "Result Status not set" );            
        }
            
        switch (resultStatus) {
        case KMIP.STATUS_OPERATION_FAILED:
            boolean stillNeedsHandling = true;
            // A failed Check operation that carries a check response is turned into a
            // KMIPCheckException, which holds the usage details. All other failures are wrapped as
            // proxy errors.
            if (targetOperation == KMIP.OPERATION_CHECK) {
                KMIPPayload pl = bi.getPayload();
                if (pl instanceof KMIPCheckResponse) {
                    stillNeedsHandling = false;
                    KMIPCheckResponse checkRes = ((KMIPCheckResponse) pl);
                    try {
                        // The checked exception is thrown inside try so that a KMIPException
                        // raised while building it is rewrapped. The KMIPCheckException itself
                        // propagates, assuming it is not a KMIPException subtype.
                        throw new KMIPCheckException(checkRes.getUsageLimitsCurrentCount(), checkRes.getCryptographicUsageMask(), checkRes.getLeaseTime(), checkRes.getResultMessage());
                    } catch (KMIPException e) {
                        throw new KMIPProxyException(KMIPProxyException.INVALID_PARAMETERS, MessageFormat.format(Messages.getString("Utilities.467"), e.getMessage()), msg, e);
                    }
                }
            }
            if (stillNeedsHandling) {
                ke = new KMIPException( bi.getResultReason(), bi.getResultMessage() );
                throw new KMIPProxyException( KMIPProxyException.KMIP_EXCEPTION, MessageFormat.format(Messages.getString("Utilities.468"), bi.getResultMessage()), msg, ke);
            }
            break;
        case KMIP.STATUS_OPERATION_PENDING:
            throw new KMIPPendingException( new KMIPPendingResponse( bi ) );
        case KMIP.STATUS_SUCCESS:
            payload = (KMIPResponsePayload) bi.getPayload();
            if( payload == null ) {
                return null;
            }
            // A payload of a different operation than the one expected is rejected even on
            // success.
            if( payload.getOperation() != targetOperation ) {
                throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE, MessageFormat.format(Messages.getString("Utilities.76"), msg));
            }
            return payload;
        default:
            break;
        }
        // This is reached for unknown status values.
        throw new KMIPProxyException(KMIPProxyException.INVALID_PARAMETERS, Messages.getString("Utilities.77"));
    }


    /**
     * Helper function to find the response of a KMIPBatchItem based on the
     * uniqueMessageID.
     * If a KMIPBatchItem has the same uniqueMessageID as supplied, its result
     * status decides what is returned: the response payload on success, an
     * error response on failure, a pending response when pending.
     * If there is no matching uniqueMessageID, then null is returned.
     *
     *
     * @param msg the input KMIPMessage to parse.
     * @param uniqueMessageID must be not null to be meaningful.
     * @return the KMIPResponsePayload of the matching batch item, or null.
     * @throws KMIPException
     */
    public static KMIPResponsePayload getResponse( KMIPMessage msg, byte[] uniqueMessageID ) throws KMIPException {
        KMIPResponsePayload rsp = null;
        // The null check on the ID happens before msg is used. A null msg therefore still fails
        // with a NullPointerException on the next line.
        if( uniqueMessageID == null ) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull( "KMIPText.FIELD_UNIQUE_MESSAGE_ID" ) );
        }
        if (msg.isRequest()) {
            throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("Utilities.456")); 
        }

        ArrayList<KMIPBatchItem> batchItems = msg.getBatchItems();
        if (batchItems != null && batchItems.size() > 0) {
            KMIPBatchItem bi = null;
            for (int i=0; i < batchItems.size(); i++) {
                bi = batchItems.get(i);
                // Only the first batch item with a matching ID is used. Later duplicates are
                // ignored.
                if (bi != null && Utilities.compareByteArray(uniqueMessageID, bi.getUniqueMessageID())) {
                    // Unboxing a null result status throws a NullPointerException here.
                    int resultStatus = bi.getResultStatus();
                    switch (resultStatus) {
                    case KMIP.STATUS_SUCCESS:
                        rsp = (KMIPResponsePayload) bi.getPayload();
                        break;
                    case KMIP.STATUS_OPERATION_FAILED:
                        rsp = new KMIPErrorResponse( bi.getOperation(), bi.getResultReason(), bi.getResultMessage() );
                        break;
                    case KMIP.STATUS_OPERATION_PENDING:
                        rsp = new KMIPPendingResponse( bi );
                        break;
                    default:
                        logger.error( MessageFormat.format( Messages.getString("Utilities.457"), intToHex(resultStatus) ) );
                        throw new KMIPException( bi.getResultReason(), bi.getResultMessage()  );
                    }
                    return rsp;
                }
            }
        }
        else {
            throw new KMIPException( KMIP.REASON_INVALID_MESSAGE, "No batch items in message");
        }
        // If batch items exist but none match, null is returned after logging. No batch items at
        // all throws instead.
        logger.error(Messages.getString("Utilities.458"));
        return null;
    }


    /**
     * Loads properties saved on disk specified through filename.
     *
     * @param properties properties to load into
     * @param aFilename disk file name
     * @return true if loaded, false if the file is missing or an error occurs
     */
    public static boolean loadProperties( Properties properties, String aFilename ) {
        if ( aFilename == null || "".equals( aFilename ) ) {
            return false;
        }
        if ( !fileExists( aFilename ) ) {
            return false;
        }
        FileInputStream stream = null;
        try {
            File file = new File( aFilename );
            String filePath = file.getCanonicalPath();
            logger.debug( MessageFormat.format( Messages.getString("Utilities.79"), filePath ) );
            logger.debug( MessageFormat.format( Messages.getString("Utilities.80"), file.isAbsolute() ) );
            // A relative name is re-resolved against user.dir, which matches the fallback used in
            // fileExists.
            if (!file.isAbsolute()) {
                filePath = ((System.getProperties()).getProperty("user.dir") + File.separator + aFilename);
            }
            stream = new FileInputStream( filePath );
            properties.load( stream );
            logger.debug( MessageFormat.format(Messages.getString("Utilities.82"), filePath) );
            return true;
        } catch ( Exception e ) {
            logger.error( MessageFormat.format( Messages.getString("Utilities.83"), aFilename ), e );
            return false;
        } finally {
            if ( stream != null ) {
                try {
                    stream.close();
                } catch ( IOException e ) {
                    logger.error( Messages.getString("Utilities.84"));
                }
            }
        }
    }


    /**
     * Analyzes supplied tag, and returns corresponding KMIPObjectType attribute.
     * If there is no match a KMIPException is raised.
     *
     * @param tag from ObjectType field
     * @return KMIPObjectType attribute
     * @throws KMIPException if can't parse tag to KMIPObjectType
     */
    public static int getObjectTypeFromTag( int tag ) throws KMIPException {
        switch (tag) {
        case KMIP.TAG_CERTIFICATE:
            return KMIP.OBJECT_TYPE_CERTIFICATE;
        case KMIP.TAG_SYMMETRIC_KEY:
            return KMIP.OBJECT_TYPE_SYMMETRIC_KEY;
        case KMIP.TAG_PUBLIC_KEY:
            return KMIP.OBJECT_TYPE_PUBLIC_KEY;
        case KMIP.TAG_PRIVATE_KEY:
            return KMIP.OBJECT_TYPE_PRIVATE_KEY;
        case KMIP.TAG_SECRET_DATA:
            return KMIP.OBJECT_TYPE_SECRET_DATA;
        case KMIP.TAG_SPLIT_KEY:
            return KMIP.OBJECT_TYPE_SPLIT_KEY;
        case KMIP.TAG_TEMPLATE:
            return KMIP.OBJECT_TYPE_TEMPLATE;
        case KMIP.TAG_OPAQUE_OBJECT:
            return KMIP.OBJECT_TYPE_OPAQUE_OBJECT;
        default:
            throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,MessageFormat.format(Messages.getString("KMIPManagedObject.2"),Utilities.intToHex(tag)));
        }
    }

    /**
     * Converts a bitmask value of the given tag into a displayable string.
     * 
     * @param tag the tag the bitmask belongs to.
     * @param value the bitmask value to map.
     * @return the names of the set bits, separated by commas, or null if no bit is set.
     */
    public static String getBitmaskValue(int tag, int value) {
        ArrayList<String> parts = new ArrayList<String>();
        String maskString = null;
        String tagAsString = getTagAsString(tag);
        String hexValue = null;
        int mask = 0x00000001;
        //Note: stop shifting the mask if all the bits have been used and there are no more bits to check
        while ((value != 0x00000000)) {
            if ((value & 0x00000001) != 0x00000000) {
                // A single-bit mask is never split again by getEnumerationAsString, so this does
                // not recurse back into getBitmaskValue.
                maskString = getEnumerationAsString(tag, mask);
                if (maskString == null) {
                    hexValue = numberToHex(mask, 8, true);
                    maskString = MessageFormat.format("Unknown ({0})", hexValue);
                    logger.error(MessageFormat.format("{0} value not defined: {1}", tagAsString, hexValue));
                }
                parts.add(maskString);
            }
            value = value >>> 1;
            mask = mask << 1;
        }
        // If no bit is set, null is returned, so getEnumerationAsString falls back to its
        // "unknown" message.
        if (parts.size() == 0) {
            return null;
        }
        StringBuilder sb = null;
        for (int i=0; i < parts.size(); i++) {
            if (sb == null) {
                sb = new StringBuilder();
            }
            else {
                sb.append(", ");
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * Converts the value for the Cryptographic Usage Mask into a displayable string.
     * 
     * @param usage the value of the Cryptographic Usage Mask to map.
     * @return the string describing the Cryptographic Usage Mask.
     */
    public static String getUsage(int usage) {
        ArrayList<String> parts = new ArrayList<String>();
        String maskString = null;
        int mask = 0x00000001;
        //Note: stop shifting the mask if all the bits have been used and there are no more bits to check		
        while ((usage != 0x00000000)) {
            if ((usage & 0x00000001) != 0x00000000) {
                maskString = Utilities.getEnumerationAsString(KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK, mask);
                if (maskString == null) {
                    String hexValue = numberToHex(mask, 8, true);
                    maskString = MessageFormat.format("Unknown ({0})", hexValue);
                    logger.error(MessageFormat.format("Cryptographic Usage Mask value not defined: {0}", hexValue));
                }
                parts.add(maskString);
            }
            usage = usage >>> 1;
            mask = mask << 1;
        }
        if (parts.size() == 0) {
            return null;
        }
        StringBuilder sb = null;
        for (int i=0; i < parts.size(); i++) {
            if (sb == null) {
                sb = new StringBuilder();
            }
            else {
                sb.append(", ");
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * Converts the value for the Storage Status Mask into a displayable string.
     * 
     * @param storageMask the value of the Storage Status Mask attribute
     * @return the string describing the Storage Status Mask attribute.
     */
    public static String getStorageStatus(int storageMask) {
        ArrayList<String> parts = new ArrayList<String>();

        if ( (storageMask & KMIP.STORAGE_STATUS_ONLINE_STORAGE) == KMIP.STORAGE_STATUS_ONLINE_STORAGE ) {
            parts.add(Messages.getString("Utilities.96"));
        }

        if ( (storageMask & KMIP.STORAGE_STATUS_ARCHIVAL_STORAGE) == KMIP.STORAGE_STATUS_ARCHIVAL_STORAGE ) {
            parts.add(Messages.getString("Utilities.97"));
        }

        // This is true only when all low 16 bits are zero, so 0 is reported as well as any
        // high-bit-only value.
        if ( isExtension(storageMask, KMIP.STORAGE_STATUS_EXTENSIONS, KMIP.STORAGE_STATUS_EXTENSIONS_MASK)) {
            parts.add(MessageFormat.format(Messages.getString("Utilities.98"), intToHex(storageMask)));
        }

        // This method returns "" for no flags, whereas getUsage returns null.
        if (parts.size() == 0) {
            return "";
        }
        StringBuilder sb = null;
        for (int i=0; i < parts.size(); i++) {
            if (sb == null) {
                sb = new StringBuilder();
            }
            else {
                sb.append(", ");
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * Get tag as as string, hex value given also in parenthesis
     *
     * @param tag tag value to display
     * @return tag as string literal
     */
    public static String getTagAsStringAndHex( int tag ) {
        String tagAsString = getTagAsString( tag );
        return tagAsString + " (" + numberToHex(tag,3,true) + ")";
    }

    /**
     * Get tag as as string
     *
     * @param tag tag value to display
     * @return tag as string literal
     */
    public static String getTagAsString( int tag ) {       
        String tagString = MessageFormat.format("TAG{0}",numberToHex(tag,3,false));
        String tagAsString = tagEnumsMap.getProperty(tagString);
        if (tagAsString == null) {
            tagAsString =  "Unknown tag" ;
        }
        return tagAsString;
    }

    /**
     * Get the String for the byte value of the KMIP_Type.
     * @param type the byte value of the KMIP_Type
     * @return the String for the byte value of the KMIP_Type
     */
    public static String getTypeAsString( byte type ) {
        String hexType = byteToHex( type );

        switch (type) {
        case KMIPDataTypeObject.TYPE_STRUCTURE:
            return MessageFormat.format(Messages.getString("Utilities.1"), hexType);
        case KMIPDataTypeObject.TYPE_INTEGER:
            return MessageFormat.format(Messages.getString("Utilities.10"), hexType);
        case KMIPDataTypeObject.TYPE_LONG_INTEGER:
            return MessageFormat.format(Messages.getString("Utilities.9"), hexType);
        case KMIPDataTypeObject.TYPE_BIG_INTEGER:
            return MessageFormat.format(Messages.getString("Utilities.8"), hexType);
        case KMIPDataTypeObject.TYPE_ENUMERATION:
            return MessageFormat.format(Messages.getString("Utilities.7"), hexType);
        case KMIPDataTypeObject.TYPE_BOOLEAN:
            return MessageFormat.format(Messages.getString("Utilities.6"), hexType);
        case KMIPDataTypeObject.TYPE_TEXT_STRING:
            return MessageFormat.format(Messages.getString("Utilities.5"), hexType);
        case KMIPDataTypeObject.TYPE_OCTET_STRING:
            return MessageFormat.format(Messages.getString("Utilities.4"), hexType);
        case KMIPDataTypeObject.TYPE_DATE_TIME:
            return MessageFormat.format(Messages.getString("Utilities.3"), hexType);
        case KMIPDataTypeObject.TYPE_INTERVAL:
            return MessageFormat.format(Messages.getString("Utilities.2"), hexType);
        default:
            return MessageFormat.format(Messages.getString("Utilities.0"), hexType);
        }
    }

    /**
     * Get the String for the value of the KMIP_CryptographicAlgorithm_.
     * @param algorithm the value of the KMIP_CryptographicAlgorithm_
     * @return the String for the value of the KMIP_CryptographicAlgorithm_
     */
    public static String getCryptoAlgorithm(int algorithm) {   	
        switch(algorithm) {
        case KMIP.ALGORITHM_DES:
            return Utilities.ALGORITHM_DES;
        case KMIP.ALGORITHM_3DES:
            return Utilities.ALGORITHM_3DES;
        case KMIP.ALGORITHM_AES:
            return Utilities.ALGORITHM_AES;
        case KMIP.ALGORITHM_RSA:
            return Utilities.ALGORITHM_RSA;
        case KMIP.ALGORITHM_DSA:
            return Utilities.ALGORITHM_DSA;
        case KMIP.ALGORITHM_ECDSA:
            return Utilities.ALGORITHM_ECDSA;
        case KMIP.ALGORITHM_HMAC_SHA1:
            return Utilities.ALGORITHM_HMACSHA1;
        case KMIP.ALGORITHM_HMAC_SHA224:
            return Utilities.ALGORITHM_HMACSHA224;  
        case KMIP.ALGORITHM_HMAC_SHA256:
            return Utilities.ALGORITHM_HMACSHA256;
        case KMIP.ALGORITHM_HMAC_SHA384:
            return Utilities.ALGORITHM_HMACSHA384;
        case KMIP.ALGORITHM_HMAC_SHA512:
            return Utilities.ALGORITHM_HMACSHA512;
        case KMIP.ALGORITHM_HMAC_MD5:
            return Utilities.ALGORITHM_HMACMD5;
        case KMIP.ALGORITHM_DH:
            return Utilities.ALGORITHM_DH;
        case KMIP.ALGORITHM_ECDH:
            return Utilities.ALGORITHM_ECDH;
        case KMIP.ALGORITHM_ECMQV:
            return Utilities.ALGORITHM_ECMQV;
        default:
            if (isExtension(algorithm, KMIP.ALGORITHM_EXTENSIONS, KMIP.ALGORITHM_EXTENSIONS_MASK)) {
                logger.debug( MessageFormat.format( Messages.getString("Utilities.282"), intToHex(algorithm) ) );
                return MessageFormat.format( Messages.getString("Utilities.283"), intToHex( algorithm ) );
            } else {
                logger.error( MessageFormat.format( Messages.getString("Utilities.284"), intToHex(algorithm) ) );
                return null;
            }
        }
    }

    /**
     * Returns the integer value of the KMIP_CryptographicAlgorithm_.
     * @param algorithm the String value of the KMIP_CryptographicAlgorithm_
     * @return the KMIP_CryptographicAlgorithm of the string value
     * @throws KMIPException if the algorithm is null or unknown
     */
    public static int getCryptographicAlgorithm(String algorithm) throws KMIPException {
        if(algorithm == null) {
            throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, Messages.getString("Utilities.480"));
        }
        else if(Utilities.ALGORITHM_AES.equals(algorithm)) {
            return KMIP.ALGORITHM_AES;
        }
        else if(Utilities.ALGORITHM_RSA.equals(algorithm)) {
            return KMIP.ALGORITHM_RSA;
        }
        else if(Utilities.ALGORITHM_DESede.equals(algorithm) || Utilities.ALGORITHM_3DES.equals(algorithm)) { // both values map to same
            return KMIP.ALGORITHM_3DES;
        }
        else if(Utilities.ALGORITHM_DES.equals(algorithm)) {
            return KMIP.ALGORITHM_DES;
        }
        else if (Utilities.ALGORITHM_DSA.equals(algorithm)) {
            return KMIP.ALGORITHM_DSA;
        }
        else if (Messages.getString("Utilities.481").equals(algorithm)) {
            return KMIP.ALGORITHM_ECDSA;
        }
        else if(Utilities.ALGORITHM_HMACSHA1.toLowerCase().equals(algorithm.toLowerCase())) {
            return KMIP.ALGORITHM_HMAC_SHA1;
        }
        else if(Utilities.ALGORITHM_HMACSHA256.toLowerCase().equals(algorithm.toLowerCase()) || Utilities.ALGORITHM_HMACSHA2.toLowerCase().equals(algorithm.toLowerCase())) { // both values map to same
            return KMIP.ALGORITHM_HMAC_SHA256;
        }
        else if(Utilities.ALGORITHM_HMACSHA512.toLowerCase().equals(algorithm.toLowerCase()) || Utilities.ALGORITHM_HMACSHA5.toLowerCase().equals(algorithm.toLowerCase())) { // both values map to same
            return KMIP.ALGORITHM_HMAC_SHA512;
        }
        else if(Utilities.ALGORITHM_HMACMD5.toLowerCase().equals(algorithm.toLowerCase())) {
            return KMIP.ALGORITHM_HMAC_MD5;
        }
        else if(Utilities.ALGORITHM_DH.toLowerCase().equals(algorithm.toLowerCase())) {
            return KMIP.ALGORITHM_DH;
        }
        else if(Utilities.ALGORITHM_ECDH.toLowerCase().equals(algorithm.toLowerCase())) {
            return KMIP.ALGORITHM_ECDH;
        }
        else {
            logger.error( MessageFormat.format( Messages.getString("Utilities.493"), algorithm) );
            throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, MessageFormat.format( Messages.getString("Utilities.494"), algorithm));
        }
    }

    /**
     * Returns the integer value of the KMIP_KeyFormatType.
     * @param format the String value of the format type
     * @return the KMIP_KeyFormatType of the string value
     * @throws InvalidAlgorithmParameterException if can't determine value
     */
    public static int getKeyFormatType(String format)
            throws InvalidAlgorithmParameterException {
        // A null format throws NullPointerException here. RAW is the only case-insensitive match.
        if (FORMAT_RAW.toLowerCase().equals(format.toLowerCase())) { // covers KMIP_KeyFormatType_Raw
            return KMIP.KEY_FORMAT_TYPE_RAW;
        }
        else if (FORMAT_PKCS8.equals(format) ||
                FORMAT_PKCS_8.equals(format)) { // covers KMIP_KeyFormatType_PKCS_8
            return KMIP.KEY_FORMAT_TYPE_PKCS8;
        }
        else if (FORMAT_PKCS1.equals(format) ||
                FORMAT_PKCS_1.equals(format)) { // covers KMIP_KeyFormatType_PKCS_1
            return KMIP.KEY_FORMAT_TYPE_PKCS1;
        }
        else if (FORMAT_X509.equals(format)) { // covers KMIP_KeyFormatType_X_509
            return KMIP.KEY_FORMAT_TYPE_X509;
        }
        else {
            throw new InvalidAlgorithmParameterException(MessageFormat.format( Messages.getString("Utilities.485"), format));
        }

    }

    /**
     * Converts a block cipher mode value into a human readable form.
     * @param blockCipherMode the block cipher mode attribute value.
     * @return a string that describes the block cipher mode attribute value.
     */
    public static String getBlockCipherMode( Integer blockCipherMode ) {
        if ( blockCipherMode == null ) {
            return null;
        } else {
            switch ( blockCipherMode ) {
            case KMIP.BLOCK_CIPHER_MODE_CBC:
                return Messages.getString("Utilities.423");
            case KMIP.BLOCK_CIPHER_MODE_ECB:
                return Messages.getString("Utilities.424");
            case KMIP.BLOCK_CIPHER_MODE_PCBC:
                return Messages.getString("Utilities.425");
            case KMIP.BLOCK_CIPHER_MODE_CFB:
                return Messages.getString("Utilities.426");
            case KMIP.BLOCK_CIPHER_MODE_OFB:
                return Messages.getString("Utilities.427");
            case KMIP.BLOCK_CIPHER_MODE_CTR:
                return Messages.getString("Utilities.428");
            case KMIP.BLOCK_CIPHER_MODE_CMAC:
                return Messages.getString("Utilities.429");
            case KMIP.BLOCK_CIPHER_MODE_CCM:
                return Messages.getString("Utilities.430");
            case KMIP.BLOCK_CIPHER_MODE_GCM:
                return Messages.getString("Utilities.431");
            case KMIP.BLOCK_CIPHER_MODE_CBC_MAC:
                return Messages.getString("Utilities.432");
            case KMIP.BLOCK_CIPHER_MODE_NIST_KEY_WRAP:
                return Messages.getString("Utilities.433");
            case KMIP.BLOCK_CIPHER_MODE_X9_102_AESKW:
                return Messages.getString("Utilities.486");
            case KMIP.BLOCK_CIPHER_MODE_X9_102_TDKW:
                return Messages.getString("Utilities.487");
            case KMIP.BLOCK_CIPHER_MODE_X9_102_AKW1:
                return Messages.getString("Utilities.488");
            case KMIP.BLOCK_CIPHER_MODE_X9_102_AKW2:
                return Messages.getString("Utilities.489");
            default:
                if ( isExtension( blockCipherMode, KMIP.BLOCK_CIPHER_MODE_EXTENSIONS, KMIP.BLOCK_CIPHER_MODE_EXTENSIONS_MASK ) ) {
                    return Messages.getString("Utilities.434");
                } else {
                    logger.error( MessageFormat.format( Messages.getString("Utilities.435"), intToHex(blockCipherMode) ) );
                    return "";
                }
            }
        }
    }



    /**
     * Returns the String value of the KMIP_Operations_.
     * @param operation the value of the KMIP_Operations_
     * @return the String for the value of the KMIP_Operations_
     */
    public static String getOperationAsString(int operation) {
        switch (operation) {
        case KMIP.OPERATION_CREATE:
            return Messages.getString("Utilities.285");
        case KMIP.OPERATION_CREATE_KEY_PAIR:
            return Messages.getString("Utilities.286");
        case KMIP.OPERATION_REGISTER:
            return Messages.getString("Utilities.287");
        case KMIP.OPERATION_RE_KEY:
            return Messages.getString("Utilities.288");
        case KMIP.OPERATION_DERIVE_KEY:
            return Messages.getString("Utilities.289");
        case KMIP.OPERATION_CERTIFY:
            return Messages.getString("Utilities.290");
        case KMIP.OPERATION_RE_CERTIFY:
            return Messages.getString("Utilities.291");
        case KMIP.OPERATION_LOCATE:
            return Messages.getString("Utilities.292");
        case KMIP.OPERATION_CHECK:
            return Messages.getString("Utilities.293");
        case KMIP.OPERATION_GET:
            return Messages.getString("Utilities.294");
        case KMIP.OPERATION_GET_ATTRIBUTES:
            return Messages.getString("Utilities.295");
        case KMIP.OPERATION_GET_ATTRIBUTE_LIST:
            return Messages.getString("Utilities.296");
        case KMIP.OPERATION_ADD_ATTRIBUTE:
            return Messages.getString("Utilities.297");
        case KMIP.OPERATION_MODIFY_ATTRIBUTE:
            return Messages.getString("Utilities.298");
        case KMIP.OPERATION_DELETE_ATTRIBUTE:
            return Messages.getString("Utilities.299");
        case KMIP.OPERATION_OBTAIN_LEASE:
            return Messages.getString("Utilities.300");
        case KMIP.OPERATION_GET_USAGE_ALLOCATION:
            return Messages.getString("Utilities.301");
        case KMIP.OPERATION_ACTIVATE:
            return Messages.getString("Utilities.302");
        case KMIP.OPERATION_REVOKE:
            return Messages.getString("Utilities.303");
        case KMIP.OPERATION_DESTROY:
            return Messages.getString("Utilities.304");
        case KMIP.OPERATION_ARCHIVE:
            return Messages.getString("Utilities.305");
        case KMIP.OPERATION_RECOVER:
            return Messages.getString("Utilities.306");
        case KMIP.OPERATION_VALIDATE:
            return Messages.getString("Utilities.307");
        case KMIP.OPERATION_QUERY:
            return Messages.getString("Utilities.308");
        case KMIP.OPERATION_CANCEL:
            return Messages.getString("Utilities.309");
        case KMIP.OPERATION_POLL:
            return Messages.getString("Utilities.310");
        case KMIP.OPERATION_NOTIFY:
            return Messages.getString("Utilities.311");
        case KMIP.OPERATION_PUT:
            return Messages.getString("Utilities.312");
        default:
            if (isExtension(operation, KMIP.OPERATION_EXTENSIONS, KMIP.OPERATION_EXTENSION_MASK)) {
                return Messages.getString("Utilities.313");
            } else {
                logger.error( MessageFormat.format( Messages.getString("Utilities.314"), intToHex(operation)) );
                return "";
            }
        }
    }

    /**
     * Returns the String value of the KMIP_ObjectType_.
     * @param objectType the value of the KMIP_ObjectType_
     * @return the String for the value of the KMIP_ObjectType_
     */
    public static String getObjectTypeAsString(int objectType) {
        switch (objectType) {
        case KMIP.OBJECT_TYPE_CERTIFICATE:
            return Messages.getString("Utilities.316");
        case KMIP.OBJECT_TYPE_SYMMETRIC_KEY:
            return Messages.getString("Utilities.317");
        case KMIP.OBJECT_TYPE_PUBLIC_KEY:
            return Messages.getString("Utilities.318");
        case KMIP.OBJECT_TYPE_PRIVATE_KEY:
            return Messages.getString("Utilities.319");
        case KMIP.OBJECT_TYPE_SPLIT_KEY:
            return Messages.getString("Utilities.320");
        case KMIP.OBJECT_TYPE_TEMPLATE:
            return Messages.getString("Utilities.321");
        case KMIP.OBJECT_TYPE_SECRET_DATA:
            return Messages.getString("Utilities.323");
        case KMIP.OBJECT_TYPE_OPAQUE_OBJECT:
            return Messages.getString("Utilities.324");
        default:
            if (isExtension(objectType, KMIP.OBJECT_TYPE_EXTENSIONS, KMIP.OBJECT_TYPE_EXTENSIONS_MASK)) {
                return Messages.getString("Utilities.325");
            } else {
                logger.error( MessageFormat.format( Messages.getString("Utilities.326"), intToHex(objectType)) );
                return "";
            }
        }
    }

    /**
     * Returns the String value of the KMIP_PaddingMethod_.
     * @param paddingMethod the value of the KMIP_PaddingMethod_
     * @return the String for the value of the KMIP_PaddingMethod_
     */
    public static String getPaddingMethodAsString(int paddingMethod) {
        switch (paddingMethod) {
        case KMIP.PADDING_NONE:
            return Messages.getString("Utilities.437");
        case KMIP.PADDING_OAEP:
            return Messages.getString("Utilities.438");
        case KMIP.PADDING_PKCS5:
            return Messages.getString("Utilities.439");
        case KMIP.PADDING_SSL3:
            return Messages.getString("Utilities.440");
        case KMIP.PADDING_ZEROS:
            return Messages.getString("Utilities.441");
        case KMIP.PADDING_ANSI_X9_23:
            return Messages.getString("Utilities.442");
        case KMIP.PADDING_ISO_10126:
            return Messages.getString("Utilities.443");
        case KMIP.PADDING_PKCS1_V1_5:
            return Messages.getString("Utilities.444");
        case KMIP.PADDING_X9_31:
            return Messages.getString("Utilities.490");
        case KMIP.PADDING_PSS:
            return Messages.getString("Utilities.491");
        default:
            if (isExtension(paddingMethod, KMIP.PADDING_EXTENSIONS, KMIP.PADDING_EXTENSIONS_MASK)) {
                return Messages.getString("Utilities.445");
            } else {
                logger.error( MessageFormat.format( Messages.getString("Utilities.446"), intToHex(paddingMethod)) );
                return "";
            }
        }
    }

    /**
     * Returns the String value of the KMIP_WrappingMethod_.
     * @param wrappingMethod the value of the KMIP_WrappingMethod_
     * @return the String for the value of the KMIP_WrappingMethod_
     */
    public static String getWrappingMethodAsString(int wrappingMethod) {
        switch (wrappingMethod) {
        case KMIP.WRAPPING_ENCRYPT:
            return Messages.getString("Utilities.448");
        case KMIP.WRAPPING_MAC_SIGN:
            return Messages.getString("Utilities.450");
        case KMIP.WRAPPING_ENCRYPT_THEN_MAC_SIGN:
            return Messages.getString("Utilities.449");
        case KMIP.WRAPPING_MAC_SIGN_THEN_ENCRYPT:
            return Messages.getString("Utilities.451");
        case KMIP.WRAPPING_TR_31:
            return Messages.getString("Utilities.452");
        default:
            if (isExtension(wrappingMethod, KMIP.WRAPPING_EXTENSIONS, KMIP.WRAPPING_EXTENSIONS_MASK)) {
                return Messages.getString("Utilities.454");
            } else {
                logger.error( MessageFormat.format( Messages.getString("Utilities.455"), intToHex(wrappingMethod)) );
                return "";
            }
        }
    }

    /**
     * Returns the String value of the KMIP_CertificateType_.
     * @param certificateType the value of the KMIP_CertificateType_
     * @return the String for the value of the KMIP_CertificateType_
     */
    public static String getCertificateTypeAsString(int certificateType) {
        switch (certificateType) {
        case KMIP.CERTIFICATE_TYPE_X509:
            return Messages.getString("Utilities.328");
        case KMIP.CERTIFICATE_TYPE_PGP:
            return Messages.getString("Utilities.329");
        default:
            if (isExtension(certificateType, KMIP.CERTIFICATE_TYPE_EXTENSIONS, KMIP.CERTIFICATE_TYPE_EXTENSIONS_MASK)) {
                return Messages.getString("Utilities.330");
            } else {
                logger.error( MessageFormat.format( Messages.getString("Utilities.331"), intToHex(certificateType)) );
                return "";
            }
        }
    }

    /**
     * Returns the String value of the KMIP_KeyFormatType_.
     * @param keyFormatType the value of the KMIP_KeyFormatType_
     * @return the String for the value of the KMIP_KeyFormatType_
     */
    public static String getKeyFormatTypeAsString(int keyFormatType) {
        switch (keyFormatType) {
        case KMIP.KEY_FORMAT_TYPE_RAW:
            return Messages.getString("Utilities.338");
        case KMIP.KEY_FORMAT_TYPE_OPAQUE:
            return Messages.getString("Utilities.339");
        case KMIP.KEY_FORMAT_TYPE_PKCS1:
            return Messages.getString("Utilities.340");
        case KMIP.KEY_FORMAT_TYPE_PKCS8:
            return Messages.getString("Utilities.341");
        case KMIP.KEY_FORMAT_TYPE_X509:
            return Messages.getString("Utilities.492");
        case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_SYMMETRIC_KEY:
            return Messages.getString("Utilities.342");
        case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_DSA_PRIVATE_KEY:
            return Messages.getString("Utilities.343");
        case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_DSA_PUBLIC_KEY:
            return Messages.getString("Utilities.344");
        case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_RSA_PRIVATE_KEY:
            return Messages.getString("Utilities.345");
        case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_RSA_PUBLIC_KEY:
            return Messages.getString("Utilities.346");
        case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_DH_PRIVATE_KEY:
            return Messages.getString("Utilities.347");
        case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_DH_PUBLIC_KEY:
            return Messages.getString("Utilities.348");
        case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECDSA_PRIVATE_KEY:
            return Messages.getString("Utilities.349");
        case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECDSA_PUBLIC_KEY:
            return Messages.getString("Utilities.350");
        case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECDH_PRIVATE_KEY:
            return Messages.getString("Utilities.351");
        case KMIP.KEY_FORMAT_TYPE_TRANSPARENT_ECDH_PUBLIC_KEY:
            return Messages.getString("Utilities.352");
        default:
            if (isExtension(keyFormatType, KMIP.KEY_FORMAT_TYPE_EXTENSIONS, KMIP.KEY_FORMAT_TYPE_EXTENSION_MASK)) {
                return MessageFormat.format( Messages.getString("Utilities.353"), intToHex(keyFormatType));
            } else {
                logger.error( MessageFormat.format( Messages.getString("Utilities.354"), intToHex(keyFormatType)) );
                return MessageFormat.format( Messages.getString("Utilities.355"), intToHex(keyFormatType));
            }
        }
    }

    /**
     * Returns the String value of the KMIP_CancellationResult_.
     * @param cancellationResult the value of the KMIP_CancellationResult_
     * @return the String for the value of the KMIP_CancellationResult_
     */
    public static String getCancellationResultAsString(int cancellationResult) {
        switch (cancellationResult) {
        case KMIP.CANCEL_CANCELED:
            return Messages.getString("Utilities.378");
        case KMIP.CANCEL_UNABLE_TO_CANCEL:
            return Messages.getString("Utilities.379");
        case KMIP.CANCEL_COMPLETED:
            return Messages.getString("Utilities.380");
        case KMIP.CANCEL_FAILED:
            return Messages.getString("Utilities.381");
        case KMIP.CANCEL_UNAVAILABLE:
            return Messages.getString("Utilities.382");
        default:
            if (isExtension(cancellationResult, KMIP.CANCEL_EXTENSIONS, KMIP.CANCEL_EXTENSIONS_MASK)) {
                return Messages.getString("Utilities.383");
            } else {
                logger.error( MessageFormat.format( Messages.getString("Utilities.384"), intToHex(cancellationResult)) );
                return "";
            }
        }
    }

    /**
     * Returns the String value of the KMIP_RevocationReason_.
     * @param revocationReason the value of the KMIP_RevocationReason_
     * @return the String for the value of the KMIP_RevocationReason_
     */
    public static String getRevocationReasonAsString(int revocationReason) {
        switch (revocationReason) {
        case KMIP.REVOCATION_UNSPECIFIED:
            return Messages.getString("Utilities.495");
        case KMIP.REVOCATION_KEY_COMPROMISE:
            return Messages.getString("Utilities.386");
        case KMIP.REVOCATION_CA_COMPROMISE:
            return Messages.getString("Utilities.387");
        case KMIP.REVOCATION_AFFILIATION_CHANGED:
            return Messages.getString("Utilities.388");
        case KMIP.REVOCATION_SUPERSEDED:
            return Messages.getString("Utilities.389");
        case KMIP.REVOCATION_CESSATION_OF_OPERATION:
            return Messages.getString("Utilities.390");
        case KMIP.REVOCATION_PRIVILEGE_WITHDRAWN:
            return Messages.getString("Utilities.392");
        default:
            if (isExtension(revocationReason, KMIP.REVOCATION_EXTENSIONS, KMIP.REVOCATION_EXTENSIONS_MASK)) {
                return Messages.getString("Utilities.395");
            } else {
                logger.error( MessageFormat.format( Messages.getString("Utilities.396"), intToHex(revocationReason)) );
                return "";
            }
        }
    }

    /**
     * Returns the String value of the KMIP_State_.
     * @param state the value of the KMIP_State_
     * @return the String for the value of the KMIP_State_
     */
    public static String getStateAsString(int state) {
        switch (state) {
        case KMIP.STATE_PRE_ACTIVE:
            return Messages.getString("Utilities.398");
        case KMIP.STATE_ACTIVE:
            return Messages.getString("Utilities.399");
        case KMIP.STATE_DEACTIVATED:
            return Messages.getString("Utilities.400");
        case KMIP.STATE_COMPROMISED:
            return Messages.getString("Utilities.401");
        case KMIP.STATE_DESTROYED:
            return Messages.getString("Utilities.402");
        case KMIP.STATE_DESTROYED_COMPROMISED:
            return Messages.getString("Utilities.403");
        default:
            // State has no vendor-extension branch, so every unknown value is logged as an error.
            logger.error( MessageFormat.format( Messages.getString("Utilities.404"), intToHex(state)) );
            return "";
        }
    }

    /**
     * Returns the String value of the KMIP_LinkType_.
     * @param linkType the value of the KMIP_LinkType_
     * @return the String for the value of the KMIP_LinkType_
     */
    public static String getLinkTypeAsString(int linkType) {
        switch (linkType) {
        case KMIP.LINK_CERTIFICATE_LINK:
            return Messages.getString("Utilities.406");
        case KMIP.LINK_PUBLIC_KEY_LINK:
            return Messages.getString("Utilities.407");
        case KMIP.LINK_PRIVATE_KEY_LINK:
            return Messages.getString("Utilities.408");
        case KMIP.LINK_DERIVATION_BASE_OBJECT_LINK:
            return Messages.getString("Utilities.409");
        case KMIP.LINK_DERIVED_KEY_LINK:
            return Messages.getString("Utilities.410");
        case KMIP.LINK_REPLACEMENT_OBJECT_LINK:
            return Messages.getString("Utilities.411");
        case KMIP.LINK_REPLACED_OBJECT_LINK:
            return Messages.getString("Utilities.412");
        default:
            if (isExtension(linkType, KMIP.LINK_EXTENSIONS, KMIP.LINK_EXTENSIONS_MASK)) {
                return Messages.getString("Utilities.413");
            } else {
                logger.error( MessageFormat.format( Messages.getString("Utilities.414"), intToHex(linkType)) );
                return "";
            }
        }
    }

    /**
     * Converts string array to int array.
     * @param s array of string
     * @return array of int
     * @throws Exception
     */
    public static int[] toIntArray( String[] s ) throws Exception {
        if ( s == null ) {
            return null;
        }
        if ( s.length == 0 ) {
            return new int[0];
        }
        int[] ia = new int[s.length];
        for ( int i = 0; i < s.length; i++ ) {
            // Non-numeric entries throw NumberFormatException. Entries that were converted before
            // the failure are lost.
            ia[i] = Integer.parseInt( s[i] );
        }
        return ia;
    }

    /**
     * Utility to log certificates.
     *
     * @param certs
     */
    public static void debugCertificates( Certificate[] certs ) {
        if( certs != null ) {
            logger.debug( MessageFormat.format( Messages.getString("Utilities.416"), certs.length ) );
            for( int i = 0; i < certs.length; i++ ) {
                if( certs[i] != null ) {
                    logger.debug( MessageFormat.format( Messages.getString("Utilities.417"), i ) );
                    if( certs[i] instanceof X509Certificate ) {
                        logger.debug( MessageFormat.format( Messages.getString("Utilities.418"), ((X509Certificate)certs[i]).getSubjectX500Principal().getName() ) );
                        logger.debug( MessageFormat.format( Messages.getString("Utilities.419"), ((X509Certificate)certs[i]).getIssuerX500Principal().getName() ) );
                        logger.debug( MessageFormat.format( Messages.getString("Utilities.420"), ((X509Certificate)certs[i]).getSerialNumber().toString() ) );                        
                    } else {
                        logger.debug( MessageFormat.format( Messages.getString("Utilities.421"), i ) );                        
                        logger.debug( certs[i].toString() );
                    }
                }
            }
        } else {            
            logger.debug( Messages.getString("Utilities.422") );
        }
    }

    /**
     * Creates an array of KMIPAttribute based on specified parameters, where
     * parameters set to null are skipped. 
     * @param objectType
     * @param length
     * @param algorithm
     * @param name
     * @param nameType
     * @param objectGroup
     * @param appName
     * @param appID
     * @param customName
     * @param customValue
     * @param activation
     * @param processStart
     * @param protectStop
     * @param deactivation
     * @param usageInt
     * @param owner
     * @return KMIPAttribute[] built by the attribute container
     * @throws Exception 
     * @see KMIPAttributeContainerRequest
     */
    public static KMIPAttribute[] getAttributes(Integer objectType, Integer length, Integer algorithm,
            String[] name, int[] nameType, String[] objectGroup,
            String[] appName, String[] appID, String[] customName,
            String[] customValue, Date activation, Date processStart,
            Date protectStop, Date deactivation, Integer usageInt, String owner) throws Exception {
        KMIPAttributeContainerRequest acr = new KMIPAttributeContainerRequest();
        acr.addObjectType( objectType );
        acr.addLength( length );
        acr.addAlgorithm( algorithm );
        if (name != null) {
            for (int i=0; i< name.length; i++) {
                String nameValue = name[i];
                Integer nameTypeValue = null;
                // Name types pair with names by index. A missing or shorter nameType array leaves
                // the remaining names without a type.
                if (nameType != null && nameType.length > i) {
                    nameTypeValue = nameType[i];
                }
                if (nameTypeValue != null) {
                    acr.addName(nameValue, nameTypeValue);
                }
                else {
                    acr.addName(nameValue);
                }
            }
        }
        if (objectGroup != null) {
            for (int i=0; i< objectGroup.length; i++) {
                acr.addGroup(objectGroup[i]);
            }
        }
        if (appName != null) {
            for (int i=0; i< appName.length; i++) {
                String appNameValue = appName[i];
                String appIDValue = null;
                if (appID != null && appID.length > i) {
                    appIDValue = appID[i];
                }
                // An application name is added only when an ID exists at the same index. Unpaired
                // names are dropped.
                if (appNameValue != null && appIDValue != null) {
                    acr.addApplicationSpecificID(appNameValue, appIDValue);
                }
            }
        }
        acr.addUsageMask(usageInt);
        acr.addContactInformation( owner );
        if (activation != null) {
            // Dates are passed in milliseconds since the epoch, as returned by getTime.
            acr.addActivationDate(activation.getTime() );
        }
        if (processStart != null) {
            acr.addProcessStartDate(processStart.getTime() );
        }
        if (protectStop != null) {
            acr.addProtectStopDate(protectStop.getTime() );
        }
        if (deactivation != null) {
            acr.addDeactivationDate(deactivation.getTime() );
        }
        return acr.getAttributes();
    }
    public static String getHTMLBody(String html) {
        return null;
    }


    /**
     * Removes HTML tags from the input String. html must not be null.
     * @param html
     * @return the text outside of tags
     */
    public static String removeHTMLTags(String html) {
        StringBuilder sb = new StringBuilder();
        boolean inTag = false;
        // An unclosed '<' drops everything to the end. A '>' outside a tag is kept as text.
        for(int i=0; i < html.length(); i++) {
            if(!inTag) {
                if(html.charAt(i)=='<') {
                    inTag=true;
                }
                else {
                    sb.append(html.charAt(i));
                }
            }
            else {
                if (html.charAt(i)=='>') {
                    inTag=false;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Get byte array of the BigInteger's value as returned by
     * BigInteger.toByteArray() (two's complement, including a sign bit).
     * @param b the BigInteger to return the byte array of
     * @return byte array of the BigInteger, or null if b is null.
     */
    public static byte[] getUnsignedBytes(BigInteger b) {
        if(b==null) {
            logger.error("BigInteger value is null");
            return null;
        }
        // Despite the method name, the sign byte is kept. For example, 255 gives {0x00, 0xFF}, not
        // {0xFF}.
        return b.toByteArray();
    }

    /**
     * Compare 2 versions
     * @param localMajor
     * @param localMinor
     * @param reqMajor
     * @param reqMinor
     * @return 0 if equal, -1 if local version is lower than required or 1 if local version is newer than required.
     */

    public static int compareVersion(int localMajor, int localMinor,
            int reqMajor, int reqMinor) {
        if ( localMajor == reqMajor && localMinor == reqMinor ) {
            return 0;
        }
        // Major version decides first. Minor version is compared only when the majors are equal.
        if (localMajor > reqMajor) {
            return 1;
        }
        else if (localMajor < reqMajor) {
            return -1;
        }
        else { // same major versions
            if (localMinor > reqMinor) {
                return 1;
            }
            else { // local < required
                // Equal minors were handled above, so here local minor is strictly lower.
                return -1;
            }
        }
    }

    public static String to80CharLines(String s) {
        final int lineLength = 78;
        try {
            // The early return compares the character count, while splitting counts bytes. A short
            // string of multi-byte characters is returned unsplit.
            if (s == null || s.length() <= lineLength) {
                return s;
            }
            // Splitting works on UTF-8 bytes, so a multi-byte character that straddles a 78-byte
            // boundary is broken into replacement characters.
            byte[] bytes = s.getBytes("UTF-8");
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bis);
            byte[] readBytes = null;
            StringBuilder sb = null;
            int readLen = 0;
            while (bis.available() > 0) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                else {
                    sb.append(LINE_SEPARATOR);
                }
                readLen = bis.available();
                if (readLen > lineLength) {
                    readLen = lineLength;
                }
                readBytes = new byte[readLen];
                readBytes(readBytes, readLen, dis);
                sb.append(new String(readBytes, "UTF-8"));
            }
            return sb.toString();
        }
        catch (Exception e) {
            logger.error(MessageFormat.format("Error converting string to {1} char lines, returning original string ({0})", e.getMessage(), lineLength), e);
            return s;
        }
    }

    private static void readBytes(byte[] out, int length, DataInputStream dataIn)
            throws IOException, DecoderException {
        int bytesRead = 0;
        int offset = 0;
        do {

            try {
                // A short read is retried with the remaining length at the advanced offset until
                // the buffer is full or end of stream is reached.
                bytesRead = dataIn.read(out, offset, length);
            }
            catch (IndexOutOfBoundsException oob) {
                logger.error(MessageFormat.format("Internal error reading bytes! (buffer size: {0}, offset: {1}, length: {2}", out.length, offset, length ), oob);
                throw oob;
            }
            if (bytesRead == -1) {
                throw new EOFException("EOF: No more bytes to read");
            } else if (length == bytesRead) {
                return;
            } else {
                offset += bytesRead;
                length -= bytesRead;
            }
        } while (bytesRead != -1);

        // if we didn't finish reading the bytes we expected there's a problem
        throw new DecoderException(MessageFormat.format("Error reading bytes (length: {0})", length));
    }

    /**
     * Replace the least significant bytes in the destination with the same least significant bytes in the source. 
     * @param source the source to get the least significant bytes of.
     * @param destination where to place the least significant bytes of the source.
     * @param count the number of least significant bytes in the source to use.
     */
    public static void leastSignificantBytes(byte[] source, byte[] destination, int count) {
        int sourcePos, destinationPos;

        if(source == null) {
            throw new IllegalArgumentException("Source is null");
        }
        // A null destination reaches the message formatting and throws NullPointerException, not
        // IllegalArgumentException.
        if(destination == null || destination.length < count) {
            throw new IllegalArgumentException(MessageFormat.format("Destination is smaller than count (destination.length == {0}, count == {1})", destination.length, count));
        }
        for(int i=0; i < count; i++) {
            sourcePos = source.length - count + i;
            destinationPos = destination.length - count + i;
            // The source may be shorter than count. In that case only the positions that exist are
            // copied and the rest of the destination is left as it was.
            if(sourcePos >= 0 && destinationPos >= 0) {
                destination[destinationPos] = source[sourcePos];
            }
        }
    }

    /**
     * Copy the specified number of most significant bytes of the source to the destination.
     * If destination is null a new byte array is returned of count length.
     * 
     * @param source the source to copy the most significant bytes from
     * @param destination the destination to copy the most significant bytes to. If null, a new byte array will be allocated. 
     * If smaller than count, a new byte array will be allocated and returned.  
     * @param count the number of most significant bytes to copy from the source.
     * @return destination or new byte array with the most significant bytes from source.
     */
    public static byte[] mostSignificantBytes(byte[] source, byte[] destination, int count) {
        if(source == null) {
            throw new IllegalArgumentException("Source is null");
        }
        if(destination == null) {
            destination = new byte[count];
        }
        else if(destination.length < count) {
            logger.error("Destination is smaller than count, creating new destination array");
            destination = new byte[count];
        }
        for(int i=0;i < count; i++) {
            // When source is shorter than count, the tail of the destination keeps its previous
            // content or stays zero.
            if(i < source.length && i < destination.length) {
                destination[i] = source[i];
            }
        }
        return destination;
    }

    public static byte[] longToByteArray(long l) {
        byte[] b = new byte[8];
        byte mask = (byte) 0xFF;

        for (int i = 0; i<8; i++){
            // This is big-endian. For example, 0x0102 gives seven leading bytes then 0x01 0x02 in
            // the last two positions, and b[0] holds the highest byte.
            b[i] = (byte)((l >> (7-i)*8) & mask);
        }

        return b;
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        if(a==null && b==null) {
            return null;
        }
        else if(b==null) {
            // A single non-null input is returned as a copy, not as the same array.
            return copyOfByteArray(a,null);
        }
        else if(a==null) {
            return copyOfByteArray(b,null);
        }
        byte[] ret = new byte[a.length+b.length];
        ret = copyOfByteArray(a, ret);
        for(int i=a.length; i < ret.length; i++) {
            ret[i] = b[i-a.length];
        }
        return ret;
    }

    /**
     * Creates a new byte array or fills in an existing one with the contents of the source byte array. 
     * If the destination is null, a new byte array will be created and returned.
     * If the destination is smaller than the source, a new byte array will be created and returned.
     * If the destination is big (or the same size) enough, it will be refilled to match the source.
     * In any case, destination or the newly created byte array is returned.
     * @param source
     * @param destination the new byte array to refill or null to allocate a new one
     * @return destination or a newly allocated array
     */
    public static byte[] copyOfByteArray(byte[] source, byte[] destination) {
        byte[] ret = null;
        if(source == null) {
            return null;
        }
        if(destination == null) {
            ret = new byte[source.length];
        }
        else {
            if(destination.length < source.length) {
                logger.debug("Supplied destination is smaller than source, creating new destination array");
                ret = new byte[source.length];		
            }
            else {
                ret = destination;
            }
        }
        for(int i=0; i < source.length; i++) {
            ret[i] = source[i];
        }
        return ret;
    }

    /**
     * Utility to allow writing proof of concept interruptions to a log file.
     *
     * @param pocLogFilename
     * @param log
     */
    public static void writeLog( String pocLogFilename, String log ) {
        try {
            File file = new File( pocLogFilename );
            FileOutputStream fos = new FileOutputStream( file, true );
            BufferedOutputStream bos = new BufferedOutputStream( fos );
            bos.write( log.getBytes() );
            bos.flush();
            // Only the underlying stream is closed, after the explicit flush. If write fails, the
            // stream is not closed.
            fos.close();
        } catch( Exception e ) {
            // Only the first failure is reported, so repeated failures do not flood stderr.
            if( !pocFileError ) {
                pocFileError = true;
                System.err.println( MessageFormat.format( "Error writing to file {0}", pocLogFilename ) );
            }
        }
    }
    public static String getHashingAlgorithm(Integer hashingAlgorithm) {
        if (hashingAlgorithm == null) {
            throw new IllegalStateException("Hashing Algorithm not specified");
        }
        switch(hashingAlgorithm.intValue()) {
        case KMIP.HASHING_SHA1:
            return "SHA-1";
        case KMIP.HASHING_SHA256:
            return "SHA-256";
        case KMIP.HASHING_SHA384:
            return "SHA-384";
        case KMIP.HASHING_SHA512:
            return "SHA-512";
        case KMIP.HASHING_MD2:
            return "MD2";
        case KMIP.HASHING_MD5:
            return "MD5";
        default:
            throw new IllegalArgumentException("Hashing Algorithm not supported");
        }
    }
    public static CharSequence parseStep1( CharSequence input ) {
        CharSequence answer = input;
        boolean changed = false;
        StringBuilder aSb = null;
        if (answer != null) {
            aSb = input instanceof StringBuilder ? (StringBuilder) input : new StringBuilder(input);
            int end = answer.length();
            for (int i= 0; i < end; i++) {
                // Step 1 blanks out parentheses, so their contents become separate words. A
                // StringBuilder input is changed in place.
                if (aSb.charAt(i) == '(') {
                    aSb.setCharAt(i, BLANK_CHAR);
                    changed = true;
                }
                else if (aSb.charAt(i) == ')') {
                    aSb.setCharAt(i, BLANK_CHAR);
                    changed = true;
                }
            }
            if (changed) {
                answer = aSb.toString();
            }
        }
        return answer;
    }
    public static CharSequence parseStep2( CharSequence input ) {
        CharSequence answer = input;
        StringBuilder aSb = null;
        boolean changed = false;
        if (answer == null) {
            return answer;
        }
        aSb = input instanceof StringBuilder ? (StringBuilder) input : new StringBuilder(input);
        int end = aSb.length();
        char c;
        for (int i= 0; i < end; i++) {
            c = aSb.charAt(i);
            if (c == UNDERSCORE_CHAR || Character.isLetterOrDigit(c)) {
                continue;
            }
            // A separator is blanked only if it is followed by a letter and then a lowercase
            // character, which splits words such as "x-Abc". Scanning stops two characters before
            // the end.
            if ( i < end - 2) {
                if (Character.isLetter( aSb.charAt(i+1) ) &&
                        Character.isLowerCase( aSb.charAt(i+2) )) {
                    aSb.setCharAt(i, BLANK_CHAR);
                    changed = true;
                }
            }
            else {
                break;
            }
        }
        if (changed) {
            answer = aSb.toString();
        }
        return answer;
    }
    public static CharSequence parseStep3( CharSequence input ) {
        CharSequence answer = input;
        StringBuilder aSb = null;
        boolean changed = false;
        if (answer == null) {
            return answer;
        }
        aSb = input instanceof StringBuilder ? (StringBuilder) input : new StringBuilder(input);
        int end = aSb.length();
        char c;
        for (int i= 0; i < end; i++) {
            c = aSb.charAt(i);
            if ( Character.isWhitespace( c ) ||
                    Character.isLetterOrDigit( c) || c == UNDERSCORE_CHAR ) {
                continue;
            }
            // Step 3 turns any remaining punctuation into an underscore and leaves whitespace for
            // word splitting.
            aSb.setCharAt(i, UNDERSCORE_CHAR);
            changed = true;
        }
        if (changed) {
            answer = aSb.toString();
        }
        return answer;
    }
    public static CharSequence parseStep4( CharSequence input ) {
        CharSequence answer = input;
        StringBuilder aSb = null;
        if (answer == null) {
            return answer;
        }
        aSb = input instanceof StringBuilder ? (StringBuilder) input : new StringBuilder(input);
        int end = aSb.length();
        int codeP;
        int startNum = INVALID_INT;
        int startAlpha = INVALID_INT;
        int endNum = INVALID_INT;
        int endAlpha = end;
        // Step 4 looks for a leading word that starts with digits and continues with letters, then
        // moves the letters to the front. For example, "3DES key" has digits at 0..1 and letters
        // at 1..4, which gives "DES3 key". Any other first word leaves the input unchanged.
        for (int i= 0; i < end; i++) {
            codeP = aSb.codePointAt(i);
            // The index advances one char per step even though it reads code points. Surrogate
            // pairs are visited twice.
            if (Character.isWhitespace( codeP )) {
                if (startNum != INVALID_INT || startAlpha != INVALID_INT) {
                    if (startNum != INVALID_INT && startAlpha != INVALID_INT) {
                        endAlpha = i;
                        break;
                    }
                    else {
                        startAlpha=INVALID_INT;
                        startNum=INVALID_INT;
                        break;
                    }
                }
            }
            else if ( Character.isLetter( codeP ) ) {
                if (startNum == INVALID_INT) {
                    break;
                }
                else if (endNum == INVALID_INT) {
                    endNum = i;
                }
                if (startAlpha == INVALID_INT) {
                    startAlpha = i;
                }
            }
            else if ( Character.isDigit( codeP )  && 
                    startAlpha == INVALID_INT && startNum == INVALID_INT) {
                startNum = i;
            }
        }
        if (startNum != INVALID_INT && startAlpha != INVALID_INT) {
            swizzle(aSb, startNum, endNum, startAlpha, endAlpha);
            answer = aSb.toString();
        }
        return answer;
    }
    public static CharSequence swizzle(CharSequence original, int startOfFirst, int endOfFirst, int startOfSecond, int endOfSecond) {
        CharSequence answer = original;
        if (original == null) {
            return answer;
        }
        StringBuilder orig = original instanceof StringBuilder ? (StringBuilder) original : new StringBuilder(original);
        // we intentionally copy instead of working with originals because we're deleting and inserting from 
        // the string as we go.
        CharSequence first = orig.subSequence(startOfFirst, endOfFirst);
        CharSequence second = orig.subSequence(startOfSecond, endOfSecond);
        orig.delete(startOfFirst, endOfFirst);
        int lengthOfFirst = endOfFirst - startOfFirst;
        int lengthOfSecond = endOfSecond - startOfSecond;
        // The second range shifts left by the length of the first deletion, so both indices are
        // adjusted. The first range must lie before the second.
        orig.delete(startOfSecond-lengthOfFirst, endOfSecond-lengthOfFirst); // because we deleted before 2nd one.
        orig.insert(startOfFirst, second);
        orig.insert(startOfFirst + lengthOfSecond, first); // because we inserted 2nd one first and 1st one after.
        answer = orig;
        return answer;
    }

    public static CharSequence capitalizeFirstLettersAndCompress( CharSequence cs ) {
        char c;
        StringBuilder aSb = cs instanceof StringBuilder ? (StringBuilder) cs :
            new StringBuilder(cs);
            // Whitespace splitting produces empty strings between consecutive blanks, and these
            // are skipped. Upper-casing each word's first letter and joining with no spaces gives
            // a compressed name such as "CryptographicUsageMask".
            String[] words = new String( aSb ).split("\\s");
            if (words != null && words.length > 0) {
                aSb = new StringBuilder();
                for (int i=0; i < words.length; i++) {
                    if (words[i].length() > 0) {
                        c = words[i].charAt( 0 );
                        if (Character.isLowerCase( c )) {
                            aSb.append( Character.toUpperCase( c ) );
                            if (words[i].length() >= 1 ) {
                                aSb.append( words[i].substring(1) );                                
                            }
                        }
                        else {
                            aSb.append( words[i] );
                        }
                    }
                }
            }
            return aSb;
    }
    /**
     * The compressed form built here is the key format used by every name lookup map. Any change
     * to these steps changes all lookup keys.
     */
    public static CharSequence parseSteps1Through6( CharSequence input ) {
        return capitalizeFirstLettersAndCompress( 
                parseStep4( parseStep3( parseStep2( parseStep1(input) ) ) ) );
    }

}
