/*
 * Collects, as int and String constants, the codes a key-management message layer reads and
 * writes: three-byte item tags, one group of enumeration values per enumerated field, bit flags
 * for the two mask fields, and attribute names as text. No logic runs here, and callers compare
 * decoded numbers against these values or emit them when building messages. Most enumeration
 * groups pair an EXTENSIONS value of 0x80000000 with a 0xf0000000 mask, so any value whose top
 * four bits are 0x8 falls in the extension range. The tag block instead uses a middle-byte mask,
 * and the two flag groups use low-bit masks.
 */
package com.ibm.tklm.server.api.kmip;

/**
 * Every field is implicitly public static final, so implementing classes can use the names
 * unqualified. Each one is a compile-time constant, so Java copies its value into every class that
 * uses it. After changing a value here, recompile all users, or they keep the old number.
 */
public interface KMIP {
    /**
     * Standard tags run from 0x420001 upward in steps of one, and each has 0x42 in its middle
     * byte. The trailing comment on each tag gives the item type its value is carried as, for
     * example Date-Time here and Text String on the next line.
     */
    public static final int TAG_ACTIVATION_DATE = 0x420001; // Date-Time
    public static final int TAG_APPLICATION_DATA = 0x420002; // Text String
    public static final int TAG_APPLICATION_NAMESPACE = 0x420003; // Text String
    public static final int TAG_APPLICATION_SPECIFIC_INFORMATION = 0x420004; // Structure
    public static final int TAG_ARCHIVE_DATE = 0x420005; // Date-Time
    public static final int TAG_ASYNCHRONOUS_CORRELATION_VALUE = 0x420006; // Byte String
    public static final int TAG_ASYNCHRONOUS_INDICATOR = 0x420007; // Boolean
    public static final int TAG_ATTRIBUTE = 0x420008; // Structure
    /**
     * An Integer index, used beside TAG_ATTRIBUTE_NAME to tell apart several instances of the same
     * attribute on one object.
     */
    public static final int TAG_ATTRIBUTE_INDEX = 0x420009; // Integer
    public static final int TAG_ATTRIBUTE_NAME = 0x42000a; // text string 
    /**
     * No fixed item type is given, so a reader has to accept whatever type field the encoded item
     * carries, rather than expect one of the types used by the other tags.
     */
    public static final int TAG_ATTRIBUTE_VALUE = 0x42000b; // undefined
    public static final int TAG_AUTHENTICATION = 0x42000c; // Structure
    public static final int TAG_BATCH_COUNT = 0x42000d; // Integer
    public static final int TAG_BATCH_ERROR_CONTINUATION_OPTION = 0x42000e; // Enumeration
    public static final int TAG_BATCH_ITEM = 0x42000f; // Structure
    public static final int TAG_BATCH_ORDER_OPTION = 0x420010; // Boolean
    public static final int TAG_BLOCK_CIPHER_MODE = 0x420011; // Enumeration
    public static final int TAG_CANCELLATION_RESULT = 0x420012; // Enumeration
    public static final int TAG_CERTIFICATE = 0x420013; // Structure
    public static final int TAG_CERTIFICATE_IDENTIFIER = 0x420014; // Structure
    public static final int TAG_CERTIFICATE_ISSUER = 0x420015; // Structure
    public static final int TAG_CERTIFICATE_ISSUER_ALTERNATIVE_NAME = 0x420016; // Structure
    public static final int TAG_CERTIFICATE_ISSUER_DISTINGUISHED_NAME = 0x420017; // Byte String
    public static final int TAG_CERTIFICATE_REQUEST = 0x420018; // Byte String
    public static final int TAG_CERTIFICATE_REQUEST_TYPE = 0x420019; // Enumeration
    public static final int TAG_CERTIFICATE_SUBJECT = 0x42001a; // Structure
    public static final int TAG_CERTIFICATE_SUBJECT_ALTERNATIVE_NAME = 0x42001b; // Structure
    public static final int TAG_CERTIFICATE_SUBJECT_DISTINGUISHED_NAME = 0x42001c; // Byte String
    public static final int TAG_CERTIFICATE_TYPE = 0x42001d; // Enumeration
    public static final int TAG_CERTIFICATE_VALUE = 0x42001e; // Byte String
    public static final int TAG_COMMON_TEMPLATE_ATTRIBUTE = 0x42001f; // Structure
    public static final int TAG_COMPROMISE_DATE = 0x420020; // Date-Time
    public static final int TAG_COMPROMISE_OCCURRENCE_DATE = 0x420021; // Date-Time
    public static final int TAG_CONTACT_INFORMATION = 0x420022; // Text String
    public static final int TAG_CREDENTIAL = 0x420023; // Structure
    public static final int TAG_CREDENTIAL_TYPE = 0x420024; // Enumeration
    public static final int TAG_CREDENTIAL_VALUE = 0x420025; // Byte String
    public static final int TAG_CRITICALITY_INDICATOR = 0x420026; // Boolean
    /**
     * Big Integer items such as this one hold values too wide for an int or a long, so they would
     * decode into java.math.BigInteger rather than a primitive.
     */
    public static final int TAG_CRT_COEFFICIENT = 0x420027; // Big Integer
    public static final int TAG_CRYPTOGRAPHIC_ALGORITHM = 0x420028; // Enumeration
    public static final int TAG_CRYPTOGRAPHIC_DOMAIN_PARAMETERS = 0x420029; // Structure
    public static final int TAG_CRYPTOGRAPHIC_LENGTH = 0x42002a; // Integer
    public static final int TAG_CRYPTOGRAPHIC_PARAMETERS = 0x42002b; // Structure
    /**
     * An Integer whose bits are the CRYPTO_USAGE_ flags defined near the end of this interface,
     * combined with bitwise OR.
     */
    public static final int TAG_CRYPTOGRAPHIC_USAGE_MASK = 0x42002c; // Integer
    /**
     * Unlike its neighbours, this tag has no item type noted beside it.
     */
    public static final int TAG_CUSTOM_ATTRIBUTE = 0x42002d;
    public static final int TAG_D = 0x42002e; // Big Integer
    public static final int TAG_DEACTIVATION_DATE = 0x42002f; // Date-Time
    public static final int TAG_DERIVATION_DATA = 0x420030; // Byte String
    public static final int TAG_DERIVATION_METHOD = 0x420031; // Enumeration
    public static final int TAG_DERIVATION_PARAMETERS = 0x420032; // Structure
    public static final int TAG_DESTROY_DATE = 0x420033; // Date-Time
    public static final int TAG_DIGEST = 0x420034; // Structure
    public static final int TAG_DIGEST_VALUE = 0x420035; // Byte String
    public static final int TAG_ENCRYPTION_KEY_INFORMATION = 0x420036; // Structure
    public static final int TAG_G = 0x420037; // Big Integer
    public static final int TAG_HASHING_ALGORITHM = 0x420038; // Enumeration
    public static final int TAG_INITIAL_DATE = 0x420039; // Date-Time
    public static final int TAG_INITIALIZATION_VECTOR = 0x42003a; // Byte String
    public static final int TAG_ISSUER = 0x42003b; // Text String
    public static final int TAG_ITERATION_COUNT = 0x42003c; // Integer
    public static final int TAG_IV_COUNTER_NONCE = 0x42003d; // Byte String
    public static final int TAG_J = 0x42003e; // Big Integer
    public static final int TAG_KEY = 0x42003f; // Byte String
    public static final int TAG_KEY_BLOCK = 0x420040; // Structure
    public static final int TAG_KEY_COMPRESSION_TYPE = 0x420041; // Enumeration
    public static final int TAG_KEY_FORMAT_TYPE = 0x420042; // Enumeration
    /**
     * The type is either a byte string or a structure, so a decoder must branch on the item's own
     * type field instead of assuming one form. The same holds for TAG_KEY_VALUE two lines below.
     */
    public static final int TAG_KEY_MATERIAL = 0x420043; // byte string OR structure
    public static final int TAG_KEY_PART_IDENTIFIER = 0x420044; // Integer
    public static final int TAG_KEY_VALUE = 0x420045; // byte string OR Structure
    public static final int TAG_KEY_WRAPPING_DATA = 0x420046; // Structure
    public static final int TAG_KEY_WRAPPING_SPECIFICATION = 0x420047; // Structure
    public static final int TAG_LAST_CHANGE_DATE = 0x420048; // Date-Time
    /**
     * Interval is a separate item type from Integer and Date-Time, and the same type appears again
     * on TAG_USAGE_LIMITS_TOTAL.
     */
    public static final int TAG_LEASE_TIME = 0x420049; // Interval
    public static final int TAG_LINK = 0x42004a; // Structure
    public static final int TAG_LINK_TYPE = 0x42004b; // Enumeration
    public static final int TAG_LINKED_OBJECT_IDENTIFIER = 0x42004c; // Text String
    public static final int TAG_MAC_SIGNATURE = 0x42004d; // Byte String
    public static final int TAG_MAC_SIGNATURE_KEY_INFORMATION = 0x42004e; // Structure
    public static final int TAG_MAXIMUM_ITEMS = 0x42004f; // Integer
    public static final int TAG_MAXIMUM_RESPONSE_SIZE = 0x420050; // Integer
    public static final int TAG_MESSAGE_EXTENSION = 0x420051; // Structure
    public static final int TAG_MODULUS = 0x420052; // Big Integer
    public static final int TAG_NAME = 0x420053; // Structure
    public static final int TAG_NAME_TYPE = 0x420054; // Enumeration
    public static final int TAG_NAME_VALUE = 0x420055; // Text String
    public static final int TAG_OBJECT_GROUP = 0x420056; // Text String
    /**
     * An item with this tag holds one of the OBJECT_TYPE_ values, 0x1 to 0x8 or the extension
     * range.
     */
    public static final int TAG_OBJECT_TYPE = 0x420057; // Enumeration
    public static final int TAG_OFFSET = 0x420058; // Integer
    public static final int TAG_OPAQUE_DATA_TYPE = 0x420059; // Enumeration
    public static final int TAG_OPAQUE_DATA_VALUE = 0x42005a; // byte string
    public static final int TAG_OPAQUE_OBJECT = 0x42005b; // Structure
    /**
     * An item with this tag holds one of the OPERATION_ codes defined below, 0x1 to 0x1c or a
     * value in the 0x8 top-nibble extension range.
     */
    public static final int TAG_OPERATION = 0x42005c; // Enumeration
    public static final int TAG_OPERATION_POLICY_NAME = 0x42005d; // Text String
    public static final int TAG_P = 0x42005e; // Big Integer
    public static final int TAG_PADDING_METHOD = 0x42005f; // Enumeration
    public static final int TAG_PRIME_EXPONENT_P = 0x420060; // Big Integer
    public static final int TAG_PRIME_EXPONENT_Q = 0x420061; // Big Integer
    public static final int TAG_PRIME_FIELD_SIZE = 0x420062; // Big Integer
    public static final int TAG_PRIVATE_EXPONENT = 0x420063; // Big Integer
    public static final int TAG_PRIVATE_KEY = 0x420064; // Structure
    public static final int TAG_PRIVATE_KEY_TEMPLATE_ATTRIBUTE = 0x420065; // Structure
    public static final int TAG_PRIVATE_KEY_UNIQUE_IDENTIFIER = 0x420066; // Text String
    public static final int TAG_PROCESS_START_DATE = 0x420067; // date-time value
    public static final int TAG_PROTECT_STOP_DATE = 0x420068; // date-time value
    public static final int TAG_PROTOCOL_VERSION = 0x420069; // Structure
    /**
     * The major and minor parts are separate Integer items, and both are nested under the
     * TAG_PROTOCOL_VERSION structure one line above.
     */
    public static final int TAG_PROTOCOL_VERSION_MAJOR = 0x42006a; // Integer
    public static final int TAG_PROTOCOL_VERSION_MINOR = 0x42006b; // Integer
    public static final int TAG_PUBLIC_EXPONENT = 0x42006c; // Big Integer
    public static final int TAG_PUBLIC_KEY = 0x42006d; // Structure
    public static final int TAG_PUBLIC_KEY_TEMPLATE_ATTRIBUTE = 0x42006e; // Structure
    public static final int TAG_PUBLIC_KEY_UNIQUE_IDENTIFIER = 0x42006f; // Text String
    public static final int TAG_PUT_FUNCTION = 0x420070; // Enumeration
    public static final int TAG_Q = 0x420071; // Big Integer
    public static final int TAG_Q_STRING = 0x420072; // Byte String
    public static final int TAG_QLENGTH = 0x420073; // Integer
    public static final int TAG_QUERY_FUNCTION = 0x420074; // Enumeration
    public static final int TAG_RECOMMENDED_CURVE = 0x420075; // Enumeration
    public static final int TAG_REPLACED_UNIQUE_IDENTIFIER = 0x420076; // Text String
    public static final int TAG_REQUEST_HEADER = 0x420077; // Structure
    public static final int TAG_REQUEST_MESSAGE = 0x420078; // Structure
    public static final int TAG_REQUEST_PAYLOAD = 0x420079; // Structure
    public static final int TAG_RESPONSE_HEADER = 0x42007a; // Structure
    public static final int TAG_RESPONSE_MESSAGE = 0x42007b; // Structure
    public static final int TAG_RESPONSE_PAYLOAD = 0x42007c; // Structure
    public static final int TAG_RESULT_MESSAGE = 0x42007d; // Text String
    public static final int TAG_RESULT_REASON = 0x42007e; // Enumeration
    /**
     * Holds one of the STATUS_ values, and STATUS_SUCCESS is 0x0 in that group.
     */
    public static final int TAG_RESULT_STATUS = 0x42007f; // Enumeration
    public static final int TAG_REVOCATION_MESSAGE = 0x420080; // Text String
    public static final int TAG_REVOCATION_REASON = 0x420081; // Structure
    public static final int TAG_REVOCATION_REASON_CODE = 0x420082; // Enumeration
    /**
     * TAG_ROLE_TYPE and TAG_KEY_ROLE_TYPE are both 0x420083. Decoding cannot tell them apart, and
     * the two names cannot both be case labels in one switch, because Java rejects duplicate
     * constant labels.
     */
    public static final int TAG_ROLE_TYPE = 0x420083; // SAME AS KEY_ROLE_TYPE
    public static final int TAG_KEY_ROLE_TYPE = 0x420083; // Enumeration
    public static final int TAG_SALT = 0x420084; // Byte String
    public static final int TAG_SECRET_DATA = 0x420085; // Structure
    public static final int TAG_SECRET_DATA_TYPE = 0x420086; // Enumeration
    public static final int TAG_SERIAL_NUMBER = 0x420087; // Text String
    public static final int TAG_SERVER_INFORMATION = 0x420088; // Structure
    public static final int TAG_SPLIT_KEY = 0x420089; // Structure
    public static final int TAG_SPLIT_KEY_METHOD = 0x42008a; // Enumeration
    public static final int TAG_SPLIT_KEY_PARTS = 0x42008b; // Integer
    public static final int TAG_SPLIT_KEY_THRESHOLD = 0x42008c; // Integer
    /**
     * Holds a single STATE_ value; the state values are a plain enumeration, not bits.
     */
    public static final int TAG_STATE = 0x42008d; // Enumeration
    /**
     * Unlike most enumerated tags, this Integer holds STORAGE_STATUS_ bit flags that may be ORed
     * together.
     */
    public static final int TAG_STORAGE_STATUS_MASK = 0x42008e; // Integer
    public static final int TAG_SYMMETRIC_KEY = 0x42008f; // Structure
    public static final int TAG_TEMPLATE = 0x420090; // Structure
    public static final int TAG_TEMPLATE_ATTRIBUTE = 0x420091; // Structure
    public static final int TAG_TIME_STAMP = 0x420092; // date time value
    public static final int TAG_UNIQUE_BATCH_ITEM_ID = 0x420093; // Byte String
    public static final int TAG_UNIQUE_IDENTIFIER = 0x420094; // Text String
    public static final int TAG_USAGE_LIMITS = 0x420095; // Structure
    /**
     * Long Integer is a 64-bit type. Reading it into an int would drop the high 32 bits, so it
     * needs a Java long.
     */
    public static final int TAG_USAGE_LIMITS_COUNT = 0x420096; // Long Integer
    public static final int TAG_USAGE_LIMITS_TOTAL = 0x420097; // Interval
    public static final int TAG_USAGE_LIMITS_UNIT = 0x420098; // Enumeration
    public static final int TAG_USERNAME = 0x420099; // Text String
    public static final int TAG_VALIDITY_DATE = 0x42009a; // Date-Time
    public static final int TAG_VALIDITY_INDICATOR = 0x42009b; // Enumeration
    public static final int TAG_VENDOR_EXTENSION = 0x42009c; // Structure
    public static final int TAG_VENDOR_IDENTIFICATION = 0x42009d; // Text String
    public static final int TAG_WRAPPING_METHOD = 0x42009e; // Enumeration
    public static final int TAG_X = 0x42009f; // Big Integer
    public static final int TAG_Y = 0x4200a0; // Big Integer
    /**
     * This is the last standard tag in this block, at 0x4200a1. A new standard tag would take the
     * next number, 0x4200a2, and must not reuse a value already listed.
     */
    public static final int TAG_PASSWORD = 0x4200a1; // Text String

