/*
 * Defines the numeric codes and attribute names used to read and write KMIP messages: item tags,
 * operation codes, enumeration values for each typed field, bit-flag masks, result status and
 * reason codes, and the text names of object attributes. Code that decodes a message can compare a
 * tag or enumeration read from the wire against these values, and code that builds a response can
 * write them back. Each enumeration group pairs its standard values with an extension base and an
 * extension mask, so vendor-specific values can be told apart from standard ones by masking. The
 * device metadata tags, the extra reason codes and the extra credential type are the extension
 * values defined here.
 */
package com.ibm.tklm.server.api.kmip;

/**
 * Fields in an interface are implicitly static, so every declaration below is a compile-time
 * constant whatever modifiers it spells out; the compiler copies these values into each class that
 * reads them, so changing a number here only takes effect in callers after they are recompiled
 * too.
 */
public interface KMIPConstants {
	
	// Attribute tags
	public final int TAG_ACTIVATION_DATE 				= (int) 0x420001L; 
	public final int TAG_APPLICATION_DATA 				= (int) 0x420002L; 
	public final int TAG_APPLICATION_NAMESPACE 			= (int) 0x420003L; 
	public final int TAG_APPLICATION_SPECIFIC_INFORMATION 	= (int) 0x420004L; 
	public final int TAG_ARCHIVE_DATE 					= (int) 0x420005L; 
	public final int TAG_ASYNCHRONOUS_CORRELATION_VALUE 	= (int) 0x420006L; 
	public final int TAG_ASYNCHRONOUS_INDICATOR 		= (int) 0x420007L; 
	/**
	 * The attribute, attribute index, attribute name and attribute value tags are consecutive,
	 * 0x420008 to 0x42000B, which keeps the values that make up an attribute next to each other in
	 * this table.
	 */
	public final int TAG_ATTRIBUTE 						= (int) 0x420008L; 
	public final int TAG_ATTRIBUTE_INDEX 				= (int) 0x420009L; 
	public final int TAG_ATTRIBUTE_NAME 				= (int) 0x42000AL; 
	public final int TAG_ATTRIBUTE_VALUE 				= (int) 0x42000BL; 
	public final int TAG_AUTHENTICATION 				= (int) 0x42000CL; 
	public final int TAG_BATCH_COUNT 					= (int) 0x42000DL; 
	public final int TAG_BATCH_ERROR_CONTINUATION_OPTION = (int) 0x42000EL; 
	public final int TAG_BATCH_ITEM 					= (int) 0x42000FL; 
	public final int TAG_BATCH_ORDER_OPTION 			= (int) 0x420010L; 
	public final int TAG_BLOCK_CIPHER_MODE 				= (int) 0x420011L; 
	public final int TAG_CANCELLATION_RESULT 			= (int) 0x420012L; 
	public final int TAG_CERTIFICATE 					= (int) 0x420013L; 
	public final int TAG_CERTIFICATE_IDENTIFIER 		= (int) 0x420014L; 
	public final int TAG_CERTIFICATE_ISSUER 			= (int) 0x420015L; 
	public final int TAG_CERTIFICATE_ISSUER_ALTERNATIVE_NAME = (int) 0x420016L; 
	public final int TAG_CERTIFICATE_ISSUER_DISTINGUISHED_NAME = (int) 0x420017L; 
	public final int TAG_CERTIFICATE_REQUEST 			= (int) 0x420018L; 
	public final int TAG_CERTIFICATE_REQUEST_TYPE 		= (int) 0x420019L; 
	public final int TAG_CERTIFICATE_SUBJECT 			= (int) 0x42001AL; 
	public final int TAG_CERTIFICATE_SUBJECT_ALTERNATIVE_NAME = (int) 0x42001BL; 
	public final int TAG_CERTIFICATE_SUBJECT_DISTINGUISHED_NAME = (int) 0x42001CL; 
	public final int TAG_CERTIFICATE_TYPE 				= (int) 0x42001DL; 
	public final int TAG_CERTIFICATE_VALUE 				= (int) 0x42001EL; 
	public final int TAG_COMMON_TEMPLATE_ATTRIBUTE 		= (int) 0x42001FL; 
	public final int TAG_COMPROMISE_DATE 				= (int) 0x420020L; 
	public final int TAG_COMPROMISE_OCCURRENCE_DATE 	= (int) 0x420021L; 
	public final int TAG_CONTACT_INFORMATION 			= (int) 0x420022L; 
	public final int TAG_CREDENTIAL 					= (int) 0x420023L; 
	public final int TAG_CREDENTIAL_TYPE 				= (int) 0x420024L; 
	public final int TAG_CREDENTIAL_VALUE 				= (int) 0x420025L; 
	public final int TAG_CRITICALITY_INDICATOR 			= (int) 0x420026L; 
	public final int TAG_CRT_COEFFICIENT 				= (int) 0x420027L; 
	public final int TAG_CRYPTOGRAPHIC_ALGORITHM 		= (int) 0x420028L; 
	public final int TAG_CRYPTOGRAPHIC_DOMAIN_PARAMETERS = (int) 0x420029L; 
	public final int TAG_CRYPTOGRAPHIC_LENGTH 			= (int) 0x42002AL; 
	public final int TAG_CRYPTOGRAPHIC_PARAMETERS 		= (int) 0x42002BL; 
	public final int TAG_CRYPTOGRAPHIC_USAGE_MASK 		= (int) 0x42002CL; 
	public final int TAG_CUSTOM_ATTRIBUTE 				= (int) 0x42002DL; 
	public final int TAG_D 								= (int) 0x42002EL; 
	public final int TAG_DEACTIVATION_DATE 				= (int) 0x42002FL; 
	public final int TAG_DERIVATION_DATA 				= (int) 0x420030L; 
	public final int TAG_DERIVATION_METHOD 				= (int) 0x420031L; 
	public final int TAG_DERIVATION_PARAMETERS 			= (int) 0x420032L; 
	public final int TAG_DESTROY_DATE 					= (int) 0x420033L; 
	public final int TAG_DIGEST 						= (int) 0x420034L; 
	public final int TAG_DIGEST_VALUE 					= (int) 0x420035L; 
	public final int TAG_ENCRYPTION_KEY_INFORMATION 	= (int) 0x420036L; 
	public final int TAG_G 								= (int) 0x420037L; 
	public final int TAG_HASHING_ALGORITHM 				= (int) 0x420038L; 
	public final int TAG_INITIAL_DATE 					= (int) 0x420039L; 
	public final int TAG_INITIALIZATION_VECTOR 			= (int) 0x42003AL; 
	public final int TAG_ISSUER 						= (int) 0x42003BL; 
	public final int TAG_ITERATION_COUNT 				= (int) 0x42003CL; 
	public final int TAG_IV_COUNTER_NONCE 				= (int) 0x42003DL; 
	public final int TAG_J 								= (int) 0x42003EL; 
	public final int TAG_KEY 							= (int) 0x42003FL; 
	public final int TAG_KEY_BLOCK 						= (int) 0x420040L; 
	public final int TAG_KEY_COMPRESSION_TYPE 			= (int) 0x420041L; 
	public final int TAG_KEY_FORMAT_TYPE 				= (int) 0x420042L; 
	public final int TAG_KEY_MATERIAL 					= (int) 0x420043L; 
	public final int TAG_KEY_PART_IDENTIFIER 			= (int) 0x420044L; 
	public final int TAG_KEY_VALUE 						= (int) 0x420045L; 
	public final int TAG_KEY_WRAPPING_DATA 				= (int) 0x420046L; 
	public final int TAG_KEY_WRAPPING_SPECIFICATION 	= (int) 0x420047L; 
	public final int TAG_LAST_CHANGE_DATE 				= (int) 0x420048L; 
	public final int TAG_LEASE_TIME 					= (int) 0x420049L; 
	public final int TAG_LINK 							= (int) 0x42004AL; 
	public final int TAG_LINK_TYPE 						= (int) 0x42004BL; 
	public final int TAG_LINKED_OBJECT_IDENTIFIER 		= (int) 0x42004CL; 
	public final int TAG_MAC_SIGNATURE 					= (int) 0x42004DL; 
	public final int TAG_MAC_SIGNATURE_KEY_INFORMATION 	= (int) 0x42004EL; 
	public final int TAG_MAXIMUM_ITEMS 					= (int) 0x42004FL; 
	public final int TAG_MAXIMUM_RESPONSE_SIZE 			= (int) 0x420050L; 
	public final int TAG_MESSAGE_EXTENSION 				= (int) 0x420051L; 
	public final int TAG_MODULUS 						= (int) 0x420052L; 
	public final int TAG_NAME 							= (int) 0x420053L; 
	public final int TAG_NAME_TYPE 						= (int) 0x420054L; 
	public final int TAG_NAME_VALUE 					= (int) 0x420055L; 
	public final int TAG_OBJECT_GROUP 					= (int) 0x420056L; 
	public final int TAG_OBJECT_TYPE 					= (int) 0x420057L; 
	public final int TAG_OFFSET 						= (int) 0x420058L; 
	public final int TAG_OPAQUE_DATA_TYPE 				= (int) 0x420059L; 
	public final int TAG_OPAQUE_DATA_VALUE 				= (int) 0x42005AL; 
	public final int TAG_OPAQUE_OBJECT 					= (int) 0x42005BL; 
	public final int TAG_OPERATION 						= (int) 0x42005CL; 
	public final int TAG_OPERATION_POLICY_NAME 			= (int) 0x42005DL; 
	public final int TAG_P 								= (int) 0x42005EL; 
	public final int TAG_PADDING_METHOD 				= (int) 0x42005FL; 
	public final int TAG_PRIME_EXPONENT_P 				= (int) 0x420060L; 
	public final int TAG_PRIME_EXPONENT_Q 				= (int) 0x420061L; 
	public final int TAG_PRIME_FIELD_SIZE 				= (int) 0x420062L; 
	public final int TAG_PRIVATE_EXPONENT 				= (int) 0x420063L; 
	public final int TAG_PRIVATE_KEY 					= (int) 0x420064L; 
	public final int TAG_PRIVATE_KEY_TEMPLATE_ATTRIBUTE = (int) 0x420065L; 
	public final int TAG_PRIVATE_KEY_UNIQUE_IDENTIFIER 	= (int) 0x420066L; 
	public final int TAG_PROCESS_START_DATE 			= (int) 0x420067L; 
	public final int TAG_PROTECT_STOP_DATE 				= (int) 0x420068L; 
	/**
	 * The protocol version tag and its major and minor tags take three consecutive values,
	 * 0x420069, 0x42006A and 0x42006B.
	 */
	public final int TAG_PROTOCOL_VERSION 				= (int) 0x420069L; 
	public final int TAG_PROTOCOL_VERSION_MAJOR 		= (int) 0x42006AL; 
	public final int TAG_PROTOCOL_VERSION_MINOR 		= (int) 0x42006BL; 
	public final int TAG_PUBLIC_EXPONENT 				= (int) 0x42006CL; 
	public final int TAG_PUBLIC_KEY 					= (int) 0x42006DL; 
	public final int TAG_PUBLIC_KEY_TEMPLATE_ATTRIBUTE 	= (int) 0x42006EL; 
	public final int TAG_PUBLIC_KEY_UNIQUE_IDENTIFIER 	= (int) 0x42006FL; 
	public final int TAG_PUT_FUNCTION 					= (int) 0x420070L; 
	public final int TAG_Q 								= (int) 0x420071L; 
	public final int TAG_Q_STRING 						= (int) 0x420072L; 
	public final int TAG_QLENGTH 						= (int) 0x420073L; 
	public final int TAG_QUERY_FUNCTION 				= (int) 0x420074L; 
	public final int TAG_RECOMMENDED_CURVE 				= (int) 0x420075L; 
	public final int TAG_REPLACED_UNIQUE_IDENTIFIER 	= (int) 0x420076L; 
	public final int TAG_REQUEST_HEADER 				= (int) 0x420077L; 
	public final int TAG_REQUEST_MESSAGE 				= (int) 0x420078L; 
	public final int TAG_REQUEST_PAYLOAD 				= (int) 0x420079L; 
	public final int TAG_RESPONSE_HEADER 				= (int) 0x42007AL; 
	public final int TAG_RESPONSE_MESSAGE 				= (int) 0x42007BL; 
	public final int TAG_RESPONSE_PAYLOAD 				= (int) 0x42007CL; 
	public final int TAG_RESULT_MESSAGE 				= (int) 0x42007DL; 
	public final int TAG_RESULT_REASON 					= (int) 0x42007EL; 
	public final int TAG_RESULT_STATUS 					= (int) 0x42007FL; 
	public final int TAG_REVOCATION_MESSAGE 			= (int) 0x420080L; 
	public final int TAG_REVOCATION_REASON 				= (int) 0x420081L; 
	public final int TAG_REVOCATION_REASON_CODE 		= (int) 0x420082L; 
	public final int TAG_ROLE_TYPE 						= (int) 0x420083L; 	
	/**
	 * This name reuses the role type tag, 0x420083, so both names compare equal to the same wire
	 * tag; a switch statement cannot list both as case labels, because Java rejects duplicate
	 * constant cases.
	 */
	public final int TAG_KEY_ROLE_TYPE 					= TAG_ROLE_TYPE;
	public final int TAG_SALT 							= (int) 0x420084L; 
	public final int TAG_SECRET_DATA 					= (int) 0x420085L; 
	public final int TAG_SECRET_DATA_TYPE 				= (int) 0x420086L; 
	public final int TAG_SERIAL_NUMBER 					= (int) 0x420087L; 
	public final int TAG_SERVER_INFORMATION 			= (int) 0x420088L; 
	public final int TAG_SPLIT_KEY 						= (int) 0x420089L; 
	public final int TAG_SPLIT_KEY_METHOD 				= (int) 0x42008AL; 
	public final int TAG_SPLIT_KEY_PARTS 				= (int) 0x42008BL; 
	public final int TAG_SPLIT_KEY_THRESHOLD 			= (int) 0x42008CL; 
	public final int TAG_STATE 							= (int) 0x42008DL; 
	public final int TAG_STORAGE_STATUS_MASK 			= (int) 0x42008EL; 
	public final int TAG_SYMMETRIC_KEY 					= (int) 0x42008FL; 
	public final int TAG_TEMPLATE 						= (int) 0x420090L;
	public final int TAG_TEMPLATE_ATTRIBUTE 			= (int) 0x420091L; 
	public final int TAG_TIME_STAMP 					= (int) 0x420092L; 
	public final int TAG_UNIQUE_BATCH_ITEM_ID 			= (int) 0x420093L; 
	public final int TAG_UNIQUE_IDENTIFIER 				= (int) 0x420094L; 
	public final int TAG_USAGE_LIMITS 					= (int) 0x420095L; 
	public final int TAG_USAGE_LIMITS_COUNT 			= (int) 0x420096L; 
	public final int TAG_USAGE_LIMITS_TOTAL 			= (int) 0x420097L; 
	public final int TAG_USAGE_LIMITS_UNIT 				= (int) 0x420098L; 
	public final int TAG_USERNAME 						= (int) 0x420099L; 
	public final int TAG_VALIDITY_DATE 					= (int) 0x42009AL; 
	public final int TAG_VALIDITY_INDICATOR 			= (int) 0x42009BL; 
	public final int TAG_VENDOR_EXTENSION 				= (int) 0x42009CL; 
	public final int TAG_VENDOR_IDENTIFICATION 			= (int) 0x42009DL; 
	public final int TAG_WRAPPING_METHOD 				= (int) 0x42009EL; 
	public final int TAG_X 								= (int) 0x42009FL; 
	public final int TAG_Y 								= (int) 0x4200A0L; 
	/**
	 * This is the highest standard tag defined here; with the lowest at 0x420001 there are 161
	 * distinct standard tag values, so a tag can be mapped to a zero-based position by subtracting
	 * 0x420001 and checking that the result is at most 0xA0.
	 */
	public final int TAG_PASSWORD 						= (int) 0x4200A1L; 
	
