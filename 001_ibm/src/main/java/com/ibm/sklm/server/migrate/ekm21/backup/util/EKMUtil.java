/*
 * Static helpers for OS detection, path normalizing, finding the config directory from EKM_HOME,
 * and big-endian conversion between byte arrays and BigInteger, int, long and hex strings. The
 * Config object and the debug handle live in static fields and are built lazily on first use.
 * getDebug calls getConfig before it fetches the debug instance, so the shared config is attempted
 * first.
 */
package com.ibm.sklm.server.migrate.ekm21.backup.util;

import com.ibm.keymanager.config.Config;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;

import java.io.File;
import java.math.BigInteger;

public class EKMUtil {
    /**
     * A character's index in this table equals its nibble value, so the same table serves encoding
     * and, through indexOf, decoding.
     */
    private final static String HEX = "0123456789ABCDEF";

    private static EKM21Debug debug = null;
    private static Config configObject = null;
    private static final String CONFIG_FILE_NAME = "KeyManagerConfig.properties";
    private static final String EKM_HOME = "EKM_HOME";
    private static final String WINDOWS_OS = "windows";
    
    
	/**
	 * Function will check the OS and return whether the OS is Windows or not
	 * @return true or false based on the OS
	 */
    public static boolean isWindows() {
    	String os = System.getProperty("os.name").toLowerCase();

    	if (os.contains(WINDOWS_OS)) {
    		return true;
    	}
    	else
    		return false;
    }
    
    /**
     * Normalizes a path to use '/' as separator, e.g. "log/sklm-1.log"
     * @param filePath
     * @return
     */
    public static String formatPath( String filePath ) {
        return filePath.replace( '\\', '/'); //Converting between windows and linux.
    }
    
    public static String getConfigFile() {
    	String ekmRoot = null;
		// The environment variable takes priority over the system property. If neither is set,
		// string concatenation yields a path that starts with the text null.
		ekmRoot = System.getenv(EKM_HOME);
		if (ekmRoot == null)
			ekmRoot = System.getProperty(EKM_HOME);
    	
		return ekmRoot + File.separator + CONFIG_FILE_NAME;
    }
    
    public static String getConfigLocation() {
    	String ekmRoot = null;
		ekmRoot = System.getenv(EKM_HOME);
		if (ekmRoot == null)
			ekmRoot = System.getProperty(EKM_HOME);

		return ekmRoot;
    }
    
    /**
     * For a non-negative value whose bit length is a multiple of 8, toByteArray adds a leading
     * zero sign byte, which is dropped here. For example, 255 gives {0x00,0xFF}, which is trimmed
     * to {0xFF}, and zero gives an empty array.
     */
    public static byte[] BigIntegerToByteArray (BigInteger big, int size) {
        byte[] temp = big.toByteArray();
        byte[] ret;

        if ((big.bitLength() % 8) == 0) {
            ret = new byte[big.bitLength() / 8];
            System.arraycopy(temp, 1, ret, 0, ret.length);
            temp = ret;
        }
        // After trimming, a negative size returns the bytes unchanged and a result longer than
        // size gives null. A shorter result is left-padded with zeros, so 255 with size 4 becomes
        // {0,0,0,0xFF}.
        if (size < 0) {
            //no size requested, return the bytes unpadded
            return temp;
        } else if (temp.length > size) {
            return null;
        } else if (temp.length == size) {
            return temp;
        } else {
            ret = new byte[size];
            System.arraycopy(temp, 0, ret, ret.length-temp.length, temp.length);
            return ret;
        }
    }

    public static byte[] BigIntegerToByteArray (BigInteger big) {
        byte[] temp = big.toByteArray();
        byte[] ret;

        if ((big.bitLength() % 8) == 0) {
            ret = new byte[big.bitLength() / 8];
            System.arraycopy(temp, 1, ret, 0, ret.length);
            temp = ret;
        }
        return temp;
    }

    /**
     * Reads the bytes as an unsigned big-endian number, so {0x01,0x02} gives 258 and an empty
     * array gives 0. Four bytes with the top bit set give a negative int.
     */
    public static int byteArrayToInt(byte[] b) throws Exception {
        if (b.length > 4)
            throw new Exception("Array too large ("+b.length+")");
        int ret = 0;
        for (int i = 0; i < b.length; i++)
            ret = (ret << 8)|(0xFF&(int)b[i]);

        return ret;
    }