    /**
     * Vendor tags sit in their own block, with 0x54 in the middle byte instead of the 0x42 used by
     * the standard tags.
     */
    public static final int TAG_EXTENSIONS = 0x540000; //Extensions
    /**
     * Masks out everything except the middle byte of a tag. For example, 0x420053 & 0x00ff0000 =
     * 0x420000, a standard tag, while 0x540003 & 0x00ff0000 = 0x540000, which equals
     * TAG_EXTENSIONS and so marks an extension tag.
     */
    public static final int TAG_EXTENSION_MASK = 0x00ff0000; //Extensions Mask

    // Standard extensions Tags -- for convenience
    public static final int TAG_TKLM_DEVICE_METADATA = TAG_EXTENSIONS + 1;  //structure
    /**
     * Each of these is TAG_EXTENSIONS plus a small offset, so TAG_EXTENSIONS + 2 = 0x540002 and
     * the list ends at 0x540009. The +1 entry is marked as a structure and +2 to +9 as text
     * strings. Because they are sums of constants, they are still compile-time constants and can
     * be switch labels.
     */
    public static final int TAG_TKLM_DEVICE_METADATA_VERSION = TAG_EXTENSIONS + 2;  //Text String
    public static final int TAG_TKLM_DEVICE_METADATA_SERIAL_NUMBER = TAG_EXTENSIONS + 3; //Text String - device serial number
    public static final int TAG_TKLM_DEVICE_METADATA_DEVICE_GROUP = TAG_EXTENSIONS + 4; //Text string - group name associated with tape
    public static final int TAG_TKLM_DEVICE_METADATA_DEVICE_TEXT = TAG_EXTENSIONS + 5; //Text String - User defined device text
    public static final int TAG_TKLM_DEVICE_METADATA_MACHINE_ID = TAG_EXTENSIONS + 6; //Text String - machine id
    public static final int TAG_TKLM_DEVICE_METADATA_MEDIA_ID = TAG_EXTENSIONS + 7; //Text String - media id
    public static final int TAG_TKLM_DEVICE_METADATA_WORLDWIDE_NAME = TAG_EXTENSIONS + 8; //Text String - device wwn
    public static final int TAG_TKLM_DEVICE_METADATA_MACHINE_TEXT = TAG_EXTENSIONS + 9; //Text String - User defined machine text