	// Extensions
	public final int TAG_EXTENSIONS						= 0x540000;
	/**
	 * Masking with this value keeps only the top byte of a three-byte tag. For 0x540003 the result
	 * is 0x540000, which equals the extension base above; for the standard tag 0x420094 the result
	 * is 0x420000, which does not, so the same test tells the two ranges apart.
	 */
	public final int TAG_EXTENSION_MASK					= 0xFF0000;
	
	// Extension Tags
	public final int TAG_TKLM_DEVICE_METADATA					= 0x540001;
	public final int TAG_TKLM_DEVICE_METADATA_VERSION			= 0x540002;
	public final int TAG_TKLM_DEVICE_METADATA_SERIAL_NUMBER		= 0x540003;
	public final int TAG_TKLM_DEVICE_METADATA_DEVICE_GROUP		= 0x540004;
	public final int TAG_TKLM_DEVICE_METADATA_DEVICE_TEXT		= 0x540005;
	public final int TAG_TKLM_DEVICE_METADATA_MACHINE_ID		= 0x540006;
	public final int TAG_TKLM_DEVICE_METADATA_MEDIA_ID			= 0x540007;
	public final int TAG_TKLM_DEVICE_METADATA_WORLDWIDE_NAME	= 0x540008;
	public final int TAG_TKLM_DEVICE_METADATA_MACHINE_TEXT		= 0x540009;
	
