package com.ibm.tklm.server.api.kmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.dao.jdbc.AliasFactory;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Mechanism used to construct key alias values.  The first 3 characters 
 * are alpha characters derived from the device group.
 * 
 * The alpha characters are generated as follows.  For each Device Group type the
 * prefix character is the baseDeviceFamily value modulo 26, repeated three times.  
 */
public class AliasHelper {

	public static final String DEFAULT_PREFIX = "aaa";
	
	/**
	 * A UUID in string form, used only for its length
	 * e.g. "604bbf29-9248-42c1-ad4c-e3ba8c994b9c"
	 */
	private static final String uuidTemplate;
	
	private static final KMSDebug debug = APIUtil.getDebug();
	
	private static final String className = AliasHelper.class.getName();
	
	/**
	 * Indexed by a value modulo MODSIZE, so every index from 0 to 25 maps to a lowercase letter.
	 */
	private static final char [] modulo26 = { 
		'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 
    	'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r',	's', 't', 
    	'u', 'v', 'w', 'x', 'y', 'z' };
    
    private static final int MODSIZE;
    
    /**
     * For each prefix we will retain the last assigned alias so we don't go to the 
     * database for each request.
     */
    private static Map<String, String> prefixToAlias = Collections.synchronizedMap( new HashMap<String, String>());
    
	static {
    	// The random UUID is used only for its string length. UUID.toString always gives 36
    	// characters, so the value itself never matters.
    	UUID randomUuid = UUID.randomUUID();
    	String testS = randomUuid.toString();
    	uuidTemplate = testS;
    	
    	MODSIZE = modulo26.length;
	}
	
   private AliasHelper() {}
   
   /**
    * Convert a UUID to an alias by removing its dashes.
    * @throws NullPointerException if uuid is null
    */
   public static String uuid2Alias(UUID uuid) {
	   if ( uuid == null )
		   throw new NullPointerException("invalid uuid");
	   
	   return uuidStringToAlias( uuid.toString());
   }
   
   /**
    * Convert the given uuid value to an alias.  Longer values are left truncated
    * to the length of a UUID string, then the dashes are removed.
    * @throws IllegalArgumentException if uuidS is null or shorter than a UUID string
    */
   public static String uuidStringToAlias( String uuidS ) {
	   if ( uuidS == null )
		   throw new IllegalArgumentException();
	   else if ( uuidS.length() < uuidTemplate.length() )
		   throw new IllegalArgumentException();
	   else if ( uuidS.length() > uuidTemplate.length()) {
		   // Keeps the rightmost 36 characters. For example, a 40-character input drops its first
		   // 4 characters.
		   uuidS = uuidS.substring( uuidS.length() - uuidTemplate.length());
	   }
	   
	   // Removes one dash per pass until none remain. A canonical UUID string becomes 32 hex
	   // characters.
	   for ( int index = uuidS.indexOf( "-" ); index != -1; index = uuidS.indexOf("-")) {
		   uuidS = uuidS.substring(0,index) + uuidS.substring( index + 1 );
	   }
	   
	   return uuidS;
   }
   
   /**
    * Given a KMIP UserSession value return the appropriate alias.
    * @param kus    may have null Device metadata embedded or null
    * @param dataStore
    * @return
    * @throws KMIPException
    */
   public static String klmUserSessionToKeyAlias(KLMUserSession kus, DataStoreLocal dataStore) throws KMIPException {
	   DeviceMetadata dm = null;
	   
	   // Only a KMIPUserSession carries device metadata. Any other session, or null, falls through
	   // with null metadata and so gets the generic device group.
	   if ( kus != null && kus instanceof KMIPUserSession ) {
		   dm = ((KMIPUserSession) kus).getDeviceMetadata();
	   }
	   
	   return deviceMetadataToKeyAlias( dm, dataStore );
   }
   