    // Operation
    public static final int OPERATION_CREATE = 0x1;
    /**
     * Operation codes run densely from 0x1 to 0x1c, which is 28 values. A value outside that run
     * is either in the extension range or unknown to this interface.
     */
    public static final int OPERATION_CREATE_KEY_PAIR = 0x2;
    public static final int OPERATION_REGISTER = 0x3;
    public static final int OPERATION_RE_KEY = 0x4;
    public static final int OPERATION_DERIVE_KEY = 0x5;
    public static final int OPERATION_CERTIFY = 0x6;
    public static final int OPERATION_RE_CERTIFY = 0x7;
    public static final int OPERATION_LOCATE = 0x8;
    public static final int OPERATION_CHECK = 0x9;
    public static final int OPERATION_GET = 0xa;
    public static final int OPERATION_GET_ATTRIBUTES = 0xb;
    public static final int OPERATION_GET_ATTRIBUTE_LIST = 0xc;
    public static final int OPERATION_ADD_ATTRIBUTE = 0xd;
    public static final int OPERATION_MODIFY_ATTRIBUTE = 0xe;
    public static final int OPERATION_DELETE_ATTRIBUTE = 0xf;
    public static final int OPERATION_OBTAIN_LEASE = 0x10;
    public static final int OPERATION_GET_USAGE_ALLOCATION = 0x11;
    public static final int OPERATION_ACTIVATE = 0x12;
    public static final int OPERATION_REVOKE = 0x13;
    public static final int OPERATION_DESTROY = 0x14;
    public static final int OPERATION_ARCHIVE = 0x15;
    public static final int OPERATION_RECOVER = 0x16;
    public static final int OPERATION_VALIDATE = 0x17;
    public static final int OPERATION_QUERY = 0x18;
    public static final int OPERATION_CANCEL = 0x19;
    public static final int OPERATION_POLL = 0x1a;
    public static final int OPERATION_NOTIFY = 0x1b;
    public static final int OPERATION_PUT = 0x1c;
    /**
     * 0x80000000 is Integer.MIN_VALUE in Java, so extension codes are negative ints. Test them
     * with (op & OPERATION_EXTENSION_MASK) == OPERATION_EXTENSIONS, not with < or >. For example,
     * 0x80000005 & 0xf0000000 = 0x80000000, which passes the test, while 0x1c & 0xf0000000 = 0,
     * which fails it.
     */
    public static final int OPERATION_EXTENSIONS = 0x80000000;
    public static final int OPERATION_EXTENSION_MASK = 0xf0000000;