	// Operations
	public final int OPERATION_CREATE			 = 	0x01;
	public final int OPERATION_CREATE_KEY_PAIR 	 = 	0x02;
	public final int OPERATION_REGISTER 		 = 	0x03;
	public final int OPERATION_RE_KEY 			 = 	0x04;
	public final int OPERATION_DERIVE_KEY 		 = 	0x05;
	public final int OPERATION_CERTIFY 			 = 	0x06;
	public final int OPERATION_RE_CERTIFY 		 = 	0x07;
	public final int OPERATION_LOCATE 			 = 	0x08;
	public final int OPERATION_CHECK 			 = 	0x09;
	public final int OPERATION_GET 				 = 	0x0A;
	public final int OPERATION_GET_ATTRIBUTES 	 = 	0x0B;
	public final int OPERATION_GET_ATTRIBUTE_LIST = 0x0C;
	public final int OPERATION_ADD_ATTRIBUTE 	 = 	0x0D;
	public final int OPERATION_MODIFY_ATTRIBUTE  = 	0x0E;
	public final int OPERATION_DELETE_ATTRIBUTE  = 	0x0F;
	public final int OPERATION_OBTAIN_LEASE 	 = 	0x10;
	public final int OPERATION_GET_USAGE_ALLOCATION = 	0x11;
	public final int OPERATION_ACTIVATE 		 = 	0x12;
	public final int OPERATION_REVOKE 			 = 	0x13;
	public final int OPERATION_DESTROY 			 = 	0x14;
	public final int OPERATION_ARCHIVE 			 = 	0x15;
	public final int OPERATION_RECOVER 			 = 	0x16;
	public final int OPERATION_VALIDATE  		 = 	0x17;
	public final int OPERATION_QUERY 			 = 	0x18;
	public final int OPERATION_CANCEL 			 = 	0x19;
	public final int OPERATION_POLL 			 = 	0x1A;
	public final int OPERATION_NOTIFY 			 = 	0x1B;
	public final int OPERATION_PUT 				 = 	0x1C;
	
