/*
 * Base type for migration components, which must implement four steps (init, migrate, dumpStat and
 * rollback), each allowed to throw any Exception. It also holds configuration names shared by all
 * components as static constants, each built once in the static initializer by passing a literal
 * through decodeStep and then decodeChars. Per-instance counters tally devices by category.
 */
package com.ibm.tklm.migration.ekm21;

import java.util.Properties;

public abstract class MigrateComp {

	public abstract void init() throws Exception;
	
	public abstract void migrate() throws Exception;

	public abstract void dumpStat() throws Exception;
	
	public abstract void rollback() throws Exception;

	public static final String TAPE_KS_PROVIDER;
	public static final String TAPE_KS_TYPE;
	public static final String TAPE_KS_FILE;	
	public static final String TAPE_KS_PASSWORD;
	public static final String TRANSPORT_KS_PASSWORD;
	public static final String TAPE_KS_CLEAR_PASSWORD;
	public static final String TRANSPORT_KS_CLEAR_PASSWORD;
	public static final String TRANSPORT_TCP_PORT;
	public static final String TRANSPORT_SSL_PORT;	


	public static final String TYPE_PKCS11;

	public static final String DRIVETABLE_FILE;
	public static final String KG_XML_FILE;	
	static final String METADATA_XML_FILE;
	public static final String TYPE_DB2;

	/**
	 * Unlike its neighbours this name is neither final nor public, so code in the same package can
	 * reassign it after the class loads.
	 */
	static String DEFAULT_KS_NAME;
	public static final String KEYSTORE_ALIAS_DEFAULT;
	public static final String TRANSPORT_TS_NAME;
	public static final String TRANSPORT_TS_TYPE;
	public static final String TRANSPORT_KS_NAME;	
	public static final String TRANSPORT_KS_TYPE;
	
	public static final String CONF_DEBUG;
	public static final String CONF_DEBUG_OUTPUT_FILE; // where debug info is recorded.
	public static final String STATUS_CHECK_KEYSTORE;
	public static final String STATUS_SUCCESS;
	public static final String SYMMETRIC_KEYSET;
	
	public static final String DEFAULT_MIGRATE_GROUP;
	public static final String OS_NAME_ZOS;	
	public static final String OS_NAME_OS390;
	/**
	 * Not final and not set by the static initializer, so it is null until some code assigns it.
	 */
	public static String CURRENT_OS;
	
	// Working directory
	public static final String EKM_WKG_DIR;
	/**
	 * The reference is final but the Properties object is mutable; it is created empty as the last
	 * step of the static initializer.
	 */
	public static final Properties alternateProps;
	public static final String OLD_EKM_PROPERTIES_FILE;

	public static final String ACCEPT_UNKNOWN_DRIVES;
	

	// Certificate 
	// Primary Transport Cert
	public static final String DEFAULT_PRIMARY_CERTIFICATE ;
	// Secondary Transport Cert
	public static final String DEFAULT_SECONDARY_CERTIFICATE ;
	public static final String CONFIG_KEYGROUP_XML_FILE;		
	public static final String AUDIT_METADATA_FILE_NAME;
	
	/**
	 * Device tallies start at zero for each instance and are protected so subclasses can increment
	 * them.
	 */
	protected int countDevicesUnknown=0;
	protected int countDevicesJag =0;
	protected int countDevicesLTO =0;
	protected int countDevicesConflicted =0;

	protected String currentKeyStoreDefaultName;