    // Key Format Type
    public static final int KEY_FORMAT_TYPE_RAW = 0x1;
    /**
     * RAW is 0x1, and the transparent formats fill 0x7 to 0x13. From 0x8 to 0x13 each private-key
     * format is even and its public-key pair is the next odd number, for example RSA private 0xa
     * and public 0xb. Code that maps one to the other by adding 1 relies on that layout.
     */
    public static final int KEY_FORMAT_TYPE_OPAQUE = 0x2;
    public static final int KEY_FORMAT_TYPE_PKCS1 = 0x3;
    public static final int KEY_FORMAT_TYPE_PKCS8 = 0x4;
    public static final int KEY_FORMAT_TYPE_X509 = 0x5;
    public static final int KEY_FORMAT_TYPE_EC_PRIVATE_KEY = 0x6;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_SYMMETRIC_KEY = 0x7;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_DSA_PRIVATE_KEY = 0x8;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_DSA_PUBLIC_KEY = 0x9;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_RSA_PRIVATE_KEY = 0xa;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_RSA_PUBLIC_KEY = 0xb;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_DH_PRIVATE_KEY = 0xc;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_DH_PUBLIC_KEY = 0xd;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_ECDSA_PRIVATE_KEY = 0xe;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_ECDSA_PUBLIC_KEY = 0xf;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_ECDH_PRIVATE_KEY = 0x10;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_ECDH_PUBLIC_KEY = 0x11;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_ECMQV_PRIVATE_KEY = 0x12;
    public static final int KEY_FORMAT_TYPE_TRANSPARENT_ECMQV_PUBLIC_KEY = 0x13;
    /**
     * These mask names, like TAG_EXTENSION_MASK, OPERATION_EXTENSION_MASK and
     * KEY_COMPRESSION_TYPE_EXTENSION_MASK, use the singular EXTENSION; from WRAPPING onward the
     * masks are named EXTENSIONS_MASK.
     */
    public static final int KEY_FORMAT_TYPE_EXTENSIONS = 0x80000000;
    public static final int KEY_FORMAT_TYPE_EXTENSION_MASK = 0xf0000000;

    // Key compression type
    public static final int KEY_COMPRESSION_TYPE_EC_PUBLIC_KEY_TYPE_UNCOMPRESSED = 0x1;
    /**
     * Compression types run from 0x1 to 0x4, and 0x1 is the uncompressed form.
     */
    public static final int KEY_COMPRESSION_TYPE_EC_PUBLIC_KEY_TYPE_X9_62_COMPRESSED_PRIME = 0x2;
    public static final int KEY_COMPRESSION_TYPE_EC_PUBLIC_KEY_TYPE_X9_62_COMPRESSED_CHAR2 = 0x3;
    public static final int KEY_COMPRESSION_TYPE_EC_PUBLIC_KEY_TYPE_X9_62_HYBRID = 0x4;
    public static final int KEY_COMPRESSION_TYPE_EXTENSIONS = 0x80000000;
    public static final int KEY_COMPRESSION_TYPE_EXTENSION_MASK = 0xf0000000;

    // Wrapping method
    public static final int WRAPPING_ENCRYPT = 0x1;
    /**
     * Wrapping methods run from 0x1 to 0x5. The two combined modes, 0x3 and 0x4, are separate
     * values that list their steps in opposite orders, not ORs of ENCRYPT and MAC_SIGN. For
     * example, 0x1 | 0x2 = 0x3 only happens to match one of them.
     */
    public static final int WRAPPING_MAC_SIGN = 0x2;
    public static final int WRAPPING_ENCRYPT_THEN_MAC_SIGN = 0x3;
    public static final int WRAPPING_MAC_SIGN_THEN_ENCRYPT = 0x4;
    public static final int WRAPPING_TR_31 = 0x5;
    public static final int WRAPPING_EXTENSIONS = 0x80000000;
    public static final int WRAPPING_EXTENSIONS_MASK = 0xf0000000;

    // Object Type
    public static final int OBJECT_TYPE_CERTIFICATE = 0x1;
    /**
     * Object types run from 0x1 to 0x8 and are read from the item tagged TAG_OBJECT_TYPE. There is
     * no zero value, so an int left at its default of 0 matches no type.
     */
    public static final int OBJECT_TYPE_SYMMETRIC_KEY = 0x2;
    public static final int OBJECT_TYPE_PUBLIC_KEY = 0x3;
    public static final int OBJECT_TYPE_PRIVATE_KEY = 0x4;
    public static final int OBJECT_TYPE_SPLIT_KEY = 0x5;
    public static final int OBJECT_TYPE_TEMPLATE = 0x6;
    public static final int OBJECT_TYPE_SECRET_DATA = 0x7;
    public static final int OBJECT_TYPE_OPAQUE_OBJECT = 0x8;
    public static final int OBJECT_TYPE_EXTENSIONS = 0x80000000;
    public static final int OBJECT_TYPE_EXTENSIONS_MASK = 0xf0000000;

    // Secret data Type
    public static final int SECRET_PASSWORD = 0x1;
    /**
     * Only two secret data kinds are defined, PASSWORD at 0x1 and SEED at 0x2, plus the extension
     * range.
     */
    public static final int SECRET_SEED = 0x2;
    public static final int SECRET_EXTENSIONS = 0x80000000;
    public static final int SECRET_EXTENSIONS_MASK = 0xf0000000;

    //Derivation
    public static final int DERIVATION_PBKDF2 = 0x1;
    /**
     * Derivation methods run from 0x1 to 0x7. The three NIST800_108 variants are distinct values,
     * 0x5 to 0x7, not flags.
     */
    public static final int DERIVATION_HASH = 0x2;
    public static final int DERIVATION_HMAC = 0x3;
    public static final int DERIVATION_ENCRYPT = 0x4;
    public static final int DERIVATION_NIST800_108_C = 0x5;
    public static final int DERIVATION_NIST800_108_F = 0x6;
    public static final int DERIVATION_NIST800_108_DPI = 0x7;
    public static final int DERIVATION_EXTENSIONS = 0x80000000;
    public static final int DERIVATION_EXTENSIONS_MASK = 0xf0000000;