	/**
	 * The extension base 0x80000000 is negative as a Java int (it equals Integer.MIN_VALUE), so a
	 * range test such as value >= 0x80000000 would be wrong; match by masking instead. For example
	 * 0x80000005 & 0xF0000000 gives 0x80000000, while 0x90000000 & 0xF0000000 gives 0x90000000,
	 * which does not match the base.
	 */
	public final int OPERATION_EXTENSIONS		= 0x80000000;
	public final int OPERATION_EXTENSION_MASK	= 0xF0000000;
	
	// Key format type
	public final int KEY_FORMAT_TYPE_RAW 	= 0x01;
	public final int KEY_FORMAT_TYPE_OPAQUE = 0x02; 
	public final int KEY_FORMAT_TYPE_PKCS1 	= 0x03;
	public final int KEY_FORMAT_TYPE_PKCS8 	= 0x04;
	public final int KEY_FORMAT_TYPE_X509 	= 0x05;
	public final int KEY_FORMAT_TYPE_EC_PRIVATE_KEY = 0x06; 
	public final int KEY_FORMAT_TYPE_TRANSPARENT_SYMMETRIC_KEY  = 0x07;
	public final int KEY_FORMAT_TYPE_TRANSPARENT_DSA_PRIVATE_KEY = 0x08;
	public final int KEY_FORMAT_TYPE_TRANSPARENT_DSA_PUBLIC_KEY  = 0x09;
	public final int KEY_FORMAT_TYPE_TRANSPARENT_RSA_PRIVATE_KEY  = 0x0A;
	public final int KEY_FORMAT_TYPE_TRANSPARENT_RSA_PUBLIC_KEY   = 0x0B;
	public final int KEY_FORMAT_TYPE_TRANSPARENT_DH_PRIVATE_KEY   = 0x0C;
	public final int KEY_FORMAT_TYPE_TRANSPARENT_DH_PUBLIC_KEY   = 0x0D;
	public final int KEY_FORMAT_TYPE_TRANSPARENT_ECDSA_PRIVATE_KEY   = 0x0E;
	public final int KEY_FORMAT_TYPE_TRANSPARENT_ECDSA_PUBLIC_KEY   = 0x0F;
	public final int KEY_FORMAT_TYPE_TRANSPARENT_ECDH_PRIVATE_KEY   = 0x10;
	public final int KEY_FORMAT_TYPE_TRANSPARENT_ECDH_PUBLIC_KEY   = 0x11;
	public final int KEY_FORMAT_TYPE_TRANSPARENT_ECMQV_PRIVATE_KEY   = 0x12;
	public final int KEY_FORMAT_TYPE_TRANSPARENT_ECMQV_PUBLIC_KEY   = 0x13;
	
	/**
	 * The same 0x80000000 base and 0xF0000000 mask pattern repeats for every enumeration group
	 * below that defines one, so the masking test shown for operations applies to each of them.
	 */
	public final int KEY_FORMAT_TYPE_EXTENSIONS					= 0x80000000;
	public final int KEY_FORMAT_TYPE_EXTENSION_MASK				= 0xF0000000;

	// Key compression type
	public final int KEY_COMPRESSION_TYPE_EC_PUBLIC_KEY_TYPE_UNCOMPRESSED = 0x01;
	public final int KEY_COMPRESSION_TYPE_EC_PUBLIC_KEY_TYPE_X9_62_COMPRESSED_PRIME = 0x02;
	public final int KEY_COMPRESSION_TYPE_EC_PUBLIC_KEY_TYPE_X9_62_COMPRESSED_CHAR2 = 0x03;
	public final int KEY_COMPRESSION_TYPE_EC_PUBLIC_KEY_TYPE_X9_62_HYBRID = 0x04;
	
	public final int KEY_COMPRESSION_TYPE_EXTENSIONS				= 0x80000000;
	public final int KEY_COMPRESSION_TYPE_EXTENSION_MASK			= 0xF0000000;
	
	// Wrapping method
	public final int WRAPPING_ENCRYPT 				= 0x01;
	public final int WRAPPING_MAC_SIGN 				= 0x02;
	public final int WRAPPING_ENCRYPT_THEN_MAC_SIGN = 0x03;
	public final int WRAPPING_MAC_SIGN_THEN_ENCRYPT = 0x04;
	public final int WRAPPING_TR_31 				= 0x05;

	public final int WRAPPING_EXTENSIONS 		= 0x80000000;
	public final int WRAPPING_EXTENSIONS_MASK 	= 0xF0000000;
	
	// Object type
	public final int OBJECT_TYPE_CERTIFICATE = 0x01;
	public final int OBJECT_TYPE_SYMMETRIC_KEY = 0x02;
	public final int OBJECT_TYPE_PUBLIC_KEY = 0x03;
	public final int OBJECT_TYPE_PRIVATE_KEY = 0x04;
	public final int OBJECT_TYPE_SPLIT_KEY  = 0x05;
	public final int OBJECT_TYPE_TEMPLATE = 0x06;
	public final int OBJECT_TYPE_SECRET_DATA = 0x07;
	public final int OBJECT_TYPE_OPAQUE_OBJECT = 0x08;