    /**
     * Fills the array from the last index back, taking the low byte on each shift, so 258 becomes
     * {0,0,1,2}. Only the low 8 bits are used each round, so the sign-extending shift does not
     * change the result.
     */
    public static byte[] intToByteArray(int number) {
        int      abyte = 0;
        byte     byteSrc[] = new byte[4];
        for ( int i = 0; i < 4; i++ ) {
            abyte      = number & 0xFF;
            byteSrc[3-i] = (byte) abyte;

            number = number >> 8;
        }
        return byteSrc;
    }

    public static long byteArrayToLong(byte[] b) throws Exception {
        if (b.length > 8)
            throw new Exception("Array too large ("+b.length+")");
        long ret = 0;
        for (int i = 0; i < b.length; i++)
            ret = (ret << 8)|(0xFF&(long)b[i]);

        return ret;
    }

    public static byte[] longToByteArray(long number) {
        int      abyte = 0;
        byte     byteSrc[] = new byte[8];
        for ( int i = 0; i < 8; i++ ) {
            abyte      = (int) (number & 0xFF);
            byteSrc[7-i] = (byte) abyte;

            number = number >> 8;
        }
        return byteSrc;
    }


    /**
     * Right-aligns the hex digits of n in a len-byte array, so 0x1234 with len 4 gives
     * {0,0,0x12,0x34}. A negative n produces all 16 hex digits, and more digit pairs than len
     * throws.
     */
    public static byte[] LongToByteArray(long n, int len) throws Exception {
        byte[] ret = new byte[len];
        String src = Long.toHexString(n);
        if ((src.length() % 2) == 1) src = "0"+src; /* Handle odd valued longs */
        int temp = len - (src.length() / 2);

        if (temp < 0) {
            throw new Exception("string bigger than size being converted");
        }
        for(int x = 0; x < src.length(); x++) {
            // x advances twice per pass, once here and once in the loop header, so each pass reads
            // one digit pair and fills one byte.
            ret[temp+(x/2)] = new Integer(((Character.digit(src.charAt(x++), 16) << 4) |
                            Character.digit(src.charAt(x), 16))).byteValue();
        }

        return ret;
    }


    /**
     * converts a string of upper-case HEX digits to a byte array. The string must
     * have an even length. The bytes are organised such that the resultant byte array
     * may be regarded as a big-endian representation of a number.
     * @param hex  string of HEX digits
     * @return byte array decoded from the input string, empty if the input is null
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] array = new byte[0]; //zero length
        // Null input returns the zero-length array, and an odd length throws before any decoding.
        if (null != hex) {
            if ((hex.length() % 2) != 0) throw new IllegalArgumentException();
            array = new byte[hex.length()/2];
            for (int x = 0, i = 0; i < hex.length(); i += 2, x++) {
                array[x] = new Integer(
                        ((HEX.indexOf(hex.charAt(i)) << 4) |
                                 (HEX.indexOf(hex.charAt(i + 1))))).byteValue();
            }
        }
        return array;
    }

    public static String byteArrayToHexString (byte[] b) {
        return byteArrayToHexString(b, 0, b.length);
    }

    public static String byteArrayToHexString (byte[] b, int offset, int len) {
        if (b == null) return null;

        String r = HEX;
        StringBuffer sb = new StringBuffer();

        // len is clamped to the bytes left after offset, so an oversized len stops at the end of
        // the array. For example, {0x0A,0xFF} gives 0AFF, with the high nibble written first.
        if (len > (b.length - offset)) {
            len = b.length - offset;
        }
        for (int i=offset;i<offset+len;i++) {
            int idx = (255&b[i]);
            char c = r.charAt(idx/16);
            char c1 =r.charAt(idx%16);
            sb.append(c);
            sb.append(c1);
        }

        return sb.toString();
    }

    public static EKM21Debug getDebug(){
        // This block runs only until debug is cached. A config failure is reported, but the debug
        // instance is still returned.
        if (debug == null ){
            getConfig();
            debug = EKM21Debug.getInstance();
            if (configObject == null){
            	System.out.println("Error:APIUtil.getDebug, config null!");
            }
        }
        return debug;
    }

    public static Config getConfig() {
        if (configObject == null) {
            try {
                configObject = Config.getInstance("com.ibm.keymanager.config.ConfigImpl");
                configObject.init();
            } catch (Exception e) {
                // Leaving the field null after a failure means the next call tries to create the
                // Config again.
                configObject = null;
                System.out.println("Error:EKMUtil.getConfig, " + e);
            }
        }
        return configObject;
    }
    
}