    //Name Type    
    public static final int NAME_UNINTERPRETED_TEXT_STRING = 0x1;
    /**
     * Name types hold only two values, 0x1 for free text and 0x2 for a URI, plus extensions.
     */
    public static final int NAME_URI = 0x2;
    public static final int NAME_EXTENSIONS = 0x80000000;
    public static final int NAME_EXTENSIONS_MASK = 0xf0000000;

    //Cryptographic Algorithm    
    public static final int ALGORITHM_DES = 0x1;
    /**
     * Algorithms run from 0x1 to 0xf, and the six HMAC variants occupy the contiguous run 0x7 to
     * 0xc. A check for HMAC by range must still exclude the extension values, which are negative
     * as ints.
     */
    public static final int ALGORITHM_3DES = 0x2;
    public static final int ALGORITHM_AES = 0x3;
    public static final int ALGORITHM_RSA = 0x4;
    public static final int ALGORITHM_DSA = 0x5;
    public static final int ALGORITHM_ECDSA = 0x6;
    public static final int ALGORITHM_HMAC_SHA1 = 0x7;
    public static final int ALGORITHM_HMAC_SHA224 = 0x8;
    public static final int ALGORITHM_HMAC_SHA256 = 0x9;
    public static final int ALGORITHM_HMAC_SHA384 = 0xa;
    public static final int ALGORITHM_HMAC_SHA512 = 0xb;
    public static final int ALGORITHM_HMAC_MD5 = 0xc;
    public static final int ALGORITHM_DH = 0xd;
    public static final int ALGORITHM_ECDH = 0xe;
    public static final int ALGORITHM_ECMQV = 0xf;
    public static final int ALGORITHM_EXTENSIONS = 0x80000000;
    public static final int ALGORITHM_EXTENSIONS_MASK = 0xf0000000;

    //State
    public static final int STATE_PRE_ACTIVE = 0x1;
    /**
     * States are a plain enumeration from 0x1 to 0x6. Do not OR them: 0x4 | 0x5 = 0x5, which is
     * DESTROYED, not DESTROYED_COMPROMISED at 0x6.
     */
    public static final int STATE_ACTIVE = 0x2;
    public static final int STATE_DEACTIVATED = 0x3;
    public static final int STATE_COMPROMISED = 0x4;
    public static final int STATE_DESTROYED = 0x5;
    public static final int STATE_DESTROYED_COMPROMISED = 0x6;
    public static final int STATE_EXTENSIONS = 0x80000000;
    public static final int STATE_EXTENSIONS_MASK = 0xf0000000;

    //CERTIFICATE TYPE
    public static final int CERTIFICATE_TYPE_X509 = 0x1;
    /**
     * Only two certificate types are listed, X509 at 0x1 and PGP at 0x2, plus extensions.
     */
    public static final int CERTIFICATE_TYPE_PGP = 0x2;
    public static final int CERTIFICATE_TYPE_EXTENSIONS = 0x80000000;
    public static final int CERTIFICATE_TYPE_EXTENSIONS_MASK = 0xf0000000;

    //Cipher Mode    
    public static final int BLOCK_CIPHER_MODE_CBC = 0x1;
    /**
     * Modes run from 0x1 to 0x11, and one mode is carried per item. The key-wrap modes from 0xc to
     * 0x11 are values of the same field, not a separate group.
     */
    public static final int BLOCK_CIPHER_MODE_ECB = 0x2;
    public static final int BLOCK_CIPHER_MODE_PCBC = 0x3;
    public static final int BLOCK_CIPHER_MODE_CFB = 0x4;
    public static final int BLOCK_CIPHER_MODE_OFB = 0x5;
    public static final int BLOCK_CIPHER_MODE_CTR = 0x6;
    public static final int BLOCK_CIPHER_MODE_CMAC = 0x7;
    public static final int BLOCK_CIPHER_MODE_CCM = 0x8;
    public static final int BLOCK_CIPHER_MODE_GCM = 0x9;
    public static final int BLOCK_CIPHER_MODE_CBC_MAC = 0xa;
    public static final int BLOCK_CIPHER_MODE_XTS = 0xb;
    public static final int BLOCK_CIPHER_MODE_AES_KEY_WRAP_PADDING = 0xc;
    public static final int BLOCK_CIPHER_MODE_NIST_KEY_WRAP = 0xd;
    public static final int BLOCK_CIPHER_MODE_X9_102_AESKW = 0xe;
    public static final int BLOCK_CIPHER_MODE_X9_102_TDKW = 0xf;
    public static final int BLOCK_CIPHER_MODE_X9_102_AKW1 = 0x10;
    public static final int BLOCK_CIPHER_MODE_X9_102_AKW2 = 0x11;
    public static final int BLOCK_CIPHER_MODE_EXTENSIONS = 0x80000000;
    public static final int BLOCK_CIPHER_MODE_EXTENSIONS_MASK = 0xf0000000;

    //Padding    
    public static final int PADDING_NONE = 0x1;
    /**
     * Padding methods run from 0x1 to 0xa, and NONE is 0x1 rather than 0. An unset int field of 0
     * is therefore not the same as choosing no padding.
     */
    public static final int PADDING_OAEP = 0x2;
    public static final int PADDING_PKCS5 = 0x3;
    public static final int PADDING_SSL3 = 0x4;
    public static final int PADDING_ZEROS = 0x5;
    public static final int PADDING_ANSI_X9_23 = 0x6;
    public static final int PADDING_ISO_10126 = 0x7;
    public static final int PADDING_PKCS1_V1_5 = 0x8;
    public static final int PADDING_X9_31 = 0x9;
    public static final int PADDING_PSS = 0xa;
    public static final int PADDING_EXTENSIONS = 0x80000000;
    public static final int PADDING_EXTENSIONS_MASK = 0xf0000000;

    //Hashing    
    public static final int HASHING_MD2 = 0x1;
    /**
     * Hashing algorithms run from 0x1 to 0x8, while the HMAC entries in the algorithm group above
     * are a different field with different numbers, so, for example, SHA256 is 0x6 here and
     * HMAC_SHA256 is 0x9 there.
     */
    public static final int HASHING_MD4 = 0x2;
    public static final int HASHING_MD5 = 0x3;
    public static final int HASHING_SHA1 = 0x4;
    public static final int HASHING_SHA224 = 0x5;
    public static final int HASHING_SHA256 = 0x6;
    public static final int HASHING_SHA384 = 0x7;
    public static final int HASHING_SHA512 = 0x8;
    public static final int HASHING_EXTENSIONS = 0x80000000;
    public static final int HASHING_EXTENSIONS_MASK = 0xf0000000;