	public final int OBJECT_TYPE_EXTENSIONS 		= 0x80000000;
	public final int OBJECT_TYPE_EXTENSIONS_MASK 	= 0xF0000000;
	
	// Secret data type
	public final int SECRET_PASSWORD = 0x01;
	public final int SECRET_SEED = 0x02;

	public final int SECRET_EXTENSIONS = 0x80000000;
	public final int SECRET_EXTENSIONS_MASK = 0xF0000000;
	
	// Derivation method
	public final int DERIVATION_PBKDF2 			= 0x01; 
	public final int DERIVATION_HASH 			= 0x02; 
	public final int DERIVATION_HMAC 			= 0x03; 
	public final int DERIVATION_ENCRYPT 		= 0x04; 
	public final int DERIVATION_NIST800_108_C 	= 0x05;
	public final int DERIVATION_NIST800_108_F 	= 0x06; 
	public final int DERIVATION_NIST800_108_DPI  	= 0x07;
	
	public final int DERIVATION_EXTENSIONS 		= 0x80000000;
	public final int DERIVATION_EXTENSIONS_MASK = 0xF0000000;
	
	// Name type
	public final int NAME_UNINTERPRETED_TEXT_STRING  = 0x01;
	public final int NAME_URI = 0x02;

	public final int NAME_EXTENSIONS = 0x80000000;
	public final int NAME_EXTENSIONS_MASK = 0xF0000000;
	
	// Cryptographic algorithms
	public final int ALGORITHM_DES = 0x01;
	public final int ALGORITHM_3DES = 0x02;
	public final int ALGORITHM_AES = 0x03;
	public final int ALGORITHM_RSA = 0x04;
	public final int ALGORITHM_DSA = 0x05;
	public final int ALGORITHM_ECDSA = 0x06;
	public final int ALGORITHM_HMAC_SHA1 = 0x07;
	public final int ALGORITHM_HMAC_SHA224 = 0x08;
	public final int ALGORITHM_HMAC_SHA256 = 0x09;
	public final int ALGORITHM_HMAC_SHA384 = 0x0A;
	public final int ALGORITHM_HMAC_SHA512 = 0x0B; 
	public final int ALGORITHM_HMAC_MD5 = 0x0C;
	public final int ALGORITHM_DH = 0x0D;
	public final int ALGORITHM_ECDH = 0x0E;
	public final int ALGORITHM_ECMQV = 0x0F;
	
	public final int ALGORITHM_EXTENSIONS = 0x80000000;
	public final int ALGORITHM_EXTENSIONS_MASK = 0xF0000000;
	
	// Object state
	public final int STATE_PRE_ACTIVE = 0x01;
	public final int STATE_ACTIVE = 0x02;
	public final int STATE_DEACTIVATED = 0x03;
	public final int STATE_COMPROMISED = 0x04;
	public final int STATE_DESTROYED = 0x05;
	public final int STATE_DESTROYED_COMPROMISED = 0x06;
	
	public final int STATE_EXTENSIONS = 0x80000000;
	public final int STATE_EXTENSIONS_MASK = 0xF0000000;
	
	// Certificate type
	public final int CERTIFICATE_TYPE_X509 = 0x01;
	public final int CERTIFICATE_TYPE_PGP = 0x02;
	
	public final int CERTIFICATE_TYPE_EXTENSIONS = 0x80000000;
	public final int CERTIFICATE_TYPE_EXTENSIONS_MASK = 0xF0000000;
	
	// Block cipher mode
	public final int BLOCK_CIPHER_MODE_CBC = 0x01;
	public final int BLOCK_CIPHER_MODE_ECB = 0x02;
	public final int BLOCK_CIPHER_MODE_PCBC = 0x03;
	public final int BLOCK_CIPHER_MODE_CFB = 0x04;
	public final int BLOCK_CIPHER_MODE_OFB = 0x05;
	public final int BLOCK_CIPHER_MODE_CTR = 0x06; 
	public final int BLOCK_CIPHER_MODE_CMAC = 0x07;
	public final int BLOCK_CIPHER_MODE_CCM = 0x08;
	public final int BLOCK_CIPHER_MODE_GCM = 0x09;  
	public final int BLOCK_CIPHER_MODE_CBC_MAC = 0x0A;
	public final int BLOCK_CIPHER_MODE_XTS = 0x0B;
	public final int BLOCK_CIPHER_MODE_AES_KEY_WRAP_PADDING = 0x0C;
	public final int BLOCK_CIPHER_MODE_NIST_KEY_WRAP = 0x0D;
	public final int BLOCK_CIPHER_MODE_X9_102_AESKW = 0x0E;
	public final int BLOCK_CIPHER_MODE_X9_102_TDKW = 0x0F;
	public final int BLOCK_CIPHER_MODE_X9_102_AKW1 = 0x10;
	public final int BLOCK_CIPHER_MODE_X9_102_AKW2 = 0x11;

	
	public final int BLOCK_CIPHER_MODE_EXTENSIONS = 0x80000000;
	public final int BLOCK_CIPHER_MODE_EXTENSIONS_MASK = 0xF0000000;
	
	// Padding method
	public final int PADDING_NONE = 0x01;
	public final int PADDING_OAEP = 0x02;
	public final int PADDING_PKCS5 = 0x03;
	public final int PADDING_SSL3 = 0x04;
	public final int PADDING_ZEROS = 0x05;
	public final int PADDING_ANSI_X9_23 = 0x06;
	public final int PADDING_ISO_10126 = 0x07;
	public final int PADDING_PKCS1_V1_5 = 0x08;
	public final int PADDING_X9_31 = 0x09;
	public final int PADDING_PSS = 0x0A;

	public final int PADDING_EXTENSIONS = 0x80000000;
	public final int PADDING_EXTENSIONS_MASK = 0xF0000000;
	