   public static String deviceMetadataToKeyAlias( DeviceMetadata dm, DataStoreLocal dataStore ) throws KMIPException {
	   final String method = "deviceMetadataToAlias";
	   String answer = null;
	   debug.entry( "klmapi", className, method);
	   
	   String deviceGroupS = null;
	   if ( dm != null ) 
		   deviceGroupS = dm.getDeviceGroup();
	   // A missing session, missing metadata or missing group all fall back to the generic device
	   // type name.
	   if ( deviceGroupS == null )
		   deviceGroupS = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
	   
	   try {
		   if ( dataStore == null )
			   dataStore = APIUtil.getDataStore();
		   KLMDeviceType result = dataStore.lookupDeviceType( deviceGroupS );
		   // An unknown device group is an error here; no default prefix is used. The KLMException
		   // is wrapped as a GeneralFailureException below.
		   if ( result == null )
			   throw new KLMException("CTGKM0520E", new Object[] { deviceGroupS });
		   
		   // For example, a base family of 27 gives 27 % 26 = 1, which is 'b', and so the prefix
		   // "bbb". A negative family value would give a negative index and throw
		   // ArrayIndexOutOfBoundsException.
		   int devTypeIndex = result.getBaseDeviceFamily() % MODSIZE;
		   StringBuffer sb = new StringBuffer( 3 );
		   char prefixChar = modulo26[devTypeIndex];
		   sb.append(prefixChar);
		   sb.append(prefixChar);
		   sb.append(prefixChar);
		   String prefix = sb.toString();
		   
		   // Asks for exactly one alias for this prefix, so only element 0 is read.
		   String [] aliases = AliasFactory.getInstance().composeAliasesForPrefix(prefix, 1);
		   answer = aliases[0];
		   debug.trace( "klmapi", className, method, "New generated alias : " + answer );
	   } catch ( KLMException ke ) {
		   throw new GeneralFailureException( ke );
	   }
	   
	   debug.exit( "klmapi", className, method);
	   return answer;
   }
   
   private static void byte2hex(byte b, StringBuffer buf) {
	   char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	   // Masking with 0xf0 before shifting keeps sign extension out of negative bytes. For
	   // example, byte 0xA7 gives high 10 and low 7, which appends "a7".
	   int high = ((b & 0xf0) >> 4);
	   int low = (b & 0x0f);
	   buf.append(hexChars[high]);
	   buf.append(hexChars[low]);
   }
   
   private static String getNextAlias( String prefix, DataStoreLocal dataStore ) throws KMIPException {
	   String newAlias = null;
	   // Reading the cached alias, computing the next one and storing it happen under one lock.
	   // Without it, two callers could receive the same alias for a prefix.
	   synchronized ( prefixToAlias ) {
		   String lastAlias = prefixToAlias.get( prefix );
		   // On a cache miss, the database is consulted once for this prefix. Later calls use the
		   // cached value.
		   if ( lastAlias == null )
			   lastAlias = findLastAlias( prefix, dataStore);
		   newAlias = calculateNextOne( prefix, lastAlias );
		   prefixToAlias.put(prefix, newAlias);
	   }
	   return newAlias;
   }
   
   /**
    * Look up the last key alias stored for the given prefix
    * @param prefix
    * @param dataStore
    * @return
    * @throws KMIPException 
    */
   private static String findLastAlias(String prefix, DataStoreLocal dataStore) throws KMIPException {
	   String currentEntry = null;
	   try {
		   currentEntry = dataStore.getLastKeyAlias( prefix );
	   } catch ( KLMException ke ) {
		   debug.trace( "klmapi", className, "addPrefix", ke );
		   throw new GeneralFailureException( ke );
	   }
	   return currentEntry;
   }
   
   private static String calculateNextOne( String prefixS, String lastAliasS ) {
	   final String method = "calculatePlusOne";
	   debug.trace( "klmapi", className, method, "get last key alias = " + lastAliasS );
	   
	   BigInteger start = null;
	   if ( lastAliasS != null ) {
		   // Skips the first 5 characters; everything after them is parsed as hex.
		   String lastKeyHex = lastAliasS.substring( 5 );
		   debug.trace( "klmapi", className, method, "get last key alias hex = " + lastKeyHex );
		   start = new BigInteger( lastKeyHex, 16);
		   debug.trace( "klmapi", className, method, "convert to big integer = " + start.toString(16));
	   }
	   
	   // With no previous alias the counter starts at 0; otherwise the next alias is last + 1.
	   if ( start == null )
		   start = BigInteger.ZERO;
	   else
		   start = start.add(BigInteger.ONE);
	   
	   // Nine bytes make 18 hex digits after the 3-character prefix. For example, a counter of
	   // 0x1F gives "aaa00000000000000001f".
	   byte[] temp = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	   
	   StringBuffer buffer = new StringBuffer( prefixS.substring(0,3));
	   
	   byte[] current = start.toByteArray();
	   // toByteArray is right-aligned into the nine bytes, which pads the value with leading
	   // zeros. A value needing more than nine bytes makes the destination offset negative, and
	   // arraycopy then throws.
	   System.arraycopy(current, 0, temp, ((temp.length - current.length)), current.length);
	   bytes2hex(temp, buffer);
	   String answer = buffer.toString();
	   debug.trace(  "klmapi", className, method, "composed alias is " + answer );
	   
	   return answer;
   }
   
   private static void bytes2hex(byte[] bytes, StringBuffer buf) {
	   for (byte b : bytes) {
		   byte2hex(b, buf);
	   }
   }
   
}