    //Revocation Code    
    public static final int REVOCATION_UNSPECIFIED = 0x1;
    /**
     * Revocation reason codes run from 0x1 to 0x7 and go in the item tagged
     * TAG_REVOCATION_REASON_CODE inside the TAG_REVOCATION_REASON structure.
     */
    public static final int REVOCATION_KEY_COMPROMISE = 0x2;
    public static final int REVOCATION_CA_COMPROMISE = 0x3;
    public static final int REVOCATION_AFFILIATION_CHANGED = 0x4;
    public static final int REVOCATION_SUPERSEDED = 0x5;
    public static final int REVOCATION_CESSATION_OF_OPERATION = 0x6;
    public static final int REVOCATION_PRIVILEGE_WITHDRAWN = 0x7;
    public static final int REVOCATION_EXTENSIONS = 0x80000000;
    public static final int REVOCATION_EXTENSIONS_MASK = 0xf0000000;

    //Validity Indicator    
    public static final int VALIDITY_INDICATOR_VALID = 0x1;
    /**
     * These three indicators are read from the item tagged TAG_VALIDITY_INDICATOR, and UNKNOWN at
     * 0x3 is a value of its own, not the absence of one.
     */
    public static final int VALIDITY_INDICATOR_INVALID = 0x2;
    public static final int VALIDITY_INDICATOR_UNKNOWN = 0x3;
    public static final int VALIDITY_EXTENSIONS = 0x80000000;
    public static final int VALIDITY_EXTENSIONS_MASK = 0xf0000000;

    //Query Function    
    public static final int QUERY_OPERATIONS = 0x1;
    /**
     * Query functions run from 0x1 to 0x4, and each function asked for is a separate value of
     * TAG_QUERY_FUNCTION.
     */
    public static final int QUERY_OBJECTS = 0x2;
    public static final int QUERY_SERVER_INFORMATION = 0x3;
    public static final int QUERY_APPLICATION_NAMESPACES = 0x4;
    public static final int QUERY_EXTENSIONS = 0x80000000;
    public static final int QUERY_EXTENSIONS_MASK = 0xf0000000;

    //Put Function    
    public static final int PUT_NEW = 0x1;
    /**
     * Put functions hold two values, NEW at 0x1 and REPLACE at 0x2, plus extensions.
     */
    public static final int PUT_REPLACE = 0x2;
    public static final int PUT_EXTENSIONS = 0x80000000;
    public static final int PUT_EXTENSIONS_MASK = 0xf0000000;

    //Cancellation Result    
    public static final int CANCEL_CANCELED = 0x1;
    /**
     * Cancellation results run from 0x1 to 0x5 and are carried under TAG_CANCELLATION_RESULT.
     */
    public static final int CANCEL_UNABLE_TO_CANCEL = 0x2;
    public static final int CANCEL_COMPLETED = 0x3;
    public static final int CANCEL_FAILED = 0x4;
    public static final int CANCEL_UNAVAILABLE = 0x5;
    public static final int CANCEL_EXTENSIONS = 0x80000000;
    public static final int CANCEL_EXTENSIONS_MASK = 0xf0000000;    

    //Result Status    
    public static final int STATUS_SUCCESS = 0x0;
    /**
     * Success is 0x0, unlike most groups here, whose values start at 0x1. A result-status int that
     * is never assigned defaults to 0 in Java and therefore reads as STATUS_SUCCESS.
     */
    public static final int STATUS_OPERATION_FAILED = 0x1;
    public static final int STATUS_OPERATION_PENDING = 0x2;
    public static final int STATUS_OPERATION_UNDONE = 0x3;
    public static final int STATUS_EXTENSIONS = 0x80000000;
    public static final int STATUS_EXTENSIONS_MASK = 0xf0000000;    

    // Encodings
    public static final int NO_ENCODING = 0x01;
    /**
     * The two encodings have no extension value or mask, so any number other than 0x01 or 0x02
     * matches neither.
     */
    public static final int TTLV_ENCODING = 0x02;

    // Failure Reasons
    public static final int REASON_ITEM_NOT_FOUND = 0x1;
    /**
     * Standard reasons run densely from 0x1 to 0x11, then jump to GENERAL_FAILURE at 0x100. The
     * codes from 0x12 to 0xff are not assigned here.
     */
    public static final int REASON_RESPONSE_TOO_LARGE = 0x2;
    public static final int REASON_AUTHENTICATION_NOT_SUCCESSFUL = 0x3;
    public static final int REASON_INVALID_MESSAGE = 0x4;
    public static final int REASON_OPERATION_NOT_SUPPORTED = 0x5;
    public static final int REASON_MISSING_DATA = 0x6;
    public static final int REASON_INVALID_FIELD = 0x7;
    public static final int REASON_FEATURE_NOT_SUPPORTED = 0x8;
    public static final int REASON_OPERATION_CANCELLED = 0x9;
    public static final int REASON_CRYPTOGRAPHIC_FAILURE = 0xa;
    public static final int REASON_ILLEGAL_OPERATION = 0xb;
    public static final int REASON_PERMISSION_DENIED = 0xc;
    public static final int REASON_OBJECT_ARCHIVED = 0xd;
    public static final int REASON_INDEX_OUT_OF_BOUNDS = 0xe;
    public static final int REASON_APPLICATION_NAMESPACE_NOT_SUPPORTED = 0xf;
    public static final int REASON_WRONG_KEY_FORMAT_TYPE = 0x10;
    public static final int REASON_KEY_FORMAT_TYPE_KEY_COMPRESSION_TYPE_NOT_SUPPORTED = 0x11;
    public static final int REASON_GENERAL_FAILURE = 0x100;
    public static final int REASON_EXTENSIONS = 0x80000000;
    public static final int REASON_EXTENSIONS_MASK = 0xf0000000;
    /**
     * These extension reasons run from 0x80000001 to 0x80000008, and each satisfies (code &
     * REASON_EXTENSIONS_MASK) == REASON_EXTENSIONS. For example, 0x80000003 & 0xf0000000 =
     * 0x80000000. As Java ints they are all negative.
     */
    public static final int REASON_EXTENSIONS_CAN_NOT_ACCEPT_DEVICE = 0x80000001;
    public static final int REASON_EXTENSIONS_CAN_NOT_PROCESS_DEVICE = 0x80000002;
    public static final int REASON_ITEM_TOO_LARGE = 0x80000003;
    public static final int REASON_RESERVED_CHARACTER = 0x80000004;
    public static final int REASON_EXTENSIONS_INVALID_DEVICE_TYPE = 0x80000005;
    public static final int REASON_EXTENSIONS_INVALID_KEYGROUP_NAME = 0x80000006;
    public static final int REASON_EXTENSIONS_TOO_MANY_VALUES = 0x80000007;
    public static final int REASON_KEY_NOT_BACKED_UP = 0x80000008;