	// Hashing algorithm
	public final int HASHING_MD2 = 0x01;
	public final int HASHING_MD4 = 0x02;
	public final int HASHING_MD5 = 0x03;
	public final int HASHING_SHA1 = 0x04;
	public final int HASHING_SHA224 = 0x05;
	public final int HASHING_SHA256 = 0x06;
	public final int HASHING_SHA384 = 0x07;
	public final int HASHING_SHA512 = 0x08;

	public final int HASHING_EXTENSIONS = 0x80000000;
	public final int HASHING_EXTENSIONS_MASK = 0xF0000000;
		
	// Revocation reason code
	public final int REVOCATION_UNSPECIFIED = 0x01;
	public final int REVOCATION_KEY_COMPROMISE = 0x02;
	public final int REVOCATION_CA_COMPROMISE = 0x03;
	public final int REVOCATION_AFFILIATION_CHANGED = 0x04;
	public final int REVOCATION_SUPERSEDED = 0x05;
	public final int REVOCATION_CESSATION_OF_OPERATION = 0x06;
	public final int REVOCATION_PRIVILEGE_WITHDRAWN = 0x07;

	public final int REVOCATION_EXTENSIONS = 0x80000000;
	public final int REVOCATION_EXTENSIONS_MASK = 0xF0000000;

	// Validity indicator
	public final int VALIDITY_INDICATOR_VALID = 0x01;
	public final int VALIDITY_INDICATOR_INVALID = 0x02;
	public final int VALIDITY_INDICATOR_UNKNOWN = 0x03;

	public final int VALIDITY_EXTENSIONS = 0x80000000;
	public final int VALIDITY_EXTENSIONS_MASK = 0xF0000000;
	
	// Query function
	public final int QUERY_OPERATIONS = 0x01;
	public final int QUERY_OBJECTS = 0x02;
	public final int QUERY_SERVER_INFORMATION = 0x03;
	public final int QUERY_APPLICATION_NAMESPACES = 0x04;

	public final int QUERY_EXTENSIONS = 0x80000000;
	public final int QUERY_EXTENSIONS_MASK = 0xF0000000;
	
	// Put function
	public final int PUT_NEW = 0x01;
	public final int PUT_REPLACE = 0x02;

	public final int PUT_EXTENSIONS = 0x80000000;
	public final int PUT_EXTENSIONS_MASK = 0xF0000000;
	
	// Cancellation result
	public final int CANCEL_CANCELED = 0x01;
	public final int CANCEL_UNABLE_TO_CANCEL = 0x02;
	public final int CANCEL_COMPLETED = 0x03;
	public final int CANCEL_FAILED = 0x04;
	public final int CANCEL_UNAVAILABLE = 0x05;
	
	public final int CANCEL_EXTENSIONS = 0x80000000;
	public final int CANCEL_EXTENSIONS_MASK = 0xF0000000;
	
	// Status
	public final int STATUS_SUCCESS = 0x00000000;
	public final int STATUS_OPERATION_FAILED = 0x00000001;
	public final int STATUS_OPERATION_PENDING = 0x00000002;
	public final int STATUS_OPERATION_UNDONE = 0x00000003;
	
	public final int STATUS_EXTENSIONS = 0x80000000;
	public final int STATUS_EXTENSIONS_MASK = 0xF0000000;

	// Reason
	public final int REASON_ITEM_NOT_FOUND = 0x00000001;
	public final int REASON_RESPONSE_TOO_LARGE = 0x00000002;
	public final int REASON_AUTHENTICATION_NOT_SUCCESSFUL = 0x00000003;
	public final int REASON_INVALID_MESSAGE = 0x00000004;
	public final int REASON_OPERATION_NOT_SUPPORTED = 0x00000005;
	public final int REASON_MISSING_DATA = 0x00000006;
	public final int REASON_INVALID_FIELD = 0x00000007;
	public final int REASON_FEATURE_NOT_SUPPORTED = 0x00000008;
	public final int REASON_OPERATION_CANCELLED = 0x00000009;
	public final int REASON_CRYPTOGRAPHIC_FAILURE = 0x0000000A;
	public final int REASON_ILLEGAL_OPERATION  = 0x0000000B;
	public final int REASON_PERMISSION_DENIED = 0x0000000C;
	public final int REASON_OBJECT_ARCHIVED = 0x0000000D;
	public final int REASON_INDEX_OUT_OF_BOUNDS = 0x0000000E;
	public final int REASON_APPLICATION_NAMESPACE_NOT_SUPPORTED = 0x0000000F;
	public final int REASON_WRONG_KEY_FORMAT_TYPE = 0x00000010;
	public final int REASON_KEY_FORMAT_TYPE_KEY_COMPRESSION_TYPE_NOT_SUPPORTED = 0x00000011;
	public final int REASON_GENERAL_FAILURE = 0x00000100;
	
	public final int REASON_EXTENSIONS					= 0x80000000;
	public final int REASON_EXTENSIONS_MASK				= 0xF0000000;
	
	// TKLM Reason Extension Codes
	public final int REASON_EXTENSIONS_CAN_NOT_ACCEPT_DEVICE	= 0x80000001;
	public final int REASON_EXTENSIONS_CAN_NOT_PROCESS_DEVICE	= 0x80000002;
	public final int REASON_ITEM_TOO_LARGE						= 0x80000003;
	public final int REASON_RESERVED_CHARACTER					= 0x80000004;
	public final int REASON_EXTENSIONS_INVALID_DEVICE_TYPE		= 0x80000005;
	public final int REASON_EXTENSIONS_INVALID_KEYGROUP_NAME	= 0x80000006;
	public final int REASON_EXTENSIONS_TOO_MANY_VALUES			= 0x80000007;
	public final int REASON_KEY_NOT_BACKED_UP					= 0x80000008;
	
	
	// Batch error continuation option
	public final int BATCH_ERROR_CONTINUATION_CONTINUE = 0x01; 
	public final int BATCH_ERROR_CONTINUATION_STOP = 0x02;
	public final int BATCH_ERROR_CONTINUATION_UNDO = 0x03;
	
	public final int BATCH_ERROR_EXTENSIONS = 0x80000000;
	public final int BATCH_ERROR_EXTENSIONS_MASK = 0xF0000000;
	