	public static String MIG_LOG = null;
	static  {
		TYPE_DB2 = decodeChars(decodeStep(""));

		TRANSPORT_TS_NAME = decodeChars(decodeStep(""));
		TRANSPORT_KS_NAME = decodeChars(decodeStep(""));
		
		CONFIG_KEYGROUP_XML_FILE = decodeChars(decodeStep(""));

		// Tape Keystore type, provider		
		TAPE_KS_TYPE = decodeChars(decodeStep(""));

		// configure debug
		CONF_DEBUG = decodeChars(decodeStep(""));
		
		STATUS_CHECK_KEYSTORE = decodeChars(decodeStep(""));
			
		TRANSPORT_SSL_PORT = decodeChars(decodeStep(""));
			
		TRANSPORT_KS_CLEAR_PASSWORD = decodeChars(decodeStep(""));
				
		DEFAULT_MIGRATE_GROUP = decodeChars(decodeStep(""));
	
		DEFAULT_SECONDARY_CERTIFICATE = decodeChars(decodeStep(""));
	
		ACCEPT_UNKNOWN_DRIVES = decodeChars(decodeStep(""));
	
		// Working directory
		EKM_WKG_DIR = decodeChars(decodeStep(""));
		
		OS_NAME_ZOS = decodeChars(decodeStep(""));
			
		TAPE_KS_PASSWORD = decodeChars(decodeStep(""));
	
		KEYSTORE_ALIAS_DEFAULT = decodeChars(decodeStep(""));
			
		TRANSPORT_TS_TYPE = decodeChars(decodeStep(""));

		KG_XML_FILE = decodeChars(decodeStep(""));
		AUDIT_METADATA_FILE_NAME = decodeChars(decodeStep(""));
		
		// Tape Keystore type, provider		
		TAPE_KS_PROVIDER = decodeChars(decodeStep(""));
	
		STATUS_SUCCESS = decodeChars(decodeStep(""));
	
		METADATA_XML_FILE = decodeChars(decodeStep(""));
			
		TRANSPORT_KS_TYPE = decodeChars(decodeStep(""));
				
		CONF_DEBUG_OUTPUT_FILE = decodeChars(decodeStep(""));
					
		TYPE_PKCS11 = decodeChars(decodeStep(""));
	
		TRANSPORT_TCP_PORT = decodeChars(decodeStep(""));
			
		TAPE_KS_CLEAR_PASSWORD = decodeChars(decodeStep(""));
	
		SYMMETRIC_KEYSET = decodeChars(decodeStep(""));
	
		DEFAULT_PRIMARY_CERTIFICATE = decodeChars(decodeStep(""));
	
		OLD_EKM_PROPERTIES_FILE = decodeChars(decodeStep(""));

		OS_NAME_OS390 = decodeChars(decodeStep(""));
		
		DRIVETABLE_FILE = decodeChars(decodeStep(""));
			
		TRANSPORT_KS_PASSWORD = decodeChars(decodeStep(""));

		TAPE_KS_FILE = decodeChars(decodeStep(""));

		DEFAULT_KS_NAME = decodeChars(decodeStep(""));	
		alternateProps = new Properties();
		
	}
	// Single-character strings get an extra XOR before the main decoding pass.
	private static char[] decodeStep(String string) {
			// toCharArray returns a new array, so the in-place XOR below cannot alter the literal;
			// ans and ret name the same array.
			char[] ans = string.toCharArray();
			char[] ret = ans;
			// Empty input is returned as is, a single character is XORed with 35, and two or more
			// characters pass through untouched; for example 'A' (65) becomes 65 ^ 35 = 98, 'b'.
			if (ans.length < 2) {
				if( !(ans.length > 0)) {
					return ret;
				}
				int x = ans.length;
				ans[x-1] = (char)(ans[x-1] ^ 35);
			}
			return ans;
		}
	// XORs each character with a key cycling over five values.
	private static String decodeChars(char[] orig) {
			// The array is changed in place and the key is picked by index modulo 5; index 7, say,
			// takes case 2 and is XORed with 34.
			char[] ans = orig;
			char mask = 0;
			if (ans.length > 0)
				for (int i = 0; i < ans.length; ++i) {
					switch (i % 5) {
					case 0:
						mask = '/';
						break;
					case 1:
						mask = '\023';
						break;
					case 2:
						mask = '"';
						break;
					case 3:
						mask = 'x';
						break;
					default:
						mask = '#';
						break;
					}
					ans[i] = (char) (ans[i] ^ mask);
				}
			// intern returns the pooled instance, so equal results share one String object; an
			// empty array yields an empty string.
			return new String(ans).intern();

		}
	
}