    //Batch Error Cont Optn    
    public static final int BATCH_ERROR_CONTINUATION_CONTINUE = 0x1;
    /**
     * The three options, CONTINUE, STOP and UNDO, are exclusive values from 0x1 to 0x3.
     */
    public static final int BATCH_ERROR_CONTINUATION_STOP = 0x2;
    public static final int BATCH_ERROR_CONTINUATION_UNDO = 0x3;
    public static final int BATCH_ERROR_EXTENSIONS = 0x80000000;
    public static final int BATCH_ERROR_EXTENSIONS_MASK = 0xf0000000;   

    //Elliptic curves    
    public static final int CURVES_P192 = 0x1;
    /**
     * Curve codes run from 0x1 to 0xf and follow a P, K, B pattern by size, except that P192 at
     * 0x1 and P224 at 0x4 break the pattern.
     */
    public static final int CURVES_K163 = 0x2;
    public static final int CURVES_B163 = 0x3;
    public static final int CURVES_P224 = 0x4;
    public static final int CURVES_K233 = 0x5;
    public static final int CURVES_B233 = 0x6;
    public static final int CURVES_P256 = 0x7;
    public static final int CURVES_K283 = 0x8;
    public static final int CURVES_B283 = 0x9;
    public static final int CURVES_P384 = 0xa;
    public static final int CURVES_K409 = 0xb;
    public static final int CURVES_B409 = 0xc;
    public static final int CURVES_P521 = 0xd;
    public static final int CURVES_K571 = 0xe;
    public static final int CURVES_B571 = 0xf;
    public static final int CURVES_EXTENSIONS = 0x80000000;
    public static final int CURVES_EXTENSIONS_MASK = 0xf0000000;    

    //Link type    
    public static final int LINK_CERTIFICATE_LINK = 0x101;
    /**
     * Link types begin at 0x101, not 0x1, and run to 0x107. A decoded link type of 0x1 to 0x100
     * therefore matches none of these constants.
     */
    public static final int LINK_PUBLIC_KEY_LINK = 0x102;
    public static final int LINK_PRIVATE_KEY_LINK = 0x103;
    public static final int LINK_DERIVATION_BASE_OBJECT_LINK = 0x104;
    public static final int LINK_DERIVED_KEY_LINK = 0x105;
    public static final int LINK_REPLACEMENT_OBJECT_LINK = 0x106;
    public static final int LINK_REPLACED_OBJECT_LINK = 0x107;
    public static final int LINK_EXTENSIONS = 0x80000000;
    public static final int LINK_EXTENSIONS_MASK = 0xf0000000;

    //Cred types
    public static final int CREDENTIAL_USERNAME_PASSWORD = 0x1;
    /**
     * CREDENTIAL_USERNAME_PASSWORD and CREDENTIAL_USERNAME_AND_PASSWORD are both 0x1, so they are
     * interchangeable but cannot both be case labels in one switch. CREDENTIAL_TKLMv2_DEVICE_CRED
     * at 0x80000001 lies inside the extension range.
     */
    public static final int CREDENTIAL_USERNAME_AND_PASSWORD = 0x1;
    public static final int CREDENTIAL_EXTENSIONS = 0x80000000;
    public static final int CREDENTIAL_TKLMv2_DEVICE_CRED = 0x80000001;
    public static final int CREDENTIAL_EXTENSIONS_MASK = 0xf0000000;

    //Opaque object types
    public static final int OPAQUE_TYPE_EXTENSIONS = 0x80000000;
    /**
     * Only the extension range is defined for opaque types, so every opaque type value recognised
     * here has 0x8 as its top four bits.
     */
    public static final int OPAQUE_TYPE_EXTENSIONS_MASK = 0xf0000000;

    //Role types
    public static final int ROLE_BDK = 0x1;
    /**
     * Role types run densely from 0x1 to 0x15 and are carried under TAG_KEY_ROLE_TYPE, which is
     * the same tag as TAG_ROLE_TYPE.
     */
    public static final int ROLE_CVK = 0x2;
    public static final int ROLE_DEK = 0x3;
    public static final int ROLE_MKAC = 0x4;
    public static final int ROLE_MKSMC = 0x5;
    public static final int ROLE_MKSMI = 0x6;
    public static final int ROLE_MKDAC = 0x7;
    public static final int ROLE_MKDN = 0x8;
    public static final int ROLE_MKCP = 0x9;
    public static final int ROLE_KMOTH = 0xa;
    public static final int ROLE_KEK = 0xb;
    public static final int ROLE_MAC16609 = 0xc;
    public static final int ROLE_MAC97971 = 0xd;
    public static final int ROLE_MAC97972 = 0xe;
    public static final int ROLE_MAC97973 = 0xf;
    public static final int ROLE_MAC97974 = 0x10;
    public static final int ROLE_MAC97975 = 0x11;
    public static final int ROLE_ZPK = 0x12;
    public static final int ROLE_PVKIBM = 0x13;
    public static final int ROLE_PVKPVV = 0x14;
    public static final int ROLE_PVKOTH = 0x15;
    public static final int ROLE_EXTENSIONS = 0x80000000;
    public static final int ROLE_EXTENSIONS_MASK = 0xf0000000;

    //Split key methods
    public static final int SPLIT_KEY_XOR = 0x1;
    /**
     * Split methods run from 0x1 to 0x3, one per split key structure, alongside the
     * TAG_SPLIT_KEY_PARTS and TAG_SPLIT_KEY_THRESHOLD counts.
     */
    public static final int SPLIT_KEY_POLYNOMIAL_SHARING_GF_2_16 = 0x2;
    public static final int SPLIT_KEY_POLYNOMIAL_SHARING_PRIME_FIELD = 0x3;
    public static final int SPLIT_KEY_EXTENSIONS = 0x80000000;
    public static final int SPLIT_KEY_EXTENSIONS_MASK = 0xf0000000;

    //Certificate request types
    public static final int CERTIFICATE_REQUEST_CRMF = 0x1;
    /**
     * Request types run from 0x1 to 0x4 and describe the format of the bytes carried under
     * TAG_CERTIFICATE_REQUEST.
     */
    public static final int CERTIFICATE_REQUEST_PKCS_10 = 0x2;
    public static final int CERTIFICATE_REQUEST_PEM = 0x3;
    public static final int CERTIFICATE_REQUEST_PGP = 0x4;
    public static final int CERTIFICATE_REQUEST_EXTENSIONS = 0x80000000;
    public static final int CERTIFICATE_REQUEST_EXTENSIONS_MASK = 0xf0000000;

    //Usage limits unit
    public static final int USAGE_LIMITS_UNIT_BYTE = 0x1;
    /**
     * Usage units are BYTE at 0x1 and OBJECT at 0x2, plus extensions.
     */
    public static final int USAGE_LIMITS_UNIT_OBJECT = 0x2;
    public static final int USAGE_LIMITS_UNIT_EXTENSIONS = 0x80000000;
    public static final int USAGE_LIMITS_UNIT_EXTENSIONS_MASK = 0xf0000000;