	// Cryptographic curves
	public final int CURVES_P192 = 0x01;
	public final int CURVES_K163 = 0x02;
	public final int CURVES_B163 = 0x03;
	public final int CURVES_P224 = 0x04;
	public final int CURVES_K233 = 0x05;
	public final int CURVES_B233 = 0x06;
	public final int CURVES_P256 = 0x07;
	public final int CURVES_K283 = 0x08;
	public final int CURVES_B283 = 0x09;
	public final int CURVES_P384 = 0x0A;
	public final int CURVES_K409 = 0x0B;
	public final int CURVES_B409 = 0x0C;
	public final int CURVES_P521 = 0x0D;
	public final int CURVES_K571 = 0x0E;
	public final int CURVES_B571 = 0x0F;

	public final int CURVES_EXTENSIONS = 0x80000000;
	public final int CURVES_EXTENSIONS_MASK = 0xF0000000;
	
	// Link type
	public final int LINK_CERTIFICATE_LINK = 0x0101;
	public final int LINK_PUBLIC_KEY_LINK = 0x0102;
	public final int LINK_PRIVATE_KEY_LINK = 0x0103;
	public final int LINK_DERIVATION_BASE_OBJECT_LINK = 0x0104;
	public final int LINK_DERIVED_KEY_LINK = 0x0105;
	public final int LINK_REPLACEMENT_OBJECT_LINK = 0x0106;
	public final int LINK_REPLACED_OBJECT_LINK = 0x0107;
	
	public final int LINK_EXTENSIONS = 0x80000000;
	public final int LINK_EXTENSIONS_MASK = 0xF0000000;
	
	// Credential type
	public final int CREDENTIAL_USERNAME_PASSWORD = 0x01;
	public final int CREDENTIAL_USERNAME_AND_PASSWORD = 0x01;
	
	public final int CREDENTIAL_EXTENSIONS = 0x80000000;
	/**
	 * This credential type, 0x80000001, is the first value above the credential extension base and
	 * passes the masking test: 0x80000001 & 0xF0000000 gives 0x80000000.
	 */
	public final int CREDENTIAL_TKLMv2_DEVICE_CRED = 0x80000001;
	public final int CREDENTIAL_EXTENSIONS_MASK = 0xF0000000;
	
	// Opaque type
	public final int OPAQUE_TYPE_EXTENSIONS = 0x80000000;
	public final int OPAQUE_TYPE_EXTENSIONS_MASK = 0xF0000000;
	
	// Role type
	public final int ROLE_BDK = 0x01;
	public final int ROLE_CVK = 0x02;
	public final int ROLE_DEK = 0x03;
	public final int ROLE_MKAC = 0x04;
	public final int ROLE_MKSMC = 0x05;
	public final int ROLE_MKSMI = 0x06;
	public final int ROLE_MKDAC = 0x07;
	public final int ROLE_MKDN = 0x08;
	public final int ROLE_MKCP = 0x09;
	public final int ROLE_KMOTH = 0x0A;
	public final int ROLE_KEK = 0x0B;
	public final int ROLE_MAC16609 = 0x0C;
	public final int ROLE_MAC97971 = 0x0D;
	public final int ROLE_MAC97972 = 0x0E;
	public final int ROLE_MAC97973 = 0x0F;
	public final int ROLE_MAC97974 = 0x10;
	public final int ROLE_MAC97975 = 0x11;
	public final int ROLE_ZPK = 0x12;
	public final int ROLE_PVKIBM = 0x13;
	public final int ROLE_PVKPVV = 0x14;
	public final int ROLE_PVKOTH = 0x15;
	
	public final int ROLE_EXTENSIONS = 0x80000000;
	public final int ROLE_EXTENSIONS_MASK = 0xF0000000;
	
	// Split key method
	public final int SPLIT_KEY_XOR = 0x01;
	public final int SPLIT_KEY_POLYNOMIAL_SHARING_GF_2_16 = 0x02;
	public final int SPLIT_KEY_POLYNOMIAL_SHARING_PRIME_FIELD = 0x03;
	
	public final int SPLIT_KEY_EXTENSIONS = 0x80000000;
	public final int SPLIT_KEY_EXTENSIONS_MASK = 0xF0000000;
	
	// Certificate request type
	public final int CERTIFICATE_REQUEST_CRMF = 0x01;
	public final int CERTIFICATE_REQUEST_PKCS_10 = 0x02;
	public final int CERTIFICATE_REQUEST_PEM = 0x03;
	public final int CERTIFICATE_REQUEST_PGP = 0x04;
	
	public final int CERTIFICATE_REQUEST_EXTENSIONS = 0x80000000;
	public final int CERTIFICATE_REQUEST_EXTENSIONS_MASK = 0xF0000000;
	
	// Usage limits units
	public final int USAGE_LIMITS_UNIT_BYTE = 0x01;
	public final int USAGE_LIMITS_UNIT_OBJECT = 0x02;
	
	public final int USAGE_LIMITS_UNIT_EXTENSIONS = 0x80000000; 
	public final int USAGE_LIMITS_UNIT_EXTENSIONS_MASK = 0xF0000000;
	
	// Cryptographic usage mask
	public final int CRYPTO_USAGE_SIGN = 0x01;
	public final int CRYPTO_USAGE_VERIFY = 0x02;
	public final int CRYPTO_USAGE_ENCRYPT = 0x04;
	public final int CRYPTO_USAGE_DECRYPT = 0x08;
	public final int CRYPTO_USAGE_WRAP_KEY = 0x10;
	public final int CRYPTO_USAGE_UNWRAP_KEY = 0x20;
	public final int CRYPTO_USAGE_EXPORT = 0x40;
	public final int CRYPTO_USAGE_MAC_GENERATE = 0x80;
	public final int CRYPTO_USAGE_MAC_VERIFY = 0x100;
	public final int CRYPTO_USAGE_DERIVE_KEY = 0x200;
	public final int CRYPTO_USAGE_CONTENT_COMMITMENT = 0x400;
	public final int CRYPTO_USAGE_KEY_AGREEMENT = 0x800;
	public final int CRYPTO_USAGE_CERTIFICATE_SIGN = 0x1000;
	public final int CRYPTO_USAGE_CRL_SIGN = 0x2000;
	public final int CRYPTO_USAGE_GENERATE_CRYPTOGRAM = 0x4000;
	public final int CRYPTO_USAGE_VALIDATE_CRYPTOGRAM = 0x8000;
	public final int CRYPTO_USAGE_TRANSLATE_ENCRYPT = 0x10000;
	public final int CRYPTO_USAGE_TRANSLATE_DECRYPT = 0x20000;
	public final int CRYPTO_USAGE_TRANSLATE_WRAP = 0x40000;
	/**
	 * The twenty flags occupy bits 0 through 19, so the highest standard flag is 0x80000, bit 19.
	 */
	public final int CRYPTO_USAGE_TRANSLATE_UNWRAP = 0x80000;
	
