/*
 * Translates between KMIP integer codes and the names used for cryptographic algorithms, key
 * formats, block cipher modes, padding methods and hashing algorithms, and converts numbers and
 * byte arrays to and from hexadecimal text. The lookup methods are independent switch or if chains
 * with no shared state. The hex helpers share the two digit tables, and the error paths of the
 * code-to-name lookups call intToHex to log the rejected value. Unknown input is handled
 * differently per method: getCryptoAlgorithm returns null, the block cipher and padding lookups
 * return an empty string, and the name-to-code and hashing lookups throw. The byte array helpers
 * allocate a new array only when the supplied one is null or too short.
 */
package com.ibm.tklm.server.api.kmip;

import com.ibm.tklm.common.exception.KLMException;

import java.security.InvalidAlgorithmParameterException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Utilities {
	
	/**
	 * Used for error logs on unknown codes and names, and for the messages written when a supplied
	 * destination array is replaced.
	 */
	private static Logger logger = Logger.getLogger(Utilities.class.getName());
	
	/**
	 * Uppercase hex digits
	 */
	private static final String HEX = "0123456789ABCDEF";
	
	/**
	 * In both tables a character's index equals its digit value, so charAt(j / 16) and charAt(j %
	 * 16) give the two digits of byte j and indexOf turns a digit back into its value.
	 */
	private static final String LOWERHEX = "0123456789abcdef";
	
	
	
	
	 // File Prefix or base
    public static final String V10BASE = "tagsenums";

    // File suffix
    public static final String FILETYPE =  "properties";

    // Different version strings
    public static final String V11ADD = "tagsenums_v11";
    public static final String V12ADD = "tagsenums_v12";
    /**
     * Each entry of FILES_SUPPORTED joins one of these names, a dot and FILETYPE, giving for
     * example tagsenums_v13.properties.
     */
    public static final String V13ADD = "tagsenums_v13";

    // All the versions of the tagsenums files that are supported at this point
    public static final String[] FILES_SUPPORTED = {
    	V10BASE + "." + FILETYPE,
    	V11ADD + "." + FILETYPE,
    	V12ADD + "." + FILETYPE,
    	V13ADD + "." + FILETYPE };
    
    
	
    /**
     * getCryptographicAlgorithm maps both DESede and 3DES to the same KMIP code, but
     * getCryptoAlgorithm maps that code back only to 3DES, so a name round trip can change the
     * spelling.
     */
    public static final String ALGORITHM_DES      = "DES";
    public static final String ALGORITHM_DESede   = "DESede";
    public static final String ALGORITHM_3DES  	  = "3DES";
    
    
    public static final String ALGORITHM_AES   	  = "AES"; 
    public static final String ALGORITHM_RSA      = "RSA";
    public static final String ALGORITHM_DSA      = "DSA";
    public static final String ALGORITHM_ECDSA    = "ECDSA";
    
    public static final String ALGORITHM_HMACSHA1 	  = "HMACSHA1";
    /**
     * HMACSHA2 and HMACSHA5 are short aliases that getCryptographicAlgorithm accepts for the
     * SHA-256 and SHA-512 codes; getCryptoAlgorithm never returns them.
     */
    public static final String ALGORITHM_HMACSHA2   = "HMACSHA2";
    public static final String ALGORITHM_HMACSHA224 = "HMACSHA224";
    public static final String ALGORITHM_HMACSHA256 = "HMACSHA256";
    public static final String ALGORITHM_HMACSHA384 = "HMACSHA384";
    public static final String ALGORITHM_HMACSHA5   = "HMACSHA5";
    public static final String ALGORITHM_HMACSHA512 = "HMACSHA512";
    public static final String ALGORITHM_HMACMD5    = "HMACMD5";
    public static final String ALGORITHM_DH 		= "DH";
    public static final String ALGORITHM_ECDH 		= "ECDH";
    public static final String ALGORITHM_ECMQV 		= "ECMQV";
    
	
    public static final String FORMAT_RAW       = "RAW";
    public static final String FORMAT_PKCS1     = "PKCS1";
    /**
     * Each PKCS format has two accepted spellings, with and without the #, and getKeyFormatType
     * maps both to one KMIP key format type.
     */
    public static final String FORMAT_PKCS_1    = "PKCS#1";
    public static final String FORMAT_PKCS8     = "PKCS8";
    public static final String FORMAT_PKCS_8    = "PKCS#8";
    public static final String FORMAT_X509      = "X.509";
    
    // TAGS AND ENUMS::
    
  
    /* Tag -> Enum Table with <String, String> pairs */
    protected static Properties tagEnumsMap;
    protected static Properties compressedTagEnumsMap;
    
   /** Tag's String to Integer equivalent <String, <Integer> */
   protected static HashMap<String, Integer> mapTagNameToTag;

   /** Mask table <String, <Integer>> */
   protected static HashMap<String, Integer> mapMaskNameToMaskValue;

   /** Enum's String to Integer equivalent <String, <Integer> */
   protected static HashMap<String, Integer> mapNameToIntValue;

   /** Enum's String to Long equivalent <String, <Long> */
   protected static HashMap<String, Long>  mapNameToLongValue;
    
    
	static final char BLANK_CHAR = ' ';
	static final char UNDERSCORE_CHAR = '_';
	static final int INVALID_INT = -1;
    
	/**
	 * Initializing this field while the class itself initializes calls getInstance, which loads
	 * LazyHolder at that point, so the instance exists as soon as Utilities is first used.
	 */
	protected static Utilities utilities = Utilities.getInstance();
	
	

	/**
	 * LazyInitialize singleton
	 */
	private static class LazyHolder {
		/**
		 * The JVM runs holder class initialization once and under its own lock, so INSTANCE is
		 * created only once without explicit synchronization.
		 */
		private static Utilities INSTANCE = new Utilities();
	}

	public static Utilities getInstance() {
		return LazyHolder.INSTANCE;
	}

	/**
	 * Private so that the holder's instance is the only one; every method is static and the
	 * instance carries no state.
	 */
	private Utilities(){}
	
	/**
	 * Given an integer, return a String representing the corresponding
	 * cryptographic key algorithm.
	 *
	 * @param algorithm int representing a cryptographic key algorithm
	 * @return a String representing the corresponding KMIP cryptographic
	 *         algorithm, or null if the value is unknown
	 */
	public static String getCryptoAlgorithm (int algorithm) {
		// Each listed KMIP code maps to exactly one name. Any other code is logged in 0x form
		// through intToHex and yields null, so callers must check the result before using it.
		switch (algorithm) {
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
				logger.error(MessageFormat.format("Unknown crypto algorithm specified: {0}", Utilities.intToHex(algorithm)));
				return null;
		}
	}
	
	/**
	 * Converts an int (all 4 bytes) into a hexadecimal string always
	 * prepended with 0x
	 */
	public static String intToHex(int i) {
		// Example: 255 gives 0x000000FF, and -1 gives 0xFFFFFFFF because numberToHex shifts with
		// sign extension.
		return numberToHex(i, 4, true);
	}
	
	public static String numberToHex(long i, int numChars, boolean prepend0x) {
		return numberToHex(i, numChars, prepend0x, false);
	}


	/**
	 * numChars counts bytes, not characters: each pass of the loop emits two digits for the lowest
	 * remaining byte of i.
	 */
	public static String numberToHex(long i, int numChars, boolean prepend0x, boolean lowercase) {
		String ret = "";
		
		String CONVERTER = HEX;
		
		if (lowercase)
			CONVERTER = LOWERHEX;
		
		for (; numChars > 0; numChars--) {
			// The cast to int happens before the mask, and the mask keeps only the low byte, so j
			// is always between 0 and 255.
			int j = (int) i & 0x000000ff;
			char first = CONVERTER.charAt(j / 16);
			char second = CONVERTER.charAt(j % 16);
			// Prepending puts each new byte left of the ones already emitted, so the most
			// significant byte ends up first.
			ret = String.valueOf(first) + String.valueOf(second)
					+ ret;
			// The shift is arithmetic, so asking for more bytes than the value needs pads with 00
			// for positive values and FF for negative ones. Example: numberToHex(0x1A2B, 3, false)
			// emits 2B, then 1A, then 00, giving 001A2B.
			i = i >> 8;
		}

		// With numChars zero or negative the loop never runs, so the result is an empty string or
		// just 0x.
		if (prepend0x)
			return "0x" + ret;
		else
			return ret;
	}
	
	
	/**
	 * Return a CryptographicAlgorithm as defined by KMIP, given an
	 * algorithm name
	 */
	public static int getCryptographicAlgorithm(String algorithm)
			throws KLMException {
		// Checked first because the later branches call toLowerCase on the argument.
		if (algorithm == null) {
			throw new KLMException("Cryptographic algorithm is null");
		}
		// The first six comparisons are case sensitive, while the HMAC, DH and ECDH comparisons
		// lowercase both sides, so hmacsha256 is accepted but aes is not.
		if (Utilities.ALGORITHM_AES.equals(algorithm)) {
			return KMIP.ALGORITHM_AES;
		} else if (Utilities.ALGORITHM_RSA.equals(algorithm)) {
			return KMIP.ALGORITHM_RSA;
		} else if (Utilities.ALGORITHM_DESede.equals(algorithm)
				|| Utilities.ALGORITHM_3DES.equals(algorithm)) {
			return KMIP.ALGORITHM_3DES;
		} else if (Utilities.ALGORITHM_DES.equals(algorithm)) {
			return KMIP.ALGORITHM_DES;
		} else if (Utilities.ALGORITHM_DSA.equals(algorithm)) {
			return KMIP.ALGORITHM_DSA;
		} else if (Utilities.ALGORITHM_ECDSA.equals(algorithm)) {
			return KMIP.ALGORITHM_ECDSA;
		} else if (Utilities.ALGORITHM_HMACSHA1.toLowerCase().equals(algorithm.toLowerCase())) {
			return KMIP.ALGORITHM_HMAC_SHA1;
		} else if (Utilities.ALGORITHM_HMACSHA256.toLowerCase().equals(algorithm.toLowerCase())
				|| Utilities.ALGORITHM_HMACSHA2.toLowerCase().equals(algorithm.toLowerCase())) {
			// The alias HMACSHA2 gives the same code as HMACSHA256.
			return KMIP.ALGORITHM_HMAC_SHA256;
		}
		else if (Utilities.ALGORITHM_HMACSHA512.toLowerCase().equals(algorithm.toLowerCase())
				|| Utilities.ALGORITHM_HMACSHA5.toLowerCase().equals(algorithm.toLowerCase())) {
			return KMIP.ALGORITHM_HMAC_SHA512;
		}
		else if (Utilities.ALGORITHM_HMACMD5.toLowerCase().equals(algorithm.toLowerCase())) {
			return KMIP.ALGORITHM_HMAC_MD5;
		} else if (Utilities.ALGORITHM_DH.toLowerCase().equals(algorithm.toLowerCase())) {
			return KMIP.ALGORITHM_DH;
		} else if (Utilities.ALGORITHM_ECDH.toLowerCase().equals(algorithm.toLowerCase())) {
			return KMIP.ALGORITHM_ECDH;
		} else {
			// Any name not matched above is both logged and thrown as KLMException, so it reaches
			// the log even if the caller swallows the exception.
			logger.error(MessageFormat.format("Could not determine key algorithm ({0})", algorithm));
			throw new KLMException(MessageFormat.format("Unknown cryptographic algorithm: {0}", algorithm));
		}

	}
	
	
	public static int getKeyFormatType(String format)
			throws InvalidAlgorithmParameterException {
		// Only RAW is compared without regard to case; the PKCS and X.509 names must match
		// exactly. format must be non-null because toLowerCase is called on it in this first test.
		if (Utilities.FORMAT_RAW.toLowerCase().equals(format.toLowerCase())) {
			return KMIP.KEY_FORMAT_TYPE_RAW;
		} else if (Utilities.FORMAT_PKCS8.equals(format)
				|| Utilities.FORMAT_PKCS_8.equals(format)) {
			return KMIP.KEY_FORMAT_TYPE_PKCS8;
		} else if (Utilities.FORMAT_PKCS1.equals(format)
				|| Utilities.FORMAT_PKCS_1.equals(format)) {
			return KMIP.KEY_FORMAT_TYPE_PKCS1;
		} else if (Utilities.FORMAT_X509.equals(format)) {
			return KMIP.KEY_FORMAT_TYPE_X509;
		} else {
			// This method signals an unsupported format with a checked
			// InvalidAlgorithmParameterException rather than KLMException, so callers handle a
			// different exception type here.
			throw new InvalidAlgorithmParameterException(MessageFormat.format(
					"The key format was not supported: {0}", format));
		}
	}
	
	
	/**
	    * Converts Block Cipher Mode to String
	    */
	   public static String getBlockCipherMode (Integer blockCipherMode) {
	
		   // Checked before the switch because switching on the Integer unboxes it.
		   if (blockCipherMode == null)
	    		return null;
	
	   		switch (blockCipherMode) {
	       		case KMIP.BLOCK_CIPHER_MODE_CBC:
	       			return "CBC";
	       		case KMIP.BLOCK_CIPHER_MODE_ECB:
	       			return "ECB";
	       		case KMIP.BLOCK_CIPHER_MODE_PCBC:
	       			return "PCBC";
	       		case KMIP.BLOCK_CIPHER_MODE_CFB:
	       			return "CFB";
	       		case KMIP.BLOCK_CIPHER_MODE_OFB:
	       			return "OFB";
	       		case KMIP.BLOCK_CIPHER_MODE_CTR:
	       			return "CTR";
	       		case KMIP.BLOCK_CIPHER_MODE_CMAC:
	       			return "CMAC";
	       		case KMIP.BLOCK_CIPHER_MODE_CCM:
	       			return "CCM";
	       		case KMIP.BLOCK_CIPHER_MODE_GCM:
	       			return "GCM";
	       		case KMIP.BLOCK_CIPHER_MODE_CBC_MAC:
	       			return "CBC-MAC";
	       		case KMIP.BLOCK_CIPHER_MODE_NIST_KEY_WRAP:
	       			return "NISTKeyWrap";
	       		case KMIP.BLOCK_CIPHER_MODE_X9_102_AESKW:
	       			return "X9.102 AESKW";
	       		case KMIP.BLOCK_CIPHER_MODE_X9_102_TDKW:
	       			return "X9.102 TDKW";
	       		case KMIP.BLOCK_CIPHER_MODE_X9_102_AKW1:
	       			return "X9.102 AKW1";
	       		case KMIP.BLOCK_CIPHER_MODE_X9_102_AKW2:
	       			return "X9.102 AKW2";
	       		// Any value whose bits under the extension mask equal the extension marker is
	       		// reported with a fixed vendor text; this is the same test isExtension performs.
	       		default:
	       			// Check for Vendor Extensions
	       			if ((blockCipherMode.intValue() & KMIP.BLOCK_CIPHER_MODE_EXTENSIONS_MASK) == KMIP.BLOCK_CIPHER_MODE_EXTENSIONS)
	       				return ("Vendor-specific extension");
	       			else logger.error("Unknown Block Cipher Mode:" + Utilities.intToHex(blockCipherMode));
	       				// Reached for every other unknown value after it is logged; the empty
	       				// string lets callers tell an unknown mode apart from the null returned
	       				// for a null input.
	       				return "";
	   		}
	   }
	   
	   
	   
	      /**
	       * Gets Padding Method as a KMIP specified string
	       */
	      public static String  getPaddingMethodAsString(int paddingMethod) {
	    	  
	          // The parameter is a primitive int, so unlike getBlockCipherMode there is no null
	          // case; vendor extensions are detected through isExtension.
	          switch(paddingMethod)
	          {
	              case KMIP.PADDING_NONE : return "None";
	              case KMIP.PADDING_OAEP : return "OAEP";
	              case KMIP.PADDING_PKCS5 : return "PKCS5";
	              case KMIP.PADDING_SSL3 : return "SSL3";
	              case KMIP.PADDING_ZEROS : return "Zeros";
	              case KMIP.PADDING_ANSI_X9_23 : return "ANSI X9.23";
	              case KMIP.PADDING_ISO_10126 : return "ISO 10126";
	              case KMIP.PADDING_PKCS1_V1_5 : return "PKCS1 v1.5";
	              case KMIP.PADDING_X9_31 : return "X9.31";
	              case KMIP.PADDING_PSS : return "PSS";
	              default:
	                  if (isExtension(paddingMethod, KMIP.PADDING_EXTENSIONS, KMIP.PADDING_EXTENSIONS_MASK))
	                      return ("Vendor-specific extension");
	                  else  logger.error(MessageFormat.format("Unknown padding method: {0}", Utilities.intToHex(paddingMethod)));
	                      return "";
	          }
	      } // getPaddingMethodAsString

	      /**
	       * Checks whether the masked tag equals the extension tag
	       */
	      public static boolean isExtension(int tag, int extensionTag, int extensionMask) {
	          // True when the bits selected by extensionMask equal extensionTag exactly, so a
	          // value in the extension range matches whatever its unmasked bits hold.
	          return (tag & extensionMask) == extensionTag;
	      }
	      
	      
	      
	      /**
	       * Given an Integer, return a String for the corresponding Hashing
	       * Algorithm.
	       * 
	       * Used to get the algorithm name based upon a KMIP Hashing Algorithm
	       * 
	       * @param hashingAlgorithm KMIP hashing algorithm value
	       */
	      public static String getHashingAlgorithm(Integer hashingAlgorithm) {
	          // A missing value and an unsupported value raise different exception types,
	          // IllegalStateException and IllegalArgumentException, so callers catching one will
	          // not catch the other.
	          if (hashingAlgorithm == null) {
	              throw new IllegalStateException("Hashing Algorithm not specified");
	          }

	          switch (hashingAlgorithm) {
	          case KMIP.HASHING_MD2:
	              return "MD2";
	          case KMIP.HASHING_MD5:
	              return "MD5";
	          case KMIP.HASHING_SHA1:
	              // The returned names use the hyphenated form, such as SHA-256, that
	              // MessageDigest.getInstance accepts.
	              return "SHA-1";
	          case KMIP.HASHING_SHA256:
	              return "SHA-256";
	          case KMIP.HASHING_SHA384:
	              return "SHA-384";
	          case KMIP.HASHING_SHA512:
	              return "SHA-512";
	          default:
	              throw new IllegalArgumentException("Hashing Algorithm not supported");
	          }
	      }

	      /**
	       * A null source returns null whatever the destination is. When the destination is long
	       * enough it is filled and returned as the same object. Example: a source of 3 bytes into
	       * a destination of 5 overwrites the first 3 and leaves the last 2 unchanged.
	       */
	      public static byte[] copyOfByteArray(byte[] source, byte[] destination) {
	          byte[] ret = null;
	          if (source == null) {
	              return null;
	          } else if (destination == null) {
	              ret = new byte[source.length];
	          } else if (destination.length < source.length) {
	              logger.debug("Supplied destination is smaller than source, creating " +
	                      "new destination array");
	              ret = new byte[source.length];
	          } else {
	              ret = destination;
	          }
	          for (int i = 0; i < source.length; i++) ret[i] = source[i];
	          return ret;
	      }
	      
	      /**
	       * Copies the first count bytes of source. When count exceeds source.length the remaining
	       * positions keep their earlier contents, which are zero in a newly allocated array.
	       * Example: source {1, 2}, count 4, null destination gives {1, 2, 0, 0}.
	       */
	      public static byte[] mostSignificantBytes(byte[] source, byte[] destination,
	              int count) {

	          if (source == null) throw new IllegalArgumentException("Source is null");

	          // Allocate destination if missing or too small
	          if (destination == null) {
	              // A negative count makes this allocation throw NegativeArraySizeException; with
	              // a non-null destination a negative count skips the loop and returns it
	              // unchanged.
	              destination = new byte[count];
	          } else {
	              if (destination.length < count) {
	                  logger.error("Destination is smaller than count, " +
	                          "creating new destination array");
	                  destination = new byte[count];
	              }
	          }

	          for (int i = 0; i < count; i++) {
	              // The source bound stops the copy at the end of a short source instead of
	              // throwing.
	              if (i < source.length && i < destination.length) {
	                  destination[i] = source[i];
	              }
	          }
	          return destination;
	      }
	      
	      /**
	       * A null input gives an empty array rather than null, unlike byteArrayToHexString, which
	       * returns null for null.
	       */
	      public static byte[] hexStringToByteArray(String hexString, boolean strictlyUpperCase) {
	          byte[] byteArray;
	          if (hexString != null) {
	              // Rejecting odd lengths before the loop keeps hexStringPos + 1 within the string
	              // on every pass.
	              if (hexString.length() % 2 != 0)
	                  throw new IllegalArgumentException(MessageFormat.format("Length of " +
	                          "input is not a multiple of 2: {0}", hexString.length()));
	              byteArray = new byte[hexString.length() / 2];
	              int hexStringPos = 0;
	              int byteArrayPos = 0;
	              while (hexStringPos < hexString.length()) {
	                  // The uppercase table is tried first and the lowercase table only when
	                  // strictlyUpperCase is false, so strict mode rejects any lowercase digit.
	                  int highOrder = HEX.indexOf(hexString.charAt(hexStringPos));
	                  if (highOrder == -1 && !strictlyUpperCase) {
	                      highOrder = LOWERHEX.indexOf(hexString.charAt(hexStringPos));
	                  }
	                  int lowOrder  = HEX.indexOf(hexString.charAt(hexStringPos + 1));
	                  if (lowOrder == -1 && !strictlyUpperCase) {
	                      lowOrder = LOWERHEX.indexOf(hexString.charAt(hexStringPos + 1));
	                  }
	                  if (highOrder == -1 || lowOrder == -1) {
	                      throw new IllegalArgumentException(MessageFormat.format(
	                              "Non-hex character in input: {0}", hexString));
	                  }
	                  // Example for 1aF0 in non-strict mode: 1 and a give (1 << 4) | 10 = 26, then
	                  // F and 0 give 240, which byteValue stores as -16.
	                  int finalByte = (highOrder << 4) | lowOrder;
	                  byteArray[byteArrayPos] = Integer.valueOf(finalByte).byteValue();

	                  hexStringPos += 2;
	                  byteArrayPos++;
	              }
	          } else {
	              byteArray = new byte[0];
	          }
	          return byteArray;
	      }
	      
	      
	      /**
	       * Converts a byte array to an uppercase hex string
	       * 
	       * @param b           Byte array to convert to hex representation
	       * @return the hex string, or null if b is null
	       */
	      public static String byteArrayToHexString(byte[] b) {
	      	// Checked here because the delegate call reads b.length before its own null check
	      	// could run.
	      	if (b == null)
	      		return null;

	      	return byteArrayToHexString(b, 0, b.length);
	      }
	      public static String byteArrayToHexString(byte[] b, int offset, int len) {
	    	  return byteArrayToHexString(b, offset, len, false);
	      }

	      public static String byteArrayToLowerHexString(byte[] b) {
	    	  	// b must be non-null: b.length is read before the null check in the four-argument
	    	  	// method.
	    	  	return byteArrayToHexString(b, 0, b.length, true);
  	      }

	      /**
	       * @param b           Byte array to convert to hex representation
	       * @param offset      Start offset into byte array
	       * @param len         Number of bytes to convert to hex 
	       * @param lowercase   Whether to use upper or lowercase for letters
	       */
	      public static String byteArrayToHexString(byte[] b, int offset, int len, boolean lowercase) {
	    	    // The table is chosen before the null check, which is harmless since nothing is
	    	    // read from b until after it.
	    	    String CONVERTER = lowercase ? LOWERHEX : HEX;
	      		
	      	if (b == null)
	      		return null;
	          StringBuilder buf = new StringBuilder();
	          // len is clamped to the bytes left after offset. Example: a 2-byte array with offset
	          // 1 and len 5 converts one byte. An offset past the end makes len negative, so the
	          // loop is skipped and the result is empty.
	          int maxLen = b.length - offset;
	          if (len > maxLen)
	          	len = maxLen;
	          for (int i = offset; i < offset + len; i++) {
	              // Masking turns a negative byte such as -16 into 240, so the table indexes are
	              // never negative and the output is F0.
	              int j = b[i] & 0x000000ff;
	              char first = CONVERTER.charAt(j / 16);
	              char second = CONVERTER.charAt(j % 16);
	              buf.append(first);
	              buf.append(second);

	          }
	          return buf.toString();
	      }
}