    //Usage mask
    public static final int CRYPTO_USAGE_SIGN = 0x00000001;
    /**
     * Unlike the groups above, these are single-bit flags that are combined with OR and tested
     * with AND. For example, SIGN | ENCRYPT = 0x5, and (0x5 & CRYPTO_USAGE_ENCRYPT) != 0 is true
     * while (0x5 & CRYPTO_USAGE_DECRYPT) is 0.
     */
    public static final int CRYPTO_USAGE_VERIFY = 0x00000002;
    public static final int CRYPTO_USAGE_ENCRYPT = 0x00000004;
    public static final int CRYPTO_USAGE_DECRYPT = 0x00000008;
    public static final int CRYPTO_USAGE_WRAP_KEY = 0x00000010;
    public static final int CRYPTO_USAGE_UNWRAP_KEY = 0x00000020;
    public static final int CRYPTO_USAGE_EXPORT = 0x00000040;
    public static final int CRYPTO_USAGE_MAC_GENERATE = 0x00000080;
    public static final int CRYPTO_USAGE_MAC_VERIFY = 0x00000100;
    public static final int CRYPTO_USAGE_DERIVE_KEY = 0x00000200;
    public static final int CRYPTO_USAGE_CONTENT_COMMITMENT = 0x00000400;
    public static final int CRYPTO_USAGE_KEY_AGREEMENT = 0x00000800;
    public static final int CRYPTO_USAGE_CERTIFICATE_SIGN = 0x00001000;
    public static final int CRYPTO_USAGE_CRL_SIGN = 0x00002000;
    public static final int CRYPTO_USAGE_GENERATE_CRYPTOGRAM = 0x00004000;
    public static final int CRYPTO_USAGE_VALIDATE_CRYPTOGRAM = 0x00008000;
    public static final int CRYPTO_USAGE_TRANSLATE_ENCRYPT = 0x00010000;
    public static final int CRYPTO_USAGE_TRANSLATE_DECRYPT = 0x00020000;
    public static final int CRYPTO_USAGE_TRANSLATE_WRAP = 0x00040000;
    public static final int CRYPTO_USAGE_TRANSLATE_UNWRAP = 0x00080000;
    /**
     * The 20 defined flags, 0x1 through 0x80000, fill bits 0 to 19, which is exactly the
     * 0x000fffff mask. With EXTENSIONS equal to 0, the enumeration-style test (v & mask) ==
     * EXTENSIONS only means that no defined bit is set. Bits above the mask are found with v &
     * ~0x000fffff. For example, 0x00100001 & ~0x000fffff = 0x00100000.
     */
    public static final int CRYPTO_USAGE_EXTENSIONS = 0x00000000;
    public static final int CRYPTO_USAGE_EXTENSIONS_MASK = 0x000fffff;

    //Storage states
    public static final int STORAGE_STATUS_ONLINE_STORAGE = 0x1;
    /**
     * These are also flags: ONLINE is 0x1 and ARCHIVAL is 0x2, so both together give 0x3. The
     * 0x0000ffff mask covers bits 0 to 15, and, as with the usage mask, EXTENSIONS is 0 rather
     * than a marker value.
     */
    public static final int STORAGE_STATUS_ARCHIVAL_STORAGE = 0x2;
    public static final int STORAGE_STATUS_EXTENSIONS = 0x00000000;
    public static final int STORAGE_STATUS_EXTENSIONS_MASK = 0x0000ffff;

    // Attribute values
    public static final String ATTRIBUTE_STATE = "State";
    /**
     * Attribute names are plain strings, so matching uses String.equals. Case and inner spaces
     * count: "Initial Date" matches ATTRIBUTE_INITIAL_DATE, but "initial date" and "InitialDate"
     * do not.
     */
    public static final String ATTRIBUTE_INITIAL_DATE = "Initial Date";
    public static final String ATTRIBUTE_ACTIVATION_DATE = "Activation Date";
    public static final String ATTRIBUTE_PROCESS_START_DATE = "Process Start Date";
    public static final String ATTRIBUTE_PROTECT_STOP_DATE = "Protect Stop Date";
    public static final String ATTRIBUTE_DEACTIVATION_DATE = "Deactivation Date";
    public static final String ATTRIBUTE_DESTROY_DATE = "Destroy Date";
    public static final String ATTRIBUTE_COMPROMISE_OCCURRENCE_DATE = "Compromise Occurrence Date";
    public static final String ATTRIBUTE_COMPROMISE_DATE = "Compromise Date";
    public static final String ATTRIBUTE_REVOCATION_REASON = "Revocation Reason";
    public static final String ATTRIBUTE_UNIQUE_IDENTIFIER = "Unique Identifier";
    public static final String ATTRIBUTE_USAGE_LIMITS = "Usage Limits";
    public static final String ATTRIBUTE_CRYPTOGRAPHIC_LENGTH = "Cryptographic Length";
    public static final String ATTRIBUTE_NAME = "Name";
    public static final String ATTRIBUTE_OBJECT_GROUP = "Object Group";
    public static final String ATTRIBUTE_LINK = "Link";
    public static final String ATTRIBUTE_APPLICATION_SPECIFIC_INFORMATION = "Application Specific Information";
    public static final String ATTRIBUTE_CRYPTOGRAPHIC_ALGORITHM = "Cryptographic Algorithm";
    public static final String ATTRIBUTE_CRYPTOGRAPHIC_USAGE_MASK = "Cryptographic Usage Mask";
    public static final String ATTRIBUTE_OBJECT_TYPE = "Object Type";
    public static final String ATTRIBUTE_CERTIFICATE_IDENTIFIER = "Certificate Identifier";
    public static final String ATTRIBUTE_CERTIFICATE_ISSUER = "Certificate Issuer";
    public static final String ATTRIBUTE_CERTIFICATE_SUBJECT = "Certificate Subject";
    public static final String ATTRIBUTE_DIGEST = "Digest";
    public static final String ATTRIBUTE_CERTIFICATE_TYPE = "Certificate Type";
    public static final String ATTRIBUTE_CRYPTOGRAPHIC_PARAMETERS = "Cryptographic Parameters";
    public static final String ATTRIBUTE_CRYPTOGRAPHIC_DOMAIN_PARAMETERS = "Cryptographic Domain Parameters";
    public static final String ATTRIBUTE_CONTACT_INFORMATION = "Contact Information";
    public static final String ATTRIBUTE_ARCHIVE_DATE = "Archive Date";
    public static final String ATTRIBUTE_OPERATION_POLICY_NAME = "Operation Policy Name";
    /**
     * These two entries are prefixes, not whole names, so match them with startsWith. For example,
     * "x-Color" starts with "x-" and fails equals against every full attribute name above.
     */
    public static final String ATTRIBUTE_CUSTOM_CLIENT_ATTRIBUTE_NAME_PREFIX = "x-";
    public static final String ATTRIBUTE_CUSTOM_SERVER_ATTRIBUTE_NAME_PREFIX = "y-";
    public static final String ATTRIBUTE_LAST_CHANGE_DATE = "Last Change Date";
    /**
     * Lease Time has its tag, TAG_LEASE_TIME, marked as an Interval rather than a Date-Time,
     * unlike the other date-named attributes in this list.
     */
    public static final String ATTRIBUTE_LEASE_TIME = "Lease Time";

}