	/**
	 * For the usage mask the extension base is zero and the mask 0xFFFFF equals the OR of all
	 * twenty standard flags, so value & ~0xFFFFF keeps any bits set above the standard ones. For
	 * example 0x100005 & ~0xFFFFF gives 0x100000.
	 */
	public final int CRYPTO_USAGE_EXTENSIONS = 0x0;
	public final int CRYPTO_USAGE_EXTENSIONS_MASK = 0xFFFFF;
	
	// Storage status mask
	public final int STORAGE_STATUS_ONLINE_STORAGE = 0x01;
	public final int STORAGE_STATUS_ARCHIVAL_STORAGE = 0x02;
	
	/**
	 * The mask 0xFFFF covers sixteen bits even though only the two lowest are defined, so value &
	 * ~0xFFFF keeps only bits above bit 15.
	 */
	public final int STORAGE_STATUS_EXTENSIONS = 0x0;
	public final int STORAGE_STATUS_EXTENSIONS_MASK = 0xFFFF;

	// Attributes
	public static final String ATTRIBUTE_STATE = "State"; // State
	public static final String ATTRIBUTE_INITIAL_DATE = "Initial Date"; // Date/time
	public static final String ATTRIBUTE_ACTIVATION_DATE = "Activation Date"; // Date/time
	public static final String ATTRIBUTE_PROCESS_START_DATE = "Process Start Date"; // Date/time
	public static final String ATTRIBUTE_PROTECT_STOP_DATE = "Protect Stop Date"; // Date/time
	public static final String ATTRIBUTE_DEACTIVATION_DATE = "Deactivation Date"; // Date/time
	public static final String ATTRIBUTE_DESTROY_DATE = "Destroy Date"; // Date/time
	public static final String ATTRIBUTE_COMPROMISE_OCCURRENCE_DATE = "Compromise Occurrence Date"; // Date/time
	public static final String ATTRIBUTE_COMPROMISE_DATE = "Compromise Date"; // Date/time
	
	/**
	 * The revocation reason attribute name pairs with the revocation reason tag and the revocation
	 * reason codes defined above.
	 */
	public static final String ATTRIBUTE_REVOCATION_REASON = "Revocation Reason"; // Revocation Reason
	public static final String ATTRIBUTE_UNIQUE_IDENTIFIER = "Unique Identifier"; // Text String
	public static final String ATTRIBUTE_USAGE_LIMITS = "Usage Limits"; // Usage Limits
	public static final String ATTRIBUTE_CRYPTOGRAPHIC_LENGTH = "Cryptographic Length"; // Integer
	public static final String ATTRIBUTE_NAME = "Name"; // Name
	public static final String ATTRIBUTE_OBJECT_GROUP = "Object Group"; // Text String 
	public static final String ATTRIBUTE_LINK = "Link"; // Link
	public static final String ATTRIBUTE_APPLICATION_SPECIFIC_INFORMATION = "Application Specific Information"; // Application Specific Information
	public static final String ATTRIBUTE_CRYPTOGRAPHIC_ALGORITHM = "Cryptographic Algorithm"; // Cryptographic Algorithm
	public static final String ATTRIBUTE_CRYPTOGRAPHIC_USAGE_MASK = "Cryptographic Usage Mask"; // Cryptographic Usage Mask
	
	/**
	 * The object type attribute name matches values taken from the object type group above, 0x01
	 * to 0x08.
	 */
	public static final String ATTRIBUTE_OBJECT_TYPE = "Object Type"; // Object Type
	public static final String ATTRIBUTE_CERTIFICATE_IDENTIFIER = "Certificate Identifier"; // Certificate Identifier
	public static final String ATTRIBUTE_CERTIFICATE_ISSUER = "Certificate Issuer"; // Certificate Issuer
	public static final String ATTRIBUTE_CERTIFICATE_SUBJECT = "Certificate Subject"; // Certificate Subject
	public static final String ATTRIBUTE_DIGEST = "Digest"; // Digest
	
	public static final String ATTRIBUTE_CERTIFICATE_TYPE = "Certificate Type"; // Certificate Type 
	public static final String ATTRIBUTE_CRYPTOGRAPHIC_PARAMETERS = "Cryptographic Parameters"; // Cryptographic Parameters
	public static final String ATTRIBUTE_CRYPTOGRAPHIC_DOMAIN_PARAMETERS = "Cryptographic Domain Parameters"; // Cryptographic Domain Parameters
	public static final String ATTRIBUTE_CONTACT_INFORMATION = "Contact Information"; // Text String
	public static final String ATTRIBUTE_ARCHIVE_DATE = "Archive Date"; // Date-Time
	public static final String ATTRIBUTE_OPERATION_POLICY_NAME = "Operation Policy Name"; // Name
	/**
	 * Custom attribute names are recognised by prefix rather than by a fixed list; the two
	 * prefixes differ only in their first letter, so checking one with startsWith does not match
	 * names that begin with the other.
	 */
	public static final String ATTRIBUTE_CUSTOM_CLIENT_ATTRIBUTE_NAME_PREFIX = "x-";
	public static final String ATTRIBUTE_CUSTOM_SERVER_ATTRIBUTE_NAME_PREFIX = "y-";
	
	/**
	 * The last change date attribute name follows the same exact-match rule as the other attribute
	 * names above.
	 */
	public static final String ATTRIBUTE_LAST_CHANGE_DATE = "Last Change Date"; // Date/time
	public static final String ATTRIBUTE_LEASE_TIME = "Lease Time"; 			// Interval
}
